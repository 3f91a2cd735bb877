/*
 * Shows and edits the weekly opening hours of one "openinghours" subtask inside a task's report.
 * onCreate takes the reservation id, task and selected subtask id from saved state or intent
 * extras. It loads the report from the application, and parseSubReports fills the subtasks from it
 * and picks the matching HoursSubTask. A seven-row list shows each weekday's hours, and edits come
 * back from EditHoursSubTaskActivity through onActivityResult into the same mSubTask. Leaving the
 * screen, by back or up, runs writeReport, which rebuilds the report's subreports and stores them
 * through the application.
 */
package de.evrono.appjobber.subtask.hours;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.model.Hours;
import de.evrono.appjobber.model.HoursSubTask;
import de.evrono.appjobber.model.SenseReport;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HoursSubTaskActivity extends AppCompatActivity {

	/**
	 * Maps list position 0..6, starting on Monday, to Calendar day constants so it can index
	 * DateFormatSymbols.getWeekdays(); position 6 gives Calendar.SUNDAY, which is 1, so
	 * getWeekdays()[1].
	 */
	public static final int[] DAYINDEX = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	private int mSelectedID;
	private long mReservationId;
	private SenseReport mReport;
	private SenseTaskLong mTask;
	private HoursSubTask mSubTask;
	private DayListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hours_activity);

		// Saved state wins over the intent so a recreated activity reads the same keys that
		// onSaveInstanceState wrote; the report itself is not kept in that state and is always
		// re-read by reservation id.
		Bundle extras = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		if (extras != null) {
			mReservationId = extras.getLong("de.evrono.show.reservationID");
			mTask = (SenseTaskLong) extras.getSerializable("task");
			mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
			mSelectedID = extras.getInt("id");
		}

		// Must run before mSubTask is used below; mSubTask is only set when a subtask of type
		// "openinghours" with mSelectedID is found.
		parseSubReports();

		setSupportActionBar(findViewById(R.id.toolbar));
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		TextView textView = findViewById(R.id.text);

		if (mSubTask.getText() != null && !mSubTask.getText().isEmpty()) {
				textView.setText(Html.fromHtml(mSubTask.getText()));
		} else {
			textView.setText(R.string.bhours_subtask_standard_text);
		}

		findViewById(R.id.edit_button).setOnClickListener(v -> {
			Intent intent = new Intent(HoursSubTaskActivity.this, EditHoursSubTaskActivity.class);
			intent.putExtra("task", mSubTask);
			// The button and the row click both use request code 1, which onActivityResult checks;
			// only the row click adds "day", set to its position 0..6.
			startActivityForResult(intent, 1);
		});

		ListView listView = findViewById(R.id.listView);
		listView.setAdapter(mAdapter = new DayListAdapter(mSubTask));
		listView.setOnItemClickListener((parent, v, position, id) -> {
			Intent intent = new Intent(HoursSubTaskActivity.this, EditHoursSubTaskActivity.class);
			intent.putExtra("task", mSubTask);
			intent.putExtra("day", position);
			startActivityForResult(intent, 1);
		});

	}

	/**
	 * Marks the subtask updated, then builds the subreports in the task's subtask order, using the
	 * edited mSubTask in place of the entry with the same id. A subtask whose subreport throws
	 * JSONException is dropped from the list. Nothing is stored unless report, task and subtask
	 * list exist and the report state is not NOTSTARTED.
	 */
	private void writeReport() {
		if (mSubTask == null) {
			parseSubReports();
		}
		mSubTask.setUpdated();
		if (mReport != null && mTask != null && (mTask.getSubtasks(mReport.getDbMode()) != null) && mReport.getState() != SenseReport.STATE.NOTSTARTED) {
			List<JSONObject> subreports = new LinkedList<>();
			for (SubTask subTask : mTask.getSubtasks(mReport.getDbMode())) {
				try {
					if (subTask.getId() == mSubTask.getId()) {
						subreports.add(mSubTask.getSubReport());
					} else {
						subreports.add(subTask.getSubReport());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mReport.setSubreports(subreports);
			((AppJobberApp) getApplication()).writeReport(mReport, mTask.getId());
		}
	}

	/**
	 * Every stored subreport is passed to every subtask, so 3 subreports and 4 subtasks give 12
	 * parseSubReport calls, and matching is left to parseSubReport. mSubTask is picked from the
	 * subtasks afterwards, so an empty subreport list still sets it.
	 */
	private void parseSubReports() {
		if (mTask != null) {
			if (mReport == null) {
				mReport = ((AppJobberApp) getApplication()).readReport(mReservationId);
			}
			List<SubTask> subTasks = mTask.getSubtasks(mReport.getDbMode());
			for (JSONObject subReport : mReport.getSubreports()) {
				for (SubTask subTask : subTasks) {
					try {
						subTask.parseSubReport(subReport);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			for (SubTask subTask : subTasks) {
				if ("openinghours".equals(subTask.getType())) {
					if (mSelectedID == subTask.getId()) {
						mSubTask = (HoursSubTask) subTask;
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The recreated activity re-reads the report, so the edits are stored first.
		writeReport();
		outState.putInt("id", mSelectedID);
		outState.putLong("de.evrono.show.reservationID", mReservationId);
		outState.putSerializable("task", mTask);

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == 1 && resultCode == RESULT_OK) {
			if(data != null) {
				// Entries with a null or empty from or to are dropped; given [08:00-12:00,
				// ""-18:00], only the first entry is kept. The filtered hours and special apply to
				// the selected days, and the result is ignored if days or hours is missing.
				boolean[] days = data.getBooleanArrayExtra("days");
				String special = data.getStringExtra("special");
				@SuppressWarnings("unchecked") ArrayList<Hours.FromToTime> hours = (ArrayList<Hours.FromToTime>) data.getSerializableExtra("hours");
				if(days != null && hours != null) {
					ArrayList<Hours.FromToTime> editedList = new ArrayList<>();
					for(Hours.FromToTime hour : hours) {
						if(hour.from != null && !hour.from.isEmpty() && hour.to != null && !hour.to.isEmpty()) {
							editedList.add(hour);
						}
					}
					mSubTask.updateHours(new Hours(editedList, special), days);
					// The adapter reads hours live from this same mSubTask, so a refresh is enough
					// to show the change.
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//noinspection SimplifiableIfStatement
		int id = item.getItemId();

		// Routes up through onBackPressed so the report is written on this path too.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// finish is called directly instead of super.onBackPressed, after the result is set and
		// the report written.
		setResult(RESULT_OK);
		writeReport();
		finish();
	}

	/**
	 * Always seven rows, Monday first; it holds the activity's HoursSubTask and reads each day's
	 * hours from it on every bind.
	 */
	private static class DayListAdapter extends BaseAdapter {

		private final HoursSubTask mSubTask;

		public DayListAdapter(HoursSubTask subTask) {
			this.mSubTask = subTask;
		}

		@Override
		public Hours getItem(int position) {
			return mSubTask.getHoursForDay(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (null == view) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_subtask_day_item, parent, false);
			}
			Hours item = mSubTask.getHoursForDay(position);
			TextView dayView = view.findViewById(R.id.dayView);
			TextView valueView = view.findViewById(R.id.valueView);

			dayView.setText(new DateFormatSymbols(parent.getContext().getResources().getConfiguration().locale).getWeekdays()[DAYINDEX[position]]);
			StringBuilder text = new StringBuilder();
			// Three cases: no hours gives the not_set text, a special gives its label, and
			// otherwise each range goes on its own line.
			if (item.isEmpty()) {
				text.append(parent.getContext().getString(R.string.not_set));
			} else if (item.getSpecial() != null) {
				text.append(mSubTask.getTextForSpecial(item.getSpecial()));
			} else {
				for (Hours.FromToTime time : item.getHours()) {
					text.append(time.from).append(" - ").append(time.to).append("\n");
				}
				// Removes the last newline unconditionally, so it needs at least one range from
				// the loop; "08:00 - 12:00\n14:00 - 18:00\n" becomes two lines with no trailing
				// break.
				text.deleteCharAt(text.length() - 1);
			}

			valueView.setText(text.toString());

			return view;
		}

		@Override
		public int getCount() {
			return 7;
		}
	}
}
