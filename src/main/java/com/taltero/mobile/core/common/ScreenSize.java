package com.taltero.mobile.core.common;

/**
 * A width and height in pixels.
 */
public final class ScreenSize {
    public final int width;
    public final int height;

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
