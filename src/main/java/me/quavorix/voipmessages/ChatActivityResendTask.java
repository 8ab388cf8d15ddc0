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

    public ChatActivityResendTask(ChatActivity owner, Store.Msg msg, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.msg = msg;
    }

    public final Store.Msg msg;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                Store store = Store.get(this.owner);
                store.db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{this.msg.id});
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
                    store.db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{id});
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
