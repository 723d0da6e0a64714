/*
 * Parcelable record of one image edit: rotation, fixed-aspect and flip flags, output width and
 * height, a path, and source, output and preview URIs. The shown code sets fields only in its
 * constructors, so every value is fixed once an instance exists. writeToParcel and the private
 * Parcel constructor must use the same field order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.taltero.mobile.core.theme;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.taltero.mobile.core.common.SystemUtils;

class ImageEditingInfo implements Parcelable {
    /**
     * newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<ImageEditingInfo> CREATOR = new Parcelable.Creator<ImageEditingInfo>() {
        @Override
        public ImageEditingInfo createFromParcel(Parcel in) {
            return new ImageEditingInfo(in);
        }

        @Override
        public ImageEditingInfo[] newArray(int size) {
            return new ImageEditingInfo[size];
        }
    };

    /**
     * These defaults stay in place when the four-argument constructor is used: zero rotation, zero
     * output size and no flip.
     */
    private int rotation = 0;
    private boolean aspectFixed = false;
    private boolean flipped = false;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private final String path;
    private Uri sourceUri = null;
    private Uri outputUri = null;
    private Uri previewUri = null;

    ImageEditingInfo(String path, Uri sourceUri, Uri outputUri, Uri previewUri) {
        // Aspect is fixed by default, except in test builds, where it starts unfixed.
        aspectFixed = !SystemUtils.isTestBuild();
        this.path = path;
        this.sourceUri = sourceUri;
        this.outputUri = outputUri;
        this.previewUri = previewUri;
    }

    ImageEditingInfo(
            int rotation,
            boolean aspectFixed,
            boolean flipped,
            int outputWidth,
            int outputHeight,
            final String path,
            Uri sourceUri,
            Uri outputUri,
            Uri previewUri)
    {
        this.rotation = rotation;
        this.aspectFixed = aspectFixed;
        this.flipped = flipped;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.path = path;
        this.sourceUri = sourceUri;
        this.outputUri = outputUri;
        this.previewUri = previewUri;
    }

    /**
     * Reads in exactly the order writeToParcel writes: an int, a boolean array, two ints, a
     * string, then three parcelables. Changing one side without the other shifts every later
     * field.
     */
    private ImageEditingInfo(Parcel parcel)
    {
        rotation = parcel.readInt();
        // The length must match the two-element array that was written, because readBooleanArray
        // throws when the lengths differ.
        boolean[] values = new boolean[2];
        parcel.readBooleanArray(values);
        aspectFixed = values[0];
        flipped = values[1];
        outputWidth = parcel.readInt();
        outputHeight = parcel.readInt();
        path = parcel.readString();
        // This class's own loader is used to unmarshal the Uri values.
        final ClassLoader classLoader = getClass().getClassLoader();
        sourceUri = parcel.readParcelable(classLoader);
        outputUri = parcel.readParcelable(classLoader);
        previewUri = parcel.readParcelable(classLoader);
    }

    int getOutputWidth() {
        return outputWidth;
    }

    Uri getOutputUri() {
        return outputUri;
    }

    int getOutputHeight() {
        return outputHeight;
    }

    public int getRotation() {
        return rotation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    Uri getSourceUri() {
        return sourceUri;
    }

    String getPath() {
        return path;
    }

    Uri getPreviewUri() {
        return previewUri;
    }

    boolean isFlipped() {
        return flipped;
    }

    boolean isAspectFixed() {
        return aspectFixed;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.rotation);
        // Both flags are packed into one array and come back as values[0] and values[1].
        dest.writeBooleanArray(new boolean[] { aspectFixed, flipped });
        dest.writeInt(this.outputWidth);
        dest.writeInt(this.outputHeight);
        dest.writeString(this.path);
        // A null Uri is written as a null marker, so readParcelable gives back null for it.
        dest.writeParcelable(sourceUri, flags);
        dest.writeParcelable(outputUri, flags);
        dest.writeParcelable(previewUri, flags);
    }
}
