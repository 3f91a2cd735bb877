/*
 * Drives the login dialog on WelcomeScreen against the test backend and checks each outcome. A
 * good login opens the overview and stores credentials. A wrong password keeps the dialog open
 * with the server's message and a forgot button. A malformed address is rejected in the field
 * before any request. A stopped backend yields the network error.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.evrono.appjobber.api.AppJobberApi;

public class LoginTest extends StartTestBase {

    @Test
    public void goodLoginLoadsTheProfileAndOpensOverview() {
        WelcomeScreen w = welcome();
        Dialog d = login(w, EMAIL, PASSWORD);
        assertNotNull(startedOverviewProfile(w));
        assertFalse(d.isShowing());
        assertTrue(w.isFinishing());
        assertTrue(AppJobberApi.get(w).hasCredentials());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndTheForgotButton() {
        WelcomeScreen w = welcome();
        Dialog d = login(w, EMAIL, "wrong");
        View forgot = d.findViewById(R.id.forgot_button);
        // The forgot button appears only after the server's answer, so it is polled; the toast
        // text is the server's own message.
        waitFor("the forgot button", () -> forgot.getVisibility() == View.VISIBLE);
        assertEquals("E-Mail-Adresse oder Passwort ist falsch.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertFalse(AppJobberApi.get(w).hasCredentials());

        tap(forgot);
        assertEquals(NewPassRequestActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notAnEmailShowsTheFieldError() {
        WelcomeScreen w = welcome();
        Dialog d = login(w, "jobber", PASSWORD);
        // The error text is the format string filled with the entered value; the button stays
        // enabled and no screen is started.
        assertEquals(w.getString(R.string.login_no_valid_email, "jobber"), ((EditText) d.findViewById(R.id.input_email)).getError().toString());
        assertTrue(d.findViewById(R.id.login_button).isEnabled());
        assertNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void noAnswerShowsTheNetworkError() {
        WelcomeScreen w = welcome();
        // Stopping the backend first leaves the request unanswered, and the dialog must stay
        // usable for a retry.
        backend.stop();
        Dialog d = login(w, EMAIL, PASSWORD);
        waitFor("the network error", () -> w.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(d.isShowing());
        assertTrue(d.findViewById(R.id.login_button).isEnabled());
    }
}
