/*
 * Adds only a touch handler to AtokBaseKeyboard. On its first call, createPopupMenu builds a plain
 * KeyboardTouchHandler, and later calls return that same instance, ignoring the service they pass.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;

import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;

public final class AtokSymbolKeyboard extends AtokBaseKeyboard {
    private KeyboardTouchHandler touchHandler;

    AtokSymbolKeyboard(Context service, KeyboardType type, AtokKeyboardView keyboardView, KeyboardSettings themeTemplate) {
        super(service, type, keyboardView, themeTemplate);
    }

    @Override
    KeyboardTouchHandler createPopupMenu(BaseAtokInputMethodService service) {
        if (this.touchHandler == null) {
            this.touchHandler = new KeyboardTouchHandler(service, this);
        }
        return this.touchHandler;
    }
}
