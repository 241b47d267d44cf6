/*
 * Tests each job of My Storage through its own views: listing, sorting, refreshing, playing,
 * deleting and VR for videos added with StorageTestBase.video, plus the drawer menus, popups,
 * first-run intro and exit by Back. Screens the app asks for are either run by AppHost and found
 * with host.find, or taken by nextScreen from the shadow application before the host starts them,
 * so their intents can be checked. Alerts and dialogs are read from Robolectric's dialog records.
 * What the app sends to UnityActivity is read back from log lines under the UnityPlayer tag.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;

import com.calveren.videoplugin.VideoPluginManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.zenbevio.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.activity.InformationActivity;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.activity.SettingActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.download.DownloadService;

/** Every job of My Storage, the start screen, from the screen. */
@RunWith(RobolectricTestRunner.class)
public class MyStorageTest extends StorageTestBase {
    @Test
    public void listShowsFirstTenThenTheNextTensAsTheListGrows() throws Exception {
        // The third arguments 1001 to 1025 make V25 the newest, so row i must hold V(25 - i); the
        // check reads all 25 rows, past the first ten.
        for (int i = 1; i <= 25; i++) video(String.format("V%02d.mp4", i), 100 * i, 1000 + i, 1000);
        MyStorageActivity storage = openStorage(25);
        // Only the titles are checked here; the sizes (100 times the index) do not affect the
        // order.
        for (int i = 0; i < 25; i++) assertEquals(String.format("V%02d", 25 - i), item(storage, i).title);
        assertEquals(View.GONE, storage.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void noVideosShowsTheNoListView() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        host.until("no list", 10000,
                () -> storage.findViewById(R.id.layout_no_list).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sortByNameSizeAndDateRescansInThatOrder() throws Exception {
        video("B.mp4", 300, 1001, 1000);
        video("C.mp4", 100, 1002, 1000);
        video("A.mp4", 200, 1003, 1000);
        MyStorageActivity storage = openStorage(3);
        // Starting order is newest first by the third argument: A (1003), C (1002), B (1001).
        assertEquals(Arrays.asList("A", "C", "B"), titles(storage));
        storage.findViewById(R.id.layout_title_click).performClick();
        assertEquals(View.VISIBLE, storage.findViewById(R.id.layout_sort).getVisibility());
        storage.findViewById(R.id.layout_name_sort).performClick();
        // Name sort gives C, B, A, so names run in descending order here.
        host.until("name order", 10000, () -> titles(storage).equals(Arrays.asList("C", "B", "A")));
        storage.findViewById(R.id.layout_size_sort).performClick();
        // Size sort gives C (100), A (200), B (300), so sizes run smallest first, and the size
        // check mark shows.
        host.until("size order", 10000, () -> titles(storage).equals(Arrays.asList("C", "A", "B")));
        assertEquals(View.VISIBLE, storage.findViewById(R.id.iv_size_check).getVisibility());
        storage.findViewById(R.id.layout_day_sort).performClick();
        // Date sort gives back the starting order, A, C, B.
        host.until("date order", 10000, () -> titles(storage).equals(Arrays.asList("A", "C", "B")));
    }

    @Test
    public void swipeToRefreshRescansTheDevice() throws Exception {
        video("A.mp4", 100, 1001, 1000);
        MyStorageActivity storage = openStorage(1);
        // B is added after the first scan and is newer (1002 against 1001), so only a real rescan
        // can put it at the top.
        video("B.mp4", 100, 1002, 1000);
        SwipeRefreshLayout swipe = storage.findViewById(R.id.layout_swipe_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        host.until("rescan", 10000, () -> titles(storage).equals(Arrays.asList("B", "A")));
    }

    @Test
    public void playOpensThePlayerWithTheFile() throws Exception {
        File file = video("A.mp4", 100, 1001, 1000);
        openAndClick(R.id.btn_play);
        // The player must get the file in the form shared() gives, not the bare path.
        assertEquals(shared(file), played());
    }

    @Test
    public void deleteRemovesTheFileFromDiskProviderAndLists() throws Exception {
        File file = video("A.mp4", 100, 1001, 1000);
        MyStorageActivity storage = openAndClick(R.id.btn_delete);
        assertEquals(storage.getString(R.string.file_delete), shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertFalse(file.exists());
        // The delete must reach four places: the file on disk, the media provider,
        // VideoPluginManager's list and the screen's adapter, which then shows the empty view.
        assertEquals(0, host.app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null).getCount());
        assertTrue(VideoPluginManager.getInstance(host.app).getList().isEmpty());
        assertEquals(0, list(storage).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, storage.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void loggedOutDrmPlayAsksLoginThenPlaysAfterIt() throws Exception {
        File drm = drmVideo("Canyon_Flight_1.mp4", 120000, 2000, 95000);
        MyStorageActivity storage = openAndClick(R.id.btn_play);
        assertEquals(storage.getString(R.string.login_check), shadowOf(alert()).getMessage().toString());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // nextScreen takes the login intent before the host would start it, so the test delivers
        // the result itself with receiveResult.
        Intent loginPage = nextScreen();
        assertEquals(LoginWebActivity.class.getName(), loginPage.getComponent().getClassName());
        assertTrue(loginPage.getBooleanExtra("drm_check", false));
        // Logs in first, so when the RESULT_OK result comes back the DRM file plays instead of
        // raising the login prompt again.
        login();
        shadowOf(storage).receiveResult(loginPage, Activity.RESULT_OK, loginPage);
        assertEquals(shared(drm), played());
    }

    @Test
    public void vrWithoutGyroscopeShowsGyroCheck() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        // No gyroscope was added to the shadow SensorManager, so VR must stop at the gyro_check
        // alert.
        storage.findViewById(R.id.btn_local_vr).performClick();
        assertEquals(storage.getString(R.string.gyro_check), shadowOf(alert()).getMessage().toString());
    }

    @Test
    public void localVrHandsOverToUnity() {
        addGyroscope();
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        storage.findViewById(R.id.btn_local_vr).performClick();
        startVrInUnity();
        // Local VR, started with no file, must send Unity the NativeVRIn call with exactly this
        // text.
        host.until("Unity", 10000, () -> unityGot("NativeVRIn(0;,KR,2,0001)"));
    }

    @Test
    public void rowVrHandsTheFileToUnity() throws Exception {
        addGyroscope();
        File file = video("A.mp4", 100, 1001, 1000);
        openAndClick(R.id.btn_vr);
        startVrInUnity();
        host.until("Unity", 10000, () -> unityGot("NativeIntent(VR,0;,KR,file://" + file.getPath() + ")"));
    }

    @Test
    public void pushStatusAnswerShowsTheNoticeBadge() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        host.until("notice badge", 10000,
                () -> storage.findViewById(R.id.iv_menu_notice).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eventPopupShowsOnceADayUntilNotShownToday() {
        // An event_day of 0 cannot match today's day of the month, so the popup shows on this
        // start.
        App.getPref().setInt("event_day", 0);
        host.start(MyStorageActivity.class, new Intent());
        host.until("event popup", 10000, () -> eventPopup() != null);
        Dialog event = eventPopup();
        event.findViewById(R.id.layout_no_show).performClick();
        assertFalse(event.isShowing());
        // "Do not show today" closes the popup and stores today's day of the month, which the
        // second start compares against.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), App.getPref().getInt("event_day"));
        // Clears the recorded dialogs so that eventPopup only sees dialogs from the second start.
        ShadowDialog.reset();
        App.setNotice("");
        MyStorageActivity again = host.start(MyStorageActivity.class, new Intent());
        // Waiting for the badge lets the second screen finish its start-up before the check that
        // no popup appeared.
        host.until("push answer", 10000,
                () -> again.findViewById(R.id.iv_menu_notice).getVisibility() == View.VISIBLE);
        assertNull(eventPopup());
    }

    @Test
    public void firstRunOpensTheIntroAfterThePushAnswer() {
        // The mLoadingIntro extra marks a first run, so the screen must open the information
        // screen with mIntro set.
        host.start(MyStorageActivity.class, new Intent().putExtra("mLoadingIntro", true));
        host.until("intro", 10000, () -> host.find(InformationActivity.class) != null);
        assertTrue(host.find(InformationActivity.class).getIntent().getBooleanExtra("mIntro", false));
    }

    @Test
    public void backOnceWarnsAndBackTwiceClosesTheAppAndUnity() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        // Lets the screen finish its start-up for 300 ms before UnityActivity is started on top of
        // it.
        host.settle(300);
        UnityActivity unity = host.start(UnityActivity.class, new Intent());
        // DownloadService must be running before Back, so the null check after the second Back
        // shows that exiting stops it.
        assertTrue(host.service(DownloadService.class) != null);
        storage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back only warns with the finish_check toast; only a second Back exits.
        assertEquals(storage.getString(R.string.finish_check), ShadowToast.getTextOfLatestToast());
        assertFalse(storage.isFinishing());
        storage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.step();
        // Exiting must close both My Storage and UnityActivity, not only the screen that got the
        // key.
        assertTrue(storage.isFinishing() && unity.isFinishing());
        assertNull(host.service(DownloadService.class));
    }

    @Test
    public void drawerMenusOpenTheirScreens() {
        // Logs in first, so Download and Received data open directly instead of asking for a
        // login.
        login();
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        int[] menus = {R.id.layout_locker, R.id.layout_download, R.id.layout_received_data,
                R.id.layout_preferences, R.id.btn_setting, R.id.layout_information_use, R.id.ib_login};
        List<String> opened = new ArrayList<>();
        for (int menu : menus) {
            storage.findViewById(menu).performClick();
            // Each intent is taken before the host starts its screen, so My Storage stays in front
            // for the next click.
            opened.add(nextScreen().getComponent().getClassName());
        }
        assertEquals(Arrays.asList(MediaFileActivity.class.getName(), DownloadActivity.class.getName(),
                BuyingListActivity.class.getName(), SettingActivity.class.getName(),
                SettingActivity.class.getName(), InformationActivity.class.getName(),
                LoginWebActivity.class.getName()), opened);
    }

    @Test
    public void loggedOutDownloadAndReceivedDataAskLoginFirst() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        for (String menu : new String[] {"download", "received_data"}) {
            // Each menu name doubles as the extra the login screen must carry, so the login flow
            // knows where to continue.
            int id = menu.equals("download") ? R.id.layout_download : R.id.layout_received_data;
            storage.findViewById(id).performClick();
            assertEquals(storage.getString(R.string.login_check), shadowOf(alert()).getMessage().toString());
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Intent loginPage = nextScreen();
            assertEquals(LoginWebActivity.class.getName(), loginPage.getComponent().getClassName());
            assertTrue(loginPage.getBooleanExtra(menu, false));
        }
    }

    /**
     * Takes the first column of each row, the title without its extension.
     */
    private static List<String> titles(Activity storage) {
        List<String> titles = new ArrayList<>();
        for (List<String> row : rows(storage)) titles.add(row.get(0));
        return titles;
    }

    private static Dialog eventPopup() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The event popup is told apart from other dialogs by its layout_no_show view, and
            // only one still showing counts.
            if (dialog.isShowing() && dialog.findViewById(R.id.layout_no_show) != null) return dialog;
        }
        return null;
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The screen the app asks for next, taken before the host would start it. */
    private Intent nextScreen() {
        // Runs the main looper for 400 ms so that any start the app posts with a delay is issued
        // before the queue is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Removes the intent from the shadow's queue, so each call returns the next started screen
        // in order.
        return shadowOf(host.app).getNextStartedActivity();
    }

    private void addGyroscope() {
        SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no gyroscope by default; adding one lets the VR buttons get past the
        // gyro_check alert.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    /** Clicks VR in the VR prompt and runs until Unity's activity is up. */
    private void startVrInUnity() {
        // Assumes the latest dialog is the VR prompt, so the test must call this right after the
        // click that opens it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vr).performClick();
        host.until("Unity's activity", 10000, () -> host.find(UnityActivity.class) != null);
    }

    private static boolean unityGot(String call) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Only an exact match counts, so a call with other arguments does not pass.
            if (item.msg.equals("UnitySendMessage Control." + call)) return true;
        }
        return false;
    }
}
