/*
 * Reacts to finished text edits on three screens, picked by kind: 0 updates a ChatActivity's
 * counter and saves the text as its draft, 1 refilters MainActivity, and any other value refilters
 * NewChatActivity.
 */
package me.quavorix.voipmessages;

import android.text.Editable;
import android.text.TextWatcher;

final class ChatActivityTextWatcher implements TextWatcher {
    public final int kind;
    final BaseActivity owner;

    public ChatActivityTextWatcher(BaseActivity realOwner, int i) {
        this.kind = i;
        this.owner = realOwner;
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (kind) {
            case 0:
                ChatActivity activity = (ChatActivity) owner;
                // The counter is refreshed before the draft is saved, and both happen on every
                // edit.
                activity.updateCounter();
                ChatActivity.saveDraft(activity, s.toString());
                break;
            case 1:
                ((MainActivity) owner).filter();
                break;
            default:
                ((NewChatActivity) owner).filter();
                break;
        }
    }

    /**
     * The before and during hooks do nothing; only afterTextChanged acts.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) { }
}
