/*
 * One click listener class serves four ChatActivity buttons, with kind picking the static handler:
 * 0 requests the contact picker, 1 attaches, 2 starts the dialer, and any other value records.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final class ChatActivityClickListener implements View.OnClickListener {
    public final int kind;
    public final ChatActivity owner;

    public ChatActivityClickListener(ChatActivity realOwner, int i) {
        this.kind = i;
        this.owner = realOwner;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChatActivity.requestContactPicker(this.owner);
                break;
            case 1:
                ChatActivity.attach(this.owner);
                break;
            case 2:
                ChatActivity.startDialer(this.owner);
                break;
            // Every kind above 2, and any negative kind, falls through to record.
            default:
                ChatActivity.record(this.owner);
                break;
        }
    }
}
