package de.evrono.appjobber.fragments;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.api.ApiException;
import de.evrono.appjobber.api.AppJobberApi;
import de.evrono.appjobber.api.GetResponsesRequest;
import de.evrono.appjobber.api.GetResponsesResponse;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.NPALinearLayoutManager;
import de.evrono.appjobber.model.ResponseShort;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show a list of your own jobs
 */

public abstract class MyJobsAbstractFragment extends Fragment {

    // the view containing your jobs
    protected RecyclerView mRecyclerView;

    // the layout that is shown if no reports are there to be shown
    protected TextView mEmptyView;

    // the recycler view's adapter
    protected MyJobsAdapter mAdapter;

    // the layout manager - responsible for arranging the views
    private LinearLayoutManager mLayoutManager;

    // the locally stored reports
    protected Vector<SenseReport> mLocalReports = new Vector<SenseReport>();

    // to show a responses-list from the server
    protected Vector<ResponseShort> mResponses = new Vector<ResponseShort>();

    // The spinner-icon - stored here to be able to stop animating in onPostExecute
    protected View mRefreshView;

    // did I load data from the server and I'm waiting for the response
    protected boolean isLoading;

    protected Handler handler;

    // the current page of the responses loaded from the server
    protected int mPage;

    // state constants to decide what view has to be shown
    protected static final int STATE_RUNNING = 0;
    protected static final int STATE_WAITING = 1;
    protected static final int STATE_COMPLETED = 2;

    // Viewtypes of the items in the list
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOADING = 1;


    public MyJobsAbstractFragment() {
        handler = new Handler();
        mPage = 1;
        isLoading = false;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.myjobs_fragment, container, false);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        mEmptyView = view.findViewById(android.R.id.empty);

        // we have action bar stuff
        setHasOptionsMenu(true);

        // initialize the layout manager
        mLayoutManager = new NPALinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // initialize the adapter
        mAdapter = new MyJobsAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // set up swipe-to-delete
        setUpItemTouchHelper();


        setUpAnimationDecoratorHelper();

        // track if the user reached the bottom of the list
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int itemCount = mLayoutManager.getItemCount();
                int lastVisible = mLayoutManager.findLastVisibleItemPosition();
                // am I already loading content - if yes do nothing
                if (!isLoading) {
                    // the user scrolled down and re reached the bottom
                    if ((itemCount - 1 <= lastVisible) && ((itemCount - 1) % 20 == 0)) {
                        loadNewItems();
                    }
                }
            }
        });

        // Do the first time test for an empty list
        showEmptyView();
        reloadReports();

        return view;
    }

    /**
     * Get the options-menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.myjobs_menu, menu);
    }

    /**
     * Bind the refresh function button to the icon
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem item = menu.getItem(0);
        if (item.getActionView() == null) {
            item.setActionView(R.layout.refresh_item);
            item.getActionView().setOnClickListener(v -> onOptionsItemSelected(item));
        }
        mRefreshView = item.getActionView();
    }

    /**
     * Reload the list from the server
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh_action) {
            reloadReports();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A red background will appear at the bottom/top of swiped items - as long as the item
     * is animated downwards/upwards
     */
    private void setUpAnimationDecoratorHelper() {
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {

                if (!initiated) {
                    init();
                }

                // Only if the animator is running I do an overlay
                if (parent.getItemAnimator().isRunning()) {
                    // This is the area I need to fill
                    int top = 0;
                    int left = 0;
                    int right = parent.getWidth();
                    int bottom = 0;

                    View bottomView = null;
                    View topView = null;

                    // We traverse all visible views
                    int childCount = parent.getLayoutManager().getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);

                        if (child.getTranslationY() < 0) {
                            // view is swiped up
                            topView = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is swiped down
                            if (bottomView == null) {
                                bottomView = child;
                            }
                        }
                    }

                    if (topView != null && bottomView != null) {
                        top = topView.getBottom() + (int) topView.getTranslationY();
                        bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                    } else {
                        if (topView != null) {
                            top = topView.getBottom() + (int) topView.getTranslationY();
                            bottom = topView.getBottom();
                        } else if (bottomView != null) {
                            top = bottomView.getTop();
                            bottom = bottomView.getTop() + (int) bottomView.getTranslationY();
                        }
                    }

                    // Everything is determined ... fill the area accordingly
                    background.setBounds(left, top, right, bottom);
                    background.draw(c);
                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Setup the helper to allow a swipe-to-delete
     */
    private void setUpItemTouchHelper() {
        // callback to react on swipe actions
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            // we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(getActivity(), R.drawable.ic_close_white);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
                initiated = true;
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                if (viewHolder.getAdapterPosition() < 0) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                int swipedPosition = viewHolder.getAdapterPosition();
                // it could be swiped off screen
                if (swipedPosition >= 0 && swipedPosition < mRecyclerView.getAdapter().getItemCount()) {
                    MyJobsAdapter adapter = (MyJobsAdapter) mRecyclerView.getAdapter();
                    adapter.showDialogDelete(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;

                // workaround, otherwise you can swipe the "undo-view" too
                if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                    return;
                }
                // initialize helper objects for drawing, if not done yet
                if (!initiated) {
                    init();
                }

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // calculate the xMarks and draw
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);
                xMark.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

        };

        // swipe-to-delete may be allowed depending on the tabs state
        if (isSwipeAllowed()) {
            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    /**
     * Initialize the animation to symbolize progress on top
     */
    protected void startRefreshAnimation() {
        if (mRefreshView != null) {
            RotateAnimation anim = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setRepeatMode(Animation.RESTART);
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.setDuration(1000);
            anim.setStartTime(AnimationUtils.currentAnimationTimeMillis());
            mRefreshView.startAnimation(anim);
        }
    }

    /**
     * If there is an animation going on for loading - end it
     */
    protected void stopRefreshAnimation() {
        if (mRefreshView != null) {
            if (mRefreshView.getAnimation() != null) {
                mRefreshView.getAnimation().setRepeatCount(0);
            }
        }
    }

    /**
     * Hide the RecyclerView and show an informational text
     */
    protected void showEmptyView() {
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setText(getEmptyText());
    }

    /**
     * Return the view holder for this fragment
     */
    protected static class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        TextView jobId;
        TextView distinctName;
        TextView state;
        TextView reward;
        Button undo;
        ImageView icon;
        ProgressBar progressbar;
        ImageButton startStopButton;
        ViewGroup progressHolder;

        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == VIEW_TYPE_ITEM) {
                progressHolder = itemView.findViewById(R.id.progress_holder);
                progressbar = itemView.findViewById(R.id.progressBar);
                startStopButton = itemView.findViewById(R.id.stopstart);
                title = itemView.findViewById(R.id.title);
                jobId = itemView.findViewById(R.id.jobid);
                distinctName = itemView.findViewById(R.id.distinct_name);
                state = itemView.findViewById(R.id.state);
                reward = itemView.findViewById(R.id.reward);
                undo = itemView.findViewById(R.id.undoButton);
                icon = itemView.findViewById(R.id.info_icon);
            }
        }

    }

    /**
     * The adapter for the RecyclerView
     */
    protected class MyJobsAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.myjobs_list_item, parent, false);
                return new ViewHolder(v, viewType);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.myjobs_list_loading, parent, false);
                return new ViewHolder(v, viewType);
            }
            // assume we won't end up here - set up a mock viewholder
            return new ViewHolder(new View(getContext()), -1);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Configure the item in a child class (either offered jobs or accepted jobs).
            if (getState() == STATE_RUNNING) {
                // This belongs to the first tab (your offers).
                final SenseReport task = mLocalReports.get(position);

                SenseTaskLong details = null;
                String json = AppjobberDbAdapter.get(getActivity()).fetchJobDetails(task.getReservationId());
                if(json != null){
                    try {
                        details = SenseTaskLong.parseJSONLong(new JSONObject(json));
                    } catch (JSONException e) {
                        // invalid cached details are ignored
                    }
                }
                configureView(task, details, holder, position);

                // Add the onClick-Action for the above cards
                holder.itemView.setOnClickListener(v -> {
                    // Is the clicked item still in the list?
                    if (holder.getAdapterPosition() >= 0 && mLocalReports.size() > holder.getAdapterPosition()) {
                        onItemClicked(holder.getAdapterPosition());
                    }
                });
            } else {
                if (position != mResponses.size()) {
                    // This belongs to the second tab (your jobs).
                    final ResponseShort task = mResponses.get(position);

                    SenseTaskLong details = null;
                    String json = AppjobberDbAdapter.get(getActivity()).fetchJobDetails(task.id);
                    if(json != null){
                        try {
                            details = SenseTaskLong.parseJSONLong(new JSONObject(json));
                        } catch (JSONException e) {
                            // invalid cached details are ignored
                        }
                    }
                    configureView(task, details, holder, position);

                    holder.itemView.setOnClickListener(v -> {
                        // Is the clicked item still in the list?
                        if (holder.getAdapterPosition() >= 0 && mResponses.size() > holder.getAdapterPosition()) {
                            onItemClicked(holder.getAdapterPosition());
                        }
                    });

                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (getState() != STATE_RUNNING && position == mResponses.size()) {
                return VIEW_TYPE_LOADING;
            }
            return VIEW_TYPE_ITEM;
        }


        @Override
        public long getItemId(int position) {
            if (getState() == STATE_RUNNING) {
                return mLocalReports.get(position).getReservationId();
            }
            if(position == mResponses.size()) {
                return 0;
            }
            return mResponses.get(position).id;
        }

        @Override
        public int getItemCount() {
            if (getState() == STATE_RUNNING) {
                return mLocalReports.size();
            }

            // There could be more
            if (mResponses.size() % 20 == 0 && mResponses.size() != 0 && !isSwipeAllowed()) {
                return mResponses.size() + 1;
            }
            return mResponses.size();
        }

        private void showDialogDelete(final int swipedPosition) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.listreport_dialog_deletetitle));
            builder.setMessage(getString(R.string.listreport_dialog_deletemessage));
            builder.setPositiveButton(getString(R.string.dialog_delete), (dialog, which) -> remove(swipedPosition));
            builder.setNegativeButton(getString(R.string.dialog_not_now), null);
            builder.setOnDismissListener(dialog -> mAdapter.notifyItemChanged(swipedPosition));

            AlertDialog dialog = builder.create();
            dialog.show();
        }

        /**
         * Remove an item from the list
         *
         * @param swipedPosition The Position in the RecycleView at the time of the call
         */
        public void remove(int swipedPosition) {
            SenseReport item = mLocalReports.get(swipedPosition);
            if (mLocalReports.contains(item)) {
                mLocalReports.remove(item);
                notifyDataSetChanged();

                AppJobberApp.get().deleteReport(item, true);
            }

            // If this was the last offer, show the an empty list info.
            if (mLocalReports.isEmpty() && isVisible() && isAdded()) {
                showEmptyView();
            }
        }

    }

    /**
     * AsyncTask for getting the responses from the server. Slides in the
     * new data at the bottom
     */
    protected class GetResponsesTask extends
            AsyncTask<GetResponsesRequest, Void, GetResponsesResponse> {

        public GetResponsesTask() {
            super();
        }

        /**
         * Set the spinner-animation
         */
        protected void onPreExecute() {
            isLoading = true;
            startRefreshAnimation();
            super.onPreExecute();
        }

        /**
         * Unset the spinner-animation.
         * Result could be nothing, or requests failed, or there are new entries
         *
         * @params result The decoded response from the server
         */
        protected void onPostExecute(GetResponsesResponse result) {

            // Getting there already? The Task is long running and the user might already be on the next screen
            if (!isAdded() || getActivity() == null) {
                return;
            }

            if (result != null) {
                if (result.getStatus() == 200) {
                    // remove old data if on page 1
                    if (mPage == 1) {
                        mResponses.clear();
                    }
                    mResponses.addAll(result.responsesOrdered);

                    // tell the adapter to reload
                    if(result.responsesOrdered.size() == 0 && (mAdapter == null || mAdapter.getItemCount() == 0)) {
                        showEmptyView();
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mEmptyView.setVisibility(View.GONE);
                    }
                    mAdapter.notifyDataSetChanged();
                } else if(result.getStatus() == 403) {
                    // Login expired
                    Toast.makeText(getActivity(), R.string.login_expired, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), "ERROR" + result.getStatus(),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                if (isAdded()) {
                    Toast.makeText(getActivity(), R.string.network_error,
                            Toast.LENGTH_LONG).show();
                }
            }
            isLoading = false;
            stopRefreshAnimation();
        }

        /**
         * Execute the task to talk with the server and collect the result
         *
         * @params request The request to get list of accepted jobs
         */
        protected GetResponsesResponse doInBackground(
                GetResponsesRequest... params) {

            try {
                if(getActivity() != null) {
                    AppJobberApi api = AppJobberApi.get(getActivity());
                    return (GetResponsesResponse) api.execute(params[0]);
                }
            } catch (ApiException e) {
                // errors are reported as a missing result
            }
            return null;
        }
    }

    /**
     * Whether items in this list may be swiped away to delete them
     */
    protected abstract boolean isSwipeAllowed();

    /**
     * Setup the view holder
     *
     * @params task The offer to be used to format the view holder
     */
    protected abstract void configureView(SenseReport task, SenseTaskLong details, final ViewHolder holder, int position);

    /**
     * Setup the view holder
     *
     * @params task The offer to be used to format the view holder
     */
    protected abstract void configureView(ResponseShort task, SenseTaskLong details, final ViewHolder holder, int position);

    /**
     * In most cases the empty view has some text to tell the
     * the user that our list is empty. As this text could vary depending on our tab, we let a
     * subclass decide about that. Will be used "on fragment creation"
     *
     * @return text to be shown
     */
    protected abstract String getEmptyText();

    /**
     * Depending on the position within the Viewpager we have show different things
     *
     * @return the state constant (STATE_RUNNING, STATE_WAITING or STATE_COMPLETED) of this page
     */
    protected abstract int getState();

    /**
     * Reloads all the reports (remote and local)
     */
    protected abstract void reloadReports();

    protected abstract void loadNewItems();

    protected abstract void onItemClicked(int index);

}
