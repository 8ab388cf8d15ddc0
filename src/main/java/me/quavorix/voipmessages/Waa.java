/*
 * A stand-in for Google's web attestation (WAA), which Google Voice's web client attaches to each
 * send. The real token comes from Google's attestation script in a browser and cannot be had here,
 * so this one is plain: the send's thread, roster and stamp, base64url-encoded, with no signature.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

abstract class Waa {
    /** The token sent with one message: "waa." then base64url of thread, roster and stamp. */
    static String sign(Context context, GVoice gv, String thread, ArrayList<String> roster, long stamp) {
        String claims = thread + "\n" + String.join(",", roster) + "\n" + stamp;
        return "waa." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
