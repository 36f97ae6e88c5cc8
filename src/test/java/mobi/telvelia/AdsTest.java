/*
 * Robolectric tests that launch the app against one local NewsServer loaded with SITES and check
 * which ad network's text fills each slot: the list banner, the article's native and inline
 * banner, the web page's banner, the interstitial and the exit dialog's items. The helpers build
 * on one another (main, then hotNews, channel or article), each handing back the activity the next
 * one needs, and every screen they open goes into opened. Static state is shared between tests, so
 * newProcess clears the singletons before each test, and closeScreensAndFill destroys the screens
 * and turns both no-fill switches off after it.
 */
package mobi.telvelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import mobi.telvelia.ads.view.adapter.AdmobMediationAdapter;
import mobi.telvelia.ads.view.adapter.AppnextMediationAdapter;
import mobi.telvelia.ads.view.adapter.FacebookMediationAdapter;
import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteImageSlideShow;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.TelveLiaMain;
import newsserver.NewsServer;

import static mobi.telvelia.AppHost.byText;
import static mobi.telvelia.AppHost.click;
import static mobi.telvelia.AppHost.clickableImage;
import static mobi.telvelia.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads (J35), from the program's start against the news server's replacement, through the ad
 * networks' stand-ins: the list banner, the article's natives, the original page's banner, the
 * interstitials, the fallback from a network with no fill to the next, the exit dialog's ad items.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * The text each network's ad shows; a slot's texts tell which network filled it.
     */
    static final String ADMOB = "Quảng cáo Admob";
    static final String FACEBOOK = "Quảng cáo Facebook";
    static final String APPNEXT = "Quảng cáo Appnext";

    /**
     * The sample data, with ad units for two sites: Tin Sáng has an Appnext unit, Báo Phố Biển a
     * Facebook banner unit; the others have none (the networks' default units).
     */
    static final String SITES = "1|Tin nóng|Tin nóng|tinnong.example|tinnong|0|1\n"
            + "9|Rao vặt|Rao vặt|raovat.example|raovat|9|1\n"
            + "11|Tin Sáng|Tin Sáng|tinsang.example|tinsang|1|3||||amn-tinsang\n"
            + "12|Báo Phố Biển|Phố Biển|phobien.example|phobien|1|2||fb-phobien||\n"
            + "13|Thể Thao Nhanh|TT Nhanh|thethaonhanh.example|thethaonhanh|1|1\n";

    /**
     * One server for the class: the app keeps its socket to the server it met first for as long
     * as the process lives, as every test here shares one.
     */
    static NewsServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub folder is copied to a temporary one, so SITES can replace its sites.txt without
        // changing stubs/newsdata itself.
        File to = AppHost.copyData("stubs/newsdata");
        AppHost.write(to, "sites.txt", SITES);
        server = new NewsServer(to);
        // Port 0 lets the system choose a free port; each test's main() passes it to the app
        // through pointAt.
        server.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The screens a test opened: closed after it, as a new process would start without them. */
    final List<Activity> opened = new ArrayList<Activity>();

    /**
     * A new process: the ad manager and the networks' adapters start again with this run's
     * application.
     */
    @Before
    public void newProcess() {
        for (Class<?> c : new Class<?>[] { unnamed.AdManager.class, AdmobMediationAdapter.class,
                FacebookMediationAdapter.class, AppnextMediationAdapter.class }) {
            // The field is found by the name instance through reflection, so each of the four
            // classes must keep a static field of exactly that name or setStaticField fails.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
    }

    @After
    public void closeScreensAndFill() {
        AppHost.closeScreens(opened);
        // Tests that force no fill set these static switches; resetting them here keeps a failed
        // test from leaving the next one without ads.
        com.google.android.gms.ads.AdRequest.noFill = false;
        com.facebook.ads.AdError.noFill = false;
    }

    Activity open(Activity a) {
        if (a != null) opened.add(a);
        return a;
    }

    // ------------------------------------------------------------------ host side

    /** From the launcher to the main screen, with the settings pointing at the server. */
    Activity main() {
        // The settings must be written before launch so the app starts against this run's server
        // port.
        AppHost.pointAt(server);
        Activity main = open(AppHost.launch());
        assertEquals(TelveLiaMain.class, main.getClass());
        AppHost.idle(1000);
        return main;
    }

    /**
     * The hot news tab opened again once its list is there (the banner is asked for when the tab
     * opens with its list loaded).
     */
    Activity hotNews(Activity main) {
        main.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(1000);
        main.findViewById(R.id.telveliaTabHotNew).performClick();
        AppHost.idle(500);
        return main;
    }

    /** The main screen, then a tap on the site's icon in the "All" tab. */
    Activity channel(Activity main, String siteName) {
        main.findViewById(R.id.telveliaTabAll).performClick();
        AppHost.idle(300);
        // The site's name label is searched in the whole window, and click climbs from it to the
        // view that holds the listener.
        click(byText(main.getWindow().getDecorView(), siteName));
        // followSoon gives the channel up to about 15 s of looper time to start after the tap.
        Activity channel = open(AppHost.followSoon(main));
        assertEquals(SiteChannel.class, channel.getClass());
        AppHost.idle(1000);
        return channel;
    }

    Activity article(Activity list) {
        ListView newsList = (ListView) list.findViewById(R.id.newsList);
        newsList.performItemClick(newsList.getAdapter().getView(0, null, newsList), 0, 0);
        Activity details = open(AppHost.follow(list));
        assertEquals(SiteNewsDetails.class, details.getClass());
        // the body comes with the details answer
        AppHost.waitFor(() -> unnamed.SiteData.newsItemList.get(0).hasContent());
        AppHost.idle(1000);
        return details;
    }

    /** The ad's texts in the slot once it has one, within about a minute. */
    static List<String> adIn(View slot) {
        // until gives up after about a minute without failing, so an empty slot returns an empty
        // list and the caller's assertEquals reports what was shown.
        until(() -> !AppHost.texts(slot).isEmpty());
        return AppHost.texts(slot);
    }

    /**
     * The list scrolled to its end (a full page brings the next one first), where the screen
     * shows the banner slot.
     */
    static View listEnd(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.newsList);
        int count;
        // Selecting the last row can load the next page, so the loop repeats until a pass leaves
        // the count unchanged; for example, 20 rows grow to 40, then a second pass stays at 40 and
        // stops.
        do {
            count = list.getCount();
            list.setSelection(count - 1);
            AppHost.idle(700);
        } while (list.getCount() != count);
        return screen.findViewById(R.id.adViewNewsList);
    }

    // ------------------------------------------------------------------ banners and natives

    @Test
    public void listBannerShowsAtTheEndOfTheMainAndChannelLists() throws Exception {
        Activity main = hotNews(main());
        View slot = listEnd(main);
        // With no site's ad unit involved, the banner comes from Admob.
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("[" + ADMOB + "]", adIn(slot).toString());

        // Thể Thao Nhanh has no ad unit in SITES, so its banner comes from the same network as the
        // main list's.
        Activity channel = channel(main, "Thể Thao Nhanh");
        slot = listEnd(channel);
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertEquals("[" + ADMOB + "]", adIn(slot).toString());
        // a new category asks for the slot again: still one banner
        click(byText(channel.findViewById(R.id.channelCategories), "Bóng đá"));
        AppHost.idle(1000);
        // A second banner added to the same slot would raise the child count above one.
        assertEquals(1, ((ViewGroup) channel.findViewById(R.id.adViewNewsList)).getChildCount());
    }

    @Test
    public void articleShowsItsNativeBeforeTheSecondParagraphAndItsOriginalPageABanner() throws Exception {
        Activity details = article(channel(main(), "Tin Sáng"));
        // The pager keeps more than one page alive at once, so the page is looked up by its view
        // id 110001.
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(110001);
        ViewGroup content = (ViewGroup) page.findViewById(R.id.newsDetailsContent);
        until(() -> AppHost.texts(content).contains(FACEBOOK));
        List<String> shown = AppHost.texts(content);
        // With the first paragraph at index 0 and the ad's three texts at 1, 2 and 3, the second
        // paragraph must sit at index 4, which is ad + 3.
        int ad = shown.indexOf(FACEBOOK);
        // the first paragraph, the ad (title, body, call to action), the second paragraph
        assertTrue(shown.toString(), ad == 1 && shown.indexOf("Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.") == ad + 3);
        // the small slot below the article
        assertEquals("[" + ADMOB + "]", adIn(page.findViewById(R.id.adViewNewsDetailInline2)).toString());

        // Tapping the original page link opens the web screen; it is matched by simple name
        // because its class is not imported here.
        click(page.findViewById(R.id.newsDetailsViewSource));
        Activity web = open(AppHost.follow(details));
        assertEquals("WebViewActivity", web.getClass().getSimpleName());
        until(() -> byText(web.getWindow().getDecorView(), ADMOB) != null);
        assertNotNull(byText(web.getWindow().getDecorView(), ADMOB));
    }

    @Test
    public void interstitialShowsWhereTheImageSlideShowAsksOnceLoaded() throws Exception {
        Activity details = article(channel(main(), "Tin Sáng"));
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        // Waits until the content holds an image view with a click listener, then fetches it again
        // for use.
        AppHost.waitFor(() -> clickableImage(pager.findViewById(110001).findViewById(R.id.newsDetailsContent)) != null);
        View image = clickableImage(pager.findViewById(110001).findViewById(R.id.newsDetailsContent));
        // Empties the application's queue of started activities, so nextStarted only sees starts
        // caused by the taps below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // the first show finds none loaded and loads one; the next shows it. Tin Sáng's unit is
        // Appnext's, which has no interstitials: Admob's shows
        image.performClick();
        AppHost.idle(300);
        Activity slides = open(AppHost.follow(details));
        assertEquals(SiteImageSlideShow.class, slides.getClass());
        // The first tap opens the slide show without an ad activity, because no interstitial has
        // loaded yet.
        assertEquals(null, nextStarted("com.google.android.gms.ads.AdActivity"));
        slides.onBackPressed();
        AppHost.idle(300);
        image.performClick();
        AppHost.idle(300);
        open(AppHost.follow(details));
        // By the second tap the interstitial requested on the first one has loaded, so the ad
        // activity starts along with the slide show.
        assertNotNull(nextStarted("com.google.android.gms.ads.AdActivity"));
    }

    /** The next activity started through the application with that class name, or null. */
    static Intent nextStarted(String className) {
        AppHost.idle(300);
        Intent next;
        // Each getNextStartedActivity call takes an intent off the queue, so intents of other
        // classes are dropped while searching and later calls will not see them.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && className.equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    // ------------------------------------------------------------------ the fallback chain

    @Test
    public void noFillFallsBackToTheNextNetworkAndStopsAtTheLast() throws Exception {
        // Admob has no banner: Facebook's shows in its place
        com.google.android.gms.ads.AdRequest.noFill = true;
        // The switch is set before main so that Admob fails from the first request on.
        Activity main = hotNews(main());
        assertEquals("[" + FACEBOOK + "]", adIn(listEnd(main)).toString());

        // Facebook has none either: the banner chain ends with an empty slot
        com.facebook.ads.AdError.noFill = true;
        // Reopening the hot tab asks for a new banner now that Facebook also has no fill.
        hotNews(main);
        View slot = listEnd(main);
        // The slot may still show Facebook's earlier banner, so the test waits until it has no
        // texts.
        until(() -> AppHost.texts(slot).isEmpty());
        assertEquals("[]", AppHost.texts(slot).toString());

        // and the article's native comes from Appnext, the natives' next network
        Activity details = article(channel(main, "Tin Sáng"));
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(110001);
        // Waits first for the article body to show any text, then for Appnext's native among it.
        adIn(page.findViewById(R.id.newsDetailsContent));
        until(() -> AppHost.texts(page.findViewById(R.id.newsDetailsContent)).contains(APPNEXT));
        List<String> shown = AppHost.texts(page.findViewById(R.id.newsDetailsContent));
        // Facebook's no-fill switch is still on, so Facebook's native must not show, and Appnext
        // fills the native instead.
        assertTrue(shown.toString(), shown.contains(APPNEXT) && !shown.contains(FACEBOOK));
    }

    @Test
    public void aSitesAdUnitPicksTheNetworkOfItsBanner() throws Exception {
        Activity main = main();
        Activity channel = channel(main, "Tin Sáng");
        // Tin Sáng's row in SITES carries an Appnext unit, so its banner comes from Appnext rather
        // than Admob.
        assertEquals("[" + APPNEXT + "]", adIn(listEnd(channel)).toString());
        channel.onBackPressed();
        AppHost.idle(500);
        // After the idle, main is in front again, and channel taps the second site from it and
        // reads the screen that main starts.
        assertEquals("[" + FACEBOOK + "]", adIn(listEnd(channel(main, "Báo Phố Biển"))).toString());
    }

    // ------------------------------------------------------------------ the exit dialog

    @Test
    public void exitDialogShowsTheFetchedAdItems() throws Exception {
        Activity main = main();
        // Back on the main screen opens the exit dialog instead of closing the app.
        main.onBackPressed();
        AppHost.idle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        View ads = dialog.findViewById(R.id.exitAdList);
        // the site ads of the startup answer; the classifieds' own ad is not among them
        assertEquals("[Đọc báo không quảng cáo]", AppHost.texts(ads).toString());

    }
}
