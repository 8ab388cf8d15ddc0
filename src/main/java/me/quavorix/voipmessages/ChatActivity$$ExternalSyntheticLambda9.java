/*
 * Click listener that captures a ChatActivity, a one-element AlertDialog array, a flag, a Context,
 * a message and two strings, and passes all seven in that order to one ChatActivity static helper.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda9 implements View.OnClickListener {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ AlertDialog[] f$1;
    public final /* synthetic */ boolean f$2;
    public final /* synthetic */ Context f$3;
    public final /* synthetic */ Store$Msg f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ String f$6;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda9(ChatActivity activity, AlertDialog[] dialogs, boolean z, Context context, Store$Msg msg, String first, String second) {
        this.f$0 = activity;
        this.f$1 = dialogs;
        this.f$2 = z;
        this.f$3 = context;
        this.f$4 = msg;
        this.f$5 = first;
        this.f$6 = second;
    }

    @Override
    public final void onClick(View view) {
        // Because the array is held rather than a dialog, the helper sees whatever dialog is in
        // slot 0 at click time, not at construction.
        ChatActivity.$r8$lambda$r6nc_u8tGMMCGxHtRJenN2en8OM(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
