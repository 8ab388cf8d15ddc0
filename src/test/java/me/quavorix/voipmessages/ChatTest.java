package me.quavorix.voipmessages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String DID = "5551230000", C = "5559876543";
    Application app;
    Store store;

    @Before public void setUp() {
        app = TestEnv.reset();
        TestEnv.config("{\"sandbox\":true,\"dids\":[{\"did\":\"" + DID + "\"}]}");
        store = Store.get(app);
    }

    @Test public void reactionFoldsOntoItsMessageAndASecondTapTakesItBack() {
        row(100, "in", "delivered", "hello", null);
        ChatActivity a = open();
        tapBubble(a, "hello");
        click(dialogView(), "React \u2764\ufe0f");
        TestEnv.await(() -> view(list(a), TextView.class, t -> t.getText().toString().equals("\u2764\ufe0f")) != null);
        assertNull(shown(a, "Loved \u201chello\u201d"));
        tapBubble(a, "hello");
        click(dialogView(), "Take back \u2764\ufe0f");
        TestEnv.await(() -> view(list(a), TextView.class, t -> t.getText().toString().equals("\u2764\ufe0f")) == null);
        assertEquals(3, store.messages(DID, C).size());
        assertNull(shown(a, "Removed a heart from \u201chello\u201d"));
    }

    @Test public void copyPutsTheTextOnTheClipboard() {
        row(100, "in", "delivered", "call me at 5", null);
        ChatActivity a = open();
        tapBubble(a, "call me at 5");
        click(dialogView(), "Copy text");
        assertEquals("call me at 5", app.getSystemService(ClipboardManager.class).getPrimaryClip()
            .getItemAt(0).getText().toString());
    }

    @Test public void aDraftSurvivesLeavingTheChat() {
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class,
            ChatActivity.intent(app, DID, C)).setup();
        input(c.get()).setText("half done");
        c.pause().stop().destroy();
        assertEquals("half done", input(open()).getText().toString());
    }

    @Test public void aPickedPhotoIsStagedShownInTheTrayAndSentAsMms() throws Exception {
        File picked = new File(app.getCacheDir(), "pick.png");
        Files.write(picked.toPath(), png());
        ChatActivity a = open();
        composerRow(a).getChildAt(0).performClick();               // attach
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Photos");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, pick.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        TestEnv.await(() -> tray(a).getChildCount() == 1);
        input(a).setText("look");
        composerRow(a).getChildAt(2).performClick();               // send
        TestEnv.idle();
        ArrayList sent = store.messages(DID, C);
        assertEquals(1, sent.size());
        Store.Msg m = (Store.Msg) sent.get(0);
        assertEquals("mms", m.kind);
        assertEquals("delivered", m.status);
        assertEquals("look", m.body);
        assertTrue(new File(Media.dir(app), m.media().get(0).getString("file")).length() > 0);
        assertEquals(0, tray(a).getChildCount());
        TestEnv.await(() -> view(list(a), ImageView.class, v -> true) != null);
    }

    @Test public void theCameraFillsTheTrayUpToThreePhotos() throws Exception {
        ChatActivity a = open();
        for (int shot = 1; shot <= 4; shot++) {
            composerRow(a).getChildAt(0).performClick();           // attach
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Camera");
            if (shot == 4) break;
            ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
            assertEquals(3, camera.requestCode);
            // The camera writes its photo into the entry it was handed.
            Uri out = camera.intent.getParcelableExtra("output");
            shadowOf(app.getContentResolver()).registerInputStream(out, new java.io.ByteArrayInputStream(png()));
            shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
            int staged = shot;
            TestEnv.await(() -> tray(a).getChildCount() == staged);
        }
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("At most 3 photos per message.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void retryOfAFailedTextSendsItAgainAndLeavesOneRow() {
        row(-5, "out", "failed", "try me", null);
        ChatActivity a = open();
        assertNotNull(shown(a, "Not sent"));
        tapBubble(a, "try me");
        button(AlertDialog.BUTTON_POSITIVE);
        TestEnv.await(() -> store.messages(DID, C).size() == 1
            && ((Store.Msg) store.messages(DID, C).get(0)).id > 0);
        Store.Msg m = (Store.Msg) store.messages(DID, C).get(0);
        assertEquals("try me", m.body);
        assertEquals("delivered", m.status);
        TestEnv.await(() -> shown(a, "Not sent") == null && shown(a, "try me") != null);
    }

    @Test public void deleteRemovesAFailedText() {
        row(-5, "out", "failed", "drop me", null);
        ChatActivity a = open();
        tapBubble(a, "drop me");
        button(AlertDialog.BUTTON_NEGATIVE);
        TestEnv.await(() -> store.messages(DID, C).isEmpty() && shown(a, "drop me") == null);
    }

    @Test public void editPutsBodyAndPhotosBackInTheComposer() throws Exception {
        String file = Media.save(app, png(), "image/png");
        row(-5, "out", "failed", "fix me",
            "[{\"file\":\"" + file + "\",\"mime\":\"image/png\",\"width\":8,\"height\":6}]");
        ChatActivity a = open();
        tapBubble(a, "fix me");
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("fix me", input(a).getText().toString());
        assertEquals(1, tray(a).getChildCount());
        TestEnv.await(() -> store.messages(DID, C).isEmpty());
    }

    @Test public void aReceivedPhotoWithOnlyAUrlGetsItsFileAndShows() throws Exception {
        byte[] png = png();
        HttpServer server = TestEnv.serve("/p.png", "image/png", png);
        try {
            row(200, "in", "delivered", "", "[{\"url\":\"http://127.0.0.1:"
                + server.getAddress().getPort() + "/p.png\",\"mime\":\"image/png\"}]");
            ChatActivity a = open();
            JSONObject leg = store.getMessage(200).media().get(0);
            assertArrayEquals(png, Files.readAllBytes(new File(Media.dir(app), leg.getString("file")).toPath()));
            ImageView image = view(list(a), ImageView.class, v -> true);
            assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test public void aPendingSendLeftByAnEarlierProcessIsFailedAndNotified() {
        row(-7, "out", "pending", "lost text", null);
        store.db.close();                                          // the earlier process ends
        TestEnv.set(Store.class, "instance", null);
        Store fresh = Store.get(app);
        assertEquals("failed", fresh.getMessage(-7).status);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TestEnv.await(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("\u201clost text\u201d"));
    }

    // -- helpers --------------------------------------------------------

    void row(long id, String direction, String status, String body, String media) {
        Store.Msg m = TestEnv.msg(id, DID, C, direction, null, body, status, System.currentTimeMillis() - 60_000);
        m.mediaJson = media;
        if (media != null) m.kind = "mms";
        ArrayList<Store.Msg> one = new ArrayList<>();
        one.add(m);
        store.upsert(one);
    }

    ChatActivity open() {
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, ChatActivity.intent(app, DID, C)).setup().get();
        TestEnv.idle();
        return a;
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Lets the main looper lay out the views, then finds the first view of that type that passes. */
    static <T extends View> T view(View root, Class<T> type, Predicate<T> test) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return scan(root, type, test);
    }

    static <T extends View> T scan(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && root.isShown() && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = scan(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView shown(ChatActivity a, String text) {
        return view(list(a), TextView.class, t -> t.getText().toString().equals(text));
    }

    static ListView list(ChatActivity a) {
        return view(a.getWindow().getDecorView(), ListView.class, v -> true);
    }

    static EditText input(ChatActivity a) {
        return view(a.getWindow().getDecorView(), EditText.class, v -> true);
    }

    static ViewGroup composerRow(ChatActivity a) {
        return (ViewGroup) input(a).getParent();
    }

    static ViewGroup tray(ChatActivity a) {
        return (ViewGroup) view(a.getWindow().getDecorView(), HorizontalScrollView.class, v -> true).getChildAt(0);
    }

    static void tapBubble(ChatActivity a, String body) {
        ((View) shown(a, body).getParent()).performClick();
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view whose text or content description is the label. */
    static void click(View root, String label) {
        view(root, View.class, v -> label.equals(v instanceof TextView
            ? ((TextView) v).getText().toString() : null) || label.contentEquals(
            v.getContentDescription() == null ? "" : v.getContentDescription())).performClick();
        TestEnv.idle();
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestEnv.idle();
    }
}
