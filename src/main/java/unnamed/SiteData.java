/*
 * Holds the app's shared state as static fields: the parsed site list and its id lookups,
 * front-page items, keyword and category search entries, favorites, and the download-box and
 * top-news site id arrays. parseSiteList builds siteList, then rebuilds siteNames and
 * siteIndexById, and the lookup, category and version methods rely on those three staying in step.
 * Each array or list is saved through FileStorage or DataService: site positions and versions as
 * count-prefixed int arrays, favorites and boxes as int lists or arrays, keywords as
 * newline-joined UTF-8 text. Call parseSiteList before any lookup or before loadCategories, and
 * call loadFavorites before setFavorite or saveFavorites. frontPageItems must be assigned before
 * the front-page methods run.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class SiteData {

    /**
     * Set by setFavorite for items of any site other than 9. saveFavorites clears it after
     * writing, so an unchanged list is not rewritten.
     */
    private static boolean newsFavoritesDirty;

    /**
     * Same role as newsFavoritesDirty, for items of site 9.
     */
    private static boolean raovatFavoritesDirty;
    /**
     * Keys are the ids of favorite news items, mirroring favoriteNewsIds, so isFavorite can test
     * membership by key instead of scanning the list.
     */
    public static SparseBooleanArray newsFavoriteSet = new SparseBooleanArray();

    /**
     * Set to -1 by the constructor and by resetState.
     */
    public static int selectedCategoryId;

    /**
     * Filled by parseSuggestionList. It is null while parsing and an empty list after a parse
     * error.
     */
    public static List<String> searchSuggestions;

    public static String siteTitle;
    public static String categoryTitle;
    public static String pendingQuery;
    public static NewsItem selectedNews;

    public static int sitePosition;
    public static int channelPosition;
    public static int channelCount;
    public static int selectedItemId;
    /**
     * Index that parseItemList sets: 0 for a fresh list, or the last index before an appended
     * page.
     */
    public static int itemPosition;
    public static int detailPosition;
    /**
     * Size of newsItemList after each parseItemList call. A value of 0 makes the next call replace
     * the list instead of appending to it.
     */
    public static int itemCount;
    public static int itemOffset;
    /**
     * Set to -1 by the constructor and by resetState.
     */
    public static int topNewsIndex;
    public static int imagePosition;
    public static int viewWidth;
    public static int viewHeight;
    public static int viewMode;
    // search type picked on a search screen (0 news, 9 raovat), passed to requestSearchResults
    public static int pickedSearchType;
    // type of the running search and the time its answer took, in ms
    public static int searchType;
    public static long searchTime;
    // second key of DataService.saveSiteData / readSiteData for the site's category list
    public static int channelListKey;

    /**
     * Ads from parseAdList whose type is not AdItem.RAOVAT. The list is recreated on each call.
     */
    public static List<AdItem> adList;
    /**
     * Ads from parseAdList whose type is AdItem.RAOVAT.
     */
    public static List<AdItem> raovatAdList;

    /**
     * Recreated empty whenever parseItemList starts a new item list.
     */
    public static SparseBooleanArray newsSeenSet;

    /**
     * Search entries. parseSiteList recreates it and adds one entry per site, and loadCategories
     * then appends the stored category lines.
     */
    public static ArrayList<SearchItem> categoryList;
    /**
     * Holds the user's keyword items, stored in the file "siteinfolist" by saveSiteInfoList and
     * read back by loadSiteInfoList. addKeyword puts new items at index 0.
     */
    public static ArrayList<SearchItem> topNewsList;

    /**
     * Each entry has the form "keyword | accent-stripped keyword", built by parseKeywords and read
     * back as is by loadKeywords.
     */
    public static ArrayList<String> newsKeywords;
    public static ArrayList<String> raovatKeywords;

    /**
     * Sites in display order: first the saved position order, then sites new to the stored
     * positions, in XML order.
     */
    public static ArrayList<SiteInfo> siteList;
    /**
     * Maps site id to englishName, not to the display name. loadCategories can also add names,
     * taken from category lines, for ids with no site.
     */
    public static SparseArray<String> siteNames;
    /**
     * Maps site id to its index in siteList. Any reorder of siteList must update it too, as
     * swapSitePositions does, or the lookups return the wrong site.
     */
    public static SparseIntArray siteIndexById;

    public static ArrayList<CategoryEncoder> channelList;
    public static ArrayList<NewsItem> newsItemList;
    public static ArrayList<NewsItem> newsItemCache;

    // front page
    public static List<SiteInfo> frontPageSlots;
    /**
     * Must be assigned before the front-page methods run, since each of them calls size() or
     * iterates on it.
     */
    public static List<SearchItem> frontPageItems;
    public static int defaultRows = 5;
    public static int defaultColumns = 4;
    /**
     * Site ids in download-box order. A value of 0 or less marks an empty slot. It is saved under
     * "downloadbox", and parseSiteList creates 15 slots with the first 8 filled when no usable
     * array is stored.
     */
    public static int[] downloadBoxSites;
    public static int downloadBoxCount;
    /**
     * Caps how many leading slots addSiteToMyBox and isInMyBox scan. At its default of 0 neither
     * loop runs, so isInMyBox returns false and addSiteToMyBox adds nothing.
     */
    public static int myBoxLimit;
    /**
     * Site ids saved under "topnews". When parseSiteList builds the default, there are 88 slots,
     * only ids 11 to 90 are used and the last slot always stays 0.
     */
    public static int[] topNewsSiteIds;
    /**
     * Ids in the order they were added, oldest first, which is why saveFavorites trims from index
     * 0.
     */
    public static List<Integer> favoriteNewsIds;
    public static List<Integer> favoriteRaovatIds;
    /**
     * Keys are the ids of favorite items of site 9, mirroring favoriteRaovatIds.
     */
    public static SparseBooleanArray raovatFavoriteSet = new SparseBooleanArray();

    /**
     * Creating an instance resets shared static state. Unlike resetState, it leaves categoryTitle
     * and channelCount as they are.
     */
    public SiteData() {
        selectedCategoryId = -1;
        selectedItemId = -1;
        topNewsIndex = -1;
        itemCount = 0;
        siteTitle = null;
        channelList = null;
        newsItemList = null;
        selectedNews = null;
        pendingQuery = null;
    }

    /**
     * Clears the current selection, channel and item state. Site data, keywords, favorites and
     * boxes are untouched. channelList and newsItemList are emptied before the fields are dropped,
     * so any other holder of the same list object also sees it empty.
     */
    public static void resetState() {
        selectedCategoryId = -1;
        selectedItemId = -1;
        topNewsIndex = -1;
        itemCount = 0;

        siteTitle = null;
        categoryTitle = null;
        pendingQuery = null;

        channelCount = 0;
        if (channelList != null) {
            channelList.clear();
            channelList = null;
        }

        if (newsItemList != null) {
            newsItemList.clear();
            newsItemList = null;
        }

        selectedNews = null;
        itemOffset = 0;
    }

    public static SiteInfo getSiteAt(int index) {
        // Throws IndexOutOfBoundsException for a position outside siteList. swapSitePositions
        // relies on this call.
        return siteList.get(index);
    }

    public static SiteInfo findSiteById(int siteId) {
        // The -1 default separates an unknown id from index 0. Unknown ids give null.
        int index = siteIndexById.get(siteId, -1);
        return index > -1 ? siteList.get(index) : null;
    }

    public static int getSitePosition(int siteId) {
        // Returns -1 when the id is not in the current site list.
        return siteIndexById.get(siteId, -1);
    }

    public static String getSiteName(int siteId) {
        // Returns the englishName stored by parseSiteList or a name added by loadCategories. The
        // result is null for an id with neither.
        return siteNames.get(siteId);
    }

    public static String getSiteNameById(int siteId) {
        // Display name ("pn") of the site, or null for an unknown id.
        int index = siteIndexById.get(siteId, -1);
        return index > -1 ? siteList.get(index).name : null;
    }

    public static String getSiteShortName(int siteId) {
        // Short name after the length rule in parseSiteList is applied, or null for an unknown id.
        int index = siteIndexById.get(siteId, -1);
        return index > -1 ? siteList.get(index).shortName : null;
    }

    public static int getMaxItemsFor(int siteId) {

        // Only site 1 has a limit, 100; every other id gives 0.
        int count = 0;
        switch (siteId) {
            case 1:
                count = 100;
                break;
        }

        return count;
    }

    public static boolean isSpecialTabPair(int siteType, int catId) {

        // Category 104 matches for site type 1 or 9. For example, (9, 104) is true and (9, 103) is
        // false.
        return (siteType == 1 && catId == 104) || (siteType == 9 && catId == 104);
    }

    public static boolean isPromoPair(int siteType, int catId) {

        // Only the pair (1, 103) matches, the same id and category that initDefaultFrontPage gives
        // slot 3.
        return (siteType == 1 && catId == 103);
    }

    // frontpage methods

    public static void initDefaultFrontPage() {
        // Fills slots 0 to 3 in turn. setFrontPageItem appends when the index is at or past the
        // list size, so an empty list is built in order. Slot 0 reads getSiteNameById, which needs
        // siteIndexById from parseSiteList. Slot 3 shares id 1 with slot 0, and
        // containsFrontPageItem also compares category, so setting category 103 lets it be added.
        SearchItem item = new SearchItem();
        item.setId(1);
        item.setName(getSiteNameById(1));
        setFrontPageItem(item, 0);

        item = new SearchItem();
        item.setId(2);
        item.setName("Hướng dẫn");
        setFrontPageItem(item, 1);

        item = new SearchItem();
        item.setId(0);
        // Slot 2 is a keyword item with id 0. Its name is the province from ServerSession when
        // set, or the fixed country name otherwise.
        item.setName(ServerSession.provinceName == null ? "Việt Nam" : ServerSession.provinceName);
        setFrontPageItem(item, 2);

        item = new SearchItem();
        item.setId(1);
        item.setCategory(103);
        item.setName("Đọc nhiều");
        setFrontPageItem(item, 3);
    }

    public static SearchItem getFrontPageItem(int index) {
        // Returns null for any index outside the list instead of throwing.
        return index > -1 && index < frontPageItems.size() ? frontPageItems.get(index) : null;
    }

    public static boolean containsFrontPageItem(SearchItem item) {

        // Items match on id and category. For ids 0 and 9 the names must also match ignoring case,
        // so two id-0 items named "Hà Nội" and "hà nội" are the same, while differently named
        // keyword items of one id can coexist.
        for (SearchItem b : frontPageItems) {

            if (b.getId() == item.getId() && b.getCategory() == item.getCategory()) {

                // keyword items (ids 0 and 9) are equal only when their keywords match
                if (item.getId() != 0 && item.getId() != 9) {
                    return true;
                }

                if (b.getName().equalsIgnoreCase(item.getName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean setFrontPageItem(SearchItem newItem, int index) {

        // containsFrontPageItem runs first and reads item.getId(), so the null check comes after
        // it. A duplicate returns false and leaves the list as it was.
        boolean updated = false;
        if (!containsFrontPageItem(newItem) && newItem != null) {

            // An index inside the list replaces that item. Any larger index appends at the end:
            // with 2 items, index 5 puts the item at position 2.
            if (index < frontPageItems.size()) {
                frontPageItems.set(index, newItem);
            } else {
                frontPageItems.add(newItem);
            }
            updated = true;
        }
        return updated;
    }

    public static boolean removeFrontPageItem(int index) {

        boolean removed = false;
        // An index outside the list returns false. A valid removal shifts later items down by one.
        if (index > -1 && index < frontPageItems.size()) {
            frontPageItems.remove(index);
            removed = true;
        }
        return removed;
    }

    public static void swapFrontPageItems(int i, int j) {

        // Does nothing when either index is out of range or both are the same.
        if (i > -1 && i < frontPageItems.size() && j > -1 && j < frontPageItems.size() && j != i) {
            SearchItem a1 = frontPageItems.get(i);
            SearchItem a2 = frontPageItems.get(j);
            frontPageItems.set(j, a1);
            frontPageItems.set(i, a2);
        }
    }

    public static void setFrontPageSlot(int index, int type) {

        // The slot gets a new SiteInfo whose only set field is id = type. All other fields keep
        // their defaults.
        if (index > -1 && index < frontPageSlots.size()) {
            SiteInfo b = new SiteInfo();
            b.id = type;
            frontPageSlots.set(index, b);
        }
    }

    public static void updateTopNewsItems(List<NewsItem> itemList) {

        // Pairs items by index, so the news list must have exactly as many entries as
        // frontPageItems. Otherwise nothing is changed and an error is logged with the list size,
        // which is 0 for null.
        if (frontPageItems.size() > 0 && itemList != null && itemList.size() == frontPageItems.size()) {
            for (int i = 0; i < frontPageItems.size(); i++) {
                SearchItem a = frontPageItems.get(i);
                NewsItem item = itemList.get(i);
                a.setTopNews(item);
                // Stores back the same object that setTopNews already changed in place.
                frontPageItems.set(i, a);

                TelveLiaLog.debug(new StringBuffer("Set top news for site: ").append(a.getId()).append(" as ")
                        .append(item.getTitle()));
            }
        } else {
            TelveLiaLog.error(
                    SiteData.class.getSimpleName(),
                    new StringBuffer("Error update frontpage top news. Item list size = ")
                            .append(itemList == null ? 0 : itemList.size()));
        }
    }

    // IO operations

    public static void parseSiteList(String xmlData) {
        // Rebuilds siteList, categoryList, siteNames and siteIndexById from the site XML. Sites
        // whose ids appear in the saved positions keep that order, and unseen sites are appended.
        // The method also creates default download-box and top-news arrays when the stored ones
        // are missing, empty or start with 0. With null XML every field is left as it was.
        if (xmlData != null) {

            // Next free slot in a freshly created topNewsSiteIds.
            int k = 0;
            boolean isInitMyBox = false;
            boolean isInitTopNews = false;

            loadTopNews();
            // A stored array whose first slot is 0 counts as empty and is replaced by a new
            // 88-slot array, filled below.
            if (topNewsSiteIds == null || topNewsSiteIds.length < 1 || topNewsSiteIds[0] == 0) {
                topNewsSiteIds = new int[88];
                TelveLiaLog.info("SiteData", "Topnews box is null. Add default site to topnews box");
                isInitTopNews = true;
            }

            // Next free slot in a freshly created downloadBoxSites.
            int v = 0;
            loadMyBox();
            // Same rule as for top news: a missing array, an empty one or a first slot of 0 gives
            // a new 15-slot array.
            if (downloadBoxSites == null || downloadBoxSites.length < 1 || downloadBoxSites[0] == 0) {
                downloadBoxSites = new int[15];
                TelveLiaLog.info("SiteData", "Download box is null. Add default site to download box");
                isInitMyBox = true;
            }

            // siteIdList maps saved position to site id, and siteVerList maps saved position to
            // version. Both use keys 0..count-1 written by saveSitePositions.
            SparseIntArray siteIdList = loadSitePositions();
            SparseIntArray siteVerList = loadSiteVersions();

            categoryList = new ArrayList<SearchItem>();
            siteList = new ArrayList<SiteInfo>();

            // sitePool holds sites already in the saved order, keyed by id, until they are placed.
            // arrayList collects sites new to the saved positions.
            SparseArray<SiteInfo> sitePool = new SparseArray<SiteInfo>();
            ArrayList<SiteInfo> arrayList = new ArrayList<SiteInfo>();
            try {
                // Each <p> element describes one site.
                List<String> siteDataList = XmlParser.findAllElements(xmlData, "p");

                TelveLiaLog.debug(new StringBuffer("Number of site: ").append(siteDataList.size()));

                for (String siteData : siteDataList) {
                    XmlParser parser = new XmlParser(siteData);

                    SiteInfo site = new SiteInfo();
                    site.id = parser.getInt("pi");
                    site.name = parser.getText("pn");
                    site.shortName = parser.getText("ps");
                    site.folder = parser.getText("pw");
                    site.englishName = parser.getText("pk");
                    site.type = parser.getInt("ti");
                    site.logoPath = ImageCache.getLogoPath(site.englishName);
                    site.color = getSiteColor(site.id);
                    site.version = parser.getInt("pver");
                    site.adCode = parser.getTextOrDefault("ad", "");
                    site.fbAdCode = parser.getTextOrDefault("fbad", "");
                    site.fnAdCode = parser.getTextOrDefault("fnad", "");
                    site.amnAdCode = parser.getTextOrDefault("amnad", "");
                    site.gaCode = parser.getTextOrDefault("ga", "");

                    // Only ids 1, 9 and 11 to 90 are accepted. Any other id is skipped without a
                    // log entry.
                    if (site.id == 1 || site.id == 9
                            || (site.id >= 11 && site.id <= 90)) // predefined
                                                                 // site ids
                    {
                        if (site.id > 0 && site.name != null) {

                            // A name under 15 characters becomes the short name. A longer name
                            // keeps the "ps" text, or uses englishName when that text is null or
                            // empty. For example, a 10-character name is its own short name.
                            if (site.name.length() < 15) {
                                site.shortName = site.name;
                            } else {
                                if (site.shortName == null || site.shortName.length() < 1) {
                                    site.shortName = site.englishName;
                                }
                            }

                            // indexOfValue searches the saved ids. When it is not found the site
                            // goes to arrayList and is placed after all saved sites.
                            if (siteIdList.indexOfValue(site.id) < 0) {
                                arrayList.add(site);
                            } else {
                                sitePool.put(site.id, site);
                            }

                            // The default download box takes the first 8 accepted sites in XML
                            // order, including ids 1 and 9.
                            if (isInitMyBox && v < 8) {
                                downloadBoxSites[v++] = site.id;
                            }

                            // The default top news takes only ids 11 to 90 and stops at length -
                            // 1, so at most 87 ids are filled and the final slot stays 0.
                            if (isInitTopNews && k < SiteData.topNewsSiteIds.length - 1 && site.id > 10
                                    && site.id <= 90) {
                                SiteData.topNewsSiteIds[k++] = site.id;
                            }
                        } else {
                            TelveLiaLog
                                    .debug(new StringBuffer("Error parse site: id = ").append(site.id).append(" name = ")
                                            .append(site.name));
                        }
                    }
                }

            } catch (Exception error) {
                // A parse error stops reading further sites, but the sites collected so far are
                // still placed and indexed below.
                TelveLiaLog.errorWithStack("parseSiteList", "Error parse site list.", error);
            }

            // apply site ids
            for (int i = 0; i < siteIdList.size(); i++) {
                // Walks the saved positions 0, 1, 2 and so on. Saved ids with no accepted site in
                // this XML are dropped from the list.
                SiteInfo site = sitePool.get(siteIdList.get(i));
                if (site != null) {
                    siteList.add(site);
                }
            }

            // append new sites
            for (int i = 0; i < arrayList.size(); i++) {
                // New sites follow the saved ones in XML order.
                siteList.add(arrayList.get(i));
            }

            // Both lookups are rebuilt from scratch, so they always match the final siteList
            // positions.
            siteNames = new SparseArray<String>(siteList.size());
            siteIndexById = new SparseIntArray(siteList.size());
            for (int i = 0; i < siteList.size(); i++) {
                SiteInfo site = siteList.get(i);
                siteNames.put(site.id, site.englishName);
                siteIndexById.append(site.id, i);

                // Saved versions are applied only when their count equals the site count, matching
                // them by position, and they replace the XML "pver" value. For example, 20 saved
                // versions against 21 sites means none are applied.
                if (siteVerList.size() == siteList.size() && site.version != siteVerList.get(i)) {
                    site.version = siteVerList.get(i);
                    siteList.set(i, site);
                    TelveLiaLog.info(new StringBuffer("Update site version to ").append(site.version).append(" for site: ")
                            .append(site.name));
                }

                // Each site's icon file is deleted on every parse after settings without a data
                // version were upgraded (ServerSession.loadUserInfo). The file name is iconName() with 'Đ' replaced by 'D', plus ".png".
                if (TelveLiaController.dataUpgraded) {
                    TelveLiaLog.info(new StringBuffer("Detele old icon on update: ").append(site.iconName()));
                    DataService.removeData(new StringBuffer(site.iconName().replace('Đ', 'D')).append(".png").toString());

                }

                // Adds one search entry per site to the categoryList that was just recreated.
                addSiteToCategories(site);
            }

            // Positions are rewritten only when new sites were appended.
            if (arrayList.size() > 0) {
                saveSitePositions();
            }

            if (isInitMyBox) {
                saveMyBox();
            }

            // Empties the temporary collections once the final list is built.
            sitePool.clear();
            siteIdList.clear();
            arrayList.clear();
        } else {
            TelveLiaLog.debug("parseSiteList", "ERROR: Site list XML is NULL.");
        }
    }

    public static void parseSiteVersions(String siteVerData) {
        // Expects entries of the form "id:version", each ending in '|'. For example, "11:5|12:7|"
        // sets site 11 to version 5 and site 12 to version 7 when they differ. Input shorter than
        // 3 characters is ignored.
        if (siteVerData == null || siteVerData.length() < 3) {
            TelveLiaLog.error("SiteData", "Site list version is null. Do nothing.");
            return;
        }

        int start = 0;
        int end = siteVerData.indexOf('|');

        try {
            TelveLiaLog.info("parseSiteVersions", "Start parse site version..");
            // The loop ends at an empty entry (end == start) or when no '|' follows, so
            // "11:5||12:7|" stops after site 11, and text after the last '|' is never read.
            while (start > -1 && end > start) {
                String data = siteVerData.substring(start, end);
                int split = data.indexOf(':');
                // A segment without ':' or with a non-numeric part throws. The catch then skips
                // the later entries and the saveSitePositions call.
                int siteId = Integer.parseInt(data.substring(0, split));
                int version = Integer.parseInt(data.substring(split + 1));
                int index = siteIndexById.get(siteId, -1);

                SiteInfo bi = index > -1 ? siteList.get(index) : null;
                if (bi != null) {
                    // Versions of 0 or less, and versions equal to the current one, leave the site
                    // unchanged.
                    if (version != bi.version && version > 0) {
                        bi.version = version;
                        siteList.set(index, bi);
                        String oldIcon = bi.iconUrl();
                        if (oldIcon != null) {
                            TelveLiaLog.warn(new StringBuffer("Delete old icon to load new one: ").append(oldIcon));
                            // Removes the cached icon file named by the last path segment of the
                            // icon URL, so the next load fetches the new icon.
                            DataService.removeData(bi.iconUrl().substring(oldIcon.lastIndexOf('/') + 1));
                        }

                        TelveLiaLog.info("parseSiteVersions",
                                new StringBuffer("Update site version for: ").append(getSiteNameById(siteId))
                                        .toString());
                    }
                }// end if
                start = end + 1;
                end = siteVerData.indexOf('|', start);
            }// end while

            // Saves positions and versions even when no entry changed.
            saveSitePositions();
            TelveLiaLog.info("parseSiteVersions", "Parse site versions done.");
        } catch (Exception error) {
            TelveLiaLog.errorWithStack("parseSiteVersions", "Error parse site version", error);
        }
    }

    public static void parseKeywords(String resp) {
        // Reads three sections from the response. The news and raovat keyword lines are stored in
        // memory and saved as newline-joined UTF-8. The category section is saved raw for
        // loadCategories to parse. A null resp throws at indexOf and is only logged.
        try {
            long dt = System.currentTimeMillis();
            if (newsKeywords != null) {
                newsKeywords.clear();
            }

            newsKeywords = new ArrayList<String>();
            int start = resp.indexOf("<newskeywords>") + "<newskeywords>".length();
            int end = resp.indexOf("</newskeywords>");
            StringBuffer buff = new StringBuffer("");
            // end > start rejects a section whose closing tag is absent, because indexOf then
            // returns -1.
            if (start > 0 && end > start) {

                int next = resp.indexOf('\n', start);
                // Each keyword must end with '\n' before the closing tag. A last line with no
                // newline before the tag is not read.
                while (next > 0 && next < end) {
                    String key = resp.substring(start, next);
                    // Keeps the original text and its accent-stripped form on one line, separated
                    // by " | ", so matching works with or without diacritics.
                    key = new StringBuffer(key).append(" | ").append(TextNormalizer.stripAccents(key, false, false))
                            .toString();
                    newsKeywords.add(key);
                    buff.append(key).append('\n');
                    start = next + 1;
                    next = resp.indexOf('\n', start);
                }

                String temp = buff.toString();

                // clear_buffer
                AppHelper.runGc(true);

                try {
                    // If an OutOfMemoryError occurs while encoding or saving, the in-memory list
                    // is kept and only the file write is lost.
                    DataService.saveKeywordNews(temp.getBytes("UTF-8"));
                } catch (OutOfMemoryError err) {
                    TelveLiaLog.error("SiteData", "Save raovat keyword db error. Out of memory!");
                }
            }

            if (raovatKeywords != null) {
                raovatKeywords.clear();
            }
            buff = new StringBuffer("");
            raovatKeywords = new ArrayList<String>();
            start = resp.indexOf("<raovatkeywords>") + "<raovatkeywords>".length();
            end = resp.indexOf("</raovatkeywords>");
            if (start > 0 && end > start) {
                int next = resp.indexOf('\n', start);
                while (next > 0 && next < end) {
                    String key = resp.substring(start, next);
                    key = new StringBuffer(key).append(" | ").append(TextNormalizer.stripAccents(key, false, false))
                            .toString();
                    raovatKeywords.add(key);
                    buff.append(key).append('\n');

                    start = next + 1;
                    next = resp.indexOf('\n', start);
                }
                // clear_buffer
                AppHelper.runGc(true);

                String temp = buff.toString();
                // Empties the builder once its text is copied, before asking for garbage
                // collection.
                buff.setLength(0);

                // clear_buffer
                AppHelper.runGc(true);

                try {
                    DataService.saveKeywordRaovat(temp.getBytes("UTF-8"));
                } catch (OutOfMemoryError err) {
                    TelveLiaLog.error("SiteData", "Save raovat keyword db error. Out of memory!");
                }
            }

            // save categories to db
            start = resp.indexOf("<categories>") + "<categories>".length();
            // The category section is saved unchanged. Its line format is parsed in
            // loadCategories.
            end = resp.indexOf("</categories>");
            if (start > 0 && end > start) {
                String temp = resp.substring(start, end);
                try {
                    DataService.saveKeywordCategories(temp.getBytes("UTF-8"));
                } catch (OutOfMemoryError err) {
                    TelveLiaLog.error("SiteData", "Save categories db error. Out of memory!");
                }
            }

            TelveLiaLog.info("SiteData",
                    new StringBuffer("Parse keyword done. News keyword count = ").append(newsKeywords.size())
                            .append(" raovat keywords count = ").append(raovatKeywords.size()).append(" Total time = ")
                            .append(System.currentTimeMillis() - dt));
        } catch (Exception error) {
            TelveLiaLog.errorWithStack("SiteData", "Parse response keyword error", error);
        }
    }

    public static void loadKeywords(Context context) {
        // Reads back the keyword lines written by parseKeywords, which already hold the "original
        // | stripped" form. Raovat keywords and topNewsList are loaded only when the news keyword
        // data is present. Otherwise they keep their earlier values.
        try {
            long dt = System.currentTimeMillis();

            byte[] data = DataService.readKeywordNews(context);

            newsKeywords = new ArrayList<String>();
            if (data != null) {
                String temp = new String(data, "UTF-8");
                int start = 0;
                int end = temp.indexOf('\n');
                // Stops at the first newline-free tail, so the "nodata" placeholder from
                // clearKeywordDatabase yields no entries. A newline at position 0 also ends the
                // loop at once.
                while (end > 0) {
                    newsKeywords.add(temp.substring(start, end));
                    start = end + 1;
                    end = temp.indexOf('\n', start);
                }

                data = DataService.readKeywordRaovat(context);
                raovatKeywords = new ArrayList<String>();
                if (data != null) {
                    temp = new String(data, "UTF-8");

                    start = 0;
                    end = temp.indexOf('\n');
                    while (end > 0) {
                        raovatKeywords.add(temp.substring(start, end));
                        start = end + 1;
                        end = temp.indexOf('\n', start);
                    }
                }

                topNewsList = loadSiteInfoList();

                TelveLiaLog.info("SiteData",
                        new StringBuffer("Load keyword done. News keyword count = ").append(newsKeywords.size())
                                .append(" raovat keywords count = ").append(raovatKeywords.size())
                                .append(" Total time = ").append(System.currentTimeMillis() - dt));
            }

        } catch (Exception er) {
            TelveLiaLog.errorWithStack("SiteData", "Load keywords db keyword error", er);
        }
    }

    public static void loadCategories(Context context) {
        // Appends stored category lines to categoryList, which parseSiteList must have created.
        // Each line has the form "id|pairType|rest". A malformed line throws, and the catch then
        // ends the load, keeping the lines already added.
        try {
            // A list of more than 100 entries is taken as already loaded, so a repeated call does
            // not add duplicates.
            if (SiteData.categoryList.size() > 100) {
                TelveLiaLog.info("Categories already loaded.");
                return;
            }
            long dt = System.currentTimeMillis();
            byte[] data = DataService.readKeywordCategories(context);
            if (data != null) {
                String temp = new String(data, "UTF-8");

                int start = 0;
                int end = temp.indexOf('\n');
                while (end > 0) {
                    String catItem = temp.substring(start, end);
                    int split = catItem.indexOf('|');
                    int split2 = catItem.indexOf('|', split + 1);

                    int id = Integer.parseInt(catItem.substring(0, split));
                    int pairType = Integer.parseInt(catItem.substring(split + 1, split2));
                    catItem = catItem.substring(split2 + 1);

                    SiteInfo site = findSiteById(id);
                    // create an item
                    SearchItem item = new SearchItem();
                    item.setId(id);
                    item.setCategory(pairType);

                    // For a known site the item uses the site's name and icon, and the whole rest,
                    // including any '|', becomes the domain.
                    if (site != null) {
                        item.setName(site.name);
                        item.setIcon(ImageCache.getIconPath(site.englishName));
                        item.setDomain(catItem);
                    } else {
                        String siteName = siteNames.get(id);
                        int s = catItem.indexOf('|');

                        // For an unknown id with no stored name and pairType 0, the text before
                        // the first '|' is taken as the site name and remembered in siteNames. For
                        // example, "25|0|Foo|Bar" gives the site name "Foo" and the item name
                        // "Bar". In other cases that first field is dropped.
                        if (siteName == null && pairType == 0) {
                            // try get site name in description
                            if (s > 0) {
                                siteName = catItem.substring(0, s);
                                siteNames.put(id, siteName);
                                catItem = catItem.substring(s + 1);
                            }
                        } else {
                            if (s > 0) {
                                catItem = catItem.substring(s + 1);
                            }
                        }

                        if (siteName != null) {
                            item.setIcon(ImageCache.getIconPath(siteName));
                            item.setDomain(siteName.toLowerCase());
                        } else {
                            // Fallback icon when no site name could be found.
                            item.setIcon("/ico/NONE.png");
                        }

                        item.setName(catItem);
                    }

                    // Stores the item text next to its accent-stripped form, separated by " | ".
                    item.setKeyword(new StringBuffer(catItem).append(" | ")
                            .append(TextNormalizer.stripAccents(catItem, true, false)).toString());

                    TelveLiaLog.debug(new StringBuffer("Add keywords: ").append(item.getKeyword()));

                    SiteData.categoryList.add(item);

                    start = end + 1;
                    end = temp.indexOf('\n', start);
                }

                TelveLiaLog.info("SiteData",
                        new StringBuffer("Load categories done. Categories count = ")
                                .append(SiteData.categoryList.size()).append(" Total time = ")
                                .append(System.currentTimeMillis() - dt));
            }
        } catch (Exception er) {
            TelveLiaLog.errorWithStack("SiteData", "Load categories db error", er);
        }
    }

    public static void clearKeywordDatabase(Context context) {
        // Replaces all three keyword files with the text "nodata", which has no newline, so the
        // line loops in loadKeywords and loadCategories read nothing from it. The in-memory
        // keyword lists are emptied but kept.
        TelveLiaLog.warn("Start clear keyword database files...");
        String nodata = "nodata";
        if (newsKeywords != null) {
            newsKeywords.clear();
        }

        if (raovatKeywords != null) {
            raovatKeywords.clear();
        }

        DataService.saveKeywordRaovat(nodata.getBytes());
        DataService.saveKeywordNews(nodata.getBytes());
        DataService.saveKeywordCategories(nodata.getBytes());
    }

    public static void parseSuggestionList(String xml) {
        // Keeps searchSuggestions null while parsing. It then holds the <cn> values inside the
        // <cl> element, or an empty list when parsing throws.
        if (searchSuggestions != null) {
            searchSuggestions.clear();
        }
        searchSuggestions = null;
        try {

            XmlParser parser = new XmlParser(xml);
            String clXml = parser.getText("cl");
            TelveLiaLog.debug(new StringBuffer("Suggestion list: ").append(clXml));
            searchSuggestions = XmlParser.findAllTagValues(clXml, "cn");

        } catch (Exception er) {
            TelveLiaLog.errorWithStack("ParseSuggestionList", "Error parse query suggestionlist.", er);
            searchSuggestions = new ArrayList<String>();
        }
    }

    public static void parseAdList(String xmlData) {
        // Both ad lists are recreated first, so a parse error leaves them holding the ads read
        // before it.
        adList = new ArrayList<AdItem>();
        raovatAdList = new ArrayList<AdItem>();
        try {
            List<String> adStrings = XmlParser.findAllElements(xmlData, "a");

            for (String adString : adStrings) {

                AdItem ad = new AdItem();
                ad.setId(XmlParser.findIntTagValue(adString, "ai"));
                ad.setCost(XmlParser.findIntTagValue(adString, "ac"));
                ad.setTitle(TextNormalizer.unescapeHtml(XmlParser.findTagValue(adString, "at")));
                ad.setSubtitle(TextNormalizer.unescapeHtml(XmlParser.findTagValue(adString, "as")));
                ad.setLink(XmlParser.findTagValue(adString, "al"));
                ad.setSite(XmlParser.findIntTagValue(adString, "ast"));

                if (ad.getType() == AdItem.RAOVAT) {
                    raovatAdList.add(ad);
                } else {
                    adList.add(ad);
                }

                // requestImage is called only when cacheImage returns false for a non-null
                // image URL.
                if (ad.getImageUrl() != null && !ImageCache.cacheImage(ad.getImageUrl(), true)) {
                    ImageCache.requestImage(ad.getImageUrl());

                }
            }// end for

            // The logged total counts only non-raovat ads.
            TelveLiaLog.info(new StringBuffer("Parse ad list done. Total ads: ").append(adList.size()));
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(AdItem.class.getSimpleName(), "Error parse ad list.", error);
        }

    }

    public static void parseSiteTopNews(String xml) {

        try {
            List<String> valueList = XmlParser.findAllElements(xml, "n");

            for (String value : valueList) {
                XmlParser parser = new XmlParser(value);

                int siteId = parser.getInt("pi");
                if (siteId < 1 || siteId > 100) {
                    continue;
                }

                int index = siteIndexById.get(siteId, -1);

                SiteInfo b = index > -1 ? siteList.get(index) : null;
                if (b != null) {
                    b.topNewsId = parser.getInt("ni");
                    b.originTimeStamp = parser.getInt("nd");
                    b.topNewsTitle = parser.getText("nt");
                    // Stores back the same object whose fields were just changed in place.
                    siteList.set(index, b);
                    TelveLiaLog.debug("parseSiteTopNews", "Update site top news id for site ".concat(b.name));
                }
            }// end for

        } catch (Exception er) {
            TelveLiaLog.errorWithStack("parseSiteTopNews", "Error parse site top news", er);
        }
    }

    public static void parseChannelList(String xmlData) {
        // A negative <cht> value is clamped to 0. channelPosition goes back to 0 each time a
        // channel list is parsed. Null XML leaves the channel state as it was.
        if (xmlData != null) {
            channelCount = XmlParser.findIntTagValue(xmlData, "cht");
            if (channelCount < 0) {
                channelCount = 0;
            }
            channelPosition = 0;

            channelList = CategoryEncoder.parseList(xmlData, true);
        } else {
            TelveLiaLog.debug("SiteService", "Channel XML is NULL.");
        }
    }

    public static void parseItemList(String xmlData, boolean newsHasImage) {
        // With itemCount 0 the parsed page replaces the list. Otherwise it is appended and
        // itemPosition points at the last old item. For example, after 20 items a page of 10 gives
        // itemPosition 19 and itemCount 30.
        if (xmlData != null) {
            // newsSeenSet is reset whenever a new list starts, including when newsItemList is null
            // but itemCount is not 0, in which case the page is appended to the new empty list.
            if (newsItemList == null || itemCount == 0) {
                newsItemList = new ArrayList<NewsItem>();
                newsSeenSet = new SparseBooleanArray();
            }
            if (itemCount == 0) {
                newsItemList = NewsItem.parseList(xmlData, true, newsHasImage);
                itemPosition = 0;
                itemCount = newsItemList.size();
            } else {
                itemPosition = itemCount - 1;
                ArrayList<NewsItem> tempList = NewsItem.parseList(xmlData, true, newsHasImage);
                for (int i = 0; i < tempList.size(); i++) {
                    newsItemList.add(tempList.get(i));
                }
                itemCount = newsItemList.size();

                tempList.clear();
            }
        } else {
            TelveLiaLog.debug("SiteService", "Item list XML is NULL.");
        }
    }

    public static void setItemAt(NewsItem item, int index) {

        // Ignores indexes outside the list and items whose URL is null or empty, leaving the
        // existing item in place.
        if (index >= 0 && index <= newsItemList.size() - 1) {
            if (item.getUrl() != null && item.getUrl().length() >= 1) {
                newsItemList.set(index, item);
            }
        }
    }

    public static void addSiteToCategories(SiteInfo site) {
        // Builds the search entry for one site. The keyword joins folder, name and accent-stripped
        // name with spaces, so searches can match any of the three. categoryList must already
        // exist.
        SearchItem item = new SearchItem();
        item.setId(site.id);
        item.setIcon(ImageCache.getIconPath(site.englishName));
        item.setName(site.name);
        item.setDomain(site.folder);

        item.setKeyword(new StringBuffer("").append(site.folder).append(' ').append(site.name).append(' ')
                .append(TextNormalizer.stripAccents(site.name, true, false)).toString());

        categoryList.add(item);
    }

    /**
     * Create a keyword item
     * 
     * @param catId
     * @param key
     */
    public static SearchItem createKeywordItem(int catId, String key) {
        // The domain is set only for keyword ids 0 and 9. Any other id leaves it unset.
        SearchItem item = new SearchItem();
        item.setId(catId);
        item.setKeyword(key);
        item.setName(key);

        if (catId == 0) {
            item.setDomain("news.example");
        } else if (catId == 9) {
            item.setDomain("market.example");
        }

        return item;
    }

    /**
     * Save manual keyword typed by user
     * 
     * @param catId
     * @param k
     */
    public static void addKeyword(int catId, String k) {

        // Ignores null or empty text and loads topNewsList from file on first use. An id 0 or 9
        // item with the same catId and a keyword equal ignoring case ends the call without a
        // change. Otherwise the new item goes to index 0 and the whole list is saved.
        if (k != null && k.length() >= 1) {

            if (topNewsList == null) {
                topNewsList = SiteData.loadSiteInfoList();
            }

            for (SearchItem a : topNewsList) {
                if (a.getId() == 0 || a.getId() == 9) {
                    if (catId == a.getId() && k.equalsIgnoreCase(a.getKeyword())) {
                        return;
                    }
                }
            }

            SearchItem item = createKeywordItem(catId, k);

            topNewsList.add(0, item);

            SiteData.saveSiteInfoList();
        }
    }

    /**
     * Remove a manual keyword
     * 
     * @param catId
     * @param k
     */
    public static void removeKeyword(int catId, String k) {
        // While scanning, also drops keyword items (ids 0 and 9) with a null or empty keyword, and
        // steps i back so the next item is not skipped. It stops at the first matching keyword.
        // The list is saved even when nothing was removed.
        for (int i = 0; i < topNewsList.size(); i++) {
            SearchItem a = topNewsList.get(i);
            if (a.getId() == 0 || a.getId() == 9) {
                if (a.getKeyword() == null || a.getKeyword().length() < 1) {
                    topNewsList.remove(i);
                    i--;

                } else {
                    if (catId == a.getId() && k.equalsIgnoreCase(a.getKeyword())) {
                        topNewsList.remove(i);
                        break;
                    }
                }
            }
        }

        SiteData.saveSiteInfoList();
    }

    /**
     * Save site info list to file.
     */
    private static void saveSiteInfoList() {

        // Only items with a null icon are written, each as a <p> element inside <pl>. Site entries
        // that carry an icon stay out of the file. Errors are logged and the old file is left as
        // is.
        try {

            XmlBuilder builder = new XmlBuilder("pl");
            for (SearchItem a : topNewsList) {
                if (a.getIcon() == null) {
                    XmlBuilder b = new XmlBuilder("p");
                    b.addIntElement("pi", a.getId());
                    b.addElement("pn", a.getName());
                    b.addElement("pit", a.getDomain());
                    b.addElement("pk", a.getKeyword());

                    builder.addRaw(b.build());
                }
            }

            FileStorage.saveToFile(TelveLiaController.appContext, "siteinfolist",
                    builder.build().getBytes("UTF-8"));

            TelveLiaLog.debug(SiteData.class.getSimpleName(), "Save site info list done.");
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(SiteData.class.getSimpleName(), "Error save site info list (query list)", error);
        }
    }

    /**
     * Load site info list from file.
     */
    private static ArrayList<SearchItem> loadSiteInfoList() {
        // Returns an empty list when the file is missing or unreadable, and a partly filled one
        // when parsing throws midway. Icons are not stored, so loaded items keep a null icon and
        // are written again by saveSiteInfoList.
        ArrayList<SearchItem> array = new ArrayList<SearchItem>();

        try {
            byte[] data = FileStorage.readFromFile(TelveLiaController.appContext, "siteinfolist");

            if (data != null) {
                String temp = new String(data, "UTF-8");

                List<String> elements = XmlParser.findAllElements(temp, "p");
                for (String element : elements) {
                    XmlParser parser = new XmlParser(element);

                    SearchItem item = new SearchItem();
                    item.setId(parser.getInt("pi"));
                    item.setName(parser.getText("pn"));
                    item.setDomain(parser.getText("pit"));
                    item.setKeyword(parser.getText("pk"));

                    array.add(item);
                }

                TelveLiaLog.debug(SiteData.class.getSimpleName(), "Load site info list done.");
            }
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(SiteData.class.getSimpleName(), "Error load site info list.", error);
        }

        return array;
    }

    /**
     * Check if news item is in favorite list.
     */
    public static boolean isFavorite(int siteId, int itemId) {

        // Site 9 uses raovatFavoriteSet and every other site uses newsFavoriteSet. For example,
        // isFavorite(9, 42) checks only the raovat set.
        boolean isFav = siteId == 9 ? raovatFavoriteSet.indexOfKey(itemId) > -1 : newsFavoriteSet
                .indexOfKey(itemId) > -1;

        return isFav;
    }

    /**
     * Set or clear the favorite state of an item. The id lists are written to
     * file later by saveFavorites().
     */
    public static void setFavorite(NewsItem item, boolean setFavorite) {
        // Updates the in-memory set and id list and stores or removes the item body through
        // DataService right away. The id list itself reaches file only in saveFavorites. The dirty
        // flag is set even when nothing changes. The lists must first be loaded by loadFavorites.
        int itemId = item.newsId;
        if (item.siteId == 9) {

            raovatFavoritesDirty = true;

            if (!setFavorite) {
                raovatFavoriteSet.delete(item.newsId);

                // Removes only the first occurrence of the id from the ordered list.
                for (int i = 0; i < favoriteRaovatIds.size(); i++) {
                    if (favoriteRaovatIds.get(i) == itemId) {
                        favoriteRaovatIds.remove(i);
                        break;
                    }
                }

                DataService.removeFavorite(itemId);
            } else // add item
            {
                raovatFavoriteSet.put(itemId, true);
                favoriteRaovatIds.add(itemId);

                // The item is stored under its id together with its serialized form.
                DataService.saveFavorite(itemId, NewsItem.serialize(item));
            }
        } else {

            newsFavoritesDirty = true;
            if (!setFavorite) {
                newsFavoriteSet.delete(itemId);

                for (int i = 0; i < favoriteNewsIds.size(); i++) {
                    if (favoriteNewsIds.get(i) == itemId) {
                        favoriteNewsIds.remove(i);
                        break;
                    }
                }
                DataService.removeFavorite(itemId);

            } else {
                newsFavoriteSet.put(itemId, true);
                favoriteNewsIds.add(itemId);
                DataService.saveFavorite(itemId, NewsItem.serialize(item));
            }
        }
    }

    /**
     * Load favorite from file.
     */
    public static void loadFavorites() {

        // Fills both lists from file and adds each id to its set. The sets are not cleared first,
        // so a second call keeps the earlier keys.
        favoriteNewsIds = FileStorage.loadIntList(TelveLiaController.appContext, "favorite_newslist");
        for (int i : favoriteNewsIds) {
            newsFavoriteSet.put(i, true);
        }

        TelveLiaLog.info("SiteData",
                new StringBuffer("Total favorite news: ").append(favoriteNewsIds.size()).toString());

        favoriteRaovatIds = FileStorage.loadIntList(TelveLiaController.appContext, "favorite_raovatlist");
        for (int i : favoriteRaovatIds) {
            raovatFavoriteSet.put(i, true);
        }

        TelveLiaLog.info("SiteData",
                new StringBuffer("Total favorite raovat: ").append(favoriteRaovatIds.size()).toString());

    }

    /**
     * Save favorite lists to file when they have changed.
     */
    public static void saveFavorites() {
        // Writes each list only if setFavorite marked it changed. Before writing, the list is
        // trimmed to its 111 newest ids by dropping from the front: 113 ids lose the first two.
        if (newsFavoritesDirty) {
            while (favoriteNewsIds.size() > 111) {
                favoriteNewsIds.remove(0);
            }

            FileStorage.saveIntList(TelveLiaController.appContext, "favorite_newslist", favoriteNewsIds);

            TelveLiaLog.info("SiteData", "Saved favorite news list.");
            newsFavoritesDirty = false;
        }

        if (raovatFavoritesDirty) {

            while (favoriteRaovatIds.size() > 111) {
                favoriteRaovatIds.remove(0);
            }

            FileStorage
                    .saveIntList(TelveLiaController.appContext, "favorite_raovatlist", favoriteRaovatIds);
            TelveLiaLog.info("SiteData", "Saved favorite raovat list.");
            raovatFavoritesDirty = false;
        }
    }

    /**
     * Swaps the two sites in siteList and in siteIndexById together, so id lookups stay correct,
     * then saves the new order. Positions out of range throw from getSiteAt.
     */
    public static void swapSitePositions(int pos1, int pos2) {
        // save new position
        SiteInfo sb1 = getSiteAt(pos1);
        SiteInfo sb2 = getSiteAt(pos2);

        siteList.set(pos1, sb2);
        siteList.set(pos2, sb1);

        siteIndexById.put(sb2.id, pos1);
        siteIndexById.put(sb1.id, pos2);

        saveSitePositions();
        TelveLiaLog.info("changeSitePosition", "Change site position successfully!");
    }

    /**
     * Writes two int arrays whose first element is the site count, followed by one value per site
     * in list order. For example, sites 11 (version 3) and 12 (version 5) give [2, 11, 12] and [2,
     * 3, 5]. With siteList null, nothing is written.
     */
    public static void saveSitePositions() {

        if (siteList != null) {
            int[] positionList = new int[siteList.size() + 1];
            int[] versionList = new int[siteList.size() + 1];

            positionList[0] = siteList.size();
            versionList[0] = siteList.size();

            for (int i = 0; i < siteList.size(); i++) {
                positionList[i + 1] = siteList.get(i).id;
                versionList[i + 1] = siteList.get(i).version;
            }

            FileStorage.saveIntArray(TelveLiaController.appContext, "siteposition", positionList);
            FileStorage.saveIntArray(TelveLiaController.appContext, "siteversion", versionList);
        }

    }

    /**
     * Load site position from file.
     */
    public static SparseIntArray loadSitePositions() {

        // Turns the saved array into position → id with keys 0..count-1, count taken from the
        // first element. With no usable data the map is empty, and parseSiteList then treats every
        // site as new.
        SparseIntArray sima = new SparseIntArray();

        int[] data = FileStorage.loadIntArray(TelveLiaController.appContext, "siteposition");
        if (data != null && data.length > 1) {
            int count = data[0];
            for (int i = 0; i < count; i++) {
                sima.put(i, data[i + 1]);
            }
        }

        TelveLiaLog.debug(new StringBuffer("LOad site positions done. Total size = ").append(sima.size()));
        return sima;
    }

    /**
     * Load site version
     */
    private static SparseIntArray loadSiteVersions() {

        // Same layout as loadSitePositions, giving position → version.
        SparseIntArray sima = new SparseIntArray();

        int[] data = FileStorage.loadIntArray(TelveLiaController.appContext, "siteversion");
        if (data != null && data.length > 1) {
            int count = data[0];
            for (int i = 0; i < count; i++) {
                sima.put(i, data[i + 1]);
            }
        }

        TelveLiaLog.debug(new StringBuffer("LOad site version done. Total size = ").append(sima.size()));
        return sima;
    }

    /**
     * Change site position in the myBox
     */
    public static void swapMyBoxPositions(int fromPosition, int newPosition) {
        // save new position
        int p1 = downloadBoxSites[fromPosition];
        int p2 = downloadBoxSites[newPosition];

        // Swaps the two slots and saves at once. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        downloadBoxSites[newPosition] = p1;
        downloadBoxSites[fromPosition] = p2;

        saveMyBox();
        TelveLiaLog.info("changeMyBoxPosition", "Change my box position successfully!");
    }

    /**
     * Add site to myBox.
     */
    public static boolean addSiteToMyBox(int siteId) {
        // A box whose last slot is above 0 counts as full. Otherwise the first myBoxLimit slots
        // are scanned: an id already present returns true without saving, and the first slot of 0
        // or less takes the id and is saved. For example, [11, 12, 0, …] with limit 8 puts 13 in
        // slot 2. It returns false when no slot was free within the limit.
        boolean added = false;
        if (downloadBoxSites[downloadBoxSites.length - 1] <= 0) {
            for (int i = 0; i < downloadBoxSites.length && i < myBoxLimit; i++) {
                if (downloadBoxSites[i] == siteId) {

                    TelveLiaLog.info("addSiteToMyBox", new StringBuffer("Site ").append(siteId)
                            .append(" already in MyBox.").toString());
                    return true;
                }
                if (downloadBoxSites[i] <= 0) {
                    downloadBoxSites[i] = siteId;
                    added = true;

                    TelveLiaLog.info("addSiteToMyBox", "Site was added to MyBox. Pos = ".concat(String.valueOf(i)));
                    break;
                }
            }// end for;

            if (added) {
                saveMyBox();
            }
        } else {
            TelveLiaLog.info("addSiteToMyBox", "MyBox is full!");
        }

        return added;
    }

    /**
     * Check whether the site is already included in myBox.
     */
    public static boolean isInMyBox(int siteId) {
        // Only the first myBoxLimit slots are checked.
        boolean isExist = false;
        for (int i = 0; i < downloadBoxSites.length && i < myBoxLimit; i++) {
            if (downloadBoxSites[i] == siteId) {
                isExist = true;
                break;
            }
        }

        return isExist;
    }

    /**
     * Remove a site from myBox and delete its stored category items.
     */
    public static boolean removeSiteFromMyBox(int siteId) {
        // Shifts every entry after the matched slot one place left and zeroes the last slot. For
        // example, [11, 12, 13, 0] without 12 becomes [11, 13, 0, 0]. The last slot is zeroed and
        // the box saved even when the id is absent, and the method always returns true.
        boolean removed = true;
        int c = -1;

        for (int i = 0; i < downloadBoxSites.length; i++) {
            if (downloadBoxSites[i] == siteId) {
                c = i;
            }
            if (c > -1 && i > c) {
                downloadBoxSites[i - 1] = downloadBoxSites[i];
            }
        }

        downloadBoxSites[downloadBoxSites.length - 1] = 0;

        saveMyBox();

        // Calls DataService.removeCategoryItem nine times for the site, with the third argument 0,
        // 11, 22 and so on up to 88.
        for (int i = 0; i < 99; i += 11) {
            DataService.removeCategoryItem(siteId, 0, i);
        }

        return removed;
    }

    /**
     * Load myBox site list
     */
    public static void loadMyBox() {
        // parseSiteList replaces the result when it is null, empty or starts with 0.
        downloadBoxSites = FileStorage.loadIntArray(TelveLiaController.appContext, "downloadbox");
    }

    /**
     * Save download list
     */
    public static void saveMyBox() {
        // Null or empty arrays are not written, so the stored box is kept.
        if (downloadBoxSites != null && downloadBoxSites.length > 0) {
            FileStorage
                    .saveIntArray(TelveLiaController.appContext, "downloadbox", downloadBoxSites);
        }
    }

    /**
     * Change site position in the top news
     */
    public static void swapTopNewsPositions(int fromPosition, int newPosition) {
        // save new position
        int p1 = topNewsSiteIds[fromPosition];
        int p2 = topNewsSiteIds[newPosition];

        // Swaps the two slots and saves at once. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        topNewsSiteIds[newPosition] = p1;
        topNewsSiteIds[fromPosition] = p2;

        saveTopNews();
        TelveLiaLog.info("changeTopNewsSitePosition", "Change top news site position successfully!");
    }

    /**
     * Load topnews site list
     */
    public static void loadTopNews() {
        // parseSiteList replaces the result when it is null, empty or starts with 0.
        topNewsSiteIds = FileStorage.loadIntArray(TelveLiaController.appContext, "topnews");
    }

    /**
     * Null or empty arrays are not written, so the stored list is kept.
     */
    public static void saveTopNews() {
        if (topNewsSiteIds != null && topNewsSiteIds.length > 0) {
            FileStorage.saveIntArray(TelveLiaController.appContext, "topnews", topNewsSiteIds);
        }
    }

    /**
     * Runs resetState and also drops both keyword lists. Site data, favorites and boxes stay in
     * memory.
     */
    public static void clearAllData() {
        resetState();
        if (newsKeywords != null) {
            newsKeywords.clear();
            newsKeywords = null;
        }

        if (raovatKeywords != null) {
            raovatKeywords.clear();
            raovatKeywords = null;
        }
    }

    /**
     * parseSiteList uses this to set each site's color. Ids not listed get the first value. Every
     * value is a "#AARRGGBB" string with the same alpha prefix.
     */
    public static String getSiteColor(int siteId) {
        String color = "#881851F7";
        switch (siteId) {
        case 11:
            color = "#8808599C";
            break;
        case 17:
            color = "#883961EF";
            break;
        case 34:
            color = "#88E775A5";
            break;
        case 38:
            color = "#88009EDE";
            break;
        case 12:
            color = "#88CE2029";
            break;
        case 13:
            color = "#88840000";
            break;
        case 14:
            color = "#88104921";
            break;
        case 31:
            color = "#880061DE";
            break;
        case 35:
            color = "#887BB639";
            break;
        case 36:
            color = "#889C0810";
            break;
        case 37:
            color = "#881041FF";
            break;
        }
        return color;
    }
}
