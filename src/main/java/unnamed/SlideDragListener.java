/*
 * Drag listener for the main screen's DragLayer. On each move it looks up the next and previous
 * page tabs and clicks the one the pointer has just entered. hoveredTab remembers the tab under
 * the pointer between moves and is reset at the start and end of each drag.
 */
package unnamed;

import android.view.View;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.drag.DragLayer;

/**
 * While an icon is dragged on the main screen, holding it over the next or previous page tab
 * turns the page once, as a tap on that tab does.
 */
public class SlideDragListener implements DragLayer.DragListener {

    DragLayer dragLayer;
    View hoveredTab;

    public SlideDragListener(DragLayer dragLayer) {
        this.dragLayer = dragLayer;
    }

    @Override
    public void onDragStart(Object dragInfo) {
        hoveredTab = null;
    }

    @Override
    public void onDragMove(int screenX, int screenY) {
        View nextTab = dragLayer.findViewById(R.id.dropTabNextPage);
        View previousTab = dragLayer.findViewById(R.id.dropTabPreviousPage);
        View tab = null;
        // Next is tested first, so where the two tabs overlap the page turns forward.
        if (DragLayer.contains(nextTab, screenX, screenY)) tab = nextTab;
        else if (DragLayer.contains(previousTab, screenX, screenY)) tab = previousTab;
        // Turn only on entering the tab, not on every move inside it
        if (tab != null && tab != hoveredTab) tab.performClick();
        hoveredTab = tab;
    }

    @Override
    public void onDragEnd() {
        hoveredTab = null;
    }
}
