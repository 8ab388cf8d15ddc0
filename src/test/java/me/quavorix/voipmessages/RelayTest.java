/*
 * Tests the relay between this device and a desktop through a local RelayServer: the device pushes
 * JSON events sealed with KEY (types msgs, state, sent, media), and the desktop posts sealed
 * events (send, want, state) that the device opens and acts on. Each test points the config at the
 * server with a token and the Base64 of KEY, drives RelayJob as the scheduler would, and then
 * opens the pushed blobs by type. The tests cover what is pushed, what is not pushed again, reads
 * that land mid-round, duplicate desktop sends, a rejected token and sends cut off by a process
 * restart.
 */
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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import me.quavorix.stubs.Carrier;
import me.quavorix.stubs.RelayServer;
import me.quavorix.stubs.SimPhone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The desktop relay, state from the desktop and cut-off desktop sends. */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
    /**
     * The same 32 bytes seal what the desktop posts and open what the device pushes, so both sides
     * must use this one array.
     */
    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    /**
     * SIM message ids in these tests are built from these bases plus a small offset; the photo
     * rows always use an MMS-based id.
     */
    private static final long SMS = 2251799813685248L, MMS = 2814749767106560L;
    private static final String ANN = "2025550101";
    /**
     * Id of the desktop's send request, which the device must echo back in its "sent" answer.
     */
    private static final String PID = "0b5e1c9a-1111-4a2b-9c3d-00000000abcd";
    private Application app;
    private RelayServer relay;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.reset();
        // Re-evaluates the SIM state after the reset so that no earlier test's result carries
        // over.
        Sim.recheck();
        // The server accepts only "tok"; config("stale") is what produces the rejected-token case.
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
        RelayJob job = Robolectric.buildService(RelayJob.class).create().get();
        // Returning true means the job keeps running after onStartJob returns, so the test waits
        // for jobFinished to be reported.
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
            // Every pushed blob is opened with KEY, and only events whose "t" matches the
            // requested type are kept, in push order.
            JSONObject ev = new JSONObject(RelayServer.open(KEY, blob));
            if (ev.getString("t").equals(type)) out.add(ev);
        }
        return out;
    }

    private void simIn(long id, String body, String mediaJson, long ts) {
        Store.Msg m = TestEnv.msg(id, "sim", ANN, "in", null, body, "delivered", ts);
        m.mediaJson = mediaJson;
        ArrayList<Store.Msg> one = new ArrayList<>();
        one.add(m);
        Store.get(app).upsert(one);
    }

    private String photoJson(byte[] photo) throws Exception {
        // Media.save returns the stored file name, which becomes the attachment's "file" entry.
        return "[{\"file\":\"" + Media.save(app, photo, "image/png") + "\",\"mime\":\"image/png\"}]";
    }

    @Test
    public void simMessagesAndReadStateReachTheDesktop() throws Exception {
        long now = System.currentTimeMillis();
        byte[] photo = {7, 8, 9};
        simIn(SMS + 1, "hello", null, now - 1000);
        simIn(MMS + 1, "", photoJson(photo), now);
        Pdu.markRead(app, "sim", ANN);
        // Marking the chat read schedules RelayJob, and the job then pushes the messages and the
        // read state.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(RelayJob.JOB_ID));
        runJob();
        List<JSONObject> batches = got("msgs");
        // The SMS row and the MMS row go out in two separate msgs batches, and the photo travels
        // inline as Base64 in "data".
        assertEquals(2, batches.size());
        assertEquals("hello", batches.get(0).getJSONArray("msgs").getJSONObject(0).getString("body"));
        JSONObject mms = batches.get(1).getJSONArray("msgs").getJSONObject(0);
        assertArrayEquals(photo, Base64.getDecoder().decode(
                mms.getJSONArray("media").getJSONObject(0).getString("data")));
        JSONObject read = got("state").get(0).getJSONArray("read").getJSONObject(0);
        assertEquals(ANN, read.getString("contact"));
        // lastRead equals the newest message's timestamp, now.
        assertEquals(now, read.getLong("lastRead"));
        // Watermarks and the state flag were kept: a later sync pushes nothing again.
        int pushes = relay.pushed().size();
        runJob();
        assertEquals(pushes, relay.pushed().size());
    }

    @Test
    public void aReadDuringARoundsPushGoesOutInTheNextRound() throws Exception {
        long now = System.currentTimeMillis();
        simIn(SMS + 1, "hello", null, now - 1000);
        Pdu.markRead(app, "sim", ANN);
        Thread round = new Thread(() -> Relay.sync(app));
        // The server can't answer while this holds its lock, so the read below lands mid-round.
        synchronized (relay) {
            round.start();
            TestEnv.await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(t ->
                    t.getKey().getState() == Thread.State.BLOCKED && Arrays.stream(t.getValue())
                            .anyMatch(f -> f.getClassName().equals(RelayServer.class.getName()))));
            // This row and the read that follows land after the round has already taken its state,
            // so the first state push carries the older read.
            simIn(SMS + 2, "again", null, now);
            Pdu.markRead(app, "sim", ANN);
        }
        round.join();
        runJob();
        List<JSONObject> states = got("state");
        assertEquals(2, states.size());
        // A second state event goes out, and it carries the later lastRead.
        assertEquals(now, states.get(1).getJSONArray("read").getJSONObject(0).getLong("lastRead"));
    }

    @Test
    public void aRelayKeyThatIsNotBase64LeavesTheRelayOffAndTheRestOfTheConfig() {
        TestEnv.config("{\"dids\":[{\"did\":\"5550001111\"}],\"relay\":{\"url\":\"" + relay.url()
                + "\",\"token\":\"tok\",\"key\":\"not base64!\"}}");
        Config cfg = Config.get(app);
        // An invalid key turns only the relay off; the dids list is still read, so defaultDid is
        // set.
        assertFalse(Relay.configured(cfg));
        assertEquals("5550001111", cfg.defaultDid);
    }

    @Test
    public void desktopSendGoesOutThroughTheSimOnceAndItsResultReturns() throws Exception {
        SimPhone.install(app);
        Sim.recheck();  // the SIM role changed just now
        String send = "{\"t\":\"send\",\"id\":\"" + PID + "\",\"contact\":\"" + ANN + "\","
                + "\"text\":\"from the desktop\",\"ts\":" + System.currentTimeMillis() + "}";
        desktop(send);
        runJob();
        String[] out = new String[1];
        // Polls until the carrier has a sent text to answer with RESULT_OK; the text is the +1
        // destination and the body on two lines.
        TestEnv.await(() -> (out[0] = Carrier.answerText(app, Activity.RESULT_OK)) != null);
        assertEquals("+1" + ANN + "\nfrom the desktop", out[0]);
        // The result schedules the relay job; the desktop meanwhile asks again with the same id.
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        TestEnv.await(() -> scheduler.getPendingJob(RelayJob.JOB_ID) != null);
        // The desktop repeats the same id. Only one store row and one "sent" answer result, with
        // no error and a positive msgId.
        desktop(send);
        runJob();
        assertEquals(1, Store.get(app).messages("sim", ANN).size());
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
        // The "media" answer carries the message id and the photo bytes in Base64.
        JSONObject media = got("media").get(0);
        assertEquals(MMS + 1, media.getLong("id"));
        assertArrayEquals(photo, Base64.getDecoder().decode(media.getString("data")));
    }

    @Test
    public void desktopStateRenamesAChat() throws Exception {
        // Three events, more than one page: the later rounds of the same sync take the rest.
        for (int i = 1; i <= 3; i++)
            desktop("{\"t\":\"state\",\"names\":[{\"did\":\"sim\",\"contact\":\"" + ANN + "\","
                    + "\"name\":\"Ann " + i + "\",\"ts\":" + i + "}]}");
        runJob();
        assertEquals("Ann 3", Store.get(app).getName("sim", ANN));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "state.json").toPath()),
                StandardCharsets.UTF_8).contains("Ann 3"));
    }

    @Test
    public void wrongTokenShowsInSettingsAndLosesNothing() throws Exception {
        simIn(SMS + 1, "kept", null, System.currentTimeMillis());
        config("stale");
        runJob();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The rejected token shows as a warning in Settings, and nothing is pushed.
        assertTrue(TestEnv.texts(settings.getWindow().getDecorView()).contains("⚠ The relay server turned down "
                + "the token (Sync to Rabbit from the desktop again)"));
        assertTrue(relay.pushed().isEmpty());
        config("tok");
        runJob();
        // After the right token is restored, the message stored before the failure still goes out.
        assertEquals("kept", got("msgs").get(0).getJSONArray("msgs").getJSONObject(0).getString("body"));
    }

    @Test
    public void stateInIsMergedAndStateJsonWritten() throws Exception {
        Store.get(app).setName("sim", "5550000", "Bob", 5);
        File in = new File(app.getFilesDir(), "state-in.json");
        Files.write(in.toPath(), ("{\"names\":[{\"did\":\"sim\",\"contact\":\"" + ANN + "\",\"name\":\"Ann\","
                + "\"ts\":7}],\"read\":[{\"did\":\"sim\",\"contact\":\"" + ANN + "\",\"lastRead\":1234}]}")
                .getBytes(StandardCharsets.UTF_8));
        // Starting the inbox reads state-in.json, merges it and deletes it, then writes
        // state.json.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.idle();
        assertFalse(in.exists());
        JSONObject state = new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "state.json").toPath()), StandardCharsets.UTF_8));
        JSONArray names = state.getJSONArray("names");
        // The imported name for ANN is added next to the existing "Bob" name, so there are two
        // entries, and the read entry keeps lastRead 1234.
        assertEquals(2, names.length());
        assertTrue(names.toString().contains("\"Bob\"") && names.toString().contains("\"Ann\""));
        assertTrue(state.getJSONArray("read").toString().contains("\"lastRead\":1234"));
    }

    @Test
    public void sendCutOffByARestartIsAnsweredAsFailed() throws Exception {
        Store.Msg m = new Store.Msg();
        m.did = "sim";
        m.contact = ANN;
        m.direction = "out";
        m.body = "cut off";
        m.ts = System.currentTimeMillis();
        long id = Store.get(app).insertPending(m);
        // What a process killed mid-send leaves: the desktop request's in-flight handle.
        app.getSharedPreferences("relay", 0).edit().putStringSet("inflight", Set.of(PID + "\t" + id)).commit();
        TestEnv.reset();
        runJob();
        // The restart leaves the send unresolved, so the job answers the request with an error and
        // marks the stored row failed.
        JSONObject sent = got("sent").get(0);
        assertEquals(PID, sent.getString("id"));
        assertTrue(sent.getString("error").startsWith("bubble stopped before the SIM said"));
        assertEquals("failed", Store.get(app).getMessage(id).status);
    }
}
