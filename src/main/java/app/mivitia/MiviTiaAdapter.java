/*
 * Feeds GenreSummary items to a list view and builds each row with GenreViews, in one of two
 * styles chosen by viewType at construction.
 */
package app.mivitia;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.taltero.mobile.core.mivitia.GenreViews;
import com.taltero.mobile.core.mivitia.GenreSummary;

import java.util.List;

public class MiviTiaAdapter extends BaseAdapter {
    List items;
    int viewType;

    public MiviTiaAdapter(List items, int viewType) {
        this.items = items;
        this.viewType = viewType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        View view = null;
        // The list must hold GenreSummary objects, because any other element type fails this cast
        // when its row is drawn.
        GenreSummary summary = (GenreSummary)getItem(position);
        if (viewType == 1) {
            view = GenreViews.createUpdateView(parent.getContext(), summary);
        }
        else if (viewType == 2) {
            view = GenreViews.createGenreInfoView(parent.getContext(), summary);
        }
        // When viewType is neither 1 nor 2, or the built view is null, the recycled view passed in
        // is returned unchanged; in every other case a new view is built for the row.
        if (view == null) {
            view = v;
        }
        return view;
    }
}
