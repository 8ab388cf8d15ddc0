/*
 * Long-click listener for a bubble that opens the failed-message menu when the bubble's current
 * message has status "failed", and the normal message menu otherwise.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final /* synthetic */ class ChatActivity$Bubble$$ExternalSyntheticLambda1 implements View.OnLongClickListener {
    public final /* synthetic */ ChatActivity$Bubble f$0;

    public /* synthetic */ ChatActivity$Bubble$$ExternalSyntheticLambda1(ChatActivity$Bubble bubble) {
        this.f$0 = bubble;
    }

    @Override
    public final boolean onLongClick(View view) {
        ChatActivity$Bubble bubble = this.f$0;
        Store$Msg m = bubble.m;
        // With no message bound nothing opens, but true is still returned, so the long press is
        // always consumed and no click follows it.
        if (m != null) {
            boolean failed = "failed".equals(m.status);
            Store$Msg current = bubble.m;
            ChatActivity activity = bubble.chat;
            if (failed) {
                ChatActivity._$$Nest$mfailedMenu(activity, current);
            } else {
                ChatActivity._$$Nest$mmessageMenu(activity, current);
            }
        }
        return true;
    }
}
