/*
 * Handles the drop of a dragged site for the main pager. onDrop first checks the offline tab and
 * updates the download box through SiteData. Otherwise it finds the pager icon under the drop
 * point and asks the current adapter, MainSiteAdapter or MainSlideAdapter, to move the dragged
 * site there.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import java.util.List;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.drag.DragLayer;

/**
 * A site icon or slide dragged on the main screen; dragInfo is its index in the pager's sites.
 * Dropped on the download tab it joins the download box (or, on the download tab in offline
 * mode, leaves it); dropped on another icon of the pager the two swap places.
 */
public class SlideDragSource implements DragLayer.DragSource {

    DragLayer dragLayer;
    ViewPager viewPager;
    SiteInfo site;

    public SlideDragSource(DragLayer dragLayer, ViewPager viewPager, SiteInfo site) {
        this.dragLayer = dragLayer;
        this.viewPager = viewPager;
        this.site = site;
    }

    @Override
    public void onDrop(int screenX, int screenY, Object dragInfo) {
        // dragInfo must be an Integer index; anything else fails the cast.
        int dragIndex = (Integer) dragInfo;
        PagerAdapter adapter = viewPager.getAdapter();

        // The download tab reads "remove" only on the site pages in offline mode (as
        // MainSiteAdapter.enterConfigMode labels it)
        if (DragLayer.contains(dragLayer.findViewById(R.id.dropTabOffline), screenX, screenY)) {
            // Removal needs both the site-page adapter and offline mode; every other drop on the
            // tab adds the site.
            if (adapter instanceof MainSiteAdapter && TelveLiaController.isOfflineMode()) {
                TelveLiaLog.info("SlideDragSource", new StringBuffer("Remove site from download box: ").append(site.id));
                SiteData.removeSiteFromMyBox(site.id);
                // On the download tab the grid shows the box itself
                View dragView = viewPager.findViewById(dragIndex);
                // Only a view whose parent is a GridView can be taken out of the grid; otherwise
                // the box changes in SiteData alone.
                if (TelveLiaController.startupState == 3 && dragView != null && dragView.getParent() instanceof GridView) {
                    GridView grid = (GridView) dragView.getParent();
                    ((MainSiteAdapter.SiteGridAdapter) grid.getAdapter()).removeItem(dragIndex);
                    // The grid adapter binds new item views only, so the grid drops its views
                    grid.setAdapter(grid.getAdapter());
                }
            } else {
                TelveLiaLog.info("SlideDragSource", new StringBuffer("Add site to download box: ").append(site.id));
                SiteData.addSiteToMyBox(site.id);
            }
            // Returning here keeps a drop on the tab from also counting as a swap.
            return;
        }

        // Icons carry their site index as view id
        List<SiteInfo> sites = null;
        if (adapter instanceof MainSiteAdapter) sites = ((MainSiteAdapter) adapter).sites;
        else if (adapter instanceof MainSlideAdapter) sites = ((MainSlideAdapter) adapter).sites;
        // Any other adapter has no site list to reorder, so the drop is ignored.
        if (sites == null) return;
        for (int i = 0; i < sites.size(); i++) {
            // Skipping the dragged index keeps a drop on its own icon from moving it; the first
            // icon that matches wins, and a drop on empty space does nothing.
            if (i != dragIndex && DragLayer.contains(viewPager.findViewById(i), screenX, screenY)) {
                if (adapter instanceof MainSiteAdapter) ((MainSiteAdapter) adapter).moveSite(dragIndex, i);
                else ((MainSlideAdapter) adapter).moveSite(dragIndex, i);
                return;
            }
        }
    }
}
