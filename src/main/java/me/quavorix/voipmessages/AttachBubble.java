/*
 * The chat's attach menu: a small borderless dialog of three buttons, Camera (0), Photos (1) and
 * Voice note (2), placed just above the composer at the attach button's left edge. A tap closes
 * it and hands the choice to the callback. Voice note is offered on every line, greyed where the
 * line can't send one, because ChatActivity.attachChosen explains that case itself.
 */
package me.quavorix.voipmessages;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import java.util.function.IntConsumer;

final class AttachBubble {
    private final Dialog dialog;
    private final View anchor, composer;

    AttachBubble(ChatActivity activity, View anchor, View composer, boolean voice, IntConsumer chosen) {
        this.anchor = anchor;
        this.composer = composer;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(activity, 8);
        menu.setPadding(pad, pad, pad, pad);
        String[] labels = {"Camera", "Photos", "Voice note"};
        for (int i = 0; i < labels.length; i++) {
            final int choice = i;
            Button b = Ui.button(activity, labels[i], false);
            if (i == 2 && !voice) b.setTextColor(0xff8a8a8a);
            b.setOnClickListener(v -> {
                dialog.dismiss();
                chosen.accept(choice);
            });
            menu.addView(b, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        dialog.setContentView(menu);
        dialog.setCanceledOnTouchOutside(true);
    }

    void show(ChatActivity activity) {
        Window w = dialog.getWindow();
        w.setBackgroundDrawable(Ui.round(0xff000000, Ui.dp(activity, 20)));
        // Bottom-anchored: y is the distance from the screen's bottom to the composer's top.
        int[] at = new int[2], box = new int[2];
        anchor.getLocationOnScreen(at);
        composer.getLocationOnScreen(box);
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.START;
        lp.x = at[0];
        lp.y = composer.getRootView().getHeight() - box[1];
        w.setAttributes(lp);
        dialog.show();
        w.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
