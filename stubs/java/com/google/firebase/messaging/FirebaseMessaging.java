// Stand-in for Firebase Cloud Messaging (a phone's push service, absent here): hands out a token made once per install and kept in SharedPreferences "firebase_stub"; a test can switch it off to exercise the HMS fallback.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFS = "firebase_stub";
    private static final String KEY_TOKEN = "token";

    private static volatile boolean available = true;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    /**
     * Test switch: false makes getToken() give a failed task, as on a device without the service.
     */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public Task<String> getToken() {
        if (!available || context == null) {
            return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token;
        synchronized (FirebaseMessaging.class) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = "fcm-" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
        }
        return Tasks.forResult(token);
    }
}
