/*
 * Drives BuyingListActivity as user 10001 through LoggedInTestBase's helpers. Each test opens the
 * screen, waits with until() for the list, the tabs or a dialog to reach a state, then acts
 * through clicks, scrolls, broadcasts or touch events. It checks the rows, the dialogs, and the
 * intents AppHost records for other apps. Several tests first change shared state to pick a branch
 * of the screen's behaviour: preferences, connectivity, the server URL property, the download and
 * media databases, or a running DownloadService.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.zenbevio.UnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.adapter.BuyingListData;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.download.DownloadDB;
import kr.ixvito.bigplayplus.download.DownloadService;
import kr.ixvito.bigplayplus.download.MediaFileDB;
import stubs.server.StubServer;

/** Received data (BuyingListActivity) for user 10001 against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BuyingListTest extends LoggedInTestBase {
    @Test
    public void tabsComeFromCategoryApiAndFilterTheList() {
        // The category API gives four tabs with Drama third, and its JSON is kept in the
        // category_list preference. Selecting Drama narrows the list to its 7 rows, and each of
        // those rows is labelled Drama.
        open();
        TabLayout tabs = screen.findViewById(R.id.tl_category);
        until("tabs", () -> tabs.getTabCount() == 4);
        assertEquals("Drama", tabs.getTabAt(2).getText().toString());
        assertTrue(App.getPref().getString("category_list").contains("\"Music\""));
        tabs.getTabAt(2).select();
        until("the Drama list", () -> list.getAdapter().getItemCount() == 7);
        for (int i = 0; i < 7; i++) assertEquals("Drama", text(row(i), R.id.tv_category));
    }

    @Test
    public void offlineShowsNoNetworkImageAndStoredCategories() {
        // The stored value has the API's own response shape, holding one category. Offline, the
        // tabs come from it: a first tab plus Kept, so the count is 2.
        App.getPref().setString("category_list", "{\"code\":\"000\",\"msg\":\"\",\"data\":[{\"cate_code\":\"0009\",\"cate_name\":\"Kept\"}]}");
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        System.setProperty(StubServer.PROPERTY, "http://127.0.0.1:1");
        screen = host.start(BuyingListActivity.class, new Intent());
        View noWifi = screen.findViewById(R.id.iv_no_wifi);
        until("the no-network image", () -> noWifi.getVisibility() == View.VISIBLE);
        TabLayout tabs = screen.findViewById(R.id.tl_category);
        until("tabs", () -> tabs.getTabCount() == 2);
        assertEquals("Kept", tabs.getTabAt(1).getText().toString());
        // Offline, the no-network image is shown and the empty-list layout stays gone.
        assertEquals(View.GONE, screen.findViewById(R.id.layout_no_list).getVisibility());
    }

    @Test
    public void sortsBySizeAndName() {
        open();
        // Tapping the title opens the sort menu. Each sort choice reorders the rows and moves the
        // check mark to itself.
        screen.findViewById(R.id.layout_title_click).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_sort).getVisibility());
        screen.findViewById(R.id.layout_size_sort).performClick();
        until("the size order", () -> "Strings at Dawn".equals(text(row(0), R.id.tv_title)));
        assertEquals("Piano Room", text(row(1), R.id.tv_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_size_check).getVisibility());
        screen.findViewById(R.id.layout_name_sort).performClick();
        until("the name order", () -> "Blue Horizon".equals(text(row(0), R.id.tv_title)));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.iv_size_check).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_name_check).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        open();
        // The first page holds 20 rows, and the last of them is flagged more, the row that carries
        // the load-more layout.
        assertEquals(20, list.getAdapter().getItemCount());
        assertTrue(rows().get(19).more);
        // The scroll is repeated inside the wait until the load fires. The second page adds 3 rows
        // (20 + 3 = 23), and row 19 loses its more layout.
        until("the second page", () -> {
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() == 23;
        });
        assertEquals("Winter Road", text(row(22), R.id.tv_title));
        assertEquals(View.GONE, row(19).findViewById(R.id.layout_more).getVisibility());
    }

    @Test
    public void aScrollWhileAnotherSortLoadsAsksForNoFurtherPage() throws InterruptedException {
        // The request count is read from the log, so logging is turned on for this test and turned
        // off again in finally.
        MLog.displayLog = true;
        try {
            open();
            until("the second page", () -> {
                list.scrollBy(0, 2000);
                return list.getAdapter().getItemCount() == 23;
            });
            // Choosing the name sort makes the screen ask for the first page of that order, a URL
            // with orderby=1.
            screen.findViewById(R.id.layout_name_sort).performClick();
            // The main thread runs one task at a time until the first page of the name order is asked for.
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + 10000;
            // Running one task at a time stops the main looper as soon as that request is logged,
            // so the scroll below lands while the name-order load is under way.
            while (nameOrderRequests() == 0) {
                assertTrue("timed out waiting for the request", System.currentTimeMillis() < end);
                if (main.isIdle()) Thread.sleep(5);
                else main.runOneTask();
            }
            // A small scroll during that load must ask for no further page, so exactly one
            // orderby=1 request is logged.
            list.scrollBy(0, -10);
            assertEquals(1, nameOrderRequests());
        } finally {
            MLog.displayLog = false;
        }
    }

    /**
     * Counts the URL log lines of tag NetworkCommonData that carry orderby=1.
     */
    private static int nameOrderRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkCommonData"))
            if (item.msg.startsWith("URL : ") && item.msg.contains("orderby=1")) n++;
        return n;
    }

    @Test
    public void aDeleteBroadcastTakesTheRowOffTheScreen() {
        open();
        BuyingListData first = rows().get(0);
        // The broadcast uses the activity's action name, with delete_item set and the row's vv_idx
        // as an int. After one step the row is gone, and the first row shown matches the new first
        // item.
        host.app.sendBroadcast(new Intent("kr.ixvito.bigplayplus.BuyingListActivity")
                .putExtra("delete_item", true).putExtra("vv_idx", Integer.parseInt(first.vv_idx)));
        host.step();
        assertEquals(-1, position(first.vv_title));
        assertEquals(rows().get(0).vv_title, text(row(0), R.id.tv_title));
    }

    @Test
    public void rowsFollowTheirType() {
        open();
        View download = row(position("Blue Horizon")).findViewById(R.id.ib_download);    // cl_type 2
        assertTrue(download.isClickable() && download.getVisibility() == View.VISIBLE);
        // The first row shows its remaining days as Remaining: 29 days.
        assertEquals("Remaining: 29 days", text(row(0), R.id.tv_remain_day));
        View greyed = row(position("City Lights")).findViewById(R.id.ib_download);        // cl_type 1
        assertTrue(!greyed.isClickable() && greyed.getVisibility() == View.VISIBLE);
        View remote = row(position("Drum Circle"));                                         // cl_type 3
        assertEquals(View.GONE, remote.findViewById(R.id.ib_download).getVisibility());
        assertEquals(View.GONE, remote.findViewById(R.id.btn_vr).getVisibility());
        // Playing a cl_type 3 row leaves the app: the last external intent is an ACTION_VIEW on
        // the file's URL under /vr/native/files/5105.
        remote.findViewById(R.id.btn_play).performClick();
        host.step();
        Intent browser = host.external.get(host.external.size() - 1);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/vr/native/files/5105/Drum_Circle.mp4"));
    }

    @Test
    public void swipeRefreshShowsDownloadedItemsAsSuch() throws Exception {
        open();
        // Content 101 is put in DownloadDB. Files 5102 (content 102) and 5107 and 5108 (content
        // 106, Forest Path) are put in MediaFileDB. After the refresh, only the list's state
        // decides how each row's download button looks.
        DownloadDB.getInstance(host.app).insert("101", "Blue Horizon", "10001", "5101", "", "", "96000", "Movie", "0001",
                "Blue_Horizon.mp4", "", "dl_idle", "", "");
        MediaFileDB media = MediaFileDB.getInstance(host.app);
        for (String vf : new String[] {"5102", "5107", "5108"})
            media.insert(vf.equals("5102") ? "102" : "106", "", "10001", vf, "", "", "1", "", "", vf + ".mp4", "", "", "", "0", "");
        View swipe = screen.findViewById(R.id.layout_swipe_refresh);
        // The list is scrolled to the top first, because a swipe refresh starts only when its
        // child cannot scroll further up.
        list.scrollToPosition(0);
        host.step();
        long t = android.os.SystemClock.uptimeMillis();
        // The drag runs from y 10 to y 1000 in steps of 20, and the up event ends the pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
        frames(screen);
        until("the refreshed list", () -> !row(0).findViewById(R.id.ib_download).isClickable());
        // After the refresh, the first row and Canyon Flight keep an unclickable download button.
        // Forest Path, with both files stored, hides its button.
        assertFalse(row(position("Canyon Flight")).findViewById(R.id.ib_download).isClickable());
        assertEquals(View.GONE, row(position("Forest Path")).findViewById(R.id.ib_download).getVisibility());
    }

    @Test
    public void deleteAfterThePromptRemovesTheRow() throws Exception {
        // This test starts a StubServer of its own. finally stops it and starts TestServer again
        // for the tests that follow.
        StubServer own = StubServer.start(0);
        try {
            open();
            click("Blue Horizon", R.id.btn_delete);
            assertEquals(screen.getString(R.string.content_delete), dialogMessage());
            confirm();
            // Confirming the prompt removes the row, so 20 rows become 19.
            until("the row to go", () -> list.getAdapter().getItemCount() == 19);
            assertEquals(-1, position("Blue Horizon"));
        } finally {
            own.stop();
            TestServer.start();
        }
    }

    @Test
    public void playOpensTheFileDrawerThenThePlayer() throws Exception {
        open();
        // Playing Forest Path opens the drawer listing its two files instead of a player. In that
        // list the first file's download button is gone.
        click("Forest Path", R.id.btn_play);
        RecyclerView files = screen.findViewById(R.id.rv_file_list);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        until("the file list", () -> files.getAdapter().getItemCount() == 2);
        frames(screen);
        assertTrue(drawer.isDrawerOpen(screen.findViewById(R.id.layout_file_list_menu)));
        View first = files.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Forest_Path_1.mp4", text(first, R.id.tv_title));
        assertEquals("Forest_Path_2.mp4", text(files.findViewHolderForAdapterPosition(1).itemView, R.id.tv_title));
        assertEquals(View.GONE, first.findViewById(R.id.ib_download).getVisibility());
        first.findViewById(R.id.btn_play).performClick();
        until("the player", () -> !host.external.isEmpty());
        Intent player = host.external.get(0);
        assertEquals("video/*", player.getType());
        assertTrue(player.getDataString().endsWith("/vr/native/files/5107/Forest_Path_1.mp4"));
    }


    @Test
    public void playOnMobileDataAsksFirstWhenTheSettingIsOn() throws Exception {
        // With network_use_noti on, play on Wi-Fi fills the file list without a prompt. After the
        // switch to mobile data, play first shows the data_network_use prompt. 300 ms later the
        // list still holds Forest Path's 2 files. Only after confirm does Glass Harp's single file
        // appear.
        App.getPref().setBoolean("network_use_noti", true);
        ShadowConnectivityManager network = shadowOf(host.app.getSystemService(ConnectivityManager.class));
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open();
        RecyclerView files = screen.findViewById(R.id.rv_file_list);
        click("Forest Path", R.id.btn_play);
        until("the file list on wifi", () -> files.getAdapter().getItemCount() == 2);
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        click("Glass Harp", R.id.btn_play);
        assertEquals(screen.getString(R.string.data_network_use), dialogMessage());
        host.settle(300);
        assertEquals(2, files.getAdapter().getItemCount());
        confirm();
        until("the file list after the prompt", () -> files.getAdapter().getItemCount() == 1);
    }

    @Test
    public void vrChecksTheLogThenHandsTheContentToUnity() throws Exception {
        // UnityPlayer's static fields are reset so the checks see only this test's messages and
        // activity.
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        open();
        click("Forest Path", R.id.btn_vr);
        // Without a gyroscope the first VR tap shows the gyro_check message. Once a gyroscope
        // sensor is added, the second tap reaches the VR prompt dialog.
        assertEquals(screen.getString(R.string.gyro_check), dialogMessage());
        shadowOf(host.app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        click("Forest Path", R.id.btn_vr);
        until("the VR prompt", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_vr) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vr).performClick();
        // After the prompt's VR button, the expected message string must reach UnityPlayer, and a
        // UnityActivity must be live.
        until("the message to Unity", () -> UnityPlayer.sentMessages.contains("Control.NativeVRBig(VR,10001;tester,KR,1,106,5107,Forest Path)"));
        assertNotNull(host.find(UnityActivity.class));
    }

    @Test
    public void downloadAllQueuesEveryFileOfTheContent() {
        // DownloadService is started first so its queue exists. Downloading all of Forest Path
        // greys its button and queues 5107 then 5108. Both are stored in DownloadDB under content
        // 106.
        host.app.startService(new Intent(host.app, DownloadService.class));
        open();
        click("Forest Path", R.id.ib_download);
        assertFalse(row(position("Forest Path")).findViewById(R.id.ib_download).isClickable());
        until("the queue", () -> host.service(DownloadService.class).getDlDataList().size() == 2);
        assertEquals("5108", host.service(DownloadService.class).getDlDataList().get(1).vf_idx);
        assertEquals(Arrays.asList("5107", "5108"), DownloadDB.getInstance(host.app).select_vf_idx_list("106"));
    }

    @Test
    public void theDrawerDownloadsOneFileMissingFromTheLocker() throws Exception {
        // File 5107 is already stored, so in the drawer its download button cannot be clicked
        // while 5108's can. Clicking queues only Forest_Path_2.mp4.
        MediaFileDB.getInstance(host.app).insert("106", "Forest Path", "10001", "5107", "", "", "56000", "Drama", "0002",
                "Forest_Path_1.mp4", "", "", "", "0", "");
        host.app.startService(new Intent(host.app, DownloadService.class));
        open();
        click("Forest Path", R.id.btn_play);
        RecyclerView files = screen.findViewById(R.id.rv_file_list);
        until("the file list", () -> files.getAdapter().getItemCount() == 2);
        frames(screen);
        assertFalse(files.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ib_download).isClickable());
        View second = files.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ib_download);
        assertTrue(second.isClickable() && second.getVisibility() == View.VISIBLE);
        second.performClick();
        until("the queue", () -> host.service(DownloadService.class).getDlDataList().size() == 1);
        assertEquals("5108", host.service(DownloadService.class).getDlDataList().get(0).vf_idx);
        assertEquals("Forest_Path_2.mp4", host.service(DownloadService.class).getDlDataList().get(0).vf_title);
    }

    @Test
    public void loggedOutGoesBackToMyStorage() {
        // An empty vm_idx makes the screen finish and open MyStorageActivity.
        App.getPref().setString("vm_idx", "");
        screen = host.start(BuyingListActivity.class, new Intent());
        until("My Storage", () -> host.find(MyStorageActivity.class) != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anInvalidSessionLogsOutAfterThePopup() {
        // The server rejects vm_idx 99999. Confirming the popup clears vm_idx and leads to
        // MyStorageActivity.
        App.getPref().setString("vm_idx", "99999");
        screen = host.start(BuyingListActivity.class, new Intent());
        until("the popup", () -> "Your login is no longer valid. Please log in again.".equals(dialogMessage()));
        confirm();
        assertEquals("", App.getPref().getString("vm_idx"));
        until("My Storage", () -> host.find(MyStorageActivity.class) != null);
    }
}
