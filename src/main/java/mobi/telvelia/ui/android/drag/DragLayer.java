/*
 * The two touch paths share state. onInterceptTouchEvent records every down point, and startDrag
 * reuses it as the grab point. From then on, both intercept and onTouchEvent pass events to
 * handleDrag until an up or a cancel ends the drag. The drawn copy is a bitmap taken when the drag
 * starts, placed on each frame so the finger keeps holding the same spot of it.
 */
package mobi.telvelia.ui.android.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The layer the screens drag icons and pages over. A child's touch listener calls startDrag on
 * the touch down; from the next move the layer takes the touch from its children, draws a copy
 * of the dragged view under the finger and, when the finger lifts, hands the drop point to the
 * drag source. Drop points are screen coordinates, so a source can test any view with contains.
 */
public class DragLayer extends FrameLayout {

    /**
     * The side a drag starts from: it decides what a drop at a point does.
     */
    public interface DragSource {
        void onDrop(int screenX, int screenY, Object dragInfo);
    }

    /**
     * Follows a drag while it runs.
     */
    public interface DragListener {
        void onDragStart(Object dragInfo);
        void onDragMove(int screenX, int screenY);
        void onDragEnd();
    }

    DragSource dragSource;
    DragListener dragListener;
    Object dragInfo;
    /**
     * True from startDrag until endDrag; while it is set, the layer takes every touch from its
     * children.
     */
    boolean dragging = false;

    // The copy of the dragged view, drawn at the finger less the point where the finger held it
    Bitmap dragBitmap;
    Paint dragPaint = new Paint();
    float downX, downY, touchX, touchY;
    /**
     * Offset of the grab point inside the dragged view, so the copy does not jump to put its top
     * left corner under the finger.
     */
    float holdX, holdY;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An alpha of 160 out of 255 draws the copy about 63 percent opaque, so what lies under it
        // stays visible.
        dragPaint.setAlpha(160);
    }

    public void setDragListener(DragListener listener) {
        this.dragListener = listener;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Starts dragging v, which the finger pressed at the last touch down. dragInfo goes back to
     * the source on the drop; dragAction is always 0, a move.
     */
    public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
        this.dragSource = source;
        this.dragInfo = dragInfo;
        this.dragging = true;
        // The copy starts at the down point, so it first appears exactly over the view it was
        // taken from.
        touchX = downX;
        touchY = downY;
        // A view that has not been laid out gives no bitmap. The drag still runs and drops but
        // draws nothing, and the hold offset keeps its previous values.
        if (v.getWidth() > 0 && v.getHeight() > 0) {
            dragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(dragBitmap));
            Rect rect = new Rect();
            v.getDrawingRect(rect);
            // Converts v's bounds into this layer's coordinates, the same space as downX and
            // downY. For example, pressed at (120, 300) on a view whose top left here is (100,
            // 250), the hold offset is (20, 50).
            offsetDescendantRectToMyCoords(v, rect);
            holdX = downX - rect.left;
            holdY = downY - rect.top;
        }
        if (dragListener != null) dragListener.onDragStart(dragInfo);
        invalidate();
    }

    /**
     * True when the view is on screen and the screen point falls inside it.
     */
    public static boolean contains(View view, int screenX, int screenY) {
        if (view == null || !view.isShown()) return false;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return screenX >= location[0] && screenX < location[0] + view.getWidth()
                && screenY >= location[1] && screenY < location[1] + view.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The down point is kept on every touch, drag or not, because a child's listener calls
        // startDrag only after this has run, and startDrag needs it.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        if (dragging) {
            // The event that takes the touch over is not passed on to onTouchEvent
            handleDrag(ev);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return super.onTouchEvent(ev);
        handleDrag(ev);
        return true;
    }

    private void handleDrag(MotionEvent ev) {
        touchX = ev.getX();
        touchY = ev.getY();
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Listeners get raw screen coordinates, like the drop does, while the copy is drawn
            // from the layer coordinates stored above.
            if (dragListener != null) dragListener.onDragMove((int) ev.getRawX(), (int) ev.getRawY());
            break;
        case MotionEvent.ACTION_UP:
            // The drag ends before the source hears the drop, so onDragEnd has already run and
            // isDragging is false inside onDrop.
            endDrag();
            dragSource.onDrop((int) ev.getRawX(), (int) ev.getRawY(), dragInfo);
            break;
        case MotionEvent.ACTION_CANCEL:
            endDrag();
            break;
        }
        invalidate();
    }

    private void endDrag() {
        dragging = false;
        dragBitmap = null;
        if (dragListener != null) dragListener.onDragEnd();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the copy sits above every view in the layer.
        super.dispatchDraw(canvas);
        if (dragging && dragBitmap != null) {
            canvas.drawBitmap(dragBitmap, touchX - holdX, touchY - holdY, dragPaint);
        }
    }
}
