// Stand-in for Firebase Cloud Messaging's RemoteMessage: a received message read from its intent extras.
package com.google.firebase.messaging;

import android.os.Bundle;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    /** Extras as a message arrives: "from", the "google."/"gcm." keys, the rest its data. */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Present when the message carries a notification payload ("gcm.notification." keys). */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith("gcm.notification.")) return new Notification(bundle);
        }
        return null;
    }

    public static class Notification {
        private final String body;

        Notification(Bundle bundle) {
            body = bundle.getString("gcm.notification.body");
        }

        public String getBody() {
            return body;
        }
    }
}
