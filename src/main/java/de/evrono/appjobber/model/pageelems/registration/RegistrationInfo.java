/*
 * Read-only form element that shows its title as plain text. It always counts as filled out, has a
 * null value and ignores errors, so form checks pass over it.
 */
package de.evrono.appjobber.model.pageelems.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class RegistrationInfo extends RegistrationPageElem<Void> {
	public RegistrationInfo() {}

	@Override
	public String getType() {
		return TYPE_TEXT_INFO;
	}

	@Override
	public View getView(Context context, ViewGroup parent) {
		// A fresh TextView is built on every call and is not attached to parent.
		TextView view = new TextView(context);
		view.setText(this.title);
		return view;
	}

	@Override
	public boolean isFilledOut() {
		return true;
	}

	@Override
	public Void getValue() {
		return null;
	}

	@Override
	public void setError(String error) {
		//not implemented
	}
}
