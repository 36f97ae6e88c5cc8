package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class IoUtils {
    /**
     * The system directory separator character.
     */
    public static final char fileSeparatorChar = File.separatorChar;

    /**
     * Line separator.
     *
     * <code>"\r\n"</code> on Windows and <code>"\n"</code> on other platforms.
     */
    public static final String lineSeparator;
    static {
        // PrintWriter writes one println into the buffer to capture the line separator; capacity 4
        // holds "\r\n".
        BuilderWriter buf = new BuilderWriter(4);
        PrintWriter writer = new PrintWriter(buf);
        writer.println();
        lineSeparator = buf.toString();
        writer.close();
    }

    public static int copy(InputStream input, OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        // -1 means more than Integer.MAX_VALUE bytes were copied, not that nothing was; the copy
        // has already finished.
        return count > Integer.MAX_VALUE ? -1 : (int) count;
    }

    public static long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyWithBuffer(input, output, new byte[4096]);
    }

    /**
     * Copy bytes from a large (over 2GB) <code>InputStream</code> to an <code>OutputStream</code>.
     * This method uses the provided buffer, so there is no need to use a <code>BufferedInputStream</code>.
     *
     * @param input    the <code>InputStream</code> to read from
     * @param output   the <code>OutputStream</code> to write to
     * @param buffer   the buffer to use for the copy
     * @return the number of bytes copied
     * @throws NullPointerException if the input or output is null
     * @throws IOException          if an I/O error occurs
     */
    public static long copyWithBuffer(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        // Reads until end of stream; neither stream is flushed or closed.
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
