/*
 * Builds tables from key codes and action ids to display names, then turns a combined code into a
 * label such as "Ctrl+A". Modifier names come from flag bits 0x1000 to 0x4000, and the base key
 * comes from the low eight bits.
 */
package app.keybind;

import android.content.res.Resources;
import android.util.SparseArray;
import android.view.KeyEvent;

import com.welralin.atokmobile2.pv.service.R;

public class KeyNameMap {
    private final SparseArray keyCodeNames = new SparseArray();
    private final SparseArray actionNames = new SparseArray();

    public KeyNameMap(Resources res) {
        // The letters go in first so that resource entries with the same code replace them.
        for (int i = 0; i < 26; i++) {
            this.keyCodeNames.put(KeyEvent.KEYCODE_A + i, new String(new char[]{(char) (i + 65)}));
        }
        // The code and name arrays are paired by index; a name array shorter than its code array
        // throws ArrayIndexOutOfBoundsException.
        int[] keyCodes = res.getIntArray(R.array.key_code);
        String[] labels = res.getStringArray(R.array.key_name);
        for (int i = 0; i < keyCodes.length; i++) {
            this.keyCodeNames.put(keyCodes[i], labels[i]);
        }
        int[] actCodes = res.getIntArray(R.array.action_code);
        String[] actNames = res.getStringArray(R.array.action_name);
        for (int i = 0; i < actCodes.length; i++) {
            this.actionNames.put(actCodes[i], actNames[i]);
        }
    }

    /**
     * Example: 4125 is 0x1000 plus KEYCODE_A (29), which gives "Ctrl" and then "+A", so "Ctrl+A".
     * Table codes above 255 never match the masked value. An unknown base key yields only the
     * modifiers, or an empty string.
     */
    public String keyComboName(int keyCode) {
        String result = appendModifiers("", keyCode);
        for (int i = 0; i < this.keyCodeNames.size(); i++) {
            int k = this.keyCodeNames.keyAt(i);
            if ((keyCode & 255) == k) {
                if (result.length() > 0) {
                    result = result + "+";
                }
                result = result + ((String) this.keyCodeNames.get(k));
            }
        }
        return result;
    }

    /**
     * Returns null for an id with no entry.
     */
    public String actionName(int actionId) {
        return (String) this.actionNames.get(actionId);
    }

    // modifier flags: 0x1000 Ctrl, 0x2000 Shift, 0x4000 Alt
    private String appendModifiers(String text, int code) {
        String result = text;
        if ((code & 0x1000) != 0) {
            result = result + "Ctrl";
        }
        if ((code & 0x2000) != 0) {
            if (result.indexOf("Ctrl") != -1) {
                result = result + "+";
            }
            result = result + "Shift";
        }
        if ((code & 0x4000) != 0) {
            if (result.indexOf("Ctrl") != -1 || result.indexOf("Shift") != -1) {
                result = result + "+";
            }
            result = result + "Alt";
        }
        return result;
    }
}
