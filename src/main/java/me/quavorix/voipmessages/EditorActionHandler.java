/*
 * Handles the keyboard action key by kind: 0 hides the inbox keyboard through
 * MainActivity.hideKeyboard, any other kind runs NewChatActivity.chooseFirstOption. Each branch
 * casts the activity to its own screen, so passing the wrong activity for a kind throws
 * ClassCastException when the key is pressed.
 */
package me.quavorix.voipmessages;

import android.view.KeyEvent;
import android.widget.TextView;

/** Keyboard action listener: kind 0 dismisses the inbox keyboard, any other kind
 *  runs the new-chat screen's action. Always consumes the action. */
public final class EditorActionHandler implements TextView.OnEditorActionListener {
    private final BaseActivity activity;
    private final int kind;

    private EditorActionHandler(BaseActivity activity, int kind) { this.activity = activity; this.kind = kind; }

    public static EditorActionHandler getInstance(BaseActivity activity, int kind) {
        return new EditorActionHandler(activity, kind);
    }

    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (kind) {
            case 0: ((MainActivity) activity).hideKeyboard();
                break;
            default: NewChatActivity.chooseFirstOption((NewChatActivity) activity);
                break;
        }
        return true;
    }
}
