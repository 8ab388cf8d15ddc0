/* SKELETON: replaced by the row swipe handler (issue 4). */
package me.quavorix.voipmessages;

import android.widget.ListView;

final class SwipeActions {
    interface Row { }
    interface Callback { void swiped(int position, boolean archive); }
    SwipeActions(ListView list, Callback callback) { }
}
