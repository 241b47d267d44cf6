package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.raldetia.sensorplugin.SensorPluginManager;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import jp.zenbevio.NativeInterface;
import jp.zenbevio.UnityActivity;
import jp.zenbevio.UnityCommon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import kr.ixvito.bigplayplus.activity.BuyingListActivity;
import kr.ixvito.bigplayplus.activity.DownloadActivity;
import kr.ixvito.bigplayplus.activity.LoginWebActivity;
import kr.ixvito.bigplayplus.activity.MediaFileActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.App;
import kr.ixvito.bigplayplus.common.PreferenceManager;
import kr.ixvito.bigplayplus.download.DownloadDB;

/** Issue 14: the Unity bridge (UnityCommon, UnityActivity, NativeInterface) and the sensor plug-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * A new AppHost is built in each setUp.
     */
    private AppHost host;
    private PreferenceManager pref;

    @Before
    public void setUp() {
        TestServer.start();
        host = new AppHost();
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        pref = App.getPref();
        // An empty vm_idx means no member is logged in, and it shows as 0 at the front of the
        // NativeVRIn message. A set value such as 10001 is sent as it is.
        pref.setString("vm_idx", "");
        // Every message to Unity carries this saved login id right after the semicolon.
        pref.setString("saveIdValue", "tester");
        pref.setBoolean("login_maintain", false);
        pref.setBoolean("info_start", true);
        UnityPlayer.currentActivity = null;
        UnityPlayer.sentMessages.clear();
        DownloadDB.getInstance(host.app).close();
    }

    /**
     * Starts the player with the activityType extra. That type decides which screen a later close
     * returns to, as closeBringsBackTheScreenThatOpenedUnity checks for types 1 to 4.
     */
    private UnityActivity unity(int type) {
        return host.start(UnityActivity.class, new Intent().putExtra("activityType", type));
    }

    /**
     * Waits up to 10000 ms until at least count messages are logged. It does not rule out extra
     * ones, so tests that need an exact list compare the whole list afterwards.
     */
    private void awaitMessages(int count) {
        host.until(count + " messages to Unity", 10000, () -> UnityPlayer.sentMessages.size() >= count);
    }

    /**
     * Registers a new sensor of the type with the manager's shadow and returns it, so a test can
     * later send events for that same sensor object.
     */
    private static Sensor addSensor(SensorManager manager, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(manager).addSensor(sensor);
        return sensor;
    }

    @Test
    public void vrButtonOpensUnityAndItsCloseBringsMyStorageBack() {
        MyStorageActivity storage = host.start(MyStorageActivity.class, new Intent());
        addSensor((SensorManager) storage.getSystemService(Context.SENSOR_SERVICE), Sensor.TYPE_GYROSCOPE);
        storage.findViewById(R.id.btn_local_vr).performClick();
        // The VR button opens a dialog, and that dialog's btn_vr choice is what starts
        // UnityActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_vr).performClick();
        awaitMessages(1);
        UnityActivity unity = host.find(UnityActivity.class);
        assertSame(unity, host.top());
        assertEquals(1, unity.getActivityType());
        // Worked example: 0 is the empty vm_idx and tester is the login id from setUp. The rest,
        // KR,2,0001, is what the storage screen's VR path is expected to send.
        assertEquals("Control.NativeVRIn(0;tester,KR,2,0001)", UnityPlayer.sentMessages.get(0));

        // Two closes are needed here. The first only marks the player ready (mInit). The second
        // finishes it and brings MyStorageActivity back to the top.
        NativeInterface.CloseUnity("");
        host.step();
        assertSame("the first call only marks the player ready", unity, host.top());
        NativeInterface.CloseUnity("");
        host.step();
        assertSame(storage, host.top());
    }

    @Test
    public void messagesToARunningPlayerCarryTheLoginAndSetItsType() {
        // With a member logged in, NativeIntent and NativeVRBig carry VR,10001 before the
        // semicolon, while NativeOnlinePlay carries the clip name there instead.
        pref.setString("vm_idx", "10001");
        UnityActivity unity = unity(1);
        // A second UnityCommon on the already running activity. Its calls must reach this player
        // without starting another, which the last two asserts check.
        UnityCommon common = new UnityCommon(unity);
        common.nativeOnlinePlay("clip.mp4", "ko", "en", "V7", 4);
        // The last argument of nativeOnlinePlay (4) replaces the activity type, which in turn
        // changes the screen a later close returns to.
        assertEquals(4, unity.getActivityType());
        common.nativeIntent("file:///sdcard/a.mp4", 2);
        common.nativeVRBig(1, "Blue Horizon", "101", "5101", 4);
        awaitMessages(3);
        // Trace of nativeVRBig(1, "Blue Horizon", "101", "5101", 4): the message is
        // 1,101,5101,Blue Horizon. The title moves to the end, and the final 4 does not appear.
        assertEquals(Arrays.asList("Control.NativeOnlinePlay(clip.mp4;tester,KR,ko,en,V7)",
                "Control.NativeIntent(VR,10001;tester,KR,file:///sdcard/a.mp4)",
                "Control.NativeVRBig(VR,10001;tester,KR,1,101,5101,Blue Horizon)"), UnityPlayer.sentMessages);
        assertSame(unity, host.find(UnityActivity.class));
        assertEquals(1, host.activities.size());
    }

    @Test
    public void playerGetsTheInputAndTheVolumeWhileBrightnessIsManual() throws Exception {
        ContentResolver resolver = host.app.getContentResolver();
        // Brightness starts as automatic so that both the switch to manual on start and the
        // restore on pause can be seen.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        ((AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        UnityActivity unity = unity(2);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));

        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP);
        long now = SystemClock.uptimeMillis();
        MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        MotionEvent hover = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, 10, 10, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        unity.dispatchKeyEvent(down);
        unity.dispatchKeyEvent(up);
        unity.dispatchTouchEvent(touch);
        unity.dispatchGenericMotionEvent(hover);
        // Keys, the touch and the mouse hover are all handed to the player, in the order they were
        // dispatched.
        assertEquals(Arrays.asList(down, up, touch, hover), unity.mUnityPlayer.injectedEvents);
        assertEquals(Arrays.asList("__VIDEO_PLUGIN_MANAGER.OnGetVolumeSucceed(7)"), UnityPlayer.sentMessages);

        // Pausing the activity must put brightness back to the automatic mode it found.
        host.activities.get(0).pause();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** Closes a player while file 5101 downloads; returns vm_idx afterwards. */
    private String closeWhileDownloading(boolean keepLogin) {
        // keepLogin decides whether vm_idx survives the close. The two tests below expect an empty
        // string without it and 10001 with it.
        pref.setBoolean("login_maintain", keepLogin);
        pref.setString("vm_idx", "10001");
        // One row for file 5101 of content 101, in state dl_progress with size 0. After the close
        // it should be dl_pause, holding the size the player last reported.
        DownloadDB.getInstance(host.app).insert("101", "Blue Horizon", "10001", "5101", "", "", "96000", "Movie", "0001",
                "Blue_Horizon.mp4", "", "dl_progress", "0", "");
        UnityActivity unity = unity(3);
        // What a running download reports to the player (DownloadData).
        unity.set_vf_idx("5101");
        unity.set_dl_file_size("4096");
        // The activity is finished directly rather than through CloseUnity, and host.step runs
        // before the table is read.
        unity.finish();
        host.step();
        try (Cursor row = DownloadDB.getInstance(host.app).select()) {
            assertTrue(row.moveToFirst());
            assertEquals("dl_pause", row.getString(row.getColumnIndexOrThrow("dl_state")));
            assertEquals("4096", row.getString(row.getColumnIndexOrThrow("dl_file_size")));
        }
        assertNull(UnityPlayer.currentActivity);
        return pref.getString("vm_idx");
    }

    @Test
    public void closingDuringADownloadPausesItAndEndsTheSession() {
        assertEquals("", closeWhileDownloading(false));
    }

    @Test
    public void closingDuringADownloadKeepsAKeptLogin() {
        assertEquals("10001", closeWhileDownloading(true));
    }

    @Test
    public void loginFromUnityOpensLoginOnlineAndSendsVrInAgainLogoutClearsIt() {
        UnityActivity unity = unity(3);
        // On its first call, LOGIN only marks the player ready, just like an empty close. The
        // login screen can only open on a later call.
        NativeInterface.CloseUnity("LOGIN");
        assertTrue(unity.mInit);
        ConnectivityManager connectivity = (ConnectivityManager) unity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, LOGIN must not open the login screen. The saved NetworkInfo is
        // put back afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NativeInterface.CloseUnity("LOGIN");
        host.step();
        assertNull("offline: no login screen", host.find(LoginWebActivity.class));
        shadowOf(connectivity).setActiveNetworkInfo(network);

        NativeInterface.CloseUnity("LOGIN");
        host.step();
        LoginWebActivity login = host.find(LoginWebActivity.class);
        assertTrue(login.getIntent().getBooleanExtra("mUnityPlayState", false));
        pref.setString("vm_idx", "10001"); // what the login page saved
        // loginFinish(true) followed by returnResult hands the login screen's result back to the
        // player. The player should then resend NativeVRIn, now with vm_idx 10001 in place of 0.
        login.loginFinish(true);
        host.returnResult(unity, login);
        awaitMessages(1);
        assertEquals("Control.NativeVRIn(10001;tester,KR,2,0001)", UnityPlayer.sentMessages.get(0));

        NativeInterface.CloseUnity("LOGOUT");
        // LOGOUT clears the stored vm_idx at once, with no host step needed.
        assertEquals("", pref.getString("vm_idx"));
    }

    @Test
    public void closeBringsBackTheScreenThatOpenedUnity() {
        UnityActivity unity = unity(2);
        // Setting mInit directly skips the first close that only marks the player ready, so each
        // CloseUnity below closes at once.
        unity.mInit = true;
        // Indexed by activity type minus one: type 1 returns to MyStorageActivity, and so on up to
        // type 4 for BuyingListActivity.
        Class<?>[] screens = { MyStorageActivity.class, MediaFileActivity.class, DownloadActivity.class, BuyingListActivity.class };
        for (int type = 1; type <= 4; type++) {
            unity.setActivityType(type);
            NativeInterface.CloseUnity("");
            Intent back = shadowOf(host.app).getNextStartedActivity();
            assertEquals(screens[type - 1].getName(), back.getComponent().getClassName());
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
            // Only types 2 and 4, MediaFileActivity and BuyingListActivity, carry unity_intro set
            // to true.
            assertEquals(type == 2 || type == 4, back.getBooleanExtra("unity_intro", false));
        }

        // This type sends the ActivityFinish broadcast with finish_state true and then starts
        // MyStorageActivity.
        unity.setActivityType(UnityActivity.WEB_INTRO_UNITY_FINISH);
        NativeInterface.CloseUnity("");
        // Only the newest broadcast matters, so the last one in the list is read.
        Intent finish = shadowOf(host.app).getBroadcastIntents().get(shadowOf(host.app).getBroadcastIntents().size() - 1);
        assertEquals("kr.ixvito.bigplayplus.ActivityFinish", finish.getAction());
        assertTrue(finish.getBooleanExtra("finish_state", false));
        assertEquals(MyStorageActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sends an event the way the sensor manager does: only to the listeners registered for its sensor. */
    private static void send(SensorManager manager, Sensor sensor, float... values) {
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void sensorPluginListensOnThePlayersActivityAndKeepsGyroscopeMagneticFieldAndTemperature() {
        UnityActivity unity = unity(1);
        SensorManager manager = (SensorManager) unity.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = addSensor(manager, Sensor.TYPE_GYROSCOPE);
        Sensor magnetic = addSensor(manager, Sensor.TYPE_MAGNETIC_FIELD);
        Sensor thermometer = addSensor(manager, Sensor.TYPE_AMBIENT_TEMPERATURE);
        // The Get calls come after the sensors are added. Events are then sent only to listeners
        // on the player activity's SensorManager, so values arrive only if the plug-in registered
        // there.
        SensorPluginManager.GetGyroscope();
        SensorPluginManager.GetMagnetic();
        SensorPluginManager.GetTemperature();

        send(manager, gyroscope, 0.12345678f, -1.5f, 2.5f);
        send(manager, magnetic, 1.23456789f, -5.25f, -40.5f);
        send(manager, thermometer, 21.5f);
        // 0.12345678 is expected back as 0.123457 and 1.23456789 as 1.234568, so the plug-in keeps
        // six decimals. The 1e-7 tolerance only absorbs float error.
        assertEquals(0.123457f, SensorPluginManager.gx, 1e-7f);
        assertEquals(-1.5f, SensorPluginManager.gy, 1e-7f);
        assertEquals(2.5f, SensorPluginManager.gz, 1e-7f);
        assertEquals(1.234568f, SensorPluginManager.mx, 1e-7f);
        assertEquals(-5.25f, SensorPluginManager.my, 1e-7f);
        assertEquals(-40.5f, SensorPluginManager.mz, 1e-7f);
        // The temperature is compared exactly, since 21.5 has no digits beyond six decimals to
        // round.
        assertEquals(21.5f, SensorPluginManager.temperature, 0f);
    }
}
