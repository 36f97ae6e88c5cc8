/*
 * Shows one site's news list for one category, with a scrolling bar of category labels, swipes
 * that step between categories, paging, and banner and full-screen ads. All of its state that
 * matters is in static SiteData fields shared with other screens: topNewsIndex,
 * selectedCategoryId, channelPosition, itemCount, itemPosition and newsItemList. onCreate fills
 * these from intent extras, or keeps their earlier values, and asks TelveLiaController for a list.
 * Results arrive as broadcasts, which handleBroadcast turns into list updates or messages. The
 * loadingInProgress flag is set by selectCategory and by the online scroll listener, and cleared
 * by the list and error broadcasts. SiteChannelSelectAndConfig comes back here with a chosen index
 * that onNewIntent applies.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mobi.telvelia.R;
import mobi.telvelia.frontpage.TelveLiaFrontpage;

import unnamed.AdManager;
import unnamed.CategoryEncoder;
import unnamed.NewsItem;
import unnamed.SiteInfo;
import unnamed.SiteData;
import unnamed.TelveLiaController;
import unnamed.DataService;
import unnamed.ImageCache;
import unnamed.NewsListAdapter;
import unnamed.SwipeGestureListener;
import unnamed.TelveLiaLog;
import unnamed.AppHelper;
import unnamed.XmlUtils;
import unnamed.SwipeGestureDetector;

public class SiteChannel extends TelveLiaActivity {
	/**
	 * Together with swipeDirection, this decides in handleSwipe whether a touch sequence on the
	 * list ended in a left or right swipe.
	 */
	SwipeGestureDetector gestureDetector;
	SwipeGestureListener swipeDirection;
	/**
	 * Set to true on ACTION_DOWN and false on ACTION_UP or ACTION_CANCEL, so a swipe counts only
	 * on the event that ends the touch.
	 */
	private boolean touchActive;
	long lastSwipeTime;
	
	ListView newsList;
	NewsListAdapter newsAdapter;	
	LinearLayout newsListLoading;
	LinearLayout newsListLoadingMore;
	TextView newsListOfflineMsg;
	TextView headerName;
	LayoutInflater inflater;
 	/**
 	 * Loop counter for buildCategoryViews. It is kept as a field, and the last label built gets id
 	 * categoryCount - 1.
 	 */
 	int categoryIndex;
 	/**
 	 * Size of SiteData.channelList, set only when the category bar is shown. It stays 0 offline or
 	 * when there is no category list, and selectCategory then returns at once.
 	 */
 	int categoryCount;
 	String channelTitle;
	/**
	 * Prevents a second page request or a parallel load while one is in flight. It is reset by the
	 * newslist and error broadcasts.
	 */
	boolean loadingInProgress;	
	boolean adVisible;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    try {
	    	setContentView(R.layout.channel_layout);
	    	Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
	    	if (toolbar != null) {
	    	    setSupportActionBar(toolbar);
	    	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    	}

			swipeDirection = new SwipeGestureListener();
			gestureDetector = new SwipeGestureDetector(this, swipeDirection);
		
			headerName = (TextView)findViewById(R.id.headerName);
			
			// These action strings must match the senders exactly, including the spelling
			// "reciever". handleBroadcast dispatches on them. Registered before the list is
			// requested, so a fast answer is not lost.
			IntentFilter filter = new IntentFilter();
			filter.addAction("reciever.newslist");
			filter.addAction("reciever.image");
			filter.addAction("reciever.nodata");
			filter.addAction("reciever.error");
			listenForBroadcasts(filter);

			// With extras, the screen is opened for a specific site and category. Without them, it
			// reuses whatever SiteData already holds, for example when it is opened from
			// favorites.
			if (getIntent().getExtras() != null) {
				//Reset state whenever there is new intent.		
				SiteData.resetState();
			
				// The "siteId" extra is stored in topNewsIndex and "categoryId" in selectedCategoryId.
				// All later lookups in this class read those two fields.
				SiteData.topNewsIndex = getIntent().getExtras().getInt("siteId");
				SiteData.selectedCategoryId = getIntent().getExtras().getInt("categoryId");
				SiteData.itemCount = 0;			
				SiteData.sitePosition = SiteData.getSitePosition(SiteData.topNewsIndex);
				
				String siteName = getIntent().getExtras().getString("siteName");
				String categoryName = getIntent().getExtras().getString("categoryName");
				// The title combines the site and category only for a positive category id with a
				// non-empty name, giving for example "Daily - Sports". Otherwise it is just the
				// site name.
				if (SiteData.selectedCategoryId > 0 && categoryName != null && categoryName.length() > 0)
					channelTitle = new StringBuffer(siteName).append(" - ").append(categoryName).toString();
				else
					channelTitle = siteName;
				
				headerName.setText(channelTitle);
				
				// Requests the first page, at offset 0, for the chosen site and category. The
				// answer comes back through handleBroadcast.
				TelveLiaController.loadNewsList(SiteData.topNewsIndex, SiteData.selectedCategoryId, 0, false);
								
			} else {
				//Request load from favorite
				if (SiteData.isFavorite(SiteData.topNewsIndex, SiteData.selectedCategoryId))
					headerName.setText(getString(R.string.news_favorite_channel));
				else
					headerName.setText(SiteData.getSiteNameById(SiteData.topNewsIndex));				
			}
			
			// In paused mode the header is tinted with the mode-saving color, and the adapter
			// below is also built with images disabled.
			if (TelveLiaController.isPaused())
				headerName.setTextColor(getResources().getColor(R.color.color_mode_saving));
		
			// Without a category list, or in offline mode, the config button no longer opens the
			// reorder screen. It either offers to add this channel to the front page, when a title
			// exists, or is hidden.
			if (SiteData.channelList == null || TelveLiaController.isOfflineMode()) {
				//Hide category bar if site channel has no list of category
				//or in offline mode.
				findViewById(R.id.channelCategoryBar).setVisibility(View.GONE);
				
				if (channelTitle != null) {
					// A layoutMode of 1 picks the light icon; any other value picks the dark one.
					if (TelveLiaController.layoutMode == 1)
						((ImageView)findViewById(R.id.configCategory)).setImageResource(R.drawable.sl_add_light);
					else
						((ImageView)findViewById(R.id.configCategory)).setImageResource(R.drawable.sl_add_dark);
					
					findViewById(R.id.configCategory).setOnClickListener(new View.OnClickListener() {					
					
					public void onClick(View v) {
						// Opens the front page in setting mode, passing this site, category and
						// title so it can be stored there.
						Intent intent = new Intent(currentActivity, TelveLiaFrontpage.class);
						intent.putExtra("setting", 1);
						intent.putExtra("id", SiteData.topNewsIndex);
						intent.putExtra("categoryId", SiteData.selectedCategoryId);
						intent.putExtra("keywords", channelTitle);	
						currentActivity.startActivity(intent);
					}					
				});
				} else {
					findViewById(R.id.configCategory).setVisibility(View.GONE);
				}
			} else {
				// Online with a category list: the bar is built, and the config button opens the
				// reorder screen, which returns through onNewIntent.
				categoryCount = SiteData.channelList.size();
				inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				
				buildCategoryViews();
				
				findViewById(R.id.configCategory).setOnClickListener(new View.OnClickListener() {					
					public void onClick(View v) {
						openActivity(SiteChannelSelectAndConfig.class);
						overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
					}
				});
			}
			
			newsListLoading = (LinearLayout)findViewById(R.id.newsListLoading);
			newsListOfflineMsg = (TextView)findViewById(R.id.newsListOfflineMsg);
			newsListLoadingMore = (LinearLayout)findViewById(R.id.newsListLoadingMore);
			newsListLoadingMore.setVisibility(View.GONE);
			newsList = (ListView)findViewById(R.id.newsList);
			newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					long startedTime = System.currentTimeMillis();				
					
					// Ignores taps when there is no shared list or the adapter is empty, for
					// example during a category switch.
					if (SiteData.newsItemList == null || newsAdapter.getCount() == 0) return;
					
					if (position >= 0 && position < SiteData.newsItemList.size()) {
						SiteData.itemPosition = position;						
						//Start show detail. Release related resources.
						newsListLoadingMore.setVisibility(View.INVISIBLE);
		
						NewsItem item = SiteData.newsItemList.get(SiteData.itemPosition);
						// An item without loaded content makes the current list request stop, so
						// the detail screen does not compete with it for the connection.
						if (!item.hasContent()) {
							//ViewDetail doesn't need current loading
							TelveLiaLog.debug(getClass().getSimpleName(), "Request close socket connection..");
							TelveLiaController.stopRequest();
							item.releaseContent();
						}
											
						try {
							//Clear all other images loading in background
							ImageCache.clearLoadingList(false);
							//Start transfer foreground
							openActivity(SiteNewsDetails.class);
							overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
						
							TelveLiaLog.info("Performance", new StringBuffer("time start activity: ").append(System.currentTimeMillis() - startedTime).toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				
			}); //Add item click event 
			
			loadingInProgress = false;	
			// Images are shown only when not paused. The adapter is given the shared list
			// directly, so handleBroadcast and onResume rebind it when SiteData.newsItemList
			// changes.
			newsAdapter = new NewsListAdapter(currentActivity, !TelveLiaController.isPaused());
			
			//Update minimum height for list view to prevent divider width
			//  in top/bottom position.
			newsList.setMinimumHeight(newsAdapter.getDefaultHeight());
			newsAdapter.setItems(SiteData.newsItemList);
			newsList.setAdapter(newsAdapter);
			
			// With no items yet, the list is hidden and either an offline message or the spinner
			// is shown. selectCategory then marks the current label; offline, categoryCount is 0,
			// so it does nothing.
			if (SiteData.newsItemList == null || SiteData.newsItemList.size() <= 0) {
				newsList.setVisibility(View.GONE);
				
				//If load article list from offline mode, no data should be displayed.
				//For interactive mode needs loading.
				if (TelveLiaController.isOfflineMode()) {
					String messageNoDataSiteCategory = getString(R.string.main_offline_nodata_category
							, SiteData.getSiteNameById(SiteData.topNewsIndex));
					newsListOfflineMsg.setText(messageNoDataSiteCategory);
					newsListOfflineMsg.setVisibility(View.VISIBLE);
					newsListLoading.setVisibility(View.GONE);
				} else 
					newsListLoading.setVisibility(View.VISIBLE);
				
				//Start loading at background.
				selectCategory(SiteData.channelPosition, false);
			} else {
				newsListLoading.setVisibility(View.GONE);
				newsList.setVisibility(View.VISIBLE);				
				//Optimize performance by delay loading until UI ready.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
						trackScreen(site);
						loadAd(site, R.id.adViewNewsList);
					}
				}, 150);
			}
			
			// Offline pages are read from local storage. Swipe navigation and server paging are
			// only set up online.
			if (TelveLiaController.isOfflineMode())
				newsList.setOnScrollListener(new OfflineScrollListener());
			else {
				newsList.setOnScrollListener(new AdScrollListener());
				newsList.setOnTouchListener(new View.OnTouchListener() {
					
					public boolean onTouch(View v, MotionEvent event) {
						return handleSwipe(event);			
					}
				});		
			}	

			TelveLiaLog.info(tag, "Site channel created.");	
	    } catch (Exception e) {
	    	TelveLiaLog.errorWithStack(tag, "Created site channel error.", e);
	    	// Any failure while building the screen logs and closes it, rather than leaving a
	    	// half-built view.
	    	finish();
	    }
	}
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The banner is hidden in landscape and shown again in portrait. Other orientation values
		// leave it as it is.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			hideAdView(R.id.adViewNewsList);
		else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			showAdView(R.id.adViewNewsList);
	}
		
	@Override
	protected void handleBroadcast(Intent intent) {
		if (intent.getAction().equals("reciever.newslist")) {
			TelveLiaLog.info(tag, "Receive INTENT_FILTER_NEWSLIST");
			// A non-empty shared list is rebound to the adapter, and all loading and message views
			// are cleared.
			if (SiteData.newsItemList != null && SiteData.newsItemList.size() != 0) {					
				int oldCount = newsAdapter.getCount();
				int selectedPosition = newsList.getFirstVisiblePosition();
				
				newsAdapter.setItems(SiteData.newsItemList);
				newsAdapter.notifyDataSetChanged();

				loadingInProgress = false;
				newsListLoading.setVisibility(View.GONE);
				newsListLoadingMore.setVisibility(View.GONE);
				newsListOfflineMsg.setVisibility(View.GONE);
				
				if (newsAdapter.getCount() > 0) {
					// An itemCount of at most 11 is treated as a first page: the adapter is reset
					// and scrolled to the top. Otherwise, if the list grew, the selection moves
					// one past the old first visible row. For example, 11 rows growing to 22 with
					// row 8 at the top selects row 9.
					if (SiteData.itemCount <= 11) {
						newsList.setAdapter(newsAdapter);
						//Scroll top
						newsList.setSelection(0);						
					} else if (oldCount > 0 && newsAdapter.getCount() > oldCount) {
						//Move selection forward after loading more items.
						newsList.setSelection(selectedPosition + 1);										
					}
				}
				
				// A full-screen ad is shown once more than 22 rows are loaded, and only for site
				// and category pairs that SiteData.isPromoPair accepts.
				if (newsAdapter.getCount() > 22 && SiteData.isPromoPair(SiteData.topNewsIndex, SiteData.selectedCategoryId)) {
					//Show full screen ad
					SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
					AdManager.getInstance(this).showInterstitial(site);
				}
				
				newsList.setVisibility(View.VISIBLE);
			} else {
				TelveLiaLog.debug(getClass().getSimpleName(), 
						"Not show news list (response empty).");
				newsListLoading.setVisibility(View.GONE);
				newsListLoadingMore.setVisibility(View.GONE);
				// An empty answer shows a favorites guide for a favorite channel, and a generic
				// no-data text otherwise.
				if (SiteData.isFavorite(SiteData.topNewsIndex, SiteData.selectedCategoryId)) {
					TelveLiaLog.debug("NewsFavorite", "is favorite category");
					newsListOfflineMsg.setText(getString(R.string.news_favorite_guide));					
				} else
					newsListOfflineMsg.setText(getString(R.string.news_channel_nodata));					
								
				newsListOfflineMsg.setVisibility(View.VISIBLE);
			}
		} else if (intent.getAction().equals("reciever.image")) {
			// An image broadcast only redraws the list when ImageCache classes it as a small
			// image. Other images are logged and ignored, which limits redraws.
			String imageRefId = intent.getStringExtra("imageRefId");

			//Remove broadcast flood.
			if (ImageCache.isSmallImage(imageRefId)) {
				//Only update for default image. 
				TelveLiaLog.info(tag, "Request update news list..");				
				newsAdapter.notifyDataSetChanged();					
			} else {
				TelveLiaLog.warn("Ignore image for site channel: " + imageRefId);				
			}			
		} else if (intent.getAction().equals("reciever.nodata")) {
			newsListLoading.setVisibility(View.GONE);
			newsListLoadingMore.setVisibility(View.GONE);

			//Not found news list. Without a category list the site is named instead.
			String messageNoDataSiteCategory = getString(R.string.main_offline_nodata_category
					, SiteData.channelList == null ? SiteData.getSiteNameById(SiteData.topNewsIndex)
					: CategoryEncoder.toDisplayName(SiteData.channelList.get(SiteData.channelPosition)));
			newsListOfflineMsg.setText(messageNoDataSiteCategory);
			newsListOfflineMsg.setVisibility(View.VISIBLE);			
		} else if (intent.getAction().equals("reciever.error")) {
			// The load ended: the spinner goes and the list shows again.
			loadingInProgress = false;
			newsListLoading.setVisibility(View.GONE);
			newsList.setVisibility(View.VISIBLE);
			newsListLoadingMore.setVisibility(View.GONE);
			showToast(getString(R.string.server_error_message), 3500);			
			//Load another full screen ad.
			SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
			// After an error, a new full-screen ad is loaded rather than shown.
			AdManager.getInstance(this).loadInterstitial(site);
		}
	}
	
	private void buildCategoryViews() {
		//Create category title.
		LinearLayout categoryBar = (LinearLayout)findViewById(R.id.channelCategories);
		// The bar is emptied first, so a rebuild from onNewIntent does not duplicate labels.
		categoryBar.removeAllViews();
		
		for (categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
			String viewText = SiteData.channelList.get(categoryIndex).title;
			int idx = viewText.indexOf('.');
			
			// A dot at index 1 to 3 is taken as a numbered prefix, and two characters are dropped
			// after it. For example, "12. Sports" has the dot at 2, so substring(4) gives
			// "Sports".
			if (idx > 0 && idx < 4) {
				//Strip the leading index number
				viewText = viewText.substring(idx + 2);
			} 				
			
			TextView label = (TextView)inflater.inflate(R.layout.channel_category_name, null);
			label.setText(viewText);
			// The label id equals its position in channelList. selectCategory finds the label by
			// this id, and the click handler passes it on as the new channelPosition. Dividers get
			// no id.
			label.setId(categoryIndex);
			
			if (categoryIndex == SiteData.channelPosition) {
				TelveLiaLog.debug("SiteChannel", "Set category view textColor");
				label.setSelected(true);
			}
			
			label.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					selectCategory(v.getId(), true);
					SiteData.channelPosition = v.getId();
				}
			});		
			
			// Between every two labels, two 1 px wide views are inserted with 12 dp top and bottom
			// margins. Their left and right colors follow layoutMode.
			if (categoryIndex > 0) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						1, 
						LinearLayout.LayoutParams.FILL_PARENT);
				params.setMargins(0, AppHelper.dpToPx(12), 0, AppHelper.dpToPx(12));
				
				View divider1 = new View(this);
				divider1.setLayoutParams(params);
				View divider2 = new View(this);
				divider2.setLayoutParams(params);
				
				if (TelveLiaController.layoutMode == 1) 	{
					divider1.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_left_light));
					divider2.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_right_light));
				} else {
					divider1.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_left_dark));
					divider2.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_right_dark));					
				}
					
				categoryBar.addView(divider1);
				categoryBar.addView(divider2);
			}
			
			categoryBar.addView(label);
		}
	}
	
	//Change category and invoke loading
	private void selectCategory(int newCategoryId, boolean updateLayout) {
		// Does nothing without a category bar, for example offline, where categoryCount stays 0.
		if (categoryCount < 1 || SiteData.channelList == null) return;
		
		LinearLayout categoryBar = (LinearLayout)findViewById(R.id.channelCategories);
		for (int i = 0; i < categoryBar.getChildCount(); i++) {
			categoryBar.getChildAt(i).setSelected(false);
		}
		
		// Looks up the label whose id is the category position. All labels are unselected first,
		// so only this one shows as selected.
		View categoryView = categoryBar.findViewById(newCategoryId);
		categoryView.setSelected(true);
		
		//Find position of the category view
		int[] viewPosition = new int[2];
		categoryView.getLocationInWindow(viewPosition);
		int left = viewPosition[0];
		// The offset that centers the label on screen. For example, a label at x = 500 and 100 px
		// wide on a 720 px screen gives 500 + 50 - 360 = 190, which scrolls the bar 190 px to the
		// right.
		int scrollByX = left + (categoryView.getWidth() / 2) - (screenWidth / 2);
		
		HorizontalScrollView categoryScroll = (HorizontalScrollView)findViewById(R.id.channelCategoryScroll);
		categoryScroll.smoothScrollBy(scrollByX, 0);
		//Refresh category bar
		categoryBar.invalidate();		
		
		newsList.setVisibility(View.GONE);		
		newsListLoading.setVisibility(View.VISIBLE);
		newsListLoadingMore.setVisibility(View.INVISIBLE);
		this.newsListOfflineMsg.setVisibility(View.GONE);
		
		// A switch during a running load stops that request, so its late answer is less likely to
		// fill the list for the wrong category.
		if (loadingInProgress) {
			TelveLiaLog.warn(getClass().getSimpleName(), "Previous category still in loading, stop connection and load the new one.");
			TelveLiaController.stopRequest();
		}
		
		// Resetting itemCount means the next list broadcast takes the first-page path while
		// itemCount stays at 11 or below.
		SiteData.itemCount = 0;		
		SiteData.channelPosition = newCategoryId;
				
		// Only user-driven switches (taps, swipes, onNewIntent) ask the controller to reload. The
		// call from onCreate passes false.
		if (updateLayout)
			TelveLiaController.reloadCurrentPage();
		
		loadingInProgress = true;
		
		new Handler().postDelayed(new Runnable() {		
			@Override
			public void run() {
				SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
				trackScreen(site);
				loadAd(site, R.id.adViewNewsList);
			}
		}, 150);		
	}	
	
	private boolean handleSwipe(MotionEvent me) {
		switch (me.getAction()) {
	  		case MotionEvent.ACTION_DOWN:
	  		    touchActive = true;
	  		    break;
	  		case MotionEvent.ACTION_UP:				    
	  		case MotionEvent.ACTION_CANCEL:
	  		    touchActive = false;
	  		    break;
			}

		try {
			
			// The detector has to report a swipe on an event that ended the touch. A left swipe
			// moves to the next category, and a right swipe to the previous one.
			if (gestureDetector.detectSwipe(me) && !touchActive) {
				if (swipeDirection.isSwipeLeft()) {
					TelveLiaLog.info(getClass().getSimpleName(), "User swipe left");

					if (SiteData.channelPosition < SiteData.channelList.size() - 1) {
						this.selectCategory(SiteData.channelPosition + 1, true);
						// Returning true consumes the event only when the category changed.
						// Otherwise false lets the list scroll normally.
						return true;
					} else { 
						// A swipe past the last or first category changes nothing and only records
						// the time in lastSwipeTime.
						lastSwipeTime = System.currentTimeMillis();
					}
				} else if (swipeDirection.isSwipeRight()) {
					TelveLiaLog.info(getClass().getSimpleName(), "User swipe right");
					
					if (SiteData.channelPosition > 0) {
						this.selectCategory(SiteData.channelPosition - 1, true);
						return true;
					} else {
						lastSwipeTime = System.currentTimeMillis();
					}
				}
			}
		} catch (Exception e) {
			TelveLiaLog.errorWithStack(getClass().getSimpleName(), 
					"Check user swipe error.", e);
		}


		return false;	
	}	
		
	@Override
	protected void onNewIntent(Intent intent) {
		//Reload activity
		TelveLiaLog.debug(tag, "Got new intent on site channel..");
		super.onNewIntent(intent);

		//Reset intent
		setIntent(intent);

		// Only an instance whose onCreate left channelTitle null rebuilds here. An instance opened
		// with a site title ignores the new extras.
		if (getIntent().getExtras() != null && channelTitle == null) {
			// Clearing the shared list keeps onResume from rebinding old items before the new
			// category loads.
			SiteData.newsItemList = null;
			
			//Refresh and select current category for first position of category bar
			// MUST after setting intent.
			//Update category bar
			this.buildCategoryViews();		
			
			// The position chosen or kept on the reorder screen. It defaults to 0, the first
			// category.
			final int selectedIndex = getIntent().getExtras().getInt("selectedCategoryIndex", 0);
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					TelveLiaLog.info(tag, new StringBuffer("Resume by new intent. Selected categoryId = ")
						.append(selectedIndex));
												
					selectCategory(selectedIndex, true);						
				}
			}, 111);			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The list is re-synced when another screen changed the shared list, and the last opened
		// item is restored from SiteData.itemPosition.
		if (SiteData.newsItemList != null && newsAdapter.getCount() != SiteData.newsItemList.size()) {
			TelveLiaLog.warn(tag, "News list data change, udpdate list view..");
			newsAdapter.setItems(SiteData.newsItemList);
			newsList.setAdapter(newsAdapter);
			
			if (SiteData.itemPosition > 0)
				newsList.setSelection(SiteData.itemPosition);			
			newsList.invalidate();
		}
	}

	@Override	
	protected void onPause() {
		// Favorites are saved whenever the screen leaves the foreground.
		SiteData.saveFavorites();
		super.onPause();
	}
	
	@Override	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {								
		//Clear list of images before go back
		ImageCache.removeAllImages(true);
		
		if (SiteData.newsItemList != null)
			SiteData.newsItemList.clear();
		
	    if (isLoadingShowing())
			this.hideLoading();

	    super.onBackPressed();
	    
	    overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
	}

	/**
	 * Online scrolling shows the banner when the last row is visible and hides it otherwise.
	 */
	class AdScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (isStarted()) {
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					TelveLiaLog.debug(tag, new StringBuffer("Start show banner ad.."));
					showAdView(R.id.adViewNewsList);
					// A full last page may have a next one: it is asked for once, and the list
					// broadcast appends it.
					if (!loadingInProgress && totalItemCount > 0 && totalItemCount % 11 == 0) {
						loadingInProgress = true;
						newsListLoadingMore.setVisibility(View.VISIBLE);
						TelveLiaController.loadNewsList(SiteData.topNewsIndex, SiteData.selectedCategoryId, totalItemCount, false);
					}
				} else if ((firstVisibleItem + visibleItemCount) < totalItemCount) {
					hideAdView(R.id.adViewNewsList);
					TelveLiaLog.debug(tag, new StringBuffer("Start hide banner ad.."));
					adVisible = false;
				}
			}
		}		
		
	}
	
	/**
	 * Offline paging: while the last row is visible, each onScroll call reads stored page data for
	 * the site at SiteData.itemCount.
	 */
	class OfflineScrollListener implements AbsListView.OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (isStarted()) {
				if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
					//Request load more if need..
					TelveLiaLog.debug(tag, new StringBuffer("Start load more offline news.."));
															
					byte[] pageData = DataService.readCategoryItem(SiteData.topNewsIndex, 
							0, SiteData.itemCount);
					if (pageData != null) {						
						// Parsed rows go into SiteData.newsItemList through parseItemList with
						// false, and the adapter is then rebound to that list. When there is no
						// stored page data, an error is logged.
						SiteData.parseItemList(XmlUtils.decodeXml(pageData), false);
						
						newsAdapter.setItems(SiteData.newsItemList);
						newsAdapter.notifyDataSetChanged();						
					} else 
						TelveLiaLog.error(tag, 
							new StringBuffer("Offline mode has no data for page at: ")
								.append(SiteData.itemCount));
				} else 
					adVisible = false;
			}
		}
		
	}	

}
