/*
 * Holds one category's id and title, and converts category lists to and from the tagged layout
 * used by the server answer and the local save. parseList pulls out every <c> element and reads ci
 * as the id and cn as the title. encode writes the cht count followed by one <c> per category and
 * returns UTF-8 bytes. getCategoryName and toDisplayName strip a leading index from a title for
 * display.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One category (channel) of a site, and the codec of the channel list:
 * <ch><cht>COUNT</cht><c><ci>ID</ci><cn>TITLE</cn></c>...</ch>.
 * Titles may start with an index, e.g. "1. Thời sự".
 */
public class CategoryEncoder {
    public int id;
    public String title;

    public CategoryEncoder(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Categories in list order. fromServer undoes the escaping of <, > and & in the
     * titles of a server answer; the list saved by encode is read back with false. A parse error ends the list at the categories
     * read before it.
     */
    public static ArrayList<CategoryEncoder> parseList(String xml, boolean fromServer) {
        ArrayList<CategoryEncoder> categories = new ArrayList<CategoryEncoder>();
        try {
            List<String> elements = XmlParser.findAllElements(xml, "c");
            for (String element : elements) {
                XmlParser parser = new XmlParser(element);
                String title = parser.getText("cn");
                // A null title is kept as null, and only server titles go through unescaping.
                if (fromServer && title != null) {
                    title = TextNormalizer.unescapeHtml(title).replace("&amp;", "&");
                }
                categories.add(new CategoryEncoder(parser.getInt("ci"), title));
            }
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(CategoryEncoder.class.getSimpleName(), "Error parse category list.", error);
        }
        return categories;
    }

    /**
     * The list in the layout parseList reads, for DataService.saveSiteData. Returns null on error.
     */
    public static byte[] encode(ArrayList<CategoryEncoder> categories) {
        try {
            XmlBuilder builder = new XmlBuilder("ch");
            // The count is written first, but parseList never reads cht: it counts the <c>
            // elements itself.
            builder.addIntElement("cht", categories.size());
            for (CategoryEncoder category : categories) {
                XmlBuilder b = new XmlBuilder("c");
                b.addIntElement("ci", category.id);
                b.addElement("cn", category.title);
                // Each <c> element is built by its own builder and appended to the outer one as
                // finished text.
                builder.addRaw(b.build());
            }
            return builder.build().getBytes("UTF-8");
        } catch (Exception error) {
            TelveLiaLog.errorWithStack(CategoryEncoder.class.getSimpleName(), "Error encode category list.", error);
            return null;
        }
    }

    /**
     * The title without its index: a prefix of one to three characters before a dot is dropped
     * with the character after the dot, so "12. Sport" gives "Sport".
     */
    public static String getCategoryName(CategoryEncoder category) {
        String name = category.title;
        int idx = name.indexOf('.');
        // idx > 0 rules out a title with no dot (indexOf gives -1) and a title that starts with a
        // dot. idx < 4 limits the prefix to three characters, so "2. News" (idx 1) becomes "News",
        // while "Sports news. Today" (idx 11) is returned unchanged.
        if (idx > 0 && idx < 4) {
            name = name.substring(idx + 2);
        }
        return name;
    }

    public static String toDisplayName(CategoryEncoder category) {
        return getCategoryName(category);
    }
}
