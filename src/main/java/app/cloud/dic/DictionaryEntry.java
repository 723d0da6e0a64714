/*
 * Holds one dictionary search hit: id, reading, written form, part of speech and the three
 * slash-split lists; getters exist only for categories, hyoki and yomi.
 */
package app.cloud.dic;

import java.util.Arrays;
import java.util.List;

/**
 * ディクショナリエントリ
 */
public final class DictionaryEntry {
    private List categories;
    private String hinsi;
    private String hyoki;
    private int id;
    private List webdrts;
    private List comments;
    private String yomi;

    public DictionaryEntry(int id, String yomi, String hyoki, String hinsi, String[] categories, String[] webdrts, String[] comments) {
        this.id = id;
        this.yomi = yomi;
        this.hyoki = hyoki;
        this.hinsi = hinsi;
        // Arrays.asList wraps each array as a fixed-size list backed by it, so add or remove
        // throws and changes to the array show through.
        this.categories = Arrays.asList(categories);
        this.webdrts = Arrays.asList(webdrts);
        this.comments = Arrays.asList(comments);
    }

    public List getCategories() {
        return this.categories;
    }

    public String getHyoki() {
        return this.hyoki;
    }

    public String getYomi() {
        return this.yomi;
    }
}
