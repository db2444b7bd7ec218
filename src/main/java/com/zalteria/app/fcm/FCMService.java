/*
 * Handles Firebase push messages and token changes. For a track_online or track_offline message it
 * parses the user, crops the photo to an oval icon and sends a local broadcast with the event
 * text, PNG icon and name, waiting until receivers have run; only if none sets EXTRA_PROCESSED
 * does it post a system notification. Token refreshes from onNewToken and obtainAndSendToken end
 * in sendFCMTokenToServer. All token work runs on one shared single-thread executor under the
 * FCMService class lock, and the Prefs sent flag makes a queued send return early once one has
 * succeeded.
 */
package com.zalteria.app.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.onlinenotifier.R;
import com.zalteria.app.App;
import com.zalteria.app.Prefs;
import com.zalteria.app.activities.MainActivity;
import com.zalteria.app.api.API;
import com.zalteria.app.classes.VKUser;
import com.zalteria.app.utils.ImgLoader;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class FCMService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "on_off_events";
    /**
     * Shared by the notification's setLights and the channel's setLightColor, so both use the same
     * color.
     */
    private static final int COLOR_LIGHT = Color.parseColor("#0000ff");

    private static Executor PUSH_TOKEN_EXECUTOR;

    /**
     * Every token task goes through this one single-thread executor, so a send queued by
     * obtainAndSendToken runs only after the task that queued it has finished.
     */
    private static Executor getPushTokenExecutor(){
        if(PUSH_TOKEN_EXECUTOR == null)PUSH_TOKEN_EXECUTOR = Executors.newSingleThreadExecutor();
        return PUSH_TOKEN_EXECUTOR;
    }

    private static final Runnable createChannels = () -> {
        createChannels(App.NM);
    };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The payload is a JSON string under the "message" data key; a message without it, or with
        // an empty one, is dropped.
        String m = remoteMessage.getData().get("message");

        if(TextUtils.isEmpty(m))return;

        JSONObject message = null;
        // Malformed JSON is reported to Crashlytics, and the message is then dropped by the null
        // check below.
        try {
            message = new JSONObject(m);
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if(message == null)return;

        String event = message.optString("type");

        if("track_online".equals(event) || "track_offline".equals(event)){

            VKUser u = API.parseVKUser(message.optJSONObject("track"));
            if(u == null)return;

            // Loads synchronously on the calling thread; if nothing comes back, the bundled
            // camera_400 drawable is decoded instead.
            Bitmap photo = ImgLoader.get().loadImageSync(u.photo);
            if(photo == null)photo = BitmapFactory.decodeResource(getResources(), R.drawable.camera_400);

            // Oval mask: an opaque oval is drawn first, then SRC_IN keeps photo pixels only where
            // that oval has alpha, leaving the corners transparent. A 400×300 photo gives a
            // 400×300 ellipse, not a circle.
            Bitmap icon = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(icon);
            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(Color.BLACK);
            canvas.drawOval(new RectF(0, 0, photo.getWidth(), photo.getHeight()), maskPaint);
            maskPaint = new Paint();
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(photo, 0, 0, maskPaint);
            // The source bitmap is recycled once it has been copied into icon; icon is what both
            // the broadcast and the notification use.
            photo.recycle();

            // The same number serves as the notification id and as the PendingIntent request code,
            // so a later event for the same user replaces that user's earlier notification instead
            // of adding another.
            int userId = u.id.hashCode();

            String eventDesc = "";
            if("track_online".equals(event)) eventDesc = getString(R.string.track_online);
            else if("track_offline".equals(event)) eventDesc = getString(R.string.track_offline);

            Intent broadcast = new Intent("ACTION_SHOW_NOTIFICATION");
            broadcast.putExtra("EXTRA_EVENT", eventDesc);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not degrade the image.
            icon.compress(Bitmap.CompressFormat.PNG, 0, stream);
            broadcast.putExtra("EXTRA_PHOTO", stream.toByteArray());
            broadcast.putExtra("EXTRA_NAME", u.name);

            // A receiver claims the event by setting EXTRA_PROCESSED on the delivered intent; this
            // read of the same Intent object then skips the notification.
            localBroadcastSync(broadcast);
            if(broadcast.getBooleanExtra("EXTRA_PROCESSED", false))return;

            displayNotification(eventDesc, u, icon, userId);

        }
    }

    /**
     * Posts the synchronous local broadcast to App.HANDLER and blocks on the latch until it has
     * run, so receivers finish before EXTRA_PROCESSED is read. Calling this on the thread behind
     * App.HANDLER would wait on itself forever. An interrupted wait is only logged and returns
     * early.
     */
    void localBroadcastSync(Intent intent){
        CountDownLatch latch = new CountDownLatch(1);
        App.HANDLER.post(()->{
            App.BM.sendBroadcastSync(intent);
            latch.countDown();
        });
        try {
            latch.await();
        }catch (Exception e){Log.e("VKO", "await error", e);}
    }

    void displayNotification(String event, VKUser user, Bitmap icon, int userId){
        // Building and posting happen on App.HANDLER, possibly after onMessageReceived has already
        // returned.
        App.HANDLER.post(()->{

            createChannels(App.NM);// Создает канал с идентичным ID только если он не существует

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            builder
                    .setContentTitle(event)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setContentText(user.name)
                    .setSmallIcon(R.drawable.ic_notification_white)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                    .setLights(COLOR_LIGHT, 500, 1000)
                    .setAutoCancel(true)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            ;

            if(icon != null)builder.setLargeIcon(icon);

            Intent actionIntent = new Intent(this, MainActivity.class);
            actionIntent.setAction(MainActivity.ACTION_SHOWHISTORY);
            actionIntent.putExtra(MainActivity.EXTRA_USER, user);
            // FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with this request
            // code already exists; FLAG_IMMUTABLE is added only from API 23, where it exists.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this,
                    userId,
                    actionIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(pendingIntent);

            App.NM.notify(userId, builder.build());

        });
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        synchronized (FCMService.class){
            App.HANDLER.post(createChannels);
            Prefs.setFCMTokenSent(false);
            sendFCMTokenToServer(Prefs.getToken(), token);
        }
    }

    /**
     * Does nothing below API 26, where channels don't exist. It is called before every
     * notification and after every token refresh.
     */
    public static void createChannels(NotificationManager notificationManager){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = App.CONTEXT.getString(R.string.notification_channel_name);
            String description = App.CONTEXT.getString(R.string.notification_channel_description);
            NotificationChannel mChannel = NotificationChannelHelper.create(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(COLOR_LIGHT);
            mChannel.setShowBadge(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Forces a fresh FCM token. Unless a send has already succeeded, it deletes the current token
     * and blocks on the executor thread for a new one, then clears the flag and queues
     * sendFCMTokenToServer with the given value as the first argument. An unsuccessful getToken or
     * any exception leaves the flag as it was.
     */
    public static void obtainAndSendToken(String token){
        getPushTokenExecutor().execute(()->{
            synchronized (FCMService.class){
                if(Prefs.isFCMTokenSent())return;

                try {
                    Task<Void> delete = FirebaseMessaging.getInstance().deleteToken();
                    Tasks.await(delete);

                    Task<String> task = FirebaseMessaging.getInstance().getToken();
                    Tasks.await(task);

                    if (task.isSuccessful()) {
                        String outputToken = task.getResult();
                        App.HANDLER.post(createChannels);
                        Prefs.setFCMTokenSent(false);
                        sendFCMTokenToServer(token, outputToken);
                    }
                }catch (Exception e){
                    Log.e("FCMService", "getToken()", e);
                }

            }
        });
    }

    /**
     * Queues one server update. The sent flag is set only when both values are non-null and
     * API.setPushToken returns true; any other outcome, including an exception, leaves it false so
     * a later call tries again.
     */
    public static void sendFCMTokenToServer(String old, String token){
        getPushTokenExecutor().execute(()->{
            synchronized (FCMService.class){
                if(Prefs.isFCMTokenSent())return;

                try {
                    if (old != null && token != null && API.setPushToken(old, token)){
                        Prefs.setFCMTokenSent(true);
                    }
                }catch (Exception e){
                    Log.e("FCMService", "sendFCMTokenToServer()", e);
                }
            }
        });
    }

}
