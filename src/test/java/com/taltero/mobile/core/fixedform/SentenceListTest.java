/*
 * Exercises the fixed-form sentence screens against the real SentenceProvider, registered before
 * each test. Helpers read the provider directly (contents, categoryId) or read what the list
 * screen's adapter shows (shown), and each test compares these after driving SentenceEditor,
 * SentenceList or FixedFormImporter. Expected orders rely on the bundled categories "あいさつ", "連絡"
 * and "メモ". Every list opened through open() is recorded, so its cursors can be released after the
 * test.
 */
package com.taltero.mobile.core.fixedform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.CursorTreeAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.welralin.atokmobile2.pv.fixedform.SentenceProvider;
import com.welralin.atokmobile2.pv.service.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SentenceListTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority, so the resolver and the screens reach it for
        // the whole test.
        Robolectric.setupContentProvider(SentenceProvider.class, BaseSentenceProvider.authority);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Every list opened through open() is kept here, so closeCursors can release its cursors.
     */
    private final List<SentenceList> opened = new ArrayList<>();

    private SentenceList open() {
        SentenceList list = Robolectric.buildActivity(SentenceList.class).setup().get();
        opened.add(list);
        return list;
    }

    /** The screen leaves its cursors open; closed here, or the JVM's finalizer reads freed cursor windows. */
    @After
    public void closeCursors() {
        for (SentenceList list : opened) ((CursorTreeAdapter) list.getExpandableListAdapter()).changeCursor(null);
    }

    /**
     * Returns the category's sentence contents in the order the provider's cursor yields them,
     * which the ordering tests compare against.
     */
    private List<String> contents(long categoryId) {
        List<String> out = new ArrayList<>();
        try (Cursor c = resolver.query(BaseSentenceProvider.sentencesUriForCategory(categoryId), null, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(c.getColumnIndex("content")));
        }
        return out;
    }

    /**
     * Scans every category row for an exact title match and returns its _id; the result is -1 when
     * no title matches.
     */
    private long categoryId(String title) {
        try (Cursor c = resolver.query(BaseSentenceProvider.categoriesUri, FixedFormContract.CATEGORY_PROJECTION, null, null, null)) {
            while (c.moveToNext()) {
                if (title.equals(c.getString(c.getColumnIndex("title")))) return c.getLong(c.getColumnIndex("_id"));
            }
        }
        return -1;
    }

    /** The contents SentenceList shows under the group of the given category. */
    private List<String> shown(SentenceList list, long categoryId) {
        List<String> out = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            Cursor group = (Cursor) adapter.getGroup(g);
            // Only the group whose _id is the requested category contributes children; other
            // groups are skipped.
            if (group.getLong(group.getColumnIndex("_id")) != categoryId) continue;
            for (int i = 0; i < adapter.getChildrenCount(g); i++) {
                Cursor child = (Cursor) adapter.getChild(g, i);
                out.add(child.getString(child.getColumnIndex("content")));
            }
        }
        return out;
    }

    @Test
    public void insertedSentenceIsListedUnderItsCategoryAndEmptyingDeletesIt() {
        long greetings = categoryId("あいさつ");
        Intent insert = new Intent(Intent.ACTION_INSERT, BaseSentenceProvider.sentencesUriForCategory(greetings));
        ActivityController<SentenceEditor> editor = Robolectric.buildActivity(SentenceEditor.class, insert).setup();
        ((EditText) editor.get().findViewById(R.id.Editor)).setText("こんばんは。");
        // The editor puts the new row's Uri into the action of its result intent, and it is read
        // back here to reopen that row later.
        Uri row = Uri.parse(shadowOf(editor.get()).getResultIntent().getAction());
        // Pausing and stopping the editor is what saves the typed text as a new sentence.
        editor.pause().stop().destroy();

        assertTrue(contents(greetings).contains("こんばんは。"));
        assertTrue(shown(open(), greetings).contains("こんばんは。"));

        // Reopens the same row for editing; leaving its text empty and then pausing deletes the
        // sentence, as checked below.
        ActivityController<SentenceEditor> edit = Robolectric.buildActivity(SentenceEditor.class, new Intent(Intent.ACTION_EDIT, row)).setup();
        ((EditText) edit.get().findViewById(R.id.Editor)).setText("");
        edit.pause().stop().destroy();
        assertFalse(contents(greetings).contains("こんばんは。"));
    }

    @Test
    public void editorOfASentenceNoLongerThereClosesWithoutCrashing() {
        // An id of 9999 is assumed absent from the bundled data. Only create() runs, because the
        // editor must already be finishing at that point.
        Uri gone = Uri.withAppendedPath(BaseSentenceProvider.sentencesUri, "9999");
        ActivityController<SentenceEditor> edit = Robolectric.buildActivity(SentenceEditor.class, new Intent(Intent.ACTION_EDIT, gone)).create();
        assertTrue(edit.get().isFinishing());
        edit.destroy();
    }

    @Test
    public void rotatingAnEmptiedSentenceKeepsItSoNavigatingUpRestoresIt() {
        long contact = categoryId("連絡");
        Uri row;
        String content;
        // Takes the first sentence of "連絡" and keeps its Uri and content, so the content can be
        // checked after editing.
        try (Cursor c = resolver.query(BaseSentenceProvider.sentencesUriForCategory(contact), null, null, null, null)) {
            c.moveToFirst();
            row = Uri.withAppendedPath(BaseSentenceProvider.sentencesUri, c.getString(c.getColumnIndex("_id")));
            content = c.getString(c.getColumnIndex("content"));
        }
        ActivityController<SentenceEditor> edit = Robolectric.buildActivity(SentenceEditor.class, new Intent(Intent.ACTION_EDIT, row)).setup();
        ((EditText) edit.get().findViewById(R.id.Editor)).setText("");
        // Recreating the activity with the text emptied checks that the emptied state survives
        // rotation. Navigating up must then leave the original content in place.
        edit.recreate();
        edit.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        edit.pause().stop().destroy();
        assertTrue(contents(contact).contains(content));
    }

    @Test
    public void moveUpPutsTheSentenceAboveItsNeighbour() {
        long contact = categoryId("連絡");
        SentenceList list = open();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        int group = 0;
        while (((Cursor) adapter.getGroup(group)).getLong(0) != contact) group++;
        ExpandableListView view = list.getExpandableListView();
        // Child 1 is the second sentence of the group.
        long packed = ExpandableListView.getPackedPositionForChild(group, 1);
        // The proxy stands in for a real menu: add() returns a RoboMenuItem and every other call
        // returns null.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ContextMenu.class},
                (proxy, method, args) -> method.getName().equals("add") ? new RoboMenuItem() : null);
        list.onCreateContextMenu(menu, view, new ExpandableListView.ExpandableListContextMenuInfo(view, packed, 0));
        // Selects item 7 for the second sentence. In the bundled order, "今、着きました。" is second, and
        // afterwards it is expected first, with the former first line moved down.
        list.onContextItemSelected(new RoboMenuItem(7));

        assertEquals(Arrays.asList("今、着きました。", "少し遅れます。先に始めてください。", "手が空いたら電話をください。"), contents(contact));
    }

    @Test
    public void initialisingRestoresTheBundledSentences() {
        long contact = categoryId("連絡");
        resolver.delete(BaseSentenceProvider.sentencesUriForCategory(contact), null, null);
        SentenceList list = open();
        // Item 6 asks for confirmation. Pressing the positive button and idling the looper runs
        // the reset, after which the deleted "連絡" sentences must be back in their bundled order.
        list.onOptionsItemSelected(new RoboMenuItem(6));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("少し遅れます。先に始めてください。", "今、着きました。", "手が空いたら電話をください。"),
                contents(categoryId("連絡")));
    }

    @Test
    public void importedSentenceWithNoContentLinesUsesItsTitle() throws Exception {
        FixedFormImporter importer = new FixedFormImporter();
        // The input holds a "メモ" category line and a sentence line "住所" with no content lines
        // after it. The sentence's content is expected to fall back to that title.
        importer.importStream(new ByteArrayInputStream("!!メモ\n?住所#0\n".getBytes(StandardCharsets.UTF_8)),
                RuntimeEnvironment.getApplication(), false);
        assertEquals(0, importer.getErrorCount());
        assertEquals(Arrays.asList("住所"), contents(categoryId("メモ")));
    }
}
