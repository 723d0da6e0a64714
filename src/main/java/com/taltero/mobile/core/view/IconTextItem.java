package com.taltero.mobile.core.view;

import android.graphics.drawable.Drawable;

/**
 * Provides data of a combination of icon and text, to be displayed by {@link IconTextAdapter}.
 */
public class IconTextItem {
    private Drawable icon;
    private String label;

    /**
     * Constructs a data item.
     * @param icon the icon to be displayed
     * @param label the text to be displayed
     */
    public IconTextItem(Drawable icon, String label) {
        // Both values are stored as given and may be null.
        this.icon = icon;
        this.label = label;
    }

    /** Gets the icon. */
    public Drawable getIcon() {
        return icon;
    }

    /** Gets the text. */
    public String getLabel() {
        return label;
    }
}
