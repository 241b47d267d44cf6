package kr.ixvito.bigplayplus;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import kr.ixvito.bigplayplus.activity.LoadingActivity;
import stubs.media.MediaProviderStub;

/**
 * Starts the app in Robolectric, its host, as the device's launcher would (the README's start
 * command): the server and media provider stand-ins, then LoadingActivity, then whatever the app
 * opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void start() throws Exception {
        TestServer.start();
        MediaProviderStub.install();
        AppHost host = new AppHost();
        host.start(LoadingActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Run time comes from the system property settle, for example -Dsettle=10000, and is 5000
        // ms without it.
        host.settle(Long.getLong("settle", 5000));
        // The front activity after settling. This is whichever screen the app opened last, not
        // necessarily LoadingActivity.
        Activity top = host.top();
        System.out.println("Resumed activity: " + top.getClass().getName());
        for (String text : AppHost.texts(top)) System.out.println("  " + text);
        AppHost.screenshot(top, "target/screenshot.png");
        System.out.println("Screenshot: target/screenshot.png");
    }
}
