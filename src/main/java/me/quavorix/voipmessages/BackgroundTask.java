/*
 * Runs one of three jobs, chosen by kind. data and callback are untyped, and each branch casts
 * them, so the constructor's arguments must match the kind or the casts throw. Kind 0 finishes a
 * broadcast after handling a push. Kind 1 prepares and saves a picked photo, then reports the
 * result or the error by posting ServiceTask runnables to the activity's UI thread. Other kinds
 * hand a file straight to ChatActivity.fedBack.
 */
package me.quavorix.voipmessages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;

/**
 * Background work shared by the MMS receiver and the chat screen; {@code kind} picks the task:
 * 0 handles an MMS push, 1 prepares and saves a picked photo, any other kind hands a file to the chat.
 */
public final class BackgroundTask implements Runnable {
    private final int kind;
    private final Context context;
    private final Object data;
    private final Object callback;

    public BackgroundTask(Context context, Object data, Object callback, int kind) {
        this.kind = kind;
        this.context = context;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                // Kind 0 needs callback to be the broadcast's PendingResult. The finally releases
                // it whether or not Sim.notified throws.
                BroadcastReceiver.PendingResult result = (BroadcastReceiver.PendingResult) callback;
                try {
                    Sim.notified(context, (byte[]) data);
                } finally {
                    result.finish();
                }
                return;
            }
            case 1: {
                ChatActivity activity = (ChatActivity) context;
                Uri uri = (Uri) data;
                Runnable after = (Runnable) callback;
                try {
                    Object[] prepared = Media.prepare(activity, uri);
                    byte[] bytes = (byte[]) prepared[0];
                    String type = (String) prepared[1];
                    String saved = Media.save(activity, bytes, type);
                    // Read only the image dimensions, without decoding the pixels.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    Sender.Photo photo = new Sender.Photo(saved, type, options.outWidth, options.outHeight);
                    activity.runOnUiThread(new ServiceTask(activity, photo, 1));
                } catch (Exception e) {
                    // Any exception from Media.prepare, Media.save or decoding is handed to the UI
                    // thread as a kind-4 ServiceTask instead of the photo.
                    activity.runOnUiThread(new ServiceTask(activity, e, 4));
                }
                // The optional after runnable is posted on success and on failure alike. Because
                // it is posted after the result task, it runs once the outcome has been queued.
                if (after != null) {
                    activity.runOnUiThread(after);
                }
                return;
            }
            default:
                // Any other kind treats data as a String and callback as a File, and calls fedBack
                // on whatever thread runs this task.
                ChatActivity.fedBack((ChatActivity) context, (String) data, (File) callback);
                return;
        }
    }
}
