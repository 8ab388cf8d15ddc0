/*
 * Builds one chat row as a vertical LinearLayout: a sender label, then an inner bubble that stacks
 * media, body text and meta, then a reactions pill pulled up over the bubble, then a failure line.
 * The constructor only creates and wires the views, leaving the texts, media and m empty for
 * ChatActivity to fill for each message. The listeners read m only when they fire, so rebinding m
 * is what retargets them.
 */
package me.quavorix.voipmessages;

import android.widget.LinearLayout;
import android.widget.TextView;

final class ChatActivity$Bubble extends LinearLayout {
    final LinearLayout bubble;
    final ChatActivity chat;
    final TextView failed;
    final TextView meta;
    /**
     * m is the only non-final field and may be null; every listener checks for that before acting.
     */
    Store$Msg m;
    final TextView reacts;
    final LinearLayout media;
    final TextView body;
    final TextView sender;

    /**
     * chat takes the first argument and is what the listeners call back into; the second argument
     * is used only as the Context for views and dp sizes.
     */
    ChatActivity$Bubble(ChatActivity chatActivity, ChatActivity context) {
        super(context);
        this.chat = chatActivity;
        setOrientation(1);
        setPadding(Ui.dp(context, 16.0f), Ui.dp(context, 3.0f), Ui.dp(context, 16.0f), Ui.dp(context, 3.0f));
        TextView senderView = Ui.text(context, "", 22.0f, -7697782);
        this.sender = senderView;
        senderView.setPadding(Ui.dp(context, 14.0f), Ui.dp(context, 10.0f), 0, Ui.dp(context, 4.0f));
        LinearLayout bubbleLayout = new LinearLayout(context);
        this.bubble = bubbleLayout;
        bubbleLayout.setOrientation(1);
        bubbleLayout.setPadding(Ui.dp(context, 20.0f), Ui.dp(context, 12.0f), Ui.dp(context, 20.0f), Ui.dp(context, 12.0f));
        LinearLayout mediaLayout = new LinearLayout(context);
        this.media = mediaLayout;
        mediaLayout.setOrientation(1);
        TextView bodyView = Ui.text(context, "", 28.0f, -1);
        this.body = bodyView;
        // Mask 1 turns web URLs in the body into links, and the link colour matches the body text.
        bodyView.setAutoLinkMask(1);
        bodyView.setLinkTextColor(-1);
        TextView metaView = Ui.text(context, "", 22.0f, -1275068417);
        this.meta = metaView;
        metaView.setGravity(8388613);
        bubbleLayout.addView(mediaLayout);
        bubbleLayout.addView(bodyView);
        bubbleLayout.addView(metaView);
        this.failed = Ui.text(context, "", 22.0f, -2076078);
        TextView reactsView = Ui.text(context, "", 22.0f, -1);
        this.reacts = reactsView;
        // The reactions pill gets its own rounded background and padding; tapping it shows the
        // reactions for m.
        reactsView.setBackground(Ui.round(-13750738, Ui.dp(context, 30.0f)));
        reactsView.setPadding(Ui.dp(context, 14.0f), Ui.dp(context, 4.0f), Ui.dp(context, 14.0f), Ui.dp(context, 4.0f));
        reactsView.setOnClickListener(new ChatActivity$Bubble$$ExternalSyntheticLambda0(this, 0));
        addView(this.sender);
        addView(bubbleLayout, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        // A negative top margin makes the reactions pill overlap the bottom of the bubble by 10dp.
        layoutParams.topMargin = -Ui.dp(context, 10.0f);
        layoutParams.leftMargin = Ui.dp(context, 16.0f);
        layoutParams.rightMargin = Ui.dp(context, 16.0f);
        addView(reactsView, layoutParams);
        addView(this.failed);
        // One shared long-click instance goes on both the bubble and the body, so pressing either
        // one opens the same menu.
        ChatActivity$Bubble$$ExternalSyntheticLambda1 longClick = new ChatActivity$Bubble$$ExternalSyntheticLambda1(this);
        bubbleLayout.setOnLongClickListener(longClick);
        bodyView.setOnLongClickListener(longClick);
        // A plain tap listener is set only on the inner bubble, not on the body or the outer row.
        bubbleLayout.setOnClickListener(new ChatActivity$Bubble$$ExternalSyntheticLambda0(this, 1));
    }
}
