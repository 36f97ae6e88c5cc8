/*
 * Runs the app's search flow in Robolectric against a NewsServer started from stub data: opening
 * the search screen from the main screen, typing, following keyword links and guide rows, and
 * checking the result screens that follow. Tests chain static helpers. openSearch, searchFor and
 * searchForClassifieds bring up a screen. open takes the intent the previous screen started and
 * builds the next activity from it, pausing the old one as the system would. waitForList and
 * waitFor then poll until the results show. The server and the app's saved search history both
 * carry over from test to test, so history checks look only at the newest rows.
 */
package mobi.telvelia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.ui.view.RaovatSearch;
import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.TelveLiaSearch;
import mobi.telvelia.ui.view.TelveLiaSearchResults;
import newsserver.NewsServer;
import unnamed.SearchItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search jobs from the program's start against the news server's replacement: the news search
 * screen (J15), the classifieds search screen (J16) and the results (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** One server for the class: the app's static state (its socket among it) outlives a test. */
    static NewsServer server;

    /**
     * The null check starts the server from the stub directory on the first test only. Every later
     * test re-aims the app at that same instance instead of starting another one.
     */
    @Before
    public void pointAtServer() throws Exception {
        if (server == null) {
            server = AppHost.startServer(new File("stubs/newsdata"));
        } else {
            AppHost.pointAt(server);
        }
    }

    // ------------------------------------------------------------------ J15 news search

    @Test
    public void typingSuggestsKeywordsAndEnterOpensTheResults() {
        ActivityController<?> search = openSearch();
        // The helper types "b", "bo", "bon", "bong", with an idle step after each, so the
        // suggestion logic reacts to every edit as it would under a real keyboard.
        type(search, "bong");
        View root = search.get().getWindow().getDecorView();
        // keyword echo, the keyword list's link, and the category of the guide list
        assertEquals("bong", text(search, R.id.searchNewsKeywords));
        // The keyword list is shown as comma-separated links, hence the trailing ", " after the
        // single keyword.
        assertEquals("bóng đá, ", text(search, R.id.searchNewsGuide));
        assertTrue(AppHost.texts(root).toString(), rows(search).contains("Thể Thao Nhanh / Bóng đá"));

        ((EditText) search.get().findViewById(R.id.searchTextInput)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // open waits for the intent that the IME search action started and builds that screen.
        Activity results = waitForList(open(search));
        assertEquals(TelveLiaSearchResults.class, results.getClass());
        assertEquals("bong", AppHost.text(results, R.id.headerName));
        assertTrue(titles(results).toString(), titles(results).contains("Bóng đá nữ chuẩn bị cho vòng loại châu Á"));

        // a keyboard's Enter, down then up, opens them once
        EditText input = (EditText) search.get().findViewById(R.id.searchTextInput);
        // Sends both halves of one key press to show that a physical Enter starts the results
        // screen once, not once per key event.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertNotNull(shadowOf(search.get()).getNextStartedActivity());
        // A second pop from the started-activity queue must come back empty, which proves that
        // only one screen was started.
        assertNull(shadowOf(search.get()).getNextStartedActivity());
    }

    @Test
    public void aGuideRowWithACategoryOpensTheSiteChannel() {
        ActivityController<?> search = openSearch();
        type(search, "bong");
        ListView guide = (ListView) search.get().findViewById(R.id.searchGuideList);
        // The row's adapter position doubles as the child index and the id. This only holds
        // because the list is unscrolled, so child 0 is row 0.
        int position = rows(search).indexOf("Thể Thao Nhanh / Bóng đá");
        guide.performItemClick(guide.getChildAt(position), position, position);
        Intent started = shadowOf(search.get()).getNextStartedActivity();
        assertEquals(SiteChannel.class.getName(), started.getComponent().getClassName());
        // The started intent must carry the row's site id, category id and category name so the
        // channel screen can open that category directly.
        assertEquals(13, started.getIntExtra("siteId", 0));
        assertEquals(5, started.getIntExtra("categoryId", 0));
        assertEquals("Bóng đá", started.getStringExtra("categoryName"));
    }

    @Test
    public void aSearchJoinsTheHistoryAndASwipeOnItsRowRemovesIt() throws Exception {
        ActivityController<?> search = openSearch();
        // Each call types a query, runs it, waits for results and comes back. The history should
        // then hold both queries.
        searchAndBack(search, "xe buýt");
        searchAndBack(search, "học phí");
        // the latest first; the query is reset on return
        assertEquals("", text(search, R.id.searchTextInput));
        // The newest query sits at row 0, so "học phí", searched second, comes before "xe buýt".
        assertEquals("học phí / news.example", rows(search).get(0));
        assertEquals("xe buýt / news.example", rows(search).get(1));

        // scrolled by one row, the swipe is on the first visible row
        ListView guide = (ListView) search.get().findViewById(R.id.searchGuideList);
        // After scrolling by one, child 0 shows adapter row 1 ("xe buýt"). The swipe therefore
        // must remove by adapter position, not by child index.
        guide.setSelection(1);
        AppHost.idle(100);
        View row = guide.getChildAt(0);
        swipeLeft(guide, row);
        // Right after the swipe the row is still present and animating. Removal only happens once
        // the animation has had time to finish.
        assertNotNull("the swiped row fades", row.getAnimation());
        // 700 ms of idle time lets the fade end so the row can leave the list.
        AppHost.idle(700);
        assertFalse(rows(search).toString(), rows(search).contains("xe buýt / news.example"));
        assertTrue(rows(search).contains("học phí / news.example"));
        // (the file of the app's context, which outlives a test here)
        String saved = new String(unnamed.FileStorage.readFromFile(unnamed.TelveLiaController.appContext,
                "siteinfolist"), "UTF-8");
        // The removal must also reach the saved history file, not just the list on screen.
        assertFalse(saved, saved.contains("xe buýt"));
        assertTrue(saved, saved.contains("học phí"));
    }

    @Test
    public void aKeywordLinkFillsTheQuery() {
        ActivityController<?> search = openSearch();
        type(search, "mưa");
        // clickLink fires the URLSpan and returns the intent it started. resolve then checks that
        // exactly one activity, the search screen itself, handles it.
        Intent link = clickLink(search, R.id.searchNewsGuide, "mưa lớn");
        assertEquals(TelveLiaSearch.class.getName(), resolve(link));
        // Delivering the link to the running screen must replace both the input and the keyword
        // echo with the link's text.
        search.newIntent(link);
        AppHost.idle(100);
        assertEquals("mưa lớn", text(search, R.id.searchTextInput));
        assertEquals("mưa lớn", text(search, R.id.searchNewsKeywords));
        // brought up again without a link (from the results), it keeps its query
        search.newIntent(new Intent(search.get(), TelveLiaSearch.class));
        assertEquals("mưa lớn", text(search, R.id.searchTextInput));

        // the same link from outside opens the screen with the query
        ActivityController<TelveLiaSearch> opened = Robolectric.buildActivity(TelveLiaSearch.class, link).setup();
        assertEquals("mưa lớn", text(opened, R.id.searchTextInput));
    }

    @Test
    public void anEmptyQueryDoesNothing() {
        // a search from a link of the main screen leaves its query behind
        Activity main = AppHost.launch();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mobi.telvelia:#news=giá")));
        waitForList(open(main)).onBackPressed();

        ActivityController<?> search = openSearch(main);
        EditText input = (EditText) search.get().findViewById(R.id.searchTextInput);
        // With nothing typed, neither the IME action nor the search button may start a screen.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        search.get().findViewById(R.id.searchTelveLiaNews).performClick();
        AppHost.idle(300);
        assertNull(shadowOf(search.get()).getNextStartedActivity());

        // typed, then cleared with the clear button
        type(search, "giá");
        // The clear button must empty the input and hide itself until text is typed again.
        search.get().findViewById(R.id.searchTextClear).performClick();
        assertEquals("", input.getText().toString());
        assertEquals(View.GONE, search.get().findViewById(R.id.searchTextClear).getVisibility());
    }

    // ------------------------------------------------------------------ J16 classifieds search

    @Test
    public void aClassifiedsLinkOpensTheClassifiedsSearch() {
        // The classifieds scheme carries its query in the fragment after "#raovat=".
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("mobi.telvelia.searchraovat:#raovat=nhà"));
        assertEquals(RaovatSearch.class.getName(), resolve(link));
        AppHost.launch();
        // The app is launched first so its controller is initialized before the classifieds screen
        // is built straight from the link.
        ActivityController<RaovatSearch> search = Robolectric.buildActivity(RaovatSearch.class, link).setup();
        AppHost.idle(300);
        assertEquals("nhà", text(search, R.id.searchTextInput));
        assertEquals("nhà", text(search, R.id.searchRaovatKeywords));

        // the classifieds keyword list's link comes back to the screen
        Intent next = clickLink(search, R.id.searchRaovatGuide, "nhà đất");
        assertEquals(RaovatSearch.class.getName(), resolve(next));
        search.newIntent(next);
        assertEquals("nhà đất", text(search, R.id.searchTextInput));

        // The classifieds search button runs the query now in the input, "nhà đất", not the one
        // from the original link.
        search.get().findViewById(R.id.searchRaovat).performClick();
        Activity results = waitForList(open(search));
        assertEquals("nhà đất", AppHost.text(results, R.id.headerName));
        // Only classifieds results show the province selector, so a visible selector proves the
        // search ran as classifieds.
        assertEquals(View.VISIBLE, results.findViewById(R.id.provinceName).getVisibility());
        assertEquals(titles(results).toString(), "Bán nhà đất mặt tiền đường lớn", titles(results).get(0));
    }

    @Test
    public void aClassifiedsRowOfTheNewsSearchGuideSearchesClassifieds() {
        Activity main = AppHost.launch();
        // The classifieds search must land in the shared history, tagged with its own domain,
        // before the news search screen is opened.
        Activity first = waitForList(searchForClassifieds("xe máy"));
        first.onBackPressed();
        ActivityController<?> search = openSearch(main);
        // the classifieds query joined the history
        assertEquals("xe máy / market.example", rows(search).get(0));
        ListView guide = (ListView) search.get().findViewById(R.id.searchGuideList);
        // Tapping a classifieds history row on the news search screen must run a classifieds
        // search, which again shows the province selector.
        guide.performItemClick(guide.getChildAt(0), 0, 0);
        Activity results = waitForList(open(search));
        assertEquals("xe máy", AppHost.text(results, R.id.headerName));
        assertEquals(View.VISIBLE, results.findViewById(R.id.provinceName).getVisibility());
        assertTrue(titles(results).toString(), titles(results).contains("Bán xe máy cũ, còn mới 90%"));
    }

    // ------------------------------------------------------------------ J17 results

    @Test
    public void theResultsShowTheCountAndAServerSuggestionRefinesThem() {
        Activity results = waitForList(searchFor("giá"));
        // The status reads like "12 kết quả (0.35 giây)": a count, then elapsed seconds with a
        // decimal point.
        assertTrue(AppHost.text(results, R.id.searchResultStatus),
                AppHost.text(results, R.id.searchResultStatus).matches("\\d+ kết quả \\([0-9.]+ giây\\)"));
        // Tapping the header opens the server's suggestion list for the current query.
        results.findViewById(R.id.headerName).performClick();
        ListView suggest = (ListView) results.findViewById(R.id.suggestList);
        assertEquals(View.VISIBLE, suggest.getVisibility());
        AppHost.idle(100);
        List<String> suggestions = AppHost.texts(suggest);
        assertEquals("[giá vàng, giá xăng]", suggestions.toString());
        // Back first closes the list
        results.onBackPressed();
        assertEquals(View.GONE, suggest.getVisibility());
        assertFalse(results.isFinishing());

        results.findViewById(R.id.headerName).performClick();
        // Row 1 is "giá xăng". waitFor then blocks until the header shows it and the refreshed
        // list is visible.
        suggest.performItemClick(suggest.getChildAt(1), 1, 1);
        waitFor(results, "giá xăng");
        assertEquals("giá xăng", AppHost.text(results, R.id.headerName));
        assertEquals("Giá xăng giảm nhẹ từ chiều nay", titles(results).get(0));
    }

    @Test
    public void theProvinceListSetsTheProvinceAndSearchesAgain() {
        // provinceId is static and survives earlier tests, so it is reset here to start from the
        // nationwide default.
        unnamed.ServerSession.provinceId = 0;
        Activity results = waitForList(searchForClassifieds("bán"));
        TextView province = (TextView) results.findViewById(R.id.provinceName);
        assertEquals("Toàn Quốc", province.getText().toString());
        province.performClick();
        ListView provinces = (ListView) results.findViewById(R.id.provinceList);
        // The province list holds 63 rows.
        assertEquals(63, provinces.getCount());
        AppHost.idle(100);
        // Row 2 is "Đà Nẵng". The session stores the province's own id, which differs from its row
        // position.
        provinces.performItemClick(provinces.getChildAt(2), 2, 2);
        // The loading view shows as soon as the province is picked, before the new results arrive.
        assertEquals(View.VISIBLE, results.findViewById(R.id.searchLoading).getVisibility());
        assertEquals("Đà Nẵng", province.getText().toString());
        assertEquals(48, unnamed.ServerSession.provinceId);
        waitForList(results);
        assertEquals(View.GONE, results.findViewById(R.id.searchLoading).getVisibility());
        assertTrue(titles(results).contains("Bán xe máy cũ, còn mới 90%"));
    }

    @Test
    public void aRowAsksForTheDetailsAndOpensTheArticle() {
        // The first row is checked by title before it is tapped, so the tapped row is known.
        Activity results = waitForList(searchFor("xăng"));
        ListView list = (ListView) results.findViewById(R.id.newsList);
        assertEquals("Giá xăng giảm nhẹ từ chiều nay", titles(results).get(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent opened = null;
        // Polls for up to 300 idle steps of 50 ms each, because the article screen only starts
        // after the details come back from the server.
        for (int i = 0; i < 300 && opened == null; i++) {
            AppHost.idle(50);
            opened = shadowOf(results).getNextStartedActivity();
        }
        assertEquals(SiteNewsDetails.class.getName(), opened.getComponent().getClassName());
        // The fetched body is stored in the shared news list, which is what the article screen
        // reads.
        assertTrue(unnamed.SiteData.newsItemList.get(0).getBody().contains("15 giờ chiều nay"));
    }

    @Test
    public void noResultShowsTheNoResultView() {
        // waitForList cannot be used here because the list never gets rows. The loop waits for the
        // no-data view instead, for up to 300 steps of 50 ms.
        Activity results = searchFor("zzzz").get();
        for (int i = 0; i < 300 && results.findViewById(R.id.newsListNodata).getVisibility() != View.VISIBLE; i++) {
            AppHost.idle(50);
        }
        assertEquals(View.VISIBLE, results.findViewById(R.id.newsListNodata).getVisibility());
        // With no results, only the no-data view may be visible: both the loading view and the
        // list must be hidden.
        assertEquals(View.GONE, results.findViewById(R.id.newsListLoading).getVisibility());
        assertEquals(View.GONE, results.findViewById(R.id.newsList).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** From the launcher to the main screen, then its search button. */
    static ActivityController<?> openSearch() {
        // Launches the app through AppHost and then opens its search screen.
        return openSearch(AppHost.launch());
    }

    /**
     * Opens the search screen from a main screen that is already running, so tests can reuse one
     * main screen.
     */
    static ActivityController<?> openSearch(Activity main) {
        main.findViewById(R.id.telveliaSearchButton).performClick();
        // (with no keyword database yet, the main screen downloads it first)
        ActivityController<?> search = open(main);
        // Fails early if the search button started anything other than the news search screen.
        assertEquals(TelveLiaSearch.class, search.get().getClass());
        return search;
    }

    /**
     * Runs a news search for the query from a freshly opened search screen and returns the results
     * screen, which may not have rows yet.
     */
    static ActivityController<?> searchFor(String query) {
        ActivityController<?> search = openSearch();
        type(search, query);
        search.get().findViewById(R.id.searchTelveLiaNews).performClick();
        return open(search);
    }

    /** The classifieds search screen opened by its link, then its search button. */
    static ActivityController<?> searchForClassifieds(String query) {
        // The classifieds screen is built directly from a link, so the app is launched first if
        // its controller has not been initialized.
        if (!unnamed.TelveLiaController.isInitialized()) AppHost.launch();
        ActivityController<RaovatSearch> search = Robolectric.buildActivity(RaovatSearch.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mobi.telvelia.searchraovat:#raovat=" + query))).setup();
        // Gives the screen time to take the query from the link before the button is pressed.
        AppHost.idle(200);
        search.get().findViewById(R.id.searchRaovat).performClick();
        return open(search);
    }

    /** A search from the search screen, then Back to it. */
    static void searchAndBack(ActivityController<?> search, String query) {
        type(search, query);
        search.get().findViewById(R.id.searchTelveLiaNews).performClick();
        Activity results = waitForList(open(search));
        results.onBackPressed();
        // open paused the search screen, and Back from the results does not resume it here. The
        // explicit resume lets it refresh its history and reset its query.
        search.resume();
        AppHost.idle(100);
    }

    /** Opens the screen started last, as the system would, pausing the one that started it. */
    static ActivityController<?> open(ActivityController<?> from) {
        // The pause comes after the next intent is taken and before the new screen is built,
        // matching the system's order.
        Intent next = AppHost.waitStarted(from.get());
        from.pause();
        return build(next);
    }

    /**
     * Overload for plain activities, which have no controller to pause.
     */
    static ActivityController<?> open(Activity from) {
        return build(AppHost.waitStarted(from));
    }

    static ActivityController<?> build(Intent next) {
        try {
            // The class comes from the started intent's component. asSubclass throws if that class
            // is not an Activity.
            ActivityController<?> c = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            // Lets the new screen's startup work, including server requests, run before it is
            // returned.
            AppHost.idle(300);
            return c;
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so the helpers need no throws clauses.
            throw new IllegalStateException(e);
        }
    }

    /** Types the text a letter at a time. */
    static void type(ActivityController<?> screen, String text) {
        EditText input = (EditText) screen.get().findViewById(R.id.searchTextInput);
        // Counts from 1 so each prefix, up to the whole text, is set in turn. An empty text sets
        // nothing.
        for (int i = 1; i <= text.length(); i++) {
            input.setText(text.substring(0, i));
            AppHost.idle(150);
        }
    }

    static String text(ActivityController<?> screen, int id) {
        return AppHost.text(screen.get(), id);
    }

    /** The guide list's rows, "name" or "name / domain". */
    static List<String> rows(ActivityController<?> search) {
        ListView guide = (ListView) search.get().findViewById(R.id.searchGuideList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < guide.getCount(); i++) {
            SearchItem item = (SearchItem) guide.getItemAtPosition(i);
            // History rows have a domain and show as "name / domain". Keyword and category rows
            // have none.
            rows.add(item.getDomain() == null ? item.getName() : item.getName() + " / " + item.getDomain());
        }
        return rows;
    }

    /** Waits until the results list shows rows. */
    static Activity waitForList(ActivityController<?> results) {
        return waitForList(results.get());
    }

    static Activity waitForList(Activity results) {
        ListView list = (ListView) results.findViewById(R.id.newsList);
        // The loading check matters because a repeated search can leave old rows visible while the
        // new ones load.
        AppHost.until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0
                && results.findViewById(R.id.searchLoading).getVisibility() != View.VISIBLE);
        // Repeats the condition so that a wait which ended without it fails here with a message.
        assertTrue("no results shown", list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return results;
    }

    static void waitFor(Activity results, String header) {
        // Waits for both the new header and a visible list, so a refined search is finished before
        // its rows are read.
        AppHost.until(() -> header.equals(AppHost.text(results, R.id.headerName))
                && results.findViewById(R.id.newsList).getVisibility() == View.VISIBLE);
        AppHost.idle(100);
    }

    /** The texts of the results list's rows: title, then time. */
    static List<String> titles(Activity results) {
        // Each row contributes its title and then its time, so get(0) is the first row's title.
        return AppHost.texts(results.findViewById(R.id.newsList));
    }

    /** Taps the link with that text in the text view and gives the intent it started. */
    static Intent clickLink(ActivityController<?> screen, int id, String linkText) {
        TextView view = (TextView) screen.get().findViewById(id);
        Spanned text = (Spanned) view.getText();
        // Only a span whose covered text matches exactly is clicked, so "mưa" does not match the
        // link "mưa lớn".
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(linkText)) {
                // URLSpan.onClick starts a view intent for its URL from the view's context, and
                // the test reads that intent back.
                span.onClick(view);
                return shadowOf(screen.get()).getNextStartedActivity();
            }
        }
        // Lists the whole text so a missing or renamed link is easy to spot.
        throw new AssertionError("no link " + linkText + " in " + text);
    }

    /** The activity the system picks for the intent. */
    static String resolve(Intent intent) {
        // Exactly one matching activity is required, so a second activity claiming the same link
        // would fail the test.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        assertEquals(1, found.size());
        return found.get(0).activityInfo.name;
    }

    /** A quick move of a finger 100 dp to the left over the row. */
    static void swipeLeft(ListView list, View row) {
        // Vertical middle of the row, in the list's coordinates.
        float y = row.getTop() + row.getHeight() / 2f;
        // Starts 10 px inside the list's right edge so the whole 100 dp move stays on the list.
        float x = list.getWidth() - 10;
        // Converts 100 dp to pixels. At a density of 1.5 that is 150 px.
        float dx = 100 * list.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down, halfway, then full distance, 20 ms apart, giving a 100 dp move in 40 ms: fast
        // enough to count as a swipe, not a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - dx / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - dx, y, 0));
    }
}
