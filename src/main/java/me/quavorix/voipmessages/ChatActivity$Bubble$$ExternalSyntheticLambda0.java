/*
 * Click listener for a message bubble that reads the bubble's current message when clicked:
 * classId 0 opens the reactions for it, and any other value chooses between the retry menu and the
 * edit history.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final /* synthetic */ class ChatActivity$Bubble$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ChatActivity$Bubble f$0;

    public /* synthetic */ ChatActivity$Bubble$$ExternalSyntheticLambda0(ChatActivity$Bubble bubble, int i) {
        this.classId = i;
        this.f$0 = bubble;
    }

    @Override
    public final void onClick(View view) {
        int i = this.classId;
        ChatActivity$Bubble bubble = this.f$0;
        switch (i) {
            case 0:
                ChatActivity._$$Nest$mshowReactions(bubble.chat, bubble.m);
                return;
            default:
                // Because bubble.m is read on every click, a reused bubble acts on whatever
                // message it now holds; if m is null, neither menu opens.
                Store$Msg m = bubble.m;
                ChatActivity activity = bubble.chat;
                // Failed messages open the retry menu; edited ones show their history
                if (m != null && "failed".equals(m.status)) {
                    ChatActivity._$$Nest$mfailedMenu(activity, bubble.m);
                } else if (bubble.m != null && activity.versions.containsKey(bubble.m.id)) {
                    ChatActivity._$$Nest$mshowEdits(activity, bubble.m);
                }
                return;
        }
    }
}
