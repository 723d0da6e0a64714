package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GenreCheckAdapter extends BaseAdapter {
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
            this.checkedIds.remove(Integer.valueOf(genre.id));
        }
    }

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
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            GenreSummary genre = (GenreSummary) getItem(position);
            Context context = viewGroup.getContext();
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (compoundButton, isChecked) -> onGenreChecked(genre, compoundButton, isChecked);
            view = GenreViews.createRecommendView(context, genre, onCheckedChangeListener);
        }
        return view;
    }
}
