/*
 * Form element that lets the user pick one pair from a spinner, showing each pair's second string
 * and returning the whole pair as its value. Choices can be set before or after getView.
 * setChoices stores the list and refills an existing adapter. getView creates the adapter once
 * and, on later calls, refills it from the stored list, so the spinner shows the latest choices
 * either way.
 */
package de.evrono.appjobber.model.pageelems.registration;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.evrono.appjobber.R;

import java.util.ArrayList;
import java.util.List;

public class RegistrationValueList extends RegistrationPageElem<Pair<String, String>> {
	private Spinner mSpinner;
	private CountriesListAdapter mAdapter;
	private List<Pair<String, String>> mChoices;

	public void setChoices(List<Pair<String, String>> choices) {
		mChoices = choices;
		// Before the first getView there is no adapter yet, and getView picks up the stored list.
		if (mAdapter != null)
			mAdapter.setData(choices);
	}

	@Override
	public String getType() {
		return TYPE_VALUELIST;
	}

	@Override
	public View getView(Context context, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.regelem_valuelist, parent, false);
		TextView header = view.findViewById(android.R.id.text1);
		mSpinner = view.findViewById(R.id.choices);

		// The header shows the placeholder, not the title.
		header.setText(placeholder);
		// Reusing one adapter keeps setChoices and later getView calls feeding the same instance
		// that the spinner holds.
		if (mAdapter == null) {
			mAdapter = new CountriesListAdapter(context, mChoices);
		} else
			mAdapter.setData(mChoices);
		mSpinner.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void setError(String error) {
		if (mSpinner != null)
			try {
				((TextView) mSpinner.getSelectedView()).setError(error);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public boolean isFilledOut() {
		// Before getView runs, this is false.
		return (mSpinner != null && mSpinner.getSelectedItem() != null);
	}

	@Override
	public Pair<String, String> getValue() {
		// Returns the pair at the selected position, or null before getView has created the
		// spinner and adapter.
		return (mSpinner != null && mAdapter != null
			? mAdapter.getItem(mSpinner.getSelectedItemPosition()) : null);
	}

	/**
	 * Renders each pair by its second string in both the closed spinner and its drop-down, using
	 * the same platform item layout.
	 */
	private static class CountriesListAdapter extends ArrayAdapter<Pair<String, String>> {
		private static class ViewHolder {
			public TextView text;

			ViewHolder(View view) {
				text = view.findViewById(android.R.id.text1);
			}
		}

		CountriesListAdapter(@NonNull Context context, @Nullable List<Pair<String, String>> countries) {
			super(
				context,
				android.R.layout.simple_spinner_dropdown_item,
				android.R.id.text1,
				countries);
		}

		public void setData(@Nullable List<Pair<String, String>> items) {
			items = new ArrayList<>(items); // may be the list this adapter holds, which clear() empties
			clear();
			addAll(items);

			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			return createView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			return createView(position, convertView, parent);
		}

		/**
		 * getView and getDropDownView share this method. A newly inflated view stores a ViewHolder
		 * in its tag, so a recycled view skips findViewById.
		 */
		private View createView(int position, @Nullable View convertView, ViewGroup parent) {
			View result;
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				result = inflater.inflate(android.R.layout.simple_spinner_dropdown_item,
					parent, false);
				holder = new ViewHolder(result);
				result.setTag(holder);
			} else {
				result = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			Pair<String, String> item = getItem(position);
			// The pair's first string is never displayed.
			if (item != null)
				holder.text.setText(item.second);

			return result;
		}
	}
}
