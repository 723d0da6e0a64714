/*
 * Keeps its live instance in a static field, set in onCreate and cleared in onDestroy, which other
 * classes reach through getInstance and its aliases. Each key, soft or hardware, ends in
 * processKeyCode. Mode codes whose top twelve bits are 0xF00 go to the keyboard controller. Other
 * keys drive the engine: updateComposing writes the engine's preedit into the
 * ComposingInputConnection, and updateCandidates refills the strip from the conversion state.
 * Commits run through commitAll or commitCandidate and reset the engine. Three services are bound
 * in onCreate and unbound in onDestroy; their fields stay null until connected, and the methods
 * using them check for that.
 */
package com.taltero.mobile.core.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.InputMethodService;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import app.keybind.DeviceKeyboards;
import app.keybind.HardKeyboardState;
import app.net.ApiResult;
import app.prefs.PrefWriter;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.Word;
import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.AtokDirect;
import com.taltero.mobile.core.common.CyclicCandidateList;
import com.taltero.mobile.core.common.DemandReinstallActivity;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.SystemUtils;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.dldic.DownloadDictionaryService;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardController;
import com.taltero.mobile.core.sync.SyncScheduler;
import com.taltero.mobile.core.torvilix.AtokTorviLixService;
import com.taltero.mobile.core.view.AtokInputView;
import com.taltero.mobile.core.view.DimmedPopupWindow;
import com.taltero.mobile.core.view.InputViewLayoutController;
import com.taltero.mobile.core.view.NoticeOnInputView;
import com.taltero.mobile.core.view.NoticeOnInputViewFactory;
import com.taltero.mobile.core.view.PopupWindowManager;
import com.welralin.atokmobile2.pv.service.R;

import config.dictionary.ComponentClasses;
import config.dictionary.DictionaryConfigLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The input method: owns the settings, the conversion engine, the input view and the candidate
 * strip, takes the keys the keyboards send, and writes composing and committed text into the
 * editor.
 */
public abstract class BaseAtokInputMethodService extends InputMethodService {
    /** Key codes the keyboards send besides characters and the 0xF000xxxx mode codes. */
    private static final int CODE_DELETE = -5, CODE_CLEAR = -13, CODE_CANCEL = -14, CODE_FORWARD_DELETE = -11,
            CODE_UP = -15, CODE_DOWN = -16, CODE_LEFT = -17, CODE_RIGHT = -18, CODE_UNDO = -19, CODE_CONVERT = -83,
            CODE_CYCLE_END = -51, CODE_MODIFY = -52, CODE_ENTER_COMMIT = -60, CODE_NO_SPACE = -61,
            CODE_BACK = -79, CODE_CHANGE_MODE = -97, CODE_SHIFT = -1, CODE_KEY_BIND = -35, CODE_REGISTER_WORD = -72,
            CODE_DIRECT = -82, CODE_SETTINGS = -96, CODE_INPUT_MODE = -89, CODE_OPEN_SIP = -69,
            CODE_POST_CONVERT = -95, CODE_KANA_EISU = -98, CODE_SEPARATE = -90, CODE_FLIP_TENKEY = -93,
            CODE_PANEL = -78;

    /**
     * Points at the latest created service; onDestroy clears it only while it still points at this
     * object, so a newer instance created before the old one is destroyed stays reachable.
     */
    private static BaseAtokInputMethodService instance;

    private KeyboardSettings settings;
    private AtokEngine engine;
    private EngineWrapper engineWrapper;
    /**
     * True only when initializeEngine returned non-zero; false also after an IOException reading
     * the raw config. It guards the engine calls in currentImeState, onStartInputView, onShutdown
     * and onDestroy.
     */
    private boolean engineOpen;
    private InputViewLayoutController layoutController;
    private PopupWindowManager popupManager;
    private DimmedPopupWindow keyPopup;
    /**
     * Recorded by setKeyPopup from isPanelTouchMode() just before keyPopup is replaced, and read
     * back by isPanelTouchMode for as long as that panel is the active popup.
     */
    private boolean keyPopupOverPopup;
    private AtokInputView inputView;
    private NoticeOnInputView noticeView;
    /**
     * Null until the first onStartInput, and most text methods return early while it is null;
     * later starts reuse it when retarget accepts the new editor.
     */
    private ComposingInputConnection inputConnection;
    private final PreeditText.PreeditFactory preeditFactory = new PreeditText.PreeditFactory();
    private SystemEventReceiver systemEventReceiver;
    /** The add-on dictionary copier, bound for the life of the input method. */
    private DownloadDictionaryService downloadDictionaryService;
    private final ServiceConnection downloadDictionaryConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A host that starts no service (a test) hands no binder.
            downloadDictionaryService = binder instanceof DownloadDictionaryService.LocalBinder
                    ? ((DownloadDictionaryService.LocalBinder) binder).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            downloadDictionaryService = null;
        }
    };
    /**
     * Starts enabled and is recomputed on each onStartInputView; isAtokEnabled and the input paths
     * read its enabled flag.
     */
    private ModeFlags modeFlags = ModeFlags.ENABLED;

    /** The 10-key multi-tap list whose current character is the last one typed, until -51 ends it. */
    private CyclicCandidateList cycling;
    /** Lines shown in the candidate strip, tab-separated as the engine gives them. */
    private String[] candidateLines;
    /**
     * -1 means no candidate is focused; moveCandidateFocus steps from this value, so from -1 a
     * step of +1 lands on index 0.
     */
    private int selectedCandidate = -1;
    private int savedStart, savedEnd;
    /**
     * directInputOn starts true and is changed only by updateInputModeIndicator; typeHardKey
     * passes it to the hardware key mapper, and inputLocked is what InputHandler reports.
     */
    private boolean shifted, directMode, directInputOn = true, inputLocked, batchInput;
    private int iconResource;
    private final InputHandler inputHandler = new InputHandler();
    /** The attached hardware keyboard: its keys' ATOK codes, kana and key bindings. */
    private final HardKeyboardState hardKeyboardState = new HardKeyboardState();

    /** Hardware key state the candidate strip asks for. */
    public final class InputHandler {
        /**
         * As a non-static inner class, InputHandler reads the service's current field on each call
         * rather than a copy taken when it was created.
         */
        public boolean isInputLocked() {
            return inputLocked;
        }

        /** 1 next, 2 next in list, 3 previous ... 10: the hardware key binding of that key, 0 if none. */
        public int getKeyAction(int keyCodeWithMeta) {
            // Answers from the hardware keyboard state's current bindings, which reloadSettings
            // drops through resetCaches.
            return hardKeyboardState.mapActionCode(keyCodeWithMeta);
        }
    }

    // ---------------------------------------------------------------- instance

    public static BaseAtokInputMethodService getInstance() {
        return instance;
    }

    public static BaseAtokInputMethodService getInstance(Context context) {
        // A context that is the service itself wins over the static field; any other context, null
        // included, gets the static instance, which is null before onCreate and after onDestroy.
        return context instanceof BaseAtokInputMethodService ? (BaseAtokInputMethodService) context : instance;
    }

    /**
     * getService, getActiveService and from all return exactly what getInstance(context) returns.
     */
    public static BaseAtokInputMethodService getService(Context context) {
        return getInstance(context);
    }

    public static BaseAtokInputMethodService getActiveService(Context context) {
        return getInstance(context);
    }

    public static BaseAtokInputMethodService from(Context context) {
        return getInstance(context);
    }

    /** Word-by-word spacing (English prediction) only in plain text fields with the auto-space setting. */
    public static boolean isSpaceAfterWordEnabled(KeyboardSettings settings, int inputType) {
        // The class bits are checked first: a number or phone field returns false before its
        // variation or the auto-space setting is looked at.
        if ((inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return false;
        }
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        // The variation is the masked bits of a text field; URI, both e-mail variations and the
        // three password variations refuse spacing, and any other variation falls through to the
        // setting.
        if (variation == InputType.TYPE_TEXT_VARIATION_URI || variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                || variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
            return false;
        }
        return settings.isAutoSpace();
    }

    /** A settings or guide screen shows or hides: the settings it may have changed are read again. */
    public static void notifyControlPanel(Activity activity, boolean visible) {
        // Only the hiding of a screen reloads settings; showing one does nothing, and so does any
        // call while no service exists.
        if (instance != null && !visible) {
            instance.reloadSettings();
        }
    }

    /**
     * notifyActivityResumed, setSettingsPageVisible, updateSettingsState and launchGuidance all
     * forward to notifyControlPanel; launchGuidance ignores its guidance flag.
     */
    public static void notifyActivityResumed(Activity activity, boolean visible) {
        notifyControlPanel(activity, visible);
    }

    public static void setSettingsPageVisible(Activity activity, boolean visible) {
        notifyControlPanel(activity, visible);
    }

    public static void updateSettingsState(Activity activity, boolean visible) {
        notifyControlPanel(activity, visible);
    }

    public static void launchGuidance(Activity activity, boolean visible, boolean guidance) {
        notifyControlPanel(activity, visible);
    }

    // ---------------------------------------------------------------- life cycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the helpers below are built, so getInstance() already returns this
        // service while they are being constructed.
        instance = this;
        this.settings = new KeyboardSettings(this);
        this.engine = AtokEngine.getInstance();
        this.engineWrapper = new EngineWrapper(this.engine);
        // Needs engineWrapper and settings, so it must follow their creation; the engine is thus
        // opened before any view or binding exists.
        openEngine();
        this.popupManager = new PopupWindowManager();
        this.layoutController = new InputViewLayoutController(this);
        this.systemEventReceiver = new SystemEventReceiver(this);
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package URI, and an IntentFilter with a
        // data scheme matches only intents with such data, hence this separate filter.
        packages.addDataScheme("package");
        registerReceiver(this.systemEventReceiver, packages);
        // The external-application, media-scanner and shutdown actions carry no package data, so
        // they need a filter without a scheme; the same receiver gets both groups.
        IntentFilter system = new IntentFilter();
        system.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        system.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        system.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        system.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(this.systemEventReceiver, system);
        // BIND_AUTO_CREATE creates each service if needed; the fields are filled asynchronously in
        // onServiceConnected, so they are still null when onCreate returns.
        bindService(new Intent(this, DownloadDictionaryService.class), this.downloadDictionaryConnection, BIND_AUTO_CREATE);
        bindService(new Intent(this, AtokTorviLixService.class), this.torviLixConnection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AtokCloudDicService.class), this.cloudDicConnection, Context.BIND_AUTO_CREATE);
    }

    private void openEngine() {
        // try-with-resources closes the raw stream whether parsing and initialization succeed or
        // throw.
        try (InputStream in = getResources().openRawResource(R.raw.atokengine)) {
            // Any non-zero result counts as success; zero leaves the engine marked closed, and the
            // engine-facing methods then behave as if nothing is composing.
            this.engineOpen = this.engineWrapper.initializeEngine(this, DictionaryConfigLoader.load(in)) != 0;
            // Runs whenever the resource could be read, even when initialization returned zero;
            // only an IOException skips it.
            this.engineWrapper.updateSettings(this.settings);
        } catch (IOException e) {
            LogHelper.logWarningTagged(this, "engine not opened: " + e);
            this.engineOpen = false;
        }
    }

    @Override
    public void onDestroy() {
        // Tear-down reverses onCreate: services are unbound and the receiver unregistered before
        // the views are released and the engine is shut.
        unbindService(this.torviLixConnection);
        unbindService(this.cloudDicConnection);
        if (this.systemEventReceiver != null) {
            unregisterReceiver(this.systemEventReceiver);
        }
        unbindService(this.downloadDictionaryConnection);
        this.layoutController.releaseViews(this.popupManager);
        // finish comes before close, and clearing the flag makes a later onShutdown or repeated
        // destroy skip the engine.
        if (this.engineOpen) {
            this.engineWrapper.finish(this, true);
            this.engineWrapper.close();
            this.engineOpen = false;
        }
        // Leaves the static alone if another instance has already replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateInputView() {
        // Always builds a fresh view and remembers it; onStartInputView calls this again after a
        // notice has replaced the keyboard.
        this.inputView = this.layoutController.createInputView(this, this.popupManager);
        return this.inputView;
    }

    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        super.onStartInput(attribute, restarting);
        InputConnection ic = getCurrentInputConnection();
        // The existing wrapper is kept when it can retarget to the new connection and editor;
        // otherwise a new one is created, which also covers the first call while the field is
        // null.
        if (this.inputConnection == null || !this.inputConnection.retarget(ic, attribute)) {
            this.inputConnection = ComposingInputConnection.create(ic, attribute);
        }
        this.preeditFactory.updateMailMode(attribute);
        // Each newly started editor begins outside direct mode, whatever the previous one used.
        this.directMode = false;
        // A restart in the same editor keeps the composing text; a fresh start clears the engine,
        // the multi-tap list and the strip.
        if (!restarting) {
            resetComposing();
        }
        // The second flag is decided per editor from its inputType and the auto-space setting.
        this.engineWrapper.setFlags(true, isSpaceAfterWordEnabled(this.settings, attribute.inputType));
        this.engineWrapper.updateSettings(this.settings);
        // This runs only when the field is the one openAtokDirect recorded. AtokDirect's result
        // wins; without one, the text handed out by openAtokDirect is put back; if both are null
        // nothing is committed.
        if (AtokDirect.matchesPending(attribute)) {
            AtokDirect.clearPending();
            String text = AtokDirect.sResult != null ? AtokDirect.sResult : this.directText;
            if (text != null) {
                commitText(text, false, false);
            }
        }
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        this.modeFlags = resolveModeFlags(PreferenceManager.getDefaultSharedPreferences(this), attribute);
        // When input is refused, a non-EMPTY style puts a notice in the keyboard's place while an
        // EMPTY style leaves the current view as it is; either way the return skips the engine,
        // keyboard and strip setup below.
        if (!this.modeFlags.enabled) {
            // The notice replaces the keyboard until input is allowed again.
            if (this.modeFlags.style != NotificationHelper.ActivityLauncher.EMPTY) {
                // The notice view is created once and then updated in place for later styles.
                this.noticeView = this.noticeView == null ? NoticeOnInputViewFactory.create(this, this.modeFlags.style)
                        : NoticeOnInputViewFactory.update(this, this.noticeView, this.modeFlags.style);
                setInputView(this.noticeView);
            }
            return;
        }
        // takes over a newer registration file and changed download dictionaries (flagged by their check)
        if (this.engineOpen) {
            this.engine.initAuxDics(this);
        }
        // Either a notice was shown or no view exists yet: clearing the notice first lets
        // onComputeInsets and isLayoutSuppressed treat the keyboard as present again.
        if (this.noticeView != null || this.inputView == null) {
            this.noticeView = null;
            setInputView(onCreateInputView());
        }
        // Refreshed before the controller chooses a keyboard, since that choice depends on
        // isHardKeyboardActive.
        this.hardKeyboardState.updateKeyboardState(this.settings, getResources().getConfiguration());
        KeyboardController controller = this.layoutController.getHelper();
        // With a hardware keyboard the controller keeps the EMPTY keyboard (the one-line one).
        controller.onOrientationChanged(!this.hardKeyboardState.isHardKeyboardActive());
        // Saved keyboard state is loaded only while the view holds no keyboard, which is the case
        // for a newly built view.
        if (getKeyboardView().getKeyboard() == null) {
            controller.loadState();
        }
        // Order matters: the controller picks the keyboard for this editor, then the view starts,
        // then the strip and the state-dependent key labels are synced with the engine.
        controller.onStartInput(attribute);
        this.inputView.startInput(attribute, restarting);
        updateCandidates();
        SyncScheduler.syncOnInputView(this);
    }

    @Override
    public void onFinishInput() {
        // Leaving an editor commits whatever is composing so it is not lost; commitAll writes
        // through the connection, hence the null check.
        if (this.inputConnection != null && isComposing()) {
            commitAll();
        }
        if (this.inputView != null) {
            this.layoutController.getHelper().onFinishInput(false);
        }
        super.onFinishInput();
    }

    @Override
    public void onFinishInputView(boolean finishingInput) {
        if (this.inputView != null) {
            this.inputView.notifyClosing();
        }
        // Any open popup is closed when the view goes away.
        this.popupManager.dismissPopup();
        super.onFinishInputView(finishingInput);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration event is handed to the hardware state before its keyboard state is
        // recomputed for the new configuration.
        this.hardKeyboardState.onConfigurationChanged(this.settings, newConfig);
        this.hardKeyboardState.updateKeyboardState(this.settings, newConfig);
        this.layoutController.onConfigurationChanged(newConfig);
        // The controller's helper is only told once a view has been created.
        if (this.inputView != null) {
            this.layoutController.getHelper().onConfigurationChanged(newConfig);
        }
    }

    /** A hardware keyboard hides the input view unless the one-line keyboard is wanted with it. */
    @Override
    public boolean onEvaluateInputViewShown() {
        // Shown when the platform would show it anyway, or when the device keyboard helper says a
        // soft keyboard is needed alongside the hardware one.
        return super.onEvaluateInputViewShown()
                || DeviceKeyboards.isSoftKeyboardNeeded(this.settings, getResources().getConfiguration());
    }

    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        // While a notice is shown the insets from super stay as they are; otherwise the controller
        // narrows the touchable area per the layout settings.
        if (this.inputView != null && this.noticeView == null) {
            this.layoutController.updateTouchableInsets(outInsets, this.settings);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken only on its first down event while the view is shown, and is offered in
        // turn to an open popup, the input view, then the composing text; if none takes it,
        // handling continues below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && isInputViewShown()) {
            if (this.popupManager.getActivePopup() != null) {
                this.popupManager.dismissPopup();
                return true;
            }
            if (this.inputView != null && this.inputView.handleBackKey()) {
                return true;
            }
            if (isComposing()) {
                // Cancel before reset, so the engine drops the conversion as well as the reading
                // and the strip is emptied.
                this.engine.cancelAllConversionEngine();
                resetComposing();
                return true;
            }
        }
        if (this.inputView != null && isInputViewShown() && this.inputView.onKeyDown(keyCode, event)) {
            return true;
        }
        // In direct mode the delete key bypasses the engine and goes straight to the editor, on
        // key down here and on key up in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_DEL && this.directMode && this.inputConnection != null) {
            this.inputConnection.sendKeyEvent(event);
            return true;
        }
        // Keys the view did not take are tried as hardware keyboard input before the framework's
        // default handling.
        if (typeHardKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A hardware keyboard's key goes in as the key code its binding gives (Ctrl 0x1000, Shift 0x2000
     * folded in), else as the character the device's mapper gives (kana in kana mode).
     */
    private boolean typeHardKey(int keyCode, KeyEvent event) {
        // Every event is recorded in the hardware state first, even those that are not typed
        // afterwards.
        this.hardKeyboardState.onKeyEvent(event, this);
        EditorInfo ei = getCurrentInputEditorInfo();
        // Only an active hardware keyboard in an editor that accepts its input is translated;
        // false hands the key back to onKeyDown.
        if (!this.hardKeyboardState.isHardKeyboardActive() || ei == null || !this.hardKeyboardState.acceptsHardKeyInput(ei)) {
            return false;
        }
        int key = this.hardKeyboardState.translateMetaKey(keyCode, event);
        // Example: a key k pressed with Ctrl and Shift is looked up as k | 0x3000 in the bindings.
        int code = this.hardKeyboardState.mapKeyCode(key | (event.isCtrlPressed() ? 0x1000 : 0) | (event.isShiftPressed() ? 0x2000 : 0));
        // With no binding, plain and Shift-only keys fall back to the mapper's character; a Ctrl
        // or Alt combination is never turned into a character.
        if (code == 0 && !event.isCtrlPressed() && !event.isAltPressed()) {
            code = this.hardKeyboardState.translateKey(this.directInputOn, key, event);
        }
        // Zero from both lookups means the key is left to the framework.
        if (code == 0) {
            return false;
        }
        // A translated key enters the same path as a soft key, so bindings can yield mode codes as
        // well as characters.
        processKeyCode(code, null);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (this.inputView != null && isInputViewShown() && this.inputView.onKeyUp(keyCode, event)) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DEL && this.directMode && this.inputConnection != null) {
            this.inputConnection.sendKeyEvent(event);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Whether the keyboard may be used in this editor. The base refuses it after the data
     * extraction or the engine opening failed (the notice's button opens DemandReinstallActivity)
     * and while the engine's data is not extracted (the notice's button starts the extraction,
     * reason 2); subclasses add their own checks (AtokInputMethodService: the licence).
     */
    protected ModeFlags resolveModeFlags(SharedPreferences sp, EditorInfo attribute) {
        // Checked in order: an install failure wins over a pending extraction, and ENABLED is
        // returned only when neither applies.
        if (DemandReinstallActivity.hasInstallFailure(this)) {
            Intent intent = new Intent(getApplicationContext(), DemandReinstallActivity.class);
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings
            // an instance already in the task forward instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            return ModeFlags.of(new NotificationHelper.ActivityLauncher(this, intent));
        }
        if (AtokDataExtractActivity.needsExtraction(this, true)) {
            return ModeFlags.of(AtokDataExtractActivity.createLaunchTask(this, true, false));
        }
        return ModeFlags.ENABLED;
    }

    public void onShutdown() {
        // Only the finish step of onDestroy: the engine is neither closed nor marked closed.
        if (this.engineOpen) {
            this.engineWrapper.finish(this, true);
        }
    }

    public void onLicenseAgreed() {
        // Restarts the view for the current editor so modeFlags is computed again and the keyboard
        // replaces a notice; with no editor or hidden view nothing happens.
        if (getCurrentInputEditorInfo() != null && isInputViewShown()) {
            onStartInputView(getCurrentInputEditorInfo(), true);
        }
    }

    public void onReleaseNoteClosed() {
        showKeyboard();
    }

    // ---------------------------------------------------------------- settings

    public KeyboardSettings getInputSettings() {
        return this.settings;
    }

    public KeyboardSettings getSettings() {
        return this.settings;
    }

    public void reloadSettings() {
        // Order matters: preferences are read, pushed to the engine, then caches built from the
        // old values are dropped before the view is redrawn.
        this.settings.loadSettings(this);
        this.engineWrapper.updateSettings(this.settings);
        // The hardware key bindings and the mapper follow the settings just read.
        this.hardKeyboardState.resetCaches();
        // Without a view only the settings, engine and hardware state are refreshed.
        if (this.inputView != null) {
            this.layoutController.getHelper().clearCache();
            this.inputView.refreshAll();
        }
    }

    /**
     * saveSettings, flushSettings, refreshSettings and reloadInputSettings only reload; none of
     * them writes preferences.
     */
    public void saveSettings() {
        reloadSettings();
    }

    public void flushSettings() {
        reloadSettings();
    }

    public void refreshSettings() {
        reloadSettings();
    }

    public void reloadInputSettings() {
        reloadSettings();
    }

    public void reloadEngineState() {
        // Pushes the settings object already in memory without reading preferences again.
        this.engineWrapper.updateSettings(this.settings);
    }

    public void releaseDownloadDictionary() {
        // The dictionary check runs only once the service is connected; the engine settings are
        // pushed in either case.
        if (this.downloadDictionaryService != null) {
            this.downloadDictionaryService.checkDictionaries();
        }
        this.engineWrapper.updateSettings(this.settings);
    }

    public boolean setLearningEnabled(boolean enabled) {
        // Writes the preference, reloads, and reports whether the reloaded value matches; false
        // means the stored setting did not take the requested value.
        PrefWriter.saveBoolean(this, R.string.pref_learning, enabled);
        reloadSettings();
        return this.settings.isLearningEnabled() == enabled;
    }

    public void setAutoFullscreen(boolean enabled) {
        PrefWriter.saveBoolean(this, R.string.pref_sip_auto_fullscreen_land, enabled);
        reloadSettings();
        // Fullscreen mode is re-evaluated after the reload so the new preference applies at once.
        updateFullscreenMode();
    }

    // ---------------------------------------------------------------- views and popups

    public KeyboardSettings.LayoutSettings getLayoutSettings() {
        return this.settings.getLayoutSettings();
    }

    /** The screen the input view is on. */
    public final class ScreenInfo {
        public int getScreenHeight() {
            return SystemUtils.getScreenHeight(BaseAtokInputMethodService.this);
        }
    }

    public ScreenInfo getScreenInfo() {
        // A new object on each call; it reads the screen height when asked, not when created.
        return new ScreenInfo();
    }

    public InputViewLayoutController getKeyboardPopupHost() {
        return this.layoutController;
    }

    public AtokKeyboardView getKeyboardView() {
        return this.inputView == null ? null : this.inputView.getKeyboardView();
    }

    public KeyboardSettings getInputView() {
        return this.settings;
    }

    public boolean showPopup(DimmedPopupWindow popup, boolean force) {
        // The force flag is not read: whether the popup is shown is the manager's answer.
        return this.popupManager.setPopupWindow(popup);
    }

    public boolean showPopupWindow(DimmedPopupWindow popup, boolean force) {
        return showPopup(popup, force);
    }

    public boolean setKeyPopup(DimmedPopupWindow popup, boolean force) {
        // The touch mode is read while keyPopup still refers to the previous panel, so a new panel
        // opened over another popup is recorded as such.
        this.keyPopupOverPopup = isPanelTouchMode();
        this.keyPopup = popup;
        return showPopup(popup, force);
    }

    public boolean isPopupShowing() {
        return this.popupManager.getActivePopup() != null;
    }

    public void showCandidateInfo(SuggestionPopup popup, int index) {
        // The remove button is enabled only for candidates the engine reports as deletable.
        popup.setRemoveEnabled(this.engine.isPredictionDeletableEngine(index));
        showPopup(popup, false);
    }

    public void refreshInputView() {
        this.layoutController.refreshInputView();
    }

    public void refreshKeyboard() {
        // Callers have just stored settings (quick-settings toggles, transparency slider).
        reloadSettings();
        if (this.inputView != null) {
            this.inputView.getKeyboardView().updateKeyboardState(getCurrentInputEditorInfo(), false);
            this.inputView.getKeyboardView().invalidate();
        }
    }

    public void refreshCandidateView() {
        if (this.inputView != null) {
            this.inputView.refreshCandidateView();
        }
    }

    public void refreshCandidates() {
        updateCandidates();
    }

    public void setInputViewVisible(boolean visible) {
        if (visible) {
            showWindow(true);
        } else {
            hideWindow();
        }
    }

    public void setExtractViewVisible(boolean visible) {
        setExtractViewShown(visible);
    }

    public void showKeyboard() {
        // Flag 0 marks an explicit request to show the input method.
        requestShowSelf(0);
    }

    public boolean isLayoutSuppressed() {
        // True exactly while a notice view replaces the keyboard, that is from a refused
        // onStartInputView until the next allowed one.
        return this.noticeView != null;
    }

    public boolean isThemeSelectionShowing() {
        return false;
    }

    public boolean isFlipped() {
        return this.layoutController.getHelper().isTenkeyLeftSide();
    }

    public boolean isSeparated() {
        return this.layoutController.getHelper().isQwertySeparated();
    }

    public boolean isFloatingKeyboard() {
        return isFloatingMode();
    }

    public boolean isFloatingMode() {
        // Floating is a per-orientation setting: landscape reads landFloating, any other
        // orientation portFloating.
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return landscape ? this.settings.landFloating() : this.settings.portFloating();
    }

    public boolean isSplitTenKeyWide() {
        return this.layoutController.getHelper().isTenkeySplitActive();
    }

    public boolean isFullsizeKey() {
        // The exact inverse of floating mode.
        return !isFloatingMode();
    }

    public boolean isAppendAccessoryVisible(boolean expanded) {
        // Direct mode hides the accessory row, the key menus and the panels alike; the expanded
        // flag is not read.
        return !this.directMode;
    }

    public void setIconResource(int resId) {
        // Stored and shown in the status bar at once.
        this.iconResource = resId;
        showStatusIcon(resId);
    }

    public boolean isKeyMenuSuppressed() {
        return this.directMode;
    }

    public boolean isPanelSuppressed() {
        return this.directMode;
    }

    /** A key's panel opened over another popup takes touches itself; the panel keeps the mode it was shown in. */
    public boolean isPanelTouchMode() {
        DimmedPopupWindow active = this.popupManager.getActivePopup();
        // True while any popup other than the key panel is open, or while the key panel itself was
        // opened over another popup; false with no popup at all.
        return active != null && (active != this.keyPopup || this.keyPopupOverPopup);
    }

    public void releaseKeyboardState() {
        AtokKeyboardView view = getKeyboardView();
        // Pressed keys are cleared only when both a view and its keyboard exist.
        if (view != null && view.getAtokKeyboard() != null) {
            view.getAtokKeyboard().clearPressed();
        }
    }

    public void syncKeyboardState() {
        refreshKeyboard();
    }

    public void setBatchInput(boolean batch) {
        // The flag is stored even without a connection; batch edits on a connection nest, so each
        // true should be followed by a false.
        this.batchInput = batch;
        if (this.inputConnection != null) {
            if (batch) {
                this.inputConnection.beginBatchEdit();
            } else {
                this.inputConnection.endBatchEdit();
            }
        }
    }

    // ---------------------------------------------------------------- mode and state

    /** The keyboard group (1 QWERTY, 2 handwriting, 3 10-key, 5 special) and character mode (1 alphabet, 2 kana, 4 number). */
    public void setKeyboardMode(int group, int inputMode) {
        if (group == 0) {
            // The EMPTY (hardware keyboard) keyboard has no mode: the hardware keys keep the last one.
            return;
        }
        boolean halfSpace = this.settings.isForceHalfSpace();
        // The third argument is true only for QWERTY (group 1); the 10-key input style is passed
        // whatever the group.
        this.engineWrapper.setKeyboardType(group, this.settings.getTenkeyInput(), group == 1);
        this.engineWrapper.setInputMode(inputMode, halfSpace, false);
        // Kana mode (2) switches the engine to Japanese; any other mode, number (4) included,
        // switches it to English.
        this.engineWrapper.switchLanguage(inputMode == 2 ? AtokEngine.Language.JAPANESE : AtokEngine.Language.ENGLISH);
    }

    public void updateInputModeIndicator(int group, int inputMode) {
        // Group 0 leaves the flag as it was; any other group sets it true only in kana mode, so a
        // QWERTY alphabet keyboard sets it false.
        this.directInputOn = group == 0 ? this.directInputOn : inputMode == 2;
    }

    public void notifyKeyboardMode(int group) {
        // The group is not read: any mode notification reloads the settings and redraws the
        // keyboard.
        refreshKeyboard();
    }

    /** The editor's input type chose the keyboard (KeyboardController.onStartInput). */
    public boolean isKeyboardTypeSet() {
        // False until onCreate has built the layout controller.
        return this.layoutController != null && this.layoutController.getHelper().isEditorKeyboard();
    }

    public boolean isDirectMode() {
        return this.directMode;
    }

    public boolean isDirectInputOn() {
        return this.directInputOn;
    }

    public boolean isToggleMode() {
        // Multi-tap is active from the tap that sets cycling until endCycling clears it.
        return this.cycling != null;
    }

    public boolean isShifted() {
        return this.shifted;
    }

    public boolean isPlacePredict() {
        return this.settings.isCandidatesNoInput();
    }

    public boolean isHardKeyboardMode() {
        // Read from the configuration alone: a QWERTY hardware keyboard that is not hidden,
        // whatever hardKeyboardState reports.
        return getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY
                && getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

    public boolean isHardKeyboardActive() {
        return this.hardKeyboardState.isHardKeyboardActive();
    }

    public boolean isAtokEnabled() {
        // Both conditions are needed; otherwise inputChar and commitCandidates commit characters
        // directly instead of composing.
        return this.engineOpen && this.modeFlags.enabled;
    }

    public boolean isCtrlPressed() {
        return false;
    }

    public boolean isFunctionKeyLocked() {
        return isInputTypeRestricted();
    }

    public boolean isKanaEisuDisabled() {
        return isInputTypeRestricted();
    }

    /** Number, phone and date fields take no conversion. */
    public boolean isInputTypeRestricted() {
        EditorInfo ei = getCurrentInputEditorInfo();
        // With no editor the class is taken as text, so the restriction is off.
        int cls = ei == null ? InputType.TYPE_CLASS_TEXT : ei.inputType & InputType.TYPE_MASK_CLASS;
        return cls == InputType.TYPE_CLASS_NUMBER || cls == InputType.TYPE_CLASS_PHONE
                || cls == InputType.TYPE_CLASS_DATETIME;
    }

    public boolean isPasswordField() {
        EditorInfo ei = getCurrentInputEditorInfo();
        // Only text-class fields are checked, so a number-class field is never reported as a
        // password field.
        if (ei == null || (ei.inputType & InputType.TYPE_MASK_CLASS) != InputType.TYPE_CLASS_TEXT) {
            return false;
        }
        int variation = ei.inputType & InputType.TYPE_MASK_VARIATION;
        return variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD;
    }

    public boolean isLongPressRestricted() {
        return isPasswordField();
    }

    public boolean isInputLocked() {
        return this.inputLocked;
    }

    public boolean isImeBound() {
        return this.inputConnection != null && isInputViewShown();
    }

    public boolean hasInputConnection() {
        return getCurrentInputConnection() != null;
    }

    public boolean isSpaceAllowed() {
        return !isInputTypeRestricted();
    }

    public boolean isSpaceKeyEnabled() {
        return hasInputConnection();
    }

    public char getSpaceChar() {
        // The engine's space text must be non-empty, or charAt(0) throws.
        return this.engineWrapper.getSpaceText().charAt(0);
    }

    public char getInputChar() {
        return this.engineWrapper.getPunctuation();
    }

    public boolean isComposing() {
        // Composing means any state other than BEFORE_INPUT; with the engine closed the state
        // always reads BEFORE_INPUT, so nothing counts as composing.
        return currentImeState() != AtokEngine.ConversionState.BEFORE_INPUT;
    }

    public boolean isCloudSuggestion() {
        return false;
    }

    public boolean isHyokiOnlyMode() {
        return false;
    }

    public boolean isCandidateSelected() {
        // -1 is the only value below zero this class stores.
        return this.selectedCandidate >= 0;
    }

    public int getSavedStart() {
        return this.savedStart;
    }

    public int getSavedEnd() {
        return this.savedEnd;
    }

    public InputHandler getInputHandler() {
        return this.inputHandler;
    }

    /** The id and voice subtype of the first enabled input method that offers one, or null. */
    private android.util.Pair<String, InputMethodSubtype> findVoiceInput() {
        // Enabled input methods are scanned in the manager's order and their subtypes by index;
        // the first subtype whose mode is "voice" wins, even one of this input method.
        for (InputMethodInfo info : getInputMethodManager().getEnabledInputMethodList()) {
            for (int i = 0; i < info.getSubtypeCount(); i++) {
                if ("voice".equals(info.getSubtypeAt(i).getMode())) {
                    return android.util.Pair.create(info.getId(), info.getSubtypeAt(i));
                }
            }
        }
        return null;
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    public boolean isVoiceImeEnabled() {
        return findVoiceInput() != null;
    }

    /** Switches to the voice input method; without one, the voice guide shows its launch error. */
    public void launchVoiceInput() {
        android.util.Pair<String, InputMethodSubtype> voice = findVoiceInput();
        // Without a voice method the guide activity opens with dialog_type 1 (NEW_TASK, since it
        // starts from a service); API 28 and later switch through the service's own
        // switchInputMethod, older releases through the manager with this window's token.
        if (voice == null) {
            startActivity(new Intent(this, com.taltero.mobile.core.keyboard.VoiceInputGuideActivity.class)
                    .putExtra("dialog_type", 1).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (SystemUtils.isAtLeastApi28()) {
            switchInputMethod(voice.first, voice.second);
        } else {
            getInputMethodManager().setInputMethodAndSubtype(getWindow().getWindow().getAttributes().token, voice.first, voice.second);
        }
    }

    /** The emoji glyph cache tier of this platform. */
    public emoji.cache.CacheStore.CacheTier getGlyphCheckerSource() {
        // API 27 and later use the SDK27 tier; older releases use the default tier.
        return android.os.Build.VERSION.SDK_INT >= 27 ? emoji.cache.CacheStore.CacheTier.SDK27
                : emoji.cache.CacheStore.CacheTier.DEFAULT;
    }

    public emoji.cache.CacheStore.CacheTier getEmojiSettings() {
        return getGlyphCheckerSource();
    }

    public emoji.cache.CacheStoreFactory getEmojiEnvironment() {
        // A new factory is created on each call.
        return new emoji.cache.CacheStoreFactory();
    }

    public boolean canUseEmoji() {
        return true;
    }

    public boolean hasEmojiPermission() {
        return true;
    }

    public AtokEngine.ConversionState currentImeState() {
        // A closed engine is never queried; null from either source is reported as BEFORE_INPUT.
        AtokEngine.ConversionState state = this.engineOpen ? this.engine.getConversionState() : null;
        return state == null ? AtokEngine.ConversionState.BEFORE_INPUT : state;
    }

    public AtokEngine.ConversionState getConversionState() {
        return currentImeState();
    }

    public boolean canUndo() {
        return this.inputConnection != null && this.inputConnection.hasPendingText();
    }

    // ---------------------------------------------------------------- keys

    public boolean isDeleteKeyCode(int code) {
        // The four delete-like codes are -5, -13, -14 and -11; -5 and -13 delete backward, -14
        // drops the reading and -11 deletes forward.
        return code == CODE_DELETE || code == CODE_CLEAR || code == CODE_CANCEL || code == CODE_FORWARD_DELETE;
    }

    /** PriorityCandidatePopup's choice: an index into the engine's alphanumeric/kana list. */
    public void sendKeyCode(int index) {
        // The text is written and the reading cleared only if the engine accepted the index;
        // otherwise nothing changes.
        if (this.inputConnection != null && this.engine.commitEisuKanaCandidateEngine(index)) {
            this.inputConnection.commitText(this.engine.getCommittedText(), 1);
            resetComposing();
        }
    }

    /**
     * sendKeyCode(code, extra), processKey, handleKeyCode and sendImeMessage all forward unchanged
     * to processKeyCode, which does not read extra.
     */
    public void sendKeyCode(int code, int[] extra) {
        processKeyCode(code, extra);
    }

    public void processKey(int code, int[] extra) {
        processKeyCode(code, extra);
    }

    public void handleKeyCode(int code, int[] extra) {
        processKeyCode(code, extra);
    }

    public void sendImeMessage(int code, int[] extra) {
        processKeyCode(code, extra);
    }

    /** Takes one key the keyboards send: a character, an editing key or a mode change (0xF000xxxx). */
    public void processKeyCode(int code, int[] extra) {
        // Without a connection every key is dropped, mode changes included.
        if (this.inputConnection == null) {
            return;
        }
        // Most keys end what undo could take back (the connection lists those that keep it).
        this.inputConnection.handleKeyCode(code);
        // Example: 0xF0000500 has top twelve bits 0xF00, so the multi-tap ends and the controller
        // switches keyboards with no change to the text.
        if ((code & 0xFFF00000) == 0xF0000000) {
            endCycling();
            this.layoutController.getHelper().onModeChange(code);
            return;
        }
        // Multi-tap survives only its own end code, the modify key and the two backward deletes,
        // which end it themselves where needed; any other key ends it before being handled.
        if (code != CODE_CYCLE_END && code != CODE_MODIFY && code != CODE_DELETE && code != CODE_CLEAR) {
            endCycling();
        }
        switch (code) {
            case CODE_CYCLE_END:
                endCycling();
                return;
            case CODE_DELETE:
            case CODE_CLEAR:
                deleteBackward();
                return;
            case CODE_CANCEL:
                // Esc (and the delete key's left flick while composing) drops the reading.
                if (isComposing()) {
                    deleteWord();
                }
                return;
            case CODE_FORWARD_DELETE:
                if (isComposing()) {
                    this.engineWrapper.deleteForward(1);
                    updateComposing();
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_FORWARD_DEL);
                }
                return;
            // Space converts while composing and otherwise types the engine's space text; the
            // convert code alone does nothing with nothing composed.
            case ' ':
            case CODE_CONVERT:
                if (isComposing()) {
                    convert();
                } else if (code == ' ') {
                    commitText(this.engineWrapper.getSpaceText(), false, false);
                }
                return;
            // Consumed with no effect, having already ended the multi-tap.
            case CODE_NO_SPACE:
                return;
            // Enter commits while composing and otherwise sends a newline; the commit code alone
            // does nothing with nothing composed.
            case '\n':
            case CODE_ENTER_COMMIT:
                if (isComposing()) {
                    commitAll();
                } else if (code == '\n') {
                    sendKeyChar('\n');
                }
                return;
            case CODE_LEFT:
            case CODE_RIGHT:
                moveCursor(code == CODE_LEFT);
                return;
            case CODE_UP:
            case CODE_DOWN:
                // While composing, up and down are swallowed.
                if (!isComposing()) {
                    sendDownUpKeyEvents(code == CODE_UP ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
                }
                return;
            case CODE_MODIFY:
                if (isComposing()) {
                    this.engineWrapper.commitAsHiragana(false);
                    endCycling();
                    updateComposing();
                }
                return;
            // While composing, undo cancels the current conversion step; otherwise the
            // connection's commitPending runs.
            case CODE_UNDO:
                if (isComposing()) {
                    this.engine.cancelConversionEngine();
                    updateComposing();
                } else {
                    this.inputConnection.commitPending();
                }
                return;
            case CODE_DIRECT:
                showDirectList();
                return;
            case CODE_POST_CONVERT:
            case CODE_KANA_EISU:
                showConvertPopup(code == CODE_KANA_EISU);
                return;
            case CODE_SETTINGS:
                // The control panel class comes from the component config; NEW_TASK is needed to
                // start it from the service.
                startActivity(new Intent(this, ComponentClasses.CONTROL_PANEL_CLASS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            case CODE_INPUT_MODE:
            case CODE_CHANGE_MODE:
                this.layoutController.getHelper().toggleMode();
                return;
            case CODE_REGISTER_WORD:
                // The selected text is the word, the composing text its reading.
                CharSequence selected = this.inputConnection.getSelectedText(0);
                // Either extra may be null: null text with no selection, null reading with nothing
                // composing.
                startActivity(new Intent(this, com.taltero.mobile.core.dictionary.WordRegister.class)
                        .putExtra("extra_text", selected == null ? null : selected.toString())
                        .putExtra("extra_reading", isComposing() ? this.engine.getInputedText(false) : null)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            case CODE_KEY_BIND:
                showPopup(this.hardKeyboardState.getKeyEventHandler(this), false);
                return;
            case CODE_OPEN_SIP:
                // The full keyboard stays, its keys unmapped, until the configuration changes.
                this.hardKeyboardState.clearState();
                // The controller is told to show the soft keyboard right after the hardware state
                // is cleared.
                this.layoutController.getHelper().onOrientationChanged(true);
                return;
            case CODE_BACK:
                this.layoutController.getHelper().restoreDefaultKeyboard();
                return;
            case CODE_PANEL:
                // The panel key switches between the text keyboards and the special ones (group 5).
                // The one-line keyboard opens the soft keyboard first, as CODE_OPEN_SIP does.
                if (this.hardKeyboardState.isHardKeyboardActive()) {
                    this.hardKeyboardState.clearState();
                    this.layoutController.getHelper().onOrientationChanged(true);
                }
                // On a special keyboard the panel key returns to the default one; on any other it
                // switches to the special group with mode code 0xF0000500, the same controller
                // call the mode branch above makes.
                if (this.layoutController.getHelper().isSpecialKeyboard()) {
                    this.layoutController.getHelper().restoreDefaultKeyboard();
                } else {
                    this.layoutController.getHelper().onModeChange(0xF0000500);
                }
                return;
            case CODE_SEPARATE:
                this.layoutController.getHelper().toggleQwertySeparated();
                return;
            case CODE_FLIP_TENKEY:
                this.layoutController.getHelper().setTenkeyLeftSide(!isFlipped());
                return;
            case CODE_SHIFT:
                // toggleLayout(true) shifts, (false) unshifts: the shown keyboard's state is flipped.
                this.shifted = getKeyboardView().getCurrentType().layoutB != 2;
                this.layoutController.getHelper().toggleLayout(this.shifted);
                return;
            default:
                // Negative codes not listed above are ignored; positive ones are treated as a
                // single UTF-16 char.
                if (code > 0) {
                    inputChar((char) code);
                }
        }
    }

    private void inputChar(char c) {
        // Committed directly, bypassing the engine, when the engine is closed or refused, in
        // direct mode, or in number, phone, date and password fields.
        if (!isAtokEnabled() || this.directMode || isInputTypeRestricted() || isPasswordField()) {
            commitText(String.valueOf(c), false, false);
            return;
        }
        // Only BEFORE_INPUT and BEFORE_CONVERT accept more reading; in any other state the
        // conversion is committed first, and the new character then starts a fresh reading.
        if (currentImeState() != AtokEngine.ConversionState.BEFORE_INPUT
                && currentImeState() != AtokEngine.ConversionState.BEFORE_CONVERT) {
            // Typing after a conversion commits it first.
            commitAll();
        }
        // The character goes into the engine's reading, and updateComposing shows it inline along
        // with new predictions.
        this.engineWrapper.sendChar(c);
        updateComposing();
    }

    private void deleteBackward() {
        if (isComposing()) {
            // Once converted, delete calls the engine's cancel-all instead of removing a
            // character; before conversion it removes the one character before the cursor in the
            // reading.
            if (currentImeState() != AtokEngine.ConversionState.BEFORE_CONVERT) {
                this.engine.cancelAllConversionEngine();
            } else {
                this.engineWrapper.deleteBackward(1);
            }
            endCycling();
            updateComposing();
        } else {
            // With nothing composing, the editor gets a delete key event.
            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
        }
    }

    private void moveCursor(boolean left) {
        if (!isComposing()) {
            sendDownUpKeyEvents(left ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
            return;
        }
        // Before conversion the arrows move the cursor within the reading; after it they move the
        // focus between clauses.
        if (currentImeState() == AtokEngine.ConversionState.BEFORE_CONVERT) {
            if (left) {
                this.engine.moveCursorLeftEngine();
            } else {
                this.engine.moveCursorRightEngine();
            }
        } else if (left) {
            this.engine.focusLeftClauseEngine();
        } else {
            this.engine.focusRightClauseEngine();
        }
        updateComposing();
    }

    private void convert() {
        // The first convert starts a conversion and records the engine's current candidate as
        // selected; later ones step the strip focus forward by one, wrapping at the end.
        if (currentImeState() == AtokEngine.ConversionState.BEFORE_CONVERT) {
            this.engine.convertForwardEngine();
        } else {
            moveCandidateFocus(1);
            return;
        }
        this.selectedCandidate = this.engine.getCurrentCandidateIndexEngine();
        updateComposing();
    }

    private void endCycling() {
        this.cycling = null;
    }

    // ---------------------------------------------------------------- text

    /** 10-key multi-tap: the same key again steps to the next character in place of the last one. */
    public void commitCandidates(CyclicCandidateList list, boolean last) {
        if (this.inputConnection == null) {
            return;
        }
        // The same list again (by equals) advances it and deletes the character the previous tap
        // put into the engine, so three taps leave only the third character.
        if (this.cycling != null && this.cycling.equals(list)) {
            this.cycling.moveNext();
            this.engineWrapper.deleteBackward(1);
        } else {
            // A new key's list starts at its first character (or the one a popup selected).
            endCycling();
            this.cycling = list;
        }
        // current() is narrowed to a char.
        char c = (char) this.cycling.current();
        // Fields that skip the engine get the character committed directly and the cycle ended, so
        // a second tap adds a character instead of replacing one.
        if (!isAtokEnabled() || isInputTypeRestricted() || isPasswordField()) {
            commitText(String.valueOf(c), false, false);
            endCycling();
            return;
        }
        // The same rule as in inputChar: a finished conversion is committed before the character
        // starts a new reading.
        if (currentImeState() != AtokEngine.ConversionState.BEFORE_INPUT
                && currentImeState() != AtokEngine.ConversionState.BEFORE_CONVERT) {
            commitAll();
        }
        this.engineWrapper.sendChar(c);
        updateComposing();
        // last ends the cycle after this character, so the next tap of the same key starts its
        // list over.
        if (last) {
            endCycling();
        }
    }

    /** Commits the composing text, then the given text. */
    public void commitText(CharSequence text, boolean recordHistory, boolean keepComposing) {
        if (this.inputConnection == null) {
            return;
        }
        // With keepComposing true, the composing text stays and the given text is written through
        // the connection anyway; recordHistory is not read.
        if (!keepComposing && isComposing()) {
            commitAll();
        }
        this.inputConnection.commitText(text, 1);
    }

    public void inputText(CharSequence text, boolean recordHistory, boolean keepComposing) {
        commitText(text, recordHistory, keepComposing);
    }

    private void commitAll() {
        // AtokEngine.commitAll's (a_learning, a_keepLearningMode): the learning mode stays as it is
        Word word = this.engineWrapper.commitPreedit(this.inputConnection, true, true);
        // A null or empty candidate writes nothing, but the engine and strip are still reset.
        String text = word.getCandidate();
        // The text replaces the composing text; committed after the reset it would stand twice.
        if (text != null && text.length() > 0) {
            this.inputConnection.commitText(text, 1);
        }
        resetComposing();
        updateCandidates();
    }

    public void commitCandidate(int index) {
        // Indexes past the engine's lines address cloud items: with 10 engine lines, index 12 is
        // cloud item 2, committed with the typed reading and learning on.
        if (this.candidateLines != null && index >= this.candidateLines.length && this.cloudDic != null
                && this.inputConnection != null) {
            // The cloud items follow the engine's lines; picking one teaches the service its genres.
            app.cloud.dic.DictionaryEntry entry = this.cloudDic.getWord(index - this.candidateLines.length, true);
            if (entry != null) {
                commitCandidate(entry.getHyoki(), this.engine.getInputedText(false), true);
            }
            return;
        }
        // No lines, an index outside the engine's lines, or no connection: nothing happens.
        if (this.candidateLines == null || index < 0 || index >= this.candidateLines.length
                || this.inputConnection == null) {
            return;
        }
        Word word = this.engineWrapper.commitCandidate(index, this.inputConnection, this.candidateLines);
        String text = word.getCandidate();
        if (text == null || text.length() == 0) {
            return;
        }
        // Only the text before the first tab is written, since engine lines are tab-separated; a
        // line without a tab is written whole.
        int tab = text.indexOf('\t');
        this.inputConnection.commitText(tab < 0 ? text : text.substring(0, tab), 1);
        // The selection is cleared before the view refresh, and the engine's remaining state
        // decides what is still composing.
        this.selectedCandidate = -1;
        updateComposing();
    }

    /** Commits text (a candidate's letter-case variant, a cloud word) for its reading, the typed one when none is given. */
    public void commitCandidate(String text, String reading, boolean learn) {
        // A null reading falls back to the engine's typed text.
        Word word = this.engineWrapper.commitText(reading == null ? this.engine.getInputedText(false) : reading, text,
                this.inputConnection, true, learn, false);
        // Nothing is written or reset when the engine's word is empty.
        if (word.getCandidate().length() > 0) {
            this.inputConnection.commitText(word.getCandidate(), 1);
            resetComposing();
        }
    }

    /** The panel key's popups: -95 lists the conversion's kana and width forms, -98 the reading's alphanumeric/kana forms. */
    private void showConvertPopup(boolean eisuKana) {
        AtokKeyboardView view = getKeyboardView();
        // Both popups need composing text and a keyboard view to anchor to; otherwise nothing
        // shows.
        if (!isComposing() || view == null) {
            return;
        }
        CandidatePopup popup;
        if (eisuKana) {
            PriorityCandidatePopup priority = new PriorityCandidatePopup(this, view.getAtokKeyboard(), this.settings);
            priority.setCandidates(this.engine.getEisuKanaCandidatesEngine());
            popup = priority;
        } else {
            popup = new CandidatePopup(this, view.getAtokKeyboard(), this.settings);
            popup.setCandidates(InputUtilities.collectCandidates(this.engine));
        }
        showPopupWindow(popup.getPopupWindow(), true);
    }

    /** A post-conversion choice (kana, katakana, half width ...) in the order InputUtilities collects them. */
    public void commitCandidateCode(int index) {
        // The engine is stepped to the chosen form before the commit, so index must follow
        // InputUtilities' collection order.
        InputUtilities.repeatStep(this.engine, index);
        commitAll();
    }

    /** Chooses the candidate (the candidate-info popup's decide): commits it, as a touch on the candidate does. */
    public void selectCandidate(int index) {
        commitCandidate(index);
    }

    /** Only moves the selection to the candidate (moveCandidateFocus). */
    private void focusCandidate(int index) {
        // Unlike selectCandidate, nothing is committed: the focus moves and the preedit is
        // redrawn.
        this.selectedCandidate = index;
        this.engine.selectCandidateEngine(index);
        updateComposing();
    }

    public void removeCandidate(int index) {
        // Deletion is attempted only for deletable entries, and the view refreshes only if the
        // engine reports success.
        if (this.engine.isPredictionDeletableEngine(index) && this.engine.deletePredictionEngine(index)) {
            updateComposing();
        }
    }

    public void moveCandidateFocus(int step) {
        int count = this.candidateLines == null ? 0 : this.candidateLines.length;
        if (count == 0) {
            return;
        }
        // Wraps both ways: with 5 lines, -1 from index 0 goes to 4 and +1 from index 4 goes to 0;
        // from -1 (none), +1 gives 0.
        int next = this.selectedCandidate + step;
        if (next < 0) {
            next = count - 1;
        } else if (next >= count) {
            next = 0;
        }
        focusCandidate(next);
    }

    public void initPredictions(boolean enabled) throws IOException {
        // The enabled flag is not read: predictions are always refreshed, then the strip.
        this.engine.updatePredictionsEngine();
        updateCandidates();
    }

    public void startKanaConvert() {
        if (isComposing()) {
            // Acts only while composing; otherwise the call does nothing.
            this.engineWrapper.commitAsKatakana(true);
            updateComposing();
        }
    }

    public void deleteWord() {
        if (isComposing()) {
            this.engine.cancelAllConversionEngine();
            resetComposing();
        } else {
            // Outside composing it looks back at most 64 characters, skips trailing whitespace,
            // then the word before it, and deletes both: "foo bar  " loses "bar  ", 5 characters.
            CharSequence before = this.inputConnection.getTextBeforeCursor(64, 0);
            int n = 0;
            if (before != null) {
                int i = before.length();
                while (i > 0 && Character.isWhitespace(before.charAt(i - 1))) {
                    i--;
                }
                while (i > 0 && !Character.isWhitespace(before.charAt(i - 1))) {
                    i--;
                }
                n = before.length() - i;
            }
            // At least one character is deleted, also when nothing could be read.
            this.inputConnection.deleteSurroundingText(Math.max(n, 1), 0);
        }
    }

    public void deleteAllLeft() {
        if (isComposing()) {
            this.engine.cancelAllConversionEngine();
            resetComposing();
            return;
        }
        // Integer.MAX_VALUE / 2 asks for all the text the editor will give, and exactly that many
        // characters are deleted.
        CharSequence before = this.inputConnection.getTextBeforeCursor(Integer.MAX_VALUE / 2, 0);
        if (before != null) {
            this.inputConnection.deleteSurroundingText(before.length(), 0);
        }
    }

    public void deleteAllRight() {
        // The right-hand counterpart; composing text is not checked here.
        CharSequence after = this.inputConnection.getTextAfterCursor(Integer.MAX_VALUE / 2, 0);
        if (after != null) {
            this.inputConnection.deleteSurroundingText(0, after.length());
        }
    }

    private void resetComposing() {
        // Drops multi-tap and selection, clears the engine (cancel, then delete all) and ends the
        // editor's composing region, leaving what it showed as plain text, before the strip
        // empties.
        endCycling();
        this.selectedCandidate = -1;
        this.engine.cancelAllConversionEngine();
        this.engine.deleteAllEngine();
        if (this.inputConnection != null) {
            this.inputConnection.finishComposingText();
        }
        updateCandidates();
    }

    /** Shows the engine's preedit inline and its predictions or conversion candidates in the strip. */
    private void updateComposing() {
        if (this.inputConnection == null) {
            return;
        }
        try {
            // The preedit is built from the engine's state and the current multi-tap list.
            this.inputConnection.updateComposing(this.preeditFactory.createPreedit(this.engine, this.cycling));
        } catch (exceptions.Credentials e) {
            LogHelper.logWarningTagged(this, "composing text rejected");
        }
        updateCandidates();
    }

    private void updateCandidates() {
        // Before the input view exists nothing is drawn.
        if (this.inputView == null) {
            return;
        }
        // The keys that follow the conversion state (space/convert, the panel key's -98/-95) are
        // relabelled; the settings stay as read (refreshKeyboard would read them again on each key).
        getKeyboardView().updateKeyboardState(getCurrentInputEditorInfo(), false);
        // The keyboard is redrawn on every strip update, so state-dependent key labels follow each
        // keystroke.
        getKeyboardView().invalidate();
        CandidateHost candidates = this.inputView.getCandidateView().getCandidateApi();
        AtokEngine.ConversionState state = currentImeState();
        // With nothing composing the lines are cleared, so commitCandidate and moveCandidateFocus
        // do nothing until the next reading.
        if (state == AtokEngine.ConversionState.BEFORE_INPUT) {
            this.candidateLines = null;
            candidates.reset();
            return;
        }
        if (state == AtokEngine.ConversionState.BEFORE_CONVERT) {
            // Before conversion the predictions come from the wrapper for the current editor.
            this.candidateLines = this.engineWrapper.getPredictions(getCurrentInputEditorInfo(), 4294967294L);
        } else {
            // After conversion the engine's list is used, with a limit argument of 400.
            this.candidateLines = this.engine.getPredictionsWithLimit(400, 4294967294L);
        }
        // The strip is handed the same array kept in candidateLines, so strip indexes and
        // commitCandidate indexes agree.
        candidates.setPredictions(this.candidateLines, 0, false);
        candidates.show();
        if (this.cloudDic != null && this.cloudDic.isEnabled()) {
            // The reading goes to the cloud search: on its own after the delay once it is long
            // enough and auto search is on, else when the cloud button is touched.
            // The service matches prefixes on the half-width kana reading (a voiced kana two characters).
            String reading = android.icu.text.Transliterator.getInstance("Hiragana-Katakana; Fullwidth-Halfwidth")
                    .transliterate(this.engine.getInputedText(false));
            // Remembered for searchCloud, which passes it to the service with the query.
            this.cloudPredict = state == AtokEngine.ConversionState.BEFORE_CONVERT;
            // Auto search needs full search on and a reading at least getSortMode() long: with 3,
            // a four-character reading searches by itself, a two-character one waits for the
            // button.
            boolean auto = this.cloudDic.isFullSearch() && reading.length() >= this.cloudDic.getSortMode();
            this.inputView.getCloudButton().startSearch(auto, this.cloudDic.getAutoDelay(), reading);
        }
    }

    // ---------------------------------------------------------------- ATOK Direct, cloud, dictionaries

    /** AtokDirect's history, the grid's direct cells: a choice made in its list is stored, then read back. */
    private List<AtokDirect.IconLabelItem> directItems(int max) {
        AtokDirect direct = new AtokDirect();
        // History is saved and loaded again on a fresh AtokDirect before it is read.
        direct.saveHistory(this);
        direct.loadHistory(this);
        List<AtokDirect.IconLabelItem> items = direct.getHistoryItems(this, max);
        // Cut to max entries; subList is a view of the returned list.
        return items.subList(0, Math.min(max, items.size()));
    }

    public List<String> getDirectLabels(int max) {
        List<String> labels = new ArrayList<>();
        // Each call rebuilds the history, so labels and icons come from two separate reads.
        for (AtokDirect.IconLabelItem item : directItems(max)) {
            labels.add(item.label);
        }
        return labels;
    }

    public List<Drawable> getDirectIcons(int max) {
        List<Drawable> icons = new ArrayList<>();
        for (AtokDirect.IconLabelItem item : directItems(max)) {
            icons.add(item.icon);
        }
        return icons;
    }

    /** The composing reading goes to the history entry at index (to AtokDirect's list with -1). */
    public void runDirectItem(int index) {
        // An empty string is passed when nothing is composing.
        openAtokDirect(isComposing() ? this.engine.getInputedText(false) : "", index);
    }

    public void showDirectList() {
        runDirectItem(-1);
    }

    /** The text chosen at openAtokDirect, put back if the launched app returns nothing. */
    private String directText;

    /** Hands the text to AtokDirect; what it returns takes its place when the field comes back (onStartInput). */
    public void openAtokDirect(String text, int index) {
        if (this.inputConnection != null) {
            // The editor's composing text is blanked and the engine reset before launching, so the
            // text handed to AtokDirect does not also stay inline.
            this.inputConnection.setComposingText("", 1);
        }
        resetComposing();
        // Kept as a fallback for onStartInput when the field comes back without a result.
        this.directText = text;
        // The result is cleared and the editor recorded as pending, so onStartInput can match the
        // returning field.
        AtokDirect.sResult = null;
        AtokDirect.setPending(getCurrentInputEditorInfo());
        new AtokDirect().launchAsActivity(this, text, index);
    }

    /** The cloud dictionary's genre icons by genre id, as the candidate strip marks its cloud items. */
    public HashMap<String, Drawable> getSuggestionsByType() {
        // An empty map while the cloud service is not connected.
        return this.cloudDic == null ? new HashMap<>() : this.cloudDic.getGenreIconMap();
    }

    // The web dictionaries come from AtokTorviLixService, bound while the keyboard runs; until it is
    // connected none is listed and searches report that.

    private AtokTorviLixService torviLix;

    private final ServiceConnection torviLixConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder leaves the field null, as for the other services.
            torviLix = service instanceof AtokTorviLixService.LocalBinder
                    ? ((AtokTorviLixService.LocalBinder) service).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            torviLix = null;
        }
    };

    /** Keys of the enabled web dictionaries. */
    public ArrayList<String> getTorviLixList() {
        // A copy, so callers can change the list without touching the service's ids; empty while
        // unbound.
        return this.torviLix == null ? new ArrayList<>() : new ArrayList<>(this.torviLix.getEnabledIds());
    }

    public boolean isTorviLixTokenMissing() {
        // Reports missing both when no web dictionary is enabled and when the service is not
        // connected.
        return getTorviLixList().isEmpty();
    }

    /** The web dictionaries by key, as the popup's tabs show them. */
    public HashMap<String, dicstate.DicStateItem> getCloudDicStates() {
        HashMap<String, dicstate.DicStateItem> states = new HashMap<>();
        if (this.torviLix != null) {
            for (Object o : this.torviLix.getContentInfos().values()) {
                // Each value in the map is cast to sync.DicStateItem and keyed by its content id.
                sync.DicStateItem item = (sync.DicStateItem) o;
                // The item's name fills both name fields of the record.
                states.put(item.getContentId(), dicstate.DicStateItem.fromRecord(new dicstate.DicRecord(
                        item.isEnabled(), item.getContentId(), item.getName(), item.getName(), item.getLabel()), null));
            }
        }
        return states;
    }

    /** The cloud dictionary's genres: the cloud button has something to search while there are any. */
    public java.util.Collection<?> getDictionaryStates() {
        return this.cloudDic == null ? new ArrayList<>() : this.cloudDic.getGenres().values();
    }

    /** Status: an error text, empty if none; value: dictionary key to label, or null. */
    public ApiResult<String, HashMap<String, String>> searchTorviLix(String text) {
        if (this.torviLix == null) {
            // While unbound, the status is the loading message and the value null.
            return new ApiResult<>(getString(R.string.torvilix_message_tab_loading), null);
        }
        return this.torviLix.useContent(text);
    }

    /** Status: 0 or an error code; value: the page of entries. */
    public ApiResult<Integer, Object> lookupTorviLixItem(String label, String key, int page) {
        if (this.torviLix == null) {
            // While unbound, the status is -1 and the value null.
            return new ApiResult<>(-1, null);
        }
        return this.torviLix.fetchFile(label, key, page);
    }

    // The cloud dictionary, bound while the keyboard runs, answers the cloud button's searches.

    private AtokCloudDicService cloudDic;
    /** Whether the reading handed to the cloud button was still unconverted (a prediction search). */
    private volatile boolean cloudPredict;

    private final ServiceConnection cloudDicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Any other binder leaves cloudDic null, and the cloud paths then skip their work.
            cloudDic = service instanceof AtokCloudDicService.LocalBinder
                    ? ((AtokCloudDicService.LocalBinder) service).getService() : null;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cloudDic = null;
        }
    };

    /** Status: the service's message, empty if none; value: the search result, or null. */
    public ApiResult searchCloud(String query) throws IOException {
        if (this.cloudDic == null) {
            // An unbound service surfaces as an IOException for the caller to handle.
            throw new IOException("no cloud dictionary bound");
        }
        // The prediction flag is the one updateCandidates stored for the latest reading.
        return this.cloudDic.search(this.cloudPredict, query);
    }

    /** Adds cloud results to the candidate strip; true if it changed. */
    public boolean applySearchResult(app.cloud.dic.SearchResult result) {
        if (result != null && this.cloudDic != null) {
            // The result is stored in the service before the strip sees it.
            this.cloudDic.setWordsResult(result);
        }
        // False when the result is null or no view exists; otherwise the strip decides.
        boolean updated = result != null && this.inputView != null
                && this.inputView.getCandidateView().getCandidateApi().handleEvent(result);
        // The cloud button is updated on every call, with whether the strip changed.
        this.layoutController.updateCloudButton(updated);
        return updated;
    }
}
