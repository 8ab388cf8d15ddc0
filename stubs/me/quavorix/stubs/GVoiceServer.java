/*
 * Stands in for Google Voice's web API, for one signed-in account: the calls the app's GVoice
 * client makes under /voice/v1/voiceclient (api2thread/list, api2thread/get, api2thread/sendsms,
 * thread/markallread, attachment/<ref>), JSON-array requests answered in protobuf, in the layout
 * GVoice.java describes. Every call must carry the account's cookies (401 otherwise); renew() has
 * the next answer replace one with Set-Cookie, as Google does. It keeps threads and their
 * messages with ids, times, stamps and attachments, and read state. A run posts incoming messages
 * (incoming(), or POST /stub/incoming with {"from", "members", "text", "photo" (base64), "mime"})
 * and reads back what the app sent (sent(), or GET /stub/sent).
 * Alone: GVoiceServer name=value... (the account's cookies); it prints the address for
 * config.json's "gvoice"."api".
 */
package me.quavorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GVoiceServer {
    /** One message in a thread; mine for those the account sent (with the send's stamp). */
    public static final class Message {
        public String id, thread, sender, text, mime, ref, jwt;
        public byte[] media;
        public long ts, stamp;
        public boolean mine;
    }

    private static final class Conversation {
        String id;
        List<String> members;
        final ArrayList<Message> messages = new ArrayList<>();
        boolean read = true;
    }

    private static final String BASE = "/voice/v1/voiceclient/";
    private final HttpServer server;
    private final Map<String, String> cookies;
    private final Map<String, String> renewals = new HashMap<>();
    private final LinkedHashMap<String, Conversation> threads = new LinkedHashMap<>();
    private final Map<String, Message> attachments = new HashMap<>();
    private long next, lastTs;

    public GVoiceServer(Map<String, String> cookies) throws IOException {
        this.cookies = new HashMap<>(cookies);
        // Listens on a free port on the loopback address over plain HTTP, unlike Google Voice's
        // web API, which is reached over HTTPS at Google's own host; url() reads back the port
        // that was picked.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address for config.json's "gvoice"."api". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE.substring(0, BASE.length() - 1);
    }

    public void stop() {
        server.stop(0);
    }

    /** A message from one number into the thread of members (just the sender for a 1:1). */
    public synchronized String incoming(String from, List<String> members, String text, byte[] photo, String mime) {
        Message m = add(thread(members), from, text, mime, photo);
        threads.get(m.thread).read = false;
        return m.id;
    }

    /** What the account sent, oldest first. */
    public synchronized List<Message> sent() {
        ArrayList<Message> out = new ArrayList<>();
        for (Conversation t : threads.values()) for (Message m : t.messages) if (m.mine) out.add(m);
        out.sort((a, b) -> Long.compare(a.ts, b.ts));
        return out;
    }

    public synchronized boolean isRead(String thread) {
        return threads.get(thread).read;
    }

    /** The next answer sets this cookie, and from then on only its new value is accepted. */
    public synchronized void renew(String name, String value) {
        renewals.put(name, value);
    }

    private Conversation thread(List<String> members) {
        TreeSet<String> key = new TreeSet<>(members);
        for (Conversation t : threads.values()) if (new TreeSet<>(t.members).equals(key)) return t;
        Conversation t = new Conversation();
        t.id = members.size() == 1 ? "t." + members.get(0) : "g.Group Message." + (++next);
        t.members = new ArrayList<>(members);
        threads.put(t.id, t);
        return t;
    }

    private Message add(Conversation t, String sender, String text, String mime, byte[] media) {
        Message m = new Message();
        m.id = Long.toHexString(0x5a00000000L + ++next);
        m.thread = t.id;
        m.sender = sender;
        m.text = text;
        m.ts = lastTs = Math.max(System.currentTimeMillis(), lastTs + 1);
        if (media != null) {
            m.media = media;
            m.mime = mime;
            m.ref = "att" + (++next);
            attachments.put(m.ref, m);
        }
        t.messages.add(m);
        return m;
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            byte[] in = x.getRequestBody().readAllBytes();
            if (path.startsWith("/stub/")) {
                control(x, path.substring(6), in);
                return;
            }
            if (!path.startsWith(BASE) || !signedIn(x.getRequestHeaders().getFirst("Cookie"))) {
                reply(x, path.startsWith(BASE) ? 401 : 404, null, new byte[0]);
                return;
            }
            for (Map.Entry<String, String> r : renewals.entrySet()) {
                x.getResponseHeaders().add("Set-Cookie", r.getKey() + "=" + r.getValue() + "; Path=/; Secure; HttpOnly");
            }
            cookies.putAll(renewals);
            renewals.clear();
            String call = path.substring(BASE.length());
            if (call.startsWith("attachment/")) {
                Message m = attachments.get(call.substring(11));
                if (m == null) reply(x, 404, null, new byte[0]);
                else reply(x, 200, m.mime, m.media);
                return;
            }
            JSONArray req = new JSONArray(new String(in, StandardCharsets.UTF_8));
            Pw out = new Pw();
            switch (call) {
                case "api2thread/list": {
                    ArrayList<Conversation> all = new ArrayList<>(threads.values());
                    all.sort((a, b) -> Long.compare(last(b), last(a)));
                    for (Conversation t : all.subList(0, Math.min(req.getInt(0), all.size()))) {
                        out.msg(1, encode(t, req.getInt(1)));
                    }
                    break;
                }
                case "api2thread/get": {
                    Conversation t = threads.get(req.getString(0));
                    if (t == null) { reply(x, 404, null, new byte[0]); return; }
                    out.msg(1, encode(t, req.getInt(1)));
                    break;
                }
                case "api2thread/sendsms": {
                    String id = req.getString(0);
                    ArrayList<String> roster = new ArrayList<>();
                    for (int i = 0; i < req.getJSONArray(1).length(); i++) roster.add(req.getJSONArray(1).getString(i));
                    Conversation t = id.isEmpty() ? thread(roster) : threads.get(id);
                    if (t == null) { reply(x, 404, null, new byte[0]); return; }
                    // The attestation must be for this send.
                    String jwt = req.getString(4);
                    if (!jwt.startsWith("waa.") || !new String(Base64.getUrlDecoder().decode(jwt.substring(4)),
                            StandardCharsets.UTF_8).endsWith("\n" + req.getLong(3))) {
                        reply(x, 403, null, new byte[0]);
                        return;
                    }
                    Message m = add(t, null, req.getString(2), req.isNull(5) ? null : req.getString(5),
                        req.isNull(6) ? null : Base64.getDecoder().decode(req.getString(6)));
                    m.mine = true;
                    m.stamp = req.getLong(3);
                    m.jwt = jwt;
                    out.str(1, t.id).str(2, m.id);
                    break;
                }
                case "thread/markallread": {
                    Conversation t = threads.get(req.getString(0));
                    if (t == null) { reply(x, 404, null, new byte[0]); return; }
                    t.read = true;
                    break;
                }
                default:
                    reply(x, 404, null, new byte[0]);
                    return;
            }
            reply(x, 200, "application/x-protobuf", out.bytes());
        } catch (Exception e) {
            e.printStackTrace();
            reply(x, 500, null, new byte[0]);
        } finally {
            x.close();
        }
    }

    private void control(HttpExchange x, String call, byte[] in) throws Exception {
        if (call.equals("incoming")) {
            JSONObject o = new JSONObject(new String(in, StandardCharsets.UTF_8));
            ArrayList<String> members = new ArrayList<>();
            JSONArray ms = o.optJSONArray("members");
            if (ms == null) members.add(o.getString("from"));
            else for (int i = 0; i < ms.length(); i++) members.add(ms.getString(i));
            String id = incoming(o.getString("from"), members, o.optString("text"),
                o.has("photo") ? Base64.getDecoder().decode(o.getString("photo")) : null, o.optString("mime", null));
            reply(x, 200, "text/plain", id.getBytes(StandardCharsets.UTF_8));
        } else {
            JSONArray out = new JSONArray();
            for (Message m : sent()) {
                out.put(new JSONObject().put("id", m.id).put("thread", m.thread).put("text", m.text)
                    .put("mime", m.mime).put("stamp", m.stamp));
            }
            reply(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean signedIn(String header) {
        HashMap<String, String> sent = new HashMap<>();
        if (header != null) for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) sent.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return sent.entrySet().containsAll(cookies.entrySet());
    }

    private static long last(Conversation t) {
        return t.messages.isEmpty() ? 0 : t.messages.get(t.messages.size() - 1).ts;
    }

    /** A thread with its newest count messages, newest first. */
    private static Pw encode(Conversation t, int count) {
        Pw p = new Pw().str(1, t.id);
        for (int i = t.messages.size() - 1; i >= Math.max(0, t.messages.size() - count); i--) {
            Message m = t.messages.get(i);
            Pw msg = new Pw().str(1, m.id).num(2, m.ts).str(4, m.text);
            if (m.sender != null) msg.str(3, m.sender);
            if (m.ref != null) msg.msg(7, new Pw().str(1, m.ref).str(2, m.mime));
            if (m.mine) msg.num(15, 1).num(18, m.stamp);
            p.msg(2, msg);
        }
        for (String member : t.members) p.str(9, member);
        return p;
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws IOException {
        if (type != null) x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }

    /** A protobuf writer: varints and length-delimited fields. */
    private static final class Pw {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Pw num(int field, long v) { varint(field << 3); varint(v); return this; }

        Pw str(int field, String s) { return raw(field, s.getBytes(StandardCharsets.UTF_8)); }

        Pw msg(int field, Pw m) { return raw(field, m.bytes()); }

        byte[] bytes() { return out.toByteArray(); }

        private Pw raw(int field, byte[] b) { varint(field << 3 | 2); varint(b.length); out.write(b, 0, b.length); return this; }

        private void varint(long v) {
            for (; (v & ~0x7fL) != 0; v >>>= 7) out.write((int) (v & 0x7f | 0x80));
            out.write((int) v);
        }
    }

    public static void main(String[] args) throws IOException {
        HashMap<String, String> cookies = new HashMap<>();
        for (String a : args) cookies.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
        System.out.println(new GVoiceServer(cookies).url());
    }
}
