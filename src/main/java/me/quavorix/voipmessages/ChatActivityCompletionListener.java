/*
 * Routes a MediaPlayer completion to the owning screen's static handler: kind 0 treats the owner
 * as a ChatActivity, and any other kind treats it as a VoiceActivity.
 */
package me.quavorix.voipmessages;

import android.media.MediaPlayer;

public final class ChatActivityCompletionListener implements MediaPlayer.OnCompletionListener {
    public final int kind;
    public final BaseActivity owner;

    public ChatActivityCompletionListener(BaseActivity realOwner, int i) {
        this.kind = i;
        this.owner = realOwner;
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        // The owner must match the kind, because each branch casts it and a mismatch throws
        // ClassCastException.
        switch (kind) {
            case 0:
                ChatActivity.onCompletion((ChatActivity) this.owner);
                break;
            default:
                VoiceActivity.onCompletion((VoiceActivity) this.owner);
                break;
        }
    }
}
