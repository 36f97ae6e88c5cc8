/*
 * Pages through news details from SiteData.newsItemList, starting at itemPosition. Static SiteData
 * fields such as itemPosition, itemCount and selectedNews are the state shared with the adapter
 * and controller. Items that need details are requested from TelveLiaController, and the answers
 * come back as broadcasts that handleBroadcast sends to the adapter. A swipe on the last page
 * extends the list, either at once from offline data or through a server request whose newslist
 * broadcast later moves to the next page. When the slide is open, the adapter holds only the
 * current item and a swipe closes the screen. Text size buttons, a theme toggle, an auto-hiding
 * text bar and interstitials at fixed page counts are also handled here.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.TelveLiaViewPager;
import mobi.telvelia.ui.android.UnderlinePageIndicator;

import unnamed.AdManager;
import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.DataService;
import unnamed.AppHelper;
import unnamed.EventListDialogFragment;
import unnamed.ImageCache;
import unnamed.ImagePreloadDialogFragment;
import unnamed.NetworkChecker;
import unnamed.NewsDetailsAdapter;
import unnamed.NewsItem;
import unnamed.SiteData;
import unnamed.PageLoadListener;
import unnamed.ResultCallback;
import unnamed.ServerSession;
import unnamed.SiteInfo;
import unnamed.SwipeGestureDetector;
import unnamed.SwipeGestureListener;
import unnamed.XmlUtils;

/**
 * Pages through the details of SiteData.newsItemList starting at itemPosition. A swipe past
 * the end extends the list from offline data or the server, and interstitials are tied to fixed
 * page counts.
 */
public class SiteNewsDetails extends TelveLiaActivity implements PageLoadListener {
	
	NewsDetailsAdapter pagerAdapter;
	SwipeGestureListener pageTurnGate;
	SwipeGestureDetector gestureDetector;
	ImagePreloadDialogFragment imagePreloadFragment;
	
	TelveLiaViewPager viewPager;
	UnderlinePageIndicator pageIndicator;
	String currentTitle = null;
	
	/**
	 * hideHandler runs hideRunnable to hide the text size bar after a delay.
	 */
	Handler hideHandler, mainHandler;
	Runnable hideRunnable;
	private boolean isLoading = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mainHandler = new Handler();
    	try {
    		if (SiteData.newsItemList == null || SiteData.newsItemList.size() < 0) {
    			finish();
    			return;
    		}
    		// The theme must be set before setContentView so the layout is inflated with the style
    		// for the current layoutMode.
    		setTheme(TelveLiaController.getThemeStyle(TelveLiaController.layoutMode));
			TelveLiaLog.debug(getClass().getSimpleName(), "Initilize news details layout...");
			setContentView(R.layout.news_details_layout);

			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if(toolbar != null){
				setSupportActionBar(toolbar);

				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

			pageTurnGate = new SwipeGestureListener();
			gestureDetector = new SwipeGestureDetector(this, pageTurnGate);
			// Registered before the details are requested, so a fast answer is not lost.
			IntentFilter filter = new IntentFilter();
	        filter.addAction("reciever.image");
	        filter.addAction("reciever.newslist");
	        filter.addAction("reciever.newsdetails");
	        filter.addAction("reciever.eventlist");
	        filter.addAction("reciever.nodata");
	        filter.addAction("reciever.error");
	        listenForBroadcasts(filter);
			// While the controller reports paused, the header text uses the saving color.
			if (TelveLiaController.isPaused()) {
				TextView headerName = (TextView)findViewById(R.id.headerName);
				headerName.setTextColor(getResources().getColor(R.color.color_mode_saving));
			}
			
			findViewById(R.id.increaseText).setOnClickListener(new TextSizeListener(true));
			findViewById(R.id.decreaseText).setOnClickListener(new TextSizeListener(false));
			
			hideHandler = new Handler();
		    // Slides the text size bar down and hides it; scheduleAutoHide starts it 4 seconds
		    // after the last text size click.
		    hideRunnable = new Runnable() {
		        @Override public void run() {
		          View changeTextSizeBar = findViewById(R.id.changeTextSizeBar);
		          changeTextSizeBar.startAnimation(AnimationUtils.loadAnimation(currentActivity, R.anim.slide_down));
		          changeTextSizeBar.setVisibility(View.INVISIBLE);
		          TelveLiaLog.debug("NewsDetails", "Auto hide text toolbar");
		        }
		    }; 
		    // Widen the brightness bar to the screen width minus 162 dp
			SeekBar brightnessBar = (SeekBar)findViewById(R.id.brightnessBar);
			// The bar is only widened, never narrowed: on a 1080 px screen at 3x density, 162 dp
			// is 486 px, so the bar is at least 594 px.
			int minBarWidth = screenWidth - AppHelper.dpToPx(162);
			if (brightnessBar.getLayoutParams().width < minBarWidth) {
				brightnessBar.getLayoutParams().width = minBarWidth;
			}
		
		    findViewById(R.id.newsDetailsChangeTheme).setOnClickListener(new ThemeToggleListener());
			// Setup pager controls
			pageIndicator = (UnderlinePageIndicator)findViewById(R.id.newsDetailsPageIndicator);
			
	    	// Setup view pager for news items paging
			viewPager = (TelveLiaViewPager)findViewById(R.id.newsDetailsPager);
			viewPager.setGestureDetector(gestureDetector, false);
			// With the slide open, the pager gets a one-item list, so it shows only this item and
			// a swipe finishes the screen.
			if(TelveLiaController.isSlideOpen()) {
				ArrayList<NewsItem> suspendList = new ArrayList<NewsItem>();
				NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);
				suspendList.add(newsItem);
				// The details answer comes back as a newsdetails broadcast, which refreshes the
				// page.
				if (newsItem.needsDetails()) {
					TelveLiaController.loadNewsDetails(newsItem.siteId, newsItem.newsId);
				}
				setHeaderTitle(newsItem.siteId);
				pagerAdapter = new NewsDetailsAdapter(this, suspendList);
			} else {
				NewsItem newsItem = SiteData.newsItemList.get(SiteData.itemPosition);
				if (newsItem.needsDetails()) {
					TelveLiaController.loadNewsDetails(newsItem.siteId, newsItem.newsId);
				}
				setHeaderTitle(newsItem.siteId);
				pagerAdapter = new NewsDetailsAdapter(this, SiteData.newsItemList);
			}
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					boolean result = false;
					if(gestureDetector.onTouchEvent(event) && pageTurnGate.isEnabled()) {
						// One page means a swipe closes the screen instead of paging.
						if(pagerAdapter.getCount() == 1) {
							finish();
						} else if(viewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && SiteData.newsItemList.size() < 100) {
				    		if(TelveLiaController.isOfflineMode()) {
								final int position = viewPager.getCurrentItem();
								// Offline, the category is read from local storage and parsed into
								// newsItemList. The pager advances only if the list grew past the
								// current page: at page 19 with 20 items growing to 40, it stays
								// on 19, then animates to 20 after 150 ms.
								byte[] newsData = DataService.readCategoryItem(SiteData.topNewsIndex, 0, SiteData.itemCount);
								if (newsData != null) {
									SiteData.parseItemList(XmlUtils.decodeXml(newsData), false);
									if(SiteData.newsItemList.size() > position + 1) {
										// Jump to the next position with animation effect!
										pagerAdapter.updateNewsList(SiteData.newsItemList);
										pagerAdapter.notifyDataSetChanged();
										viewPager.setCurrentItem(position);
										new Handler().postDelayed(new Runnable() {
											public void run() {
												viewPager.setCurrentItem(position+1, true);
											}
										}, 150);
										pageIndicator.update(pagerAdapter.getCount(), viewPager.getCurrentItem());
									}
								} else {
									TelveLiaLog.error(tag, new StringBuffer("Offline mode has no data for page at: ").append(SiteData.itemCount));
									showToast(getString(R.string.news_offline_nomore, SiteData.itemCount), 3600);
								}
				    		} else if (isLoadingShowing()) {
								TelveLiaLog.error(tag, "News list is loading, no need double load!");
			    				return result;
				    		} else {
								showLoading();
								// itemCount is raised to the current size, and the request asks
								// for that many items. Returning true consumes the swipe, and the
								// newslist broadcast does the paging later.
								SiteData.itemCount = SiteData.newsItemList.size();
								// Request reload the current news category with newer count 
								TelveLiaController.loadNewsList(SiteData.topNewsIndex, SiteData.selectedCategoryId, SiteData.itemCount, false);
								return true;
				    		}
						} 
						// Check for interstitial Ad and load
						if(viewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && 
								(SiteData.newsItemList.size() > 100 || (SiteData.isPromoPair(SiteData.topNewsIndex, SiteData.selectedCategoryId) && SiteData.newsItemList.size() > 22))) {
							SiteInfo topNewsSite = SiteData.findSiteById(SiteData.topNewsIndex);
							AdManager.getInstance(SiteNewsDetails.this).loadInterstitial(topNewsSite);
						}
					}
					return result;
				}
			});
			
			viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	
				@Override
				public void onPageSelected(int page) {
					// Trigger the interstitial ad at these page positions
					if(page == 100 || (SiteData.isPromoPair(SiteData.topNewsIndex, SiteData.selectedCategoryId) && page == 22)) {
						SiteInfo topNewsSite = SiteData.findSiteById(SiteData.topNewsIndex);
						AdManager.getInstance(SiteNewsDetails.this).showInterstitial(topNewsSite);
					}
					
					NewsItem beforeFlip = SiteData.newsItemList.get(SiteData.itemPosition);
					NewsItem nextPage = SiteData.newsItemList.get(page);

					// If both the page being left and the new page still lack details, the pager
					// goes back to itemPosition and asks for the old page's details again. This
					// keeps paging from running ahead of two unloaded items.
					if (beforeFlip.needsDetails() && nextPage.needsDetails()) {
						// Stay on the previous page
						viewPager.setCurrentItem(SiteData.itemPosition);
						TelveLiaController.loadNewsDetails(beforeFlip.siteId, beforeFlip.newsId);
					} else {
						if (nextPage.needsDetails()) {
							TelveLiaController.loadNewsDetails(nextPage.siteId, nextPage.newsId);
						}
						setHeaderTitle(nextPage.siteId);
						pageIndicator.onPageSelected(page);
						// With the slide open, itemPosition, the favorite mark and the images are
						// left unchanged.
						if (TelveLiaController.isSlideOpen()) return;
						SiteData.itemPosition = page;
						NewsItem currentPage = SiteData.newsItemList.get(SiteData.itemPosition);
					    if (SiteData.isFavorite(currentPage.siteId, currentPage.newsId)) {
					    	findViewById(R.id.doFavorite).setSelected(true);
					    } else {
					    	findViewById(R.id.doFavorite).setSelected(false);
					    }
					    pagerAdapter.updateAllImages(viewPager, page);
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					super.onPageScrolled(position, positionOffset, positionOffsetPixels);
					pageIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
				}
	        });
			// The pager starts at itemPosition and the indicator is set to the page count and that
			// page.
			viewPager.setCurrentItem(SiteData.itemPosition);
			pageIndicator.update(pagerAdapter.getCount(), viewPager.getCurrentItem());
	        findViewById(R.id.doFavorite).setOnClickListener(new FavoriteClickListener(-1));
	        NewsItem favoriteCheckItem = SiteData.newsItemList.get(SiteData.itemPosition);
		    if (SiteData.isFavorite(favoriteCheckItem.siteId, favoriteCheckItem.newsId)) {
		    	findViewById(R.id.doFavorite).setSelected(true);
		    }
			TelveLiaLog.debug(getClass().getSimpleName(), "Initilize news details done for news index: " + SiteData.itemPosition);
		} catch (Exception ex) {
			TelveLiaLog.errorWithStack(getClass().getSimpleName(), "Init news details layout error", ex);
			finish();
		}
		
		// This runs after the try even when setup failed and the screen is finishing. The callback
		// checks viewPager and pagerAdapter for null because they are still unset if setup stopped
		// early.
		if (!ServerSession.askedImagePreload && NetworkChecker.isFastNetwork(this)) {
			if (imagePreloadFragment == null) {
				imagePreloadFragment = new ImagePreloadDialogFragment();
			}
			imagePreloadFragment.show(getSupportFragmentManager(), "imagePreload", new ResultCallback() {
				@Override
				public void onResult(Map<String, String> extras) {
					// Reattach the adapter to redraw the pages
					if (viewPager != null && pagerAdapter != null) {
						viewPager.setAdapter(pagerAdapter); 
						viewPager.setCurrentItem(SiteData.itemPosition);
					}
				}
			});
		}
    }
    
	@Override
	protected void handleBroadcast(Intent intent) {
    	if (intent.getAction().equals("reciever.newslist")) {
    		// The loading view is hidden first, even when no new items came back.
    		hideLoading();
    		final int position = viewPager.getCurrentItem();
    		// The pager advances only when the new list has a page after the current one; as
    		// offline, it stays put and then animates one page on after 150 ms.
    		if(SiteData.newsItemList.size() > position + 1) {
				// Jump to the next position with animation effect!
				pagerAdapter.updateNewsList(SiteData.newsItemList);
				pagerAdapter.notifyDataSetChanged();
				viewPager.setCurrentItem(position);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						viewPager.setCurrentItem(position+1, true);
					}
				}, 150);
				pageIndicator.update(pagerAdapter.getCount(), viewPager.getCurrentItem());
    		}
    	} else if (intent.getAction().equals("reciever.eventlist")) {
    		Bundle extras = intent.getExtras();
    		// The packed event list under "el" is parsed and shown in a dialog.
    		String packedEventList = extras.getString("el");    		
	        ArrayList<NewsItem> eventList = NewsItem.parseList(packedEventList, false, false);
	    	EventListDialogFragment eventFragment = new EventListDialogFragment(eventList);
	    	eventFragment.show(getSupportFragmentManager(), "eventlist");
    	} else if (intent.getAction().equals("reciever.newsdetails")) {
    		// The details asked for on a page change or by a source label: the page of that news,
    		// else the current page, shows them.
    		pagerAdapter.updateNews(viewPager, SiteData.selectedNews);
    	} else if (intent.getAction().equals("reciever.image")) {
    		// Only the current page's images are refreshed.
    		pagerAdapter.updateAllImages(viewPager, viewPager.getCurrentItem());
    	} else if (intent.getAction().equals("reciever.error")) {
    		showToast(getString(R.string.server_error_message), 3500);
	    }
	}
	
	/**
	 * The name of the topNewsIndex site comes first. If it is null, site 9 uses a fixed string and
	 * any other site uses its own name. If the name is still null, the header keeps its old text.
	 */
	public void setHeaderTitle(final int siteId) {
		// Update news source name at header
		String newTitle = SiteData.getSiteNameById(SiteData.topNewsIndex);
		if (newTitle == null) {
			if (siteId == 9) { newTitle = getString(R.string.site_giatructiep); }
			else {
				newTitle = SiteData.getSiteNameById(siteId);
			}
		}
		if (newTitle != null) {
			TextView headerName = (TextView)findViewById(R.id.headerName);
			headerName.setText(newTitle);
		}
	}
	
	public void scheduleAutoHide() {
		// Restart the auto-hide timer
		hideHandler.removeCallbacks(hideRunnable);
		hideHandler.postDelayed(hideRunnable, 4000);
	}
	
	@Override
	public void onLoadStart() {
	}
	
	@Override
	public void onLoadComplete() {
		// Cleared when the controller reports a finished load.
		isLoading = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
        // An intent with no extras is treated as Back; otherwise it replaces the stored intent, so
        // getIntent returns the new one.
        Bundle extras = intent.getExtras();
        if(extras == null) {
            onBackPressed();
        } else {
        	super.onNewIntent(intent);
        	setIntent(intent);
        }
	}
	
    @Override
    public void onBackPressed() {
		View changeTextSizeBar = findViewById(R.id.changeTextSizeBar);
        // The first Back only closes an open text size bar and cancels its timer; the next one
        // clears pending image loads and leaves.
        if (changeTextSizeBar.getVisibility() == View.VISIBLE) {
        	hideHandler.removeCallbacks(hideRunnable);
        	changeTextSizeBar.setVisibility(View.INVISIBLE);
        } else {
    		ImageCache.clearLoadingList(true);
        	super.onBackPressed();
        }
    }
    
    class ThemeToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Switches between 0 and 1, and any other value becomes 0; restarting the screen runs
			// setTheme again with the new mode.
			TelveLiaController.layoutMode = TelveLiaController.layoutMode == 0 ? 1 : 0;
			TelveLiaLog.debug(tag, new StringBuffer("User request change text theme to: ").append(TelveLiaController.layoutMode));
			SiteNewsDetails.this.restartActivity();
		}
    }
    
    class TextSizeListener implements View.OnClickListener {
    	
    	boolean increase;
    	
    	public TextSizeListener(boolean increase) {
    		this.increase = increase;
    	}
    	
		@Override
		public void onClick(View view) {
			// Steps are 2. An increase is allowed below 8 and a decrease above -5, so from 0 the
			// value can reach 8 going up and -6 going down. After a change, the current page is
			// rendered again with the new size.
			if(increase && TelveLiaController.fontSizeAdjust < 8) {
				TelveLiaController.fontSizeAdjust += 2;
				final int position = viewPager.getCurrentItem();
				pagerAdapter.updateNews(viewPager, SiteData.newsItemList.get(position));
			} else if(!increase && TelveLiaController.fontSizeAdjust > -5) {
				TelveLiaController.fontSizeAdjust -= 2;
				final int position = viewPager.getCurrentItem();
				pagerAdapter.updateNews(viewPager, SiteData.newsItemList.get(position));
			}
			// The hide timer restarts on every click, even when a limit blocks the change.
			scheduleAutoHide();
			TelveLiaLog.debug("TextSize", "Adjust text size to " + TelveLiaController.fontSizeAdjust);
		}				
	}
}
