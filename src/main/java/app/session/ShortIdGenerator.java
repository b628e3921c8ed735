/*
 * Builds a random 22-character URL-safe Base64 id from a UUID, with four fixed leading bits.
 */
package app.session;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class ShortIdGenerator {

    public static final byte versionBits = Byte.parseByte("01110000", 2);
    public static final byte lowNibbleMask = Byte.parseByte("00001111", 2);

    @NonNull
    public static String randomId() {
        UUID uuid = UUID.randomUUID();
        // One spare byte after the 16 UUID bytes holds the moved byte.
        ByteBuffer serial = ByteBuffer.wrap(new byte[17]);
        serial.putLong(uuid.getMostSignificantBits());
        serial.putLong(uuid.getLeastSignificantBits());
        byte[] result = serial.array();
        // The original first byte moves to the end; the first byte gets the fixed high bits.
        result[16] = result[0];
        // Keeps the low four bits of the original byte and sets the high four bits to 0111.
        result[0] = (byte) (versionBits | (result[0] & lowNibbleMask));
        // 17 bytes encode to 23 characters, and the first 22 carry 132 bits. Those bits cover the
        // 4 fixed bits, the 124 other UUID bits in bytes 0 to 15, and the high nibble of byte 16,
        // so all 128 UUID bits survive the cut.
        return new String(Base64.encode(result, android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE), Charset.defaultCharset()).substring(0, 22);
    }

}
