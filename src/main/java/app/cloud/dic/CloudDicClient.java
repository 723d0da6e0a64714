/*
 * Facade over the cloud dictionary endpoints; each call reads the current auth token from the
 * CloudLicenseChecker singleton. App index and status go through a DictionaryService on the
 * primary client. The other calls build a fresh CloudDicRequest on the secondary client. For
 * those, the cookie value stored in session is copied into the request before the call and copied
 * back afterwards, so a cookie the server sets is sent on the next call.
 */
package app.cloud.dic;

import app.net.ApiResult;

import quatetix.SyncJob;
import quatetix.SyncResponse;
import quatetix.SyncRetry;

import cloud.garrobex.Account2;
import cloud.garrobex.AuthToken;
import cloud.garrobex.ClientPair;
import cloud.garrobex.DictionaryService;
import cloud.garrobex.ShareSettings;

import com.taltero.mobile.core.cloud.CloudLicenseChecker;

import java.util.ArrayList;

/**
 * クラウド辞書クライアント
 */
public class CloudDicClient {
    /** ペア */
    protected ClientPair connection;

    /** アカウントセッション */
    protected Account2 session;

    /**
     * Both settings go into one ClientPair, and a new, empty Account2 starts the cookie state.
     */
    public CloudDicClient(ShareSettings primarySettings, ShareSettings secondarySettings) {
        this.connection = new ClientPair(primarySettings, secondarySettings);
        this.session = new Account2();
    }

    public SyncResponse fetchImages() {
        CloudDicRequest cloudDicRequest = new CloudDicRequest(this.connection.getSecondaryClient());
        cloudDicRequest.setSession(this.session.getLoginId());
        SyncResponse syncResponse = cloudDicRequest.fetchImages(CloudLicenseChecker.getInstance().getAuthToken().getToken());
        // Runs whatever the result code, so the next call starts from the cookie this request
        // ended with.
        this.session.setLoginId(cloudDicRequest.getSession());
        return syncResponse;
    }

    public ApiResult getCloudDicIndex() {
        AuthToken authToken = CloudLicenseChecker.getInstance().getAuthToken();
        return new DictionaryService(this.connection.getPrimaryClient(), authToken).getIndexForApp("clouddic");
    }

    public SyncRetry fetchControlInfo() {
        CloudDicRequest cloudDicRequest = new CloudDicRequest(this.connection.getSecondaryClient());
        cloudDicRequest.setSession(this.session.getLoginId());
        SyncRetry syncRetry = cloudDicRequest.fetchControlInfo(CloudLicenseChecker.getInstance().getAuthToken().getToken());
        this.session.setLoginId(cloudDicRequest.getSession());
        return syncRetry;
    }

    public SyncJob fetchUpdateInfo(ArrayList categories, long lastDateTime) {
        CloudDicRequest cloudDicRequest = new CloudDicRequest(this.connection.getSecondaryClient());
        cloudDicRequest.setSession(this.session.getLoginId());
        SyncJob syncJob = cloudDicRequest.requestUpdateInfo(CloudLicenseChecker.getInstance().getAuthToken().getToken(), categories, lastDateTime);
        this.session.setLoginId(cloudDicRequest.getSession());
        return syncJob;
    }

    public int getWebDicStatus() {
        AuthToken authToken = CloudLicenseChecker.getInstance().getAuthToken();
        return new DictionaryService(this.connection.getPrimaryClient(), authToken).getAppStatus("webdic");
    }

    /**
     * Unlike the sync requests, search keeps its cookie in the session's password slot instead of
     * the login id, so its cookie state is separate from theirs. This call always sends dakuten as
     * true and comment as false.
     */
    public ApiResult searchDictionary(int matchType, int uiType, int size, String yomi, ArrayList categories, String area) {
        CloudDicRequest cloudDicRequest = new CloudDicRequest(this.connection.getSecondaryClient());
        cloudDicRequest.setSession(this.session.getPassword());
        ApiResult searchDictionary = cloudDicRequest.searchDictionary(CloudLicenseChecker.getInstance().getAuthToken().getToken(), yomi, matchType, uiType, size, true, categories, area, false);
        this.session.setPassword(cloudDicRequest.getSession());
        return searchDictionary;
    }
}
