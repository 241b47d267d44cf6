/*
 * Forwards log calls to android.util.Log only while the shared static flag displayLog is true, so
 * every tag and message overload is dropped silently until some caller turns that flag on.
 */
package com.calveren.videoplugin;

import android.util.Log;

public class PLog {

    /**
     * Starts false, so nothing is logged by default; being static, one assignment switches logging
     * for every caller in the process.
     */
    public static boolean displayLog = false;


    public static void i(String tag, String msg) {

        if (PLog.displayLog)
            Log.i(tag, msg);

    }

    public static void w(String tag, String msg) {

        if (PLog.displayLog)
            Log.w(tag, msg);

    }

    
    /**
     * Java picks this overload for Exception arguments, and the Throwable one below for other
     * Throwables.
     */
    public static void w(String tag, String msg, Exception e) {

        if (PLog.displayLog)
            Log.w(tag, msg, e);
    }        

    public static void w(String tag, String msg, Throwable tr) {

        if (PLog.displayLog)
            Log.w(tag, msg, tr);
    }      
    
    public static void d(String tag, String msg) {

        if (PLog.displayLog)
            Log.d(tag, msg);

    }

    public static void e(String tag, String msg) {

        if (PLog.displayLog)
            Log.e(tag, msg);

    }

    public static void e(String tag, String msg, Throwable tr) {

        if (PLog.displayLog)
            Log.e(tag, msg, tr);

    }

    public static void v(String tag, String msg) {

        if (PLog.displayLog)
            Log.v(tag, msg);

    }
}
