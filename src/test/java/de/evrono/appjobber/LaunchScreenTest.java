package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchScreenTest extends AppTestBase {

    @Test
    public void freshInstallGoesToTerms() {
        LaunchScreen launch = Robolectric.buildActivity(LaunchScreen.class).setup().get();
        answerDialog("Berlin-Mitte", DialogInterface.BUTTON_POSITIVE); // the server's notice
        assertEquals(Terms.class.getName(), waitForStarted(launch).getComponent().getClassName());
    }
}
