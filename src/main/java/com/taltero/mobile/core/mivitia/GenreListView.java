/*
 * Lists genres in a ListView that measures to the full height of its rows, with GenreListAdapter
 * turning each genre into a row through GenreViews.createGenreItemView.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.List;

public class GenreListView extends ListView {

	public GenreListView(Context context) {
		super(context);
	}

	public GenreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GenreListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.ListView#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the same unbounded AT_MOST measurement as ExpandableGenreListView, so every row is
		// measured; the shifted maximum fits the size bits of a MeasureSpec.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		// The measured height is stored in the layout params, which must already exist when this
		// runs.
		params.height = getMeasuredHeight();
	}

	static class GenreListAdapter extends BaseAdapter {

		List<Genre> genres;
		/**
		 * genres supplies the rows and ids; allGenres is only handed to createGenreItemView along
		 * with each row's genre.
		 */
		List<Genre> allGenres;

		public GenreListAdapter(List<Genre> genres, List<Genre> allGenres) {
			this.genres = genres;
			this.allGenres = allGenres;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return genres.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return genres.get(position);
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			Genre item = genres.get(position);
			// Item ids are genre ids, not positions.
			return item.id;
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				return GenreViews.createGenreItemView(parent.getContext(), (Genre)getItem(position), allGenres);
			}
			else {
				// A recycled view is not reused; a new view is built for this position.
				return GenreViews.createGenreItemView(parent.getContext(), (Genre)getItem(position), allGenres);
			}
		}
	}
}
