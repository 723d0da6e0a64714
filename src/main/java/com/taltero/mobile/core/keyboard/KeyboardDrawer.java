/*
 * Wraps a KeyDrawer for one keyboard, keeping the theme canvas colour and the display density
 * alongside it. Each key is forwarded to the drawer with its pressed state. drawKeys first
 * refreshes the drawer's text-size cache when needed and then draws ungrouped keys one by one.
 * Keys that share a group name are handed to the drawer together, so a group gets a single pressed
 * state.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.widget.TextView;

import com.taltero.mobile.core.common.KeyboardSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class KeyboardDrawer {
    private final float density;
    private int backgroundColor;
    private KeyDrawer drawer;

    KeyboardDrawer(Context context, KeyboardSettings settings) {
        this.drawer = settings.createKeyboardLayout(context);
        this.backgroundColor = settings.getThemeColors().canvasColor;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    KeyboardDrawer(Resources resources, KeyDrawer keyboardLayout) {
        this.drawer = keyboardLayout;
        this.backgroundColor = this.drawer.theme.canvasColor;
        this.density = resources.getDisplayMetrics().density;
    }

    KeyPainter createPainter() {
        return new KeyPainter(this.drawer, this.density);
    }

    void drawKey(Canvas canvas, AtokKey key, boolean highlights, TextView tabViewCache) {
        // A key counts as pressed only while it is also enabled, so disabled keys never draw as
        // pressed.
        this.drawer.drawKey(canvas, key, key.pressed && key.enabled, highlights, tabViewCache);
    }

    void drawKeyGroup(Canvas canvas, ArrayList<AtokKey> keys, boolean footerVisible) {
        // If any key in the group is pressed and enabled, the whole group is drawn with the
        // pressed background. The loop stops at the first such key.
        boolean headBg = false;
        int sz = keys.size();
        for (int i = 0; i < sz; i++) {
            AtokKey key = keys.get(i);
            if (key.pressed && key.enabled) {
                headBg = true;
                break;
            }
        }
        // The headBg value the caller passed to drawKeyGroup arrives as footerVisible and is
        // forwarded in that position.
        this.drawer.drawKeys(canvas, keys, headBg, footerVisible);
    }

    void drawKeys(Canvas canvas, List<? extends AtokKey> act, boolean headBg, TextView tabViewCache) {
        int sz = act.size();
        // Only the second key decides whether text sizes need work, so lists of zero or one key
        // skip this step.
        AtokKey secondKey = sz > 1 ? act.get(1) : null;
        if (secondKey != null && KeyDrawer.isSpecialOrHead(secondKey)) {
            // When the layout has changed, the cache is cleared and the new key recorded before
            // sizes are computed for the whole list. Otherwise the existing sizes are only
            // updated.
            if (this.drawer.isLayoutChanged(secondKey)) {
                this.drawer.resetCache();
                this.drawer.setLastKey(secondKey);
                this.drawer.computeGroupTextSizes(act);
            } else {
                this.drawer.updateKeyTextSizes(act);
            }
        }
        // Keys that share a group name are collected and drawn together after the ungrouped keys
        HashMap<Object, ArrayList<AtokKey>> groups = null;
        for (int i = 0; i < sz; i++) {
            AtokKey key = act.get(i);
            // TAB keys use the cached TextView only when one is given. Without one, they fall
            // through to the grouping checks below.
            if (tabViewCache != null && key.style == KeyCategory.TAB) {
                drawKey(canvas, key, headBg, tabViewCache);
            } else if (key.groupName == null) {
                drawKey(canvas, key, headBg, (TextView) null);
            } else {
                if (groups == null) {
                    groups = new HashMap<>();
                }
                ArrayList<AtokKey> group = groups.get(key.groupName);
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(key.groupName, group);
                }
                group.add(key);
            }
        }
        if (groups != null) {
            // HashMap iteration does not follow insertion order, so the groups may be drawn in any
            // order relative to each other.
            for (ArrayList<AtokKey> group2 : groups.values()) {
                drawKeyGroup(canvas, group2, headBg);
            }
        }
    }

    final void drawBackground(Canvas canvas) {
        canvas.drawColor(this.backgroundColor);
    }

    void reset() {
        this.drawer.resetCache();
    }
}
