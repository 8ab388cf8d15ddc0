/*
 * Defers a message-button click to ChatActivity.onMessageButtonClick, passing the dialog holder,
 * group flag, context, message, url and DID given at construction. These values are fixed when the
 * listener is built, so a click acts on them even if the activity has moved on.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public final class ChatActivityPhotoClickListener implements View.OnClickListener {
    public final ChatActivity owner;

    @Override
    public final void onClick(View v) {
        ChatActivity.onMessageButtonClick(this.owner, this.dialogs, this.isGroup, this.context, this.msg, this.url, this.did);
    }

    public final AlertDialog[] dialogs;
    public final Context context;
    public final String did;
    public final boolean isGroup;
    public final Store.Msg msg;
    public final String url;

    public ChatActivityPhotoClickListener(ChatActivity realOwner, AlertDialog[] dialogs, boolean isGroup, Context context, Store.Msg msg, String url, String did) {
        this.owner = realOwner;
        this.dialogs = dialogs;
        this.isGroup = isGroup;
        this.context = context;
        this.msg = msg;
        this.url = url;
        this.did = did;
    }
}
