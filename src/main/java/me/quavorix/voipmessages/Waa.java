/* SKELETON: replaced by the attestation stand-in (issue 7). */
package me.quavorix.voipmessages;

import android.content.Context;
import java.util.ArrayList;

abstract class Waa {
    static String sign(Context context, GVoice gv, String thread, ArrayList<String> roster, long stamp) { return ""; }
}
