/*
 * Starts the app from its launcher intent under Robolectric and follows its screens, launching
 * each intent an activity starts, for at most 20 screens. follow polls each activity: it advances
 * the main looper in 100 ms steps and checks, in that order, for a started activity, a newly shown
 * dialog, finishing, and visible texts unchanged for 5 seconds. Each stop calls show, which prints
 * the texts gathered by texts and saves a PNG screenshot. A dialog with a single button is clicked
 * and polling goes on. Native graphics and fixed qualifiers make the screenshots real renderings
 * at a fixed size in a German locale.
 */
package de.evrono.appjobber;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import webview.ShadowTextWebView;

/**
 * The app's start (README): with the backend stand-in running (AppTestBase), runs the app under Robolectric from
 * the launcher of its manifest and follows its own flow, starting each activity another one starts, as the system
 * would. For each screen reached it prints the activity, its title and its visible texts and writes a screenshot
 * to target/start/. The host's part only: Play services present (stubs/playservices), permissions granted, and a
 * notice dialog with one button answered as a user would. Not part of `mvn test` (excluded in pom.xml).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-rDE-w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {
    private static final File SHOTS = new File("target/start");

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions the manifest requests are all granted, so no runtime permission prompt
        // stops the walk.
        String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        System.out.println("App " + app.getClass().getSimpleName() + " with the backend stand-in on " + Backend.HOST
                + "; Play services present, " + permissions.length + " permissions granted");
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cap of 20 stops activities that keep starting each other; a null intent ends the
        // walk early.
        for (int n = 1; next != null && n <= 20; n++) {
            next = follow(launch(next), n);
        }
    }

    /** Runs the activity until it starts another one (returned) or waits for the user or finishes (null). */
    private static Intent follow(Activity a, int n) throws Exception {
        // Remembers the dialog already clicked, so the latest dialog is not answered again on the
        // next turns.
        Dialog answered = null;
        String shown = "";
        long quietSince = System.currentTimeMillis();
        while (true) {
            // Advances the paused main looper by 100 ms, running what falls due. The short real
            // sleep gives background threads time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            Intent started = shadowOf(a).getNextStartedActivity();
            if (started != null) {
                show(a, null, n);
                // An intent without a component is implicit and would leave the app, so the walk
                // ends there.
                if (started.getComponent() == null) {
                    System.out.println("  -> opens " + started + " outside the app");
                    return null;
                }
                System.out.println("  -> starts " + started.getComponent().getShortClassName());
                return started;
            }
            Dialog d = ShadowDialog.getLatestDialog();
            // The latest dialog stays reported after it closes, so only one that is still showing
            // counts.
            if (d != null && d.isShowing() && d != answered) {
                show(a, d, n);
                Button only = onlyButton(d);
                if (only == null) {
                    System.out.println("  waits for the user");
                    return null;
                }
                System.out.println("  (the runner taps \"" + only.getText() + "\" as a user would)");
                only.performClick();
                answered = d;
                continue;
            }
            if (a.isFinishing()) {
                System.out.println(a.getClass().getSimpleName() + " finishes");
                return null;
            }
            // The visible texts joined with "|" act as a fingerprint of the screen. Any change
            // restarts the 5-second quiet timer.
            String now = String.join("|", texts(a.getWindow().getDecorView()));
            if (!now.equals(shown)) {
                shown = now;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 5000) {
                show(a, null, n);
                System.out.println("  waits for the user");
                return null;
            }
        }
    }

    /** the button of a dialog that has no other, as the server's notice */
    private static Button onlyButton(Dialog d) {
        // Only framework and AppCompat AlertDialogs expose getButton; any other dialog is taken as
        // waiting for the user.
        if (!(d instanceof AlertDialog) && !(d instanceof androidx.appcompat.app.AlertDialog))
            return null;
        List<Button> buttons = new ArrayList<>();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button b = d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                    : ((androidx.appcompat.app.AlertDialog) d).getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE)
                buttons.add(b);
        }
        // A notice with only OK yields that button; one with OK and Cancel has two visible buttons
        // and yields null.
        return buttons.size() == 1 ? buttons.get(0) : null;
    }

    private static void show(Activity a, Dialog d, int n) throws Exception {
        String name = a.getClass().getSimpleName();
        System.out.println("Screen " + n + ": " + name + ", title \"" + a.getTitle() + "\"" + (d == null ? "" : ", with a dialog"));
        for (String t : texts(a.getWindow().getDecorView()))
            System.out.println("    " + t.replace("\n", "\n    "));
        if (d != null)
            for (String t : texts(d.getWindow().getDecorView()))
                System.out.println("    dialog: " + t.replace("\n", "\n    "));
        View decor = a.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        decor.draw(canvas);
        if (d != null) {
            View dialog = d.getWindow().getDecorView();
            // Dims the activity with semi-transparent black, as behind a real dialog.
            canvas.drawColor(0x99000000);
            // Centres the dialog. At xhdpi a 360dp width is 720 px, so a 600 px wide dialog is
            // shifted right by 60 px.
            canvas.translate((shot.getWidth() - dialog.getWidth()) / 2f, (shot.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        SHOTS.mkdirs();
        // Gives names like "03-About-dialog.png". The two-digit number keeps the files in screen
        // order.
        File file = new File(SHOTS, String.format("%02d-%s%s.png", n, name, d == null ? "" : "-dialog"));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("    screenshot: " + file);
    }

    /** the texts a person sees: text views (hints in brackets, errors in parentheses) and web pages */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden or off-screen view is skipped together with all its children.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
            return out;
        if (v instanceof WebView) {
            // A web view's page text is read through its ShadowTextWebView shadow.
            out.add(((ShadowTextWebView) Shadow.extract(v)).getText().toString().trim());
        } else if (v instanceof TextInputLayout && ((TextInputLayout) v).getHint() != null) {
            out.add("[" + ((TextInputLayout) v).getHint() + "]");
        } else if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0)
                out.add(t.getText().toString());
            else if (t.getHint() != null)
                out.add("[" + t.getHint() + "]");
            if (t.getError() != null)
                out.add("(" + t.getError() + ")");
        }
        // Depth-first recursion, so the texts follow the order of the view tree.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
