/*
 * Every intercepted event goes to the detector first, whatever the pager then does with it. The
 * pull check runs only with interceptPull set and keeps its own record of the down point.
 * Returning true takes the rest of the gesture from the pages and hands it to the pager's
 * onTouchEvent.
 */
package mobi.telvelia.ui.android;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import unnamed.SwipeGestureDetector;

/**
 * A ViewPager that shows its touches to a swipe detector. Every touch passes
 * onInterceptTouchEvent first, also the ones its pages take, so the detector's listener always
 * knows where the touch went down; the screens feed it the rest from their touch listener.
 * With interceptPull set, a drag that goes more down than across is taken from the pages, so the
 * pager's own touch listener gets it (the front page's pull to refresh).
 */
public class TelveLiaViewPager extends ViewPager {

    SwipeGestureDetector gestureDetector;
    boolean interceptPull;
    float downX, downY;
    int touchSlop;

    public TelveLiaViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Touch slop in pixels for this display; a pull must go further than this before it is
        // taken.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setGestureDetector(SwipeGestureDetector gestureDetector, boolean interceptPull) {
        this.gestureDetector = gestureDetector;
        this.interceptPull = interceptPull;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        if (interceptPull) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float pull = ev.getY() - downY;
                // Downward only, and steeper than 45 degrees. With a slop of 16, a move 30 down
                // and 20 across is taken, while 30 down and 40 across is left to the pager. Upward
                // pulls are negative and are never taken.
                if (pull > touchSlop && pull > Math.abs(ev.getX() - downX)) {
                    return true;
                }
                break;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
