/*
 * Opens an authenticated sync client, either by resuming the stored session (sync) or by a
 * password login (pullWithCredentials), and keeps the client for getClient. Both paths build a
 * fresh client and check the terminal uuid. They authenticate, read the credential resource for
 * its hash, make sure the root folders exist and register this terminal. Any failing step returns
 * at once with a null client. The result objects carry the error, the client and the token back to
 * the caller, which writes them to SyncPreferences. getClient runs sync lazily when no client is
 * held.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import android.net.Uri;

import com.taltero.mobile.core.BaseAtok;

import cache.AppCacheDir;
import dictionary.update.DictionaryRecord;
import dictionary.update.DictionaryResource;
import dictionary.update.SyncClient;
import app.net.ApiResult;
import app.net.HttpRequest2;

final class SyncController {
    /**
     * Client from the latest sync or login attempt; it is null when that attempt failed.
     */
    private SyncClient client;

    /**
     * Sets the stored name and token, then validates, renews and loads credentials. Before
     * credentials load, failures echo the passed-in token. After that, the freshly loaded hash is
     * returned so the caller stores the newer token.
     */
    private SyncResult connectAndLogin(String accountName, TerminalInfo terminalInfo, String sessionToken) {
        if (!DictionaryRecord.isValidUuid(terminalInfo.uuid)) {
            return new SyncResult(SyncError.fromClient(15), null, sessionToken);
        }
        SyncClient syncClient = createClient();
        SyncError credentialsError = SyncError.fromClient(syncClient.setCredentials(accountName, sessionToken));
        if (credentialsError.isError()) {
            return new SyncResult(credentialsError, null, sessionToken);
        }
        SyncError validateError = SyncError.fromClient(syncClient.validateSession());
        if (validateError.isError()) {
            return new SyncResult(validateError, null, sessionToken);
        }
        SyncError renewError = SyncError.fromClient(syncClient.renewSession(accountName, 14));
        if (renewError.isError()) {
            return new SyncResult(renewError, null, sessionToken);
        }
        ApiResult credentials = syncClient.loadCredentials();
        SyncError loadError = SyncError.fromClient((Integer) credentials.status);
        if (loadError.isError()) {
            return new SyncResult(loadError, null, sessionToken);
        }
        String token = ((DictionaryResource) credentials.value).getHash();
        // checkStatus turns a missing mobile folder into success with value false, so root folders
        // are created only in that case.
        CommandResult status = checkStatus(syncClient);
        if (status.error.isError()) {
            return new SyncResult(status.error, null, token);
        }
        if (!((Boolean) status.value).booleanValue()) {
            SyncError folderError = SyncError.fromClient(syncClient.ensureRootFolders());
            if (folderError.isError()) {
                return new SyncResult(folderError, null, token);
            }
        }
        DictionaryRecord dictionaryRecord = new DictionaryRecord(terminalInfo.uuid, terminalInfo.groupId, terminalInfo.title, terminalInfo.url, terminalInfo.version);
        SyncError registerError = SyncError.fromClient(syncClient.registerTerminal(dictionaryRecord));
        if (registerError.isError()) {
            return new SyncResult(registerError, null, token);
        }
        syncClient.setTerminal(dictionaryRecord);
        syncClient.setGroupId(terminalInfo.groupId);
        // registerError is a success here, so the result reports success together with the ready
        // client.
        return new SyncResult(registerError, syncClient, token);
    }

    /**
     * On success the account name, the new token and the user id are saved, and the cached file is
     * dropped if the account name changed or none was stored.
     */
    private SyncError pullFromServer(String userId, String password) {
        StringPair accountCredentials = SyncPreferences.getAccountCredentials();
        SyncStartResult authenticate = authenticate(userId, password, createUserInfo());
        SyncError syncError = authenticate.error;
        this.client = authenticate.syncClient;
        if (syncError.isSuccess()) {
            String name = authenticate.name;
            String previousName = accountCredentials.primary;
            // A different account invalidates the cached data
            if (previousName == null || !previousName.equals(name)) {
                // This is the same cache file that TransferCommand writes merge output to.
                AppCacheDir.getFile(BaseAtok.getInstance().getApplicationContext()).delete();
            }
            SyncPreferences.saveAccount(name, authenticate.token, userId);
            return SyncError.NO_ERROR;
        }
        return syncError;
    }

    private SyncClient createClient() {
        // Each call builds a new client with no session. The server setting is empty unless set
        // (e.g. a local stand-in); then its host and scheme replace the service's.
        Uri server = Uri.parse(SyncPreferences.getSyncServer());
        if (server.getAuthority() != null) {
            return new SyncClient(new HttpRequest2(server.getEncodedAuthority(), "https".equals(server.getScheme()), "ATOKSync_Android301/2.0", 80, 30000), 1, 5);
        }
        return new SyncClient(new HttpRequest2("www.sync-storage.example", true, "ATOKSync_Android301/2.0", 80, 30000), 1, 5);
    }

    /**
     * The uuid must pass DictionaryRecord.isValidUuid, or both login paths fail with client code
     * 15.
     */
    private static TerminalInfo createUserInfo() {
        return new TerminalInfo(SyncPreferences.getOrCreateTermId(), 1, "Android", "", "ATOK for Android 1.0");
    }

    /**
     * Client codes 12, 13 and 14 have session-token messages in the SyncServerErrors table;
     * performSync clears stored sync state on any of them.
     */
    private static boolean isAuthFailure(SyncError syncError) {
        return syncError.matches(1, 13) || syncError.matches(1, 14) || syncError.matches(1, 12);
    }

    /**
     * The value is true only when the mobile folder check succeeds. Codes 10 and 18 give success
     * with false, and other errors are kept with false.
     */
    private CommandResult checkStatus(SyncClient syncClient) {
        boolean found = true;
        SyncError error = SyncError.fromClient(syncClient.checkMobileFolder(1));
        if (!error.isSuccess()) {
            // A missing folder is not an error; it gets created afterwards
            if (error.matches(1, 10) || error.matches(1, 18)) {
                error = SyncError.NO_ERROR;
            }
            found = false;
        }
        return new CommandResult(error, Boolean.valueOf(found));
    }

    /**
     * Follows the same chain as connectAndLogin but starts with a password login and always
     * ensures root folders. Token and name stay empty until credentials load.
     */
    private SyncStartResult authenticate(String userId, String password, TerminalInfo terminalInfo) {
        if (!DictionaryRecord.isValidUuid(terminalInfo.uuid)) {
            return new SyncStartResult(SyncError.fromClient(15), null, "", "");
        }
        SyncClient syncClient = createClient();
        SyncError loginError = SyncError.fromClient(syncClient.login(userId, password, 14));
        if (loginError.isError()) {
            return new SyncStartResult(loginError, null, "", "");
        }
        ApiResult credentials = syncClient.loadCredentials();
        SyncError loadError = SyncError.fromClient((Integer) credentials.status);
        if (loadError.isError()) {
            return new SyncStartResult(loadError, null, "", "");
        }
        String token = ((DictionaryResource) credentials.value).getHash();
        String name = ((DictionaryResource) credentials.value).getName();
        SyncError folderError = SyncError.fromClient(syncClient.ensureRootFolders());
        if (folderError.isError()) {
            return new SyncStartResult(folderError, null, token, name);
        }
        DictionaryRecord dictionaryRecord = new DictionaryRecord(terminalInfo.uuid, terminalInfo.groupId, terminalInfo.title, terminalInfo.url, terminalInfo.version);
        SyncError registerError = SyncError.fromClient(syncClient.registerTerminal(dictionaryRecord));
        if (registerError.isError()) {
            return new SyncStartResult(registerError, null, token, name);
        }
        syncClient.setTerminal(dictionaryRecord);
        syncClient.setGroupId(terminalInfo.groupId);
        return new SyncStartResult(registerError, syncClient, token, name);
    }

    /**
     * Resumes with the stored name and token and saves the returned token. For example, a renew
     * failure returns the old token, which is written back unchanged.
     */
    private SyncError performSync() {
        StringPair accountCredentials = SyncPreferences.getAccountCredentials();
        String accountName = accountCredentials.primary;
        String sessionToken = accountCredentials.secondary;
        SyncResult result = connectAndLogin(accountName, createUserInfo(), sessionToken);
        this.client = result.client;
        String message = result.message;
        SyncError syncError = result.error;
        // An empty token is not written, so the stored one stays.
        if (message.length() > 0) {
            SyncPreferences.saveSession(message);
        }
        if (syncError.isSuccess()) {
            return SyncError.NO_ERROR;
        }
        if (isAuthFailure(syncError)) {
            SyncPreferences.clearSyncState();
        }
        return syncError;
    }

    SyncError sync() {
        return performSync();
    }

    SyncError pullWithCredentials(String userId, String password) {
        return pullFromServer(userId, password);
    }

    /**
     * When no client is held, this runs sync first; it can still return null if that attempt
     * fails.
     */
    SyncClient getClient() {
        if (this.client == null) {
            sync();
        }
        return this.client;
    }
}
