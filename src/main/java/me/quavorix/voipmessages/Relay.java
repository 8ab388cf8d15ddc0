/*
 * Moves data both ways between the phone and a relay server, sealing every payload with AES-GCM
 * under the configured key. soon and stateChanged schedule RelayJob, which calls sync; sync runs
 * syncOnce rounds under one lock, and each round pushes queued results, new SIM messages, dirty
 * state and requested media, then handles the desktop's events. Progress lives in the "relay"
 * preferences: message watermarks, the server cursor, the results and wants queues, the sent
 * request ids and the in-flight send handles. Desktop send requests go through onSend to Sender,
 * and their outcomes return via result, or via orphaned for sends that never called back.
 */
package me.quavorix.voipmessages;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The phone's side of the relay: pushes sealed messages, results and state to the
 * relay server and handles the sealed events the desktop posted there.
 */
abstract class Relay {
    /**
     * Serializes whole sync runs, so overlapping calls to sync don't push the same queue entries
     * or advance the same watermarks at once.
     */
    private static final Object LOCK = new Object();
    /**
     * One shared generator supplies the nonce for every seal.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Whether a relay server plus a key are all in place. */
    static boolean configured(Config cfg) {
        return cfg.relayUrl != null && cfg.relayToken != null && cfg.relayKey != null;
    }

    /** Schedules a sync shortly, once a network is available. */
    static void soon(Context context) {
        if (!configured(Config.get(context))) {
            return;
        }
        // Reusing one job id means a later schedule call replaces a pending one, so bursts of
        // calls collapse into a single sync at least 5000 ms later, run once any network is up.
        JobInfo job = new JobInfo.Builder(RelayJob.JOB_ID,
                new ComponentName(context, RelayJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(5000)
                .build();
        context.getSystemService(JobScheduler.class).schedule(job);
    }

    /** Queues the current names and read state to be pushed to the desktop. */
    static void stateChanged(Context context) {
        if (!configured(Config.get(context))) {
            return;
        }
        // The flag is set before scheduling and cleared only after a push succeeds that began
        // after the last change, which the stamp tells; the names and read state themselves are
        // exported at push time, so the desktop gets the values current then.
        synchronized (Relay.class) {
            context.getSharedPreferences("relay", Context.MODE_PRIVATE).edit()
                    .putBoolean("stateDirty", true).putLong("stateAt", System.nanoTime()).apply();
        }
        soon(context);
    }

    /** Runs one sync: ships the mailbox and drains everything the desktop posted. */
    static void sync(Context context) {
        Config cfg = Config.get(context);
        if (!configured(cfg)) {
            return;
        }
        // Rounds repeat while syncOnce reports more work, capped by the do-while at 20 calls per
        // sync; a failure in any round ends the run but keeps what earlier rounds committed.
        synchronized (LOCK) {
            boolean more;
            try {
                int rounds = 0;
                do {
                    more = syncOnce(context, cfg);
                } while (more && ++rounds < 20);
            } catch (Exception e) {
                Log.w("Relay", "relay sync failed: " + e.getMessage());
                // The failure text is kept under error; an exception without a message stores its
                // class name instead.
                context.getSharedPreferences("relay", Context.MODE_PRIVATE)
                        .edit().putString("error", e.getMessage() == null
                                ? e.getClass().getSimpleName() : e.getMessage()).apply();
                return;
            }
            // Only a run whose rounds all succeeded records lastSync and clears the stored error.
            context.getSharedPreferences("relay", Context.MODE_PRIVATE)
                    .edit().putLong("lastSync", System.currentTimeMillis())
                    .remove("error").apply();
        }
    }

    /** One round with the relay. Returns if there is more to move. */
    private static boolean syncOnce(Context context, Config cfg) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("relay", Context.MODE_PRIVATE);
        Store store = Store.get(context);

        // Everything sent this round collects in push as base64 strings; ciphertextBytes sums
        // their lengths and later caps the media replies.
        JSONArray push = new JSONArray();
        int ciphertextBytes = 0;
        // Results are only peeked here; they leave the queue after the server accepts the request,
        // so a failed POST sends them again next time.
        JSONArray results = peekList(context, "results");
        for (int i = 0; i < results.length(); i++) {
            String sealed = seal(cfg.relayKey, results.getJSONObject(i));
            push.put(sealed);
            ciphertextBytes += sealed.length();
        }
        // Remembered so takeList removes exactly the entries sent; results queued during the
        // request stay behind them.
        int resultCount = push.length();

        // SMS and MMS ids each live in their own range; each unit resumes after the last id it sent.
        long smsLast = prefs.getLong("smsLast", 2251799813685248L);
        long mmsLast = prefs.getLong("mmsLast", 2814749767106560L);
        long now = System.currentTimeMillis();
        // Shared by every message of this round.
        int[] mediaBudget = {3 * 1024 * 1024};
        boolean more = false;
        for (int unit = 0; unit < 2; unit++) {
            // The upper bound is exclusive, and the query returns at most 300 rows with did "sim"
            // in id order.
            long after = unit == 0 ? smsLast : mmsLast;
            long before = unit == 0 ? 2814749767106560L : 3377699720527872L;
            JSONArray msgs = new JSONArray();
            int seen = 0;
            try (Cursor c = store.db.rawQuery(
                    "SELECT id FROM messages WHERE did = ? AND id > ? AND id < ? "
                            + "ORDER BY id LIMIT 300",
                    new String[]{"sim", String.valueOf(after), String.valueOf(before)})) {
                while (c.moveToNext()) {
                    Store.Msg m = store.getMessage(c.getLong(0));
                    seen++;
                    if (m == null) {
                        continue;
                    }
                    // The local watermark advances past each loaded message; it reaches
                    // preferences only after the POST succeeds, so a failed request resends the
                    // same messages.
                    after = Math.max(after, m.id);
                    // Messages younger than 48 hours (172,800,000 ms) count as fresh, which lets
                    // their MMS parts go inline.
                    msgs.put(toJson(context, m, now - m.ts < 172_800_000L, mediaBudget));
                }
            }
            // A full page of 300 rows means more may remain, so another round is requested.
            if (seen == 300) {
                more = true;
            }
            if (msgs.length() > 0) {
                String sealed = seal(cfg.relayKey,
                        new JSONObject().put("t", "msgs").put("msgs", msgs));
                push.put(sealed);
                ciphertextBytes += sealed.length();
            }
            if (unit == 0) {
                smsLast = after;
            } else {
                mmsLast = after;
            }
        }
        boolean dirty = prefs.getBoolean("stateDirty", false);
        long stateAt = prefs.getLong("stateAt", 0);
        if (dirty) {
            String blob = seal(cfg.relayKey, new JSONObject()
                    .put("t", "state")
                    .put("names", store.namesExport())
                    .put("read", store.readStateExport()));
            push.put(blob);
            ciphertextBytes += blob.length();
        }

        JSONArray wants = peekList(context, "wants");
        int wantsPushed = 0;
        // Media replies stop once the round's ciphertext reaches 7 MiB, with the rest left queued;
        // the check comes before each reply, so the last one added can pass the limit.
        for (int i = 0; i < wants.length() && ciphertextBytes < 7 * 1024 * 1024; i++) {
            JSONObject w = wants.getJSONObject(i);
            String blob = seal(cfg.relayKey,
                    buildWantReply(context, w.optLong("id"), w.optInt("index")));
            push.put(blob);
            ciphertextBytes += blob.length();
            wantsPushed++;
        }

        // The server cursor marks which desktop events were already handled; it starts at 0.
        long cursor = prefs.getLong("cursor", 0);
        byte[] body = new JSONObject().put("device", "rabbit").put("since", cursor)
                .put("push", push).toString().getBytes(StandardCharsets.UTF_8);
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + cfg.relayToken);
        headers.put("Content-Type", "application/json");
        Http.Response r = Pdu.request("POST",
                cfg.relayUrl + "/sync", headers, body, 120_000);
        // Both error answers throw before any queue or watermark is touched, so everything in this
        // round is sent again later.
        if (r.status == 401) {
            throw new Exception("The relay server turned down the token "
                    + "(Sync to Rabbit from the desktop again)");
        }
        if (r.status != 200) {
            throw new Exception("The relay server answered " + r.status);
        }
        JSONObject resp = new JSONObject(new String(r.body, StandardCharsets.UTF_8));

        // Only now, after the server accepted the push, are sent entries dropped and watermarks
        // saved; commit writes them before any event is handled.
        if (resultCount > 0) {
            takeList(context, "results", resultCount);
        }
        if (wantsPushed > 0) {
            takeList(context, "wants", wantsPushed);
        }
        SharedPreferences.Editor ed = prefs.edit()
                .putLong("smsLast", smsLast).putLong("mmsLast", mmsLast);
        // A change made while the push was out keeps the flag for the next round.
        synchronized (Relay.class) {
            if (dirty && prefs.getLong("stateAt", 0) == stateAt) {
                ed.putBoolean("stateDirty", false);
            }
            ed.commit();
        }

        JSONArray events = resp.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            // Events are opened with the desktop's label as associated data, so blobs sealed on
            // this side don't open here.
            JSONObject ev = open(cfg.relayKey, events.getString(i), "desktop");
            if (ev == null) {
                // Events that don't decrypt are skipped.
                continue;
            }
            try {
                switch (ev.optString("t")) {
                    case "send" -> onSend(context, ev);
                    // Requested media are only queued here; replies go out in the wants stage of a
                    // following round.
                    case "want" -> {
                        JSONArray items = ev.optJSONArray("items");
                        for (int j = 0; items != null && j < items.length(); j++) {
                            addToList(context, "wants", items.getJSONObject(j));
                        }
                    }
                    // Imported names and read state are written before the Pdu and Sync calls that
                    // follow.
                    case "state" -> {
                        JSONArray names = ev.optJSONArray("names");
                        JSONArray readState = ev.optJSONArray("read");
                        if (names != null) {
                            store.namesImport(names);
                        }
                        if (readState != null) {
                            store.readStateImport(readState);
                        }
                        Pdu.export(context);
                        Pdu.sweep(context);
                        Sync.changed();
                    }
                }
            } catch (Exception e) {
                // One bad event is logged and skipped without stopping the others or holding back
                // the cursor.
                Log.w("Relay", "skipped a message from the desktop: " + e.getMessage());
            }
        }

        // Cursor last: a crash before this repeats events rather than losing them.
        prefs.edit().putLong("cursor", resp.getLong("cursor")).commit();
        // && binds tighter than ||, so queued wants keep the loop going only if this round sent
        // some: with 4 wants queued and 0 pushed because of the size cap, the last term is false.
        return resp.optBoolean("more") || more
                || peekList(context, "wants").length() > 0 && wantsPushed > 0;
    }


    /**
     * Sends a message the desktop asked for through the SIM, at most once per request id.
     */
    private static void onSend(Context context, JSONObject ev) throws IOException, JSONException {
        // Request ids must be 36 characters of hex digits and hyphens; anything else is dropped
        // without a result.
        String pid = ev.getString("id");
        if (!pid.matches("[0-9a-fA-F-]{36}")) {
            return;
        }

        // Locks Relay.class, the monitor inflight, addToList and takeList also use, so the dedup
        // check and write happen together within the process.
        synchronized (Relay.class) {
            SharedPreferences prefs = context.getSharedPreferences("relay", Context.MODE_PRIVATE);
            // Entries are id, tab, timestamp; the set is copied because a set returned by
            // SharedPreferences must not be modified.
            Set<String> sent = new HashSet<>(prefs.getStringSet("sent", new HashSet<>()));
            long now = System.currentTimeMillis();
            for (String s : sent) {
                if (s.startsWith(pid + "\t")) {
                    return;
                }
            }
            // Forget request ids older than two days.
            sent.removeIf(s -> {
                try {
                    return now - Long.parseLong(s.substring(s.indexOf('\t') + 1)) > 172_800_000L;
                } catch (Exception e) {
                    // An entry without a parseable timestamp is dropped as well.
                    return true;
                }
            });
            sent.add(pid + "\t" + now);
            // commit(): the dedup entry is on disk before the send goes out.
            if (!prefs.edit().putStringSet("sent", sent).commit()) {
                // If the write fails the request is dropped unanswered rather than sent without a
                // dedup record.
                return;
            }
        }

        String contact = ev.optString("contact", "");
        String body = ev.optString("text", "");
        String result;
        // The contact must be digits and commas only, such as "5551234,5559876", or one value with
        // no comma; "ann,5551234" fails both.
        if (contact.isEmpty() || !contact.matches("[0-9,]+|[^,]+")) {
            result = "No one to send it to.";
        } else if (System.currentTimeMillis() - ev.optLong("ts") > 86_400_000L) {
            result = "Waited over a day for the Rabbit, so it wasn't sent. Send it again?";
        } else if (!Sim.isDefault(context)) {
            result = "bubble isn't the Rabbit's texting app, so it can't use the SIM.";
        } else {
            ArrayList<Sender.Photo> photos = new ArrayList<>();
            JSONArray media = ev.optJSONArray("media");
            for (int i = 0; media != null && i < media.length(); i++) {
                JSONObject m = media.getJSONObject(i);
                // Each attachment is saved through Media.save before sending; its width and height
                // default to 0 when absent.
                byte[] data = Base64.decode(m.getString("data"), Base64.DEFAULT);
                String mime = m.optString("mime", "application/octet-stream");
                String url = Media.save(context, data, mime);
                int w = m.optInt("width"), h = m.optInt("height");
                if (w == 0 && mime.startsWith("image/")) {
                    // No size given: read it from the image itself.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    w = opts.outWidth;
                    h = opts.outHeight;
                }
                // Clamped because a bounds decode that fails leaves -1 in outWidth and outHeight.
                photos.add(new Sender.Photo(url, mime, Math.max(0, w), Math.max(0, h)));
            }
            if (body.isEmpty() && photos.isEmpty()) {
                result = "It was empty.";
            } else {
                // The outcome arrives through the callback once the send finishes.
                long id = Sender.send(context, "sim", contact, body, photos,
                        (msgId, failure) -> result(context, pid, msgId, failure));
                // A negative id is recorded as the request's in-flight handle so orphaned can
                // answer it if the callback never comes.
                if (id < 0) {
                    inflight(context, pid, id);
                }
                return;
            }
        }
        // Every refusal above goes back as a failure with no message id.
        result(context, pid, 0, result);
    }

    /**
     * Builds the reply to one desktop media request: it says missing when the message is gone,
     * isn't a SIM message, or its file can't be resolved, and otherwise carries the part's mime,
     * the whole file as base64, and its size when known.
     */
    private static JSONObject buildWantReply(Context ctx, long id, int index) throws IOException, JSONException {
        JSONObject out = new JSONObject().put("t", "media").put("id", id).put("index", index);
        Store.Msg m = Store.get(ctx).getMessage(id);
        File f = m != null && Sim.isSim(m.did) ? Media.resolve(ctx, id, index) : null;
        if (f == null) {
            return out.put("missing", true);
        }
        JSONObject medium = m.media().get(index);
        out.put("mime", medium.optString("mime", "application/octet-stream"));
        out.put("data", Base64.encodeToString(Files.readAllBytes(f.toPath()), Base64.NO_WRAP));
        if (medium.optInt("width") > 0) {
            out.put("width", medium.optInt("width")).put("height", medium.optInt("height"));
        }
        return out;
    }

    /**
     * Records which pending send handle belongs to a desktop request; a handle of 0
     * only clears the request's entry.
     */
    private static synchronized void inflight(Context ctx, String pid, long handle) {
        SharedPreferences p = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE);
        Set<String> s = new HashSet<>(p.getStringSet("inflight", new HashSet<>()));
        s.removeIf(v -> v.startsWith(pid + "\t"));
        // Only negative handles are stored; 0 or a positive value just clears the entry, which
        // result relies on.
        if (handle < 0) {
            s.add(pid + "\t" + handle);
        }
        p.edit().putStringSet("inflight", s).commit();
    }

    /** Queues the outcome of a desktop request for the next sync. */
    private static void result(Context context, String pid, long msgId, String failure) {
        // Clears the in-flight entry first so orphaned won't answer the same request again.
        inflight(context, pid, 0);
        try {
            JSONObject ev = new JSONObject().put("t", "sent").put("id", pid);
            // A msgId of 0 means no message id and goes as JSON null, as does a null failure on
            // success.
            ev.put("msgId", msgId != 0 ? msgId : JSONObject.NULL);
            ev.put("error", failure == null ? JSONObject.NULL : failure);
            addToList(context, "results", ev);
        } catch (Exception ignored) {
        }
        // A sync is scheduled so the outcome reaches the desktop.
        soon(context);
    }

    /**
     * Answers the desktop requests whose pending sends are among the given messages
     * and returns the other messages.
     */
    static ArrayList<Store.Msg> orphaned(Context ctx, ArrayList<Store.Msg> journal) {
        // Maps each stored handle to its request id; entries that don't parse are skipped.
        Map<Long, String> inflight = new HashMap<>();
        synchronized (Relay.class) {
            for (String v : ctx.getSharedPreferences("relay", Context.MODE_PRIVATE)
                    .getStringSet("inflight", new HashSet<>())) {
                int t = v.indexOf('\t');
                try {
                    inflight.put(Long.parseLong(v.substring(t + 1)), v.substring(0, t));
                } catch (Exception ignored) {
                }
            }
            // The whole in-flight set is cleared, including handles that match nothing in journal.
            ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).edit().remove("inflight").commit();
        }
        ArrayList<Store.Msg> stuck = new ArrayList<>();
        for (Store.Msg m : journal) {
            String pid = inflight.get(m.id);
            if (pid == null) {
                stuck.add(m);
            } else {
                // A matched message answers its request with the message's error and no message
                // id; unmatched messages are returned.
                result(ctx, pid, 0, m.error);
            }
        }
        return stuck;
    }

    /** Encrypts an event for the desktop: version byte, 12-byte nonce, then the AES-GCM output. */
    static String seal(byte[] key, JSONObject body) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] nonce = new byte[12];
        // A fresh random 12-byte nonce per seal; GCM must not reuse a nonce under the same key.
        random.nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data names the sending side, so the receiver must open with the matching
        // label.
        c.updateAAD("bubble-relay/1/rabbit".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = c.doFinal(body.toString().getBytes(StandardCharsets.UTF_8));
        // For a 100-byte JSON body, GCM gives 116 bytes of ciphertext plus tag, so blob is 1 + 12
        // + 116 = 129 bytes before base64.
        byte[] blob = new byte[1 + 12 + sealed.length];
        blob[0] = 1;
        System.arraycopy(nonce, 0, blob, 1, 12);
        System.arraycopy(sealed, 0, blob, 13, sealed.length);
        return Base64.encodeToString(blob, Base64.NO_WRAP);
    }

    /** Decrypts an event sealed by the given sender, or returns null if it doesn't open. */
    private static JSONObject open(byte[] key, String blob, String sender) {
        try {
            byte[] raw = Base64.decode(blob, Base64.DEFAULT);
            // 29 bytes is the minimum: 1 version byte, 12 nonce bytes and a 16-byte tag over an
            // empty body.
            if (raw.length < 29 || raw[0] != 1) {
                return null;
            }
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(128, raw, 1, 12));
            c.updateAAD(("bubble-relay/1/" + sender).getBytes(StandardCharsets.UTF_8));
            return new JSONObject(new String(c.doFinal(raw, 13, raw.length - 13),
                    StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any base64, key, tag or JSON failure yields null.
            return null;
        }
    }

    /**
     * Appends to a JSON array stored as a string; sharing Relay.class with takeList keeps an
     * append from landing between takeList's read and write. A corrupt stored array makes the
     * append fail silently.
     */
    private static synchronized void addToList(Context ctx, String key, JSONObject value) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE);
            JSONArray a = new JSONArray(p.getString(key, "[]"));
            a.put(value);
            p.edit().putString(key, a.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a queue without removing anything; unreadable stored text reads as empty.
     */
    private static JSONArray peekList(Context ctx, String key) {
        try {
            return new JSONArray(ctx.getSharedPreferences("relay", Context.MODE_PRIVATE).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Drops the first n entries, the ones peeked and sent, keeping anything appended since: with 5
     * stored and n = 3, entries 3 and 4 remain.
     */
    private static synchronized void takeList(Context ctx, String key, int n) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("relay", Context.MODE_PRIVATE);
            JSONArray a = new JSONArray(p.getString(key, "[]"));
            JSONArray rest = new JSONArray();
            for (int i = n; i < a.length(); i++) {
                rest.put(a.get(i));
            }
            p.edit().putString(key, rest.toString()).commit();
        } catch (Exception ignored) {
        }
    }

    /**
     * Flattens a message for the desktop; each media part goes inline as base64, as its mmspart:
     * url, or is left out.
     */
    private static JSONObject toJson(Context ctx, Store.Msg m, boolean fresh, int[] mediaBudget) throws IOException, JSONException {
        JSONObject o = new JSONObject().put("id", m.id).put("did", m.did).put("contact", m.contact)
                .put("direction", m.direction).put("body", m.body == null ? "" : m.body)
                .put("ts", m.ts).put("kind", m.kind);
        if (m.sender != null) {
            o.put("sender", m.sender);
        }
        ArrayList<JSONObject> media = m.media();
        if (!media.isEmpty()) {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < media.size(); i++) {
                JSONObject ref = media.get(i);
                JSONObject mo = new JSONObject().put("mime", ref.optString("mime", "application/octet-stream"));
                String url = ref.optString("url", "");
                // Older MMS parts, and those past the budget, go as a url instead of data.
                File parked = fresh || !url.startsWith("mmspart:")
                        ? Media.resolve(ctx, m.id, i) : null;
                // Non-mmspart files go inline whatever their size and still draw on the budget,
                // which can fall below zero; mmspart files go inline only if they fit what
                // remains, so with 1 MiB left a 2 MiB MMS part goes as its url.
                if (parked != null && (parked.length() <= mediaBudget[0] || !url.startsWith("mmspart:"))) {
                    mediaBudget[0] -= (int) parked.length();
                    mo.put("data", Base64.encodeToString(Files.readAllBytes(parked.toPath()), Base64.NO_WRAP));
                    if (ref.optInt("width") > 0) {
                        mo.put("width", ref.optInt("width")).put("height", ref.optInt("height"));
                    }
                } else if (url.startsWith("mmspart:")) {
                    mo.put("url", url);
                } else {
                    // A non-mmspart part whose file can't be resolved is left out.
                    continue;
                }
                arr.put(mo);
            }
            // The media key is omitted when every part was left out.
            if (arr.length() > 0) {
                o.put("media", arr);
            }
        }
        return o;
    }

}
