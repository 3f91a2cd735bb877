/*
 * Lets the user edit opening hours for one weekday or for all seven, either as from–to time pairs
 * or as one chosen special option. The HoursSubTask from the extras supplies the special options;
 * when a "day" extra is given, only that day is preselected and its stored special and hours are
 * loaded. One RecyclerView shows every row: day buttons first, then one switch per special, then
 * hour rows and an add row only while no special is chosen, and a save/cancel row last. Save
 * returns the selected days, the special id and the hours list as the activity result; cancel
 * returns RESULT_CANCELED.
 */
package de.evrono.appjobber.subtask.hours;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.R;
import de.evrono.appjobber.model.Hours;
import de.evrono.appjobber.model.HoursSubTask;
import de.evrono.appjobber.model.QuestionSubTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EditHoursSubTaskActivity extends AppCompatActivity {

    private RecyclerView mRecyclerView;
    private ArrayList<QuestionSubTask.Option> mSpecials = new ArrayList<>();
    /**
     * One flag per weekday, all preselected by default; the "day" extra is used as an index here,
     * so it must be 0 to 6.
     */
    private final boolean[] initialSelection = new boolean[]{true, true, true, true, true, true, true};
    private final ArrayList<HoursViewHolder> mSpecialViews = new ArrayList<>();
    private HoursViewHolder mDayButtonView;
    /**
     * Id of the chosen special option; null means hours are entered instead, and this decides the
     * row count and the row types.
     */
    private String mSelectedSpecial;
    /**
     * Cleared while the listener unchecks other switches itself, so those programmatic changes do
     * not re-enter the listener.
     */
    private boolean mEnableSwitchListener = true;
    private ArrayList<Hours.FromToTime> mHours = new ArrayList<>();
    private MyAdapter mAdapter;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_hours_subtask_activity);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            HoursSubTask hoursSubTask = (HoursSubTask) extras.get("task");

            if(hoursSubTask != null) {
                mSpecials = new ArrayList<>(hoursSubTask.getSpecials());
            }

            if (extras.containsKey("day") && hoursSubTask != null) {
                int day = extras.getInt("day");
                mSelectedSpecial = hoursSubTask.getHoursForDay(day).getSpecial();
                mHours = hoursSubTask.getHoursForDay(day).getHours();
                // Only the day passed in stays preselected.
                Arrays.fill(initialSelection, false);
                initialSelection[day] = true;
            } else {
                mSelectedSpecial = null;
            }
        }

        // With no special chosen, one empty from–to pair is appended, also after a day's existing
        // hours were loaded.
        if(mSelectedSpecial == null){
            mHours.add(new Hours.FromToTime("", ""));
        }

        mRecyclerView = findViewById(R.id.recyclerView);
        if (mRecyclerView != null) {
            mAdapter = new MyAdapter();
            mRecyclerView.setAdapter(mAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
        }
    }


    private class MyAdapter extends RecyclerView.Adapter<HoursViewHolder> {

        @NonNull
        @Override
        public HoursViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Placeholder for a type not listed below; getItemViewType only returns 1 to 5.
            View view = new View(parent.getContext());

            if (viewType == HoursViewHolder.DAYBUTTON_VIEWTYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_day_button_view, parent, false);
            } else if (viewType == HoursViewHolder.SAVEBAR_VIEWTYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_save_item, parent, false);
            } else if (viewType == HoursViewHolder.SPECIAL_VIEWTYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_special_item, parent, false);
            } else if (viewType == HoursViewHolder.HOURS_VIEWTYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_hour_item, parent, false);
            } else if (viewType == HoursViewHolder.ADD_HOURS_VIEWTYPE) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hours_add_item, parent, false);
            }

            return new HoursViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull final HoursViewHolder holder, int position) {

            if (holder.getItemViewType() == HoursViewHolder.SPECIAL_VIEWTYPE) {
                // Row 0 is the day buttons, so specials occupy positions 1 to mSpecials.size().
                QuestionSubTask.Option option = mSpecials.get(position - 1);
                holder.setSpecial(option, mSelectedSpecial != null && mSelectedSpecial.equals(option.id));
                holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (!mEnableSwitchListener) return;

                    mEnableSwitchListener = false;
                    // Turning one switch on turns all others off, so at most one special is
                    // chosen; the id comes from the holder whose switch fired.
                    if (isChecked) {
                        for (HoursViewHolder hoursViewHolder : mSpecialViews) {
                            if (hoursViewHolder.switchView.equals(buttonView) && hoursViewHolder.getSpecial() != null) {
                                //noinspection ConstantConditions
                                mSelectedSpecial = hoursViewHolder.getSpecial().id;
                            } else {
                                hoursViewHolder.switchView.setChecked(false);
                            }
                        }
                    } else {
                        mSelectedSpecial = null;
                    }
                    // Posted so the refresh runs after this callback instead of during it; the row
                    // count changes because hour rows disappear or reappear.
                    mRecyclerView.post(mAdapter::notifyDataSetChanged);
                    mEnableSwitchListener = true;
                });
                // Collected so later switch changes can uncheck them; the contains check keeps
                // rebound holders from being added twice.
                if (!mSpecialViews.contains(holder)) {
                    mSpecialViews.add(holder);
                }
            } else if (holder.getItemViewType() == HoursViewHolder.SAVEBAR_VIEWTYPE) {
                holder.saveButton.setOnClickListener(view -> {
                    Intent result = new Intent();
                    // Relies on mDayButtonView having been set when row 0 was bound.
                    result.putExtra("days", mDayButtonView.getSelectedDays());
                    result.putExtra("special", mSelectedSpecial);
                    result.putExtra("hours", mHours);
                    setResult(RESULT_OK, result);
                    finish();
                });
                holder.cancelButton.setOnClickListener(view -> {
                    setResult(RESULT_CANCELED);
                    finish();
                });
            } else if (holder.getItemViewType() == HoursViewHolder.DAYBUTTON_VIEWTYPE) {
                mDayButtonView = holder;
                holder.setDaySelection(initialSelection);
            }
            else if (holder.getItemViewType() == HoursViewHolder.HOURS_VIEWTYPE) {

                // Hour rows come after the day row and the specials, e.g. with 2 specials the row
                // at position 3 is mHours index 0.
                Hours.FromToTime fromToTime = mHours.get(position - 1 - mSpecials.size());
                holder.openEditText.setText(fromToTime.from);
                holder.closeEditText.setText(fromToTime.to);
                // The tag keeps the index from bind time, and the clear button removes that entry.
                holder.clearButton.setTag(position - 1 - mSpecials.size());

                holder.clearButton.setOnClickListener(view -> {
                    mHours.remove(((int) view.getTag()));
                    mRecyclerView.post(mAdapter::notifyDataSetChanged);
                });

                holder.openEditText.setOnClickListener(view -> {
                    // Uses the adapter position at click time so the index matches the row's
                    // current place.
                    Hours.FromToTime current = mHours.get(holder.getAdapterPosition() - 1 - mSpecials.size());

                    // Times are stored as "H:MM"; an empty value opens the picker at 12:00.
                    int initialHour = current.from.isEmpty() ? 12 : Integer.parseInt(current.from.split(":")[0]);
                    int initialMinute = current.from.isEmpty() ? 0 : Integer.parseInt(current.from.split(":")[1]);
                    TimePickerDialog picker = new TimePickerDialog(EditHoursSubTaskActivity.this, (timePicker, hourOfDay, minute) -> {
                        // Formats e.g. 9 and 5 as "9:05"; Locale.ENGLISH keeps the digits ASCII so
                        // the split and parse above can read it back.
                        Hours.FromToTime newFromToTime = new Hours.FromToTime(String.format(Locale.ENGLISH, "%d:%02d", hourOfDay, minute), current.to);
                        mHours.set(holder.getAdapterPosition() - 1 - mSpecials.size(), newFromToTime);
                        holder.openEditText.setText(newFromToTime.from);
                    }, initialHour, initialMinute, true);
                    picker.show();
                });
                holder.closeEditText.setOnClickListener(view -> {
                    Hours.FromToTime current = mHours.get(holder.getAdapterPosition() - 1 - mSpecials.size());

                    int initialHour = current.to.isEmpty() ? 12 : Integer.parseInt(current.to.split(":")[0]);
                    int initialMinute = current.to.isEmpty() ? 0 : Integer.parseInt(current.to.split(":")[1]);
                    TimePickerDialog picker = new TimePickerDialog(EditHoursSubTaskActivity.this, (timePicker, hourOfDay, minute) -> {
                        Hours.FromToTime newFromToTime = new Hours.FromToTime(current.from, String.format(Locale.ENGLISH, "%d:%02d", hourOfDay, minute));
                        mHours.set(holder.getAdapterPosition() - 1 - mSpecials.size(), newFromToTime);
                        holder.closeEditText.setText(newFromToTime.to);
                    }, initialHour, initialMinute, true);
                    picker.show();

                });
            } else if(holder.getItemViewType() == HoursViewHolder.ADD_HOURS_VIEWTYPE){
                holder.addButton.setOnClickListener(view -> {
                    mHours.add(new Hours.FromToTime("",""));
                    mRecyclerView.post(mAdapter::notifyDataSetChanged);
                });
            }
        }

        /**
         * Checks run in this order so the add and save rows win over the special range. Example
         * with 2 specials, no special chosen and 1 hour pair: 6 rows, 0 day buttons, 1–2 specials,
         * 3 hours, 4 add, 5 save. With a special chosen: 4 rows, 0 day, 1–2 specials, 3 save.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0) return HoursViewHolder.DAYBUTTON_VIEWTYPE;
            if (mSelectedSpecial == null && position == getItemCount() - 2) return HoursViewHolder.ADD_HOURS_VIEWTYPE;
            if (position == getItemCount() - 1) return HoursViewHolder.SAVEBAR_VIEWTYPE;
            if(position <= mSpecials.size()) return HoursViewHolder.SPECIAL_VIEWTYPE;
            return HoursViewHolder.HOURS_VIEWTYPE;
        }

        @Override
        public int getItemCount() {

            int itemCount;
            if (mSelectedSpecial == null) {
                // The extra 1 is the add row, shown only together with the hour rows.
                itemCount = mSpecials.size() + 1 + mHours.size();
            } else {
                itemCount = mSpecials.size();
            }
            // Adds the day button row and the save/cancel row, which are always present.
            return itemCount + 1 + 1;
        }

    }
}
