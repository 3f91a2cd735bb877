/*
 * Form element that shows its title beside a checkable text view and flips the check on each tap.
 * Its value and its filled-out state are both the checked state. Before getView runs, both read as
 * false and errors are dropped.
 */
package de.evrono.appjobber.model.pageelems.registration;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import de.evrono.appjobber.R;

public class RegistrationCheckbox extends RegistrationPageElem<Boolean> {
	private CheckedTextView mText;

	@Override
	public String getType() {
		return TYPE_CHECKBOX;
	}

	@Override
	public View getView(Context context, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.regelem_checkbox, parent, false);

		mText = view.findViewById(android.R.id.checkbox);
		mText.setText(title);
		// The listener flips the state itself because a CheckedTextView does not toggle on a plain
		// click.
		mText.setOnClickListener((v) -> mText.setChecked(!mText.isChecked()));
		return view;
	}

	@Override
	public Boolean getValue() {
		return mText != null && mText.isChecked();
	}

	@Override
	public void setError(String error) {
		if (mText != null)
			mText.setError(error);
	}

	@Override
	public boolean isFilledOut() {
		return (mText != null && mText.isChecked());
	}
}
