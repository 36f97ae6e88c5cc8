/*
 * Lays out sites as pages of rows*columns icons, each page a GridView fed by a SiteGridAdapter
 * that binds cells through bindSiteIcon. Each icon view gets its site index as view id, and its
 * logo gets that index as a String tag. The id lets pager.findViewById reach icons for selection,
 * config mode and moveSite; the tag lets updatePageImages refresh logos. A long click enters
 * config mode, where touching an icon starts a DragLayer drag and moveSite swaps two sites in
 * memory and, for startup states 1 and 3, in SiteData. inConfigMode, selectedIndex, sites and
 * pageCount are shared by the pager adapter, the grid adapters and the listeners.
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.drag.DragLayer;
import mobi.telvelia.ui.view.TelveLiaActivity;
import mobi.telvelia.ui.view.TelveLiaMain;

public class MainSiteAdapter extends PagerAdapter{

	Context context;
	List<SiteInfo> sites;
	boolean inConfigMode;
	
	int rows;
	int columns;
	int pageSize;
	int pageCount;
	int iconSize;
	int horizontalPadding;
	int verticalSpacing;
	int selectedIndex;
	
	ViewPager pager;
	DragLayer dragLayer;

	public MainSiteAdapter(Context context, ViewPager pager, DragLayer dragLayer, List<SiteInfo> siteList, int rows, int columns, int verticalSpacing, int horizontalSpacing){
		this.context = context;
		this.pager = pager;
		this.dragLayer = dragLayer;
		// The sites are copied into a new list, so removing or swapping sites here leaves the
		// caller's list unchanged.
		sites = new ArrayList<SiteInfo>();
		this.rows = rows;
		this.columns = columns;
		this.verticalSpacing = verticalSpacing;
		this.horizontalPadding = horizontalSpacing;
		for(int i=0; i<siteList.size(); i++) sites.add(siteList.get(i));
		inConfigMode = false;
		// All logos and foreground overlays are sized to the width of the shared icon bitmap.
		iconSize =   TelveLiaController.iconBitmap.getWidth();
		pageSize = rows * columns;
		// Rounds up. 25 sites at 4x3 (pageSize 12) give 24/12 + 1 = 3 pages. An empty list gives
		// -1/12 = 0 in Java, plus 1, so there is still one page.
		pageCount = (sites.size()-1)/pageSize + 1;
		TelveLiaLog.debug("MainAdapter","initialize main adapter done");
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}
	
	@Override
	public boolean isViewFromObject(View container, Object object) {
		return (container==object);
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// A grid already in the pager for this position is found by its tag and returned instead
		// of inflating a second one.
		View currentView = container.findViewWithTag(getGridTag(position));
		
		if(currentView == null){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewLayout = inflater.inflate(R.layout.main_site_pager_list, null);
			GridView siteGrid = (GridView) viewLayout.findViewById(R.id.siteGrid);
			siteGrid.setTag(getGridTag(position));
			siteGrid.setVerticalScrollBarEnabled(false);
			siteGrid.setNumColumns(columns);
			siteGrid.setPadding(horizontalPadding, verticalSpacing, horizontalPadding, 0);
			siteGrid.setVerticalSpacing(verticalSpacing);
			siteGrid.setAdapter(new SiteGridAdapter(position));
			((ViewPager) container).addView(viewLayout);
			
			return viewLayout;
		} else {
			//already found view site then return this view.
			return currentView;
		}
	}
	
	public String getGridTag(int pos){
		// For example, page 2 gives "SITEGRID-2"; instantiateItem and updatePageImages look grids
		// up by this tag.
		return new StringBuffer("SITEGRID-").append(pos).toString();
	}

	/**
	 * Refreshes logos on page pageIndex and the next page only. The loop returns at the first
	 * index past the end of sites. Missing logos are logged, not requested.
	 */
	public void updatePageImages(ViewPager pager, int pageIndex){
		for(int i=pageIndex; i<=pageIndex+1 && i<pageCount; i++){
			View siteGrid = pager.findViewWithTag(getGridTag(i));
			if(siteGrid != null){
				// Site indices on page i run from pageSize*i up to just below pageSize*(i+1); with
				// pageSize 12, page 1 covers 12 to 23. Logos are found by the String index tag
				// that bindSiteIcon sets.
				for(int j=pageSize*i; j<pageSize*i + pageSize; j++){
					if(j<sites.size()){
						Bitmap bitmap = ImageCache.loadLocalBitmap(sites.get(j).getLogoUrl(), true);
						if(bitmap != null){
							ImageView iconView = (ImageView) siteGrid.findViewWithTag(String.valueOf(j));
							if(iconView != null){
								iconView.setImageBitmap(bitmap);
							}
						} else {
							TelveLiaLog.error(getClass().getSimpleName(), new StringBuffer("Site logo not found: ").append(sites.get(j).getLogoUrl()));
						}					
					} else return;
				}
				TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Update grid images success for page: ").append(i));
			}
		}
	}
	
	public void hideSelectionIcon(){
		// selectedIndex is set by SiteClickListener; its icon is found through the view id that
		// bindSiteIcon assigns.
		View iconView = pager.findViewById(selectedIndex);
		if(iconView != null && iconView.findViewById(R.id.siteLogoForeground) != null) {
			iconView.findViewById(R.id.siteLogoForeground).setVisibility(View.GONE);
			TelveLiaLog.info("MainAdapter", new StringBuffer("Update last size icon: ").append(selectedIndex));
		} else{ 
			TelveLiaLog.error("MainAdapter", new StringBuffer("Not found last size icon: ").append(selectedIndex));
		}
	}
		
	private void bindSiteIcon(View siteItem, int siteIndex){
		SiteInfo info = sites.get(siteIndex);
		ImageView logoView = (ImageView) siteItem.findViewById(R.id.siteLogo);
		logoView.getLayoutParams().width = iconSize;
		logoView.getLayoutParams().height = iconSize;
		// The String index tag is how updatePageImages later finds this logo.
		logoView.setTag(String.valueOf(siteIndex));
		Bitmap bitmap = ImageCache.loadLocalBitmap(info.getLogoUrl(), true);
		if(bitmap!=null){
			logoView.setImageBitmap(bitmap);
			logoView.setBackgroundResource(0);
		} 
		else { 
			// Without a local logo a placeholder is shown (light when layoutMode is 1, otherwise
			// dark) and the logo is requested; updatePageImages can swap it in later.
			if(TelveLiaController.layoutMode == 1) logoView.setImageResource(R.drawable.home_icon_bg_light);
			else logoView.setImageResource(R.drawable.home_icon_bg_dark);
			ImageCache.requestImage(info.getLogoUrl());
		}
		
		ImageView foreView = (ImageView) siteItem.findViewById(R.id.siteLogoForeground);
		foreView.getLayoutParams().width = iconSize;
		foreView.getLayoutParams().height = iconSize;
		
		foreView.setImageBitmap(TelveLiaController.iconBitmap);
		// The foreground overlay is the touch highlight; it stays hidden until SiteTouchListener
		// shows it on ACTION_DOWN.
		foreView.setVisibility(View.GONE);
		TextView txtName = (TextView) siteItem.findViewById(R.id.siteName);
		txtName.setText(info.getName());
		// The site index as view id is what click and touch listeners, hideSelectionIcon, config
		// mode and moveSite use to tell icons apart.
		siteItem.setId(siteIndex);
		siteItem.setOnClickListener(new SiteClickListener());
		siteItem.setOnLongClickListener(new SiteLongClickListener());
		siteItem.setOnTouchListener(new SiteTouchListener());
		// Icons built while already in config mode get the same 6dp padding and framed background
		// that enterConfigMode applies to existing icons.
		if(inConfigMode){
			int padding = AppHelper.dpToPx(6);
			logoView.setPadding(padding, padding, padding, padding);
			if(TelveLiaController.layoutMode == 1)
				logoView.setBackgroundResource(R.drawable.home_site_config_bg_light);
			else
				logoView.setBackgroundResource(R.drawable.home_site_config_bg_dark);
		}
	}
	
	public class SiteGridAdapter extends BaseAdapter{

		int pageIndex;
		int itemCount;
		
		public SiteGridAdapter(int index){
			pageIndex = index;
			// Every page below pageCount gets a full pageSize cells, including the last one. With
			// 25 sites and pageSize 12, page 2 has 12 cells for indices 24 to 35; getView binds
			// only 24 and hides the logo in the rest.
			if(index < pageCount) itemCount = pageSize;
			else itemCount = sites.size() - pageSize*index;
		}
		
		@Override
		public int getCount() {
			return itemCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		public void removeItem(int removedPosition){
			TelveLiaLog.debug(new StringBuffer("Start remove index from offline grid: ").append(removedPosition));
			sites.remove(removedPosition);
			// Uses the same rounding as the constructor. This method updates only the counts and
			// does not notify any adapter.
			pageCount = (sites.size() - 1)/pageSize + 1;
			if(pageIndex < pageCount) itemCount = pageSize;
			else itemCount = sites.size() - pageIndex*pageSize; 
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View view = inflater.inflate(R.layout.main_site_pager_item, null);
				int siteIndex = pageIndex*pageSize + position;
				if( (siteIndex) < sites.size()){
					bindSiteIcon(view, siteIndex);
				}
				else view.findViewById(R.id.siteLogo).setVisibility(View.GONE);
				return view;
			}
			else{
				// A recycled view is returned without rebinding: only its highlight is hidden, and
				// its id, tag and logo stay those of the site it was first bound to.
				convertView.findViewById(R.id.siteLogoForeground).setVisibility(View.GONE);
				return convertView;
			}
		}	
	}
	
	public void enterConfigMode(){
		// The guard makes repeated long clicks harmless once config mode is on. The context must
		// be a TelveLiaMain for inflateConfigView.
		if(!inConfigMode){
			TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to config mode..."));
			((TelveLiaMain)context).inflateConfigView();
			inConfigMode = true;
			//change drop layer content and visibility
			if(TelveLiaController.isOfflineMode())
				((TextView)dragLayer.findViewById(R.id.dropTabOffline)).setText(context.getText(R.string.main_offline_remove));
			else
				((TextView)dragLayer.findViewById(R.id.dropTabOffline)).setText(context.getText(R.string.main_offline_add));
			// The drop layer replaces the toolbar, and the tab too when it exists. Its offline tab
			// reads "remove" in offline mode and "add" otherwise.
			dragLayer.findViewById(R.id.telveliaDropLayer).setVisibility(View.VISIBLE);
			dragLayer.findViewById(R.id.toolbar).setVisibility(View.INVISIBLE);
			if(dragLayer.findViewById(R.id.telveliaTab) != null)
				dragLayer.findViewById(R.id.telveliaTab).setVisibility(View.INVISIBLE);
			// Every site index is tried, but only icons whose grids have been created are found;
			// the rest are logged.
			for(int i=0; i<sites.size(); i++){
				View iconView = pager.findViewById(i);
				if(iconView!=null){
					int padding = AppHelper.dpToPx(6);
					iconView.findViewById(R.id.siteLogo).setPadding(padding, padding, padding, padding);
					if(TelveLiaController.layoutMode == 1)
						iconView.findViewById(R.id.siteLogo).setBackgroundResource(R.drawable.home_site_config_bg_light);
					else
						iconView.findViewById(R.id.siteLogo).setBackgroundResource(R.drawable.home_site_config_bg_dark);
				}
				else TelveLiaLog.error(getClass().getSimpleName(), new StringBuffer("NOT found site to update bg: ").append(i));
			}
		}
	}
	
	public void exitConfigMode(){
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to normal mode..."));
		// Reverses enterConfigMode: hides the drop layer, restores the toolbar and tab, and clears
		// each found icon's padding and background.
		if(inConfigMode){
			inConfigMode = false;
			dragLayer.findViewById(R.id.telveliaDropLayer).setVisibility(View.GONE);
			dragLayer.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
			if(dragLayer.findViewById(R.id.telveliaTab) != null)
				dragLayer.findViewById(R.id.telveliaTab).setVisibility(View.VISIBLE);
			for(int i=0; i<sites.size(); i++){
				View iconView = pager.findViewById(i);
				if(iconView!=null){
					iconView.findViewById(R.id.siteLogo).setPadding(0, 0, 0, 0);
					// fully transparent white
					iconView.findViewById(R.id.siteLogo).setBackgroundColor(0x00FFFFFF);
				}
				else TelveLiaLog.error(getClass().getSimpleName(), new StringBuffer("NOT found site to update bg: ").append(i));
			}
			// Notifies the pager and redraws it once the icons are reset.
			notifyDataSetChanged();
			pager.invalidate();
			TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start change to normal mode done."));
		}
	}
	
	public void moveSite(int dragIndex, int dropIndex){
		TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Drag index = ").append(dragIndex).append(", Drop index = ").append(dropIndex));
		View siteDragView = pager.findViewById(dragIndex);
		View siteDropView = pager.findViewById(dropIndex);
		//swap the sites, rebind their icons and save the new positions
		if(siteDropView != null && (dragIndex != dropIndex)) {	
				SiteInfo dragSite = sites.get(dragIndex);
				SiteInfo dropSite = sites.get(dropIndex);
				sites.set(dragIndex, dropSite);
				sites.set(dropIndex, dragSite);
				
				// Each view is rebound to the site now at its index, so the dragged view shows the
				// site that was dropped on, and the reverse.
				if(siteDragView!=null) bindSiteIcon(siteDragView, dragIndex);
				bindSiteIcon(siteDropView, dropIndex);
				
				// The new order is saved only in startup states 1 (site positions) and 3 (box
				// positions); in other states the swap lives only in this adapter's list.
				if(TelveLiaController.startupState == 1)
					SiteData.swapSitePositions(dragIndex, dropIndex);
				else if(TelveLiaController.startupState == 3)
					SiteData.swapMyBoxPositions(dragIndex, dropIndex);
				
				TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Move site ").append(dragSite.getCode()).append(" to ").append(dropSite.getCode()).append(" successfully."));
				} else {
					TelveLiaLog.error(getClass().getSimpleName(), "Error get drop icon. Please check your code.");
		}
	}
	
	class SiteClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// Clicks do nothing in config mode, where touches drive dragging instead.
			if(view != null && !inConfigMode){
				int index = view.getId();
				TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start select site index: ").append(index));
				if(index >= 0 && index <= sites.size()-1){
					SiteInfo site = sites.get(index);
					// Remembered so hideSelectionIcon can later clear this icon's highlight.
					selectedIndex = index;
					// The loading view shows only when connected or in offline mode; the context
					// must be a TelveLiaActivity.
					if(TelveLiaController.isNetworkConnected() || TelveLiaController.isOfflineMode()) ((TelveLiaActivity)context).showLoading();
					TelveLiaController.selectChannel(site.id);
				}
			}
		}

	}

	class SiteLongClickListener implements View.OnLongClickListener{

		@Override
		public boolean onLongClick(View view) {
			enterConfigMode();
			// Returning true consumes the long click once config mode is entered.
			return true;
		}

	}

	class SiteTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			int index = view.getId();
			// Views without a site id (negative id) are ignored and the event passes on.
			if(index < 0) return false;
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start touch site index: ").append(index));
					// The highlight shows on press and is hidden again on ACTION_UP or
					// ACTION_CANCEL.
					view.findViewById(R.id.siteLogoForeground).setVisibility(View.VISIBLE);
					if(inConfigMode){
						if(dragLayer.isDragging()) TelveLiaLog.info(getClass().getSimpleName(), "Draw layer is draging...");
						else {
							TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer("Start drag icon: ").append(index));
							dragLayer.setDragListener(new SlideDragListener(dragLayer));
							// The drag carries this site's index and SiteInfo, and a new drag
							// listener is set for each drag. A drag already in progress is not
							// restarted.
							dragLayer.startDrag(view, new SlideDragSource(dragLayer, pager, sites.get(index)), index, 0);
						}
						// Consuming ACTION_DOWN in config mode keeps the press for the drag.
						return true;
					}
					break;
				}
				case MotionEvent.ACTION_UP: {
					view.findViewById(R.id.siteLogoForeground).setVisibility(View.GONE);
					break;
				}
				case MotionEvent.ACTION_CANCEL: {
					view.findViewById(R.id.siteLogoForeground).setVisibility(View.GONE);
					break;
				}
			}
			// Returning false outside config mode leaves the event to the click and long-click
			// listeners.
			return false;
		}
	}
}
