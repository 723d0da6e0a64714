/*
 * Collects app usage events and forwards them to analytics trackers, with an opt-out switch that
 * stops sending and survives restarts. Callers build an EventProvider, usually an EventHolder for
 * an EventType. They attach string params and an optional number through addParam and
 * setEventValue, then pass it to sendEvent, which hands the event to the Tracker of the
 * TrackerType the event names. The singleton's optedOut flag mirrors a boolean in the eternal
 * preferences file: init loads it, stopTracking sets it and disables every tracker, and
 * resumeTracking clears it and re-enables them. init has to run before anything is sent or
 * toggled, because the trackers get their backends there.
 */
package analytics2;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.FeatureAccess;
import com.taltero.mobile.core.lma.DateUtils2;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import app.mivitia.MiviTiaSettings;

/**
 * Reached only through getInstance, since the constructor is private; the static helpers and the
 * log methods all work on that one instance.
 */
public final class Analytics {

    /**
     * Each constant owns a single Tracker created when the enum loads, so every loop over values()
     * in init, stopTracking and resumeTracking reaches the same tracker objects; adding a constant
     * adds its tracker to all three.
     */
    enum TrackerType {
        FIREBASE_ANALYTICS(new FirebaseTracker()),
            ;

        private final Tracker tracker;

        TrackerType(Tracker tracker) {
            this.tracker = tracker;
        }

        /**
         * Analytics calls initialize from init, and the other methods rely on it having run first,
         * as FirebaseTracker shows.
         */
        public interface Tracker {
            void initialize(Application application);
            void send(Event event);
            void disable();

            void enable();
        }

        /**
         * Gives outer code the tracker held by a constant; sendEvent uses it with the type the
         * event reports.
         */
        static Tracker getTracker(TrackerType trackerType) {
            return trackerType.tracker;
        }
    }

    /**
     * Names of the events sent to the trackers. Constants without an argument take their
     * lowercased constant name, so WELCOME_SCREEN_OPENED is sent as welcome_screen_opened; only
     * CV2_PASSPORT_LINK_TAPPED and TEST pass a name explicitly.
     */
    public enum EventType {
        CV2_PASSPORT_LINK_TAPPED("cv2_passport_link_tapped"),
        DAILY,
        WELCOME_SCREEN_OPENED,
        /* チュートリアル初回-新規契約 */
        TUTORIAL_NEW_CONTRACT,
        TUTORIAL_TAPPED_NEW_PURCHASE,
        TUTORIAL_SHOW_EULA_ON_NEW_CONTRACT,
        TUTORIAL_GUIDE_LOGIN,
        /* チュートリアル初回-既存契約 */
        TUTORIAL_NEW_LOGIN,
        TUTORIAL_CREATE_JSACCOUNT_FROM_LOGIN,
        TUTORIAL_CONFIRM_CONTRACT_NEW_LOGIN,
        TUTORIAL_PASSPORT_ACTIVATED_NEW_LOGIN,
        TUTORIAL_ENABLE_SELECT_OPENED_NEW_LOGIN,
        TUTORIAL_ENABLE_ATOK_NEW_LOGIN,
        TUTORIAL_SELECT_ATOK_NEW_LOGIN,
        TUTORIAL_NOTIFICATION_OPENED_NEW_LOGIN,
        TUTORIAL_DO_NOTIFY_NEW_LOGIN,
        TUTORIAL_DONT_NOTIFY_NEW_LOGIN,
        TUTORIAL_CLOUD_OPENED_NEW_LOGIN,
        TUTORIAL_CLOUD_TO_USE_NEW_LOGIN,
        TUTORIAL_CLOUD_TO_UNUSE_NEW_LOGIN,
        TUTORIAL_MYPASSPORT_OPENED_NEW_LOGIN,
        TUTORIAL_MYPASSPORT_TO_USE_NEW_LOGIN,
        TUTORIAL_MYPASSPORT_TO_UNUSE_NEW_LOGIN,
        TUTORIAL_FINISH_NEW_LOGIN,
        /* チュートリアル初回-アカウント作成済み&機種変 */
        TUTORIAL_PROMOTE_JSACCOUNT,
        TUTORIAL_CONFIRM_PROMOTE_JSACCOUNT,
        TUTORIAL_COMPLETE_PROMOTED,
        TUTORIAL_CONFIRM_CONTRACT_PROMOTED,
        TUTORIAL_PASSPORT_ACTIVATED_PROMOTED,
        TUTORIAL_ENABLE_SELECT_OPENED_PROMOTED,
        TUTORIAL_ENABLE_ATOK_PROMOTED,
        TUTORIAL_SELECT_ATOK_PROMOTED,
        TUTORIAL_CLOUD_OPENED_PROMOTED,
        TUTORIAL_CLOUD_TO_USE_PROMOTED,
        TUTORIAL_CLOUD_TO_UNUSE_PROMOTED,
        TUTORIAL_MYPASSPORT_OPENED_PROMOTED,
        TUTORIAL_MYPASSPORT_TO_USE_PROMOTED,
        TUTORIAL_MYPASSPORT_TO_UNUSE_PROMOTED,
        TUTORIAL_FINISH_PROMOTED,
        /* チュートリアル初回-アカウント新規作成 */
        TUTORIAL_INPUT_MAIL_ADDRESS,
        TUTORIAL_CONFIRM_NUMBER,
        TUTORIAL_CREATE_JSACCOUNT,
        TUTORIA_NEW_LOGIN_FROM_CREATE,
        TUTORIAL_CONFIRM_CREATE_JSACCOUNT,
        TUTORIAL_COMPLETE_CREATED,
        TUTORIAL_CONFIRM_CONTRACT_CREATED,
        TUTORIAL_PASSPORT_ACTIVATED_CREATED,
        TUTORIAL_NOTIFICATION_OPENED_CREATED,
        TUTORIAL_DO_NOTIFY_CREATED,
        TUTORIAL_DONT_NOTIFY_CREATED,
        TUTORIAL_ENABLE_SELECT_OPENED_CREATED,
        TUTORIAL_ENABLE_ATOK_CREATED,
        TUTORIAL_SELECT_ATOK_CREATED,
        TUTORIAL_CLOUD_OPENED_CREATED,
        TUTORIAL_CLOUD_TO_USE_CREATED,
        TUTORIAL_CLOUD_TO_UNUSE_CREATED,
        TUTORIAL_MYPASSPORT_OPENED_CREATED,
        TUTORIAL_MYPASSPORT_TO_USE_CREATED,
        TUTORIAL_MYPASSPORT_TO_UNUSE_CREATED,
        TUTORIAL_FINISH_CREATED,
        TUTORIAL_LOGIN_CONTRACTED,
        TUTORIAL_LOGIN_SELECT_SERIAL,
        TUTORIAL_SHOW_EULA_ON_LOGIN_CONTRACTED,
        TUTORIAL_PASSPORT_ACTIVATED_LOGIN,
        TUTORIAL_ENABLE_SELECT_OPENED_LOGIN,
        TUTORIAL_ENABLE_ATOK_LOGIN,
        TUTORIAL_SELECT_ATOK_LOGIN,
        TUTORIAL_NOTIFICATION_OPENED_LOGIN,
        TUTORIAL_DO_NOTIFY_LOGIN,
        TUTORIAL_DONT_NOTIFY_LOGIN,
        TUTORIAL_CLOUD_OPENED_LOGIN,
        TUTORIAL_CLOUD_TO_USE_LOGIN,
        TUTORIAL_CLOUD_TO_UNUSE_LOGIN,
        TUTORIAL_MYPASSPORT_OPENED_LOGIN,
        TUTORIAL_MYPASSPORT_TO_USE_LOGIN,
        TUTORIAL_MYPASSPORT_TO_UNUSE_LOGIN,
        TUTORIAL_FINISH_LOGIN,
        TUTORIAL_INPUT_SERIAL,
        TUTORIAL_SHOW_EULA_ON_INPUT_SERIAL,
        TUTORIAL_CONFIRM_CONTRACT,
        TUTORIAL_PASSPORT_ACTIVATED_SERIAL,
        TUTORIAL_ENABLE_SELECT_OPENED_SERIAL,
        TUTORIAL_ENABLE_ATOK_SERIAL,
        TUTORIAL_SELECT_ATOK_SERIAL,
        TUTORIAL_NOTIFICATION_OPENED_SERIAL,
        TUTORIAL_DO_NOTIFY_SERIAL,
        TUTORIAL_DONT_NOTIFY_SERIAL,
        TUTORIAL_CLOUD_OPENED_SERIAL,
        TUTORIAL_CLOUD_TO_USE_SERIAL,
        TUTORIAL_CLOUD_TO_UNUSE_SERIAL,
        TUTORIAL_MYPASSPORT_OPENED_SERIAL,
        TUTORIAL_MYPASSPORT_TO_USE_SERIAL,
        TUTORIAL_MYPASSPORT_TO_UNUSE_SERIAL,
        TUTORIAL_FINISH_SERIAL,
        TUTORIAL_ENABLE_SELECT_OPENED_RESUME_N,
        TUTORIAL_ENABLE_ATOK_RESUME_N,
        TUTORIAL_SELECT_ATOK_RESUME_N,
        TUTORIAL_NOTIFICATION_OPENED_RESUME_N,
        TUTORIAL_DO_NOTIFY_RESUME_N,
        TUTORIAL_DONT_NOTIFY_RESUME_N,
        TUTORIAL_CLOUD_OPENED_RESUME_N,
        TUTORIAL_CLOUD_TO_USE_RESUME_N,
        TUTORIAL_CLOUD_TO_UNUSE_RESUME_N,
        TUTORIAL_MYPASSPORT_OPENED_RESUME_N,
        TUTORIAL_MYPASSPORT_TO_USE_RESUME_N,
        TUTORIAL_MYPASSPORT_TO_UNUSE_RESUME_N,
        TUTORIAL_FINISH_RESUME_N,
        TUTORIAL_ENABLE_SELECT_OPENED_RESUME_L,
        TUTORIAL_ENABLE_ATOK_RESUME_L,
        TUTORIAL_SELECT_ATOK_RESUME_L,
        TUTORIAL_NOTIFICATION_OPENED_RESUME_L,
        TUTORIAL_DO_NOTIFY_RESUME_L,
        TUTORIAL_DONT_NOTIFY_RESUME_L,
        TUTORIAL_CLOUD_OPENED_RESUME_L,
        TUTORIAL_CLOUD_TO_USE_RESUME_L,
        TUTORIAL_CLOUD_TO_UNUSE_RESUME_L,
        TUTORIAL_MYPASSPORT_OPENED_RESUME_L,
        TUTORIAL_MYPASSPORT_TO_USE_RESUME_L,
        TUTORIAL_MYPASSPORT_TO_UNUSE_RESUME_L,
        TUTORIAL_FINISH_RESUME_L,
        RE_ENABLE_CONTRACT,
        START_TRIAL,
        USE_INPUT_PANEL,
        USE_INPUT_FUNCTION,
        OPEN_SCREEN_FROM_NOTIFICATION,
        SEARCH_UPDATE_WORD,
        ENABLED_CLOUD_SERVICE,
        USE_CLOUD_SERVICE,
        USE_TORVILIX_DIC,
        CHANGE_SETTING_INPUT_THEME,
        CHANGE_SETTING_INPUT_TYPE,
        VIEW_SCREEN_USER_DIC_UTILITY,
        SHOW_ONLINE_MANUAL,
        CHANGE_KEYBOARD,
        ERROR_CHECK_LICENSE,
        ERROR_ACTIVATE_LICENSE,
        ERROR_FORGET_PASSWORD_LINK,
        ERROR_ACTIVATE_CLOUD_SERVICE,
        ERROR_ACTIVATE_SYNC,
        ERROR_SYNCHRONIZE_SYNC,
        ERROR_RECEIVE_CLOUD_FEED,
        ERROR_RECEIVE_GENRE,
        ERROR_RECEIVE_TORVILIX,
        ERROR_RECEIVE_CLOUD_DIC,
        ERROR_NANTOKA_TRIGGER,
        ERROR_FIXED_FORM_REGISTER,
        ERROR_FIXED_FORM_IMPORT_EXPORT,
        ERROR_MYCOLLE_REGISTER,
        ERROR_MYCOLLE_IMPORT_EXPORT,
        ERROR_SETTINGS_IMPORT_EXPORT,
        ERROR_MANAGE_GOOGLE_PLAY,
        ERROR_ACTIVATE_MY_PASSPORT,
        ERROR_THEME_EDITOR,
        ERROR_REGISTER_MYCOLLE_EMOJI,
        ERROR_USE_TORVILIX,
        ERROR_INVALIDATE_LICENSE,
        ERROR_CHECK_LICENSE_AUTO,
        ERROR_SYNC_AUTO,
        ERROR_CLOUD_FEED_AUTO,
        ERROR_CLOUD_DIC_AUTO,
        ERROR_TORVILIX_AUTO,
        PREF,
        SHOW_TOOLBAR_ADJUSTER,
        CHANGE_KBD_POSITION_PORT,
        CHANGE_KBD_WIDTH_PORT,
        CHANGE_KBD_HEIGHT_PORT,
        CHANGE_KBD_POSITION_LAND,
        CHANGE_KBD_WIDTH_LAND,
        CHANGE_KBD_HEIGHT_LAND,
        SHOW_NOTICE_TRIAL_GUIDE,
        OPEN_NOTICE_TRIAL_GUIDE,
        SHOW_NOTICE_LOGIN_GUIDE_NOACTIVATED,
        OPEN_NOTICE_LOGIN_GUIDE_NOACTIVATED,
        SHOW_NOTICE_LOGIN_GUIDE_HASACTIVATED,
        OPEN_NOTICE_LOGIN_GUIDE_HASACTIVATED,
        SHOW_NOTICE_CHECK_PURCHASE,
        OPEN_NOTICE_CHECK_PURCHASE,
        ANALYTICS_SETTING_OPEN,
        ANALYTICS_SETTING_CLOSE,
        RATING_LAUNCH,
        RATING_NEWWORD,
        RATING_SETTINGS,
        RATING_UPDATE_GENRES,
        RATING_RELEASENOTE,
        RATING_CHANGE_THEME,
        MIVITIA_SHOW_GUIDANCE,
        MIVITIA_SHOW_INITIAL_SETTINGS,
        MIVITIA_INITIAL_ENABLED,
        /* 音声入力 */
        VOICE_TYPING_LAUNCH,
        /* カスタムテーマ */
        SHOW_CUSTOM_THEME_KEY_EDGE,
        /* 設定インポート・エクスポート */
        IMPORT_SETTINGS,
        EXPORT_SETTINGS,
        /* テスト */
        TEST("test")
    ;

        final String eventName;

        EventType() {
            // The sent name is derived from the constant here, so renaming a constant renames the
            // event that reaches the tracker.
            this.eventName = name().toLowerCase();
        }

        EventType(String eventName) {
            this.eventName = eventName;
        }
    }

    /**
     * Kinds of contract, each with the string reported as new_contract or previous_contract.
     */
    public enum ContractType {
        MONTHLY("monthly"),
        YEARLY("yearly"),
        GOOGLE("subscription_google"),
        APPLE("subscription_apple"),
        ICHITARO("ichitaro"),
        ;

        final String value;

        ContractType(String value) {
            this.value = value;
        }

        /**
         * Checks the LicenseManager serial predicates in this fixed order and returns on the first
         * match, so a name that passes several checks gets the earliest one; a name that matches
         * none maps to YEARLY.
         */
        public static ContractType fromContractName(String contractName) {
            if (LicenseManager.isBundleSerial(contractName)) {
                return GOOGLE;
            }
            if (LicenseManager.isSpecialSerial(contractName)) {
                return APPLE;
            }
            if (LicenseManager.isUnknownSerial(contractName)) {
                return MONTHLY;
            }
            if (LicenseManager.isSubscriptionSerial(contractName)) {
                return ICHITARO;
            }
            return YEARLY;
        }
    }

    /**
     * Where a screen was opened from; value is the string sent as screen_from.
     */
    public enum ScreenSource {
        FROM_NOTICE("notice"),
        FROM_SIP("sip"),
        FROM_APPMENU("app_menu"),
        FROM_DEEPLINK("deeplink"),
        FROM_NOTICE_TRIAL_GUIDE("notice_trial_guide"),
        FROM_NOTICE_LOGIN_GUIDE("notice_login_guide"),
        ;

        final String value;

        ScreenSource(String value) {
            this.value = value;
        }

        /**
         * The accepted input strings are not the same as the values. For example, "notification"
         * yields FROM_NOTICE, whose value is "notice", while an input of "notice" falls to the
         * default. A null or unrecognized name, "app_menu" included, gives FROM_APPMENU.
         */
        public static ScreenSource fromSourceName(String sourceName) {
            if (null == sourceName){
                return FROM_APPMENU;
            }
            switch (sourceName) {
                case "notification":
                    return FROM_NOTICE;
                case "sip":
                    return FROM_SIP;
                case "deeplink":
                    return FROM_DEEPLINK;
                case "notice_trial_guide":
                    return FROM_NOTICE_TRIAL_GUIDE;
                case "notice_login_guide":
                // Both spellings are accepted and map to the same constant.
                case "notece_login_guide":
                    return FROM_NOTICE_LOGIN_GUIDE;
                default:
                    return FROM_APPMENU;
            }
        }
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Analytics instance;
    /**
     * In-memory copy of the persisted stop flag. While it is true, addParam, setEventValue,
     * sendEvent, logContractChange and stopTracking return at once.
     */
    private boolean optedOut;

    private Analytics(){
        optedOut = false;
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Reads the persisted stop flag from the eternal preferences file; a missing key counts as not
     * stopped.
     */
    private boolean isAnalyticsStopped(Context context) {
        return context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE)
                .getBoolean(context.getString(R.string.pref_analytics_stop_sending_events_subscription), false);
    }
    /**
     * Log daily value
     */
    public static void logDailyStatus(Context context) {
        // This static helper still goes through the singleton, so when opted out every param is
        // dropped and nothing is sent.
        Analytics analytics = Analytics.getInstance();
        EventHolder e = new EventHolder(EventType.DAILY);

        MiviTiaSettings settings = MiviTiaSettings.getInstance(context);
        boolean isEnabled = settings.isEnabled();
        int genreCount = 0;
        String genres = "";
        boolean isRecommend = false;
        // When MiviTia is off, the event still goes out with both switches off, an empty genre
        // list and a count of 0.
        if (isEnabled) {
            isRecommend = settings.isNotifyRecommendedGenre();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            genres = prefs.getString(context.getString(R.string.pref_mivitia_selected_genre_id), "");
            if (!genres.isEmpty()) {
                // The last character is treated as a trailing separator and dropped before
                // counting, so "3,7,12," becomes "3,7,12" and gives a count of 3.
                genres = genres.substring(0, genres.length() - 1);
                genreCount = genres.split(",").length;
            }
        }
        analytics.addParam(e, "gd_mode", isEnabled ? "on" : "off");
        analytics.addParam(e, "gd_recommend", isRecommend ? "on" : "off");
        analytics.addParam(e, "gd_genre_ids", genres);
        analytics.addParam(e, "gd_genre_count", Integer.toString(genreCount));

        analytics.sendEvent(e);
    }

    /**
     * Anything that can supply an Event. getEvent may return null, and addParam, setEventValue and
     * sendEvent then have nothing to do.
     */
    public interface EventProvider {
        Event getEvent();
    }

    /**
     * A mutable event being built; getTracker decides which TrackerType's tracker sendEvent hands
     * it to.
     */
    interface Event {
        void putParam(String name, String value);
        void setValue(Long value);
        TrackerType getTracker();
    }

    /**
     * Ignored while opted out or when the provider has no event. Otherwise the value is stored
     * under name, and with AnalyticsEvent a repeated name overwrites the earlier value.
     */
    public void addParam(EventProvider provider, String name, String value) {
        if (optedOut) { return; }
        Event event = provider.getEvent();
        if (event != null) {
            event.putParam(name, value);
        }
    }

    /**
     * Same guards as addParam. The value replaces any earlier one, and FirebaseTracker sends it
     * under the key value.
     */
    public void setEventValue(EventProvider provider, Long value) {
        if (optedOut) { return; }
        Event event = provider.getEvent();
        if (event != null) {
            event.setValue(value);
        }
    }

    /**
     * Turns collection back on only when some subscription is allowed and the usage feedback
     * preference, which defaults to true, is on; otherwise the opt-out stays. It does not check
     * optedOut, so it re-enables the trackers whatever their state.
     */
    public void resumeTracking(Context context) {
        if(!FeatureAccess.isAnySubscriptionAllowed(context)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(!prefs.getBoolean(context.getString(R.string.pref_usage_feedback), true)) {
            return;
        }
        for (TrackerType type : TrackerType.values()) {
            TrackerType.getTracker(type).enable();
        }
        // commit writes synchronously, so the next init reads the cleared flag even if the process
        // ends right after this call.
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pref_analytics_stop_sending_events_subscription), false)
                .commit();
        optedOut = false;
    }

    /**
     * Undoes a stop recorded in preferences; when no stop is recorded, nothing is called.
     */
    public void resumeIfStopped(Context context) {
        if (isAnalyticsStopped(context)) {
            resumeTracking(context);
        }
    }

    public  void init (Application application) {
        // The persisted flag is loaded before the trackers start, so a stop from an earlier run
        // applies from the first event.
        if(isAnalyticsStopped(application)) {
            optedOut = true;
        }
        for (TrackerType type : TrackerType.values()) {
            TrackerType.getTracker(type).initialize(application);
        }
        // A premium license with no subscription allowed forces a stop. The optedOut check means
        // this runs only when the loaded flag did not already record one.
        if (!optedOut && LicenseManager.getInstance(application).isPremium() && !FeatureAccess.isAnySubscriptionAllowed(application)){
            stopTracking(application);
        }
    }

    /**
     * Logs a setting change with only the new value, leaving out the previous value and the screen
     * source.
     */
    public void logSettingChange(String settings, String newValue) {
        logSettingChangeValues(settings, null, newValue);
    }

    public void logSettingChangeValues(String settingName, String preSettingValue, String newSettingValue) {
        logSettingChangeDetail(settingName,preSettingValue,newSettingValue,null);
    }

    /**
     * The event comes from a PrefKeyHolder built from the setting name. Each null argument leaves
     * out its param, and the send is still attempted.
     */
    public void logSettingChangeDetail(String settingName, String preSettingValue, String newSettingValue, String screenFrom) {
        Analytics analytics = Analytics.getInstance();
        PrefKeyHolder e = new PrefKeyHolder(settingName);
        if (preSettingValue != null) {
            analytics.addParam(e, "pre_setting_value", preSettingValue);
        }
        if(screenFrom != null) {
            analytics.addParam(e,"screen_from",screenFrom);
        }
        if(newSettingValue != null) {
            analytics.addParam(e, "new_setting_value", newSettingValue);
        }
        analytics.sendEvent(e);
    }

    /**
     * exceptionMessage must be non-null, since its length is read. A message over 100 characters
     * is cut to its first 100, so a 150-character message sends characters 0 to 99. The error_code
     * param is added only when a status code is given.
     */
    public void logError(EventType type, String exceptionMessage, Long exceptionStatusCode) {
        Analytics analytics = Analytics.getInstance();
        EventHolder e = new EventHolder(type);
        if (exceptionMessage.length() > 100) {
            exceptionMessage = exceptionMessage.substring(0, 100);
        }
        analytics.addParam(e, "error_message", exceptionMessage);
        if (exceptionStatusCode != null) {
            analytics.addParam(e, "error_code", Long.toString(exceptionStatusCode));
        }
        analytics.sendEvent(e);
    }

    /**
     * イベントを送信を実行する.
     * @param eventProvider  送信イベント
     */
    public void sendEvent(EventProvider eventProvider){
        if (optedOut) { return; }
        Event event = eventProvider.getEvent();
        if (event != null) {
            TrackerType.getTracker(event.getTracker()).send(event);
        }
    }

    /**
     * 新規契約.
     */
    public void logContract(EventProvider e, ContractType contractType, Context context, ScreenSource source) {
        // new_contract is always set, and screen_from only for the two notice guide sources. The
        // event then goes through sendIfTutorialUnfinished, so it is dropped once the tutorial
        // flag reads finished.
        addParam(e, "new_contract", contractType.value);
        if (source!=null && (source.equals(ScreenSource.FROM_NOTICE_LOGIN_GUIDE)||source.equals(ScreenSource.FROM_NOTICE_TRIAL_GUIDE))){
            addParam(e,"screen_from",source.value);
        }
        sendIfTutorialUnfinished(e, context);
    }

    public void logContractWithPeriod(EventProvider e,ContractType contractType,Context context,ScreenSource source,long expireMillis) {
        // An expireMillis of 0 leaves period out. Otherwise period is the DateUtils2.daysBetween
        // result for the expiry and the start of today, written as a decimal string. The rest,
        // including the tutorial gate, comes from logContract.
        if (expireMillis != 0){
            long today = DateUtils2.getTodayStartMillis();
            int df = DateUtils2.daysBetween(expireMillis,today);
            addParam(e,"period",Integer.toString(df));
        }
        logContract(e,contractType,context,source);
    }

    /**
     * イベントを送信を実行する(チュートリアル未完了の場合のみ)
     * @param eventProvider  送信イベント
     * @param context        コンテキスト
     */
    public void sendIfTutorialUnfinished(EventProvider eventProvider, Context context){
        SharedPreferences pref = context.getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // The flag defaults to true, so a missing key counts as finished and suppresses the event;
        // only an explicit false lets it through to sendEvent.
        if(!pref.getBoolean(context.getString(R.string.pref_finish_mypassport_setting_in_tutoirlal),true)){
            sendEvent(eventProvider);
        }
    }

    /**
     * Sends ERROR_INVALIDATE_LICENSE with the message and a numeric license status read from the
     * given LicenseManager.
     */
    public void logInvalidLicense(String errorMessage, LicenseManager licenseManager) {
        Analytics analytics = Analytics.getInstance();
        EventHolder e = new EventHolder(EventType.ERROR_INVALIDATE_LICENSE);
        analytics.addParam(e, "error_message", errorMessage);
        long statusCode = licenseManager.getLicenseStatusCode();
        // status 1 is reported as the client status instead
        if (statusCode == 1L) {
            statusCode = licenseManager.getClientStatus();
        }
        analytics.addParam(e, "license_status", Long.toString(statusCode));
        analytics.sendEvent(e);
    }

    /**
     * 契約情報変更.
     *
     * @param e イベント
     * @param previousContract     現在の契約状態
     * @param newContract   新しい契約
     */
    public void logContractChange(EventProvider e, ContractType previousContract, ContractType newContract, ScreenSource screenSource) {
        // All three enum arguments must be non-null, since their values are read. Returning early
        // when opted out skips building params that addParam would drop anyway.
        if (optedOut) { return; }
        this.addParam(e, "previous_contract", previousContract.value);
        this.addParam(e, "new_contract", newContract.value);
        this.addParam(e, "screen_from", screenSource.value);
        sendEvent(e);
    }

    public void logAdjusterOpened(String screenFrom) {
        Analytics analytics = Analytics.getInstance();
        EventHolder e = new EventHolder(EventType.SHOW_TOOLBAR_ADJUSTER);
        analytics.addParam(e, "screen_from", screenFrom);
        analytics.sendEvent(e);
    }

    /**
     * count is boxed into the event value, which FirebaseTracker sends as a numeric value param
     * next to panel_name.
     */
    public void logInputPanelUse(String panelName, long count) {
        Analytics analytics = Analytics.getInstance();
        EventHolder e = new EventHolder(EventType.USE_INPUT_PANEL);
        analytics.addParam(e, "panel_name", panelName);
        analytics.setEventValue(e, count);
        analytics.sendEvent(e);
    }

    /**
     * Does nothing when already opted out. Otherwise it disables each tracker, persists the stop
     * flag with a synchronous commit and sets optedOut. Later sends are then dropped, and the next
     * init restores the stop.
     */
    public void stopTracking(Context context) {
        if (optedOut) { return; }
        for (TrackerType type : TrackerType.values()) {
            TrackerType.getTracker(type).disable();
        }
        context.getSharedPreferences(context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE).edit()
                .putBoolean(context.getString(R.string.pref_analytics_stop_sending_events_subscription), true)
                .commit();
        optedOut = true;
    }
}
