/*
 * Lazily created, process-wide cache that maps a small typeface index to a Typeface loaded from
 * the app's assets. getTypeface looks the index up in a SparseArray and creates and stores the
 * font only on a miss, so each asset file is read once. getTypefaceForKey first maps a key to an
 * index through KeyTypefaceIndex and returns null when the key needs neither font.
 */
package com.taltero.mobile.core.keyboard;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.SparseArray;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class TypefaceCache {
    private static TypefaceCache instance;
    private final SparseArray typefaceMap = new SparseArray();

    private TypefaceCache() {
    }

    private Typeface createTypeface(int type) {
        // Reaches the assets through the input method service instance. Indexes 0 and 1 name the
        // two bundled font files, and any other index yields null.
        Resources resource = BaseAtokInputMethodService.getInstance().getApplicationContext().getResources();
        AssetManager assets = resource.getAssets();
        String fontName = null;
        switch (type) {
            case 0:
                fontName = "ATOKKeys";
                break;
            case 1:
                fontName = "ATOKSymbols";
                break;
        }
        if (fontName == null) {
            return null;
        }
        String fontFile = fontName + ".ttf";
        return Typeface.createFromAsset(assets, fontFile);
    }

    public static synchronized TypefaceCache getInstance() {
        TypefaceCache cache;
        synchronized (TypefaceCache.class) {
            if (instance == null) {
                instance = new TypefaceCache();
            }
            cache = instance;
        }
        return cache;
    }

    public Typeface getTypeface(int index) {
        Typeface typeface = (Typeface) this.typefaceMap.get(index);
        // A null result is not stored, so an unknown index is tried again on each call.
        if (typeface == null && (typeface = createTypeface(index)) != null) {
            this.typefaceMap.put(index, typeface);
        }
        return typeface;
    }

    public Typeface getTypefaceForKey(AtokKey key) {
        int index = KeyTypefaceIndex.getIndex(key);
        if (index < 0) {
            return null;
        }
        return getTypeface(index);
    }

    public static abstract class KeyTypefaceIndex {
        public static int getIndex(AtokKey key) {
            if (key == null) {
                return -1;
            }
            // The symbol-font check runs first, so a SPECIAL or SWITCH key, or one with popupType
            // 9, gets index 1 even if isSpecialOrHead also holds.
            if (key.style == KeyCategory.SPECIAL || key.style == KeyCategory.SWITCH || key.popupType == 9) {
                return 1;
            }
            if (KeyDrawer.isSpecialOrHead(key)) {
                return 0;
            }
            return -1;
        }
    }
}
