/*
 * Starts SAFER on an InformationActivity and waits until its handler receives SAFER_AVAILABLE. It
 * then prints the result of adding the USB flag, the flags now held, and whether the last child of
 * the content view is shown.
 */
package com.talsara.safer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.ixvito.bigplayplus.AppHost;
import kr.ixvito.bigplayplus.TestServer;
import kr.ixvito.bigplayplus.activity.InformationActivity;

/** The README's SAFER example: SAFER on one of the app's activities, in Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class SaferExample {
    @Test
    public void run() {
        TestServer.start(); // serves SAFER's config documents on 127.0.0.1:18080
        AppHost host = new AppHost();
        Activity activity = host.start(InformationActivity.class, new Intent());
        // A one-element array lets the handler lambda set a value that the test thread reads,
        // since a captured local must be effectively final.
        boolean[] available = {false};
        SAFER safer = SAFER.getInstance(activity, new Handler(Looper.getMainLooper(), message -> {
            System.out.println("SAFER message " + message.what);
            // OR-assignment keeps the value true once it is set, whatever messages arrive later.
            available[0] |= message.what == SAFER.SAFER_AVAILABLE;
            return true;
        }), true);
        host.until("SAFER_AVAILABLE", 10000, () -> available[0]);
        System.out.println("addSecureFlag(SAFER_USB): " + safer.addSecureFlag(SAFER.SECURE_FLAGS.SAFER_USB));
        System.out.println("secure flags: " + safer.getSecureFlags());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // SAFER's overlay is taken to be the last child of the content view, as in SaferTest's
        // overlay().
        System.out.println("overlay shown: " + content.getChildAt(content.getChildCount() - 1).isShown());
    }
}
