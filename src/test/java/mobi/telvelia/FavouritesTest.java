/*
 * Drives one long scenario under Robolectric in which the star on an article's details screen
 * saves it and shows a toast, is cleared and set again, and a classified is starred too. Each
 * screen is then put through its lifecycle by leave, and the in-memory favourites in SiteData and
 * the controller are wiped, so that what a fresh launch shows can only come from what was written
 * to disk. The relaunch reaches the favourites screen through the download tab, opens a row,
 * removes the classified by swiping it, and checks the empty tab. The wipe must come after both
 * leave calls, or state still held by the closing screens could be missed.
 */
package mobi.telvelia;

import android.app.Activity;
import android.app.Instrumentation;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import mobi.telvelia.ui.view.SiteNewsDetails;
import unnamed.SiteData;
import unnamed.TelveLiaController;

import static mobi.telvelia.AppHost.click;
import static mobi.telvelia.ReadingTest.fling;
import static mobi.telvelia.ReadingTest.next;
import static mobi.telvelia.ReadingTest.openArticle;
import static mobi.telvelia.ReadingTest.openSite;
import static mobi.telvelia.ReadingTest.rowTexts;
import static mobi.telvelia.ReadingTest.swipe;
import static mobi.telvelia.AppHost.texts;
import static mobi.telvelia.AppHost.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J13 and J14: the star saves and unsaves an article and a classified; after the process ends and
 * starts again the favourites screen shows both tabs from the saved files; a row opens its article;
 * a swipe left removes one; an empty tab says so. (A class of its own: the saved state is the
 * process's.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ToastWithView.class)
public class FavouritesTest {

    /**
     * The star is clicked three times so the article ends saved: the first click selects it and
     * toasts, the second proves unsaving clears it, the third saves it again.
     */
    @Test
    public void starSavesAndFavouritesShowBothTabsAfterARestart() throws Exception {
        Activity channel = openSite("Tin Sáng");
        Activity details = openArticle(channel, 0);
        View star = details.findViewById(R.id.doFavorite);
        click(star);
        assertTrue(star.isSelected());
        assertEquals(details.getString(R.string.news_favorite_success), ShadowToast.getTextOfLatestToast());
        click(star);
        assertTrue(!star.isSelected());
        click(star);
        leave(details);
        leave(channel);

        channel = openSite("Rao vặt");
        details = openArticle(channel, 0);
        // The classified's title is read from the first pager page so it can be matched later
        // against the row in the saved classifieds tab.
        String classified = ((android.widget.TextView) ((android.support.v4.view.ViewPager) details
                .findViewById(R.id.newsDetailsPager)).getChildAt(0).findViewById(R.id.newsDetailsTitle)).getText().toString();
        click(details.findViewById(R.id.doFavorite));
        assertTrue(details.findViewById(R.id.doFavorite).isSelected());
        leave(details);
        leave(channel);

        // the process ends; a new one knows only the files
        TelveLiaController.shutdown();
        // Dropping the id lists and replacing both sets with empty ones leaves nothing in memory,
        // so both favourites tabs after the relaunch must be built from the saved files.
        SiteData.favoriteNewsIds = null;
        SiteData.favoriteRaovatIds = null;
        SiteData.newsFavoriteSet = new SparseBooleanArray();
        SiteData.raovatFavoriteSet = new SparseBooleanArray();

        Activity main = AppHost.launch();
        main.findViewById(R.id.telveliaTabDownload).performClick();
        // The short idle lets the tab switch settle before the favourites image inside it is
        // looked up and clicked.
        AppHost.idle(300);
        click(main.findViewById(R.id.downloadFavoriteImg));
        Activity favourites = next(main);
        assertEquals("FavouriteChannel", favourites.getClass().getSimpleName());
        assertEquals("[Tin tức đã lưu, Rao vặt đã lưu]", texts(favourites.findViewById(R.id.channelCategories)).toString());
        final ListView list = (ListView) favourites.findViewById(R.id.newsList);
        assertEquals("Mưa lớn kéo dài ở miền Trung, nhiều tuyến đường bị ngập", rowTexts(list).get(0));
        // Only one news row: the article that was unsaved and saved again is counted once.
        assertEquals(1, list.getCount());

        // The click needs a row view, so one is built from the adapter for position 0 before the
        // list reports the item click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Activity opened = AppHost.follow(favourites);
        assertEquals(SiteNewsDetails.class, opened.getClass());
        // The star already selected on the opened article shows that its saved state was read back
        // after the restart.
        assertTrue(opened.findViewById(R.id.doFavorite).isSelected());

        click(AppHost.byText(favourites.findViewById(R.id.channelCategories), "Rao vặt đã lưu"));
        assertEquals(classified, rowTexts(list).get(0));

        // a swipe left on the row, and another while it fades: it fades and goes, and only it
        until(() -> list.getChildCount() > 0);
        // The wait ensures a laid-out row exists, since getChildAt(0) on an empty list gives null.
        View row = list.getChildAt(0);
        // Both gestures go leftwards by 250 at the row's vertical centre; the second lands while
        // the row is fading, and the count reaching exactly 0 from 1 shows only that row went.
        fling(list, -250, row.getTop() + row.getHeight() / 2f);
        swipe(list, -250, row.getTop() + row.getHeight() / 2f);
        until(() -> list.getCount() == 0);
        assertEquals(0, list.getCount());

        // the empty tab says so
        click(AppHost.byText(favourites.findViewById(R.id.channelCategories), "Tin tức đã lưu"));
        click(AppHost.byText(favourites.findViewById(R.id.channelCategories), "Rao vặt đã lưu"));
        assertEquals(favourites.getString(R.string.news_favorite_guide_raovat), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getVisibility());
    }

    /** Back on the screen, and the system takes it down. */
    static void leave(Activity screen) {
        // onBackPressed only asks the screen to finish, so pause, stop and destroy are called here
        // directly and in that order, and the idle lets work they post run before the next screen
        // opens.
        screen.onBackPressed();
        Instrumentation system = new Instrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        AppHost.idle(200);
    }
}
