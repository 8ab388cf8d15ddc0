/*
 * Click listener shared by ChatActivity and SettingsActivity, where classId decides how the two
 * untyped captured objects are cast and used. Id 0 forwards a photo and its ImageView to a
 * ChatActivity helper. Id 1 closes a message dialog and copies the message body to the clipboard.
 * Any other value opens a settings chooser. Each caller must pass objects of the types its id
 * expects, because a mismatch fails with ClassCastException only when the view is clicked.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public final /* synthetic */ class ChatActivity$$ExternalSyntheticLambda7 implements View.OnClickListener {
    public final /* synthetic */ int classId;
    public final /* synthetic */ BaseActivity f$0;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ Object f$2;

    public /* synthetic */ ChatActivity$$ExternalSyntheticLambda7(BaseActivity activity, Object first, Object second, int i) {
        this.classId = i;
        this.f$0 = activity;
        this.f$1 = first;
        this.f$2 = second;
    }

    @Override
    public final void onClick(View view) {
        int i = this.classId;
        Object second = this.f$2;
        Object first = this.f$1;
        BaseActivity activity = this.f$0;
        switch (i) {
            case 0:
                ChatActivity.$r8$lambda$dsJVzKCWOsMzOlXIr7pKLpSG8_8((ChatActivity) activity, (Sender$Photo) first, (ImageView) second);
                return;
            case 1:
                ChatActivity chatActivity = (ChatActivity) activity;
                AlertDialog[] dialogs = (AlertDialog[]) first;
                Store$Msg msg = (Store$Msg) second;
                // Slot 0 of the array must hold the shown dialog by click time; it is dismissed
                // before the body is copied.
                dialogs[0].dismiss();
                String body = msg.body;
                chatActivity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("Message", body));
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) activity;
                Context context = (Context) first;
                String[] items = (String[]) second;
                // Picking an item goes to SettingsActivity's lambda5 with the same context and
                // items, Reset goes to lambda3 with id 1, and Cancel has no listener, so it only
                // closes the dialog.
                new AlertDialog.Builder(context).setTitle("Change which one?").setItems(items, new SettingsActivity$$ExternalSyntheticLambda5(settingsActivity, context, items)).setNeutralButton("Reset", new SettingsActivity$$ExternalSyntheticLambda3(1, context, settingsActivity)).setNegativeButton("Cancel", null).show();
                return;
        }
    }
}
