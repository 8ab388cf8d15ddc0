/*
 * Background work on one message, picked by kind: 0 deletes its row and calls changed() on the
 * activity, and any other value retries a send. The retry reloads the message by id from Store and
 * acts only if it is still marked failed. It then deletes the old row and hands the DID, contact,
 * body and rebuilt media list to Sender.send.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ChatActivityResendTask implements Runnable {
    public final int kind;
    public final ChatActivity owner;

    public ChatActivityResendTask(ChatActivity realOwner, Store.Msg msg, int i) {
        this.kind = i;
        this.owner = realOwner;
        this.msg = msg;
    }

    public final Store.Msg msg;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Store store = Store.get(this.owner);
                Object[] object = new Object[1];
                object[0] = this.msg.id;
                store.db.execSQL("DELETE FROM messages WHERE id = ?", object);
                this.owner.changed();
                break;
            }
            default: {
                // Status comes from a fresh read of the store, not from the msg captured at
                // construction, which may be out of date by the time the task runs.
                long id = this.msg.id;
                Store store = Store.get(this.owner);
                Store.Msg message = store.getMessage(id);
                // Only a message that failed is removed and sent again
                if (message != null && "failed".equals(message.status)) {
                    Object[] object = new Object[1];
                    object[0] = id;
                    store.db.execSQL("DELETE FROM messages WHERE id = ?", object);
                    ArrayList<Sender.Photo> photos = new ArrayList<>();
                    // Each media JSON object becomes a Sender.Photo; a missing file or mime key
                    // gives empty text, and a missing width or height gives 0.
                    for (JSONObject media : message.media()) {
                        photos.add(new Sender.Photo(media.optString("file"), media.optString("mime"),
                                media.optInt("width"), media.optInt("height")));
                    }
                    Sender.send(this.owner, message.did, message.contact, message.body, photos, null);
                }
                break;
            }
        }
    }
}
