/*
 * Wraps a ListView in a pull-to-refresh frame. When the list sits at its top and is dragged down
 * past a slop, the frame takes over the gesture and shifts the list down with damped translation,
 * uncovering a Bubble view drawn underneath. The Bubble reads that translation through gap() and
 * draws a growing balloon, then a pop burst once the pull passes the threshold, then a spinner
 * while refreshing. Crossing the threshold runs onRefresh once per gesture. The caller must later
 * call setRefreshing() to clear the refreshing state and settle the list back.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

final class PullRefresh extends FrameLayout {
    private final AbsListView list;
    private final Bubble bubble;
    /**
     * Pixel distances: threshold is the pull past slop that fires a refresh, slop is drag ignored
     * before pulling starts, reach is the limit of the damped offset, and hold is the offset kept
     * while refreshing.
     */
    private final int threshold, slop, reach, hold;

    /**
     * -1 marks a gesture that began away from the top, so ACTION_MOVE can never start a pull from
     * it.
     */
    private float startY = -1f;
    private boolean pulling;
    private boolean popped;
    private boolean refreshing;

    private android.animation.ValueAnimator settle;

    Runnable onRefresh;

    PullRefresh(Context context, ListView list) {
        super(context);
        this.list = list;
        threshold = Ui.dp(context, 150);
        slop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        reach = Ui.dp(context, 230);
        hold = Ui.dp(context, 84);
        bubble = new Bubble(context, this);

        // The bubble is added first so the list draws over it; only the strip uncovered by the
        // list's translation shows the bubble.
        addView(bubble, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    float gap() {
        return list.getTranslationY();
    }

    boolean isRefreshing() {
        return refreshing;
    }

    private boolean atTop() {
        // An empty list counts as being at the top.
        if (list.getChildCount() == 0) return true;
        return list.getFirstVisiblePosition() == 0
                && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing nothing is intercepted, so the list scrolls normally and a second pull
        // cannot start.
        if (refreshing) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = atTop() ? event.getY() : -1f;
                pulling = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (startY >= 0 && event.getY() - startY > slop && atTop()) {
                    pulling = true;
                    popped = false;
                    // Stops any settle animation so it does not fight the finger.
                    if (settle != null) settle.cancel();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) return false;
        // Distance pulled beyond the slop, never negative; e.g. a finger 100dp below startY with an
        // 8dp slop gives 92dp.
        float raw = Math.max(0, event.getY() - startY - slop);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Exponential damping: the list approaches `reach` but never passes it.
                float damped = reach * (1 - (float) Math.exp(-raw / reach));
                // E.g. when raw equals reach, damped is about 0.63 of reach, roughly 145dp of
                // 230dp.
                list.setTranslationY(damped);
                bubble.invalidate();
                // Reaches 1 exactly at threshold; a 75dp pull gives 0.5.
                bubble.progress = Math.min(1, raw / threshold);
                // popped limits firing to once per gesture; with no onRefresh set, the pull
                // animates but never refreshes.
                if (!popped && raw >= threshold && onRefresh != null) {
                    popped = true;
                    refreshing = true;
                    bubble.pop();
                    performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                    announceForAccessibility("Checking for messages");
                    onRefresh.run();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                // While refreshing the list eases to the hold offset without overshoot; otherwise
                // it springs back to zero with an overshoot.
                if (refreshing) animateTo(hold, false);
                else {
                    bubble.progress = 0;
                    animateTo(0, true);
                }
                return true;
        }
        return true;
    }

    /**
     * Ends refreshing. If the finger is still down, nothing animates here, because the later up or
     * cancel sees refreshing false and springs back itself.
     */
    void setRefreshing() {
        if (refreshing) {
            refreshing = false;
            if (pulling) return;
            bubble.progress = 0;
            animateTo(0, true);
        }
    }

    private void animateTo(float target, boolean bounce) {
        if (settle != null) settle.cancel();
        // Starting from the current translation keeps an interrupted animation from jumping.
        settle = android.animation.ValueAnimator.ofFloat(gap(), target);
        settle.setDuration(bounce ? 420 : 260);
        settle.setInterpolator(bounce
                ? new android.view.animation.OvershootInterpolator(1.6f)
                : new android.view.animation.DecelerateInterpolator());
        settle.addUpdateListener(a -> {
            list.setTranslationY((float) a.getAnimatedValue());
            bubble.invalidate();
        });
        settle.start();
    }

    static final class Bubble extends View {
        private final PullRefresh owner;
        private final float dp, r;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();
        float progress;
        private long poppedAt = -1;

        Bubble(Context context, PullRefresh owner) {
            super(context);
            this.owner = owner;
            dp = Ui.dp(context, 1);
            r = 20 * dp;
            fill.setColor(0xFF2C6BED);
            shine.setColor(0xCCFFFFFF);
            ring.setColor(0xFFFFFFFF);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(3 * dp);
            ring.setStrokeCap(Paint.Cap.ROUND);
        }

        void pop() {
            poppedAt = System.currentTimeMillis();
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float gap = owner.gap();
            // Below 2dp nothing is drawn. The pop time resets only when not refreshing, so the
            // spinner survives a brief collapse.
            if (gap < 2 * dp) {
                if (!owner.isRefreshing()) poppedAt = -1;
                return;
            }
            float cx = getWidth() / 2f;
            float cy = gap / 2;
            long age = poppedAt < 0 ? -1 : System.currentTimeMillis() - poppedAt;

            if (age < 0) {
                // First half of progress grows a circle to radius r; second half stretches it to
                // 1.55r tall and narrows it to 0.78r wide, with height capped 4dp inside the gap.
                float p = Math.min(1, progress * 2);
                float stretch = Math.max(0, progress * 2 - 1);
                float grow = r * p * (1 + 0.55f * stretch);
                float bx = r * p * (1 - 0.22f * stretch);
                float by = Math.min(grow, cy - 4 * dp);
                if (bx <= 0 || by <= 0) return;
                oval.set(cx - bx, cy - by, cx + bx, cy + by);
                canvas.drawOval(oval, fill);
                canvas.drawCircle(cx - bx * 0.38f, cy - by * 0.42f, bx * 0.2f, shine);
                return;
            }

            if (age < 320) {
                // A 320ms burst with ease-out e: the ring grows to 1.9r while eight dots at 45°
                // steps, offset 22.5°, fly from 1.2r to 2.8r and shrink to 40%, all fading out.
                float t = age / 320f;
                float e = 1 - (1 - t) * (1 - t);
                int a = (int) (255 * (1 - t));
                ring.setAlpha(a);
                fill.setAlpha(a);
                canvas.drawCircle(cx, cy, r * (1 + 0.9f * e), ring);
                for (int i = 0; i < 8; i++) {
                    double angle = i * (Math.PI / 4) + Math.PI / 8;
                    float d = r * (1.2f + 1.6f * e);
                    canvas.drawCircle(
                            cx + (float) Math.cos(angle) * d,
                            cy + (float) Math.sin(angle) * d,
                            4 * dp * (1 - 0.6f * t),
                            fill);
                }
                // The paints are shared with the other phases, so full alpha must be restored.
                ring.setAlpha(255);
                fill.setAlpha(255);
                // Drawing is driven by elapsed time, so each frame requests the next.
                postInvalidateOnAnimation();
                return;
            }

            if (owner.isRefreshing()) {
                // A 270° arc turning once every 900ms after the burst ends.
                float angle = 360f * (((age - 320) % 900) / 900f);
                float half = 16 * dp;
                oval.set(cx - half, cy - half, cx + half, cy + half);
                canvas.drawArc(oval, angle, 270, false, ring);
                postInvalidateOnAnimation();
            }
        }
    }
}
