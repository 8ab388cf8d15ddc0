/*
 * Stands in for the relay server that links the phone to the desktop program (outside this repo).
 * It answers POST /sync with a bearer token the way Relay.sync calls it: keeps the sealed blobs
 * the device pushes, and hands out the events the desktop side posted after the device's cursor,
 * a page at a time with "more" while it holds some back. It only moves opaque blobs; seal and open
 * are the desktop's side of the AES-GCM sealing (Relay.seal/Relay.open's format), for a run that
 * acts as the desktop.
 * Alone: java -cp <test classes>:<android-all jar> me.quavorix.stubs.RelayServer PORT TOKEN
 */
package me.quavorix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RelayServer {
    /** Events handed out per answer; the rest wait with "more". */
    static final int PAGE = 2;

    private final HttpServer server;
    private final String token;
    /** Desktop events in posting order; a cursor n means the first n were handed out. */
    private final List<String> events = new ArrayList<>();
    private final List<String> pushed = new ArrayList<>();

    public RelayServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sync", this::sync);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Posts an event the desktop sealed. */
    public synchronized void post(String sealed) {
        events.add(sealed);
    }

    /** Every blob the device pushed so far, in order. */
    public synchronized List<String> pushed() {
        return new ArrayList<>(pushed);
    }

    private void sync(HttpExchange ex) throws IOException {
        int status = 200;
        String answer = "";
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
            } else if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                JSONArray push = req.getJSONArray("push");
                long since = req.getLong("since");
                synchronized (this) {
                    for (int i = 0; i < push.length(); i++) pushed.add(push.getString(i));
                    int from = (int) Math.min(Math.max(since, 0), events.size());
                    int to = Math.min(from + PAGE, events.size());
                    answer = new JSONObject().put("events", new JSONArray(events.subList(from, to)))
                            .put("cursor", to).put("more", to < events.size()).toString();
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = "";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The desktop's seal: version 1, a 12-byte nonce, AES-GCM under the desktop's label. */
    public static String seal(byte[] key, String json) throws Exception {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        c.updateAAD("bubble-relay/1/desktop".getBytes(StandardCharsets.UTF_8));
        byte[] sealed = c.doFinal(json.getBytes(StandardCharsets.UTF_8));
        byte[] blob = new byte[13 + sealed.length];
        blob[0] = 1;
        System.arraycopy(nonce, 0, blob, 1, 12);
        System.arraycopy(sealed, 0, blob, 13, sealed.length);
        return Base64.getEncoder().encodeToString(blob);
    }

    /** The desktop's open of a blob the phone sealed; throws if it doesn't open. */
    public static String open(byte[] key, String blob) throws Exception {
        byte[] raw = Base64.getDecoder().decode(blob);
        if (raw[0] != 1) throw new IllegalArgumentException("version " + raw[0]);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, raw, 1, 12));
        c.updateAAD("bubble-relay/1/rabbit".getBytes(StandardCharsets.UTF_8));
        return new String(c.doFinal(raw, 13, raw.length - 13), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println(relay.url());
    }
}
