/*
 * Supplies task type 0 and builds SyncDictionaryTask instances for the given sync parameters.
 */
package atok.sync;

import app.net.NetworkCommand;

import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncParams;

public final class DefaultSyncTaskProvider implements SyncTaskProvider {

    @Override
    public int getTaskType() {
        return 0;
    }

    @Override
    public NetworkCommand createTask(final SyncParams syncParams) {
        final SyncDictionaryTask task = new SyncDictionaryTask();
        // State 5 makes execute report 100 percent and return 0 without touching the dictionary.
        task.setState(5);
        task.setSyncParams(syncParams);
        return task;
    }
}
