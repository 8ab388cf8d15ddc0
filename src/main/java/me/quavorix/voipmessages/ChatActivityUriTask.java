/*
 * Runs one of two actions on a content Uri for a ChatActivity, chosen by kind: 0 hands the Uri to
 * ChatActivity.sendUri, and any other value deletes it through the activity's content resolver.
 */
package me.quavorix.voipmessages;

import android.net.Uri;

public final class ChatActivityUriTask implements Runnable {
    public final int kind;
    public final ChatActivity owner;

    public ChatActivityUriTask(ChatActivity realOwner, Uri uri, int i) {
        this.kind = i;
        this.owner = realOwner;
        this.uri = uri;
    }

    public final Uri uri;

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChatActivity.sendUri(this.owner, this.uri);
                break;
            default:
                try {
                    // Any exception from the delete is swallowed, so a failed delete ends the task
                    // quietly.
                    this.owner.getContentResolver().delete(this.uri, null, null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
