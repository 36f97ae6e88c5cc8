/*
 * Drag callbacks for front page containers that only write debug log lines when a drag starts and
 * when it ends.
 */
package unnamed;

import mobi.telvelia.ui.android.drag.DragLayer;

/**
 * The front page needs nothing while a container is dragged; the drag is only logged.
 */
public class FrontpageDragListener implements DragLayer.DragListener {

    @Override
    public void onDragStart(Object dragInfo) {
        TelveLiaLog.debug("FrontpageDragListener", new StringBuffer("Start drag frontpage: ").append(dragInfo));
    }

    /**
     * Move events do nothing and are not logged.
     */
    @Override
    public void onDragMove(int screenX, int screenY) {
    }

    @Override
    public void onDragEnd() {
        TelveLiaLog.debug("FrontpageDragListener", "Stop drag frontpage");
    }
}
