/*
 * Keeps process-wide handles in public static fields that onCreate fills once the application
 * object exists: the context, a handler on the main looper, the local broadcast manager and the
 * notification manager. It then calls Settings.init.
 */
package com.zalteria.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalteria.app.utils.Settings;

public class App extends Application {

    /**
     * Null until onCreate runs, and Prefs opens its file through this context, so a Prefs call
     * made before then throws a NullPointerException.
     */
    public static Context CONTEXT;
    public static Handler HANDLER;
    public static LocalBroadcastManager BM;
    public static NotificationManager NM;

    @Override
    public void onCreate() {
        super.onCreate();
        CONTEXT = this;
        HANDLER = new Handler(Looper.getMainLooper());
        BM = LocalBroadcastManager.getInstance(this);
        NM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Settings.init();
    }
}
