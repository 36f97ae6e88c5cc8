/*
 * Watches the vertical scroll position of its single child and reports two moments to the listener
 * from onScrollChanged. Nothing is reported while there is no listener or no child.
 */
package mobi.telvelia.ui.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import unnamed.PageLoadListener;

/**
 * The scroll view of one news details page. It tells its listener when the reader starts
 * scrolling down from the top (onLoadStart) and when the end of the page comes into view
 * (onLoadComplete).
 */
public class NewsDetailsScroll extends ScrollView {

    PageLoadListener scrollViewListener;

    public NewsDetailsScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(PageLoadListener listener) {
        this.scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollViewListener == null || getChildCount() == 0) return;
        // Fires only on the step that leaves the very top, so coming back to the top and scrolling
        // down again fires it again.
        if (oldt == 0 && t > 0) {
            scrollViewListener.onLoadStart();
        }
        // Checked only on downward moves. The end is in view when the child's bottom is at or
        // above the viewport height plus the scroll. For example, a child bottom of 2000 with
        // height 800 fires at scroll 1200 and at every further downward step, not just once.
        if (t > oldt && getChildAt(0).getBottom() <= getHeight() + t) {
            scrollViewListener.onLoadComplete();
        }
    }
}
