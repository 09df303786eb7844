/*
 * Stand-in for the account / sign-in service client library (native library "util"): the reply
 * encoding of that service, Base64 of the UTF-8 JSON text (w6.DataCodec.decode undoes it).
 */
package stub.account;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a reply as single-line Base64.
 */
final class ReplyCodec {
    private ReplyCodec() {
    }

    static String encode(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
