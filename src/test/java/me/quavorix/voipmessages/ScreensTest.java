/*
 * Checks screen behaviour: screens reload when another thread stores rows and signals a change,
 * notifications stay silent while a screen is resumed, Settings rows take choices, Chat info
 * renames a group, the image viewer closes on a tap, and Send to intents open the right chat. Each
 * test resets TestEnv and configures one sandbox number, 5550001111, to which every incoming() row
 * belongs. The pick() helper finds a dialog item by its text and clicks it; if no item matches,
 * the test fails.
 */
package me.quavorix.voipmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screens' refresh and notification rules, Settings, Chat info, the image viewer and Send to. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = TestEnv.reset();
        TestEnv.config("{\"sandbox\":true,\"dids\":[{\"did\":\"5550001111\",\"description\":\"Home\"}]}");
    }

    private static Store.Msg incoming(String contact, String body) {
        // The id is uptime plus the body's hash, so rows with different bodies, such as "one" and
        // "two", get different ids.
        return TestEnv.msg(SystemClock.uptimeMillis() + body.hashCode(), "5550001111", contact, "in", null,
                body, "delivered", System.currentTimeMillis());
    }

    /** Clicks the item showing this text in the latest dialog's list. */
    private static void pick(String item) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        AbsListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The item's view is built from the adapter and then clicked at its position; the
                // id passed is that same index.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                TestEnv.await(() -> true);
                return;
            }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void screenReloadsWhenAnotherThreadStoresAndSignals() throws Exception {
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idle();
        assertEquals(0, inbox.convs.size());
        Thread writer = new Thread(() -> {
            Store.get(app).upsert(new ArrayList<>(List.of(incoming("5552223333", "hi"))));
            // Only the signal from the writer thread tells the open inbox to reload; the await
            // then sees the one new conversation.
            Sync.changed();
        });
        writer.start();
        writer.join();
        TestEnv.await(() -> inbox.convs.size() == 1);
    }

    @Test
    public void notifyNewStaysQuietWhileAScreenIsResumed() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Pdu.notifyNew(app, new ArrayList<>(List.of(incoming("5552223333", "one"))));
        // While SettingsActivity is resumed, notifyNew posts nothing; after pause() the next
        // message is notified.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        screen.pause();
        Pdu.notifyNew(app, new ArrayList<>(List.of(incoming("5552223333", "two"))));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the emoji picker lists only what the font can draw
    public void settingsShowsRowsAndTakesChoices() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View root = s.getWindow().getDecorView();
        for (String row : new String[] {"CHECKING FOR MESSAGES", "Every 15 minutes", "Notifications for new messages",
                "Quick reactions", "Dark", "voip.ms", "Not set up", "Make bubble the texting app", "Version", "1.0"})
            TestEnv.text(root, row);

        ((View) TestEnv.text(root, "In the background").getParent()).performClick();
        pick("Every 30 minutes");
        // Choosing 30 minutes is stored as the int pollMinutes in the "settings" prefs, and the
        // row then shows the new label.
        assertEquals(30, app.getSharedPreferences("settings", 0).getInt("pollMinutes", 0));
        TestEnv.text(root, "Every 30 minutes");

        String first = Config.quickReactions(app)[0];
        ((View) TestEnv.text(root, "Quick reactions").getParent()).performClick();
        // Picking the first reaction opens an emoji grid; the emoji at position 3 then replaces
        // reaction slot 0.
        pick(first);
        AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.GridView emojis = (android.widget.GridView) TestEnv.views(grid.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof android.widget.GridView).findFirst().get();
        String chosen = (String) emojis.getAdapter().getItem(3);
        emojis.performItemClick(null, 3, 3);
        assertEquals(chosen, Config.quickReactions(app)[0]);

        ((View) TestEnv.text(root, "Launcher icon").getParent()).performClick();
        pick("Inverted (lighter)");
        assertTrue(Ui.isInverted(app));
        TestEnv.text(root, "Inverted (lighter)");
    }

    @Test
    public void chatInfoRenamesGroupAndListsMembers() {
        // A group's contact is its members' numbers joined by a comma, and the info screen lists
        // each one formatted.
        String group = "5552223333,5554445555";
        Intent open = new Intent(app, InfoActivity.class).putExtra("did", "5550001111").putExtra("contact", group);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
        View root = info.getWindow().getDecorView();
        TestEnv.text(root, Ui.format("5552223333"));
        TestEnv.text(root, Ui.format("5554445555"));
        EditText name = (EditText) TestEnv.views(root).stream().filter(v -> v instanceof EditText).findFirst().get();
        name.setText("Book club");
        TestEnv.text(root, "Save name").performClick();
        assertEquals("Book club", Store.get(app).getName("5550001111", group));
        // Saving the name stores it for the group's did and contact and closes the screen.
        assertTrue(info.isFinishing());
    }

    @Test
    public void imageViewerShowsSavedPhotoAndATapCloses() throws Exception {
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 300 × 200 red PNG is saved through Media, and the viewer loads it by path at its full
        // intrinsic width.
        File file = new File(Media.dir(app), Media.save(app, png.toByteArray(), "image/png"));
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class,
                new Intent(app, ImageActivity.class).putExtra("file", file.getPath())).setup().get();
        ImageView zoom = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(zoom.getDrawable());
        assertEquals(300, zoom.getDrawable().getIntrinsicWidth());
        long t = SystemClock.uptimeMillis();
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        // The tap does not finish at once; the viewer finishes only after the main looper is
        // advanced by a second.
        assertFalse(viewer.isFinishing());
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void sendToOpensChatWithTextAsDraft() {
        // The mmsto: number in display format is reduced to digits for the chat, and the
        // URL-encoded body becomes the draft "see you".
        Intent heard = new Intent(Intent.ACTION_SENDTO, Uri.parse("mmsto:(555) 222-3333?body=see%20you"));
        SendToActivity send = Robolectric.buildActivity(SendToActivity.class, heard).setup().get();
        Intent next = shadowOf(send).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("5552223333", next.getStringExtra("contact"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        EditText input = (EditText) TestEnv.views(chat.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        assertEquals("see you", input.getText().toString());
        // Runs what the chat queued while it opened, before the test ends.
        TestEnv.idle();
    }

    @Test
    public void sendToWithoutRecipientOpensNewChat() {
        // An "sms:" URI with no recipient goes to NewChatActivity, and the Send to screen
        // finishes.
        Intent heard = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:")).putExtra("sms_body", "hello");
        SendToActivity send = Robolectric.buildActivity(SendToActivity.class, heard).setup().get();
        assertEquals(NewChatActivity.class.getName(),
                shadowOf(send).getNextStartedActivity().getComponent().getClassName());
        assertTrue(send.isFinishing());
    }
}
