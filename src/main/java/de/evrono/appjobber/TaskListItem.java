/*
 * Caches the child views of one task list row, found once from the row's root view, and passes
 * clicks on to a listener that can be set later.
 */
package de.evrono.appjobber;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * <p>
 * View holder for the TaskList list items.
 */
public class TaskListItem {

    public TextView text1;
    public TextView text2;
    public ImageView front;
    public ImageView back;
    public CheckBox checkBox;

    private View.OnClickListener mOnClickListener;

    public TaskListItem(View base) {
        text1 = base.findViewById(R.id.text1);
        text2 = base.findViewById(R.id.text2);
        front = base.findViewById(R.id.front_icon);
        back = base.findViewById(R.id.back_icon);
        // findViewById returns null when the layout has no such id, so rows without the filter
        // checkbox leave checkBox null.
        checkBox = base.findViewById(R.id.filter_checkbox);
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;

    }

    public void onClick(View v) {
        // Clicks that arrive before any listener is set are dropped.
        if(mOnClickListener != null)
            mOnClickListener.onClick(v);
    }

    /**
     * A row is a filter row exactly when its layout supplied the filter checkbox.
     */
    public boolean isFilterItem() {
        return checkBox != null;
    }
}
