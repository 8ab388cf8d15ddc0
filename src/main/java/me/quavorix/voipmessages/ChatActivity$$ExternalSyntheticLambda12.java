/*
 * Media completion listener shared by two screens: classId decides whether the stored activity is
 * cast to ChatActivity or VoiceActivity before that class's static helper is called.
 */
package me.quavorix.voipmessages;

import android.media.MediaPlayer;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda12 implements MediaPlayer.OnCompletionListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ BaseActivity f$0;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda12(BaseActivity activity, int i) {
        this.classId = i;
        this.f$0 = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        int i = this.classId;
        BaseActivity activity = this.f$0;
        // Id 0 needs a ChatActivity and any other id needs a VoiceActivity, or the cast throws
        // ClassCastException when playback ends.
        switch (i) {
            case 0:
                ChatActivity.$r8$lambda$DF6LG9oeBWODwKWpal0XQcIdP1M((ChatActivity) activity);
                return;
            default:
                VoiceActivity.$r8$lambda$SzOy0d1o3PnZJWeFEU72gLZUJFM((VoiceActivity) activity);
                return;
        }
    }
}
