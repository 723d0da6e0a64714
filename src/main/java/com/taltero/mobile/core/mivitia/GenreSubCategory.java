/*
 * A named group of genres that can be deep-copied.
 */
package com.taltero.mobile.core.mivitia;

import java.util.ArrayList;
import java.util.Iterator;

public class GenreSubCategory implements Cloneable {
    String name;
    ArrayList genres;

    public GenreSubCategory(String name, ArrayList genres) {
        this.name = name;
        this.genres = genres;
    }

    @Override
    public GenreSubCategory clone() {
        try {
            // super.clone copies fields shallowly, so the genre list is swapped for a new one
            // holding a clone of each Genre, and edits to the copy's genres do not reach the
            // original.
            GenreSubCategory clone = (GenreSubCategory) super.clone();
            clone.genres = new ArrayList(this.genres.size());
            Iterator it = this.genres.iterator();

            while (it.hasNext()) {
                Genre genre = (Genre) it.next();
                clone.genres.add(genre.clone());
            }

            return clone;
        } catch (CloneNotSupportedException exception) {
            throw null;
        }
    }
}
