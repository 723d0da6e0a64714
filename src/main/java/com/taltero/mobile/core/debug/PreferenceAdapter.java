/*
 * List adapter that takes a snapshot of all default shared preferences when it is built, sorts
 * them by key and shows each one as key, type name and value. Later changes go through
 * PreferenceEntry setters and this adapter's add and remove. It never reloads from preferences
 * itself.
 */
package com.taltero.mobile.core.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

import java.text.Collator;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * 編集用のデバッグリスト
 */
final class PreferenceAdapter extends ArrayAdapter {
    /**
     * ViewHolderパターン
     */
    private static final class ViewHolder {
        /**
         * Cached views for one row, stored as the row view's tag so findViewById runs once per row
         * view.
         */
        TextView keyView;
        TextView classNameView;
        TextView valueView;
    }

    /**
     * キーでソートし、エントリリストを構築する
     */
    public PreferenceAdapter(Context context, int resEntry, int resKey) {
        super(context, resEntry, resKey);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> map = pref.getAll();
        Set<String> keys = map.keySet();
        Iterator<String> iterator = keys.iterator();
        String[] keyArray = new String[keys.size()];
        final int length = keyArray.length;

        // Copies the keys into an array through the set's iterator so they can be sorted.
        for (int i = 0; i < keys.size(); i++) {
            keyArray[i] = iterator.next();
        }
        // Keys are ordered with a Japanese-locale Collator instead of plain String order.
        Arrays.sort(keyArray, Collator.getInstance(Locale.JAPANESE));

        for (int i = 0; i < length; i++) {
            String key = keyArray[i];
            Object value = map.get(key);
            add(new PreferenceEntry(key, value));
        }
    }
    /**
     * ViewHolderパターンで高速化
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and fills the key field with the item's text.
        // The holder then sets all three fields from the entry.
        View v = super.getView(position, convertView, parent);
        ViewHolder holder = (ViewHolder) v.getTag();
        if (holder == null) {
            holder = new ViewHolder();
            holder.keyView = (TextView) v.findViewById(R.id.key);
            holder.classNameView = (TextView) v.findViewById(R.id.class_name);
            holder.valueView = (TextView) v.findViewById(R.id.value);
            v.setTag(holder);
        }
        PreferenceEntry entry = (PreferenceEntry) getItem(position);
        holder.keyView.setText(entry.key);
        // The type's toString is the value class's simple name, for example "Integer".
        holder.classNameView.setText(entry.type.toString());
        holder.valueView.setText(entry.value.toString());
        return v;
    }
}
