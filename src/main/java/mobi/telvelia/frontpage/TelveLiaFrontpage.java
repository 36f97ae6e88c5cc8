/*
 * Shows a front page of up to five tiles (one large top tile and up to four smaller ones) bound to
 * the `SiteData` front-page items, plus a row of site icons. `onCreate` reads an optional
 * "setting" mode, seeds default pages, parses cached news data and sizes the tiles through
 * `layoutContainers`. In normal mode it then registers broadcast actions and asks the controller
 * to load the front page, and `handleBroadcast` redraws text and images or opens other screens as
 * results arrive. Touches on tiles drive pull-down refresh, long-press editing with remove buttons
 * and dragging, and plain clicks that open a site or search. In setting mode a tile click stores
 * the intent's site as a page and an icon click stores it in an icon slot, and both then finish
 * the activity.
 */
package mobi.telvelia.frontpage;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.drag.DragLayer;
import mobi.telvelia.ui.view.TelveLiaActivity;
import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaSearch;
import mobi.telvelia.ui.view.TelveLiaSearchResults;
import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsSlide;

import unnamed.NewsItem;
import unnamed.SiteInfo;
import unnamed.SearchItem;
import unnamed.SiteData;
import unnamed.ServerSession;
import unnamed.DataService;
import unnamed.TelveLiaController;
import unnamed.ImageCache;
import unnamed.SwipeGestureListener;
import unnamed.FrontpageDragSource;
import unnamed.FrontpageDragListener;
import unnamed.TelveLiaLog;
import unnamed.AppHelper;
import unnamed.XmlUtils;
import unnamed.SwipeGestureDetector;

public class TelveLiaFrontpage extends TelveLiaActivity {
	
	/**
	 * Position recorded on `ACTION_DOWN`; `ACTION_MOVE` measures the pull distance and direction
	 * from it.
	 */
	float startY = 0f,startX = 0f;
	/**
	 * Rotation of the refresh icon in degrees. Each `startRefreshAnimation` lowers it by 180 and
	 * `stopRefreshAnimation` resets it to 0, so the next animation starts from where the last one
	 * left the icon.
	 */
	float refreshAngle = 0f;
	/**
	 * True once a downward pull passes its threshold; the following `ACTION_UP` then reloads
	 * content, and while it is set long presses do not enter editing.
	 */
	boolean refreshing = false;
	/**
	 * Set once a touch moves more than 25dp in any direction and returned by `onTouch`, which
	 * keeps long presses from starting editing after a drag of the finger.
	 */
	boolean swiping = false;
	
	/**
	 * `mode` comes from the "setting" extra: 1 means a tile click adds a page, any other positive
	 * value shows the icon mask and 2 lets an icon click change a slot, and 0 is the normal front
	 * page; `settingMode` is `mode > 0`.
	 */
	boolean settingMode;
	/**
	 * In-place editing state, entered by a long press or by a refused removal and left only
	 * through the Done button.
	 */
	boolean configuring;
	int mode;
	
	/**
	 * Same object as `this`, kept so inner listeners can hand the activity to the drag source and
	 * call `showLoading`.
	 */
	TelveLiaFrontpage frontpage;
	/**
	 * Tile whose foreground overlay was shown when it was clicked to open; `onPause` hides the
	 * overlay and clears this.
	 */
	View foregroundView;
	
	/**
	 * Root layout used to run tile drags while editing; `onResume` also reads its measured height.
	 */
	DragLayer dragLayer;
	SwipeGestureDetector swipeDetector;
	SwipeGestureListener swipeListener;
	
	
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		try{
			TelveLiaLog.debug(tag, "Initilize frontpage layout...");
			this.setContentView(R.layout.frontpage_layout);

			TelveLiaLog.debug(tag, "Initilize frontpage layout...");

			// Without extras `mode` stays 0, so the page runs in normal mode.
			if(getIntent() != null && getIntent().getExtras() != null){
				mode = getIntent().getExtras().getInt("setting", 0);
				settingMode = mode > 0;
			}

			// An empty first slot is treated as a first visit, and the default pages are created
			// before anything reads them.
			if(SiteData.getFrontPageItem(0) == null){
				TelveLiaLog.info(tag, "User go to frontpage at the first time, create the default pages...");
				SiteData.initDefaultFrontPage();
			}

			swipeListener = new SwipeGestureListener();
			swipeDetector = new SwipeGestureDetector(this, swipeListener);
			this.frontpage = this;
			dragLayer = (DragLayer) this.findViewById(R.id.frontpageLayout);

			// Returns to the main screen and closes this one, so it is not left on the back stack
			// behind it.
			this.findViewById(R.id.backToMain).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					openActivity(TelveLiaMain.class);
					finish();
				}
			});

			this.findViewById(R.id.frontpageConfigDone).setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					if(configuring) stopConfig();
				}
			});


			// Each listener carries a fixed index from 0 to 4 that matches the index
			// `getContainer` maps to the same view.
			this.findViewById(R.id.frontpageTopContainer).setOnClickListener(new ContainerClickListener(0));
			this.findViewById(R.id.frontpageSecondContainer).setOnClickListener(new ContainerClickListener(1));
			this.findViewById(R.id.frontpageThirdContainer).setOnClickListener(new ContainerClickListener(2));
			this.findViewById(R.id.frontpageFourthContainer).setOnClickListener(new ContainerClickListener(3));
			this.findViewById(R.id.frontpageFifthContainer).setOnClickListener(new ContainerClickListener(4));

			// Cached site data is parsed and the top news items are updated before
			// `layoutContainers`, so its call to `updateContent` has news to draw even before any
			// network answer.
			byte[] xml = DataService.readSitesFingerprint();
			if(xml != null){
				xml = XmlUtils.unzipIfCompressed(xml);
				SiteData.newsItemCache = NewsItem.parseNewsItems(new String(xml, "UTF-8"), false, false);				
				SiteData.updateTopNewsItems(SiteData.newsItemCache);
			}
			layoutContainers();
			TelveLiaLog.debug(tag, new StringBuffer()
			.append("Initilize fontpage done modeSetting = ")
			.append(settingMode)
			.append(". Total frontpages = ")
			.append(SiteData.frontPageItems.size()));
			// Only the normal page listens for results and loads data; setting mode hides the
			// search and refresh button instead.
			if(!settingMode){
				IntentFilter filter = new IntentFilter();
				filter.addAction("network.connected");
				filter.addAction("network.disconnect");
				filter.addAction("reciever.image");
				filter.addAction("reciever.frontpage");
				filter.addAction("reciever.newslist");
				filter.addAction("reciever.newsslide");
				filter.addAction("reciever.channel");
				this.listenForBroadcasts(filter);
				// Asked only now that the receiver is registered, so a fast answer is not missed.
				loadContent();
			}else{
				findViewById(R.id.frontpageSearch).setVisibility(View.GONE);
			}
		}catch(Exception e){
			// Any failure during setup is only logged, leaving whatever part of the screen was
			// already built.
			TelveLiaLog.errorWithStack(tag, "Init fontpage layout error", e);
		}

	}	

	@Override
	protected void handleBroadcast(Intent intent) {
		// Image results are matched to a tile by path; a front-page result redraws all tiles as
		// offline, which hides the loading spinners left by a network load; the other actions open
		// a new screen with a slide transition.
		if(intent.getAction().equals("reciever.image")){
			String imageRefId = intent.getStringExtra("imageRefId");
			updateImage(imageRefId);
		}else if(intent.getAction().equals("reciever.frontpage")){
			SiteData.updateTopNewsItems(SiteData.newsItemCache);
			updateContent(true);
		}else if(intent.getAction().equals("reciever.newsslide")){
			openActivity(SiteNewsSlide.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		}else if(intent.getAction().equals("reciever.newslist")){
			// Values 0 and 9 are the ones this class treats as search pages elsewhere, so they
			// open search results and any other value opens the news slide.
			if(SiteData.topNewsIndex == 0 || SiteData.topNewsIndex == 9) openActivity(TelveLiaSearchResults.class);
			else openActivity(SiteNewsSlide.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		}else if(intent.getAction().equals("reciever.channel")){
			TelveLiaLog.debug(tag, "Show channel from frontpage.");
			openActivity(SiteChannel.class);
			overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
		}
		
	}
	/**
	 * Without a network only a toast is shown and nothing is requested. Otherwise a spinner
	 * replaces the logo on the top tile and on each category tile that already has news, and
	 * `handleBroadcast` later takes these spinners down.
	 */
	private void loadContent(){
		/*Check network first*/
		if(!TelveLiaController.isNetworkConnected()) showToast(getString(R.string.network_error_message), 3600);
		else {
			findViewById(R.id.frontpageTopLoading).setVisibility(View.VISIBLE);
			findViewById(R.id.frontpageLogo).setVisibility(View.GONE);
			// Starts at 1 because index 0 is the top tile with its own spinner. `getContainer`
			// returns null past index 4, so extra items are skipped.
			for(int i = 1 ; i< SiteData.frontPageItems.size(); i++){
				NewsItem item = SiteData.frontPageItems.get(i).getNewsItem();
				View container = this.getContainer(i);
				if(item != null && container != null){
					container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.VISIBLE);
					container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.GONE);
				}
			}
			/* Load content for all sites.*/
			TelveLiaController.loadFrontpage(); 
		}
	}
	

	/**
	 * Width below height is treated as portrait. Height is screenHeight plus screenHeightOffset. Example
	 * in portrait with width 480, height 800, more than 3 items, and dpToPx(2) taken as 2:
	 * normalWidth = 238, normalHeigh = 2*238/3 - 2 = 156, topHeigh = 800 - 4*238/3 = 483, minus
	 * the icon list size.
	 */
	public void layoutContainers(){
		
		int width = this.screenWidth;
		// The controller's offset is added to the activity's screen height before every size below
		// is derived.
		int height = this.screenHeight + TelveLiaController.screenHeightOffset;
		int topWidth = 0,topHeigh = 0;
		int normalWidth = 0,normalHeigh = 0;
		if(width < height){
			if(settingMode){
				if(this.mode == 1){
					findViewById(R.id.frontpagePageConfigMask).setVisibility(View.VISIBLE);
					findViewById(R.id.frontpageIconConfigMask).setVisibility(View.GONE);
				}else{ /*Adding icon*/
					findViewById(R.id.frontpagePageConfigMask).setVisibility(View.GONE);
					findViewById(R.id.frontpageIconConfigMask).setVisibility(View.VISIBLE);
					// The icon mask covers everything above the icon list, leaving only the icons
					// usable while a slot is being chosen.
					findViewById(R.id.frontpageIconConfigMask).getLayoutParams().height = height - this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size);
				}
				findViewById(R.id.backToMain).setVisibility(View.GONE);
			}else{
				findViewById(R.id.frontpagePageConfigMask).setVisibility(View.GONE);
				findViewById(R.id.frontpageIconConfigMask).setVisibility(View.GONE);
			}
			topWidth = width;
			// Default portrait layout for three items: two square tiles under the top one.
			// Example: width 480 and height 800 give `topHeigh` 560 before the icon list is taken
			// off, and `normalWidth` = `normalHeigh` = 238 when `dpToPx(2)` is 2.
			topHeigh = height - width/2;
			normalWidth = (width/2) - AppHelper.dpToPx(2);
			normalHeigh = (width/2) - AppHelper.dpToPx(2);
			// Four or more items, or setting mode, switch to two rows of shorter tiles sized from
			// `normalWidth` as in the method comment.
			if(SiteData.frontPageItems.size() > 3 || this.settingMode){
				normalHeigh = 2*normalWidth/3 - AppHelper.dpToPx(2);
				topHeigh = height - 4*normalWidth/3;
			}
			/*Add some space for icons*/
			topHeigh = topHeigh - this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size);
		}else{
			if(settingMode){
				if(this.mode == 1){
					findViewById(R.id.frontpagePageConfigMask).setVisibility(View.VISIBLE);
					findViewById(R.id.frontpageIconConfigMask).setVisibility(View.GONE);
					// In landscape the page mask is narrowed to the width of the icon list.
					findViewById(R.id.frontpagePageConfigMask).getLayoutParams().width = this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size);
				}else{ /*Adding icon*/
					findViewById(R.id.frontpagePageConfigMask).setVisibility(View.GONE);
					findViewById(R.id.frontpageIconConfigMask).setVisibility(View.VISIBLE);
					findViewById(R.id.frontpageIconConfigMask).getLayoutParams().width = width - this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size);
				}
				findViewById(R.id.backToMain).setVisibility(View.GONE);
			}else{
				findViewById(R.id.frontpagePageConfigMask).setVisibility(View.GONE);
				findViewById(R.id.frontpageIconConfigMask).setVisibility(View.GONE);
			}
			topHeigh = height;
			// Landscape: the top tile spans the full height and the side tiles are half the height
			// wide. `topWidth` is what is left after `normalWidth`, the icon list and 2dp, e.g.
			// 800x480 gives `normalWidth` 240 and `topWidth` 800 − 240 − icon list − 2dp.
			normalWidth = height/2;
			
			// In setting mode four rows are always assumed. Otherwise the height is shared among
			// the category items, e.g. height 480 with four items gives 160 per tile.
			if(settingMode) normalHeigh = height/4;
			else normalHeigh = height/(SiteData.frontPageItems.size() - 1);
			
			/*Reduce the width of top container to add more sub containers*/
			topWidth = width - normalWidth - this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size) - AppHelper.dpToPx(2);
		}
		
		View topContainer = this.findViewById(R.id.frontpageTopContainer);
		topContainer.getLayoutParams().width = topWidth;
		topContainer.getLayoutParams().height = topHeigh;
		// The search click listener is set again on every call, which is harmless because it only
		// replaces the previous one.
		if(settingMode) findViewById(R.id.frontpageTopLoading).setVisibility(View.GONE);
		else this.findViewById(R.id.frontpageSearch).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				openActivity(TelveLiaSearch.class);
			}
		});
		// The top tile always gets the long-press, touch and remove handlers with tag 0, whereas
		// category tiles get them only when bound to a site outside setting mode.
		topContainer.setOnLongClickListener(new LongClickListener());
		topContainer.setTag(0);
		topContainer.setOnTouchListener(new TouchHandler());
		topContainer.findViewById(R.id.frontpageRemoveButton).setOnClickListener(new RemoveClickListener(0));
		
		// An empty front-page name keeps whatever title the layout already holds.
		if(ServerSession.frontpageName.length() > 0) ((TextView)topContainer.findViewById(R.id.frontpageHeaderTitle)).setText(ServerSession.frontpageName);
		
		/*Checking for top container.*/
		SearchItem topItem = SiteData.getFrontPageItem(0);
		// Without a top item the title shows a numbered placeholder in setting mode and a "none"
		// text otherwise.
		if(topItem != null) loadLogo((ImageView)findViewById(R.id.frontpageLogo), topItem.getSiteId());
		else{ 
			TelveLiaLog.error(tag, new StringBuffer("Top size info is null."));
			if(settingMode) ((TextView)topContainer.findViewById(R.id.frontpageNewsTitle)).setText(getString(R.string.main_frontpage_page, "1"));
			else ((TextView)topContainer.findViewById(R.id.frontpageNewsTitle)).setText(getString(R.string.main_frontpage_none));
		}
		
		
		View secondContainer = this.findViewById(R.id.frontpageSecondContainer);
		// With at most four items outside setting mode, the second tile in portrait fills the
		// height left under the top tile. Example: four items at 480x800 give `topHeigh` 483 minus
		// the icon list, so the second tile is 317 tall and spans both rows beside the third and
		// fourth tiles.
		if(SiteData.frontPageItems.size() > 4 || this.settingMode){
			/*If we have more than 4 pages, it will be show as grid.*/
			secondContainer.getLayoutParams().width = normalWidth;
			secondContainer.getLayoutParams().height = normalHeigh;
		}else{
			secondContainer.getLayoutParams().width = normalWidth;
			if(width < height) secondContainer.getLayoutParams().height = height - topHeigh - this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_list_size);
			else secondContainer.getLayoutParams().height = normalHeigh;
		}

		bindCategory(secondContainer, 1);
		
		View thirdContainer = this.findViewById(R.id.frontpageThirdContainer);
		thirdContainer.getLayoutParams().width = normalWidth;
		thirdContainer.getLayoutParams().height = normalHeigh;
		bindCategory(thirdContainer, 2);
		
		View fourthContainer = this.findViewById(R.id.frontpageFourthContainer);
		// Three items show the top tile plus two, four items add the fourth tile and five items
		// add the fifth; setting mode shows all five so any slot can be picked.
		if(SiteData.frontPageItems.size() > 3 || this.settingMode){
			TelveLiaLog.debug(tag, "Update info of fourth frontpage..");
			fourthContainer.setVisibility(View.VISIBLE);
			fourthContainer.getLayoutParams().width = normalWidth;
			fourthContainer.getLayoutParams().height = normalHeigh;
			bindCategory(fourthContainer, 3);
		}else fourthContainer.setVisibility(View.GONE);
		
		View fifthContainer = this.findViewById(R.id.frontpageFifthContainer);
		if(SiteData.frontPageItems.size() > 4 || this.settingMode){
			TelveLiaLog.debug(tag, "Update info of fifth frontpage..");
			fifthContainer.setVisibility(View.VISIBLE);
			fifthContainer.getLayoutParams().width = normalWidth;
			fifthContainer.getLayoutParams().height = normalHeigh;
			bindCategory(fifthContainer, 4);
		}else fifthContainer.setVisibility(View.GONE);
		
		/*Update content*/
		updateContent(!TelveLiaController.isNetworkConnected());
		
		
		/*Update icon list*/
		LinearLayout iconListContainer = (LinearLayout)findViewById(R.id.frontpageIconList);
		// The icon row is rebuilt on each layout, and each icon's tag holds its slot position `k`
		// as a string, which the click handler parses back to choose the slot.
		iconListContainer.removeAllViews();
		for(int k = 0; k < SiteData.frontPageSlots.size(); k++){
			int siteId = SiteData.frontPageSlots.get(k).id;
			SiteInfo site = SiteData.findSiteById(siteId);
			if(site != null){
				ImageView siteIcon = new ImageView(this);
				siteIcon.setTag(String.valueOf(k));
				int iconSize = this.getResources().getDimensionPixelSize(R.dimen.frontpage_icon_size);
				LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(iconSize, iconSize);
				// Only icons after the first get a 12dp gap: on the left in portrait, where the
				// row runs across, and on top in landscape.
				if(k > 0){
					if(width < height) layout.setMargins(AppHelper.dpToPx(12), 0, 0, 0);
					else layout.setMargins(0, AppHelper.dpToPx(12), 0, 0);
				}
				siteIcon.setLayoutParams(layout);
				// Falls back to a bundled thumbnail when the icon file is not stored locally.
				Bitmap iconBitmap = ImageCache.loadLocalBitmap(site.getIconName(), true);
				if(iconBitmap != null) siteIcon.setImageBitmap(iconBitmap); 
				else siteIcon.setImageResource(R.drawable.telvelia_thumb_50);

				siteIcon.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						/*Check config mode*/
						if(settingMode){
							/*Changing the icon of a frontpage slot*/
							if(mode == 2){
								int siteId = getIntent().getExtras().getInt("id");
								int slot = Integer.parseInt(v.getTag().toString());
								SiteInfo site = SiteData.findSiteById(siteId);
								SiteData.setFrontPageSlot(slot, siteId);
								TelveLiaLog.debug(tag,"Change frontpage site icon success to " + siteId);
								showToast(getString(R.string.main_frontpage_change_icon_success, site.getName(), ServerSession.frontpageName), 3600);
								finish();
							}
						}else{
							TelveLiaController.selectChannel(siteId);
						}
						
					}
				});
				iconListContainer.addView(siteIcon);
			}else TelveLiaLog.error(tag, "Site is null for id: " + siteId);
		}
		
	}

	/**
	 * Binds one category tile by index. An empty slot, or one with a negative site id, shows a
	 * numbered placeholder such as "page 3" for index 2 and gets no handlers or tag. Site ids 0, 9
	 * and 2 show the item's display name and other sites show the site name.
	 */
	private void bindCategory(View searchContainer, int index){
		SearchItem item = SiteData.getFrontPageItem(index);
		if(item == null || item.getSiteId() < 0){
			((TextView)searchContainer.findViewById(R.id.frontpageCategoryName)).setText(getString(R.string.main_frontpage_page, String.valueOf(index + 1)));
		}else{
			if(item.getSiteId() == 0 || item.getSiteId() == 9 || item.getSiteId() == 2) ((TextView)searchContainer.findViewById(R.id.frontpageCategoryName)).setText(item.getDisplayName());
			else ((TextView)searchContainer.findViewById(R.id.frontpageCategoryName)).setText(item.getSiteName());
			loadLogo((ImageView)searchContainer.findViewById(R.id.frontpageCategoryLogo), item.getSiteId());
			// In setting mode the logo replaces the spinner at once, since no load will follow,
			// and no editing handlers are attached.
			if(settingMode){
				searchContainer.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.GONE);
				searchContainer.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.VISIBLE);
			}else{
				searchContainer.setOnLongClickListener(new LongClickListener());
				searchContainer.setOnTouchListener(new TouchHandler());
				searchContainer.findViewById(R.id.frontpageRemoveButton).setOnClickListener(new RemoveClickListener(index));
			}
			// The tag holds the slot index, which `TouchHandler` passes as the drag data.
			searchContainer.setTag(index);
		}
	}
	
	/**
	 * Maps slot indexes 0 to 4 to the five tile views and returns null for any other index, which
	 * callers use to skip items beyond the fifth.
	 */
	private View getContainer(int index){
		View container = null;
		switch (index) {
		case 0:
			container = this.findViewById(R.id.frontpageTopContainer);
			break;
		case 1:
			container = this.findViewById(R.id.frontpageSecondContainer);
			break;
		case 2:
			container = this.findViewById(R.id.frontpageThirdContainer);
			break;
		case 3:
			container = this.findViewById(R.id.frontpageFourthContainer);
			break;
		case 4:
			container = this.findViewById(R.id.frontpageFifthContainer);
			break;
		default:
			break;
		}
		return container;
	}
	
	/**
	 * Draws the news of each tile. When the top item has no news the method returns before any
	 * category tile is touched. With a cached bitmap, `isOffLine` true hides the spinner and shows
	 * the logo, while false keeps the spinner up until the front-page broadcast redraws with true.
	 */
	private void updateContent(boolean isOffLine){
		SearchItem topItem = SiteData.getFrontPageItem(0);
		if(topItem != null){
			NewsItem item0 = topItem.getNewsItem();
			if(item0 == null){
				TelveLiaLog.error(tag, new StringBuffer("Update frontpage error: First news NULL."));
				return;
			}
			TelveLiaLog.debug(tag, new StringBuffer("Update content time: ").append(item0.getDate()));
			View topView = getContainer(0);
			((TextView)this.findViewById(R.id.frontpageNewsTitle)).setText(item0.getTitle());
			((TextView)this.findViewById(R.id.frontpageNewsDate)).setText(item0.getDate());
			// The top tile uses a full-screen-width image path and the category tiles a
			// half-screen path, so each is stored and requested separately.
			if(item0.getImageCount() > 0){
				String imagePath = ImageCache.getFullImagePath(SiteData.getSiteName(item0.siteId), item0.newsId, TelveLiaController.screenWidth);
				ImageView topImage = ((ImageView)this.findViewById(R.id.frontpageImageTop));
				Bitmap imageBitmap = ImageCache.loadBitmap(imagePath, true);
				if(imageBitmap != null){
					if(isOffLine){
						findViewById(R.id.frontpageTopLoading).setVisibility(View.GONE);
						findViewById(R.id.frontpageLogo).setVisibility(View.VISIBLE);
						topImage.setImageBitmap(imageBitmap);
					}else{
						findViewById(R.id.frontpageTopLoading).setVisibility(View.VISIBLE);
						findViewById(R.id.frontpageLogo).setVisibility(View.GONE);
						topImage.setImageBitmap(imageBitmap);
					}
					
				}else{
					// Outside setting mode a missing image is requested, and the view is tagged
					// with its path so `updateImage` can find it when the image broadcast arrives.
					if(!settingMode){
						topImage.setImageResource(0);
						topImage.setTag(imagePath);
						ImageCache.requestImage(imagePath);
						findViewById(R.id.frontpageTopLoading).setVisibility(View.VISIBLE);
						findViewById(R.id.frontpageLogo).setVisibility(View.GONE);
					}
				}
				topImage.setVisibility(View.VISIBLE);
			}else{
				// Without an image the top tile gets a plain background colour; site id 9 has its
				// own colour.
				topView.findViewById(R.id.frontpageImageTop).setVisibility(View.GONE);
				if(topItem.getSiteId() == 9) topView.setBackgroundResource(R.color.giatructiep_text_bg_dark);
				else topView.setBackgroundResource(R.color.default_text_bg_dark);
			}
			/*Checking for container*/
			for(int i = 1 ; i< SiteData.frontPageItems.size(); i++){
				// Items with no news are skipped and keep what they showed before.
				SearchItem item = SiteData.frontPageItems.get(i);
				NewsItem news = item.getNewsItem();
				View container = this.getContainer(i);
				if(news != null && container != null){
					if(news.getImageCount() > 0){
						String imagePath = ImageCache.getHalfScreenImagePath(SiteData.getSiteName(news.siteId), news.newsId, 1);
						ImageView categoryImage = (ImageView)container.findViewById(R.id.frontpageImageCategory);
						Bitmap imageBitmap = ImageCache.loadBitmap(imagePath, true);
						if(imageBitmap != null){
							if(isOffLine){
								container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.GONE);
								container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.VISIBLE);
								categoryImage.setImageBitmap(imageBitmap);
							}else{
								container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.VISIBLE);
								container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.GONE);
								categoryImage.setImageBitmap(imageBitmap);
							}
							
						}else{
							if(!settingMode){
								categoryImage.setImageResource(0);
								categoryImage.setTag(imagePath);
								ImageCache.requestImage(imagePath);
								container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.VISIBLE);
								container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.GONE);
							}
						}
						categoryImage.setVisibility(View.VISIBLE);
						container.findViewById(R.id.frontpageCategoryTitle).setVisibility(View.GONE);
						// The date overlay appears only on screens of at least the normal size
						// class.
						if(TelveLiaController.screenSizeClass >= TelveLiaController.screenSizeNormal){
							container.findViewById(R.id.frontpageCategoryDate).setVisibility(View.VISIBLE);
							container.findViewById(R.id.frontpageCategoryDate).setBackgroundResource(R.drawable.gradient_image_bottom_dark);
							((TextView)container.findViewById(R.id.frontpageCategoryDate)).setText(news.getDate());
						}else container.findViewById(R.id.frontpageCategoryDate).setVisibility(View.GONE);
					}else{
						/*Check background.*/
						if(item.getSiteId() == 9) container.setBackgroundResource(R.color.giatructiep_text_bg_dark);
						else container.setBackgroundResource(R.color.default_text_bg_dark);
						// Text-only tile: image and spinner hidden, logo shown, and a transparent
						// name background because no picture sits behind it.
						container.findViewById(R.id.frontpageImageCategory).setVisibility(View.GONE);
						container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.GONE);
						container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.VISIBLE);
						container.findViewById(R.id.frontpageCategoryName).setBackgroundResource(android.R.color.transparent);
						// Site id 2 tiles show the "none" text instead of a news title.
						if(item.getSiteId() == 2){
							TextView title = (TextView)container.findViewById(R.id.frontpageCategoryTitle);
							title.setVisibility(View.VISIBLE);
							title.setText(getString(R.string.main_frontpage_none));
							title.setMaxLines(3);
						}else{
							TextView title = (TextView)container.findViewById(R.id.frontpageCategoryTitle);
							title.setVisibility(View.VISIBLE);
							title.setText(news.getTitle());
							TextView date = (TextView)container.findViewById(R.id.frontpageCategoryDate);
							date.setVisibility(View.VISIBLE);
							date.setText(news.getDate());
							date.setBackgroundResource(android.R.color.transparent);
							// Small screens showing more than three items get a two-line title so
							// it fits the shorter tiles.
							if(TelveLiaController.screenSizeClass == TelveLiaController.screenSizeSmall && SiteData.frontPageItems.size() > 3) title.setMaxLines(2);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * Matches the finished image against the path tags set in `updateContent`: first the top
	 * image, then each category tile in order, stopping at the first match. A path with no match
	 * changes nothing.
	 */
	private void updateImage(String imageRefId){
		TelveLiaLog.debug(tag, new StringBuffer("Update frontpage image: ").append(imageRefId));
		Bitmap imageBitmap = ImageCache.loadBitmap(imageRefId, true);
		ImageView topImage = ((ImageView)this.findViewById(R.id.frontpageImageTop));
		if(!imageRefId.equals(topImage.getTag())){
			for(int i = 1 ; i < SiteData.frontPageItems.size(); i++){
				View container = this.getContainer(i);
				ImageView categoryImage = container != null ? ((ImageView)container.findViewById(R.id.frontpageImageCategory)) : null;
				if(categoryImage != null && imageRefId.equals(categoryImage.getTag())){
					categoryImage.setImageBitmap(imageBitmap);
					container.findViewById(R.id.frontpageCategoryLoading).setVisibility(View.GONE);
					container.findViewById(R.id.frontpageCategoryLogo).setVisibility(View.VISIBLE);
					return;
				}
			}
		}else{
			topImage.setImageBitmap(imageBitmap);
			this.findViewById(R.id.frontpageTopLoading).setVisibility(View.GONE);
			this.findViewById(R.id.frontpageLogo).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Loads the site logo from the image cache. If it is missing and the site id
	 * is above 10, the image is requested and the target is cleared.
	 */
	private void loadLogo(ImageView target, int id){
		// A site with no name leaves the target unchanged, as does a missing icon for an id of 10
		// or less.
		String icon = SiteData.getSiteName(id);
		if(icon != null) {
			icon = ImageCache.getIconPath(icon);
			Bitmap iconBitmap = ImageCache.loadLocalBitmap(icon, true);
			if(iconBitmap != null) target.setImageBitmap(iconBitmap);
			else{
				if(id > 10){
					ImageCache.requestImage(icon);
					target.setImageResource(0);
				}
			}
		}
	}
	
	/**
	 * Swaps the search icon for a refresh icon and turns it back 180 degrees over 350 ms.
	 * Fill-after holds it there, and `refreshAngle` keeps the new angle so a later animation
	 * starts from it.
	 */
	private void startRefreshAnimation(){
		ImageView searchImage = (ImageView)this.findViewById(R.id.frontpageSearch);
		searchImage.setImageResource(R.drawable.ic_refresh_bct);
		Animation anim = new RotateAnimation(refreshAngle, refreshAngle - 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		anim.setDuration(350);
		anim.setRepeatCount(0);
		anim.setFillAfter(true);
		searchImage.startAnimation(anim);
		refreshAngle = refreshAngle - 180f;
		refreshing = true;
	}
	
	private void stopRefreshAnimation(){
		/*Stop the current animation*/
		ImageView searchImage = (ImageView)this.findViewById(R.id.frontpageSearch);
		// After a pull `refreshAngle` is −180, so the icon spins 900 degrees to 720 over 2.5 s
		// without holding the end state, and the search icon returns when the spin ends.
		searchImage.clearAnimation();
		Animation anim = new RotateAnimation(refreshAngle, 720F, RotateAnimation.RELATIVE_TO_SELF, 0.5F,
				RotateAnimation.RELATIVE_TO_SELF, 0.5F);
		anim.setDuration(2500);
		anim.setRepeatCount(0);
		anim.setFillAfter(false);
		anim.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationStart(Animation anim) {
			}
			public void onAnimationRepeat(Animation anim) {
			}
			public void onAnimationEnd(Animation anim) {
				ImageView searchImage = (ImageView)findViewById(R.id.frontpageSearch);
				searchImage.setImageResource(R.drawable.ic_search);
			}
		});
		searchImage.startAnimation(anim);
		refreshAngle = 0f;
		refreshing = false;
	}
	
	/**
	 * Handles touches on tiles. While editing, a press starts a drag of the tile unless one is
	 * already running. Otherwise a downward pull of more than 40dp that is more vertical than
	 * horizontal arms a refresh, and any movement past 25dp marks a swipe. Example: a press at
	 * (100,100) moved to (110,150) is a 50-unit drop against 10 across, which arms the refresh
	 * when 40dp is 40 pixels.
	 */
	class TouchHandler implements View.OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			boolean consumed = true;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if(configuring){
					/*Start dragging the container.*/
					v.findViewById(R.id.frontpageForeground).setVisibility(View.VISIBLE);
					// A second press during a drag is swallowed so two drags never overlap.
					if(dragLayer.isDragging())
					{
						TelveLiaLog.info(this.getClass().getSimpleName(), "Frontpage draw layer is draging...");
						return consumed;
					}
					dragLayer.setDragListener(new FrontpageDragListener());
					// The tile's tag, its slot index, travels with the drag so the drop side knows
					// which page moved.
					dragLayer.startDrag(v, new FrontpageDragSource(frontpage), v.getTag(), 0);
					return consumed;
				}
				startX = event.getX();
				startY = event.getY();
				swiping = false;
				break;
			case MotionEvent.ACTION_UP:
				// The overlay shown on press is hidden on release and on cancel.
				if(configuring) v.findViewById(R.id.frontpageForeground).setVisibility(View.GONE);
				
				// Releasing an armed pull stops the icon spin and reloads content.
				if(refreshing){
					TelveLiaLog.info(tag, new StringBuffer("User request refresh frontpage data... ").append(refreshAngle));
					stopRefreshAnimation();
					loadContent();
					return consumed;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if(!configuring){
					// `!refreshing` keeps the refresh animation from restarting on every move
					// event of the same pull.
					if(!refreshing && ((event.getY() - startY) > AppHelper.dpToPx(40)) && (Math.abs(event.getY() - startY) > Math.abs(event.getX() - startX))){
						TelveLiaLog.info(tag, "User swipe bottom and release to refresh..");
						startRefreshAnimation();
						return consumed;
					}else if((Math.abs(event.getY() - startY)) > AppHelper.dpToPx(25) || (Math.abs(event.getX() - startX)) > AppHelper.dpToPx(25)){
						swiping = true;
					}
				}
				break;				
			case MotionEvent.ACTION_CANCEL:
				if(configuring) v.findViewById(R.id.frontpageForeground).setVisibility(View.GONE);
				break;
			default:
				break;
			}
			// Returns false until the finger has moved past 25dp, so taps and long presses still
			// reach the tile's own click handling.
			return swiping;
		}		
	}

	/**
	 * A long press enters editing only when the touch was neither a pull nor a swipe.
	 */
	class LongClickListener implements View.OnLongClickListener{

		private LongClickListener() {
		}

		public boolean onLongClick(View v) {
			boolean consumed = false;
			if(!refreshing && !swiping){
				startConfig();
				consumed = true;
			}
			return consumed;
		}
		
	}
	
	/**
	 * Removes the page at its index and lays the screen out again, but only while more than three
	 * pages exist. At three pages nothing is removed and editing is started instead, which does
	 * nothing when editing is already on.
	 */
	class RemoveClickListener implements View.OnClickListener{
		int index;
		public RemoveClickListener(int index) {
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			if(SiteData.frontPageItems.size() > 3){
				TelveLiaLog.info(tag,new StringBuffer("Start remove frontpage site at: ").append(index));
				SiteData.removeFrontPageItem(this.index);
				layoutContainers();
			}else {
				TelveLiaLog.info(tag,new StringBuffer("Frontpage must has at lest 3 sites. Not remove site at ").append(index));
				startConfig();
			}
		}
		
	}
	
	/**
	 * Handles a tile click by slot index. In mode 1 it builds a page from the intent extras and
	 * stores it at this slot, or shows a toast if an equal page already exists, and then finishes
	 * either way. In mode 2 tile clicks do nothing.
	 */
	final class ContainerClickListener implements View.OnClickListener{
		int index;
		public ContainerClickListener(int index) {
			this.index = index;
		}
		public void onClick(View v) {
			SearchItem item = SiteData.getFrontPageItem(this.index);
			if(settingMode){
				/*This is just for add a new frontpage.*/
				if(mode == 1){
					// The "id", "categoryId" and "keywords" extras are expected whenever mode 1
					// was requested.
					int siteId = getIntent().getExtras().getInt("id");
					int categoryId = getIntent().getExtras().getInt("categoryId", 0);
					String keywords = getIntent().getExtras().getString("keywords");
					SearchItem newItem = new SearchItem();
					newItem.setSiteId(siteId);
					newItem.setCategoryId(categoryId);
					
					if(siteId == 0 || siteId == 9){
						newItem.setSiteName(keywords);
					}else{
						// For non-search sites only the part after the first '|' is kept, e.g.
						// "News|Sport" becomes "Sport". A separator at position 0, or none, keeps
						// the whole string.
						int separator = keywords.indexOf('|');
						if(separator > 0) newItem.setSiteName(keywords.substring(separator + 1));
						else newItem.setSiteName(keywords);
					}
					// Duplicates are refused before anything is stored or saved.
					if(SiteData.containsFrontPageItem(newItem)){
						showToast(getString(R.string.main_frontpage_addexisting, keywords), 3600);
					}else{
						boolean result = SiteData.setFrontPageItem(newItem, index);
						if(result) TelveLiaLog.debug(tag, new StringBuffer("Add fontpage success for id: ").append(siteId)
								.append(" current frontpage size: ")
								.append(SiteData.frontPageItems.size()));
						else TelveLiaLog.error(tag, new StringBuffer("Add fontpage ERROR for id: ").append(siteId)
								.append(" current frontpage size: ")
								.append(SiteData.frontPageItems.size()));
						// Saves user info whatever the result of storing the page, so the page
						// list is kept across sessions.
						ServerSession.saveUserInfo(currentActivity);
						/*Notification*/
						String msg = keywords;
						// Empty keywords fall back to the site's name in the confirmation toast.
						if(msg == null || msg.length() < 1) msg = SiteData.getSiteNameById(siteId);
						showToast(getString(R.string.main_frontpage_addsuccess, msg), 3600);
					}
					finish();
				}
			}else{
				// Empty slots and site id 2 tiles are not clickable.
				if(item == null || item.getSiteId() ==2) return;
				/*Really open channel or site.*/
				if(TelveLiaController.isNetworkConnected()){
					// The overlay and loading indicator are shown only with a network, and
					// `onPause` hides the overlay again.
					v.findViewById(R.id.frontpageForeground).setVisibility(View.VISIBLE);
					foregroundView = v;
					frontpage.showLoading();
				}else{
					// Offline, search pages cannot open and show a toast, while other sites go on
					// to open.
					if(item.getSiteId() == 0 ||item.getSiteId() == 9){
						showToast(getString(R.string.network_error_message), 3600);
						return;
					}
				}
				/*Is search result or channel or forum*/
				if(item.getSiteId() == 0) TelveLiaController.requestSearchResults(0, item.getDisplayName());
				else if(item.getSiteId() == 9) TelveLiaController.requestSearchResults(9, item.getDisplayName());
				else if(landscape){
					// In landscape the channel screen is started directly with the site and
					// category extras.
					Intent newIntent = new Intent();
					newIntent.setClass(currentActivity, mobi.telvelia.ui.view.SiteChannel.class);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					newIntent.putExtra("siteId", item.getSiteId());
					newIntent.putExtra("siteName", item.getSiteName());
					newIntent.putExtra("categoryId", item.getCategoryId());
					newIntent.putExtra("categoryName", item.getCategoryName());
					startActivity(newIntent);
				}else{
					// The site name is split at the first '-' into site and category titles, e.g.
					// "Daily - World" gives "Daily" and "World". Without a separator, or with one
					// at position 0, the whole name becomes the site title.
					TelveLiaController.openSite(item.getSiteId(), item.getCategoryId(), false);
					int separator = item.getSiteName().indexOf('-');
					if(separator > 0){	  
						SiteData.siteTitle = item.getSiteName().substring(0, separator).trim();
						SiteData.categoryTitle = item.getSiteName().substring(separator + 1).trim();
					}else{
						SiteData.siteTitle = item.getSiteName();
						SiteData.categoryTitle = null;
					}
				}
			}
		}
	}
	
	/**
	 * Remove buttons appear only when more than three pages exist, so the page count cannot drop
	 * below three. The back and search buttons hide and the Done button shows.
	 */
	private void startConfig(){
		if(!configuring){
			TelveLiaLog.info(tag, "Start config frontpage...");
			configuring = true;
			/*Show remove buttons*/
			int size = SiteData.frontPageItems.size();
				for(int i = 0 ; i < size; i++){
					View container = getContainer(i);
					if(container == null) continue;
					if(size > 3) container.findViewById(R.id.frontpageRemoveButton).setVisibility(View.VISIBLE);
					else container.findViewById(R.id.frontpageRemoveButton).setVisibility(View.GONE);
				}
			findViewById(R.id.backToMain).setVisibility(View.GONE);
			findViewById(R.id.frontpageSearch).setVisibility(View.GONE);
			findViewById(R.id.frontpageConfigDone).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Undoes `startConfig`; it runs only from the Done button, which is visible only while
	 * editing.
	 */
	private void stopConfig(){
		/*Change back to normal*/
		configuring = false;
		TelveLiaLog.info(tag, "Stop config frontpage...");
		for(int i = 0 ; i < SiteData.frontPageItems.size(); i++){
			View container = getContainer(i);
			if(container != null) container.findViewById(R.id.frontpageRemoveButton).setVisibility(View.GONE);
		}
		findViewById(R.id.backToMain).setVisibility(View.VISIBLE);
		findViewById(R.id.frontpageSearch).setVisibility(View.VISIBLE);
		findViewById(R.id.frontpageConfigDone).setVisibility(View.GONE);
	}
	
	protected void onResume() {
		super.onResume();
		TelveLiaController.setSlideOpen(false);
		// A measured layout shorter than the stored screen height replaces it; a height of 0 means
		// the layout is not measured yet and is ignored.
		if(dragLayer.getHeight() > 0 && TelveLiaController.screenHeight > dragLayer.getHeight()){
			TelveLiaController.screenHeight = dragLayer.getHeight();
			TelveLiaLog.error(tag, new StringBuffer("Update wrong screen height."));
		}
	}

	protected void onPause() {
		super.onPause();
		// Clears the overlay left by a tile click so it is gone when the user comes back.
		if(foregroundView != null){
			foregroundView.findViewById(R.id.frontpageForeground).setVisibility(View.GONE);
			foregroundView = null;
		}
		
	}
	
	/**
	 * The menu key opens the builder screen instead of showing a menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		TelveLiaLog.info(this.getClass().getSimpleName(), new StringBuffer(this.getClass().getSimpleName()).append(" show telvelia builder.."));
		openActivity(FrontpageBuilder.class);
		return true;
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		ImageCache.clearLoadingList(true);
		// In setting mode back only closes this screen. On the normal page it sends the user to
		// the home screen and then clears cached data, stops the image cache, saves user info and
		// favourites, and shuts the controller down.
		if(settingMode){
			overridePendingTransition(R.anim.scale_big, R.anim.scale_small);
			finish();
		}else{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			TelveLiaController.clearCachedData();
			ImageCache.stop();
			ServerSession.saveUserInfo(this);
			SiteData.saveFavorites();
			TelveLiaController.shutdown();
			super.onBackPressed();
			overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
		}
	}
}
