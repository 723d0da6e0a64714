/*
 * Plain value holders for keyboard geometry and colours. The base class carries the shared gap,
 * size and label colours, and three nested subclasses add key metrics, spacing and drawables.
 * There is no behaviour beyond selecting a drawable.
 */
package com.taltero.mobile.core.keyboard;

import android.graphics.drawable.Drawable;

abstract class KeyboardSpec {
    int gap;
    int height;
    int width;
    /** Label colours, normal and pressed. */
    int labelColor;
    int pressedLabelColor;

    static final class KeyMetrics extends KeyboardSpec {
        int keyHeight;
        int keyWidth;
        int offsetX = 0;
        int offsetY = 0;
        int rowHeight;
        int shift = 0;
        int borderColor;
        int overlayColor;

    }

    static final class KeySpacing extends KeyboardSpec {
        int horizontal;
        int vertical;
    }

    static final class KeyDrawables extends KeyboardSpec {
        int backgroundColor;
        /**
         * Three slots each for the normal and pressed states; getDrawable takes the index 0 to 2,
         * and a slot never filled returns null.
         */
        final Drawable[] normalDrawables = new Drawable[3];
        final Drawable[] pressedDrawables = new Drawable[3];

        public Drawable getDrawable(int index, boolean pressed) {
            return pressed ? this.pressedDrawables[index] : this.normalDrawables[index];
        }
    }
}
