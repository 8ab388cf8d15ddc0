/*
 * Checks what reading does: opening a chat or swiping it in the inbox clears its unread state and
 * its notification, edited and unsent messages show their markers, voice notes are recorded, sent
 * and played, and Settings reports the last check. Each test starts from TestEnv.reset with a
 * sandbox config for one number, and rows are put straight into the Store before a screen is
 * built. Helpers open the chat for DID and C and register files as playable minute-long clips,
 * because Robolectric's MediaPlayer only plays sources it has been told about.
 */
package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.quavorix.stubs.Microphone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Reading a chat, voice notes, notifications cleared when read, and the last check in Settings. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Microphone.class, qualifiers = "h1000dp")
public class ReadingTest {
    /**
     * DID and C are taken from ChatTest so that its helpers (shown, click, list) find this test's
     * chat.
     */
    static final String DID = ChatTest.DID, C = ChatTest.C;
    Application app;
    Store store;
    NotificationManager nm;

    @Before public void setUp() {
        app = TestEnv.reset();
        TestEnv.config("{\"sandbox\":true,\"dids\":[{\"did\":\"" + DID + "\"}]}");
        store = Store.get(app);
        // Each test starts with unread_floor set to "0" in the store; the hasUnread assertions
        // below depend on this value.
        store.set("unread_floor", "0");
        nm = app.getSystemService(NotificationManager.class);
    }

    /**
     * The varargs are copied into a new ArrayList, the list type that upsert is given in all of
     * these tests.
     */
    void add(Store.Msg... rows) { store.upsert(new ArrayList<>(Arrays.asList(rows))); }

    ChatActivity open() {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // it queued, so its list is filled before the caller checks it.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, DID, C)).setup().get();
        TestEnv.idle();
        return a;
    }

    /** Robolectric's MediaPlayer takes this file as a minute-long clip. */
    static void playable(File file) {
        // MediaInfo(60_000, 0) is a 60000 ms duration with no preparation delay, which is why the
        // voice timer's total reads 1:00.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    @Test public void openingAChatShowsDaysEditsAndNotSentAndMarksItRead() {
        // before is two days back (2 × 86,400,000 ms), so that row falls under a dated day label
        // and fresh falls under "Today".
        long now = System.currentTimeMillis(), before = now - 2 * 86_400_000L;
        Store.Msg fresh = TestEnv.msg(4, DID, C, "in", null, "ok, see you", "delivered", now - 1000);
        add(TestEnv.msg(1, DID, C, "in", null, "see you at 5", "delivered", before),
            TestEnv.msg(2, DID, C, "in", null, "Edited to \u201csee you at 6\u201d", "delivered", before + 60_000),
            TestEnv.msg(-3, DID, C, "out", null, "on my way", "failed", now - 2000), fresh);
        // Only fresh is announced, so exactly one notification exists before the chat opens.
        Pdu.notifyNew(app, new ArrayList<>(Arrays.asList(fresh)));
        assertEquals(1, shadowOf(nm).size());
        assertTrue(store.hasUnread(DID, C));

        ChatActivity a = open();
        assertNotNull(ChatTest.shown(a, Ui.dayLabel(before)));
        assertNotNull(ChatTest.shown(a, "Today"));
        assertNotNull(ChatTest.shown(a, "ok, see you"));
        assertNotNull(ChatTest.shown(a, "see you at 6"));
        // An "Edited to …" row replaces the text of the row before it, so only the newer wording
        // is shown and the raw edit text is hidden.
        assertNull(ChatTest.shown(a, "see you at 5"));
        assertNull(ChatTest.shown(a, "Edited to \u201csee you at 6\u201d"));
        ChatTest.click(ChatTest.list(a), "Edited");
        ListView history = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The history lists the current text first and the original second; (?s) lets ".*" run
        // across the timestamp up to the line break before the body.
        assertTrue(((String) history.getAdapter().getItem(0)).matches("(?s)Now \u00b7 .*\nsee you at 6"));
        assertTrue(((String) history.getAdapter().getItem(1)).matches("(?s)Original \u00b7 .*\nsee you at 5"));
        assertNotNull(ChatTest.shown(a, "Not sent"));
        // Tapping the warning on the failed outgoing row (id -3) opens a dialog whose positive
        // button is Retry.
        ChatTest.click(a.getWindow().getDecorView(), "\u26a0 Your text wasn't sent. Tap to retry, edit or delete.");
        assertEquals("Retry", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Opening the chat alone marked it read and cancelled the notification that notifyNew
        // posted.
        assertFalse(store.hasUnread(DID, C));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void swipingAChatReadInTheInboxClearsItsNotification() {
        Store.Msg m = TestEnv.msg(1, DID, C, "in", null, "are you up?", "delivered", System.currentTimeMillis() - 1000);
        add(m);
        Pdu.notifyNew(app, new ArrayList<>(Arrays.asList(m)));
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.await(() -> !inbox.convs.isEmpty());
        assertEquals(1, shadowOf(nm).size());
        ListView list = InboxTest.list(inbox);
        // Gives the index of the first conversation row among the list's children. For example,
        // with one header and the list scrolled to the top it is 1 - 0 = 1.
        View row = list.getChildAt(list.getHeaderViewsCount() - list.getFirstVisiblePosition());
        // Dragging the row 60% of its width marks the chat read, and that also clears its
        // notification.
        new InboxTest().drag(list, row, row.getWidth() * 0.6f);
        assertFalse(store.hasUnread(DID, C));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test public void aVoiceNoteIsPlayedBackAndSentAndAReceivedOnePlays() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The served bytes begin with an ftyp box, which the received-file check below compares
        // byte for byte.
        byte[] clip = "\0\0\0\u0018ftypM4A heard".getBytes(StandardCharsets.ISO_8859_1);
        HttpServer server = TestEnv.serve("/n.m4a", "audio/mp4", clip);
        try {
            Store.Msg heard = TestEnv.msg(1, DID, C, "in", null, "", "delivered", System.currentTimeMillis() - 60_000);
            heard.kind = "mms";
            // The MMS row points its audio attachment at the local server's port, so opening the
            // chat downloads it into the media directory.
            heard.mediaJson = "[{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/n.m4a\",\"mime\":\"audio/mp4\"}]";
            add(heard);
            ChatActivity chat = open();
            // Child 0 of the composer row is the attach button; choosing "Voice note" starts
            // VoiceActivity for a result.
            ChatTest.composerRow(chat).getChildAt(0).performClick();      // attach
            ChatTest.click(ChatTest.dialogView(), "Voice note");
            ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
            ActivityController<VoiceActivity> recorder = Robolectric.buildActivity(VoiceActivity.class, record.intent).setup();
            VoiceActivity voice = recorder.get();
            // Sleeps in real time so the recording has some length before Stop.
            Thread.sleep(600);
            SimTest.tap(voice, "Stop");
            // Turning the phone keeps the finished note for review.
            Configuration turned = new Configuration(voice.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Width and height in dp are swapped to match the landscape orientation, and the
            // activity is recreated through the same controller.
            turned.screenWidthDp = voice.getResources().getConfiguration().screenHeightDp;
            turned.screenHeightDp = voice.getResources().getConfiguration().screenWidthDp;
            voice = recorder.configurationChange(turned).get();
            // The finished recording sits at voice-note.m4a in the cache dir and must be
            // registered as playable before Play.
            playable(new File(app.getCacheDir(), "voice-note.m4a"));
            SimTest.tap(voice, "Play");
            assertTrue(voice.player.isPlaying());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // After 1100 ms of playback the elapsed time shows as whole seconds (0:01) next to the
            // 60000 ms total (1:00).
            assertEquals("0:01  /  1:00", voice.timer.getText().toString());
            SimTest.tap(voice, "Send");
            // The recorder's result is fed back to the chat by hand, because the two activities
            // were built separately.
            shadowOf(chat).receiveResult(record.intent, shadowOf(voice).getResultCode(), shadowOf(voice).getResultIntent());
            TestEnv.idle();
            // Index 1 is the sent note, because the received one, timed a minute earlier, is
            // listed first.
            Store.Msg sent = (Store.Msg) store.messages(DID, C).get(1);
            assertEquals("delivered", sent.status);
            assertEquals("audio/mp4", sent.media().get(0).getString("mime"));
            // Reads 4 bytes from offset 4 of the saved attachment and expects "ftyp".
            assertEquals("ftyp", new String(Files.readAllBytes(Media.resolve(app, sent.id, 0).toPath()), 4, 4, StandardCharsets.US_ASCII));

            File got = new File(Media.dir(app), store.getMessage(1).media().get(0).getString("file"));
            assertArrayEquals(clip, Files.readAllBytes(got.toPath()));
            playable(got);
            ChatTest.click(ChatTest.list(chat), "\u25b6 Play");            // the received note comes first
            // The chat's private player field is read by reflection to check that the received
            // note is playing.
            assertTrue(((MediaPlayer) TestEnv.field(chat, "player")).isPlaying());
            assertEquals("1/0", chat.playing);
            assertNotNull(ChatTest.shown(chat, "\u25a0 Stop"));
        } finally {
            server.stop(0);
        }
    }

    @Test public void settingsShowsTheLastCheck() {
        // A poll records the time of the check, which Settings shows as "now".
        Sync.poll(app);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNotNull(TestEnv.text(s.getWindow().getDecorView(), "Last checked now. Pull down on the chat list to check now."));
    }
}
