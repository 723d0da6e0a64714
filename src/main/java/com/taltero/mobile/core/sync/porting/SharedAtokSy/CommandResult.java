/*
 * Pairs a sync error with an arbitrary result value, both fixed at construction.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

final class CommandResult {
    final SyncError error;
    final Object value;

    CommandResult(SyncError err, Object resultObj) {
        error = err;
        value = resultObj;
    }
}
