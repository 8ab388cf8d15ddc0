/*
 * Carries the maps, avatar list, draft text and resort flag that ChatActivity.save takes, so the
 * save can be queued as a Runnable; run passes them on unchanged.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ChatActivitySaveTask implements Runnable {
    public final ChatActivity owner;

    @Override
    public final void run() {
        ChatActivity.save(this.owner, this.all, this.contactNames, this.avatars, this.draft, this.resort);
    }

    public final Map all;
    public final List avatars;
    public final Map contactNames;
    public final String draft;
    public final boolean resort;

    /**
     * The collections are stored as given, not copied, so changes the caller makes before run
     * executes are what save sees.
     */
    public ChatActivitySaveTask(ChatActivity realOwner, HashMap all, HashMap contactNames, ArrayList avatars, String draft, boolean resort) {
        this.owner = realOwner;
        this.all = all;
        this.contactNames = contactNames;
        this.avatars = avatars;
        this.draft = draft;
        this.resort = resort;
    }
}
