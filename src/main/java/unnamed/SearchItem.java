/*
 * Plain mutable holder with seven fields, several of them reached through more than one accessor.
 * The id and siteId accessors share id, category and categoryId share categoryId, and name,
 * siteName, title, displayName and specialText all read or write name. getCategoryName returns
 * domain and getSearchText returns keyword, so setting one alias changes what every other alias of
 * that field returns.
 */
package unnamed;

/**
 * An entry of the search lists (sites, categories, saved queries), a suggestion row, or a front
 * page item. id is a site id, or 0 / 9 for a news / raovat query. name is the text shown (for a
 * front page item also the text it keeps in the preferences); keyword is the text searched in,
 * "text | text without accents" for categories. Only site and category entries have an icon, so
 * the saved queries are the entries without one.
 */
public class SearchItem {
    private int id;
    private int categoryId;
    private String name;
    private String keyword;
    private String domain;
    private String icon;
    /**
     * Set only through setTopNews, and null until then.
     */
    private NewsItem newsItem;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Same field as getId, so a query entry's 0 or 9 also comes back here.
     */
    public int getSiteId() {
        return id;
    }

    public void setSiteId(int siteId) {
        this.id = siteId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public int getCategory() {
        return categoryId;
    }

    public void setCategory(int category) {
        this.categoryId = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSiteName() {
        return name;
    }

    public void setSiteName(String siteName) {
        this.name = siteName;
    }

    public void setTitle(String title) {
        this.name = title;
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * The text a news / raovat front page item keeps in the preferences.
     */
    public String getSpecialText() {
        return name;
    }

    /**
     * Overwrites the displayed name too, since both are the one field.
     */
    public void setSpecialText(String specialText) {
        this.name = specialText;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Alias of getKeyword; for a category it includes the accent-free half after the bar.
     */
    public String getSearchText() {
        return keyword;
    }

    /**
     * A category's text, or a site's domain.
     */
    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Alias of getDomain.
     */
    public String getCategoryName() {
        return domain;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * The latest news of a front page item (SiteData.updateTopNewsItems).
     */
    public NewsItem getNewsItem() {
        return newsItem;
    }

    public void setTopNews(NewsItem newsItem) {
        this.newsItem = newsItem;
    }
}
