/*
 * Touch listener that passes every MotionEvent on its view to a ChatActivity static helper.
 */
package me.quavorix.voipmessages;

import android.view.MotionEvent;
import android.view.View;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda5 implements View.OnTouchListener {
    public final /* synthetic */ ChatActivity f$0;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda5(ChatActivity activity) {
        this.f$0 = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        ChatActivity.$r8$lambda$DthovVzMUsMCNxB6RyWSujYvsYA(this.f$0, motionEvent);
        // Returning true consumes every touch, so the view's own click and long-click handling
        // never sees these events.
        return true;
    }
}
