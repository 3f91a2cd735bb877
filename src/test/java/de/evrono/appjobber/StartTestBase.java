package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Helpers of the start and account tests: the app's start as a person sees it, typing and tapping. */
public abstract class StartTestBase extends AppTestBase {

    /** The login dialog is kept in a static field, which a new app process would not have. */
    @After
    public void clearLoginDialog() throws Exception {
        Field f = LoginManager.class.getDeclaredField("mLoginDialog");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the app from LaunchScreen, answers the server's notice (first launch on this phone) and returns
     *  the activity LaunchScreen goes on to. */
    protected static Intent startApp(boolean notice) {
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        if (notice)
            answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE);
        return waitForStarted(launch);
    }

    /** The welcome screen, reached from the start after the terms were accepted. */
    protected static WelcomeScreen welcome() {
        acceptTerms();
        Intent next = startApp(true);
        assertEquals(WelcomeScreen.class.getName(), next.getComponent().getClassName());
        WelcomeScreen w = launch(next);
        waitFor("the welcome steps", () -> w.findViewById(R.id.loading).getVisibility() == View.GONE);
        return w;
    }

    /** Opens the login dialog of the welcome screen, types the e-mail and password and taps "Anmelden". */
    protected static Dialog login(WelcomeScreen w, String email, String password) {
        tap(w.findViewById(R.id.btn_login));
        Dialog d = ShadowDialog.getLatestDialog();
        type(d.findViewById(R.id.input_email), email);
        type(d.findViewById(R.id.input_password), password);
        tap(d.findViewById(R.id.login_button));
        return d;
    }

    protected static void type(View field, String text) {
        field.requestFocus();
        ((EditText) field).setText(text);
    }

    protected static void tap(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** the extra "profile" of the Overview the activity started */
    protected static Object startedOverviewProfile(Activity from) {
        Intent next = waitForStarted(from);
        assertEquals(Overview.class.getName(), next.getComponent().getClassName());
        return next.getSerializableExtra("profile");
    }
}
