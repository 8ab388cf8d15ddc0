/*
 * The base of every screen. A screen gets changed() when it resumes and again, on the main thread,
 * each time Sync.changed() runs while it is resumed. Pdu.visible counts the resumed screens, so
 * no new-message notification is posted while the app is in front.
 */
package me.quavorix.voipmessages;

import android.app.Activity;

/** A screen that reloads its data in changed(). */
public abstract class BaseActivity extends Activity {

    /** Reloads what the screen shows; always called on the main thread. */
    public abstract void changed();

    @Override
    protected void onResume() {
        super.onResume();
        Pdu.visible++;
        Sync.resumed.add(this);
        changed();
    }

    @Override
    protected void onPause() {
        Sync.resumed.remove(this);
        Pdu.visible--;
        super.onPause();
    }
}
