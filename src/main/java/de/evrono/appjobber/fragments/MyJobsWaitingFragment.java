/*
 * Lists submitted responses still awaiting a decision, fetched from the server page by page with
 * the "created" sort key, and reloads them whenever the "de.evrono.partsense.update" broadcast
 * arrives while the fragment is resumed. Each row shows the title, the reward and a gray status
 * that reads either under reserve or in check. Tapping a row opens NachbearbeitungActivity with
 * that response's id.
 */
package de.evrono.appjobber.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.evrono.appjobber.NachbearbeitungActivity;
import de.evrono.appjobber.R;
import de.evrono.appjobber.api.GetResponsesRequest;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ResponseShort;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

import java.util.Locale;

public class MyJobsWaitingFragment extends MyJobsAbstractFragment {

    @Override
    protected int getState() {
        return STATE_WAITING;
    }

    @Override
    protected void loadNewItems() {
        // The page is advanced before requesting, so each call fetches the page after the one
        // loaded last, starting from page 1 set by reloadReports.
        mPage++;
        new GetResponsesTask().execute(new GetResponsesRequest(mPage, 20, "created"));
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.myjobs_waiting_empty);
    }

    @Override
    protected boolean isSwipeAllowed() {
        return false;
    }

    @Override
    protected void reloadReports() {
        // Skipped while the inherited isLoading flag is set, so a broadcast arriving mid-fetch
        // neither clears the list under a running load nor starts a second page-1 request.
        if (!isLoading) {
            mResponses.clear();
            mAdapter.notifyDataSetChanged();
            mPage = 1;
            new GetResponsesTask().execute(new GetResponsesRequest(mPage, 20, "created"));
        }
    }

    @Override
    protected void configureView(ResponseShort rs, SenseTaskLong stl, ViewHolder holder, int position) {
        holder.progressHolder.setVisibility(View.GONE);
        holder.title.setText(rs.description);
        holder.reward.setText(String.format(Locale.getDefault(), "%.2f %s", rs.reward, rs.getCurrency()));
        Utils.configureRewardTextView(holder.reward, rs, true);
        holder.distinctName.setVisibility(View.GONE);
        holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.lightGray, null));
        // Only UNDERRESERVE gets its own label; every other state shows the in-check text.
        if (rs.state == SenseReport.STATE.UNDERRESERVE) {
            holder.state.setText(R.string.result_under_reserve);
        } else {
            holder.state.setText(R.string.result_in_check);
        }
    }

    @Override
    protected void configureView(SenseReport report, SenseTaskLong stl, ViewHolder holder, int position) {
        // do nothing
    }

    @Override
    protected void onItemClicked(int position) {
        ResponseShort rs = mResponses.get(position);
        Intent intent = new Intent(getActivity(), NachbearbeitungActivity.class);
        intent.putExtra("id", rs.id);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is created once, registered on the application context at each resume and
        // unregistered in onPause; from API 33 it is registered as not exported.
        if (mBroadcastReceiver == null)
            mBroadcastReceiver = new LRReceiver();
        IntentFilter intentFilter = new IntentFilter("de.evrono.partsense.update");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().getApplicationContext().registerReceiver(mBroadcastReceiver, intentFilter);
        }

    }

    @Override
    public void onPause() {
        // Must unregister on the same application context used for registration in onResume.
        getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    private LRReceiver mBroadcastReceiver;

    private class LRReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadReports();
        }
    }
}
