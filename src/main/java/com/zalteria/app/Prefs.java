/*
 * Reads and writes the app's private shared preferences file "prefs", one key per value. It holds
 * the session token, a notification mask per person keyed by that person's id, the current user's
 * id and push-token flag, whether the push token was sent, and the last value sent for each named
 * setting. Each call reopens the file through App.CONTEXT. Writes use apply, so they reach disk
 * asynchronously, but later reads in the same process already see them.
 */
package com.zalteria.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalteria.app.classes.Me;

public class Prefs {

    static SharedPreferences prefs() {
        return App.CONTEXT.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return prefs().getString("token", null);
    }

    public static void setToken(String token) {
        prefs().edit().putString("token", token).apply();
    }

    /**
     * A person whose mask was never set reads as 0, meaning no notification bits.
     */
    public static int getNotificationsSettings(String id) {
        return prefs().getInt("notifications_" + id, 0);
    }

    public static void setNotificationsSettings(String id, int mask) {
        prefs().edit().putInt("notifications_" + id, mask).apply();
    }

    /**
     * Fills the given object in place rather than returning a new one; a missing key gives a null
     * id and false.
     */
    public static void loadMe(Me me) {
        me.id = prefs().getString("me_id", null);
        me.hasPushToken = prefs().getBoolean("me_has_push_token", false);
    }

    public static void setMe(Me me) {
        prefs().edit().putString("me_id", me.id).putBoolean("me_has_push_token", me.hasPushToken).apply();
    }

    public static boolean isFCMTokenSent() {
        return prefs().getBoolean("fcm_token_sent", false);
    }

    public static void setFCMTokenSent(boolean sent) {
        prefs().edit().putBoolean("fcm_token_sent", sent).apply();
    }

    /**
     * A setting that was never sent has null stored, so it reads as not sent for any non-null
     * value.
     */
    public static boolean isSettingWasSent(String name, String value) {
        return value.equals(prefs().getString("setting_" + name, null));
    }

    public static void setSettingWasSent(String name, String value) {
        prefs().edit().putString("setting_" + name, value).apply();
    }
}
