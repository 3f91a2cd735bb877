/*
 * Shows job rewards in list and map views. Each configureRewardTextView overload picks a colour
 * for one kind of reward item and formats its amount as currency. All the colour helpers end in
 * getColorToReward, whose colour bands depend on an app flavour string: task colours take that
 * string from the task's site, and the other colours take it from the app_flavor string resource.
 * Smaller helpers convert dp to pixels, read asset text files and find the app locale.
 */
package de.evrono.appjobber.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.evrono.appjobber.R;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.model.JobAlertsEntry;
import de.evrono.appjobber.model.JobAlertsSearchJob;
import de.evrono.appjobber.model.ResponseShort;
import de.evrono.appjobber.model.SenseTaskShort;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.Locale;

public class Utils {
    public static final int REQUEST_PERMISSON = 1337;

    public static boolean isWelcomeEnabled(Context c) {
        // Welcome content is off only for the "cpmgo" flavour; any other value, null included,
        // enables it.
        return !"cpmgo".equals(AppJobberApi.get(c).APP_FLAVOR);
    }

    /**
     * Paints the colour either as a filled rounded rectangle behind the text (5 dp corners, no
     * border), leaving the text colour alone, or as the text colour, leaving the background alone.
     */
    private static void configureRewardTextViewColor(TextView textView, int color, boolean background) {
        if (background) {
            int bgCornerRadius = dpToPx(5, textView.getContext());
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(color);
            gradientDrawable.setCornerRadius(bgCornerRadius);
            gradientDrawable.setStroke(0, 0);
            textView.setBackground(gradientDrawable);
        } else {
            textView.setTextColor(color);
        }
    }

    /**
     * Formats in the device default locale but with the task's own currency, so separators follow
     * the device and the symbol follows the task; Currency.getInstance throws
     * IllegalArgumentException for a code that is not a known ISO 4217 code.
     */
    public static void configureRewardTextView(TextView textView, SenseTaskShort sts, boolean background) {
        configureRewardTextViewColor(textView, getColorToJob(textView.getContext(), sts), background);

        java.text.NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setCurrency(java.util.Currency.getInstance(sts.getCurrency()));
        textView.setText(currencyFormatter.format(sts.getReward()));
    }

    /**
     * Unlike the task overload, the colour band comes from the app_flavor resource rather than a
     * site.
     */
    public static void configureRewardTextView(TextView textView, ResponseShort rs, boolean background) {
        configureRewardTextViewColor(textView, getColorToResponse(textView.getContext(), rs), background);

        java.text.NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setCurrency(java.util.Currency.getInstance(rs.getCurrency()));
        textView.setText(currencyFormatter.format(rs.reward));
    }

    public static void configureRewardTextView(TextView textView, JobAlertsEntry jae, boolean background) {
        configureRewardTextViewColor(textView, getColorToJobAlertsEntry(textView.getContext(), jae), background);

        java.text.NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setCurrency(java.util.Currency.getInstance(jae.getCurrency()));
        textView.setText(currencyFormatter.format(jae.getRewardSum()));
    }

    public static void configureRewardTextView(TextView textView, JobAlertsSearchJob searchJob, boolean background) {
        configureRewardTextViewColor(textView, getColorToJobAlertsSearchJob(textView.getContext(), searchJob), background);

        java.text.NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currencyFormatter.setCurrency(java.util.Currency.getInstance(searchJob.getCurrency()));
        textView.setText(currencyFormatter.format(searchJob.getReward()));
    }

    /**
     * Welcome jobs are yellow whatever their reward; every other task is coloured by reward, with
     * its site selecting the band table.
     */
    public static int getColorToJob(Context context, SenseTaskShort sts) {

        if (context == null) {
            return Color.BLACK;
        }

        // getCategory can return null, so the code check is guarded.
        Category cat = Category.getCategory(sts.getCategoryId(), context);

        //welcome jobs are highlighted in yellow
        if (cat != null && cat.code.equals("welcome_job")) {
            return ContextCompat.getColor(context, R.color.appJobberYellow);
        }

        return getColorToReward(context, sts.getSite(), sts.getReward());
    }

    /**
     * Disabled markers are grey regardless of category or reward; otherwise a marker gets the same
     * colour as the task's list entry.
     */
    static int getColorForMarker(Context context, SenseTaskShort sts, boolean disabled) {
        if (context == null) {
            return Color.BLACK;
        }

        if (disabled) {
            return Color.GRAY;
        }

        //calculate on the fly
        return getColorToJob(context, sts);
    }

    private static int getColorToResponse(Context context, ResponseShort rs) {

        if (context == null) {
            return Color.BLACK;
        }

        return getColorToReward(context, context.getString(R.string.app_flavor), rs.reward);
    }

    private static int getColorToJobAlertsSearchJob(Context context, JobAlertsSearchJob searchJob) {

        if (context == null) {
            return Color.BLACK;
        }

        return getColorToReward(context, context.getString(R.string.app_flavor), searchJob.getReward());
    }

    private static int getColorToJobAlertsEntry(Context context, JobAlertsEntry jae) {

        if (context == null) {
            return Color.BLACK;
        }

        return getColorToReward(context, context.getString(R.string.app_flavor), jae.getRewardSum());
    }

    /**
     * Bands are tested from the highest threshold down and each lower bound is inclusive. Example:
     * a reward of 12.5 under any flavour but "cpmgo" fails 30, 20 and 15, passes 10 and gives
     * appJobberRed; under "cpmgo", 5.0 passes 4.0 and gives cpmgreen. A null flavour uses the
     * normal table.
     */
    private static int getColorToReward(Context context, String appFlavor, double reward) {
        if (context == null) {
            return Color.BLACK;
        }

        if ("cpmgo".equals(appFlavor)) {
            //cpmgo
            if (reward >= 8.0) {
                return ContextCompat.getColor(context, R.color.cpmred);
            } else if (reward >= 4.0) {
                return ContextCompat.getColor(context, R.color.cpmgreen);
            } else {
                return ContextCompat.getColor(context, R.color.cpmblue);
            }
        } else {
            //not cpmgo
            //normal colors
            if (reward >= 30.0) {
                return ContextCompat.getColor(context, R.color.appJobberGold);
            } else if (reward >= 20.0) {
                return ContextCompat.getColor(context, R.color.appJobberSilver);
            } else if (reward >= 15.0) {
                return ContextCompat.getColor(context, R.color.appJobberBronze);
            } else if (reward >= 10.0) {
                return ContextCompat.getColor(context, R.color.appJobberRed);
            } else if (reward >= 5.0) {
                return ContextCompat.getColor(context, R.color.appJobberOrange);
            } else if (reward >= 2.0) {
                return ContextCompat.getColor(context, R.color.appJobberGreen);
            } else {
                return ContextCompat.getColor(context, R.color.appJobberBlue);
            }
        }
    }

    /**
     * Scales by the screen's horizontal physical dpi over DENSITY_DEFAULT (160) and rounds to the
     * nearest pixel: 5 dp at an xdpi of 320 gives 10 px.
     */
    public static int dpToPx(int dp, Context context) {
        float px = dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Gets content from a file from asset-folder
     **/
    public static String readFileFromAsset(Context context, String fileName) {

        // A null or empty name gives null. Otherwise every line comes back followed by "\n", the
        // last one included. On an IOException the error is only printed and the text read so far
        // is returned, which is empty if opening failed.
        if (fileName == null || fileName.isEmpty()) {
            return null;
        }

        StringBuilder returnString = new StringBuilder();
        // try-with-resources closes both the reader and the asset stream even when reading fails.
        try (InputStream fIn = context.getAssets().open(fileName);
             BufferedReader input = new BufferedReader(new InputStreamReader(fIn))) {
            String line;
            while ((line = input.readLine()) != null) {
                returnString.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnString.toString();
    }

    /**
     * Falls back to the default locale when there is no context or no resources.
     */
    public static Locale getLocaleForApp(Context context) {
        if (context != null) {
            Resources resources = context.getResources();
            if (resources != null) {
                return resources.getConfiguration().locale;
            }
        }

        return Locale.getDefault();
    }
}
