/*
 * Shows the saved favourite items in a list, under a scrolling row of category tabs where the
 * first tab and the other tabs choose between two saved id lists. onCreate builds the tabs from
 * SiteData.channelList and wires item clicks and list touches. It then calls selectCategory(0),
 * which turns the chosen id list into NewsItem objects stored back in SiteData for the adapter and
 * the details screen. A left swipe over a row fades it out and removes it from the favourites, and
 * onPause saves the favourites so such removals persist. Most state is shared through SiteData's
 * static fields.
 */
package mobi.telvelia.ui.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import mobi.telvelia.R;

import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.AppSettings;
import unnamed.DataService;
import unnamed.AppHelper;
import unnamed.ImageCache;
import unnamed.NewsItem;
import unnamed.NewsListAdapter;
import unnamed.SiteData;
import unnamed.SwipeGestureListener;

/**
 * TelveLia android app favourite channel screen, lists the favourite news items.
 */
public class FavouriteChannel extends TelveLiaActivity {

  /**
   * Number of tabs, read from SiteData.channelList in onCreate; selectCategory does nothing while
   * it is below one.
   */
  int categoryCount;
  /**
   * Loop counter of populateCategories, kept as a field; after the loop it equals categoryCount.
   */
  int categoryIndex;

  LayoutInflater inflater;
  TextView headerName;

  ListView newsList;
  NewsListAdapter newsAdapter;
  LinearLayout loadingLayout;
  TextView offlineMsgView;
  LinearLayout loadingMoreLayout;
  // Handle deleting favorite item.
  GestureDetectorCompat gestureDetector;
  /**
   * Swipe listener fed by gestureDetector; handleSwipeToClear compares its start coordinates with
   * the current touch to measure how far a swipe moved.
   */
  SwipeGestureListener swipeTracker;

  /**
   * True from the start of a swipe removal until its delayed removal runs, so a second swipe
   * cannot start another removal before the first row is gone.
   */
  private boolean isClearingItem;

  /**
   * Init main layout.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.channel_layout);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    swipeTracker = new SwipeGestureListener();
    gestureDetector = new GestureDetectorCompat(this, swipeTracker);

    // Show site name
    headerName = (TextView) findViewById(R.id.headerName);
    // The header shows the favourite channel title when the special tab pair check passes for the
    // current index and category, and the site name otherwise.
    if (SiteData.isSpecialTabPair(SiteData.topNewsIndex, SiteData.selectedCategoryId)) {
      headerName.setText(getString(R.string.news_favorite_channel));

    } else {
      headerName.setText(SiteData.getSiteNameById(SiteData.topNewsIndex));
    }

    if (TelveLiaController.isPaused()) {
      headerName.setTextColor(getResources().getColor(R.color.color_mode_saving));
    }

    // Display category menu items
    categoryCount = SiteData.channelList.size();
    // categoryCount and inflater must be set before populateCategories, which loops over the count
    // and inflates each tab.
    inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    populateCategories();

    // Display news list
    loadingLayout = (LinearLayout) findViewById(R.id.newsListLoading);
    // These views and the adapter below must exist before selectCategory(0) runs, since it changes
    // their visibility and content.
    offlineMsgView = (TextView) findViewById(R.id.newsListOfflineMsg);
    loadingMoreLayout = (LinearLayout) findViewById(R.id.newsListLoadingMore);
    loadingMoreLayout.setVisibility(View.GONE);

    newsList = (ListView) findViewById(R.id.newsList);
    newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        long startTime = System.currentTimeMillis();
        // The listener reads newsAdapter only when a click happens, so it can be registered before
        // the adapter is created further down.
        if (SiteData.newsItemList != null && newsAdapter.getCount() != 0) {

          final int listSize = SiteData.newsItemList.size();
          if (position >= 0 && position < listSize) {
            // The clicked position goes into the shared SiteData.itemPosition before the details
            // screen opens, and the item's details are loaded first when it has none yet.
            SiteData.itemPosition = position;
            NewsItem item = SiteData.newsItemList.get(SiteData.itemPosition);
            if (!item.isDetailsLoaded()) {
              item.loadDetails();
            }

            try {
              openActivity(SiteNewsDetails.class);
              overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
              TelveLiaLog.info("Performance", new StringBuffer("time start activity: ").append((System.currentTimeMillis() - startTime)).toString());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    });
    newsList.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Every touch on the list passes through the swipe check; a true result consumes the event
        // so the list does not handle it itself.
        return handleSwipeToClear(motionEvent);
      }
    });

    newsAdapter = new NewsListAdapter(currentActivity, false);
    newsList.setMinimumHeight(newsAdapter.getListHeight());

    // selectCategory(0) clears the selected state of every tab and selects the first one, so the
    // highlight set from SiteData.channelPosition in populateCategories does not last past
    // creation.
    selectCategory(0);

    // Hide configure button
    findViewById(R.id.configCategory).setVisibility(View.GONE);
    TelveLiaLog.info(getClass().getSimpleName(), "Favourite channel created.");
  }

  /**
   * Handle local broadcast messages.
   */
  @Override
  protected void handleBroadcast(final Intent broadcast) {
  }

  /**
   * Dynamic create child categories.
   */
  private void populateCategories() {
    LinearLayout parent = (LinearLayout) findViewById(R.id.channelCategories);
    parent.removeAllViews();

    View categoryValue;
    LinearLayout.LayoutParams dividerLayout;
    View leftDivider;
    View rightDivider;
    String title;
    int startIndex;

    // Populate child items into resource
    for (categoryIndex = 0; categoryIndex < categoryCount; categoryIndex++) {
      // A title with a dot at index 1 to 3 loses everything up to two characters past the dot:
      // "12. Sports" has its dot at 2, so substring(4) leaves "Sports"; a dot at 0 or from index 4
      // on keeps the title whole.
      title = SiteData.channelList.get(categoryIndex).title;
      startIndex = title.indexOf('.');
      if (startIndex > 0 && startIndex < 4) {
        title = title.substring(startIndex + 2);
      }

      // Load item layout and add to container
      categoryValue = inflater.inflate(R.layout.channel_category_name, null);
      ((TextView) categoryValue).setText(title);
      // The tab's view id is its index, which is how the click listener and selectCategory find
      // the tab again through getId and findViewById.
      categoryValue.setId(categoryIndex);

      if (categoryIndex == SiteData.channelPosition) {
        TelveLiaLog.debug("SiteChannel", "Set category view textColor");
        categoryValue.setSelected(true);
      }

      categoryValue.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          selectCategory(view.getId());
          // channelPosition is stored after selectCategory returns, and it marks the tab that
          // populateCategories highlights the next time it runs.
          SiteData.channelPosition = view.getId();
        }
      });

      // Add border
      if (categoryIndex > 0) {
        // Every tab after the first is preceded by two 1-pixel-wide, full-height divider views
        // sharing these params, coloured as a left and right pair for the light or dark layout
        // mode.
        dividerLayout = new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT);
        dividerLayout.setMargins(0, AppHelper.dpToPx(12), 0, AppHelper.dpToPx(12));
        leftDivider = new View(this);
        leftDivider.setLayoutParams(dividerLayout);
        rightDivider = new View(this);
        rightDivider.setLayoutParams(dividerLayout);

        if (TelveLiaController.layoutMode == 1) {
          leftDivider.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_left_light));
          rightDivider.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_right_light));
        } else {
          leftDivider.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_left_dark));
          rightDivider.setBackgroundColor(getResources().getColor(R.color.color_divider_vertical_right_dark));
        }
        parent.addView(leftDivider);
        parent.addView(rightDivider);
      }
      parent.addView(categoryValue);
    }
  }


  /**
   * Handle switch category request.
   */
  private void selectCategory(final int selectedIndex) {
    // With no tabs there is no view to select, so the method returns before any lookup.
    if (categoryCount < 1) {
      return;
    }

    LinearLayout parent = (LinearLayout) findViewById(R.id.channelCategories);

    for (int i = 0; i < SiteData.channelList.size(); i++) {
      View tab = parent.findViewById(i);
      tab.setSelected(false);
    }

    View selectedValue = parent.findViewById(selectedIndex);
    selectedValue.setSelected(true);

    // Scroll channel name to center of screen
    int[] viewPosition = new int[2];
    // Scroll example: a tab with its left edge at 500 and width 200 has its centre at 600; with
    // screenWidth 720 the screen centre is 360, so the row scrolls 240 to the right, and a tab
    // left of centre gives a negative, leftward scroll.
    selectedValue.getLocationInWindow(viewPosition);

    int left = viewPosition[0];
    int viewCenter = left + selectedValue.getWidth() / 2;
    int screenCenter = screenWidth / 2;
    int scrollDistance = viewCenter - screenCenter;
    HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.channelCategoryScroll);
    scrollView.smoothScrollBy(scrollDistance, 0);
    parent.invalidate();

    // There are only two cases: the first tab sets topNewsIndex to AppSettings.count and any other
    // tab sets it to 9, and 9 makes the next step use the raovat id list instead of the news id
    // list.
    if (selectedIndex == 0) {
      SiteData.topNewsIndex = AppSettings.count;
    } else {
      SiteData.topNewsIndex = 9;
    }
    SiteData.selectedCategoryId = 104;
    // The offline message is the visible default and gives way to the list only once parsed items
    // exist, so every early return leaves it shown.
    newsList.setVisibility(View.GONE);
    loadingLayout.setVisibility(View.GONE);
    offlineMsgView.setVisibility(View.VISIBLE);

    String raw = null;
    if (SiteData.topNewsIndex == 9) {
      if (SiteData.favoriteRaovatIds == null || SiteData.favoriteRaovatIds.size() < 1) {
        showToast(getString(R.string.news_favorite_guide_raovat), 3600);
        return;
      }
      raw = DataService.buildFavoriteItemList(SiteData.favoriteRaovatIds, 14);

    } else {
      if (SiteData.favoriteNewsIds == null || SiteData.favoriteNewsIds.size() < 1) {
        showToast(getString(R.string.news_favorite_guide), 3600);
        return;
      }
      raw = DataService.buildFavoriteItemList(SiteData.favoriteNewsIds, 14);
    }

    // An answer shorter than 33 characters is treated like no favourites and shows the guide toast
    // instead.
    if (raw != null && raw.length() >= 33) {
      // A new list and a new seen set replace the shared ones in SiteData, and the position and
      // count are reset to match.
      SiteData.newsSeenSet = new SparseBooleanArray();
      SiteData.newsItemList = NewsItem.parseList(raw, true, false);
      SiteData.itemPosition = 0;
      SiteData.itemCount = SiteData.newsItemList.size();

      newsAdapter.setItems(SiteData.newsItemList);
      newsList.setAdapter(newsAdapter);
      if (newsAdapter.getCount() > 0) {
        newsList.setSelection(0);
        offlineMsgView.setVisibility(View.GONE);
        newsList.setVisibility(View.VISIBLE);
      }
    } else {
      showToast(getString(R.string.news_favorite_guide), 3600);
    }
  }

  /**
   * Handle swipe left to remove an item from the favourites.
   */
  private boolean handleSwipeToClear(MotionEvent motionEvent) {
    try {
      // Check for swipe left
      if (gestureDetector.onTouchEvent(motionEvent)) {

        // A swipe counts only when no removal is pending, the finger moved left by more than 48 dp
        // from its start, and the vertical drift stays under 48 dp.
        if (!isClearingItem && (swipeTracker.getStartX() - motionEvent.getX()) > AppHelper.dpToPx(48) &&
            Math.abs(swipeTracker.getStartY() - motionEvent.getY()) < AppHelper.dpToPx(48)) {
          isClearingItem = true;
          TelveLiaLog.info(getClass().getSimpleName(), "User swipe left to clear item");
          // Get items under swipe move
          int position = newsList.pointToPosition((int) motionEvent.getX(), (int) motionEvent.getY());
          // pointToPosition gives the adapter position under the finger; the removal goes ahead
          // only when the adapter returns an item for that position.
          final NewsItem item = (NewsItem) newsAdapter.getItem(position);
          if (item != null) {
            // For position 12 with row 10 first visible, the row that fades out is child 2 of the
            // list.
            Animation anim = AnimationUtils.loadAnimation(currentActivity, android.R.anim.fade_out);
            anim.setDuration(500);
            // Child views are indexed from the first visible row
            newsList.getChildAt(position - newsList.getFirstVisiblePosition()).startAnimation(anim);

            // The favourite flag and the adapter row are removed only after the 500 ms fade, and
            // the flag is cleared there so the next swipe can act; returning true consumes the
            // touch.
            new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                SiteData.setFavorite(item, false);
                newsAdapter.removeItem(position);
                newsAdapter.notifyDataSetChanged();
                isClearingItem = false;
              }
            }, anim.getDuration());
            return true;
          }
          // Reset flag: no row under the swipe
          isClearingItem = false;
        }
      }
    } catch (Exception e) {
      // Any exception during the check is logged with its stack, and the touch is left to the list
      // by returning false.
      TelveLiaLog.errorWithStack(getClass().getSimpleName(), "Check user swipe error.", e);
    }

    return false;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Favourites are saved on every pause, which persists removals made by swiping on this screen.
   */
  @Override
  protected void onPause() {
    SiteData.saveFavorites();
    super.onPause();
  }

  /**
   * Handle Back key.
   */
  @Override
  public void onBackPressed() {
    // Leaving clears the image cache and empties the shared news list in place, so anything
    // holding that same list object sees it empty.
    ImageCache.removeAllImages(true);
    if (SiteData.newsItemList != null) {
      SiteData.newsItemList.clear();
    }
    if (isLoadingShowing()) {
      hideLoading();
    }

    super.onBackPressed();
    overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
  }
}
