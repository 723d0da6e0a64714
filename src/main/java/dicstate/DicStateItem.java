package dicstate;

import android.graphics.drawable.Drawable;

/**
 * A dictionary tab of the candidate information popup, made from its record.
 */
public final class DicStateItem {
    private final DicRecord record;
    private final Drawable icon;

    private DicStateItem(DicRecord record, Drawable icon) {
        this.record = record;
        this.icon = icon;
    }

    public static DicStateItem fromRecord(DicRecord record, Drawable icon) {
        return new DicStateItem(record, icon);
    }

    public String getKey() {
        return this.record.key;
    }

    public String getTitle() {
        return this.record.title;
    }
}
