/*
 * Routes one button's clicks by classId: 0 calls InfoActivity.saveName, and any other value calls
 * NewChatActivity.onButtonClick. The stored activity is cast to the matching type, so an id paired
 * with the wrong activity throws ClassCastException.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final class InfoActivity$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final int classId;
    public final BaseActivity activity;

    public InfoActivity$$ExternalSyntheticLambda0(BaseActivity activity, int classId) {
        this.classId = classId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (classId) {
            case 0:
                InfoActivity.saveName(
                        (InfoActivity) activity);
                return;

            default:
                NewChatActivity.openMembers(
                        (NewChatActivity) activity);
        }
    }
}
