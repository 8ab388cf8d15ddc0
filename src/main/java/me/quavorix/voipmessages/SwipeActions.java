/*
 * Sideways swipes on list rows. A touch listener on the ListView watches each gesture and claims
 * it only once it has moved past the touch slop mostly sideways; anything else (taps, long
 * presses, vertical scrolls) stays with the list. A claimed drag slides the row's front panel
 * over the label underneath; released past a third of the row's width it calls back, and either
 * way the front springs back (a reload follows the call).
 */
package me.quavorix.voipmessages;

import android.annotation.SuppressLint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

/** Swipe left to archive or unarchive, right to toggle read. */
final class SwipeActions {
    /** A swipeable row: a front panel over a label naming the action. */
    interface Row {
        View front();

        TextView under();

        /** The label of the swipe's action: archive (leftwards) or read state (rightwards). */
        String action(boolean archive);
    }

    interface Callback { void swiped(int position, boolean archive); }

    private final int slop;
    private float downX, downY;
    private int position;
    private Row row;
    // decided: the gesture has passed the slop and been judged; dragging: it was judged sideways.
    private boolean decided, dragging;

    @SuppressLint("ClickableViewAccessibility")
    SwipeActions(ListView list, Callback callback) {
        slop = ViewConfiguration.get(list.getContext()).getScaledTouchSlop();
        list.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getX();
                    downY = e.getY();
                    position = list.pointToPosition((int) downX, (int) downY);
                    View child = position == ListView.INVALID_POSITION ? null
                            : list.getChildAt(position - list.getFirstVisiblePosition());
                    row = child instanceof Row ? (Row) child : null;
                    decided = dragging = false;
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getX() - downX, dy = e.getY() - downY;
                    if (row != null && !decided && Math.hypot(dx, dy) > slop) {
                        decided = true;
                        dragging = Math.abs(dx) > 2 * Math.abs(dy);
                        if (dragging) {
                            // Keep PullRefresh from taking the rest of the gesture, and cancel
                            // the list's pending tap and long press.
                            list.requestDisallowInterceptTouchEvent(true);
                            MotionEvent cancel = MotionEvent.obtain(e);
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            list.onTouchEvent(cancel);
                            cancel.recycle();
                        }
                    }
                    if (!dragging) return false;
                    row.under().setText(row.action(dx < 0));
                    row.under().setGravity(Gravity.CENTER_VERTICAL | (dx < 0 ? Gravity.RIGHT : Gravity.LEFT));
                    row.front().setTranslationX(dx);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!dragging) return false;
                    dragging = false;
                    float dx = e.getX() - downX;
                    if (e.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(dx) > row.front().getWidth() / 3f) {
                        callback.swiped(position, dx < 0);
                    }
                    row.front().animate().translationX(0).setDuration(150);
                    return true;
                default:
                    return dragging;
            }
        });
    }
}
