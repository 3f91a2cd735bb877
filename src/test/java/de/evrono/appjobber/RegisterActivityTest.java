/*
 * Drives the registration screen against the test backend. It opens the screen from the welcome
 * screen, waits until the form fields the server sends are built into reg_elems, fills them, and
 * checks the local validation, the server's refusal, network failures and the toolbar links. The
 * helpers form, field, fill and message are shared by the tests. Field lookups only work once form
 * has waited for the server's fields. The first test ends by logging in with the new account,
 * which shows the server really created it.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

import backend.Backend;
import de.evrono.appjobber.model.pageelems.registration.RegistrationValueList;

public class RegisterActivityTest extends StartTestBase {

    /** the registration form, opened from the welcome screen */
    private static RegisterActivity form(WelcomeScreen w) {
        // Tapping register only records an intent; waitForStarted takes that intent and launch
        // turns it into a running RegisterActivity.
        tap(w.findViewById(R.id.btn_register));
        RegisterActivity r = launch(waitForStarted(w));
        // The fields arrive from the server after the screen is created, so looking them up before
        // reg_elems has children would fail with "no field".
        waitFor("the server's fields", () -> ((ViewGroup) r.findViewById(R.id.reg_elems)).getChildCount() > 0);
        return r;
    }

    /**
     * Returns the first child, in layout order, that matches the title. An input wrapped in a
     * TextInputLayout must match its hint exactly, so "Passwort" never picks the "Passwort
     * wiederholen" input. Any other TextView, such as the checkbox or the required-info note,
     * matches when its text starts with the title.
     */
    private static View field(RegisterActivity r, String title) {
        ViewGroup elems = r.findViewById(R.id.reg_elems);
        for (int i = 0; i < elems.getChildCount(); i++) {
            View v = elems.getChildAt(i);
            if (v instanceof TextInputLayout && title.equals(String.valueOf(((TextInputLayout) v).getHint()))
                    || v instanceof TextView && ((TextView) v).getText().toString().startsWith(title))
                return v;
        }
        // A missing field fails the test with its title instead of returning null, so callers can
        // cast the result directly.
        throw new AssertionError("no field " + title);
    }

    private static void fill(RegisterActivity r, String email, String password, String repeat) {
        // Each input is found through its wrapping layout's hint, then typed into through its
        // EditText.
        type(((TextInputLayout) field(r, "E-Mail")).getEditText(), email);
        type(((TextInputLayout) field(r, "Passwort")).getEditText(), password);
        type(((TextInputLayout) field(r, "Passwort wiederholen")).getEditText(), repeat);
    }

    private static String message(RegisterActivity r) {
        TextView m = r.findViewById(R.id.message);
        // A hidden message reads as empty, so the tests' contains and equals checks cannot match
        // text left over in a view that is not showing.
        return m.getVisibility() == View.VISIBLE ? m.getText().toString() : "";
    }

    @Test
    public void registerThenLogInWithTheNewAccount() {
        WelcomeScreen w = welcome();
        RegisterActivity r = form(w);
        // The title "*" matches the TextView whose text starts with an asterisk; that row must
        // show the required-info string.
        assertEquals(r.getString(R.string.register_required_info), ((TextView) field(r, "*")).getText().toString());
        // Before anything is chosen, the server's country list must show Deutschland as the
        // selected item.
        assertEquals("Deutschland", ((TextView) ((Spinner) r.findViewById(R.id.choices)).getSelectedView()).getText().toString());
        fill(r, "neo@example.com", "geheim1", "geheim1");
        type(((TextInputLayout) field(r, "Vorname")).getEditText(), "Neo");
        // Tapping the CheckedTextView toggles it; the form needs it checked before it will submit.
        tap(field(r, "Ich akzeptiere"));
        assertTrue(((CheckedTextView) field(r, "Ich akzeptiere")).isChecked());
        tap(r.findViewById(R.id.btn_submit_reg));
        // The success dialog has to be confirmed before the activity finishes.
        answerDialog("Dein Konto ist angelegt", DialogInterface.BUTTON_POSITIVE);
        assertTrue(r.isFinishing());

        // Logging in on the same welcome screen with the new credentials proves the server stored
        // the account, not just that the form closed.
        login(w, "neo@example.com", "geheim1");
        assertNotNull(startedOverviewProfile(w));
    }

    @Test
    public void aChoiceListShownAgainKeepsItsChoices() {
        RegisterActivity r = form(welcome());
        // A RegistrationValueList built by hand with two country pairs, independent of the
        // server's form.
        RegistrationValueList countries = new RegistrationValueList();
        countries.setChoices(new ArrayList<>(Arrays.asList(new Pair<>("DE", "Deutschland"), new Pair<>("AT", "Österreich"))));
        countries.getView(r, r.findViewById(R.id.reg_elems));
        // Asking for the view a second time against the same parent simulates rebuilding the page.
        // The new spinner must still offer both pairs, so building the view must leave the choice
        // list intact.
        Spinner again = countries.getView(r, r.findViewById(R.id.reg_elems)).findViewById(R.id.choices); // the page built anew
        assertEquals(2, again.getAdapter().getCount());
    }

    @Test
    public void checksTheFormBeforeSendingAndShowsTheServersRefusal() {
        RegisterActivity r = form(welcome());
        // An empty form is rejected locally with the missing-field message, before any request is
        // sent.
        tap(r.findViewById(R.id.btn_submit_reg));
        assertTrue(message(r).contains(r.getString(R.string.register_missing_field)));

        // The email has no dot after the "@" part and the two passwords differ. With the checkbox
        // ticked nothing is missing, so only these two errors may remain.
        fill(r, "neo@example", "geheim1", "geheim2");
        tap(field(r, "Ich akzeptiere"));
        tap(r.findViewById(R.id.btn_submit_reg));
        assertFalse(message(r).contains(r.getString(R.string.register_missing_field)));
        assertTrue(message(r).contains(r.getString(R.string.register_password_not_equal)));
        // Besides the message at the top, each failing input carries its own error; the email
        // error embeds the typed value.
        assertEquals(r.getString(R.string.register_password_not_equal), ((TextInputLayout) field(r, "Passwort wiederholen")).getError());
        assertEquals(r.getString(R.string.login_no_valid_email, "neo@example"), ((TextInputLayout) field(r, "E-Mail")).getError());
        // A local rejection leaves the submit button usable for another try.
        assertTrue(r.findViewById(R.id.btn_submit_reg).isEnabled());

        // EMAIL is an account the backend already has, so the local checks pass and the server
        // refuses instead.
        fill(r, EMAIL, "geheim1", "geheim1"); // already registered
        tap(r.findViewById(R.id.btn_submit_reg));
        // The server's refusal text is shown verbatim. It is compared exactly, so the earlier
        // local errors must be gone from the message.
        waitFor("the server's refusal", () -> message(r).equals("Diese E-Mail-Adresse ist bereits registriert."));
        // Once the email passes the local check, its field error is cleared.
        assertNull(((TextInputLayout) field(r, "E-Mail")).getError());
        assertTrue(r.findViewById(R.id.btn_submit_reg).isEnabled());
        assertFalse(r.isFinishing());

        // Stopping the backend makes the next submit get no answer at all, rather than a refusal.
        backend.stop(); // no answer: the form says so and stays usable
        tap(r.findViewById(R.id.btn_submit_reg));
        waitFor("the network error", () -> message(r).equals(r.getString(R.string.network_error)));
        assertTrue(r.findViewById(R.id.btn_submit_reg).isEnabled());
    }

    @Test
    public void noAnswerForTheFieldsShowsTheNetworkError() {
        WelcomeScreen w = welcome();
        // With the backend stopped before the screen opens, the request for the form fields itself
        // fails. The form therefore never gets fields, and only the network error appears.
        backend.stop();
        tap(w.findViewById(R.id.btn_register));
        RegisterActivity r = launch(waitForStarted(w));
        waitFor("the network error", () -> message(r).equals(r.getString(R.string.network_error)));
    }

    @Test
    public void menuOpensTheLinksTheServerSent() {
        RegisterActivity r = form(welcome());
        // The toolbar menu holds the links the server sent, in its order: privacy first, terms
        // second.
        Menu menu = ((Toolbar) r.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Datenschutz", menu.getItem(0).getTitle().toString());
        assertEquals("AGB", menu.getItem(1).getTitle().toString());
        String[] pages = {"/info/datenschutz?loc=", "/info/agb?loc="};
        for (int i = 0; i < 2; i++) {
            // performIdentifierAction runs the item's click handling. Robolectric records the
            // resulting startActivity, so getNextStartedActivity returns the browser intent.
            menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            Intent browser = shadowOf(r).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            // Only the host, the path and the presence of the loc parameter are checked; the
            // parameter's value is not.
            assertTrue(browser.getDataString().startsWith(Backend.HOST + pages[i]));
        }
    }
}
