package me.quavorix.voipmessages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.quavorix.stubs.PhoneContacts;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The inbox, its search, folders and row actions, and New chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // tall enough that every stored chat's row is laid out
public class InboxTest {
    static final String VOIP = "5550002222", GV = "5550001111";
    static final String ANN = "5551230002", GROUP = "5551230002,5551230003", BOB = "5551230001";
    Application app;
    Store store;

    @Before
    public void setUp() {
        app = TestEnv.reset();
        // Two lines, so rows show "via"; Google Voice is the default, so New chat can group.
        TestEnv.config("{\"sandbox\":true,\"dids\":[{\"did\":\"" + VOIP + "\"}],"
                + "\"gvoice\":{\"number\":\"" + GV + "\"},\"defaultDid\":\"" + GV + "\"}");
        PhoneContacts.install().add("Ann Lee", ANN, Phone.TYPE_MOBILE);
        store = Store.get(app);
        long now = System.currentTimeMillis();
        // Installed a day ago: messages since then count as unread.
        store.set("unread_floor", String.valueOf(now - 86_400_000L));
        store.upsert(new ArrayList<>(Arrays.asList(
                TestEnv.msg(1, VOIP, BOB, "in", null, " see you soon ", "delivered", now - 3 * 3_600_000L),
                TestEnv.msg(2, GV, GROUP, "in", ANN, "Loved \u201chi\u201d", "delivered", now - 3_600_000L),
                TestEnv.msg(-3, VOIP, "5551230004", "out", null, "hello?", "failed", now - 600_000L))));
    }

    MainActivity inbox() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.await(() -> !a.convs.isEmpty());
        return a;
    }

    static <T extends View> List<T> all(View root, Class<T> type, List<T> into) {
        if (type.isInstance(root)) into.add(type.cast(root));
        if (root instanceof ViewGroup && !(root instanceof ListView && type != ListView.class)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, into);
        }
        return into;
    }

    static ListView list(Activity a) {
        return all(a.getWindow().getDecorView(), ListView.class, new ArrayList<>()).get(0);
    }

    /** The inbox rows laid out now, top to bottom, as "name|preview|badge|via" (badge "-" when hidden). */
    static List<String> rows(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (!(list.getChildAt(i) instanceof MainActivity.Row)) continue;
            MainActivity.Row r = (MainActivity.Row) list.getChildAt(i);
            out.add(r.name.getText() + "|" + r.preview.getText() + "|"
                    + (r.badge.getVisibility() == View.VISIBLE ? r.badge.getText() : "-") + "|" + r.via.getText());
        }
        return out;
    }

    static TextView text(Activity a, String text) {
        return all(a.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(t -> text.contentEquals(t.getText())).findFirst().get();
    }

    static void type(MainActivity a, String query) {
        a.search.setText(query);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inboxListsChatsNewestFirstWithBadgeAndPreview() {
        Pdu.markUnread(app, VOIP, "5551230004");
        assertEquals(Arrays.asList(
                "(555) 123-0004|Not sent||via (555) 000-2222",
                "Ann, (555) 123-0003|Ann: \u2764\uFE0F to \u201chi\u201d|1|via GV (555) 000-1111",
                "(555) 123-0001|see you soon|1|via (555) 000-2222"), rows(inbox()));
    }

    @Test
    public void searchFindsAMemberByNameAndAChatByDigits() {
        MainActivity a = inbox();
        // "lee" is only in Ann's full name, not in the group's title of first names.
        type(a, "lee");
        assertEquals(1, a.convs.size());
        assertEquals(GROUP, a.convs.get(0).contact);
        type(a, "123-0001");
        assertEquals(Arrays.asList("(555) 123-0001|see you soon|1|via (555) 000-2222"), rows(a));
    }

    @Test
    public void folderButtonSwitchesToArchived() {
        Pdu.setArchived(app, VOIP, BOB, true);
        MainActivity a = inbox();
        assertEquals(2, a.convs.size());
        // The header's buttons follow the title: compose, folder, settings.
        TextView title = text(a, "Messages");
        ((ViewGroup) title.getParent()).getChildAt(2).performClick();
        TestEnv.await(() -> "Archived".contentEquals(title.getText()));
        assertEquals(1, a.convs.size());
        assertEquals(BOB, a.convs.get(0).contact);
    }

    void drag(ListView list, View row, float dx) {
        long t = SystemClock.uptimeMillis();
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipeLeftArchivesAndAShortSwipeDoesNothing() {
        MainActivity a = inbox();
        ListView list = list(a);
        int at = list.getHeaderViewsCount() + 2 - list.getFirstVisiblePosition();
        MainActivity.Row row = (MainActivity.Row) list.getChildAt(at);
        assertEquals(BOB, row.conv.contact);
        drag(list, row, -row.getWidth() / 6f);
        assertEquals("Archive", row.under.getText().toString());
        assertTrue(store.conversations(true).isEmpty());
        drag(list, row, -row.getWidth() * 0.6f);
        assertEquals(BOB, store.conversations(true).get(0).contact);
        TestEnv.await(() -> a.convs.size() == 2);
    }

    @Test
    public void longPressMarksRead() {
        MainActivity a = inbox();
        ListView list = list(a);
        int position = list.getHeaderViewsCount() + 2;
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A finger held still on the row: the swipe listener lets the list's long press through.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, row.getTop() + 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Mark as read", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        assertEquals(0, store.conversations(false).get(2).unread);
        TestEnv.await(() -> rows(a).get(2).endsWith("|-|via (555) 000-2222"));
    }

    NewChatActivity newChat() {
        NewChatActivity a = Robolectric.buildActivity(NewChatActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Taps the first row of New chat and returns the chat it opens. */
    static Intent tapFirst(NewChatActivity a) {
        ListView list = list(a);
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(ANN, open.getStringExtra("contact"));
        return open;
    }

    @Test
    public void newChatRowOpensTheContactsChatUnlessFromIsPicked() {
        store.upsert(new ArrayList<>(Arrays.asList(
                TestEnv.msg(4, VOIP, ANN, "in", null, "hey", "delivered", System.currentTimeMillis()))));
        NewChatActivity a = newChat();
        assertEquals(Arrays.asList("Ann Lee", "mobile  (555) 123-0002", "Add"),
                all(list(a).getChildAt(0), TextView.class, new ArrayList<>()).stream().map(t -> t.getText().toString()).toList());
        // No pick in From: Ann's existing 1:1 on the voip.ms line opens, not the default line.
        assertEquals(VOIP, tapFirst(a).getStringExtra("did"));

        a = newChat();
        Spinner from = all(a.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0);
        List<me.quavorix.voipmessages.Config.Did> dids = me.quavorix.voipmessages.Config.get(app).dids;
        from.setSelection(dids.indexOf(dids.stream().filter(d -> d.gv).findFirst().get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GV, tapFirst(a).getStringExtra("did"));

        // The voip.ms line can't group: picking it drops the members and the rows' Add.
        a = newChat();
        addTyped(a, "(555) 123-9999");
        from = all(a.getWindow().getDecorView(), Spinner.class, new ArrayList<>()).get(0);
        from.setSelection(dids.indexOf(dids.stream().filter(d -> d.did.equals(VOIP)).findFirst().get()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.members.isEmpty());
        assertFalse(TestEnv.texts(list(a)).contains("Add"));
    }

    void addTyped(NewChatActivity a, String number) {
        all(a.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(number);
        shadowOf(Looper.getMainLooper()).idle();
        View row = list(a).getChildAt(0);
        List<TextView> texts = all(row, TextView.class, new ArrayList<>());
        assertEquals(Ui.format(number), texts.get(0).getText().toString());
        texts.get(texts.size() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newChatTwoAddedMembersStartAGroup() {
        NewChatActivity a = newChat();
        addTyped(a, "(555) 123-9999");
        addTyped(a, "555 123 9998");
        assertEquals(Arrays.asList("5551239999", "5551239998"), a.members);
        text(a, "Start").performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertNotNull(open);
        assertEquals("5551239998,5551239999", open.getStringExtra("contact"));
        assertEquals(GV, open.getStringExtra("did"));
    }
}
