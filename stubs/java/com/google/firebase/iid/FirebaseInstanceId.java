/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (Google's push service and
 * its client library are not available here). The token that would identify this install to the
 * push service is a random one made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance;

    /**
     * A new token each process, unlike Firebase, which keeps it across restarts.
     */
    private final String mToken = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null)
            sInstance = new FirebaseInstanceId();
        return sInstance;
    }

    public String getToken() {
        return mToken;
    }
}
