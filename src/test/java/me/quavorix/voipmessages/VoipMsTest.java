package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import me.quavorix.stubs.VoipMsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** voip.ms lines against the stand-in: sending, the pull-down, PollJob, errors, Alarms. */
@RunWith(RobolectricTestRunner.class)
public class VoipMsTest {
    private static final String DID = "5550001111", THEM = "5552223333";
    private VoipMsServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.reset();
        server = new VoipMsServer("me@example.com", "api-pass");
        config("api-pass");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void config(String password) {
        TestEnv.config("{\"voipms\":{\"username\":\"me@example.com\",\"password\":\"" + password
                + "\",\"api\":\"" + server.url() + "\"},\"dids\":[{\"did\":\"" + DID + "\"}]}");
    }

    /** A finger drags the inbox down steps times 6 dp, from its first chat's row. */
    private static void pullDown(MainActivity inbox, int steps) throws Exception {
        PullRefresh pull = TestEnv.field(inbox, "pull");
        View row = ((ListView) pull.getChildAt(1)).getChildAt(1);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f, step = Ui.dp(inbox, 6);
        long t = SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= steps; i++) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + step * i, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * steps + 10, MotionEvent.ACTION_UP, x, y + step * steps, 0));
    }

    private static ArrayList<Store.Msg> rows(Store store) {
        return (ArrayList<Store.Msg>) store.messages(DID, THEM);
    }

    @Test
    public void textAndPhotoFromChatLandDeliveredWithServerIds() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("did", DID).putExtra("contact", THEM)).setup().get();
        ((EditText) TestEnv.field(chat, "input")).setText("hello there");
        ((View) TestEnv.field(chat, "send")).performClick();
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        ArrayList<Sender.Photo> photos = new ArrayList<>();
        photos.add(new Sender.Photo(Media.save(app, photo, "image/png"), "image/png", 0, 0));
        Sender.send(chat, DID, THEM, "look", photos, null);

        Store store = Store.get(app);
        TestEnv.await(() -> server.sent().size() == 2 && rows(store).stream().allMatch(m -> m.id > 0));
        List<VoipMsServer.Msg> sent = server.sent();
        assertEquals("hello there", sent.get(0).message);
        assertEquals(THEM, sent.get(1).contact);
        assertEquals("delivered", store.getMessage(sent.get(0).id).status);
        Store.Msg mms = store.getMessage(sent.get(1).id);
        assertEquals("mms", mms.kind);
        assertEquals("delivered", mms.status);
        // The photo went as a data: URI, which the server now serves back.
        assertArrayEquals(photo, Pdu.request("GET", sent.get(1).media.get(0), null, null, 5000).body);
    }

    @Test
    public void incomingStoredByPullDownAndNotifiedByPollJob() throws Exception {
        Store.get(app).upsert(new ArrayList<>(List.of(
                TestEnv.msg(9, DID, THEM, "in", null, "hi", "delivered", System.currentTimeMillis() - 60_000))));
        ActivityController<MainActivity> inbox = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.idle();
        long text = server.receive(DID, "1" + THEM, "are you there?");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9};
        long photo = server.receive(DID, THEM, "", png, "image/png");
        Store store = Store.get(app);
        // A short pull springs back without a check; one past the threshold checks.
        pullDown(inbox.get(), 20);
        TestEnv.idle();
        assertNull(store.getMessage(text));
        pullDown(inbox.get(), 40);
        TestEnv.await(() -> store.getMessage(text) != null && store.getMessage(photo) != null);
        assertEquals("are you there?", store.getMessage(text).body);
        assertEquals(THEM, store.getMessage(text).contact);
        File got = Media.resolve(app, photo, 0);
        assertArrayEquals(png, Files.readAllBytes(got.toPath()));
        assertTrue(got.getName().endsWith(".png"));

        inbox.pause().stop();
        server.receive(DID, THEM, "second one");
        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        job.onStartJob(new JobParameters(null, null, Alarms.JOB_ID, new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
        TestEnv.await(() -> shadowOf(job).getIsJobFinished());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("second one", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void wrongCredentialsShowInInboxUntilFixed() throws Exception {
        config("wrong");
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = TestEnv.field(inbox, "status");
        TestEnv.await(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("⚠ voip.ms: invalid credentials", status.getText().toString());

        config("api-pass");
        ((PullRefresh) TestEnv.field(inbox, "pull")).onRefresh.run();
        TestEnv.await(() -> status.getVisibility() == View.GONE);
    }

    @Test
    public void sendWithUnknownOutcomeIsReconciledByNextPoll() throws Exception {
        Store store = Store.get(app);
        Store.Msg pending = new Store.Msg();
        pending.did = DID;
        pending.contact = THEM;
        pending.direction = "out";
        pending.body = "did it go?";
        pending.ts = System.currentTimeMillis();
        long local = store.insertPending(pending);
        // The send reached voip.ms, but its answer was lost.
        Config cfg = Config.get(app);
        long id = new VoipMs(cfg.voipUser, cfg.voipPass).sendSms(DID, THEM, "did it go?");

        Sync.poll(app);
        assertNull(store.getMessage(local));
        assertEquals("delivered", store.getMessage(id).status);
        assertEquals(1, rows(store).size());
    }

    @Test
    public void alarmsScheduleAndCancelPollJob() {
        Robolectric.buildActivity(MainActivity.class).setup();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo job = jobs.getPendingJob(Alarms.JOB_ID);
        assertEquals(PollJob.class.getName(), job.getService().getClassName());
        assertEquals(15 * 60_000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        app.getSharedPreferences("settings", 0).edit().putInt("pollMinutes", 0).apply();
        Alarms.schedule(app);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
