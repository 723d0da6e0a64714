/*
 * Lays out one row of symbol keys, either as a horizontal strip with an optional head key on the
 * left or as a vertical column. Keys are placed by accumulating a float size and truncating each
 * edge, so key sizes add up without gaps. It also finds the key under a point and sets labels,
 * hints, text, highlighting and a flag on keys by index.
 */
package com.taltero.mobile.core.keyboard;

import android.inputmethodservice.Keyboard;

class KeyRow {
    private static final int[] HEAD_CODES = new int[]{-99};
    private static final int[] SYMBOL_CODES = new int[]{-80};
    final AtokKey[] keys;
    final AtokKey headKey;

    public KeyRow(Keyboard.Row row, int columns, int startX, int startY, int headWidth, float keyWidth, float keyHeight, boolean showHead) {
        keys = new AtokKey[columns];
        // The head key exists only when there is room for it, but the row keys are still shifted
        // right by headWidth.
        if (showHead && headWidth > 0) {
            headKey = new AtokKey(row, HEAD_CODES, KeyCategory.HEAD, startX, startY, headWidth, (int) keyHeight);
        } else {
            headKey = null;
        }
        if (showHead) {
            float currentX = startX + headWidth;
            for (int index = 0; index < columns; ++index) {
                int keyLeft = (int) currentX;
                currentX += keyWidth;
                // Width is the difference of truncated edges; with keyWidth 33.5 the widths are
                // 33, 34 and 33, covering exactly 100 pixels.
                keys[index] = new AtokKey(row, SYMBOL_CODES, KeyCategory.KIGOU, keyLeft, startY, (int) currentX - keyLeft, (int) keyHeight);
            }
        } else {
            int currentY = startY;
            for (int index = 0; index < columns; ++index) {
                // Each key's bottom edge is startY plus the truncated running total; with
                // keyHeight 40.5 the heights are 40, 41 and 40.
                int keyHeightPx = (int) ((index + 1) * keyHeight + startY - currentY);
                keys[index] = new AtokKey(row, SYMBOL_CODES, KeyCategory.KIGOU, startX, currentY, (int) keyWidth, keyHeightPx);
                currentY += keyHeightPx;
            }
        }
    }

    public int getKeyWidth(int index) {
        return keys[index].width;
    }

    public AtokKey findKeyAt(int x, int y) {
        AtokKey result = null;
        if (keys.length == 0) {
            return null;
        }
        for (AtokKey key : keys) {
            // Keys with no label are skipped, so the first labeled key containing the point wins.
            if (!key.isInside(x, y) || key.label == null) {
                continue;
            }
            result = key;
            break;
        }
        return result;
    }

    public void setKeyRepeatable(int index, boolean repeatable) {
        // The flag is stored in the key's isTab field.
        keys[index].isTab = repeatable;
    }

    public void setKeyHint(int index, CharSequence hint) {
        keys[index].caption = hint;
    }

    public void setHeadLabel(String label) {
        if (headKey != null) {
            headKey.setLabel(label);
        }
    }

    public void setKeyLabel(int index, CharSequence label) {
        keys[index].setLabel(label);
    }

    public void setKeyHighlighted(int index, boolean highlighted) {
        keys[index].highlighted = highlighted;
    }

    public void setKeyText(int index, CharSequence text) {
        keys[index].text = text;
    }
}
