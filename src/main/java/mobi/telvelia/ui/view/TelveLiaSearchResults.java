/*
 * Shows search results already stored in SiteData and keeps them current through local broadcasts
 * for a new result list, loaded images, loaded item details and an empty answer. The header shows
 * SiteData.pendingQuery and, when suggestions exist, opens a suggestion list; picking one starts a
 * new search through TelveLiaController. When topNewsIndex is 9, a province list also appears, and
 * picking a province repeats the search for index 9. A result click opens the details screen when
 * the item has a body, and otherwise requests the details and continues in the details broadcast,
 * using SiteData.itemPosition to find the item.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.R;

import unnamed.TelveLiaController;
import unnamed.TelveLiaLog;
import unnamed.AppHelper;
import unnamed.ImageCache;
import unnamed.NewsItem;
import unnamed.NewsListAdapter;
import unnamed.SiteData;
import unnamed.ProvinceData;
import unnamed.SearchItem;
import unnamed.ServerSession;
import unnamed.SuggestionAdapter;

/**
 * Telvelia android app Search result screen, handle news items (and images) loading.
 */
public class TelveLiaSearchResults extends TelveLiaActivity {

  TextView headerName;
  ListView newsList;
  NewsListAdapter newsAdapter;
  LinearLayout loadingLayout;
  TextView offlineMsgView;
  /**
   * Set in onCreate to whether the keyword item is already among the front page items.
   */
  boolean isFavoriteSearch;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.search_results_layout);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    // Register local broadcast listeners, before the shared results are read: an answer that
    // comes later is then not lost.
    IntentFilter filter = new IntentFilter();
    // Each action listed here has its own branch in handleBroadcast.
    filter.addAction("reciever.newslist");
    filter.addAction("reciever.image");
    filter.addAction("reciever.newsdetails");
    filter.addAction("reciever.nodata");
    listenForBroadcasts(filter);

    // Show search keyword
    headerName = (TextView) findViewById(R.id.headerName);
    headerName.setText(SiteData.pendingQuery);
    // A non-empty suggestion list turns the header into a spinner-styled button, with the light
    // style when layoutMode is 1, that opens the suggestion popup.
    if (!(SiteData.searchSuggestions == null || SiteData.searchSuggestions.size() <= 0)) {
      if (TelveLiaController.layoutMode == 1) {
        headerName.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style_light);
      } else {
        headerName.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style);
      }
      headerName.setOnClickListener(new SuggestionClickListener());
    }

    // Show number of results and search time
    showResultStatus();

    // Show/hide province item
    TextView provinceName = (TextView) findViewById(R.id.provinceName);
    // The province picker appears only when topNewsIndex is 9, labelled with the name for
    // ServerSession.provinceId.
    if (SiteData.topNewsIndex == 9) {
      provinceName.setText(ProvinceData.getProvinceName(ServerSession.provinceId));
      provinceName.setOnClickListener(new ProvinceClickListener());
    } else {
      provinceName.setVisibility(View.GONE);
    }

    // Display search result list
    newsList = (ListView) findViewById(R.id.newsList);
    newsAdapter = new NewsListAdapter(currentActivity, false);
    // The adapter gets the shared SiteData.newsItemList, which may still be empty or null when the
    // screen opens before results arrive.
    newsAdapter.setItems(SiteData.newsItemList);
    newsList.setMinimumHeight(newsAdapter.getListHeight());

    newsList.setAdapter(newsAdapter);
    newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // A click acts only when the adapter and the shared list both have items and the position
        // fits the shared list, because the position is used as an index into that list.
        if (newsAdapter.getCount() != 0 && SiteData.newsItemList != null && position > -1
            && position < SiteData.newsItemList.size()) {
          SiteData.itemPosition = position;
          TelveLiaLog.debug(getClass().getSimpleName(), "Request close socket connection..");

          // Any running request is stopped before openNewsDetails, which may start a details
          // request of its own.
          TelveLiaController.stopRequest();
          openNewsDetails(SiteData.newsItemList.get(SiteData.itemPosition));
        }
      }
    });

    loadingLayout = (LinearLayout) findViewById(R.id.newsListLoading);
    // With items the list shows at once; otherwise the loading view waits for a broadcast, except
    // that an empty non-null list switches straight to the no-result view below.
    if (SiteData.newsItemList != null && SiteData.newsItemList.size() > 0) {
      loadingLayout.setVisibility(View.GONE);
      newsList.setVisibility(View.VISIBLE);
    } else {
      newsList.setVisibility(View.GONE);
      loadingLayout.setVisibility(View.VISIBLE);
    }

    offlineMsgView = (TextView) findViewById(R.id.newsListNodata);
    // An answer without items that came before the screen was up shows the no-result view now.
    if (SiteData.newsItemList != null && SiteData.newsItemList.size() == 0) {
      loadingLayout.setVisibility(View.GONE);
      offlineMsgView.setVisibility(View.VISIBLE);
    }

    // Remember the keyword and check whether it is already saved
    SiteData.addKeyword(SiteData.searchType, SiteData.pendingQuery);
    // The keyword is first added to the stored keywords; then a keyword item built from the same
    // type and query is looked up among the front page items.
    SearchItem keywordItem = SiteData.createKeywordItem(SiteData.searchType, SiteData.pendingQuery);
    View addToSearchList = findViewById(R.id.addToSearchList);
    addToSearchList.setVisibility(View.GONE);

    if (SiteData.containsFrontPageItem(keywordItem)) {
      isFavoriteSearch = true;
    } else {
      isFavoriteSearch = false;
    }

    TelveLiaLog.info(getClass().getSimpleName(), "TelveLiaSearchResults created.");
  }

  @Override
  protected void handleBroadcast(final Intent broadcast) {
    // Received news list
    if (broadcast.getAction().equals("reciever.newslist")) {
      TelveLiaLog.info("TelveLiaSearchResult", "Receive INTENT_FILTER_NEWSLIST");
      // The header, status and adapter are refreshed from the shared list; the header text is read
      // again because a suggestion pick changes SiteData.pendingQuery before the new results come.
      if (SiteData.newsItemList != null && SiteData.newsItemList.size() != 0) {
        headerName.setText(SiteData.pendingQuery);
        if (!(SiteData.searchSuggestions == null || SiteData.searchSuggestions.size() <= 0)) {
          if (TelveLiaController.layoutMode == 1) {
            headerName.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style_light);
          } else {
            headerName.setBackgroundResource(R.drawable.spinner_background_ab_actionbar_style);
          }
          headerName.setOnClickListener(new SuggestionClickListener());
        }

        showResultStatus();
        newsAdapter.setItems(SiteData.newsItemList);
        newsAdapter.notifyDataSetChanged();

        loadingLayout.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.GONE);
        if (newsAdapter.getCount() > 0) {
          newsList.setSelection(0);
          newsList.setVisibility(View.VISIBLE);
        }

        // This hides the small search spinner that a province pick turns on.
        showSearchLoading(false);

      } else {
        TelveLiaLog.debug(getClass().getSimpleName(), "Not show news list (response empty).");
        loadingLayout.setVisibility(View.GONE);
        offlineMsgView.setVisibility(View.VISIBLE);
      }

    } else {
      if (broadcast.getAction().equals("reciever.image")) {
        final String imgFile = broadcast.getStringExtra("imageRefId");
        // Only small images cause the list rows to redraw.
        if (ImageCache.isSmallImage(imgFile)) {
          newsAdapter.notifyDataSetChanged();
        }

      } else {
        if (broadcast.getAction().equals("reciever.newsdetails")) {

          hideLoading();
          // The loaded SiteData.selectedNews replaces the list entry at the position stored by the
          // click, and openNewsDetails is called again with that entry.
          SiteData.setItemAt(SiteData.selectedNews, SiteData.itemPosition);
          openNewsDetails(SiteData.newsItemList.get(SiteData.itemPosition));

        } else if (broadcast.getAction().equals("reciever.nodata")) {
          loadingLayout.setVisibility(View.GONE);
          offlineMsgView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  /**
   * Shows the count and the time in seconds; for example, 12 items with searchTime 1530 give "12"
   * and "1.53" in the search_result_time string. Nothing changes while the shared list is null.
   */
  private void showResultStatus() {
    if (SiteData.newsItemList != null) {
      String msg = getString(R.string.search_result_time, String.valueOf(SiteData.newsItemList.size()),
          String.valueOf(SiteData.searchTime / 1000.0));
      TextView resultText = (TextView) findViewById(R.id.searchResultStatus);
      resultText.setText(msg);
    }
  }

  /**
   * An item with a non-empty body has its details loaded and opens the details screen at once;
   * otherwise the loading view shows and TelveLiaController is asked for the details by site and
   * news id, and the "reciever.newsdetails" branch of handleBroadcast continues from there.
   */
  private void openNewsDetails(NewsItem item) {
    if (item.getBody() != null && item.getBody().length() > 0) {
      item.loadDetails();
      try {
        openActivity(SiteNewsDetails.class);
        overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
      } catch (Exception e) {
        e.printStackTrace();
      }

    } else {
      showLoading();
      TelveLiaController.loadNewsDetails(item.siteId, item.newsId);
    }
  }

  /**
   * Show Loading for search box text.
   */
  private void showSearchLoading(final boolean isShow) {
    if (isShow) {
      findViewById(R.id.searchLoading).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.searchLoading).setVisibility(View.GONE);
    }
  }

  @Override
  protected void onPause() {
    // Favourites are saved on each pause.
    SiteData.saveFavorites();
    super.onPause();
  }

  /**
   * Handle Back key.
   */
  @Override
  public void onBackPressed() {
    // Back first closes an open suggestion or province popup, hiding both, and leaves the screen
    // only when neither is visible; leaving clears the image cache and empties the shared list in
    // place.
    if (findViewById(R.id.suggestList).getVisibility() == View.VISIBLE || findViewById(R.id.provinceList).getVisibility() == View.VISIBLE) {
      findViewById(R.id.suggestList).setVisibility(View.GONE);
      findViewById(R.id.provinceList).setVisibility(View.GONE);

    } else {
      super.onBackPressed();
      ImageCache.removeAllImages(true);
      if (SiteData.newsItemList != null) {
        SiteData.newsItemList.clear();
      }

      if (isLoadingShowing()) {
        hideLoading();
      }

      overridePendingTransition(R.anim.scale_big, R.anim.slide_out);
    }
  }

  /**
   * Handle click on Province menu item.
   */
  class ProvinceClickListener implements View.OnClickListener {

    private ProvinceClickListener() {
    }

    @Override
    public void onClick(final View headerView) {
      // The first open builds the province list from ProvinceData.provinceCodes, with its adapter
      // and click handler; later opens only toggle visibility, because the list then has items.
      final ListView provinceList = (ListView) findViewById(R.id.provinceList);
      if (provinceList.getVisibility() == View.VISIBLE) {
        provinceList.setVisibility(View.GONE);
        headerView.setSelected(false);

      } else if (provinceList.getCount() > 0) {
        provinceList.setVisibility(View.VISIBLE);
        headerView.setSelected(true);

      } else {
        List<SearchItem> provinceItems = new ArrayList<SearchItem>();
        SearchItem provinceItem;
        for (int provinceCode : ProvinceData.provinceCodes) {
          provinceItem = new SearchItem();
          provinceItem.setId(provinceCode);
          provinceItem.setName(ProvinceData.getProvinceName(provinceCode));
          provinceItems.add(provinceItem);
        }

        SuggestionAdapter provinceAdapter = new SuggestionAdapter(currentActivity, provinceItems);
        provinceList.setAdapter(provinceAdapter);
        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            findViewById(R.id.provinceList).setVisibility(View.GONE);
            SearchItem item = (SearchItem) view.getTag();
            if (item != null) {
              TelveLiaLog.debug(tag, new StringBuffer("User click on suggestion item: ").append(item.getName()));
              // The picked province is stored in ServerSession and shown in the province item, and
              // the current query is searched again for index 9; the loading views stay up until
              // the news list or no-data broadcast arrives.
              ServerSession.provinceName = item.getName();
              ServerSession.provinceId = item.getId();

              ((TextView) findViewById(R.id.provinceName)).setText(ServerSession.provinceName);
              ((TextView) findViewById(R.id.provinceName)).setSelected(false);

              TelveLiaController.requestSearchResults(9, SiteData.pendingQuery);

              showSearchLoading(true);
              loadingLayout.setVisibility(View.VISIBLE);
              newsList.setVisibility(View.GONE);

            } else {
              TelveLiaLog.error(tag, "Not found suggestion item data.");
            }
          }
        });

        // The popup width is half of TelveLiaController.screenWidth plus dpToPx(48), so a 720 px
        // width gives 360 px plus that margin.
        provinceList.getLayoutParams().width = (TelveLiaController.screenWidth / 2 + AppHelper.dpToPx(48));
        provinceList.setVisibility(View.VISIBLE);
        headerView.setSelected(true);
      }
    }
  }

  /**
   * Handle click on Suggestion menu item.
   */
  class SuggestionClickListener implements View.OnClickListener {

    private SuggestionClickListener() {
    }

    @Override
    public void onClick(final View headerView) {
      // This works like the province popup: the list is built once from SiteData.searchSuggestions
      // and afterwards only shown or hidden.
      final ListView suggestList = (ListView) findViewById(R.id.suggestList);
      if (suggestList.getVisibility() == View.VISIBLE) {
        suggestList.setVisibility(View.GONE);
        headerView.setSelected(false);

      } else if (suggestList.getCount() > 0) {
        suggestList.setVisibility(View.VISIBLE);
        headerView.setSelected(true);

      } else {
        List<SearchItem> searchItems = new ArrayList<SearchItem>();
        SearchItem searchItem;
        for (String item : SiteData.searchSuggestions) {
          searchItem = new SearchItem();
          // Each suggestion carries the current topNewsIndex as its id, so picking it searches the
          // same index with the suggestion text.
          searchItem.setId(SiteData.topNewsIndex);
          searchItem.setName(item);
          searchItems.add(searchItem);
        }

        SuggestionAdapter suggestAdapter = new SuggestionAdapter(currentActivity, searchItems);
        suggestList.setAdapter(suggestAdapter);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
          @Override
          public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            SearchItem item = (SearchItem) view.getTag();
            if (item != null) {
              TelveLiaLog.debug(tag, new StringBuffer("User click on suggestion item: ").append(item.getName()));
              headerName.setSelected(false);
              findViewById(R.id.suggestList).setVisibility(View.GONE);
              // pendingQuery is set before the request, so the header shows the suggestion when
              // the news list broadcast arrives.
              SiteData.pendingQuery = item.getName();
              TelveLiaController.requestSearchResults(item.getId(), item.getName());
              showLoading();

            } else {
              TelveLiaLog.error(tag, "Not found suggestion item data.");
            }
          }
        });
        suggestList.setVisibility(View.VISIBLE);
        headerView.setSelected(true);
      }
    }
  }
}
