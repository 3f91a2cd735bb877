/*
 * Text field element whose type string comes from the constructor and is returned unchanged by
 * getType. getView inflates a Material text input, uses the title as the hint and picks the
 * keyboard from the type. The value and the filled-out check read the edit text, while errors go
 * to the surrounding layout.
 */
package de.evrono.appjobber.model.pageelems.registration;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import de.evrono.appjobber.R;

public class RegistrationText extends RegistrationPageElem<String> {
	public final String mTextType;
	private TextInputLayout mLayout;
	private TextInputEditText mText;

	public RegistrationText(String textType) {
		this.mTextType = textType;
	}

	@Override
	public String getType() {
		return mTextType;
	}

	@Override
	public View getView(Context context, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.regelem_text, parent, false);

		mLayout = view.findViewById(android.R.id.mask);
		mText = view.findViewById(android.R.id.text1);
		mLayout.setHint(this.title);

		// Only the email and password types change the input type; "text" or any other string
		// keeps what the layout declares.
		if (TYPE_TEXT_EMAIL.equals(mTextType))
			mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		else if (TYPE_TEXT_PASSWD.equals(mTextType))
			mText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		return view;
	}

	@Override
	public String getValue() {
		// Gives null before getView runs and "" for an empty field.
		return (mText != null && mText.getText() != null ? mText.getText().toString() : null);
	}

	@Override
	public void setError(String error) {
		if (mLayout != null)
			mLayout.setError(error);
	}

	@Override
	public boolean isFilledOut() {
		// Only the length is checked, so input of spaces alone counts as filled out.
		return (mText != null && mText.getText() != null && mText.getText().length() > 0);
	}
}
