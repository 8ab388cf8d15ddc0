/*
 * Builds the settings screen in code as one vertical list inside a scroll view, covering
 * background polling, notifications, quick reactions, the launcher icon, accounts, the SIM texting
 * role, relay status and the version. onCreate only creates the empty container, and changed()
 * clears it and appends every section again from the "settings" prefs, Config, Sync and the
 * "relay" prefs. Each dialog saves its choice and calls changed() again, so the screen always
 * shows stored values. The SMS role request comes back through onActivityResult, which rechecks
 * the SIM and rebuilds. The helpers append to box in call order, so the order of calls in
 * changed() is the order on screen.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

// Preferences: polling, notifications, quick reactions, launcher icon, accounts, SIM, relay and
// version.
public final class SettingsActivity extends BaseActivity {

    // Minutes between background checks. 0 = only when pulled to refresh.
    private static final int[] INTERVALS = {0, 5, 10, 15, 30, 60, 120};

    /**
     * The one container all rows go into; it is null until onCreate runs, and changed() empties
     * and refills it on every rebuild.
     */
    private LinearLayout box;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView scroll = new ScrollView(this);
        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 28), Ui.dp(this, 12), Ui.dp(this, 28), Ui.dp(this, 28));
        scroll.addView(box);
        setContentView(scroll);
    }

    @Override
    public void changed() {
        // Returns early if changed() runs before onCreate has created the container.
        if (box == null) return;
        // The whole list is rebuilt each time instead of updating single views, so every label
        // reflects current prefs and state.
        box.removeAllViews();
        TextView title = Ui.text(this, "Settings", 32, 0xFFFFFFFF);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);

        Context ctx = this;
        section("Checking for messages");
        SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);
        // Falls back to 15 minutes when nothing has been saved yet.
        int minutes = prefs.getInt("pollMinutes", 15);
        row("In the background", intervalLabel(minutes), new View.OnClickListener() {
            public void onClick(View v) {
                String[] items = new String[INTERVALS.length];
                // Stays 0 ("Never") if the stored minutes match none of INTERVALS, so the dialog
                // always has one item checked.
                int checked = 0;
                for (int i = 0; i < items.length; i++) {
                    items[i] = intervalLabel(INTERVALS[i]);
                    if (INTERVALS[i] == minutes) checked = i;
                }
                new AlertDialog.Builder(ctx)
                        .setTitle("Check in the background")
                        .setSingleChoiceItems(items, checked, (d, which) -> {
                            // The new interval is written before Alarms.schedule runs, and the
                            // dialog then closes and the list is rebuilt to show the new label.
                            prefs.edit().putInt("pollMinutes", INTERVALS[which]).apply();
                            Alarms.schedule(ctx);
                            d.dismiss();
                            changed();
                        })
                        .show();
            }
        });
        note(lastCheckNote());

        Switch notify = new Switch(this);
        notify.setText("Notifications for new messages");
        notify.setTextColor(0xFFFFFFFF);
        notify.setTextSize(24);
        // Notifications default to on when the key was never saved.
        notify.setChecked(prefs.getBoolean("notifications", true));
        notify.setPadding(0, Ui.dp(this, 16), 0, Ui.dp(this, 16));
        // The listener is attached after setChecked, so setting the initial state does not write
        // to prefs.
        notify.setOnCheckedChangeListener((v, checked) ->
                prefs.edit().putBoolean("notifications", checked).apply());
        box.addView(notify);

        section("Reactions");
        String[] mine = Config.quickReactions(ctx);
        row("Quick reactions", String.join("  ", mine), new View.OnClickListener() {
            public void onClick(View v) {
                new AlertDialog.Builder(ctx)
                        .setTitle("Quick reactions")
                        .setItems(mine, (dialog, i) -> {
                            // Put the picked reaction in this slot; if it already sat in
                            // another slot, the old one moves there.
                            Ui.show(ctx, "Instead of " + mine[i], picked -> {
                                // Works on a copy so the array shown by the open dialog stays
                                // unchanged. Example: mine = [A, B, C], slot i = 0, picked C: k =
                                // 2 matches, so now[2] becomes A, then now[0] becomes C, giving
                                // [C, B, A]. A reaction not already present simply replaces the
                                // slot.
                                String[] now = mine.clone();
                                for (int k = 0; k < now.length; k++)
                                    if (Reactions.same(now[k], picked)) now[k] = now[i];
                                now[i] = picked;
                                // Slots are stored as one string joined with newlines.
                                ctx.getSharedPreferences("settings", MODE_PRIVATE).edit()
                                        .putString("quickReactions", String.join("\n", now))
                                        .apply();
                                changed();
                            });
                        })
                        .setPositiveButton("Reset", (d, w) -> {
                            // Overwrites the stored slots with Reactions.DEFAULT_QUICK, joined the
                            // same newline way.
                            ctx.getSharedPreferences("settings", MODE_PRIVATE).edit()
                                    .putString("quickReactions", String.join(
                                            "\n", Reactions.DEFAULT_QUICK))
                                    .apply();
                            changed();
                        })
                        .show();
            }
        });
        note("Long-press a message to react. Tap yours again to take it back.");

        section("Icon");
        boolean inverted = Ui.isInverted(this);
        row("Launcher icon", inverted ? "Inverted (lighter)" : "Dark", v ->
                new AlertDialog.Builder(this)
                        .setTitle("Launcher icon")
                        .setSingleChoiceItems(new String[] { "Dark", "Inverted (lighter)" },
                                inverted ? 1 : 0, (dialog, which) -> {
                            // Which 1 is the second item, "Inverted (lighter)".
                            boolean now = which == 1;
                            // setInverted is called only when the choice differs from the current
                            // icon, so picking the same one does nothing but close the dialog.
                            if (now != inverted) Ui.setInverted(this, now);
                            dialog.dismiss();
                            changed();
                        })
                        .show());
        note("The home screen can take a few seconds to show the new one.");

        section("Accounts");
        Config c = Config.get(ctx);
        // Each account shows its last error, if any, instead of its number.
        kv("voip.ms", c.voipUser == null ? "Not set up"
                : Sync.voipError != null ? "⚠ " + Sync.voipError : c.voipUser);
        // Lists only the voip.ms numbers (neither gv nor sim), indented under voip.ms. An empty
        // description adds no " · " separator.
        for (Config.Did d : c.dids) if (!d.gv && !d.sim)
            kv("  Number", Ui.format(d.did) + (d.description.isEmpty() ? "" : " · " + d.description));
        // A signed-out state is shown ahead of any gvError, and the formatted number only when
        // neither is set.
        kv("Google Voice", c.gvNumber == null ? "Not set up"
                : Sync.gvSignedOut ? "⚠ Signed out"
                : Sync.gvError != null ? "⚠ " + Sync.gvError
                : Ui.format(c.gvNumber));
        note("Accounts come from the desktop app: Settings → Rabbit → Sync to Rabbit "
                + "copies them here again (e.g. after reconnecting Google Voice there).");

        // The Rabbit's own SIM. Android lets only the default texting app use it.
        section("SIM card");
        // Runs on every rebuild, ahead of the Sim.isDefault check below.
        Sim.recheck();
        String sim;
        if (Sim.isDefault(this)) {
            String op = "";
            // Any exception leaves op empty; an empty or null operator name shows as "On".
            try { op = getSystemService(TelephonyManager.class)
                    .getSimOperatorName(); } catch (Exception ignored) { }
            kv("Texting from the SIM", op == null || op.isEmpty() ? "On" : op);
            // The sandbox config gets its own note instead of the default-app explanation.
            sim = c.sandbox
                    ? "Not in the dev app's made-up data: the sandbox never texts for real."
                    : "bubble is the Rabbit's texting app: texts and MMS to the SIM "
                            + "come here, and chats can be sent \"via SIM\". To stop, "
                            + "choose another app under Android Settings → Apps → "
                            + "Default apps → SMS app.";
        } else {
            row("Text from the SIM card", "Make bubble the texting app", v -> {
                try {
                    Intent intent;
                    // From API 29 the role prompt comes from RoleManager. When the manager is null
                    // or the SMS role is unavailable, it falls back to the older change-default
                    // intent, as it does below 29.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        RoleManager rm = getSystemService(RoleManager.class);
                        intent = rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS)
                                ? rm.createRequestRoleIntent(RoleManager.ROLE_SMS)
                                : new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                                        .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                                getPackageName());
                    } else {
                        intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
                                .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                                        getPackageName());
                    }
                    // The result arrives in onActivityResult under the SMS_ROLE request code.
                    startActivityForResult(intent, SMS_ROLE);
                } catch (Exception e) {
                    // note() appends to the end of box, so this message appears below About until
                    // the next rebuild.
                    note("This Android won't let bubble become its texting app.");
                }
            });
            sim = "Sends and receives texts and MMS over the Rabbit's own SIM, as a "
                    + "third number next to voip.ms and Google Voice. Android lets only "
                    + "its default texting app do that, so it takes over from the one "
                    + "you use now; the texts already on the phone come over too.";
        }
        note(sim);

        // Status of the phone↔desktop relay.
        if (Relay.configured(c)) {
            section("Relay server");
            // Relay status comes from its own "relay" prefs, separate from "settings".
            SharedPreferences relay = getSharedPreferences("relay", MODE_PRIVATE);
            String rerr = relay.getString("error", null);
            long rsync = relay.getLong("lastSync", 0);
            // A stored error takes priority. A lastSync of 0 means no sync has been recorded yet.
            kv("Desktop link", rerr != null ? "⚠ " + rerr
                    : rsync == 0 ? "Not yet"
                    : "Last check " + Ui.shortTime(this, rsync).toLowerCase());
            note("Texts typed on the desktop for \"via SIM\" go out at this Rabbit's "
                    + "background check, and chat names and read status go both ways. "
                    + "Sealed with a key only the desktop and this Rabbit have.");
        }

        section("About");
        // Shows "?" when the package lookup fails.
        String version = "?";
        try { version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        kv("Version", version);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Other request codes are ignored.
        if (request != SMS_ROLE) return;
        // Runs whatever the result was, since the user may have accepted or declined. The SIM
        // state is refreshed, a sync is requested, and the list is rebuilt so the SIM section
        // matches.
        Sim.recheck();
        Sim.syncSoon(this);
        changed();
    }

    /**
     * Examples: 0 gives "Never (pull to refresh)", 30 gives "Every 30 minutes", 60 gives "Every
     * hour", and 120 gives "Every 2 hours" through 120 / 60.
     */
    private static String intervalLabel(int m) {
        if (m == 0) return "Never (pull to refresh)";
        if (m < 60) return "Every " + m + " minutes";
        if (m == 60) return "Every hour";
        return "Every " + (m / 60) + " hours";
    }

    private String lastCheckNote() {
        // last_poll is stored as a string of epoch milliseconds and parsed back with
        // Long.parseLong. A missing value gets its own message.
        String at = Store.get(this).get("last_poll");
        if (at == null) return "Not checked yet. Pull down on the chat list to check now.";
        return "Last checked " + Ui.shortTime(this, Long.parseLong(at)).toLowerCase()
                + ". Pull down on the chat list to check now.";
    }

    private void section(String s) {
        // Section headers are uppercase gray bold text with extra top padding to separate groups.
        TextView t = Ui.text(this, s.toUpperCase(), 22, 0xFF8A8A8A);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, Ui.dp(this, 28), 0, Ui.dp(this, 6));
        box.addView(t);
    }

    /**
     * A two-column line: the key takes weight 1 and the right-aligned value 1.4, so the value gets
     * about 58% of the width.
     */
    private void kv(String k, String v) {
        LinearLayout row = new LinearLayout(this);
        row.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8));
        row.addView(Ui.text(this, k, 22, 0xFFFFFFFF), new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView tv = Ui.text(this, v, 22, 0xFF8A8A8A);
        tv.setGravity(Gravity.END);
        row.addView(tv, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
        box.addView(row);
    }

    /**
     * A tappable outlined block with a white title and a blue subtitle that usually shows the
     * current value.
     */
    private void row(String title, String sub, View.OnClickListener tap) {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(Ui.dp(this, 20), Ui.dp(this, 14), Ui.dp(this, 20), Ui.dp(this, 14));
        r.setBackground(Ui.outline(this));
        r.addView(Ui.text(this, title, 22, 0xFFFFFFFF));
        r.addView(Ui.text(this, sub, 22, 0xFF2C6BED));
        r.setOnClickListener(tap);
        box.addView(r);
    }

    /**
     * Gray explanatory text with small padding, appended under whatever was added before it.
     */
    private void note(String s) {
        TextView t = Ui.text(this, s, 22, 0xFF8A8A8A);
        t.setPadding(0, Ui.dp(this, 4), 0, Ui.dp(this, 8));
        box.addView(t);
    }

    /**
     * Request code shared by startActivityForResult and the check in onActivityResult.
     */
    private static final int SMS_ROLE = 1;
}
