/*
 * Stands in for voip.ms's REST API (https://voip.ms/api/v1/rest.php), the methods the app's VoipMs
 * calls: sendSMS, sendMMS, getSMS and getMMS, by GET or form POST, each checking api_username and
 * api_password ("invalid_credentials" otherwise). It keeps each DID's messages with their own ids
 * and dates (voip.ms's time zone, America/New_York, as "YYYY-MM-DD HH:MM:SS"), answers the lists
 * from what was sent and received, filtered by did and by the from/to days, and serves the media
 * of MMS (data: URIs sent in media1-3, and incoming media) at /media/N.ext, as voip.ms does.
 * A run posts an incoming text or MMS to a DID with receive(), or POST /incoming (did, from,
 * message, and optionally media as a data: URI), and reads back what was sent with sent(), or
 * GET /sent. main starts it on its own: [port] [api user] [api password].
 */
package me.quavorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VoipMsServer implements AutoCloseable {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** One message on a DID: its id, date, the other number, direction, text and media URLs. */
    public static final class Msg {
        public final long id;
        public final String did, contact, date, message;
        public final boolean in, mms;
        public final List<String> media;

        Msg(long id, String did, String contact, String date, String message, boolean in, boolean mms, List<String> media) {
            this.id = id; this.did = did; this.contact = contact; this.date = date;
            this.message = message; this.in = in; this.mms = mms; this.media = media;
        }
    }

    private final HttpServer server;
    private final String user, pass;
    private final ArrayList<Msg> messages = new ArrayList<>();
    private final HashMap<String, byte[]> files = new HashMap<>();
    private final HashMap<String, String> types = new HashMap<>();
    private long nextId = 7_000_001;

    public VoipMsServer(String user, String pass) throws IOException {
        this(user, pass, 0);
    }

    public VoipMsServer(String user, String pass, int port) throws IOException {
        this.user = user;
        this.pass = pass;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/v1/rest.php", ex -> answer(ex, "application/json", api(params(ex)).toString().getBytes(StandardCharsets.UTF_8)));
        route("/media/", ex -> {
            String name = ex.getRequestURI().getPath().substring("/media/".length());
            byte[] bytes;
            String type;
            synchronized (this) { bytes = files.get(name); type = types.get(name); }
            if (bytes == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
            answer(ex, type, bytes);
        });
        route("/incoming", ex -> {
            Map<String, String> p = params(ex);
            String media = p.get("media");
            long id = media == null ? receive(p.get("did"), p.get("from"), p.get("message"))
                    : receive(p.get("did"), p.get("from"), p.get("message"), dataBytes(media), dataType(media));
            answer(ex, "application/json", new JSONObject().put("id", id).toString().getBytes(StandardCharsets.UTF_8));
        });
        route("/sent", ex -> {
            JSONArray out = new JSONArray();
            for (Msg m : sent()) out.put(json(m));
            answer(ex, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    private void route(String path, Handler handler) {
        server.createContext(path, ex -> {
            try {
                handler.handle(ex);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The API address, for config.json's "voipms" "api". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/rest.php";
    }

    /** An incoming text from a number to a DID; returns its id. */
    public synchronized long receive(String did, String from, String message) {
        return add(did, from, message, true, false, new ArrayList<>());
    }

    /** An incoming MMS with one media file, which this server then serves; returns its id. */
    public synchronized long receive(String did, String from, String message, byte[] media, String mime) {
        ArrayList<String> urls = new ArrayList<>();
        urls.add(keep(media, mime));
        return add(did, from, message, true, true, urls);
    }

    /** What was sent through the API, oldest first. */
    public synchronized List<Msg> sent() {
        ArrayList<Msg> out = new ArrayList<>();
        for (Msg m : messages) if (!m.in) out.add(m);
        return out;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized JSONObject api(Map<String, String> p) throws JSONException {
        JSONObject answer = new JSONObject();
        if (!user.equals(p.get("api_username")) || !pass.equals(p.get("api_password")))
            return answer.put("status", "invalid_credentials");
        String method = String.valueOf(p.get("method"));
        boolean mms = method.endsWith("MMS");
        switch (method) {
            case "sendSMS":
            case "sendMMS": {
                for (String need : new String[]{"did", "dst"})
                    if (p.get(need) == null || p.get(need).isEmpty()) return answer.put("status", "missing_" + need);
                ArrayList<String> urls = new ArrayList<>();
                for (int i = 1; mms && i <= 3; i++) {
                    String media = p.get("media" + i);
                    if (media == null || media.isEmpty()) continue;
                    urls.add(media.startsWith("data:") ? keep(dataBytes(media), dataType(media)) : media);
                }
                if (!mms && p.getOrDefault("message", "").isEmpty()) return answer.put("status", "missing_message");
                long id = add(p.get("did"), p.get("dst"), p.getOrDefault("message", ""), false, mms, urls);
                return answer.put("status", "success").put(mms ? "mms" : "sms", id);
            }
            case "getSMS":
            case "getMMS": {
                JSONArray list = new JSONArray();
                String did = p.get("did"), from = p.get("from"), to = p.get("to");
                for (Msg m : messages) {
                    String day = m.date.substring(0, 10);
                    if (m.mms != mms || did != null && !did.equals(m.did)
                            || from != null && day.compareTo(from) < 0 || to != null && day.compareTo(to) > 0) continue;
                    list.put(json(m));
                }
                if (list.length() == 0) return answer.put("status", "no_sms");
                return answer.put("status", "success").put("sms", list);
            }
            default:
                return answer.put("status", "invalid_method");
        }
    }

    private long add(String did, String contact, String message, boolean in, boolean mms, List<String> media) {
        long id = nextId++;
        String date = ZonedDateTime.now(ZoneId.of("America/New_York")).format(DATE);
        messages.add(new Msg(id, did, contact, date, message == null ? "" : message, in, mms, media));
        return id;
    }

    /** Keeps a media file and returns the URL it is served at. */
    private synchronized String keep(byte[] bytes, String mime) {
        String ext = mime.equals("image/jpeg") ? "jpg" : mime.startsWith("image/") ? mime.substring(6) : "bin";
        String name = (files.size() + 1) + "." + ext;
        files.put(name, bytes);
        types.put(name, mime);
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/media/" + name;
    }

    private static JSONObject json(Msg m) throws JSONException {
        JSONObject o = new JSONObject().put("id", String.valueOf(m.id)).put("date", m.date)
                .put("type", m.in ? "1" : "0").put("did", m.did).put("contact", m.contact).put("message", m.message);
        if (m.mms) o.put("media", new JSONArray(m.media));
        return o;
    }

    private static byte[] dataBytes(String uri) {
        return Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
    }

    private static String dataType(String uri) {
        return uri.substring("data:".length(), uri.indexOf(';'));
    }

    /** The query string's and a form body's parameters. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        HashMap<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) { in.transferTo(body); }
        for (String part : ((query == null ? "" : query) + "&" + body.toString(StandardCharsets.UTF_8)).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void answer(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        VoipMsServer server = new VoipMsServer(args.length > 1 ? args[1] : "user@example.com",
                args.length > 2 ? args[2] : "secret", args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.url());
    }
}
