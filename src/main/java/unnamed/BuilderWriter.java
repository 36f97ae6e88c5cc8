package unnamed;

import java.io.Serializable;
import java.io.Writer;

/**
 * Writer over an unsynchronized StringBuilder whose lock is never taken, so sharing across threads
 * needs outside locking. flush and close do nothing, so the content stays readable and writable
 * after close.
 */
public class BuilderWriter extends Writer implements Serializable {

    /**
     * The underlying builder.
     */
    private final StringBuilder buffer;

    /**
     * Construct a new instance with a {@link StringBuilder} of default
     * capacity.
     */
    public BuilderWriter() {
        this.buffer = new StringBuilder();
    }

    /**
     * Construct a new instance with a {@link StringBuilder} of the
     * specified capacity.
     *
     * @param capacity The initial capacity of the underlying
     *                 {@link StringBuilder}
     */
    public BuilderWriter(final int capacity) {
        this.buffer = new StringBuilder(capacity);
    }

    /**
     * Writes a subset of a character array.
     */
    @Override
    public void write(char[] value, int offset, int length) {
        // A null array is ignored; a bad offset or length still throws from StringBuilder.
        if (value != null) {
            buffer.append(value, offset, length);
        }
    }

    /**
     * Writes a String to the builder.
     *
     * @param value value to be appended
     */
    @Override
    public void write(final String value) {
        if (value != null) {
            buffer.append(value);
        }
    }

    /**
     * Flush the stream.
     */
    @Override
    public void flush() {
    }


    /**
     * Closing this writer has no effect.
     */
    @Override
    public void close() {
    }

    @Override
    public Writer append(final char value) {
        buffer.append(value);
        return this;
    }

    /**
     * Unlike write, a null sequence here is appended as "null".
     */
    @Override
    public Writer append(final CharSequence value) {
        buffer.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        buffer.append(value, start, end);
        return this;
    }

    /**
     * Returns {@link StringBuilder#toString()}.
     *
     * @return The contents of the String builder.
     */
    @Override
    public String toString() {
        return buffer.toString();
    }
}
