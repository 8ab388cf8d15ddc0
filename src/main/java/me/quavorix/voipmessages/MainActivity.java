/*
 * Shows the chat list. changed() reloads every conversation on the bg pool and hands the result to
 * showLoaded on the UI thread. showLoaded stores it in loaded and calls filter, which copies the
 * visible subset into convs for the adapter. Search typing, folder toggles, back presses and row
 * actions all route back through filter or changed. Row taps, long presses and swipes turn a list
 * position back into a conversation through conv(position), which skips the search header.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Inbox: the conversation list with a search box on top. Tap a row to open it,
 * long-press it for quick actions, swipe it to archive or toggle its read state,
 * pull down to sync.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public final class MainActivity extends BaseActivity {
    // Static, so every activity instance submits to the same pool; a cached pool runs tasks at the
    // same time, so a pull-to-refresh sync and a changed() reload may overlap.
    static final ExecutorService bg = Executors.newCachedThreadPool();
    // Milliseconds of the last Relay.soon call, static so the once-a-minute limit holds across
    // activity instances; it starts at zero, so the first reload in a process always relays.
    private static long lastRelay;

    private ListView list;
    private ChatActivity.Adapter adapter;
    final ArrayList<Store.Conv> convs = new ArrayList<>();
    // Every conversation from the last reload, both folders included; filter only reads it, so
    // clearing the search restores the folder without reloading.
    private final ArrayList<Store.Conv> loaded = new ArrayList<>();
    private TextView title, status, noMatches;
    private LinearLayout searchBox;
    EditText search;
    private PullRefresh pull;
    // archived picks the folder an empty search shows. hideSearch starts true, so the first load
    // opens with the search header scrolled just out of view.
    private boolean archived, hideSearch = true;

    /** Inbox row: a front panel that slides aside to show the label underneath. */
    static final class Row extends android.widget.FrameLayout implements SwipeActions.Row {
        final View avatar;
        final TextView name, time, preview, badge, via, under;
        final LinearLayout front;
        Store.Conv conv;

        /**
         * Two layers share one FrameLayout. under fills the row, and front is added after it, so
         * front draws on top and its opaque black background hides under until front is moved.
         * front holds the avatar and then a column with name and time, preview and badge, and the
         * via line.
         */
        Row(MainActivity context) {
            super(context);
            under = Ui.text(context, "", 22, 0xffffffff);
            under.setTypeface(Typeface.DEFAULT_BOLD);
            under.setGravity(Gravity.CENTER_VERTICAL);
            under.setPadding(Ui.dp(context, 28), 0, Ui.dp(context, 28), 0);
            addView(under, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            front = new LinearLayout(context);
            front.setBackgroundColor(0xff000000);
            front.setGravity(Gravity.CENTER_VERTICAL);
            front.setPadding(Ui.dp(context, 20), Ui.dp(context, 14),
                    Ui.dp(context, 20), Ui.dp(context, 14));
            addView(front);
            avatar = new View(context);
            LinearLayout.LayoutParams av = new LinearLayout.LayoutParams(
                    Ui.dp(context, 84), Ui.dp(context, 84));
            av.rightMargin = Ui.dp(context, 18);
            front.addView(avatar, av);
            LinearLayout info = new LinearLayout(context);
            info.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(context);
            name = Ui.text(context, "", 28, 0xffffffff);
            name.setTypeface(Typeface.DEFAULT_BOLD);
            name.setSingleLine();
            name.setEllipsize(TextUtils.TruncateAt.END);
            time = Ui.text(context, "", 22, 0xff8a8a8a);
            time.setPadding(Ui.dp(context, 8), 0, 0, 0);
            // A zero width with weight 1 lets name take only the space left over and ellipsize, so
            // time always shows in full at the right; preview and badge below use the same split.
            header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(time);
            LinearLayout line = new LinearLayout(context);
            line.setGravity(Gravity.CENTER_VERTICAL);
            preview = Ui.text(context, "", 22, 0xff8a8a8a);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            badge = Ui.text(context, "", 22, 0xffffffff);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setMinWidth(Ui.dp(context, 40));
            badge.setPadding(Ui.dp(context, 10), Ui.dp(context, 2),
                    Ui.dp(context, 10), Ui.dp(context, 2));
            badge.setBackground(Ui.round(0xff2c6bed, Ui.dp(context, 20)));
            line.addView(preview, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            bl.leftMargin = Ui.dp(context, 8);
            line.addView(badge, bl);
            via = Ui.text(context, "", 22, 0xff8a8a8a);
            info.addView(header);
            info.addView(line);
            info.addView(via);
            front.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

        public View front() { return front; }

        public TextView under() { return under; }

        // Names what applyRowAction will do with this row's chat.
        public String action(boolean archive) {
            if (archive) return conv.archived ? "Unarchive" : "Archive";
            return conv.unread > 0 || conv.markedUnread ? "Mark read" : "Mark unread";
        }
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);

        // Header: title, then the buttons to its right.
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(Ui.dp(this, 24), Ui.dp(this, 8),
                Ui.dp(this, 8), Ui.dp(this, 8));
        title = Ui.text(this, "Messages", 32, 0xffffffff);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // [compose] [inbox/archive toggle] [settings]
        View compose = Ui.headerButton(this, 1, 0xffffffff);
        compose.setOnClickListener(v -> startActivity(new Intent(this, NewChatActivity.class)));
        View folder = Ui.headerButton(this, 2, 0xffffffff);
        folder.setOnClickListener(v -> {
            // Switching folders re-arms hideSearch so the new folder opens parked below the search
            // box; changed() also updates the title through showLoaded.
            archived = !archived;
            hideSearch = true;
            changed();
        });
        View settings = Ui.headerButton(this, 4, 0xffffffff);
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        header.addView(compose);
        header.addView(folder);
        header.addView(settings);
        page.addView(header);

        status = Ui.text(this, "", 22, 0xffe05252);
        status.setPadding(Ui.dp(this, 24), 0, Ui.dp(this, 24), Ui.dp(this, 8));
        status.setVisibility(View.GONE);
        page.addView(status);

        list = new ListView(this);
        list.setDivider(null);
        list.setSelector(android.R.color.transparent);
        adapter = new ChatActivity.Adapter(this);
        // The search box is the list's header, so it scrolls together with the chats.
        list.setItemsCanFocus(true);
        searchBox = new LinearLayout(this);
        searchBox.setPadding(Ui.dp(this, 20), Ui.dp(this, 6),
                Ui.dp(this, 20), Ui.dp(this, 10));
        search = new EditText(this);
        search.setHint("Search");
        search.setHintTextColor(0xff8a8a8a);
        search.setTextColor(0xffffffff);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        search.setSingleLine();
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setBackground(Ui.input(this, 30));
        search.setPadding(Ui.dp(this, 24), Ui.dp(this, 12),
                Ui.dp(this, 24), Ui.dp(this, 12));
        // The action key dismisses the keyboard and keeps the filtered list.
        search.setOnEditorActionListener(EditorActionHandler.getInstance(this, 0));
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(android.text.Editable text) {
                filter();
            }
        });
        searchBox.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // As the header, the box takes position 0 and shifts every chat by one, which conv()
        // undoes. Passing false makes it unselectable, so taps on it never reach the item click
        // listener.
        list.addHeaderView(searchBox, null, false);
        FrameLayout empty = new FrameLayout(this);
        noMatches = Ui.text(this, "No chats match", 22, 0xff8a8a8a);
        noMatches.setGravity(Gravity.CENTER);
        noMatches.setPadding(0, Ui.dp(this, 40), 0, Ui.dp(this, 40));
        noMatches.setVisibility(View.GONE);
        empty.addView(noMatches, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The no-match message lives in the footer so it appears just under the search box inside
        // the scrolling list; filter toggles its visibility.
        list.addFooterView(empty, null, false);
        list.setAdapter(adapter);
        list.setOnItemClickListener(ConvItemClickListener.getInstance(this, 0));
        // position includes the header; showConvMenu returns false for header or footer positions,
        // so those long presses are not consumed.
        list.setOnItemLongClickListener((parent, view, position, id) -> showConvMenu(position));
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScroll(AbsListView view, int first, int count, int total) { }
            public void onScrollStateChanged(AbsListView view, int state) {
                // User is scrolling by hand: stop parking the list below the search box.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    hideSearch = false;
                }
                // Scrolling closes the keyboard.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && search.hasFocus()) {
                    hideKeyboard();
                }
                // When scrolling stops with the search box half shown, snap it fully in or
                // out of view. Only at the top, and only when nothing is being searched.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && list.getFirstVisiblePosition() == 0
                        && search.getText().toString().trim().isEmpty()
                        && !search.hasFocus()) {
                    int top = searchBox.getTop(); // negative = partly scrolled off the top
                    int bottom = searchBox.getBottom();
                    if (top < 0 && bottom > 0) {
                        // With a 100 px box, top -30 and bottom 70 means most of it shows, so dy =
                        // -30 scrolls it fully into view. With top -70 and bottom 30, at most half
                        // shows, so dy = 30 scrolls it fully off.
                        int dy = bottom <= searchBox.getHeight() / 2 ? bottom : top;
                        list.smoothScrollBy(dy, 150);
                    }
                }
            }
        });
        // Swiping a row either archives it or toggles its read state.
        new SwipeActions(list, (position, archive) -> applyRowAction(this, position, archive));
        pull = new PullRefresh(this, list);
        // The sync blocks on the pool thread, and only the call that touches the view is posted
        // back to the UI thread.
        pull.onRefresh = () -> bg.execute(() -> {
            Sync.poll(this);
            runOnUiThread(() -> pull.setRefreshing());
        });
        page.addView(pull, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(page);
        // keep focus off the search box until tapped, so the keyboard doesn't pop at launch
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        Alarms.schedule(this);
        // This is only a prompt: the inbox stays usable, and the neutral button just opens
        // settings.
        if (!Config.get(this).configured()) {
            new AlertDialog.Builder(this)
                    .setTitle("Not set up yet")
                    .setMessage("Install from the desktop app (Settings → Rabbit → Install to Rabbit)"
                            + " to copy your accounts and history here. Or text from the Rabbit's"
                            + " own SIM card by making bubble its texting app.")
                    .setPositiveButton("OK", null)
                    .setNeutralButton("Use the SIM",
                            (d, w) -> startActivity(new Intent(this, SettingsActivity.class)))
                    .show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Pdu.invalidate();
        // Try a live sync on open.
        bg.execute(() -> {
            Sync.poll(this);
            runOnUiThread(() -> pull.setRefreshing());
        });
    }

    @Override
    public void onBackPressed() {
        // A back press with text or focus in the search box clears it instead of leaving.
        // setText("") fires afterTextChanged, so filter runs with hideSearch set and parks the
        // list below the box again.
        boolean typing = !search.getText().toString().trim().isEmpty();
        if (typing || search.hasFocus()) {
            hideSearch = true;
            search.setText("");
            hideKeyboard();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void changed() {
        // This returns early before onCreate has built the list, since the reload ends in filter,
        // which needs the views.
        if (list == null) return;
        bg.execute(() -> {
            Pdu.importPending(this);
            Sim.syncSoon(this);
            // Relay at most once a minute.
            if (System.currentTimeMillis() - lastRelay > 60_000) {
                lastRelay = System.currentTimeMillis();
                Relay.soon(this);
            }
            // This list holds both folders and goes to the UI thread whole, because loaded and
            // convs are only touched there.
            ArrayList<Store.Conv> all = Store.get(this).conversations(null);
            Pdu.all(this);
            runOnUiThread(() -> showLoaded(all));
        });
    }

    // Shows at most one error, by fixed priority: signed out first, then the voip.ms error, then
    // the other Google Voice error. With none, the status line is hidden entirely.
    private void showLoaded(List<Store.Conv> list) {
        loaded.clear();
        loaded.addAll(list);
        filter();
        title.setText(archived ? "Archived" : "Messages");
        String error = null;
        if (Sync.gvSignedOut) {
            error = "Google Voice signed out. Reconnect it on the desktop, then Sync to Rabbit.";
        } else if (Sync.voipError != null) {
            error = "voip.ms: " + Sync.voipError;
        } else if (Sync.gvError != null) {
            error = "Google Voice: " + Sync.gvError;
        }
        status.setText(error == null ? "" : "⚠ " + error);
        status.setVisibility(error == null ? View.GONE : View.VISIBLE);
    }

    /** Fills convs from loaded: the current folder when the search is empty, otherwise
     *  the chats whose title matches, followed by those where one member matches. */
    final void filter() {
        // With query "ann", a chat titled "Annie" goes straight into convs. A group whose title
        // lacks "ann" but has a member named "Ann" goes into members and so lands after all title
        // matches. A search ignores the folder, so archived chats appear too.
        String query = search.getText().toString().trim();
        convs.clear();
        if (query.isEmpty()) {
            for (Store.Conv c : loaded) if (c.archived == archived) convs.add(c);
        } else {
            ArrayList<Store.Conv> members = new ArrayList<>();
            for (Store.Conv c : loaded) {
                if (matches(query, Pdu.title(this, c.contact, c.name), c.contact)) {
                    convs.add(c); // the group/chat itself matches
                } else {
                    for (String number : Ui.members(c.contact)) {
                        if (matches(query, Pdu.name(this, number), number)) {
                            members.add(c); // one member of the group matches
                            break;
                        }
                    }
                }
            }
            convs.addAll(members);
        }
        // The message needs a non-empty query; an empty folder with no search shows no message.
        noMatches.setVisibility(!query.isEmpty() && convs.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        // Unless the user has scrolled or is searching, park the list just below the search box.
        if (hideSearch && query.isEmpty()) {
            // With one header this is setSelection(1): the first chat sits at the top and the
            // search box sits just above the visible area.
            list.setSelection(list.getHeaderViewsCount());
        }
    }

    final void hideKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(search.getWindowToken(), 0);
        // Dropping focus matters because the scroll snap and onBackPressed both test
        // search.hasFocus().
        search.clearFocus();
    }

    /** True if the query matches the number by its digits, or every query word occurs in the label. */
    static boolean matches(String query, String label, String number) {
        // A query made only of digits, spaces and ()+.- with three or more digits is compared by
        // digits against number. "(555) 123-4567" becomes 5551234567, and "1 555 123 4567" drops
        // its leading 1 because exactly ten digits follow. Any other query, or a failed digit
        // test, needs every whitespace-separated word in the lowercased label: "ann lee" matches
        // "Lee, Annie". A blank query never matches.
        String q = query.trim().toLowerCase();
        if (q.isEmpty()) return false;
        String digits = q.replaceAll("\\D", "");
        if (digits.length() >= 3 && q.matches("[\\d\\s()+.-]+")
                && number.contains(digits.replaceFirst("^1(?=\\d{10}$)", ""))) {
            return true;
        }
        String needle = label.toLowerCase();
        for (String word : q.split("\\s+")) if (!needle.contains(word)) return false;
        return true;
    }

    private Store.Conv conv(int position) {
        // With one header, position 0 is the search box and gives null, and position 1 is
        // convs[0]. The footer sits at convs.size() + 1, so i equals convs.size() and also gives
        // null.
        int i = position - list.getHeaderViewsCount();
        return i >= 0 && i < convs.size() ? convs.get(i) : null;
    }

    static void openConv(MainActivity activity, int position) {
        Store.Conv conv = activity.conv(position);
        if (conv != null) {
            activity.startActivity(ChatActivity.intent(activity, conv.did, conv.contact));
        }
    }

    // position is the list position (header included), and archive picks the action: true flips
    // the archive flag, false toggles the read state. A chat counts as unread with unread messages or a manual
    // unread mark, and marking read clears either. changed() then reloads, so an archived row
    // leaves the current folder.
    static void applyRowAction(MainActivity activity, int position, boolean archive) {
        Store.Conv conv = activity.conv(position);
        if (conv == null) return;
        if (archive) {
            Pdu.setArchived(activity, conv.did, conv.contact, !conv.archived);
        } else if (conv.unread > 0 || conv.markedUnread) {
            Pdu.markRead(activity, conv.did, conv.contact);
        } else {
            Pdu.markUnread(activity, conv.did, conv.contact);
        }
        activity.changed();
    }

    /** Long-press dialog: group info (for group chats), read state and archive. */
    private boolean showConvMenu(int position) {
        // labels and actions are parallel lists filled in the same order, so the dialog's index
        // picks the matching action. "Get info" is added only when contact holds a comma.
        // Both toggles decide from the conv captured at press time, then reload through changed().
        Store.Conv conv = conv(position);
        if (conv == null) return false;
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        Store.get(this);
        if (conv.contact.contains(",")) {
            labels.add("Get info");
            actions.add(() -> startActivity(new Intent(this, InfoActivity.class)
                            .putExtra("did", conv.did).putExtra("contact", conv.contact)));
        }
        labels.add(conv.unread > 0 || conv.markedUnread ? "Mark as read" : "Mark as unread");
        actions.add(() -> {
            if (conv.unread > 0 || conv.markedUnread) {
                Pdu.markRead(this, conv.did, conv.contact);
            } else {
                Pdu.markUnread(this, conv.did, conv.contact);
            }
            changed();
        });
        labels.add(conv.archived ? "Unarchive" : "Archive");
        actions.add(() -> {
            Pdu.setArchived(this, conv.did, conv.contact, !conv.archived);
            changed();
        });
        new AlertDialog.Builder(this)
                .setTitle(Pdu.title(this, conv.contact, conv.name))
                .setItems(labels.toArray(new String[0]),
                        (d, which) -> actions.get(which).run())
                .show();
        return true;
    }
}
