/*
 * Fills the shared TaskListItem row (title text1, subtitle text2, a front icon and a faded back
 * icon) for each kind of job subtask, and builds the help row, hint banners and the reservation
 * line. configureView dispatches on the subtask's type string and casts it to the matching model
 * class. Each configure method sets the title and a progress subtitle, switches the front icon and
 * subtitle colour on isCompletedWithoutOptional, and installs a click listener that hands control
 * back to the hosting activity. Most listeners cast that activity to Show, so it must be a Show.
 * getHint and getReservedUntil inflate simple_hint_layout into the given parent and return the
 * inflated view.
 */
package de.evrono.appjobber;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.Hint;
import de.evrono.appjobber.model.HoursSubTask;
import de.evrono.appjobber.model.LinkSubTask;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.ScanSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SenseTaskShort;
import de.evrono.appjobber.model.SubTask;
import de.evrono.appjobber.model.WaypointsSubTask;
import de.evrono.appjobber.subtask.question.QuestionSubTaskActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubTaskListHelper {


    /**
     * The type string picks the configurer, and the cast must match it or a ClassCastException is
     * thrown. A type not listed leaves the row untouched, and a null type throws
     * NullPointerException from the string switch.
     */
    public static void configureView(Activity show, SubTask subtask, TaskListItem view) {
        switch(subtask.getType()) {
            case "openinghours":
                configureHours(show, (HoursSubTask) subtask, view);
                break;
            case "scan":
                configureScan(show, (ScanSubTask) subtask, view);
                break;
            case "link":
                configureLink(show, (LinkSubTask) subtask, view);
                break;
            case "photos":
                configurePhoto(show, (PhotosSubTask) subtask, view);
                break;
            case "waypoints":
                configureWaypoint(show, (WaypointsSubTask) subtask, view);
                break;
            case "question":
                configureQuestion(show, (QuestionSubTask) subtask, view);
                break;
            case "gpsrecordings":
                configureGpsRecodring(show, (GpsRecordingSubTask)subtask, view);
        }
    }

    private static void configureHours(final Activity show, final HoursSubTask subtask, final TaskListItem view) {
        String text = subtask.getText();
        if(text == null || text.isEmpty()) {
            text = show.getString(R.string.bhours_subtask_standard_text);
        }
        // The title is cut to its first 200 characters before HTML parsing, with no ellipsis here.
        // For example, a 250-character text shows characters 0 to 199.
        text = text.substring(0, Math.min(text.length(), 200));
        view.text1.setText(Html.fromHtml(text));
        view.text2.setText(show.getString(R.string.hours_subtask_subtitle,
                subtask.getNumberOfCompletedDays()));

        // Completion ignores optional parts: the grey subtitle and plain icon are shown until the
        // required parts are done, then the completed colour and checked icon.
        if (!subtask.isCompletedWithoutOptional()) {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.hours);
        } else {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.hours_subtask_checked);
        }
        view.back.setBackgroundResource(R.drawable.ic_mode_edit_black);
        view.back.setAlpha(0.2f);

        // The listener casts the activity to Show only when the row is clicked, so a different
        // host activity fails at click time rather than here.
        view.setOnClickListener(v -> ((Show) show).startHoursTask(subtask.getId()));
    }

    private static void configureScan(final Activity show, final ScanSubTask subtask, TaskListItem view) {
        view.text1.setText(Html.fromHtml(subtask.getText()));
        // The subtitle reports progress as scans done against the required minimum, passed to the
        // format string in that order.
        view.text2.setText(String.format(show.getString(R.string.scanSubtask_subtitle),
                subtask.getScanCount(), subtask.getMinScans()));
        if(subtask.isCompletedWithoutOptional()) {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.scan_subtask_checked);
        }else{
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.scan);
        }

        view.back.setBackgroundResource(R.drawable.ic_add_photo);
        view.back.setAlpha(0.2f);
        view.setOnClickListener(v -> ((Show) show).startScanActivity(subtask.getId()));
    }

    private static void configureLink(final Activity show, final LinkSubTask subtask, TaskListItem view) {
        view.text1.setText(Html.fromHtml(subtask.getText()));
        if(!subtask.isCompletedWithoutOptional()) {
            view.text2.setText(R.string.linkSubtask_subtitle_not_completed);
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.link);
        } else {
            view.text2.setText(R.string.linkSubtask_subtitle_completed);
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.link_subtask_checked);
        }
        view.back.setBackgroundResource(R.drawable.ic_launch);
        view.back.setAlpha(0.2f);
        // Clicking a link row checks the URL first. An empty or null URL shows a toast. In-app
        // links open CookieWebActivity with the URL in the "url" extra. Other links go to any app
        // handling ACTION_VIEW, and a toast is shown if none exists.
        view.setOnClickListener(v -> {
            if(subtask.getUrl() == null || subtask.getUrl().isEmpty()) {
                Toast.makeText(show, R.string.error_empty_url, Toast.LENGTH_SHORT).show();
            } else {
                if (subtask.isInapp()) {
                    Intent intent = new Intent(show, CookieWebActivity.class);
                    intent.putExtra("url", subtask.getUrl());
                    show.startActivityForResult(intent, 0);
                } else {
                    try {
                        show.startActivityForResult(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(subtask.getUrl())),
                                0);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(show,
                                show.getString(R.string.error_no_activity, subtask.getUrl()),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
            // The visit time and updated flag are set after every click, whatever branch ran
            // above, including the empty-URL toast and a failed launch.
            subtask.setVisited(System.currentTimeMillis());
            subtask.setUpdated();
        });
    }

    private static void configurePhoto(final Activity show, final PhotosSubTask subtask, TaskListItem view) {
        String text = subtask.getText();
        // Only null falls back to the standard text. An empty string is kept, unlike in
        // configureHours.
        if(text == null) {
            text = show.getString(R.string.photo_task_standard_text);
        }
        int length = Math.min(text.length(), 200);
        // The ellipsis is added whenever the length reaches 200, so a text of exactly 200
        // characters also ends in "...".
        view.text1.setText(Html.fromHtml(text.substring(0,length) + (length >= 200 ? "..." : "")));
        view.text2.setText(String.format(show.getString(R.string.photo_task_status),
                subtask.getDonePoints(), subtask.getMinPhotos()));
        if(subtask.isCompletedWithoutOptional()) {
            view.front.setBackgroundResource(R.drawable.photo_subtask_checked);
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
        } else {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.photo);
        }
        view.back.setBackgroundResource(R.drawable.ic_add_photo);
        view.back.setAlpha(0.2f);
        view.setOnClickListener(v -> ((Show) show).startPhotoActivity(subtask.getId()));
    }

    private static void configureGpsRecodring(final Activity show, final GpsRecordingSubTask subtask, TaskListItem view) {
        // Header
        String text = subtask.getDescriptionText() != null ?  subtask.getDescriptionText() : "";
        int length = Math.min(text.length(), 200);
        view.text1.setText(Html.fromHtml(text.substring(0, length) + (length >= 200 ? "..." : "")));
        // Footer
        if(subtask.getMinRecordings() != -1) {
            // Progress is the number of recorded answer locations against the required minimum.
            view.text2.setText(String.format(show.getString(R.string.gps_task_status), subtask.getAnswerLocations().size(), subtask.getMinRecordings()));
        }
        // Icon
        if(subtask.isCompletedWithoutOptional()) {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.gps_recording_task_done);
        } else {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.ic_add_gps_recording);
        }

        view.back.setBackgroundResource(R.drawable.ic_mode_edit_black);
        view.back.setAlpha(0.2f);
        view.setOnClickListener(v -> ((Show) show).startGpsRecordingTask(subtask.getId()));
    }

    private static void configureWaypoint(final Activity show, final WaypointsSubTask subtask, TaskListItem view) {
        String text = subtask.getText();
        if (text == null || text.isEmpty()) {
            view.text1.setText(R.string.waypoints_subtask_title);
        } else {
            // The waypoint title is set as plain text, not parsed as HTML like the other rows.
            view.text1.setText(text);
        }
        view.text2.setText(String.format(show.getResources().getString(R.string.waypoints_subtask_subtitle),
                subtask.getVisitedCount(), subtask.getMinVisit()));
        if (subtask.isCompletedWithoutOptional()) {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.waypoint_subtask_checked);
        } else {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.waypoint);
        }
        view.back.setBackgroundResource(R.drawable.ic_location);
        view.back.setAlpha(0.2f);
        // The click opens the map through Show and passes no subtask id.
        view.setOnClickListener(v -> ((Show) show).goToMap());

    }

    private static void configureQuestion(final Activity show, final QuestionSubTask subtask, TaskListItem view) {
        // check if there is a question
        if (subtask.getQuestion() == null) {
            // Without a question the method returns before touching the row. The row then keeps
            // its earlier content and gets no click listener here.
            return;
        }
        int length = Math.min(subtask.getQuestion().length(), 200);
        view.text1.setText(Html.fromHtml("" + subtask.getQuestion().substring(0, length) + (length >= 200 ? "..." : "")));

        // getAnswerDisplay receives the "no answer" string to show when nothing has been answered
        // yet.
        view.text2.setText(subtask.getAnswerDisplay(show.getString(R.string.question_subtask_no_answer)));
        // The subtitle is shown explicitly here; configureHelp is the method that sets it to GONE.
        view.text2.setVisibility(View.VISIBLE);
        view.back.setBackgroundResource(R.drawable.ic_mode_edit_black);
        view.back.setAlpha(0.2f);
        if (subtask.isCompletedWithoutOptional()) {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.subtask_completed));
            view.front.setBackgroundResource(R.drawable.question_subtask_checked);
        } else {
            view.text2.setTextColor(ContextCompat.getColor(show, R.color.lightGray));
            view.front.setBackgroundResource(R.drawable.question);
        }
        view.setOnClickListener(v -> {
            Intent intent = new Intent(show, QuestionSubTaskActivity.class);
            // The whole subtask object travels as an extra, and the result comes back to the
            // activity under Show.REQUEST_QUESTION.
            intent.putExtra("task", subtask);
            show.startActivityForResult(intent, Show.REQUEST_QUESTION);
        });

    }

    /**
     * Builds the fixed "detailed description" row with no subtitle. Its click depends on whether
     * the long task is loaded. With a task, JobHelp opens with the help text; with a null task,
     * Show is asked to load the details instead.
     */
    public static void configureHelp(final Activity show, final SenseTaskLong task, TaskListItem view) {
        view.text2.setVisibility(View.GONE);
        view.text1.setText(R.string.detailed_description);
        view.back.setBackgroundResource(R.drawable.ic_info_black);
        view.back.setAlpha(0.2f);
        view.setOnClickListener(v -> {
            if (task != null) {
                Intent intent = new Intent(show, JobHelp.class);
                intent.putExtra("appjobber.JobHelp.text", task.getHelp());
                show.startActivityForResult(intent, 1);
            } else {
                ((Show) show).loadDetails(false);
            }
        });
        view.front.setBackgroundResource(R.drawable.anleitung);
    }

    public static View getHint(final Context ctx, final Hint hint, final ViewGroup view) {
        // Custom hints carry a ready ARGB colour in bgColor. All other hint types carry a colour
        // resource id there, which is resolved through ResourcesCompat.
        boolean useColor = hint.type == Hint.Type.custom;
        View v = View.inflate(ctx, R.layout.simple_hint_layout, view);

        TextView t = v.findViewById(R.id.text);
        final ImageView im = v.findViewById(R.id.image);
        t.setText(Html.fromHtml(hint.text));
        v.setBackgroundColor(useColor ? hint.bgColor : ResourcesCompat.getColor(ctx.getResources(), hint.bgColor, null));
        // A job id of zero or more takes precedence over a link. The click then opens Show for
        // that job, passing the id as a long extra, and a link icon is added to the right of the
        // text.
        if (hint.jobID >= 0) {
            v.setOnClickListener(v1 -> {
                Intent jobIntent = new Intent(ctx, Show.class);
                jobIntent.putExtra("de.evrono.show.jobID", (long) hint.jobID);
                ctx.startActivity(jobIntent);
            });
            t.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.link, 0);
        } else if (hint.link != null) {
            v.setOnClickListener(v1 -> {
                Uri link = Uri.parse(hint.link);
                if(link.getScheme() == null) {
                    link = Uri.parse("https://" + hint.link);
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, link);
                ctx.startActivity(browserIntent);
            });
            t.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.link, 0);
        }
        if (hint.iconURL != null) {
            // The icon is downloaded from iconURL off the main thread and set on the image view
            // once decoding finishes. An IOException is only printed, leaving the bitmap null, and
            // that null is still wrapped in a BitmapDrawable.
            new AsyncTask<String, Void, Bitmap>() {

                @Override
                protected Bitmap doInBackground(String... strings) {
                    Bitmap result = null;
                    try {
                        InputStream is = new URL(strings[0]).openStream();
                        result = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    im.setImageDrawable(new BitmapDrawable(ctx.getResources(), bitmap));
                }
            }.execute(hint.iconURL);
        } else {
            // With no icon URL, iconID is used as a drawable resource for the image background.
            im.setBackgroundResource(hint.iconID);
        }
        return v;
    }

    /**
     * Shows the reservation state in the job colour and picks one of three texts from
     * report.getExpiry(), an epoch-millisecond value. A future expiry shows the deadline, an
     * expiry of exactly 0 shows when the job started, and any other past expiry shows a red
     * "expired" text and icon.
     */
    public static View getReservedUntil(final Context ctx, final SenseReport report, SenseTaskShort shortTask, final ViewGroup view) {
        View v = View.inflate(ctx, R.layout.simple_hint_layout, view);
        TextView t = v.findViewById(R.id.text);
        t.setTextColor(Utils.getColorToJob(ctx, shortTask));
        ImageView i = v.findViewById(R.id.image);
        i.setImageDrawable(ContextCompat.getDrawable(ctx, R.drawable.ic_check));
        i.setColorFilter(Utils.getColorToJob(ctx, shortTask));
        Date d = new Date(report.getExpiry());
        if (d.after(new Date())) {
            // check if the expiry is less than 23 hours away
            if (d.getTime() - new Date().getTime() < 60 * 60 * 1000 * 23) {
                // only time
                t.setText(ctx.getString(R.string.reserved_until, new SimpleDateFormat("HH:mm", Locale.GERMANY).format(d)));
            } else {
                t.setText(ctx.getString(R.string.reserved_until_day, new SimpleDateFormat("dd.MM.", Locale.GERMANY).format(d)));
            }
        } else if(report.getExpiry() == 0) {
            // An expiry of 0 is always in the past, so it fails the future check above and lands
            // here. The start date and time are filled into job_started_at in that order.
            t.setText(String.format(ctx.getString(R.string.job_started_at),
                    new SimpleDateFormat("dd.MM", Locale.GERMANY).format(report.getStartedDate()),
                    new SimpleDateFormat("HH:mm", Locale.GERMANY).format(report.getStartedDate())));
        } else {
            t.setText(ctx.getString(R.string.reservation_expired));
            t.setTextColor(Color.RED);
            i.setColorFilter(Color.RED);
        }
        return v;
    }

}
