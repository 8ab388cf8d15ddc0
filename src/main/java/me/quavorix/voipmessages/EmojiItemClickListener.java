/*
 * Picks an emoji from a grid: it dismisses the picker dialog and passes the chosen emoji to a
 * callback.
 */
package me.quavorix.voipmessages;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Emoji-picker grid cell click: dismiss the live picker via its array holder, then hand out the emoji.
public final class EmojiItemClickListener implements AdapterView.OnItemClickListener{
    public final AlertDialog[]dialogs;
    public final Consumer onPick;
    public final List emojis;
    public EmojiItemClickListener(AlertDialog[]dialogs,Consumer onPick,ArrayList emojis){
        this.dialogs=dialogs;this.onPick=onPick;this.emojis=emojis;}
    @Override public final void onItemClick(AdapterView p,View v,int pos,long id){
        // dialogs[0] must be assigned before any click. pos indexes emojis, so that list must
        // match the adapter's order.
        dialogs[0].dismiss();onPick.accept((String)emojis.get(pos));
    }
}
