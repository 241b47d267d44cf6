/*
 * Tests the locker screen, MediaFileActivity, end to end. It covers contents listed one row per
 * content and filtered by category tabs, sorting, refreshing, the per-content file drawer, playing
 * plain and DRM files, the VR route into Unity, and deletion. Each test seeds files with put() and
 * then opens the screen with open(). setUp resets the database, the plug-in manager and Unity's
 * static fields before logging in as tester, because these outlive a single test. The test server
 * answers the category and DRM-check requests, and AppHost pumps the looper and waits on
 * conditions.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calveren.videoplugin.VideoPluginManager;
import com.calveren.videoplugin.dto.VideoInfoDto;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import jp.zenbevio.UnityActivity;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.Util;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import stubs.media.MediaProviderStub;

/**
 * The locker (MediaFileActivity): its rows are put into MediaFileDB as DownloadService does, with
 * the files in the download folder, as purchases of tester (10001) in stub-data.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerTest {
    private final AppHost host = new AppHost();
    /**
     * Every put() writes here, and assertOnDevice compares this folder's listing.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "BigPlay");
    private MediaFileDB db;
    private MediaProviderStub media;
    /**
     * Set by open(); every helper that reads views uses it, so they all need open() first.
     */
    private MediaFileActivity locker;

    @Before
    public void setUp() {
        TestServer.start();
        folder.mkdirs();
        // Closes whatever instance the singleton still holds from an earlier test before taking
        // the one this test uses.
        MediaFileDB.getInstance(host.app).close();
        db = MediaFileDB.getInstance(host.app);
        // Does the same for the plug-in manager, whose video list put() appends to.
        VideoPluginManager.getInstance(host.app).close();
        // put() registers videos in this provider stub, and assertOnDevice queries it.
        media = MediaProviderStub.install();
        // UnityPlayer's fields are static, so an earlier test's activity and messages must be
        // cleared before vrToUnity reads the first message.
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        // Every test starts logged in as tester; a test that needs another state calls login
        // again.
        login("10001", "tester");
    }

    @After
    public void tearDown() {
        // TestServer.start runs again after each test as well as before it; one test below changes
        // the bigplay.server system property partway through.
        TestServer.start();
    }

    /**
     * Passing an empty vmIdx stores an empty member index, which the logged-out DRM test relies
     * on.
     */
    private static void login(String vmIdx, String id) {
        // What JsConnect.loginCommon stores for a successful login.
        App.getPref().setBoolean("login_maintain", false);
        App.getPref().setString("autoLoginYN", "N");
        App.getPref().setString("saveIdValue", id);
        App.getPref().setString("saveIdYN", "Y");
        App.getPref().setString("login_pw", "");
        App.getPref().setString("vm_idx", vmIdx);
    }

    /**
     * A downloaded file as DownloadService leaves it: on disk (a DRM file starts with XSYNCDRM),
     * scanned into the media provider, in MediaFileDB and in VideoPluginManager's list.
     */
    private File put(String vvIdx, String vvTitle, String cate, String cateName, String vfIdx, String vfTitle,
                     int size, boolean drm) throws IOException {
        File file = new File(folder, vfTitle);
        byte[] bytes = new byte[size];
        // A DRM file gets the 8-byte ASCII marker at its start, followed by zeros. size must be at
        // least 8, or the copy throws.
        if (drm) System.arraycopy("XSYNCDRM".getBytes("US-ASCII"), 0, bytes, 0, 8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        VideoInfoDto video = new VideoInfoDto();
        // The provider stub returns a content URI whose trailing id becomes the video's id. DRM
        // files are registered with a duration of 0, plain ones with 65000 ms.
        video.id = ContentUris.parseId(media.addVideo(file, drm ? 0 : 65000));
        // The row stores the file path, the 00:01:05 duration text, the provider id and a "1" or
        // "0" DRM flag. The drawer's time text is built from this duration and the size.
        db.insert(vvIdx, vvTitle, "10001", vfIdx, "http://127.0.0.1/vr/native/files/" + vfIdx + "/" + vfTitle, "",
                String.valueOf(size), cateName, cate, vfTitle, file.getPath(), "00:01:05", String.valueOf(video.id),
                drm ? "1" : "0", "");
        // Inserted at the head, so the file put most recently comes first.
        videos().add(0, video);
        // Keeps the plug-in's total equal to its list length, which assertOnDevice checks after
        // deletions.
        VideoPluginManager.getInstance(host.app).setTotalSize(videos().size());
        return file;
    }

    private ArrayList<VideoInfoDto> videos() {
        return VideoPluginManager.getInstance(host.app).getList();
    }

    private void putBlueHorizon() throws IOException {
        put("101", "Blue Horizon", "0001", "Movie", "5101", "Blue_Horizon.mp4", 96000, false);
    }

    private void putForestPath() throws IOException {
        // Two files under content 106, of 56000 and 60000 bytes, so the content row shows their
        // 116000-byte sum.
        put("106", "Forest Path", "0002", "Drama", "5107", "Forest_Path_1.mp4", 56000, false);
        put("106", "Forest Path", "0002", "Drama", "5108", "Forest_Path_2.mp4", 60000, false);
    }

    private MediaFileActivity open() {
        locker = host.start(MediaFileActivity.class, new Intent());
        // The tab count turns positive only once the categories have loaded. This waits up to 10 s
        // for that, then gives the list 200 ms to settle.
        host.until("categories", 10000, () -> tabs().getTabCount() > 0);
        host.settle(200);
        return locker;
    }

    private TabLayout tabs() {
        return locker.findViewById(R.id.tl_category);
    }

    private RecyclerView list() {
        return locker.findViewById(R.id.rv_media_file_list);
    }

    private RecyclerView files() {
        return locker.findViewById(R.id.rv_file_list);
    }

    /** The titles of the rows the list shows, in order. */
    private static List<String> titles(RecyclerView rv) {
        List<String> out = new ArrayList<>();
        // Only the rows the RecyclerView has laid out as child views are read.
        for (int i = 0; i < rv.getChildCount(); i++)
            out.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        return out;
    }

    private void click(RecyclerView rv, String title, int button) {
        // Settles first so that any pending list update has drawn, and again after the click so
        // its effects have run.
        host.settle(100);
        int i = titles(rv).indexOf(title);
        // If the row is absent, the failure message lists the titles that are visible.
        assertTrue(title + " in " + titles(rv), i >= 0);
        rv.getChildAt(i).findViewById(button).performClick();
        host.settle(100);
    }

    /** Opens the file drawer of a content from its row's play button. */
    private void openFiles(String vvTitle) {
        click(list(), vvTitle, R.id.btn_play);
        drawUntil("file drawer", true);
    }

    /** Draws frames, as a device's screen does, until the file drawer's slide ends open or shut. */
    private void drawUntil(String what, boolean open) {
        host.until(what, 5000, () -> {
            AppHost.drawFrame(locker);
            // The wait ends once the drawer's open state equals the wanted one, whichever way it
            // is sliding.
            return drawerOpen() == open;
        });
    }

    /** Taps a button of a file in the file drawer of its content. */
    private void clickFile(String vvTitle, String vfTitle, int button) {
        openFiles(vvTitle);
        click(files(), vfTitle, button);
    }

    private boolean drawerOpen() {
        // The file drawer is the layout_file_list_menu pane of the drawer layout.
        return ((DrawerLayout) locker.findViewById(R.id.drawer_layout)).isDrawerOpen(locker.findViewById(R.id.layout_file_list_menu));
    }

    private static AlertDialog alert() {
        // The cast fails the test if the latest dialog is some other kind, such as the VR prompt.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("an alert", dialog);
        return dialog;
    }

    private static String alertText() {
        return shadowOf(alert()).getMessage().toString();
    }

    private void confirm() {
        // Taps the positive button, then allows 300 ms for the confirmed action to run.
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(300);
    }

    private Intent played() {
        // Waits up to 10 s for an external intent and takes the latest one, which must be a VIEW
        // intent.
        host.until("player", 10000, () -> !host.external.isEmpty());
        Intent intent = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }

    /** Opens the locker on a device with a gyroscope, which VR needs. */
    private void openWithGyroscope() {
        open();
        SensorManager sensors = (SensorManager) locker.getSystemService(Context.SENSOR_SERVICE);
        // The gyroscope is added only after the locker has opened, so the check has to happen when
        // VR is tapped.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /** Taps VR in the VR prompt and returns what the app sent Unity. */
    private String vrToUnity() {
        host.until("VR prompt", 10000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The prompt must still be showing when its VR button is tapped.
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.btn_vr).performClick();
        host.until("Unity", 10000, () -> !UnityPlayer.sentMessages.isEmpty());
        assertNotNull(host.find(UnityActivity.class));
        // Only the first message is returned, which is why setUp clears the list.
        return UnityPlayer.sentMessages.get(0);
    }

    private int rows(String vvIdx) {
        // Counts the file rows of one content; the try block closes the cursor.
        try (Cursor cursor = db.select_file_list(vvIdx)) {
            return cursor.getCount();
        }
    }

    /** The files left in the download folder are these, and so are the provider's and the plug-in's videos. */
    private void assertOnDevice(String... names) {
        List<String> expected = List.of(names);
        List<String> provided = new ArrayList<>();
        // Reads the provider's file paths in _ID order and keeps only their names.
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.Media.DATA}, null, null, MediaStore.Video.Media._ID)) {
            while (cursor.moveToNext()) provided.add(new File(cursor.getString(0)).getName());
        }
        // The provider, the folder listing, the plug-in list and the plug-in total must all agree,
        // so a deletion has to reach every one of them.
        assertEquals(expected, provided);
        assertEquals(expected, List.of(folder.list()));
        assertEquals(names.length, videos().size());
        assertEquals(names.length, VideoPluginManager.getInstance(host.app).getTotalSize());
    }

    @Test
    public void listGroupsContentsAndPrunesGoneFiles() throws IOException {
        putBlueHorizon();
        putForestPath();
        // City Lights is put and its file then deleted, so only its database row is left.
        assertTrue(put("103", "City Lights", "0002", "Drama", "5104", "City_Lights.mp4", 64000, false).delete());
        open();
        // Rows are newest first and one per content, so the two Forest Path files share a single
        // row.
        assertEquals(List.of("Forest Path", "Blue Horizon"), titles(list()));
        View row = list().getChildAt(0);
        // The first row's size is 56000 + 60000 = 116000 bytes, as formatted by Util.getTotalSize.
        assertEquals(Util.getTotalSize(116000), ((TextView) row.findViewById(R.id.tv_size)).getText().toString());
        assertEquals("Drama", ((TextView) row.findViewById(R.id.tv_category)).getText().toString());
        // Opening the locker removed the row for content 103, whose file was gone.
        assertEquals(0, rows("103"));
        assertEquals(View.GONE, locker.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void emptyLockerShowsNoList() {
        open();
        assertEquals(View.VISIBLE, locker.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void categoryTabsFilterTheList() throws IOException {
        putBlueHorizon();
        putForestPath();
        open();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs().getTabCount(); i++) names.add(tabs().getTabAt(i).getText().toString());
        // Music appears although nothing is filed under it, so the tabs come from the loaded
        // categories rather than from the locker's rows; the first tab covers every category.
        assertEquals(List.of("전체", "Movie", "Drama", "Music"), names);
        // Tab 2 (Drama) keeps only Forest Path, and tab 3 (Music) empties the list and shows the
        // no-list layout.
        tabs().getTabAt(2).select();
        host.until("Drama only", 5000, () -> titles(list()).equals(List.of("Forest Path")));
        tabs().getTabAt(3).select();
        host.until("no Music", 5000, () -> locker.findViewById(R.id.layout_no_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sortByNameSizeAndDate() throws IOException {
        putBlueHorizon();
        // An 80000-byte DRM content put between the other two, so each sort order comes out
        // different.
        put("102", "Canyon Flight", "0001", "Movie", "5103", "Canyon_Flight_2.mp4", 80000, true);
        putForestPath();
        open();
        // The default order is newest first.
        assertEquals(List.of("Forest Path", "Canyon Flight", "Blue Horizon"), titles(list()));
        locker.findViewById(R.id.layout_title_click).performClick();
        assertEquals(View.VISIBLE, locker.findViewById(R.id.layout_sort).getVisibility());
        locker.findViewById(R.id.layout_size_sort).performClick();
        // Size order is ascending: 80000, then 96000, then 116000 bytes.
        host.until("by size", 5000, () -> titles(list()).equals(List.of("Canyon Flight", "Blue Horizon", "Forest Path")));
        locker.findViewById(R.id.layout_name_sort).performClick();
        host.until("by name", 5000, () -> titles(list()).equals(List.of("Blue Horizon", "Canyon Flight", "Forest Path")));
        host.settle(300);
        // Choosing a sort hides the sort panel again once the screen settles.
        assertEquals(View.GONE, locker.findViewById(R.id.layout_sort).getVisibility());
        locker.findViewById(R.id.layout_day_sort).performClick();
        // Date order brings back the newest-first order.
        host.until("by date", 5000, () -> titles(list()).equals(List.of("Forest Path", "Canyon Flight", "Blue Horizon")));
    }

    @Test
    public void swipeRefreshRereadsTheDb() throws IOException {
        putBlueHorizon();
        open();
        // Forest Path is added after the list was read, so only a refresh can show it.
        putForestPath();
        SwipeRefreshLayout swipe = locker.findViewById(R.id.layout_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        host.until("new content", 5000, () -> titles(list()).equals(List.of("Forest Path", "Blue Horizon")));
        // The refresh indicator must be cleared once the reload has finished.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void fileDrawerShowsEachFile() throws IOException {
        putForestPath();
        open();
        openFiles("Forest Path");
        host.settle(200);
        // Inside a content, files are also listed newest first.
        assertEquals(List.of("Forest_Path_2.mp4", "Forest_Path_1.mp4"), titles(files()));
        // The time text is the stored duration, then a spaced bar, then the file's size; the first
        // row is Forest_Path_2 at 60000 bytes.
        assertEquals("00:01:05  |  " + Util.getTotalSize(60000),
                ((TextView) files().getChildAt(0).findViewById(R.id.tv_time)).getText().toString());
        locker.findViewById(R.id.btn_close).performClick();
        drawUntil("drawer closed", false);
    }

    @Test
    public void playPlainFile() throws IOException {
        putBlueHorizon();
        open();
        clickFile("Blue Horizon", "Blue_Horizon.mp4", R.id.btn_play);
        // A plain file is handed to the player by its raw path.
        assertEquals(new File(folder, "Blue_Horizon.mp4").getPath(), played().getData().toString());
    }

    @Test
    public void playDrmFileAfterDrmCheck() throws IOException {
        File file = put("102", "Canyon Flight", "0001", "Movie", "5102", "Canyon_Flight_1.mp4", 120000, true);
        open();
        clickFile("Canyon Flight", "Canyon_Flight_1.mp4", R.id.btn_play);
        Intent intent = played();
        // A DRM file is handed over as a content URI ending in the file name, not as its path.
        assertEquals("content", intent.getData().getScheme());
        assertTrue(intent.getData().getPath().endsWith(file.getName()));
    }

    @Test
    public void drmCheckRefusalShowsTheServersMessage() throws IOException {
        // The test server refuses this purchase, and its message must be shown word for word.
        put("124", "Yesterday's Letter", "0002", "Drama", "5126", "Yesterday_s_Letter.mp4", 100000, true);
        open();
        clickFile("Yesterday's Letter", "Yesterday_s_Letter.mp4", R.id.btn_play);
        host.until("refusal", 10000, () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("The viewing period of this content has ended.", alertText());
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void drmCheckWithoutReplyShowsNoConnection() throws IOException {
        put("107", "Glass Harp", "0003", "Music", "5109", "Glass_Harp.mp4", 70000, true);
        open();
        openFiles("Glass Harp");
        // Points at an unreachable port only after the list and the drawer have loaded from the
        // test server, so only the DRM check goes unanswered.
        System.setProperty("bigplay.server", "http://127.0.0.1:1");
        click(files(), "Glass_Harp.mp4", R.id.btn_play);
        host.until("no-connection message", 15000, () -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals(locker.getString(R.string.network_not_connect_msg), alertText());
        // The screen stays open and no player is started.
        assertFalse(locker.isFinishing());
        assertTrue(host.external.isEmpty());
    }

    @Test
    public void drmFileWhenLoggedOutAsksToLogIn() throws IOException {
        // Clears the stored member, so the DRM check has to ask for a login first.
        login("", "");
        put("107", "Glass Harp", "0003", "Music", "5109", "Glass_Harp.mp4", 70000, true);
        open();
        clickFile("Glass Harp", "Glass_Harp.mp4", R.id.btn_play);
        assertEquals(locker.getString(R.string.login_check), alertText());
        confirm();
        LoginWebActivity login = host.find(LoginWebActivity.class);
        assertNotNull(login);
        // The login screen is told that it was opened for a DRM check and which file that check
        // was for.
        assertTrue(login.getIntent().getBooleanExtra("drm_check", false));
        assertEquals("Glass_Harp.mp4", login.getIntent().getStringExtra("vf_title"));
    }

    @Test
    public void vrOfDrmFileThroughCheckAndPrompt() throws IOException {
        File file = put("107", "Glass Harp", "0003", "Music", "5109", "Glass_Harp.mp4", 70000, true);
        openWithGyroscope();
        click(list(), "Glass Harp", R.id.btn_vr);
        assertEquals("Control.NativeIntent(VR,10001;tester,KR,file://" + file.getPath() + ",Glass_Harp.mp4)", vrToUnity());
    }

    @Test
    public void vrOfPlainFileFromTheDrawer() throws IOException {
        putForestPath();
        openWithGyroscope();
        clickFile("Forest Path", "Forest_Path_1.mp4", R.id.btn_vr);
        assertEquals("Control.NativeIntent(VR,10001;tester,KR,file://" + new File(folder, "Forest_Path_1.mp4").getPath() + ")", vrToUnity());
    }

    @Test
    public void vrOfContentWithSeveralFilesPassesTheContent() throws IOException {
        putForestPath();
        openWithGyroscope();
        click(list(), "Forest Path", R.id.btn_vr);
        // With several files, the content itself is sent, as vv_idx=106 followed by its title.
        assertEquals("Control.NativeIntent(VR,10001;tester,KR,vv_idx=106,Forest Path)", vrToUnity());
    }

    @Test
    public void localVrButtonOpensUnity() {
        // No content is put, so local VR works from an empty locker.
        openWithGyroscope();
        locker.findViewById(R.id.btn_local_vr).performClick();
        assertEquals("Control.NativeVRIn(10001;tester,KR,2,0001)", vrToUnity());
    }

    @Test
    public void vrWithoutGyroscopeSaysSo() throws IOException {
        putBlueHorizon();
        open();
        click(list(), "Blue Horizon", R.id.btn_vr);
        // Without a gyroscope the VR tap ends in this alert, and the latest dialog is that alert
        // rather than the VR prompt.
        assertEquals(locker.getString(R.string.gyro_check), alertText());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void deleteWholeContent() throws IOException {
        putForestPath();
        putBlueHorizon();
        open();
        // The content row's delete button removes every file of content 106 once confirmed.
        click(list(), "Forest Path", R.id.btn_delete);
        assertEquals(locker.getString(R.string.content_delete), alertText());
        confirm();
        assertEquals(List.of("Blue Horizon"), titles(list()));
        assertEquals(0, rows("106"));
        // Only Blue Horizon remains in the provider, the folder and the plug-in.
        assertOnDevice("Blue_Horizon.mp4");
    }

    @Test
    public void deleteOneFileThenTheLast() throws IOException {
        putForestPath();
        open();
        clickFile("Forest Path", "Forest_Path_2.mp4", R.id.ib_delete);
        // Deleting a single file asks with a different message from deleting a whole content.
        assertEquals(locker.getString(R.string.file_delete), alertText());
        confirm();
        assertEquals(1, rows("106"));
        assertOnDevice("Forest_Path_1.mp4");
        assertEquals(List.of("Forest_Path_1.mp4"), titles(files()));
        // With one file left, the drawer stays open and the content row's size drops to 56000
        // bytes.
        assertTrue(drawerOpen());
        host.until("one file left", 5000, () -> ((TextView) list().getChildAt(0).findViewById(R.id.tv_size)).getText()
                .toString().equals(Util.getTotalSize(56000)));

        // Deleting the last file closes the drawer and empties the locker, leaving nothing on the
        // device.
        click(files(), "Forest_Path_1.mp4", R.id.ib_delete);
        confirm();
        drawUntil("drawer closed", false);
        host.until("empty locker", 5000, () -> locker.findViewById(R.id.layout_no_list).getVisibility() == View.VISIBLE);
        assertEquals(0, rows("106"));
        assertOnDevice();
    }
}
