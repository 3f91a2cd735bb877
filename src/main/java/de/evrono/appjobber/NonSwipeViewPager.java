package de.evrono.appjobber;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that does not page by swiping while a map page is shown, so that the map gets the gestures.
 */
public class NonSwipeViewPager extends ViewPager {
    private boolean mMapFragment;

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMapFragment(boolean mapFragment) {
        mMapFragment = mapFragment;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mMapFragment && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mMapFragment && super.onTouchEvent(ev);
    }
}
