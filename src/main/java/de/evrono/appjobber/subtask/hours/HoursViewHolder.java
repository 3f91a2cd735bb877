/*
 * A RecyclerView holder whose content depends on the view type fixed at construction. The types
 * are a weekday toggle row, a save and cancel bar, a special option switch, one open and close
 * time row, or an add button. Only the views for its own type are looked up, so the others stay
 * null, and setSpecial and setDaySelection do nothing on other types. The day row keeps selected
 * weekdays in a seven-element array, Monday first, and toggles an entry when its button is
 * clicked.
 */
package de.evrono.appjobber.subtask.hours;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.evrono.appjobber.R;
import de.evrono.appjobber.model.QuestionSubTask;

import java.text.DateFormatSymbols;
import java.util.Arrays;

public class HoursViewHolder extends RecyclerView.ViewHolder {
	public static final int DAYBUTTON_VIEWTYPE = 1;
	public static final int SAVEBAR_VIEWTYPE = 2;
	public static final int HOURS_VIEWTYPE = 3;
	public final static int SPECIAL_VIEWTYPE = 4;
	public final static int ADD_HOURS_VIEWTYPE = 5;

	public SwitchCompat switchView;
	private TextView specialTextView;
	private QuestionSubTask.Option special;
	/**
	 * Indexed 0..6 in the same Monday-first order as HoursSubTaskActivity.DAYINDEX.
	 */
	private boolean[] mSelectedDays = new boolean[7];
	private final Button[] mDayButtons = new Button[7];
	private final int mType;
	public Button saveButton;
	public Button cancelButton;
	public Button addButton;
	public TextInputEditText openEditText;
	public TextInputEditText closeEditText;
	public ImageButton clearButton;
	public TextInputLayout closeLayout;
	public TextInputLayout openLayout;



	public HoursViewHolder(View itemView, int type) {
		super(itemView);
		mType = type;
		if (type == DAYBUTTON_VIEWTYPE) {
			DateFormatSymbols dfs = new DateFormatSymbols(itemView.getContext().getResources().getConfiguration().locale);

			// Every day starts selected until setDaySelection supplies another array.
			Arrays.fill(mSelectedDays, true);

			mDayButtons[0] = itemView.findViewById(R.id.dayButton1);
			mDayButtons[1] = itemView.findViewById(R.id.dayButton2);
			mDayButtons[2] = itemView.findViewById(R.id.dayButton3);
			mDayButtons[3] = itemView.findViewById(R.id.dayButton4);
			mDayButtons[4] = itemView.findViewById(R.id.dayButton5);
			mDayButtons[5] = itemView.findViewById(R.id.dayButton6);
			mDayButtons[6] = itemView.findViewById(R.id.dayButton7);
			for (int i = 0; i < 7; i++) {
				// The tag carries the day index, so the click handler knows which entry to flip;
				// tag 2 is Wednesday.
				mDayButtons[i].setTag(i);
				// Button label is the first letter of the weekday name in the current locale.
				String text = dfs.getWeekdays()[HoursSubTaskActivity.DAYINDEX[i]].substring(0, 1);
				mDayButtons[i].setText(text);
				mDayButtons[i].setOnClickListener(v -> {
					int index = (int) v.getTag();
					// Flips one day and redraws only that button's background.
					mSelectedDays[index] = !mSelectedDays[index];
					mDayButtons[index].setBackgroundResource(mSelectedDays[index] ? R.drawable.day_button_background_selected : R.drawable.day_button_background);
				});
			}
			updateDayButtons();
		} else if (type == SAVEBAR_VIEWTYPE) {
			saveButton = itemView.findViewById(R.id.save_button);
			cancelButton = itemView.findViewById(R.id.cancel_button);
		} else if (type == SPECIAL_VIEWTYPE) {
			switchView = itemView.findViewById(R.id.switchView);
			specialTextView = itemView.findViewById(R.id.text);
		} else if(type == HOURS_VIEWTYPE) {
			clearButton = itemView.findViewById(R.id.clearButton);
			closeLayout = itemView.findViewById(R.id.closeTimeLayout);
			openLayout = itemView.findViewById(R.id.openTimeLayout);
			openEditText = itemView.findViewById(R.id.openEditText);
			closeEditText = itemView.findViewById(R.id.closeEditText);
		} else if(type == ADD_HOURS_VIEWTYPE) {
			addButton = itemView.findViewById(R.id.add_button);
		}
	}

	/**
	 * Ignored unless this is a special row; stores the option so getSpecial can return it later.
	 */
	public void setSpecial(QuestionSubTask.Option item, boolean checked) {
		if (mType != SPECIAL_VIEWTYPE) {
			return;
		}
		special = item;
		specialTextView.setText(item.text);
		switchView.setChecked(checked);
	}

	public QuestionSubTask.Option getSpecial() {
		return special;
	}

	private void updateDayButtons() {
		for (int i = 0; i < 7; i++) {
			mDayButtons[i].setBackgroundResource(mSelectedDays[i] ? R.drawable.day_button_background_selected : R.drawable.day_button_background);
		}
	}

	/**
	 * Returns the array itself, not a copy, so callers see later toggles.
	 */
	public boolean[] getSelectedDays() {
		return mSelectedDays;
	}

	/**
	 * Adopts the caller's array by reference, so button clicks write straight into it; holders of
	 * other types ignore the call.
	 */
	public void setDaySelection(boolean[] selectedDays) {
		if (mType != DAYBUTTON_VIEWTYPE) {
			return;
		}
		mSelectedDays = selectedDays;
		updateDayButtons();
	}


}
