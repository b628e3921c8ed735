package text.codec;

import org.java_websocket.exceptions.InvalidDataException;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * 
 * UTF-8 conversion helpers.
 * 
 *
 */
public final class Utf8Codec {

    /**
     * Used for both malformed and unmappable input. With REPORT, bad bytes raise an exception
     * instead of being replaced. The field is a shared static, so changing it affects every later
     * decode.
     */
    public static CodingErrorAction strictAction = CodingErrorAction.REPORT;

    /**
     * Decode a UTF-8 byte sequence into a string. The input buffer is marked
     * before decoding and reset afterwards.
     */
    public static String decode(ByteBuffer cbuf) throws InvalidDataException {
        CharsetDecoder decoder = Charset.forName("UTF8").newDecoder();
        decoder.onMalformedInput(Utf8Codec.strictAction);
        decoder.onUnmappableCharacter(Utf8Codec.strictAction);
        try {
            ((Buffer) cbuf).mark();
            // Decoding consumes the buffer up to its limit. The reset returns the position to the
            // mark, so the caller can read the same bytes again.
            String token = decoder.decode(cbuf).toString();
            ((Buffer) cbuf).reset();
            return token;
        }
        catch (CharacterCodingException e) {
            throw new InvalidDataException(1007, e);
        }
    }

    /**
     * Encode a string as UTF-8 bytes.
     */
    public static byte[] encode(String token) {
        try {
            // "UTF8" is an alias of UTF-8, which every Java platform must support, so the catch is
            // not expected to run.
            return token.getBytes("UTF8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

}
