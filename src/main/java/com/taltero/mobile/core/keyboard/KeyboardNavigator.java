package com.taltero.mobile.core.keyboard;

/**
 * Models a grid of rows with getColumnCount cells each; fillKeyLabels fills one row by its index.
 */
interface KeyboardNavigator {
    void clearSelection();

    int getColumnCount();

    int getRowCount();

    int getItemCount();

    void fillKeyLabels(int row, KeyRow keyRow);

    /** Called before rows first..first+count-1 are filled; nothing to prepare by default. */
    default void prepareKeyLabels(int first, int count) {
    }

    void moveSelection(int i, int i2);
}
