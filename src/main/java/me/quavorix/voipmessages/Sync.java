/*
 * Checks every configured line for new messages, keeps the last provider errors for the inbox
 * status line and Settings, and tells the resumed screens that stored data changed, so they
 * reload.
 */
package me.quavorix.voipmessages;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/** The background check, and change notices to the open screens. */
abstract class Sync {
    /** The screens between onResume and onPause. */
    static final CopyOnWriteArrayList<BaseActivity> resumed = new CopyOnWriteArrayList<>();

    /** The last provider errors, shown by the inbox status line and Settings; null when fine. */
    static volatile String voipError, gvError;
    static volatile boolean gvSignedOut;

    /**
     * One check of every configured line. Stores what arrived and returns the rows that were
     * added; sandbox mode contacts no provider.
     */
    static synchronized ArrayList<Store.Msg> poll(Context context) {
        Config cfg = Config.get(context);
        Store store = Store.get(context);
        ArrayList<Store.Msg> added = new ArrayList<>();
        if (!cfg.sandbox) {
            voip(context, cfg, store, added);
            gv(context, cfg, store, added);
            Sim.retryDownloads(context);
            added.addAll(Sim.sync(context));
        }
        store.set("last_poll", String.valueOf(System.currentTimeMillis()));
        // Desktop texts go out at the background check.
        Relay.sync(context);
        if (!added.isEmpty()) changed();
        return added;
    }

    /** SKELETON (issue 6): the voip.ms DIDs; sets or clears voipError. */
    private static void voip(Context context, Config cfg, Store store, ArrayList<Store.Msg> added) {
    }

    /** SKELETON (issue 7): the Google Voice number; sets or clears gvError and gvSignedOut. */
    private static void gv(Context context, Config cfg, Store store, ArrayList<Store.Msg> added) {
    }

    /** Has every resumed screen reload, on its main thread; callable from any thread. */
    static void changed() {
        for (BaseActivity screen : resumed) {
            screen.runOnUiThread(() -> {
                if (resumed.contains(screen)) screen.changed();
            });
        }
    }
}
