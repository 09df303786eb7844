/*
 * Turns an encoded service reply back into its JSON text.
 */
package w6;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The account service's reply encoding: Base64 of UTF-8 JSON text. */
public class DataCodec {
    public static String decode(String data) {
        // Whitespace is stripped because the basic decoder rejects it; malformed Base64 throws
        // IllegalArgumentException.
        return new String(Base64.getDecoder().decode(data.replaceAll("\\s", "")), StandardCharsets.UTF_8);
    }
}
