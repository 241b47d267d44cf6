/*
 * Tests SAFER on an InformationActivity, with its config documents served by TestServer. setUp
 * clears the singleton and gets a fresh instance whose handler records each message's what code in
 * arrival order. The tests wait on that list for SAFER_AVAILABLE before flag changes succeed. They
 * send sticky battery broadcasts to drive the USB detector. They read the overlay as the last
 * child of the content view and the watermark as the one before it.
 */
package com.talsara.safer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import kr.ixvito.bigplayplus.AppHost;
import kr.ixvito.bigplayplus.TestServer;
import kr.ixvito.bigplayplus.activity.InformationActivity;

/** SAFER on one of the app's activities, with its config documents from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SaferTest {
    private final AppHost host = new AppHost();
    private final List<Integer> messages = new ArrayList<>();
    private Activity activity;
    private SAFER safer;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The field is static, so it is set through reflection with a null target object.
        java.lang.reflect.Field instance = SAFER.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // a new instance for each test, as in a new process
        activity = host.start(InformationActivity.class, new Intent());
        // The lambda returns the result of List.add, which is true for an ArrayList, so every
        // message counts as handled.
        safer = SAFER.getInstance(activity, new Handler(Looper.getMainLooper(), m -> messages.add(m.what)), true);
    }

    private View overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void available() {
        host.until("SAFER_AVAILABLE", 10000, () -> messages.contains(SAFER.SAFER_AVAILABLE));
    }

    /**
     * The intent is sent sticky, as the system's battery broadcast is, so a receiver registered
     * later still gets the last plugged state. A plugged value of 0 is the unplugged case.
     * settle(100) then runs the looper so that the detector's messages reach the list.
     */
    private void usb(int plugged) {
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        host.settle(100);
    }

    @Test
    public void becomesAvailableAfterTheConfigFetch() {
        // The overlay is visible until the config fetch ends, and SAFER_AVAILABLE turns it
        // invisible.
        assertEquals(View.VISIBLE, overlay().getVisibility());
        available();
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void secureFlagResults() {
        // Before availability each call answers SAFER_UNAVAILABLE, and setSecureFlag returns a set
        // pairing FAIL with that reason.
        assertEquals(SAFER.RETURN_CODES.SAFER_UNAVAILABLE, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        assertEquals(SAFER.RETURN_CODES.SAFER_UNAVAILABLE, safer.removeSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        assertEquals(EnumSet.of(SAFER.RETURN_CODES.FAIL, SAFER.RETURN_CODES.SAFER_UNAVAILABLE), safer.setSecureFlag(EnumSet.noneOf(SAFER.SECURE_FLAGS.class)));
        available();
        assertEquals(SAFER.RETURN_CODES.SUCCESS, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        assertEquals(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_USB), safer.getSecureFlags());
        assertEquals(SAFER.RETURN_CODES.SUCCESS, safer.removeSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        // A null set fails with SECURE_FLAGS_NULL even after SAFER is available.
        assertEquals(EnumSet.of(SAFER.RETURN_CODES.FAIL, SAFER.RETURN_CODES.SECURE_FLAGS_NULL), safer.setSecureFlag(null));
        // setSecureFlag replaces the whole set: the USB flag was removed just before, and
        // afterwards exactly the two given flags are held.
        assertEquals(EnumSet.of(SAFER.RETURN_CODES.SUCCESS),
                safer.setSecureFlag(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_WIFI, SAFER.SECURE_FLAGS.SAFER_SCREENCAPTURE_APP)));
        assertEquals(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_WIFI, SAFER.SECURE_FLAGS.SAFER_SCREENCAPTURE_APP), safer.getSecureFlags());
    }

    @Test
    public void pauseThenResumeRestoresTheFlags() {
        available();
        safer.setSecureFlag(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_USB, SAFER.SECURE_FLAGS.SAFER_WIFI));
        safer.setEvent(SAFER.APPLICATION_EVENT.APP_PAUSE);
        // While paused, flag changes are refused with SAFER_UNAVAILABLE.
        assertEquals(SAFER.RETURN_CODES.SAFER_UNAVAILABLE, safer.removeSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        usb(BatteryManager.BATTERY_PLUGGED_USB); // no detector runs while paused
        assertTrue(!messages.contains(SAFER.USB_LEAK_APPEARED));
        // Whatever the returned set is, resume still reports the two flags that were set before
        // the pause.
        safer.getSecureFlags().clear();
        safer.setEvent(SAFER.APPLICATION_EVENT.APP_RESUME);
        assertEquals(EnumSet.of(SAFER.SECURE_FLAGS.SAFER_USB, SAFER.SECURE_FLAGS.SAFER_WIFI), safer.getSecureFlags());
        // The restored USB flag restarts its detector, which then sees the plugged state sent
        // sticky during the pause.
        host.settle(100);
        assertTrue(messages.contains(SAFER.USB_LEAK_APPEARED));
    }

    @Test
    public void withoutRestoringAFlagAddedAgainAfterAResumeStartsItsDetector() {
        available();
        // A second getInstance call with the last argument false covers the case the test name
        // calls without restoring. After the resume, the USB flag is added again and its detector
        // must report the plug.
        safer = SAFER.getInstance(activity, new Handler(Looper.getMainLooper(), m -> messages.add(m.what)), false);
        safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB);
        safer.setEvent(SAFER.APPLICATION_EVENT.APP_PAUSE);
        safer.setEvent(SAFER.APPLICATION_EVENT.APP_RESUME);
        assertEquals(SAFER.RETURN_CODES.SUCCESS, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        usb(BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(messages.contains(SAFER.USB_LEAK_APPEARED));
    }

    @Test
    public void bluetoothFlagOnADeviceWithoutBluetooth() {
        // With Bluetooth reported as unsupported, adding the Bluetooth flag still answers SUCCESS.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        available();
        assertEquals(SAFER.RETURN_CODES.SUCCESS, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_BLUETOOTH));
    }

    @Test
    public void unregisteringMonitorsThatAreNotRegisteredIsHandled() {
        // Each monitor is new and was never registered or started, so these calls only check that
        // unregister and stop do not throw.
        new BluetoothMonitor().unregister();
        new HdmiMonitor().unregister();
        new WifiDirectMonitor().stop();
    }

    @Test
    public void aLeakShowsTheOverlayAndItsEndHidesIt() {
        available();
        assertEquals(SAFER.RETURN_CODES.SUCCESS, safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        assertEquals(View.INVISIBLE, overlay().getVisibility());
        usb(BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(messages.contains(SAFER.USB_LEAK_APPEARED));
        assertEquals(View.VISIBLE, overlay().getVisibility());
        usb(0);
        assertTrue(messages.contains(SAFER.USB_LEAK_DISAPPEARED));
        assertEquals(View.INVISIBLE, overlay().getVisibility());
    }

    @Test
    public void initWatermarkTilesTheText() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View watermark = content.getChildAt(content.getChildCount() - 2);
        // Before initWatermark, the watermark's background bitmap is 1 pixel wide.
        assertEquals(1, ((BitmapDrawable) watermark.getBackground()).getBitmap().getWidth());
        safer.initWatermark("user 10001");
        BitmapDrawable tile = (BitmapDrawable) watermark.getBackground();
        // The tile height is expected to be 1.5 times a 12-dp font in pixels: at density 2.0 the
        // font is 24 px and the tile is 36 px high.
        int fontSize = (int) (12 * activity.getResources().getDisplayMetrics().density);
        assertEquals((int) (fontSize * 1.5), tile.getBitmap().getHeight());
        assertTrue(tile.getBitmap().getWidth() > 1);
    }
}
