package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.role.RoleManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import me.quavorix.stubs.Carrier;
import me.quavorix.stubs.Microphone;
import me.quavorix.stubs.SimPhone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The SIM: reading, sending, photos and voice notes, the texting role in Settings, incoming SMS
 * and MMS, quick reply, and the MMS PDU codec.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class)
public class SimTest {
    static final String ANN = "2025550101", BOB = "2025550102";
    static final byte[] JPEG = jpeg();
    Application app;
    Store store;

    @Before
    public void setUp() {
        app = TestEnv.reset();
        TestEnv.config("{}");
        SimPhone.install(app);
        Sim.recheck();
        store = Store.get(app);
    }

    static byte[] jpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The chat's newest stored message once it has its final (positive) id, else null. */
    Store.Msg landed(String contact) {
        ArrayList<Store.Msg> all = store.messages("sim", contact);
        Store.Msg m = all.isEmpty() ? null : all.get(all.size() - 1);
        return m != null && m.id > 0 ? m : null;
    }

    long rowId(String uri, String selection) {
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), new String[]{"_id"}, selection, null, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    int count(String selection) {
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), null, selection, null, null)) {
            return c.getCount();
        }
    }

    /** Clicks the view (or its clickable row) that shows this text. */
    static void tap(Activity a, String text) {
        View v = TestEnv.text(a.getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        TestEnv.idle();
    }

    @Test
    public void smsArrivingIsSavedShownAndNotified() {
        Carrier.deliverSms(app, "+1" + ANN, "Running late, sorry");
        TestEnv.await(() -> landed(ANN) != null);
        assertEquals("in", landed(ANN).direction);
        assertEquals("Running late, sorry", landed(ANN).body);
        assertEquals(1, count("type = 1 AND read = 0"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TestEnv.await(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Running late, sorry", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idle();
        assertEquals(ANN, inbox.convs.get(0).contact);
    }

    @Test
    public void mmsPushIsDownloadedSavedWithItsPhotoAcknowledgedAndShown() throws Exception {
        String tid = Carrier.pushMms(app, "+1" + ANN, "Caf\u00e9 \u2615", "At the door", JPEG);
        TestEnv.await(() -> Carrier.serveDownload(app, Activity.RESULT_OK));
        TestEnv.await(() -> Carrier.answerMms(app, Activity.RESULT_OK) != null);
        assertTrue(Carrier.acknowledged(tid));
        TestEnv.await(() -> landed(ANN) != null);
        Store.Msg m = landed(ANN);
        assertEquals("Caf\u00e9 \u2615\nAt the door", m.body);
        assertArrayEquals(JPEG, Files.readAllBytes(Media.resolve(app, m.id, 0).toPath()));
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idle();
        assertEquals(ANN, inbox.convs.get(0).contact);
    }

    @Test
    public void anMmsTheStoreTurnsDownStaysPendingAndUnacknowledged() throws Exception {
        ((SQLiteDatabase) TestEnv.field(ShadowContentResolver.getProvider(Uri.parse("content://mms")), "db"))
                .execSQL("DROP TABLE pdu");
        Carrier.pushMms(app, "+1" + ANN, "", "Kept", JPEG);
        TestEnv.await(() -> Carrier.serveDownload(app, Activity.RESULT_OK));
        // The downloaded file is deleted last, once the save has been tried.
        TestEnv.await(() -> Arrays.stream(new File(app.getCacheDir(), "mms").list()).noneMatch(n -> n.startsWith("dl-")));
        assertNull(Carrier.answerMms(app, Activity.RESULT_OK));     // no acknowledgement
        assertEquals(1, app.getSharedPreferences("sim", 0).getStringSet("pending", null).size());
    }

    @Test
    public void failedDownloadIsRetriedByTheBackgroundCheck() {
        Carrier.pushMms(app, "+1" + ANN, "", "Second try", JPEG);
        TestEnv.await(() -> Carrier.serveDownload(app, SmsManager.MMS_ERROR_HTTP_FAILURE));
        TestEnv.idle();
        PollJob job = Robolectric.buildService(PollJob.class).create().get();
        job.onBind(new Intent());
        job.onStartJob(new JobParameters(null, null, 1, null, null, null, 0, false, false, false, null, null, null));
        TestEnv.await(() -> Carrier.serveDownload(app, Activity.RESULT_OK));
        TestEnv.await(() -> landed(ANN) != null);
        assertEquals("Second try", landed(ANN).body);
        TestEnv.await(() -> Carrier.answerMms(app, Activity.RESULT_OK) != null);
    }

    @Test
    public void textOnTheSimReachesTheCarrierAndLandsInTheSentBox() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, "sim", ANN)).setup().get();
        TestEnv.idle();
        ((EditText) TestEnv.field(chat, "input")).setText("On my way");
        ((View) TestEnv.field(chat, "send")).performClick();
        String[] sent = new String[1];
        TestEnv.await(() -> (sent[0] = Carrier.answerText(app, Activity.RESULT_OK)) != null);
        assertEquals("+1" + ANN + "\nOn my way", sent[0]);
        TestEnv.await(() -> landed(ANN) != null);
        assertEquals(rowId("content://sms", "type = 2") + 2251799813685248L, landed(ANN).id);
        assertEquals("delivered", landed(ANN).status);
    }

    @Test
    public void voiceNoteToAGroupGoesAsMmsAndLandsInTheSentBox() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String group = ANN + "," + BOB;
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, "sim", group)).setup().get();
        TestEnv.idle();
        // What the attach menu's voice note does.
        Intent record = new Intent(chat, VoiceActivity.class);
        chat.startActivityForResult(record, 2);
        VoiceActivity voice = Robolectric.buildActivity(VoiceActivity.class, record).setup().get();
        Thread.sleep(600);
        tap(voice, "Stop");
        tap(voice, "Send");
        shadowOf(chat).receiveResult(record, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
        byte[][] pdu = new byte[1][];
        TestEnv.await(() -> (pdu[0] = Carrier.answerMms(app, Activity.RESULT_OK)) != null);
        Pdu.Message req = Pdu.parse(pdu[0]);
        assertEquals(Arrays.asList("+1" + ANN, "+1" + BOB), req.to);
        assertEquals("audio/mp4", req.parts.get(1).type);
        assertEquals("ftyp", new String(req.parts.get(1).data, 4, 4, StandardCharsets.US_ASCII));
        TestEnv.await(() -> landed(group) != null);
        assertEquals(rowId("content://mms", "msg_box = 2") + 2814749767106560L, landed(group).id);
    }

    @Test
    public void quickReplyGoesOutOnTheSim() {
        Robolectric.buildService(RespondService.class, new Intent("android.intent.action.RESPOND_VIA_MESSAGE",
                Uri.parse("smsto:" + ANN)).putExtra(Intent.EXTRA_TEXT, " Can't talk now ")).create().startCommand(0, 1);
        String[] sent = new String[1];
        TestEnv.await(() -> (sent[0] = Carrier.answerText(app, Activity.RESULT_OK)) != null);
        assertEquals("+1" + ANN + "\nCan't talk now", sent[0]);
        TestEnv.await(() -> landed(ANN) != null);
    }

    @Test
    public void openingTheChatMarksTheSimRowsRead() {
        Carrier.deliverSms(app, "+1" + ANN, "Are you up?");
        TestEnv.await(() -> landed(ANN) != null);
        Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, "sim", ANN)).setup();
        TestEnv.await(() -> count("read = 1 AND seen = 1") == 1);
    }

    @Test
    public void sendReqParsesBackPastALongValuedHeader() throws Exception {
        byte[] req = Pdu.sendReq(new ArrayList<>(Arrays.asList("+1" + ANN, "+1" + BOB)), "Hi \u2615",
                new ArrayList<>(Arrays.asList(new Pdu.Attachment(JPEG, "image/jpeg", "a-photo-with-a-rather-long-name-0.jpg"))));
        // X-Mms-Previously-Sent-By, whose value needs the long (31 and uintvar) length form.
        Pdu.Out pdu = new Pdu.Out();
        pdu.write(req, 0, 2);
        pdu.u8(0xA0);
        pdu.u8(31);
        pdu.uintvar(41);
        pdu.u8(0x81);
        pdu.text("someone.with.a.long.address@example.com");
        pdu.write(req, 2, req.length - 2);
        Pdu.Message m = Pdu.parse(pdu.toByteArray());
        assertEquals(0x80, m.type);
        assertTrue(m.transactionId.matches("T\\p{XDigit}+"));
        assertEquals(Arrays.asList("+1" + ANN, "+1" + BOB), m.to);
        assertEquals("application/smil", m.parts.get(0).type);
        assertEquals("a-photo-with-a-rather-long-name-0.jpg", m.parts.get(1).name);
        assertArrayEquals(JPEG, m.parts.get(1).data);
        assertEquals("UTF-8", m.parts.get(2).charset);
        assertEquals("Hi \u2615", new String(m.parts.get(2).data, StandardCharsets.UTF_8));
    }

    @Test
    public void settingsAsksForTheSmsRoleAndShowsItOnceHeld() {
        SimPhone.setDefaultSmsApp(app, "com.android.messaging");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TestEnv.idle();
        tap(settings, "Make bubble the texting app");
        Intent ask = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, ask.getAction());
        assertEquals(RoleManager.ROLE_SMS, ask.getStringExtra(Intent.EXTRA_ROLE_NAME));
        // The user accepts in Android's role dialog.
        SimPhone.setDefaultSmsApp(app, app.getPackageName());
        shadowOf(settings).receiveResult(ask, Activity.RESULT_OK, null);
        TestEnv.idle();
        assertNotNull(TestEnv.text(settings.getWindow().getDecorView(), "Texting from the SIM"));
        // The SIM has its own section, so Accounts lists no voip.ms number for it.
        assertFalse(TestEnv.texts(settings.getWindow().getDecorView()).contains("  Number"));
    }
}
