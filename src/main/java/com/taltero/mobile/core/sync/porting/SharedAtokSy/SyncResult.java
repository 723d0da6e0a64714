/*
 * Immutable result of resuming a session. It holds the error, the client (null on failure) and, in
 * message, the token to store.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import dictionary.update.SyncClient;

final class SyncResult {
    final SyncError error;
    final SyncClient client;
    final String message;

    SyncResult(SyncError syncError, SyncClient syncClient, String message) {
        this.error = syncError;
        this.client = syncClient;
        this.message = message;
    }
}
