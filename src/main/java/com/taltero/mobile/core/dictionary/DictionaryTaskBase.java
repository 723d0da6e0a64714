/*
 * Holds the setup and teardown shared by the dictionary import and delete tasks. The constructor
 * opens a UserDictionaryStore, loads the part-of-speech display names and wires the dialog button
 * to this task as an abort button. Subclasses reach the host activity's views and strings through
 * the helpers. The owner must call release() once the task has stopped, so the store is committed
 * and closed.
 */
package com.taltero.mobile.core.dictionary;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welralin.atokmobile2.pv.service.R;

/**
 * Common base for dictionary import/delete async tasks.
 */
abstract class DictionaryTaskBase extends AsyncTask implements View.OnClickListener {

    private final Activity activity;
    protected final Resources resources;
    protected final UserDictionaryStore store;
    /**
     * Indexed by part-of-speech code minus one when a word is displayed.
     */
    final String[] partOfSpeechNames;

    DictionaryTaskBase(Activity activity) {
        this.activity = activity;
        resources = activity.getResources();
        partOfSpeechNames = resources.getStringArray(R.array.part_of_speech_pc_atok);
        store = UserDictionaryStore.open(activity);

        Button dialogButton = getDialogButton();
        dialogButton.setText(R.string.abort);
        dialogButton.setOnClickListener(this);
    }

    /**
     * Commits first, so the final count check runs while the dictionary is still open.
     */
    void release() {
        store.commit();
        store.close();
    }

    protected final void finishActivity() {
        activity.finish();
    }

    protected final View findViewById(int id) {
        return activity.findViewById(id);
    }

    final Button getDialogButton() {
        return (Button) findViewById(R.id.dlgButton);
    }

    protected final Context getContext() {
        return activity;
    }

    protected final String getString(int id) {
        return resources.getString(id);
    }

    protected final void setTextResource(int viewId, int textId) {
        TextView view = (TextView) activity.findViewById(viewId);
        if (view != null) {
            view.setText(textId);
        }
    }

    protected final void setTextValue(int viewId, CharSequence text) {
        TextView view = (TextView) activity.findViewById(viewId);
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * cancel(true) returns false once the task has finished or was already cancelled. So the same
     * button aborts a running task and closes the activity afterwards.
     */
    @Override
    public final void onClick(View view) {
        if (!cancel(true)) {
            finishActivity();
        }
    }
}
