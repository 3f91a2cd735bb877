/*
 * Shows and edits the list of GPS answer locations for one GPS-recording subtask of a task report.
 * On creation it restores the reservation id, task and selected subtask id from the saved state or
 * the intent extras, re-reads the report from the application and parses its stored subreports
 * into the task's subtasks to find the one being edited. Adding or editing a location opens the
 * map screen for a result, and that result adds or replaces an entry in the subtask's list. After
 * each change the report is written back and the list refreshed. Back or home writes the report
 * once more and finishes with RESULT_OK.
 */
package de.evrono.appjobber.subtask.gps.recording;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.MapWithImageActivity;
import de.evrono.appjobber.R;
import de.evrono.appjobber.model.GpsRecordingSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsRecordingSubTaskActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Shared by the add button and the per-row edit icon, so onActivityResult tells add from edit
     * only by the returned list position.
     */
    private static final int REQUEST_ANSWER_WITH_CORDINATES = 45;

    private SenseTaskLong mTask;
    private GpsRecordingSubTask mGpsRecordingSubTask;
    private GpsRecordingListAdapter adapter;
    private SenseReport mReport;
    private long mReservationId;
    /**
     * Id of the subtask to edit, matched against subtask ids in parseSubReports and saved under
     * "id" so a recreated activity finds the same subtask.
     */
    private int mSelectedID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps_recording_subtask_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On first launch the intent extras stand in for the saved state; onSaveInstanceState
        // writes the same keys, so one read path covers both cases.
        if (savedInstanceState == null) {
            savedInstanceState = getIntent().getExtras();
        }

        if (savedInstanceState != null) {
            mReservationId = savedInstanceState.getLong("de.evrono.show.reservationID");
            mTask = (SenseTaskLong) savedInstanceState.getSerializable("task");
            // The report itself is never put in the bundle; it is always re-read by reservation
            // id, so a recreated activity sees whatever writeReport last stored.
            mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
            mSelectedID = savedInstanceState.getInt("id");
        }

        // A new instance always has this field null, so parsing always runs here; the lines below
        // depend on it finding a matching subtask.
        if (mGpsRecordingSubTask == null) {
            parseSubReports();
        }

        TextView descriptionTextView = findViewById(R.id.description_text);
        descriptionTextView.setText(mGpsRecordingSubTask.getDescriptionText());

        Button addMoreHouses = findViewById(R.id.add_house_number_button);
        addMoreHouses.setOnClickListener(this);

        String addButtonText = mGpsRecordingSubTask.getAddButtonText();
        if (addButtonText != null) {
            addMoreHouses.setText(addButtonText);
        }


        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The adapter gets the subtask's own list object, and later setAnswerLocations passes the
        // same reference, so adds and edits made to that list are what the rows show.
        adapter = new GpsRecordingListAdapter(mGpsRecordingSubTask.getAnswerLocations());
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.add_house_number_button) {
            // Once the subtask reports its limit, only a dialog is shown and the map screen is not
            // opened.
            if (mGpsRecordingSubTask.isMaximumLimitReached()) {
                showMaxResponseDialog();
            } else {
                Intent mapIntent = new Intent(GpsRecordingSubTaskActivity.this, MapWithImageActivity.class);
                mapIntent.putExtra("gps.question", mGpsRecordingSubTask.getQuestionText());
                // No list position is sent, so the result comes back without one and
                // onActivityResult reads the default -1 as a new entry.
                mapIntent.putExtra("AdjustPosition.marker.cordinates", mGpsRecordingSubTask.getAnswerLocations());
                startActivityForResult(mapIntent, REQUEST_ANSWER_WITH_CORDINATES);
            }
        }
    }


    public void showMaxResponseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.gps_max_reached);
        builder.setPositiveButton(
                android.R.string.ok,
                null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The result is set and the report written before finish, so the caller always gets
        // RESULT_OK with the data already stored, whether or not anything changed.
        setResult(RESULT_OK);

        writeReport();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == REQUEST_ANSWER_WITH_CORDINATES && data != null && data.getExtras() != null) {
            GpsRecordingSubTask.AnswerLocation answer = data.getExtras().getParcelable("gps.answer");

            // -1 means a new location; the edit icon sends the adapter position of the row it
            // belongs to.
            int listPosition = data.getExtras().getInt("answer.list.position", -1);

            if (listPosition == -1 && answer != null) {
                // The new id is one more than the current count, e.g. with 2 locations stored the
                // new one gets id 3.
                answer.id = mGpsRecordingSubTask.getAnswerLocations().size() + 1;
                mGpsRecordingSubTask.getAnswerLocations().add(answer);
            } else {
                mGpsRecordingSubTask.getAnswerLocations().set(listPosition, answer);
            }
            // Writing after every accepted result keeps the report current even if the screen is
            // left without the back button.
            writeReport();
            adapter.setAnswerLocations(mGpsRecordingSubTask.getAnswerLocations());
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the report's subreport list in task order, using this activity's subtask instance
     * for the matching id and each other subtask's own subreport. Nothing is written when report
     * or task is missing, the task has no subtasks, or the report is still NOTSTARTED. A subtask
     * whose subreport throws JSONException is left out of the list.
     */
    private void writeReport() {

        if (mGpsRecordingSubTask == null) {
            parseSubReports();
        }
        // Marked as updated before the state check, so this happens even when nothing is written.
        mGpsRecordingSubTask.setUpdated();

        if (mReport != null && mTask != null && mTask.getSubtasks(mReport.getDbMode()) != null && mReport.getState() != SenseReport.STATE.NOTSTARTED) {
            List<JSONObject> allSubReports = new LinkedList<>();
            for (SubTask sub : mTask.getSubtasks(mReport.getDbMode())) {
                try {
                   if (sub.getId() ==  mGpsRecordingSubTask.getId()) {
                       allSubReports.add(mGpsRecordingSubTask.getSubReport());
                   } else {
                       allSubReports.add(sub.getSubReport());
                   }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            mReport.setSubreports(allSubReports);
            ((AppJobberApp) getApplication()).writeReport(mReport, mTask.getId());
        }
    }

    /**
     * Offers every stored subreport JSON to every subtask's parseSubReport, so n subreports and m
     * subtasks make n×m calls. The subtask kept for editing is the one of type "gpsrecordings"
     * whose id equals mSelectedID; with several matches the last one wins. Does nothing while
     * mTask is null.
     */
    private void parseSubReports() {
        if (mTask != null) {
            if (mReport == null) {
                // Covers calls made before onCreate has read the report.
                mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
            }
            List<SubTask> subTasks = mTask.getSubtasks(mReport.getDbMode());
            for (JSONObject json : mReport.getSubreports()) {
                for (SubTask subTask : subTasks) {
                    try {
                        subTask.parseSubReport(json);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // picked outside the loop above, so a report without stored subreports still has it
            for (SubTask subTask : subTasks) {
                if ("gpsrecordings".equals(subTask.getType()) && mSelectedID == subTask.getId()) {
                    mGpsRecordingSubTask = (GpsRecordingSubTask) subTask;
                }
            }


        }


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the ids and the task are saved; the report is re-read from the application on
        // restore.
        outState.putInt("id", mSelectedID);
        outState.putLong("de.evrono.show.reservationID", mReservationId);

        outState.putSerializable("task", mTask);

        super.onSaveInstanceState(outState);
    }


    /**
     * Shows each answer location's text, and its edit icon opens the map screen with that location
     * and its list position.
     */
    private class GpsRecordingListAdapter extends RecyclerView.Adapter<ViewHolder> {

        ArrayList<GpsRecordingSubTask.AnswerLocation> answerLocations;

        /**
         * Only swaps the reference; the caller must still call notifyDataSetChanged.
         */
        void setAnswerLocations(ArrayList<GpsRecordingSubTask.AnswerLocation> answerLocations) {
            this.answerLocations = answerLocations;
        }

        GpsRecordingListAdapter(ArrayList<GpsRecordingSubTask.AnswerLocation> answerLocations) {
            this.answerLocations = answerLocations;

        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gps_record_list_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            final GpsRecordingSubTask.AnswerLocation answerLocation = answerLocations.get(position);
            holder.title.setText(answerLocation.answer);

            holder.editImageView.setOnClickListener(v -> {
                Intent mapIntent = new Intent(GpsRecordingSubTaskActivity.this, MapWithImageActivity.class);
                mapIntent.putExtra("gps.answer", (Parcelable) answerLocation);
                mapIntent.putExtra("gps.question", mGpsRecordingSubTask.getQuestionText());
                // The position is read when the icon is clicked, not when the row was bound, and
                // onActivityResult uses it as the index to replace.
                mapIntent.putExtra("answer.list.position", holder.getAdapterPosition());
                mapIntent.putParcelableArrayListExtra("AdjustPosition.marker.cordinates", answerLocations);

                startActivityForResult(mapIntent, REQUEST_ANSWER_WITH_CORDINATES);
            });
        }

        @Override
        public int getItemCount() {
            return answerLocations.size();
        }
    }

    /**
     * Holds the answer text view and the edit icon of one list row.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        ImageView editImageView;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.answer_text);
            editImageView = v.findViewById(R.id.edit_icon_image);
        }

    }



}
