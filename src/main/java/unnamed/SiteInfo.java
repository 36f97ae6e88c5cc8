/*
 * Public-field record of one site, filled directly by parsers and adapters. Its getter aliases map
 * onto only three fields: name, englishName and id, plus logoPath for the logo. compareTo orders
 * by originTimeStamp descending, so sorting a list puts the most recent top news first. The icon
 * path accessors all go through iconUrl, which defers to ImageCache.
 */
package unnamed;

/**
 * One news site of the site list (SiteData.parseSiteList), also used as a front-page slot that
 * carries only the site id, and as a throwaway holder for ad unit ids. englishName is the key the
 * image paths are built from (SiteData.siteNames keeps the same value).
 */
public class SiteInfo implements Comparable<SiteInfo> {
    public int id;
    public String name;
    public String shortName;
    public String folder;
    public String englishName;
    public int type;
    public String logoPath;
    public String color;
    public int version;
    public String adCode;
    public String fbAdCode;
    public String fnAdCode;
    public String amnAdCode;
    public String gaCode;

    /**
     * Top news of the site (SiteData.parseSiteTopNews). topNewsId stays null until one is set,
     * and MainSlideAdapter leaves such sites out of its reordered list.
     */
    public Integer topNewsId;
    /**
     * Timestamp of the top news; compareTo sorts on this field alone.
     */
    public int originTimeStamp;
    public String topNewsTitle;

    /**
     * Set by NewsSlideAdapter on a stand-in site; nothing reads it.
     */
    public String xml;

    /**
     * Key of the site's saved channel list (DataService.readSiteData). No parser sets it, so it
     * stays 0.
     */
    public int channelId;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    /**
     * The site's folder name in image paths, e.g. "/NEWS/<textId>/...".
     */
    public String getTextId() {
        // getCode, getIcon and getIconUrl also return englishName as stored, just as this method
        // does.
        return englishName;
    }

    public String getCode() {
        return englishName;
    }

    /**
     * The icon key, for ImageCache.getIconPath.
     */
    public String getIcon() {
        return englishName;
    }

    public String getIconUrl() {
        return englishName;
    }

    /**
     * The icon file is this name with 'Đ' replaced by 'D', plus ".png".
     */
    public String iconName() {
        return englishName;
    }

    /**
     * The icon image path, or null when the site has no englishName (a stand-in site).
     */
    public String iconUrl() {
        // Returns null rather than calling ImageCache.getIconPath without a key.
        return englishName != null ? ImageCache.getIconPath(englishName) : null;
    }

    public String iconPath() {
        return iconUrl();
    }

    public String getIconName() {
        return iconUrl();
    }

    public String getLogoUrl() {
        return logoPath;
    }

    /**
     * The site id, as selectChannel and openSite take it.
     */
    public int getChannelId() {
        return id;
    }

    /**
     * Newest top news first; sites without one go last.
     */
    public int compareTo(SiteInfo another) {
        // The comparison is reversed: for timestamps 200 and 100, the site with 200 gets -1 and
        // sorts first, while equal stamps tie at 0.
        return another.originTimeStamp < originTimeStamp ? -1 : (another.originTimeStamp == originTimeStamp ? 0 : 1);
    }
}
