/*
 * Converts a density-independent value to pixels by multiplying it by the display density, e.g. 3
 * at density 2.0 gives 6.0, without rounding.
 */
package com.welralin.candidateview2;

import android.content.res.Resources;

import kotlin.jvm.internal.Intrinsics;

public abstract class DensityUtils {

    public static final float toPixels(Number number, Resources resources) {
        Intrinsics.checkNotNullParameter(number, "<this>");
        Intrinsics.checkNotNullParameter(resources, "resources");
        return resources.getDisplayMetrics().density * number.floatValue();
    }
}
