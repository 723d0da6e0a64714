/*
 * Backs a list of genres shown as checkable rows and tracks which genre ids are checked. Every
 * genre starts checked. Each row's button listener then adds or removes its id, and getCheckedIds
 * exposes that same list so the caller can read the selection.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GenreCheckAdapter extends BaseAdapter {
    /**
     * Ids of checked genres, boxed as Integer; a plain List, so it does not reject duplicates.
     */
    List checkedIds = new ArrayList();
    List genres;

    public GenreCheckAdapter(List genres) {
        this.genres = genres;
        Iterator iterator = genres.iterator();
        while (iterator.hasNext()) {
            this.checkedIds.add(Integer.valueOf(((GenreSummary) iterator.next()).id));
        }
    }

    private void onGenreChecked(GenreSummary genre, CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
            this.checkedIds.add(Integer.valueOf(genre.id));
        } else {
            // Passing an Integer selects remove(Object), which removes one matching id; a bare int
            // would be taken as an index.
            this.checkedIds.remove(Integer.valueOf(genre.id));
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so later checks and unchecks show up in it.
     */
    public List getCheckedIds() {
        return this.checkedIds;
    }

    @Override
    public int getCount() {
        return this.genres.size();
    }

    @Override
    public Object getItem(int position) {
        return this.genres.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids stay stable only while the genre list is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        GenreSummary genre = (GenreSummary) getItem(position);
        // A recycled row made for another genre is not reused; a row made again shows whether
        // its genre is still checked.
        if (view == null || view.getTag() != genre) {
            Context context = viewGroup.getContext();
            // The listener captures this row's genre, so a toggle updates the id of the genre the
            // row shows.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, isChecked) -> onGenreChecked(genre, compoundButton, isChecked);
            view = GenreViews.createRecommendView(context, genre, onCheckedChangeListener);
            view.setTag(genre);
            ((CompoundButton) view.findViewById(R.id.selected)).setChecked(this.checkedIds.contains(Integer.valueOf(genre.id)));
        }
        return view;
    }
}
