/*
 * Tests the Settings screen and the notice page against the stub server, starting each test logged
 * out through LoginBrowser.loggedOut. settings() opens SettingActivity and waits for the push
 * status answer, signalled by iv_notice becoming visible. Switch states are read as drawable
 * resource ids through shown(). Clicks that need the server use host.until; local toggles are
 * asserted right after the click.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.ixvito.bigplayplus.LoginBrowser.answerAlert;
import static kr.ixvito.bigplayplus.LoginBrowser.resourceOf;
import static kr.ixvito.bigplayplus.LoginBrowser.text;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.NotiWebActivity;
import kr.ixvito.bigplayplus.activity.SettingActivity;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;
import stubs.server.StubServer;

/** Issue 12: the Settings screen and the notice page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final AppHost host = new AppHost();
    private PreferenceManager pref;

    @Before
    public void setUp() {
        // loggedOut returns the preference store the tests read login_maintain and
        // network_use_noti from.
        pref = LoginBrowser.loggedOut(host);
    }

    /** Settings, once comm.php (getPushStatus) has answered. */
    private SettingActivity settings() {
        SettingActivity setting = host.start(SettingActivity.class, new Intent(host.app, SettingActivity.class));
        host.until("the push status", 10000, () -> setting.findViewById(R.id.iv_notice).getVisibility() == View.VISIBLE);
        return setting;
    }

    private static int shown(Activity activity, int id) {
        // resourceOf maps the button's current drawable back to its resource id, so the assertions
        // compare ids such as R.drawable.btn_setting_on.
        return resourceOf(((ImageButton) activity.findViewById(id)).getDrawable());
    }

    @Test
    public void pushSwitchIsKeptByServer() throws Exception {
        StubServer own = null;
        try {
            // A server of its own on port 0, so the push switch this test changes does not affect
            // the shared server. own stays null if the start throws, which the finally checks.
            own = StubServer.start(0);
            SettingActivity setting = settings();
            assertEquals(R.drawable.btn_setting_off, shown(setting, R.id.ib_push));
            // The storage row shows Util.getTotalSize applied to the available memory size parsed
            // as a long.
            assertEquals(Util.getTotalSize(Long.parseLong(Util.getAvailableMemorySize())), text(setting, R.id.tv_storage));
            setting.findViewById(R.id.ib_push).performClick();
            // The switch only turns on once the server has answered the click.
            host.until("push on", 10000, () -> shown(setting, R.id.ib_push) == R.drawable.btn_setting_on);

            // A fresh SettingActivity reads the switch from the server, so it shows on only if the
            // server kept the earlier change.
            SettingActivity again = settings();
            assertEquals(R.drawable.btn_setting_on, shown(again, R.id.ib_push));
            again.findViewById(R.id.ib_push).performClick();
            host.until("push off", 10000, () -> shown(again, R.id.ib_push) == R.drawable.btn_setting_off);
        } finally {
            if (own != null) own.stop();
            TestServer.start();
        }
    }

    @Test
    public void loginButtonAndKeepLoginSwitch() throws Exception {
        SettingActivity setting = settings();
        // While logged out, the keep-login switch stays off after a click.
        setting.findViewById(R.id.ib_login_maintain).performClick();
        assertFalse(pref.getBoolean("login_maintain"));

        setting.findViewById(R.id.ib_sub_login).performClick();
        host.until("the login screen", 5000, () -> host.find(LoginWebActivity.class) != null);
        LoginWebActivity login = host.find(LoginWebActivity.class);
        // The login screen is opened with setting=true when it comes from Settings.
        assertTrue(login.getIntent().getBooleanExtra("setting", false));
        LoginBrowser.logIn(login, "tester", "test1234", true, false);
        // Delivers the login screen's result to Settings, which then shows the user id and the
        // logout drawable.
        host.returnResult(setting, login);
        assertEquals("tester", text(setting, R.id.tv_login_state));
        assertEquals("tester", text(setting, R.id.tv_id));
        assertEquals(R.drawable.btn_setting_logout, shown(setting, R.id.ib_sub_login));
        assertEquals(R.drawable.btn_setting_off, shown(setting, R.id.ib_login_maintain));

        setting.findViewById(R.id.ib_login_maintain).performClick();
        assertTrue(pref.getBoolean("login_maintain"));
        assertEquals(R.drawable.btn_setting_on, shown(setting, R.id.ib_login_maintain));
        setting.findViewById(R.id.ib_login_maintain).performClick();
        assertFalse(pref.getBoolean("login_maintain"));
        assertEquals(R.drawable.btn_setting_off, shown(setting, R.id.ib_login_maintain));
    }

    @Test
    public void networkUseNoticeAsksBeforeTurningOff() {
        pref.setBoolean("network_use_noti", true);
        SettingActivity setting = settings();
        assertEquals(R.drawable.btn_setting_on, shown(setting, R.id.ib_network_use_noti));
        String question = setting.getString(R.string.data_network_use);

        setting.findViewById(R.id.ib_network_use_noti).performClick();
        // Turning the notice off asks first; the negative answer leaves the preference and the
        // switch on.
        answerAlert(host, question, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pref.getBoolean("network_use_noti"));
        assertEquals(R.drawable.btn_setting_on, shown(setting, R.id.ib_network_use_noti));

        setting.findViewById(R.id.ib_network_use_noti).performClick();
        answerAlert(host, question, DialogInterface.BUTTON_POSITIVE);
        assertFalse(pref.getBoolean("network_use_noti"));
        assertEquals(R.drawable.btn_setting_off, shown(setting, R.id.ib_network_use_noti));

        // Turning it back on shows no new dialog, so the latest alert is still the earlier one,
        // and the switch goes on at once.
        Object last = ShadowAlertDialog.getLatestAlertDialog();
        setting.findViewById(R.id.ib_network_use_noti).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(pref.getBoolean("network_use_noti"));
        assertEquals(R.drawable.btn_setting_on, shown(setting, R.id.ib_network_use_noti));
    }

    @Test
    public void noticeEntryShowsNoticePage() throws Exception {
        SettingActivity setting = settings();
        setting.findViewById(R.id.layout_noti).performClick();
        host.until("the notices", 5000, () -> host.find(NotiWebActivity.class) != null);
        NotiWebActivity noti = host.find(NotiWebActivity.class);
        String url = shadowOf((WebView) noti.findViewById(R.id.wv_noti)).getLastLoadedUrl();
        // Here TestServer.start() only returns the shared origin. The page is loaded with
        // vrAgent=AND appended, and fetching that URL must return the stub server's notice text.
        assertEquals(TestServer.start() + "/vr/native/notice.php?vrAgent=AND", url);
        assertTrue(LoginBrowser.http(url, null).contains("Downloads resume where they stopped."));

        noti.findViewById(R.id.btn_close).performClick();
        // The close button finishes the notice page; host.step() lets Settings return to the top.
        assertTrue(noti.isFinishing());
        host.step();
        assertSame(setting, host.top());
    }

    @Test
    public void noticePageOffline() {
        // A null active network makes the device offline for the notice page.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotiWebActivity noti = host.start(NotiWebActivity.class, new Intent(host.app, NotiWebActivity.class));
        assertEquals(View.VISIBLE, noti.findViewById(R.id.iv_no_wifi).getVisibility());
        WebView web = noti.findViewById(R.id.wv_noti);
        assertEquals(View.GONE, web.getVisibility());
        // Offline, the page shows the no-wifi image, hides the WebView and never loads a URL into
        // it.
        assertNull(shadowOf(web).getLastLoadedUrl());
    }
}
