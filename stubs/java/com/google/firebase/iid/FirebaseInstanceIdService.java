/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceIdService (Google's push service
 * and its client library are not available here). Starting the service tells it the push token
 * changed: each start calls onTokenRefresh on the main thread. The service keeps running, so a
 * subclass can wait for replies to what it sends, until it is stopped.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the token from FirebaseInstanceId.getInstance().getToken() has changed. */
    public void onTokenRefresh() {
    }
}
