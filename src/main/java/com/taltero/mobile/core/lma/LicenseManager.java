/*
 * Manages the app's license state: it loads the passport and status license files, keeps client
 * details in the "lma" preferences, and checks licenses against the license and passport servers.
 * checkLicense checks at most once per calendar day and starts a query through the handler. The
 * handler runs checkLicenseToServer on a new thread, which either stores the fresh status or
 * retries on a widening schedule and raises warnings as the last good check grows old. The
 * checking flag keeps two checks from overlapping, and the "retry" preference counts the queries
 * scheduled in the current run. Premium and validity queries combine the cached license files, the
 * server's start-complete value and the serial prefix tables.
 */
package com.taltero.mobile.core.lma;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

import analytics2.Analytics;
import analytics2.CloudDicPrefs;
import analytics2.EventHolder;
import analytics2.KeyboardUsageCounter;
import analytics2.SatisfactionPrefs;
import network.api.AesUtil;
import network.api.ApiClient;
import quatetix.CloudDicPreferences;
import app.net.ApiResult;
import app.net.HttpRequest2;
import app.schedule.PurchaseCheckScheduler;
import torvilix.TorviLixPreferences;

/**
 * Process-wide singleton from getInstance. Its in-memory license objects mirror passport.lic and
 * status.lic under the app's files directory and are reloaded lazily when null.
 */
public class LicenseManager
{
    /**
     * Ten-character serial prefixes, index-aligned with encodedProducts; isUnknownSerial treats a
     * serial whose prefix is not listed here as unknown.
     */
    private static final String[] serialPrefixes;
    /**
     * Ten-character prefixes of bundle serials, index-aligned with encodedBundles.
     */
    private static final String[] bundleSerialPrefixes;
    /**
     * Prefixes treated as subscription serials; every entry also appears in serialPrefixes.
     */
    private static final String[] subscriptionPrefixes;
    // Product ids masked with 0xA136CB5B, index-aligned with the serial prefix arrays
    private static final long[] encodedProducts;
    /**
     * Masked with the same constant as encodedProducts and index-aligned with
     * bundleSerialPrefixes.
     */
    private static final long[] encodedBundles;
    /**
     * Sent as the "mac" request field; initMacAddress replaces the constructor's value with a
     * fixed one.
     */
    String macAddress;
    private static LicenseManager instance = null;
    private Context context;
    /**
     * Cached passport license; getPassportLicense reloads it from passport.lic while it is null.
     */
    LicenseInfo passportLicense;
    /**
     * Cached status license from the last successful server check; deletePassport clears it
     * together with status.lic.
     */
    LicenseInfo statusLicense;
    /**
     * True while a license check run is in progress; changed only through compareAndSetChecking.
     */
    private Boolean checking;
    /**
     * Outcome of the last fetch or check, either a server error code or one of the codes set
     * locally in applyLicenseResult and checkLicenseToServer; errorMessage turns it into text.
     */
    public long errorCode;
    /**
     * Delay of the most recently scheduled query, reset to zero by resetRetry.
     */
    private long queryInterval;
    private final Handler handler;
    
    private LicenseManager(final Context context) {
        this.macAddress = "000000000000";
        this.checking = Boolean.FALSE;
        this.errorCode = 0L;
        this.queryInterval = 0L;
        // Message 0 comes from scheduleQuery and runs a full check with notifications and retries;
        // message 3 comes from scheduleSilentQuery and runs a check with neither. Each check runs
        // on a new thread, so the network calls stay off the thread that handles the message.
        this.handler = new Handler() {
            @Override
            public final void handleMessage(final Message msg) {
                switch (msg.what) {
                    case 0: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LicenseManager.this.checkLicenseToServer(true, true);
                            }
                        }).start();
                        break;
                    }
                    case 3: {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                LicenseManager.this.checkLicenseToServer(false, false);
                            }
                        }).start();
                        break;
                    }
                }
            }
        };
        this.context = context;
        // Both licenses are loaded eagerly here; later getters fall back to loading again only if
        // the cached object is null.
        this.passportLicense = this.loadLicense("passport.lic");
        this.statusLicense = this.loadLicense("status.lic");
        this.initMacAddress(context);
    }
    
    /**
     * Maps a server or local error code to a localized message, with several codes sharing one
     * message. Any code not listed is formatted into the "not defined" string, so the result is
     * never null.
     */
    public static String errorMessage(final long serverErrorCode, final Context context) {
        if (serverErrorCode == 2147766529L || serverErrorCode == 2147766531L) {
            return context.getString(R.string.lma_error_message_bad_license);
        }
        if (serverErrorCode == 2147766536L) {
            return context.getString(R.string.lma_error_message_bad_serial);
        }
        if (serverErrorCode == 2147766547L) {
            return context.getString(R.string.lma_error_message_reserved_serial);
        }
        if (serverErrorCode == 2147766535L) {
            return context.getString(R.string.lma_error_message_serial_key_mismatch);
        }
        if (serverErrorCode == 2147766537L) {
            return context.getString(R.string.lma_error_message_no_more_reserve);
        }
        if (serverErrorCode == 2147766538L) {
            return context.getString(R.string.lma_error_message_another_product);
        }
        if (serverErrorCode == 2147766548L) {
            return context.getString(R.string.lma_error_message_bad_product);
        }
        if (serverErrorCode == 2147766549L) {
            return context.getString(R.string.lma_error_message_obsolite_serial);
        }
        if (serverErrorCode == 2147766273L || serverErrorCode == 2147766275L) {
            return context.getString(R.string.lma_error_message_network);
        }
        if (serverErrorCode == 2147766556L) {
            return context.getString(R.string.lma_error_message_network_premium);
        }
        if (serverErrorCode == 2147766554L) {
            return context.getString(R.string.lma_error_message_ssl_certificate);
        }
        if (serverErrorCode == 2147766555L) {
            return context.getString(R.string.lma_error_message_not_premium);
        }
        if (serverErrorCode == 2147766557L) {
            return context.getString(R.string.lma_error_message_justaccount_input_failed);
        }
        if (serverErrorCode == 2147766558L) {
            return context.getString(R.string.lma_error_message_justaccount_unauthorize);
        }
        if (serverErrorCode == 2147766559L) {
            return context.getString(R.string.lma_error_message_justaccount_serial_notfound);
        }
        if (serverErrorCode == 2147766560L) {
            return context.getString(R.string.lma_error_message_unsupport_protocol);
        }
        if (serverErrorCode == 2147766561L) {
            return context.getString(R.string.lma_error_message_license_corrupt);
        }
        if (serverErrorCode == 2147766562L) {
            return context.getString(R.string.lma_error_message_failed_cryptography);
        }
        if (serverErrorCode == 2147766563L) {
            return context.getString(R.string.lma_error_message_serial_key_mismatch_or_dos);
        }
        return String.format(context.getString(R.string.lma_error_message_not_definition), Long.valueOf(serverErrorCode));
    }
    
    /**
     * Only 0 and 2 have messages here; every other code yields an empty string.
     */
    public static String simpleErrorMessage(final long serverErrorCode, final Context context) {
        String errorMessage = "";
        if (serverErrorCode == 0L) {
            errorMessage = context.getString(R.string.lma_error_message_bad_license);
        }
        else if (serverErrorCode == 2L) {
            errorMessage = context.getString(R.string.lma_error_message_bad_serial);
        }
        return errorMessage;
    }
    
    /**
     * Lazy and unsynchronized: the first caller's context is the one kept for the life of the
     * process, and two threads calling this at the same time could each build an instance.
     */
    public static LicenseManager getInstance(final Context context) {
        if (LicenseManager.instance == null) {
            LicenseManager.instance = new LicenseManager(context);
        }
        return LicenseManager.instance;
    }
    
    /**
     * Written with commit, so the flag is on disk before the method returns;
     * startActivateLicenseWithMessage clears it before opening the activation screen.
     */
    public static void saveCompleteFlag(final Context context, final boolean complete) {
        final SharedPreferences.Editor editor = context.getSharedPreferences("lma", 0).edit();
        editor.putBoolean("complete", complete);
        editor.commit();
    }
    
    /**
     * Builds the periodic license query for the current passport license. A passport license must
     * already exist, because its license fields are read without a null check. Returns null when
     * LmaNetwork has no URL for index 0.
     */
    private LicenseInfo buildLicenseRequest() {
        String s;
        final String url = LmaNetwork.getUrl(0);
        if (url == null) {
            return null;
        }
        final LicenseInfo.License license = this.getPassportLicense().license;
        final String id = license.id;
        final String protect = license.protect;
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        final String productId = this.getClientProductId();
        // Sends the stored client product id only if it is one of the two fixed ids or matches an
        // entry in either masked table; otherwise a fixed default id is sent, so the server never
        // receives an empty or unrecognized product.
        if (!String.valueOf(5276541L).equals(productId) && !String.valueOf(5276774L).equals(productId) && !this.isKnownProduct(productId) && !this.matchesEncodedBundle(productId)) {
            s = String.valueOf(5272499L);
        }
        else {
            s = productId;
        }
        hashMap.put("product", s);
        hashMap.put("version", this.getVersionName());
        hashMap.put("licid", id);
        hashMap.put("mac", this.macAddress);
        hashMap.put("tag", "");
        hashMap.put("protect", protect);
        return LmaNetwork.request(url, hashMap);
    }
    
    /**
     * Count of queries scheduled in the current check run. It lives in preferences, so it survives
     * the process being restarted between retries.
     */
    private int getRetryCount() {
        return this.context.getSharedPreferences("lma", 0).getInt("retry", 0);
    }
    
    private void setRetryCount(final int i) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putInt("retry", i);
        editor.commit();
    }
    
    public static void startActivateLicense(final Activity activity) {
        startActivateLicenseForResult(activity, ActivateLicenseActivity.LaunchMode.NORMAL, -1);
    }
    
    public static void startActivateLicenseForResult(final Activity activity, final ActivateLicenseActivity.LaunchMode launchMode, final int requestCode) {
        startActivateLicenseWithMessage(activity, launchMode, requestCode, "");
    }
    
    /**
     * Clears the complete flag, then opens ActivateLicenseActivity with the launch mode, the
     * message and the caller's "route" extra. TUTORIAL mode starts it for a result so the caller
     * gets control back; every other mode starts it with fixed intent flags and no result.
     */
    public static void startActivateLicenseWithMessage(final Activity activity, final ActivateLicenseActivity.LaunchMode launchMode, final int requestCode, final String s) {
        saveCompleteFlag(activity, false);
        final Intent intent = new Intent(activity, ActivateLicenseActivity.class);
        intent.putExtra("mode", launchMode);
        intent.putExtra("error_message", s);
        intent.putExtra("route", activity.getIntent().getStringExtra("route"));
        switch (launchMode) {
            case TUTORIAL: {
                activity.startActivityForResult(intent, requestCode);
                break;
            }
            default: {
                intent.setFlags(335544320);
                activity.startActivity(intent);
                break;
            }
        }
    }
    
    /**
     * Called at the end of every check run and when the license is shut off in
     * handleLicenseWarnings, so the next run starts counting retries from zero.
     */
    private void resetRetry() {
        this.setRetryCount(0);
        this.queryInterval = 0L;
    }
    
    /**
     * Needs at least ten characters; null or shorter input returns false.
     */
    public static boolean isSpecialSerial(final String s) {
        return s != null && s.length() >= 10 && "6305000803".equals(s.substring(0, 10));
    }
    
    private boolean hasPassportActivated() {
        // Once the flag in the "eternal" preferences is set, isPremium answers true without
        // looking at the license again.
        return this.context.getSharedPreferences(this.context.getString(R.string.prefname_eternal), 0).getBoolean(this.context.getString(R.string.pref_has_passport_activated), false);
    }
    
    private boolean isChecking() {
        return this.checking;
    }
    
    /**
     * Recognizes the same two codes that errorMessage maps to the network message;
     * checkLicenseToServer sets the first of them on any failed exchange.
     */
    public static boolean isNetworkError(final long n) {
        return n == 2147766273L || n == 2147766275L;
    }
    
    /**
     * Both this check and isSubscriptionSerial compare only the first ten characters and return
     * false for null or short input.
     */
    public static boolean isBundleSerial(final String s) {
        return s != null && s.length() >= 10 && Arrays.asList(LicenseManager.bundleSerialPrefixes).contains(s.substring(0, 10));
    }
    
    public static boolean isSubscriptionSerial(final String s) {
        return s != null && s.length() >= 10 && Arrays.asList(LicenseManager.subscriptionPrefixes).contains(s.substring(0, 10));
    }
    
    /**
     * Server status codes counted as failure; 0 is included along with 400, 403 and 500.
     */
    private boolean isFailedStatus(final int n) {
        return n == 0 || n == 400 || n == 403 || n == 500;
    }
    
    /**
     * Returns false for null or fewer than ten characters, so such serials are not "unknown" and
     * checkValidity sends them down the known-serial path.
     */
    public static boolean isUnknownSerial(final String s) {
        return s != null && s.length() >= 10 && !Arrays.asList(LicenseManager.serialPrefixes).contains(s.substring(0, 10));
    }
    
    /**
     * Posts message 0 after the given delay and bumps the stored retry count. checkLicense resets
     * the count and then calls this, so the first failed query sees a count of 1.
     */
    private void scheduleQuery(final long queryInterval) {
        LogHelper.logDebugTagged(this, "doQuery: interval = " + queryInterval + ", date = " + DateUtils2.formatCurrentDateTime() + " cheking = " + this.isChecking());
        final Message message = new Message();
        message.what = 0;
        this.handler.sendMessageDelayed(message, queryInterval);
        this.queryInterval = queryInterval;
        this.setRetryCount(this.getRetryCount() + 1);
    }
    
    private boolean isSerialPremium() {
        return this.context.getSharedPreferences("lma", 0).getBoolean("serial_premium", false);
    }
    
    /**
     * Same as scheduleQuery but posts message 3, which runs a check that neither notifies nor
     * retries; it still bumps the retry count, which the run resets when it finishes.
     */
    private void scheduleSilentQuery(final long queryInterval) {
        LogHelper.logDebugTagged(this, "doQuerySilent: interval = " + queryInterval + ", date = " + DateUtils2.formatCurrentDateTime() + " cheking = " + this.isChecking());
        final Message message = new Message();
        message.what = 3;
        this.handler.sendMessageDelayed(message, queryInterval);
        this.queryInterval = queryInterval;
        this.setRetryCount(this.getRetryCount() + 1);
    }
    
    /**
     * Unmasks each bundle entry by XOR with the constant and compares its decimal text with the
     * input, so the raw ids are not stored as literals.
     */
    private boolean matchesEncodedBundle(final String s) {
        final long[] encodedBundles = LicenseManager.encodedBundles;
        for (int length = encodedBundles.length, i = 0; i < length; ++i) {
            if (String.valueOf(encodedBundles[i] ^ 0xA136CB5BL).equals(s)) {
                return true;
            }
        }
        return false;
    }
    
    private String getVersionName() {
        String versionName = "";
        try {
            versionName = this.context.getApplicationContext().getPackageManager().getPackageInfo(this.context.getPackageName(), 128).versionName;
            if (versionName.matches("^[0-9]+\\.[0-9]+\\.[0-9]+$")) {
                versionName = versionName + ".0";
            }
        }
        catch (PackageManager.NameNotFoundException ex) {}
        return versionName;
    }
    
    /**
     * Compares the first five bytes of the file with a fixed signature. loadLicense uses the
     * result to choose between parsing the file directly and decrypting it first.
     */
    private boolean isXmlFile(final File file) throws IOException {
        final InputStream inputStream = new FileInputStream(file);
        final byte[] array = new byte[5];
        inputStream.read(array);
        final boolean b = array[0] == 60 && array[1] == 63 && array[2] == 120 && array[3] == 109 && array[4] == 108;
        inputStream.close();
        return b;
    }
    
    /**
     * Same unmasking as matchesEncodedBundle, applied to the product table.
     */
    private boolean isKnownProduct(final String s) {
        final long[] encodedProducts = LicenseManager.encodedProducts;
        for (int length = encodedProducts.length, i = 0; i < length; ++i) {
            if (String.valueOf(encodedProducts[i] ^ 0xA136CB5BL).equals(s)) {
                return true;
            }
        }
        return false;
    }
    
    public String getClientProductId() {
        return this.context.getSharedPreferences("lma", 0).getString("client_productid", "");
    }
    
    /**
     * Shows an expandable notification titled from the server message, with fixed body text, that
     * opens EnableGuideActivity with route "notification".
     */
    private static void showSubscriptionNotification(final Context context, final LmaApi.StartCompleteResult.StartCompleteMessage startCompleteMessage) {
        final Intent intent = new Intent(context, EnableGuideActivity.class);
        intent.putExtra("route", "notification");
        intent.setFlags(335544320);
        final String string = context.getString(R.string.lma_contract_extension_content);
        NotificationHelper.showExpandableActivityNotification(12, null, startCompleteMessage.getTitle(), string, context, intent, 335544320, false);
    }
    
    /**
     * Reads any string from the "lma" preferences, with an empty string when the key is missing;
     * checkLicense relies on that empty default to detect a first check.
     */
    String getPref(final String s) {
        return this.context.getApplicationContext().getSharedPreferences("lma", 0).getString(s, "");
    }
    
    public ApiResult requestCheck(final String s) {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).sendNotifyMessage(s);
    }
    
    /**
     * Writes the license with writeXml to the named file in the files directory. A null license is
     * ignored, and write errors are swallowed, so a failed save leaves whatever the file held
     * before, possibly partly overwritten.
     */
    void saveLicense(final LicenseInfo licenseInfo, final String s) {
        if (licenseInfo == null) {
            return;
        }
        final File filesDir = this.context.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdir();
        }
        final File file = new File(filesDir + File.separator + s);
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            licenseInfo.writeXml(outputStream);
        }
        catch (FileNotFoundException ex) {}
        catch (IOException ex2) {}
        finally {
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                }
                catch (IOException ex3) {}
            }
        }
    }
    
    /**
     * Stores and saves the new passport, then deletes the status file and the cached status
     * license, so status left from the old passport cannot be paired with the new one. Client
     * status is reset to 0 so the validity checks are not blocked.
     */
    public void replacePassport(final LicenseInfo passportLicense) {
        this.passportLicense = passportLicense;
        this.saveLicense(passportLicense, "passport.lic");
        this.deletePassport();
        this.setClientStatus(0);
    }
    
    public ApiResult requestPremiumStatus() {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).fetchForgetPasswordUrl();
    }
    
    /**
     * Synchronized so that the in-memory field and status.lic are replaced together.
     */
    synchronized void setStatusLicense(final LicenseInfo statusLicense) {
        this.statusLicense = statusLicense;
        this.saveLicense(statusLicense, "status.lic");
    }
    
    /**
     * Reports the first stage that failed in a check: the license fetch, then the premium
     * confirmation, then start-complete (only for a known serial, that is when b is false). An
     * error code is added when a response exists. The event is sent even if no stage matched.
     */
    public void sendLicenseLog(final LicenseInfo licenseInfo, final ApiResult apiResult, final Boolean b, final ApiResult apiResult2) {
        final Analytics instance = Analytics.getInstance();
        final EventHolder eventHolder = new EventHolder(Analytics.EventType.ERROR_CHECK_LICENSE_AUTO);
        if (licenseInfo == null || this.isFailedStatus(licenseInfo.getServerStatusCode())) {
            instance.addParam(eventHolder, "api", "get_license");
            if (licenseInfo != null) {
                instance.addParam(eventHolder, "error_code", Integer.toString(licenseInfo.getServerStatusCode()));
            }
        }
        else if (apiResult == null || !ApiClient.isSuccess((Integer) apiResult.status)) {
            instance.addParam(eventHolder, "api", "confirm_premium");
            if (apiResult != null) {
                instance.addParam(eventHolder, "error_code", Integer.toString(((Integer) apiResult.status).intValue()));
            }
        }
        else if (!b && (apiResult2 == null || !LmaUtils.isSuccess((Integer) apiResult2.status))) {
            instance.addParam(eventHolder, "api", "get_start_complete");
            if (apiResult2 != null) {
                instance.addParam(eventHolder, "error_code", Integer.toString(((Integer) apiResult2.status).intValue()));
            }
        }
        instance.sendEvent(eventHolder);
    }
    
    /**
     * Date from the server status of the status license, or of the passport license when there is
     * no status license. handleLicenseWarnings measures elapsed days from it.
     */
    String getLicenseToken() {
        final LicenseInfo statusLicense = this.getStatusLicense();
        LicenseInfo passportLicense = statusLicense;
        if (statusLicense == null) {
            passportLicense = this.getPassportLicense();
        }
        if (passportLicense != null && passportLicense.serverStatus != null) {
            return passportLicense.serverStatus.date;
        }
        return null;
    }
    
    public long getLastYearlyErrorNotify() {
        return this.context.getSharedPreferences("lma", 0).getLong("last_yeraly_error_notify", 0L);
    }
    
    public void markPassportActivated() {
        this.context.getSharedPreferences(this.context.getString(R.string.prefname_eternal), 0).edit().putBoolean(this.context.getString(R.string.pref_has_passport_activated), true).apply();
    }
    
    /**
     * Test-and-set for the checking flag: asking for true while a check already runs returns false
     * and changes nothing. Every other call stores the value and returns true, so releasing the
     * flag with false always succeeds.
     */
    boolean compareAndSetChecking(final boolean b) {
        synchronized (this.checking) {
            if (this.checking && b) {
                return false;
            }
            this.checking = b;
            return true;
        }
    }
    
    /**
     * Lazy reload; if passport.lic is absent or unreadable this returns null and tries the file
     * again on the next call.
     */
    public LicenseInfo getPassportLicense() {
        if (this.passportLicense != null) {
            return this.passportLicense;
        }
        return this.passportLicense = this.loadLicense("passport.lic");
    }
    
    public void setClientProduct(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_product", s);
        editor.commit();
    }
    
    /**
     * Requires a passport license that contains the stored client serial. Unknown serials get text
     * formatted from the serial's begin and end values; known serials get text decrypted from the
     * serial and the stored start-complete value.
     */
    public String getLicenseKey() {
        final LicenseInfo passportLicense = this.getPassportLicense();
        if (passportLicense == null) {
            return null;
        }
        if (passportLicense.findSerial(this.getClientSerialNo()) == null) {
            return null;
        }
        final String serialNo = this.getSerialNo(false);
        if (isUnknownSerial(serialNo)) {
            return LmaUtils.formatPeriodText(this.getLicenseExpiration(), this.getLicenseKeyId());
        }
        return LmaUtils.decryptPeriod(serialNo, this.getClientStartComplete());
    }
    
    public void setClientProductId(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_productid", s);
        editor.commit();
    }
    
    public LicenseInfo getStatusLicense() {
        if (this.statusLicense != null) {
            return this.statusLicense;
        }
        return this.statusLicense = this.loadLicense("status.lic");
    }
    
    void setClientQueryKey(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_querykey", s);
        editor.commit();
    }
    
    /**
     * Returns fixed Japanese status labels in this order: the stopped label when there is no
     * passport, the cancelled label when the current serial's status is the invalid label, the
     * stopped label when the license status is the forced-stop label or the serial is not premium,
     * and otherwise the passport license's own status text.
     */
    public String getStatusText() {
        final LicenseInfo passportLicense = this.getPassportLicense();
        if (passportLicense == null) {
            return "停止";
        }
        final LicenseInfo statusLicense = this.getStatusLicense();
        if (statusLicense != null && statusLicense.license != null) {
            final LicenseInfo.License.Serial serial = statusLicense.findSerial(this.getClientSerialNo());
            if (serial != null && "無効".equals(serial.status)) {
                return "解約";
            }
            if ("強制停止".equals(statusLicense.license.status)) {
                return "停止";
            }
        }
        if (!this.isSerialPremium()) {
            return "停止";
        }
        return passportLicense.license.status;
    }
    
    public void setClientSerialNo(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_serialno", s);
        editor.commit();
    }
    
    /**
     * Returns -1 with no passport. Otherwise the serial's status takes precedence unless it is 1,
     * in which case the overall license status decides; isActivated compares the result with 1.
     */
    public long getLicenseStatusCode() {
        final LicenseInfo passportLicense = this.getPassportLicense();
        if (passportLicense == null) {
            return -1L;
        }
        // Called only for its side effect of loading and caching the status license; the value is
        // not used.
        this.getStatusLicense();
        final long serialStatus = passportLicense.getSerialStatus(this.getClientSerialNo());
        if (serialStatus != 1L) {
            return serialStatus;
        }
        return passportLicense.getLicenseStatus();
    }
    
    void setClientShortName(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_shortname", s);
        editor.commit();
    }
    
    /**
     * Prefers the product name stored from the start-complete response and falls back to the type
     * of the matching passport serial.
     */
    public String getProductName() {
        final LicenseInfo passportLicense = this.getPassportLicense();
        if (passportLicense == null) {
            return null;
        }
        final String clientProduct = this.getClientProduct();
        if (!TextUtils.isEmpty((CharSequence)clientProduct)) {
            return clientProduct;
        }
        final LicenseInfo.License.Serial serial = passportLicense.findSerial(this.getClientSerialNo());
        if (serial != null) {
            return serial.type;
        }
        return null;
    }
    
    void setClientStartComplete(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_startcomplete", s);
        editor.commit();
    }
    
    public void initMacAddress(final Context context) {
        this.macAddress = "020000000000";
    }
    
    /**
     * Callers use 0 for normal, -1 when the license is shut off after too long without a check,
     * and -2 when no passport exists. Both validity checks return false for any value other than
     * 0.
     */
    public void setClientStatus(final int i) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putInt("client_status", i);
        editor.commit();
    }
    
    public String getLicenseSummary() {
        final LicenseInfo statusLicense = this.getStatusLicense();
        if (statusLicense == null) {
            return null;
        }
        return statusLicense.getMessageText();
    }
    
    public void setClientUsername(final String s) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("client_username", s);
        editor.commit();
    }
    
    /**
     * Derives the product id from the serial's first ten characters, so a serial shorter than ten
     * characters throws. Later checks override earlier ones, and the special prefix wins over all.
     * For example, a serial starting with the fourth entry of serialPrefixes yields the fourth
     * encodedProducts value XOR the mask; an unlisted prefix keeps the default.
     */
    public String resolveProductId(final String s) {
        String s3 = String.valueOf(5272499L);
        final String substring = s.substring(0, 10);
        if ("6157080202".equals(substring) || "6001080202".equals(substring)) {
            s3 = String.valueOf(5276541L);
        }
        if (Arrays.asList(LicenseManager.serialPrefixes).contains(substring)) {
            for (int index = 0; index < LicenseManager.serialPrefixes.length; ++index) {
                if (LicenseManager.serialPrefixes[index].equals(substring)) {
                    s3 = String.valueOf(LicenseManager.encodedProducts[index] ^ 0xA136CB5BL);
                    break;
                }
            }
        }
        if (Arrays.asList(LicenseManager.bundleSerialPrefixes).contains(substring)) {
            for (int i = 0; i < LicenseManager.bundleSerialPrefixes.length; ++i) {
                if (LicenseManager.bundleSerialPrefixes[i].equals(substring)) {
                    s3 = String.valueOf(LicenseManager.encodedBundles[i] ^ 0xA136CB5BL);
                    break;
                }
            }
        }
        if ("6305000803".equals(substring)) {
            return String.valueOf(5276774L);
        }
        return s3;
    }
    
    void setConnection(final boolean b) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putBoolean("connection", b);
        editor.commit();
    }
    
    /**
     * last_check_datetime is what checkLicense compares with today to allow at most one full check
     * per day.
     */
    void saveLastCheckTime() {
        final String formatCurrentDateTime = DateUtils2.formatCurrentDateTime();
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putString("last_check_datetime", formatCurrentDateTime);
        editor.commit();
    }
    
    /**
     * Prefers the status license and falls back to the passport license, as getLicenseExpiration
     * also does.
     */
    public String getLicenseKeyId() {
        final LicenseInfo statusLicense = this.getStatusLicense();
        LicenseInfo passportLicense = statusLicense;
        if (statusLicense == null) {
            passportLicense = this.getPassportLicense();
        }
        if (passportLicense == null) {
            return null;
        }
        return passportLicense.getSerialEnd(this.getClientSerialNo());
    }
    
    void saveYearlyErrorNotifyTime() {
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putLong("last_yeraly_error_notify", currentTimeMillis);
        editor.commit();
    }
    
    /**
     * Returns null with no passport and an empty string when the stored serial is not in it. With
     * b true a hyphen is inserted after ten characters, for example "123456789012345678" becomes
     * "1234567890-12345678"; an id shorter than ten characters would throw there.
     */
    public String getSerialNo(final boolean b) {
        final LicenseInfo passportLicense = this.getPassportLicense();
        if (passportLicense == null) {
            return null;
        }
        final LicenseInfo.License.Serial serial = passportLicense.findSerial(this.getClientSerialNo());
        if (serial == null) {
            return "";
        }
        final String id = serial.id;
        if (id == null) {
            return id;
        }
        if (b) {
            return new StringBuilder().append(id.subSequence(0, 10)).append('-').append(id.subSequence(10, id.length())).toString();
        }
        return id;
    }
    
    public void setPassportLicense(final LicenseInfo passportLicense) {
        this.passportLicense = passportLicense;
    }
    
    public String getLicenseExpiration() {
        final LicenseInfo statusLicense = this.getStatusLicense();
        LicenseInfo passportLicense = statusLicense;
        if (statusLicense == null) {
            passportLicense = this.getPassportLicense();
        }
        if (passportLicense == null) {
            return null;
        }
        return passportLicense.getSerialBegin(this.getClientSerialNo());
    }
    
    /**
     * Returns -1 without a status license. Serial statuses 1 and 4 become 6 when the premium flag
     * from the last check is false; other statuses pass through.
     */
    public long getLicenseType() {
        final LicenseInfo statusLicense = this.getStatusLicense();
        if (statusLicense == null) {
            return -1L;
        }
        final long serialStatus = statusLicense.getSerialStatus(this.getClientSerialNo());
        if ((serialStatus == 1L || serialStatus == 4L) && !this.isSerialPremium()) {
            return 6L;
        }
        return serialStatus;
    }
    
    public void setSerialPremium(final boolean b) {
        final SharedPreferences.Editor editor = this.context.getSharedPreferences("lma", 0).edit();
        editor.putBoolean("serial_premium", b);
        editor.commit();
    }
    
    public ApiResult requestSerialCheck(final String s, final String s2) {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).fetchStartComplete(s, s2);
    }
    
    /**
     * Raises escalating warnings when the server could not be reached, based on how old the last
     * license token is. With an unknown serial or no decryptable start-complete times, more than
     * 21 days shuts the license off (error, status -1, no connection) and more than 14 days warns.
     * Otherwise the second decrypted time, converted from seconds to milliseconds, sets the
     * schedule: 8 days past it shuts the license off, and after 14 days from the token, reminders
     * are throttled to once an hour or once every 10 days depending on where that time falls.
     */
    void handleLicenseWarnings(final String s, final boolean b) {
        final String licenseToken = this.getLicenseToken();
        if (licenseToken != null && licenseToken.length() >= 1) {
            final long parseDateWithPattern = DateUtils2.parseDateWithPattern(licenseToken, DateUtils2.dateTimePattern);
            String[] decryptEpochTimes;
            final String clientStartComplete;
            if (!b && !TextUtils.isEmpty((CharSequence)(clientStartComplete = this.getClientStartComplete()))) {
                decryptEpochTimes = LmaUtils.decryptEpochTimes(s, clientStartComplete);
            }
            else {
                decryptEpochTimes = null;
            }
            if (b || decryptEpochTimes == null) {
                if (DateUtils2.hasElapsedDays(21, parseDateWithPattern)) {
                    this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_content);
                    this.setClientStatus(-1);
                    this.setConnection(false);
                    this.resetRetry();
                }
                else if (DateUtils2.hasElapsedDays(14, parseDateWithPattern)) {
                    this.showSettingsWarning(R.string.lma_warn_verify_license_title, R.string.lma_warn_verify_license_content);
                    this.setConnection(true);
                }
            }
            else {
                // The decrypted value is in seconds; multiplying by 1000 gives the milliseconds
                // DateUtils2 takes, for example 1,000,000 s becomes 1,000,000,000 ms.
                final long n = 1000L * Long.parseLong(decryptEpochTimes[1]);
                if (DateUtils2.hasElapsedDaysFromDay(8, n)) {
                    this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_content);
                    this.saveYearlyErrorNotifyTime();
                    this.setClientStatus(-1);
                    this.setConnection(false);
                    this.resetRetry();
                }
                else if (DateUtils2.hasElapsedDays(14, parseDateWithPattern)) {
                    if (DateUtils2.hasElapsedDaysFromDay(1, n)) {
                        // At most one reminder per hour: 3,600,000 ms is 60 minutes.
                        if (System.currentTimeMillis() - this.getLastYearlyErrorNotify() >= 3600000L) {
                            this.showSettingsWarning(R.string.lma_warn_verify_license_title, R.string.lma_warn_verify_license_content);
                            this.saveYearlyErrorNotifyTime();
                        }
                    }
                    else if (DateUtils2.hasElapsedDaysFromDay(-28, n)) {
                        if (DateUtils2.hasElapsedDaysFromDay(10, this.getLastYearlyErrorNotify())) {
                            this.showSettingsWarning(R.string.lma_warn_verify_license_title, R.string.lma_warn_verify_license_content);
                            this.saveYearlyErrorNotifyTime();
                        }
                        this.setConnection(true);
                    }
                }
            }
        }
    }
    
    /**
     * Short-circuits on the stored activation flag; otherwise activateIfPremium checks the license
     * and sets that flag when activated.
     */
    public boolean isPremium() {
        return this.hasPassportActivated() || this.activateIfPremium();
    }
    
    /**
     * Identical to fetchLicense except that it uses URL index 2; both record the network or server
     * error code in errorCode, whether or not a license came back.
     */
    LicenseInfo fetchLicenseByKey(final String s, final String s2) {
        final String url = LmaNetwork.getUrl(2);
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("product", this.resolveProductId(s));
        hashMap.put("version", this.getVersionName());
        hashMap.put("licid", "");
        hashMap.put("mac", this.macAddress);
        hashMap.put("tag", "");
        hashMap.put("serial", s);
        hashMap.put("key", s2);
        final LicenseInfo request = LmaNetwork.request(url, hashMap);
        if (request == null) {
            this.errorCode = LmaNetwork.getErrorCode();
        }
        else {
            this.errorCode = request.getServerErrorCode();
        }
        return request;
    }
    
    public LicenseInfo fetchLicense(final String s, final String s2) {
        final String url = LmaNetwork.getUrl(1);
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("product", this.resolveProductId(s));
        hashMap.put("version", this.getVersionName());
        hashMap.put("licid", "");
        hashMap.put("mac", this.macAddress);
        hashMap.put("tag", "");
        hashMap.put("serial", s);
        hashMap.put("key", s2);
        final LicenseInfo request = LmaNetwork.request(url, hashMap);
        if (request == null) {
            this.errorCode = LmaNetwork.getErrorCode();
        }
        else {
            this.errorCode = request.getServerErrorCode();
        }
        return request;
    }
    
    public boolean isComplete() {
        return this.context.getSharedPreferences("lma", 0).getBoolean("complete", false);
    }
    
    public ApiResult requestActivate(final String s, final String s2) {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).authenticateSerial(s, s2);
    }
    
    public ApiResult requestConfirm(final String s, final String s2) {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).authenticateUser(s, s2);
    }
    
    /**
     * True only when a license exists and its overall status is 0; the status license is preferred
     * over the passport.
     */
    public boolean isTrialExpired() {
        LicenseInfo statusLicense;
        if ((statusLicense = this.getStatusLicense()) == null) {
            statusLicense = this.getPassportLicense();
        }
        return statusLicense != null && statusLicense.getLicenseStatus() == 0L;
    }
    
    /**
     * Entry point for the daily check. It returns if a run is active. If the license is not valid
     * it only shows a toast, and only below API 29. If a check already ran today it may start a
     * silent background query. Otherwise it claims the checking flag and schedules the full query
     * one minute (60,000 ms) later.
     */
    public void checkLicense() {
        if (this.isChecking()) {
            return;
        }
        if (!this.isLicensed()) {
            if (!SystemUtils.isAtLeastApi29()) {
                this.showUnavailableToast();
            }
            return;
        }
        final String pref = this.getPref("last_check_datetime");
        if (pref.length() != 0 && DateUtils2.isToday(pref)) {
            this.maybeQueryInBackground();
            return;
        }
        // Only the call that wins the flag resets connection and retry state and sends the daily
        // analytics, so these run at most once per check run.
        if (this.compareAndSetChecking(true)) {
            this.setConnection(false);
            this.setRetryCount(0);
            this.scheduleQuery(60000L);
            if (TorviLixPreferences.getInstance(this.context).isEnabled()) {
                final Analytics instance = Analytics.getInstance();
                final EventHolder eventHolder = new EventHolder(Analytics.EventType.ENABLED_CLOUD_SERVICE);
                instance.addParam(eventHolder, "service_name", "cloud_torvilix");
                instance.sendEvent(eventHolder);
            }
            final CloudDicPreferences create = CloudDicPreferences.create(this.context);
            if (create.isEnabled()) {
                CloudDicPrefs.enableCloudService(this.context, create.isAutoSearchEnabled());
                if (create.isAutoSearchEnabled()) {
                    SatisfactionPrefs.setCloudServiceUsed(this.context, true);
                }
            }
            Analytics.logDailyStatus(this.context);
            KeyboardUsageCounter.getInstance(this.context).sendCounts();
            SatisfactionPrefs.incrementKeyboardUsedDays(this.context);
            SatisfactionPrefs.updateNewFeatureDays(this.context);
            // Schedules the purchase check job only if none is pending, so repeated daily checks
            // do not queue duplicates.
            if (!PurchaseCheckScheduler.hasPendingPurchaseCheckJob(this.context)) {
                PurchaseCheckScheduler.schedulePurchaseCheck(this.context);
            }
        }
    }
    
    public boolean isActivated() {
        return this.getLicenseStatusCode() == 1L;
    }
    
    /**
     * Turns the server license into errorCode and, when b2 is set, a user notification. License
     * status 1 is examined per serial: 2 is expired, 0 is bad, a non-premium result (b false) is
     * its own error, and serial status 4 with premium only warns about billing without setting
     * errorCode. License status 0 or 2 maps to the bad or expired codes. Any other combination
     * leaves errorCode as the caller set it.
     */
    void applyLicenseResult(final LicenseInfo licenseInfo, final boolean b, final boolean b2) {
        final long licenseStatus = licenseInfo.getLicenseStatus();
        if (licenseStatus == 1L) {
            final long serialStatus = licenseInfo.getSerialStatus(this.getClientSerialNo());
            if (serialStatus == 2L) {
                this.errorCode = 2147766530L;
                if (b2) {
                    this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_expired);
                }
            }
            else if (serialStatus == 0L) {
                this.errorCode = 2147766529L;
                if (b2) {
                    this.notifyError(R.string.lma_error_bad_license_title, R.string.lma_error_bad_license_content);
                }
            }
            else if (!b) {
                this.errorCode = 2147766555L;
                if (b2) {
                    this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_not_premium_content);
                }
            }
            else if (serialStatus == 4L && b2) {
                this.notifyError(R.string.lma_warn_billing_title, R.string.lma_warn_billing_content);
            }
        }
        else if (licenseStatus == 0L) {
            this.errorCode = 2147766529L;
            if (b2) {
                this.notifyError(R.string.lma_error_bad_license_title, R.string.lma_error_bad_license_content);
            }
        }
        else if (licenseStatus == 2L) {
            this.errorCode = 2147766530L;
            if (b2) {
                this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_expired);
            }
        }
    }
    
    /**
     * Runs one license check off the main thread. b enables applyLicenseResult and failure
     * logging; b2 enables retries and warnings. All three server calls must succeed
     * (start-complete only for known serials) before anything is stored. On failure the retry
     * count picks the next delay. Every path that does not reschedule releases the checking flag
     * and resets retries at the end.
     */
    void checkLicenseToServer(final boolean b, final boolean b2) {
        LogHelper.logDebugTagged(this, "checkLicenseToServer ... checkLicense = " + b + " retry = " + b2 + " time = " + DateUtils2.formatCurrentDateTime());
        this.saveLastCheckTime();
        final LicenseInfo buildLicenseRequest = this.buildLicenseRequest();
        String clientSerialNo;
        // A stored serial that is not exactly 18 characters is replaced by the passport license's
        // serial.
        if ((clientSerialNo = this.getClientSerialNo()).length() != 18) {
            clientSerialNo = this.getSerialNo(false);
        }
        final ApiResult requestCheck = this.queryLicenseServer(clientSerialNo);
        final boolean unknownSerial = isUnknownSerial(clientSerialNo);
        ApiResult serialCheck;
        if (!unknownSerial) {
            serialCheck = this.requestSerialCheck(clientSerialNo, this.getClientQueryKey());
        }
        else {
            serialCheck = null;
        }
        if (buildLicenseRequest == null || this.isFailedStatus(buildLicenseRequest.getServerStatusCode()) || requestCheck == null || !ApiClient.isSuccess((Integer) requestCheck.status) || (!unknownSerial && (serialCheck == null || !LmaUtils.isSuccess((Integer) serialCheck.status)))) {
            this.errorCode = 2147766273L;
            this.setConnection(false);
            if (b2) {
                // The first failure retries after 1 minute and the second after 7,200,000 ms (2
                // hours); later ones retry hourly only while shouldRetryQuery agrees. Each
                // rescheduling path returns early, keeping the checking flag held until the run
                // finally ends.
                if (this.getRetryCount() == 1) {
                    this.scheduleQuery(60000L);
                    return;
                }
                if (this.getRetryCount() == 2) {
                    this.scheduleQuery(7200000L);
                    return;
                }
                if (this.shouldRetryQuery(clientSerialNo, unknownSerial)) {
                    this.handleLicenseWarnings(clientSerialNo, unknownSerial);
                    this.scheduleQuery(3600000L);
                    return;
                }
                this.handleLicenseWarnings(clientSerialNo, unknownSerial);
            }
            if (b && b2) {
                this.sendLicenseLog(buildLicenseRequest, requestCheck, unknownSerial, serialCheck);
            }
        }
        else {
            // The status license is saved before client status and connection are set, so readers
            // see the new status license by the time status reads 0.
            this.setStatusLicense(buildLicenseRequest);
            this.setClientStatus(0);
            this.setConnection(true);
            this.setSerialPremium((Boolean) requestCheck.value);
            this.errorCode = buildLicenseRequest.getServerErrorCode();
            boolean b5 = true;
            if (!unknownSerial) {
                this.setClientProduct(((LmaApi.StartCompleteResult) serialCheck.value).getProduct());
                this.setClientShortName(((LmaApi.StartCompleteResult) serialCheck.value).getShortName());
                this.setClientStartComplete(((LmaApi.StartCompleteResult) serialCheck.value).getStartComplete());
                final LmaApi.StartCompleteResult.StartCompleteMessage middleMessage = ((LmaApi.StartCompleteResult) serialCheck.value).getMiddleMessage();
                if (middleMessage != null) {
                    showSubscriptionNotification(this.context, middleMessage);
                    if (NotificationHelper.areNotificationsEnabledFor(this.context, R.string.notify_channel_id_app_warning)) {
                        this.requestCheck(this.getClientQueryKey());
                    }
                }
                // If the server's start-complete time and the local premium state disagree, a
                // release is sent with the query key and b5 turns off notifications in
                // applyLicenseResult for this run.
                if (this.isWithinValidity(Long.parseLong(((LmaApi.StartCompleteResult) serialCheck.value).getSerial()) / 1000L, false) != this.isPremiumUser(false)) {
                    this.requestRelease(this.getClientQueryKey());
                    b5 = false;
                }
            }
            if (b) {
                this.applyLicenseResult(buildLicenseRequest, (Boolean) requestCheck.value, b5);
            }
        }
        this.compareAndSetChecking(false);
        this.resetRetry();
    }
    
    /**
     * Records activation permanently in the eternal preferences, so later isPremium calls skip the
     * license check.
     */
    public boolean activateIfPremium() {
        final boolean activated = this.isActivated();
        if (activated) {
            this.markPassportActivated();
        }
        return activated;
    }
    
    public boolean isLicensed() {
        return this.checkValidity(true);
    }
    
    public ApiResult queryLicenseServer(final String s) {
        return ApiClient.send(s);
    }
    
    /**
     * Known serials go through the local validity period plus license check; unknown ones go
     * through client status plus license. In both, b requests notifications on failure.
     */
    public boolean checkValidity(final boolean b) {
        final String serialNo = this.getSerialNo(false);
        if (!isUnknownSerial(serialNo)) {
            return this.checkLocalOrRemote(b);
        }
        return this.checkStatusAndLicense(b);
    }
    
    /**
     * Despite its name this removes status.lic and the cached status license; the passport file is
     * left alone.
     */
    void deletePassport() {
        final File file = new File(this.context.getFilesDir() + File.separator + "status.lic");
        if (file.exists()) {
            file.delete();
        }
        this.statusLicense = null;
    }
    
    /**
     * Without a passport it optionally notifies, marks client status -2 and returns false. With a
     * passport but no status license it returns true. Otherwise it needs license status 1, serial
     * status 1 or 4, a 2xx server status (for example 200 / 100 == 2) and the premium flag. Any
     * exception yields false.
     */
    public boolean isPremiumUser(final boolean b) {
        try {
            if (this.getPassportLicense() == null) {
                if (b && !SystemUtils.isHighContrastAllowed()) {
                    this.notifyError(R.string.lma_error_license_title, R.string.lma_error_license_content);
                }
                this.setClientStatus(-2);
                return false;
            }
            final LicenseInfo statusLicense = this.getStatusLicense();
            if (statusLicense == null) {
                return true;
            }
            if (statusLicense.getLicenseStatus() != 1L) {
                return false;
            }
            final long serialStatus = statusLicense.getSerialStatus(this.getClientSerialNo());
            return (serialStatus == 4L || serialStatus == 1L) && statusLicense.getServerStatusCode() / 100 == 2 && this.isSerialPremium();
        }
        catch (Exception ex) {
            LogHelper.logWarningWithCause(this, "invalid error!!", ex);
            return false;
        }
    }
    
    void notifyError(final int n, final int n2) {
        final Intent intent = new Intent(this.context, EnableGuideActivity.class);
        intent.putExtra("route", "notification");
        NotificationHelper.showActivityNotification(0, this.context.getString(R.string.application_name), this.context.getString(n), this.context.getString(n2), this.context, intent, 335544320, true);
    }
    
    /**
     * Client status must be 0 before the license is consulted; exceptions count as not licensed.
     */
    public boolean checkStatusAndLicense(final boolean b) {
        try {
            if (this.getClientStatus() != 0) {
                return false;
            }
            return this.isPremiumUser(b);
        }
        catch (Exception ex) {
            LogHelper.logWarningWithCause(this, "invalid error!!", ex);
            return false;
        }
    }
    
    public void showWarning(final int n, final int n2) {
        NotificationHelper.showStartPageNotification(11, this.context.getString(R.string.application_name), this.context.getString(n), this.context.getString(n2), this.context, true);
    }
    
    /**
     * True when LmaUtils places n inside the period decrypted from the serial and start-complete
     * value. With b set, the license token's date must also be less than 2 days from n according
     * to daysBetween. Any exception yields false.
     */
    public boolean isWithinValidity(final long n, final boolean b) {
        try {
            final String serialNo = this.getSerialNo(false);
            final String clientStartComplete = this.getClientStartComplete();
            if (LmaUtils.isWithinPeriod(serialNo, clientStartComplete, n)) {
                if (!b) {
                    return true;
                }
                final String licenseToken = this.getLicenseToken();
                if (licenseToken != null && licenseToken.length() >= 0 && DateUtils2.daysBetween(n, DateUtils2.parseDateWithPattern(licenseToken, DateUtils2.dateTimePattern)) < 2) {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex) {
            LogHelper.logWarningWithCause(this, "invalid error!!", ex);
            return false;
        }
    }
    
    public void showNotice(final int n, final int n2) {
        NotificationHelper.showEnableGuideNotification(11, this.context.getString(R.string.application_name), this.context.getString(n), this.context.getString(n2), this.context, true);
    }
    
    /**
     * Valid when client status is 0 and either the local period covers the current time or
     * isPremiumUser agrees. The premium check is asked to notify only when b is set and the period
     * check failed.
     */
    public boolean checkLocalOrRemote(final boolean b) {
        final int clientStatus = this.getClientStatus();
        final boolean b2 = false;
        if (clientStatus != 0) {
            return false;
        }
        final boolean withinValidity = this.isWithinValidity(System.currentTimeMillis(), true);
        final boolean premiumUser = this.isPremiumUser(b && !withinValidity);
        boolean b3 = b2;
        if (!withinValidity) {
            b3 = b2;
            if (!premiumUser) {
                return b3;
            }
        }
        b3 = true;
        return b3;
    }
    
    void showSettingsWarning(final int n, final int n2) {
        final Intent intent = new Intent("android.settings.SETTINGS");
        NotificationHelper.showActivityNotification(0, this.context.getString(R.string.application_name), this.context.getString(n), this.context.getString(n2), this.context, intent, 67108864, true);
    }
    
    /**
     * Reads the serial through the singleton instance rather than this, which is the same object
     * once getInstance has run.
     */
    public boolean hasBundleSerial() {
        final String clientSerialNo = instance.getClientSerialNo();
        return isSpecialSerial(clientSerialNo) || isBundleSerial(clientSerialNo);
    }
    
    /**
     * Starts a silent query with no delay for about 1% of calls: nextInt(1000) % 100 is 0 for 10
     * of the 1000 values (0, 100, ..., 900). compareAndSetChecking keeps it from overlapping a
     * running check.
     */
    public void maybeQueryInBackground() {
        if (this.isChecking()) {
            return;
        }
        if (new Random().nextInt(1000) % 100 == 0 && this.compareAndSetChecking(true)) {
            this.scheduleSilentQuery(0L);
        }
    }
    
    public String getClientProduct() {
        return this.context.getSharedPreferences("lma", 0).getString("client_product", "");
    }
    
    public void cancelNotification() {
        ((NotificationManager)this.context.getSystemService("notification")).cancel(11);
    }
    
    public String getClientQueryKey() {
        return this.context.getSharedPreferences("lma", 0).getString("client_querykey", "");
    }
    
    /**
     * Returns null when the file is missing, cannot be read or fails to parse. Files that pass
     * isXmlFile are parsed directly. Any other file is decrypted with AesUtil's cipher while
     * reading. A decrypted file that parses is rewritten through saveLicense, and one that does
     * not parse is deleted.
     */
    public LicenseInfo loadLicense(final String s) {
        final File filesDir = this.context.getFilesDir();
        final File file = new File(filesDir + File.separator + s);
        if (!file.exists()) {
            return null;
        }
        BufferedInputStream bufferedInputStream = null;
        try {
            try {
                if (this.isXmlFile(file)) {
                    final BufferedInputStream bufferedInputStream2 = new BufferedInputStream(new FileInputStream(file));
                    bufferedInputStream = bufferedInputStream2;
                    final LicenseInfo parse2 = LicenseInfo.parse2(bufferedInputStream2, true);
                    try {
                        bufferedInputStream2.close();
                    }
                    catch (IOException ex) {}
                    return parse2;
                }
                final Cipher aesCBCCipher = AesUtil.createCipher();
                final BufferedInputStream bufferedInputStream3 = new BufferedInputStream(new CipherInputStream(new FileInputStream(file), aesCBCCipher));
                bufferedInputStream = bufferedInputStream3;
                final LicenseInfo parse3 = LicenseInfo.parse2(bufferedInputStream3, false);
                if (parse3 == null) {
                    file.delete();
                }
                else {
                    // Rewriting stores the license as writeXml produces it, replacing the
                    // encrypted bytes just read.
                    this.saveLicense(parse3, s);
                }
                try {
                    bufferedInputStream3.close();
                }
                catch (IOException ex2) {}
                return parse3;
            }
            finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    }
                    catch (IOException ex3) {}
                }
            }
        }
        catch (FileNotFoundException ex4) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        catch (NoSuchAlgorithmException ex6) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        catch (NoSuchPaddingException ex8) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        catch (InvalidKeyException ex10) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        catch (InvalidAlgorithmParameterException ex12) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        catch (Exception ex14) {
            if (bufferedInputStream == null) {
                return null;
            }
        }
        try {
            bufferedInputStream.close();
        }
        catch (IOException ex5) {}
        return null;
    }
    
    public String getClientSerialNo() {
        return this.context.getSharedPreferences("lma", 0).getString("client_serialno", "");
    }
    
    /**
     * Repeats the middle branch of handleLicenseWarnings: it returns true only for a known serial
     * with decryptable start-complete times, when 8 days past the second time have not elapsed,
     * more than 14 days have passed since the token, and 1 day past that time has elapsed.
     * checkLicenseToServer then keeps retrying hourly.
     */
    boolean shouldRetryQuery(final String s, final boolean b) {
        final String licenseToken = this.getLicenseToken();
        if (licenseToken != null && licenseToken.length() >= 1) {
            final long parseDateWithPattern = DateUtils2.parseDateWithPattern(licenseToken, DateUtils2.dateTimePattern);
            if (b) {
                return false;
            }
            final String clientStartComplete = this.getClientStartComplete();
            String[] decryptEpochTimes;
            if (!TextUtils.isEmpty((CharSequence)clientStartComplete)) {
                decryptEpochTimes = LmaUtils.decryptEpochTimes(s, clientStartComplete);
            }
            else {
                decryptEpochTimes = null;
            }
            if (decryptEpochTimes == null) {
                return false;
            }
            final long n = 1000L * Long.parseLong(decryptEpochTimes[1]);
            if (!DateUtils2.hasElapsedDaysFromDay(8, n) && DateUtils2.hasElapsedDays(14, parseDateWithPattern) && DateUtils2.hasElapsedDaysFromDay(1, n)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Encrypted value from the start-complete response; LmaUtils decrypts it together with the
     * serial, and an empty value makes the period checks fall back to token age.
     */
    public String getClientStartComplete() {
        return this.context.getSharedPreferences("lma", 0).getString("client_startcomplete", "");
    }
    
    public int getClientStatus() {
        return this.context.getSharedPreferences("lma", 0).getInt("client_status", 0);
    }
    
    public ApiResult requestRelease(final String s) {
        return new LmaApi(new HttpRequest2(LmaUtils.getPassportHost(), LmaUtils.isPassportSecure(), LmaUtils.getUserAgent(this.context), -1, LmaUtils.getBlankValue(), "", "", "", 30000)).reportError(s);
    }
    
    public String getClientUsername() {
        return this.context.getSharedPreferences("lma", 0).getString("client_username", "");
    }
    
    /**
     * Builds a Japanese toast from the status label. When the license code is 1 but client status
     * is -1, the disabled resource label is used instead, and the active label is replaced by a
     * fixed word before display.
     */
    void showUnavailableToast() {
        final StringBuilder sb = new StringBuilder().append("契約が");
        final long licenseStatusCode = this.getLicenseStatusCode();
        String s = this.getStatusText();
        if (licenseStatusCode == 1L && this.getClientStatus() == -1) {
            s = this.context.getResources().getString(R.string.lma_status_disabled);
        }
        if ("有効".equals(s)) {
            s = "不正な";
        }
        Toast.makeText(this.context, sb.append(s).append("状態のためATOKが使えません。契約を有効化してください。").toString(), 0).show();
    }
    
    static {
        // Only the first ten characters of a serial are compared with these tables; the index of a
        // match picks the product in encodedProducts.
        serialPrefixes = new String[] { "6291000801", "6291000803", "6291000805", "6291000802", "6291000804", "6291000806", "6291000807", "6291000808", "6291000809", "6291000810", "6291000811", "6291000812", "6291000813", "6291000815", "6291000814" };
        bundleSerialPrefixes = new String[] { "6305000801", "6305000802" };
        subscriptionPrefixes = new String[] { "6291000806", "6291000807", "6291000808", "6291000809", "6291000810", "6291000811", "6291000812", "6291000813", "6291000815", "6291000814" };
        encodedProducts = new long[] { 2707836685L, 2707836675L, 2707836673L, 2707836684L, 2707836674L, 2707836722L, 2707836721L, 2707836726L, 2707836725L, 2707836713L, 2707836712L, 2707836719L, 2707836718L, 2707836707L, 2707836716L };
        encodedBundles = new long[] { 2707836729L, 2707836735L };
    }
}
