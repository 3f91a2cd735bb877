/*
 * Feeds each touch event to a GestureDetector and then hands the same event to the view itself, so
 * flings are recognised while taps and scrolls still reach the view. A fling counts only when it
 * moves far enough and fast enough along its dominant axis. It then calls one of four empty hooks
 * for a subclass to override.
 */
package de.evrono.appjobber.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tells the direction of a fling over a view; the other touches go on to the view.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * Both thresholds are compared with raw event values: distance in pixels between the down and
     * up events, and velocity as GestureDetector reports it in pixels per second.
     */
    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector mDetector;

    public OnSwipeTouchListener(Context context) {
        mDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1, the down event, can be null when the detector never saw the start of the
                // gesture; no direction can be computed then.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // The larger of |dx| and |dy| picks the axis, and a tie goes vertical. For
                // example, dx = 150, dy = -40 and velocityX = 300 is horizontal, passes both
                // thresholds of 100, and calls onSwipeRight because dx > 0.
                if (Math.abs(dx) > Math.abs(dy)) {
                    if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(velocityX) < SWIPE_VELOCITY) return false;
                    if (dx > 0) onSwipeRight(); else onSwipeLeft();
                } else {
                    if (Math.abs(dy) < SWIPE_DISTANCE || Math.abs(velocityY) < SWIPE_VELOCITY) return false;
                    if (dy > 0) onSwipeDown(); else onSwipeUp();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mDetector.onTouchEvent(event);
        // The view's own result is returned, so the detector never consumes an event.
        return v.onTouchEvent(event);
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeUp() {
    }

    public void onSwipeDown() {
    }
}
