// Stand-in for Firebase Cloud Messaging's token API: Google's push servers can't be reached from
// here, so the token is made on this device and kept until deleteToken.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Already complete, unlike Firebase's asynchronous task.
     */
    public synchronized Task<String> getToken() {
        if (token == null) token = UUID.randomUUID().toString();
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }
}
