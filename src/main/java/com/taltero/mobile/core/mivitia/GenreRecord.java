/*
 * Holds a named genre record with its list of sub-category items; clone copies the record and
 * gives the copy a new list of cloned items, so changes to the copy's items leave the original
 * untouched.
 */
package com.taltero.mobile.core.mivitia;

import java.util.ArrayList;

public class GenreRecord implements Cloneable {
    String name;
    ArrayList items;

    public GenreRecord(String name, ArrayList items) {
        this.name = name;
        this.items = items;
    }
    @Override
    public GenreRecord clone() {
        try {
            GenreRecord cloned = (GenreRecord) super.clone();
            cloned.items = new ArrayList(this.items.size());
            for(GenreSubCategory item : (ArrayList<GenreSubCategory>)this.items) {
                cloned.items.add(item.clone());
            }
            return cloned;
        } catch (CloneNotSupportedException e) {
            throw null;
        }
    }
}
