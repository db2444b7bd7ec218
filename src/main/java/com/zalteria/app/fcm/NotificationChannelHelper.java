/*
 * Wraps the API 26 NotificationChannel constructor; callers must check the SDK level first, as
 * createChannels does.
 */
package com.zalteria.app.fcm;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.os.Build;

public final class NotificationChannelHelper {

    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel create(String id, CharSequence name, int importance){
        return new NotificationChannel(id, name, importance);
    }

}
