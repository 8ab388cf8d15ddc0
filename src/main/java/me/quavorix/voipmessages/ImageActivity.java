/*
 * Shows the file named by the "file" intent extra in a black, full-screen zoom view. It decodes
 * the file through Media's shared cache at a requested size of 2048.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;

/**
 Full-screen, zoomable image viewer.
 Pinch to zoom, pan when zoomed, double-tap to zoom to 2.5× or step back out
 to fit, and a single tap to close.
 */
public final class ImageActivity extends BaseActivity {
    /**
     * Nothing here needs refreshing on changed(); the image is loaded once in onCreate.
     */
    @Override
    public final void changed() {}

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is passed both as the owner that a single tap finishes and as the view's
        // context.
        Zoom zoom = new Zoom(this, this);
        zoom.setBackgroundColor(Color.BLACK);
        Bitmap bmp = Media.bitmap(new File(this.getIntent().getStringExtra("file")), 2048);
        zoom.setImageBitmap(bmp);
        this.setContentView(zoom);
    }

    /*
     * Keeps one Matrix as the whole image transform, with fit as the scale at which the image just
     * fits the view. reset() sets fit whenever the size or the bitmap changes. Pinch and double-tap go
     * through zoomBy, which keeps the total scale between fit and 6×fit. Drags post-translate the
     * matrix. Every change ends in settle(), which corrects the position and pushes the matrix to the
     * view. Every touch event goes to both detectors.
     */
    /**
     Image view zoomable between fit and 6× fit: pinch to zoom, drag to pan,
     double-tap to zoom to 2.5× or step back out to fit, and a single tap to
     close the activity.
     */
    static final class Zoom extends ImageView {
        final ImageActivity activity;
        final Matrix matrix = new Matrix();
        /**
         * Scratch array reused for every Matrix.getValues call; index 0 is the x scale, which equals
         * the y scale because all scaling here is uniform.
         */
        private final float[] values = new float[9];
        /**
         * Stays 1 until reset() has seen both a drawable and a laid-out view.
         */
        float fit = 1.0F;
        final ScaleGestureDetector pinch;
        private final GestureDetector gestures;

        private float scale() {
            this.matrix.getValues(this.values);
            return this.values[0];
        }

        private void zoomBy(float factor, float focusX, float focusY) {
            this.matrix.getValues(this.values);
            // Limits factor so that values[0]*factor lands in [fit, 6·fit]. For example, with fit 0.5,
            // a current scale of 2.5 and a pinch factor of 1.5, the upper bound is 3.0/2.5 = 1.2, so
            // the scale stops at 3.0.
            factor = Math.max(this.fit / this.values[0], Math.min(this.fit * 6.0F / this.values[0], factor));
            // Scaling about the focus point keeps the content under the fingers or the tap in place;
            // settle() then repairs any edge gap this opens.
            this.matrix.postScale(factor, factor, focusX, focusY);
            this.settle();
        }

        Zoom(ImageActivity activity, Context context) {
            super(context);
            this.activity = activity;
            this.setScaleType(ScaleType.MATRIX);
            this.pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public final boolean onScale(ScaleGestureDetector detector) {
                    zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
            this.gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public final boolean onDown(MotionEvent event) {
                    return true;
                }

                @Override
                public final boolean onSingleTapConfirmed(MotionEvent event) {
                    // Fires only after the double-tap window has passed without a second tap, so a
                    // double tap zooms without closing.
                    Zoom.this.activity.finish();
                    return true;
                }

                @Override
                public final boolean onDoubleTap(MotionEvent event) {
                    // Zooms in to 2.5×fit unless already above 1.05×fit, in which case it returns to
                    // fit. With fit 0.5 and scale 0.5, the target is 1.25 and the factor 2.5. With
                    // scale 1.0, the target is 0.5 and the factor 0.5.
                    zoomBy((scale() > fit * 1.05F ? fit : fit * 2.5F) / scale(), event.getX(), event.getY());
                    return true;
                }

                @Override
                public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // Scroll events that arrive during a pinch are ignored, so finger movement only
                    // scales and does not also pan.
                    if (pinch.isInProgress()) {
                        return true;
                    } else {
                        // GestureDetector reports distance as previous minus current position, so it
                        // is negated to make the image follow the finger.
                        matrix.postTranslate(-distanceX, -distanceY);
                        settle();
                        return true;
                    }
                }
            });
        }

        private void reset() {
            // Before the first layout the width is 0 and there is nothing to measure. onSizeChanged
            // and setImageBitmap both call this, so whichever happens last does the work.
            if (this.getDrawable() != null && this.getWidth() != 0) {
                float width = this.getDrawable().getIntrinsicWidth();
                float height = this.getDrawable().getIntrinsicHeight();
                // Picks the smaller ratio so that both sides fit. For example, a 1080×1920 view and a
                // 2048×1536 image give min(0.527, 1.25) = 0.527.
                this.fit = Math.min(this.getWidth() / width, this.getHeight() / height);
                this.matrix.setScale(this.fit, this.fit);
                // Centers the scaled image, leaving equal bars on the axis with spare room.
                this.matrix.postTranslate((this.getWidth() - width * this.fit) / 2.0F, (this.getHeight() - height * this.fit) / 2.0F);
                this.setImageMatrix(this.matrix);
            }
        }

        /** Centers the image on an axis where it fits, else keeps its edges from leaving the view. */
        final void settle() {
            if (this.getDrawable() != null) {
                // Maps the image's intrinsic rectangle through the matrix to get its on-screen bounds.
                RectF bounds = new RectF(0.0F, 0.0F, this.getDrawable().getIntrinsicWidth(), this.getDrawable().getIntrinsicHeight());
                this.matrix.mapRect(bounds);
                float viewWidth = this.getWidth();
                float viewHeight = this.getHeight();
                float dx;
                // When the image is narrower than the view it is centered. For example, with a
                // 600-wide image in a 1080 view at left 100, dx is 240 - 100 = 140.
                if (bounds.width() <= viewWidth) {
                    dx = (viewWidth - bounds.width()) / 2.0F - bounds.left;
                } else if (bounds.left > 0.0F) {
                    dx = -bounds.left;
                } else if (bounds.right < viewWidth) {
                    dx = viewWidth - bounds.right;
                } else {
                    dx = 0.0F;
                }

                float dy;
                if (bounds.height() <= viewHeight) {
                    dy = (viewHeight - bounds.height()) / 2.0F - bounds.top;
                } else if (bounds.top > 0.0F) {
                    dy = -bounds.top;
                } else if (bounds.bottom < viewHeight) {
                    dy = viewHeight - bounds.bottom;
                } else {
                    dy = 0.0F;
                }

                this.matrix.postTranslate(dx, dy);
                this.setImageMatrix(this.matrix);
            }
        }

        @Override
        protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            this.reset();
        }

        @Override
        public final boolean onTouchEvent(MotionEvent event) {
            // The pinch detector sees each event first, so isInProgress() is current by the time
            // onScroll checks it. Returning true keeps the whole gesture stream coming to this view.
            this.pinch.onTouchEvent(event);
            this.gestures.onTouchEvent(event);
            return true;
        }

        @Override
        public final void setImageBitmap(Bitmap bitmap) {
            super.setImageBitmap(bitmap);
            this.reset();
        }
    }
}
