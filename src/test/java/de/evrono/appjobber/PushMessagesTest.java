/*
 * Tests what happens when a push message arrives and its notification is tapped. The push helper
 * builds a RemoteMessage with title, body and an optional jobId, as data entries, and delivers it
 * to a new messaging service. tapNotification checks that exactly one notification is posted and
 * that it shows the expected text. It then fires its content intent and returns the activity that
 * was started. A message with a job opens that job. A message without one opens the map, and a
 * second stored message turns the notification into a link to the list.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

import de.evrono.appjobber.fcm.MyFirebaseMessagingService;

public class PushMessagesTest extends AppTestBase {

    /** hands the app a message as FCM delivers it; jobId may be null */
    static void push(String title, String body, String jobId) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("appjobber@fcm.googleapis.com").addData("title", title).addData("body", body);
        if (jobId != null) m.addData("jobId", jobId);
        // Every push builds a fresh service, so anything that carries over from one message to the
        // next has to come from what the app stored, not from this instance.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(m.build());
    }

    /** the app's notification, tapped: returns the activity it starts */
    private static Intent tapNotification(String text) throws Exception {
        NotificationManager nm = (NotificationManager) AppJobberApp.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected even after a second push, so a later message
        // replaces the earlier notification instead of adding one.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text, shadowOf(n).getContentText());
        // Sending the content intent starts its activity, which the app's shadow records as the
        // next started activity.
        n.contentIntent.send();
        return shadowOf(AppJobberApp.get()).getNextStartedActivity();
    }

    @Test
    public void jobMessageOpensItsJob() throws Exception {
        storeLogin();
        push("Neuer Job in deiner Nähe", "Fotos vom Spielplatz", "105");
        Intent show = tapNotification("Fotos vom Spielplatz");
        assertEquals(Show.class.getName(), show.getComponent().getClassName());
        assertEquals(105L, show.getLongExtra("de.evrono.show.jobID", 0));
        assertTrue(show.getBooleanExtra("de.evrono.show.userViaPush", false));
        grantPermissions();
        Show job = launch(show);
        // The job loads in the background, so the test waits for the task before checking the
        // title it loaded for job 105.
        waitFor("the job", () -> job.mTask != null);
        assertEquals("Öffnungszeiten der Apotheke erfassen", job.mTask.getTitle());
    }

    /** a message without a job opens the map; with several stored, the notification opens the list */
    @Test
    public void messageWithoutJobOpensMapAndSeveralOpenTheList() throws Exception {
        push("AppJobber", "Neue Prämien diese Woche", null);
        assertEquals(Overview.class.getName(), tapNotification("Neue Prämien diese Woche").getComponent().getClassName());

        push("Neuer Job", "Preis prüfen", "112");
        // After a second message is stored, the notification shows the multiple-messages text and
        // leads to the list.
        Intent list = tapNotification(AppJobberApp.get().getString(R.string.multiple_push_notification_message));
        assertEquals(PushListActivity.class.getName(), list.getComponent().getClassName());
    }
}
