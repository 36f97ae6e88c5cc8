/*
 * Gesture callbacks keep their results in fields for the caller to read after the detector
 * returns. onDown records the start point and clears the flags, and onFling sets at most one
 * direction flag.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Remembers where the last touch went down and which way the last fling went. A fling counts as
 * a swipe when it moves more across than up or down, by at least 48dp.
 */
public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

    float startX, startY;
    boolean swipeLeft, swipeRight;

    @Override
    public boolean onDown(MotionEvent e) {
        startX = e.getX();
        startY = e.getY();
        swipeLeft = false;
        swipeRight = false;
        // Returning false keeps onTouchEvent false for the down event, so only a fling makes it
        // return true.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Measured from the point onDown kept: e1 can be null when the down event went elsewhere.
        float dx = e2.getX() - startX;
        float dy = e2.getY() - startY;
        swipeLeft = false;
        swipeRight = false;
        // The horizontal move must dominate and also exceed AppHelper.dpToPx(48) pixels. If that
        // is 96, a fling with dx -120 and dy 30 is a left swipe, while dx -120 and dy 150 is
        // neither.
        if (Math.abs(dx) > Math.abs(dy) && Math.abs(dx) > AppHelper.dpToPx(48)) {
            if (dx < 0) swipeLeft = true;
            else swipeRight = true;
        }
        // Any fling is reported, so the detector's onTouchEvent returns true.
        return true;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public boolean isSwipeLeft() {
        return swipeLeft;
    }

    public boolean isSwipeRight() {
        return swipeRight;
    }

    /**
     * True when the last fling was a swipe either way, the one that may turn a page.
     */
    public boolean isEnabled() {
        return swipeLeft || swipeRight;
    }
}
