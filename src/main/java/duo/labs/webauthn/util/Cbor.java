/*
 * encode passes the value to write, which chooses the CBOR major type from the Java type and calls
 * head for the type-and-length prefix before writing the payload. Maps recurse on each key and
 * then each value, in iteration order. Anything else, including null, booleans and lists, throws
 * IllegalArgumentException.
 */
package duo.labs.webauthn.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A small CBOR (RFC 8949) encoder for what WebAuthn writes: integers, byte and text strings, and
 * maps of them (keys written in the order given).
 */
public final class Cbor {
    private static final int MAJOR_UNSIGNED = 0;
    private static final int MAJOR_NEGATIVE = 1;
    private static final int MAJOR_BYTES = 2;
    private static final int MAJOR_TEXT = 3;
    private static final int MAJOR_MAP = 5;

    private Cbor() {
    }

    public static byte[] encode(Object value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, value);
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Object value) {
        if (value instanceof Number) {
            // Numbers go through longValue, so fractions are truncated. A negative n is stored as
            // -1 - n; for example, -7 becomes 6, giving the single head byte 0x26.
            long n = ((Number) value).longValue();
            if (n >= 0) {
                head(out, MAJOR_UNSIGNED, n);
            } else {
                head(out, MAJOR_NEGATIVE, -1 - n);
            }
        } else if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            // Byte and text strings carry their length in the head. Text is measured in UTF-8
            // bytes, not chars.
            head(out, MAJOR_BYTES, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof String) {
            byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            head(out, MAJOR_TEXT, bytes.length);
            out.write(bytes, 0, bytes.length);
        } else if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            head(out, MAJOR_MAP, map.size());
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                write(out, entry.getKey());
                write(out, entry.getValue());
            }
        } else {
            throw new IllegalArgumentException("Cannot encode " + value);
        }
    }

    /**
     * The major type goes into the top three bits, and the shortest argument form is chosen:
     * values below 24 sit inline, larger ones follow as 1, 2, 4 or 8 big-endian bytes. For
     * example, a 32-byte string gets the head 0x58 0x20.
     */
    private static void head(ByteArrayOutputStream out, int major, long length) {
        int type = major << 5;
        if (length < 24) {
            out.write(type | (int) length);
        } else if (length < 0x100) {
            out.write(type | 24);
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, which is why the
            // shifts here and below each emit exactly one byte.
            out.write((int) length);
        } else if (length < 0x10000) {
            out.write(type | 25);
            out.write((int) (length >> 8));
            out.write((int) length);
        } else if (length < 0x100000000L) {
            out.write(type | 26);
            for (int shift = 24; shift >= 0; shift -= 8) {
                out.write((int) (length >> shift));
            }
        } else {
            out.write(type | 27);
            for (int shift = 56; shift >= 0; shift -= 8) {
                out.write((int) (length >> shift));
            }
        }
    }
}
