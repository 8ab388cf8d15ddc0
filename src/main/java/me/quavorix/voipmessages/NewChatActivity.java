/*
 * Builds the recipient picker. A To field filters contacts on every edit into options, which the
 * list adapter shows. While no chip is chosen, tapping a row or pressing the editor action opens a
 * 1:1 chat at once. After the first chip, rows are added as further members, and Start opens
 * either the single member or a group key built from all of them. from starts as the configured
 * default DID; open may swap it for the DID of an existing conversation unless the user picked
 * one.
 */
package me.quavorix.voipmessages;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The new chat screen: pick one or more recipients by name or number. A From picker is shown only
 * when more than one DID is configured.
 */
public final class NewChatActivity extends BaseActivity {

    private LinearLayout chips;
    private EditText to;
    private ListView list;
    ChatActivity.Adapter adapter;
    private TextView toLabel;
    private Button start;
    /**
     * The DID the chat will be sent from. While it is null, open does nothing.
     */
    String from;

    /** The chips collected so far. One member opens a 1:1; more become a group. */
    final ArrayList<String> members = new ArrayList<>();
    /** The displayed rows {number, name, label}: matching contacts, or the typed number. */
    final ArrayList<String[]> options = new ArrayList<>();

    /**
     * Set only by the spinner listener. While it is false, open reuses an existing conversation's
     * DID instead of from.
     */
    private boolean fromChosen;

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        Config config = Config.get(this);
        from = config.defaultDid;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), 0);

        // Header: title, then the Start button once a recipient is chosen.
        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = Ui.text(this, "New chat", 32, Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        start = Ui.button(this, "Start", true);
        start.setVisibility(View.GONE);
        // Start stays hidden until renderChips finds at least one member, so openMembers never
        // runs with an empty list.
        start.setOnClickListener(v -> NewChatActivity.openMembers(NewChatActivity.this));
        head.addView(start);
        root.addView(head);

        // From — only when there is an actual choice.
        final CopyOnWriteArrayList<Config.Did> dids = config.dids;
        // With one DID or none, no picker is built and from keeps the default.
        if (dids.size() > 1) {
            LinearLayout fromRow = new LinearLayout(this);
            fromRow.setGravity(Gravity.CENTER_VERTICAL);
            fromRow.addView(Ui.text(this, "From ", 22, 0xFF8A8A8A));
            Spinner spinner = new Spinner(this);
            ArrayList<String> labels = new ArrayList<>();
            int selected = 0;
            for (int i = 0; i < dids.size(); i++) {
                Config.Did d = dids.get(i);
                labels.add(Ui.didLabel(this, d));
                // Preselects the row matching the current from. If no DID matches, index 0 is
                // preselected.
                if (d.did.equals(from)) selected = i;
            }
            spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
            spinner.setSelection(selected, false);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Marks the DID as chosen, so open stops substituting an existing
                    // conversation's DID. A line that can't group drops the members, and the rows
                    // are redrawn for the line either way.
                    from = dids.get(position).did;
                    fromChosen = true;
                    if (!Config.get(NewChatActivity.this).canGroup(from)) {
                        members.clear();
                        renderChips();
                    }
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            fromRow.addView(spinner);
            root.addView(fromRow);
        }

        // Chosen recipients, stacked above the To field.
        chips = new LinearLayout(this);
        chips.setOrientation(LinearLayout.VERTICAL);
        root.addView(chips);

        LinearLayout toRow = new LinearLayout(this);
        toRow.setGravity(Gravity.CENTER_VERTICAL);
        toRow.setBackground(Ui.input(this, 20));
        toRow.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 12), 0);
        toLabel = Ui.text(this, "To:", 22, 0xFF8A8A8A);
        to = new EditText(this);
        to.setHint("Name or number");
        to.setHintTextColor(0xFF8A8A8A);
        to.setTextColor(0xFFFFFFFF);
        to.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        to.setBackground(null);
        to.setSingleLine();
        toRow.addView(toLabel);
        toRow.addView(to, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams toParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        toParams.topMargin = Ui.dp(this, 8);
        toParams.bottomMargin = Ui.dp(this, 8);
        root.addView(toRow, toParams);

        list = new ListView(this);
        list.setDivider(null);
        adapter = new ChatActivity.Adapter(this);
        list.setAdapter(adapter);
        // The click position indexes options directly, so the adapter's rows must mirror that list
        // in order.
        list.setOnItemClickListener((p, v, i, id) -> chooseOption(NewChatActivity.this, i));
        root.addView(list, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        to.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int at, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int at, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Every edit rebuilds the rows, including the setText("") in addMember.
                filter();
            }
        });
        // Any editor action, such as Enter or Done, picks the top row. Returning true consumes the
        // action.
        to.setOnEditorActionListener((v, actionId, event) -> {
            chooseFirstOption(NewChatActivity.this);
            return true;
        });
        // The query starts empty, so the first pass lists every non-member contact, up to the
        // 100-row cap.
        filter();
    }

    /** Add a chosen number as a chip; Start creates one member (1:1) or several (a group). */
    void addMember(String number) {
        // Duplicate numbers are ignored. Clearing the field fires the watcher, which re-filters so
        // the new member drops out of the rows.
        if (!members.contains(number)) members.add(number);
        to.setText("");
        renderChips();
    }

    /** Rebuild the result rows from contacts and the manual typed number. */
    final void filter() {
        // Locale.ROOT keeps case folding independent of the device language.
        String query = to.getText().toString().trim().toLowerCase(Locale.ROOT);
        options.clear();
        String digits = Ui.normalize(query);
        // A typed entry counts as a number only if it uses digits, spaces, parentheses, plus, dot
        // or hyphen, and its normalized length is 10 or 3 to 6. A normalized length of 7 fails
        // both tests, so no typed-number row is offered.
        boolean looksLikeNumber = query.matches("[\\d\\s()+.-]+")
                && (digits.length() == 10 || (digits.length() >= 3 && digits.length() <= 6));
        boolean exact = false;
        for (Contacts.Entry entry : Pdu.all(this)) {
            // Numbers already chosen as chips are never offered again.
            if (members.contains(entry.number)) continue;
            // An empty query matches everyone. Otherwise a row matches on a case-insensitive name
            // substring, or on a number substring once digits has at least 3 characters.
            boolean hit = query.isEmpty() || entry.name.toLowerCase(Locale.ROOT).contains(query)
                    || (digits.length() >= 3 && entry.number.contains(digits));
            if (hit) {
                options.add(new String[]{entry.number, entry.name, entry.label});
                if (entry.number.equals(digits)) exact = true;
            }
            // The cap is checked after each hit, so at most 100 contact rows are kept. The
            // typed-number row can make it 101.
            if (options.size() >= 100) break;
        }
        if (looksLikeNumber && !exact && !members.contains(digits)) {
            // The typed row goes first, so the editor action picks it. It is skipped when a listed
            // contact has exactly that number or it is already a member.
            options.add(0, new String[]{digits, null, null});
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the chat. Unless a From was picked, the DID of an existing conversation with this contact
     * is reused.
     */
    private void open(String conversationKey) {
        // With no DID, the tap is ignored and the screen stays open.
        if (from == null) return;
        String openFrom = from;
        // The first conversation whose contact equals the key supplies the DID.
        if (!fromChosen) {
            for (Store.Conv conv : Store.get(this).conversations(false)) {
                if (conv.contact.equals(conversationKey)) {
                    openFrom = conv.did;
                    break;
                }
            }
        }
        startActivity(ChatActivity.intent(this, openFrom, conversationKey));
        // The picker closes, so Back from the chat does not return to it.
        finish();
    }

    /** Render the chips, and swap the header/button/rows for the selection state. */
    final void renderChips() {
        chips.removeAllViews();
        for (final String member : members) {
            TextView chip = Ui.text(this, Pdu.name(this, member), 22, Color.WHITE);
            Ui.glyph(chip, 16, true);
            chip.setBackground(Ui.input(this, 24));
            chip.setPadding(Ui.dp(this, 18), Ui.dp(this, 8), Ui.dp(this, 18), Ui.dp(this, 8));
            // A chip tap removes that member via NewChatClickListener kind 0.
            chip.setOnClickListener(new NewChatClickListener(this, member, 0));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = Ui.dp(this, 6);
            chips.addView(chip, params);
        }
        boolean hasAny = !members.isEmpty();
        // Start appears only with something selected.
        start.setVisibility(hasAny ? View.VISIBLE : View.GONE);
        toLabel.setText(hasAny ? "Add:" : "To:");
        adapter.notifyDataSetChanged();
    }

    /**
     * With no chips, a row opens a 1:1 chat directly. Once any chip exists, rows only add members.
     */
    static void chooseOption(NewChatActivity sheet, int position) {
        String number = sheet.options.get(position)[0];
        if (sheet.members.isEmpty()) sheet.open(number);
        else sheet.addMember(number);
    }

    static void chooseFirstOption(NewChatActivity sheet) {
        // With no rows, the editor action does nothing.
        if (sheet.options.isEmpty()) return;
        String number = sheet.options.get(0)[0];
        if (sheet.members.isEmpty()) sheet.open(number);
        else sheet.addMember(number);
    }

    /**
     * renderChips runs before filter, because filter skips member numbers. Re-filtering makes the
     * removed number reappear in the rows.
     */
    static void removeMember(NewChatActivity sheet, String number) {
        sheet.members.remove(number);
        sheet.renderChips();
        sheet.filter();
    }

    static void openMembers(NewChatActivity sheet) {
        // One member opens a 1:1 keyed by its number. Two or more open the key Ui.groupKey builds
        // from the whole list.
        sheet.open(sheet.members.size() > 1
                ? Ui.groupKey(sheet.members) : sheet.members.get(0));
    }

    /**
     * Left empty, so this screen does nothing when changed is called.
     */
    @Override
    public void changed() {
    }
}
