/*
 * Shows one job's details inside the Show activity: title, reward, distance, number, category,
 * short description, HTML help in a WebView, hints and, for a reservation in progress, its
 * reserved-until block. Show pushes data in through updateUI with the task and the user's report,
 * where a null report means the job is not reserved. A null report shows the inline start button;
 * otherwise the complete or upload button appears once the task counts as complete. The Show
 * activity's floating button mirrors whichever inline button applies. It is hidden while that
 * button is on screen and shown otherwise, and this is rechecked on resume, on scroll and after
 * the sections are toggled. The remaining public methods show blocking dialogs or scroll, and they
 * only act while the fragment is added.
 */
package de.evrono.appjobber.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.SubTaskListHelper;
import de.evrono.appjobber.helper.Category;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.Hint;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

public class ShowInfoFragment extends Fragment {

    /**
     * Margin in dp around each hint and reservation block, converted to pixels by getTaskMargin.
     */
    private static final float marginInDp = 10;
    private Show mShow;
    private SenseTaskLong mTask;
    private SenseReport mReport;
    private TextView mTitleView;
    private TextView mRewardView;
    private TextView mDistanceView;
    private TextView mDynamicView;
    private TextView mShortDescriptionView;
    private TextView mJobIDView;
    private ImageView mDescriptionImageIcon;
    private LinearLayout mHintLayout;
    private WebView mHelpView;
    /**
     * Starts open and is flipped by onJobDescriptionClicked. The help flag below starts closed and
     * is flipped by onHelpClickedListener.
     */
    private boolean mIsDescriptionOpen = true;
    private ImageView mHelpImageIcon;
    private boolean mIsHelpOpen = false;
    private TextView mCategoryView;
    private Button mStartButton, mCompleteButton;
    private FloatingActionButton mStartFloatinButton;
    private View mDividerDescription;
    private ScrollView mScrollView;
    /**
     * True only between onResume and onPause. Delayed and scroll-triggered checks of the floating
     * button do nothing while this is false.
     */
    private boolean isVisibleToUser = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // mShow and the floating button are only set when the host is Show. updateUI fetches the
        // button again if it is still null at that point.
        if (context instanceof Show) {
            mShow = (Show) getActivity();
            mStartFloatinButton = mShow.getFloatingButton();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout aufblasen
        View view = inflater.inflate(R.layout.show_info_fragment, container, false);

        mTitleView = view.findViewById(R.id.jobtitle);
        mRewardView = view.findViewById(R.id.reward);
        mJobIDView = view.findViewById(R.id.jobid);
        mDynamicView = view.findViewById(R.id.dynamic);
        mDistanceView = view.findViewById(R.id.distance);
        TextView shortDescriptionTitle = view.findViewById(R.id.short_description_title);
        shortDescriptionTitle.setOnClickListener(onJobDescriptionClicked);
        mShortDescriptionView = view.findViewById(R.id.short_description);
        mDescriptionImageIcon = view.findViewById(R.id.info_icon);
        mDividerDescription = view.findViewById(R.id.divider3);

        mHelpImageIcon = view.findViewById(R.id.info_icon2);
        TextView instructionTitle = view.findViewById(R.id.instruction_title);
        instructionTitle.setOnClickListener(onHelpClickedListener);
        mHelpView = view.findViewById(R.id.instruction);
        mCategoryView = view.findViewById(R.id.category_name);

        // Routes link taps in the help page three ways. URLs ending in ".pdf" go to a PDF viewer,
        // other URLs outside android_asset go to an external app, and asset pages stay in this
        // WebView.
        mHelpView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.endsWith(".pdf")) {
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(Uri.parse(url), "application/pdf");
                    try {
                        startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                        openBrowser.setData(Uri.parse(url));
                        startActivity(openBrowser);
                    }
                } else if (!url.contains("android_asset")) { // if off device links are requested
                    Intent openBrowser = new Intent(Intent.ACTION_VIEW);
                    openBrowser.setData(Uri.parse(url));
                    startActivity(openBrowser);
                } else { // local help pages open in the help view
                    // Returning false lets the WebView load the asset page itself.
                    return false;
                }
                return true;
            }
        });

        mStartButton = view.findViewById(R.id.start_button);
        mCompleteButton = view.findViewById(R.id.done_button);
        mStartButton.setOnClickListener(onStartJobButtonListener);
        mCompleteButton.setOnClickListener(onCompleteJobButtonListener);
        mScrollView = view.findViewById(R.id.scrollView);
        mHintLayout = view.findViewById(R.id.hint_layout);

        return view;
    }

    /**
     * Public so Show can enable the button again. The start listener disables it before asking
     * Show to start, so repeated taps do not send more start requests until it is enabled again.
     */
    public void toggleStartJobButton(boolean enabled) {
        if (mStartButton != null) {
            mStartButton.setEnabled(enabled);
        }
    }

    private View.OnClickListener onStartJobButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleStartJobButton(false);
            mShow.requestStartTaskWithPrompt();
        }
    };

    private View.OnClickListener onCompleteJobButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // INPROGRESS asks Show to complete the report and FINISHED asks it to upload. Any
            // other state does nothing.
            if (mReport.getState() == SenseReport.STATE.INPROGRESS) {
                mShow.requestCompleteReport();
            } else if (mReport.getState() == SenseReport.STATE.FINISHED) {
                mShow.uploadReport();
            }
        }
    };

    private View.OnClickListener onJobDescriptionClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsDescriptionOpen) {
                // close it
                mDescriptionImageIcon.setImageResource(R.drawable.ic_expand_more);
                mShortDescriptionView.setVisibility(View.GONE);
                mDividerDescription.setVisibility(View.GONE);
            } else {
                // open it
                mDescriptionImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mShortDescriptionView.setVisibility(View.VISIBLE);
                mDividerDescription.setVisibility(View.VISIBLE);
            }
            // The flag flips after the views change, so it always matches what is now shown.
            mIsDescriptionOpen = !mIsDescriptionOpen;

            // Rechecks after 500 ms, once the changed section height has been laid out, because
            // collapsing can bring the inline button into view.
            new Handler().postDelayed(() -> checkFloatingButtonVisibility(), 500);
        }
    };

    private View.OnClickListener onHelpClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mIsHelpOpen) {
                // close it
                mHelpImageIcon.setImageResource(R.drawable.ic_expand_more);
                mHelpView.setVisibility(View.GONE);
            } else {
                // open it
                mHelpImageIcon.setImageResource(R.drawable.ic_expand_less_black);
                mHelpView.setVisibility(View.VISIBLE);
            }
            mIsHelpOpen = !mIsHelpOpen;

            new Handler().postDelayed(() -> checkFloatingButtonVisibility(), 500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        isVisibleToUser = true;
        checkFloatingButtonVisibility();
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
    }

    /**
     * With no report, the complete button is hidden and the floating button mirrors the start
     * button. With a report on a complete task, the complete button shows "upload" when FINISHED
     * and "finish" otherwise, and the floating button mirrors it. With a report on an incomplete
     * task, both are hidden.
     */
    private void checkFloatingButtonVisibility() {
        if(isVisibleToUser && mStartFloatinButton != null) {
            if (mReport == null) {
                mCompleteButton.setVisibility(View.GONE);
                Rect scrollBounds = new Rect();
                mScrollView.getHitRect(scrollBounds);
                // getLocalVisibleRect is true when any part of the button is on screen. The
                // floating button is then hidden so there are never two start controls at once.
                if (mStartButton.getLocalVisibleRect(scrollBounds)) {
                    mStartFloatinButton.hide();
                } else {
                    mStartFloatinButton.show();
                }
            } else {
                if (mTask.isComplete(mReport)) {
                    mCompleteButton.setVisibility(View.VISIBLE);
                    if (mReport.getState() == SenseReport.STATE.FINISHED) {
                        mCompleteButton.setText(R.string.job_upload);
                    } else {
                        mCompleteButton.setText(R.string.finish_job);
                    }

                    Rect scrollBounds = new Rect();
                    mScrollView.getHitRect(scrollBounds);
                    if (mCompleteButton.getLocalVisibleRect(scrollBounds)) {
                        mStartFloatinButton.hide();
                    } else {
                        mStartFloatinButton.show();
                    }
                } else {
                    mCompleteButton.setVisibility(View.GONE);
                    mStartFloatinButton.hide();
                }
            }
        }
    }

    /**
     * Does nothing unless the fragment is added, so calls made before attach or after detach are
     * dropped. Task and report are stored before any visibility check runs, because
     * checkFloatingButtonVisibility reads them.
     */
    public void updateUI(SenseTaskLong task, SenseReport report) {
        if (isAdded()) {
            mTitleView.setText(task.getTitle());
            mRewardView.setText(task.getRewardFormatted(Utils.getLocaleForApp(getContext())));
            mReport = report;
            mTask = task;
            // A single job-dependent color tints the reward text, both inline buttons and the
            // floating button.
            int color = Utils.getColorToJob(getContext(), task);
            mRewardView.setTextColor(color);
            mStartButton.setBackgroundColor(color);
            mCompleteButton.setBackgroundColor(color);
            if(mStartFloatinButton == null) {
                mStartFloatinButton = mShow.getFloatingButton();
            }
            mStartFloatinButton.setBackgroundTintList(ColorStateList.valueOf(color));

            // The distance is only set when Show already has a location. For an unreserved job the
            // text becomes the formatted distance, then " | ", then the not_reserved string.
            if (mShow.getLocation() != null) {
                double dist = mShow.getLocation().distance(task.getLocation());
                String distanceString = AppJobberApp.formatDistanceString(getContext(), dist);
                if (report == null) {
                    distanceString = distanceString + " | " + getString(R.string.not_reserved);
                }
                mDistanceView.setText(distanceString);
            }

            // The id is turned into a String by concatenation before being formatted into the
            // job-number text.
            mJobIDView.setText(getString(R.string.job_number_title, task.getId() + ""));

            Category category = Category.getCategory(task.getCategoryId(), getActivity());

            if (category != null) {
                mCategoryView.setVisibility(View.VISIBLE);
                mCategoryView.setText(String.format(" | %s", category.name));
            } else {
                mCategoryView.setVisibility(View.GONE);
            }

            mDynamicView.setVisibility(View.GONE);

            // Search jobs never show a distance, even when one was set just above.
            if (task.isSearch()) {
                mDistanceView.setVisibility(View.GONE);
            }

            mShortDescriptionView.setText(Html.fromHtml(task.getShortDescription()));
            mHelpView.loadDataWithBaseURL(
                    "file:///android_asset/",
                    task.getHelp().replaceAll("lang=\"ar\"", "lang=\"ar\" dir=\"rtl\""), "text/html", "utf-8", "");

            // add Hints:
            mHintLayout.removeAllViews();
            // The hint layout is emptied just above, so a repeat updateUI call replaces hints
            // rather than stacking them. Each hint is followed by a divider.
            for (Hint hint : task.getHints()) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(getTaskMargin(), getTaskMargin(), getTaskMargin(), getTaskMargin());
                mHintLayout.addView(SubTaskListHelper.getHint(getContext(), hint, null), layoutParams);
                // Passing mHintLayout as the root attaches the inflated divider to it directly.
                View.inflate(getContext(), R.layout.divider, mHintLayout);
            }

            // add reserved until if reservation exists
            if (mReport != null) {
                // A reserved job never shows the start button. The reserved-until block is only
                // appended after the hints while the report is INPROGRESS.
                mStartButton.setVisibility(View.GONE);
                if (SenseReport.STATE.INPROGRESS == mReport.getState()) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(getTaskMargin(), getTaskMargin(), getTaskMargin(), getTaskMargin());
                    mHintLayout.addView(SubTaskListHelper.getReservedUntil(getContext(), mReport, mTask, null), layoutParams);
                    View.inflate(getContext(), R.layout.divider, mHintLayout);
                }
            } else {
                mStartButton.setVisibility(View.VISIBLE);
            }

            // Checks once after 100 ms, when the new content has been laid out, then again on
            // every scroll of the ScrollView.
            new Handler().postDelayed(this::checkFloatingButtonVisibility, 100);
            mScrollView.getViewTreeObserver().addOnScrollChangedListener(this::checkFloatingButtonVisibility);
        }
    }

    /**
     * Converts dp to pixels and rounds to nearest. For example, at density 2.625 the result is 10
     * × 2.625 + 0.5 = 26.75, truncated to 26 px.
     */
    private int getTaskMargin() {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (marginInDp * scale + 0.5f);
    }

    /**
     * Skipped while Show is paused. Cancel, or dismissing the dialog, finishes the activity, while
     * retry asks Show to load the details again with false.
     */
    public void showNotLoadedView() {
        if (isAdded()) {
            if (mShow != null && !mShow.mIsPaused) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.job_not_loaded)
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> getActivity().finish())
                        .setOnCancelListener((dialog) -> getActivity().finish())
                        .setPositiveButton(R.string.retry, (dialog, which) -> mShow.loadDetails(false)).create().show();
            }
        }
    }

    /**
     * The missing capability name is inserted into the phone_not_capable text, and OK finishes the
     * activity.
     */
    public void showNotCapableView(String missingCapability) {
        if (isAdded()) {
            if (mShow != null && !mShow.mIsPaused) {
                new AlertDialog.Builder(getContext())
                        .setMessage(String.format(getContext().getString(R.string.phone_not_capable), missingCapability))
                        .setNegativeButton(android.R.string.ok, (dialog, which) -> getActivity().finish()).create().show();
            }
        }
    }

    public void showUpdateNeededView() {
        if (isAdded()) {
            if (mShow != null && !mShow.mIsPaused) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.needs_update_info)
                        .setNegativeButton(android.R.string.no, (dialog, which) -> getActivity().finish())
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            String appPackageName = getContext().getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (android.content.ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            getActivity().finish();
                        }).create().show();
            }
        }
    }

    /**
     * Scrolls the ScrollView to the bottom of the job details, where the inline buttons sit below
     * the description, help and hints.
     */
    public void scrollDown() {
        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
    }
}
