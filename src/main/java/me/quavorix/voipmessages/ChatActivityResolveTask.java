/*
 * Looks up a media file by id and type with Media.resolve on whatever thread runs this task, then
 * posts the resolved File and the stored name back to the UI thread as an MmsReceiverRunnable of
 * kind 2.
 */
package me.quavorix.voipmessages;

import java.io.File;

public final class ChatActivityResolveTask implements Runnable {
    public final ChatActivity owner;

    @Override
    public final void run() {
        final File resolved = Media.resolve(this.owner, this.id, this.type);
        this.owner.runOnUiThread(new MmsReceiverRunnable(this.owner, this.name, resolved, 2));
    }

    public final long id;
    public final String name;
    public final int type;

    public ChatActivityResolveTask(ChatActivity realOwner, long id, int type, String name) {
        this.owner = realOwner;
        this.id = id;
        this.type = type;
        this.name = name;
    }
}
