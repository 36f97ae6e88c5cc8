/*
 * Checks that NewsItem.parseList turns the XML list form into items with every field read or
 * defaulted, that skipping seen items depends on SiteData.newsSeenSet, and that a favourite saved
 * through DataService comes back identical. It also covers CategoryEncoder's encode and parse,
 * XmlParser's defaults and TextMeasure's line fitting. All of this reads static state, so setUp
 * first gives every test the app context and a fresh seen set.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextPaint;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsItemTest {

    /**
     * The first item fills every tag, with an escaped ampersand, unmatched braces in the body, a
     * video link, a source list and an image size; the second has only the basic tags, so its
     * missing fields show their defaults.
     */
    private static final String LIST = "<nl><pi>11</pi>"
            + "<n><ni>1001</ni><pi>11</pi><ci>5</ci><img>2</img><nd>1700000000</nd><nt>Giá &amp; thị trường</nt>"
            + "<ns>Tóm tắt</ns><na>Tác giả</na><nc>Đoạn 1 {1} Đoạn 2}dòng {2}</nc><nu>http://news.example/a/1001</nu>"
            + "<nv>https://www.youtube.com/embed/abc</nv><nsl>1001.11,2002.12</nsl><nis>320x240</nis></n>"
            + "<n><ni>1002</ni><pi>12</pi><ci>0</ci><img>0</img><nd>1700000100</nd><nt>Tin 2</nt><ns>Ngắn</ns></n>"
            + "<vt>2</vt></nl>";

    @Before
    public void setUp() {
        TelveLiaController.appContext = RuntimeEnvironment.getApplication();
        // A new set per test: skipSeenDropsItemsAlreadyListed needs it empty, or its first parse
        // would already drop both ids.
        SiteData.newsSeenSet = new SparseBooleanArray();
    }

    @Test
    public void parseListReadsEveryField() {
        // The first flag is false, so no item is dropped for having been seen.
        ArrayList<NewsItem> items = NewsItem.parseList(LIST, false, false);

        assertEquals(2, items.size());
        NewsItem first = items.get(0);
        assertEquals(1001, first.newsId);
        assertEquals(11, first.siteId);
        assertEquals(5, first.categoryId);
        assertEquals(2, first.imageCount);
        assertEquals("Giá & thị trường", first.getTitle());
        assertEquals("Tóm tắt", first.getSubtitle());
        assertEquals("Tác giả", first.getAuthor());
        assertEquals("Đoạn 1 {1} Đoạn 2}dòng {2}", first.getContent());
        assertEquals("http://news.example/a/1001", first.getUrl());
        assertEquals("1001.11,2002.12", first.sourceList);
        // The imageSize value 320x240 splits at the x into width 320 and height 240.
        assertEquals(320, first.imageWidth());
        assertEquals(240, first.imageHeight());
        assertTrue(first.isVideo());
        assertTrue(first.hasContent());
        // A body in nc means no detail load is needed; the second item, without one, needs it.
        assertFalse(first.needsDetails());
        assertEquals(AppHelper.timeAgo(1700000000), first.getDate());

        // a list item without a body: details still to load, no sources, no video
        NewsItem second = items.get(1);
        assertEquals(1002, second.newsId);
        assertEquals(12, second.siteId);
        // Absent nsl and nis tags give empty strings, not null.
        assertEquals("", second.sourceList);
        assertEquals("", second.imageSize);
        assertFalse(second.isVideo());
        assertTrue(second.needsDetails());
        assertTrue(second.isContentMissing());
    }

    @Test
    public void skipSeenDropsItemsAlreadyListed() {
        // The first parse marks 1001 and 1002 in newsSeenSet, so the second parse of the same list
        // returns nothing.
        assertEquals(2, NewsItem.parseList(LIST, true, false).size());
        assertEquals(0, NewsItem.parseList(LIST, true, false).size());
    }

    @Test
    public void favouriteRoundTrip() throws Exception {
        ArrayList<NewsItem> items = NewsItem.parseList(LIST, false, false);
        FileStorage.createFilePath(TelveLiaController.appContext, "favorites");
        for (NewsItem item : items) {
            DataService.saveFavorite(item.newsId, NewsItem.serialize(item));
        }

        // the last id comes first
        String raw = DataService.buildFavoriteItemList(Arrays.asList(1002, 1001), 14);
        // Skipping seen items is on here, yet both items come back: the parse at the top of this
        // test had skipping off, so the fresh set from setUp holds neither id.
        ArrayList<NewsItem> back = NewsItem.parseList(raw, true, false);

        assertEquals(2, back.size());
        NewsItem first = back.get(0);
        // Serializing the rebuilt item gives the same text as serializing the original, so every
        // stored field survived the round trip.
        assertEquals(new String(NewsItem.serialize(items.get(0)), "UTF-8"),
                new String(NewsItem.serialize(first), "UTF-8"));
        assertEquals("Giá & thị trường", first.title);
        assertEquals("Đoạn 1 {1} Đoạn 2}dòng {2}", first.getBody());
        assertEquals(items.get(0).date, first.date);
        assertEquals(1002, back.get(1).newsId);
        assertEquals(null, back.get(1).getContent());
        assertEquals(null, back.get(1).link);
    }

    @Test
    public void categoriesEncodeAndParseBack() {
        // Parsed with true, the entity in the name is decoded and the numbered prefix is kept in
        // the title.
        ArrayList<CategoryEncoder> categories = CategoryEncoder.parseList(
                "<ch><pi>11</pi><cht>2</cht><c><ci>0</ci><cn>1. Trang chủ</cn></c>"
                        + "<c><ci>5</ci><cn>12. Thể thao &amp; đời sống</cn></c><vt>1</vt></ch>", true);
        assertEquals(2, categories.size());
        assertEquals("12. Thể thao & đời sống", categories.get(1).getTitle());

        // encode gives bytes, turned back into a string for a second parse with false; the title
        // keeps its prefix, which getCategoryName and toDisplayName drop.
        ArrayList<CategoryEncoder> back = CategoryEncoder.parseList(
                XmlUtils.bytesToString(CategoryEncoder.encode(categories)), false);

        assertEquals(2, back.size());
        assertEquals(0, back.get(0).getId());
        assertEquals("1. Trang chủ", back.get(0).title);
        assertEquals(5, back.get(1).id);
        assertEquals("Thể thao & đời sống", CategoryEncoder.getCategoryName(back.get(1)));
        assertEquals("Trang chủ", CategoryEncoder.toDisplayName(back.get(0)));
    }

    @Test
    public void fieldsWithoutAPlainOpenTagGiveTheirDefaults() throws Exception {
        // Both tags carry an attribute, so neither counts as a plain open tag and every lookup
        // misses.
        XmlParser parser = new XmlParser("<n><nt a=\"1\">Tin</nt><ci a=\"1\">5</ci></n>");
        assertNull(parser.getText("nt"));
        assertEquals("", parser.getTextOrDefault("nt", ""));
        // A missed number reads as -1 from getInt and as the given default from getIntOrDefault,
        // just as a missed text is null or the default.
        assertEquals(-1, parser.getInt("ci"));
        assertEquals(0, parser.getIntOrDefault("ci", 0));
    }

    @Test
    public void measuredTextStaysInsideItsLines() {
        // one unit of width a character
        TextPaint paint = new TextPaint() {
            @Override
            public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
                return Math.min(text.length(), (int) maxWidth);
            }
        };
        // room for two of the three lines, and for all of a short text
        assertArrayEquals(new int[] {10, 2}, TextMeasure.measureLines(paint, 10, "aaaa bbbb cccc", 5, 20));
        assertArrayEquals(new int[] {7, 1}, TextMeasure.measureLines(paint, 10, "aaaa bb", 10, 10));
    }
}
