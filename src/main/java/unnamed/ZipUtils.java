/*
 * Tells gzip data from plain XML by its first two bytes, and inflates gzip data wholly into a new
 * byte array.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

/**
 * Gzip helpers for server responses. Requests send "gz" to ask the server for compressed XML.
 */
public class ZipUtils {

    /**
     * A gzip stream starts with the bytes 0x1f 0x8b; XML starts with '<'.
     */
    public static boolean isCompressed(byte[] data) {
        return data[0] == (byte) 0x1f && data[1] == (byte) 0x8b;
    }

    /**
     * A broken stream throws an unchecked exception, which reaches the caller.
     */
    public static byte[] unzip(byte[] data) {
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
            // The buffer starts at four times the compressed size and grows as needed, so the
            // estimate only saves copying.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            IoUtils.copy(in, out);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // IOException covers a truncated or corrupt gzip body, and the cause is kept.
            throw new IllegalStateException("Error unzip data: " + e.getMessage(), e);
        }
    }
}
