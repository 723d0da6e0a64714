/*
 * Holds the id, name, path and url of one genre; it is Serializable, and the check adapter tracks
 * genres by this id.
 */
package com.taltero.mobile.core.mivitia;

import java.io.Serializable;

public class GenreSummary implements Serializable {
    int id;
    String name;
    String path;
    String url;

    public GenreSummary(int id, String name, String path, String url) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.url = url;
    }
}
