/*
 * Tracks whether a hardware keyboard is in use and translates its key codes, action codes and
 * characters for the input method. updateKeyboardState sets presence from the Configuration, and
 * onKeyEvent sets it when a character key arrives from a real device. Switching presence on fills
 * the lookup tables and the two mappers through refreshMaps. The map and translate methods use
 * those tables only while isHardKeyboardActive holds; otherwise they return 0 or the raw value.
 * clearState disables tracking until onConfigurationChanged turns it back on.
 */
package app.keybind;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class HardKeyboardState {
    private BaseKanaKeyMapper softKeyMap;
    private boolean hardKeyboardPresent = false;
    private boolean enabled = true;
    private BaseKanaKeyMapper hardKeyMap;
    private SparseIntArray actionCodeMap;
    private boolean inputDeviceSeen = false;
    private KeyBindPopup keyEventHandler;
    /**
     * Decided once, when the object is built, from the device brand and product.
     */
    private final boolean supportsHardKeys = detectHardKeys();
    private SparseIntArray keyCodeMap;

    /**
     * Returns null when no input method service exists yet; refreshMaps then leaves the field null
     * and tries again on its next call. Ids 1 to 5 come from fixed key codes, two of which share
     * id 3. Ids 6 to 10 come from user-set codes, and if a code repeats, the later id wins.
     */
    private SparseIntArray buildActionCodeMap() {
        BaseAtokInputMethodService ime = BaseAtokInputMethodService.getInstance();
        if (ime == null) {
            return null;
        }
        SparseIntArray map = new SparseIntArray();
        KeyboardSettings prefs = ime.getInputSettings();
        map.put(61, 1);
        map.put(20, 2);
        map.put(19, 3);
        map.put(8253, 3);
        map.put(22, 4);
        map.put(21, 5);
        map.put(prefs.getCustomKeyCode(6), 6);
        map.put(prefs.getCustomKeyCode(7), 7);
        map.put(prefs.getCustomKeyCode(8), 8);
        map.put(prefs.getCustomKeyCode(9), 9);
        map.put(prefs.getCustomKeyCode(10), 10);
        return map;
    }

    /**
     * Several key codes share a target; for example, 111 and 4168 both give -14. For unlisted
     * codes, SparseIntArray.get returns 0.
     */
    private SparseIntArray buildKeyCodeMap() {
        SparseIntArray map = new SparseIntArray();
        map.put(4137, -60);
        map.put(4138, -20);
        map.put(4168, -14);
        map.put(111, -14);
        map.put(4131, -11);
        map.put(112, -11);
        map.put(4132, -5);
        map.put(136, -54);
        map.put(4145, -54);
        map.put(137, -55);
        map.put(4133, -55);
        map.put(138, -56);
        map.put(4139, -56);
        map.put(139, -57);
        map.put(4140, -57);
        map.put(140, -58);
        map.put(4167, -58);
        map.put(67, -5);
        map.put(8258, -12);
        map.put(4162, -12);
        map.put(124, -21);
        map.put(21, -17);
        map.put(4135, -17);
        map.put(4117, -22);
        map.put(22, -18);
        map.put(4136, -18);
        map.put(4118, -23);
        map.put(4237, -69);
        // The emoji setting is read only when the map is built. resetCaches does not clear
        // keyCodeMap, so a later change to that setting does not reach this entry.
        map.put(12425, SystemUtils.isEmojiPickerEnabled() ? -268385024 : -268405504);
        map.put(12426, -268409600);
        map.put(12427, -268413696);
        map.put(12428, -268401408);
        map.put(12429, -268397312);
        map.put(4238, -35);
        
        return map;
    }

    /**
     * True only when the soft mapper is loaded, the device id resolves to an InputDevice, and
     * either the id is 0 or the device name equals the soft mapper's layout name.
     */
    private boolean isFromHardDevice(KeyEvent event) {
        int deviceId = event.getDeviceId();
        InputDevice device = InputDevice.getDevice(deviceId);
        
        return softKeyMap != null && device != null && 
               (deviceId == 0 || softKeyMap.getLayoutName().equals(device.getName()));
    }

    /**
     * Fills only the fields that are still null, so repeated calls keep the existing tables; to
     * rebuild one, null it first, as resetCaches does.
     */
    private void refreshMaps(Configuration config) {
        if (keyCodeMap == null) {
            keyCodeMap = buildKeyCodeMap();
        }
        
        if (actionCodeMap == null) {
            actionCodeMap = buildActionCodeMap();
        }
        
        if (hardKeyMap == null) {
            hardKeyMap = DeviceKeyboards.selectHandler(config, false);
        }
        
        if (softKeyMap == null) {
            softKeyMap = DeviceKeyboards.selectHandler(config, true);
        }
    }

    private boolean detectHardKeys() {
        String brand = Build.BRAND;
        String product = Build.PRODUCT;
        
        // One brand qualifies for any product and a second only for the two listed products; every
        // other brand gets false. Case is ignored.
        if ("samsung".equalsIgnoreCase(brand)) {
            return true;
        }
        
        // KDDI SCL21 / SCL22
        if ("KDDI".equalsIgnoreCase(brand)) {
            return "SCL21".equalsIgnoreCase(product) || 
                   "SCL22".equalsIgnoreCase(product);
        }
        
        return false;
    }

    /**
     * The masks 15 and 4080 split inputType into its class and variation fields. Example: 129
     * gives class 1 with variation 128, so the result is false; class 1 with variation 0 gives
     * true. Classes 2 to 4 are refused, and any other class, including 0, is accepted.
     */
    public boolean acceptsHardKeyInput(EditorInfo editorInfo) {
        int inputType = editorInfo.inputType;
        int inputClass = inputType & 15;
        
        switch (inputClass) {
            case 1:
                int variation = inputType & 4080;
                return variation != 128 && variation != 144 && variation != 224;
            case 2:
            case 3:
            case 4:
                return false;
            default:
                return true;
        }
    }

    public void resetPending() {
        inputDeviceSeen = false;
    }

    /**
     * Both an unmapped code and an inactive keyboard yield 0, so callers cannot tell the two
     * apart.
     */
    public int mapKeyCode(int keyCode) {
        return !isHardKeyboardActive() ? 0 : keyCodeMap.get(keyCode);
    }

    /**
     * When inactive, shiftPressed and keyCode are ignored and the event's own Unicode character is
     * returned.
     */
    public int translateKey(boolean shiftPressed, int keyCode, KeyEvent event) {
        if (isHardKeyboardActive()) {
            return isFromHardDevice(event) ? 
                   softKeyMap.mapChar(shiftPressed, keyCode, event) : 
                   hardKeyMap.mapChar(shiftPressed, keyCode, event);
        }
        return event.getUnicodeChar();
    }

    public int translateMetaKey(int keyCode, KeyEvent event) {
        if (isHardKeyboardActive()) {
            return isFromHardDevice(event) ? 
                   softKeyMap.translateKeyCode(event) : 
                   hardKeyMap.translateKeyCode(event);
        }
        return keyCode;
    }

    public void clearState() {
        enabled = false;
        hardKeyboardPresent = false;
        inputDeviceSeen = false;
    }

    /**
     * Acts only while disabled: it re-enables tracking and then rereads presence from config,
     * since updateKeyboardState does nothing while disabled.
     */
    public void onConfigurationChanged(KeyboardSettings prefs, Configuration config) {
        if (!enabled) {
            enabled = true;
            updateKeyboardState(prefs, config);
        }
    }

    public int mapActionCode(int actionCode) {
        return !isHardKeyboardActive() ? 0 : actionCodeMap.get(actionCode);
    }

    public SparseIntArray getKeyCodeMap() {
        return keyCodeMap;
    }

    public SparseIntArray getActionCodeMap() {
        return actionCodeMap;
    }

    /**
     * Created once, with the first service passed in; later calls return that handler whatever
     * their argument, until resetCaches drops it.
     */
    public KeyBindPopup getKeyEventHandler(BaseAtokInputMethodService ime) {
        if (keyEventHandler == null) {
            keyEventHandler = new KeyBindPopup(ime, this);
        }
        return keyEventHandler;
    }

    public CharSequence getKeyLabel(int keyCode, Context ctx) {
        return enabled && hardKeyboardPresent ? 
               (CharSequence) hardKeyMap.getToggleKanaMap(ctx).get(keyCode) : null;
    }

    public boolean supportsHardKeysNow() {
        return supportsHardKeys;
    }

    public boolean isHardKeyboardActive() {
        return enabled && hardKeyboardPresent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDeviceSeen() {
        return enabled && inputDeviceSeen;
    }

    public boolean updateKeyboardState(KeyboardSettings prefs, Configuration config) {
        if (!enabled) return false;
        
        boolean previousState = hardKeyboardPresent;
        boolean currentState;
        
        // Example: with isLimitedHardKeyboard false, config.keyboard 2 and no keyboard before,
        // currentState is true, so refreshMaps runs and true is returned. A change to off also
        // returns true but leaves the maps alone.
        if (DeviceKeyboards.isLimitedHardKeyboard()) {
            currentState = config.hardKeyboardHidden == 1;
        } else {
            currentState = config.keyboard != 1;
        }
        
        hardKeyboardPresent = currentState;
        
        boolean stateChangedToOn = currentState && !previousState;
        boolean stateChangedToOff = !currentState && previousState;
        boolean stateChanged = stateChangedToOn || stateChangedToOff;
        
        if (stateChangedToOn) {
            refreshMaps(config);
        }
        
        return stateChanged;
    }

    public void onKeyEvent(KeyEvent event, Context ctx) {
        // Only a device accepted by detectHardKeys, while enabled and not yet present, can switch
        // presence on here; a character from device id 0 never does.
        if (!supportsHardKeys) return;
        
        boolean hasUnicodeChar = event.getUnicodeChar() != 0;
        boolean hasValidDevice = event.getDeviceId() != 0;
        
        if (enabled && !hardKeyboardPresent && hasUnicodeChar && hasValidDevice) {
            
            // Both flags become true here, because the branch already requires both conditions.
            inputDeviceSeen = hasUnicodeChar && hasValidDevice;
            hardKeyboardPresent = inputDeviceSeen;
            
            refreshMaps(ctx.getResources().getConfiguration());
        }
    }

    /**
     * When the service exists, rebuilds the mappers and the action table from the current
     * configuration; keyCodeMap is kept. The handler is dropped in either case.
     */
    public void resetCaches() {
        Context ctx = BaseAtokInputMethodService.getInstance();
        if (ctx != null) {
            hardKeyMap = null;
            softKeyMap = null;
            actionCodeMap = null;
            refreshMaps(ctx.getResources().getConfiguration());
        }
        keyEventHandler = null;
    }
}
