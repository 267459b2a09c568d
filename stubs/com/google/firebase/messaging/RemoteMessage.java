// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): one push message; only its
// data payload is used. Tests and the local start build it from the stub backend's payload.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data != null
                ? Collections.unmodifiableMap(new HashMap<String, String>(data))
                : Collections.<String, String>emptyMap();
    }

    public Map<String, String> getData() {
        return data;
    }
}
