/*
 * Gives a ViewPager one ListView page per collection category, filled from MyColleInitializer's
 * list for that page's entry in MycolleUtility.categories. Each page is inflated once and kept in
 * viewCache by position, so refreshPage can reload a list after its data changes. Clicks, long
 * clicks and context menus all go to the MycolleUtility passed in.
 */
package com.taltero.mobile.core.mycolle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.WeakHashMap;

final class MycollePagerAdapter extends PagerAdapter {

    private MycolleUtility utility;
    private MyColleInitializer store;
    private final int pageCount;
    WeakHashMap viewCache;

    public MycollePagerAdapter(final MycolleUtility mycolleUtility, int i) {
        this.utility = mycolleUtility;
        store = MyColleInitializer.getInstance();
        pageCount = i;
        // Positions 0 to pageCount - 1 are used as indexes into MycolleUtility.categories.
        viewCache = new WeakHashMap(i);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = container.getContext();

        // The MycolleUtility also serves as the Context getList needs for loading.
        MyColleInitializer.MycolleList mycollelist =
                store.getList(
                        MycolleUtility.categories[position],
                        this.utility);
        // Entries are copied into a new list so the adapter holds its own data; refreshPage copies
        // them again after edits.
        ArrayList array = new ArrayList();
        for (int i = 0; i < mycollelist.size(); i++) {
            array.add(mycollelist.get(i));
        }
        ArrayAdapter adapter = new ArrayAdapter(context,
                R.layout.mycolle_item,
                R.id.Text, array);

        // A cached view is reused and given a new adapter each time the page is instantiated.
        ListView listView = (ListView) viewCache.get(position);
        if (listView == null) {
            listView = (ListView) LayoutInflater.from(context).
                    inflate(R.layout.util_list, null);
            viewCache.put(position, listView);
        }

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(utility);
        listView.setOnItemLongClickListener(utility);
        listView.setOnCreateContextMenuListener(utility);
        ((ViewPager) container).addView(listView, 0);
        return listView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        LogHelper.logDebugMessage("view class:" + view.getClass().toString());
        LogHelper.logDebugMessage("object class:" + object.getClass().toString());
        // instantiateItem returns the ListView itself as the page key, so an identity comparison
        // matches it.
        return view == object;
    }

    /**
     * Does nothing for a page never instantiated; the cast holds because instantiateItem only sets
     * ArrayAdapters.
     */
    void refreshPage(int i) {
        ListView listView = (ListView) viewCache.get(i);
        if (listView == null) {
            return;
        }
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();
        adapter.clear();
        MyColleInitializer.MycolleList mycollelist = store.getList(
                MycolleUtility.categories[i],
                this.utility);
        for (int j = 0; j < mycollelist.size(); j++) {
            adapter.add(mycollelist.get(j));
        }
        adapter.notifyDataSetChanged();
    }

    void refreshAll() {
        for (int i = 0; i < pageCount; i++) {
            refreshPage(i);
        }
    }
}
