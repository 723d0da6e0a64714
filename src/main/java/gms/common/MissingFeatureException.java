/*
 * Reports "Missing " plus the feature's string form, built on each getMessage call; a null feature
 * gives "Missing null".
 */
package gms.common;

import com.google.android.gms.common.Feature;

public final class MissingFeatureException extends UnsupportedOperationException {
    private final Feature feature;

    public MissingFeatureException(Feature feature) {
        this.feature = feature;
    }

    @Override
    public String getMessage() {
        return "Missing " + String.valueOf(this.feature);
    }
}
