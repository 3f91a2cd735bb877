/*
 * Builds a form at run time from the attribute map in the launch intent: a label and an input view
 * for each attribute, with mInputs linking each map key to its input. save reads every input back
 * into its PhotoAttribute and returns the updated map. Cancel and back leave the map untouched.
 */
package de.evrono.appjobber.subtask.photo;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.evrono.appjobber.R;
import de.evrono.appjobber.model.PhotoAttribute;
import de.evrono.appjobber.model.QuestionSubTask;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks for the attributes of one photo: one input per attribute (free text, a whole number, or one of
 * its options, whose id is kept). OK returns the attributes with their values and the picture id;
 * cancel returns the launch intent, so that PhotoSubTaskActivity drops a new photo and keeps an edited one.
 */
public class PhotoSubTaskAttributeActivity extends AppCompatActivity {

    /**
     * Taken from the launch intent in onCreate. save writes the users' values into these same
     * objects and sends the map back under the same key.
     */
    private HashMap<String, PhotoAttribute> mAttributes;
    /**
     * Keyed like mAttributes, so save finds the attribute that belongs to each input. The
     * insertion order follows the iteration order of mAttributes.
     */
    private final Map<String, View> mInputs = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_subtask_attribute_activity);
        setTitle(R.string.photo_attributes_title);

        // "Photo.Attributes" is also the key save writes the result back under.
        mAttributes = (HashMap<String, PhotoAttribute>) getIntent().getSerializableExtra("Photo.Attributes");
        LinearLayout list = findViewById(R.id.attribute_list);
        for (Map.Entry<String, PhotoAttribute> entry : mAttributes.entrySet()) {
            PhotoAttribute attribute = entry.getValue();
            TextView label = new TextView(this);
            label.setText(attribute.text);
            list.addView(label);

            View input;
            // Only the exact type "options" gets radio buttons and "number" a signed integer
            // field. Any other type, including null, gets a free-text field.
            if ("options".equals(attribute.type)) {
                RadioGroup group = new RadioGroup(this);
                for (QuestionSubTask.Option option : attribute.answers) {
                    RadioButton button = new RadioButton(this);
                    button.setText(option.text);
                    // The option's id, not its displayed text, is stored in the tag, because save
                    // reads the tag back as the result.
                    button.setTag(option.id);
                    group.addView(button);
                    // The stored string result preselects the option whose id matches it. With no
                    // result, no button is checked.
                    button.setChecked(option.id.equals(attribute.getStringResult()));
                }
                input = group;
            } else {
                EditText edit = new EditText(this);
                if ("number".equals(attribute.type)) {
                    // Signed whole numbers only, with no decimal flag, which matches the
                    // Integer.parseInt in save.
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    if (attribute.getIntResult() != null) {
                        edit.setText(String.valueOf(attribute.getIntResult()));
                    }
                } else if (attribute.getStringResult() != null) {
                    edit.setText(attribute.getStringResult());
                }
                input = edit;
            }
            list.addView(input);
            mInputs.put(entry.getKey(), input);
        }

        findViewById(R.id.save_button).setOnClickListener(v -> save());
        findViewById(R.id.cancel_button).setOnClickListener(v -> onBackPressed());
    }

    private void save() {
        for (Map.Entry<String, View> entry : mInputs.entrySet()) {
            PhotoAttribute attribute = mAttributes.get(entry.getKey());
            View input = entry.getValue();
            if (input instanceof RadioGroup) {
                // With nothing checked, the id is -1 and findViewById finds no view, so checked is
                // null and the attribute keeps its earlier result.
                View checked = input.findViewById(((RadioGroup) input).getCheckedRadioButtonId());
                if (checked != null) {
                    attribute.setResult((String) checked.getTag());
                }
            } else {
                // Trimmed before use, so a text attribute emptied by the user is stored as "". For
                // a number, " 42 " becomes 42, while "" or "-" fails to parse and leaves the old
                // value.
                String value = ((EditText) input).getText().toString().trim();
                if (!"number".equals(attribute.type)) {
                    attribute.setResult(value);
                } else {
                    try {
                        attribute.setResult(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        //no whole number: the attribute keeps its value
                    }
                }
            }
        }
        // putExtra returns the launch intent itself, so the result carries all of its original
        // extras plus the updated map.
        setResult(RESULT_OK, getIntent().putExtra("Photo.Attributes", mAttributes));
        finish();
    }

    @Override
    public void onBackPressed() {
        // The inputs are not read here, so any edits are dropped and mAttributes keeps the values
        // it arrived with.
        setResult(RESULT_CANCELED, getIntent());
        finish();
    }
}
