package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.R;
import mobi.telvelia.ui.android.TelveLiaViewPager;
import mobi.telvelia.ui.android.UnderlinePageIndicator;

import unnamed.AdManager;
import unnamed.CategoryEncoder;
import unnamed.NewsItem;
import unnamed.SiteInfo;
import unnamed.SearchItem;
import unnamed.SiteData;
import unnamed.TelveLiaController;
import unnamed.DataService;
import unnamed.ImageCache;
import unnamed.NewsSlideAdapter;
import unnamed.SuggestionAdapter;
import unnamed.SwipeGestureListener;
import unnamed.TelveLiaLog;
import unnamed.XmlUtils;
import unnamed.SwipeGestureDetector;

/**
 * Shows the loaded news items as swipeable pages. Broadcasts refresh the pages, and tapping the
 * header opens a category list.
 */
public class SiteNewsSlide extends TelveLiaActivity {

	NewsSlideAdapter newsAdapter;
	TextView headerView;

	SwipeGestureDetector gestureDetector;
	SwipeGestureListener touchTracker;

	TelveLiaViewPager newsPager;
	UnderlinePageIndicator underlineIndicator;

	/**
	 * Set when a category is picked from the list. The next news broadcast then jumps to page 0
	 * instead of restoring the old page, and the flag is cleared.
	 */
	boolean categoryChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any exception during setup is logged and swallowed, so the activity can stay partly set
		// up. An empty newsItemList makes the get(itemPosition) below throw.
		try {
			TelveLiaLog.debug(tag, "Initilize news details layout...");

			// This class clears the flag again only in onBackPressed.
			TelveLiaController.setSlideOpen(true);
			setContentView(R.layout.news_slide_layout);

			// init actionbar
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }

			touchTracker = new SwipeGestureListener();
			gestureDetector = new SwipeGestureDetector(this, touchTracker);

			headerView = (TextView)findViewById(R.id.headerName);
			// Falls back to siteTitle when topNewsIndex has no site name.
			headerView.setText(SiteData.getSiteNameById(SiteData.topNewsIndex) == null ? SiteData.siteTitle : SiteData.getSiteNameById(SiteData.topNewsIndex));
			// Only indices below 100 get the spinner-style header and the tap that toggles the
			// category list.
			if (SiteData.topNewsIndex < 100) {
				if (TelveLiaController.layoutMode == 1) {
					headerView.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style_light);
				} else {
					headerView.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style);
				}
				headerView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toggleCategoryList();
					}					
				});
			}
			
			underlineIndicator = (UnderlinePageIndicator)findViewById(R.id.swipeNewsUnderLineIndicator);
			
			newsPager = (TelveLiaViewPager)findViewById(R.id.newsSwipePager);

			newsPager.setGestureDetector(gestureDetector, false);

			newsPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					boolean consumed = false;
					// Load more only on a left swipe past the last page, and only while fewer than
					// 100 items are loaded and no picked category is still loading (its list is null).
					if (gestureDetector.onTouchEvent(motionEvent) && 
							touchTracker.isSwipeLeft() && 
							newsPager.getCurrentItem() == newsAdapter.getCount() - 1 &&
							SiteData.newsItemList != null &&
							SiteData.newsItemList.size() < 100) { // hit last news
						// The loading indicator guards against issuing the same request twice on
						// repeated swipes.
						if (isLoadingShowing()) {
							TelveLiaLog.error(tag, "News list still loading, no need do more..");
						} else {
							TelveLiaLog.debug(tag, "User request load more news...");
							
							// continue counting from the loaded items
							SiteData.itemCount = SiteData.newsItemList.size();

							// get more news
							TelveLiaController.openSite(SiteData.topNewsIndex,
									SiteData.selectedCategoryId, 
									SiteData.itemCount, 
									false);
							showLoading();

							SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
							AdManager.getInstance(SiteNewsSlide.this).loadInterstitial(site);

							// Returning true consumes the event so the pager does not handle this
							// swipe.
							consumed = true;
						}
					} else if (Math.abs(motionEvent.getY() - touchTracker.getStartY()) > 25 &&
							Math.abs(motionEvent.getY() - touchTracker.getStartY()) > Math.abs(motionEvent.getX() - touchTracker.getStartX())) {
						// A mostly vertical drag of more than 25 px is consumed so the pager does
						// not flip. For example, dy=40 with dx=10 is consumed, while dy=40 with
						// dx=50 reaches the pager.
						TelveLiaLog.debug("Ignore swipe news slide when user touch up/down");
						consumed = true;
					}
					return consumed;
				}
			});

			newsPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					underlineIndicator.onPageSelected(position);
					
					// update selected position
					SiteData.itemPosition = newsAdapter.getSlotIndex(newsPager.getCurrentItem(), 0);
					// After a category pick the list is null until its items come, and empty when it
					// has none, while the old pages still show; the star then stays as it is.
					if (SiteData.newsItemList == null || SiteData.itemPosition >= SiteData.newsItemList.size()) return;
					
					// detect favorite and unfavorite button
					NewsItem news = SiteData.newsItemList.get(SiteData.itemPosition);
					// itemPosition is mapped through getSlotIndex, so the favorite state follows
					// the item on the newly selected page.
					if (SiteData.isFavorite(news.siteId, news.newsId)) {
						findViewById(R.id.doFavorite).setSelected(true);
					} else {
						findViewById(R.id.doFavorite).setSelected(false);
					}
				}

				@Override
				public void onPageScrolled(int position,
						float positionOffset, int positionOffsetPixels) {
					super.onPageScrolled(position, positionOffset, positionOffsetPixels);

					underlineIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			    }	
			});

			newsAdapter = new NewsSlideAdapter(currentActivity, SiteData.newsItemList);
			newsPager.setAdapter(newsAdapter);
			underlineIndicator.update(newsAdapter.getCount(), 0);
			// This can fire onPageSelected, which reads newsAdapter, so the adapter must be
			// assigned first.
			newsPager.setCurrentItem(SiteData.itemPosition);	

			// hook for receiving completion events
			IntentFilter filter = new IntentFilter();
			filter.addAction("network.connected");
			filter.addAction("network.disconnect");
			filter.addAction("reciever.image");
			filter.addAction("reciever.newsslide");
			filter.addAction("reciever.channel");
			filter.addAction("reciever.nodata");
			filter.addAction("reciever.error");
			// Every matching action lands in handleBroadcast.
			listenForBroadcasts(filter);

			// favorite button
			findViewById(R.id.doFavorite).setOnClickListener(new FavoriteClickListener(-1));

			// update layout for active state/favorite button
			NewsItem news = SiteData.newsItemList.get(SiteData.itemPosition);
			// Startup state comes from the item on screen, which onPageSelected may already have
			// set, and is only ever set to selected here. onPageSelected keeps it in sync afterwards.
			if (SiteData.isFavorite(news.siteId, news.newsId)) {
				findViewById(R.id.doFavorite).setSelected(true);
			}

			// start controller
			trackScreen(SiteData.findSiteById(SiteData.topNewsIndex));

			// show interstitial page
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
                    AdManager.getInstance(SiteNewsSlide.this).showInterstitial(site);
                }
            }, 150);

			TelveLiaLog.debug(tag, "Initilize news slide done.");
		} catch (Exception ex) {
			TelveLiaLog.errorWithStack(tag, "Init news slide layout error", ex);
		}
	}

	/**
	 * The header is refreshed for every action, with " - " plus the category name appended when
	 * categoryTitle is non-empty.
	 */
	@Override
	protected void handleBroadcast(Intent receivedIntent) {
		// change header site name
		headerView.setText(SiteData.getSiteNameById(SiteData.topNewsIndex) == null ? 
				SiteData.siteTitle : 
					SiteData.getSiteNameById(SiteData.topNewsIndex) + 
					(!TextUtils.isEmpty(SiteData.categoryTitle) ? " - " + SiteData.categoryTitle : ""));

		if (receivedIntent.getAction().equals("reciever.image")) {
			String imageRefId = receivedIntent.getStringExtra("imageRefId");

			// Only image ids containing "NEWS" belong to slide thumbnails; the rest are ignored.
			if (imageRefId.indexOf("NEWS") != -1) {
				// update news thumbnail
				newsAdapter.updateImageLayout(newsPager, imageRefId);
				newsAdapter.notifyDataSetChanged();				
			}
		} else {
			if (receivedIntent.getAction().equals("reciever.newsslide") ||
					receivedIntent.getAction().equals("reciever.newslist")) {
				// Captured before the data swap so the page can be restored afterwards.
				final int oldPosition = newsPager.getCurrentItem();

				// sync new data to adapter
				newsAdapter.setItems(SiteData.newsItemList);
				newsAdapter.notifyDataSetChanged();

				// After a load-more, if a page exists beyond the old one, the position is restored
				// and then animated one page forward after 150 ms. For example, old page 19 with
				// 30 items restores 19, then moves to 20.
				if (!categoryChanged) {
					// must use adapter, then update position and get new offset
					if (newsAdapter.getCount() > oldPosition + 1) {
						// change adapter
						newsPager.setAdapter(newsAdapter);

						// restore initial position before update data
						newsPager.setCurrentItem(oldPosition);

						// hack, wait 150ms, for normal animation on slide scroll fast
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run() {
								// scroll a page to check
								newsPager.setCurrentItem(oldPosition + 1, true);

								TelveLiaLog.debug("Update change slide category done.");
							}}, 150);
					} else {
						// change nothing, just set new data
						newsPager.setCurrentItem(oldPosition);
					}
				} else {
					// After a category switch the adapter is reattached only from page 0 or 1,
					// then the pager always goes to page 0.
					if (oldPosition == 0 || oldPosition == 1) {
						// change adapter
						newsPager.setAdapter(newsAdapter);					
					}

					// just reset position to 0
					newsPager.setCurrentItem(0);
				}

				// reset after done update processing
				categoryChanged = false;

				// refresh indicator data
				underlineIndicator.update(newsAdapter.getCount(), newsPager.getCurrentItem());
			} else if (receivedIntent.getAction().equals("reciever.channel")) {
				// show category list
				toggleCategoryList();
			} else if (receivedIntent.getAction().equals("reciever.error")) {
				showToast(getString(R.string.server_error_message), 3500);
			}

			// show interstitial page
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					SiteInfo site = SiteData.findSiteById(SiteData.topNewsIndex);
					AdManager.getInstance(SiteNewsSlide.this).showInterstitial(site);
				}
			}, 150);
		}
	}
	
	// UI events listener	
	private void toggleCategoryList() {
		// Without cached site data, channel data is requested. The "reciever.channel" broadcast
		// calls this method again once it arrives.
		byte[] site = DataService.readSiteData(SiteData.topNewsIndex, SiteData.channelListKey);

		if (site == null) {
			TelveLiaController.requestChannelData(SiteData.topNewsIndex);
		} else {
			// fill category data adapter only while the list is still empty
			final ListView categorySuggestionList = (ListView)findViewById(R.id.categoriesList);
			// The list is filled only once; later calls just toggle visibility and the header's
			// selected state.
			if (categorySuggestionList.getVisibility() == View.VISIBLE) {
				// hide
				categorySuggestionList.setVisibility(View.GONE);
				headerView.setSelected(false);
			} else {
				// check visible
				if (categorySuggestionList.getCount() > 0) {
					// show
					categorySuggestionList.setVisibility(View.VISIBLE);
					headerView.setSelected(true);
				} else {
					// prepare data if not ready
					SiteInfo siteInfo = SiteData.findSiteById(SiteData.topNewsIndex);
					if (siteInfo != null) {
						// channelListKey is the second argument passed to readSiteData above.
						SiteData.channelListKey = siteInfo.channelId;

						// load channel for check
						if (site != null) {
							SiteData.channelList = CategoryEncoder.parseList(XmlUtils.bytesToString(site), false);

							// check channel list
							if (SiteData.channelList.size() > 1) {
								// only load categories with a positive id
								List<SearchItem> itemList = new ArrayList<SearchItem>();
								// Entries with id 0 or below are skipped. The list only appears
								// when more than one channel was parsed.
								for (CategoryEncoder categoryItem : SiteData.channelList) {
									if (categoryItem.id > 0) {
										SearchItem searchItem = new SearchItem();
										searchItem.setId(categoryItem.getId());
										searchItem.setTitle(categoryItem.getTitle());
										itemList.add(searchItem);
									}
								}

								// handle events on select new channel from list
								SuggestionAdapter searchItemAdapter = new SuggestionAdapter(currentActivity, itemList);
								categorySuggestionList.setAdapter(searchItemAdapter);
								categorySuggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
									@Override
									public void onItemClick(AdapterView<?> adapterView,	View view, int position, long id) {
										// get new data
										SearchItem searchItem = (SearchItem)view.getTag();

										// The row tag must hold a SearchItem. If it does not, the
										// list is just hidden.
										if (searchItem != null) {
											TelveLiaLog.debug(tag, new StringBuffer("User click on suggestion item: ")
											.append(searchItem.getName()));

											// switch selected position to match with front
											SiteData.itemCount = 0;
											// Clears the current items; the next news broadcast
											// supplies the new category's list.
											SiteData.newsItemList = null;
											SiteData.newsSeenSet = null;

											// mark changed
											categoryChanged = true;

											// update site name
											SiteData.categoryTitle = searchItem.getName();

											// get new data
											TelveLiaController.openSite(SiteData.topNewsIndex, 
													searchItem.getId(), 
													false);
										} else {
											TelveLiaLog.error(tag, "Not found suggestion item data.");
										}

										// hide no matter
										findViewById(R.id.categoriesList).setVisibility(View.GONE);
									}							
								});

								// update ui
								categorySuggestionList.setVisibility(View.VISIBLE);
								headerView.setSelected(true);
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onPause() {
		// Favorites are saved on every pause.
		SiteData.saveFavorites();

		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// hide category list if showing
		if (findViewById(R.id.categoriesList).getVisibility() == View.VISIBLE) {
			findViewById(R.id.categoriesList).setVisibility(View.GONE);
		} else {
			super.onBackPressed();

			// clear all cache resources as soon
			ImageCache.removeAllImages(true);
			// The list can be null after a category pick cleared it.
			if (SiteData.newsItemList != null) {
				SiteData.newsItemList.clear();
			}

            // Releases the suspended flag set in onCreate.
            TelveLiaController.setSlideOpen(false);

			// back to news list
			overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
		}
	}

}
