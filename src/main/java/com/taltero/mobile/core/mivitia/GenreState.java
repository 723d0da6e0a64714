/*
 * Marks a genre as unchanged, updated or new, and pairs each state with the label fromName parses
 * and an icon drawable.
 */
package com.taltero.mobile.core.mivitia;

import com.welralin.atokmobile2.pv.service.R;

enum GenreState {
    /**
     * This icon value is never loaded; GenreViews hides the icon for None.
     */
    None("none", -1),
    Update("update", R.drawable.genre_icon_update),
    New("new", R.drawable.genre_icon_new);

    GenreState(String label, int iconRes) {
        this.label = label;
        this.iconRes = iconRes;
    }

    final String label;
    final int iconRes;

    /**
     * Unknown names return null.
     */
    public static GenreState fromName(String name) {
        switch(name) {
            case "none":
                return GenreState.None;
            case "update":
                return GenreState.Update;
            case "new":
                return GenreState.New;
            default:
                return null;
        }
    }
}
