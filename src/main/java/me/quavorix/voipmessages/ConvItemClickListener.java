/*
 * Routes a row tap by kind: 0 casts the activity to MainActivity and opens the tapped chat,
 * anything else casts it to NewChatActivity and picks that row. The kind must match the activity
 * passed in, or the cast throws ClassCastException on the first tap.
 */
package me.quavorix.voipmessages;

import android.view.View;
import android.widget.AdapterView;

/**
 * Row tap listener: kind 0 opens an inbox chat, any other kind picks a row in the
 * new-chat screen.
 */
public final class ConvItemClickListener implements AdapterView.OnItemClickListener {
    private final BaseActivity activity;
    private final int kind;

    private ConvItemClickListener(BaseActivity activity, int kind) { this.activity = activity; this.kind = kind; }

    public static ConvItemClickListener getInstance(BaseActivity activity, int kind) {
        return new ConvItemClickListener(activity, kind);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: MainActivity.openConv((MainActivity) activity, position);
                break;
            default: NewChatActivity.chooseOption((NewChatActivity) activity, position);
                break;
        }
    }
}
