/*
 * Plain holder that the parser fills field by field through setters. Only the title, link, type
 * and image path are read back.
 */
package unnamed;

/**
 * One house ad of the ad list (SiteData.parseAdList). Its type is the site it advertises, and
 * its image is an asset image named after its id.
 */
public class AdItem {
    /**
     * Type of the ads for the raovat site (site 9); they go to SiteData.raovatAdList.
     */
    public static final int RAOVAT = 9;

    /**
     * Also the file name of the ad's image; see getImageUrl.
     */
    private int id;
    private int cost;
    private String title;
    private String subtitle;
    private String link;
    /**
     * The site this ad promotes, returned by getType.
     */
    private int site;

    public void setId(int id) {
        this.id = id;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * An http: URL, or else a package name (AppHelper.openAppOrUrl).
     */
    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setSite(int site) {
        this.site = site;
    }

    public int getType() {
        return site;
    }

    /**
     * "/ADS/<id>.png". The 'A' after the first slash makes it an asset image (ImageCache.isAssetImage),
     * kept in the files directory under "<id>.png".
     */
    public String getImageUrl() {
        // For example id 12 gives "/ADS/12.png".
        return new StringBuffer("/ADS/").append(id).append(".png").toString();
    }
}
