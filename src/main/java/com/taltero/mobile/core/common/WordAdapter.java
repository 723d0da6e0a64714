/*
 * Adapts a list of Word objects to list rows, keeping its own list instead of ArrayAdapter's
 * storage, which is why getItem and getCount are overridden. setWords swaps in a new list and
 * refreshes the views only when it differs from the current one. getView binds each item to a
 * WordCell row, reusing recycled rows where possible.
 */
package com.taltero.mobile.core.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.taltero.mobile.core.Word;

import java.util.List;

public class WordAdapter extends ArrayAdapter {

    private int layoutResId;
    private List words;
    private LayoutInflater inflater;

    public WordAdapter(Context context, int layoutResourceId, List words) {
        super(context, layoutResourceId);
        this.layoutResId = layoutResourceId;
        this.words = words;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Word getItem(int position) {
        Word item = (Word) words.get(position);
        return item;
    }

    public boolean setWords(List words) {
        // Lists compare by element equality, so an equal new list is ignored, and a null argument
        // throws here.
        boolean changed = !words.equals(this.words);
        if (changed) {
            this.words = words;
            notifyDataSetChanged();
        }
        return changed;
    }

    @Override
    public int getCount() {
        return words == null ? 0 : words.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WordCell row = null;
        // The root view of the layout must be a WordCell, or this cast fails.
        if (convertView == null) {
            row = (WordCell) inflater.inflate(layoutResId, parent,
                    false);
        } else {
            row = (WordCell) convertView;
        }
        Word item = getItem(position);
        if (item != null) {
            row.setItem(item);
        }
        return row;
    }
}
