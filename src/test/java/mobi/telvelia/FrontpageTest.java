/*
 * Tests the front page with display option 1 against a NewsServer running on a temporary data
 * folder that setUp fills with sites, categories, articles and one image. Each test launches
 * through AppHost and waits until the top news title is filled. The helpers then drive the screen
 * with window touches and drags, read texts from the five page containers, and write saved pages
 * into the fpid_, fpcid_ and fpkw_ preference keys. backAndRestart holds DataService's class lock
 * so the cleanup that follows Back cannot run before the launcher starts again. State in SiteData
 * and TelveLiaController is shared across screens and asserted directly, and tearDown stops the
 * server and resets the app between tests.
 */
package mobi.telvelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.frontpage.FrontpageBuilder;
import mobi.telvelia.frontpage.TelveLiaFrontpage;
import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsSlide;
import mobi.telvelia.ui.view.TelveLiaMain;
import mobi.telvelia.ui.view.TelveLiaSearch;
import mobi.telvelia.ui.view.TelveLiaSearchResults;
import newsserver.NewsServer;
import unnamed.DataService;
import unnamed.SearchItem;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static mobi.telvelia.AppHost.drainStarted;
import static mobi.telvelia.AppHost.prefs;
import static mobi.telvelia.AppHost.waitFor;
import static mobi.telvelia.AppHost.waitStarted;
import static mobi.telvelia.AppHost.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The front page (display type 1 with a network) against the news server's replacement with a data
 * folder written here: its pages and icons, pull to refresh, where its taps lead, Back, and
 * arranging it (J18, J19).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class FrontpageTest {

    /**
     * Gives each test a fresh data root, removed when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NewsServer server;

    /**
     * Title of article 110001, the article the front page is expected to show on top.
     */
    private static final String NEWEST = "Mưa lớn ở miền Trung";

    /**
     * Every data file and the image are in place before startServer is given the folder, and the
     * display option is committed before any launch reads it.
     */
    @Before
    public void setUp() throws Exception {
        File dir = tmp.getRoot();
        write(dir, "server.properties", "ct=600000\nv=1.0.0\nvc=1\nvcm=1\npvn=Hà Nội\n");
        write(dir, "sites.txt", "1|Tin nóng|Tin nóng|tinnong.example|tinnong|0|1\n"
                + "9|Rao vặt|Rao vặt|raovat.example|raovat|9|1\n"
                + "11|Tin Sáng|Tin Sáng|tinsang.example|tinsang|1|3\n"
                + "13|Thể Thao Nhanh|TT Nhanh|thethaonhanh.example|thethaonhanh|1|1\n");
        write(dir, "categories.txt", "1|100|Tin nóng\n9|0|Tất cả\n11|0|Trang chủ\n11|1|Thời sự\n13|0|Trang chủ\n13|5|Bóng đá\n");
        write(dir, "articles.txt", "[110001]\npi = 11\nci = 1\nnd = -10m\nnt = " + NEWEST + "\nns = Đường ngập\nnc = {1}\n"
                + "[110002]\npi = 11\nci = 1\nnd = -2h\nnt = Giá vàng ở Hà Nội tăng\nns = Giá vàng\nnc = Giá vàng\n"
                + "[130001]\npi = 13\nci = 5\nnd = -1h\nnt = Đội nhà thắng đậm\nns = Bóng đá\nnc = Bóng đá\n"
                + "[900001]\npi = 9\nci = 1\nnd = -3h\nnt = Bán nhà phố\nns = Nhà 3 tầng\nnu = 0900000001\nnc = Nhà\n");
        new File(dir, "NEWS/tinsang").mkdirs();
        Files.copy(new File("stubs/newsdata/NEWS/tinsang/110001_1.jpg").toPath(), new File(dir, "NEWS/tinsang/110001_1.jpg").toPath());
        server = AppHost.startServer(dir);
        // commit writes synchronously, unlike apply, so the option is stored before
        // launchFrontpage runs.
        prefs().edit().putInt("frontpageShowOption", 1).commit();
    }

    @After
    public void tearDown() {
        // Stopping the server and resetting the app keeps one test's static state and saved
        // answers from reaching the next.
        server.stop();
        AppHost.resetApp();
    }

    // ------------------------------------------------------------------ J18

    @Test
    public void startShowsTheDefaultPagesFromTheServerThenFromTheCache() throws Exception {
        Activity fp = launchFrontpage();
        assertEquals(TelveLiaFrontpage.class, fp.getClass());
        assertEquals(NEWEST, AppHost.text(fp, R.id.frontpageNewsTitle));
        assertEquals("Hướng dẫn", text(container(fp, 1), R.id.frontpageCategoryName));
        assertEquals(fp.getString(R.string.main_frontpage_none), text(container(fp, 1), R.id.frontpageCategoryTitle));
        assertEquals("Hà Nội", text(container(fp, 2), R.id.frontpageCategoryName));
        assertEquals("Đọc nhiều", text(container(fp, 3), R.id.frontpageCategoryName));
        // With the four default pages the fifth container stays hidden.
        assertEquals(View.GONE, fp.findViewById(R.id.frontpageFifthContainer).getVisibility());
        // the top image comes with "reciever.image"
        waitFor(() -> fp.findViewById(R.id.frontpageTopLoading).getVisibility() == View.GONE);
        assertNotNull(((ImageView) fp.findViewById(R.id.frontpageImageTop)).getDrawable());
        // icons of the default slots 1, 13, 35, 36, 38 whose sites exist
        assertEquals(2, ((ViewGroup) fp.findViewById(R.id.frontpageIconList)).getChildCount());

        // opened again (pages as a new process reads them) with the server gone: the saved answer
        server.stop();
        // With the server stopped and every page's top news cleared, the second activity can only
        // fill its title from the saved answer.
        for (SearchItem page : SiteData.frontPageItems) page.setTopNews(null);
        Activity again = Robolectric.buildActivity(TelveLiaFrontpage.class).setup().get();
        assertEquals(NEWEST, AppHost.text(again, R.id.frontpageNewsTitle));
        assertEquals(fp.getString(R.string.main_frontpage_none), text(container(again, 1), R.id.frontpageCategoryTitle));
    }

    @Test
    public void pullDownPastFortyDpArmsTheRefreshAndReleaseReloads() throws Exception {
        Activity fp = launchFrontpage();
        View top = fp.findViewById(R.id.frontpageTopContainer);
        ImageView search = (ImageView) fp.findViewById(R.id.frontpageSearch);

        // a short pull does not arm it
        touch(fp, top, MotionEvent.ACTION_DOWN, 0, 0);
        // A pull of 30 stays short of the arming distance, so the search icon keeps its drawable.
        touch(fp, top, MotionEvent.ACTION_MOVE, 0, 30);
        touch(fp, top, MotionEvent.ACTION_UP, 0, 30);
        assertEquals(R.drawable.ic_search, shadowOf(search.getDrawable()).getCreatedFromResId());

        DataService.removeData("sites_fp");
        touch(fp, top, MotionEvent.ACTION_DOWN, 0, 0);
        touch(fp, top, MotionEvent.ACTION_MOVE, 0, 45);
        touch(fp, top, MotionEvent.ACTION_MOVE, 0, 60);
        // Moving to 45 and then 60 passes the distance, and the icon turns into the refresh
        // drawable before release.
        assertEquals(R.drawable.ic_refresh_bct, shadowOf(search.getDrawable()).getCreatedFromResId());
        touch(fp, top, MotionEvent.ACTION_UP, 0, 60);
        waitFor(() -> DataService.readSitesFingerprint() != null);
        waitFor(() -> shadowOf(search.getDrawable()).getCreatedFromResId() == R.drawable.ic_search);
        // A refresh does not leave the screen in arranging mode.
        assertEquals(View.GONE, fp.findViewById(R.id.frontpageConfigDone).getVisibility());
    }

    @Test
    public void pagesOpenSlidesOrResultsIconsOpenChannelsButtonsOpenMainAndSearch() throws Exception {
        // Page 0 is a keyword search in site 9, page 1 is site 1, page 2 is the keyword "Hà Nội"
        // with site 0, and page 3 is site 2, the guide.
        savePages("9:0:Bán nhà", "1:0:Tin nóng", "0:0:Hà Nội", "2:0:Hướng dẫn");
        Activity fp = launchFrontpage();
        assertEquals("Tin nóng", text(container(fp, 1), R.id.frontpageCategoryName));
        // a keyword page shows the newest news that its search finds
        assertEquals("Giá vàng ở Hà Nội tăng", text(container(fp, 2), R.id.frontpageCategoryTitle));

        container(fp, 1).performClick();
        assertEquals(SiteNewsSlide.class.getName(), waitStarted(fp).getComponent().getClassName());
        assertEquals("Tin nóng", SiteData.siteTitle);

        container(fp, 2).performClick();
        assertEquals(TelveLiaSearchResults.class.getName(), waitStarted(fp).getComponent().getClassName());
        assertEquals("Hà Nội", SiteData.pendingQuery);

        container(fp, 0).performClick();
        assertEquals(TelveLiaSearchResults.class.getName(), waitStarted(fp).getComponent().getClassName());
        // The search type follows the site id 9 saved for page 0.
        assertEquals(9, SiteData.searchType);
        assertEquals("Bán nhà", SiteData.pendingQuery);

        // the guide page does not open
        container(fp, 3).performClick();
        AppHost.idle(500);
        // After half a second the guide page still has started nothing.
        assertNull(shadowOf(fp).getNextStartedActivity());

        ((ViewGroup) fp.findViewById(R.id.frontpageIconList)).getChildAt(1).performClick();
        // An icon tap may start more than one screen, so every start is collected; icon 1 is site
        // 13, which is why topNewsIndex is 13.
        assertTrue(waitAllStarted(fp).contains(SiteChannel.class.getName()));
        assertEquals(13, SiteData.topNewsIndex);
        AppHost.idle(1000);
        // The queue is emptied so the next two reads return only the search and the main screen.
        drainStarted(fp);

        fp.findViewById(R.id.frontpageSearch).performClick();
        assertEquals(TelveLiaSearch.class.getName(), shadowOf(fp).getNextStartedActivity().getComponent().getClassName());
        fp.findViewById(R.id.backToMain).performClick();
        assertEquals(TelveLiaMain.class.getName(), shadowOf(fp).getNextStartedActivity().getComponent().getClassName());
        // Going back to the main screen also finishes the front page.
        assertTrue(fp.isFinishing());
    }

    @Test
    public void offlineTheKeywordPagesOnlyShowTheNetworkError() throws Exception {
        savePages("9:0:Bán nhà", "1:0:Tin nóng", "0:0:Hà Nội");
        Activity fp = launchFrontpage();
        ConnectivityManager cm = (ConnectivityManager) fp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without an active network every keyword page must refuse to search.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (int page : new int[] { 0, 2 }) {
            ShadowToast.reset();
            // The query is cleared each round, so the null check shows this click set nothing.
            SiteData.pendingQuery = null;
            container(fp, page).performClick();
            AppHost.idle(500);
            assertEquals(fp.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
            assertNull(SiteData.pendingQuery);
            assertNull(shadowOf(fp).getNextStartedActivity());
        }
    }

    @Test
    public void landscapeAPageOpensItsChannel() throws Exception {
        // In landscape a page opens its channel directly, here page 0 with site 1 and category 0,
        // instead of the slide or search screen.
        RuntimeEnvironment.setQualifiers("+land");
        Activity fp = launchFrontpage();
        container(fp, 0).performClick();
        Intent channel = shadowOf(fp).getNextStartedActivity();
        assertEquals(SiteChannel.class.getName(), channel.getComponent().getClassName());
        assertEquals(1, channel.getIntExtra("siteId", -1));
        assertEquals("Tin nóng", channel.getStringExtra("siteName"));
        assertEquals(0, channel.getIntExtra("categoryId", -1));
    }

    @Test
    public void backGoesHomeSavesThePagesAndShutsTheAppDown() throws Exception {
        Activity fp = launchFrontpage();
        // Earlier starts are drained so the first start read inside the check is the home intent.
        drainStarted(fp);
        Activity restarted = backAndRestart(fp, () -> {
            Intent home = shadowOf(fp).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            assertTrue(fp.isFinishing());
            assertFalse(TelveLiaController.isInitialized());
            // the cleanup that ends in DataService.exitApp is under way
            assertFalse(TelveLiaController.isRestarting());
            // Four pages were saved on the way out.
            assertEquals(4, prefs().getInt("frontpageSize", 0));
        });
        assertEquals(TelveLiaFrontpage.class, restarted.getClass());
    }

    // ------------------------------------------------------------------ J19

    @Test
    public void arrangingReordersRemovesDownToThreeAndStaysAfterARestart() throws Exception {
        // Holding the touch for 800 ms before release is a long press, which switches the page
        // into arranging mode.
        Activity fp = launchFrontpage();
        View second = container(fp, 1);
        touch(fp, second, MotionEvent.ACTION_DOWN, 0, 0);
        AppHost.idle(800);
        touch(fp, second, MotionEvent.ACTION_UP, 0, 0);
        assertEquals(View.VISIBLE, fp.findViewById(R.id.frontpageConfigDone).getVisibility());
        assertEquals(View.GONE, fp.findViewById(R.id.backToMain).getVisibility());
        assertEquals(View.VISIBLE, container(fp, 3).findViewById(R.id.frontpageRemoveButton).getVisibility());

        // "Hướng dẫn" dragged onto "Đọc nhiều"
        drag(fp, second, container(fp, 3));
        // The drag swaps the two pages: "Đọc nhiều" moves from 3 to 1 and "Hướng dẫn" from 1 to 3,
        // while page 2 stays put.
        assertEquals("Đọc nhiều", text(container(fp, 1), R.id.frontpageCategoryName));
        assertEquals("Hướng dẫn", text(container(fp, 3), R.id.frontpageCategoryName));
        // a drop on the icon row changes nothing
        drag(fp, container(fp, 2), fp.findViewById(R.id.frontpageIconList));
        assertEquals("Hà Nội", text(container(fp, 2), R.id.frontpageCategoryName));

        // Removing page 2 drops the count from 4 to 3, moves "Hướng dẫn" up to 2 and hides the
        // fourth container; a second removal leaves the count at 3, the floor.
        container(fp, 2).findViewById(R.id.frontpageRemoveButton).performClick();
        assertEquals(3, SiteData.frontPageItems.size());
        assertEquals("Hướng dẫn", text(container(fp, 2), R.id.frontpageCategoryName));
        assertEquals(View.GONE, container(fp, 3).getVisibility());
        container(fp, 1).findViewById(R.id.frontpageRemoveButton).performClick();
        assertEquals(3, SiteData.frontPageItems.size());

        fp.findViewById(R.id.frontpageConfigDone).performClick();
        assertEquals(View.GONE, fp.findViewById(R.id.frontpageConfigDone).getVisibility());
        assertEquals(View.VISIBLE, fp.findViewById(R.id.backToMain).getVisibility());
        assertEquals(View.GONE, container(fp, 1).findViewById(R.id.frontpageRemoveButton).getVisibility());

        // After the restart the order Tin nóng, Đọc nhiều, Hướng dẫn and the hidden fourth page
        // come from what was saved.
        Activity restarted = backAndRestart(fp, () -> { });
        assertEquals("Tin nóng", SiteData.frontPageItems.get(0).getName());
        assertEquals("Đọc nhiều", text(container(restarted, 1), R.id.frontpageCategoryName));
        assertEquals("Hướng dẫn", text(container(restarted, 2), R.id.frontpageCategoryName));
        assertEquals(View.GONE, container(restarted, 3).getVisibility());
    }

    @Test
    public void aChannelWithoutCategoriesIsAddedWhereTheUserTaps() throws Exception {
        Activity fp = launchFrontpage();
        // The front page is paused, as when another screen covers it, before the channel opens.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fp);
        drainStarted(fp);
        // the channel as the search guide opens it; it has no category list
        Intent open = new Intent(fp, SiteChannel.class).putExtra("siteId", 13).putExtra("siteName", "Thể Thao Nhanh")
                .putExtra("categoryId", 5).putExtra("categoryName", "Bóng đá");
        // The channel is built with site 13 and category 5 and has no category list, so its
        // configure button is shown.
        Activity channel = Robolectric.buildActivity(SiteChannel.class, open).setup().get();
        assertEquals(View.VISIBLE, channel.findViewById(R.id.configCategory).getVisibility());
        channel.findViewById(R.id.configCategory).performClick();
        Activity setting = AppHost.follow(channel);
        assertEquals(TelveLiaFrontpage.class, setting.getClass());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.frontpagePageConfigMask).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.frontpageFifthContainer).getVisibility());
        // In this mode a fifth container appears, labelled as page 5.
        assertEquals(setting.getString(R.string.main_frontpage_page, "5"), text(container(setting, 4), R.id.frontpageCategoryName));

        container(setting, 3).performClick();
        assertEquals(setting.getString(R.string.main_frontpage_addsuccess, "Thể Thao Nhanh - Bóng đá"), ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        // A tap on container 3 saves the channel as page 3 with site 13 and category 5, toasts
        // "Thể Thao Nhanh - Bóng đá" and closes the setting screen.
        assertEquals(13, prefs().getInt("fpid_3", 0));
        assertEquals(5, prefs().getInt("fpcid_3", 0));

        // the same channel again only says it is there
        channel.findViewById(R.id.configCategory).performClick();
        setting = AppHost.follow(channel);
        container(setting, 1).performClick();
        assertEquals(setting.getString(R.string.main_frontpage_addexisting, "Thể Thao Nhanh - Bóng đá"), ShadowToast.getTextOfLatestToast());
        // Adding the same channel again only toasts; page 1 keeps its guide page.
        assertEquals("Hướng dẫn", SiteData.frontPageItems.get(1).getName());

        Activity restarted = launchFrontpage();
        assertEquals("Thể Thao Nhanh - Bóng đá", text(container(restarted, 3), R.id.frontpageCategoryName));
    }

    @Test
    public void theMenuKeyOpensTheBuilderWhoseSiteGoesToTheTappedIconSlot() throws Exception {
        Activity fp = launchFrontpage();
        drainStarted(fp);
        // The menu key is sent down and then up through the decor view, as a device sends it.
        fp.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        fp.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(fp);
        Activity builder = AppHost.follow(fp);
        assertEquals(FrontpageBuilder.class, builder.getClass());
        ListView sites = (ListView) ((ViewGroup) builder.findViewById(android.R.id.content)).getChildAt(0);
        // Tin Sáng is at position 2, the third site listed in sites.txt.
        assertEquals("Tin Sáng", sites.getItemAtPosition(2));
        shadowOf(sites).performItemClick(2);
        Activity setting = AppHost.follow(builder);
        assertTrue(builder.isFinishing());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.frontpageIconConfigMask).getVisibility());

        ((ViewGroup) setting.findViewById(R.id.frontpageIconList)).getChildAt(1).performClick();
        assertEquals(setting.getString(R.string.main_frontpage_change_icon_success, "Tin Sáng", ""), ShadowToast.getTextOfLatestToast());
        assertTrue(setting.isFinishing());
        // Tapping icon slot 1 while the icon mask is shown puts site 11 there and closes the
        // setting screen.
        assertEquals(11, SiteData.frontPageSlots.get(1).id);

        // saved when the front page is left
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(fp);
        // The front page is resumed so that leaving it with Back saves the changed slot; after the
        // restart icon 1 opens site 11.
        Activity restarted = backAndRestart(fp, () -> { });
        ((ViewGroup) restarted.findViewById(R.id.frontpageIconList)).getChildAt(1).performClick();
        assertTrue(waitAllStarted(restarted).contains(SiteChannel.class.getName()));
        assertEquals(11, SiteData.topNewsIndex);
    }

    // ------------------------------------------------------------------ helpers

    interface Check {
        /**
         * Unlike Runnable, run may throw checked exceptions, so assertions can be placed in a
         * lambda.
         */
        void run() throws Exception;
    }

    /** Pages "siteId:categoryId:name" as an earlier visit saved them. */
    static void savePages(String... pages) {
        // Page i goes into fpid_i, fpcid_i and fpkw_i. Each entry is split on ":", so a name
        // cannot contain a colon, and an entry with fewer than three fields throws.
        SharedPreferences.Editor editor = prefs().edit().putInt("frontpageSize", pages.length);
        for (int i = 0; i < pages.length; i++) {
            String[] f = pages[i].split(":");
            editor.putInt("fpid_" + i, Integer.parseInt(f[0])).putInt("fpcid_" + i, Integer.parseInt(f[1]))
                    .putString("fpkw_" + i, f[2]);
        }
        editor.commit();
    }

    /**
     * The launcher, followed to the front page and its answer from the server. A splash of an
     * earlier start is not destroyed here and opens a second front page: that one is dropped.
     */
    static Activity launchFrontpage() {
        Activity fp = AppHost.launch();
        // The launch counts as done only once the top title is non-empty, that is, once the
        // server's answer has been shown.
        waitFor(() -> AppHost.text(fp, R.id.frontpageNewsTitle).length() > 0);
        drainStarted(fp);
        return fp;
    }

    /**
     * Back on the front page ends in a cleanup thread that ends the process (DataService.exitApp)
     * unless the app was started again meanwhile. The cleanup waits for DataService's lock, so the
     * launcher runs again before the lock is let go.
     */
    static Activity backAndRestart(Activity fp, Check afterBack) throws Exception {
        // The cleanup after Back waits on this same lock, so while it is held the launcher can
        // start again first. If no restart was registered, the controller is initialized again in
        // finally, leaving the app usable for the rest of the test even when the check or launch
        // throws.
        synchronized (DataService.class) {
            try {
                fp.onBackPressed();
                afterBack.run();
                drainStarted(fp);
                return launchFrontpage();
            } finally {
                if (!TelveLiaController.isRestarting()) TelveLiaController.initialize(RuntimeEnvironment.getApplication());
            }
        }
    }

    static View container(Activity fp, int index) {
        // Index 0 is the top container and 4 the fifth; any other index throws.
        int[] ids = { R.id.frontpageTopContainer, R.id.frontpageSecondContainer, R.id.frontpageThirdContainer,
                R.id.frontpageFourthContainer, R.id.frontpageFifthContainer };
        return fp.findViewById(ids[index]);
    }

    static String text(View parent, int id) {
        // Throws ClassCastException if the found view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A touch at the view's centre plus (dx, dy), as the window gets it. */
    static void touch(Activity activity, View view, int action, float dx, float dy) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        // The point is the view's screen position plus half its size plus the offset, e.g. a view
        // at (0, 100) sized 200×80 with dy 30 gives (100, 170). Sent through the decor view, the
        // event passes every parent's touch handling, and the idle lets posted handlers run.
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f + dx,
                at[1] + view.getHeight() / 2f + dy, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        AppHost.idle(50);
    }

    static void drag(Activity activity, View from, View to) {
        int[] a = new int[2], b = new int[2];
        from.getLocationOnScreen(a);
        to.getLocationOnScreen(b);
        // dx and dy are the distance from the centre of from to the centre of to, all measured on
        // screen.
        float dx = b[0] + to.getWidth() / 2f - a[0] - from.getWidth() / 2f;
        float dy = b[1] + to.getHeight() / 2f - a[1] - from.getHeight() / 2f;
        touch(activity, from, MotionEvent.ACTION_DOWN, 0, 0);
        // The drag stops halfway before reaching the target, so the move is seen in steps and not
        // as one jump.
        touch(activity, from, MotionEvent.ACTION_MOVE, dx / 2, dy / 2);
        touch(activity, from, MotionEvent.ACTION_MOVE, dx, dy);
        touch(activity, from, MotionEvent.ACTION_UP, dx, dy);
    }

    /** The screens activity started once one has been, after the answers that follow have come in. */
    static List<String> waitAllStarted(Activity activity) {
        List<String> started = new ArrayList<String>();
        // Blocks until the first start, then idles so the starts that follow come in before they
        // are drained.
        started.add(waitStarted(activity).getComponent().getClassName());
        AppHost.idle(500);
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(next.getComponent().getClassName());
        }
        return started;
    }
}
