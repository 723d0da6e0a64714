package com.taltero.mobile.core.keyboard;

/**
 * Models a grid of rows with getColumnCount cells each; fillKeyLabels fills one row by its index.
 */
interface KeyboardNavigator {
    void clearSelection();

    int getColumnCount();

    int getRowCount();

    int getItemCount();

    void fillKeyLabels(int i, KeyRow keyRow);

    void moveSelection(int i, int i2);
}
