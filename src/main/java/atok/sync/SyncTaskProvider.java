/*
 * Factory contract that pairs a task type number with building a NetworkCommand from SyncParams.
 */
package atok.sync;

import app.net.NetworkCommand;

import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncParams;

/**
 * 同期タスクの生成元
 */
public interface SyncTaskProvider {

    int getTaskType();

    NetworkCommand createTask(SyncParams syncParams);
}
