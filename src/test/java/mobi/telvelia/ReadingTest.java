/*
 * Runs the main reading flows of the app under Robolectric, each starting from launch and talking
 * to a stand-alone news server built from the sample data. One server is kept in a static field
 * for the whole process, so startServer starts it the first time and points the app at it after
 * that. The static helpers (openSite, openArticle, next, covering, swipe, fling, shown, image and
 * others) are shared with ReadingRulesTest. They open screens in the system's order: the old
 * screen pauses, the new one opens, then the old one stops. Each test tracks the screens it opened
 * and closes them at its end.
 */
package mobi.telvelia;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import mobi.telvelia.ui.view.SiteChannel;
import mobi.telvelia.ui.view.SiteNewsDetails;
import mobi.telvelia.ui.view.TelveLiaMain;
import newsserver.NewsServer;

import static mobi.telvelia.AppHost.byText;
import static mobi.telvelia.AppHost.click;
import static mobi.telvelia.AppHost.clickableImage;
import static mobi.telvelia.AppHost.texts;
import static mobi.telvelia.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reading jobs, each from the program's start against the news server's replacement: a site's
 * list by category, the article pages, the slides, the category order, the original page, the
 * images, the video, the sources, the favourites, text size and brightness.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    /** Sample data plus an article of site 13 that has four sources. */
    static final String EXTRA = "[130099]\npi = 13\nci = 5\nnd = -1m\n"
            + "nt = Ba báo cùng đưa tin đội tuyển về nước\nns = Đội tuyển về đến sân bay trưa nay.\nna = Văn Hùng\n"
            + "nu = http://thethaonhanh.example/bong-da/130099.html\nnsl = 130099.13,110002.11,120001.12,110005.11\n"
            + "nc = Đội tuyển về đến sân bay trưa nay trong sự chào đón của người hâm mộ.\n";

    /**
     * One server for the class: the app's static state (its socket among it) outlives a test, as
     * it would outlive a screen, so every test talks to the same replacement.
     */
    static NewsServer server;

    /** The screens a test opened; at its end they close, as a new start of the process would find none. */
    List<Activity> screens;

    /**
     * Starts collecting screens before anything else in the test opens one.
     */
    @Before
    public void trackScreens() {
        // Collects every screen opened from now on, for closeScreens to finish.
        screens = AppHost.trackScreens();
    }

    @After
    public void closeScreens() {
        // Finishes this test's screens, so app state tied to them does not leak into the next
        // test.
        AppHost.closeScreens(screens);
    }

    /**
     * Only the first call builds data and starts the server. Later calls hand the existing server
     * to AppHost.pointAt instead of starting a second one.
     */
    static void startServer() throws Exception {
        if (server == null) {
            server = AppHost.startServer(data(EXTRA));
        } else {
            AppHost.pointAt(server);
        }
    }

    /** A copy of the sample data with extra article blocks appended. */
    static File data(String extraArticles) throws Exception {
        // Copies the sample data, so appending articles never changes the stub files themselves.
        File to = AppHost.copyData("stubs/newsdata");
        to.deleteOnExit();
        // Opened in append mode, so the sample articles stay and the extra blocks follow them.
        FileOutputStream out = new FileOutputStream(new File(to, "articles.txt"), true);
        // Newlines before and after keep the first extra block off the file's last line and leave
        // the file ending in a newline.
        out.write(("\n" + extraArticles + "\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        return to;
    }

    /** From the launcher to the main screen, then a tap on the site's icon in the "All" tab. */
    static Activity openSite(String siteName) throws Exception {
        startServer();
        Activity main = AppHost.launch();
        // The launcher must land on the main screen, not on some other first screen.
        assertEquals(TelveLiaMain.class, main.getClass());
        // (a second tap on the open tab would switch the saving mode)
        if (!main.findViewById(R.id.telveliaTabAll).isSelected()) {
            main.findViewById(R.id.telveliaTabAll).performClick();
            AppHost.idle(300);
        }
        // Searches the whole window for the site name, so the icon can be anywhere in the tab.
        click(byText(main.getWindow().getDecorView(), siteName));
        // Takes the intent main started and opens it as a screen over main.
        Activity channel = covering(main, AppHost.waitStarted(main));
        // covering returns null when main started nothing, so a wrong site name fails here with
        // the name in the message.
        assertNotNull("no screen opened for " + siteName, channel);
        // Returns only once the channel's list has rows.
        waitFor(channel, R.id.newsList);
        return channel;
    }

    /** Taps row position of the list and opens the article screen. */
    static Activity openArticle(Activity list, int position) {
        ListView newsList = (ListView) list.findViewById(R.id.newsList);
        // Passes the row view from the adapter, using the position as both position and id, as a
        // real tap on that row would.
        newsList.performItemClick(newsList.getAdapter().getView(position, null, newsList), position, position);
        // The details screen opens over the list in the system's order.
        Activity details = next(list);
        assertEquals(SiteNewsDetails.class, details.getClass());
        // Leaves time for the article's details to load before the test reads them.
        AppHost.idle(700);
        return details;
    }

    /** Opens the screen from started, which then stops as the new one covers it. */
    static Activity next(Activity from) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next one. If there is none, covering returns null.
        return covering(from, shadowOf(from).getNextStartedActivity());
    }

    /**
     * Opens the screen of intent over from, in the system's order: from pauses before the new
     * screen starts (the app stops loading images on a pause and starts again on a resume), and
     * stops once it shows.
     */
    static Activity covering(Activity from, Intent intent) {
        // Nothing was started, so the caller gets null instead of a screen.
        if (intent == null) return null;
        android.app.Instrumentation system = new android.app.Instrumentation();
        // The old screen must pause before the new one opens. Otherwise the app would still be
        // loading images for a screen that is covered.
        system.callActivityOnPause(from);
        Activity opened = AppHost.open(intent);
        // The old screen stops only after the new one is open, as it does once the new screen
        // shows.
        system.callActivityOnStop(from);
        return opened;
    }

    /** Waits until the list with that id shows rows. */
    static void waitFor(Activity a, int listId) {
        // Passes only when the view exists, is visible and holds at least one row, so a hidden or
        // empty list keeps the wait going.
        until(() -> {
            View v = a.findViewById(listId);
            return v != null && v.getVisibility() == View.VISIBLE && ((ListView) v).getCount() > 0;
        });
    }

    /** The view under root showing text, once the app shows it (null after a minute). */
    static View shown(final View root, final String text) {
        // Waits for the text to appear, then looks it up again to return the view.
        until(() -> byText(root, text) != null);
        return byText(root, text);
    }

    /** The texts of every row of the list, as its adapter draws them. */
    static List<String> rowTexts(ListView list) {
        List<String> all = new java.util.ArrayList<String>();
        // Asks the adapter for a new view at every position, with no view to reuse, so every row's
        // texts are listed in position order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) all.addAll(texts(list.getAdapter().getView(i, null, list)));
        return all;
    }

    /** A horizontal fling by dx pixels through the touch listener the screen registered on view. */
    static boolean swipe(View view, int dx) {
        // Swipes at height 100.
        return swipe(view, dx, 100);
    }

    static boolean swipe(View view, int dx, float y) {
        // The swipe's result is kept from before the looper runs, so later work cannot change it.
        boolean consumed = fling(view, dx, y);
        // Runs the looper so whatever the swipe started (a category change, a page load) can act.
        AppHost.idle(500);
        return consumed;
    }

    /** As swipe, without running the looper after it. */
    static boolean fling(View view, int dx, float y) {
        // Calls the listener directly, so the gesture skips touch dispatch and reaches only what
        // the screen registered.
        View.OnTouchListener l = shadowOf(view).getOnTouchListener();
        long t = SystemClock.uptimeMillis();
        // A left swipe starts 10 px from the right edge and a right swipe 10 px from the left, so
        // the finger crosses the view. For example, with a width of 480 and dx = -300, the finger
        // goes down at 470, moves to 320 and lifts at 170.
        float x = dx < 0 ? view.getWidth() - 10 : 10;
        boolean consumed = false;
        // Down, half-way move and up, 20 ms apart, all with the same down time, so they form one
        // gesture 40 ms long.
        MotionEvent[] events = {
                MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0),
                MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0),
                MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0) };
        // If any of the three events is consumed, the whole fling counts as consumed.
        for (MotionEvent e : events) consumed |= l.onTouch(view, e);
        return consumed;
    }

    // ------------------------------------------------------------------ J05

    @Test
    public void channelShowsCategoriesSwitchesAndLoadsMoreAtTheEnd() throws Exception {
        // Opens "Tin Sáng" from the All tab of the main screen.
        Activity channel = openSite("Tin Sáng");
        assertEquals(SiteChannel.class, channel.getClass());
        View bar = channel.findViewById(R.id.channelCategories);
        List<String> labels = texts(bar);
        // The bar shows the site's four categories in their saved order.
        assertEquals("[Trang chủ, Thời sự, Kinh doanh, Giáo dục]", labels.toString());
        ListView list = (ListView) channel.findViewById(R.id.newsList);
        // The first page of the list holds 11 of the site's 13 articles.
        assertEquals(11, list.getCount());

        // scrolled to the end: the next page (the last 2 of the site's 13)
        list.setSelection(10);
        AppHost.idle(1500);
        // 11 + 2 = 13, which is every article of the site.
        assertEquals(13, list.getCount());

        // a tap on a label
        click(byText(bar, "Kinh doanh"));
        waitFor(channel, R.id.newsList);
        AppHost.idle(500);
        // Only the four "Kinh doanh" articles remain, and the "Thời sự" headline is gone.
        assertEquals(4, list.getCount());
        assertTrue(texts(list).toString(), texts(list).contains("Giá vàng trong nước tăng mạnh phiên sáng nay")
                && !texts(list).contains("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập"));

        // a swipe left moves on to the next category
        swipe(list, -300);
        waitFor(channel, R.id.newsList);
        AppHost.idle(500);
        // The label with view id 3 is "Giáo dục", the fourth in the bar.
        assertTrue(bar.findViewById(3).isSelected());
        assertTrue(texts(list).toString(), texts(list).contains("Công bố phương án tuyển sinh lớp 10 năm học mới"));
    }

    // ------------------------------------------------------------------ J06

    @Test
    public void articleShowsItsPartsAndPagesOnPastTheLastOne() throws Exception {
        Activity channel = openSite("Tin Sáng");
        Activity details = openArticle(channel, 0);
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        // Pages carry the article id as their view id, so the first article's page is found by
        // 110001.
        View page = pager.findViewById(110001);
        // Waits for the author name, which comes with the details, before taking all the page's
        // texts at once.
        shown(page, "Minh Anh");
        List<String> shown = texts(page);
        assertEquals("Tin Sáng", ((TextView) details.findViewById(R.id.headerName)).getText().toString());
        assertEquals("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập",
                ((TextView) page.findViewById(R.id.newsDetailsTitle)).getText().toString());
        // The date shows as minutes ago: one or more digits followed by "phút trước".
        assertTrue(((TextView) page.findViewById(R.id.newsDetailsDate)).getText().toString().matches("\\d+ phút trước"));
        assertTrue(shown.toString(), shown.contains("Minh Anh")
                && shown.contains("Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.")
                && shown.contains("Cơ quan khí tượng dự báo mưa còn kéo dài đến hết ngày mai."));
        // the two images of the body, and the next article's preview
        assertEquals(2, images(page.findViewById(R.id.newsDetailsContent)));
        assertTrue(texts(page.findViewById(R.id.nextNews)).contains("Giá vàng trong nước tăng mạnh phiên sáng nay"));

        // the next page: its details are asked for and shown
        pager.setCurrentItem(1);
        assertNotNull(shown(pager.findViewById(110002),
                "Người mua vàng nên cân nhắc vì chênh lệch giữa giá mua và giá bán vẫn còn lớn."));

        // past the last of the 11: the next page of the list loads and the reader moves on
        pager.setCurrentItem(10);
        AppHost.idle(500);
        // Swiping past the end loads the next page of the list, and the reader moves to the first
        // new article.
        swipe(pager, -300);
        AppHost.idle(1500);
        assertEquals(11, pager.getCurrentItem());
        // 11 + 2 = 13 pages, as in the list.
        assertEquals(13, pager.getAdapter().getCount());
    }

    /** Image views with a picture under view. */
    static int images(View view) {
        // Counts this view when it is a visible image view with a drawable set.
        int n = view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null
                && view.getVisibility() == View.VISIBLE ? 1 : 0;
        if (view instanceof ViewGroup) {
            // Adds the counts of all children, at every depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += images(((ViewGroup) view).getChildAt(i));
        }
        return n;
    }

    // ------------------------------------------------------------------ J09

    @Test
    public void originalPageOpensWithTitleDomainShareBrowserAndHistory() throws Exception {
        Activity details = openArticle(openSite("Tin Sáng"), 0);
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(110001);
        // Opens the article's own page on its source site.
        click(page.findViewById(R.id.newsDetailsViewSource));
        Activity web = next(details);
        // The screen class is compared by its simple name only.
        assertEquals("WebViewActivity", web.getClass().getSimpleName());
        List<String> shown = texts(web.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập")
                && shown.contains("http://tinsang.example"));
        // The loaded URL is read from the first web view under the screen's window.
        android.webkit.WebView webView = firstOf(web.getWindow().getDecorView(), android.webkit.WebView.class);
        assertEquals("http://tinsang.example/thoi-su/110001.html", shadowOf(webView).getLastLoadedUrl());

        click(web.findViewById(R.id.btn_share));
        Intent share = shadowOf(web).getNextStartedActivity();
        // The share intent may be a chooser with the real send intent inside EXTRA_INTENT. In that
        // case the inner one is checked, otherwise the intent itself.
        Intent inner = share.getParcelableExtra(Intent.EXTRA_INTENT) != null
                ? (Intent) share.getParcelableExtra(Intent.EXTRA_INTENT) : share;
        assertEquals(Intent.ACTION_SEND, inner.getAction());
        assertTrue(inner.getStringExtra(Intent.EXTRA_TEXT).contains("http://tinsang.example/thoi-su/110001.html"));

        click(web.findViewById(R.id.btn_open_in_browser));
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://tinsang.example/thoi-su/110001.html", browser.getDataString());

        // Back (after a banner, if one shows) walks the page's history first, then closes
        webView.loadUrl("http://tinsang.example/kinh-doanh/110002.html");
        shadowOf(webView).setCanGoBack(true);
        // Presses Back at most twice, stopping as soon as goBack was called, because the first
        // press may be taken by a banner.
        for (int i = 0; i < 2 && shadowOf(webView).getGoBackInvocations() == 0; i++) back(web, webView);
        // Back goes back in the page history exactly once and leaves the screen open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertTrue(!web.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        // With no history left, Back closes the screen.
        back(web, webView);
        assertTrue(web.isFinishing());
    }

    /** Back on the web view, through the key listener the screen set on it. */
    static void back(Activity web, View v) {
        ((View.OnKeyListener) web).onKey(v, android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
    }

    /**
     * Searches depth-first, checking root itself before its children, and returns the first view
     * of that type or null if there is none.
     */
    static <T extends View> T firstOf(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ J10

    @Test
    public void imageOpensFullScreenWithCaptionsAndSavesToPictures() throws Exception {
        // Marks storage as mounted, so the save below can write a file.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Activity details = openArticle(openSite("Tin Sáng"), 0);
        // the image host, images.newsapp.example:80 (the hosts file points it here)
        AppHost.startHttp80(server);
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(110001);
        // The first clickable image in the body opens the full-screen image slides.
        click(image(page.findViewById(R.id.newsDetailsContent)));
        Activity slides = next(details);
        assertEquals("SiteImageSlideShow", slides.getClass().getSimpleName());
        AppHost.idle(1000);
        final ViewPager pager = (ViewPager) slides.findViewById(R.id.imageSlidePager);
        // Two slides, one for each of the article's two images.
        assertEquals(2, pager.getAdapter().getCount());
        // Each caption starts with the image's place out of the total, for example "1/2".
        assertTrue(texts(pager).toString(), texts(pager).get(0).startsWith("1/2"));
        pager.setCurrentItem(1);
        // The second caption loads only when its page turns, so the test waits for "2/2: "
        // followed by the title.
        until(() -> texts(pager).contains("2/2: Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập"));
        assertTrue(texts(pager).toString(), texts(pager).contains("2/2: Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập"));

        click(slides.findViewById(R.id.doFavorite));
        // under Robolectric the card is a folder of the test's own
        File saved = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/telvelia/110001_2_240.jpg");
        // Waits for the file, because the test cannot tell when the save finishes.
        until(() -> saved.isFile());
        assertTrue(saved.getPath(), saved.isFile() && saved.length() > 0);
    }

    /** The first image view under view that takes clicks, once the app shows one. */
    static View image(final View view) {
        // Waits until a clickable image exists, then looks it up again to return it.
        until(() -> clickableImage(view) != null);
        return clickableImage(view);
    }

    // ------------------------------------------------------------------ J11

    @Test
    public void videoPlaysInTheYoutubePlayerOrElseOnTheWatchPage() throws Exception {
        // Position 1 in the "Thể Thao Nhanh" list is 130001, the article with a video.
        Activity details = openArticle(openSite("Thể Thao Nhanh"), 1);
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(130001);
        View image = image(page.findViewById(R.id.newsDetailsContent));

        click(image);
        // With no YouTube app installed, the tap opens the watch page in the app's web screen.
        Intent watch = shadowOf(details).getNextStartedActivity();
        assertEquals("mobi.telvelia.ui.view.WebViewActivity", watch.getComponent().getClassName());
        // The link passed on is the watch-page form of the video URL.
        assertEquals("https://www.youtube.com/watch?v=Xy12abCD34e", watch.getStringExtra("link"));

        android.content.pm.PackageInfo youtube = new android.content.pm.PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        // Registers the YouTube package with the shadow package manager, so the app now finds it
        // installed.
        shadowOf(details.getPackageManager()).installPackage(youtube);
        // The same image is tapped again, and now the player screen opens instead.
        click(image);
        Activity player = next(details);
        assertEquals("YoutubePlayerActivity", player.getClass().getSimpleName());
        // The player screen must stay open, not finish right after starting.
        assertTrue(!player.isFinishing());
    }

    // ------------------------------------------------------------------ J12

    @Test
    public void sourceLabelLoadsThatArticleAndMoreListsThemAll() throws Exception {
        Activity details = openArticle(openSite("Thể Thao Nhanh"), 0);
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        // 130099 is the extra article with four sources, which is the newest, so it is first in
        // the list.
        final View sources = pager.findViewById(130099).findViewById(R.id.newsSourceList);
        // Four labels: three source names and one entry that lists all four sources.
        until(() -> texts(sources).size() == 4);
        assertEquals("[Thể Thao Nhanh, Tin Sáng, Báo Phố Biển, Xem tất cả 4 nguồn]", texts(sources).toString());

        // Tapping a source label loads that source's article into the pager.
        click(byText(sources, "Báo Phố Biển"));
        shown(pager, "Lực lượng cứu hộ trực 24/24 giờ tại các điểm ngập sâu.");
        List<String> shown = texts(pager);
        assertTrue(shown.toString(), shown.contains("Đà Nẵng sơ tán dân vùng trũng trước mưa lũ")
                && shown.contains("Lực lượng cứu hộ trực 24/24 giờ tại các điểm ngập sâu."));

        // Opens the dialog that lists every source.
        click(byText(pager, "Xem tất cả 4 nguồn"));
        AppHost.idle(1000);
        // a turn of the screen while the list shows makes the screen and the list anew
        details.recreate();
        AppHost.idle(1000);
        // The pager is looked up again on the newest tracked screen, because the old one was
        // replaced.
        pager = (ViewPager) screens.get(screens.size() - 1).findViewById(R.id.newsDetailsPager);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        ListView rows = (ListView) dialog.findViewById(R.id.eventList);
        // One row for each of the four sources.
        assertEquals(4, rows.getCount());
        // Row 1 is the "Kinh doanh" article, 110002.
        View row = rows.getAdapter().getView(1, null, rows);
        assertTrue(texts(row).contains("Giá vàng trong nước tăng mạnh phiên sáng nay"));
        // Picking a row closes the dialog and loads that article into the pager.
        rows.performItemClick(row, 1, 1);
        AppHost.idle(1000);
        assertTrue(!dialog.isShowing());
        assertNotNull(shown(pager, "Người mua vàng nên cân nhắc vì chênh lệch giữa giá mua và giá bán vẫn còn lớn."));
    }

    // ------------------------------------------------------------------ J23

    @Test
    public void textSizeStepsByTwoAndBrightnessSetsTheWindow() throws Exception {
        Activity details = openArticle(openSite("Tin Sáng"), 0);
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        View bar = details.findViewById(R.id.changeTextSizeBar);
        // The settings button shows the bar with the text size controls.
        click(details.findViewById(R.id.setting));
        assertEquals(View.VISIBLE, bar.getVisibility());

        TextView paragraph = (TextView) shown(pager.findViewById(110001),
                "Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.");
        // Measured before any press, so one press up and one press down can be checked against it.
        float size = paragraph.getTextSize();
        click(details.findViewById(R.id.increaseText));
        // The paragraph is looked up again after the press, in case it was redrawn.
        paragraph = (TextView) byText(pager.findViewById(110001),
                "Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.");
        assertTrue(size + " -> " + paragraph.getTextSize(), paragraph.getTextSize() > size);
        click(details.findViewById(R.id.decreaseText));
        paragraph = (TextView) byText(pager.findViewById(110001),
                "Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.");
        // One press down undoes one press up exactly.
        assertEquals(size, paragraph.getTextSize(), 0.01f);

        android.widget.SeekBar brightness = (android.widget.SeekBar) details.findViewById(R.id.brightnessBar);
        // The listener is driven by hand in the same order as a touch: start, change with fromUser
        // true, then stop.
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(brightness).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(brightness);
        brightness.setProgress(128);
        l.onProgressChanged(brightness, 128, true);
        l.onStopTrackingTouch(brightness);
        // A progress of 128 sets the window brightness to 128/255, about 0.502.
        assertEquals(128 / 255f, details.getWindow().getAttributes().screenBrightness, 0.001f);

        // Back closes the bar and stays; one tap on "AA" opens it again
        details.onBackPressed();
        assertTrue(!details.isFinishing());
        assertTrue(bar.getVisibility() != View.VISIBLE);
        // A single tap on the button opens the bar again.
        click(details.findViewById(R.id.setting));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // the bar hides itself after 4 s
        AppHost.idle(4500);
        assertTrue(bar.getVisibility() != View.VISIBLE);
    }

    // ------------------------------------------------------------------ J07

    @Test
    public void slidesShowTheSiteSwitchCategoryAndLoadMoreAtTheEnd() throws Exception {
        startServer();
        Activity main = AppHost.launch();
        // The top-news tab is tapped only if it is not already selected.
        if (!main.findViewById(R.id.telveliaTabTopnews).isSelected()) {
            main.findViewById(R.id.telveliaTabTopnews).performClick();
            AppHost.idle(500);
        }
        // Tapping the site in the pager of the top-news tab opens its slides.
        click(byText(main.findViewById(R.id.sitePager), "Tin Sáng"));
        Activity slides = covering(main, AppHost.waitStarted(main));
        assertEquals("SiteNewsSlide", slides.getClass().getSimpleName());
        AppHost.idle(500);
        ViewPager pager = (ViewPager) slides.findViewById(R.id.newsSwipePager);
        // 11 items on fewer pages: the ones without a wide image go two a page
        int pages = pager.getAdapter().getCount();
        // 11 items end up on between 6 and 10 pages.
        assertTrue(String.valueOf(pages), pages < 11 && pages >= 6);
        assertTrue(texts(pager).toString(), texts(pager).contains("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập"));

        // a left swipe on the last page loads the next items
        pager.setCurrentItem(pages - 1);
        AppHost.idle(300);
        swipe(pager, -300);
        AppHost.idle(1500);
        // New items were added after the last page.
        assertTrue(pager.getAdapter().getCount() > pages);
        // The reader is now on the first of the new pages, whose index equals the old page count.
        assertEquals(pages, pager.getCurrentItem());

        // the header lists the categories; one is picked
        click(slides.findViewById(R.id.headerName));
        AppHost.idle(1000);
        ListView categories = (ListView) slides.findViewById(R.id.categoriesList);
        assertEquals(View.VISIBLE, categories.getVisibility());
        // Three rows: the slides list shows no row for "Trang chủ".
        assertEquals(3, categories.getCount());
        View row = categories.getAdapter().getView(1, null, categories);
        assertEquals("[Kinh doanh]", texts(row).toString());
        // Picks row 1, "Kinh doanh".
        categories.performItemClick(row, 1, 1);
        AppHost.idle(1500);
        assertEquals(View.GONE, categories.getVisibility());
        // The header shows the site name and the category together.
        assertEquals("Tin Sáng - Kinh doanh", ((TextView) slides.findViewById(R.id.headerName)).getText().toString());
        // A new category starts again at its first page.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(texts(pager).toString(), texts(pager).contains("Giá vàng trong nước tăng mạnh phiên sáng nay")
                && !texts(pager).contains("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập"));
    }

    // ------------------------------------------------------------------ J08

    @Test
    public void categoryOrderIsDraggedSavedAndShownByTheChannel() throws Exception {
        Activity channel = openSite("Tin Sáng");
        // The category button on the channel opens the screen that orders the categories.
        click(channel.findViewById(R.id.configCategory));
        Activity config = next(channel);
        assertEquals("SiteChannelSelectAndConfig", config.getClass().getSimpleName());
        AppHost.idle(300);
        ListView rows = (ListView) config.findViewById(R.id.siteCategoryConfig);
        // rowTexts reads every row from the adapter, including rows not laid out.
        assertEquals("[Trang chủ, Thời sự, Kinh doanh, Giáo dục]", rowTexts(rows).toString());

        // "Giáo dục" picked up and let go on the first row: it goes second, the first stays first
        drag(rows, 3, 0);
        assertEquals("[Trang chủ, Giáo dục, Thời sự, Kinh doanh]", rowTexts(rows).toString());

        // Tapping the same button on the config screen saves the order and returns with an intent.
        click(config.findViewById(R.id.configCategory));
        Intent done = shadowOf(config).getNextStartedActivity();
        // The config screen finishes once it has handed back its result.
        assertTrue(config.isFinishing());
        // SiteChannel is singleTop: the one below takes the intent (before it comes back to front)
        new android.app.Instrumentation().callActivityOnNewIntent(channel, done);
        final View bar = channel.findViewById(R.id.channelCategories);
        // The channel rebuilds its bar from the saved order. The test waits until the bar matches.
        until(() -> texts(bar).toString().equals("[Trang chủ, Giáo dục, Thời sự, Kinh doanh]"));
        assertEquals("[Trang chủ, Giáo dục, Thời sự, Kinh doanh]", texts(bar).toString());
        // After the reorder, the first label (id 0) is the one selected.
        assertTrue(channel.findViewById(R.id.channelCategories).findViewById(0).isSelected());
    }

    /** A long press on row from, then the finger moved to row to and lifted. */
    static void drag(final ListView list, int from, int to) {
        // Waits until every row has a laid-out child with a height, so positions map to child
        // views and the target has a real middle.
        until(() -> list.getChildCount() == list.getCount() && list.getChildAt(0).getHeight() > 0);
        // Child index = position − first visible position.
        View row = list.getChildAt(from - list.getFirstVisiblePosition());
        // The long press starts the drag, so only a move and an up follow. No down event is sent.
        list.getOnItemLongClickListener().onItemLongClick(list, row, from, from);
        View target = list.getChildAt(to - list.getFirstVisiblePosition());
        // The middle of the target row, in the list's coordinates.
        float x = target.getWidth() / 2f, y = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Moves to the target row and lifts there, which drops the dragged row.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the list redraw and save the new order.
        AppHost.idle(300);
    }
}
