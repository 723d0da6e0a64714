/*
 * Maps certain key label strings to icons. The label-to-resource table is built from string
 * resources on the first lookup and then reused. Each drawable is loaded through IconLoader once
 * per resource id and kept in iconCache.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.welralin.atokmobile2.pv.service.R;

import com.taltero.mobile.core.keyboard.IconLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * キーラベルに対応するアイコンを取得する.
 */
class KeyIconProvider {
    /**
     * Keyed by drawable resource id, so the two pictograph labels that share one drawable also
     * share one cached instance.
     */
    private Map<Integer,Drawable> iconCache;
    private Context context;
    private Resources resources;
    private Map<String,Integer>              labelIcons = null;

    /**
     * Builds the table only once; later calls return the same map, so resource strings are read
     * only on the first getIcon.
     */
    private Map<String,Integer> buildLabelIconMap() {
        if (null == labelIcons) {
            Map<String,Integer> bindings = new HashMap<String,Integer>();
            bindings.put(this.resources.getString(R.string.key_ic_change_sip), R.drawable.ic_key_change_sip);

            bindings.put(this.resources.getString(R.string.key_ic_change_sip_tenkey), R.drawable.ic_key_change_sip_tenkey);

            bindings.put(this.resources.getString(R.string.key_ic_pictgraph), R.drawable.ic_emoji);

            bindings.put(this.resources.getString(R.string.key_ic_pictgraph_tenkey), R.drawable.ic_emoji);

            labelIcons = bindings;
        }

        return labelIcons;
    }


    /*  @param label ラベル */
    public Drawable getIcon(CharSequence label) {
        Drawable result = null;
        if (label == null) {
            return null;
        }
        else {
            // A label not in the table gives a null id, and the method returns null without
            // touching the cache.
            Integer drawableId = buildLabelIconMap().get(label);
            if (drawableId != null) {
                int iconId = drawableId.intValue();

                result = iconCache.get(Integer.valueOf(iconId));
                if (result == null) {
                    // Loaded only on a cache miss; the result is stored so later lookups of the
                    // same id reuse this drawable.
                    result = IconLoader.getDrawable(context, iconId);
                    iconCache.put(Integer.valueOf(iconId), result);
                }
            }
        }

        return result;
    }


    public KeyIconProvider(Context context) {
        iconCache = new HashMap<Integer, Drawable>();
        this.context = context;
        resources = context.getResources();
    }
}
