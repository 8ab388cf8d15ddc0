/*
 * A shared click listener whose two untyped Object slots mean different things for each kind. Kind
 * 0 forwards a Sender.Photo and an ImageView to ChatActivity.onAttachmentClick. Kind 1 dismisses
 * the dialog held in an array and copies a message body to the clipboard. Any other kind opens a
 * dialog from a SettingsActivity that lists string choices, with a Reset button.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public final class ChatActivityMenuClickListener implements View.OnClickListener {
    public final int kind;
    public final BaseActivity owner;

    public ChatActivityMenuClickListener(BaseActivity realOwner, Object first, Object second,
                                         int i) {
        this.kind = i;
        this.owner = realOwner;
        this.first = first;
        this.second = second;
    }

    public final Object first;
    public final Object second;

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ChatActivity.onAttachmentClick((ChatActivity) this.owner, (Sender.Photo) this.first, (ImageView) this.second);
                break;
            case 1: {
                Context context = (ChatActivity) this.owner;
                // dialogs[0] is read only when the click happens, so it can be filled in after
                // this listener is built, but it must be set by then or the dismiss throws.
                AlertDialog[] dialogs = (AlertDialog[]) this.first;
                Store.Msg msg = (Store.Msg) this.second;
                dialogs[0].dismiss();
                context.getSystemService(ClipboardManager.class)
                        .setPrimaryClip(ClipData.newPlainText("Message", msg.body));
                break;
            }
            default: {
                SettingsActivity settings = (SettingsActivity) this.owner;
                Context context = (Context) this.first;
                String[] choices = (String[]) this.second;
                // Picking an item goes to a SettingsActivityItemListener given the same choices
                // array, Reset uses a SettingsActivityDialogListener of kind 1, and Cancel has no
                // listener, so it only closes the dialog.
                new AlertDialog.Builder(context).setTitle("Change which one?")
                        .setItems(choices, new SettingsActivityItemListener(settings, context, choices))
                        .setNeutralButton("Reset", new SettingsActivityDialogListener(1, context, settings))
                        .setNegativeButton("Cancel", null).show();
                break;
            }
        }
    }
}
