/*
 * Shows the jobs the user is working on, read from the local database rather than the server, and
 * tracks uploads through a bound UploadBoundService. onResume binds the service and registers
 * LRReceiver for the "de.evrono.partsense.update" broadcast. Both the service connection and each
 * broadcast trigger reloadReports, which refills mLocalReports from AppjobberDbAdapter and sorts
 * it. onPause undoes both registrations and clears mUploadService and mBoundToService, so row
 * binding falls back to requesting a new bind. Rows in the UPLOADING state show a progress bar and
 * a pause/resume button driven by the service queue, with a short cooldown after pausing.
 */
package de.evrono.appjobber.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.evrono.appjobber.R;
import de.evrono.appjobber.Show;
import de.evrono.appjobber.UploadBoundService;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ResponseShort;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyJobsRunningFragment extends MyJobsAbstractFragment {

    /**
     * Handler that ends the two-second pause cooldown by posting a delayed task.
     */
    private Handler mHandler = new Handler();
    /**
     * Reservation ids whose pause button is disabled; an id is added on pause and removed 2000 ms
     * later.
     */
    private ArrayList<Long> mReportsInCooldown = new ArrayList<>();
    private UploadBoundService mUploadService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onPause; configureView only
     * touches mUploadService while this is true.
     */
    public boolean mBoundToService = false;
    private LRReceiver mBroadcastReceiver;
    @Override
    protected int getState() {
        return STATE_RUNNING;
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.myjobs_running_empty);
    }

    @Override
    protected boolean isSwipeAllowed() {
        return true;
    }

    @Override
    protected void loadNewItems() {
    }

    @Override
    protected void reloadReports() {
        startRefreshAnimation();
        // The database adapter is opened before every fetch.
        AppjobberDbAdapter.get(getActivity()).open();
        mLocalReports.clear();
        mLocalReports.addAll(AppjobberDbAdapter.get(getActivity()).fetchAllReports());
        // Sorts by the STATE enum's declaration order, then by ascending task id within one state;
        // e.g. two reports in the same state with task ids 7 and 3 list 3 first.
        mLocalReports.sort((a, b) -> {
            int s = a.getState().compareTo(b.getState());
            if (s == 0) {
                return Long.compare(a.getTaskId(), b.getTaskId());
            }
            return s;
        });
        mAdapter.notifyDataSetChanged();
        // Both the list and the empty view are toggled here for each outcome.
        if (mLocalReports.isEmpty()) {
            showEmptyView();
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onItemClicked(int position) {
        // Rows being uploaded ignore taps; their progress row carries its own start/stop button
        // instead.
        if (mLocalReports.get(position).getState() == SenseReport.STATE.UPLOADING) {
            return; // do not allow clicking on uploads
        }

        // Passes the reservation id, task id and task location of the tapped report to Show.
        Intent showTaskIntent = new Intent(getActivity(), Show.class);
        showTaskIntent.putExtra("de.evrono.show.reservationID", mLocalReports.get(position).getReservationId());
        showTaskIntent.putExtra("de.evrono.show.jobID", mLocalReports.get(position).getTaskId());
        showTaskIntent.putExtra("de.evrono.joblits.location", mLocalReports.get(position).getTaskLocation());
        startActivity(showTaskIntent);
    }

    /**
     * Connecting takes the service from the binder and reloads, so uploading rows are redrawn with
     * real progress; disconnecting clears both fields so configureView will request a bind again.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUploadService = null;
            mBoundToService = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UploadBoundService.UploadServiceBinder binder = (UploadBoundService.UploadServiceBinder) service;
            mUploadService = binder.getService();
            mBoundToService = true;
            reloadReports();
        }
    };
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Paired with the unbind in onPause, so every resume starts a fresh binding.
        activity.bindService(new Intent(activity, UploadBoundService.class), mServiceConnection, Context.BIND_AUTO_CREATE);

        // The receiver is created once and reused across resume cycles; it is registered on the
        // application context, so onPause must unregister it on that same context.
        if (mBroadcastReceiver == null)
            mBroadcastReceiver = new LRReceiver();
        IntentFilter intentFilter = new IntentFilter("de.evrono.partsense.update");
        // From API 33 (TIRAMISU) a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }

    @Override
    public void onPause() {
        // Unregisters the receiver, unbinds, then resets the cached service state so no row uses a
        // service that is no longer bound.
        getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        getActivity().unbindService(mServiceConnection);
        mUploadService = null;
        mBoundToService = false;
        super.onPause();
    }

    @Override
    protected void configureView(ResponseShort report, SenseTaskLong stl, ViewHolder holder, int position) {
        // do nothing
    }

    @Override
    protected void configureView(SenseReport report, SenseTaskLong stl, ViewHolder holder, int position) {

        // Rows are filled only when task details are present; with stl null the holder is left as
        // it was.
        if (stl != null) {
            // Every view is reset to visible and the undo listener cleared, because a recycled
            // holder may still carry hidden views or a listener from another row.
            holder.progressHolder.setVisibility(View.GONE);
            holder.undo.setVisibility(View.GONE);
            holder.undo.setOnClickListener(null);
            holder.itemView.setBackgroundResource(R.drawable.custom_clickable);
            holder.title.setVisibility(View.VISIBLE);
            holder.state.setVisibility(View.VISIBLE);
            holder.jobId.setVisibility(View.VISIBLE);
            holder.distinctName.setVisibility(View.VISIBLE);
            holder.reward.setVisibility(View.VISIBLE);
            holder.icon.setVisibility(View.VISIBLE);
            holder.title.setText(stl.getTitle());
            Utils.configureRewardTextView(holder.reward, stl, true);
            String distinctName = null;
            // With no distinct name, the first address line of a reverse-geocoding lookup for the
            // task location is used; an I/O error, empty result or null value is caught and leaves
            // the name null, which hides the field.
            if (stl.getDistinctName() == null || stl.getDistinctName().isEmpty()) {
                if (Geocoder.isPresent()) {
                    Coordinates taskLoc = report.getTaskLocation();
                    try {
                        List<Address> addressList = new Geocoder(getActivity()).getFromLocation(taskLoc.latitude, taskLoc.longitude, 1);
                        Address addr = addressList.get(0);
                        distinctName = addr.getAddressLine(0);
                    } catch (IOException | NullPointerException | IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                distinctName = stl.getDistinctName();
            }
            holder.jobId.setText(getString(R.string.job_number_title, "" + stl.getId()));
            if (distinctName != null) {
                holder.distinctName.setText(distinctName);
            } else {
                holder.distinctName.setVisibility(View.GONE);
            }
            // getExpiry is read as milliseconds since the epoch.
            Date expiryDate = new Date(report.getExpiry());
            holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.jobRunning, null));
            if (report.getState() == SenseReport.STATE.INPROGRESS) {

                // A future expiry less than 82,800,000 ms (23 hours) away shows a time, e.g. 10
                // hours ahead prints HH:mm, while 30 hours ahead prints the day as dd.MM.; a past
                // non-zero expiry shows the expired text in light gray; an expiry of 0 reaches the
                // last branch, which reads the reservation id as a millisecond timestamp for the
                // start date and time.
                if (expiryDate.after(new Date())) {
                    if (expiryDate.getTime() - new Date().getTime() < 82800000) {
                        holder.state.setText(getContext().getString(R.string.reserved_until, new SimpleDateFormat("HH:mm", Locale.GERMANY).format(expiryDate)));
                    } else {
                        holder.state.setText(getContext().getString(R.string.reserved_until_day, new SimpleDateFormat("dd.MM.", Locale.GERMANY).format(expiryDate)));
                    }
                } else if (report.getExpiry() != 0) {
                    holder.state.setText(getContext().getString(R.string.reservation_expired));
                    holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.lightGray, null));
                } else {
                    holder.state.setText(String.format(getContext().getString(R.string.job_started_at), new SimpleDateFormat("dd:MM", Locale.GERMANY).format(new Date(report.getReservationId())),new SimpleDateFormat("HH:mm", Locale.GERMANY).format(new Date(report.getReservationId()))));
                }
            }
            // These checks are separate ifs, but each compares against one state, so at most one
            // of them sets the text.
            if (report.getState() == SenseReport.STATE.FINISHED) {
                holder.state.setText(R.string.finished);
            }
            if (report.getState() == SenseReport.STATE.UPLOADING) {
                holder.state.setText(R.string.uploading);
                // Without a bound service the progress row is hidden and a bind is requested;
                // onServiceConnected then reloads, which redraws this row with its progress.
                if (!mBoundToService) {
                    holder.progressHolder.setVisibility(View.GONE);
                    Intent intent = new Intent(getActivity(), UploadBoundService.class);
                    getActivity().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // inQueue is read once per bind and captured by the click listener, so a click
                    // acts on the state shown, then notifyItemChanged rebinds the row to show the
                    // new state.
                    boolean inQueue = mUploadService.isInQueue(report.getReservationId());
                    int progress = mUploadService.getProgress(report.getReservationId());
                    holder.progressHolder.setVisibility(View.VISIBLE);
                    holder.progressbar.setProgress(progress);
                    int iconResId = inQueue ? R.drawable.ic_pause : R.drawable.ic_play;
                    holder.startStopButton.setImageResource(iconResId);
                    // The button stays disabled while the reservation id is in the cooldown list.
                    holder.startStopButton.setEnabled(!mReportsInCooldown.contains(report.getReservationId()));
                    holder.startStopButton.setOnClickListener(view -> {
                        // Pausing removes the upload from the queue and disables the button for
                        // 2000 ms; the delayed task drops the id and refreshes the row. Resuming
                        // only re-queues it, with no cooldown.
                        if (inQueue) {
                            mUploadService.removeFromQueue(report.getReservationId());
                            holder.startStopButton.setEnabled(false);
                            mReportsInCooldown.add(report.getReservationId());
                            mHandler.postDelayed(() -> {
                                mReportsInCooldown.remove(report.getReservationId());
                                mAdapter.notifyItemChanged(position);
                            }, 2000);
                        } else {
                            mUploadService.addToQueue(report.getReservationId());
                        }
                        mAdapter.notifyItemChanged(position);
                    });
                }
            }
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Only calls super; no menu items are changed here.
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads from the database on each update broadcast received while registered, that is
     * between onResume and onPause.
     */
    private class LRReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadReports();
        }
    }
}
