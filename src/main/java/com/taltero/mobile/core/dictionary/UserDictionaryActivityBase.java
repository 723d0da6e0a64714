/*
 * Hosts one dictionary task per activity instance. onCreate takes the target URI from the
 * "target_uri" intent extra, and the first onResume creates the task and starts it with that URI.
 * When the activity pauses or its window loses focus, the task is cancelled, waited for and
 * released. Each of these lifecycle points also sends a paused or resumed notice to the
 * application object when it is a BaseAtok.
 */
package com.taltero.mobile.core.dictionary;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.LogHelper;
import com.welralin.atokmobile2.pv.service.R;

/**
 * Base activity that runs a {@link DictionaryTaskBase} on the target URI
 * and cancels it when the activity pauses or loses window focus.
 */
abstract class UserDictionaryActivityBase extends EdgeToEdgeActivity {

    private Uri targetUri;
    private DictionaryTaskBase task;

    /**
     * Creates the background task for this activity.
     */
    protected abstract DictionaryTaskBase createTask();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogHelper.logDebugTagged(this, "onCreate");
        super.onCreate(savedInstanceState);
        targetUri = Uri.parse(getIntent().getStringExtra("target_uri"));
    }

    @Override
    protected void onDestroy() {
        LogHelper.logDebugTagged(this, "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        LogHelper.logDebugTagged(this, "onPause");

        // get() blocks until the background work has actually stopped, so release() below does not
        // close the store while doInBackground is still using it. The exception that get() throws
        // for a cancelled task is expected and ignored.
        if (task.cancel(true)) {
            Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG).show();
            try {
                task.get();
            } catch (Exception e) {
                // Ignore.
            }
        }
        task.release();

        super.onPause();

        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).notifyActivityPaused();
        }
    }

    @Override
    protected void onResume() {
        LogHelper.logDebugTagged(this, "onResume");
        super.onResume();

        if (targetUri == null) {
            finish();
            return;
        }

        // The null check stops a second task from starting when the activity resumes after a
        // pause; an AsyncTask can be executed only once.
        if (task == null) {
            task = createTask();
            task.execute(new Uri[]{targetUri});
        }

        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).notifyActivityResumed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (!hasFocus) {
            // Losing focus does the same cancel, wait and release as onPause, so the store is
            // closed even when the activity stays in the resumed state.
            if (task.cancel(true)) {
                Toast.makeText(this, R.string.msg_aborted, Toast.LENGTH_LONG).show();
                try {
                    task.get();
                } catch (Exception e) {
                    // Ignore.
                }
            }
            task.release();

            if (getApplicationContext() instanceof BaseAtok) {
                ((BaseAtok) getApplicationContext()).notifyActivityPaused();
            }
        }
    }
}
