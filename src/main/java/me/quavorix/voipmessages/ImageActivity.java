/*
 * Shows the file named by the "file" intent extra in a black, full-screen zoom view. It decodes
 * the file through Media's shared cache at a requested size of 2048.
 */
package me.quavorix.voipmessages;

import android.graphics.Bitmap;
import android.os.Bundle;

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
        ImageActivity$Zoom zoom = new ImageActivity$Zoom(this, this);
        zoom.setBackgroundColor(-16777216);
        Bitmap bmp = Media.bitmap(new File(this.getIntent().getStringExtra("file")), 2048);
        zoom.setImageBitmap(bmp);
        this.setContentView(zoom);
    }
}
