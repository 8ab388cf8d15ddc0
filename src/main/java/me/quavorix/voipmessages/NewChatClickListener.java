/*
 * Handles a click with two bound values, cast according to kind. Kind 0 removes a chip from the
 * new-chat picker. Kind 1 adds a result row's number as a member. Any other kind does nothing.
 */
package me.quavorix.voipmessages;

import android.view.View;

/**
 * Click listener for the new-chat screen's chips and result rows; {@code kind} picks the action
 * taken on the two bound values.
 */
public final class NewChatClickListener implements View.OnClickListener {

    private final int kind;
    private final Object first;
    private final Object second;

    public NewChatClickListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                NewChatActivity.removeMember((NewChatActivity) first, (String) second);
                return;
            case 1:
                ((NewChatActivity) ((ChatActivity.Adapter) first).outer).addMember(((String[]) second)[0]);
                return;
        }
    }
}
