/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage (Google's
 * push service and its client library are not available here). It carries a push's data payload:
 * the string extras of the intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Bundle bundle) {
        Map<String, String> data = new HashMap<String, String>();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Unlike Firebase, keeps reserved keys such as from and google.*.
                if (value instanceof String)
                    data.put(key, (String) value);
            }
        }
        mData = Collections.unmodifiableMap(data);
    }

    /** The payload's key/value pairs; a missing key gives null. */
    public Map<String, String> getData() {
        return mData;
    }
}
