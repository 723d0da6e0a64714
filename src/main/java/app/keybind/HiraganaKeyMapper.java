/*
 * Maps soft keys, star, pound, pict-symbols and switch-charset to negative codes and passes every
 * other key through. It also builds, once per instance, a table from keypad keys to kana strings.
 */
package app.keybind;

import android.content.Context;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

public class HiraganaKeyMapper extends BaseKanaKeyMapper {

    /****************************************************************************************
     *
     * Mapping Hiragana layout
     *
     ****************************************************************************************/
    @Override
    public int translateKeyCode(KeyEvent event) {
        int keycode = event.getKeyCode();
        // Two pairs share a code: SOFT_LEFT and PICTSYMBOLS both become -83, and SOFT_RIGHT and
        // SWITCH_CHARSET both become -84. Code after this step cannot tell the keys in a pair
        // apart.
        switch (keycode) {
            case KeyEvent.KEYCODE_SOFT_LEFT:
                keycode = -83;
                break;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
                keycode = -84;
                break;
            case KeyEvent.KEYCODE_STAR:
                keycode = -86;
                break;
            case KeyEvent.KEYCODE_POUND:
                keycode = -85;
                break;
            case KeyEvent.KEYCODE_PICTSYMBOLS:
                keycode = -83;
                break;
            case KeyEvent.KEYCODE_SWITCH_CHARSET:
                keycode = -84;
                break;
        }
        LogHelper.logDebugMessage("keycode: " + Integer.toHexString(keycode));
        return keycode;
    }

    /****************************************************************************************
     *
     * Toggle keyboard functions
     *
     ****************************************************************************************/
    protected SparseArray kanaMap = null;

    @Override
    public SparseArray getToggleKanaMap(Context context) {
        // Built on the first call and reused afterwards. Strings resolved from the first context
        // are kept even if a later context would resolve differently. The field is protected, so a
        // subclass override fills the same cache.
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
        kanaMap.put(KeyEvent.KEYCODE_0, "わをん、。ー？！～・\u3000ゎ");
        kanaMap.put(KeyEvent.KEYCODE_STAR, context.getString(R.string.toggle_hiragana_star));
        kanaMap.put(KeyEvent.KEYCODE_POUND, context.getString(R.string.toggle_hiragana_pound));
        return kanaMap;
    }
}
