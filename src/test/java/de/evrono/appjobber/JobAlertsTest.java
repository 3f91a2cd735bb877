package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

public class JobAlertsTest extends AppTestBase {

    @Test
    public void alertsListPlaces() {
        storeLogin();
        JobAlertsActivity alerts = launch(new Intent(AppJobberApp.get(), JobAlertsActivity.class));
        RecyclerView list = alerts.findViewById(R.id.recycler_view);
        waitFor("the subscribed place", () -> row(list, "Berlin Mitte") != null);
        dump(list);
        row(list, "Berlin Mitte").performClick();
        waitFor("expanded", () -> list.getChildCount() > 1);
        dump(list);
    }

    static void dump(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (c instanceof ViewGroup) dump((ViewGroup) c);
            else if (c instanceof TextView) System.out.println("TEXT " + ((TextView) c).getText());
        }
    }

    /** the row of a list that shows the text */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        return null;
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView) return ((TextView) v).getText().toString().contains(text);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
