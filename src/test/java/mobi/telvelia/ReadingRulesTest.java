/*
 * Drives the app under Robolectric through edge cases of reading: a category with no news, the
 * first and last category, video links, text size bounds, saving with no storage card, and how
 * pictures are laid out. Each test reuses the static helpers of ReadingTest and AppHost and the
 * one news server kept in ReadingTest.server. The @Before step builds the extra data only when no
 * server exists yet, and the @After step closes every screen the test opened. Screens are opened
 * through covering and next, so the app sees the system's order of pause, start and stop.
 */
package mobi.telvelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import mobi.telvelia.ui.view.SiteChannel;
import unnamed.NewsSlideAdapter;
import unnamed.TelveLiaController;

import static mobi.telvelia.AppHost.byText;
import static mobi.telvelia.AppHost.click;
import static mobi.telvelia.ReadingTest.fling;
import static mobi.telvelia.ReadingTest.image;
import static mobi.telvelia.ReadingTest.next;
import static mobi.telvelia.ReadingTest.openArticle;
import static mobi.telvelia.ReadingTest.openSite;
import static mobi.telvelia.ReadingTest.shown;
import static mobi.telvelia.ReadingTest.swipe;
import static mobi.telvelia.AppHost.texts;
import static mobi.telvelia.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules and error paths beneath the reading jobs: an empty category, the ends of the category
 * bar, the video URL forms, the text size limits, saving without a card, a story of one source.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class ReadingRulesTest {

    /** Site 11 gets a category without news; site 13 two videos, one an embed URL, one too short to cut. */
    static final String VIDEOS = "[130050]\npi = 13\nci = 5\nnd = -2m\nnt = Bàn thắng đẹp nhất tuần\n"
            + "nv = https://www.youtube.com/embed/AbC123?rel=0\nnc = {1}\nnc = Một pha sút xa.\n\n"
            + "[130051]\npi = 13\nci = 5\nnd = -3m\nnt = Đoạn phim ngắn\nnv = http://x=1\nnc = {1}\nnc = Một đoạn phim.\n"
            + "[120050]\npi = 12\nci = 4\nnd = -10m\nnt = Sáu ảnh biển đảo\nnc = Một bộ ảnh.\nnc = {1}{2}{3}{4}{5}{6}\n"
            + "[120051]\npi = 12\nci = 4\nnd = -20m\nnt = Toàn cảnh vịnh\nnc = {1}\nnc = Một ảnh rộng.\n";

    /**
     * A ReadingTest instance is kept only for its screen tracking, so these tests open and close
     * screens the same way the main reading tests do.
     */
    final ReadingTest host = new ReadingTest();

    /**
     * Runs before each test. Screen tracking starts first, so that screens opened while the server
     * starts are also closed afterwards.
     */
    @Before
    public void start() throws Exception {
        // Begins collecting the screens this test opens, for closeScreens to end.
        host.trackScreens();
        // The data is fixed once a server runs, so the extra articles, category and images are
        // written only on the first start in this process.
        if (ReadingTest.server == null) {
            File data = ReadingTest.data(VIDEOS);
            // Opened in append mode, so the sample categories stay and one more line is added. It
            // pairs site 11 with category 7, the same ids the guided intent below passes.
            FileOutputStream categories = new FileOutputStream(new File(data, "categories.txt"), true);
            categories.write("11|7|Thể thao\n".getBytes(StandardCharsets.UTF_8));
            categories.close();
            // An existing picture is copied as the first image of both video articles, so each one
            // has an image to tap.
            File image = new File(data, "NEWS/thethaonhanh/130001_1.jpg");
            Files.copy(image.toPath(), new File(data, "NEWS/thethaonhanh/130050_1.jpg").toPath());
            Files.copy(image.toPath(), new File(data, "NEWS/thethaonhanh/130051_1.jpg").toPath());
            // site 12: an article of six images, and one whose image is wide
            for (int i = 1; i <= 6; i++) {
                // Gives article 120050 six images (_1 to _6), which is more than five and so
                // enough for a thumb table.
                Files.copy(image.toPath(), new File(data, "NEWS/phobien/120050_" + i + ".jpg").toPath());
            }
            // Writes an 800×500 black JPEG, wider than it is tall, as the only image of 120051.
            // The slides test expects that article to get a page of its own.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(800, 500, java.awt.image.BufferedImage.TYPE_INT_RGB),
                    "jpg", new File(data, "NEWS/phobien/120051_1.jpg"));
            // Kept in the static field, so later tests in this class and in ReadingTest talk to
            // this same server.
            ReadingTest.server = AppHost.startServer(data);
        }
    }

    @After
    public void closeScreens() {
        // Finishes the screens collected since start, so the next test starts with none.
        host.closeScreens();
    }

    @Test
    public void emptyCategorySaysSoAndSwipesStopAtTheEnds() throws Exception {
        Activity channel = openSite("Tin Sáng");
        final View bar = channel.findViewById(R.id.channelCategories);
        final ListView list = (ListView) channel.findViewById(R.id.newsList);
        final TextView message = (TextView) channel.findViewById(R.id.newsListOfflineMsg);
        // "Thể thao" has no articles, so the list gives way to the offline message instead of
        // rows.
        click(byText(bar, "Thể thao"));
        until(() -> message.getVisibility() == View.VISIBLE);
        // For a channel opened from the bar, the message is filled in with the category name.
        // Compare the guided case at the end, where it gets the site name.
        assertEquals(channel.getString(R.string.main_offline_nodata_category, "Thể thao"), message.getText().toString());
        // The empty list is hidden, not just left empty.
        assertEquals(View.GONE, list.getVisibility());

        // the last category: a left swipe stays, a right one goes back
        swipe(list, -300);
        // The bar's labels carry their position as their view id. "Thể thao" is the fifth label,
        // id 4, and it stays selected because there is no category after it.
        assertTrue(bar.findViewById(4).isSelected());
        assertEquals(View.VISIBLE, message.getVisibility());
        // A right swipe moves to id 3, "Giáo dục". Its rows load, so the message hides again.
        swipe(list, 300);
        until(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        assertTrue(bar.findViewById(3).isSelected() && !bar.findViewById(4).isSelected());
        assertEquals(View.GONE, message.getVisibility());
        assertTrue(texts(list).contains("Công bố phương án tuyển sinh lớp 10 năm học mới"));

        // what the socket thread hands the controller for a server error
        TelveLiaController.handleServerResponse("<err><st>102</st></err>".getBytes("UTF-8"));
        // Runs the looper so the work that the reply posts reaches the screen.
        AppHost.idle(100);
        assertEquals(channel.getString(R.string.server_error_message), ShadowToast.getTextOfLatestToast());
        // The load-more footer is hidden after an error, so it does not spin forever.
        assertEquals(View.GONE, channel.findViewById(R.id.newsListLoadingMore).getVisibility());

        // an error while a picked category loads: the spinner goes and the list shows again
        byText(bar, "Kinh doanh").performClick();
        TelveLiaController.handleServerResponse("<err><st>102</st></err>".getBytes("UTF-8"));
        AppHost.idle(50);
        assertEquals(View.GONE, channel.findViewById(R.id.newsListLoading).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Lets pending work settle before a second channel screen is opened.
        AppHost.idle(500);

        // the empty category opened as the search guide opens a channel, without a category list
        Activity guided = Robolectric.buildActivity(SiteChannel.class, new Intent(channel, SiteChannel.class)
                .putExtra("siteId", 11).putExtra("siteName", "Tin Sáng").putExtra("categoryId", 7)
                .putExtra("categoryName", "Thể thao")).setup().get();
        final TextView none = (TextView) guided.findViewById(R.id.newsListOfflineMsg);
        until(() -> none.getVisibility() == View.VISIBLE);
        // Here the message is built from the site name, "Tin Sáng", not the category name.
        assertEquals(guided.getString(R.string.main_offline_nodata_category, "Tin Sáng"), none.getText().toString());
    }

    /** The slides of a site, opened from the main screen's top news tile. */
    private static Activity slidesOf(String site) throws Exception {
        // Makes sure the shared server is up or pointed at, then launches the main screen.
        ReadingTest.startServer();
        Activity main = AppHost.launch();
        // The top-news tab is tapped only when it is not already selected, as openSite does for
        // its own tab.
        if (!main.findViewById(R.id.telveliaTabTopnews).isSelected()) {
            main.findViewById(R.id.telveliaTabTopnews).performClick();
            AppHost.idle(500);
        }
        click(byText(main.findViewById(R.id.sitePager), site));
        // The slides screen opens over main in the system's order. The idle that follows lets its
        // first items arrive.
        Activity slides = ReadingTest.covering(main, AppHost.waitStarted(main));
        AppHost.idle(500);
        return slides;
    }

    @Test
    public void slidesOfAPickedCategoryStillLoadingOrEmptyKeepTheirPages() throws Exception {
        Activity slides = slidesOf("Tin Sáng");
        ViewPager pager = (ViewPager) slides.findViewById(R.id.newsSwipePager);
        int pages = pager.getAdapter().getCount();
        // Starts from the last page, where a left swipe would normally ask for more items.
        pager.setCurrentItem(pages - 1);
        click(slides.findViewById(R.id.headerName));
        AppHost.idle(1000);
        ListView categories = (ListView) slides.findViewById(R.id.categoriesList);
        // In the slides' category list, row 3 is the added empty "Thể thao" category.
        View row = categories.getAdapter().getView(3, null, categories);
        assertEquals("[Thể thao]", texts(row).toString());
        categories.performItemClick(row, 3, 3);
        // a left swipe on the last page before its items come, and a page turn once none came
        assertTrue(!fling(pager, -300, 100));
        // Gives the empty reply time to arrive.
        AppHost.idle(1500);
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
        // The page count is unchanged: a category that is still loading or has no items does not
        // clear the pages already shown.
        assertEquals(pages, pager.getAdapter().getCount());
    }

    @Test
    public void moreThanFiveImagesGetAThumbTableOnceTheirThumbsArrive() throws Exception {
        Activity details = openArticle(openSite("Báo Phố Biển"), 0);
        // Pages in the details pager carry the article id as their view id. 120050 is the
        // six-image article, first in the list.
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(120050);
        final TableLayout table = (TableLayout) page.findViewById(R.id.newsImageTable);
        // The table shows only once the thumbs have loaded, so the test waits before counting.
        until(() -> table.getVisibility() == View.VISIBLE);
        // six images: two rows of three
        assertEquals(View.VISIBLE, table.getVisibility());
        assertEquals(2, table.getChildCount());
        assertEquals(3, ((TableRow) table.getChildAt(0)).getChildCount());
        assertEquals(3, ((TableRow) table.getChildAt(1)).getChildCount());
    }

    @Test
    public void slidesGiveAWideImageOrFourImagesAPageAndPairTheRest() throws Exception {
        Activity slides = slidesOf("Báo Phố Biển");
        ViewPager pager = (ViewPager) slides.findViewById(R.id.newsSwipePager);
        // the six-image article, the wide one, then six narrow or imageless ones two a page
        NewsSlideAdapter pages = (NewsSlideAdapter) pager.getAdapter();
        // Site 12 has eight items. Page 0 holds the six-image article, page 1 the wide one, and
        // the other six go two to a page, which makes 1 + 1 + 3 = 5 pages.
        assertEquals(5, pages.getCount());
        String slots = "";
        // Builds "first,second " for each page. A page with one item repeats its index in both
        // slots, so page 0 gives "0,0" and page 2 gives "2,3".
        for (int page = 0; page < 5; page++) slots += pages.getSlotIndex(page, 0) + "," + pages.getSlotIndex(page, 1) + " ";
        assertEquals("0,0 1,1 2,3 4,5 6,7 ", slots);
    }

    @Test
    public void videoUrlsAreCutToTheWatchPageIdOrOpenNothing() throws Exception {
        // Position 0 is 130050, the newer of the two video articles (-2m against -3m).
        Activity details = openArticle(openSite("Thể Thao Nhanh"), 0);
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        until(() -> pager.findViewById(130050) != null);
        // the play icon keeps its size over the image, and the image its own
        ViewGroup frame = (ViewGroup) image(pager.findViewById(130050).findViewById(R.id.newsDetailsContent)).getParent();
        int icon = details.getResources().getDimensionPixelSize(R.dimen.action_icon_video);
        // The icon keeps the fixed video-icon size and is not stretched to the picture.
        assertEquals(icon, frame.getChildAt(1).getLayoutParams().width);
        assertTrue(frame.getChildAt(0).getLayoutParams().width != icon);
        click(image(pager.findViewById(130050)));
        Intent watch = shadowOf(details).getNextStartedActivity();
        // The embed link "…/embed/AbC123?rel=0" becomes the watch link "watch?v=AbC123". The part
        // after "?" is dropped.
        assertEquals("https://www.youtube.com/watch?v=AbC123", watch.getStringExtra("link"));
        assertEquals("Bàn thắng đẹp nhất tuần", watch.getStringExtra("title"));

        pager.setCurrentItem(1);
        AppHost.idle(500);
        click(image(pager.findViewById(130051)));
        // That link gives no watch link, so tapping its image starts no screen at all.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void textSizeStopsAtItsLimits() throws Exception {
        Activity details = openArticle(openSite("Tin Sáng"), 0);
        ViewPager pager = (ViewPager) details.findViewById(R.id.newsDetailsPager);
        String text = "Chính quyền địa phương đã sơ tán hơn 300 hộ dân ở vùng trũng đến nơi an toàn.";
        assertNotNull(shown(pager, text));
        click(details.findViewById(R.id.setting));
        // Holds the sizes at the floor, one press past the floor, the ceiling, and one press past
        // the ceiling.
        float[] sizes = new float[4];
        // Eight presses are one more than the range's seven steps, so the floor is reached from
        // any starting size.
        for (int i = 0; i < 8; i++) click(details.findViewById(R.id.decreaseText));
        sizes[0] = ((TextView) byText(pager, text)).getTextSize();
        // One more press at the floor must leave the size as it is.
        click(details.findViewById(R.id.decreaseText));
        sizes[1] = ((TextView) byText(pager, text)).getTextSize();
        // Eight presses up cover the whole range from the floor, so they reach the ceiling.
        for (int i = 0; i < 8; i++) click(details.findViewById(R.id.increaseText));
        sizes[2] = ((TextView) byText(pager, text)).getTextSize();
        click(details.findViewById(R.id.increaseText));
        sizes[3] = ((TextView) byText(pager, text)).getTextSize();
        // The 0.01 tolerance covers the float sizes the text views report.
        assertEquals(sizes[0], sizes[1], 0.01f);
        assertEquals(sizes[2], sizes[3], 0.01f);
        // The message shows both sizes if the floor is not below the ceiling.
        assertTrue(sizes[0] + " < " + sizes[2], sizes[0] < sizes[2]);
        // from -6 to 8 in steps of 2 is 7 steps: back down by 7 reaches the same floor
        for (int i = 0; i < 7; i++) click(details.findViewById(R.id.decreaseText));
        assertEquals(sizes[0], ((TextView) byText(pager, text)).getTextSize(), 0.01f);
    }

    @Test
    public void savingWithoutACardSaysSoAndWritesNothing() throws Exception {
        // Storage is set to removed before the article opens, so the save below finds no card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Activity details = openArticle(openSite("Tin Sáng"), 0);
        // 110001 is the first article of "Tin Sáng".
        View page = ((ViewPager) details.findViewById(R.id.newsDetailsPager)).findViewById(110001);
        // a story of one source has no source strip
        assertTrue(page.findViewById(R.id.newsSourceScroll).getVisibility() != View.VISIBLE);
        // Tapping the body image opens the full-screen image slides, where saving is offered.
        click(image(page.findViewById(R.id.newsDetailsContent)));
        Activity slides = next(details);
        click(slides.findViewById(R.id.doFavorite));
        AppHost.idle(500);
        // The app reports the missing card with a toast instead of writing anything.
        assertEquals(slides.getString(R.string.image_save_sdcard_notmounted), ShadowToast.getTextOfLatestToast());
        // Either no folder or an empty folder means nothing was saved.
        assertTrue(!new File(Environment.getExternalStorageDirectory(), "Pictures/telvelia").exists()
                || new File(Environment.getExternalStorageDirectory(), "Pictures/telvelia").list().length == 0);
    }
}
