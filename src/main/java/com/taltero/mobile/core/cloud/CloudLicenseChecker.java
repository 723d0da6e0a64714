/*
 * Keeps the cloud account in a private preferences file. Sign-in runs on one background thread: it
 * asks the account server for a token with the licence serial, stores the token and login id, then
 * asks whether the serial is premium and sets four service flags to match. The token is cached in
 * memory and rebuilt from the preferences after each store, and isLoggedIn needs both the login id
 * and the token. Screens read the flags through the getters and write them through Editor, whose
 * changes reach the file only on commit or apply.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.lma.LicenseManager;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.net.ApiResult;
import cloud.garrobex.ApiStatus;
import cloud.garrobex.AuthClient;
import cloud.garrobex.AuthToken;
import cloud.garrobex.CloudAuthService;
import cloud.garrobex.CloudUtils;
import cloud.garrobex.ShareSettings;
import app.net.HttpRequest2;

/**
 * The cloud account: sign-in (token login with the licence serial), the stored token and account
 * name, and the per-service licence flags the cloud screens and services read.
 */
public final class CloudLicenseChecker {
    private static final String PREFS = "cloud_account";
    /**
     * One instance per process, created by the first getInstance call.
     */
    private static CloudLicenseChecker instance;

    private final Context context;
    /**
     * A single thread, so overlapping sign-ins run one after another, never at the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cached token; null means the next getAuthToken rebuilds it from the preferences.
     */
    private AuthToken authToken;

    private CloudLicenseChecker(Context context) {
        this.context = context;
    }

    public static synchronized CloudLicenseChecker getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the singleton never keeps the first caller's
            // activity alive.
            instance = new CloudLicenseChecker(context.getApplicationContext());
        }
        return instance;
    }

    public static CloudLicenseChecker forContext(Context context) {
        return getInstance(context);
    }

    public static CloudLicenseChecker getInstance() {
        // Must only be called after BaseAtok.onCreate has set the Application instance.
        return getInstance(BaseAtok.getInstance());
    }

    private SharedPreferences prefs() {
        // A file of its own, apart from the default preferences that hold the "cloud_server"
        // setting; every flag, the login id, the token and its time live here.
        return this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The cloud account server: the code's own host over https, or the "cloud_server" setting
     * (host:port over plain http, a local server in tests) when it is set.
     */
    private static ShareSettings serviceSettings(Context context) {
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("cloud_server", "");
        if (server.length() > 0) {
            // The setting goes in as the host with an empty path, so a value such as
            // "localhost:8080" becomes the whole url; both branches pass port -1.
            return new ShareSettings(server, "", "YOUR_APP_ID", -1, false, true, "");
        }
        return new ShareSettings(CloudUtils.getServiceHost(context), "", "YOUR_APP_ID", -1, true, true, "");
    }

    // --- licence flags

    public boolean isCloudEnabled() { return prefs().getBoolean("cloud", false); }
    /**
     * Every flag reads false when it was never written, so before a successful sign-in no service
     * is enabled.
     */
    public boolean isFeedEnabled() { return prefs().getBoolean("feed", false); }
    public boolean isTorviLixEnabled() { return prefs().getBoolean("torvilix", false); }
    public boolean isCloudDicEnabled() { return prefs().getBoolean("clouddic", false); }
    public boolean isNantokaEnabled() { return prefs().getBoolean("nantoka", false); }
    /**
     * The "Available" names only pass the matching flag through.
     */
    public boolean isKeywordExpressAvailable() { return isFeedEnabled(); }
    public boolean isTorviLixAvailable() { return isTorviLixEnabled(); }
    public boolean isCloudDicAvailable() { return isCloudDicEnabled(); }

    /** Any cloud service usable. */
    public boolean isAvailable() {
        // Needs the cloud flag plus at least one of three services: cloud on, feed off and
        // TorviLix on gives true, while cloud on with only the nantoka flag gives false.
        return isCloudEnabled() && (isFeedEnabled() || isTorviLixEnabled() || isCloudDicEnabled());
    }

    /** The licence the prefix dictionary needs: the cloud dictionary flag of the account. */
    public boolean isLicensed() {
        return isCloudEnabled() && isNantokaEnabled();
    }

    public boolean isLoggedIn() {
        // Both the login id and the token must be non-empty; the token's stored time is not looked
        // at.
        return getUserId().length() > 0 && prefs().getString("token", "").length() > 0;
    }

    public String getUserId() { return prefs().getString("user", ""); }
    public String getUserName() { return getUserId(); }
    public String getAccountName() { return getUserId(); }

    /**
     * Each call starts a fresh editor, so the changes made through one Editor are written only
     * when that same Editor's commit or apply runs.
     */
    public Editor edit() { return new Editor(prefs().edit()); }
    public Editor getSession() { return edit(); }
    public Editor getPrefs() { return edit(); }

    public final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(SharedPreferences.Editor editor) { this.editor = editor; }

        public Editor enableCloud() { editor.putBoolean("cloud", true); return this; }
        public Editor disableCloud() { editor.putBoolean("cloud", false); return this; }
        public Editor enableFeed() { editor.putBoolean("feed", true); return this; }
        public Editor disableFeed() { editor.putBoolean("feed", false); return this; }
        public Editor enableTorviLix() { editor.putBoolean("torvilix", true); return this; }
        public Editor disableTorviLix() { editor.putBoolean("torvilix", false); return this; }
        public Editor enableCloudDic() { editor.putBoolean("clouddic", true); return this; }
        public Editor disableCloudDic() { editor.putBoolean("clouddic", false); return this; }
        public Editor enableNantoka() { editor.putBoolean("nantoka", true); return this; }
        public Editor disableNantoka() { editor.putBoolean("nantoka", false); return this; }
        public Editor setAccount(String user) { editor.putString("user", user); return this; }
        public Editor setSession(String token) { editor.putString("token", token); return this; }
        /**
         * commit writes at once on the calling thread; apply writes in the background.
         */
        public void commit() { editor.commit(); }
        public void apply() { editor.apply(); }
    }

    // --- account token

    public void register(Context context) {
        // Only makes sure the singleton exists; once it does, the given context is not used.
        getInstance(context);
    }

    public synchronized AuthToken getAuthToken() {
        if (this.authToken == null) {
            SharedPreferences p = prefs();
            // Built from the stored token, login id and time (0 when never stored); the remaining
            // arguments are fixed.
            this.authToken = new AuthToken(p.getString("token", ""), p.getString("user", ""),
                    p.getLong("time", 0), 172799L, false);
        }
        return this.authToken;
    }

    public AuthToken getAccount() {
        return getAuthToken();
    }

    public Map.Entry<String, String> getSessionKey(Context context) {
        // Pairs the stored login id with the token, reading the token through the cache.
        return new AbstractMap.SimpleEntry<>(getUserId(), getAuthToken().getToken());
    }

    /** Renews the stored token by token login; the answer's status is the cloud result code. */
    public ApiResult checkStatus(Context context) {
        if (!isLoggedIn()) {
            // Without a stored login no request is made, and status 11 comes back with no value.
            return new ApiResult(11, null);
        }
        ApiResult result = new CloudAuthService(serviceSettings(context)).loginWithToken(getUserId(), getAuthToken().getToken());
        // Status 0 is the only case whose value is taken as a new token and stored; any other
        // answer leaves the stored token as it was.
        if ((Integer) result.status == 0) {
            storeToken((AuthToken) result.value);
        }
        return result;
    }

    public ApiResult requestAuth(Context context) {
        return checkStatus(context);
    }

    private synchronized void storeToken(AuthToken token) {
        this.authToken = token;
        // AuthClient builds the token as (token, login id), so getToken() gives the token and
        // getSerial() the login id.
        prefs().edit().putString("token", token.getToken()).putString("user", token.getSerial()).commit();
        // Dropping the cache here makes the next getAuthToken read back what was just written
        // instead of keeping the server's token object.
        this.authToken = null;
    }

    // --- sign-in

    public boolean hasValidLicense(Context context) {
        return LicenseManager.getInstance(context).checkValidity(false);
    }

    public Future signIn(final String user, final String password, final SignInCallback callback, final Context context) {
        return this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread, so both network calls below stay off the caller's
                // thread.
                String serial = LicenseManager.getInstance(context).getSerialNo(false);
                ApiResult result = new CloudAuthService(serviceSettings(context)).loginWithSerial(user, password, serial);
                ApiStatus status = new ApiStatus((Integer) result.status);
                if (status.isSuccess()) {
                    // The token is stored before the premium query, so a failed query still leaves
                    // the user signed in with the cloud flag on.
                    storeToken((AuthToken) result.value);
                    ShareSettings server = serviceSettings(context);
                    ApiResult premium = new AuthClient(new HttpRequest2(server.url, server.secure, "", -1, 30000)).isPremiumSerial(serial);
                    // Licensed only when the query itself succeeds (status 0) and answers true;
                    // any failure counts as not licensed and turns the four services off.
                    boolean licensed = (Integer) premium.status == 0 && (Boolean) premium.value;
                    // The cloud flag is set on every successful login, premium or not, and all
                    // flags go out in one commit.
                    Editor e = edit().enableCloud();
                    if (licensed) {
                        e.enableFeed().enableTorviLix().enableCloudDic().enableNantoka();
                    } else {
                        e.disableFeed().disableTorviLix().disableCloudDic().disableNantoka();
                    }
                    e.commit();
                }
                // The callback gets the login's ApiStatus on success and failure alike, posted to
                // its own handler; it does not learn the premium result.
                final ApiStatus delivered = status;
                callback.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.deliver(delivered);
                    }
                });
            }
        });
    }

    /**
     * Repeats the HandlerCallback methods; deliver receives an ApiStatus.
     */
    public interface SignInCallback extends callback.HandlerCallback {
        void deliver(Object result);

        Handler getHandler();
    }
}
