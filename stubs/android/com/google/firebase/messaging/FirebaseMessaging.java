// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: issues the app's token here, since the real one needs Google's servers.
package com.google.firebase.messaging;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FirebaseMessaging {
    private final FirebaseApp app;

    FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /**
     * The token of this app for its sender: the sender id (or the project number in the
     * application id, as "1:<number>:android:<hash>"), then a digest of the sender, the package
     * and the application id. Fails when there is no sender.
     */
    public Task<String> getToken() {
        FirebaseOptions options = app.getOptions();
        String sender = options.getGcmSenderId();
        if (sender == null || sender.isEmpty()) {
            String[] parts = options.getApplicationId().split(":");
            sender = parts.length > 1 && "1".equals(parts[0]) ? parts[1] : null;
        }
        if (sender == null) return Tasks.forException(new IOException("MISSING_SENDER_ID"));
        try {
            String source = sender + "/" + app.getApplicationContext().getPackageName() + "/" + options.getApplicationId();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return Tasks.forResult(sender + ":" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
