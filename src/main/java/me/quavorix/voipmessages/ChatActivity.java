/*
 * Shows one conversation between a sending line (did) and a contact, which is either one number or
 * a comma list for a group, and handles composing, attaching, reacting and recovering failed
 * sends. changed() loads the thread from Store on the MainActivity.bg executor, post() folds edits
 * and reactions on that same thread, and applyMessages() repaints on the main thread by rebuilding
 * the shared rows list that the inner ThreadAdapter turns into day headers and bubbles. The reactions
 * and versions maps are replaced only by applyMessages and are read by the adapter and the message
 * sheets. The photos tray, the playing key and the camera target shot are state that links the
 * compose, playback and result callbacks. Sends, retries and deletes go through Sender and Store.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.InsetDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import me.quavorix.voipmessages.Store.Msg;

// One conversation: scrolling list of bubbles plus the compose bar.
// The contact is one number, or a comma list for a group.
public final class ChatActivity extends BaseActivity {

    /**
     * The sending line. It comes from the intent extra, and the From spinner can switch it while
     * the thread is still empty. It is package-private because SendTest reads it.
     */
    String did;
    private String contact;
    /**
     * Set once in onCreate when the contact holds a comma. It decides the subtitle, whether the
     * header opens InfoActivity, and which lines may send.
     */
    boolean group;
    private Spinner from;
    private LinearLayout fromRow, header, tray, composerBox;
    private TextView titleView, subView, counter, unsentBanner, attach, send;
    private EditText input;
    private ListView list;
    private ThreadAdapter adapter;
    /**
     * Rebuilt only in applyMessages. A Long entry is the timestamp of the first message of a new
     * day and is painted as a day label. Each Msg entry is painted as a bubble.
     */
    final ArrayList rows = new ArrayList<>(); // Msg rows and Long date-header rows
    /**
     * Holds at most three staged Sender.Photo entries. addToTray, attachChosen and the gallery
     * result all enforce the cap, and sendMessage clears the list after handing off a copy.
     */
    private final ArrayList photos = new ArrayList<>(); // staged composer pics
    /**
     * The MediaStore entry the camera is told to write into. onSaveInstanceState and onCreate keep
     * it across recreation, and the camera result clears it before using it.
     */
    private Uri shot; // camera capture target, survives recreation
    private MediaPlayer player;
    /**
     * Holds a key of the form message id, a slash, then media index; for example "42/1" is the
     * second leg of message 42. It is set as soon as playback is requested, before the file is
     * found, so the bubble shows Stop at once. stopAudio clears it.
     */
    String playing; // "id/index" being played, for the play/stop glyph
    /**
     * compact is true while the layout listener judges the keyboard to be up. firstLoad stays true
     * until a full thread load has been applied.
     */
    private boolean compact, firstLoad = true;
    /**
     * Both maps are keyed by message id. reactions maps each id to a list of Reactions.Reaction,
     * and versions maps it to a list of Edits.Version that showEdits reads oldest first, so the
     * last entry is the current body.
     */
    Map reactions = new HashMap(), versions = new HashMap(); // keyed by message id


    /**
     * The list adapter of the inbox, which shows MainActivity.convs as MainActivity.Row views, and
     * of New chat, which shows NewChatActivity.options {number, name, label}.
     */
    static final class Adapter extends BaseAdapter {
        final BaseActivity outer;

        Adapter(BaseActivity outer) { this.outer = outer; }

        private List items() {
            return outer instanceof MainActivity ? ((MainActivity) outer).convs
                : ((NewChatActivity) outer).options;
        }

        @Override public int getCount() { return items().size(); }

        @Override public Object getItem(int i) { return items().get(i); }

        @Override public long getItemId(int i) { return i; }

        @Override public View getView(int i, View v, ViewGroup parent) {
            if (!(outer instanceof MainActivity)) return option((String[]) getItem(i));
            MainActivity main = (MainActivity) outer;
            // The list only hands back views this adapter made, so a given-back view is a Row.
            MainActivity.Row row = v != null ? (MainActivity.Row) v : new MainActivity.Row(main);
            Store.Conv c = (Store.Conv) getItem(i);
            row.conv = c;
            boolean group = c.contact.contains(",");
            // Initials only from a known contact's name; otherwise the avatar draws its glyph.
            Contacts.Entry who = group ? null : Pdu.lookup(main, c.contact);
            row.avatar.setBackground(Ui.avatar(c.contact, who == null ? null : who.name, group));
            row.name.setText(Pdu.title(main, c.contact, c.name));
            row.time.setText(Ui.shortTime(main, c.lastTs));
            // Worded as Pdu.notifyNew words a message.
            String text = Pdu.preview(c.lastBody == null ? "" : c.lastBody, c.lastMediaJson);
            if (group && "in".equals(c.lastDirection) && c.lastSender != null) {
                text = Pdu.firstName(main, c.lastSender) + ": " + text;
            }
            row.preview.setText(c.failed > 0 ? "Not sent" : text);
            row.preview.setTextColor(c.failed > 0 ? 0xffe05252 : 0xff8a8a8a);
            // The count when there are unread messages, an empty badge when only marked unread.
            row.badge.setText(c.unread > 0 ? String.valueOf(c.unread) : "");
            row.badge.setVisibility(c.unread > 0 || c.markedUnread ? View.VISIBLE : View.GONE);
            boolean lines = Config.get(main).dids.size() > 1;
            row.via.setText(lines ? Ui.via(main, c.did) : "");
            row.via.setVisibility(lines ? View.VISIBLE : View.GONE);
            return row;
        }

        /** A New chat row: avatar, name or number, label and number, and the add-member control. */
        private View option(String[] o) {
            NewChatActivity sheet = (NewChatActivity) outer;
            LinearLayout row = new LinearLayout(sheet);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, Ui.dp(sheet, 10), 0, Ui.dp(sheet, 10));
            View avatar = new View(sheet);
            avatar.setBackground(Ui.avatar(o[0], o[1], false));
            LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(Ui.dp(sheet, 64), Ui.dp(sheet, 64));
            av.rightMargin = Ui.dp(sheet, 16);
            row.addView(avatar, av);
            LinearLayout info = new LinearLayout(sheet);
            info.setOrientation(LinearLayout.VERTICAL);
            info.addView(Ui.text(sheet, o[1] != null ? o[1] : Ui.format(o[0]), 26, Color.WHITE));
            // A typed number has no name or label, so its one line already is the number.
            if (o[1] != null) {
                info.addView(Ui.text(sheet, (o[2] != null ? o[2] + "  " : "") + Ui.format(o[0]), 20, 0xff8a8a8a));
            }
            row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Only a line that can group gets the control; it is the only way to the first chip.
            if (Config.get(sheet).canGroup(sheet.from)) {
                TextView add = Ui.text(sheet, "Add", 22, Color.WHITE);
                Ui.glyph(add, 9, false);
                add.setBackground(Ui.outline(sheet));
                add.setPadding(Ui.dp(sheet, 16), Ui.dp(sheet, 10), Ui.dp(sheet, 16), Ui.dp(sheet, 10));
                add.setOnClickListener(new NewChatClickListener(this, o, 1));
                row.addView(add);
            }
            return row;
        }
    }

    // Date headers and message bubbles.
    private final class ThreadAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Returns the position rather than a message id, so ids are not stable across reloads
            // because rows is rebuilt each time.
            return i;
        }

        /**
         * Ignores convertView and builds every row afresh, so a day label is never recycled into a
         * bubble or the reverse. A Msg row stacks, in order, its media, body, reactions line,
         * Edited marker and Not sent note.
         */
        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            Object item = rows.get(i);
            if (item instanceof Long) {
                String day = Ui.dayLabel((Long) item);
                TextView label = Ui.text(ChatActivity.this, day, 20, 0xff8a8a8a);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                label.setPadding(0, Ui.dp(ChatActivity.this, 12), 0, Ui.dp(ChatActivity.this, 4));
                return label;
            }
            final Msg m = (Msg) item;
            LinearLayout wrap = new LinearLayout(ChatActivity.this);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setPadding(Ui.dp(ChatActivity.this, 16), Ui.dp(ChatActivity.this, 3),
                Ui.dp(ChatActivity.this, 16), Ui.dp(ChatActivity.this, 3));

            // Each media leg is a JSONObject. An image mime gets a bitmap loaded from its file
            // under Media.dir at a 120dp size. Any other mime is treated as audio and gets a play
            // or stop toggle.
            List<JSONObject> legs = m.media();
            for (int n = 0; n < legs.size(); n++) {
                JSONObject leg = legs.get(n);
                if (leg.optString("mime").startsWith("image/")) {
                    ImageView image = new ImageView(ChatActivity.this);
                    image.setImageBitmap(Media.bitmap(
                        new File(Media.dir(ChatActivity.this), leg.optString("file")),
                        Ui.dp(ChatActivity.this, 120)));
                    wrap.addView(image);
                } else {
                    // Copies the loop index into a final so the listener keeps its own leg. The
                    // label compares the same id/index key that toggleAudio stores in playing.
                    final int index = n;
                    TextView audio = Ui.text(ChatActivity.this,
                        (m.id + "/" + n).equals(playing) ? "\u25a0 Stop" : "\u25b6 Play", 22, 0xffffffff);
                    audio.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            toggleAudio(m.id, index);
                        }
                    });
                    wrap.addView(audio);
                }
            }

            if (!m.body.isEmpty()) {
                wrap.addView(Ui.text(ChatActivity.this, m.body, 22, 0xffffffff));
            }

            // Concatenates the emoji from the last fold into one line. Tapping that line lists who
            // sent each one.
            List given = (List) reactions.get(m.id);
            if (given != null && !given.isEmpty()) {
                StringBuilder faces = new StringBuilder();
                for (Object r : given) {
                    faces.append(((Reactions.Reaction) r).emoji);
                }
                TextView line = Ui.text(ChatActivity.this, faces.toString(), 20, 0xffffffff);
                line.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        showReactions(m);
                    }
                });
                wrap.addView(line);
            }

            // Any entry in versions marks the bubble as edited, and tapping the marker opens the
            // full history.
            if (versions.get(m.id) != null) {
                TextView edited = Ui.text(ChatActivity.this, "Edited", 18, 0xff8a8a8a);
                edited.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        showEdits(m);
                    }
                });
                wrap.addView(edited);
            }

            if ("failed".equals(m.status)) {
                wrap.addView(Ui.text(ChatActivity.this, "Not sent", 18, 0xffe05252));
            }

            // A tap on a failed bubble opens the Retry, Delete and Edit dialog. Any other tap
            // opens the react and copy sheet, which may decide to show nothing.
            wrap.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if ("failed".equals(m.status)) {
                        failedMenu(m);
                    } else {
                        messageMenu(m);
                    }
                }
            });
            return wrap;
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this intent be started from a context that is not an activity.
     */
    static Intent intent(Context context, String did, String contact) {
        return new Intent(context, ChatActivity.class).putExtra("did", did).putExtra("contact", contact)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Returns early until onCreate has built the list. firstLoad is copied on the main thread, so
     * the background task sees the value from call time rather than one changed later by
     * applyMessages.
     */
    @Override
    public final void changed() {
        if (list == null) {
            return;
        }
        final boolean firstLoad = this.firstLoad;
        MainActivity.bg.execute(new Runnable() {
            @Override public void run() {
                Store store = Store.get(ChatActivity.this);
                String name = store.getName(did, contact);
                Pdu.all(ChatActivity.this);
                // A full recent page is shown before the whole thread loads.
                if (firstLoad) {
                    ArrayList recent = store.recentMessages(did, contact);
                    // On the first load, a recent page of exactly 60 messages is painted first as
                    // a partial batch, marked not full. A page of any other size is skipped, and
                    // the full thread is loaded and posted either way.
                    if (recent.size() == 60) {
                        post(withFiles(store, recent), name, false);
                    }
                }
                post(withFiles(store, store.messages(did, contact)), name, true);
                // Unread messages are marked read through Pdu. For lines where Config.isGv is
                // true, the matching GVoice thread is also marked read. Any exception from that
                // call is swallowed, so the reload still finishes.
                if (store.hasUnread(did, contact)) {
                    Pdu.markRead(ChatActivity.this, did, contact);
                    String thread = Config.get(ChatActivity.this).isGv(did)
                        ? store.gvThread(did, contact) : null;
                    if (thread != null) {
                        try {
                            new GVoice(Config.get(ChatActivity.this)).markRead(thread);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs on the background thread that changed() started. Received legs stored with only a url
     * are fetched through Media.resolve, and each message that gained a file is re-read, so the
     * adapter finds the file when it paints.
     */
    private ArrayList withFiles(Store store, ArrayList msgs) {
        for (int i = 0; i < msgs.size(); i++) {
            Msg m = (Msg) msgs.get(i);
            boolean fetched = false;
            for (int n = 0; n < m.media().size(); n++) {
                if (m.media().get(n).optString("file").isEmpty()
                    && Media.resolve(this, m.id, n) != null) fetched = true;
            }
            Msg again = fetched ? store.getMessage(m.id) : null;
            if (again != null) msgs.set(i, again);
        }
        return msgs;
    }

    /**
     * Runs on the background thread that changed() started. It builds the folded maps there and
     * hands them to applyMessages on the main thread through runOnUiThread.
     */
    private void post(final ArrayList msgs, final String name, final boolean full) {
        // Fold edits and reactions off the UI thread; both key by message id.
        Map versions = Edits.fold(msgs);
        HashMap edited = new HashMap(); // message id, every body but the current last
        for (java.util.Map.Entry e : (java.util.Set<java.util.Map.Entry>) versions.entrySet()) {
            ArrayList past = new ArrayList();
            java.util.List history = (java.util.List) e.getValue();
            // Collects every body except the newest. For example, a history of A, B, C gives [A,
            // B], and a single-version history gives an empty list. The result goes to
            // Reactions.fold together with the messages.
            for (int i = 0; i < history.size() - 1; i++) {
                past.add(((Edits.Version) history.get(i)).body);
            }
            edited.put(e.getKey(), past);
        }
        final Map reactions = Reactions.fold(msgs, edited);
        runOnUiThread(new Runnable() {
            @Override public void run() {
                applyMessages(reactions, versions, msgs, name, full);
            }
        });
    }

    // Main thread only: paint a batch of folded messages.
    private void applyMessages(Map reactions, Map versions,
                               final java.util.List msgs, String name, boolean full) {
        // The fields are swapped before notifyDataSetChanged so the adapter paints with the new
        // maps.
        this.reactions = reactions;
        this.versions = versions;

        titleView.setText(Pdu.title(ChatActivity.this, contact, name));
        // A group shows its member count, such as "3 people". A single contact shows its formatted
        // number only when Pdu.lookup finds a contact, and is otherwise empty. With more than one
        // configured line, the sending line is appended after a separator.
        String sub = group
            ? Ui.members(contact).size() + " people"
            : Pdu.lookup(ChatActivity.this, contact) != null
                ? Ui.format(contact) : "";
        if (Config.get(ChatActivity.this).dids.size() > 1) {
            sub = sub + (sub.isEmpty() ? "" : " \u00b7 ") + Ui.via(ChatActivity.this, did);
        }
        subView.setText(sub);
        // Hidden while the keyboard is up.
        subView.setVisibility(sub.isEmpty() || compact ? View.GONE : View.VISIBLE);

        // Remember the reading position before the rows change under it.
        boolean atEnd = list.getLastVisiblePosition() >= rows.size() - 2;
        // atEnd treats the last two rows as the end; with 50 rows, a last visible position of 48
        // or 49 counts. Otherwise the first visible row and its pixel top are kept as an anchor,
        // so the reading position survives the rebuild.
        int firstRow = list.getFirstVisiblePosition();
        Object anchor = !atEnd && firstRow < rows.size() ? rows.get(firstRow) : null;
        View firstView = list.getChildAt(0);
        int anchorTop = firstView == null ? 0 : firstView.getTop();

        // Counts failures in this batch only. The banner text switches between singular and
        // plural, and the banner hides when the count is zero.
        int failedNow = 0;
        for (Object o : msgs) {
            if ("failed".equals(((Msg) o).status)) {
                ++failedNow;
            }
        }
        unsentBanner.setVisibility(failedNow > 0 ? View.VISIBLE : View.GONE);
        unsentBanner.setText("\u26a0 "
            + (failedNow > 1 ? failedNow + " of your texts weren't sent."
            : "Your text wasn't sent.") + " Tap to retry, edit or delete.");

        // Inserts a day header before the first message and whenever the day changes. For example,
        // messages on Mon, Mon, Tue become [Mon ts, m1, m2, Tue ts, m3], and each header carries
        // its first message's own timestamp.
        rows.clear();
        for (int i = 0; i < msgs.size(); i++) {
            Msg m = (Msg) msgs.get(i);
            if (i == 0 || !Ui.sameDay(((Msg) msgs.get(i - 1)).ts, m.ts)) {
                rows.add(m.ts);
            }
            rows.add(m);
        }
        adapter.notifyDataSetChanged();
        // Scrolled back: hold the anchor row where it sat. Otherwise, and on
        // the first load, stay at the newest message.
        if (!firstLoad && !atEnd) {
            // Looks the anchor up again by message id because positions shift once rows change. A
            // day-header anchor is not restored.
            if (anchor instanceof Msg) {
                long id = ((Msg) anchor).id;
                for (int i = 0; i < rows.size(); i++) {
                    if (rows.get(i) instanceof Msg && ((Msg) rows.get(i)).id == id) {
                        list.setSelectionFromTop(i, anchorTop);
                        break;
                    }
                }
            }
        } else {
            // Taken on the first load and whenever the reader was already at the end.
            list.setSelection(rows.size() - 1);
        }
        // A partial page leaves firstLoad true, so the full load that follows it also lands on the
        // newest message.
        if (full) {
            firstLoad = false;
        }

        // Lines that can send here: a group needs Google Voice or the SIM.
        Config cfg = Config.get(ChatActivity.this);
        // Every configured line can send to a single contact. For a group, only lines marked gv or
        // sim are offered.
        java.util.List lines = new ArrayList();
        for (Config.Did d : cfg.dids) {
            if (!group || d.gv || d.sim) lines.add(d);
        }
        // The From picker appears only for an empty thread with more than one usable line, and
        // only while it is not already showing. This keeps a reload from rebuilding it under the
        // user. It preselects the current line. It is hidden once the thread has messages.
        if (msgs.isEmpty() && lines.size() > 1 && fromRow.getVisibility() != View.VISIBLE) {
            java.util.List labels = new ArrayList();
            int chosen = 0;
            for (int i = 0; i < lines.size(); i++) {
                labels.add(Ui.didLabel(ChatActivity.this, (Config.Did) lines.get(i)));
                if (((Config.Did) lines.get(i)).did.equals(did)) chosen = i;
            }
            ArrayAdapter adapter = new ArrayAdapter(ChatActivity.this,
                android.R.layout.simple_spinner_dropdown_item, labels);
            from.setAdapter(adapter);
            from.setSelection(chosen);
            from.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override public void onItemSelected(AdapterView p, View v, int pos, long id) {
                        // Switching the line reloads the thread through changed() for the new did.
                        did = ((Config.Did) lines.get(pos)).did;
                        changed();
                    }
                    @Override public void onNothingSelected(AdapterView p) {}
                });
            fromRow.setVisibility(View.VISIBLE);
        } else if (!msgs.isEmpty()) {
            fromRow.setVisibility(View.GONE);
        }
    }

    // -- composing ----------------------------------------------------

    private LinearLayout.LayoutParams thumbParams() {
        // Thumbnails are 64dp squares with smaller margins while compact, and 120dp otherwise. The
        // layout listener reapplies this to every tray child when the keyboard state flips.
        int size = Ui.dp(this, compact ? 64 : 120);
        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams(size, size);
        lp.rightMargin = Ui.dp(this, compact ? 6 : 10);
        lp.bottomMargin = Ui.dp(this, compact ? 4 : 10);
        return lp;
    }

    /**
     * Counts code points, so an emoji made of a surrogate pair counts as one. The hint shows only
     * on lines that are neither isGv nor SIM, and only when there is text. For example, 100
     * characters with no photos reads 100/160, while 200 characters, or any staged photo, switches
     * to the MMS label out of 2048.
     */
    final void updateCounter() {
        String body = input.getText().toString().trim();
        int chars = body.codePointCount(0, body.length());
        // Only voip.ms numbers get the SMS/MMS size hint.
        boolean over = !Config.get(ChatActivity.this).isGv(did)
            && !Sim.isSim(did) && chars > 0;
        counter.setVisibility(over ? View.VISIBLE : View.GONE);
        if (over) {
            counter.setText(
                chars <= 160 && photos.isEmpty() ? chars + "/160"
                    : "MMS \u00b7 " + chars + "/2048");
        }
    }

    /**
     * Drafts are keyed by contact alone, not by line. Whitespace-only text removes the entry, and
     * apply() writes it asynchronously.
     */
    private void saveDraft(String text) {
        (text.trim().isEmpty() ? getSharedPreferences("drafts", MODE_PRIVATE).edit().remove(contact)
            : getSharedPreferences("drafts", MODE_PRIVATE).edit().putString(contact, text)).apply();
    }

    /**
     * Sends nothing when there is neither text nor a photo. The 2048 limit uses the same
     * code-point count and the same line test as updateCounter.
     */
    private void sendMessage() {
        String body = input.getText().toString().trim();
        if (body.isEmpty() && photos.isEmpty()) {
            return;
        }
        if (!Config.get(this).isGv(did) && !Sim.isSim(did)
            && body.codePointCount(0, body.length()) > 2048) {
            Toast.makeText(this, "Too long for an MMS (2048 characters max).", Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes a copy of photos because the list is cleared right after. Clearing the input
        // fires the TextWatcher, which also removes the saved draft.
        Sender.send(this, did, contact, body, new ArrayList(photos), null);
        input.setText("");
        photos.clear();
        tray.removeAllViews();
        fromRow.setVisibility(View.GONE);
        list.setSelection(rows.size() - 1);
    }

    /**
     * Extra photos beyond three are dropped without notice. Tapping a thumbnail removes it from
     * both photos and the tray, and the counter may then fall back from the MMS label.
     */
    private void addToTray(final Sender.Photo p) {
        if (photos.size() >= 3) return;
        photos.add(p);
        ImageView thumb = new ImageView(this);
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setImageBitmap(
            Media.bitmap(new File(Media.dir(this), p.file),
                Ui.dp(this, 120)));
        thumb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                photos.remove(p);
                tray.removeView(v);
                updateCounter();
            }
        });
        tray.addView(thumb, thumbParams());
        updateCounter();
    }

    /**
     * The chosen option comes back through attachChosen.
     */
    private void showAttachMenu() {
        new AttachBubble(this, attach, composerBox, !Config.get(this).isGv(did),
            this::attachChosen).show(this);
    }

    // 0 camera, 1 gallery, anything else a voice note.
    private void attachChosen(int choice) {
        // The camera path first creates a MediaStore image entry so the camera writes into a known
        // Uri, and request code 3 routes the result. If the insert or the launch throws, any entry
        // already created is deleted and shot is cleared.
        if (choice == 0) {
            if (photos.size() >= 3) {
                Toast.makeText(this, "At most 3 photos per message.", Toast.LENGTH_SHORT).show();
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "bubble-" + System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/bubble");
            try {
                shot = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, shot)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), 3);
            } catch (Exception e) {
                // shot is still null here if the insert itself threw.
                Uri failed = shot;
                if (failed != null) {
                    deleteShot(failed);
                }
                shot = null;
                Toast.makeText(this, "Couldn't open the camera.", Toast.LENGTH_SHORT).show();
            }
        } else if (choice == 1) {
            if (photos.size() >= 3) {
                Toast.makeText(this, "At most 3 photos per message.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The gallery path allows several picks. Request code 1 brings back either ClipData or
            // a single Uri.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            try {
                startActivityForResult(Intent.createChooser(pick, "Attach photos"), 1);
            } catch (Exception e) {
                Toast.makeText(this, "No app on the Rabbit can pick photos.", Toast.LENGTH_SHORT).show();
            }
        } else if (Config.get(this).isGv(did)) {
            new AlertDialog.Builder(this).setTitle("Voice note")
                .setMessage("Google Voice only lets apps send photos, so voice notes can only go from a voip.ms number.")
                .setPositiveButton("OK", null).show();
        } else {
            startActivityForResult(new Intent(this, VoiceActivity.class), 2);
        }
    }

    /**
     * The ContentResolver delete runs on the background executor rather than on the main thread.
     */
    private void deleteShot(final Uri uri) {
        MainActivity.bg.execute(new Runnable() {
            @Override public void run() {
                getContentResolver().delete(uri, null, null);
            }
        });
    }

    // Stages a picked or captured photo into the tray; done runs afterwards.
    private void onPhotoPicked(final Uri uri, final Runnable done) {
        // Media.stage runs in the background. On success the photo is added on the main thread,
        // and on any exception a toast is shown. done then runs on the background thread whether
        // staging worked or not, which is how the camera entry always gets deleted.
        MainActivity.bg.execute(new Runnable() {
            @Override public void run() {
                try {
                    final Sender.Photo p = Media.stage(ChatActivity.this, uri);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            addToTray(p);
                        }
                    });
                } catch (Exception bad) {
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            Toast.makeText(ChatActivity.this,
                                "That photo won't fit.", Toast.LENGTH_LONG)
                                .show();
                        }
                    });
                }
                if (done != null) {
                    done.run();
                }
            }
        });
    }

    /**
     * Tapping the clip that is playing only stops it. Any other tap stops the current clip, marks
     * the new key, repaints, and then finds the file in the background, fetching it if needed. A
     * missing message or index, or a failed fetch, leaves the file null, which playAudio reports
     * as a failure.
     */
    private void toggleAudio(final long id, final int index) {
        final String key = id + "/" + index;
        boolean was = key.equals(playing);
        stopAudio();
        if (!was) {
            playing = key;
            adapter.notifyDataSetChanged();
            MainActivity.bg.execute(new Runnable() {
                @Override public void run() {
                    // Media.resolve downloads a received clip that has only a url.
                    final File file = Media.resolve(ChatActivity.this, id, index);
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            playAudio(key, file);
                        }
                    });
                }
            });
        }
    }

    // Main thread: start the clip unless playback moved on meanwhile.
    private void playAudio(String key, File file) {
        if (!key.equals(playing)) {
            return; // the user moved on while it loaded
        }
        // prepare() runs synchronously on the main thread. Any failure releases the player, clears
        // playing and shows a toast.
        MediaPlayer mp = new MediaPlayer();
        try {
            if (file == null) throw new IOException();
            mp.setDataSource(file.getPath());
            mp.prepare();
        } catch (Exception e) {
            mp.release();
            stopAudio();
            Toast.makeText(ChatActivity.this, "Couldn't play that audio.",
                Toast.LENGTH_SHORT).show();
            return;
        }
        // When a clip ends, stopAudio resets playing so the bubble shows Play again.
        mp.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer p) {
                    stopAudio();
                }
            });
        mp.start();
        player = mp;
    }

    /**
     * Can be called repeatedly. It repaints only when a key was actually marked as playing.
     */
    private void stopAudio() {
        if (player != null) player.release();
        player = null;
        if (playing != null) {
            playing = null;
            adapter.notifyDataSetChanged();
        }
    }

    // -- message sheets -----------------------------------------------

    private void messageMenu(final Msg msg) {
        // Looks for the user's own reaction, marked from "me"; if several exist, the last one
        // wins. Reacting is offered only on delivered messages that have text or media. With no
        // reaction and no text, no sheet is shown.
        List given = (List) reactions.get(msg.id);
        String found = null;
        if (given != null) {
            for (Object o : given) {
                Reactions.Reaction r = (Reactions.Reaction) o;
                if ("me".equals(r.from)) {
                    found = r.emoji;
                }
            }
        }
        final String mine = found;
        boolean canReact = "delivered".equals(msg.status)
            && (!msg.body.trim().isEmpty() || msg.mediaJson != null);
        if (!canReact && msg.body.isEmpty()) {
            return;
        }
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(Ui.dp(this, 12), Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 8));
        // A one-slot array lets the listeners, which are created before show() returns the dialog,
        // dismiss it later.
        final AlertDialog[] dlg = new AlertDialog[1];
        if (canReact) {
            LinearLayout picks = new LinearLayout(this);
            picks.setGravity(Gravity.CENTER);
            String[] quick = Config.quickReactions(this);
            // The choices are the configured quick reactions plus a trailing entry that opens a
            // full picker. The user's current reaction is highlighted and its description reads as
            // taking it back.
            String[] choices = Arrays.copyOf(quick, quick.length + 1);
            choices[quick.length] = "\uff0b";
            for (final String emoji : choices) {
                final boolean more = emoji.equals("\uff0b");
                TextView face = Ui.text(this, emoji, more ? 28 : 32, more ? 0xff8a8a8a : 0xffffffff);
                face.setGravity(Gravity.CENTER);
                face.setMinHeight(Ui.dp(this, 76));
                if (!more && Reactions.same(mine, emoji)) {
                    face.setBackground(new InsetDrawable(Ui.round(0xffffffff, Ui.dp(this, 30)), 0,
                        Ui.dp(this, 9), 0, Ui.dp(this, 9)));
                }
                face.setContentDescription(more ? "More emoji"
                    : (Reactions.same(mine, emoji) ? "Take back " : "React ").concat(emoji));
                face.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The sheet is dismissed before sending, or before opening the wider
                        // picker.
                        dlg[0].dismiss();
                        if (more) {
                            Ui.show(ChatActivity.this, "React with",
                                pick -> sendReaction(ChatActivity.this, msg, mine, pick));
                        } else {
                            sendReaction(ChatActivity.this, msg, mine, emoji);
                        }
                    }
                });
                picks.addView(face, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            sheet.addView(picks);
        }
        if (!msg.body.isEmpty()) {
            TextView copy = Ui.text(this, "Copy text", 28, 0xffffffff);
            copy.setPadding(Ui.dp(this, 20), Ui.dp(this, 22), Ui.dp(this, 20), Ui.dp(this, 22));
            copy.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("message", msg.body));
                    dlg[0].dismiss();
                }
            });
            sheet.addView(copy);
        }
        dlg[0] = new AlertDialog.Builder(this).setView(sheet).show();
    }

    // Send or take back one reaction.
    static void sendReaction(ChatActivity self, Msg msg, String mine,
                             String pick) {
        // A reaction goes out as a plain text message with no media. Reactions.text is told
        // whether the pick matches the user's current reaction, which makes the message a
        // take-back.
        Sender.send(self, self.did, self.contact,
            Reactions.text(pick, msg, Reactions.same(mine, pick)),
            new ArrayList(), null);
    }

    /**
     * Lists one line per reaction, showing "You" for the user's own and a looked-up name for
     * everyone else.
     */
    private void showReactions(Msg msg) {
        List given = msg == null ? null : (List) reactions.get(msg.id);
        if (given == null) {
            return;
        }
        String[] lines = new String[given.size()];
        for (int i = 0; i < given.size(); i++) {
            Reactions.Reaction r = (Reactions.Reaction) given.get(i);
            lines[i] = r.emoji + "   " + ("me".equals(r.from) ? "You" : Pdu.name(this, r.from));
        }
        new AlertDialog.Builder(this).setTitle("Reactions").setItems(lines, null)
            .setPositiveButton("OK", null).show();
    }

    /**
     * Reverses the history so the newest is first. With three versions the labels read Now,
     * Edited, Original, and with two they read Now, Original. A single version is labelled Now,
     * because that test comes first.
     */
    private void showEdits(Msg msg) {
        List history = (List) versions.get(msg.id);
        if (history == null) {
            return;
        }
        // Newest first.
        String[] lines = new String[history.size()];
        for (int i = 0; i < history.size(); i++) {
            Edits.Version v = (Edits.Version) history.get(history.size() - 1 - i);
            lines[i] = (i == 0 ? "Now" : i == history.size() - 1 ? "Original" : "Edited") + " \u00b7 "
                + Ui.dayLabel(v.ts) + " "
                + DateFormat.getTimeFormat(this).format(new Date(v.ts)) + "\n" + v.body;
        }
        new AlertDialog.Builder(this).setTitle("Edit history").setItems(lines, null)
            .setPositiveButton("OK", null).show();
    }

    /**
     * Retry passes the message to Sender.retry. Delete removes it from Store in the background.
     * Edit moves it back into the composer.
     */
    final void failedMenu(final Msg msg) {
        new AlertDialog.Builder(this).setTitle("Not sent")
            .setMessage(msg.error == null ? "This message didn't go out." : msg.error)
            .setPositiveButton("Retry", (dialog, which) -> Sender.retry(this, msg))
            .setNegativeButton("Delete", (dialog, which) ->
                MainActivity.bg.execute(() -> Store.get(this).delete(msg.id)))
            .setNeutralButton("Edit", (dialog, which) -> editFailed(msg))
            .show();
    }

    // Puts a failed message back in the composer and drops it from the thread.
    private void editFailed(final Msg msg) {
        // Any leg that is not an image aborts before anything changes, so a voice note is never
        // half-moved.
        ArrayList staged = new ArrayList();
        for (JSONObject leg : msg.media()) {
            String mime = leg.optString("mime");
            if (!mime.startsWith("image/")) {
                Toast.makeText(this, "A voice note can't be edited: retry or delete it.",
                    Toast.LENGTH_LONG).show();
                return;
            }
            // The Photo is rebuilt from the stored leg fields. optInt yields 0 when a width or
            // height is missing.
            staged.add(new Sender.Photo(leg.optString("file"), mime,
                leg.optInt("width"), leg.optInt("height")));
        }
        // Photos that wouldn't fit beside the staged ones abort too, before anything changes.
        if (photos.size() + staged.size() > 3) {
            Toast.makeText(this, "At most 3 photos per message.", Toast.LENGTH_SHORT).show();
            return;
        }
        String typed = input.getText().toString();
        // The failed body goes first, and anything already typed follows it on a new line.
        input.setText(typed.trim().isEmpty() ? msg.body : msg.body + "\n" + typed);
        input.setSelection(input.getText().length());
        // The check above keeps every restored photo within addToTray's cap of three. The stored
        // message is deleted only after the composer has been filled.
        for (Object p : staged) {
            addToTray((Sender.Photo) p);
        }
        input.requestFocus();
        MainActivity.bg.execute(() -> Store.get(this).delete(msg.id));
    }

    /**
     * The request code picks the path: 3 is the camera, 2 is the voice recorder, and 1 is the
     * gallery.
     */
    @Override
    protected final void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 3) {
            // shot is cleared before it is used, so no later result can reuse it. It is null if
            // the activity was recreated without saved state.
            final Uri uri = shot;
            shot = null;
            if (uri == null) return;
            if (result == RESULT_OK) {
                // Stage a copy, then drop the gallery entry the camera wrote.
                onPhotoPicked(uri, new Runnable() {
                    @Override public void run() {
                        deleteShot(uri);
                    }
                });
            } else {
                deleteShot(uri);
            }
        } else if (code == 2 && result == RESULT_OK
            && data != null) {
            // A recorded voice note goes out on its own.
            java.util.ArrayList notes = new java.util.ArrayList();
            // A voice note is sent at once with an empty body and zero dimensions, and it never
            // passes through the tray.
            notes.add(new Sender.Photo(data.getStringExtra("file"),
                data.getStringExtra("mime"), 0, 0));
            Sender.send(this, did, contact, "", notes, null);
            fromRow.setVisibility(View.GONE);
            list.setSelection(rows.size() - 1);
        } else if (code == 1 && result == RESULT_OK
            && data != null) {
            java.util.ArrayList<Uri> picks =
                new java.util.ArrayList<>();
            // A multi-select result arrives as ClipData, and a single pick arrives as getData.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    picks.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                picks.add(data.getData());
            }
            for (final Uri uri : picks) {
                // photos grows only after each background staging finishes, so addToTray's own
                // check is what finally holds the cap of three.
                if (photos.size() >= 3) break;
                onPhotoPicked(uri, null);
            }
        }
    }

    /**
     * Scrolls to the oldest failed message in rows and opens its menu. If none is found, it does
     * nothing.
     */
    private void showFirstFailed() {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) instanceof Msg
                && "failed".equals(((Msg) rows.get(i)).status)) {
                list.setSelection(i);
                failedMenu((Msg) rows.get(i));
                return;
            }
        }
    }

    // Jump to the newest row, then line its bottom up with the list's padding.
    private void scrollToEnd() {
        // The post waits for layout. The list then scrolls by the gap between the last child's
        // bottom and the list's inner bottom edge, so the newest bubble ends flush with the bottom
        // padding.
        list.setSelection(rows.size() - 1);
        list.post(new Runnable() {
            @Override public void run() {
                View last = list.getChildAt(list.getChildCount() - 1);
                if (last != null) {
                    list.scrollListBy(last.getBottom() - (list.getHeight() - list.getPaddingBottom()));
                }
            }
        });
    }

    @Override protected final void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Keep the camera target across recreation.
        state.putParcelable("shot", shot);
    }

    @Override protected final void onPause() {
        super.onPause();
        stopAudio();               // freeing the stream straight away
    }

    @Override protected final void onResume() {
        super.onResume();
        // Notification ids come from the hashCode of the line plus contact, and of "unsent" plus
        // both. Whatever posts these notifications must build the same strings.
        NotificationManager notifications = getSystemService(NotificationManager.class);
        notifications.cancel((did + contact).hashCode());
        notifications.cancel(("unsent" + did + contact).hashCode());
    }

    @Override protected final void onCreate(Bundle state) {
        super.onCreate(state);
        did = getIntent().getStringExtra("did");
        if (state != null) {
            // Keep the camera target across recreation.
            shot = state.getParcelable("shot");
        }
        contact = getIntent().getStringExtra("contact");
        // The contact extra is required, because a null value would throw here.
        group = contact.contains(",");

        final LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(Ui.dp(this, 24), Ui.dp(this, 10),
            Ui.dp(this, 24), Ui.dp(this, 10));
        header.setBackgroundColor(0xff111111);
        titleView = Ui.text(this, "", 28, 0xffffffff);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        subView = Ui.text(this, "", 22, 0xff8a8a8a);
        subView.setSingleLine();
        header.addView(titleView);
        header.addView(subView);
        // Only a group header opens InfoActivity.
        if (group) {
            header.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    startActivity(new Intent(ChatActivity.this, InfoActivity.class)
                        .putExtra("did", did).putExtra("contact", contact));
                }
            });
        }
        root.addView(header);

        list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        // Stacking from the bottom, together with normal transcript mode, keeps the view pinned to
        // new rows while it is already at the end.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        list.setPadding(0, Ui.dp(this, 8), 0,
            Ui.dp(this, 8));
        // Rows are drawn into the padding area. scrollToEnd relies on this when it aligns against
        // getPaddingBottom.
        list.setClipToPadding(false);
        adapter = new ThreadAdapter();
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        unsentBanner = Ui.text(this, "", 22, 0xffffffff);
        unsentBanner.setTypeface(Typeface.DEFAULT_BOLD);
        unsentBanner.setBackgroundColor(0xffe05252);
        unsentBanner.setPadding(Ui.dp(this, 32), Ui.dp(this, 16),
            Ui.dp(this, 32), Ui.dp(this, 16));
        unsentBanner.setVisibility(View.GONE);
        unsentBanner.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showFirstFailed();
            }
        });
        root.addView(unsentBanner);

        composerBox = new LinearLayout(this);
        LinearLayout composer = composerBox;
        composer.setOrientation(LinearLayout.VERTICAL);
        composer.setBackgroundColor(0xff111111);
        composer.setPadding(Ui.dp(this, 12), Ui.dp(this, 4),
            Ui.dp(this, 12), Ui.dp(this, 4));

        fromRow = new LinearLayout(this);
        fromRow.setGravity(Gravity.CENTER_VERTICAL);
        fromRow.addView(Ui.text(this, "From ", 22, 0xff8a8a8a));
        from = new Spinner(this);
        fromRow.addView(from);
        // Stays hidden until applyMessages decides a line choice is needed.
        fromRow.setVisibility(View.GONE);
        composer.addView(fromRow);

        HorizontalScrollView trayScroll = new HorizontalScrollView(this);
        tray = new LinearLayout(this);
        trayScroll.addView(tray);
        composer.addView(trayScroll);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.BOTTOM);
        row.setBaselineAligned(false);

        attach = Ui.headerButton(this, 6, Color.WHITE);
        attach.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showAttachMenu();
            }
        });
        attach.setMinWidth(Ui.dp(this, 60));
        attach.setMinHeight(Ui.dp(this, 56));
        attach.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);

        input = new EditText(this);
        input.setHint("Message");
        input.setHintTextColor(0xff8a8a8a);
        input.setTextColor(Color.WHITE);
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        input.setMaxLines(4);
        input.setBackground(Ui.input(this, 36));
        int pad = Ui.dp(this, 18);
        int pady = Ui.dp(this, 8);
        input.setPadding(pad, pady, pad, pady);

        send = Ui.headerButton(this, 7, 0xff2c6bed);
        send.setMinWidth(Ui.dp(this, 60));
        send.setMinHeight(Ui.dp(this, 56));
        send.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        send.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendMessage();
            }
        });

        row.addView(attach);
        row.addView(input, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(send);

        composer.addView(row);

        counter = Ui.text(this, "", 22, 0xff8a8a8a);
        counter.setGravity(Gravity.END);
        counter.setVisibility(View.GONE);
        composer.addView(counter);

        // A half-written message is kept per conversation.
        String drafted = getSharedPreferences("drafts", MODE_PRIVATE)
            .getString(contact, "");
        // The draft is restored before the TextWatcher is attached, so restoring it does not save
        // it again. The counter is updated by hand for a restored draft.
        input.setText(drafted);
        input.setSelection(drafted.length());
        if (!drafted.isEmpty()) updateCounter();
        // Every edit refreshes the size hint and saves the draft.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                updateCounter();
                saveDraft(s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        root.addView(composer);
        setContentView(root);

        // Collapse the header and shrink the composer while the keyboard
        // is up, restore both when it goes; only on a change of state.
        root.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    // Compares the root view's height with the bottom of the visible frame. For
                    // example, a height of 2000 and a visible bottom of 1200 give a cut of 800,
                    // which is more than 500, so it counts as a keyboard. Work is done only when
                    // that state flips.
                    Rect r = new Rect();
                    root.getWindowVisibleDisplayFrame(r);
                    // Anything covering over a quarter of the screen counts as a keyboard.
                    int height = root.getRootView().getHeight();
                    int cut = height - r.bottom;
                    boolean nowKeyboard = cut > height / 4;
                    if (nowKeyboard == compact) return;
                    compact = nowKeyboard;
                    header.setPadding(Ui.dp(ChatActivity.this, 24),
                        Ui.dp(ChatActivity.this, nowKeyboard ? 4 : 10),
                        Ui.dp(ChatActivity.this, 24),
                        Ui.dp(ChatActivity.this, nowKeyboard ? 4 : 10));
                    subView.setVisibility(nowKeyboard || subView.getText().length() == 0
                        ? View.GONE : View.VISIBLE);
                    input.setMaxLines(nowKeyboard ? 3 : 4);
                    // Resizes the staged thumbnails for the new compact state.
                    for (int i = 0; i < tray.getChildCount(); i++) {
                        tray.getChildAt(i)
                            .setLayoutParams(thumbParams());
                    }
                    // When the keyboard opens, the list is moved to the newest message once layout
                    // settles.
                    if (nowKeyboard) {
                        list.post(new Runnable() {
                            @Override public void run() {
                                scrollToEnd();
                            }
                        });
                    }
                }
            });
    }

}
