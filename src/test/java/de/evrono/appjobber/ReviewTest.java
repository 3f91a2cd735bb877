/*
 * Checks the result review screen NachbearbeitungActivity. It covers the status label, the job's
 * details, the sections for answers, scans, GPS points and history, the photo grid with its
 * viewer, and the dispute and accept-denial actions in the toolbar menu. Results come from
 * MyJobsTestSupport: the seeded result 4002 and results created in the test through uploadedJob,
 * submitted and review. openReview launches with the result's "id" and waits for the job title to
 * be filled in, because the result is loaded after the screen is created. The sections are
 * collapsed, so opened clicks a header before reading its layout's texts.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;

import backend.Backend;

import de.evrono.appjobber.subtask.photo.ShowPhoto;

public class ReviewTest extends MyJobsTestSupport {

    /** The review of a result, as the Checking and Completed rows open it. */
    private NachbearbeitungActivity openReview(long id) {
        // The screen is started directly with the "id" extra, the same intent the Checking and
        // Completed rows build; an empty job title means the load has not finished.
        NachbearbeitungActivity review = launch(new Intent(app, NachbearbeitungActivity.class).putExtra("id", id));
        waitFor("the result", () -> ((TextView) review.findViewById(R.id.jobtitle)).getText().length() > 0);
        return review;
    }

    private static String text(NachbearbeitungActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicking the header expands its section; the texts of the layout under it are returned in
     * view order.
     */
    private static List<String> opened(NachbearbeitungActivity a, int header, int layout) {
        a.findViewById(header).performClick();
        return texts(a.findViewById(layout));
    }

    @Test
    public void reviewShowsStatusNoticeJobAnswersAndHistory() throws Exception {
        NachbearbeitungActivity review = openReview(4002);
        assertEquals("Job #112", String.valueOf(((Toolbar) review.findViewById(R.id.toolbar)).getTitle()));
        String status = text(review, R.id.statusLabel);
        // A denied result's status shows the denial text followed by the reviewer's reason. The
        // status text is passed as the assertion message so a failure shows it.
        assertTrue(status, status.startsWith(app.getString(R.string.response_denied_text)) && status.contains("Der Preis ist auf dem Scan nicht zu erkennen."));
        // The label's background must be a ColorDrawable of exactly this colour; any other
        // drawable fails the cast.
        assertEquals(0xfff2dede, ((ColorDrawable) review.findViewById(R.id.statusLabel).getBackground()).getColor());
        assertEquals(View.VISIBLE, review.findViewById(R.id.editLabel).getVisibility());
        // The objection notice is only checked for its prefix; the date that follows is not
        // compared.
        assertTrue(text(review, R.id.editLabel).startsWith("Einspruch möglich bis "));
        assertEquals("Milchpreis im Supermarkt prüfen", text(review, R.id.jobtitle));
        // The expected reward is formatted with the JVM's default locale but the euro currency,
        // the same way the screen formats it, so the check does not depend on a locale's decimal
        // sign.
        NumberFormat euro = NumberFormat.getCurrencyInstance();
        euro.setCurrency(Currency.getInstance("EUR"));
        assertEquals(euro.format(0.5), text(review, R.id.reward));
        // The answers section lists each question's text followed by its answer.
        assertEquals(List.of("Preis für 1 l Vollmilch in EUR", "0.99"), opened(review, R.id.questions_view, R.id.questions_layout));
        assertEquals("4008452011005", opened(review, R.id.scan_view, R.id.scan_layout).get(0));
        List<String> history = opened(review, R.id.history_view, R.id.history_layout);
        // Only the positions 1–2 and 4–5 of the history are compared: each state's name, then its
        // comment. The entries at 0 and 3 are left unchecked.
        assertEquals(List.of(app.getString(R.string.response_state_created), "Ergebnis eingereicht"), history.subList(1, 3));
        assertEquals(List.of(app.getString(R.string.response_state_denied), "Der Preis ist auf dem Scan nicht zu erkennen."), history.subList(4, 6));
        review.findViewById(R.id.help_layout).performClick();
        // Tapping help starts a screen whose intent carries the job's HTML help text under this
        // extra.
        assertEquals("<p>Gehe in einen Supermarkt deiner Wahl.</p>", shadowOf(review).getNextStartedActivity().getStringExtra("appjobber.JobHelp.text"));

        // A result for job 106 is created and uploaded through the test support; it has GPS points
        // but no photos.
        Job gps = uploadedJob(106, 0);
        NachbearbeitungActivity recorded = openReview(gps.resid());
        // Each recorded point appears as latitude, longitude and label, one after another.
        assertEquals(List.of("52.515", "13.419", "Schlagloch 1", "52.516", "13.42", "Schlagloch 2"), opened(recorded, R.id.geo_view, R.id.geo_layout));
        // A result without photos hides the photo section, and one that is not denied shows no
        // objection notice.
        assertEquals(View.GONE, recorded.findViewById(R.id.photo_layout).getVisibility());
        assertEquals(View.GONE, recorded.findViewById(R.id.editLabel).getVisibility());
    }

    @Test
    public void photosOpenAsAGridPerSubtaskAndATapShowsThePhoto() throws Exception {
        Job job = uploadedJob(102, 2);
        NachbearbeitungActivity review = openReview(job.resid());
        review.findViewById(R.id.photo_layout).performClick();
        NachbearbeitungPhotoActivity photos = launch(shadowOf(review).getNextStartedActivity());
        RecyclerView grid = photos.findViewById(R.id.recycler_view);
        // The grid has three rows for this result: the first row carries the subtask's text, and
        // row 2 shows an image.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Fotografiere das Schaufenster (links und rechts).", ((TextView) row(grid, 0).findViewById(R.id.footer_text)).getText().toString());
        row(grid, 2).findViewById(R.id.image).performClick();
        Intent show = shadowOf(photos).getNextStartedActivity();
        // Tapping the image opens ShowPhoto with the URL flag set and the server's file URL, built
        // from HOST, the result id and the file name.
        assertEquals(ShowPhoto.class.getName(), show.getComponent().getClassName());
        assertTrue(show.getBooleanExtra("de.evrono.appjobber.isurl", false));
        assertEquals(Backend.HOST + "/files/" + job.resid() + "/picture2.jpg", show.getStringExtra("de.evrono.appjobber.filepath"));
    }

    @Test
    public void disputeAndAcceptingADenialAreSentAndTheReviewReloadsWithoutTheMenu() throws Exception {
        NachbearbeitungActivity disputed = openReview(4002);
        // dispute comes from the test support and sends the objection text through the screen's
        // menu.
        dispute(disputed, "Der Preis ist gut lesbar.");
        Toolbar toolbar = disputed.findViewById(R.id.toolbar);
        // After the server accepts the objection the review reloads. The reload is only seen
        // through the menu losing its dispute item, so the test waits for that before checking
        // anything else.
        waitFor("the reloaded review", () -> toolbar.getMenu().findItem(R.id.dispute_menu_item) == null);
        assertNull(toolbar.getMenu().findItem(R.id.accept_denied_item));
        assertTrue(opened(disputed, R.id.history_view, R.id.history_layout).contains("Der Preis ist gut lesbar."));
        // The server's own record of result 4002 must now be in the dispute state.
        assertEquals("dispute", backend.responseState(4002));

        // A fresh result of job 111 is submitted and then denied on the server, so the
        // accept-denial action becomes available.
        long denied = submitted(111);
        review(denied, "denied", "Keine Bank zu sehen");
        NachbearbeitungActivity accepting = openReview(denied);
        Toolbar menu = accepting.findViewById(R.id.toolbar);
        // The menu is built after the result has loaded, so the item is waited for before it is
        // tapped.
        waitFor("the menu", () -> menu.getMenu().findItem(R.id.accept_denied_item) != null);
        tapMenu(menu, R.id.accept_denied_item);
        // The success dialog here is dismissed with its neutral button.
        answerDialog(app.getString(R.string.accept_denied_success), DialogInterface.BUTTON_NEUTRAL);
        waitFor("the reloaded review", () -> menu.getMenu().findItem(R.id.accept_denied_item) == null);
        // After accepting, the reloaded history gains the acceptance entry.
        assertTrue(opened(accepting, R.id.history_view, R.id.history_layout).contains("Ablehnung akzeptiert"));
    }
}
