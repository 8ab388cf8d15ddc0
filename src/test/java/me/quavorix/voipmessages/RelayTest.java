package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import me.quavorix.stubs.RelayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

/** The desktop relay (J24), state from the desktop (J25) and cut-off desktop sends (J26). */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private static final long SMS = 2251799813685248L, MMS = 2814749767106560L;
    private static final String PID = "0b5e1c9a-1111-4a2b-9c3d-00000000abcd";
    private Application app;
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.reset();
        org.robolectric.shadows.ShadowLog.stream = System.out; //DEBUG
        relay = new RelayServer(0, "tok");
        config("tok");
    }

    @After
    public void tearDown() {
        relay.stop();
    }

    private void config(String token) {
        TestEnv.config("{\"relay\":{\"url\":\"" + relay.url() + "\",\"token\":\"" + token
                + "\",\"key\":\"" + Base64.getEncoder().encodeToString(KEY) + "\"}}");
    }

    /** Starts the RelayJob as the scheduler would and waits until it says it finished. */
    private void runJob() {
        System.out.println("DEBUG runJob " + System.currentTimeMillis());
        RelayJob job = Robolectric.buildService(RelayJob.class).create().get();
        assertTrue(job.onStartJob(null));
        TestEnv.await(() -> shadowOf(job).getIsJobFinished());
    }

    private void desktop(String json) throws Exception {
        relay.post(RelayServer.seal(KEY, json));
    }

    /** What the desktop opens from the device's pushes, of one type. */
    private List<JSONObject> got(String type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String blob : relay.pushed()) {
            JSONObject ev = new JSONObject(RelayServer.open(KEY, blob));
            if (ev.getString("t").equals(type)) out.add(ev);
        }
        return out;
    }

    private void simIn(long id, String body, String mediaJson, long ts) {
        Store.Msg m = new Store.Msg();
        m.id = id;
        m.did = "sim";
        m.contact = "5551234";
        m.direction = "in";
        m.body = body;
        m.ts = ts;
        m.mediaJson = mediaJson;
        ArrayList<Store.Msg> one = new ArrayList<>();
        one.add(m);
        Store.get(app).upsert(one);
    }

    private String photoJson(byte[] photo) throws Exception {
        return "[{\"file\":\"" + Media.save(app, photo, "image/png") + "\",\"mime\":\"image/png\"}]";
    }

    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void simMessagesAndReadStateReachTheDesktop() throws Exception {
        long now = System.currentTimeMillis();
        byte[] photo = {7, 8, 9};
        simIn(SMS + 1, "hello", null, now - 1000);
        simIn(MMS + 1, "", photoJson(photo), now);
        Pdu.markRead(app, "sim", "5551234");
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RelayJob.JOB_ID));
        runJob();
        for (String b : relay.pushed()) System.out.println("DEBUG push " + RelayServer.open(KEY, b));
        try (Cursor c = Store.get(app).db.rawQuery("SELECT id, did FROM messages", null)) { while (c.moveToNext()) System.out.println("DEBUG row " + c.getLong(0) + c.getString(1)); }
        System.out.println("DEBUG prefs " + app.getSharedPreferences("relay", 0).getAll());
        List<JSONObject> batches = got("msgs");
        assertEquals(2, batches.size());
        assertEquals("hello", batches.get(0).getJSONArray("msgs").getJSONObject(0).getString("body"));
        JSONObject mms = batches.get(1).getJSONArray("msgs").getJSONObject(0);
        assertArrayEquals(photo, Base64.getDecoder().decode(
                mms.getJSONArray("media").getJSONObject(0).getString("data")));
        JSONObject read = got("state").get(0).getJSONArray("read").getJSONObject(0);
        assertEquals("5551234", read.getString("contact"));
        assertEquals(now, read.getLong("lastRead"));
        // Watermarks and the state flag were kept: a later sync pushes nothing again.
        int pushes = relay.pushed().size();
        runJob();
        assertEquals(pushes, relay.pushed().size());
    }

    @Test
    public void desktopSendGoesOutThroughTheSimOnceAndItsResultReturns() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Sim.recheck();
        String send = "{\"t\":\"send\",\"id\":\"" + PID + "\",\"contact\":\"5551234\","
                + "\"text\":\"from the desktop\",\"ts\":" + System.currentTimeMillis() + "}";
        try { System.out.println("DEBUG divide " + Sim.smsManager(app).divideMessage("from the desktop")); } catch (Throwable t) { t.printStackTrace(System.out); }
        desktop(send);
        runJob();
        ShadowSmsManager carrier = shadowOf(Sim.smsManager(app));
        for (int k = 0; k < 10 && carrier.getLastSentTextMessageParams() == null; k++) {
            Thread.sleep(500);
            if (k == 3) for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) if (java.util.Arrays.toString(e.getValue()).contains("Sender")) System.out.println("DEBUG thread " + e.getKey() + java.util.Arrays.toString(e.getValue()).replace(", ", "\n   "));
            try (Cursor c = Store.get(app).db.rawQuery("SELECT id, status, error FROM messages", null)) { while (c.moveToNext()) System.out.println("DEBUG row " + c.getLong(0) + c.getString(1) + c.getString(2)); }
            System.out.println("DEBUG prefs " + app.getSharedPreferences("relay", 0).getAll() + " " + Sim.smsManager(app) + Sim.smsManager(app) + android.telephony.SubscriptionManager.getDefaultSmsSubscriptionId());
        }
        TestEnv.await(() -> carrier.getLastSentTextMessageParams() != null);
        System.out.println("DEBUG sent seen");
        assertEquals("from the desktop", carrier.getLastSentTextMessageParams().getText());
        carrier.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        // The result schedules the relay job; the desktop meanwhile asks again with the same id.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (int k = 0; k < 10 && scheduler.getPendingJob(RelayJob.JOB_ID) == null; k++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(500);
            try (Cursor c = Store.get(app).db.rawQuery("SELECT id, status, error FROM messages", null)) { while (c.moveToNext()) System.out.println("DEBUG row " + c.getLong(0) + c.getString(1) + c.getString(2)); }
            System.out.println("DEBUG prefs " + app.getSharedPreferences("relay", 0).getAll() + carrier.getLastSentTextMessageParams());
        }
        TestEnv.await(() -> scheduler.getPendingJob(RelayJob.JOB_ID) != null);
        desktop(send);
        runJob();
        try (Cursor c = Store.get(app).db.rawQuery("SELECT COUNT(*) FROM messages WHERE body = ?",
                new String[]{"from the desktop"})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        List<JSONObject> sent = got("sent");
        assertEquals(1, sent.size());
        assertEquals(PID, sent.get(0).getString("id"));
        assertTrue(sent.get(0).isNull("error"));
        assertTrue(sent.get(0).getLong("msgId") > 0);
    }

    @Test
    public void wantForAPhotoReturnsItsBytes() throws Exception {
        byte[] photo = {1, 2, 3, 4, 5};
        simIn(MMS + 1, "", photoJson(photo), System.currentTimeMillis());
        desktop("{\"t\":\"want\",\"items\":[{\"id\":" + (MMS + 1) + ",\"index\":0}]}");
        runJob();   // queued here, answered at the next sync
        runJob();
        JSONObject media = got("media").get(0);
        assertEquals(MMS + 1, media.getLong("id"));
        assertArrayEquals(photo, Base64.getDecoder().decode(media.getString("data")));
    }

    @Test
    public void desktopStateRenamesAChat() throws Exception {
        // Three events, more than one page: the later rounds of the same sync take the rest.
        for (int i = 1; i <= 3; i++)
            desktop("{\"t\":\"state\",\"names\":[{\"did\":\"sim\",\"contact\":\"5551234\","
                    + "\"name\":\"Ann " + i + "\",\"ts\":" + i + "}]}");
        runJob();
        assertEquals("Ann 3", Store.get(app).getName("sim", "5551234"));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "state.json").toPath()),
                StandardCharsets.UTF_8).contains("Ann 3"));
    }

    @Test
    public void wrongTokenShowsInSettingsAndLosesNothing() throws Exception {
        simIn(SMS + 1, "kept", null, System.currentTimeMillis());
        config("stale");
        runJob();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(texts(settings.getWindow().getDecorView()).contains("⚠ The relay server turned down "
                + "the token (Sync to Rabbit from the desktop again)"));
        assertTrue(relay.pushed().isEmpty());
        config("tok");
        runJob();
        assertEquals("kept", got("msgs").get(0).getJSONArray("msgs").getJSONObject(0).getString("body"));
    }

    @Test
    public void stateInIsMergedAndStateJsonWritten() throws Exception {
        Store.get(app).setName("sim", "5550000", "Bob", 5);
        File in = new File(app.getFilesDir(), "state-in.json");
        Files.write(in.toPath(), ("{\"names\":[{\"did\":\"sim\",\"contact\":\"5551234\",\"name\":\"Ann\","
                + "\"ts\":7}],\"read\":[{\"did\":\"sim\",\"contact\":\"5551234\",\"lastRead\":1234}]}")
                .getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.idle();
        assertFalse(in.exists());
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "state.json").toPath()), StandardCharsets.UTF_8));
        JSONArray names = state.getJSONArray("names");
        assertEquals(2, names.length());
        assertTrue(names.toString().contains("\"Bob\"") && names.toString().contains("\"Ann\""));
        assertTrue(state.getJSONArray("read").toString().contains("\"lastRead\":1234"));
    }

    @Test
    public void sendCutOffByARestartIsAnsweredAsFailed() throws Exception {
        Store.Msg m = new Store.Msg();
        m.did = "sim";
        m.contact = "5551234";
        m.direction = "out";
        m.body = "cut off";
        m.ts = System.currentTimeMillis();
        long id = Store.get(app).insertPending(m);
        // What a process killed mid-send leaves: the desktop request's in-flight handle.
        app.getSharedPreferences("relay", 0).edit().putStringSet("inflight", Set.of(PID + "\t" + id)).commit();
        TestEnv.reset();
        runJob();
        JSONObject sent = got("sent").get(0);
        assertEquals(PID, sent.getString("id"));
        assertTrue(sent.getString("error").startsWith("bubble stopped before the SIM said"));
        assertEquals("failed", Store.get(app).getMessage(id).status);
    }
}
