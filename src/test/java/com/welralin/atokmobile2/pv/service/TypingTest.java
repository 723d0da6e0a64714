package com.welralin.atokmobile2.pv.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.os.Binder;
import android.os.IBinder;
import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.text.Editable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.taltero.mobile.core.AtokEngineTest;
import com.taltero.mobile.core.cloud.AtokCloudSettingActivityTest;
import com.taltero.mobile.core.cloud.CloudLicenseChecker;
import com.taltero.mobile.core.clouddic.AtokCloudDicService;
import com.taltero.mobile.core.common.AtokDataExtractActivity;
import com.taltero.mobile.core.common.DemandReinstallActivity;
import com.taltero.mobile.core.dictionary.WordRegisterTest;
import com.taltero.mobile.core.dldic.DownloadDictionaryServiceTest;
import com.taltero.mobile.core.keyboard.AtokKeyboardView;
import com.taltero.mobile.core.keyboard.KeyboardType;
import com.taltero.mobile.core.service.NotificationHelper;
import com.taltero.mobile.core.startpage.EnableGuideActivity;
import com.taltero.mobile.core.startpage.StartPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import quatetix.CloudDicPreferences;

/**
 * The input method as Android runs it: created, bound to an EditText, its input view shown; key
 * touches type a reading, the convert key brings candidates, a touched candidate lands in the editor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class TypingTest {
    /** The app's own package: its editors type freely. */
    public static final String OWN_PACKAGE = "com.welralin.atokmobile2.pv.service";

    private EditText editText;
    private AtokInputMethodService service;
    /** The keyboard window, as the system shows it. */
    public View inputView;

    /** Binds the input method to an EditText of an app with that package and shows its keyboard. */
    public void start(String packageName) throws InterruptedException {
        start(packageName, "");
    }

    private void start(String packageName, String text) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        editText = new EditText(activity);
        editText.setText(text);
        editText.setSelection(text.length());
        activity.setContentView(editText);
        editText.requestFocus();
        // The editor's window has the focus, so key events the input method sends reach it.
        ReflectionHelpers.callInstanceMethod(editText.getRootView().getParent(), "windowFocusChanged",
                ClassParameter.from(boolean.class, true));
        ShadowLooper.idleMainLooper();
        EditorInfo info = new EditorInfo();
        InputConnection ic = editText.onCreateInputConnection(info);
        info.packageName = packageName;
        service = createService();
        if (withData) {
            extractData();
        }
        InputMethod method = (InputMethod) service.onCreateInputMethodInterface();
        // The system's window token for the keyboard window (InputMethod.attachToken hands it on).
        ReflectionHelpers.callInstanceMethod(service.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        method.startInput(ic, info);
        service.showWindow(true);
        ShadowLooper.idleMainLooper();
        inputView = service.getWindow().getWindow().getDecorView();
        frame();
    }

    /** Whether start() first puts the engine's data in place, as the user's first extraction does. */
    private boolean withData = true;

    /** The input method's launch task starts the data extraction screen, which runs to its end. */
    public static void extractData() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        if (AtokDataExtractActivity.needsExtraction(app, true)) {
            NotificationHelper.ActivityLauncher.launchIfNotNull(AtokDataExtractActivity.createLaunchTask(app, true, true));
            runExtraction(shadowOf(app).getNextStartedActivity());
        }
    }

    private static void runExtraction(Intent intent) throws InterruptedException {
        // The device has room for the extracted data.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 100000, 100000, 100000);
        AtokDataExtractActivity activity = Robolectric.buildActivity(AtokDataExtractActivity.class, intent).setup().get();
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(activity.isFinishing());
    }

    /** The system unbinds and destroys the input method; the engine it opened is closed again. */
    @After
    public void stop() {
        if (service != null) {
            service.onDestroy();
            service = null;
        }
    }

    /**
     * As Android's ActivityThread creates a service: its own base context whose outer context is the
     * service (views the service inflates get the service as their context), attach, onCreate.
     */
    public static AtokInputMethodService createService() {
        Application app = RuntimeEnvironment.getApplication();
        AtokInputMethodService service = new AtokInputMethodService();
        Context base = app.getBaseContext().createConfigurationContext(app.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ClassParameter.from(Context.class, service));
        ReflectionHelpers.callInstanceMethod(Service.class, service, "attach", ClassParameter.from(Context.class, base),
                ClassParameter.from(ActivityThread.class, null), ClassParameter.from(String.class, service.getClass().getName()),
                ClassParameter.from(IBinder.class, null), ClassParameter.from(Application.class, app),
                ClassParameter.from(Object.class, null));
        service.onCreate();
        return service;
    }

    /** Lets the main looper run what is due and the next frame lay out and draw the window. */
    private static void frame() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private AtokKeyboardView keyboardView() {
        return service.getKeyboardView();
    }

    /** Touches the key whose first code (or label) is {@code code}: down and up at its centre. */
    private void touch(int code) {
        AtokKeyboardView view = keyboardView();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.codes[0] == code || String.valueOf((char) code).equals(String.valueOf(key.label))) {
                float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
                long now = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                ShadowLooper.idleMainLooper();
                view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
                frame();
                return;
            }
        }
        StringBuilder codes = new StringBuilder();
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            codes.append(key.codes[0]).append(' ');
        }
        throw new AssertionError("no key " + code + " on " + view.getCurrentType() + ": " + codes);
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        frame();
    }

    /** The editor's composing text. */
    private String composing() {
        Editable text = editText.getText();
        int start = BaseInputConnection.getComposingSpanStart(text);
        return start < 0 ? "" : text.subSequence(start, BaseInputConnection.getComposingSpanEnd(text)).toString();
    }

    @Test
    public void tenKeyTypesConvertsAndCommitsACandidate() throws Exception {
        start(OWN_PACKAGE);
        touch('あ');
        touch(10);
        touch('あ');
        touch('か');
        assertEquals("あか", composing());
        touch(' ');
        RecyclerView candidates = inputView.findViewById(R.id.atok_candidate_view);
        assertEquals(View.VISIBLE, candidates.getVisibility());
        assertEquals(2, candidates.getAdapter().getItemCount());
        tap(candidates.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("あアカ", editText.getText().toString());
        assertEquals("", composing());
        // Learned after an Enter commit: the candidate picked is predicted first.
        touch('あ');
        touch('か');
        tap(candidates.findViewHolderForAdapterPosition(0).itemView);
        assertEquals("あアカアカ", editText.getText().toString());
    }

    @Test
    public void spaceAgainStepsToTheSecondCandidate() throws Exception {
        start(OWN_PACKAGE);
        touch('あ');
        touch('か');
        touch(' ');
        touch(' ');
        assertEquals("アカ", composing());
    }

    @Test
    public void modifyKeyVoicesTheLastKana() throws Exception {
        start(OWN_PACKAGE);
        touch('は');
        touch(-52);
        assertEquals("ば", composing());
    }

    @Test
    public void registeredAndAddOnWordsAreOfferedAfterARestart() throws Exception {
        AtokEngineTest.forgetEngineState();
        DownloadDictionaryServiceTest.provide(RuntimeEnvironment.getApplication(), "#aux-dictionary\nかし\t菓子\t1\n");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Configuration.ORIENTATION_PORTRAIT + "type", KeyboardType.QWERTY_HIRAGANA.ordinal()).commit();
        start(OWN_PACKAGE);
        WordRegisterTest.register("みかん", "蜜柑", false);
        stop();
        start(OWN_PACKAGE);
        for (String reading : new String[] {"mikan ", "kasi "}) {
            for (char c : reading.toCharArray()) {
                touch(c);
            }
            tap(((RecyclerView) inputView.findViewById(R.id.atok_candidate_view)).findViewHolderForAdapterPosition(0).itemView);
        }
        assertEquals("蜜柑菓子", editText.getText().toString());
    }

    @Test
    public void deleteRemovesTheLastComposingCharacterThenTheOneBeforeTheCursor() throws Exception {
        start(OWN_PACKAGE, "ab");
        touch('あ');
        touch('か');
        assertEquals("abあか", editText.getText().toString());
        touch(-5);
        assertEquals("abあ", editText.getText().toString());
        touch(-5);
        touch(-5);
        assertEquals("a", editText.getText().toString());
    }

    @Test
    public void qwertyRomajiKeysGiveKana() throws Exception {
        // The keyboard last used in portrait: QWERTY kana.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Configuration.ORIENTATION_PORTRAIT + "type", KeyboardType.QWERTY_HIRAGANA.ordinal()).commit();
        start(OWN_PACKAGE);
        touch('k');
        touch('a');
        touch('n');
        touch('a');
        assertEquals("かな", editText.getText().toString());
        // A final n is committed as ん.
        touch('n');
        touch(10);
        assertEquals("かなん", editText.getText().toString());
    }

    @Test
    public void anotherAppsEditorGetsTheLicenceNotice() throws Exception {
        start("com.example.notes");
        // The notice takes the keyboard's place.
        assertTrue(service.getKeyboardView() == null || !service.getKeyboardView().isAttachedToWindow());
        View guide = inputView.findViewById(R.id.guide_button);
        assertNotNull(guide);
        guide.performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StartPageActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void everyTenKeyInputStyleTypesAKana() throws Exception {
        // 0 multi-tap, 1 arc popup, 2 flick guide, 3 digit popup.
        for (String style : new String[] {"0", "1", "2", "3"}) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(RuntimeEnvironment.getApplication().getString(R.string.pref_kbd_tenkey_input), style).commit();
            start(OWN_PACKAGE);
            touch('あ');
            if (style.equals("3")) {
                // The digit keys now show あいうえお...; the one showing あ types it.
                touch('あ');
            }
            assertEquals("style " + style, "あ", composing());
            if (style.equals("2")) {
                // The や key's flicks give ゆ and よ (the label characters the settings index).
                Object ya = ReflectionHelpers.callInstanceMethod(keyboardView().getAtokKeyboard(), "getKeyByCode", ClassParameter.from(int.class, 'や'));
                assertEquals("やゆよ", ReflectionHelpers.getField(ya, "popupCharacters").toString().substring(0, 3));
            }
            stop();
        }
    }

    @Test
    public void modeKeySwitchesTheTenKeyToAlphabet() throws Exception {
        start(OWN_PACKAGE);
        touch(-97);
        assertEquals(KeyboardType.TENKEY_ALPABET, keyboardView().getCurrentType());
    }

    @Test
    public void cloudSearchFindsNothingAndTheServiceGivesTheLicenceNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The account allows the cloud dictionary and auto search from two characters; the app's
        // own licence stays refused, so no genre was ever received.
        CloudLicenseChecker.getInstance(app).edit().enableCloud().enableCloudDic().commit();
        CloudDicPreferences.create(app).edit().enable().apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_clouddic_auto_search_enable), true)
                .putString(app.getString(R.string.pref_clouddic_auto_search_threshold), "2").commit();
        AtokCloudSettingActivityTest.bindable(AtokCloudDicService.class);
        AtomicInteger searches = new AtomicInteger();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            searches.incrementAndGet();
            task.run();
        });
        try {
            start(OWN_PACKAGE);
            touch('あ');
            touch('か');
            RecyclerView candidates = inputView.findViewById(R.id.atok_candidate_view);
            int count = candidates.getAdapter().getItemCount();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The cloud search started on its own, once, and added no cloud item.
            assertEquals(1, searches.get());
            assertEquals(count, candidates.getAdapter().getItemCount());
            // The hourly receive meets the licence refusal and notifies it.
            ShadowLooper.idleMainLooper(61, TimeUnit.MINUTES);
            Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(9);
            assertEquals(app.getString(R.string.clouddic_message_error_invalid_license),
                    shadowOf(notice).getContentText().toString());
            assertEquals(EnableGuideActivity.class.getName(),
                    shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            new AtokCloudSettingActivityTest().dropSingletons();
        }
    }

    @Test
    public void qwertyShiftSymbolEnterAndCursorKeys() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Configuration.ORIENTATION_PORTRAIT + "type", KeyboardType.QWERTY_ALPHABET.ordinal()).commit();
        start(OWN_PACKAGE);
        // Shift gives one upper-case letter, the symbol key one symbol ('d' carries '*').
        touch(-1);
        touch('A');
        touch('b');
        touch(-50);
        touch('d');
        assertEquals("Ab*", composing());
        // Enter commits the composing text, then sends a new line; the cursor key moves in the editor.
        touch(10);
        assertEquals("Ab*", editText.getText().toString());
        assertEquals("", composing());
        touch(10);
        assertEquals("Ab*\n", editText.getText().toString());
        touch(-17);
        assertEquals(3, editText.getSelectionStart());
    }

    @Test
    public void withoutItsDataTheKeyboardAsksForTheExtractionFirst() throws Exception {
        withData = false;
        start(OWN_PACKAGE);
        assertTrue(service.getKeyboardView() == null || !service.getKeyboardView().isAttachedToWindow());
        inputView.findViewById(R.id.guide_button).performClick();
        runExtraction(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        stop();
        start(OWN_PACKAGE);
        touch('あ');
        assertEquals("あ", composing());
    }

    @Test
    public void afterTheEngineFailedToOpenTheKeyboardAsksForAReinstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_engine_open_failed), true).commit();
        start(OWN_PACKAGE);
        inputView.findViewById(R.id.guide_button).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DemandReinstallActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theExpandButtonGrowsTheCandidatesOverTheKeyboardAndBack() throws Exception {
        start(OWN_PACKAGE);
        touch('あ');
        View strip = (View) inputView.findViewById(R.id.atok_candidate_view).getParent();
        int keyboardBottom = keyboardView().getBottom();
        inputView.findViewById(R.id.accessory_expand_button).performClick();
        frame();
        assertEquals(keyboardBottom, strip.getBottom());
        inputView.findViewById(R.id.accessory_expand_button).performClick();
        frame();
        assertEquals(keyboardView().getTop(), strip.getBottom());
    }

    @Test
    public void qwertyKanaSymbolKeyGivesTheJapaneseBracket() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(Configuration.ORIENTATION_PORTRAIT + "type", KeyboardType.QWERTY_HIRAGANA.ordinal()).commit();
        start(OWN_PACKAGE);
        // On the kana layout the symbol key makes 'k' the half-width corner bracket it shows.
        touch(-50);
        touch('k');
        assertEquals("\uFF62", editText.getText().toString());
    }
}
