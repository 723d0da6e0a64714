/*
 * Declares callbacks for a zzdf's start, stop, events carrying a Bundle, and finish.
 */
package app.measurement;

import android.os.Bundle;

import com.google.android.gms.internal.measurement.zzdf;

public interface EventCallback {
    void onStart(zzdf zzdf);

    void onStop(zzdf zzdf);

    void onEvent(zzdf zzdf, Bundle bundle);

    void onEventWithParams(zzdf zzdf, Bundle bundle);

    void onFinish(zzdf zzdf);
}
