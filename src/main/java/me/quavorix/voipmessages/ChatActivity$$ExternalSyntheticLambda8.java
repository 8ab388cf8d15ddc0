/*
 * Dialog button listener for one message: classId 0 queues work on the MainActivity.bg executor
 * with the activity and message, while any other value deletes the message row at once and
 * notifies the activity.
 */
package me.quavorix.voipmessages;

import android.content.DialogInterface;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda8 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ Store$Msg f$1;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda8(ChatActivity activity, Store$Msg msg, int i) {
        this.classId = i;
        this.f$0 = activity;
        this.f$1 = msg;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int id = this.classId;
        Store$Msg msg = this.f$1;
        ChatActivity activity = this.f$0;
        switch (id) {
            case 0:
                // Id 0 runs its work off the calling thread; the item index passed to onClick is
                // ignored in both branches.
                MainActivity.bg.execute(new Sim$$ExternalSyntheticLambda6(activity, msg, 2));
                return;
            default:
                Store store = Store.get(activity);
                Object[] args = {msg.id};
                // The delete runs on the calling thread and is keyed only by msg.id; changed() is
                // called only after the row is gone.
                store.db.execSQL("DELETE FROM messages WHERE id = ?", args);
                activity.changed();
                return;
        }
    }
}
