/*
 * Reads single bytes and big-endian 16-bit values from a stream, and throws EOFException when the
 * stream ends before a value is complete.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads of the index files.
 */
public final class StreamReader {

    public static byte readByte(InputStream is) throws IOException {
        int b = is.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    public static short readShort(InputStream is) throws IOException {
        // Masking with 255 undoes sign extension, so bytes 0x01 then 0x02 give 258.
        int high = readByte(is) & 255;
        return (short) ((high << 8) | (readByte(is) & 255));
    }
}
