package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.shadows.ShadowAlertDialog;

import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.web.JsConnect;

/**
 * The parts a device does that Robolectric does not, for the login tests: the browser of the
 * login WebView (which runs no pages here) and the return of a screen's result to its caller.
 */
final class LoginBrowser {
    private LoginBrowser() {
    }

    /** A logged-out app with the permissions granted, as a user has it after the first launch. */
    static PreferenceManager loggedOut(AppHost host) {
        TestServer.start();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        PreferenceManager pref = App.getPref();
        // Clears what a successful login stores.
        for (String key : new String[] {"vm_idx", "saveIdYN", "saveIdValue", "autoLoginYN", "login_pw"}) pref.setString(key, "");
        pref.setBoolean("login_maintain", false);
        pref.setBoolean("info_start", true);
        return pref;
    }

    /**
     * Loads the page the login WebView was given, submits its form as a user would and returns
     * the arguments of the answer page's JsConnect.loginComplete call.
     */
    static String[] submit(LoginWebActivity login, String id, String password, boolean saveId, boolean keepLogin)
            throws IOException, JSONException {
        // The WebView fetches nothing here, so the page is read over HTTP.
        String url = shadowOf(login.getWebView()).getLastLoadedUrl();
        String page = http(url, null);
        // The action may be relative; it is resolved against the page URL below.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, form.find());
        StringBuilder body = new StringBuilder();
        // Copies every hidden field. The pattern needs type, name and value in this order, with
        // name made of word characters.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) body.append(hidden.group(1)).append('=').append(encode(hidden.group(2))).append('&');
        body.append("id=").append(encode(id)).append("&password=").append(encode(password));
        // Checkboxes are sent only when checked, as a browser does.
        if (saveId) body.append("&saveIdYN=Y");
        if (keepLogin) body.append("&autoLoginYN=Y");
        String answer = http(new URL(new URL(url), form.group(1)).toString(), body.toString());
        // Takes everything up to the first ')', so an argument containing one would be cut short.
        Matcher call = Pattern.compile("JsConnect\\.loginComplete\\(([^)]*)\\)").matcher(answer);
        assertTrue(answer, call.find());
        JSONArray array = new JSONArray("[" + call.group(1) + "]");
        String[] args = new String[array.length()];
        for (int i = 0; i < args.length; i++) args[i] = array.getString(i);
        return args;
    }

    static JsConnect bridge(LoginWebActivity login) {
        return (JsConnect) shadowOf(login.getWebView()).getJavascriptInterface("JsConnect");
    }

    /** The answer page's script: JsConnect.loginComplete with the page's values. */
    static void complete(LoginWebActivity login, String[] a) {
        // The call takes exactly seven arguments; a shorter array throws here.
        bridge(login).loginComplete(a[0], a[1], a[2], a[3], a[4], a[5], a[6]);
    }

    /** The user logs in on the login screen: submit and the answer page's bridge call. */
    static void logIn(LoginWebActivity login, String id, String password, boolean saveId, boolean keepLogin)
            throws IOException, JSONException {
        complete(login, submit(login, id, password, saveId, keepLogin));
    }

    /** Waits for the alert the app shows, checks its message and clicks the button. */
    static void answerAlert(AppHost host, String message, int button) {
        // Waits until the alert is both present and showing, not just created.
        host.until("alert: " + message, 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        org.junit.Assert.assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        host.step();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawable resource a view shows. */
    static int resourceOf(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String http(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body makes HttpURLConnection send a POST; without a form it is a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // A non-2xx answer throws IOException here.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString(StandardCharsets.UTF_8);
        }
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }
}
