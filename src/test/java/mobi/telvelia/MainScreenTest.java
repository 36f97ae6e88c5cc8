/*
 * End-to-end Robolectric tests of the main screen's jobs as a user runs them, one test per job,
 * grouped under tag lines such as J02. Each test opens the app with open(dataDir), which starts a
 * NewsServer over a data folder and launches through AppHost. It then taps views, drags with touch
 * events, delivers intents, sends broadcasts and checks views, SiteData statics, preferences and
 * stored data. Activity starts are checked by calling drainStarted before the action and then
 * nextStarted, which fails at once, or waitStarted, which polls, so the intent read is the one the
 * action caused. The static helpers here are also used by MainScreenRulesTest. networkOff and
 * networkOn share the static network field to restore the connection they removed.
 */
package mobi.telvelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.ui.view.FavouriteChannel;
import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.SiteNewsSlide;
import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaSearchResults;
import newsserver.NewsServer;
import unnamed.DataService;
import unnamed.ImageCache;
import unnamed.MainSiteAdapter;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static mobi.telvelia.AppHost.drainStarted;
import static mobi.telvelia.AppHost.prefs;
import static mobi.telvelia.AppHost.startHttp80;
import static mobi.telvelia.AppHost.text;
import static mobi.telvelia.AppHost.waitFor;
import static mobi.telvelia.AppHost.waitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs as a user runs them, from the launcher against the news server's
 * replacement with the sample data: hot news, all sites, top news, rearranging, the download box,
 * saving mode, update/vote/promo prompts, exit, deep links and the network notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class MainScreenTest {

    /**
     * Title of the newest hot-news item in the sample data; it must head the hot list and appear
     * on Tin Sáng's top-news tile.
     */
    static final String NEWEST = "Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập";

    /**
     * Server of the running test, assigned in open and stopped in tearDown.
     */
    NewsServer server;

    @After
    public void tearDown() {
        // The null check covers tests that fail before a server is started; resetApp always runs,
        // so static state does not reach the next test.
        if (server != null) server.stop();
        AppHost.resetApp();
    }

    // ------------------------------------------------------------------ J02

    @Test
    public void hotNewsTabListsNewestFirstWithImagesAndTapOpensArticle() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        ListView list = (ListView) main.findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // The sample data's hot list has 11 items; the same count is expected after a reload in
        // MainScreenRulesTest.
        assertEquals(11, list.getAdapter().getCount());
        // getView with no recycled view builds a fresh row, so the check reads what the adapter
        // shows now rather than a stale row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(NEWEST, ((TextView) row.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("Đội tuyển Việt Nam thắng 2-0 trong trận giao hữu", ((TextView) list.getAdapter()
                .getView(1, null, list).findViewById(R.id.newsTitle)).getText().toString());
        // the thumbnail replaces the default one when its image has arrived
        waitFor(() -> ((android.graphics.drawable.BitmapDrawable) ((ImageView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.newsPhoto)).getDrawable()).getBitmap()
                != TelveLiaController.thumbBitmap);

        // Earlier starts are dropped so the next recorded start is the one caused by the item
        // click.
        drainStarted(main);
        list.performItemClick(row, 0, 0);
        assertEquals(SiteNewsDetails.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    // ------------------------------------------------------------------ J03

    @Test
    public void allSitesTabShowsIconPagesAndTapOpensTheSite() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        main.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);
        assertTrue(pager.getAdapter() instanceof MainSiteAdapter);
        // All sample sites fit on one page, so the paging label must show page 1 of 1.
        assertEquals("Trang 1/1", ((TextView) main.findViewById(R.id.pagingInfoText)).getText().toString());
        // The pager must show the sites in the order of SiteData.siteList.
        assertEquals(names(SiteData.siteList), siteNames(pager));

        drainStarted(main);
        item(pager, "Báo Phố Biển").performClick();
        Intent next = waitStarted(main);
        assertEquals(SiteChannel.class.getName(), next.getComponent().getClassName());
        // Tapping Báo Phố Biển is expected to open its channel with topNewsIndex 12.
        assertEquals(12, SiteData.topNewsIndex);
    }

    // ------------------------------------------------------------------ J04

    @Test
    public void topNewsTabShowsOneTilePerSiteSortsByTimeAndTapOpensSlides() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        main.findViewById(R.id.telveliaTabTopnews).performClick();
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);
        // Tiles fill in asynchronously, so the test waits until Tin Sáng's tile shows the newest
        // title.
        waitFor(() -> tileTexts(pager).contains("Tin Sáng|" + NEWEST));
        // One tile per site with news: three in the sample data, with Tin Sáng first and Báo Phố
        // Biển second before any sort.
        assertEquals(3, tileTexts(pager).size());
        assertEquals("Tin Sáng", tileTexts(pager).get(0).split("\\|")[0]);
        assertEquals("Báo Phố Biển", tileTexts(pager).get(1).split("\\|")[0]);
        TextView date = (TextView) pager.findViewById(0).findViewById(R.id.txtNewsDate);
        // The tile's date must mention the newest item's age of 25 minutes; the text is passed as
        // the failure message.
        assertTrue(date.getText().toString(), date.getText().toString().contains("25"));

        // a second tap within 888 ms sorts the tiles by time: Tin Sáng (25 min), TT Nhanh (30), Phố Biển (40)
        // the app times the taps by the wall clock
        Thread.sleep(900);
        main.findViewById(R.id.telveliaTabTopnews).performClick();
        main.findViewById(R.id.telveliaTabTopnews).performClick();
        AppHost.idle(1000);
        // Sorted by age, 25, 30 and 40 minutes, Thể Thao Nhanh moves to the second tile.
        assertEquals("Thể Thao Nhanh", tileTexts(pager).get(1).split("\\|")[0]);

        drainStarted(main);
        // Tapping a top-news tile is expected to open the slide view, not the site channel.
        pager.findViewById(0).performClick();
        Intent next = waitStarted(main);
        assertEquals(SiteNewsSlide.class.getName(), next.getComponent().getClassName());

        // a pull down on the tiles refreshes them; the settings button hidden meanwhile comes back
        pullDown(main, pager, 100 * main.getResources().getDisplayMetrics().density);
        // The settings button is hidden while the refresh runs and expected back within 3 s.
        assertEquals(View.GONE, main.findViewById(R.id.telveliaSetting).getVisibility());
        AppHost.idle(3000);
        assertEquals(View.VISIBLE, main.findViewById(R.id.telveliaSetting).getVisibility());
    }

    // ------------------------------------------------------------------ J20

    @Test
    public void dragSwapsTwoSitesAndTheOrderStaysAfterARestart() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        main.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);
        List<String> before = siteNames(pager);

        // A long click on an icon enters drag mode: the drop layer shows, and on the All tab the
        // drop target reads "add".
        item(pager, "Tin Sáng").performLongClick();
        AppHost.idle(100);
        assertEquals(View.VISIBLE, main.findViewById(R.id.telveliaDropLayer).getVisibility());
        assertEquals(main.getString(R.string.main_offline_add),
                ((TextView) main.findViewById(R.id.dropTabOffline)).getText().toString());

        // Dropping one icon on another swaps just those two; the expected list is built by
        // exchanging their positions in the earlier list.
        drag(main, item(pager, "Tin Sáng"), item(pager, "Thể Thao Nhanh"));
        List<String> swapped = new ArrayList<String>(before);
        int a = before.indexOf("Tin Sáng"), b = before.indexOf("Thể Thao Nhanh");
        swapped.set(a, "Thể Thao Nhanh");
        swapped.set(b, "Tin Sáng");
        assertEquals(swapped, siteNames(pager));

        // The done button ends drag mode and hides the drop layer.
        main.findViewById(R.id.dragDoneButton).performClick();
        AppHost.idle(100);
        assertEquals(View.GONE, main.findViewById(R.id.telveliaDropLayer).getVisibility());

        // a new start reads the saved order
        restart();
        // The server from open is still running, so the new launch loads from it and must read the
        // swapped order from the saved file.
        TelveLiaMain again = (TelveLiaMain) AppHost.launch();
        again.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(300);
        assertEquals(swapped, siteNames((ViewPager) again.findViewById(R.id.sitePager)));
    }

    // ------------------------------------------------------------------ J21

    @Test
    public void downloadBoxLoadsForOfflineReadingAndClearingEmptiesIt() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        main.findViewById(R.id.telveliaTabDownload).performClick();
        AppHost.idle(300);
        ViewPager pager = (ViewPager) main.findViewById(R.id.sitePager);
        // The sample data's download box already holds Tin Sáng, and nothing has been loaded yet.
        assertTrue(siteNames(pager).contains("Tin Sáng"));
        assertEquals(main.getString(R.string.main_offline_load_none), text(main, R.id.downloadRefreshTime));

        // Starting a load shows the progress bar at once.
        main.findViewById(R.id.downloadRefreshImg).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloadProgressBar).getVisibility());
        // paused and started again at once: the first load's thread lets its loader go first
        List<Throwable> uncaught = new ArrayList<Throwable>();
        // Exceptions on background threads would not fail the test, so they are collected here and
        // checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // The pause is sent only once a loader exists, so it interrupts a load that is running.
        waitFor(() -> offlineLoader() != null);
        main.findViewById(R.id.downloadPauseImg).performClick();
        main.findViewById(R.id.downloadRefreshImg).performClick();
        AppHost.idle(500);
        // Done means the refresh bar is back and the static loader is cleared.
        waitFor(() -> main.findViewById(R.id.downloadRefreshBar).getVisibility() == View.VISIBLE && offlineLoader() == null);
        // The load-time string is formatted with an empty argument and trimmed, leaving its fixed
        // prefix, so the check does not depend on the time shown.
        assertTrue(text(main, R.id.downloadRefreshTime), text(main, R.id.downloadRefreshTime)
                .startsWith(main.getString(R.string.main_offline_load_time, "").trim()));
        // Stored data for site 11, Tin Sáng, must exist after the load.
        assertTrue(DataService.readCategoryItem(11, 0, 0) != null);

        // with the network off the box's site opens from what was stored
        networkOff();
        // Earlier starts are dropped so the next one is the site tap's.
        drainStarted(main);
        item(pager, "Tin Sáng").performClick();
        Intent next = waitStarted(main);
        assertEquals(SiteChannel.class.getName(), next.getComponent().getClassName());
        assertTrue(SiteData.newsItemList.size() > 0);
        assertEquals(11, SiteData.newsItemList.get(0).siteId);
        // the site's list without its category bar; its end reads the next stored page
        Activity channel = Robolectric.buildActivity(SiteChannel.class, next).setup().get();
        assertEquals(View.GONE, channel.findViewById(R.id.channelCategoryBar).getVisibility());
        ListView list = (ListView) channel.findViewById(R.id.newsList);
        // The first stored page gives 11 rows; selecting row 10, the last, reaches the list's end,
        // which reads the next stored page, giving 13.
        assertEquals(11, list.getCount());
        list.setSelection(10);
        AppHost.idle(500);
        assertEquals(13, list.getCount());

        // no network: starting again gives the toast
        main.findViewById(R.id.downloadRefreshImg).performClick();
        assertEquals(main.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());

        // clearing the cache
        main.findViewById(R.id.downloadUsage).performClick();
        // The usage text opens a confirm dialog that reuses the exit dialog's layout ids.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.main_offline_clear_title),
                ((TextView) dialog.findViewById(R.id.exitTitle)).getText().toString());
        dialog.findViewById(R.id.exitButtonYes).performClick();
        // Right after "Yes" the usage reads "deleting", the load time is reset and the stored item
        // is gone; the size recount takes longer, hence the 7 s wait.
        assertEquals(main.getString(R.string.main_offline_usage_deleting), text(main, R.id.downloadUsage));
        assertEquals(main.getString(R.string.main_offline_load_none), text(main, R.id.downloadRefreshTime));
        assertEquals(null, DataService.readCategoryItem(11, 0, 0));
        AppHost.idle(7000);
        assertTrue(text(main, R.id.downloadUsage), text(main, R.id.downloadUsage).startsWith("0 MB"));
        // The handler is restored before the assertion so a failure does not leave it installed
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Comparing the text with "[]" makes a failure print the collected exceptions.
        assertEquals("[]", uncaught.toString());
    }

    /**
     * Reads TelveLiaMain's private static offlineLoader by reflection; the test treats non-null as
     * a load in progress.
     */
    static Object offlineLoader() {
        return org.robolectric.util.ReflectionHelpers.getStaticField(TelveLiaMain.class, "offlineLoader");
    }

    // ------------------------------------------------------------------ J22

    @Test
    public void savingModeFromTheAllTabAndTheDrawerChangesLogoAndImages() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        ImageView logo = (ImageView) main.findViewById(R.id.telveliaAppName);
        // getCreatedFromResId gives the drawable resource behind the logo, here the normal logo.
        assertEquals(R.drawable.telvelia_appname, shadowOf(logo.getDrawable()).getCreatedFromResId());

        main.findViewById(R.id.telveliaTabAll).performClick();
        // A click selects the All tab and a long click on it switches saving mode on, expected as
        // a paused controller, the saving toast and the green logo.
        main.findViewById(R.id.telveliaTabAll).performLongClick();
        assertTrue(TelveLiaController.isPaused());
        assertEquals(main.getString(R.string.main_change_mode_to_saving), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.telvelia_appname_green, shadowOf(logo.getDrawable()).getCreatedFromResId());

        // hot news in saving mode: rows without thumbnails, their images not asked for
        main.findViewById(R.id.telveliaTabHotNew).performClick();
        ListView list = (ListView) main.findViewById(R.id.newsList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // In saving mode rows hide the thumbnail view instead of showing a default image.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.newsPhoto).getVisibility());

        // the drawer switch turns it off again
        android.support.design.widget.NavigationView nav =
                (android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view);
        android.view.MenuItem mode = nav.getMenu().findItem(R.id.nav_setting_mode);
        // The drawer listener is called directly with the mode item, with no drawer opening or
        // tapping.
        main.onNavigationItemSelected(mode);
        assertFalse(TelveLiaController.isPaused());
        // The default passed is true, so the check fails unless false was actually stored in
        // "BnStore".
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("BnStore", 0).getBoolean("savingMode", true));
        AppHost.idle(100);
        assertEquals(R.drawable.telvelia_appname, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    // ------------------------------------------------------------------ J29

    @Test
    public void newerServerVersionShowsUpdateDialogThenTheVotePrompt() throws Exception {
        // The sample folder is copied so the changes below leave the shared sample data unchanged.
        File data = AppHost.copyData("stubs/newsdata");
        // Server properties announcing a newer version and its update link are appended.
        AppData.append(data, "server.properties", "v=9.2.0\nvl=http://news-app.example/update\n");
        // logCount is written before the launch so the app reads it at start.
        RuntimeEnvironment.getApplication().getSharedPreferences("BnStore", 0).edit().putInt("logCount", 3).commit();
        TelveLiaMain main = open(data.getPath());

        // The update alert must already be showing after the launch, with the message naming
        // version 9.2.0.
        AlertDialog update = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(update);
        assertEquals(main.getString(R.string.update_message, "9.2.0"), shadowOf(update).getMessage().toString());
        drainStarted(main);
        // The positive button opens the update link given in the server properties.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(50);
        Intent link = nextStarted(main);
        assertEquals(Uri.parse("http://news-app.example/update"), link.getData());

        // the vote prompt waits for the next resume
        pauseAndResume(main);
        AppHost.idle(200);
        // The vote prompt is a dialog fragment tagged "vote"; choosing dislike still stores voted
        // as true.
        DialogFragment vote = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("vote");
        assertNotNull(vote);
        vote.getDialog().findViewById(R.id.dislikeButton).performClick();
        AppHost.idle(200);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("BnStore", 0).getBoolean("voted", false));
    }

    // ------------------------------------------------------------------ J31

    @Test
    public void newerPromoFileShowsThePromoPopupOnce() throws Exception {
        server = AppHost.startServer(new File("stubs/newsdata"));
        // the promo URL has no port: the replacement's HTTP side listens on 80
        startHttp80(server);
        TelveLiaMain main = (TelveLiaMain) AppHost.launch();
        // The promo dialog, tagged "ads", appears only after the promo is fetched, so the test
        // waits for it.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ads") != null);
        DialogFragment ads = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ads");
        assertEquals("Khuyến mãi", ((TextView) ads.getDialog().findViewById(R.id.voteTitle)).getText().toString());
        // The shown promo's version, 1, is stored under TELVELIA_ADS; this is what keeps it from
        // showing again after the resume.
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("TELVELIA_ADS", 0).getInt("version", 0));

        drainStarted(main);
        // The view button opens the promo's link.
        ads.getDialog().findViewById(R.id.viewButton).performClick();
        assertEquals(Uri.parse("http://tinsang.example/khuyen-mai"), nextStarted(main).getData());

        // the same version is not shown again
        pauseAndResume(main);
        AppHost.idle(1500);
        assertEquals(null, main.getSupportFragmentManager().findFragmentByTag("ads"));
    }

    // ------------------------------------------------------------------ J32

    @Test
    public void backShowsTheExitDialogAndYesSavesAndShutsDown() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        main.findViewById(R.id.telveliaTabTopnews).performClick();
        // The selected tab is not saved on the click; 0 is still stored until the exit writes 2.
        assertEquals(0, prefs().getInt("currentTab", 0));

        main.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // the amount and speed of the moment (the image socket may still be adding to them)
        String message = ((TextView) dialog.findViewById(R.id.exitMessage)).getText().toString();
        // The format string is filled with the markers @1 and @2 and quoted, then each marker
        // becomes \E, a number pattern and \Q, so "x @1 y @2" turns into \Qx \E[0-9.]+[KM]B\Q y
        // \E[0-9.]+[KM]B/s\Q\E.
        assertTrue(message, message.matches(java.util.regex.Pattern.quote(main.getString(R.string.main_exit_message_short,
                "@1", "@2")).replace("@1", "\\E[0-9.]+[KM]B\\Q").replace("@2", "\\E[0-9.]+[KM]B/s\\Q")));
        // Something must have been downloaded, so the total must not start with "0.0".
        assertTrue(DataService.getDownloadedText(), !DataService.getDownloadedText().startsWith("0.0"));
        ViewGroup ads = (ViewGroup) dialog.findViewById(R.id.exitAdList);
        // The dialog lists at most three ads, fewer if SiteData.adList has fewer.
        assertEquals(Math.min(3, SiteData.adList.size()), ads.getChildCount());
        assertEquals("Đọc báo không quảng cáo", ((TextView) ads.getChildAt(0).findViewById(R.id.adItemTitle)).getText().toString());

        // "Yes" ends in a cleanup thread that ends the process unless the app was started again.
        // The cleanup waits for this lock, and the app is started again before it is let go.
        synchronized (DataService.class) {
            drainStarted(main);
            dialog.findViewById(R.id.exitButtonYes).performClick();
            // "Yes" sends the user to the home screen and finishes the main activity after
            // shutting the controller down.
            Intent home = nextStarted(main);
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertTrue(main.isFinishing());
            assertFalse(TelveLiaController.isInitialized());
            assertEquals(2, prefs().getInt("currentTab", 0));
            // Initializing again inside the lock means the cleanup thread, once it gets the lock,
            // finds the app started again and does not end the process.
            TelveLiaController.initialize(RuntimeEnvironment.getApplication());
        }
    }

    // ------------------------------------------------------------------ J33

    @Test
    public void deepLinksOpenTheArticleAndTheSearch() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        drainStarted(main);
        // A long article id opens its details with that news selected and topNewsIndex 12.
        newIntent(main, "http://news-app.example/#newsid=120002");
        Intent details = waitStarted(main);
        assertEquals(SiteNewsDetails.class.getName(), details.getComponent().getClassName());
        assertEquals(120002, SiteData.selectedNews.newsId);
        assertEquals(12, SiteData.topNewsIndex);

        // A "news" link with a value starts the search screen with that value as the pending
        // query.
        newIntent(main, "http://news-app.example/#news=vàng");
        assertEquals(TelveLiaSearchResults.class.getName(), nextStarted(main).getComponent().getClassName());
        // Results arrive asynchronously; 110002 is the sample data's first match for the query.
        waitFor(() -> SiteData.newsItemList != null && SiteData.newsItemList.size() > 0);
        assertEquals("vàng", SiteData.pendingQuery);
        assertEquals(110002, SiteData.newsItemList.get(0).newsId);
    }

    // ------------------------------------------------------------------ J34

    @Test
    public void networkNoticeFollowsTheConnectionAndLongBackReturnsToMain() throws Exception {
        TelveLiaMain main = open("stubs/newsdata");
        TextView notice = (TextView) main.findViewById(R.id.networkInfoText);
        assertEquals(View.GONE, notice.getVisibility());

        networkOff();
        // This is the system connectivity broadcast on the application, not the local
        // "network.change" broadcast used for saving mode.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(100);
        assertEquals(View.VISIBLE, notice.getVisibility());
        // With no active network the notice shows the no-network text, and it is hidden again once
        // the network is restored.
        assertEquals(main.getString(R.string.main_notice_no_network), notice.getText().toString());

        networkOn();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle(100);
        assertEquals(View.GONE, notice.getVisibility());

        drainStarted(main);
        // The favourites button opens FavouriteChannel, which AppHost.follow builds from the
        // recorded start.
        main.findViewById(R.id.downloadFavoriteImg).performClick();
        Activity favourites = AppHost.follow(main);
        assertEquals(FavouriteChannel.class, favourites.getClass());
        drainStarted(favourites);
        // A long press on back in a secondary screen is expected to start the main screen.
        favourites.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(TelveLiaMain.class.getName(), nextStarted(favourites).getComponent().getClassName());
    }

    // ================================================================== helpers

    TelveLiaMain open(String dataDir) throws Exception {
        // The assertion makes sure the launch lands on the main screen and not on some other first
        // screen.
        server = AppHost.startServer(new File(dataDir));
        Activity main = AppHost.launch();
        assertEquals(TelveLiaMain.class, main.getClass());
        return (TelveLiaMain) main;
    }

    /** What an exit and a new start of the process leave: the files and the settings. */
    void restart() {
        // The controller and image cache are stopped and the site list cleared so the next launch
        // reads it anew; the server, stored files and preferences stay.
        TelveLiaController.shutdown();
        ImageCache.stop();
        SiteData.siteList = null;
    }

    static Intent nextStarted(Activity a) {
        // Takes the next recorded start without waiting, failing at once if there is none;
        // waitStarted is the polling variant.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    static void newIntent(Activity a, String uri) {
        // Delivered through onNewIntent, as a link reaching the running activity, then idled 50 ms
        // so its handling runs.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(a, intent);
        AppHost.idle(50);
    }

    static void pauseAndResume(Activity a) {
        // Pause then resume triggers the app's resume-time checks without recreating the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
    }

    static List<String> names(List<unnamed.SiteInfo> sites) {
        List<String> names = new ArrayList<String>();
        for (unnamed.SiteInfo s : sites) names.add(s.getName());
        return names;
    }

    /** The site names of the pager's icons, in site order (each icon's view id is its index). */
    static List<String> siteNames(ViewPager pager) {
        List<String> names = new ArrayList<String>();
        // Icon view ids are their indexes from 0 upward, so the loop stops at the first missing
        // id.
        for (int i = 0; pager.findViewById(i) != null; i++) {
            names.add(((TextView) pager.findViewById(i).findViewById(R.id.siteName)).getText().toString());
        }
        return names;
    }

    /** The icon of the pager whose name is name. */
    static View item(ViewPager pager, String name) {
        for (int i = 0; pager.findViewById(i) != null; i++) {
            View item = pager.findViewById(i);
            TextView label = (TextView) item.findViewById(R.id.siteName);
            // Views with id i but no site name label are skipped rather than failing the cast
            // chain.
            if (label != null && label.getText().toString().equals(name)) return item;
        }
        // The failure message lists the names present to show what the pager held.
        throw new AssertionError("no icon " + name + " in " + siteNames(pager));
    }

    /** "site name|news title" of each top-news tile, in tile order. */
    static List<String> tileTexts(ViewPager pager) {
        List<String> tiles = new ArrayList<String>();
        for (int i = 0; pager.findViewById(i) != null; i++) {
            View tile = pager.findViewById(i);
            // Tiles are joined as "site|title" so a test can check both in one string or split on
            // the bar.
            tiles.add(((TextView) tile.findViewById(R.id.txtSiteName)).getText() + "|"
                    + ((TextView) tile.findViewById(R.id.txtNewsBrief)).getText());
        }
        return tiles;
    }

    /** A finger pressing from, moving and lifting over to, through the window. */
    static void drag(Activity a, View from, View to) {
        // One move straight to the target's center then a lift: the drop is decided by where the
        // finger ends.
        touch(a, MotionEvent.ACTION_DOWN, from);
        touch(a, MotionEvent.ACTION_MOVE, to);
        touch(a, MotionEvent.ACTION_UP, to);
        AppHost.idle(100);
    }

    /** A finger pressing on the middle of the view, pulling dy pixels down and lifting. */
    static void pullDown(Activity a, View on, float dy) {
        int[] loc = new int[2];
        on.getLocationOnScreen(loc);
        // The press point is the view's center on screen.
        float x = loc[0] + on.getWidth() / 2f, y = loc[1] + on.getHeight() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            // Events are 20 ms apart; the first is at y and the other three at y + dy, so both
            // moves report the full pull.
            MotionEvent e = MotionEvent.obtain(now, now + 20 * i, actions[i], x, i == 0 ? y : y + dy, 0);
            // Events go through the window's decor view so the view tree routes them as it would a
            // real touch.
            a.getWindow().getDecorView().dispatchTouchEvent(e);
            e.recycle();
        }
    }

    static void touch(Activity a, int action, View at) {
        int[] loc = new int[2];
        at.getLocationOnScreen(loc);
        long now = SystemClock.uptimeMillis();
        // Meta state 0 means no modifier keys; the point is the view's center on screen.
        MotionEvent e = MotionEvent.obtain(now, now, action, loc[0] + at.getWidth() / 2f, loc[1] + at.getHeight() / 2f, 0);
        a.getWindow().getDecorView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * The network that networkOff removed, kept for networkOn; it is null until networkOff runs,
     * so networkOn alone sets no network.
     */
    static android.net.NetworkInfo network;

    static void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        // A null active network is what the app sees as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static void networkOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** A data folder for the news server: a copy of the sample to change. */
    static class AppData {
        static void append(File dir, String name, String text) throws java.io.IOException {
            // With only APPEND given the file is not created, so the write throws if the file is
            // missing from the folder.
            java.nio.file.Files.write(new File(dir, name).toPath(), text.getBytes("UTF-8"),
                    java.nio.file.StandardOpenOption.APPEND);
        }
    }

}
