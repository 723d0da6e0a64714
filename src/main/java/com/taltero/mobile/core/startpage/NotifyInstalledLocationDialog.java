/*
 * Tells the user, until they confirm, that the app is installed on external storage.
 * createInstallLocationRequest decides whether the notice applies and returns a launcher or null,
 * and shouldNotifyInstalledLocation launches whatever came back. Confirming the dialog turns off
 * the stored flag, so later requests return null. Dialog behaviour comes from
 * AbsCallAppInfoActivity, which this class configures through its overrides.
 */
package com.taltero.mobile.core.startpage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.widget.Button;

import com.taltero.mobile.core.common.AbsCallAppInfoActivity;
import com.taltero.mobile.core.service.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

public final class NotifyInstalledLocationDialog extends AbsCallAppInfoActivity {

    /**
     * Returns a launcher only when the stored flag is still set (it defaults to true when never
     * written) and ApplicationInfo marks the app as on external storage; otherwise it returns
     * null. The intent carries reason code 3.
     */
    public static NotificationHelper.ActivityLauncher createInstallLocationRequest(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        boolean shouldNotify =
                preferences.getBoolean(context.getString(R.string.pref_check_install_location), true);
        boolean isInstalledOnSdcard = (context.getApplicationInfo().flags &
                ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        if (shouldNotify && isInstalledOnSdcard) {
            Intent reasonIntent = new Intent(context, NotifyInstalledLocationDialog.class);
            reasonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            reasonIntent.putExtra("extra_reason_required_activity", 3);
            return new NotificationHelper.ActivityLauncher(context, reasonIntent);
        } else {
            return null;
        }
    }

    public static boolean shouldNotifyInstalledLocation(Context context) {
        return NotificationHelper.ActivityLauncher.launchIfNotNull(createInstallLocationRequest(context));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.installed_location;
    }

    /**
     * Clears the flag with commit, which writes synchronously, so a request made right after
     * confirmation already sees false. The check skips the write when the flag is already off.
     */
    @Override
    protected void onDialogConfirmed() {
        String prefKeyCheckInstallLocation
                = getString(R.string.pref_check_install_location);
        SharedPreferences preferences = getSharedPreferences(getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        if (preferences.getBoolean(prefKeyCheckInstallLocation, true)) {
            preferences.edit().putBoolean(prefKeyCheckInstallLocation, false).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relabels the positive button of the inflated layout with the open string.
        Button openSettings = (Button) findViewById(R.id.dlgButtonPos);
        openSettings.setText(R.string.open);
    }

}
