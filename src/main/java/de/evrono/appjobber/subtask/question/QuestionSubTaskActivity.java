/*
 * Shows a question subtask as one scrolling list and returns the user's answer to the calling
 * screen as an activity result. The inner adapter lays out rows in a fixed order: the question,
 * any choice rows, a free-text choice row, a free-text input row and a buttons row. It also holds
 * one checked flag per row, and the activity reads those flags to validate and build the result.
 * The activity expects the subtask in the "task" extra before the adapter is built. The example
 * picture loads in the background and is attached to the question row once it arrives.
 */
package de.evrono.appjobber.subtask.question;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.evrono.appjobber.AppJobberImageCache;
import de.evrono.appjobber.R;
import de.evrono.appjobber.helper.KeyboardValidator;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.subtask.photo.ShowPhoto;

import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

/**
 * Also receives key and action events from the custom number pad, which fills the free-text field
 * when the restraint is "float".
 */
public class QuestionSubTaskActivity extends AppCompatActivity implements View.OnKeyListener,
        KeyboardView.OnKeyboardActionListener {

    private QuestionRecyclerAdapter mAdapter;
    private QuestionSubTask mSubTask;
    /**
     * Lets the inner adapter and lambdas reach the activity as a context or owner.
     */
    private QuestionSubTaskActivity mThis;
    /**
     * Set when the adapter creates the free-text row, and null until then; validation, answer
     * building and the number pad all read input through it.
     */
    private FreeTextViewHolder mFreeText;

    public QuestionRecyclerAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Row layout, with 3 choices and free text allowed: if free text comes first, rows are 0
     * question, 1 free-text choice, 2 free-text input, 3 to 5 choices, 6 buttons. Otherwise rows
     * are 0 question, 1 to 3 choices, 4 free-text choice, 5 free-text input, 6 buttons.
     */
    public class QuestionRecyclerAdapter extends RecyclerView.Adapter<AbstractQuestionViewHolder> {
        private static final int VIEW_QUESTION = 0;
        private static final int VIEW_FREETEXT = 1;
        private static final int VIEW_BUTTONS = 2;
        private static final int VIEW_OPTIONS = 3;

        /**
         * Sized by getItemCount in the field initializer, so mSubTask must be set before the
         * adapter is constructed. It has one entry per row, not per choice, and only choice rows
         * are ever set true.
         */
        boolean[] checkedAnswers = new boolean[getItemCount()];
        /**
         * Example picture; stays null until DownloadImageTask delivers it.
         */
        Bitmap example;

        /**
         * Restores checked state from the stored answer: the free-text choice is checked when the
         * saved answer was free text, and the other choices are matched by id or display text.
         */
        QuestionRecyclerAdapter() {
            for (int i = 0; i < checkedAnswers.length; i++) {
                checkedAnswers[i] = false;

                if (getItemViewType(i) == VIEW_OPTIONS) {
                    if (isFreeTextOptionPosition(i)) {
                        checkedAnswers[i] = mSubTask.isFreeText();
                    } else {

                        // Maps a row to its choice index: choices start at row 3 when free text
                        // comes first, otherwise at row 1.
                        int optionIndex;
                        if (mSubTask.allowFreeText() && mSubTask.isFreeTextFirst()) {
                            optionIndex = i - 3;
                        } else {
                            optionIndex = i - 1;
                        }

                        // Multi-select answers are stored as choice ids, and a row is checked if
                        // any saved id matches.
                        if (mSubTask.isMultiSelect()) {
                            if (mSubTask.getAnswer() != null) {
                                String[] answers = mSubTask.getAnswer();
                                for (String answer : answers) {
                                    if (answer.equals(mSubTask.getOptionAt(optionIndex).id)) {
                                        checkedAnswers[i] = true;
                                    }
                                }
                            }
                        } else {
                            // A single choice is matched on its display text, and only when the
                            // saved answer was not free text.
                            String optionText = mSubTask.getOptionAt(optionIndex).text;
                            String singleChoiceDisplay = mSubTask.getSingleAnswerDisplay();
                            if (optionText.equals(singleChoiceDisplay)
                                    && !mSubTask.isFreeText()) {
                                checkedAnswers[i] = true;
                            }
                        }
                    }
                }
            }
        }

        @NonNull
        @Override
        public AbstractQuestionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int
                viewType) {
            View view;

            if (viewType == VIEW_QUESTION) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.question_subtask_question_view, parent, false);
                return new QuestionTextViewHolder(view);
            } else if (viewType == VIEW_FREETEXT) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.question_subtask_freetext_view, parent, false);
                // Keeps this holder so the activity can read and validate the typed text.
                mFreeText = new FreeTextViewHolder(view, parent.getContext());
                return mFreeText;
            } else if (viewType == VIEW_BUTTONS) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.question_subtask_buttons_view, parent, false);
                return new ButtonsViewHolder(view);
            } else if (viewType == VIEW_OPTIONS) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.question_subtask_options_view, parent, false);
                return new OptionsViewHolder(view, mThis);
            } else {
                return new OptionsViewHolder(null, mThis);
            }

        }

        /**
         * The free-text row re-applies its visibility after each bind, and the question row
         * re-attaches the example picture, which is null until it loads.
         */
        @Override
        public void onBindViewHolder(@NonNull AbstractQuestionViewHolder holder, int position) {
            holder.configureView(mSubTask, position);

            if (holder instanceof FreeTextViewHolder) {
                checkFreeTextVisibility();
            } else if (holder instanceof QuestionTextViewHolder) {
                setExampleAsCompoundDrawable((QuestionTextViewHolder) holder, example);
            }
        }

        /**
         * Example: 3 choices with free text gives 3 + 2 + 2 = 7 rows. With no choices and free
         * text the count is 1 + 2 = 3, and with neither it is 2.
         */
        @Override
        public int getItemCount() {
            // mainView options only freetext endView,button
            // mainView options     options endView,button
            // freetext first       freetext options endView,button
            int c = mSubTask.getOptionsCount();

            if (c == 0) {
                if (mSubTask.allowFreeText()) {
                    c++;
                }

            } else {
                if (mSubTask.allowFreeText()) {
                    c += 2;
                }
            }

            // mainView endView,button
            c += 2;

            return c;
        }

        /**
         * The order of checks matters: with no choices and free text, row 1 is both count - 2 and
         * the input row, so the free-text check must come before the buttons check.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return VIEW_QUESTION;
            } else if (isFreeTextPosition(position)) {
                return VIEW_FREETEXT;
            } else if (position == getItemCount() - 1) {
                return VIEW_BUTTONS;
            } else {
                return VIEW_OPTIONS;
            }

        }

        /**
         * The free-text choice row exists only when free text is allowed and there is at least one
         * choice. It sits at row 1 when free text comes first, otherwise at count - 3.
         */
        boolean isFreeTextOptionPosition(int position) {
            if (!mSubTask.allowFreeText()
                    || (mSubTask.isFreeTextFirst() && mSubTask.getOptionsCount() == 0)) {
                return false;
            }

            return (mSubTask.isFreeTextFirst() && mSubTask.getOptionsCount() > 0 && position == 1)
                    || (!mSubTask.isFreeTextFirst() && position == getItemCount() - 3);
        }

        /**
         * The free-text input sits right after its choice row (row 2, or count - 2). With no
         * choices it takes row 1 on its own.
         */
        private boolean isFreeTextPosition(int position) {
            if (!mSubTask.allowFreeText()) {
                return false;
            }

            return (mSubTask.isFreeTextFirst() && mSubTask.getOptionsCount() == 0 && position == 1)
                    || (mSubTask.isFreeTextFirst() && mSubTask.getOptionsCount() > 0 && position == 2)
                    || (!mSubTask.isFreeTextFirst() && position == getItemCount() - 2);
        }


        /**
         * Rebinds every row so the question row picks up the picture.
         */
        public void addExample(Bitmap bitmap) {
            example = bitmap;
            notifyDataSetChanged();
        }

        /**
         * Scales the picture into a box a quarter of the screen's width and height, keeping its
         * aspect ratio, and shows it at the right of the question text.
         */
        private void setExampleAsCompoundDrawable(QuestionTextViewHolder holder, Bitmap image) {
            if (image != null) {

                // keeping the image proportional
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                int size_x = size.x / 4;
                int size_y = size.y / 4;

                int width = image.getWidth();
                int height = image.getHeight();

                // The longer side sets the scale. Example: on a 1080x1920 screen the box is
                // 270x480, and a 300x900 picture becomes 160x480 because 480 * 300 / 900 = 160.
                if (width > height) {
                    size_y = size_x * height / width;
                } else {
                    size_x = size_y * width / height;
                }

                BitmapDrawable bd =
                        new BitmapDrawable(
                                getResources(),
                                Bitmap.createScaledBitmap(image, size_x, size_y, false)
                        );

                holder.questionText.setCompoundDrawablesWithIntrinsicBounds(
                        null,
                        null,
                        bd,
                        null
                );

                // A touch counts as a tap on the picture when its x lies within the right
                // drawable's width from the view's right edge.
                holder.questionText.setOnTouchListener((v, event) -> {
                    if (event.getX() >=
                            (v.getWidth() -
                                    ((TextView) v).getCompoundDrawables()[2] // 0 left, 1 top, 2 right, 3 bottom
                                            .getBounds().width())) {

                        // Down and move events are consumed as well, so the tap does not also
                        // reach the text view.
                        if(event.getAction() == MotionEvent.ACTION_UP) { // starting activity only on button release. do not want it twice
                            Intent intent = new Intent(mThis, ShowPhoto.class);
                            intent.putExtra("de.evrono.appjobber.isurl", true);
                            intent.putExtra("de.evrono.appjobber.filepath", mSubTask.getPictureUrl());
                            startActivity(intent);
                        }

                        return true;
                    } else {
                        // Touches outside the picture are passed on as a click and left
                        // unconsumed.
                        v.performClick();
                    }

                    return false;
                });
            }
        }
    }

    /**
     * Fetches the example picture off the main thread and hands it to the adapter when done.
     */
    private static class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        /**
         * Weak, so a pending download does not keep a closed activity in memory; the result is
         * dropped if the activity or its adapter is gone.
         */
        private final WeakReference<QuestionSubTaskActivity> context;

        DownloadImageTask(QuestionSubTaskActivity currentContext) {
            context = new WeakReference<>(currentContext);
        }

        /**
         * Only the first URL is used, and it is loaded through the shared image cache.
         */
        protected Bitmap doInBackground(String... urls) {
            String filepath = urls[0];
            return AppJobberImageCache.get().getImage(filepath, context.get());
        }

        protected void onPostExecute(Bitmap result) {
            QuestionSubTaskActivity activity = context.get();
            if (activity != null && activity.mAdapter != null) {
                activity.mAdapter.addExample(result);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be changed after content
        // is set.
        supportRequestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        mThis = this;

        setContentView(R.layout.question_subtask_activity);

        // The subtask comes only from the "task" extra. The code after this line dereferences
        // mSubTask, so the extra is required.
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getExtras();
            mSubTask = (QuestionSubTask) b.get("task");
        }

        // Reads mSubTask's restraint, so it must run after the extra is read.
        setUpKeyBoardView();
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            // Created after mSubTask is set, because the adapter sizes its flag array from the
            // subtask.
            mAdapter = new QuestionRecyclerAdapter();
            recyclerView.setAdapter(mAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }

        // Started after the adapter exists so onPostExecute has somewhere to deliver the picture.
        if (mSubTask.getPictureUrl() != null) {
            new DownloadImageTask(this).execute(mSubTask.getPictureUrl());
        }

    }

    /**
     * Only a "float" restraint shows the custom number pad. The system keyboard is hidden so input
     * comes through onKey.
     */
    private void setUpKeyBoardView() {
        if (mSubTask.getRestraint()
                    .equals("float")) {
            KeyboardView numpad = findViewById(R.id.keyboardView);
            Keyboard keyboard = new Keyboard(this, R.xml.number_pad);
            numpad.setKeyboard(keyboard);
            numpad.setEnabled(true);
            numpad.setPreviewEnabled(true);
            numpad.setOnKeyListener(this);
            numpad.setOnKeyboardActionListener(this);
            numpad.setPreviewEnabled(false);

            numpad.setVisibility(View.VISIBLE);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }


    /**
     * Returns 1 if longer than the maximum, -1 if shorter than the minimum, and 0 otherwise. Both
     * bounds are inclusive: with min 3 and max 10, lengths 3 to 10 give 0.
     */
    protected int freeTextLengthOk(String freeTextResponse) {
        int len = freeTextResponse.length();
        if (len > mSubTask.getFreetextMaxLength())
            return 1;
        else if (len < mSubTask.getFreetextMinLength())
            return -1;
        else
            return 0;
    }

    /**
     * Only a created and visible free-text field is validated. Choice-only answers always pass.
     */
    private boolean checkCompleted() {
        // check freetext
        if (mFreeText != null && mFreeText.isVisisble()) {
            int lengthCheck = freeTextLengthOk(mFreeText.getFreeTextInput());
            // Empty input fails without setting an error message.
            if (mFreeText.getFreeTextInput().isEmpty()) {
                return false;
            }

            // Format is checked before length, so a badly formatted entry shows only the format
            // error.
            switch (mSubTask.getRestraint())
            {
                case "int":
                    if (!Pattern.matches("[+-]?[0-9]+",
                            mFreeText.getFreeTextInput())) {
                        mFreeText.setError(getString(R.string.number_format_error));
                        return false;
                    }
                    break;
                case "float":
                    try {
                        // A comma is accepted as the decimal mark, so "3,5" parses as 3.5.
                        Double.valueOf(mFreeText.getFreeTextInput().replace(',', '.'));
                    } catch (NumberFormatException e) {
                        mFreeText.setError(getString(R.string.number_format_error));
                        return false;
                    }
                default:

            }

            // The length limits apply to the raw text, including any sign or separator.
            if (lengthCheck == -1) {
                mFreeText.setError(String.format(getString(R.string.freetext_too_short),
                        mSubTask.getFreetextMinLength()));
                return false;
            } else if (lengthCheck == 1) {
                mFreeText.setError(String.format(getString(R.string.freetext_too_long),
                       mSubTask.getFreetextMaxLength()));
                return false;
            }

        }

        return true;
    }

    /**
     * For single choice, every row except the chosen one is cleared, and only rows whose flag
     * changed are redrawn. Multi-select flags are not touched here.
     */
    protected void optionSelected(int position) {
        if (!mSubTask.isMultiSelect()) {
            // Example: if row 2 was checked and row 4 is chosen, rows 2 and 4 are redrawn.
            for (int i = 0; i < mAdapter.checkedAnswers.length; i++) {
                boolean oldValue = mAdapter.checkedAnswers[i];
                mAdapter.checkedAnswers[i] = i == position;

                if (mAdapter.checkedAnswers[i] != oldValue) {
                    mAdapter.notifyItemChanged(i);
                }
            }
        }

        checkFreeTextVisibility();
    }

    /**
     * check freetext endView visibility.
     * freetext is visible If
     *  - no options are present
     *  - freetext option is selected
     */
    private void checkFreeTextVisibility() {
        if (mFreeText == null) { return; }

        // With no choices the input row stands alone, shown whenever free text is allowed.
        // Otherwise it follows the free-text choice's checked flag.
        if (mSubTask.getOptionsCount() == 0) {
            mFreeText.setVisibility(mSubTask.allowFreeText() ? View.VISIBLE : View.GONE);
        } else {
            for (int i = 0; i < mAdapter.checkedAnswers.length; i++) {
                if (mAdapter.isFreeTextOptionPosition(i)) {
                    mFreeText.setVisibility(
                            mAdapter.checkedAnswers[i] ? View.VISIBLE: View.GONE
                    );
                }
            }
        }
    }


    /**
     * Returns the typed text, a single choice's id, or null. For multi-select, only free text is
     * returned here, and the choices go in the "selected" array built by saveSingleChoice.
     */
    public String getAnswer() {

        // With no choices, the free-text row is the whole answer.
        if ((mSubTask.getOptionsCount() == 0) && mSubTask.allowFreeText()) {
            return mFreeText.getFreeTextInput();
        }

        // The first checked choice row wins; the free-text choice returns the typed text instead
        // of an id.
        if (mSubTask.getOptionsCount() > 0 && !mSubTask.isMultiSelect()) {
            for (int i = 0; i < mAdapter.checkedAnswers.length; i++) {
                if (mAdapter.checkedAnswers[i]) {
                    if (mAdapter.getItemViewType(i) == QuestionRecyclerAdapter.VIEW_OPTIONS) {
                        if (mAdapter.isFreeTextOptionPosition(i)) {
                            return mFreeText.getFreeTextInput();
                        } else {
                            int optionIndex;
                            if (mSubTask.allowFreeText() && mSubTask.isFreeTextFirst()) {
                                optionIndex = i - 3;
                            } else {
                                optionIndex = i - 1;
                            }
                            return mSubTask.getOptionAt(optionIndex).id;
                        }
                    }
                }
            }
        } else if (mSubTask.getOptionsCount() > 0 && mSubTask.isMultiSelect()) {
            // Multi-select yields text only when the free-text choice is checked.
            for (int i = 0; i < mAdapter.checkedAnswers.length; i++) {
                if (mAdapter.checkedAnswers[i]
                    && mAdapter.getItemViewType(i) == QuestionRecyclerAdapter.VIEW_OPTIONS) {
                    if (mAdapter.isFreeTextOptionPosition(i)) {
                        return mFreeText.getFreeTextInput();
                    }
                }
            }
        }
        // Reached when nothing applicable is checked or there is neither a choice nor free text.
        return null;
    }

    /**
     * Returning false leaves hardware key events to normal handling.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Edits the free-text field directly for the number pad; nothing happens until the free-text
     * row exists.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (mFreeText == null) { return; }

        EditText et = mFreeText.getEditText();
        String input = et.getText().toString();
        // Code 100 is handled as delete: it drops the last character and keeps the cursor at the
        // end. It does nothing on empty input.
        if (primaryCode == 100) { // delete

            if (!input.equals("")) {
                et.setText(
                    input.substring(
                            0,
                            input.length() - 1
                    )
                );

                // The new text is one character shorter, so input.length() - 1 is its end.
                et.setSelection(input.length() - 1);
            }
            return;
        }

        // A key is appended only if it maps to a character and KeyboardValidator accepts it after
        // the current text. Example: "1." plus '5' gives "1.5" with the cursor at 3.
        char character = KeyboardValidator.getCharacterFromPrimaryCode(primaryCode);
        if (character != KeyboardValidator.NO_CHARACTER && KeyboardValidator.validFloat(input, character)) {
            et.setText(String.format("%s%c", input, character));
            et.setSelection(input.length() + 1);
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {

    }

    @Override
    public void swipeLeft() {

    }

    @Override
    public void swipeRight() {

    }

    @Override
    public void swipeDown() {

    }

    @Override
    public void swipeUp() {

    }

    /**
     * Last row: cancel returns RESULT_CANCELED, and save validates and returns the answer.
     */
    private class ButtonsViewHolder extends AbstractQuestionViewHolder {

        private Button cancelButton;
        private Button saveButton;

        ButtonsViewHolder(@NonNull View view) {
            super(view);
            cancelButton = view.findViewById(R.id.cancel_button);
            saveButton = view.findViewById(R.id.save_button);
        }

        /**
         * The listeners are re-set on each bind because holders can be reused.
         */
        @Override
        public void configureView(QuestionSubTask task, int i) {
            cancelButton.setOnClickListener(view -> {
                setResult(RESULT_CANCELED);
                finish();
            });

            saveButton.setOnClickListener(view -> saveSingleChoice());
        }

    }

    /**
     * Stops at the first validation error, leaving the error shown on the free-text field.
     * Otherwise it returns RESULT_OK with the subtask id, the answer and, for multi-select, the
     * selected flags.
     */
    protected void saveSingleChoice() {

        if (!checkCompleted()) { return; } // check for errors

        Bundle b = new Bundle();
        b.putInt("id", mSubTask.getId());

        String answer = getAnswer();
        // Empty or null answers are left out of the bundle.
        if (answer != null && !answer.isEmpty()) {
            b.putString("answer", answer);
        }

        // The flags are copied from the adapter's per-row array into one entry per choice, in
        // choice order.
        if (mSubTask.isMultiSelect()) {
            int c = mSubTask.getOptionsCount();
            boolean[] optionsSelected = new boolean[c];
            // Choices start after the question row, or at row 3 when free text comes first.
            // Example: with 3 choices and free text first, rows 3 to 5 are copied.
            int optionsStartIndex = 1;

            if (mSubTask.allowFreeText() && mSubTask.isFreeTextFirst()) {
                optionsStartIndex = 3;
            }

            System.arraycopy(
                    mAdapter.checkedAnswers, optionsStartIndex,
                    optionsSelected, 0,
                    c);

            b.putBooleanArray("selected", optionsSelected);
        }

        Intent intent = new Intent();
        intent.putExtras(b);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * First row, showing the question; the adapter may add the example picture to its right.
     */
    private class QuestionTextViewHolder extends AbstractQuestionViewHolder {

        private TextView questionText;

        QuestionTextViewHolder(@NonNull View view) {
            super(view);
            questionText = view.findViewById(R.id.question_text);
        }

        /**
         * The question text is rendered as HTML.
         */
        @Override
        public void configureView(QuestionSubTask task, int i) {
            questionText.setText(Html.fromHtml(task.getQuestion()));
        }

    }
}
