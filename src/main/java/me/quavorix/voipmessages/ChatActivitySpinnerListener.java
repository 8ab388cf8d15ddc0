/*
 * Applies a spinner's chosen sending number to a screen. Kind 0 reads a List of Config.Did and
 * sets the ChatActivity's did. Any other kind reads a Config, sets NewChatActivity.from and drops
 * group members when that number cannot group.
 */
package me.quavorix.voipmessages;

import android.view.View;
import android.widget.AdapterView;

import java.util.List;

final class ChatActivitySpinnerListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    final BaseActivity owner;
    final Object choices;

    public ChatActivitySpinnerListener(BaseActivity realOwner, Object choices, int i) {
        this.kind = i;
        this.owner = realOwner;
        this.choices = choices;
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (kind) {
            case 0: {
                ChatActivity activity = (ChatActivity) owner;
                // position indexes this list directly, so it must be in the same order as the
                // spinner's entries.
                List<Config.Did> choice = (List<Config.Did>) choices;
                activity.did = choice.get(position).did;
                activity.updateCounter();
                break;
            }
            default: {
                Config choice = (Config) choices;
                String selected = choice.dids.get(position).did;
                NewChatActivity activity = (NewChatActivity) owner;
                // markFromChosen runs only when the selection differs from the current from, so
                // choosing the number already in use does not mark it.
                if (!selected.equals(activity.from)) {
                    NewChatActivity.markFromChosen(activity);
                }
                activity.from = choice.dids.get(position).did;
                // Members are cleared and the chips redrawn only when the new number cannot group,
                // while the adapter is refreshed in either case.
                if (!choice.canGroup(activity.from)) {
                    activity.members.clear();
                    activity.renderChips();
                }
                activity.adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) { }
}
