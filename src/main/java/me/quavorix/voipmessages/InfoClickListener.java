/*
 * Routes one button's clicks by kind: 0 calls InfoActivity.saveName, and any other value calls
 * NewChatActivity.openMembers. The stored activity is cast to the matching type, so a kind paired
 * with the wrong activity throws ClassCastException.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final class InfoClickListener implements View.OnClickListener {
    public final int kind;
    public final BaseActivity activity;

    public InfoClickListener(BaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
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
