/*
 * Robolectric tests of SiteData's front-page list and icon slots, and of the ServerSession calls
 * that load and save them in the BnStore preferences. setUp parses a two-site list (ids 1 and 13),
 * empties frontPageItems and clears provinceName, because all of this is static and shared between
 * tests. page builds a SearchItem from a site id, category id and name. pages renders the list as
 * "id:category:name" strings so whole lists can be compared in one assertion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules under the front page: which pages count as the same, the default pages, pairing the
 * server's answer with the pages, reordering, and what the BnStore settings give back.
 */
@RunWith(RobolectricTestRunner.class)
public class FrontpageRulesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        TelveLiaController.appContext = context;
        SiteData.parseSiteList("<pl><p><pi>1</pi><pn>Tin nóng</pn><pw>tinnong.example</pw><pk>tinnong</pk><ti>0</ti><pver>1</pver></p>"
                + "<p><pi>13</pi><pn>Thể Thao Nhanh</pn><pw>ttn.example</pw><pk>ttn</pk><ti>1</ti><pver>1</pver></p></pl>");
        SiteData.frontPageItems = new ArrayList<SearchItem>();
        ServerSession.provinceName = null;
    }

    @Test
    public void sitePagesMatchOnSiteAndCategoryKeywordPagesOnTheirText() {
        SiteData.frontPageItems.add(page(1, 0, "Tin nóng"));
        SiteData.frontPageItems.add(page(0, 0, "Hà Nội"));

        // Site pages match on site and category whatever their name. Keyword pages (site 0) match
        // on their text regardless of case, and a page of another site with the same text does not
        // match.
        assertTrue(SiteData.containsFrontPageItem(page(1, 0, "another name")));
        assertFalse(SiteData.containsFrontPageItem(page(1, 103, "Tin nóng")));
        assertTrue(SiteData.containsFrontPageItem(page(0, 0, "hà nội")));
        assertFalse(SiteData.containsFrontPageItem(page(0, 0, "Đà Nẵng")));
        assertFalse(SiteData.containsFrontPageItem(page(9, 0, "Hà Nội")));

        // a page already there is not put anywhere; an index past the end appends
        assertFalse(SiteData.setFrontPageItem(page(0, 0, "HÀ NỘI"), 0));
        assertEquals("Tin nóng", SiteData.frontPageItems.get(0).getName());
        // Index 4 is past the two pages, so the page is appended at index 2.
        assertTrue(SiteData.setFrontPageItem(page(13, 5, "Thể Thao Nhanh - Bóng đá"), 4));
        assertEquals(3, SiteData.frontPageItems.size());
        assertEquals(13, SiteData.frontPageItems.get(2).getId());
        assertTrue(SiteData.setFrontPageItem(page(0, 0, "Đà Nẵng"), 1));
        assertEquals("Đà Nẵng", SiteData.frontPageItems.get(1).getName());
    }

    @Test
    public void defaultPagesTakeTheProvinceOrVietNam() {
        SiteData.initDefaultFrontPage();
        // With no province, the keyword page in third place is "Việt Nam".
        assertEquals(Arrays.asList("1:0:Tin nóng", "2:0:Hướng dẫn", "0:0:Việt Nam", "1:103:Đọc nhiều"), pages());

        SiteData.frontPageItems.clear();
        ServerSession.provinceName = "Hà Nội";
        SiteData.initDefaultFrontPage();
        // With a province set, its name takes the third place instead.
        assertEquals("0:0:Hà Nội", pages().get(2));
    }

    @Test
    public void theAnswerIsPairedWithThePagesOnlyWhenItHasOneItemPerPage() {
        SiteData.initDefaultFrontPage();
        ArrayList<NewsItem> answer = new ArrayList<NewsItem>();
        for (int i = 0; i < 3; i++) answer.add(news(1000 + i));
        // Three items for four pages pair nothing; with the fourth item, item i goes to page i.
        SiteData.updateTopNewsItems(answer);
        for (SearchItem page : SiteData.frontPageItems) assertNull(page.getNewsItem());

        answer.add(news(1003));
        SiteData.updateTopNewsItems(answer);
        for (int i = 0; i < 4; i++) assertEquals(1000 + i, SiteData.frontPageItems.get(i).getNewsItem().newsId);
    }

    @Test
    public void reorderingAndIconSlotsStayInsideTheLists() {
        SiteData.initDefaultFrontPage();
        // Both of these swaps have an index outside 0..3, so both are ignored and the list is
        // unchanged.
        SiteData.swapFrontPageItems(1, 4);
        SiteData.swapFrontPageItems(-1, 0);
        assertEquals("2:0:Hướng dẫn", pages().get(1));
        SiteData.swapFrontPageItems(3, 1);
        assertEquals(Arrays.asList("1:0:Tin nóng", "1:103:Đọc nhiều", "0:0:Việt Nam", "2:0:Hướng dẫn"), pages());
        // With four pages, index 4 is out of range, so nothing is removed and false comes back.
        assertFalse(SiteData.removeFrontPageItem(4));
        assertTrue(SiteData.removeFrontPageItem(0));
        assertEquals("1:103:Đọc nhiều", pages().get(0));

        ServerSession.loadUserInfo(context);
        // Only slots 0..4 exist, so slot 5 is ignored and slot 4 takes site 11.
        SiteData.setFrontPageSlot(5, 11);
        SiteData.setFrontPageSlot(4, 11);
        assertEquals(5, SiteData.frontPageSlots.size());
        assertEquals(11, SiteData.frontPageSlots.get(4).id);
    }

    @Test
    public void nothingSavedGivesNoPagesAndTheDefaultIcons() {
        ServerSession.loadUserInfo(context);
        assertEquals(0, SiteData.frontPageItems.size());
        // With no saved pages the list stays empty, while the slots fall back to the five default
        // ids.
        assertEquals(Arrays.asList(1, 13, 35, 36, 38), slots());
    }

    @Test
    public void loadingDropsEmptyPagesAndReadsOnlyTheSavedCount() {
        // frontpageSize 4 means indexes 0 to 3 are read.
        SharedPreferences.Editor editor = context.getSharedPreferences("BnStore", 0).edit().putInt("frontpageSize", 4);
        editor.putInt("fpid_0", 13).putInt("fpcid_0", 5).putString("fpkw_0", "Thể Thao Nhanh - Bóng đá");
        // a keyword page needs more than one letter; index 3 was never written
        editor.putInt("fpid_1", 0).putString("fpkw_1", "x");
        // This page is kept although site 9 is not in the parsed site list.
        editor.putInt("fpid_2", 9).putString("fpkw_2", "Bán nhà");
        // An icon id of 0 falls back to the default in that slot, so only slot 0 changes to 11.
        editor.putInt("fp_icon_id_0", 11).putInt("fp_icon_id_1", 0);
        editor.commit();
        ServerSession.loadUserInfo(context);
        assertEquals(Arrays.asList("13:5:Thể Thao Nhanh - Bóng đá", "9:0:Bán nhà"), pages());
        assertEquals(Arrays.asList(11, 13, 35, 36, 38), slots());

        // five saved, then two removed and saved again: the keys left of the longer list are not read
        SiteData.frontPageItems = new ArrayList<SearchItem>();
        SiteData.initDefaultFrontPage();
        // Index 4 appends a fifth page, so five pages are saved.
        SiteData.setFrontPageItem(page(0, 0, "giá vàng"), 4);
        ServerSession.saveUserInfo(context);
        SiteData.removeFrontPageItem(4);
        SiteData.removeFrontPageItem(1);
        // This save writes a size of 3, so the fourth and fifth keys from the longer save stay in
        // the store but are not read.
        ServerSession.saveUserInfo(context);
        // Loading is expected to create the list itself, since it is null here.
        SiteData.frontPageItems = null;
        ServerSession.loadUserInfo(context);
        assertEquals(Arrays.asList("1:0:Tin nóng", "0:0:Việt Nam", "1:103:Đọc nhiều"), pages());
    }

    private static SearchItem page(int siteId, int categoryId, String name) {
        SearchItem page = new SearchItem();
        page.setId(siteId);
        page.setCategoryId(categoryId);
        page.setName(name);
        return page;
    }

    private static NewsItem news(int newsId) {
        NewsItem item = new NewsItem();
        item.newsId = newsId;
        return item;
    }

    private static List<String> pages() {
        List<String> pages = new ArrayList<String>();
        for (SearchItem page : SiteData.frontPageItems) {
            pages.add(page.getId() + ":" + page.getCategoryId() + ":" + page.getName());
        }
        return pages;
    }

    private static List<Integer> slots() {
        List<Integer> slots = new ArrayList<Integer>();
        for (SiteInfo slot : SiteData.frontPageSlots) slots.add(slot.id);
        return slots;
    }
}
