/*
 * Static stream helpers: a close that accepts null, a close that swallows IOException, and a loop
 * that fills an array of a given length from a stream.
 */
package streams;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/** Stream buffer size, reading and closing helpers. */
public final class BufferSizes {
    public static final int DEFAULT_SIZE = 8192;

    public static void close(Closeable closeable) throws IOException {
        if (closeable != null) {
            closeable.close();
        }
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            close(closeable);
        } catch (IOException ignored) {
        }
    }

    /** Reads exactly length bytes, or throws when the stream ends before. */
    public static byte[] readBytes(InputStream stream, long length) throws IOException {
        byte[] data = new byte[(int) length];
        int offset = 0;
        while (offset < data.length) {
            // read may return fewer bytes than asked, so the loop advances by count until the
            // array is full. With length 0 it returns an empty array without reading.
            int count = stream.read(data, offset, data.length - offset);
            if (count == -1) {
                throw new IOException("Unexpected end of stream");
            }
            offset += count;
        }
        return data;
    }
}
