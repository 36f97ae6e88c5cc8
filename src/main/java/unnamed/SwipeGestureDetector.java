/*
 * GestureDetector bound to a SwipeGestureListener. detectSwipe is onTouchEvent under another name,
 * so callers pass each MotionEvent through it and then read the direction from the listener.
 */
package unnamed;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Feeds touch events to a SwipeGestureListener. onTouchEvent returns true on a fling.
 */
public class SwipeGestureDetector extends GestureDetector {

    public SwipeGestureDetector(Context context, SwipeGestureListener listener) {
        super(context, listener);
    }

    public boolean detectSwipe(MotionEvent event) {
        return onTouchEvent(event);
    }
}
