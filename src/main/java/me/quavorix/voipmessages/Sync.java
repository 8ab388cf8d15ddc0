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
        String voipWas = voipError, gvWas = gvError;
        boolean signedOutWas = gvSignedOut;
        if (!cfg.sandbox) {
            voip(context, cfg, store, added);
            gv(context, cfg, store, added);
            Sim.retryDownloads(context);
            added.addAll(Sim.sync(context));
        }
        store.set("last_poll", String.valueOf(System.currentTimeMillis()));
        // Desktop texts go out at the background check.
        Relay.sync(context);
        // The screens reload for new rows, and for a changed error, which the inbox status line shows.
        if (!added.isEmpty() || !java.util.Objects.equals(voipWas, voipError)
                || !java.util.Objects.equals(gvWas, gvError) || signedOutWas != gvSignedOut) changed();
        return added;
    }

    /**
     * The voip.ms DIDs: each is listed from an hour before its last good check (kv "voip_since:"
     * + DID; a week back the first time), the list confirms pending sends, and new rows are
     * stored. Sets or clears voipError.
     */
    private static void voip(Context context, Config cfg, Store store, ArrayList<Store.Msg> added) {
        try {
            VoipMs api = new VoipMs(cfg.voipUser, cfg.voipPass);
            for (Config.Did d : cfg.dids) {
                // Without a voip.ms account there is nothing to check, and no error.
                if (d.gv || d.sim || cfg.voipUser == null) continue;
                long start = System.currentTimeMillis();
                String since = store.get("voip_since:" + d.did);
                ArrayList<Store.Msg> rows = api.list(d.did,
                        since == null ? start - 7 * 86_400_000L : Long.parseLong(since) - 3_600_000L);
                store.reconcileSent(rows);
                added.addAll(store.upsert(rows));
                store.set("voip_since:" + d.did, String.valueOf(start));
            }
            voipError = null;
        } catch (VoipMs.Failure e) {
            voipError = e.status.replace('_', ' ');
        } catch (java.io.IOException e) {
            voipError = "no connection";
        } catch (Exception e) {
            voipError = "unexpected answer";
        }
    }

    /**
     * The Google Voice number: the newest threads and their messages become rows (a group keyed
     * by its members, with the sender of each incoming message; attachments as "gv:" legs that
     * Media fetches when shown), and each thread's id is kept for sends. A 401 sets gvSignedOut,
     * another failure sets gvError, success clears both.
     */
    private static void gv(Context context, Config cfg, Store store, ArrayList<Store.Msg> added) {
        if (cfg.gvNumber == null || cfg.gvNumber.isEmpty()) return;
        try {
            ArrayList<Store.Msg> rows = new ArrayList<>();
            for (GVoice.Thread thread : new GVoice(cfg).threads(25, 25)) {
                String contact = Ui.groupKey(thread.members);
                store.db.execSQL(
                    "INSERT INTO gv_threads (did, contact, thread_id) VALUES (?, ?, ?)"
                        + " ON CONFLICT(did, contact) DO UPDATE SET thread_id = excluded.thread_id",
                    new Object[]{ cfg.gvNumber, contact, thread.id });
                for (Pb message : thread.messages) {
                    Store.Msg row = new Store.Msg();
                    row.id = GVoice.messageId(message.str(1));
                    row.did = cfg.gvNumber;
                    row.contact = contact;
                    // Field 15 marks a message the account sent.
                    row.direction = message.has() ? "out" : "in";
                    row.body = message.str(4);
                    row.ts = message.num(2);
                    if (contact.contains(",") && !message.has()) row.sender = Ui.normalize(message.str(3));
                    org.json.JSONArray legs = new org.json.JSONArray();
                    for (Pb photo : message.msgs(7)) {
                        legs.put(new org.json.JSONObject(java.util.Map.of("url", "gv:" + photo.str(1), "mime", photo.str(2))));
                    }
                    if (legs.length() > 0) {
                        row.mediaJson = legs.toString();
                        row.kind = "mms";
                    }
                    rows.add(row);
                }
            }
            store.reconcileSent(rows);
            added.addAll(store.upsert(rows));
            gvSignedOut = false;
            gvError = null;
        } catch (GVoice.Failure failure) {
            if (failure.status == 401) gvSignedOut = true;
            else gvError = failure.getMessage();
        }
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
