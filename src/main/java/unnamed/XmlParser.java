/*
 * Pulls values out of XML text by plain string search rather than parsing. The instance methods
 * read one simple element from the stored text, and the static finders scan a given string for the
 * first or every occurrence of an opening tag. Values are the raw text between tags with no entity
 * decoding, and single-value lookups use only the first match.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class XmlParser {
    private String xml;

    public XmlParser(String xmlContent) throws Exception {
        if ((xmlContent == null) || (xmlContent.length() == 0))
            throw new Exception("Input string is null.");
        this.xml = xmlContent;
    }

    /**
     * Reads only the first "<tag>" without attributes, up to the first "</tag>". Returns "" for an
     * empty element and null when either tag is missing or the close tag comes first. Without
     * "<tag>", valueStart is tagName.length() + 1 and no close tag is looked for.
     */
    public String getText(String tagName) throws Exception {
        // For "id" in "<id>42</id>" the open tag is at 0, valueStart is 4 and the close tag at 6,
        // giving "42".
        int valueStart = xml.indexOf(new StringBuffer("<").append(tagName).append('>').toString()) + tagName.length() + 2;
        int valueEnd = valueStart > tagName.length() + 1 ? xml.indexOf(new StringBuffer("</").append(tagName).append('>').toString()) : -1;
        String ret = null;
        if (valueEnd > valueStart)
            ret = xml.substring(valueStart, valueEnd);
        else if (valueEnd == valueStart)
            ret = "";
        return ret;
    }


    /**
     * Unlike getText, an empty element also yields defaultText, since only valueStart < valueEnd
     * takes the substring.
     */
    public String getTextOrDefault(String tagName, String defaultText) throws Exception {
        int valueStart = xml.indexOf(new StringBuffer("<").append(tagName).append('>').toString()) + tagName.length() + 2;
        int valueEnd = valueStart > tagName.length() + 1 ? xml.indexOf(new StringBuffer("</").append(tagName).append('>').toString()) : -1;
        String ret = defaultText;
        if (valueStart < valueEnd)
            ret = xml.substring(valueStart, valueEnd);
        return ret;
    }

    /**
     * Return -1 if the tag has no value.
     */
    public int getInt(String tagName) throws Exception {
        int valueStart = xml.indexOf(new StringBuffer("<").append(tagName).append('>').toString()) + tagName.length() + 2;
        int valueEnd = valueStart > tagName.length() + 1 ? xml.indexOf(new StringBuffer("</").append(tagName).append('>').toString()) : -1;
        // A non-numeric value makes Integer.parseInt throw NumberFormatException instead of giving
        // -1.
        return (valueStart >= valueEnd) ? -1 : Integer.parseInt(xml.substring(valueStart, valueEnd));
    }


    public int getIntOrDefault(String tagName, int defaultValue) throws Exception {
        int valueStart = xml.indexOf(new StringBuffer("<").append(tagName).append('>').toString()) + tagName.length() + 2;
        int valueEnd = valueStart > tagName.length() + 1 ? xml.indexOf(new StringBuffer("</").append(tagName).append('>').toString()) : -1;
        return (valueStart >= valueEnd) ? defaultValue : Integer.parseInt(xml.substring(valueStart, valueEnd));
    }

    @Override
    public String toString() {
        return xml;
    }

    /**
     * Reads from the opening tag to the next '<'. The test start > tag.length() needs the opening
     * tag at index 1 or later, so a tag at index 0 or an absent one gives null, as do an empty
     * value and no following '<'.
     */
    public static String findTagValue(final String xml, String tag) {
        tag = openTag(tag);
        final int start = xml.indexOf(tag) + tag.length(),
                end = xml.indexOf('<', start);
        return (start > tag.length() && start < end) ? xml.substring(start, end) : null;
    }

    public static String findTagValueOrDefault(final String xml, String tag, String defaultTagValue) {
        tag = openTag(tag);
        final int start = xml.indexOf(tag) + tag.length(),
                end = xml.indexOf('<', start);
        return (start > tag.length() && start < end) ? xml.substring(start, end) : defaultTagValue;
    }

    /**
     * @param xml input xml
     * @param tag finding tag
     * @return parsed value, or -1 if missing or invalid
     */
    public static int findIntTagValue(String xml, String tag) {
        final String value = findTagValue(xml, tag);
        if (value != null)
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
            }
        return -1;
    }

    /**
     * Returns each whole element, tags included: "<r><i>a</i><i>b</i></r>" with "i" gives
     * "<i>a</i>" and "<i>b</i>". Without a plain "<tag>", every search switches to "<tag " to
     * catch elements with attributes, still ending at "</tag>".
     */
    public static List<String> findAllElements(final String xml, final String tagName) {
        final List<String> elements = new ArrayList<String>();
        String open = openTag(tagName);
        final String close = closeTag(tagName);
        int oIndex = xml.indexOf(open), cIndex;
        if (oIndex == -1) {
            // Fall back to an opening tag that carries attributes
            open = new StringBuffer("<").append(tagName).append(' ').toString();
            oIndex = xml.indexOf(open);
        }
        cIndex = xml.indexOf(close, oIndex) + close.length();
        // Loops until indexOf returns -1; a match at index 0 also ends the loop and is not
        // collected.
        while (oIndex > 0) {
            if (cIndex > oIndex)
                elements.add(xml.substring(oIndex, cIndex));
            oIndex = xml.indexOf(open, oIndex + 1);
            cIndex = xml.indexOf(close, oIndex) + close.length();
        }
        return elements;
    }

    /**
     * Find and return all values in xml.
     * @param xml source xml
     * @param tag finding tag
     * @return list of values
     */
    public static List<String> findAllTagValues(String xml, String tag) {
        // Collects the text from each opening tag to the next '<', so an empty element adds "" and
        // a nested one adds the text before its first child; the example above gives "a" and "b".
        final List<String> elements = new ArrayList<String>();
        String open = openTag(tag);
        int oIndex = xml.indexOf(open), cIndex = xml.indexOf('<', oIndex + 1);
        while (oIndex > 0) {
            if (cIndex > oIndex)
                elements.add(xml.substring(oIndex + open.length(), cIndex));
            oIndex = xml.indexOf(open, oIndex + 1);
            cIndex = xml.indexOf('<', oIndex + 1);
        }
        return elements;
    }

    /**
     * Neither builder escapes or trims the name.
     */
    public static String openTag(final String name) {
        return new StringBuffer("<").append(name).append('>').toString();
    }

    public static String closeTag(final String name) {
        return new StringBuffer("</").append(name).append('>').toString();
    }
}
