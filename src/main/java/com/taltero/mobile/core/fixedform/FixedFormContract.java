/*
 * Column lists for queries on fixed-form categories and sentences; each starts with _id, which
 * cursor adapters need as the row id.
 */
package com.taltero.mobile.core.fixedform;

import android.provider.BaseColumns;

public abstract class FixedFormContract implements BaseColumns {
    static final String[] CATEGORY_PROJECTION = new String[] {
            "_id",
            "title",
            "sort_index" };

    static final String[] SENTENCE_PROJECTION = new String[] {
            "_id",
            "title",
            "content",
            "category",
            "sort_index" };
}
