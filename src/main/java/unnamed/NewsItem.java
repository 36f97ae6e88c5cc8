/*
 * Models a news or classified item and converts it between the server's tagged item list and Java
 * objects. parseList reads each <n> element field by field, turns the nd Unix time into a display
 * string and unescapes the text fields. serialize writes the same tags back, so a favourite saved
 * this way parses to an equal item. getImageUrls expands an item into one entry per image for the
 * slide show. The boolean helpers all depend on whether content or videoUrl is filled.
 * SiteData.newsSeenSet is shared state that parseList reads and writes when asked to skip seen
 * items.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One news or raovat item of an item list: <nl> holding one <n> per item. A list item has
 * no body; the details answer of the same item has one (content), and the screens ask for the
 * details while it is missing.
 */
public class NewsItem implements java.io.Serializable {
    /**
     * The key in SiteData.newsSeenSet, and part of every image path built for the item.
     */
    public int newsId;
    /**
     * SiteData.getSiteName turns this into the site name used in image paths.
     */
    public int siteId;
    public int categoryId;
    /**
     * Set to 0 when the element has no img tag; getImageUrls makes one entry for each image
     * counted here.
     */
    public int imageCount;
    public String title;
    /**
     * The date as shown, made from the Unix time "nd" by AppHelper.timeAgo.
     */
    public String date;
    public String brief;
    /**
     * The original article URL; for site 9 (raovat) the poster's phone number.
     */
    public String link;
    /**
     * "newsId.siteId,newsId.siteId,..."; "" when the item has no other sources.
     */
    public String sourceList;
    public String videoUrl;
    /**
     * Size of image 1 as "WxH"; "" when unknown.
     */
    public String imageSize;

    /**
     * Set only on the per-image items of getImageUrls: the image path and the image number.
     */
    public String imageUrl;
    public int imageNumber;

    /**
     * The raw Unix time from nd, kept so that serialize can write it back; date holds only its
     * display form.
     */
    private int time;
    private String author;
    /**
     * Null for list items that have no nc text; hasContent and its aliases test this field.
     */
    private String content;

    /**
     * Items come in the order of the list. With skipSeen, items whose id is already in
     * SiteData.newsSeenSet are dropped and the others are added to it, so a page that overlaps
     * the pages before it adds only new items; the callers that pass true reset the set when a
     * new list starts. hasImage is not used by the parsing: each item carries its own image
     * count. A parse error ends the list at the items read before it.
     */
    public static ArrayList<NewsItem> parseList(String xml, boolean skipSeen, boolean hasImage) {
        ArrayList<NewsItem> items = new ArrayList<NewsItem>();
        try {
            List<String> elements = XmlParser.findAllElements(xml, "n");
            for (String element : elements) {
                XmlParser parser = new XmlParser(element);

                NewsItem item = new NewsItem();
                // ni, pi and nd are read with getInt and no default, while ci, img, ns, nsl and
                // nis fall back to 0 or "".
                item.newsId = parser.getInt("ni");
                item.siteId = parser.getInt("pi");
                item.categoryId = parser.getIntOrDefault("ci", 0);
                item.imageCount = parser.getIntOrDefault("img", 0);
                item.time = parser.getInt("nd");
                item.date = AppHelper.timeAgo(item.time);
                // unescape passes null through, so a field whose text is null stays null.
                item.title = unescape(parser.getText("nt"));
                item.brief = unescape(parser.getTextOrDefault("ns", ""));
                item.author = unescape(parser.getText("na"));
                item.content = unescape(parser.getText("nc"));
                item.link = unescape(parser.getText("nu"));
                item.videoUrl = unescape(parser.getText("nv"));
                // nsl and nis are stored as read, without unescaping.
                item.sourceList = parser.getTextOrDefault("nsl", "");
                item.imageSize = parser.getTextOrDefault("nis", "");

                // Example: after a page with ids 4 and 5, a page holding 5, 6 and 7 yields only 6
                // and 7, which are then marked as seen.
                if (skipSeen) {
                    // A duplicate id within the same page is dropped too, because each id is
                    // marked before the next element is read.
                    if (SiteData.newsSeenSet.get(item.newsId)) {
                        continue;
                    }
                    SiteData.newsSeenSet.put(item.newsId, true);
                }
                items.add(item);
            }
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(NewsItem.class.getSimpleName(), "Error parse news item list.", error);
        }
        return items;
    }

    public static ArrayList<NewsItem> parseNewsItems(String xml, boolean skipSeen, boolean hasImage) {
        return parseList(xml, skipSeen, hasImage);
    }

    /**
     * One <n> element with every field the item has, text escaped, so that the favourite list
     * DataService.buildFavoriteItemList makes from it parses back to the same item. Returns null
     * on error.
     */
    public static byte[] serialize(NewsItem item) {
        try {
            StringBuffer element = new StringBuffer("<n>");
            // Numeric fields are always written, even when they are 0, so ci and img parse back to
            // the same values.
            element.append(XmlUtils.toXmlElement("ni", item.newsId))
                    .append(XmlUtils.toXmlElement("pi", item.siteId))
                    .append(XmlUtils.toXmlElement("ci", item.categoryId))
                    .append(XmlUtils.toXmlElement("img", item.imageCount))
                    .append(XmlUtils.toXmlElement("nd", item.time));
            appendText(element, "nt", item.title);
            appendText(element, "ns", item.brief);
            appendText(element, "na", item.author);
            appendText(element, "nc", item.content);
            appendText(element, "nu", item.link);
            appendText(element, "nv", item.videoUrl);
            appendText(element, "nsl", item.sourceList);
            appendText(element, "nis", item.imageSize);
            element.append("</n>");
            return element.toString().getBytes("UTF-8");
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(NewsItem.class.getSimpleName(), "Error serialize news item.", error);
            return null;
        }
    }

    /**
     * One item per image, for the slide show. Image 1 has the path sized for the item's image
     * width, the others the path sized for the screen, as the details page builds them.
     */
    public static List<NewsItem> getImageUrls(NewsItem item) {
        List<NewsItem> images = new ArrayList<NewsItem>();
        // Looked up once, and every image path below uses this same site name.
        String siteName = SiteData.getSiteName(item.siteId);
        // Numbers run from 1 to imageCount: imageCount 3 gives entries 1, 2 and 3, and imageCount
        // 0 gives an empty list.
        for (int i = 1; i <= item.imageCount; i++) {
            NewsItem image = new NewsItem();
            image.newsId = item.newsId;
            image.siteId = item.siteId;
            image.title = item.title;
            image.imageNumber = i;
            if (i == 1) {
                // The size passed here is getImageSize, which is the width parsed from imageSize,
                // or 1 when that width is unknown.
                image.imageUrl = ImageCache.getFullImagePath(siteName, item.newsId, item.getImageSize());
            } else {
                image.imageUrl = ImageCache.getImagePath(siteName, item.newsId, i);
            }
            images.add(image);
        }
        return images;
    }

    /**
     * Undoes the escaping of <, > and & (and turns &nbsp; into a space).
     */
    private static String unescape(String text) {
        String unescaped = TextNormalizer.unescapeHtml(text);
        return unescaped == null ? null : unescaped.replace("&amp;", "&");
    }

    /**
     * A missing value writes no element, so it parses back as missing.
     */
    private static void appendText(StringBuffer element, String tag, String value) {
        if (value != null) {
            element.append(XmlUtils.toXmlElement(tag, value, true));
        }
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return brief;
    }

    /**
     * The caption under a slide-show image: the item's title.
     */
    public String getCaption() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * The body: "{N}" places image N, a "}" elsewhere is a line break.
     */
    public String getContent() {
        return content;
    }

    public String getBody() {
        return content;
    }

    public String getUrl() {
        return link;
    }

    public int getImageCount() {
        return imageCount;
    }

    /**
     * Width of image 1, from imageSize; 1 when the size is unknown, since callers divide by it.
     */
    public int imageWidth() {
        // For "640x480", indexOf('x') is 3, so the width is "640". "" or any value shorter than
        // four characters gives 1.
        return imageSize.length() < 4 ? 1 : Integer.parseInt(imageSize.substring(0, imageSize.indexOf('x')));
    }

    public int imageHeight() {
        // For "640x480", the text after the x gives 480.
        return imageSize.length() < 4 ? 1 : Integer.parseInt(imageSize.substring(imageSize.indexOf('x') + 1));
    }

    public int getImageSize() {
        // Used as the size argument of ImageCache.getFullImagePath in getImageUrls.
        return imageWidth();
    }

    /**
     * The list thumbnail path (ImageCache.getMediumImagePath) is built from the article id.
     */
    public int getArticleId() {
        return newsId;
    }

    public boolean isVideo() {
        // An empty videoUrl counts as no video, the same as null.
        return videoUrl != null && videoUrl.length() > 0;
    }

    public boolean hasVideo() {
        return isVideo();
    }

    /**
     * True when the body is here, i.e. the details have been loaded.
     */
    public boolean hasContent() {
        // An empty body counts as missing, the same as null.
        return content != null && content.length() > 0;
    }

    public boolean isDownloaded() {
        return hasContent();
    }

    public boolean isDetailsLoaded() {
        return hasContent();
    }

    /**
     * True while the body is missing, i.e. the details still have to be requested
     * (TelveLiaController.loadNewsDetails). The opposite of hasContent.
     */
    public boolean needsDetails() {
        return !hasContent();
    }

    public boolean isContentMissing() {
        return !hasContent();
    }

    /**
     * Called before the details screen opens. The item holds no download of its own: the body
     * is either here already or is requested by the details screen (needsDetails), so there is
     * nothing to do.
     */
    public void loadDetails() {
    }

    /**
     * Like cancelDownload, this only calls the empty loadDetails, so it leaves the item unchanged.
     */
    public void releaseContent() {
        loadDetails();
    }

    public void cancelDownload() {
        loadDetails();
    }
}
