/* SKELETON: replaced by the background check scheduler (issue 6). */
package me.quavorix.voipmessages;

import android.content.Context;

abstract class Alarms {
    static void schedule(Context context) { }
}
