/*
 * Runnable that holds a ChatActivity and a Uri and, depending on classId, either hands both to a
 * ChatActivity static helper or deletes the Uri's content through the activity's ContentResolver.
 */
package me.quavorix.voipmessages;

import android.net.Uri;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ Uri f$1;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda0(ChatActivity activity, Uri uri, int i) {
        this.classId = i;
        this.f$0 = activity;
        this.f$1 = uri;
    }

    @Override
    public final void run() {
        int i = this.classId;
        Uri uri = this.f$1;
        ChatActivity activity = this.f$0;
        switch (i) {
            case 0:
                ChatActivity.$r8$lambda$ItyJzPnZpcVAbB08pcNNsFglHS4(activity, uri);
                return;
            default:
                // Any classId other than 0 deletes with no selection, so everything the Uri points
                // at is targeted; any exception is dropped and the task just returns.
                try {
                    activity.getContentResolver().delete(uri, (String) null, (String[]) null);
                    return;
                } catch (Exception ignored) {
                    return;
                }
        }
    }
}
