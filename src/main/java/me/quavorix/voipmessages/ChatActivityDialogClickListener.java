/*
 * Handles the buttons of a dialog about one stored message: kind 0 queues a ChatActivityResendTask
 * of kind 1 on MainActivity.bg, kind 1 deletes the message row at once, and other kinds pass the
 * message to ChatActivity.onMessageDialogClick.
 */
package me.quavorix.voipmessages;

import android.content.DialogInterface;

public final class ChatActivityDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ChatActivity owner;

    public ChatActivityDialogClickListener(ChatActivity realOwner, Store.Msg msg, int i) {
        this.kind = i;
        this.owner = realOwner;
        this.msg = msg;
    }

    public final Store.Msg msg;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                MainActivity.bg.execute(new ChatActivityResendTask(this.owner, this.msg, 1));
                break;
            case 1:
                // Unlike the queued resend, this delete runs on the thread that delivers the
                // click, and changed() is called only once the row is gone.
                Store store = Store.get(this.owner);
                Object[] object = new Object[1];
                object[0] = this.msg.id;
                store.db.execSQL("DELETE FROM messages WHERE id = ?", object);
                this.owner.changed();
                break;
            default:
                ChatActivity.onMessageDialogClick(this.owner, this.msg);
                break;
        }
    }
}
