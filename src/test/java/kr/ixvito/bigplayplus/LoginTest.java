/*
 * Tests the login flow of the app from its screens. Each test starts logged out, as
 * LoginBrowser.loggedOut sets it up, opens a screen through AppHost and fills in the login form
 * over HTTP with LoginBrowser, then checks the preferences, toasts and views that follow. A result
 * from the login screen reaches the screen that opened it only through host.returnResult, so every
 * test that expects a follow-up screen calls it after logIn. Screens opened by a click or by
 * answering an alert appear only as the host runs, so tests wait for them with host.until and a
 * limit in milliseconds.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static kr.ixvito.bigplayplus.LoginBrowser.answerAlert;
import static kr.ixvito.bigplayplus.LoginBrowser.bridge;
import static kr.ixvito.bigplayplus.LoginBrowser.complete;
import static kr.ixvito.bigplayplus.LoginBrowser.logIn;
import static kr.ixvito.bigplayplus.LoginBrowser.submit;
import static kr.ixvito.bigplayplus.LoginBrowser.text;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.activity.SettingActivity;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.common.Util;

/** Issue 7: log in, stay logged in, log out, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own host and app.
     */
    private final AppHost host = new AppHost();
    private PreferenceManager pref;

    @Before
    public void setUp() {
        // Grants the storage and phone permissions, starts TestServer and clears the saved login
        // keys, so no test inherits a login from another.
        pref = LoginBrowser.loggedOut(host);
    }

    /**
     * Opens My Storage directly, skipping LoadingActivity and its launch-time login check.
     */
    private MyStorageActivity storage() {
        return host.start(MyStorageActivity.class, new Intent(host.app, MyStorageActivity.class));
    }

    private LoginWebActivity awaitLogin() {
        // A login screen started by a click or an alert answer is not returned to the test, so the
        // test polls the host for up to 5000 ms until it finds one.
        host.until("the login screen", 5000, () -> host.find(LoginWebActivity.class) != null);
        return host.find(LoginWebActivity.class);
    }

    private LoginWebActivity loginScreen() {
        return host.start(LoginWebActivity.class, new Intent(host.app, LoginWebActivity.class));
    }

    /** A menu that needs a login: the login_check prompt, OK, and the login screen it opens. */
    private LoginWebActivity promptedLogin(MyStorageActivity storage, int menu, String extra) {
        // The menu click raises the login_check alert first, and the login screen opens only after
        // OK.
        storage.findViewById(menu).performClick();
        answerAlert(host, storage.getString(R.string.login_check), DialogInterface.BUTTON_POSITIVE);
        LoginWebActivity login = awaitLogin();
        // The extra names the menu the user chose, such as "download" or "received_data", so the
        // screen that continues after login can be checked.
        assertTrue(login.getIntent().getBooleanExtra(extra, false));
        return login;
    }

    private MyStorageActivity launch() {
        // Uses a MAIN/LAUNCHER intent, as the home screen would, so the whole start path runs,
        // including the saved-login check, before My Storage appears.
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return awaitStorage();
    }

    private MyStorageActivity awaitStorage() {
        host.until("My Storage", 10000, () -> host.find(MyStorageActivity.class) != null);
        return host.find(MyStorageActivity.class);
    }

    private void assertLoggedOut() {
        // Checks both of the values a logout clears: an empty user index and login_maintain false.
        assertEquals("", pref.getString("vm_idx"));
        assertFalse(pref.getBoolean("login_maintain"));
    }

    @Test
    public void drawerLoginShowsLoggedInDrawer() throws Exception {
        MyStorageActivity storage = storage();
        storage.findViewById(R.id.ib_login).performClick();
        LoginWebActivity login = awaitLogin();
        // The login page URL must end with the device_id parameter, which carries the same id the
        // app reports through Util.getDeviceID.
        assertTrue(shadowOf(login.getWebView()).getLastLoadedUrl().endsWith("&device_id=" + Util.getDeviceID(login)));
        logIn(login, "tester", "test1234", true, true);
        // Passes the login screen's result back to My Storage, which then refreshes its drawer for
        // the logged-in user.
        host.returnResult(storage, login);

        assertEquals("10001", pref.getString("vm_idx"));
        assertEquals("tester", pref.getString("saveIdValue"));
        assertEquals("Y", pref.getString("saveIdYN"));
        assertEquals("Y", pref.getString("autoLoginYN"));
        assertTrue(pref.getBoolean("login_maintain"));
        // Only the length of the stored login_pw is checked: 32 characters, the same length as the
        // fixed value LoggedInTestBase stores.
        assertEquals(32, pref.getString("login_pw").length());
        assertEquals(storage.getString(R.string.login_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("tester", text(storage, R.id.tv_id));
        assertEquals(View.VISIBLE, storage.findViewById(R.id.layout_logout).getVisibility());
        assertEquals(View.GONE, storage.findViewById(R.id.ib_login).getVisibility());
    }

    @Test
    public void receivedDataAsksForLoginThenOpens() throws Exception {
        MyStorageActivity storage = storage();
        LoginWebActivity login = promptedLogin(storage, R.id.layout_received_data, "received_data");
        // The guest logs in without saving the id or keeping the login, so user 10002 is set but
        // login_maintain stays false.
        logIn(login, "guest", "guest5678", false, false);
        host.returnResult(storage, login);

        host.until("Received data", 5000, () -> host.find(BuyingListActivity.class) != null);
        // My Storage finishes as Received data opens, so the user does not return to it with Back.
        assertTrue(storage.isFinishing());
        assertEquals("10002", pref.getString("vm_idx"));
        assertFalse(pref.getBoolean("login_maintain"));
    }

    @Test
    public void wrongPasswordStaysLoggedOutThenDownloadOpens() throws Exception {
        MyStorageActivity storage = storage();
        LoginWebActivity login = promptedLogin(storage, R.id.layout_download, "download");

        logIn(login, "tester", "wrong", false, false);
        // A wrong password only shows the login_fail toast; the screen stays open and nothing is
        // saved, so the user can try again on the same screen, as the next call does.
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertLoggedOut();

        logIn(login, "tester", "test1234", false, false);
        host.returnResult(storage, login);
        host.until("Download", 5000, () -> host.find(DownloadActivity.class) != null);
        assertEquals("10001", pref.getString("vm_idx"));
    }

    @Test
    public void unsignedAnswerClearsLogin() throws Exception {
        // A user index is set beforehand, so the check below shows that a rejected answer clears
        // an existing login, not just a fresh one.
        pref.setString("vm_idx", "10002");
        LoginWebActivity login = loginScreen();
        String[] answer = submit(login, "tester", "test1234", false, false);
        // Appending "1" changes the seventh loginComplete argument, so the answer no longer
        // matches what the server sent, and the app must reject it.
        answer[6] = answer[6] + "1";
        complete(login, answer);
        assertEquals("", pref.getString("vm_idx"));
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());

        login.findViewById(R.id.btn_close).performClick();
        assertTrue(login.isFinishing());
        // Closing after a failed login returns RESULT_CANCELED, so the screen that opened it does
        // not continue.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
    }

    @Test
    public void pageCallsLoginWithoutLeavingAndAsksForDeviceId() throws Exception {
        LoginWebActivity login = loginScreen();
        String[] answer = submit(login, "guest", "guest5678", true, false);
        // An empty fourth argument (the device id slot) must be rejected with login_fail; the
        // unchanged call that follows logs in but keeps the screen open.
        bridge(login).loginCompleteNotMove(answer[0], answer[1], answer[2], "", answer[4], answer[5], answer[6]);
        assertEquals(login.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
        bridge(login).loginCompleteNotMove(answer[0], answer[1], answer[2], answer[3], answer[4], answer[5], answer[6]);
        assertEquals("10002", pref.getString("vm_idx"));
        assertFalse(login.isFinishing());

        bridge(login).progressStart();
        // progressStart takes effect only once the host runs queued work, and it then hands the
        // device id back to the page by loading a javascript: URL.
        host.step();
        assertEquals("javascript:loginResult('" + Util.getDeviceID(login) + "')",
                shadowOf(login.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void joinPagesStepBackAndJoinEndReturnsToMyStorage() throws Exception {
        SettingActivity setting = host.start(SettingActivity.class, new Intent(host.app, SettingActivity.class));
        // With nobody logged in, this settings button opens the login screen; in
        // settingsLogoutLeavesAppLoggedOut the same button logs out.
        setting.findViewById(R.id.ib_sub_login).performClick();
        LoginWebActivity login = awaitLogin();
        String loginUrl = shadowOf(login.getWebView()).getLastLoadedUrl();
        View close = login.findViewById(R.id.btn_close);

        bridge(login).loadLoginPage("1", "Find ID", loginUrl + "&page=search");
        host.step();
        assertEquals("Find ID", text(login, R.id.tv_title));
        // While a sub-page such as Find ID is open, the close button shows a back icon; pressing
        // it reloads the saved login URL and restores the login title and close icon.
        assertEquals(R.drawable.btn_top_back, LoginBrowser.resourceOf(close.getBackground()));
        close.performClick();
        assertEquals(loginUrl, shadowOf(login.getWebView()).getLastLoadedUrl());
        assertEquals(login.getString(R.string.login), text(login, R.id.tv_title));
        assertEquals(R.drawable.btn_top_close, LoginBrowser.resourceOf(close.getBackground()));

        String joinUrl = loginUrl + "&page=join";
        bridge(login).loadLoginPage("2", "Join", joinUrl);
        host.step();
        // Loading step 2 straight into the WebView, with no bridge call, shows that close steps
        // back to the join page the bridge opened rather than closing the screen.
        login.getWebView().loadUrl(joinUrl + "&step=2");
        close.performClick();
        assertEquals(joinUrl, shadowOf(login.getWebView()).getLastLoadedUrl());
        assertFalse(login.isFinishing());

        bridge(login).loadLoginPage("3", "Welcome", joinUrl + "&step=end");
        host.step();
        // The join end page gets the close icon again, and Back then finishes the login screen
        // with a result that sends Settings on to My Storage.
        assertEquals(R.drawable.btn_top_close, LoginBrowser.resourceOf(close.getBackground()));
        login.onBackPressed();
        host.returnResult(setting, login);
        host.until("My Storage", 5000, () -> host.find(MyStorageActivity.class) != null);
        assertTrue(setting.isFinishing());
    }

    @Test
    public void keptLoginIsCheckedAtLaunch() throws Exception {
        // The login is made with "keep login" set before launch, so the launch check must keep
        // user 10001 logged in and show the saved id in the drawer.
        logIn(loginScreen(), "tester", "test1234", true, true);
        MyStorageActivity storage = launch();
        assertEquals("10001", pref.getString("vm_idx"));
        assertTrue(pref.getBoolean("login_maintain"));
        assertEquals("tester", text(storage, R.id.tv_id));
    }

    @Test
    public void refusedLoginCheckLogsOutAndLaunchGoesOn() throws Exception {
        logIn(loginScreen(), "tester", "test1234", true, true);
        // Replaces the stored hash after a kept login, so the launch-time check gets the
        // password-changed answer; after that alert, launch must still go on to My Storage, now
        // logged out.
        pref.setString("login_pw", "0123456789abcdef0123456789abcdef");
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        answerAlert(host, "The password has changed. Please log in again.", DialogInterface.BUTTON_POSITIVE);
        MyStorageActivity storage = awaitStorage();
        assertLoggedOut();
        // A refused check also turns off auto login and clears the stored hash, not just the user
        // index.
        assertEquals("N", pref.getString("autoLoginYN"));
        assertEquals("", pref.getString("login_pw"));
        assertEquals(View.VISIBLE, storage.findViewById(R.id.ib_login).getVisibility());
    }

    @Test
    public void settingsLogoutLeavesAppLoggedOut() throws Exception {
        // Logs in without saving the id but with keep login, so after logout saveIdValue is
        // checked as empty.
        logIn(loginScreen(), "tester", "test1234", false, true);
        SettingActivity setting = host.start(SettingActivity.class, new Intent(host.app, SettingActivity.class));
        assertEquals("tester", text(setting, R.id.tv_login_state));
        setting.findViewById(R.id.ib_sub_login).performClick();

        assertLoggedOut();
        assertEquals("", pref.getString("saveIdValue"));
        assertEquals(setting.getString(R.string.logout_complete), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(setting, R.id.tv_login_state));
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ib_login).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.layout_logout).getVisibility());
    }

    @Test
    public void serverCode17LogsOut() {
        // User 10099 with login_maintain set is expected to get the "no longer valid" answer (code
        // 17 in the test name) as Settings starts; answering the alert must log out, finish
        // Settings and open My Storage.
        pref.setString("vm_idx", "10099");
        pref.setBoolean("login_maintain", true);
        SettingActivity setting = host.start(SettingActivity.class, new Intent(host.app, SettingActivity.class));
        answerAlert(host, "Your login is no longer valid. Please log in again.", DialogInterface.BUTTON_POSITIVE);
        awaitStorage();
        assertTrue(setting.isFinishing());
        assertLoggedOut();
    }
}
