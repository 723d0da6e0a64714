package com.taltero.mobile.core.mivitia;

import java.util.List;

/**
 * One genre dictionary of the genre list: path is the server path of its zip, url the path of its
 * page. version (compared as a number on update) is the modification date, sortKey (newest first
 * among new genres) the creation date.
 */
public class Genre implements Cloneable {
    int id;
    String name;
    String path;
    String url;
    boolean forPremium;
    boolean prefixed;
    String dateCreated;
    String dateModified;
    String version;
    String sortKey;
    List words;
    GenreState state;

    public Genre(int id, String name, String path, String url, boolean forPremium, boolean prefixed,
            String dateCreated, String dateModified, List words, GenreState state) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.url = url;
        this.forPremium = forPremium;
        this.prefixed = prefixed;
        this.dateCreated = dateCreated;
        this.dateModified = dateModified;
        this.version = dateModified;
        this.sortKey = dateCreated;
        this.words = words;
        this.state = state;
    }

    @Override
    public Genre clone() {
        try {
            return (Genre) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
