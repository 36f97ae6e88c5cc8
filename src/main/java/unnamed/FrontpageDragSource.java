/*
 * Handles the drop at the end of a front page drag. It looks for the container under the drop
 * point among the five known container ids. If that container holds a different page, the two
 * pages are swapped in SiteData and the front page lays its containers out again. A drop outside
 * every container, or back on the dragged container, changes nothing.
 */
package unnamed;

import android.view.View;

import mobi.telvelia.R;
import mobi.telvelia.frontpage.TelveLiaFrontpage;
import mobi.telvelia.ui.android.drag.DragLayer;

/**
 * A front page container dragged while configuring; dragInfo is its index (the container's tag).
 * Dropped on another container, the two pages swap places.
 */
public class FrontpageDragSource implements DragLayer.DragSource {

    /**
     * Checked in this order, and the first container that holds the drop point is the one used.
     */
    static final int[] CONTAINER_IDS = { R.id.frontpageTopContainer, R.id.frontpageSecondContainer,
            R.id.frontpageThirdContainer, R.id.frontpageFourthContainer, R.id.frontpageFifthContainer };

    TelveLiaFrontpage frontpage;

    public FrontpageDragSource(TelveLiaFrontpage frontpage) {
        this.frontpage = frontpage;
    }

    @Override
    public void onDrop(int screenX, int screenY, Object dragInfo) {
        if (!(dragInfo instanceof Integer)) return;
        int from = (Integer) dragInfo;
        for (int id : CONTAINER_IDS) {
            View container = frontpage.findViewById(id);
            // Containers without a page have no tag
            if (DragLayer.contains(container, screenX, screenY) && container.getTag() instanceof Integer) {
                int to = (Integer) container.getTag();
                if (to != from) {
                    TelveLiaLog.info("FrontpageDragSource", new StringBuffer("Swap frontpage ").append(from).append(" with ").append(to));
                    SiteData.swapFrontPageItems(from, to);
                    frontpage.layoutContainers();
                }
                // Stops at the first container hit, even when it is the dragged one, so no later
                // container is checked.
                return;
            }
        }
    }
}
