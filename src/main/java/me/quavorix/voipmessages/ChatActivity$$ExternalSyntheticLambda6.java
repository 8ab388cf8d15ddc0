/*
 * Runnable that captures a ChatActivity, two HashMaps, an ArrayList, a String and a flag at
 * construction and passes all six, in that order, to a single ChatActivity static helper when run.
 */
package me.quavorix.voipmessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda6 implements Runnable {
    public final /* synthetic */ ChatActivity f$0;
    public final /* synthetic */ Map f$1;
    public final /* synthetic */ Map f$2;
    public final /* synthetic */ List f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ boolean f$5;

    /**
     * The maps and list are kept by reference, so changes made to them between construction and
     * run are seen by the helper.
     */
    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda6(ChatActivity activity, HashMap map, HashMap otherMap, ArrayList list, String value, boolean z) {
        this.f$0 = activity;
        this.f$1 = map;
        this.f$2 = otherMap;
        this.f$3 = list;
        this.f$4 = value;
        this.f$5 = z;
    }

    @Override
    public final void run() {
        ChatActivity.$r8$lambda$GAEz0YjKqYj5v4NYzoP2VAHzCzU(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
