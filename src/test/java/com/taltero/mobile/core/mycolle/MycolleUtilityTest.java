/*
 * Tests the MycolleUtility screen and MycolleTransfer against the per-process MyColleInitializer
 * store. Each check clears the store's singleton and reads a fresh one, so it sees only what was
 * written to disk. The ManagedDialogs shadow sends showDialog and removeDialog to Activity's own
 * code, so dialogs go through creation and preparation as on a device. The tests cover adding a
 * symbol through the add dialog, deleting all with confirmation, and an export-clear-import round
 * trip.
 */
package com.taltero.mobile.core.mycolle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.taltero.mobile.core.keyboard.KeyboardType;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The shadow applies to every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MycolleUtilityTest.ManagedDialogs.class)
public class MycolleUtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Managed dialogs as Android runs them (created, then prepared, then shown), not Robolectric's shortcut. */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        @RealObject private Activity activity;

        /**
         * Forwarding through reflector to Activity's own showDialog runs the real
         * create-and-prepare path instead of ShadowActivity's version.
         */
        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Direct.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Direct.class, activity).removeDialog(id);
        }

        /**
         * direct = true calls the framework's own method; without it the call would come back into
         * this shadow and loop.
         */
        @ForType(value = Activity.class, direct = true)
        interface Direct {
            boolean showDialog(int id, Bundle args);

            void removeDialog(int id);
        }
    }

    /** The store is one per process; each test starts from its own (empty) files folder. */
    @Before
    public void forgetEarlierStore() {
        ReflectionHelpers.setStaticField(MyColleInitializer.class, "instance", null);
    }

    /** The list the keyboard gets from a fresh store, as after a restart: read from mycolle.dat. */
    private MyColleInitializer.MycolleList reread(KeyboardType type) {
        // Dropping the instance before getList forces a new store to load the list, so the
        // assertion reflects saved data only.
        ReflectionHelpers.setStaticField(MyColleInitializer.class, "instance", null);
        return MyColleInitializer.getInstance().getList(type, context);
    }

    @Test
    public void addedSymbolIsSavedAndReadBackByTheKeyboardStore() {
        ActivityController<MycolleUtility> controller = Robolectric.buildActivity(MycolleUtility.class).setup();
        MycolleUtility screen = controller.get();
        // The tests work on the last category's page, whose keyboard type they then read back.
        int last = MycolleUtility.categories.length - 1;
        ((ViewPager) screen.findViewById(R.id.viewPager)).setCurrentItem(last);
        // Action 2 opens the dialog whose Title field is filled in next.
        screen.handleAction(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.Title)).setText("☆彡");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the click posted to the main looper before the screen is paused.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen is paused before the store is reread; the assertion depends on what is on
        // disk at that point.
        controller.pause();

        assertTrue(reread(MycolleUtility.categories[last]).contains("☆彡"));
    }

    @Test
    public void deleteAllIsSavedForTheKeyboardStore() {
        int last = MycolleUtility.categories.length - 1;
        // The entry is seeded through the store and saved, so the screen opens with one entry to
        // delete.
        MyColleInitializer.getInstance().getList(MycolleUtility.categories[last], context).tryAdd("☆彡");
        MyColleInitializer.getInstance().save(context);
        ActivityController<MycolleUtility> controller = Robolectric.buildActivity(MycolleUtility.class).setup();
        ((ViewPager) controller.get().findViewById(R.id.viewPager)).setCurrentItem(last);
        // Action 3 shows a confirmation dialog, accepted on the next line.
        controller.get().handleAction(3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();

        assertEquals(0, reread(MycolleUtility.categories[last]).size());
    }

    @Test
    public void exportThenImportRestoresTheCollections() {
        MyColleInitializer store = MyColleInitializer.getInstance();
        store.getList(KeyboardType.SYMBOL_GENERAL, context).tryAdd("※");
        store.getList(KeyboardType.SYMBOL_EMOTICON, context).tryAdd("(^_^)");
        String text = new MycolleTransfer().buildExportText(context);
        // Both lists are cleared and saved, so only the import can bring the entries back.
        store.getList(KeyboardType.SYMBOL_GENERAL, context).clear();
        store.getList(KeyboardType.SYMBOL_EMOTICON, context).clear();
        store.save(context);

        // The import is saved before rereading, since reread reads only from disk.
        new MycolleTransfer().importText(text, context);
        store.save(context);

        assertEquals("※", reread(KeyboardType.SYMBOL_GENERAL).get(0).toString());
        assertEquals("(^_^)", reread(KeyboardType.SYMBOL_EMOTICON).get(0).toString());
    }
}
