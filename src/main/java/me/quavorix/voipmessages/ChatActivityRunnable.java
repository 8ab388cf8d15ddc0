/*
 * Wraps one of two ChatActivity actions as a Runnable: kind 0 calls startRec and any other value
 * calls updateUi, each given the stored activity.
 */
package me.quavorix.voipmessages;

public final class ChatActivityRunnable implements Runnable {
    public final int kind;
    public final ChatActivity owner;

    public ChatActivityRunnable(ChatActivity realOwner, int i) {
        this.kind = i;
        this.owner = realOwner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ChatActivity.startRec(this.owner);
                break;
            default:
                ChatActivity.updateUi(this.owner);
                break;
        }
    }
}
