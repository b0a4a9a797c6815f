package net.garrimex.core.net.http.support.codec;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * The request-body encoding: Base64 of the body's bytes.
 */
public class CodecUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static byte[] encode(byte[] data) {
        // NO_WRAP keeps the output on one line; for example, the bytes of "hi" become "aGk=".
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /**
     * Bytes that are not so encoded give an empty string.
     */
    public static String decode(byte[] data) {
        try {
            // The decoded bytes are read as UTF-8, so non-UTF-8 bytes become replacement
            // characters instead of an error.
            return new String(Base64.decode(data, Base64.NO_WRAP), UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
