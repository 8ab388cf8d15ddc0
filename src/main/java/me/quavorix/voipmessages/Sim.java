/*
 * Keeps the app's Store in step with Android's own SMS and MMS tables and sends messages through
 * SmsManager. An incoming text goes through received, which writes it to the inbox table and then
 * runs sync. An MMS push goes through notified, which records a pending download and starts it;
 * downloaded then saves the fetched message with persistLocked, acknowledges it and syncs. sync
 * pages through both tables with readSms and readMms, resuming after the highest row id kept in
 * the Store under sim_sms_last and sim_mms_last. Sends block on a latch until their result
 * broadcast arrives, then save a copy to the sent table.
 */
package me.quavorix.voipmessages;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads texts and MMS from the phone's own message store and sends them
 * through the SIM. All of it works only while this app is the default
 * texting app.
 */
abstract class Sim {

    /**
     * Held for a whole sync run, so two threads never read the same resume marks and copy the same
     * rows at the same time.
     */
    private static final Object SYNC = new Object();
    // Serializes writes of MMS rows into the system store, and keeps sync from reading an MMS
    // whose address and part rows aren't written yet.
    private static final Object PERSIST = new Object();
    // Guards the pending/fetched sets (not the store -- PERSIST covers that).
    private static final Object PENDING = new Object();
    /**
     * Set by syncSoon with compareAndSet and cleared by syncInBackground, so at most one sim-sync
     * thread is started at a time.
     */
    private static final AtomicBoolean syncing = new AtomicBoolean();
    // isDefault caches the default-texting-app check for 3 seconds.
    private static volatile long checkedAt;
    /**
     * Read together with checkedAt. recheck, sendSms and sendMms zero checkedAt so the next call
     * asks the system again instead of using this cached answer.
     */
    private static volatile boolean isDefault;

    // Runs on the sim-sync thread: copies new rows from the system store and
    // notifies about them.
    public static void syncInBackground(Context context) {
        try {
            // sync returns only the rows worth notifying about; it returns an empty list when the
            // app isn't the default texting app or runs in sandbox mode.
            Pdu.notifyNew(context, sync(context));
        } finally {
            // Cleared in finally, so a throw from sync or notifyNew still lets the next syncSoon
            // start a thread.
            syncing.set(false);
        }
    }

    // Tells the carrier a downloaded MMS arrived.
    private static void acknowledge(Context context, String tid) {
        try {
            // A random name keeps two acknowledgements running at once from sharing a file.
            String name = "ack-" + UUID.randomUUID() + ".pdu";
            // The PDU goes through a file because sendMultimediaMessage takes a content Uri to
            // read from, here the one MmsFiles.uri gives for that file.
            try (FileOutputStream out = new FileOutputStream(MmsFiles.file(context, name))) {
                // M-Acknowledge.ind: message type, transaction id, version 1.2,
                // report allowed: no.
                Pdu.Out pdu = new Pdu.Out();
                pdu.u8(140);
                pdu.u8(133);
                pdu.u8(152);
                pdu.text(tid);
                pdu.u8(141);
                pdu.u8(146);
                pdu.u8(145);
                pdu.u8(129);
                out.write(pdu.toByteArray());
            }
            // The sent intent is null, so the outcome of the acknowledgement is never observed.
            smsManager(context).sendMultimediaMessage(context, MmsFiles.uri(context, name), null, null, null);
        } catch (Exception ex) {
            // Only logged: by the time this runs, downloaded has already saved the MMS, so a
            // failed acknowledgement undoes nothing.
            Log.w("Sim", "MMS acknowledgement failed", ex);
        }
    }

    // An MMS's sender and each recipient are rows of its own in the store.
    private static void addAddr(ContentResolver cr, Uri addr, long id, String number, int type) {
        // msg_id ties the address row to its MMS row; type tells the sender from a recipient,
        // which readMms relies on when it rebuilds the conversation.
        ContentValues row = new ContentValues();
        row.put("msg_id", id);
        row.put("address", number);
        row.put("type", type);
        row.put("charset", 106);
        // The insert result isn't checked, so a failed address row doesn't stop the remaining rows
        // or the part rows.
        cr.insert(addr, row);
    }

    // Remembers an MMS waiting to download, unless it's already listed, and says
    // whether it added it. Each row is location, transaction id and the number
    // of tries, tab-separated.
    private static boolean addPendingLocked(Context context, String location, String txn) {
        SharedPreferences prefs = context.getSharedPreferences("sim", Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place.
        HashSet<String> set = new HashSet<>(prefs.getStringSet("pending", new HashSet<>()));
        // Matching on the location plus a tab keeps "loc1" from being taken as already listed just
        // because "loc10" is.
        for (String row : set) if (row.startsWith(location + "\t")) return false;
        // The try count starts at 0; retryDownloadsLocked raises it each time it starts the
        // download again.
        set.add(location + "\t" + txn + "\t0");
        // Every caller holds PENDING, so this read, modify and write never interleaves with
        // another change to the pending set in this process.
        prefs.edit().putStringSet("pending", set).apply();
        return true;
    }

    // The contact key for a number: its normalized form, or the raw text with
    // commas blanked when it doesn't normalize.
    static String contactFor(String number) {
        // An empty result means no contact; readSms and readMms skip such rows.
        if (number == null) return "";
        String key = Ui.normalize(number);
        // For example, " A,B " that Ui.normalize can't turn into a number comes back as "A B".
        return key.isEmpty() ? number.trim().replace(",", " ") : key;
    }

    // The address to send to. Ten digits get a +1 in front; anything else goes
    // as normalized, or as given when it doesn't normalize.
    static String dest(String number) {
        // If the normalized form is "5551234567" the result is "+15551234567"; "15551234567" has
        // eleven digits and goes out unchanged.
        String w = Ui.normalize(number);
        if (w.isEmpty()) return number;
        return w.length() == 10 ? "+1" + w : w;
    }

    // Asks the system to fetch an MMS; MmsDownloaded hears when it's done.
    private static void download(Context context, String location, String txn) {
        // The file name's hash is also the request code, so each download gets its own
        // PendingIntent rather than replacing another's, since extras alone don't tell them apart.
        String name = "dl-" + UUID.randomUUID() + ".pdu";
        // The extras let downloaded find the fetched file and the pending row it belongs to.
        Intent back = new Intent(context, MmsDownloaded.class)
                .setAction("me.quavorix.voipmessages.MMS_DOWNLOADED")
                .putExtra("file", name)
                .putExtra("location", location)
                .putExtra("txn", txn);
        PendingIntent pi = PendingIntent.getBroadcast(context, name.hashCode(), back,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // On a failure to start, the pending row stays as it is, so retryDownloads starts it
            // again later.
            smsManager(context).downloadMultimediaMessage(context, location, MmsFiles.uri(context, name), null, pi);
        } catch (Exception busy) {
            Log.w("Sim", "couldn't start an MMS download", busy);
        }
    }

    // A download finished: saves the MMS to the inbox, takes it off the
    // pending list, acknowledges it and picks up the new rows.
    static void downloaded(Context context, Intent intent, int resultCode) {
        // Called with the broadcast from download; the file name comes from its extras.
        File file = MmsFiles.file(context, intent.getStringExtra("file"));
        String location = intent.getStringExtra("location");
        String txn = intent.getStringExtra("txn");
        try {
            // A missing or empty file counts as a failure too; the pending row stays for a retry,
            // and finally still deletes the file.
            if (resultCode != Activity.RESULT_OK || !file.exists() || file.length() == 0) {
                Log.w("Sim", "MMS download failed: " + resultCode);
                return;
            }

            // A PDU that can't be parsed lands in the catch below, again leaving the pending row
            // for a retry.
            Pdu.Message message = Pdu.parse(Files.readAllBytes(file.toPath()));
            ArrayList<Pdu.Part> parts = new ArrayList<>();
            // The SMIL layout part is dropped; readMms skips SMIL parts as well, so it would never
            // be shown.
            for (Pdu.Part pe : message.parts)
                if (!pe.type.equals("application/smil")) parts.add(pe);

            // Everyone the MMS went to.
            ArrayList<String> to = new ArrayList<>(message.to);
            to.addAll(message.cc);
            String from = message.from;
            String subject = message.subject;
            synchronized (PERSIST) {
                // A second download of the same MMS, started by retryDownloads while the first
                // was under way, finds the location fetched and saves nothing.
                if (context.getSharedPreferences("sim", Context.MODE_PRIVATE)
                        .getStringSet("fetched", new HashSet<>()).contains(location)) return;
                // The transaction id is saved as tr_id. A failed save (-1) returns here, leaving
                // the pending row for a retry and the MMS unacknowledged.
                if (persistLocked(context, Telephony.Mms.MESSAGE_BOX_INBOX, from, to, subject, parts, txn) < 0)
                    return;
                synchronized (PENDING) {
                    // This also adds the location to the fetched set, so a repeated push for the
                    // same MMS is ignored by notified.
                    removePendingLocked(context, location);
                }
            }
            // No acknowledgement goes out without a transaction id.
            if (txn != null && !txn.isEmpty()) acknowledge(context, txn);
            // sync copies the row persistLocked just wrote from the system table into the Store,
            // so the message reaches the app the same way as any other.
            ArrayList<Store.Msg> added = sync(context);
            Sync.changed();
            Pdu.notifyNew(context, added);
            if (!added.isEmpty()) Relay.soon(context);
        } catch (Exception ex) {
            Log.w("Sim", "couldn't read a downloaded MMS", ex);
        } finally {
            // Runs on every path, so failed downloads don't leave files behind either.
            file.delete();
        }
    }

    static boolean isDefault(Context context) {
        long now = System.currentTimeMillis();
        // With a check at 0 ms, a call at 2,000 ms gets the cached answer and a call at 3,001 ms
        // asks the system again.
        if (now - checkedAt > 3_000L) {
            // If no default package is set, equals gets null and the result is false.
            isDefault = context.getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(context));
            checkedAt = now;
        }
        return isDefault;
    }

    /**
     * "sim" is the did that readSms and readMms put on every row they copy.
     */
    static boolean isSim(String did) { return "sim".equals(did); }

    /** Marks the contact's thread read in Android's own store. */
    static void markRead(Context context, String contact) { new SimTask(contact, context, 0).run(); }

    // An MMS push is only a notification (m-notification-ind); the message
    // itself has to be downloaded. Locations already fetched are skipped.
    static void notified(Context context, byte[] bytes) {
        Pdu.Message m;
        try {
            m = Pdu.parse(bytes);
        } catch (Exception bad) {
            // An unparsable push is logged and dropped; nothing is added to the pending list.
            Log.w("Sim", "unreadable MMS notification", bad);
            return;
        }
        // Only the notification type with a content location goes on; any other type, or a missing
        // location, returns without side effects.
        if (m.type != 0x82 || m.contentLocation == null) return;
        SharedPreferences prefs = context.getSharedPreferences("sim", Context.MODE_PRIVATE);
        // The fetched set is read outside PENDING; removePendingLocked fills it once a download
        // has been saved.
        if (new HashSet<>(prefs.getStringSet("fetched", new HashSet<>()))
                .contains(m.contentLocation)) return;
        String location = m.contentLocation;
        String txn = m.transactionId != null ? m.transactionId : "";
        // The pending row is written before the download starts, so a download that fails, or
        // never reports back, can still be started again by retryDownloads. A location that is
        // already pending has its download under way, or left to retryDownloads.
        synchronized (PENDING) {
            if (!addPendingLocked(context, location, txn)) return;
        }
        // A missing transaction id is passed as an empty string, just as it is stored in the
        // pending row.
        download(context, m.contentLocation, m.transactionId != null ? m.transactionId : "");
    }

    // Writes an MMS into the system store, box 1 (inbox) or 2 (sent), and
    // returns its row id, or -1.
    private static long persistLocked(Context context, int box, String fromAddr,
                                      ArrayList<String> to, String subject,
                                      ArrayList<Pdu.Part> parts, String transactionId) {
        ContentResolver cr = context.getContentResolver();
        try {
            // The thread is looked up by everyone on the message, the recipients plus the sender
            // when there is one.
            HashSet<String> people = new HashSet<>(to);
            if (fromAddr != null) people.add(fromAddr); // sent MMS records list only the recipients
            String me = self(context);
            // The own number is removed, so an MMS from A to this phone and B is filed under the
            // thread for A and B.
            if (!me.isEmpty()) people.removeIf(number -> Ui.normalize(number).equals(me));
            // If only the own number was left, as with a message to oneself, the sender alone keys
            // the thread.
            if (people.isEmpty() && fromAddr != null) people.add(fromAddr);
            ContentValues t = new ContentValues();
            // Finds the system conversation thread for exactly this set of addresses, creating it
            // if none exists.
            t.put("thread_id", Telephony.Threads.getOrCreateThreadId(context, people));
            // The MMS table keeps its date in seconds; readMms multiplies by 1000 when copying it.
            t.put("date", System.currentTimeMillis() / 1000);
            t.put("msg_box", box);
            // A received MMS starts unread and unseen; a sent one is both.
            t.put("read", box == Telephony.Mms.MESSAGE_BOX_SENT ? 1 : 0);
            t.put("seen", box == Telephony.Mms.MESSAGE_BOX_SENT ? 1 : 0);
            // These two m_type values are the ones readMms filters on, so both saved inbox and
            // saved sent rows are copied back into the Store.
            t.put("m_type", box == Telephony.Mms.MESSAGE_BOX_SENT ? 128 : 132);
            t.put("v", 18);
            t.put("ct_t", "application/vnd.wap.multipart.related");
            t.put("m_cls", "personal");
            if (subject != null && !subject.isEmpty()) {
                t.put("sub", subject);
                t.put("sub_cs", 106);
            }
            if (transactionId != null && !transactionId.isEmpty())
                t.put("tr_id", transactionId);
            int subId = SubscriptionManager.getDefaultSmsSubscriptionId();
            // getDefaultSmsSubscriptionId returns -1 when there is no default, in which case
            // sub_id is left out.
            if (subId >= 0) t.put("sub_id", subId);
            Uri row = cr.insert(Telephony.Mms.CONTENT_URI, t);
            // A failed insert returns -1; sendMms then falls back to a time-based id.
            if (row == null) return -1;
            long id = ContentUris.parseId(row);
            // 137 marks the sender (a placeholder token on a sent MMS), 151
            // each recipient.
            Uri addr = Uri.parse("content://mms/" + id + "/addr");
            // A sent MMS gets the placeholder token as its sender, which readMms skips; an
            // incoming one without a sender gets an empty address.
            addAddr(cr, addr, id, box == Telephony.Mms.MESSAGE_BOX_SENT
                    ? "insert-address-token" : fromAddr != null ? fromAddr : "", 137);
            // Every recipient is written, the own number included; readMms removes it again when
            // it builds the conversation.
            for (String number : to) addAddr(cr, addr, id, number, 151);
            // One part row per content part, in order.
            Uri partUri = Uri.parse("content://mms/" + id + "/part");
            // seq counts every part, text ones included, and also names parts that have no name of
            // their own.
            int seq = 0;
            for (Pdu.Part pe : parts) {
                t = new ContentValues();
                t.put("mid", id);
                t.put("seq", seq);
                t.put("ct", pe.type);
                // With no name, a text part at seq 0 becomes "text0" and an image at seq 1 becomes
                // "part1".
                String name = pe.name != null ? pe.name : (pe.type.equals("text/plain") ? "text" : "part") + seq;
                t.put("cl", name);
                t.put("cid", "<" + name + ">");
                if (pe.name != null) t.put("name", pe.name);
                // Text goes into the row's text column as a Java string, so chset is always the
                // UTF-8 value, whatever charset the incoming part declared.
                if (pe.type.equals("text/plain")) {
                    t.put("chset", 106); // UTF-8
                    Charset charset = StandardCharsets.UTF_8;
                    // An unknown or unsupported charset name throws here and is ignored, keeping
                    // UTF-8 for decoding.
                    try { if (pe.charset != null) charset = Charset.forName(pe.charset); }
                    catch (Exception keep) {}
                    t.put("text", new String(pe.data, charset));
                    cr.insert(partUri, t);
                } else {
                    // Binary parts need their row first; the bytes are then written through the
                    // Uri the insert returned, and nothing is written if it returned null.
                    Uri p = cr.insert(partUri, t);
                    if (p != null) try (OutputStream out = cr.openOutputStream(p)) {
                        if (out != null) out.write(pe.data);
                    }
                }
                seq++;
            }
            return id;
        } catch (Exception stored) {
            Log.w("Sim", "saving an MMS failed", stored);
            return -1;
        }
    }

    // Copies MMS rows newer than the last one seen into the Store, 100 at a
    // time. Returns whether there may be more.
    private static boolean readMms(Context context, Store store, ArrayList<Store.Msg> out) {
        String last = store.get("sim_mms_last");
        // The mark is the highest _id already copied, or 0 on the first run, so every row is read
        // then.
        long newest = last == null ? 0 : Long.parseLong(last);
        ContentResolver cr = context.getContentResolver();
        // May be empty; it can be learned below from an incoming MMS.
        String me = self(context);
        ArrayList<Store.Msg> read = new ArrayList<>();
        int rows;
        // The LIMIT rides on the sort order, so each query returns the next 100 rows in ascending
        // _id order after the mark.
        try (Cursor m = cr.query(Telephony.Mms.CONTENT_URI,
                new String[]{"_id", "date", "msg_box", "sub"},
                "_id > ? AND msg_box IN (1, 2) AND m_type IN (128, 132)",
                new String[]{String.valueOf(newest)}, "_id LIMIT 100")) {
            if (m == null) return false;
            rows = 0;
            while (m.moveToNext()) {
                rows++;
                long id = m.getLong(0);
                // The mark moves past every row read, skipped ones included, so a row left with no
                // partner isn't read again next time.
                newest = Math.max(newest, id);
                // msg_box 1 is the inbox; the query admits only 1 and 2, so anything else here is
                // sent.
                boolean incoming = m.getInt(2) == Telephony.Mms.MESSAGE_BOX_INBOX;
                LinkedHashSet<String> others = new LinkedHashSet<>();
                String sender = null; // the sender's number on an incoming MMS
                try (Cursor a = cr.query(
                        Uri.parse("content://mms/" + id + "/addr"),
                        new String[]{"address", "type"}, null, null, null)) {
                    while (a != null && a.moveToNext()) {
                        String number = a.getString(0);
                        if (number == null || number.equals("insert-address-token")) continue;
                        // Addresses go through Pdu.address and then contactFor, so they are keyed
                        // the same way as SMS contacts.
                        number = contactFor(Pdu.address(number));
                        if (number.isEmpty()) continue;
                        // The sender type is kept apart; every other address is a recipient.
                        if (a.getInt(1) == 137) sender = number; else others.add(number);
                    }
                }
                // On an incoming MMS with exactly one recipient, that recipient must be this
                // phone. It is saved as "self", which self() falls back on when the system gives
                // no number.
                if (me.isEmpty() && incoming && others.size() == 1) {
                    me = others.iterator().next();
                    context.getSharedPreferences("sim", Context.MODE_PRIVATE).edit()
                            .putString("self", me).apply();
                }
                LinkedHashSet<String> partners = new LinkedHashSet<>();
                // Sender first, then recipients in table order; the LinkedHashSet keeps that order
                // and drops duplicates.
                if (incoming && sender != null) partners.add(sender);
                partners.addAll(others);
                partners.remove(me); // our own number isn't a conversation partner
                // With no one else left there's no conversation to file it under.
                if (partners.isEmpty()) continue;
                Store.Msg r = new Store.Msg();
                // MMS rows take ids from 2^51 + 2^49 up.
                r.id = id + 2814749767106560L;
                r.did = "sim";
                // One partner gives their key; several give Ui.groupKey of the ordered list.
                r.contact = partners.size() == 1 ? partners.iterator().next()
                        : Ui.groupKey(new ArrayList<>(partners));
                r.direction = incoming ? "in" : "out";
                r.kind = "mms";
                // Seconds from the MMS table become milliseconds, the unit readSms stores.
                r.ts = m.getLong(1) * 1000;
                // The sender is only set for a group message; in a one-to-one chat the contact
                // already says who sent it.
                if (incoming && partners.size() > 1) r.sender = sender;
                StringBuilder text = new StringBuilder();
                String subject = m.getString(3);
                // Blank subjects and the "nosubject" or "no subject" fillers are left out of the
                // body.
                if (subject != null && !subject.trim().isEmpty()
                                && !subject.trim().equalsIgnoreCase("nosubject")
                                && !subject.trim().equalsIgnoreCase("no subject"))
                    text.append(subject.trim());
                JSONArray media = new JSONArray();
                try (Cursor part = cr.query(
                        Uri.parse("content://mms/part"),
                        new String[]{"_id", "ct", "text"},
                        "mid = ?", new String[]{String.valueOf(id)}, "seq, _id")) {
                    while (part != null && part.moveToNext()) {
                        // A null content type becomes "" and is then listed as media with an empty
                        // mime.
                        String type = part.getString(1) == null ? "" : part.getString(1).toLowerCase();
                        if (type.equals("application/smil")) continue;
                        if (type.equals("text/plain")) {
                            String said = part.getString(2);
                            // When the text column is empty, the part's stored data is read as
                            // UTF-8 instead.
                            if (said == null) said = readText(cr, part.getLong(0));
                            if (said != null && !said.trim().isEmpty()) {
                                // Pieces are joined with newlines: subject "Hi" and text "there"
                                // give "Hi\nthere".
                                text.append(text.length() > 0 ? "\n" : "");
                                text.append(said.trim());
                            }
                            continue;
                        }
                        // Other parts are referenced by their part id.
                        try {
                            // The URL names the part row id, for example "mmspart:57", not a file.
                            media.put(new JSONObject()
                                    .put("url", "mmspart:" + part.getLong(0))
                                    .put("mime", type));
                        } catch (Exception skip) {}
                    }
                }
                r.body = text.toString();
                if (media.length() > 0) r.mediaJson = media.toString();
                read.add(r);
            }
        }
        // Whatever upsert returns is handed to the caller, which picks notifications from it.
        out.addAll(store.upsert(read));
        // The mark is only written after upsert, so a throw before this line leaves it in place
        // and the same page is read again next time.
        store.set("sim_mms_last", String.valueOf(newest));
        // 100 rows means there may be more, 37 means done; if exactly 100 were left, the next call
        // reads none and returns false.
        return rows == 100; // a full page means some more
    }

    // Copies SMS rows newer than the last one seen into the Store, 500 at a
    // time. Returns whether there may be more.
    private static boolean readSms(Context context, Store store, ArrayList<Store.Msg> out) {
        String last = store.get("sim_sms_last");
        long newest = last == null ? 0 : Long.parseLong(last);
        ArrayList<Store.Msg> read = new ArrayList<>();
        int rows = 0;
        // Only inbox (1) and sent (2) texts are read, 500 at a time after the mark, in ascending
        // _id order.
        try (Cursor m = context.getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"_id", "address", "body", "date", "type"},
                "_id > ? AND type IN (1, 2)", new String[]{String.valueOf(newest)}, "_id LIMIT 500")) {
            if (m == null) return false;
            while (m.moveToNext()) {
                rows++;
                long id = m.getLong(0);
                newest = Math.max(newest, id);
                // Rows without a usable address are skipped, but the mark still moves past them.
                String contact = contactFor(m.getString(1));
                if (contact.isEmpty()) continue;
                Store.Msg b = new Store.Msg();
                // SMS rows take ids from 2^51 up.
                b.id = id + 2251799813685248L;
                b.did = "sim";
                b.contact = contact;
                b.body = m.getString(2) == null ? "" : m.getString(2);
                // The SMS table already stores milliseconds, unlike the MMS table.
                b.ts = m.getLong(3);
                // Type 1 is the inbox; the query admits only 1 and 2, so anything else is sent.
                b.direction = m.getInt(4) == Telephony.Sms.MESSAGE_TYPE_INBOX ? "in" : "out";
                read.add(b);
            }
        }
        out.addAll(store.upsert(read));
        store.set("sim_sms_last", String.valueOf(newest));
        return rows == 500;
    }

    // A text part's words, read from the part's own data when the row has no
    // text column.
    private static String readText(ContentResolver cr, long partId) {
        try (InputStream in = cr.openInputStream(Uri.parse("content://mms/part/" + partId))) {
            // Any failure to open or read gives null, which the caller treats as no text.
            return in == null ? null : new String(Pdu.readAll(in), StandardCharsets.UTF_8);
        } catch (Exception absent) {
            return null;
        }
    }

    // Saves an incoming text to the inbox, as the default texting app has to,
    // then picks it up from there.
    static void received(Context context, SmsMessage[] messages, int subId) {
        StringBuilder body = new StringBuilder();
        // The pieces of a multipart text are joined in array order; null pieces, or pieces with no
        // body, add nothing.
        for (SmsMessage piece : messages) {
            if (piece != null && piece.getDisplayMessageBody() != null)
                body.append(piece.getDisplayMessageBody());
        }
        // Address, timestamp and protocol come from the first piece, so the array must hold at
        // least one message.
        SmsMessage first = messages[0];
        ContentValues t = new ContentValues();
        t.put("address", first.getDisplayOriginatingAddress());
        t.put("body", body.toString());
        // date is the time of arrival on this phone; date_sent is the timestamp carried by the
        // message.
        t.put("date", System.currentTimeMillis());
        t.put("date_sent", first.getTimestampMillis());
        t.put("read", 0);
        t.put("seen", 0);
        t.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        t.put("protocol", first.getProtocolIdentifier());
        if (first.getServiceCenterAddress() != null) {
            t.put("service_center", first.getServiceCenterAddress());
        }
        if (subId >= 0) t.put("sub_id", subId);
        try {
            // A failed insert is only logged; sync still runs, and picks up nothing new for this
            // text.
            context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, t);
        } catch (Exception kept) {
            Log.w("Sim", "saving an incoming text failed", kept);
        }
        ArrayList<Store.Msg> added = sync(context);
        Sync.changed();
        Pdu.notifyNew(context, added);
        if (!added.isEmpty()) Relay.soon(context);
    }

    /**
     * The next isDefault call asks the system instead of using its cached answer.
     */
    static void recheck() { checkedAt = 0; }

    private static void removePendingLocked(Context context, String location) {
        SharedPreferences prefs = context.getSharedPreferences("sim", Context.MODE_PRIVATE);
        HashSet<String> set = new HashSet<>(prefs.getStringSet("pending", new HashSet<>()));
        // Matching on the location plus a tab removes only that location's row.
        set.removeIf(row -> row.startsWith(location + "\t"));
        SharedPreferences.Editor e = prefs.edit().putStringSet("pending", set);
        // Fetched locations are remembered so a repeated notification for the
        // same MMS is skipped; the set starts over once it passes 100.
        HashSet<String> fetched = new HashSet<>(prefs.getStringSet("fetched", new HashSet<>()));
        // The set is cleared when it holds 101 or more, so after a reset it holds just this
        // location.
        if (fetched.size() > 100) fetched.clear();
        fetched.add(location);
        e.putStringSet("fetched", fetched);
        // One apply writes both the pending and the fetched set together.
        e.apply();
    }

    // Starts the download of every MMS still pending again, up to six tries each.
    static void retryDownloads(Context context) {
        synchronized (PENDING) { retryDownloadsLocked(context); }
    }

    private static void retryDownloadsLocked(Context context) {
        // When the app isn't the default texting app, the pending list is left untouched for
        // later.
        if (!isDefault(context)) return;
        SharedPreferences prefs = context.getSharedPreferences("sim", Context.MODE_PRIVATE);
        HashSet<String> set = new HashSet<>(prefs.getStringSet("pending", new HashSet<>()));
        if (set.isEmpty()) return;
        HashSet<String> kept = new HashSet<>();
        for (String row : set) {
            // The -1 limit keeps an empty trailing field, so "loc\t\t2" still splits into three
            // fields.
            String[] f = row.split("\t", -1);
            // Malformed rows aren't added to kept and disappear when the set is rewritten.
            if (f.length < 3) continue;
            // A stored count of 5 becomes 6 and is downloaded again; a stored 6 becomes 7 and is
            // dropped.
            int tries = Integer.parseInt(f[2]) + 1;
            // Give up after six tries.
            if (tries > 6) continue;
            kept.add(f[0] + "\t" + f[1] + "\t" + tries);
            download(context, f[0], f[1]);
        }
        // The whole set is replaced by kept; PENDING is held, so a downloaded run can't remove a
        // row while this runs.
        context.getSharedPreferences("sim", Context.MODE_PRIVATE).edit().putStringSet("pending", kept).apply();
    }

    // This phone's own number: the line number, else the default SMS
    // subscription's, else the last one remembered.
    static String self(Context context) {
        String me = "";
        try {
            // getLine1Number can throw without the phone permission; the throw is ignored and the
            // next source is tried.
            me = Ui.normalize(context.getSystemService(TelephonyManager.class).getLine1Number());
        } catch (Exception ignored) {}
        if (me.isEmpty()) try {
            SubscriptionInfo info = context.getSystemService(SubscriptionManager.class)
                    .getActiveSubscriptionInfo(SubscriptionManager.getDefaultSmsSubscriptionId());
            if (info != null) me = Ui.normalize(info.getNumber());
        } catch (Exception ignored) {}
        // A number found from the system is saved as "self" for later calls; otherwise the saved
        // one, or "", is returned.
        if (me.isEmpty()) me = context.getSharedPreferences("sim", Context.MODE_PRIVATE)
                .getString("self", ""); // the last number we learned
        else context.getSharedPreferences("sim", Context.MODE_PRIVATE).edit()
                .putString("self", me).apply();
        return me;
    }

    // Sends an MMS through the SIM, waits for the carrier's answer and returns
    // the id of the copy saved to the sent box.
    static long sendMms(Context context, String to, String body, List picked) throws Exception {
        // Zeroing checkedAt forces a fresh default-app check, so a changed setting is seen before
        // anything is sent.
        checkedAt = 0;
        if (!isDefault(context))
            throw new Failure("bubble isn't the default texting app any more (Settings \u2192 SIM card).", false);

        ArrayList<String> recipients = new ArrayList<>();
        // Each member of the to string goes out in its dest form.
        for (String number : Ui.members(to)) recipients.add(dest(number));

        // Each picked file becomes an attachment named by its kind and position.
        ArrayList<Pdu.Attachment> attachments = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) {
            // picked is a raw List whose items must be Sender.Photo; anything else fails the cast.
            Sender.Photo p = (Sender.Photo) picked.get(i);
            String kind = p.mime.startsWith("audio/") ? "audio"
                    : p.mime.startsWith("video/") ? "video" : "image";
            attachments.add(new Pdu.Attachment(Files.readAllBytes(
                    new File(Media.dir(context), p.file).toPath()),
                    p.mime, kind + i + "." + Media.ext(p.mime)));
        }
        String name = "send-" + UUID.randomUUID() + ".pdu";
        File requestFile = MmsFiles.file(context, name);
        try (FileOutputStream out = new FileOutputStream(requestFile)) {
            // The whole send request is built by Pdu.sendReq and written to a file, because
            // sendMultimediaMessage reads it through a content Uri.
            out.write(Pdu.sendReq(recipients, body, attachments));
        }

        // Wait for the carrier's answer to this send.
        String token = UUID.randomUUID().toString();
        CountDownLatch done = new CountDownLatch(1);
        // Starts at -1, the OK result code; a timeout never reads it because the wait throws
        // first.
        int[] error = {Activity.RESULT_OK};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (token.equals(i.getStringExtra("token"))) {
                    error[0] = getResultCode();
                    done.countDown();
                }
            }
        };
        IntentFilter filter = new IntentFilter("me.quavorix.voipmessages.MMS_SENT");
        // From API 33 the receiver is registered as not exported, so only broadcasts from inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(r, filter,
                Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(r, filter);
        PendingIntent pi;
        try {
            // setPackage makes the result broadcast explicit to this app.
            Intent back = new Intent("me.quavorix.voipmessages.MMS_SENT")
                    .setPackage(context.getPackageName())
                    .putExtra("token", token);
            pi = PendingIntent.getBroadcast(context, token.hashCode(), back,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            SmsManager manager = smsManager(context);
            Uri uri = MmsFiles.uri(context, name);
            manager.sendMultimediaMessage(context, uri, null, null, pi);
            // Blocks the calling thread for up to five minutes while the carrier answers.
            if (!done.await(5L, TimeUnit.MINUTES)) {
                throw new Failure("The carrier never said whether it went out.", false);
            }
        } finally {
            // Runs on every path, including a timeout or a send that throws, so the receiver is
            // always unregistered and the request file removed.
            context.unregisterReceiver(r);
            requestFile.delete();
        }
        int code = error[0];
        if (code != Activity.RESULT_OK) {
            // Only the listed result codes mark the failure as safe to try again; any other code
            // doesn't.
            boolean safe = code == SmsManager.MMS_ERROR_INVALID_APN
                    || code == SmsManager.MMS_ERROR_UNABLE_CONNECT_MMS
                    || code == SmsManager.MMS_ERROR_IO_ERROR
                    || code == SmsManager.MMS_ERROR_RETRY
                    || code == SmsManager.MMS_ERROR_NO_DATA_NETWORK;
            String message;
            if (code == SmsManager.MMS_ERROR_NO_DATA_NETWORK)
                message = "MMS needs mobile data, and it's off.";
            else
                message = "The carrier didn't take the MMS (error " + code + ").";
            throw new Failure(message, safe);
        }

        // The carrier took it: save a copy to the sent box.
        ArrayList<Pdu.Part> stored = new ArrayList<>();
        if (body != null && !body.isEmpty()) {
            Pdu.Part pe = new Pdu.Part();
            pe.type = "text/plain"; pe.data = body.getBytes(StandardCharsets.UTF_8);
            stored.add(pe);
        }
        for (Pdu.Attachment attachment : attachments) {
            Pdu.Part pe = new Pdu.Part();
            pe.type = attachment.type; pe.name = attachment.name; pe.data = attachment.data;
            stored.add(pe);
        }
        // The rows are inserted under PERSIST, after the network wait.
        long id;
        synchronized (PERSIST) {
            // Box 2 with no sender, subject or transaction id; persistLocked writes the
            // placeholder token as the sender.
            id = persistLocked(context, Telephony.Mms.MESSAGE_BOX_SENT, null, recipients, null, stored, null);
        }
        // Row 42 gives 2814749767106602; if nothing was saved, the id is built from the current
        // time under a different base.
        return id > 0 ? id + 2814749767106560L
                : 3377699720527872L + System.currentTimeMillis();
    }

    /**
     * Thrown by the send methods with a message for the user; safe tells the caller whether
     * sending again is reasonable.
     */
    static final class Failure extends Exception {
        final boolean safe;
        Failure(String m, boolean safe) { super(m); this.safe = safe; }
    }

    // Sends a text through the SIM, waits for every part's answer and returns
    // the id of the copy saved to the sent box.
    static long sendSms(Context context, String address, String body) throws Exception {
        checkedAt = 0;
        if (!isDefault(context))
            throw new Failure("bubble isn't the default texting app any more (Settings \u2192 SIM card).", false);
        SmsManager manager = smsManager(context);
        String to = dest(address);
        // divideMessage splits a long body into the pieces the network carries; the latch waits
        // for one answer per piece.
        ArrayList<String> pieces = manager.divideMessage(body);

        // Wait for the SIM's answer on every part.
        String token = UUID.randomUUID().toString();
        CountDownLatch done = new CountDownLatch(pieces.size());
        int[] bad = {0};
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                if (!token.equals(i.getStringExtra("token"))) return;
                // Each part reports its own result; the first failure is kept.
                if (getResultCode() != Activity.RESULT_OK && bad[0] == 0)
                    bad[0] = getResultCode() != 0 ? getResultCode() : -1;
                done.countDown();
            }
        };
        IntentFilter filter = new IntentFilter("me.quavorix.voipmessages.SMS_SENT");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(r, filter,
                Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(r, filter);
        try {
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            for (int i = 0; i < pieces.size(); i++) {
                Intent sent = new Intent("me.quavorix.voipmessages.SMS_SENT")
                        .setPackage(context.getPackageName())
                        .putExtra("token", token);
                // Each piece gets its own request code from the token and its index, so its
                // PendingIntent isn't merged with another piece's.
                sentIntents.add(PendingIntent.getBroadcast(context,
                        (token + i).hashCode(), sent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE));
            }
            // A single piece is sent with the original body through sendTextMessage.
            if (pieces.size() == 1)
                manager.sendTextMessage(to, null, body, sentIntents.get(0), null);
            else
                manager.sendMultipartTextMessage(to, null, pieces, sentIntents, null);
            // Blocks the calling thread for up to three minutes for all pieces to answer.
            if (!done.await(3L, TimeUnit.MINUTES))
                throw new Failure("The SIM never said whether it went out.", false);
        } finally {
            context.unregisterReceiver(r);
        }
        int code = bad[0];
        if (code != 0) {
            String message;
            boolean safe; // whether it's safe to try again
            switch (code) {
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    message = "The radio is off (airplane mode?).";
                    safe = true; break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    message = "No signal.";
                    safe = true; break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    message = "The carrier didn't take it.";
                    safe = true; break;
                case SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                case SmsManager.RESULT_ERROR_SHORT_CODE_NEVER_ALLOWED:
                    message = "Android blocked texting this short code.";
                    safe = false; break;
                case SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                    message = "Too many texts at once; try again in a bit.";
                    safe = false; break;
                default:
                    message = "The SIM couldn't send it (error " + code + ").";
                    // Under the default, -1 (a piece that reported 0) and codes 100 to 199 count
                    // as safe to try again; anything else doesn't.
                    safe = code == -1 || (code >= 100 && code < 200);
            }
            throw new Failure(message, safe);
        }

        // It went: save a copy to the sent box.
        ContentValues values = new ContentValues();
        // The sent copy keeps the address in the dest form it was sent to.
        values.put("address", to);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("read", 1);
        values.put("seen", 1);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_SENT);
        int subId = SubscriptionManager.getDefaultSmsSubscriptionId();
        if (subId >= 0) values.put("sub_id", subId);
        try {
            Uri sent = context.getContentResolver()
                    .insert(Telephony.Sms.Sent.CONTENT_URI, values);
            // The row id is shifted into the SMS id range that readSms uses, so the copy it reads
            // back gets the same id.
            if (sent != null) return ContentUris.parseId(sent) + 2251799813685248L;
        } catch (Exception bounce) {
            Log.w("Sim", "saving a sent text failed", bounce);
        }
        // When the copy couldn't be saved, the id is built from the current time under a different
        // base.
        return System.currentTimeMillis() + 3377699720527872L;
    }

    // The SmsManager for the default SMS subscription, or the plain one when
    // there is none.
    static SmsManager smsManager(Context context) {
        int subId = SubscriptionManager.getDefaultSmsSubscriptionId();
        // From API 31 the manager comes from the system service and is narrowed with
        // createForSubscriptionId; before that the static factories give the same result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SmsManager manager = context.getSystemService(SmsManager.class);
            return subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                    ? manager.createForSubscriptionId(subId) : manager;
        }
        return subId != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                ? SmsManager.getSmsManagerForSubscriptionId(subId)
                : SmsManager.getDefault();
    }

    // Copies new rows from both system stores into the Store and returns the
    // ones worth notifying about.
    static ArrayList<Store.Msg> sync(Context context) {
        ArrayList<Store.Msg> added = new ArrayList<>();
        // Nothing is read while the app isn't the default texting app or the config is in sandbox
        // mode.
        if (!isDefault(context) || Config.get(context).sandbox) return added;
        synchronized (SYNC) {
            Store store = Store.get(context);
            // If either mark is missing, this run is treated as the first one.
            boolean firstRun = store.get("sim_sms_last") == null
                    || store.get("sim_mms_last") == null;
            long now = System.currentTimeMillis();
            // Read page by page, telling Sync after each page that added something.
            try {
                ArrayList<Store.Msg> read = new ArrayList<>();
                boolean hasMore = true;
                // Each call reads one page and reports whether a full page came back, so the loop
                // stops after the first short page.
                while (hasMore) {
                    int before = read.size();
                    hasMore = readSms(context, store, read);
                    if (read.size() > before) Sync.changed();
                }
                hasMore = true;
                synchronized (PERSIST) {
                    while (hasMore) {
                        int before = read.size();
                        hasMore = readMms(context, store, read);
                        if (read.size() > before) Sync.changed();
                    }
                }
                for (Store.Msg m : read) {
                    // On the first run only the last two minutes count as new.
                    if (firstRun && m.ts <= now - 120_000L) continue;
                    added.add(m);
                }
            } catch (Exception e) {
                Log.w("Sim", "copying from the message store failed", e);
            }
            return added;
        }
    }

    // Runs sync on a background thread, one run at a time.
    static void syncSoon(Context context) {
        // Returns at once if the app isn't the default texting app or a sync thread is already
        // running.
        if (!isDefault(context) || !syncing.compareAndSet(false, true)) return;
        // The application context keeps the thread from holding on to an activity.
        Context app = context.getApplicationContext();
        // SimRunner with kind 0 calls syncInBackground, which clears the flag when done.
        new Thread(new SimRunner(app, 0), "sim-sync").start();
    }
}
