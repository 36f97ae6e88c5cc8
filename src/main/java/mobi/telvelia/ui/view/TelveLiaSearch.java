/*
 * Runs the search screen. Typing updates the shared SiteData.pendingQuery, a one-line keyword hint
 * and a suggestion list built by SearchSuggestions. The keyboard action, the search button and
 * keyword suggestions all call TelveLiaController.requestSearchResults and then open
 * TelveLiaSearchResults. Site suggestions open SiteChannel instead. Swiping left on a suggestion
 * without an icon removes that cached keyword. shouldResetOnResume is cleared at the end of
 * onCreate and set again in onPause. The first resume therefore keeps a query taken from a link,
 * while a later return clears the screen.
 */
package mobi.telvelia.ui.view;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import mobi.telvelia.R;

import unnamed.SearchItem;
import unnamed.SiteData;
import unnamed.ServerSession;
import unnamed.TelveLiaController;
import unnamed.SearchAdapter;
import unnamed.SwipeGestureListener;
import unnamed.TelveLiaLog;
import unnamed.SearchSuggestions;
import unnamed.AppHelper;

/**
 * Tìm kiếm.
 */
public class TelveLiaSearch extends TelveLiaActivity {
    EditText searchInput;
    TextView keywordsView;
    TextView guideView;
    ListView guideList;
    SearchAdapter guideAdapter;
    SearchSuggestions searchHelper;
    SwipeGestureListener gestureListener;
    GestureDetector gestureDetector;
    /**
     * Starts true and is set false at the end of onCreate, so the first onResume does not wipe a
     * query loaded from the launching link.
     */
    boolean shouldResetOnResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_layout);
        TelveLiaLog.debug(getClass().getSimpleName(), "TelveLia search activity start...");

        // The toolbar is optional; without it no action bar is set.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The query shared with the other screens may be left from a search started elsewhere;
        // the screen starts empty.
        SiteData.pendingQuery = "";
        // Builds every suggestion list on this screen; onPause clears it.
        searchHelper = new SearchSuggestions(TelveLiaSearch.this);
        gestureListener = new SwipeGestureListener();
        // SwipeTouchListener reads the gesture start point from gestureListener, so both must wrap
        // the same listener.
        gestureDetector = new GestureDetector(this, gestureListener);

        searchInput = (EditText) findViewById(R.id.searchTextInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // An empty text hides the clear button and stores "" as the query. Every change
            // rebuilds the suggestions with 11 as the last argument, where the empty-query lists
            // elsewhere pass 88.
            public void afterTextChanged(Editable s) {
                String newQuery = searchInput.getText().toString();
                if (newQuery == null || newQuery.length() < 1) {
                    newQuery = "";
                    findViewById(R.id.searchTextClear).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.searchTextClear).setVisibility(View.VISIBLE);
                }
                TelveLiaLog.info("TelveLiaSearch", new StringBuffer().append("Text change to: ").append(newQuery));
                SiteData.pendingQuery = newQuery;
                updateKeywords(newQuery);
                guideAdapter.setItems(searchHelper.selectNews(newQuery, SiteData.topNewsList, 3, SiteData.categoryList, 11));
                guideAdapter.notifyDataSetChanged();
                // While fewer than 100 categories are loaded, each keystroke schedules a category
                // load 111 ms later on this thread's Handler.
                if (SiteData.categoryList.size() < 100) {
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            SiteData.loadCategories(currentActivity);
                        }
                    }, 111);
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A search is accepted from the Enter key or from the IME done, go or search
                // actions; anything else returns false so the editor handles it.
                if (
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
                                (actionId == EditorInfo.IME_ACTION_DONE) ||
                                (actionId == EditorInfo.IME_ACTION_GO) ||
                                (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    // A key comes down, then up: only the down searches
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    // With no typed query, the keyword line's text is used instead, unless it
                    // starts with "VD:". In that case the action is reported unhandled and no
                    // search starts.
                    if (SiteData.pendingQuery == null || SiteData.pendingQuery.length() < 1) {
                        String s = keywordsView.getText().toString();
                        if (s != null && !s.startsWith("VD:")) {
                            SiteData.pendingQuery = s;
                        } else {
                            return false;
                        }
                    }
                    // Keyboard and button searches both use search type 0.
                    SiteData.pickedSearchType = 0;
                    TelveLiaController.requestSearchResults(SiteData.pickedSearchType, SiteData.pendingQuery);
                    openActivity(TelveLiaSearchResults.class);
                    return true;
                }
                return false;
            }
        });

        // setText("") first runs afterTextChanged, which already loads the typed-text list with
        // 11. The lines after it replace that list with the empty-query list built with 88.
        findViewById(R.id.searchTextClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                searchInput.setText("");
                SiteData.pendingQuery = "";
                updateKeywords("");
                guideAdapter.setItems(searchHelper.selectNews("", SiteData.topNewsList, 3, SiteData.categoryList, 88));
                guideAdapter.notifyDataSetChanged();
                findViewById(R.id.searchTextClear).setVisibility(View.GONE);
            }
        });

        // LinkMovementMethod makes links inside the keyword and guide text clickable.
        keywordsView = (TextView)findViewById(R.id.searchNewsKeywords);
        keywordsView.setMovementMethod(LinkMovementMethod.getInstance());

        guideView = (TextView)findViewById(R.id.searchNewsGuide);
        guideView.setMovementMethod(LinkMovementMethod.getInstance());

        // Uses the same empty-query fallback to the keyword line as the keyboard action.
        findViewById(R.id.searchTelveLiaNews).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (SiteData.pendingQuery == null || SiteData.pendingQuery.length() < 1) {
                    String s = keywordsView.getText().toString();
                    if (s != null && !s.startsWith("VD:")) {
                        SiteData.pendingQuery = s;
                    } else {
                        return;
                    }
                }
                SiteData.pickedSearchType = 0;
                TelveLiaController.requestSearchResults(SiteData.pickedSearchType, SiteData.pendingQuery);

                openActivity(TelveLiaSearchResults.class);
            }
        });

        findViewById(R.id.telveliaSetting).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                openActivity(TelveLiaPreferences.class);
            }
        });
        
        guideList = (ListView) findViewById(R.id.searchGuideList);
        // The list starts from the empty-query suggestions, and its minimum height comes from the
        // adapter.
        guideAdapter = new SearchAdapter(this, searchHelper.selectNews("", SiteData.topNewsList, 3, SiteData.categoryList, 88));
        guideList.setMinimumHeight(guideAdapter.getListHeight());
        guideList.setAdapter(guideAdapter);
        guideList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The SearchItem lives in the row's tag. Site id 0 or 9 searches the keyword with that
            // id as the search type. Any other site id opens SiteChannel with the site and
            // category ids and names, clearing activities above it.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchItem clickedItem = (SearchItem) view.getTag();
                if (clickedItem != null) {
                    if (clickedItem.getSiteId() == 0) {
                        SiteData.pendingQuery = clickedItem.getKeyword();
                        TelveLiaController.requestSearchResults(0, SiteData.pendingQuery);
                        openActivity(TelveLiaSearchResults.class);
                    } else if (clickedItem.getSiteId() == 9) {
                        SiteData.pendingQuery = clickedItem.getKeyword();
                        TelveLiaController.requestSearchResults(9, SiteData.pendingQuery);
                        openActivity(TelveLiaSearchResults.class);
                    } else {
                        Intent mainMenuIntent = new Intent();
                        mainMenuIntent.setClass(currentActivity, SiteChannel.class);
                        mainMenuIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainMenuIntent.putExtra("siteId", clickedItem.getSiteId());
                        mainMenuIntent.putExtra("siteName", clickedItem.getSiteName());
                        mainMenuIntent.putExtra("categoryId", clickedItem.getCategoryId());
                        mainMenuIntent.putExtra("categoryName", clickedItem.getCategoryName());
                        startActivity(mainMenuIntent);
                    }
                }
            }
        });
        // A left swipe on a cached keyword row removes it; see SwipeTouchListener.
        guideList.setOnTouchListener(new SwipeTouchListener());

        IntentFilter filter = new IntentFilter();
        filter.addAction("reciever.searchresult");
        filter.addAction("reciever.image");
        filter.addAction("reciever.channel");
        // Registers the three actions that handleBroadcast below dispatches on.
        listenForBroadcasts(filter);

        if (ServerSession.provinceId < 1) {
        }
        // A link that opens the screen fills the query as onNewIntent does.
        if (getIntent().getData() != null) {
            loadQueryFromIntent(getIntent());
        }
        shouldResetOnResume = false;
        TelveLiaLog.debug(getClass().getSimpleName(), "TelveLia search activity created.");
    }

    /***
     * Xử lý các broadcast đã đăng ký trong onCreate.
     *
     * @param intent: Intent nhận được.
     */
    @Override
    protected void handleBroadcast(Intent intent) {
        // A search result broadcast is only logged here, with a debug line when the list is empty.
        if (intent.getAction().equals("reciever.searchresult")) {
            TelveLiaLog.info(getClass().getSimpleName(), "Receive INTENT_FILTER_SEARCH_RESULT");
            if (SiteData.newsItemList == null || SiteData.newsItemList.size() == 0) {
                TelveLiaLog.debug(getClass().getSimpleName(), "Not show news list (response empty).");
            }
        } else if (intent.getAction().equals("reciever.image")) {
            // New images arrived, so the suggestion rows redraw with their icons.
            guideAdapter.notifyDataSetChanged();
        } else if (intent.getAction().equals("reciever.channel")) {
            // Opens SiteChannel with a slide-in and scale-down transition.
            openActivity(SiteChannel.class);
            overridePendingTransition(R.anim.slide_in, R.anim.scale_small);
        }
    }

    /***
     * Được gọi khi màn hình rớt vào trạng thái "tiếp xúc" user: "Hiện"...
     */
    @Override
    protected void onResume() {
        super.onResume();
        // After the screen was paused, the query, input and suggestion list go back to the empty
        // state.
        if (shouldResetOnResume) {
            SiteData.pendingQuery = "";
            searchInput.setText(SiteData.pendingQuery);
            guideAdapter.setItems(searchHelper.selectNews("", SiteData.topNewsList, 3, SiteData.categoryList, 88));
            guideAdapter.notifyDataSetChanged();
        }
    }

    /***
     * Được gọi khi màn hình rớt vào trạng thái "không tiếp xúc" user...
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Marks the next resume as a return, so it resets the screen.
        shouldResetOnResume = true;
        searchHelper.clear();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Update the intent so getIntent() references it later.
        setIntent(intent);
        if (intent.getData() != null) {
            loadQueryFromIntent(intent);
        }
    }

    /**
     * Takes the URI fragment and keeps the text after its first '='; with no '=', indexOf gives -1
     * and the whole fragment is used. Example: "q=abc" gives "abc". A null or empty fragment
     * changes nothing. setText also runs afterTextChanged, which rebuilds the suggestions.
     */
    private void loadQueryFromIntent(Intent intent) {
        Uri data = getIntent().getData();
        TelveLiaLog.info(getClass().getSimpleName(), new StringBuffer().append("Got search query from intent: ").append(data.getFragment()));
        String s = data.getFragment();
        if (s != null && s.length() > 0) {
            int p = s.indexOf('=');
            SiteData.pendingQuery = s.substring(p + 1);
            searchInput.setText(SiteData.pendingQuery);
            updateKeywords(SiteData.pendingQuery);
        }
    }

    /**
     * A null or empty query leaves the keyword and guide lines as they were. Otherwise the query
     * is shown, and up to 3 prefix suggestions from SiteData.newsKeywords are rendered as HTML on
     * one ellipsized line. With none, the default guide string is shown.
     */
    private void updateKeywords(String newQuery) {
        if (newQuery != null && newQuery.length() >= 1) {
            keywordsView.setText(newQuery);
            String s = searchHelper.suggestPrefixes(SiteData.newsKeywords, newQuery, 3);
            if (s.length() > 0) {
                guideView.setText(Html.fromHtml(s));
            } else {
                guideView.setText(getString(R.string.main_search_news_guide));
            }
            guideView.setEllipsize(TextUtils.TruncateAt.END);
            guideView.setMaxLines(1);
        }
    }
    
    class SwipeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            try {
                if (gestureDetector.onTouchEvent(event)) {
                    // A left swipe means the start X minus the current X is more than 48 dp while
                    // the vertical drift stays under 48 dp, both converted to pixels by
                    // AppHelper.dpToPx.
                    if (gestureListener.getStartX() - event.getX() > AppHelper.dpToPx(48) &&
                            Math.abs(gestureListener.getStartY() - event.getY()) < AppHelper.dpToPx(48)) {
                        // The list position is found from the touch point, not from the row where
                        // the swipe began.
                        final int position = guideList.pointToPosition((int)event.getX(), (int)event.getY());
                        TelveLiaLog.info(TelveLiaSearch.class.getSimpleName(),
                                new StringBuffer().append("User swipe to remove cached query at: ").append(position));

                        final SearchItem item = (SearchItem)guideAdapter.getItem(position);
                        if (item != null) {
                            // only cached queries (no icon) can be removed
                            if (item.getIcon() == null) {
                                Animation animation = AnimationUtils.loadAnimation(currentActivity, android.R.anim.fade_out);
                                animation.setDuration(500);
                                // getChildAt takes an index among the visible rows, so the first
                                // visible position is subtracted from the adapter position.
                                View row = guideList.getChildAt(position - guideList.getFirstVisiblePosition());
                                row.startAnimation(animation);
                                Handler h = new Handler();
                                // Removal waits for the 500 ms fade so the row animates before the
                                // adapter drops it; a list rebuilt meanwhile keeps its rows.
                                h.postDelayed(new Runnable() {
                                    public void run() {
                                        SiteData.removeKeyword(item.getSiteId(), item.getKeyword());
                                        if (guideAdapter.getItem(position) == item) {
                                            guideAdapter.removeItem(position);
                                        }
                                        guideAdapter.notifyDataSetChanged();
                                    }
                                }, animation.getDuration());
                            }
                            // Once an item is found, the touch is consumed whether or not it was
                            // removed.
                            return true;
                        } else {
                            TelveLiaLog.error(TelveLiaSearch.class.getSimpleName(),  "Not found selected item to remove.");
                        }
                    }
                }
            } catch (Exception e) {
                // Any error while checking the swipe is logged, and the touch falls through to the
                // list.
                TelveLiaLog.errorWithStack(TelveLiaSearch.class.getSimpleName(), "Check user swipe error.", e);
            }
            // Returning false lets the list handle ordinary taps and scrolling.
            return false;
        }
    }
}
