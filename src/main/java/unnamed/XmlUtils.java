/*
 * Builds single XML elements as StringBuffers and turns response bytes into text, unzipping first
 * when ZipUtils reports them compressed. Failures the byte helpers catch are logged and turned
 * into a null or unchanged result.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class XmlUtils {
    /**
     * Return xml element for key - value
     */
    public static StringBuffer toXmlElement(final String key, String value, boolean isEscape) {
        // With isEscape and a non-null value, only <, > and & become entities, e.g. key "n" and
        // "a<b" give "<n>a&lt;b</n>"; quotes stay and the key is never escaped. Otherwise the
        // value goes in raw, and a null value is written as "null".
        StringBuffer element = null;
        if (isEscape && (value != null)) {
            // Capacity is the value length plus 50 spare characters for the tags and entity
            // growth.
            element = new StringBuffer(value.length() + 50);
            element.append("<").append(key).append('>');
            for (int i = 0; i < value.length(); i++) {
                final char c = value.charAt(i);
                switch (c) {
                    case  '<':
                        element.append("&lt;");
                        break;
                    case '>':
                        element.append("&gt;");
                        break;
                    case '&':
                        element.append("&amp;");
                        break;
                    default:
                        element.append(c);
                        break;
                }
            }
            element.append("</").append(key).append(">");
        } else
            element = new StringBuffer("<").append(key).append('>').append(value).append("</").append(key).append(">");
        return element;
    }

    public static StringBuffer toXmlElement(final String key, int value) {
        return new StringBuffer("<").append(key).append('>').append(value).append("</").append(key).append(">");
    }

    public static StringBuffer toXmlElement(final String key, String value) {
        return new StringBuffer("<").append(key).append('>').append(value).append("</").append(key).append(">");
    }

    /**
     * Unzip and convert raw byte[] data to text based XML.
     */
    public static String decodeXml(byte[] rawDataBytes) {
        // Returns null when unzipping or decoding throws one of the two caught exceptions; any
        // other runtime exception leaves the method.
        String xml = null;
        try {
            if (ZipUtils.isCompressed(rawDataBytes)) {
                long startCount = System.currentTimeMillis();
                rawDataBytes = ZipUtils.unzip(rawDataBytes);
                TelveLiaLog.debug("XMLUtils-Unzip", new StringBuffer("Uncompression size: ").append(rawDataBytes.length).append(" total time: ").append(System.currentTimeMillis() - startCount));
            }
            xml = new String(rawDataBytes, "UTF-8");
        } catch (ArrayIndexOutOfBoundsException aie) {
            TelveLiaLog.errorWithStack("XMLUtils", "Error parse response XML. Array out of bound exception.", aie);
        } catch (UnsupportedEncodingException e) {
            TelveLiaLog.errorWithStack("XMLUtils", "Error get response XML.", e);
        }
        return xml;
    }

    /**
     * @param byteDataToDecode encoded byte array
     * @return unzip byte[] data
     */
    public static byte[] unzipIfCompressed(byte[] byteDataToDecode) {
        // On any failure the original bytes come back, since the variable is reassigned only after
        // unzip succeeds; uncompressed input is also returned unchanged.
        try {
            if (ZipUtils.isCompressed(byteDataToDecode)) {
                long startCount = System.currentTimeMillis();
                byteDataToDecode = ZipUtils.unzip(byteDataToDecode);
                TelveLiaLog.debug("XMLUtils-Unzip", "Uncompression size: " + byteDataToDecode.length + " total time: " + (System.currentTimeMillis() - startCount));
            }
        } catch (Exception e) {
            TelveLiaLog.errorWithStack("XMLUtils", "Error unzip response XML.", e);
        }
        return byteDataToDecode;
    }

    /**
     * @return string with UTF-8 encoded charset
     */
    public static String bytesToString(byte[] bytes) {
        // Null input or any decoding failure is logged and gives null.
        String xml = null;
        try {
            xml = new String(bytes, "UTF-8");
        } catch (Exception e) {
            TelveLiaLog.errorWithStack("XMLUtils", "Error get response XML from byte array.", e);
        }
        return xml;
    }
}
