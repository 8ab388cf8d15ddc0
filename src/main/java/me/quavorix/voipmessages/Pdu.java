/*
 * Keeps a cached index of device contacts, reads and writes binary MMS PDUs, tracks
 * per-conversation read and archive state, and posts or clears message notifications. The contact
 * cache lives in two static fields that load fills under the class lock and invalidate clears;
 * lookup, name, firstName and title all read through it. parse walks header tokens with an In
 * cursor until Content-Type, then hands the body to multipart and contentType, while sendReq and
 * partHeaders build the same layout with Out. Every read-state change writes a read_state row
 * and rewrites state.json through export; markRead, markUnread and setArchived also tell Relay,
 * and markRead and importPending call sweep so that shown notifications match the unread state.
 */
package me.quavorix.voipmessages;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Contact lookup, MMS PDU parsing and encoding, notifications and read state. */
abstract class Pdu {

    // Well-known content type codes to MIME types.
    private static final String[] TYPES = new String[52];
    static {
        // The array index is the well-known code with its high bit cleared. Unset slots stay null,
        // so wellKnown maps them to application/octet-stream, and partHeaders searches this same
        // table in reverse to encode a type as a single byte.
        TYPES[0] = "*/*";
        TYPES[1] = "text/*";
        TYPES[2] = "text/html";
        TYPES[3] = "text/plain";
        TYPES[6] = "text/x-vcalendar";
        TYPES[7] = "text/x-vcard";
        TYPES[28] = "image/*";
        TYPES[29] = "image/gif";
        TYPES[30] = "image/jpeg";
        TYPES[31] = "image/tiff";
        TYPES[32] = "image/png";
        TYPES[33] = "image/vnd.wap.wbmp";
        TYPES[34] = "application/vnd.wap.multipart.*";
        TYPES[35] = "application/vnd.wap.multipart.mixed";
        TYPES[38] = "application/vnd.wap.multipart.alternative";
        TYPES[51] = "application/vnd.wap.multipart.related";
    }

    /**
     * Drops everything from the first slash on, then trims, so "5550100/TYPE=PLMN" becomes
     * "5550100". This undoes the suffix that sendReq appends to each recipient.
     */
    static String address(String s) {
        int slash = s.indexOf('/');
        return (slash >= 0 ? s.substring(0, slash) : s).trim();
    }

    /**
     * Returns the same list instance that load fills, not a copy, so callers see every entry in
     * display-name order. The list is empty when contact permission is missing, and it is rebuilt
     * only after invalidate.
     */
    static synchronized ArrayList<Contacts.Entry> all(Context context) {
        load(context);
        return all;
    }

    /**
     * Codes that are not listed here fall through to UTF-8, so an unexpected charset code never
     * fails the decode.
     */
    static Charset charsetFor(long mibEnum) {
        if (mibEnum == 4) return StandardCharsets.ISO_8859_1;   // latin1
        if (mibEnum == 3) return StandardCharsets.US_ASCII;
        if (mibEnum == 1013 || mibEnum == 1000 || mibEnum == 1015) return StandardCharsets.UTF_16BE; // utf16be, ucs2, utf16
        if (mibEnum == 1014) return StandardCharsets.UTF_16LE;
        return StandardCharsets.UTF_8;                          // everything else, including utf8
    }

    /** Writes the names and read state to state.json. */
    static void export(Context context) {
        // Any failure from Store, the JSON building or the file write is caught and dropped, so
        // callers never see an error and the earlier state.json stays as it was.
        try {
            Store store = Store.get(context);
            JSONObject state = new JSONObject()
                    .put("names", store.namesExport())
                    .put("read", store.readStateExport());
            // Write to a temp file, then rename it into place.
            File tmp = new File(context.getFilesDir(), "state.json.tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(state.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The result of renameTo is not checked.
            tmp.renameTo(new File(context.getFilesDir(), "state.json"));
        } catch (Exception ignore) { }
    }

    /**
     * Takes the first whitespace-separated word of the contact's display name. When no contact
     * matches, it returns the whole formatted number instead.
     */
    static String firstName(Context context, String address) {
        Contacts.Entry contact = lookup(context, address);
        return contact != null ? contact.name.split("\\s+")[0] : Ui.format(address);
    }

    /**
     * Applies a pending state-in.json if one exists. The file is deleted only after both arrays
     * have been applied, so a parse or import failure leaves it in place for the next call.
     * Afterwards it re-exports so state.json reflects the merged state, sweeps notifications and
     * signals Sync.
     */
    static void importPending(Context context) {
        File in = new File(context.getFilesDir(), "state-in.json");
        if (!in.exists()) return;
        try {
            JSONObject state = new JSONObject(new String(
                    Files.readAllBytes(in.toPath()), StandardCharsets.UTF_8));
            Store store = Store.get(context);
            JSONArray names = state.optJSONArray("names");
            JSONArray read = state.optJSONArray("read");
            if (names != null) store.namesImport(names);
            if (read != null) store.readStateImport(read);
            in.delete();
            export(context);
            sweep(context);      // new/removed names and read states change notifications
            Sync.changed();
        } catch (Exception ignore) { }
    }

    /**
     * This is synchronized on the same class lock as load, so a rebuild in progress is never
     * cleared halfway through. The next lookup or all call queries the provider again.
     */
    static synchronized void invalidate() {
        byNumber = null;
        all = null;
    }

    /** All contacts with phone numbers, cached. */
    private static HashMap byNumber;
    /**
     * Holds the same entries as byNumber in display-name order, with only the first entry for each
     * normalized number.
     */
    private static ArrayList<Contacts.Entry> all;

    /**
     * Assigns the empty map to byNumber before it checks permission or queries. A denied
     * permission, a null cursor or a SecurityException therefore leaves an empty or partial map
     * cached until invalidate runs. Rows come back sorted by display name without regard to case.
     */
    private static synchronized Map load(Context context) {
        HashMap cached = byNumber;
        if (cached != null) return cached;
        HashMap map = new HashMap();
        all = new ArrayList<>();
        byNumber = map;
        boolean granted = context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) return map;
        String[] columns = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
        try (Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, columns, null, null,
                Phone.DISPLAY_NAME + " COLLATE NOCASE")) {
            if (cursor == null) return map;
            while (cursor.moveToNext()) {
                String name = cursor.getString(0);
                String number = Ui.normalize(cursor.getString(1));
                // When two contacts share a normalized number, the alphabetically first one keeps
                // it because later duplicates are skipped. Rows with a null name, or a number that
                // normalizes to empty, are also skipped.
                if (name == null || number.isEmpty() || map.containsKey(number)) continue;
                // Resolves the phone-type code, with the custom label used for custom types, into
                // readable text and stores it lowercased.
                CharSequence labelText = Phone.getTypeLabel(context.getResources(),
                        cursor.getInt(2), cursor.getString(3));
                Contacts.Entry entry = new Contacts.Entry(name, number,
                        labelText == null ? null : labelText.toString().toLowerCase());
                map.put(number, entry);
                all.add(entry);
            }
        } catch (SecurityException ignore) { }
        return map;
    }

    /**
     * The map keys are Ui.normalize output, so only a number in that same form matches.
     */
    static Contacts.Entry lookup(Context context, String number) {
        return (Contacts.Entry) load(context).get(number);
    }

    /** Marks a conversation read up through its newest message. */
    static void markRead(Context context, String did, String contact) {
        Store store = Store.get(context);
        // The INSERT ... SELECT always yields exactly one row because MAX without GROUP BY
        // aggregates to a single row. COALESCE turns an empty conversation into 0. On conflict,
        // last_read_ts only moves forward: if 2000 is stored and the newest message is 1500, it
        // stays 2000. The same update also clears marked_unread and stamps unread_ts with the
        // current time. The five arguments fill the placeholders in order.
        store.db.execSQL("INSERT INTO read_state (did, contact, last_read_ts, unread_ts) SELECT ?, ?, COALESCE(MAX(ts), 0), ? FROM messages WHERE did = ? AND contact = ? ON CONFLICT(did, contact) DO UPDATE SET last_read_ts = MAX(last_read_ts, excluded.last_read_ts), marked_unread = 0, unread_ts = excluded.unread_ts",
                new Object[]{did, contact, System.currentTimeMillis(), did, contact});
        // The SIM-side mark runs on its own thread so the caller is not blocked. It runs only when
        // both Sim checks pass.
        if (Sim.isSim(did) && Sim.isDefault(context)) new Thread(() -> Sim.markRead(context, contact), "sim-read").start();
        // Order matters: the snapshot is exported first, then Relay is told, and sweep runs last
        // so it sees the updated row.
        export(context);
        Relay.stateChanged(context);   // push the new read state
        sweep(context);
    }

    static void markUnread(Context context, String did, String contact) {
        Store store = Store.get(context);
        // A new row starts with last_read_ts 0. An existing row keeps its last_read_ts and only
        // sets the flag and timestamp. Unlike markRead, this does not call sweep.
        store.db.execSQL("INSERT INTO read_state (did, contact, last_read_ts, marked_unread, unread_ts) VALUES (?, ?, 0, 1, ?) ON CONFLICT(did, contact) DO UPDATE SET marked_unread = 1, unread_ts = excluded.unread_ts",
                new Object[]{did, contact, System.currentTimeMillis()});
        export(context);
        Relay.stateChanged(context);
    }

    /** Contact name if known, else the formatted number. */
    static String name(Context context, String address) {
        Contacts.Entry contact = lookup(context, address);
        return contact != null ? contact.name : Ui.format(address);
    }

    /**
     * While this is above zero, notifyNew returns without posting anything.
     */
    static volatile int visible;

    /** Posts one notification per conversation, showing its newest message. */
    static void notifyNew(Context context, ArrayList added) {
        if (!context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getBoolean("notifications", true)) return;
        if (visible > 0) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // This is called on every post. Creating a channel that already exists with the same id
        // does not reset the user's settings for it.
        manager.createNotificationChannel(new NotificationChannel("messages", "Messages",
                NotificationManager.IMPORTANCE_HIGH));
        long now = System.currentTimeMillis();
        LinkedHashMap<String, List<Store.Msg>> groups = new LinkedHashMap<>();
        for (Store.Msg message : (ArrayList<Store.Msg>) added) {
            // Outgoing messages and anything older than six hours are left out. The newline
            // separator keeps the did and contact parts of the key distinct.
            if (message.in() && message.ts > now - 6 * 3_600_000L)   // only messages from the last six hours
                groups.computeIfAbsent(message.did + "\n" + message.contact, k -> new ArrayList<>())
                      .add(message);
        }
        Store store = Store.get(context);
        for (List<Store.Msg> group : groups.values()) {
            Store.Msg latest = group.get(0);
            for (Store.Msg message : group) if (message.ts > latest.ts) latest = message;
            // The same hash serves as both the notification id and the PendingIntent request code.
            // A later batch for the same conversation therefore replaces the earlier notification,
            // and FLAG_UPDATE_CURRENT refreshes its intent.
            int requestCode = (latest.did + latest.contact).hashCode();
            String title = title(context, latest.contact, store.getName(latest.did, latest.contact));
            String body = preview(latest.body, latest.mediaJson);
            // A comma in contact marks a group conversation, so the sender's first name is put in
            // front of the body.
            if (latest.contact.contains(",") && latest.sender != null)
                body = firstName(context, latest.sender) + ": " + body;
            if (group.size() > 1) body += " (+" + (group.size() - 1) + " more)";
            PendingIntent open = PendingIntent.getActivity(context, requestCode,
                    ChatActivity.intent(context, latest.did, latest.contact),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // sweep reads these two extras back to decide whether the notification is stale.
            Bundle extras = new Bundle();
            extras.putString("did", latest.did);
            extras.putString("contact", latest.contact);
            Notification n = new Notification.Builder(context, "messages")
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body)).setWhen(latest.ts)
                    .setShowWhen(true).setAutoCancel(true).setContentIntent(open)
                    .addExtras(extras)
                    .build();
            manager.notify(requestCode, n);
        }
    }

    /**
     * A message in one line, as a notification and the inbox show it. The body is chosen in order:
     * reaction preview, then a pencil-marked edit, then a photo placeholder for an empty body that
     * has media, then the trimmed text.
     */
    static String preview(String text, String mediaJson) {
        String body = Reactions.preview(text);
        if (body == null) {
            String edit = Edits.parse(text);
            body = edit != null ? "\u270F\uFE0F " + Reactions.norm(edit) : null;
        }
        if (body == null)
            body = text.trim().isEmpty() && mediaJson != null ? "\uD83D\uDCF7 Photo"
                    : text.trim();
        return body;
    }

    /** One notification per conversation with texts that weren't sent. */
    static void notifyUnsent(Context context, List unsent) {
        // Unlike notifyNew, this has no setting check, no visible check and no age filter, and it
        // uses each group's first message rather than its newest.
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("unsent", "Texts that didn't send",
                NotificationManager.IMPORTANCE_HIGH));
        LinkedHashMap<String, List<Store.Msg>> groups = new LinkedHashMap<>();
        for (Store.Msg m : (List<Store.Msg>) unsent)
            groups.computeIfAbsent(m.did + "\n" + m.contact, k -> new ArrayList<>()).add(m);
        Store store = Store.get(context);
        for (List<Store.Msg> group : groups.values()) {
            Store.Msg m0 = group.get(0);
            String title = title(context, m0.contact, store.getName(m0.did, m0.contact));
            // Three unsent texts give "3 texts to <title> weren't sent". One text gives the quoted
            // body, followed by its error or by a retry hint.
            String heading = group.size() > 1
                    ? group.size() + " texts to " + title + " weren't sent"
                    : "Text to " + title + " wasn't sent";
            String text = m0.body.trim().isEmpty() ? "Your message" : ("\u201C" + m0.body.trim() + "\u201D");
            String detail = group.size() > 1 ? "Open the chat to retry, edit or delete them."
                    : (m0.error != null ? text + " \u00B7 " + m0.error : text + " \u00B7 Open the chat to retry it.");
            // The "unsent" prefix gives a different id from the conversation's new-message
            // notification, so neither replaces the other. No did or contact extras are attached,
            // so sweep never cancels these.
            int code = ("unsent" + m0.did + m0.contact).hashCode();
            PendingIntent open = PendingIntent.getActivity(context, code,
                    ChatActivity.intent(context, m0.did, m0.contact),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            manager.notify(code, new Notification.Builder(context, "unsent")
                    .setSmallIcon(R.drawable.ic_launcher).setContentTitle(heading)
                    .setContentText(detail)
                    .setStyle(new Notification.BigTextStyle().bigText(detail))
                    .setShowWhen(true).setAutoCancel(true).setContentIntent(open).build());
        }
    }

    /**
     * Header tokens with the high bit set are matched on their low seven bits, and unknown ones
     * are skipped with skipValue. Content-Type is handled as the last header: everything after it
     * is the body. If no Content-Type appears, the headers alone are returned with no parts.
     */
    static Message parse(byte[] data) {
        In reader = new In(data);
        Message m = new Message();
        while (reader.p < reader.b.length) {
            int token = reader.u8();
            if (token < 128) {
                // Application header: a text name followed by a text value.
                reader.p--;
                reader.cstring();
                reader.cstring();
                continue;
            }
            switch (token & 0x7F) {
                case 0x0C -> m.type = reader.u8();
                case 0x18 -> m.transactionId = reader.text();
                case 0x05 -> reader.longInt();
                case 0x16 -> m.subject = reader.encodedString();
                case 0x17 -> m.to.add(address(reader.encodedString()));
                case 0x02 -> m.cc.add(address(reader.encodedString()));
                case 0x09 -> {
                    // From: value length, then the address-present token and the address.
                    int len = reader.valueLength();
                    // The declared value length sets the end position, so whatever follows the
                    // address, or an address-absent token, is skipped by the jump to end.
                    int end = reader.p + len;
                    if (reader.u8() == 0x80) m.from = address(reader.encodedString());
                    reader.p = end;
                }
                case 0x03 -> m.contentLocation = reader.text();
                case 0x04 -> {
                    // Content-Type: value directly, or value-len then type then parameters.
                    String type = contentType(reader, null);
                    if (type.startsWith("application/vnd.wap.multipart"))
                        multipart(reader, m.parts);
                    else {
                        Part part = new Part();
                        part.type = type;
                        // A single-part body is all the bytes left after the Content-Type value.
                        part.data = Arrays.copyOfRange(data, reader.p, data.length);
                        m.parts.add(part);
                    }
                    return m;                       // payload consumed above
                }
                default -> reader.skipValue();
            }
        }
        return m;
    }

    /** Parses a multipart body, recursing into nested multipart parts. */
    private static void multipart(In reader, ArrayList parts) {
        long nparts = reader.uintvar();
        for (long i = 0; i < nparts && reader.p < reader.b.length; i++) {
            long declaredHeaderLen = reader.uintvar();
            long declaredDataLen = reader.uintvar();
            int headerStart = reader.p;
            // Declared lengths are clamped to the bytes left. With 100 bytes remaining, a declared
            // header of 10 and data of 500, the data becomes 90 bytes, so a truncated PDU gives a
            // short part instead of an out-of-range copy.
            int remaining = Math.max(0, reader.b.length - headerStart);
            int headerLen = (int) Math.max(0, Math.min(declaredHeaderLen, remaining));
            int dataLen = (int) Math.max(0, Math.min(declaredDataLen, remaining - headerLen));
            Part part = new Part();
            part.type = contentType(reader, part);
            int headersEnd = headerStart + headerLen;
            while (reader.p < headersEnd) {
                int h = reader.u8();
                // Only the first occurrence of this header sets the name, and only when
                // contentType did not already set one. Later occurrences fall through to
                // skipValue.
                if (h == 0x8E && part.name == null) part.name = reader.text();
                else if (h >= 128) reader.skipValue();
                else {
                    // Unassigned header (two text values). Rewind; both parse as strings and are discarded.
                    reader.p--;
                    reader.cstring();
                    reader.cstring();
                }
            }
            // Resets to the declared header end, so a header that parsed past or short of it
            // cannot misalign the data.
            reader.p = headersEnd;
            part.data = Arrays.copyOfRange(reader.b, headerStart + headerLen,
                    Math.min(reader.b.length, headerStart + headerLen + dataLen));
            reader.p = headersEnd + dataLen;
            if (part.type.startsWith("application/vnd.wap.multipart")) {
                ArrayList nested = new ArrayList();
                try {
                    // A failure part way through keeps any parts that had already been added to
                    // nested.
                    multipart(new In(part.data), nested);
                } catch (Exception ignore) { }
                parts.addAll(nested);
            } else parts.add(part);
        }
    }

    /** Reads a Content-Type value, leaving {@code reader} past it. */
    private static String contentType(In reader, Part part) {
        int first = reader.peek();
        if (first >= 128) return wellKnown(reader.u8() & 0x7F);
        if (first >= 32) return reader.text().toLowerCase();
        int len = reader.valueLength();
        int end = reader.p + len;
        String type;
        if (reader.peek() >= 128) {
            // Well-known media: content general form.
            type = wellKnown(reader.u8() & 0x7F);
        } else if (reader.peek() >= 32) {
            type = reader.text().toLowerCase();
        } else {
            type = wellKnown((int) reader.longInt());
        }
        while (reader.p < end) {
            int param = reader.u8();
            switch (param & 0x7F) {
                case 0x01 -> {
                    // charset
                    long charset;
                    // A byte in the text range means the charset is given as a string, which is
                    // consumed and ignored. A byte of 128 or more is a short code, and anything
                    // lower is a long integer.
                    if (reader.peek() >= 32 && reader.peek() < 128) {
                        charset = -1;
                    } else if (reader.peek() >= 128) {
                        charset = reader.u8() & 0x7F;
                    } else {
                        charset = reader.longInt();
                    }
                    if (charset == -1) reader.cstring();   // text-string
                    else if (part != null) part.charset = charsetFor(charset).name();
                }
                case 0x05, 0x06, 0x17, 0x18 -> {
                    // name and filename parameters
                    String s = reader.text();
                    if (part != null && part.name == null) part.name = s;
                }
                default -> {
                    // A parameter whose name is text is rewound and its name consumed before
                    // skipValue takes its value.
                    if (param < 128) {
                        reader.p--;
                        reader.cstring();
                    }
                    reader.skipValue();
                }
            }
        }
        // Jumping to end keeps the reader aligned even when a parameter was skipped inexactly.
        reader.p = end;
        return type;
    }

    private static String wellKnown(int code) {
        // Codes past the table or in a gap, for example 4, give application/octet-stream.
        String type = code < TYPES.length ? TYPES[code] : null;
        return type != null ? type : "application/octet-stream";
    }

    private static byte[] partHeaders(String type, String name, boolean first, String contentId, String contentLocation) throws IOException {
        Out headers = new Out();
        int wk = -1;
        // An exact match is written as one byte: text/plain is index 3, which becomes 0x83.
        // application/smil has no entry, so it is written as text.
        for (int i = 0; i < TYPES.length; i++) if (type.equals(TYPES[i])) { wk = i; break; }
        if (wk >= 0) headers.u8(wk | 0x80);
        else headers.text(type);
        // Only the text part passes first as true, so only that part declares its charset.
        if (first) {
            headers.u8(0x81);                       // charset parameter
            headers.u8(0xEA);                       // utf-8
        }
        if (name != null) {
            headers.u8(0x85);                       // name
            headers.text(name);
        }
        Out entry = new Out();
        int len = headers.size();
        // A length under 31 fits in one byte, so 5 bytes of headers gives 0x05. A longer length,
        // such as 40, is written as 0x1F followed by uintvar 40.
        if (len < 0x1F) entry.u8(len);
        else {
            entry.u8(0x1F);
            entry.uintvar(len);
        }
        entry.write(headers.toByteArray(), 0, headers.size());
        entry.u8(0xC0);                             // Content-ID
        entry.u8(0x22);                             // quoted string
        // The Content-ID is wrapped in angle brackets, so contentId "smil" becomes "<smil>", which
        // is the start value the root Content-Type in sendReq points to.
        byte[] id = ("<" + contentId + ">").getBytes(StandardCharsets.UTF_8);
        entry.write(id, 0, id.length);
        entry.u8(0x00);
        entry.u8(0x8E);
        entry.text(contentLocation);
        return entry.toByteArray();
    }

    static byte[] readAll(InputStream in) throws IOException {
        // The try-with-resources block closes the caller's stream once it has been fully read.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Blocking HTTP request via {@code HttpURLConnection}; returns status, headers and body. */
    static Http.Response request(String method, String url, Map headers, byte[] body, int timeoutMs) throws IOException {
        // The connect timeout is fixed at 20 seconds, while the read timeout comes from the
        // caller. Header keys and values are cast to String.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(timeoutMs);
        connection.setInstanceFollowRedirects(true);
        if (headers != null) for (Map.Entry e : (Set<Map.Entry>) headers.entrySet())
            connection.setRequestProperty((String) e.getKey(), (String) e.getValue());
        if (body != null) {
            connection.setDoOutput(true);
            // Fixed-length streaming sends the body with a Content-Length instead of buffering it.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        }
        int code = connection.getResponseCode();
        // Statuses of 400 and above are read from the error stream. A null stream becomes an empty
        // body rather than an exception.
        InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        Http.Response response = new Http.Response(code, connection.getHeaderFields(),
                stream == null ? new byte[0] : readAll(stream));
        connection.disconnect();
        return response;
    }

    static byte[] sendReq(ArrayList to, String body, ArrayList attachments) throws IOException {
        Out pdu = new Out();
        pdu.u8(0x8C);
        pdu.u8(0x80);
        pdu.u8(0x98);
        // Transaction id from the current time and a random suffix.
        pdu.text("T" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString((long) (Math.random() * 0xFFFFFF)));
        pdu.u8(0x8D);
        pdu.u8(0x92);                               // 1.2
        pdu.u8(0x85);
        long seconds = System.currentTimeMillis() / 1000;
        // Finds the fewest bytes that hold seconds, up to 8. For example, 0x12345 needs 3 bytes,
        // so it is written as 3, 0x01, 0x23, 0x45, big-endian.
        int length = 1;
        while (length < 8 && seconds >> (8 * length) != 0) length++;
        pdu.u8(length);
        for (int i = length - 1; i >= 0; i--) pdu.u8((int) (seconds >> (8 * i)));
        pdu.u8(0x89);
        pdu.u8(0x01);
        pdu.u8(0x81);                               // insert-address token
        for (String recipient : (ArrayList<String>) to) {
            // Recipients as PLMN addresses.
            pdu.u8(0x97);
            // The "/TYPE=PLMN" suffix is what address strips again when a PDU is parsed.
            pdu.text(recipient + "/TYPE=PLMN");
        }
        pdu.u8(0x8A);
        pdu.u8(0x80);
        pdu.u8(0x86);
        pdu.u8(0x81);
        pdu.u8(0x90);                               // read report
        pdu.u8(0x81);                               // no

        // Content-Type: multipart/related with the SMIL part as start.
        Out root = new Out();
        // 0xB3 is 51 with the high bit set, which is the multipart.related entry in TYPES. It is
        // followed by the start reference "<smil>" and the start type "application/smil".
        root.u8(0xB3);
        root.u8(0x8A);
        root.text("<smil>");
        root.u8(0x89);
        root.text("application/smil");

        pdu.u8(0x84);
        int rootLen = root.size();
        // This uses the same short-or-0x1F length rule as partHeaders.
        if (rootLen < 0x1F) pdu.u8(rootLen);
        else {
            pdu.u8(0x1F);
            pdu.uintvar(rootLen);
        }
        byte[] rootHeaders = root.toByteArray();
        pdu.write(rootHeaders, 0, rootHeaders.length);

        ArrayList parts = new ArrayList();
        StringBuilder smil = new StringBuilder("<smil><head><layout>" + "<root-layout/>" + "<region id=\"Image\" fit=\"meet\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\"/>" + "<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\"/>" + "</layout></head><body>");
        for (Attachment attachment : (ArrayList<Attachment>) attachments) {
            String media = attachment.type.startsWith("image/") ? "img"
                    : attachment.type.startsWith("video/") ? "video"
                    : attachment.type.startsWith("audio/") ? "audio" : "ref";
            smil.append("<par dur=\"5000ms\"><").append(media).append(" src=\"").append(attachment.name).append('"').append(media.equals("img") || media.equals("video") ? " region=\"Image\"" : "").append("/></par>");
            // The SMIL src is the attachment name, which is also that part's Content-Location, so
            // each reference resolves. Content-IDs use parts.size() before the SMIL part is added,
            // so attachments get part0, part1 and so on.
            parts.add(new byte[][]{partHeaders(attachment.type, attachment.name, false, "part" + parts.size(), attachment.name), attachment.data});
        }
        if (body != null && !body.isEmpty()) {
            smil.append("<par dur=\"5000ms\"><text src=\"text0.txt\" region=\"Text\"/></par>");
            parts.add(new byte[][]{partHeaders("text/plain", null, true, "text0", "text0.txt"), body.getBytes(StandardCharsets.UTF_8)});
        }
        smil.append("</body></smil>");
        // The SMIL part is inserted at the front, giving the order SMIL, attachments, then text.
        // With no body and no attachments, the SMIL part is the only part and its body element is
        // empty.
        parts.add(0, new byte[][]{partHeaders("application/smil", null, false, "smil", "smil.xml"), smil.toString().getBytes(StandardCharsets.UTF_8)});

        // Each part is written as a header length, a data length, the headers and then the data,
        // which is the layout multipart reads back.
        pdu.uintvar(parts.size());
        for (byte[][] part : (ArrayList<byte[][]>) parts) {
            pdu.uintvar(part[0].length);
            pdu.uintvar(part[1].length);
            pdu.write(part[0], 0, part[0].length);
            pdu.write(part[1], 0, part[1].length);
        }
        return pdu.toByteArray();
    }

    static void setArchived(Context context, String did, String contact, boolean archived) {
        Store store = Store.get(context);
        long now = System.currentTimeMillis();
        // Unarchiving stores null in archived_at, while archived_ts is always set to now. A new
        // row starts with last_read_ts 0. This does not call sweep.
        store.db.execSQL("INSERT INTO read_state (did, contact, last_read_ts, archived_at, archived_ts) VALUES (?, ?, 0, ?, ?) ON CONFLICT(did, contact) DO UPDATE SET archived_at = excluded.archived_at, archived_ts = excluded.archived_ts",
                new Object[]{did, contact, archived ? now : null, now});
        export(context);
        Relay.stateChanged(context);
    }

    /** Cancels notifications whose conversation no longer has unread rows. */
    static void sweep(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        Store store = Store.get(context);
        // Only notifications that carry both did and contact extras, which notifyNew adds, are
        // candidates. Any other notification, such as an unsent one, is left alone.
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            android.os.Bundle extras = shown.getNotification().extras;
            String did = extras.getString("did");
            String contact = extras.getString("contact");
            if (did != null && contact != null && !store.hasUnread(did, contact))
                manager.cancel(shown.getId());
        }
    }

    /** Conversation title: group name, contact name or formatted number, or the members' first names. */
    static String title(Context context, String contact, String group) {
        // A group name wins, then a single contact's name or number. A comma list gives the
        // members' first names; five members show the first three names followed by " +2".
        if (group != null && !group.isEmpty()) return group;
        if (!contact.contains(",")) return name(context, contact);
        ArrayList names = new ArrayList();
        for (String number : Ui.members(contact)) names.add(firstName(context, number));
        return names.size() > 3 ? String.join(", ", names.subList(0, 3)) + " +" + (names.size() - 3) : String.join(", ", names);
    }

    /** A cursor over a WSP-encoded buffer (WAP-230 section 8.4). */
    static final class In {
        final byte[] b;
        int p;

        In(byte[] b) { this.b = b; }

        int u8() { return b[p++] & 0xFF; }

        int peek() { return b[p] & 0xFF; }

        /** Bytes up to the next NUL, which is consumed. */
        String cstring() {
            int start = p;
            while (p < b.length && b[p] != 0) p++;
            String s = new String(b, start, p - start, StandardCharsets.UTF_8);
            if (p < b.length) p++;
            return s;
        }

        /** Text-string or Quoted-string: a leading quote (127 or '"') is dropped. */
        String text() {
            if (p < b.length && (peek() == 127 || peek() == 0x22)) p++;
            return cstring();
        }

        /** Encoded-string-value: a Text-string, or a length, a charset and the text in it. */
        String encodedString() {
            if (peek() >= 32) return text();
            // The value starts after its length, so the length is read before p is taken.
            int len = valueLength();
            int end = p + len;
            long charset = peek() >= 128 ? u8() & 0x7F : longInt();
            if (p < end && b[p] == 127) p++;
            int stop = end;
            while (stop > p && b[stop - 1] == 0) stop--;
            String s = new String(b, p, Math.max(0, Math.min(stop, b.length) - p), charsetFor(charset));
            p = end;
            return s;
        }

        /** Value-length: a short length, or 31 and a uintvar. */
        int valueLength() {
            int first = u8();
            return first < 31 ? first : (int) uintvar();
        }

        /** Long-integer: a short length, then that many big-endian bytes. */
        long longInt() {
            int len = u8();
            long v = 0;
            for (int i = 0; i < len; i++) v = (v << 8) | u8();
            return v;
        }

        long uintvar() {
            long v = 0;
            int octet;
            do {
                octet = u8();
                v = (v << 7) | (octet & 0x7F);
            } while ((octet & 0x80) != 0);
            return v;
        }

        /** Steps over one value of any of the WSP forms. */
        void skipValue() {
            int first = peek();
            if (first < 31) p += 1 + u8();
            else if (first == 31) {
                p++;
                int len = (int) uintvar();
                p += len;
            } else if (first < 128) cstring();
            else p++;
        }
    }

    /** A WSP byte writer. */
    static final class Out extends ByteArrayOutputStream {
        void u8(int v) { write(v & 0xFF); }

        /** Text-string: quoted with 127 when it starts at 128 or above, NUL-terminated. */
        void text(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > 0 && (bytes[0] & 0xFF) >= 128) u8(127);
            write(bytes, 0, bytes.length);
            u8(0);
        }

        void uintvar(long v) {
            int groups = 1;
            while (groups < 10 && v >>> (7 * groups) != 0) groups++;
            for (int i = groups - 1; i >= 0; i--) u8((int) ((v >>> (7 * i)) & 0x7F) | (i > 0 ? 0x80 : 0));
        }
    }

    /** One body part of a multipart PDU. */
    static final class Part {
        String type, name, charset;
        byte[] data;
    }

    /** The headers and parts of a parsed MMS PDU. */
    static final class Message {
        int type;
        String transactionId, subject, from, contentLocation;
        final ArrayList<String> to = new ArrayList<>(), cc = new ArrayList<>();
        final ArrayList<Part> parts = new ArrayList<>();
    }

    /** A file to send in an m-send-req. */
    static final class Attachment {
        final byte[] data;
        final String type, name;

        Attachment(byte[] data, String type, String name) {
            this.data = data;
            this.type = type;
            this.name = name;
        }
    }
}
