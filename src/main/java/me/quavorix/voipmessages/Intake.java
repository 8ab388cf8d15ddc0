/*
 * Takes in the sends that a restart cut off: reports the unsent ones and repaints.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import java.util.ArrayList;

/** What comes back after the app restarts. */
abstract class Intake {
    /** Notifies the sends that no desktop request answered, then has the screens reload. */
    static void requestResend(Context context, ArrayList<Store.Msg> resend) {
        new SimTask(resend, context, 2).run();
    }
}
