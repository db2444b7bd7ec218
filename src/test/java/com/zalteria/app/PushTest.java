/*
 * Drives FCMService with hand-built pushes and checks where each one surfaces: an overlay window
 * while MainActivity is showing, or a system notification when no activity was started. Each push
 * is a Bundle whose "message" string holds the JSON from anna(), wrapped in a RemoteMessage and
 * handed to onMessageReceived on its own thread. The notification test follows the notification's
 * content intent back into a fresh MainActivity to check that it opens the person's details. The
 * last two tests cover values sent to the backend: the push token and the time zone setting.
 */
package com.zalteria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.onlinenotifier.R;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.api.API;
import com.zalteria.app.classes.Me;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.fcm.FCMService;
import com.zalteria.app.fragments.MainFragment;
import com.zalteria.app.fragments.VKUserDetailsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.TimeZone;

public class PushTest extends AppDriver {

    /**
     * The service is called off the main thread, and the test waits for that thread to finish
     * before checking anything. The second waitFor's condition is already true, so the call only
     * adds whatever AppDriver.waitFor does before its first check.
     */
    void receive(String message) {
        FCMService service = Robolectric.setupService(FCMService.class);
        Bundle data = new Bundle();
        data.putString("message", message);
        Thread pushThread = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        pushThread.start();
        waitFor("message handled", () -> !pushThread.isAlive());
        waitFor("idle", () -> true);
    }

    /**
     * Builds a push body for person 1001 with the given event type, a photo URL on the test
     * backend, online 1 and platform 4; anna("track_offline") gives
     * {"type":"track_offline","track":{"id":"1001",...}}.
     */
    String anna(String type) {
        return "{\"type\":\"" + type + "\",\"track\":{\"id\":\"1001\",\"name\":\"Анна Кузнецова\",\"photo\":\""
                + backend.url() + "/photo.png\",\"online\":1,\"platform\":4}}";
    }

    /**
     * Reads every notification posted through App.NM, as recorded by Robolectric's shadow.
     */
    List<Notification> notifications() {
        return shadowOf(App.NM).getAllNotifications();
    }

    @Test
    public void pushWhileTheAppIsOnScreenShowsTheOverlayInstead() {
        start();
        waitForScreen(MainFragment.class);
        receive(anna("track_offline"));
        // The shadow window manager lists the views added to the window, and the newest one is
        // taken as the overlay.
        List<View> overlays = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        View overlay = overlays.get(overlays.size() - 1);
        assertEquals(activity.getString(R.string.track_offline), ((TextView) overlay.findViewById(R.id.event)).getText().toString());
        assertEquals("Анна Кузнецова", ((TextView) overlay.findViewById(R.id.name)).getText().toString());
        // No notification may be posted as well, so the overlay replaces the notification rather
        // than adding to it.
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushWithTheAppClosedPostsANotificationThatOpensTheDetails() {
        // No start() here, so no activity is on screen when the push arrives.
        receive(anna("track_online"));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("on_off_events", notification.getChannelId());
        assertEquals(App.CONTEXT.getString(R.string.track_online), notification.extras.getString(Notification.EXTRA_TITLE));
        // The PendingIntent's saved intent is read back and then used to launch MainActivity, as
        // tapping the notification would.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.ACTION_SHOWHISTORY, intent.getAction());
        assertEquals("1001", ((VKUser) intent.getParcelableExtra(MainActivity.EXTRA_USER)).id);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        waitForScreen(VKUserDetailsFragment.class);
        assertEquals("Анна Кузнецова", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void pushThatIsNotJsonOrHasNoPersonPostsNothing() {
        receive("not json");
        // The second body is valid JSON but has no "track" object, so neither push may post
        // anything.
        receive("{\"type\":\"track_online\"}");
        assertEquals(0, notifications().size());
    }

    @Test
    public void pushTokenGoesToTheBackendOnceAndNewTokensToo() throws Exception {
        start();
        waitFor("push token sent", Prefs::isFCMTokenSent);
        String token = Prefs.getToken();
        // The backend must hold the same token that FirebaseMessaging hands out, under this app
        // session.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), backend.pushToken(token));
        assertTrue(API.me(token).hasPushToken);
        Robolectric.setupService(FCMService.class).onNewToken("new-token");
        waitFor("new token sent", () -> "new-token".equals(backend.pushToken(token)));
        // This direct call with another value must not reach the backend. The 300 ms sleep gives
        // any request time to land, so a stored "same-token-again" would fail the check below.
        FCMService.sendFCMTokenToServer(token, "same-token-again");
        Thread.sleep(300);
        assertEquals("new-token", backend.pushToken(token));
    }

    @Test
    public void profileUpdatesSendTheTimeZoneOncePerValue() throws Exception {
        // Moscow is UTC+3, so the app is expected to send an offset of 180 minutes.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        start();
        waitFor("time zone sent", () -> Prefs.getToken() != null && "180".equals(backend.setting(Prefs.getToken(), "timezone")));
        // Overwrites the stored value behind the app's back. Because it still reads "0" after
        // Me.save(), the app does not resend a time zone it has already sent.
        API.settings(Prefs.getToken(), "timezone", "0");
        Me.getInstance().save();
        waitFor("idle", () -> true);
        Thread.sleep(300);
        assertEquals("0", backend.setting(Prefs.getToken(), "timezone"));
    }
}
