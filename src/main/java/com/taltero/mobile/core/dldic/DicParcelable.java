/*
 * Carries a dictionary's id, version, title, description, state, and its index and body byte
 * arrays through a Parcel, and converts them into a DictionaryInfo. writeToParcel and the private
 * Parcel constructor use the same field order, and each array is preceded by its size.
 */
package com.taltero.mobile.core.dldic;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 辞書情報を Parcel 経由で受け渡すためのクラス．
 */
public final class DicParcelable implements Parcelable {
    /**
     * Required by Parcelable; it rebuilds an instance through the private constructor.
     */
    public static final Parcelable.Creator<DicParcelable> CREATOR = new Parcelable.Creator<DicParcelable>() {
        @Override
        public DicParcelable createFromParcel(Parcel in) {
            return new DicParcelable(in);
        }

        @Override
        public DicParcelable[] newArray(int size) {
            return new DicParcelable[size];
        }
    };
    private int dictionaryId;
    private int version;
    private String title;
    private String description;
    private int state;
    private int bodySize;
    private int indexSize;
    private byte[] bodyData;
    private byte[] indexData;

    public DicParcelable() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, with the index before the body. Each size
     * field allocates the array that readByteArray fills, so it must equal the length of the array
     * written after it.
     */
    private DicParcelable(Parcel in) {
        dictionaryId = in.readInt();
        version = in.readInt();
        title = in.readString();
        description = in.readString();
        state = in.readInt();
        indexSize = in.readInt();
        indexData = new byte[indexSize];
        in.readByteArray(indexData);
        bodySize = in.readInt();
        bodyData = new byte[bodySize];
        in.readByteArray(bodyData);
    }

    /**
     * Returns an independent copy, so the DictionaryInfo cannot change this object's arrays; null
     * passes through unchanged.
     */
    private static byte[] copyBytes(byte[] original) {
        if (original != null) {
            int length = original.length;
            byte[] copy = new byte[length];
            System.arraycopy(original, 0, copy, 0, length);
            return copy;
        } else {
            return null;
        }
    }

    /**
     * 辞書情報オブジェクトに変換します．
     *
     * @return 辞書情報オブジェクト
     */
    DictionaryInfo toDictionaryData() {
        byte[] db = copyBytes(bodyData);
        byte[] ib = copyBytes(indexData);
        // Only state 0 sets the third DictionaryInfo argument to true; the id, version, title and
        // description are not used in this conversion.
        boolean ic = state == 0;
        return new DictionaryInfo(db, ib, ic);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(dictionaryId);
        dest.writeInt(version);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(state);
        dest.writeInt(indexSize);
        dest.writeByteArray(indexData);
        dest.writeInt(bodySize);
        dest.writeByteArray(bodyData);
    }
}
