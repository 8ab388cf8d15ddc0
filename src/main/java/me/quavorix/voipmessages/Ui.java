/*
 * Shared UI helpers that build the app's views, drawables and display strings. Phone numbers pass
 * through normalize, which format, groupKey, didLabel and via build on. Day and time labels
 * compare timestamps by their startOfDay value. avatar picks a colour pair and initials for the
 * nested Avatar drawable. show loads an emoji list into a static cache on first use and opens it
 * as a picker dialog. setInverted and isInverted use the package manager's component setting as
 * stored state.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TreeSet;
import java.util.function.Consumer;

abstract class Ui {

    /**
     * Cached emoji list shared by every show call; filled once under the class lock.
     */
    private static ArrayList all;
    private static final int[] AV_BG = {0xffe3b5a4, 0xffa4c9e3, 0xffb5e3a4, 0xffe3a4d6,
            0xffe3d6a4, 0xffa4e3d4, 0xffc2a4e3, 0xffe3a4a4, 0xffa4b0e3, 0xffd4e3a4};
    private static final int[] AV_FG = {0xff5c2a17, 0xff16405c, 0xff2a5c17, 0xff5c1750,
            0xff5c4a17, 0xff175c4c, 0xff3c175c, 0xff5c1717, 0xff17245c, 0xff4a5c17};

    /**
     * The key is hashed the way String.hashCode does and reduced modulo the palette size, so a key
     * always gets the same colour pair; for example, "ab" gives 97*31+98 = 3105, which is index 5.
     */
    static Drawable avatar(String key, String name, boolean isGroup) {
        int h = 0;
        for (int i = 0; i < key.length(); i++) {
            h = h * 31 + key.charAt(i);
        }
        h = Math.abs(h) % AV_BG.length;
        String initials = "";
        if (!isGroup && name != null) {
            // Punctuation is stripped before splitting, so "Mary-Jane O'Neil" becomes "MaryJane
            // ONeil" and yields "MO"; a single word such as "Bob" yields "B". A name that cleans
            // to nothing leaves initials empty, and the drawable then shows a glyph instead.
            String cleaned = name.replaceAll("[^\\p{L}\\p{N}\\s]", "").trim();
            String[] w = cleaned.split("\\s+");
            if (w.length != 0 && !w[0].isEmpty()) {
                StringBuilder sb = new StringBuilder();
                if (w.length == 1) {
                    String word = w[0];
                    // offsetByCodePoints keeps a surrogate pair whole, so an initial outside the
                    // BMP is never split.
                    sb.append(word.substring(0, word.offsetByCodePoints(0, 1)));
                } else {
                    String first = w[0];
                    sb.append(first.substring(0, first.offsetByCodePoints(0, 1)));
                    String last = w[w.length - 1];
                    sb.append(last.substring(0, last.offsetByCodePoints(0, 1)));
                }
                initials = sb.toString().toUpperCase();
            }
        }
        return new Avatar(AV_BG[h], AV_FG[h], initials, isGroup ? 9 : 8);
    }

    static Button button(Context c, String label, boolean filled) {
        Button b = new Button(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        b.setTextColor(0xFFFFFFFF);
        if (filled) b.setTypeface(Typeface.DEFAULT_BOLD);
        // With the state animator removed, only the outline drawable reacts to presses.
        b.setStateListAnimator(null);
        b.setBackground(outline(c));
        int ph = dp(c, 24);
        b.setPadding(ph, 0, ph, 0);
        b.setMinHeight(dp(c, 72));
        b.setGravity(Gravity.CENTER);
        return b;
    }

    static String dayLabel(long ms) {
        long now = System.currentTimeMillis();
        long start = startOfDay(ms);
        if (start == startOfDay(now)) {
            return "Today";
        }
        // A start exactly one day (86400000 ms) before today's start means yesterday; anything
        // newer than seven days back shows the full weekday name.
        if (start == startOfDay(now) - 86400000L) {
            return "Yesterday";
        }
        if (start > startOfDay(now) - 604800000L) {
            return DateFormat.format("EEEE", ms).toString();
        }
        Calendar then = Calendar.getInstance();
        Calendar cNow = Calendar.getInstance();
        then.setTimeInMillis(ms);
        cNow.setTimeInMillis(now);
        // Only timestamps from an earlier calendar year get the year appended.
        return DateFormat.format((then.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)) ? "EEE, MMM d" : "EEE, MMM d, yyyy",
                ms).toString();
    }

    static String didLabel(Context c, Config.Did d) {
        if (d.sim) {
            String operator;
            try {
                // If the operator lookup fails or returns null, the label falls back to plain "SIM
                // card".
                operator = c.getSystemService(TelephonyManager.class).getSimOperatorName();
                if (operator == null) {
                    operator = "";
                }
            } catch (Exception e) {
                operator = "";
            }
            return "SIM card" + (operator.isEmpty() ? "" : " — " + operator);
        }
        return format(d.did) + (d.gv ? " — Google Voice" : "");
    }

    static int dp(Context c, float v) {
        // Converts density-independent units to whole pixels; at density 2.0, 24 becomes 48.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, c.getResources().getDisplayMetrics()));
    }

    static String format(String raw) {
        String d = normalize(raw);
        // Only a 10-digit normalized number is reformatted, e.g. "+1 555 123 4567" gives "(555)
        // 123-4567"; any other input is returned unchanged.
        return d.length() == 10 ? "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6) : raw;
    }

    static void glyph(TextView tv, int kind, boolean trailing) {
        // A kind of 0 clears all compound drawables instead of drawing a glyph.
        if (kind == 0) {
            tv.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }
        // The glyph is sized from the text, so 40px text gives a 42px glyph with 16px padding. The
        // relative setters put a trailing glyph on the end side, which respects right-to-left
        // layouts.
        Glyph g = new Glyph(kind, tv.getCurrentTextColor(), Math.round(tv.getTextSize() * 1.05f));
        tv.setCompoundDrawablePadding(Math.round(tv.getTextSize() * 0.4f));
        if (trailing) tv.setCompoundDrawablesRelative(null, null, g, null);
        else tv.setCompoundDrawablesRelative(g, null, null, null);
    }

    /**
     * Builds an order-independent key: numbers are normalized, empties dropped and duplicates
     * merged by the TreeSet, then joined by commas. members splits the key back apart.
     */
    static String groupKey(ArrayList<String> members) {
        TreeSet<String> t = new TreeSet<>();
        for (String m : members) {
            String d = normalize(m);
            if (!d.isEmpty()) {
                t.add(d);
            }
        }
        return String.join(",", t);
    }

    static TextView headerButton(Context c, int kind, int color) {
        TextView b = new TextView(c);
        b.setMinWidth(dp(c, 80));
        b.setMinHeight(dp(c, 80));
        b.setForegroundGravity(Gravity.CENTER);
        // The glyph is set as the foreground, so it draws on top of the press-highlight
        // background.
        b.setForeground(new Glyph(kind, color, dp(c, 44)));
        GradientDrawable down = round(0x33FFFFFF, dp(c, 40));
        StateListDrawable seg = new StateListDrawable();
        seg.addState(new int[]{android.R.attr.state_pressed}, down);
        // StateListDrawable uses the first matching entry, so the empty catch-all state must be
        // added last.
        seg.addState(new int[0], round(0, dp(c, 40)));
        b.setBackground(seg);
        return b;
    }

    static GradientDrawable input(Context c, float radiusDp) {
        GradientDrawable gd = round(0xFF161616, dp(c, radiusDp));
        gd.setStroke(dp(c, 2), 0xFF3A3A3A);
        return gd;
    }

    static boolean isInverted(Context c) {
        // Reads the state that setInverted writes; true only when that component is enabled.
        return c.getPackageManager().getComponentEnabledSetting(new ComponentName(c, "me.quavorix.voipmessages.LauncherInverted"))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    static ArrayList<String> members(String key) {
        // An empty key gives a one-element list holding an empty string.
        return new ArrayList<>(Arrays.asList(key.split(",")));
    }

    static String normalize(String s) {
        if (s == null) {
            return "";
        }
        String d = s.replaceAll("\\D", "");
        // Strips every non-digit and drops a leading 1 from 11-digit results, so "1 (555)
        // 123-4567" and "555.123.4567" both give "5551234567"; null gives "".
        return (d.length() == 11 && d.startsWith("1")) ? d.substring(1) : d;
    }

    /**
     * Both states share the white 3dp stroke; the pressed state only adds a translucent fill.
     */
    static StateListDrawable outline(Context c) {
        GradientDrawable off = round(0, dp(c, 12));
        off.setStroke(dp(c, 3), 0xFFFFFFFF);
        GradientDrawable on = round(0x40FFFFFF, dp(c, 12));
        on.setStroke(dp(c, 3), 0xFFFFFFFF);
        StateListDrawable seg = new StateListDrawable();
        seg.addState(new int[]{android.R.attr.state_pressed}, on);
        seg.addState(new int[0], off);
        return seg;
    }

    static GradientDrawable round(int fill, float radiusPx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(radiusPx);
        return g;
    }

    static boolean sameDay(long a, long b) {
        return startOfDay(a) == startOfDay(b);
    }

    static void setInverted(Context c, boolean on) {
        PackageManager pm = c.getPackageManager();
        // The wanted launcher component is switched first and the other second, so between the
        // calls both are on and never neither.
        pm.setComponentEnabledSetting(on ? new ComponentName(c, "me.quavorix.voipmessages.LauncherInverted") : new ComponentName(c, "me.quavorix.voipmessages.LauncherDark"),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        pm.setComponentEnabledSetting(on ? new ComponentName(c, "me.quavorix.voipmessages.LauncherDark") : new ComponentName(c, "me.quavorix.voipmessages.LauncherInverted"),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }

    static String shortTime(Context c, long ms) {
        long now = System.currentTimeMillis();
        long age = now - ms;
        // A future timestamp has negative age and also reads "Now". Between one minute and one
        // hour the age is floored to minutes, so 150000 ms gives "2m".
        if (age < 60000) {
            return "Now";
        }
        if (age < 3600000) {
            return (age / 60000) + "m";
        }
        if (ms >= startOfDay(now)) {
            return DateFormat.getTimeFormat(c).format(new Date(ms));
        }
        // A cutoff of six days (518400000 ms) before today's start shows weekday abbreviations for
        // the previous six days.
        if (ms >= startOfDay(now) - 518400000L) {
            return DateFormat.format("EEE", ms).toString();
        }
        Calendar then = Calendar.getInstance();
        Calendar cNow = Calendar.getInstance();
        then.setTimeInMillis(ms);
        cNow.setTimeInMillis(now);
        return DateFormat.format((then.get(Calendar.YEAR) == cNow.get(Calendar.YEAR)) ? "MMM d" : "M/d/yy", ms).toString();
    }

    private static long startOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static void show(Context c, String title, Consumer<String> pick) {
        ArrayList emojis;
        // The emoji list is read once and kept; only emojis the font can render are listed.
        synchronized (Ui.class) {
            emojis = all;
            if (emojis == null) {
                emojis = new ArrayList();
                Paint paint = new Paint();
                try {
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(c.getResources().openRawResource(R.raw.emoji_list), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (!line.isEmpty() && paint.hasGlyph(line)) {
                                emojis.add(line);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                all = emojis;
            }
        }
        GridView grid = new GridView(c);
        int cell = dp(c, 64);
        grid.setColumnWidth(cell);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 8));
        grid.setSelector(android.R.color.transparent);
        // The one-element array lets the click listener, which is built before the dialog exists,
        // reach the dialog once it is assigned below.
        AlertDialog[] dialog = new AlertDialog[1];
        grid.setAdapter(new EmojiAdapter(emojis, c, cell));
        grid.setOnItemClickListener(new EmojiItemClickListener(dialog, pick, emojis));
        dialog[0] = new AlertDialog.Builder(c).setTitle(title).setView(grid).setNegativeButton("Cancel", null).show();
    }

    static TextView text(Context c, String s, float sp, int color) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        return t;
    }

    static String via(Context c, String e164) {
        // SIM numbers are checked first, so they never get the GV tag or formatting.
        if (Sim.isSim(e164)) {
            return "via SIM";
        }
        return "via " + (Config.get(c).isGv(e164) ? "GV " : "") + format(e164);
    }

    static final class Avatar extends Drawable {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;
        private final int kind;

        Avatar(int backgroundColor, int foregroundColor, String label, int kind) {
            this.label = label;
            this.kind = kind;
            this.bg.setColor(backgroundColor);
            this.fg.setColor(foregroundColor);
            this.fg.setTypeface(Typeface.DEFAULT_BOLD);
            this.fg.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public final void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // The circle is inscribed in the shorter side of the bounds, and all sizes below scale
            // from its radius.
            float radius = Math.min(bounds.width(), bounds.height()) / 2.0f;
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, this.bg);
            if (this.label.isEmpty()) {
                Glyph.draw(canvas, this.kind, bounds.exactCenterX(), bounds.exactCenterY(), radius * 1.15f, this.fg);
                return;
            }
            // Labels longer than two chars, which can come from surrogate pairs or upper-casing
            // that grows the text, get slightly smaller type.
            this.fg.setTextSize((this.label.length() > 2 ? 0.8f : 0.85f) * radius);
            Paint.FontMetrics fm = this.fg.getFontMetrics();
            // Shifting the baseline by half of ascent plus descent centres the glyph box
            // vertically; ascent -30 and descent 8 move it 11px below centre.
            canvas.drawText(this.label, bounds.exactCenterX(), bounds.exactCenterY() - ((fm.ascent + fm.descent) / 2.0f), this.fg);
        }
    }
}
