/*
 * Runs the app from the launcher intent against the test server and checks two outcomes of the
 * loading screen. In the first it reaches My Storage with the drawer and the version name shown.
 * In the second the user comes back from the system write-settings screen without allowing it, and
 * the app closes. Each test starts the server and builds its own AppHost, so the tests share no
 * host.
 */
package kr.ixvito.bigplayplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import kr.ixvito.bigplayplus.activity.MyStorageActivity;
import kr.ixvito.bigplayplus.common.Util;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherReachesMyStorage() {
        TestServer.start();
        AppHost host = new AppHost();
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        host.until("My Storage", 10000, () -> host.find(MyStorageActivity.class) != null);
        MyStorageActivity storage = host.find(MyStorageActivity.class);
        // The loading screen must no longer be among the live activities once My Storage is up.
        assertTrue(host.find(LoadingActivity.class) == null);
        assertNotNull(storage.findViewById(R.id.drawer_layout));
        // The version label must show exactly what Util.getVersionName reports for the installed
        // package.
        assertEquals(Util.getVersionName(storage), ((TextView) storage.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void comingBackFromWriteSettingsWithoutTheGrantClosesTheApp() throws InterruptedException {
        TestServer.start();
        AppHost host = new AppHost();
        // Grants the runtime permissions up front, so that write-settings access is the only one
        // still missing.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // As on a fresh install, the app may not change system settings until the user allows it.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        LoadingActivity loading = host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Polls for the next started activity for at most 10 s. Each round idles the main looper
        // for 20 ms so the loading screen's posted work runs, then sleeps 10 ms so work on other
        // threads can move.
        long end = System.currentTimeMillis() + 10000;
        Intent next;
        while ((next = shadowOf(host.app).getNextStartedActivity()) == null) {
            assertTrue("timed out waiting for the write-settings screen", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The first activity the loading screen starts must be the system write-settings screen.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, next.getAction());
        // The user leaves the settings screen with the switch still off.
        host.activities.get(0).pause().stop().restart().resume();
        // One looper step lets the loading screen react to coming back.
        host.step();
        // Without the grant the loading screen finishes itself, and My Storage is never started.
        assertTrue(loading.isFinishing());
        assertNull(host.find(MyStorageActivity.class));
    }
}
