/*
 * Supplies an emoji grid with one centered TextView per emoji, recycling views where it can.
 */
package me.quavorix.voipmessages;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

// Emoji grid: one centered emoji per cell, each cell at least cellHeight tall.
final class EmojiAdapter extends BaseAdapter{
    final List items;
    final Context context;
    final int cellHeight;
    EmojiAdapter(ArrayList items,Context context,int cellHeight){this.items=items;this.context=context;this.cellHeight=cellHeight;}
    @Override public final int getCount(){return items.size();}
    @Override public final Object getItem(int i){return items.get(i);}
    /**
     * The id is simply the position.
     */
    @Override public final long getItemId(int i){return i;}
    @Override public final View getView(int pos,View v,ViewGroup parent){
        // A recycled TextView is reused; otherwise a new label is made with Ui.text.
        TextView t=v instanceof TextView?(TextView)v:Ui.text(context,"",32,0xffffffff);
        // Gravity and minimum height are set again on every bind, so recycled views always keep
        // the centered layout.
        t.setGravity(Gravity.CENTER);t.setMinHeight(cellHeight);
        t.setText((CharSequence)items.get(pos));
        return t;
    }
}
