/*
 * A client of voip.ms's REST API: sends a text or an MMS from a DID and lists a DID's texts and MMS
 * since a point in time, as rows for Store. Every call is a form POST to the API address (voip.ms's
 * own, or config.json's "voipms" "api", which Config.load puts in api) with the account's API user
 * name and password; the JSON answer's "status" is "success" or an error word, thrown as a Failure.
 * voip.ms writes its dates in its own time zone (America/New_York) as "YYYY-MM-DD HH:MM:SS", and
 * its list filters take whole days in that zone.
 */
package me.quavorix.voipmessages;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class VoipMs {
    static final String API = "https://voip.ms/api/v1/rest.php";
    /** The API address in use; Config.load sets it from config.json. */
    static volatile String api = API;
    /** voip.ms's time zone, which its dates and day filters are in. */
    private static final ZoneId ZONE = ZoneId.of("America/New_York");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String user, pass;

    VoipMs(String user, String pass) {
        this.user = user;
        this.pass = pass;
    }

    static final class Failure extends Exception {
        final String status;
        Failure(String status) { super(status); this.status = status; }
    }

    /** Sends a text and returns voip.ms's id for it. */
    long sendSms(String did, String dst, String body) throws IOException, JSONException, Failure {
        return call("sendSMS", "did", did, "dst", dst, "message", body).getLong("sms");
    }

    /** Sends an MMS with up to three media (URLs or data: URIs) and returns voip.ms's id for it. */
    long sendMms(String did, String dst, String body, ArrayList<String> media) throws IOException, JSONException, Failure {
        String[] params = {"did", did, "dst", dst, "message", body,
                "media1", null, "media2", null, "media3", null};
        for (int i = 0; i < media.size() && i < 3; i++) params[7 + 2 * i] = media.get(i);
        return call("sendMMS", params).getLong("mms");
    }

    /**
     * The texts and MMS of a DID dated from since's day (in voip.ms's zone) to today, as delivered
     * rows. Media of an MMS become legs with the "url" voip.ms serves them at and a "mime" guessed
     * from its name, for Media.resolve to fetch.
     */
    ArrayList<Store.Msg> list(String did, long since) throws IOException, JSONException, Failure {
        ArrayList<Store.Msg> rows = new ArrayList<>();
        String from = Instant.ofEpochMilli(since).atZone(ZONE).toLocalDate().toString();
        String to = Instant.now().atZone(ZONE).toLocalDate().toString();
        for (String kind : new String[]{"sms", "mms"}) {
            // Both lists answer under "sms"; type 1 is received, 0 sent.
            JSONArray found = call(kind.equals("sms") ? "getSMS" : "getMMS",
                    "did", did, "from", from, "to", to).optJSONArray("sms");
            for (int i = 0; found != null && i < found.length(); i++) {
                JSONObject o = found.getJSONObject(i);
                Store.Msg m = new Store.Msg();
                m.id = o.getLong("id");
                m.did = did;
                m.contact = Ui.normalize(o.getString("contact"));
                m.direction = o.getInt("type") == 1 ? "in" : "out";
                m.ts = LocalDateTime.parse(o.getString("date"), DATE).atZone(ZONE).toInstant().toEpochMilli();
                m.body = o.optString("message", "");
                m.kind = kind;
                JSONArray media = o.optJSONArray("media");
                if (media != null && media.length() > 0) {
                    JSONArray legs = new JSONArray();
                    for (int j = 0; j < media.length(); j++) {
                        String mime = URLConnection.guessContentTypeFromName(media.getString(j));
                        legs.put(new JSONObject().put("url", media.getString(j))
                                .put("mime", mime == null ? "application/octet-stream" : mime));
                    }
                    m.mediaJson = legs.toString();
                }
                rows.add(m);
            }
        }
        return rows;
    }

    /**
     * POSTs one method with its parameters (name, value pairs; null values are left out) and
     * returns the answer. "no_sms", voip.ms's answer to a list with nothing in it, counts as success.
     */
    private JSONObject call(String method, String... params) throws IOException, JSONException, Failure {
        StringBuilder form = new StringBuilder("api_username=").append(enc(user))
                .append("&api_password=").append(enc(pass)).append("&method=").append(method);
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) form.append('&').append(params[i]).append('=').append(enc(params[i + 1]));
        }
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Http.Response response = Pdu.request("POST", api, headers,
                form.toString().getBytes(StandardCharsets.UTF_8), 60000);
        JSONObject answer = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
        String status = answer.optString("status");
        if (!status.equals("success") && !status.equals("no_sms")) throw new Failure(status);
        return answer;
    }

    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
