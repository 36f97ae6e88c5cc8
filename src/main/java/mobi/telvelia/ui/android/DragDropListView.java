/*
 * A long press records the row's position and view and dims the row. While a drag is active, every
 * touch is handled here instead of by the list: the row moves with the finger, and on lift the row
 * under the finger becomes the target. The listener is called only for a drop on a different,
 * valid row, and it must reorder the adapter itself.
 */
package mobi.telvelia.ui.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * A list whose rows can be moved: a long press picks a row up, it follows the finger, and
 * letting go tells the drop listener the row's old and new positions. The listener moves the
 * item in the adapter.
 */
public class DragDropListView extends ListView {

    public interface OnDropListener {
        void onDrop(int from, int to);
    }

    OnDropListener dropListener;
    /**
     * INVALID_POSITION means no drag is active, and onTouchEvent then behaves like a plain list.
     */
    int dragPosition = INVALID_POSITION;
    View dragView;
    float dragStartY;

    public DragDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                dragPosition = position;
                dragView = view;
                // The row's vertical centre in list coordinates; the translation is the finger's
                // distance from it, so the row's centre follows the finger.
                dragStartY = view.getTop() + view.getHeight() / 2f;
                view.setAlpha(0.6f);
                return true;
            }
        });
    }

    public void setDropListener(OnDropListener listener) {
        this.dropListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragPosition == INVALID_POSITION) return super.onTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            dragView.setTranslationY(ev.getY() - dragStartY);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            int from = dragPosition;
            // Put back first: a moved row would still cover the point it was dragged to
            dragView.setTranslationY(0);
            int to = pointToPosition((int) ev.getX(), (int) ev.getY());
            dragView.setAlpha(1f);
            dragPosition = INVALID_POSITION;
            dragView = null;
            // A cancel, a drop on the same row, a drop outside every row, or a missing listener
            // ends the drag without a move.
            if (ev.getAction() == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from && dropListener != null) {
                dropListener.onDrop(from, to);
            }
            // Lets the list end the touch it started
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            // obtain hands out a pooled copy, so it is recycled once the list has seen it.
            super.onTouchEvent(cancel);
            cancel.recycle();
            break;
        }
        return true;
    }
}
