/*
 * Extends the Hiragana mapper for a keypad where the call key takes -85, the code pound gets in
 * the parent. Pound keeps its own platform code, and every other key goes through the parent
 * translation. The toggle table matches the parent's, except that key 0 also comes from a string
 * resource.
 */
package app.keybind;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

public class KanaToggleKeyMapper extends HiraganaKeyMapper {

    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        switch (keycode) {
            case KeyEvent.KEYCODE_CALL:
                keycode = -85;
                break;
            // Listed so pound skips the parent, which would turn it into -85.
            case KeyEvent.KEYCODE_POUND:
                keycode = KeyEvent.KEYCODE_POUND;
                break;
            // The parent also logs its result, so keys on this path are logged twice.
            default:
                // NOTE: Translate according to ATOK keycode
                keycode = super.translateKeyCode(event);
        }
        LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
        return keycode;
    }

    /****************************************************************************************
     *
     * Toggle keyboard functions
     *
     ****************************************************************************************/

    @Override
    public SparseArray getToggleKanaMap(Context context) {
        // Caches in the inherited kanaMap field. The first context passed decides the strings, and
        // later calls return the same map.
        if (kanaMap != null) {
            return kanaMap;
        }
        kanaMap = new SparseArray<String>();
        kanaMap.put(KeyEvent.KEYCODE_1, context.getString(R.string.toggle_hiragana_1));
        kanaMap.put(KeyEvent.KEYCODE_2, context.getString(R.string.toggle_hiragana_2));
        kanaMap.put(KeyEvent.KEYCODE_3, context.getString(R.string.toggle_hiragana_3));
        kanaMap.put(KeyEvent.KEYCODE_4, context.getString(R.string.toggle_hiragana_4));
        kanaMap.put(KeyEvent.KEYCODE_5, context.getString(R.string.toggle_hiragana_5));
        kanaMap.put(KeyEvent.KEYCODE_6, context.getString(R.string.toggle_hiragana_6));
        kanaMap.put(KeyEvent.KEYCODE_7, context.getString(R.string.toggle_hiragana_7));
        kanaMap.put(KeyEvent.KEYCODE_8, context.getString(R.string.toggle_hiragana_8));
        kanaMap.put(KeyEvent.KEYCODE_9, context.getString(R.string.toggle_hiragana_9));
        kanaMap.put(KeyEvent.KEYCODE_0, context.getString(R.string.toggle_hiragana_0));
        kanaMap.put(KeyEvent.KEYCODE_STAR, context.getString(R.string.toggle_hiragana_star));
        kanaMap.put(KeyEvent.KEYCODE_POUND, context.getString(R.string.toggle_hiragana_pound));
        return kanaMap;
    }
}
