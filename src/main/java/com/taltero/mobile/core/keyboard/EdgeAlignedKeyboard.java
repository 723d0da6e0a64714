/*
 * Widens or narrows each keyboard row so that its right edge lands on
 * AtokBaseKeyboard.displayWidth. As the parent class creates keys from XML, each key is collected
 * into the list for its row. When a key carrying the right-edge flag arrives, every collected key
 * is rescaled and the list is reset. The row state is static and shared by all instances, so keys
 * must be created one row at a time.
 */
package com.taltero.mobile.core.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.inputmethodservice.Keyboard;

import com.taltero.mobile.core.common.KeyboardSettings;

import java.util.ArrayList;

/*package-private*/ abstract class EdgeAlignedKeyboard extends SplittableKeyboard {
    /**
     * Keys seen so far in lastRow. The list is cleared when a new parent row starts or after that
     * row has been scaled.
     */
    private static ArrayList rowKeys = new ArrayList();

    private static Keyboard.Row lastRow;

    protected EdgeAlignedKeyboard(Context context, KeyboardType keyboardType, AtokKeyboardView inputView, KeyboardSettings settings) {
        super(context, keyboardType, inputView, settings);
    }

    protected Keyboard.Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        Keyboard.Key key = super.createKeyFromXml(res, parent, x, y, parser);
        if (lastRow != parent) {
            rowKeys.clear();
            lastRow = parent;
        }

        rowKeys.add(key);
        // When the right-edge key is reached, scale the whole row to fill the display width
        if ((key.edgeFlags & 2) != 0) {
            int rightX = key.x + key.width;
            // Rows that already end within a pixel of the display width are left unscaled.
            if (Math.abs(AtokBaseKeyboard.displayWidth - rightX) >= 1) {
                float scale = (float) AtokBaseKeyboard.displayWidth / (float) rightX;

                for (Keyboard.Key k : (ArrayList<Keyboard.Key>) rowKeys) {
                    // Both edges are scaled and truncated, so a key's new right edge equals its
                    // neighbour's new x and no gaps appear. Example: with displayWidth 1080 and
                    // rightX 1000 the scale is 1.08, so x 500 and width 100 (right edge 600)
                    // become x 540 and width 108 (right edge 648).
                    int k_x = k.x;
                    k.width += k_x;
                    k_x = (int) ((float) k_x * scale);
                    k.x = k_x;
                    k.width = (int) ((float) k.width * scale) - k_x;
                }
            }

            rowKeys.clear();
        }

        return key;
    }
}
