/*
 * Turns incoming Firebase push messages into app notifications and keeps the latest registration
 * token. The token goes to private preferences. For a message with a data payload, the service
 * reads the text, title and optional job id from it, records the message through
 * AppjobberDbAdapter, and then reads the stored count. A count of exactly one posts a detailed
 * notification that opens either the job or the overview. Any other count posts one summary
 * notification that opens the push list. Every notification shares a single ID, so each new one
 * replaces the previous one.
 */
package de.evrono.appjobber.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.Overview;
import de.evrono.appjobber.PushListActivity;
import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.data.AppjobberDbAdapter;

import java.util.Date;
import java.util.Map;

/**
 * Intercept incoming FCM messages
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fixed ID used by both posting methods, so the system keeps at most one of this service's
     * notifications visible and each new one overwrites the last.
     */
    private static final int PUSH_NOTIFICATION_ID = 151515;

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // Stored under the key "fcm_token" in the private "appjobber" preferences; apply() writes
        // in the background without blocking this callback.
        getSharedPreferences("appjobber", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("FCM", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("FCM", "Message data payload: " + remoteMessage.getData());

            String title;
            String msg;
            long jobId = 0;
            Map<String, String> data = remoteMessage.getData();

            // "body" takes precedence over "message"; if neither key is present, msg stays null
            // and is still stored and shown.
            if (data.containsKey("body")) {
                msg = data.get("body");
            } else {
                msg = data.get("message");
            }

            // A missing "title" falls back to the app name, so the notification always has a
            // heading.
            if (data.containsKey("title")) {
                title = data.get("title");
            } else {
                title = getString(R.string.app_name);
            }

            // jobId stays 0 when the key is absent or its value is null; a non-numeric value makes
            // Long.parseLong throw NumberFormatException.
            if (data.containsKey("jobId")) {
                String jobIdStr = data.get("jobId");
                if(jobIdStr != null) {
                    jobId = Long.parseLong(jobIdStr);
                }
            }

            AppjobberDbAdapter db = AppjobberDbAdapter.get(this);

            // The id is narrowed to int for storage, and 0 is written when the message named no
            // job.
            db.writeNotification((int) jobId, title, msg);
            // The count is read after the write, so it includes this message; for example, a first
            // message gives 1 and a second one gives 2.
            int count = db.getNotifications().size();

            // Only a single stored entry gets its own title and text; two or more collapse into
            // the generic summary.
            if (count == 1) {
                sendNotification(title, msg, jobId);
            } else {
                sendGenericNotification();
            }

        }
    }

    private void sendGenericNotification() {

        Intent topIntent = new Intent(this, PushListActivity.class);
        // Tells the opened screen that the user arrived from a push notification.
        topIntent.putExtra("de.evrono.show.userViaPush", true);
        // FLAG_CANCEL_CURRENT discards any earlier matching PendingIntent so the new extras take
        // effect; FLAG_IMMUTABLE is needed for apps targeting newer Android releases.
        PendingIntent topPending = PendingIntent.getActivity(this, 0, topIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        String msg = getString(R.string.multiple_push_notification_message);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, AppJobberApp.NOT_CHANNEL_SOUND_ID)
                .setDefaults(Notification.DEFAULT_ALL)
                .setSmallIcon(R.drawable.appicon)
                .setContentTitle(getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .setContentIntent(topPending);

        // Set the notification sound explicitly
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The sound is set explicitly on top of DEFAULT_ALL and uses the device's default
        // notification tone.
        mBuilder.setSound(uri);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no notification is posted.
        if (notificationManager != null) {
            notificationManager.notify(PUSH_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     */
    private void sendNotification(String title, String msg, long jobId) {

        NotificationCompat.Builder mBuilder;

        // A positive job id opens the job screen; 0 (no id) or a negative value opens the overview
        // instead.
        if (jobId > 0) {
            // Normal notification referencing an offer

            // Creates an explicit intent for an Activity in your app
            Intent intent = new Intent(this, Show.class);
            intent.putExtra("de.evrono.show.jobID", jobId);
            intent.putExtra("de.evrono.show.userViaPush", true);

            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    );


            // PRIORITY_MAX is used here, while the summary notification uses PRIORITY_DEFAULT.
            mBuilder = new NotificationCompat.Builder(this, AppJobberApp.NOT_CHANNEL_SOUND_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true);

            mBuilder.setContentIntent(resultPendingIntent);

        } else {

            Intent intent = new Intent(this, Overview.class);
            // CLEAR_TOP reuses an existing Overview in the back stack and closes the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 1, unlike the 0 used for the job and summary intents.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            mBuilder = new NotificationCompat.Builder(this, AppJobberApp.NOT_CHANNEL_SOUND_ID)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(R.drawable.appicon)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        // Set the notification sound explicitly
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(uri);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(PUSH_NOTIFICATION_ID, mBuilder.build());
        }
    }

    /**
     * Plain holder for one stored notification, with its job id as an int, title, message and
     * update time.
     */
    public static class NotificationDTO {
        public String title;
        public int jobId;
        public String message;
        public Date updated;

        public NotificationDTO(int jobId, String title, String message, Date updated) {
            this.title = title;
            this.jobId = jobId;
            this.message = message;
            this.updated = updated;
        }

    }

}
