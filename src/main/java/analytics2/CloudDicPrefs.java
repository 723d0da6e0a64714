/*
 * Keeps the cloud-dictionary opt-in as one boolean in the analytics preferences file and sends an
 * analytics event whenever it is switched. The enable and disable methods each send their event
 * first and then call setCloudDicEnabled. isCloudDicEnabled reads the same resource-named key and
 * returns false when nothing is stored.
 */
package analytics2;

import android.content.Context;
import android.content.SharedPreferences;

import com.welralin.atokmobile2.pv.service.R;

public abstract class CloudDicPrefs {
    static public void disableCloudService(Context context) {
        // Only a flag that is currently enabled is turned off and logged, so repeated disable
        // calls send one event; that event always carries the manual genre.
        if (isCloudDicEnabled(context)) {
            Analytics analytics = Analytics.getInstance();
            EventHolder eh = new EventHolder(Analytics.EventType.USE_CLOUD_SERVICE);
            analytics.addParam(eh, "service_name", GENRE_CLOUD_DIC_MANUAL);
            analytics.sendEvent(eh);
            setCloudDicEnabled(context, false);
        }
    }

    /**
     * Unlike disable, this logs and writes even when the flag is already true; auto chooses which
     * genre is sent as service_name.
     */
    static public void enableCloudService(Context context, boolean auto) {
        Analytics analytics = Analytics.getInstance();
        EventHolder eh = new EventHolder(Analytics.EventType.ENABLED_CLOUD_SERVICE);
        if (auto) {
            analytics.addParam(eh, "service_name", GENRE_CLOUD_DIC_AUTO);
        } else {
            analytics.addParam(eh, "service_name", GENRE_CLOUD_DIC_MANUAL);
        }
        analytics.sendEvent(eh);
        setCloudDicEnabled(context, true);
    }

    static public boolean isCloudDicEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefname_analytics), Context.MODE_PRIVATE);
        return prefs.getBoolean(context.getString(R.string.pref_name_send_clouddic_enabled), false);
    }

    static public void setCloudDicEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefname_analytics), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(context.getString(R.string.pref_name_send_clouddic_enabled), enabled);
        // apply updates the in-memory value at once, so an immediate isCloudDicEnabled call sees
        // it, while the disk write happens in the background.
        editor.apply();
    }



    private static final String GENRE_CLOUD_DIC_MANUAL    = "cloud_dic_manual";
    private static final String GENRE_CLOUD_DIC_AUTO      = "cloud_dic_auto";
}
