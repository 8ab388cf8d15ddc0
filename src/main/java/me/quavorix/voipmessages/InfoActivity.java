/*
 * Edits the private name stored for one conversation, keyed by the "did" and "contact" extras, and
 * lists the conversation's members. onCreate builds a scrolling column: a name field prefilled
 * from Store and hinted with Pdu's default title, a save button, and an empty members container.
 * changed() rebuilds that container. Saving writes the name first, then runs export, Relay and
 * Sync so they see it, then closes.
 */
package me.quavorix.voipmessages;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

/**
 * Chat info: your private name for the conversation and the list of its
 * members. The name syncs with the desktop app.
 */
public final class InfoActivity extends BaseActivity {
    /**
     * did and contact together key the stored name; contact alone yields the member list through
     * Ui.members.
     */
    private String did;
    private String contact;
    private EditText name;
    private LinearLayout members;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.did = this.getIntent().getStringExtra("did");
        this.contact = this.getIntent().getStringExtra("contact");
        ScrollView scroll = new ScrollView(this);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(Ui.dp(this, 28.0F), Ui.dp(this, 12.0F), Ui.dp(this, 28.0F), Ui.dp(this, 28.0F));
        scroll.addView(col);
        TextView title = Ui.text(this, "Chat info", 32.0F, 0xffffffff);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        col.addView(title);
        TextView label = Ui.text(this, "NAME", 22.0F, 0xff8a8a8a);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setPadding(0, Ui.dp(this, 24.0F), 0, Ui.dp(this, 6.0F));
        col.addView(label);
        this.name = new EditText(this);
        this.name.setText(Store.get(this).getName(this.did, this.contact));
        // The hint is Pdu.title with a null last argument, shown whenever the field is left empty.
        this.name.setHint(Pdu.title(this, this.contact, null));
        this.name.setHintTextColor(0xff8a8a8a);
        this.name.setTextColor(0xffffffff);
        // The size follows the user's font scale.
        this.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0F);
        this.name.setSingleLine(true);
        this.name.setBackground(Ui.input(this, 16.0F));
        this.name.setPadding(Ui.dp(this, 20.0F), Ui.dp(this, 14.0F), Ui.dp(this, 20.0F), Ui.dp(this, 14.0F));
        col.addView(this.name);
        TextView hint = Ui.text(this, "Only you see this name. It syncs with the desktop app.", 22.0F, 0xff8a8a8a);
        hint.setPadding(0, Ui.dp(this, 6.0F), 0, Ui.dp(this, 10.0F));
        col.addView(hint);
        View save = Ui.button(this, "Save name", true);
        // Kind 0 makes InfoClickListener call saveName on this activity.
        save.setOnClickListener(new InfoClickListener(this, 0));
        col.addView(save);
        TextView memL = Ui.text(this, "MEMBERS", 22.0F, 0xff8a8a8a);
        memL.setTypeface(Typeface.DEFAULT_BOLD);
        memL.setPadding(0, Ui.dp(this, 28.0F), 0, Ui.dp(this, 6.0F));
        col.addView(memL);
        this.members = new LinearLayout(this);
        this.members.setOrientation(LinearLayout.VERTICAL);
        // Left empty here and filled by changed().
        col.addView(this.members);
        this.setContentView(scroll);
    }

    @Override
    public final void changed() {
        // Skips the rebuild when onCreate has not yet created the container.
        if (this.members != null) {
            // The list is cleared and rebuilt on each call, so repeated notifications never
            // duplicate rows.
            this.members.removeAllViews();
            Iterator it = Ui.members(this.contact).iterator();

            while (it.hasNext()) {
                String number = (String) it.next();
                // A null entry means no contact was found for the number. The row then shows only
                // the formatted number; otherwise it shows the name with the number beneath it in
                // a smaller size.
                Contacts.Entry entry = Pdu.lookup(this, number);
                LinearLayout row = new LinearLayout(this);
                // Aligns the avatar with the text column.
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(0, Ui.dp(this, 10.0F), 0, Ui.dp(this, 10.0F));
                View ava = new View(this);
                ava.setBackground(Ui.avatar(number, entry == null ? null : entry.name, false));
                LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(Ui.dp(this, 64.0F), Ui.dp(this, 64.0F));
                ap.rightMargin = Ui.dp(this, 16.0F);
                row.addView(ava, ap);
                LinearLayout nums = new LinearLayout(this);
                nums.setOrientation(LinearLayout.VERTICAL);
                nums.addView(Ui.text(this, entry == null ? Ui.format(number) : entry.name, 24.0F, 0xffffffff));
                if (entry != null) {
                    nums.addView(Ui.text(this, Ui.format(number), 22.0F, 0xff8a8a8a));
                }

                // Zero width with weight 1 gives the text column all the width left after the avatar.
                row.addView(nums, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0F));
                this.members.addView(row);
            }
        }
    }

    public static void saveName(InfoActivity activity) {
        // The text is stored exactly as typed, together with the current time in milliseconds. The
        // store write comes before the export and notifications so that they pick up the new
        // value.
        Store.get(activity).setName(activity.did, activity.contact, activity.name.getText().toString(), System.currentTimeMillis());
        Pdu.export(activity);
        Relay.stateChanged(activity);
        Sync.changed();
        activity.finish();
    }
}
