package de.evrono.appjobber.subtask.question;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import de.evrono.appjobber.R;
import de.evrono.appjobber.model.QuestionSubTask;

/**
 * Binds one answer row of a choice question, mapping the row position to an option or to the
 * free-text choice. Checked state lives in the adapter's checkedAnswers array, indexed by row
 * position, and every holder reads and writes that array. In single-choice mode a radio button is
 * shown and in multi-select mode a checkbox, and each change is reported to the activity through
 * optionSelected and, for single choice, saveSingleChoice.
 */
public class OptionsViewHolder extends AbstractQuestionViewHolder {

    protected static final String FREETEXT = "freeText";
    private RadioButton mSingleOptionView;
    private CheckBox mMultiOptionsView;
    /**
     * Stays -1 until a regular option row is bound.
     */
    private int mOptionPosition = -1;
    private String mOptionId;
    private QuestionSubTaskActivity.QuestionRecyclerAdapter mAdapter;
    private QuestionSubTaskActivity mActivity;

    public OptionsViewHolder(View itemView, QuestionSubTaskActivity activity) {
        super(itemView);
        mSingleOptionView = itemView.findViewById(R.id.singleOption);
        mMultiOptionsView = itemView.findViewById(R.id.mulitOption);
        mActivity = activity;
        mAdapter = activity.getAdapter();
    }

    @Override
    public void configureView(QuestionSubTask subTask, int position) {
        String visibleText;
        // For example, with four options and free text last, rows 1 to 4 map to options 0 to 3 and
        // row 5 is free text.
        if (isFreeTextPosition(subTask, position)) {
            visibleText = subTask.getFreeTextPrompt();
            mOptionId = FREETEXT;
        } else {
            mOptionPosition = calculateOptionsPosition(subTask, position);
            QuestionSubTask.Option option = subTask.getOptionAt(mOptionPosition);
            visibleText = option.text;
            mOptionId = option.id;
        }
        //As a precaution we say at least something besides an empty display
        if (mOptionId.equals(FREETEXT) && (visibleText == null || visibleText.isEmpty())) {
            visibleText = mActivity.getString(R.string.none_freetext_option);
        }

        //Disable the listeners while we deal with messing around with our view, om nom nom.
        this.mSingleOptionView.setOnCheckedChangeListener(null);
        this.mMultiOptionsView.setOnCheckedChangeListener(null);

        //Here we actually set the answer options text with these weird null listeners set
        if (subTask.isMultiSelect()) {
            mSingleOptionView.setVisibility(View.GONE);
            mMultiOptionsView.setText(visibleText);
            mMultiOptionsView.setChecked(mAdapter.checkedAnswers[position]);
        } else {
            mMultiOptionsView.setVisibility(View.GONE);
            mSingleOptionView.setText(visibleText);
            mSingleOptionView.setChecked(mAdapter.checkedAnswers[position]);
        }

        //And here our listeners react to any changes in the group
        mSingleOptionView.setOnCheckedChangeListener((v, isChecked) -> {
            mAdapter.checkedAnswers[position] = isChecked;
            if (isChecked) {
                mActivity.optionSelected(position);
            }
            if (!mAdapter.isFreeTextOptionPosition(position)) {
                //we want to save right away in singleChoice, without explicitly setting the option.
                mActivity.saveSingleChoice();
            }
        });

        // In multi-select mode both checking and unchecking are reported to the activity.
        mMultiOptionsView.setOnCheckedChangeListener((v, isChecked) -> {
            mAdapter.checkedAnswers[position] = isChecked;
            mActivity.optionSelected(position);
        });

    }

    private int calculateOptionsPosition(QuestionSubTask subTask,
                                         int position) {
        if (subTask.allowFreeText() && subTask.isFreeTextFirst()) {
            // With free text first, row 1 is free text and options start at row 3, so row 3 maps
            // to option 0; otherwise row 1 maps to option 0.
            return position - 3;
        } else {
            return position - 1;
        }

    }

    private boolean isFreeTextPosition(QuestionSubTask subTask,
                                       int position) {
        if (subTask.allowFreeText() && ((subTask.isFreeTextFirst() && position == 1) ||
                (!subTask.isFreeTextFirst() && position == subTask.getOptionsCount() + 1))) {
            return true;
        } else {
            return false;
        }
    }

    public int getOptionPosition() {
        return mOptionPosition;
    }

    public String getOptionId() {
        return mOptionId;
    }

    /**
     * The listeners stay attached, so a state change here also updates checkedAnswers and, for a
     * non-free-text single-choice row, saves again.
     */
    public void uncheck() {
        mSingleOptionView.setChecked(false);
        mMultiOptionsView.setChecked(false);
    }

    public boolean isChecked() {
        return mSingleOptionView.isChecked() || mMultiOptionsView.isChecked();
    }
}
