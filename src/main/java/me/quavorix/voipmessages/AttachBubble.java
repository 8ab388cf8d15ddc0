/* SKELETON: replaced by the attach menu (issue 5). */
package me.quavorix.voipmessages;

import android.view.View;
import java.util.function.IntConsumer;

final class AttachBubble {
    AttachBubble(ChatActivity activity, View anchor, View composer, boolean voice, IntConsumer chosen) { }
    void show(ChatActivity activity) { }
}
