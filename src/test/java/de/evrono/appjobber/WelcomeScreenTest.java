package de.evrono.appjobber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;

public class WelcomeScreenTest extends StartTestBase {

    /** the title of the step the pager shows */
    private static String stepTitle(WelcomeScreen w) {
        ViewPager2 pager = w.findViewById(R.id.welcome_steps);
        RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
        return page == null ? "" : ((TextView) page.itemView.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void showsTheServersStepsWithDots() {
        WelcomeScreen w = welcome();
        assertEquals("Willkommen bei AppJobber", ((TextView) w.findViewById(R.id.welcomeScreen_title)).getText().toString());
        assertEquals(0xFFFFF8E1, ((ColorDrawable) w.findViewById(R.id.content).getBackground()).getColor()); // the server's bgColor
        ViewPager2 pager = w.findViewById(R.id.welcome_steps);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(3, ((ViewGroup) w.findViewById(R.id.indicator)).getChildCount());
        assertEquals("Jobs finden", stepTitle(w));
        pager.setCurrentItem(2, false);
        waitFor("the last step", () -> "Geld verdienen".equals(stepTitle(w)));

        tap(w.findViewById(R.id.btn_register));
        assertEquals(RegisterActivity.class.getName(), waitForStarted(w).getComponent().getClassName());
        w.onBackPressed();
        assertTrue(w.isFinishing());
    }

    @Test
    public void showsTheShippedStepsWhenTheServerDoesNotAnswer() {
        backend.stop();
        acceptTerms();
        Intent next = startApp(false); // no notice, not logged in
        WelcomeScreen w = launch(next);
        waitFor("the shipped steps", () -> ((ViewPager2) w.findViewById(R.id.welcome_steps)).getAdapter() != null);
        assertEquals(3, ((ViewPager2) w.findViewById(R.id.welcome_steps)).getAdapter().getItemCount());
        assertEquals("Jobs in deiner Nähe", stepTitle(w));
    }
}
