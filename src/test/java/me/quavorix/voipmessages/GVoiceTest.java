package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.quavorix.stubs.GVoiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Google Voice line against its stand-in: sends, photos, the background check, read, sign-out, cookies. */
@RunWith(RobolectricTestRunner.class)
public class GVoiceTest {
    static final String GV = "5550001000", BOB = "5551234567";
    Application app;
    Store store;
    GVoiceServer server;

    @Before public void setUp() throws Exception {
        app = TestEnv.reset();
        server = new GVoiceServer(Map.of("SID", "s1", "SIDTS", "t1"));
        config("t1");
        store = Store.get(app);
    }

    @After public void tearDown() {
        server.stop();
    }

    void config(String sidts) {
        TestEnv.config("{\"gvoice\":{\"number\":\"+1" + GV + "\",\"api\":\"" + server.url()
            + "\",\"cookies\":{\"SID\":\"s1\",\"SIDTS\":\"" + sidts + "\"}}}");
    }

    @Test public void aTextFromTheChatLandsInItsThreadAndTakesTheIdFoundByItsStamp() {
        server.incoming("+1" + BOB, List.of("+1" + BOB), "hi", null, null);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, GV, BOB)).setup().get();
        ChatTest.input(a).setText("hello back");
        ChatTest.composerRow(a).getChildAt(2).performClick();
        TestEnv.await(() -> store.messages(GV, BOB).stream().anyMatch(m -> ((Store.Msg) m).id > 0));
        GVoiceServer.Message sent = server.sent().get(0);
        assertEquals("t.+1" + BOB, sent.thread);
        assertEquals("hello back", sent.text);
        Store.Msg row = (Store.Msg) store.messages(GV, BOB).get(0);
        assertEquals(GVoice.messageId(sent.id), row.id);
        assertEquals("delivered", row.status);
        assertEquals("t.+1" + BOB, store.gvThread(GV, BOB));
    }

    @Test public void photosGoOutOneMessagePerPhotoWithTheTextOnTheFirst() throws Exception {
        byte[] one = ChatTest.png(), two = "second".getBytes(StandardCharsets.UTF_8);
        ArrayList<Sender.Photo> photos = new ArrayList<>();
        photos.add(new Sender.Photo(Media.save(app, one, "image/png"), "image/png", 8, 6));
        photos.add(new Sender.Photo(Media.save(app, two, "image/jpeg"), "image/jpeg", 0, 0));
        Sender.send(app, GV, BOB, "two pics", photos, null);
        TestEnv.await(() -> store.messages(GV, BOB).stream().allMatch(m -> ((Store.Msg) m).id > 0)
            && store.messages(GV, BOB).size() == 2);
        List<GVoiceServer.Message> sent = server.sent();
        assertEquals(2, sent.size());
        assertEquals("two pics", sent.get(0).text);
        assertArrayEquals(one, sent.get(0).media);
        assertEquals("", sent.get(1).text);
        assertEquals("image/jpeg", sent.get(1).mime);
        assertArrayEquals(two, sent.get(1).media);
        assertEquals(sent.get(1).thread, sent.get(0).thread);
    }

    @Test public void anIncomingGroupPhotoIsStoredWithItsSenderShowsAndOpeningMarksTheThreadRead() throws Exception {
        byte[] png = ChatTest.png();
        Thread.sleep(5);    // after the Store's unread floor
        server.incoming("+15552220000", List.of("+15552220000", "+15553330000"), "look", png, "image/png");
        ArrayList<Store.Msg> added = Sync.poll(app);
        assertEquals(1, added.size());
        Store.Msg in = added.get(0);
        String group = "5552220000,5553330000";
        assertEquals(group, in.contact);
        assertEquals("5552220000", in.sender);
        assertEquals("in", in.direction);
        String thread = store.gvThread(GV, group);
        assertFalse(server.isRead(thread));

        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, GV, group)).setup().get();
        TestEnv.await(() -> server.isRead(thread));
        TestEnv.await(() -> ChatTest.view(ChatTest.list(a), ImageView.class, v -> v.getDrawable() != null) != null);
        ImageView image = ChatTest.view(ChatTest.list(a), ImageView.class, v -> true);
        assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        JSONObject leg = store.getMessage(in.id).media().get(0);
        assertArrayEquals(png, Files.readAllBytes(new File(Media.dir(app), leg.getString("file")).toPath()));
    }

    @Test public void aSignedOutAccountShowsInTheInboxStatus() {
        config("stale");
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.await(() -> ChatTest.scan(inbox.getWindow().getDecorView(), TextView.class,
            t -> t.getText().toString().startsWith("\u26a0 Google Voice signed out")) != null);
    }

    @Test public void renewedCookiesAreWrittenBackToConfigJson() throws Exception {
        server.renew("SIDTS", "t2");
        Sync.poll(app);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(
            new File(app.getFilesDir(), "config.json").toPath()), StandardCharsets.UTF_8)).getJSONObject("gvoice");
        assertEquals("t2", saved.getJSONObject("cookies").getString("SIDTS"));
        assertEquals(server.url(), saved.getString("api"));
        Sync.poll(app);    // the renewed cookie is the one sent now
        assertFalse(Sync.gvSignedOut);
    }

    @Test public void anUnreachableServiceIsAnErrorNotASignOut() {
        server.stop();
        Sync.poll(app);
        assertNotNull(Sync.gvError);
        assertTrue(Sync.gvError, Sync.gvError.startsWith("Couldn't reach"));
        assertFalse(Sync.gvSignedOut);
    }
}
