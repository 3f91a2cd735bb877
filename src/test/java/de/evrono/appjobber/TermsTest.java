/*
 * Drives the terms screen reached on first start. Each test starts the app, checks that the terms
 * text was loaded into the WebView, then taps accept or decline and checks the next screen and the
 * stored preferences.
 */
package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import org.junit.Test;

public class TermsTest extends StartTestBase {

    private static Terms terms() {
        Terms t = launch(startApp(true));
        WebView content = t.findViewById(R.id.content);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Nutzungsbedingungen"));
        return t;
    }

    @Test
    public void acceptStoresTheVersionAndGoesOn() {
        Terms t = terms();
        tap(t.findViewById(R.id.accept));
        assertEquals(WelcomeScreen.class.getName(), waitForStarted(t).getComponent().getClassName());
        SharedPreferences prefs = t.getSharedPreferences("appjobber", Context.MODE_PRIVATE);
        assertEquals(Terms.TERMS_VERSION, prefs.getInt(Terms.KEY_TERMS_VERSION, 0));
        assertEquals(Terms.ALREADY_READ_UPDATED_TERMS, prefs.getInt(Terms.KEY_UPDATED_TERMS_READ, 0));
        assertTrue(t.isFinishing());
    }

    /**
     * With a stored login, accepting leads to Overview instead of WelcomeScreen and passes a
     * profile extra.
     */
    @Test
    public void acceptWhenLoggedInGoesToOverviewWithProfile() {
        storeLogin();
        Terms t = terms();
        tap(t.findViewById(R.id.accept));
        assertNotNull(startedOverviewProfile(t));
    }

    @Test
    public void declineClosesTheApp() {
        Terms t = terms();
        tap(t.findViewById(R.id.decline));
        assertTrue(t.isFinishing());
        assertNull(shadowOf(t).getNextStartedActivity());
        // The version stays 0, the default read when the key was never written.
        assertEquals(0, t.getSharedPreferences("appjobber", Context.MODE_PRIVATE).getInt(Terms.KEY_TERMS_VERSION, 0));
    }
}
