/*
 * Runnable holding a ChatActivity that calls one of two ChatActivity static helpers when run;
 * classId 0 picks the first and any other value the second, so one class serves two posted tasks.
 */
package me.quavorix.voipmessages;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda4 implements Runnable {
    public final /* synthetic */ int classId;
    public final /* synthetic */ ChatActivity f$0;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda4(ChatActivity activity, int i) {
        this.classId = i;
        this.f$0 = activity;
    }

    @Override
    public final void run() {
        int i = this.classId;
        ChatActivity activity = this.f$0;
        switch (i) {
            case 0:
                ChatActivity.$r8$lambda$aeQ_5UbykQDYwyKAWQulSd0V7yw(activity);
                return;
            default:
                ChatActivity.$r8$lambda$KEY1U0QAAya6rfloyfOPt8plGaA(activity);
                return;
        }
    }
}
