/*
 * Lays out the top-news sites as pages of rowCount × columnCount cells inside a ViewPager, one
 * GridView per page, each fed by an inner grid adapter. Every cell goes through bindSiteView,
 * which stores the bound SiteInfo as the cell's tag and the site's list index as its view id.
 * Refreshes, clicks, drags and swaps later find cells through that id with findViewById(index).
 * The sites list and pageCount are shared by the pager, the grid adapters and the listeners. A
 * long press turns on config mode, after which a touch-down starts a drag through the DragLayer,
 * and moveSite swaps two sites both here and in SiteData.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.drag.DragLayer;
import mobi.telvelia.ui.view.TelveLiaActivity;
import mobi.telvelia.ui.view.TelveLiaMain;

public class MainSlideAdapter extends PagerAdapter {
	/**
	 * Cell whose overlay was shown by a click, kept so hideForeground can hide it later and then
	 * clear it.
	 */
	View clickedView;
	List<SiteInfo> sites;
	Context context;
	ViewPager viewPager;
	DragLayer dragLayer;
	int iconHeight, iconWidth;
	
	int spareCounter = 0;
	/**
	 * Zero means the title limit has not been measured yet; bindSiteView computes it on first use
	 * and keeps it.
	 */
	int maxTitleLength = 0;
	int pageCount, rowCount, columnCount, availableWidth, availableHeight, itemSpacing;
	/**
	 * When true, touches on cells are consumed for dragging instead of opening sites.
	 */
	boolean configMode;
	
	public MainSlideAdapter(Context context, ViewPager viewPager, DragLayer dragLayer, int rowCount, int columnCount, int width, int height, int itemSpacing) {
		this.context = context;
		this.viewPager = viewPager;
		this.dragLayer = dragLayer;
		
		this.rowCount = rowCount;
		this.columnCount = columnCount;
		this.availableWidth = width;
		this.availableHeight = height;
		this.itemSpacing = itemSpacing;
		
		this.sites = new ArrayList<SiteInfo>();
		// Ids with no matching site are logged and skipped, so sites can be shorter than
		// topNewsSiteIds.
		for (int siteId: SiteData.topNewsSiteIds) {
			SiteInfo siteInfo = SiteData.findSiteById(siteId);
			if (siteInfo != null) {
				sites.add(siteInfo);
			} else
				TelveLiaLog.error(this.getClass().getSimpleName(), new StringBuffer("Error set top news siteId = ").append(siteId));
		}
		TelveLiaLog.info(this.getClass().getSimpleName(), "Total top news site = " + String.valueOf(this.sites.size()));
		
		configMode = false;
		
		// Splits the width into equal columns with a gap on both edges and between cells, e.g.
		// width 480, spacing 10, 3 columns gives (480 - 40) / 3 = 146.
		iconWidth = (availableWidth - itemSpacing * (columnCount + 1))/columnCount;
		// Same split for height with one extra pixel removed, e.g. height 400, spacing 10, 2 rows
		// gives (400 - 30 - 1) / 2 = 184, then 183 when density is above 160.
		iconHeight = (availableHeight - itemSpacing * (rowCount + 1) - 1)/rowCount;
		if (TelveLiaController.screenDensity > 160) iconHeight--;
		
		// Ceiling division: 10 sites on 2 × 3 pages gives 9 / 6 + 1 = 2 pages; an empty list gives
		// -1 / 6 = 0 (Java truncates toward zero), plus 1, so one page.
		pageCount = (sites.size() - 1)/(rowCount * columnCount) + 1;
		TelveLiaLog.info(this.getClass().getSimpleName(), new StringBuffer("Initialize MainSwipeAdapter done. Number of page = ")
				.append(pageCount)
				.append(", icon width: ").append(iconWidth)
				.append(", icon height: ").append(iconHeight)
				.append(", spacing: ").append(itemSpacing).toString());
	}
	
	@Override
	public int getCount() {
		return pageCount;
	}
	
	@Override
    public void destroyItem(View collection, int position, Object view) {
        ((ViewPager) collection).removeView((View) view);
    }
	
	@Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are identified by the view object itself, which instantiateItem returns.
        return view == object;
    }
	
	@Override
    public int getItemPosition(Object object) {
        // The default answer is POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild pages
        // that are already instantiated.
        return super.getItemPosition(object);
    }
	
	@Override
    public Object instantiateItem(View container, int pageIndex) {
		// A grid already tagged for this page under the container is returned as it is, with no
		// inflating or adding.
		View view = container.findViewWithTag(gridTagFor(pageIndex));
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.main_site_slide_list, null); 
			GridView gridNews = (GridView)view.findViewById(R.id.newsGrid);
			gridNews.setTag(gridTagFor(pageIndex));
			gridNews.setVerticalScrollBarEnabled(false);
			// Smaller screen classes get a fixed 2px padding instead of the item spacing.
			if (TelveLiaController.screenSizeClass < TelveLiaController.screenSizeNormal)
				gridNews.setPadding(2, 2, 2, 0);
			else gridNews.setPadding(itemSpacing, itemSpacing, itemSpacing, 0);
			gridNews.setVerticalSpacing(itemSpacing);
			gridNews.setHorizontalSpacing(itemSpacing);
			gridNews.setNumColumns(columnCount);
			gridNews.setColumnWidth(iconWidth);	
			
			// Each page gets its own grid adapter holding its page index, so it can compute site
			// indexes from grid positions.
			SlideGridAdapter adapter = new SlideGridAdapter(pageIndex);
	    	gridNews.setAdapter(adapter);
	    	((ViewPager) container).addView(view);			
		}
		return view;
    }
	
	/**
	 * Gives tags such as "NEWSGRID-3", which instantiateItem and showAllLoading use to find a
	 * page's grid.
	 */
	public String gridTagFor(int index) {
		return new StringBuffer("NEWSGRID-").append(index).toString();
	}
	
	public void showAllLoading(ViewPager pager) {
		// Covers only the current page and the one after it, stopping at the last page.
		for (int i=pager.getCurrentItem(); i<=pager.getCurrentItem() + 1 && i<pageCount; i++) {
			GridView currentGrid = (GridView)pager.findViewWithTag(gridTagFor(i));
			if (currentGrid == null) {
        		TelveLiaLog.error(MainSlideAdapter.class.getSimpleName(), new StringBuffer("Current slide grid not found: ").append(i));
        	} else {
		        for (int i2=0; i2 < currentGrid.getChildCount(); i2++) {
		        	View childSite = currentGrid.getChildAt(i2);
		        	// Cells hidden as padding past the last site are left alone.
		        	if (childSite != null && childSite.getVisibility() == View.VISIBLE) {
		        		childSite.findViewById(R.id.siteLogo).setVisibility(View.GONE);
	        		 	childSite.findViewById(R.id.loading).setVisibility(View.VISIBLE);
		        	}
		        }
        	}
		}
        TelveLiaLog.info(this.getClass().getSimpleName(), "Show all loading top news data done.");
	}
	
	public void refreshSites(ViewPager pager, boolean reorder) {
		sites.clear();
		if (reorder) {
			// Ids without a site get an empty SiteInfo, so the array has no null gaps when sorted
			// by SiteInfo's own compareTo.
			SiteInfo[] temps = new SiteInfo[SiteData.topNewsSiteIds.length];
			int tempIndex = 0;
			for (int siteId: SiteData.topNewsSiteIds) {
				SiteInfo siteInfo = SiteData.findSiteById(siteId);
				if (siteInfo != null)
					temps[tempIndex++] = siteInfo;
				else temps[tempIndex++] = new SiteInfo();
			}
			Arrays.sort(temps);			
			for (int i=0; i<temps.length; i++) {
				// After sorting, only sites that have a topNewsId are kept, which drops the empty
				// placeholders; the non-reorder branch keeps every site found.
				if (temps[i] != null && temps[i].topNewsId != null) sites.add(temps[i]);
			}
			TelveLiaLog.info(this.getClass().getSimpleName(), "Reorder site by time");
		} else {
			for (int siteId: SiteData.topNewsSiteIds) {
				SiteInfo siteInfo = SiteData.findSiteById(siteId);
				if (siteInfo != null) 
					sites.add(siteInfo);
			}
		}
		
		// Page count uses the same ceiling formula as the constructor, for the new list size.
		pageCount = (sites.size() - 1)/(rowCount * columnCount) + 1;
		
		// Only cells that currently exist are rebound, located by the index id set in
		// bindSiteView.
		for (int i=0; i<sites.size(); i++) {
			View slide = pager.findViewById(i);
			if (slide != null) {
				bindSiteView(slide, i);
			}
		}
		TelveLiaLog.info(this.getClass().getSimpleName(), "Update top news info done.");
	}
	
	public void refreshImages(ViewPager pager, int spareCounter) {
		for (int i=0; i<sites.size(); i++) {
			View slideView = pager.findViewById(i);
			if (slideView != null) {
				bindSiteView(slideView, i);
			} else {
				TelveLiaLog.error(this.getClass().getSimpleName(), new StringBuffer("Site view is null at: ").append(i));	
			}
		}		
		TelveLiaLog.info(this.getClass().getSimpleName(), "Update top news image done.");
	}
	
	private void bindSiteView(View slideView, int index) {
		// The tag holds the SiteInfo bound last time, or null for a fresh cell.
		SiteInfo old = (SiteInfo)slideView.getTag();
		SiteInfo current = sites.get(index);
		
		// Fast path: same site and same timestamp, with no cover still marked "loading", only
		// needs the relative time text updated.
		if (old != null && current.originTimeStamp == old.originTimeStamp && 
				current.id == old.id && slideView.findViewWithTag("loading") == null) {			
			((TextView)slideView.findViewById(R.id.txtNewsDate)).setText(
					AppHelper.timeAgo(current.originTimeStamp));
			return;
		}
		
		TelveLiaLog.debug(new StringBuffer("Update image at: ").append(index).append(" for site id: ").append(current.id));
		
		// Layouts without the text element are logged and left unbound.
		if (slideView.findViewById(R.id.siteText) == null) {
			TelveLiaLog.error(MainSlideAdapter.class.getSimpleName(), "Site view has no text element.");
			return;
		}
		
		slideView.findViewById(R.id.siteText).setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
		
		String siteIconPath = ImageCache.getIconPath(current.getIcon());
		Bitmap bm = ImageCache.loadLocalBitmap(siteIconPath, true);
		if (bm != null) {
			((ImageView)slideView.findViewById(R.id.siteLogo)).setImageBitmap(bm);
		} else {
			((ImageView)slideView.findViewById(R.id.siteLogo)).setImageResource(0);
			ImageCache.requestImage(siteIconPath);			
		}
		
		String coverImagePath = current.topNewsId == null ? null : ImageCache.getMediumImagePath(current.englishName, current.topNewsId);
		
		ImageView newsCoverImage = ((ImageView)slideView.findViewById(R.id.slideNewsThumb));
		newsCoverImage.setLayoutParams(new RelativeLayout.LayoutParams(iconWidth, iconHeight));
		newsCoverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		
		Bitmap image = ImageCache.loadBitmap(coverImagePath, true);
		if (image == null) {
			// The spinner replaces the logo while the cover is missing.
			slideView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			slideView.findViewById(R.id.siteLogo).setVisibility(View.GONE);
			
			// Keep showing the previous cover while the new one is loading
			if (old != null) {
				image = old.topNewsId == null ? null : ImageCache.loadBitmap(ImageCache.getMediumImagePath(old.englishName, old.topNewsId), true);
			}
			if (image != null) {
				newsCoverImage.setImageBitmap(image);
			}
			else {
				// With no old cover either, the shared placeholder is shown centered rather than
				// cropped.
				newsCoverImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				newsCoverImage.setImageBitmap(TelveLiaController.thumbBitmap);
			}
			// The "loading" tag keeps this cell off the fast path, so the next bind tries the
			// cover again.
			newsCoverImage.setTag("loading");
			ImageCache.requestImage(coverImagePath);
		}
		else {
			// Replacing the "loading" tag lets later binds of the same site take the fast path.
			newsCoverImage.setTag(coverImagePath);
			newsCoverImage.setImageBitmap(image);
			slideView.findViewById(R.id.loading).setVisibility(View.GONE);
			slideView.findViewById(R.id.siteLogo).setVisibility(View.VISIBLE);
		}
		
		TextView txtSiteName = ((TextView)slideView.findViewById(R.id.txtSiteName));
		TextView txtDescription = (TextView)slideView.findViewById(R.id.txtNewsBrief);
		
		// Estimate how many characters of the site name fit, from the width of a sample text
		if (maxTitleLength < 1) {
	    	float avgSymWidth = txtSiteName.getPaint().measureText("Bao");
	    	// The sample text is three characters, so its width divided by per-character width is
	    	// multiplied by 3. If dpToPx(5) gives 8 and the sample measures 24 px on a 146 px
	    	// cell, (int)(138 / 24) = 5, times 3 gives 15.
	    	maxTitleLength = (int)((iconWidth - AppHelper.dpToPx(5))/avgSymWidth) * 3;
		} 
					
		// Long names use shortName only when it has more than 4 characters and fewer than the
		// limit. Otherwise the name is cut to limit - 1 characters plus "..", e.g. with a limit of
		// 15 that is 14 characters plus "..".
		if (current.name.length() > maxTitleLength) {
			if (current.shortName == null || current.shortName.length() <= 4 || current.shortName.length() >= maxTitleLength) 
				txtSiteName.setText(new StringBuffer(current.name.substring(0, maxTitleLength - 1)).append("..").toString());
			else txtSiteName.setText(current.shortName);
		} else txtSiteName.setText(current.name);
		
		((TextView)slideView.findViewById(R.id.txtNewsDate)).setText(AppHelper.timeAgo(current.originTimeStamp));
		txtDescription.setText(current.topNewsTitle); 
		
		// Listeners are set again on every full bind; they read the site index from the view id.
		slideView.setOnClickListener(new SlideClickListener());		
		slideView.setOnLongClickListener(new SlideLongClickListener());
		slideView.setOnTouchListener(new SlideTouchListener());
		// The index id is what pager.findViewById(i) matches in the refresh, touch, click and move
		// code.
		slideView.setId(index);	
		slideView.setTag(current);
	}
	
	class SlideTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent ev) {			
			int touchedIndex = view.getId();
			
			boolean isOnConfig = false;
			// Outside config mode, ACTION_DOWN falls through into the ACTION_UP case, which also
			// does nothing, so false is returned and normal click handling goes on.
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN: {
									
				TelveLiaLog.info(this.getClass().getSimpleName(), new StringBuffer("Touch down site index: ").append(touchedIndex));
				if (configMode) {
					// A negative id means no site index has been assigned to this view.
					if (touchedIndex < 0) return false;
					
					view.findViewById(R.id.slideForeground).getLayoutParams().width = iconWidth;				
					view.findViewById(R.id.slideForeground).getLayoutParams().height = iconHeight;
					view.findViewById(R.id.slideForeground).setVisibility(View.VISIBLE);
					// A new drag starts only if none is already in progress; the overlay is shown
					// either way.
					if (dragLayer.isDragging()) {
						TelveLiaLog.info(this.getClass().getSimpleName(), "Draw layer is draging...");
					} else {
						TelveLiaLog.info(this.getClass().getSimpleName(), new StringBuffer("Start drag icon: ").append(touchedIndex));
						dragLayer.setDragListener(new SlideDragListener(dragLayer));
						dragLayer.startDrag(view, new SlideDragSource(dragLayer, viewPager, sites.get(touchedIndex)), touchedIndex, 0);
					}
					isOnConfig = true;
					break;
				}
			}
			case MotionEvent.ACTION_UP: {
				if (configMode) {
					view.findViewById(R.id.slideForeground).setVisibility(View.GONE);
					isOnConfig = true;
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (configMode) {
					view.findViewById(R.id.slideForeground).setVisibility(View.GONE);
					isOnConfig = true;
				}
				break;
			}
			default: {
				
			}
			}
			
			// Returning true consumes the event, so the view's own click and long-click handling
			// does not run while in config mode.
			if (isOnConfig) return true;
			
			return false;
		}		
	}
	
	class SlideClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			int siteIndex = view.getId();
				
			// The id can be out of range if the list shrank after this cell was bound.
			if (siteIndex < 0 || siteIndex >= sites.size()) {
				TelveLiaLog.error("MainSlideAdapter", new StringBuffer("Error get site in slide pager index = ").append(siteIndex).toString());
				return;
			}
			SiteInfo siteInfo = sites.get(siteIndex);
			
			
			clickedView = view;
			view.findViewById(R.id.slideForeground).getLayoutParams().width = iconWidth;				
			view.findViewById(R.id.slideForeground).getLayoutParams().height = iconHeight;
			// The overlay stays visible until hideForeground is called.
			view.findViewById(R.id.slideForeground).setVisibility(View.VISIBLE);
			
			
			if (TelveLiaController.isNetworkConnected()) {
				((TelveLiaActivity)context).showLoading();
			}
			
			// The chosen index is stored in SiteData before navigating.
			SiteData.sitePosition = siteIndex;
			
			// Landscape only selects the channel; portrait opens the site.
			if (((TelveLiaActivity)context).screenWidth > ((TelveLiaActivity)context).screenHeight) {
				TelveLiaController.selectChannel(siteInfo.getChannelId());
			} else {		
				TelveLiaController.openSite(siteInfo.getChannelId(), 0, false);
			}
		}
	}
	
	private class SlideLongClickListener implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View view) {
			// Returns true so the long press is consumed; enterConfigMode ignores repeat calls.
			enterConfigMode();
			
			return true;
		}
	}
	
	public class SlideGridAdapter extends BaseAdapter {		
		int pageIndex, itemCount;		
		
		public SlideGridAdapter(int gridIndex) 
		{
			this.pageIndex = gridIndex;
			// Pages before pageCount get a full grid of cells; cells past the last site are hidden
			// in getView.
			if (gridIndex < pageCount)
				itemCount = columnCount * rowCount;
			else itemCount = sites.size() - (columnCount * gridIndex * rowCount);
		}
		
		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		// Binds the site at this grid position, or hides cells past the last site
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {				
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.main_site_slide_item, null);							
			}

			// Flat site index, e.g. page 1 on a 2 × 3 grid at position 2 gives 1 * 6 + 2 = 8.
			int siteIndex = pageIndex * columnCount * rowCount + position;
			if (siteIndex < sites.size())
				bindSiteView(convertView, siteIndex);
			else convertView.setVisibility(View.INVISIBLE);			
			
			return convertView;
		}
	}
	
	public void hideForeground() {
		if (clickedView != null) {
			clickedView.findViewById(R.id.slideForeground).setVisibility(View.GONE);
			clickedView = null;
		}
	}
	
	public void enterConfigMode() {
		// Repeated long presses do nothing once config mode is on.
		if (configMode) return;
		
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to config mode..."));
		configMode = true;

		((TelveLiaMain)context).inflateConfigView();
		
		((TextView)dragLayer.findViewById(R.id.dropTabOffline)).setText(context.getText(R.string.main_offline_add));
		
		// Config mode shows the drop layer and hides the toolbar; the tab may not exist, so it is
		// null-checked.
		dragLayer.findViewById(R.id.telveliaDropLayer).setVisibility(View.VISIBLE);
		dragLayer.findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
		if (dragLayer.findViewById(R.id.telveliaTab) != null)
			dragLayer.findViewById(R.id.telveliaTab).setVisibility(View.INVISIBLE);		
	}
	
	public void exitConfigMode() {	
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to normal mode..."));
		if (configMode) {
			configMode = false;
			dragLayer.findViewById(R.id.telveliaDropLayer).setVisibility(View.GONE);
			dragLayer.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			if (dragLayer.findViewById(R.id.telveliaTab) != null)
				dragLayer.findViewById(R.id.telveliaTab).setVisibility(View.VISIBLE);	
			// Tells the pager the data changed after leaving config mode; with the default item
			// position, existing pages are kept.
			notifyDataSetChanged();
			viewPager.invalidate();
			TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to normal done."));
		}						
	}
	
	public void moveSite(int dragIndex, int dropIndex) {
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Drag index = ").append(dragIndex).append(", Drop index = ").append(dropIndex));
		
		// The dragged cell may not be found, e.g. if it is off screen; it is then just not
		// rebound.
		View dragView = viewPager.findViewById(dragIndex);

		View dropView = viewPager.findViewById(dropIndex);
		// The drop cell must be found, otherwise nothing is swapped.
		if (dropView == null) {
			TelveLiaLog.error(this.getClass().getSimpleName(), "Error get drop slide. Please check your code.");
			return;
		}			
		
		// Both indexes are site indexes taken from view ids; a swap of 2 and 7 exchanges sites[2]
		// and sites[7].
		SiteInfo dragSite = sites.get(dragIndex), dropSite = sites.get(dropIndex);
		sites.set(dragIndex, dropSite);
		sites.set(dropIndex, dragSite);
		
		if (dragView != null) {
			bindSiteView(dragView, dragIndex);
		}
		// The site ids differ after the swap, so both cells take the full bind path rather than
		// the fast path.
		bindSiteView(dropView, dropIndex);
		// SiteData is swapped too, so a later refreshSites without reordering rebuilds the same
		// order.
		SiteData.swapTopNewsPositions(dragIndex, dropIndex);
		
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Move site ").append(dragSite.getDisplayName()).append(" to ").append(dropSite.getDisplayName()).append(" successfully."));
	}	
	
}
