package unnamed;

public class XmlBuilder {
    private StringBuilder xmlBuilder;

    private int closingTagLength;

    public XmlBuilder() {
    }

    /**
     * @param rootTag Tag used as root tag
     * @throws Exception If root tag invalid.
     */
    public XmlBuilder(String rootTag) throws Exception {
        // Root is written open and closed at once, and every insert lands just before the closing
        // tag. Only this constructor creates the buffer.
        if ((rootTag == null) || (rootTag.length() < 1))
            throw new Exception("XMLSimpleBuilder: Root is null.");
        rootTag = rootTag.trim();
        closingTagLength = rootTag.length() + 2;
        xmlBuilder = new StringBuilder();
        xmlBuilder.append('<').append(rootTag).append('>');// root open
        xmlBuilder.append("</").append(rootTag).append('>');// root close
    }

    /**
     * Add you defined element to XML.
     */
    public void addElement(String tag, String value) {
        if (value == null)
            value = "";
        else {
            tag = tag.trim();
            value = value.trim();
        }
        // length - 1 - closingTagLength is where "</root>" starts: for "<r></r>", 7 - 1 - 3 = 3.
        // Values are not escaped.
        xmlBuilder.insert(xmlBuilder.length() - 1 - closingTagLength, new StringBuffer("\n<").append(tag).append(">").append(value).append("</").append(tag).append(">"));
    }

    public void addIntElement(String tag, int intValue) {
        addElement(tag, String.valueOf(intValue));
    }

    /**
     * Add element with raw xml. Used for nested element.
     */
    public void addRaw(String rawXMLString) {
        if (rawXMLString == null)
            rawXMLString = "";
        xmlBuilder.insert(xmlBuilder.length() - 1 - closingTagLength, rawXMLString.concat("\n"));
    }

    public String build() {
        return xmlBuilder.toString();
    }

    @Override
    public String toString() {
        return xmlBuilder.toString();
    }
}
