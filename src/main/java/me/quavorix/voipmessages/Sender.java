/*
 * Queues outgoing messages on one shared thread and drives each send through retries, checks and
 * failure marking. send() is the entry point: it builds an unsaved row with pending() and routes
 * by DID to Google Voice, the SIM or VoIP.ms. Each provider call is wrapped as an Attempt.
 * enqueue() inserts the row, then runs the attempt on the executor, sorting every exception into
 * safe, unknown or fatal. The outcome reaches the Done callback on the send thread. Sync.changed()
 * fires when a row is queued and again when its attempt finishes. Sandbox mode skips the queue and
 * confirms the row at once.
 */
package me.quavorix.voipmessages;

// Queues outgoing messages and sends them one at a time. A send that was
// refused is marked failed; one whose outcome is unknown is held while
// syncs check whether it went out; a retry follows when that is allowed.
abstract class Sender {
    // Pause in ms before retrying a send that is safe to repeat.
    private static final long[] RETRY_DELAYS = {3000, 10000};

    // Waits in ms between syncs while a send is in doubt, giving it a chance
    // to show up before we give up.
    private static final long[] CHECK_DELAYS = {5000, 15000, 30000, 60000, 120000};

    // Single send thread shared by every caller, so sends never overlap.
    private static final java.util.concurrent.ExecutorService queue =
        java.util.concurrent.Executors.newSingleThreadExecutor();

    // Writes the pending row, then runs the attempt on the send thread,
    // trying up to three times, and reports the outcome to done. With
    // notify set, a send that ends failed raises a notification.
    private static long enqueue(android.content.Context context, Store.Msg pending,
                                Attempt attempt, boolean gv,
                                Done done, boolean notify) {
        Store store = Store.get(context);
        // The row is stored and announced before any network work, so the caller gets its id at
        // once and the attempt runs later.
        long id = store.insertPending(pending);
        Sync.changed();
        Runnable work = () -> {
            String error = null;
            // landed stays 0 unless an attempt succeeds; it is the id passed to done.
            long landed = 0;
            attempts:
            for (int tries = 1; tries <= 3; tries++) {
                try {
                    landed = attempt.run();
                    store.confirmPending(id, landed);
                    break;
                } catch (Exception failure) {
                    if (store.getMessage(id) == null) break;    // removed already
                    String verdict;
                    // Every failure becomes a verdict. Safe means retry after a delay, fatal means
                    // stop, and unknown means the message may have gone out. Among plain
                    // exceptions, only host lookup, refused connection and no-route errors are
                    // safe; all others are unknown.
                    if (failure instanceof Sim.Failure) {
                        verdict = ((Sim.Failure)failure).safe ? "safe" : "fatal";
                    } else if (failure instanceof GVoice.Failure) {
                        int code = ((GVoice.Failure)failure).status;
                        // A status of 0 is safe only when the message begins with Couldn't reach,
                        // and unknown otherwise. For example, 429 is safe, 503 is unknown and 403
                        // is fatal.
                        if (code == 0) {
                            verdict = failure.getMessage() != null
                                && failure.getMessage().startsWith("Couldn't reach")
                                ? "safe" : "unknown";
                        } else if (code == 429) verdict = "safe";
                        else if (code >= 500) verdict = "unknown";
                        else verdict = "fatal";
                    } else if (failure instanceof VoipMs.Failure) {
                        // Every VoIP.ms status other than sms_failed and mms_failed, for example
                        // any unrecognized code, is treated as fatal.
                        String code = ((VoipMs.Failure)failure).status;
                        // These two are safe to retry; anything else is a
                        // rejection.
                        verdict = code.equals("sms_failed")
                            || code.equals("mms_failed") ? "safe" : "fatal";
                    } else verdict = (failure instanceof java.net.UnknownHostException
                        || failure instanceof java.net.ConnectException
                        || failure instanceof java.net.NoRouteToHostException)
                        ? "safe" : "unknown";
                    if (verdict.equals("unknown")) {
                        // The send may have gone out. Sync a few times to
                        // check: stop once two syncs have succeeded, and mark
                        // it failed only if none of them did.
                        int quiet = 0;
                        // The waits add up to at most 230 seconds. An interrupt only cuts the
                        // current wait short, and the poll still runs.
                        for (long wait : CHECK_DELAYS) {
                            try { Thread.sleep(wait); }
                            catch (InterruptedException stop) { }
                            Sync.poll(context);
                            // quiet counts polls after which the sync error chosen by the gv
                            // flag is null.
                            if ((gv ? Sync.gvError : Sync.voipError) == null) quiet++;
                            // The row is gone once sync has picked up the
                            // sent message.
                            if (store.getMessage(id) == null) break attempts;
                            if (quiet >= 2) break;
                        }
                        // If at least one poll was quiet and the row still exists, control falls
                        // through. Unknown is neither fatal nor safe, so the next try starts
                        // without a delay, unless this was the third try.
                        if (quiet == 0) {
                            String note = "This may have gone out, but there was no connection to check. Retry if it didn't arrive.";
                            store.db.execSQL(
                                "UPDATE messages SET status = 'failed', error = ? WHERE id = ?",
                                new Object[]{ note, id });
                            error = note;
                            break;
                        }
                    }
                    // On the third try, any verdict, including unknown, ends here with the row
                    // marked failed.
                    if (verdict.equals("fatal") || tries >= 3) {
                        // Refused, or out of tries: keep the real reason
                        // and report it.
                        store.db.execSQL(
                            "UPDATE messages SET status = 'failed', error = ? WHERE id = ?",
                            new Object[]{ failure.getMessage(), id });
                        // done gets a fallback text when the exception had no message, but the row
                        // stores the null.
                        error = failure.getMessage() != null
                            ? failure.getMessage() : "It didn't go out.";
                        break;
                    }
                    // Safe to retry: wait before trying again.
                    if (verdict.equals("safe")) {
                        try {
                            // Try 1 waits 3000 ms and try 2 waits 10000 ms; the min keeps the
                            // index inside the array.
                            Thread.sleep(RETRY_DELAYS[Math.min(
                                tries - 1, RETRY_DELAYS.length - 1)]);
                        } catch (InterruptedException stop) { }
                    }
                }
            }
            // This runs for every outcome, including the early exit when the row has vanished.
            Sync.changed();
            // error is null both on success and when the row vanished; landed is 0 unless an
            // attempt succeeded.
            if (done != null) done.done(landed, error);
            // A send that ended failed is reported to the user.
            Store.Msg outcome = store.getMessage(id);
            // The row is read back, so only a status actually stored as failed raises the
            // notification.
            if (notify && outcome != null && "failed".equals(outcome.status)) {
                java.util.ArrayList<Store.Msg> failed =
                    new java.util.ArrayList<>();
                failed.add(outcome);
                Pdu.notifyUnsent(context, failed);
            }
        };
        queue.execute(work);
        return id;
    }

    // Sends one message over Google Voice and returns its message id.
    private static long gvSend(android.content.Context context, String did,
                               String key, String body, Photo photo)
        throws java.io.IOException, GVoice.Failure {
        Config cfg = Config.get(context);
        GVoice gv = new GVoice(cfg);
        Store store = Store.get(context);
        java.util.ArrayList<String> roster = new java.util.ArrayList<>();
        for (String raw : Ui.members(key)) {
            String clean = Ui.normalize(raw);
            // A 10-digit normalized number gets +1, so 5551234567 becomes +15551234567; any other
            // length just gets a +.
            roster.add((clean.length() == 10 ? "+1" : "+") + clean);
        }
        // A thread id saved from an earlier send is reused. A key containing a comma is never
        // looked up, so its first send starts with an empty thread.
        String thread = store.gvThread(did, key);
        if (thread == null) thread = "";
        if (thread.isEmpty() && !key.contains(",")) {
            // For a single contact, look up an existing thread; a 404 means
            // there is none yet.
            try {
                thread = gv.getThread(1, "t." + roster.get(0)).id;
            } catch (GVoice.Failure missing) {
                if (missing.status != 404) throw missing;
            }
        }
        // stamp is a random number below 10^14. It goes into both the signature and the send, and
        // is later matched to find the message.
        long stamp = (long)(Math.random() * 1e14);
        String jwt = Waa.sign(context, gv, thread, roster, stamp);
        byte[] media = photo == null ? null
            : java.nio.file.Files.readAllBytes(
                new java.io.File(Media.dir(context), photo.file).toPath());
        String[] sent = gv.sendSms(
            thread, roster, body, photo == null ? null : photo.mime,
            media, stamp, jwt);
        // A thread id returned by the send takes priority. It is then upserted for this DID and
        // key so the next send reuses it.
        if (!sent[0].isEmpty()) thread = sent[0];
        if (!thread.isEmpty()) {
            store.db.execSQL(
                "INSERT INTO gv_threads (did, contact, thread_id) VALUES (?, ?, ?)"
                    + " ON CONFLICT(did, contact) DO UPDATE SET thread_id = excluded.thread_id",
                new Object[]{ did, key, thread });
        }
        // Find the sent message in the thread by its nonce to get its id.
        String id = null;
        if (!thread.isEmpty()) {
            try {
                for (Pb message
                        : gv.getThread(10, thread).messages) {
                    // The message whose numeric field 18 equals the stamp is taken as this send.
                    // If none matches or the lookup fails, sent[1] is used instead.
                    if (message.num(18) == stamp) {
                        id = message.str(1);
                        break;
                    }
                }
            } catch (GVoice.Failure absent) { }
        }
        return GVoice.messageId(id == null ? sent[1] : id);
    }

    /**
     * Builds the unsaved outgoing row. A non-empty media list makes it an mms row with a JSON
     * array of file and mime, plus width and height when width is positive.
     */
    private static Store.Msg pending(String did, String key, String body, java.util.ArrayList<Photo> media) {
        Store.Msg msg = new Store.Msg();
        msg.did = did;
        msg.contact = key;
        msg.direction = "out";
        msg.body = body;
        msg.ts = System.currentTimeMillis();
        if (media != null && !media.isEmpty()) {
            // Record the attached files on the row.
            org.json.JSONArray files = new org.json.JSONArray();
            for (Photo photo : media) {
                org.json.JSONObject entry = new org.json.JSONObject();
                try {
                    entry.put("file", photo.file).put("mime", photo.mime);
                    if (photo.width > 0) entry.put("width", photo.width).put("height", photo.height);
                } catch (Exception ignored) { }
                files.put(entry);
            }
            msg.mediaJson = files.toString();
            msg.kind = "mms";
        }
        return msg;
    }

    // Sends to a saved key: over Google Voice, the SIM, or VoIP.ms,
    // depending on the DID.
    static long send(android.content.Context context, String did,
                     String key, String body,
                     java.util.ArrayList<Photo> media, Done done) {
        // The queued attempts keep using this context after send returns, so the application
        // context is taken rather than the caller's.
        android.content.Context ctx = context.getApplicationContext();
        Config cfg = Config.get(ctx);
        if (cfg.sandbox) {
            // Sandbox mode: record the message as sent without contacting
            // any provider.
            Store.Msg logged = pending(did, key, body, media);
            Store store = Store.get(ctx);
            long localId = store.insertPending(logged);
            // The id is 9000000000 plus the clock's last nine digits; a clock value ending in
            // 000123456 gives 9000123456.
            long fakeServerId = 9000000000L + System.currentTimeMillis() % 1000000000L;
            store.confirmPending(localId, fakeServerId);
            Sync.changed();
            if (done != null) done.done(fakeServerId, null);
            return fakeServerId;
        }
        if (cfg.isGv(did)) {
            // One queued message. Notification on failure is enabled only when no Done was passed.
            if (media.isEmpty()) {
                return enqueue(ctx, pending(did, key, body, null),
                    () -> gvSend(ctx, did, key, body, null), true, done,
                    done == null);
            }
            // A set of photos goes out as one message per photo, with the
            // text on the first.
            long first = 0;
            for (int i = 0; i < media.size(); i++) {
                String text = i == 0 ? body : "";
                Photo photo = media.get(i);
                java.util.ArrayList<Photo> alone =
                    new java.util.ArrayList<>();
                alone.add(photo);
                Store.Msg row = pending(did, key, text, alone);
                row.ts += i;    // keep the set's bubbles in order
                // Only the first photo reports to done and supplies the returned id. The others
                // have no callback, so their failures raise notifications instead.
                Done callback = i == 0 ? done : null;
                long id = enqueue(ctx, row,
                    () -> gvSend(ctx, did, key, text, photo), true,
                    callback, callback == null);
                if (i == 0) first = id;
            }
            return first;
        }
        if (Sim.isSim(did)) {
            // Photos and group sends go out as MMS.
            boolean mms = !media.isEmpty() || key.contains(",");
            Store.Msg sim = pending(did, key, body, media);
            if (mms) sim.kind = "mms";
            Done forward = (id, error) -> {
                if (done != null) done.done(id, error);
            };
            // The SIM and VoIP.ms paths pass gv as false, which selects voipError in the unknown
            // check.
            return enqueue(ctx, sim, () -> mms
                    ? Sim.sendMms(ctx, key, body, media)
                    : Sim.sendSms(ctx, key, body),
                false, forward, done == null);
        }
        // A 161-character text without photos goes as MMS. Counting code points means each
        // surrogate pair counts as one.
        boolean mms = !media.isEmpty()
            || body.codePointCount(0, body.length()) > 160;
        Store.Msg pushed = pending(did, key, body, media);
        if (mms) pushed.kind = "mms";
        return enqueue(ctx, pushed, () -> {
            VoipMs backend = new VoipMs(cfg.voipUser, cfg.voipPass);
            if (!mms) return backend.sendSms(did, key, body);
            java.util.ArrayList<String> uris = new java.util.ArrayList<>();
            for (Photo photo : media) {
                // Each photo is read whole and inlined as data:<mime>;base64,..., with NO_WRAP
                // keeping it on one line. A read failure throws an IOException, which enqueue
                // treats as unknown.
                byte[] data = java.nio.file.Files.readAllBytes(
                    new java.io.File(Media.dir(ctx), photo.file).toPath());
                uris.add("data:" + photo.mime + ";base64,"
                    + android.util.Base64.encodeToString(
                        data, android.util.Base64.NO_WRAP));
            }
            return backend.sendMms(did, key, body, uris);
        }, false, done, done == null);
    }

    /** Sends a failed message again, in the background, if it is still failed. */
    static void retry(ChatActivity activity, Store.Msg msg) {
        MainActivity.bg.execute(new ChatActivityResendTask(activity, msg, 1));
    }

    /**
     * One provider call that returns the landed id. enqueue runs it up to three times and
     * classifies anything it throws.
     */
    interface Attempt {
        long run() throws Exception;
    }

    /**
     * Receives the landed id (0 when none) and an error or null. Through enqueue it runs on the
     * send thread; in sandbox mode it runs on the caller's thread.
     */
    interface Done {
        void done(long id, String error);
    }

    /**
     * An attachment named by its file under Media.dir. Width and height are written to the row
     * only when width is positive.
     */
    static final class Photo {
        final String file;
        final String mime;
        final int width;
        final int height;

        Photo(String file, String mime, int width, int height) {
            this.file = file;
            this.mime = mime;
            this.width = width;
            this.height = height;
        }
    }
}
