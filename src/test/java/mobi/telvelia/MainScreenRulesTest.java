/*
 * Robolectric tests of the rules and error paths behind the main screen's jobs. Each test calls
 * open(), which starts a NewsServer over the sample data folder and launches the app through
 * AppHost. The test then drives the app through controller entry points, listeners, deep-link
 * intents, touches and broadcasts. It checks the results through toasts, view states, static
 * fields of SiteData, TelveLiaController and ServerSession, and int-array files read back with
 * FileStorage. Because that state is static and shared, tearDown stops the server and resets the
 * app after every test.
 */
package mobi.telvelia;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaSearchResults;
import newsserver.NewsServer;
import unnamed.FileStorage;
import unnamed.NewsItem;
import unnamed.ServerSession;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static mobi.telvelia.AppHost.drainStarted;
import static mobi.telvelia.AppHost.waitFor;
import static mobi.telvelia.AppHost.waitStarted;
import static mobi.telvelia.MainScreenTest.drag;
import static mobi.telvelia.MainScreenTest.item;
import static mobi.telvelia.MainScreenTest.nextStarted;
import static mobi.telvelia.MainScreenTest.siteNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths the main screen's jobs rest on: the hot-news list's messages and
 * refresh limit, the other deep links, the download-box drop target, and automatic saving mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class MainScreenRulesTest {

    /**
     * Server of the running test, assigned by open and stopped in tearDown; it stays null when a
     * test fails before open.
     */
    NewsServer server;

    @After
    public void tearDown() {
        // The null check covers tests that fail before open assigns the server; resetApp runs
        // either way, so static app state does not carry into the next test.
        if (server != null) server.stop();
        AppHost.resetApp();
    }

    /**
     * The server is started before the launch so the app launched next has data to load;
     * loadedList below waits for that data to arrive.
     */
    TelveLiaMain open() throws Exception {
        server = AppHost.startServer(new File("stubs/newsdata"));
        return (TelveLiaMain) AppHost.launch();
    }

    /**
     * waitFor polls until the condition holds, and the adapter can still be null before the first
     * page is set, so the null check must come before getCount.
     */
    static ListView loadedList(TelveLiaMain main) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    @Test
    public void hotNewsEmptyAnswerAndServerErrorGiveTheirMessages() throws Exception {
        TelveLiaMain main = open();
        loadedList(main);
        // what the socket thread hands the controller for an empty page, then for an error
        TelveLiaController.handleServerResponse("<nl><pi>1</pi><vt>2</vt></nl>".getBytes("UTF-8"));
        AppHost.idle(100);
        assertEquals(main.getString(R.string.main_offline_nodata_category, main.getString(R.string.main_tab_hot_news)),
                ShadowToast.getTextOfLatestToast());
        // The loading indicator must be hidden even though no items arrived.
        assertEquals(View.GONE, main.findViewById(R.id.newsListLoading).getVisibility());

        // An error reply is expected to give the generic server-error toast rather than the
        // no-data one.
        TelveLiaController.handleServerResponse("<err><st>102</st></err>".getBytes("UTF-8"));
        AppHost.idle(100);
        assertEquals(main.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pullDownReloadsHotNewsAtMostOnceInFiveSeconds() throws Exception {
        TelveLiaMain main = open();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter, so
        // it is read by reflection and called directly instead of simulating a pull gesture.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(swipe, "mListener");
        loadedList(main);
        // The list object is kept so that assertSame can detect a reload: a reload replaces
        // SiteData.newsItemList with a new list.
        List<NewsItem> shown = SiteData.newsItemList;

        // This first pull comes right after the initial load, inside the five-second limit, so the
        // spinner must be turned off at once and the list must still be the same object 500 ms
        // later.
        swipe.setRefreshing(true);
        pull.onRefresh();
        assertFalse(swipe.isRefreshing());
        AppHost.idle(500);
        assertSame(shown, SiteData.newsItemList);

        // the limit is in the wall clock's time
        Thread.sleep(5000);
        // After more than 5 s the pull goes through: the wait ends when a new list is in place and
        // the spinner is off, and the reload gives the same 11 items as the first load.
        swipe.setRefreshing(true);
        pull.onRefresh();
        waitFor(() -> SiteData.newsItemList != shown && !swipe.isRefreshing());
        assertEquals(11, loadedList(main).getAdapter().getCount());
    }

    @Test
    public void deepLinksToASiteAClassifiedAClassifiedSearchAndAnApp() throws Exception {
        TelveLiaMain main = open();
        loadedList(main);
        // drainStarted empties the recorded activity starts, so the checks below see only starts
        // caused by these links.
        drainStarted(main);

        // an id that is no number, or no value at all, opens nothing
        MainScreenTest.newIntent(main, "http://news-app.example/#newsid=abc");
        MainScreenTest.newIntent(main, "http://news-app.example/#raovatid=x1");
        MainScreenTest.newIntent(main, "http://news-app.example/#news");
        AppHost.idle(300);
        // Null means none of the three bad links started any activity.
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // With a short numeric id the test expects the site channel to open and
        // SiteData.topNewsIndex to equal the id, 13.
        MainScreenTest.newIntent(main, "http://news-app.example/#newsid=13");
        assertEquals(SiteChannel.class.getName(), waitStarted(main).getComponent().getClassName());
        assertEquals(13, SiteData.topNewsIndex);

        // This id is expected to open the article details instead, with the selected news carrying
        // site id 9.
        MainScreenTest.newIntent(main, "http://news-app.example/#raovatid=900001");
        assertEquals(SiteNewsDetails.class.getName(), waitStarted(main).getComponent().getClassName());
        assertEquals(9, SiteData.selectedNews.siteId);

        // nextStarted does not wait, so the search screen must already have been started within
        // newIntent's idle; the search type is expected to be set to 9.
        MainScreenTest.newIntent(main, "http://news-app.example/#raovat=xe");
        assertEquals(TelveLiaSearchResults.class.getName(), nextStarted(main).getComponent().getClassName());
        assertEquals(9, SiteData.searchType);

        // An app link is expected to become a market details URI that carries the package name.
        MainScreenTest.newIntent(main, "http://news-app.example/#app=com.example.other");
        assertEquals("market://details?id=com.example.other", nextStarted(main).getData().toString());
    }

    @Test
    public void droppingOnTheDownloadTargetRemovesAndAddsTheSite() throws Exception {
        TelveLiaMain main = open();
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);

        // on the download tab the target reads "remove"
        main.findViewById(R.id.telveliaTabDownload).performClick();
        AppHost.idle(300);
        // A long click enters drag mode, which shows the drop target, whose label depends on the
        // current tab.
        item(pager, "Tin Sáng").performLongClick();
        AppHost.idle(100);
        assertEquals(main.getString(R.string.main_offline_remove), AppHost.text(main, R.id.dropTabOffline));
        // The box's names are recorded before the drop; the expected result is this list minus the
        // dropped site.
        List<String> box = siteNames(pager);
        drag(main, item(pager, "Tin Sáng"), main.findViewById(R.id.dropTabOffline));
        box.remove("Tin Sáng");
        assertEquals(box, siteNames(pager));
        // 11 is the sample data's site id for Tin Sáng, so removal must also drop it from the
        // saved downloadbox file; contains(11) boxes to Integer, and the match is by value.
        assertFalse(saved("downloadbox").contains(11));
        // Drag mode is ended before switching tabs so the next long click starts a fresh drag.
        main.findViewById(R.id.dragDoneButton).performClick();

        // on the All tab it reads "add"
        main.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(300);
        item(pager, "Tin Sáng").performLongClick();
        AppHost.idle(100);
        assertEquals(main.getString(R.string.main_offline_add), AppHost.text(main, R.id.dropTabOffline));
        // The same drop on the All tab adds the site: the file gains id 11 and the download tab
        // lists it again.
        drag(main, item(pager, "Tin Sáng"), main.findViewById(R.id.dropTabOffline));
        assertTrue(saved("downloadbox").contains(11));
        main.findViewById(R.id.dragDoneButton).performClick();
        main.findViewById(R.id.telveliaTabDownload).performClick();
        AppHost.idle(300);
        assertTrue(siteNames(pager).contains("Tin Sáng"));
    }

    @Test
    public void swapsOnTheTopAndDownloadTabsGoToTheirOwnFiles() throws Exception {
        TelveLiaMain main = open();
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);
        main.findViewById(R.id.telveliaTabTopnews).performClick();
        // Waiting for a view with id 1 ensures at least two tiles exist before one is dragged.
        waitFor(() -> pager.findViewById(1) != null);
        // The first three ids are copied before the drag, because the swap rewrites the arrays
        // they come from.
        List<Integer> top = Arrays.asList(SiteData.topNewsSiteIds[0], SiteData.topNewsSiteIds[1], SiteData.topNewsSiteIds[2]);
        pager.findViewById(0).performLongClick();
        AppHost.idle(100);
        // Dropping tile 0 on tile 1 swaps them: [a, b, c] becomes [b, a, c] at the head of the
        // topnews file.
        drag(main, pager.findViewById(0), pager.findViewById(1));
        assertEquals(Arrays.asList(top.get(1), top.get(0), top.get(2)), saved("topnews").subList(0, 3));
        main.findViewById(R.id.dragDoneButton).performClick();

        main.findViewById(R.id.telveliaTabDownload).performClick();
        AppHost.idle(300);
        List<Integer> box = Arrays.asList(SiteData.downloadBoxSites[0], SiteData.downloadBoxSites[1], SiteData.downloadBoxSites[2]);
        pager.findViewById(0).performLongClick();
        AppHost.idle(100);
        // Dropping tile 0 on tile 2 swaps the ends and leaves the middle: [a, b, c] becomes [c, b,
        // a], written to downloadbox rather than topnews.
        drag(main, pager.findViewById(0), pager.findViewById(2));
        assertEquals(Arrays.asList(box.get(2), box.get(1), box.get(0)), saved("downloadbox").subList(0, 3));
    }

    @Test
    public void automaticSavingModeFollowsWifi() throws Exception {
        TelveLiaMain main = open();
        // Automatic mode must be on, or the broadcasts below are not expected to change the mode.
        ServerSession.autoChangeLoadMode = true;
        network(ConnectivityManager.TYPE_MOBILE);
        // The app is told of the change through a local broadcast with the action
        // "network.change", not through the system connectivity broadcast.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("network.change"));
        AppHost.idle(100);
        // On a mobile network the controller is expected to be paused, which is what saving mode
        // means here, and the saving-mode toast appears.
        assertTrue(TelveLiaController.isPaused());
        assertEquals(main.getString(R.string.main_change_mode_to_saving), ShadowToast.getTextOfLatestToast());

        // Switching back to Wi-Fi is expected to resume the controller and show the normal-mode
        // toast.
        network(ConnectivityManager.TYPE_WIFI);
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("network.change"));
        AppHost.idle(100);
        assertFalse(TelveLiaController.isPaused());
        assertEquals(main.getString(R.string.main_change_mode_to_normal), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Makes the shadow ConnectivityManager report a connected, available network of the given type
     * with subtype 0.
     */
    static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The site ids of an int-array file the app keeps. */
    static List<Integer> saved(String name) {
        List<Integer> ids = new ArrayList<Integer>();
        // The ints are boxed into a list so tests can use contains and subList on them.
        for (int id : FileStorage.loadIntArray(RuntimeEnvironment.getApplication(), name)) ids.add(id);
        return ids;
    }
}
