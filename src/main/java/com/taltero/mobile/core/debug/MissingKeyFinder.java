/*
 * Works out which keys from a fixed list of string resources are not yet shown in the adapter, for
 * the add-hidden picker.
 */
package com.taltero.mobile.core.debug;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * 「不足しているキー」を見つけ出すクラス
 */
/* package */ abstract class MissingKeyFinder {
    /**
     * Resource ids whose strings are the candidate keys. With no ids, the result is an empty
     * array.
     */
    private final static int[] keyResIds = {
    };

    /**
     * 不足しているキーの配列を取得する
     */
    static String[] findMissingKeys(PreferenceAdapter adapter) {
        Resources res = adapter.getContext().getResources();
        ArrayList<String> keys = new ArrayList<String>();
        for (int i = 0; i < keyResIds.length; i++) {
            keys.add(res.getString(keyResIds[i]));
        }
        // Removes every candidate already present among the adapter's entries. The remaining keys
        // keep the order of keyResIds.
        for (int i = 0; i < keyResIds.length; i++) {
            String key = res.getString(keyResIds[i]);
            for (int j = 0; j < adapter.getCount(); j++) {
                PreferenceEntry entry = (PreferenceEntry) adapter.getItem(j);
                if (key.equals(entry.key)) {
                    keys.remove(key);
                    break;
                }
            }
        }
        String[] nonExistKeys = new String[0];
        // The zero-length array only fixes the element type, and toArray allocates a String array
        // of the right size.
        return keys.toArray(nonExistKeys);
    }

}
