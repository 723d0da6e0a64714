/*
 * Shows genre sub-categories as expandable groups whose children are that category's genres, in a
 * list that grows to the full height of its contents. onMeasure measures with an effectively
 * unbounded height and writes the result into the layout params. GenreExpandableAdapter maps the
 * categories to groups and each category's genres to children, building every row anew; it ignores
 * observer registration, so it never notifies observers of data changes.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import java.util.List;

public class ExpandableGenreListView extends ExpandableListView {

	public ExpandableGenreListView(Context context) {
		super(context);
	}

	public ExpandableGenreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableGenreListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/*
	 * (非 Javadoc)
	 * @see android.widget.ListView#onMeasure(int, int)
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with Integer.MAX_VALUE >> 2 asks for the height of all rows; the shift keeps the
		// size within the 30 bits that a MeasureSpec leaves beside its two mode bits.
		int expandSpec = MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);

		ViewGroup.LayoutParams params = getLayoutParams();
		// Storing the measured height makes the parent lay the list out at full height;
		// getLayoutParams must be non-null here, so the view needs a parent that has set its
		// params before it is measured.
		params.height = getMeasuredHeight();
	}

	static class GenreExpandableAdapter implements ExpandableListAdapter {

		/**
		 * Group source; each category's own genres list supplies that group's children.
		 */
		List<GenreSubCategory> categories;
		/**
		 * Passed unchanged to GenreViews.createGenreItemView for every child row.
		 */
		List<Genre> genres;

		public GenreExpandableAdapter(List<GenreSubCategory> categories, List<Genre> genres) {
			this.categories = categories;
			this.genres = genres;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#registerDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#unregisterDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupCount()
		 */
		@Override
		public int getGroupCount() {
			// One group per category; an empty list gives no groups, yet isEmpty still reports
			// false.
			return categories.size();
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			GenreSubCategory category = categories.get(groupPosition);
			return category.genres.size();
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroup(int)
		 */
		@Override
		public Object getGroup(int groupPosition) {
			GenreSubCategory category = categories.get(groupPosition);
			return category;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChild(int, int)
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			GenreSubCategory category = categories.get(groupPosition);
			// The cast expects category.genres to hold Genre objects; childPosition must be below
			// getChildrenCount for this group.
			Genre genre = (Genre)category.genres.get(childPosition);
			return genre;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupId(int)
		 */
		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are positions and child ids are genre ids; since hasStableIds is false,
			// the list does not rely on either staying fixed across data changes.
			return groupPosition;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildId(int, int)
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			GenreSubCategory category = categories.get(groupPosition);
			Genre genre = (Genre)category.genres.get(childPosition);
			return genre.id;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#hasStableIds()
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			// Inflates a new mivitia_item_category row on every call, not attached to parent and
			// without using convertView, and puts the category name in genre_name.
			View row = inflater.inflate(R.layout.mivitia_item_category, null);
			TextView label = (TextView)row.findViewById(R.id.genre_name);
			GenreSubCategory category = (GenreSubCategory)getGroup(groupPosition);
			label.setText(category.name);
			return row;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// The child row is built by GenreViews from this child's genre together with the
			// adapter's full genres list.
			return GenreViews.createGenreItemView(
					parent.getContext(),
					(Genre)getChild(groupPosition, childPosition),
					genres);
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#areAllItemsEnabled()
		 */
		@Override
		public boolean areAllItemsEnabled() {
			// Together with isChildSelectable returning false, this marks the child rows as not
			// selectable.
			return false;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			return false;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#onGroupExpanded(int)
		 */
		@Override
		public void onGroupExpanded(int groupPosition) {
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#onGroupCollapsed(int)
		 */
		@Override
		public void onGroupCollapsed(int groupPosition) {
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getCombinedChildId(long, long)
		 */
		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// Every combined id is 0, for child ids here and for group ids below.
			return 0;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#getCombinedGroupId(long)
		 */
		@Override
		public long getCombinedGroupId(long groupId) {
			return 0;
		}

		/*
		 * (非 Javadoc)
		 * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

	}
}
