/*
 * Tests the password reset screen, reached the way a person reaches it: reset() fails a login on
 * the welcome screen and taps the forgot button, then each test types an address, taps send and
 * checks what the screen and the toast show.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class NewPassRequestTest extends StartTestBase {

    /** the password reset screen, from the "forgot" button the login dialog shows after a wrong password */
    private static NewPassRequestActivity reset() {
        WelcomeScreen w = welcome();
        Dialog d = login(w, EMAIL, "wrong");
        View forgot = d.findViewById(R.id.forgot_button);
        // The tap has to wait until the forgot button turns visible, which happens only after the
        // wrong password is refused.
        waitFor("the forgot button", () -> forgot.getVisibility() == View.VISIBLE);
        tap(forgot);
        return launch(waitForStarted(w));
    }

    @Test
    public void sendsTheRequestShowsTheAnswerAndCloses() {
        NewPassRequestActivity r = reset();
        type(r.findViewById(R.id.input_email), EMAIL);
        tap(r.findViewById(R.id.send_button));
        // The screen finishing marks the server's answer, so the toast is read only after that.
        waitFor("the server's answer", r::isFinishing);
        assertEquals("Wir haben dir eine E-Mail zum Zurücksetzen des Passworts geschickt.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksTheAddressAndShowsTheServersRefusal() {
        NewPassRequestActivity r = reset();
        EditText email = r.findViewById(R.id.input_email);
        type(email, "jobber");
        tap(r.findViewById(R.id.send_button));
        // An address without an at sign is caught at once, with no wait for the server; the
        // field's error names the typed text.
        assertEquals(r.getString(R.string.login_no_valid_email, "jobber"), email.getError().toString());

        type(email, "unknown@example.com");
        tap(r.findViewById(R.id.send_button));
        waitFor("the server's refusal", () -> "Diese E-Mail-Adresse ist bei uns nicht bekannt.".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal keeps the screen open with the send button enabled again, so the person can
        // try another address.
        assertFalse(r.isFinishing());
        assertTrue(r.findViewById(R.id.send_button).isEnabled());
    }
}
