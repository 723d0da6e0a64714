/*
 * Keeps built keyboards per screen orientation so that returning to a mode reuses an instance
 * instead of constructing it again. getKeyboard picks one map by the view's configuration
 * orientation, creates that map lazily, and either builds a keyboard through createKeyboard or
 * rebinds the cached one to the current view. clearAll drops every orientation at once, while
 * clearTransient removes only five listed types from one orientation. The maps are raw and nothing
 * here is synchronized.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

import java.util.HashMap;
import java.util.Map;

final class KeyboardCache {
    /**
     * Indexed by Configuration.orientation, whose values 0 to 3 fit these four slots; a null slot
     * means nothing is cached yet for that orientation.
     */
    private final Map[] cachesByOrientation = new Map[4];

    /**
     * Applies the settings' scale to the view before construction, so the new keyboard is built at
     * that scale. It dispatches on the numeric group in mode.mode, and group 5 further dispatches
     * on the enum constant. Unmatched groups fall back to QwertyKeyboard, which is the only class
     * that receives the orientation. The view must be non-null, because its context is read first.
     */
    private static AtokBaseKeyboard createKeyboard(KeyboardType mode, AtokKeyboardView view, int orientation) {
        Context context = view.getContext();
        KeyboardSettings settings = BaseAtokInputMethodService.getInstance().getInputSettings();
        AtokBaseKeyboard.applyScale(settings, context.getResources(), view, mode);
        LogHelper.logInfoMessage("createKeyboard : " + mode.name() + ", orientation : " + orientation);
        switch (mode.mode) {
            case 1:
                return new QwertyKeyboard(context, mode, view, settings, orientation);
            case 2:
                return new TegakiKeyboard(context, mode, view, settings);
            case 3:
                return new TenKeyKeyboard(context, mode, view, settings);
            case 5:
                switch (mode) {
                    case CODE_LIST:
                        return new CharacterCategoryKeyboard(context, mode, view, settings);
                    case SENTENCE_INPUT:
                        return new SentenceKeyboard(context, mode, view, settings);
                    default:
                        return new KeyLabelUtils(context, mode, view, settings);
                }
            case 6:
                return new AtokSymbolKeyboard(context, mode, view, settings);
            default:
                return new QwertyKeyboard(context, mode, view, settings, orientation);
        }
    }

    /**
     * Nulls the slots rather than clearing the maps, so the next getKeyboard starts with a fresh
     * map and builds new keyboards.
     */
    void clearAll() {
        int index = 0;
        while (true) {
            Map[] mapArr = this.cachesByOrientation;
            if (index < mapArr.length) {
                mapArr[index] = null;
                index++;
            } else {
                return;
            }
        }
    }

    /**
     * Removes only these five types for one orientation and keeps the other cached keyboards. It
     * does nothing when the slot has no map. The index must be 0 to 3, or the array access throws.
     */
    void clearTransient(int orientation) {
        Map map = this.cachesByOrientation[orientation];
        if (map != null) {
            map.remove(KeyboardType.CODE_LIST);
            map.remove(KeyboardType.SENTENCE_INPUT);
            map.remove(KeyboardType.D);
            map.remove(KeyboardType.SYMBOL_EMOTICON);
            map.remove(KeyboardType.SYMBOL_GENERAL);
        }
    }

    AtokBaseKeyboard getKeyboard(AtokKeyboardView view, KeyboardType mode) {
        int orientation;
        if (view == null) {
            orientation = -1;
        } else {
            orientation = view.getResources().getConfiguration().orientation;
        }
        // For example, a view reporting landscape (2) uses slot 2, while a null view gives -1,
        // which is replaced by slot 1.
        if (orientation < 0 || orientation >= this.cachesByOrientation.length) {
            orientation = 1;
        }
        LogHelper.logInfoTagged(this, "setKeyboard : " + mode.name() + ", orientation : " + orientation);
        Map modeCache = this.cachesByOrientation[orientation];
        if (modeCache == null) {
            modeCache = new HashMap();
            this.cachesByOrientation[orientation] = modeCache;
        }
        AtokBaseKeyboard keyboard = (AtokBaseKeyboard) modeCache.get(mode);
        if (keyboard == null) {
            keyboard = createKeyboard(mode, view, orientation);
            modeCache.put(mode, keyboard);
        } else {
            // A cached keyboard may have been built against an earlier view, so it is rebound to
            // the one passed in.
            keyboard.setKeyboardView(view);
        }
        return keyboard;
    }
}
