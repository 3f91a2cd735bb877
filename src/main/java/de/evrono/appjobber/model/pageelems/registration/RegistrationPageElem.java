/*
 * Common base for registration form elements, with T as the type getValue returns. The public
 * fields configure an element before getView builds its widget. In the subclasses shown, getValue,
 * isFilledOut and setError act on the widget that getView built most recently.
 */
package de.evrono.appjobber.model.pageelems.registration;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class RegistrationPageElem<T> {
	public static final String TYPE_TEXT_INFO   = "info";
	public static final String TYPE_TEXT_EMAIL  = "email";
	public static final String TYPE_TEXT_PLAIN  = "text";
	public static final String TYPE_TEXT_PASSWD = "password";
	public static final String TYPE_CHECKBOX    = "boolean-numeric";
	public static final String TYPE_VALUELIST   = "enum";

	public String title = "";
	public String placeholder = "";
	public String key = "";
	/**
	 * Every element starts out required.
	 */
	public boolean required = true;

	abstract public String getType();
	abstract public boolean isFilledOut();
	abstract public View getView(Context context, ViewGroup parent);
	abstract public void setError(String error);
	abstract public T getValue();
}
