/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (the Unity runtime library is not
 * part of this project). It is an empty view that keeps the hosting activity in currentActivity
 * from construction until quit(), and logs the messages and lifecycle calls the app sends to the
 * engine. It has no engine, so it handles no input: injectEvent keeps the event and returns false,
 * and the activity's own key handling runs. The messages sent and the events handed over are kept
 * in sentMessages and injectedEvents, where a test reads them.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /** The activity showing the player, or null when none does. */
    public static volatile Activity currentActivity;

    /** Each message sent to the engine, as "object.method(message)", in the order sent. */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    /** The input events handed to this player, in the order handed over. */
    public final List<InputEvent> injectedEvents = new ArrayList<InputEvent>();

    private String mInputString = "";

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity)
            currentActivity = (Activity) context;
        setFocusable(true);
    }

    /**
     * Delivers a message to a method of a named object in the engine's scene; here it is logged.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + object + "." + method + "(" + message + ")");
        sentMessages.add(object + "." + method + "(" + message + ")");
    }

    /**
     * resume, pause, configurationChanged and windowFocusChanged only log here; Unity passes them
     * on to its engine.
     */
    public void resume() {
        Log.d(TAG, "resume");
    }

    public void pause() {
        Log.d(TAG, "pause");
    }

    public void quit() {
        currentActivity = null;
        Log.d(TAG, "quit");
    }

    public boolean injectEvent(KeyEvent event) {
        injectedEvents.add(event);
        return false;
    }

    public boolean injectEvent(MotionEvent event) {
        injectedEvents.add(event);
        return false;
    }

    public void configurationChanged(Configuration config) {
        Log.d(TAG, "configurationChanged " + config);
    }

    public void windowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "windowFocusChanged " + hasFocus);
    }

    /**
     * Work for the engine; the subclass in UnityPlayer$10.java hands soft-keyboard input over.
     */
    abstract class c {
        c(byte unused) {
        }

        public abstract void a();
    }

    /** Clears the text of the engine's input field. */
    static void access$4200(UnityPlayer player) {
        player.mInputString = "";
    }

    void nativeSetInputString(String input) {
        mInputString = input;
    }

    void nativeSoftInputClosed() {
        Log.d(TAG, "soft input closed, text: " + mInputString);
    }
}
