/*
 * Lists completed job responses fetched from the server page by page through GetResponsesTask with
 * the "created_inverted" sort key, and paints each row with a state label and color. Swiping is
 * off, and a tap opens NachbearbeitungActivity for the tapped response's id. The inherited mPage
 * counter links loadNewItems and reloadReports: a reload resets it to 1, and each further load
 * advances it by one before requesting.
 */
package de.evrono.appjobber.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import de.evrono.appjobber.NachbearbeitungActivity;
import de.evrono.appjobber.R;
import de.evrono.appjobber.api.GetResponsesRequest;
import de.evrono.appjobber.helper.Utils;
import de.evrono.appjobber.model.ResponseShort;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;

public class MyJobsFinishedFragment extends MyJobsAbstractFragment {
    @Override
    protected int getState() {
        return STATE_COMPLETED;
    }

    @Override
    protected void loadNewItems() {
        // The page is incremented before the request, so after a reload at page 1 the next call
        // asks for page 2.
        mPage++;
        new GetResponsesTask().execute(new GetResponsesRequest(mPage, 20, "created_inverted"));
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.myjobs_finished_empty);
    }

    @Override
    protected boolean isSwipeAllowed() {
        return false;
    }

    @Override
    protected void reloadReports() {
        // The list is emptied and the adapter notified before the fetch starts, so no stale rows
        // stay visible while page 1 loads again.
        mResponses.clear();
        mAdapter.notifyDataSetChanged();
        mPage = 1;
        new GetResponsesTask().execute(new GetResponsesRequest(mPage, 20, "created_inverted"));
    }

    @Override
    protected void configureView(ResponseShort rs, SenseTaskLong stl, ViewHolder holder, int position) {
        holder.progressHolder.setVisibility(View.GONE);
        holder.title.setText(rs.description);
        Utils.configureRewardTextView(holder.reward, rs, true);
        holder.distinctName.setVisibility(View.GONE);
        // VERIFIED and VERIFIEDDISPUTE share the accepted label; DENIED uses plain red, while
        // DENIEDDISPUTE and DISPUTE take their colors from resources.
        switch (rs.state) {
            case VERIFIED:
            case VERIFIEDDISPUTE:
                holder.state.setText(R.string.result_accepted);
                holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.jobAccepted, null));
                break;
            case DENIED:
                holder.state.setText(R.string.result_denied);
                holder.state.setTextColor(Color.RED);
                break;
            case DENIEDDISPUTE:
                holder.state.setText(R.string.result_denied_dispute);
                holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.jobRejected, null));
                break;
            case DISPUTE:
                holder.state.setTextColor(ResourcesCompat.getColor(getResources(), R.color.jobDisputed, null));
                holder.state.setText(R.string.result_dispute);
                break;
            // Any other state clears the text, so a reused holder does not keep the label of an
            // earlier row.
            default:
                holder.state.setText("");
                break;
        }
    }

    @Override
    protected void configureView(SenseReport report, SenseTaskLong stl, ViewHolder holder, int position) {
        // do nothing
    }

    @Override
    protected void onItemClicked(int position) {
        // Only the response id is handed to NachbearbeitungActivity, as the "id" extra.
        ResponseShort rs = mResponses.get(position);
        Intent intent = new Intent(getActivity(), NachbearbeitungActivity.class);
        intent.putExtra("id", rs.id);
        startActivity(intent);
    }
}
