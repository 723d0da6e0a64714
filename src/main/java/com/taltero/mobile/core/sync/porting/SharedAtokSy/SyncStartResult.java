package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import dictionary.update.SyncClient;

/**
 * Outcome of a password sign-in: the error, the signed-in client (null on failure), and the
 * session token and account name the server returned.
 */
final class SyncStartResult {
    final SyncError error;
    final SyncClient syncClient;
    final String token;
    final String name;

    SyncStartResult(SyncError error, SyncClient syncClient, String token, String name) {
        this.error = error;
        this.syncClient = syncClient;
        this.token = token;
        this.name = name;
    }
}
