/*
 * Binds a free-text answer row: configureView looks up the subtask's prompt, length limit and
 * restraint, and sets up the hint, counter, keyboard type and any saved answer on the EditText.
 * The activity can then read the typed text, show an error, or toggle the row's visibility through
 * the wrapping layout. The input and input_layout views are looked up once, and configureView
 * skips all setup if either is missing; the other public methods assume both were found.
 */
package de.evrono.appjobber.subtask.question;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import de.evrono.appjobber.R;
import de.evrono.appjobber.model.QuestionSubTask;

public class FreeTextViewHolder extends AbstractQuestionViewHolder {
    private final EditText editText;
    private final TextInputLayout layout;
    /**
     * Used only by the "float" restraint, to reach the input method service and hide the keyboard.
     */
    Context context;

    public FreeTextViewHolder(final View itemView, Context context) {
        super(itemView);

        this.context = context;

        editText = itemView.findViewById(R.id.input);
        layout = itemView.findViewById(R.id.input_layout);
    }

    @Override
    public void configureView(final QuestionSubTask subTask, final int position) {
        if (editText == null || layout == null) {
            //nothing to configure without the input views
            return;
        }

        layout.setCounterEnabled(true);

        if (subTask.getFreeTextPrompt() != null && !subTask.getFreeTextPrompt().isEmpty()) {
            layout.setHint(subTask.getFreeTextPrompt());
        }

        // The counter limit is set only when the length is below Integer.MAX_VALUE, so a limit of
        // 200 shows "n/200" while MAX_VALUE leaves the counter without a maximum.
        if (subTask.getFreetextMaxLength() < Integer.MAX_VALUE) {
            layout.setCounterMaxLength(subTask.getFreetextMaxLength());
        }

        editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);

        // getRestraint must not be null here, because a switch on a String dereferences it.
        switch (subTask.getRestraint()) {
            case "float":
                //decimal input goes through our own key listener; the soft keyboard stays hidden
                editText.setKeyListener(new CustomKeyListener(true, true));
                editText.setShowSoftInputOnFocus(false);
                // The keyboard is hidden again on every tap, so even if it appears it is closed
                // and input goes only through the key listener.
                editText.setOnClickListener(view -> {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                });
                break;
            case "int":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case "mail":
                //don't auto-cap first character
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                //default is: multi-line text
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }

        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The saved answer is restored and the cursor is placed after its last character, so for
        // "abc" the selection is 3.
        if (subTask.isFreeText() && subTask.getSingleAnswerDisplay() != null) {
            final String freeTextValue = subTask.getSingleAnswerDisplay();
            editText.setText(freeTextValue);
            editText.setSelection(freeTextValue.length());
        }
    }

    /**
     * Returns what the user typed so far; the caller validates it and can report problems through
     * setError.
     */
    public String getFreeTextInput() {
        return editText.getText().toString();
    }

    public void setError(String error) {
        this.editText.setError(error);
    }



    /**
     * Visibility is applied to the layout, which hides the hint and counter together with the
     * input.
     */
    public void setVisibility(int visibility) {
        layout.setVisibility(visibility);
    }

    public boolean isVisisble() {
        return layout.getVisibility() == View.VISIBLE;
    }

    public EditText getEditText() {
        return editText;
    }

}
