/*
 * Robolectric tests that feed SiteData hand-written XML and pipe-separated strings, then check the
 * static lists, lookups and box arrays it fills; a last test checks that FileStorage overwrites a
 * saved int array. SiteData keeps its results in static fields that outlive a single test in the
 * same JVM, so setUp clears the two box arrays and calls resetState before every test. Each parse
 * test therefore starts from that cleared state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteDataTest {

    /**
     * Four sites: ids 1, 11 and 12 are kept and 5 is dropped. Only site 11 has a ps element, so
     * site 12 shows what shortName becomes without one.
     */
    private static final String SITES = "<pl>"
            + "<p><pi>1</pi><pn>Tin nóng</pn><pw>news.example</pw><pk>hot</pk><ti>0</ti><pver>1</pver></p>"
            + "<p><pi>5</pi><pn>Dropped</pn><pw>dropped.example</pw><pk>dropped</pk><ti>1</ti><pver>1</pver></p>"
            + "<p><pi>11</pi><pn>A site with a long name</pn><ps>Long</ps><pw>long.example</pw><pk>longsite</pk><ti>1</ti><pver>3</pver></p>"
            + "<p><pi>12</pi><pn>Short</pn><pw>short.example</pw><pk>short</pk><ti>1</ti><pver>2</pver></p>"
            + "</pl>";

    @Before
    public void setUp() {
        // The static context gets Robolectric's application, which the FileStorage test hands on
        // as its Context.
        TelveLiaController.appContext = RuntimeEnvironment.getApplication();
        // With both box arrays null, parseSiteList fills them as on a first run, which the box
        // asserts at the end of the first test rely on.
        SiteData.topNewsSiteIds = null;
        SiteData.downloadBoxSites = null;
        SiteData.resetState();
    }

    @Test
    public void parseSiteListKeepsKnownIdsOnly() {
        SiteData.parseSiteList(SITES);

        // Three of the four sites survive the id filter.
        assertEquals(3, SiteData.siteList.size());
        // id 5 is outside 1, 9 and 11..90
        assertNull(SiteData.findSiteById(5));
        // A dropped id gives -1 from getSitePosition, as well as null from findSiteById.
        assertEquals(-1, SiteData.getSitePosition(5));

        SiteInfo longSite = SiteData.findSiteById(11);
        assertEquals("A site with a long name", longSite.name);
        assertEquals("Long", longSite.shortName);
        assertEquals(3, longSite.version);
        // Site 12 has no ps element, and its shortName equals its pn text "Short".
        assertEquals("Short", SiteData.findSiteById(12).shortName);
        // getSiteName gives the pk text and getSiteNameById gives the pn text, non-ASCII letters
        // included.
        assertEquals("longsite", SiteData.getSiteName(11));
        assertEquals("Tin nóng", SiteData.getSiteNameById(1));
        // categoryList holds three entries here, as many as the kept sites.
        assertEquals(3, SiteData.categoryList.size());

        // first run: sites 11..90 fill the top news box, every kept site the download box
        assertEquals(11, SiteData.topNewsSiteIds[0]);
        // Site 1 is below 11, so the top news box holds only 11 and 12, and the slot after them
        // reads 0.
        assertEquals(12, SiteData.topNewsSiteIds[1]);
        assertEquals(0, SiteData.topNewsSiteIds[2]);
        // The download box takes every kept site in parse order: 1, 11, 12.
        assertEquals(1, SiteData.downloadBoxSites[0]);
        assertEquals(11, SiteData.downloadBoxSites[1]);
        assertEquals(12, SiteData.downloadBoxSites[2]);
    }

    @Test
    public void versionsAndTopNewsOfUnknownSitesChangeNoOtherSite() {
        SiteData.parseSiteList(SITES);
        // Pairs are id:version with a trailing separator. Id 5 was dropped, so only 12:4 applies,
        // and the top news for id 5 likewise has no site to go to.
        SiteData.parseSiteVersions("5:7|12:4|");
        SiteData.parseSiteTopNews("<tn><n><pi>5</pi><ni>77</ni><nd>1</nd><nt>Other</nt></n>"
                + "<n><pi>12</pi><ni>78</ni><nd>2</nd><nt>Own</nt></n></tn>");

        // The site at position 0 is id 1; it keeps version 1 and no top news id, so the entries
        // for unknown id 5 went nowhere.
        SiteInfo first = SiteData.getSiteAt(0);
        assertEquals(1, first.version);
        assertNull(first.topNewsId);
        // Site 12 takes both its own version 4 and its own top news title.
        assertEquals(4, SiteData.findSiteById(12).version);
        assertEquals("Own", SiteData.findSiteById(12).topNewsTitle);
    }

    /**
     * Builds one news item with the given id, site and title. ci, img, nd and nis are the same for
     * every item, and the summary is made from the title.
     */
    private static String item(int newsId, int siteId, String title) {
        return "<n><ni>" + newsId + "</ni><pi>" + siteId + "</pi><ci>2</ci><img>1</img><nd>1700000000</nd>"
                + "<nt>" + title + "</nt><ns>Summary of " + title + "</ns><nis>320x240</nis></n>";
    }

    @Test
    public void parseItemListReplacesThenAppends() {
        // itemCount is set to 0 so this page starts a new list rather than adding to whatever an
        // earlier test left.
        SiteData.itemCount = 0;
        SiteData.parseItemList("<nl><pi>11</pi>" + item(1001, 11, "First") + item(1002, 11, "Second") + "<vt>2</vt></nl>", true);

        // Two items are parsed, and itemPosition stays 0 for the first page.
        assertEquals(2, SiteData.itemCount);
        assertEquals(0, SiteData.itemPosition);
        assertEquals(1001, SiteData.newsItemList.get(0).newsId);
        assertEquals("First", SiteData.newsItemList.get(0).getTitle());
        assertEquals(11, SiteData.newsItemList.get(1).siteId);
        assertEquals("Second", SiteData.newsItemList.get(1).getTitle());

        // a further page is appended
        SiteData.parseItemList("<nl><pi>11</pi>" + item(1003, 11, "Third") + "<vt>2</vt></nl>", true);
        // The second call appends: the count goes 2 → 3, itemPosition goes 0 → 1, and the new item
        // sits at index 2.
        assertEquals(3, SiteData.itemCount);
        assertEquals(1, SiteData.itemPosition);
        assertEquals(1003, SiteData.newsItemList.get(2).newsId);

        // an empty list starts over
        SiteData.itemCount = 0;
        // With itemCount back at 0 and no n elements, the list is cleared rather than left holding
        // the three earlier items.
        SiteData.parseItemList("<nl><pi>11</pi><vt>2</vt></nl>", true);
        assertEquals(0, SiteData.itemCount);
        assertEquals(0, SiteData.newsItemList.size());
    }

    @Test
    public void anEmptyIntArrayReplacesTheSavedOne() {
        // Saving an empty array under the same name must replace {11, 12}, so loading gives length
        // 0, not the two older ids.
        FileStorage.saveIntArray(TelveLiaController.appContext, "topnews", new int[] {11, 12});
        FileStorage.saveIntArray(TelveLiaController.appContext, "topnews", new int[0]);
        assertEquals(0, FileStorage.loadIntArray(TelveLiaController.appContext, "topnews").length);
    }
}
