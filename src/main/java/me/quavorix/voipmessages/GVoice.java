/*
 * A client of Google Voice's web API, signed in with the account's cookies from config.json
 * ("gvoice"."cookies"); the address is "gvoice"."api", by default the service's own. Requests are
 * JSON arrays (application/json+protobuf) posted to the voiceclient calls, and answers are read as
 * protobuf (alt=proto) through Pb. Cookies the service renews with Set-Cookie replace the stored
 * ones and are written back to config.json. The layout read here, by field number:
 *   thread list: 1 thread (repeated)
 *   thread:      1 id ("t.+15551234567", or "g." for a group), 2 message (repeated, newest first),
 *                9 the other members' numbers (repeated, read with strs())
 *   message:     1 id, 2 time in ms, 3 sender's number, 4 text, 7 attachment (repeated: 1 ref,
 *                2 mime), 15 present when the account sent it (read with has()), 18 the send's stamp
 *   sent:        1 thread id, 2 message id
 * An attachment's bytes come from api/attachment/<ref>.
 */
package me.quavorix.voipmessages;

import android.util.Base64;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GVoice {
    private final Config cfg;

    GVoice(Config cfg) { this.cfg = cfg; }

    /** Status 0 when no answer came: "Couldn't reach" if the request never left, else unknown. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    /** One conversation: its id, the other members' numbers, and its messages newest first. */
    static final class Thread {
        String id;
        final ArrayList<String> members = new ArrayList<>();
        final ArrayList<Pb> messages = new ArrayList<>();
    }

    /** The newest threads, each with its newest messages. */
    ArrayList<Thread> threads(int count, int messages) throws Failure {
        ArrayList<Thread> threads = new ArrayList<>();
        for (Pb t : Pb.parse(call("api2thread/list", new JSONArray().put(count).put(messages)).body).msgs(1)) {
            threads.add(thread(t));
        }
        return threads;
    }

    /** One thread with its newest count messages; status 404 when there is no such thread. */
    Thread getThread(int count, String id) throws Failure {
        return thread(Pb.parse(call("api2thread/get", new JSONArray().put(id).put(count)).body).msg(1));
    }

    private static Thread thread(Pb t) {
        Thread thread = new Thread();
        thread.id = t.str(1);
        thread.members.addAll(t.strs());
        thread.messages.addAll(t.msgs(2));
        return thread;
    }

    /**
     * Sends one message, with at most one attachment, into thread (or, when it is empty, the
     * roster's thread) and returns {thread id, message id}.
     */
    String[] sendSms(String thread, ArrayList<String> roster, String body, String mime, byte[] media, long stamp, String jwt) throws Failure {
        JSONArray request = new JSONArray().put(thread).put(new JSONArray(roster)).put(body).put(stamp).put(jwt)
            .put(media == null ? JSONObject.NULL : mime)
            .put(media == null ? JSONObject.NULL : Base64.encodeToString(media, Base64.NO_WRAP));
        Pb sent = Pb.parse(call("api2thread/sendsms", request).body);
        return new String[]{sent.str(1), sent.str(2)};
    }

    /** The Store's id for a Google Voice message id: the first 63 bits of its SHA-256, never 0. */
    static long messageId(String id) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
            long v = 0;
            for (int i = 0; i < 8; i++) v = v << 8 | (d[i] & 0xff);
            v &= Long.MAX_VALUE;
            return v == 0 ? 1 : v;
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    void markRead(String thread) throws Failure {
        call("thread/markallread", new JSONArray().put(thread));
    }

    /** An attachment's {bytes, mime}. */
    Object[] download(String ref) throws Failure {
        Http.Response r = send("GET", "attachment/" + URLEncoder.encode(ref, StandardCharsets.UTF_8), null, 60000);
        return new Object[]{r.body, r.contentType()};
    }

    private Http.Response call(String path, JSONArray request) throws Failure {
        return send("POST", path + "?alt=proto", request.toString().getBytes(StandardCharsets.UTF_8), 30000);
    }

    private Http.Response send(String method, String path, byte[] body, int timeoutMs) throws Failure {
        HashMap<String, String> headers = new HashMap<>();
        StringBuilder cookie = new StringBuilder();
        synchronized (cfg) {
            for (Map.Entry<String, String> e : cfg.gvCookies.entrySet()) {
                cookie.append(cookie.length() == 0 ? "" : "; ").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        headers.put("Cookie", cookie.toString());
        if (body != null) headers.put("Content-Type", "application/json+protobuf");
        Http.Response r;
        try {
            r = Pdu.request(method, cfg.gvApi + "/" + path, headers, body, timeoutMs);
        } catch (UnknownHostException | ConnectException | NoRouteToHostException e) {
            throw new Failure(0, "Couldn't reach Google Voice (" + e.getMessage() + ")");
        } catch (IOException e) {
            throw new Failure(0, "Lost Google Voice's answer (" + e.getMessage() + ")");
        }
        keepCookies(r);
        if (r.status == 401) throw new Failure(401, "Signed out");
        if (r.status == 404) throw new Failure(404, "Not found");
        if (r.status != 200) throw new Failure(r.status, "Google Voice answered " + r.status);
        return r;
    }

    /** Takes the name=value of each Set-Cookie into the account's cookies and saves any change. */
    private void keepCookies(Http.Response r) {
        boolean renewed = false;
        for (Object o : r.headers.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            if (e.getKey() == null || !"Set-Cookie".equalsIgnoreCase((String) e.getKey())) continue;
            for (Object line : (List) e.getValue()) {
                String pair = ((String) line).split(";", 2)[0];
                int eq = pair.indexOf('=');
                if (eq <= 0) continue;
                String name = pair.substring(0, eq).trim(), value = pair.substring(eq + 1).trim();
                synchronized (cfg) {
                    if (!value.equals(cfg.gvCookies.put(name, value))) renewed = true;
                }
            }
        }
        if (renewed) cfg.saveCookies();
    }
}
