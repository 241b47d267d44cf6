/*
 * Tests the app's push handling under Robolectric by delivering a push to BigPlayFcmService or
 * opening PushActivity directly. Each test then runs the main looper through AppHost until the
 * expected notification, popup, screen or outgoing intent appears. setUp points the app at the
 * shared stub server, grants permissions and clears the stored user. It also captures the
 * notification manager shadow that push() polls. The popup helpers reach into the latest shown
 * dialog for its two WebViews and for the JsPush object the text one exposes to page script. The
 * token test reads request URLs back from the NetworkCommonData log tag while MLog.displayLog is
 * on.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.activity.NotiWebActivity;
import kr.ixvito.bigplayplus.activity.PushActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.MLog;
import kr.ixvito.bigplayplus.download.DownloadService;
import kr.ixvito.bigplayplus.web.JsPush;

/** Issue 13: pushes, the push popup, links opened from a push and the token refresh. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * External link carried as go_url; the tests expect it unchanged both in LoadingActivity's
     * intent and in the ACTION_VIEW intent that leaves the app.
     */
    private static final String LINK = "https://www.example.com/event/7";
    /**
     * Base URL of the shared stub server, used to build the popup page and image URLs the app
     * fetches.
     */
    private String origin;
    private AppHost host;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // TestServer.start() starts the server only on its first call in the JVM; later calls
        // return the same origin and set bigplay.server to it again.
        origin = TestServer.start();
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // An empty vm_idx is the logged-out state; StorageTestBase.login() sets it to a user id
        // such as 10001.
        App.getPref().setString("vm_idx", "");
        App.getPref().setBoolean("login_maintain", false);
        App.getPref().setBoolean("info_start", true);
        // Captured once per test; push() and the assertions on notification count read this
        // shadow.
        notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a push whose payload is the given key/value pairs, and waits for its notification (its title shown). */
    private Notification push(String... payload) {
        // The service intent stands for an FCM delivery: the payload is read as key/value pairs,
        // so ("title", "Sale") becomes the string extra title=Sale. An odd-length payload makes
        // payload[i + 1] throw.
        Intent intent = new Intent(host.app, BigPlayFcmService.class);
        for (int i = 0; i < payload.length; i += 2) intent.putExtra(payload[i], payload[i + 1]);
        host.app.startService(intent);
        // Waits for exactly one notification, with id 1, whose title equals the pushed one. A
        // second push in the same test only passes if it replaces that notification rather than
        // adding another. A payload without "title" makes getStringExtra return null, so equals
        // throws inside the wait.
        host.until("notification", 10000, () -> notifications.size() == 1
                && intent.getStringExtra("title").equals(notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
        return notifications.getNotification(1);
    }

    /**
     * Opens PushActivity directly with the event page. A null image gives the text popup, as
     * textPopupClosesItselfAfterFiveSeconds checks; the tests that use the JS bridge pass "".
     */
    private PushActivity popup(String image) {
        return host.start(PushActivity.class, new Intent().putExtra("p_url", origin + "/vr/native/event.php").putExtra("p_img", image));
    }

    /**
     * Asserts the latest dialog is still showing, so calling this after the popup has closed fails
     * the test.
     */
    private static WebView popupView(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(id);
    }

    private static JsPush jsPush() {
        // The object the text WebView registers as JsConnect; tests call its methods as the page's
        // script would.
        return (JsPush) shadowOf(popupView(R.id.wv_push_text)).getJavascriptInterface("JsConnect");
    }

    @Test
    public void imagePushShowsThePopupAndItsNotificationOpensTheLink() throws Exception {
        String image = origin + "/vr/native/thumb/v101.png";
        Notification n = push("title", "New VR", "s_title", "Blue Horizon", "text", "Out now", "p_img", image,
                "p_url", origin + "/vr/native/event.php", "p_gubun", "Y", "go_url", LINK);
        // p_gubun "Y" is what asks for the popup; the next test sends "N" and expects none.
        host.until("push popup", 5000, () -> host.find(PushActivity.class) != null);
        WebView page = popupView(R.id.wv_push_image);
        assertEquals(View.VISIBLE, page.getVisibility());
        // With a non-empty p_img the image WebView is shown and the text one hidden.
        assertEquals(View.GONE, popupView(R.id.wv_push_text).getVisibility());
        assertEquals(origin + "/vr/native/event.php", shadowOf(page).getLastLoadedUrl());
        assertEquals("New VR", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification text is the bottom_scroll string followed by s_title, e.g. that string
        // + "Blue Horizon". The "text" value goes to the summary instead.
        assertEquals(host.app.getString(R.string.bottom_scroll) + "Blue Horizon", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Out now", n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Fires the tap on the notification. The app must then pass go_url on to LoadingActivity
        // and finish the open popup. The link then goes to an external ACTION_VIEW, with
        // MyStorageActivity left on top and the notification cleared.
        n.contentIntent.send();
        host.until("loading screen", 5000, () -> host.find(LoadingActivity.class) != null);
        assertEquals(LINK, host.find(LoadingActivity.class).getIntent().getStringExtra("go_url"));
        assertNull("the popup is asked to finish", host.find(PushActivity.class));
        host.until("browser", 15000, () -> !host.external.isEmpty());
        assertEquals(Intent.ACTION_VIEW, host.external.get(0).getAction());
        assertEquals(LINK, host.external.get(0).getDataString());
        assertTrue(host.top() instanceof MyStorageActivity);
        assertEquals(0, notifications.size());
    }

    @Test
    public void pushWithoutPopupFlagPostsOnlyATextNotification() {
        // Without an image, the "text" value is the notification's main text, and no picture is
        // attached.
        Notification n = push("title", "Notice", "text", "Maintenance tonight", "p_url", origin + "/vr/native/event.php", "p_gubun", "N");
        // Gives a wrongly started popup 200 ms to appear before asserting there is none.
        host.settle(200);
        assertNull(host.find(PushActivity.class));
        assertEquals("Maintenance tonight", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }

    @Test
    public void theNotificationOfTheLatestPushOpensItsOwnLink() throws Exception {
        push("title", "Sale", "text", "Up to half off", "go_url", "https://a.example/sale/301");
        push("title", "Upkeep", "text", "Down tonight", "go_url", "https://d.example/upkeep").contentIntent.send();
        host.until("loading screen", 5000, () -> host.find(LoadingActivity.class) != null);
        assertEquals("https://d.example/upkeep", host.find(LoadingActivity.class).getIntent().getStringExtra("go_url"));
    }

    @Test
    public void textPopupClosesItselfAfterFiveSeconds() {
        popup(null);
        assertEquals(View.VISIBLE, popupView(R.id.wv_push_text).getVisibility());
        // At 4900 ms the popup is still open; 200 ms more brings the clock to 5100 ms, past the
        // five-second close. host.step() lets the resulting finish take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        host.step();
        assertNotNull(host.find(PushActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        host.step();
        assertNull(host.find(PushActivity.class));
    }

    @Test
    public void closePopupClosesItWithoutOpeningTheApp() {
        popup("");
        jsPush().closePopup();
        host.step();
        assertNull(host.find(PushActivity.class));
        // No LoadingActivity shows that closing the popup does not launch the app.
        assertNull(host.find(LoadingActivity.class));
    }

    @Test
    public void startAppClosesOtherScreensAndBringsMyStorageForwardWithTheLink() {
        // MyStorageActivity is started first and NotiWebActivity above it. startApp must finish
        // both the popup and NotiWebActivity, and bring back this same storage instance rather
        // than a new one.
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        host.start(NotiWebActivity.class, new Intent());
        popup("");
        jsPush().startApp(LINK);
        host.until("browser", 15000, () -> !host.external.isEmpty());
        assertEquals(LINK, host.external.get(0).getDataString());
        assertNull(host.find(PushActivity.class));
        assertNull(host.find(NotiWebActivity.class));
        assertSame(storage, host.top());
    }

    /** The URLs of the API requests sent so far that contain all the parts. */
    private static List<String> requests(String... parts) {
        // Keeps log lines that start with "URL : " and contain every part. For example,
        // ("flag=getPushStatus", "vm_idx=10002") matches only lines having both. With no parts,
        // every request line matches.
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NetworkCommonData")) {
            boolean all = item.msg.startsWith("URL : ");
            for (String part : parts) all &= item.msg.contains(part);
            if (all) out.add(item.msg);
        }
        return out;
    }

    /** Starts the service as user vmIdx and waits until it has the push status answer. */
    private void askPushStatus(Class<?> service, String vmIdx) {
        // Sets the user before the service starts. The notice is cleared so that the "Y" the wait
        // looks for can only come from this run's push status answer. Both services passed in ask
        // for the push status.
        App.getPref().setString("vm_idx", vmIdx);
        App.setNotice("");
        host.app.startService(new Intent(host.app, service));
        host.until("push status answer", 10000, () -> "Y".equals(App.getNotice()));
    }

    @Test
    public void tokenRefreshSendsTheTokenAgainOnlyWhenPushIsOn() {
        MLog.displayLog = true;
        try {
            // The token the test expects to find in the deviceToken parameter of setPushStatus.
            String token = FirebaseInstanceId.getInstance().getToken();
            askPushStatus(BigPlayInstanceIdService.class, "10002");
            // For user 10002 the push status is asked once and the token is not sent.
            assertEquals(1, requests("flag=getPushStatus", "vm_idx=10002").size());
            assertEquals(0, requests("flag=setPushStatus").size());

            askPushStatus(BigPlayInstanceIdService.class, "10001");
            // For user 10001, whose push is on, exactly one setPushStatus carries the token with
            // pushStatus=Y.
            host.until("token sent", 5000, () -> requests("flag=setPushStatus", "deviceToken=" + token, "pushStatus=Y", "vm_idx=10001").size() == 1);
            askPushStatus(DownloadService.class, "10001");
            // The log keeps earlier lines, so a count of 2 means DownloadService sent the token
            // once more after the refresh service's send.
            host.until("token sent again", 5000, () -> requests("flag=setPushStatus", "deviceToken=" + token, "pushStatus=Y").size() == 2);
        } finally {
            // Reset in finally so later tests run with logging off even when an assertion fails.
            MLog.displayLog = false;
        }
    }
}
