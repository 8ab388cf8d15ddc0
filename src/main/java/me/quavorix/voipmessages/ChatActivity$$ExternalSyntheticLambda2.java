/*
 * Click listener that forwards to one of two ChatActivity static helpers, chosen by the classId
 * given at construction: 0 selects the first and every other value the second.
 */
package me.quavorix.voipmessages;

import android.view.View;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda2 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ChatActivity f$0;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda2(ChatActivity activity, int i) {
        this.classId = i;
        this.f$0 = activity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.classId;
        ChatActivity activity = this.f$0;
        // One class serves two buttons, so each button needs its own instance built with its own
        // id.
        switch (i) {
            case 0:
                ChatActivity.$r8$lambda$xiftI_KiYcovEuaZv2MJB0wt_cQ(activity);
                return;
            default:
                ChatActivity.$r8$lambda$lFSMgFv1gygcLsNL2omTqBiJBMw(activity);
                return;
        }
    }
}
