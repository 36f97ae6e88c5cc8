/*
 * Drives SearchSuggestions through sequences of calls on one instance, since a suggester builds on
 * its last result while the query grows and starts over when it shrinks. Keywords come as pairs of
 * shown and unaccented text, either half may match, and word starts are placed before mid-word
 * matches. The history tests work on the static SiteData.topNewsList and then reload it from
 * storage, which shows that each add and remove is written out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules beneath the search screens: the keyword suggestions and the guide list
 * (SearchSuggestions), accent stripping (TextNormalizer) and the search history (SiteData).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Before
    public void setUp() {
        TelveLiaController.appContext = RuntimeEnvironment.getApplication();
        // Each test starts with no history in memory; the history tests fill it through
        // parseKeywords or directly.
        SiteData.topNewsList = null;
    }

    // ------------------------------------------------------------------ keyword suggestions

    static String link(String keyword) {
        // Expected suggestion for a news keyword: the shown half as both link target and text,
        // followed by the comma and space that join suggestions.
        return "<a href=\"mobi.telvelia.searchnews:#news=" + keyword + "\">" + keyword + "</a>, ";
    }

    @Test
    public void wordStartsComeBeforeMidWordMatchesUpToTheLimit() {
        List<String> keywords = Arrays.asList("xab | xab", "ab c | ab c", "c ab | c ab", "d | d");
        // With ab, the keywords ab c and c ab have a word starting with it and come first in list
        // order; xab matches only mid-word and takes the third place; d never matches.
        assertEquals(link("ab c") + link("c ab") + link("xab"), new SearchSuggestions(null).suggestPrefixes(keywords, "ab", 3));
        // At a limit of two the word starts fill every place and the mid-word match is left out.
        assertEquals(link("ab c") + link("c ab"), new SearchSuggestions(null).suggestPrefixes(keywords, "ab", 2));
        // the unaccented half matches too
        assertEquals(link("giá vàng"), new SearchSuggestions(null).suggestPrefixes(Arrays.asList("giá vàng | gia vang"), "gia", 3));
        assertEquals("", new SearchSuggestions(null).suggestPrefixes(keywords, "zz", 3));
        // No match and a null list both give an empty string, not null.
        assertEquals("", new SearchSuggestions(null).suggestPrefixes(null, "ab", 3));
        // classifieds keywords link to the classifieds search
        assertEquals("<a href=\"mobi.telvelia.searchraovat:#raovat=nhà đất\">nhà đất</a>, ",
                new SearchSuggestions(null).suggestQueries(Arrays.asList("nhà đất | nha dat"), "nhà", 3));
    }

    @Test
    public void typingOnGivesWhatAFreshSearchGives() {
        // more word starts than the limit hide a mid-word match that the longer query still has
        List<String> keywords = Arrays.asList("ngân hàng | ngan hang", "an ninh | an ninh", "an toàn | an toan", "an cư | an cu");
        SearchSuggestions typing = new SearchSuggestions(null);
        typing.suggestPrefixes(keywords, "a", 3);
        typing.suggestPrefixes(keywords, "an", 3);
        // With a and an, the three keywords starting with an fill the limit, so ngân hàng, a
        // mid-word match, is never shown; ang must still find it, so narrowing cannot look only at
        // what was last shown.
        assertEquals(link("ngân hàng"), typing.suggestPrefixes(keywords, "ang", 3));
        SearchSuggestions raovat = new SearchSuggestions(null);
        raovat.suggestQueries(keywords, "a", 3);
        raovat.suggestQueries(keywords, "an", 3);
        // Strips the tags and separators so only the keyword text is compared.
        assertEquals("ngân hàng", raovat.suggestQueries(keywords, "ang", 3).replaceAll("<[^>]*>", "").replace(", ", ""));

        // the last keyword, matched when the list ran out, is not offered twice
        List<String> news = Arrays.asList("bão số 3 | bao so 3", "du lịch biển | du lich bien");
        typing = new SearchSuggestions(null);
        assertEquals(link("bão số 3") + link("du lịch biển"), typing.suggestPrefixes(news, "b", 3));
        assertEquals(link("du lịch biển"), typing.suggestPrefixes(news, "bi", 3));
        raovat = new SearchSuggestions(null);
        raovat.suggestQueries(news, "b", 3);
        // Splitting on the closing tag leaves one more piece than there are links, so exactly one
        // link remains.
        assertEquals(1, raovat.suggestQueries(news, "bi", 3).split("</a>").length - 1);

        // a shorter query starts over
        assertEquals(link("bão số 3") + link("du lịch biển"), typing.suggestPrefixes(news, "b", 3));
    }

    static SearchItem item(int id, String name, String keyword) {
        SearchItem item = new SearchItem();
        item.setId(id);
        item.setName(name);
        item.setKeyword(keyword);
        return item;
    }

    static List<String> names(List<SearchItem> items) {
        List<String> names = new ArrayList<String>();
        for (SearchItem item : items) names.add(item.getName());
        return names;
    }

    @Test
    public void theGuideListTakesTheHistoryThenTheCategories() {
        List<SearchItem> history = Arrays.asList(item(0, "h1", "giá"), item(9, "h2", "nhà giá rẻ"),
                item(0, "h3", "xgiá"), item(0, "h4", "giá vàng"));
        List<SearchItem> categories = Arrays.asList(item(11, "c1", "Thời sự | thoi su"),
                item(11, "c2", "Kinh doanh | kinh doanh"), item(13, "c3", "Thể thao | the thao"));
        SearchSuggestions s = new SearchSuggestions(null);
        // no query: the first of each list, unfiltered
        assertEquals("[h1, h2, h3, c1, c2]", names(s.selectNews("", history, 3, categories, 2)).toString());
        // A null query acts like an empty one; a list shorter than its limit is returned whole,
        // and an empty category list adds nothing.
        assertEquals("[h1, h2]", names(s.selectNews(null, history.subList(0, 2), 3, new ArrayList<SearchItem>(), 88)).toString());
        // a query: word starts first, mid-word matches fill what the limit leaves
        assertEquals("[h1, h2, h4]", names(s.selectNews("giá", history, 3, categories, 2)).toString());
        // With four places, h3 follows the word starts.
        assertEquals("[h1, h2, h4, h3]", names(s.selectNews("giá", history, 4, categories, 2)).toString());
        // th begins a word in c1 and c3, matched regardless of case, but appears nowhere in c2 or
        // the history.
        assertEquals("[c1, c3]", names(s.selectNews("th", history, 3, categories, 2)).toString());
        assertEquals("[]", names(s.selectNews("zz", history, 3, categories, 11)).toString());
    }

    // ------------------------------------------------------------------ accents

    @Test
    public void accentsAreStrippedAndHtmlEntitiesReplaced() {
        // The first flag lowers the case; Đ becomes D like any other accented letter.
        assertEquals("da nang", TextNormalizer.stripAccents("Đà Nẵng", true, false));
        assertEquals("Da Nang", TextNormalizer.stripAccents("Đà Nẵng", false, false));
        assertEquals("ung dung dep uoc o y", TextNormalizer.stripAccents("Ứng Dụng ĐẸP Ước Ở Ỹ", true, false));
        // The third flag also removes punctuation, here the colon, the dot and the exclamation
        // mark.
        assertEquals("Gia vang 5000d", TextNormalizer.stripAccents("Giá vàng: 5.000đ!", false, true));
        // Without it the colon and dot stay, but the euro sign is still dropped.
        assertEquals("gia: 5.000d", TextNormalizer.stripAccents("GIÁ: 5.000Đ€", true, false));
        // Named entities other than &amp; are decoded, &nbsp; to a plain space; &amp; stays as it
        // is.
        assertEquals("<b>x y &amp;", TextNormalizer.unescapeHtml("&lt;b&gt;x&nbsp;y &amp;"));
        assertNull(TextNormalizer.unescapeHtml(null));
    }

    // ------------------------------------------------------------------ history

    static List<String> history() {
        List<String> rows = new ArrayList<String>();
        // One row per item as id:keyword@domain, so a single comparison checks id, text, domain
        // and order.
        for (SearchItem item : SiteData.topNewsList) rows.add(item.getId() + ":" + item.getKeyword() + "@" + item.getDomain());
        return rows;
    }

    @Test
    public void aQueryJoinsTheHistoryOnceAndOutlivesTheApp() {
        // the history file is read with the keyword database
        SiteData.parseKeywords("<newskeywords>giá vàng\n</newskeywords>");
        // Traced: giá vàng under 0 is added, then nhà đất under 9 goes in front. Giá Vàng under 0
        // equals an entry regardless of case and is neither added nor moved. giá vàng under 9 is a
        // new entry in front, and empty and null are ignored. Id 0 maps to news.example and 9 to
        // market.example.
        SiteData.addKeyword(0, "giá vàng");
        SiteData.addKeyword(9, "nhà đất");
        SiteData.addKeyword(0, "Giá Vàng");
        SiteData.addKeyword(9, "giá vàng");
        SiteData.addKeyword(0, "");
        SiteData.addKeyword(0, null);
        List<String> expected = Arrays.asList("9:giá vàng@market.example", "9:nhà đất@market.example", "0:giá vàng@news.example");
        assertEquals(expected, history());

        // Dropping the in-memory list and reloading it gives the same rows.
        SiteData.topNewsList = null;
        SiteData.loadKeywords(RuntimeEnvironment.getApplication());
        assertEquals(expected, history());
    }

    @Test
    public void removingAQueryDropsThatOneOfItsKind() {
        SiteData.parseKeywords("<newskeywords>giá vàng\n</newskeywords>");
        SiteData.topNewsList = new ArrayList<SearchItem>();
        SiteData.addKeyword(9, "xe máy");
        SiteData.addKeyword(0, "xe máy");
        SiteData.addKeyword(0, "mưa");
        // an empty query item before the match goes too
        SiteData.topNewsList.add(0, item(0, "", ""));
        // The list before is the empty item, 0 mưa, 0 xe máy, 9 xe máy; the upper-case query
        // removes the id-0 xe máy and the empty item and leaves the id-9 entry.
        SiteData.removeKeyword(0, "XE MÁY");
        assertEquals(Arrays.asList("0:mưa@news.example", "9:xe máy@market.example"), history());
        // A second removal finds no id-0 xe máy, and the reloaded list matches the one in memory.
        SiteData.removeKeyword(0, "xe máy");
        SiteData.topNewsList = null;
        SiteData.loadKeywords(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("0:mưa@news.example", "9:xe máy@market.example"), history());
    }
}
