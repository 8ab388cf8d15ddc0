/*
 * Tells the resumed screens that stored data changed, so they reload.
 */
package me.quavorix.voipmessages;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands store changes to the open screens. */
abstract class Sync {
    /** The screens between onResume and onPause. */
    static final CopyOnWriteArrayList<BaseActivity> resumed = new CopyOnWriteArrayList<>();

    /** The last provider errors, shown by the inbox status line and Settings. */
    static volatile String voipError, gvError;
    static volatile boolean gvSignedOut;

    /** SKELETON: one check of every line (issue 6). */
    static java.util.ArrayList<Store.Msg> poll(android.content.Context context) { return new java.util.ArrayList<>(); }

    /** Has every resumed screen reload, on its main thread; callable from any thread. */
    static void changed() {
        for (BaseActivity screen : resumed) {
            screen.runOnUiThread(() -> {
                if (resumed.contains(screen)) screen.changed();
            });
        }
    }
}
