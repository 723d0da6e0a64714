/*
 * Starts the keyboard with TypingTest, asks the running service to open AtokDirect with some text,
 * and builds the AtokDirect activity from the intent the service started. pickFirstTarget taps the
 * first list entry, confirms the dialog and returns the intent of the target that started. Feeding
 * a result back must finish the screen, with or without data. The first test also restarts input
 * on the editor, where the returned text must replace the original.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.welralin.atokmobile2.pv.service.R;
import com.welralin.atokmobile2.pv.service.TypingTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * ATOK Direct from the keyboard: the text goes to the chosen app (here the own contact picker,
 * after the consent dialog), and what comes back replaces it when the editor returns.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ja-rJP-w360dp-h640dp-port-xxhdpi")
public class AtokDirectTest {
    private final TypingTest typing = new TypingTest();

    @After
    public void stop() {
        typing.stop();
    }

    @Test
    public void theReturnedTextReplacesTheTextInTheEditor() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        service.openAtokDirect("やまだ", -1);
        // The service starts an activity instead of returning text; the text travels in the
        // replace_key extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("やまだ", started.getStringExtra("replace_key"));

        // Building the activity from the exact intent the service sent gives it the same extras.
        AtokDirect direct = Robolectric.buildActivity(AtokDirect.class, started).setup().get();
        ShadowActivity.IntentForResult picker = pickFirstTarget(direct);
        assertEquals(ContactPickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The target answers with the replacement under the same replace_key extra.
        shadowOf(direct).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("replace_key", "山田太郎"));
        assertTrue(direct.isFinishing());

        // The editor's window has the focus again and the input method restarts on it.
        service.onFinishInput();
        // Finishing and then starting input again copies the editor regaining focus; the
        // replacement is expected to be in place after this restart, and 20 characters is more
        // than enough to read all four of 山田太郎.
        service.onStartInput(service.getCurrentInputEditorInfo(), false);
        assertEquals("山田太郎", service.getCurrentInputConnection().getTextBeforeCursor(20, 0).toString());
    }

    @Test
    public void aTargetReturningNoResultDataStillClosesTheScreen() throws Exception {
        typing.start(TypingTest.OWN_PACKAGE);
        BaseAtokInputMethodService.getInstance().openAtokDirect("やまだ", -1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

        AtokDirect direct = Robolectric.buildActivity(AtokDirect.class, started).setup().get();
        ShadowActivity.IntentForResult picker = pickFirstTarget(direct);
        // RESULT_OK with no data at all must still finish the screen.
        shadowOf(direct).receiveResult(picker.intent, Activity.RESULT_OK, null);
        assertTrue(direct.isFinishing());
    }

    /** Picks the first target of the list, confirms it and returns the activity it started. */
    private static ShadowActivity.IntentForResult pickFirstTarget(AtokDirect direct) {
        ListView list = direct.findViewById(R.id.MushroomList);
        // Tapping position 0 picks the first target; the consent dialog shows only after the
        // looper runs.
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The activity that AtokDirect started for a result after consent, or null if it started
        // none.
        return shadowOf(direct).getNextStartedActivityForResult();
    }
}
