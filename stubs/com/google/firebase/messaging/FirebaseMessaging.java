package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for the push service, which is not served here: getToken() gives a completed Task with
 * a random token made once per process; the app keeps the first one it gets in its settings.
 */
public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * Completes at once with a per-process random id, unlike Firebase's token, which comes later
     * from its servers.
     */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
