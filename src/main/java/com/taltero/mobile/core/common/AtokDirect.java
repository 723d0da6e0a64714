/*
 * Lets the user pick an activity that answers a custom intercept intent, or the app's own contact
 * picker, and launches it with a "replace_key" extra. The string it sends back lands in the static
 * sResult, and the screen then finishes. Launches are kept in a static history, most recent first
 * and capped at 20, which loadHistory and saveHistory move to and from default SharedPreferences,
 * with sHistoryDirty marking unsaved changes. An "index_key" of 0 or more in the starting intent
 * relaunches that history entry after a short delay; any other value shows the list. Static
 * pending fields let callers mark the editor field that is waiting for a result.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import analytics2.Analytics;
import analytics2.EventHolder;
import com.taltero.mobile.core.apptheme.ThemeStyle;
import com.taltero.mobile.core.view.IconTextAdapter;
import com.taltero.mobile.core.view.IconTextItem;
import com.welralin.atokmobile2.pv.service.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AtokDirect extends EdgeToEdgeActivity implements ContactPickerDialog.ContactPickerCallback {
    /**
     * Fully qualified class name, used both to build the picker's component and to spot it when
     * launching.
     */
    private static final String CONTACT_PICKER_CLASS = ContactPickerActivity.class.getName();
    /**
     * Package and field id of the editor waiting for a result; null and -1 mean none, and
     * hasPending looks only at the package.
     */
    private static String sPendingPackage = null;
    private static int sPendingFieldId = -1;
    /**
     * Set in onActivityResult: the returned string on RESULT_OK, otherwise null.
     */
    public static String sResult = null;
    private String replaceKey = null;
    /**
     * Read from "index_key" in onCreate; -1 shows the list, 0 or more picks a history entry to
     * launch.
     */
    int index = -1;
    /**
     * Holds HistoryEntry objects, newest first, and is shared by every instance because it is
     * static.
     */
    static LinkedList sHistory = new LinkedList();   // @see HistoryEntry
    /**
     * Set whenever the history changes and cleared by saveHistory, which writes nothing while it
     * is false.
     */
    static boolean sHistoryDirty = false;
    private Timer timer = null;

    // Handles timer thread events.
    private Handler handler = new Handler();

    /**
     * Static accessors let the anonymous timer and click listeners reach instance state through an
     * explicit AtokDirect reference.
     */
    static Handler getHandler(AtokDirect atokDirect) {
        return atokDirect.handler;
    }

    static String getReplaceKey(AtokDirect atokDirect) {
        return atokDirect.replaceKey;
    }

    static void launchFromSelection(AtokDirect atokDirect, String replaceKey, int index, boolean fromHistory) {
        atokDirect.launchTarget(replaceKey, index, fromHistory);
    }

    public static void clearPending() {
        sPendingPackage = null;
        sPendingFieldId = -1;
    }

    /**
     * The field id must match exactly, while the package is compared without regard to case.
     */
    public static boolean matchesPending(EditorInfo editorInfo) {
        return hasPending()
                && sPendingFieldId == editorInfo.fieldId
                && sPendingPackage.equalsIgnoreCase(editorInfo.packageName);
    }

    /**
     * The query and the launch both build this same action and category, so any activity found by
     * queryActivities accepts the launched intent; launchTarget adds the component.
     */
    static Intent createInterceptIntent() {
        Intent intent = new Intent();
        intent.setAction("com.adamrocker.android.simeji.ACTION_INTERCEPT");
        intent.addCategory("com.adamrocker.android.simeji.REPLACE");
        return intent;
    }

    /**
     * Seeds the history with only the app's own contact picker and marks it dirty, so the next
     * saveHistory stores the seed.
     */
    private void addDefaultHistory(Context context) {
        sHistory.clear();
        String packageName = context.getPackageName();
        addToHistory(packageName, CONTACT_PICKER_CLASS);
        sHistoryDirty = true;
    }

    public static boolean hasPending() {
        return sPendingPackage != null;
    }

    /**
     * Puts the app's contact picker first when the package manager knows it, then adds resolved
     * activities in the order the package manager returns them. The list in onCreate and
     * launchTarget's fromHistory=false branch both index into this order, so they agree as long as
     * the installed set stays the same between calls.
     */
    public static List<ActivityInfo> queryActivities(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(createInterceptIntent(), 0);
        List<ActivityInfo> list2 = new ArrayList<>();
        try {
            list2.add(packageManager.getActivityInfo(new ComponentName(context.getPackageName(), CONTACT_PICKER_CLASS), 0));
        } catch (PackageManager.NameNotFoundException e) {
        }
        for (ResolveInfo resolveInfo : list) {
            list2.add(resolveInfo.activityInfo);
        }
        return list2;
    }

    /**
     * Records the editor field that started the request so matchesPending can recognise it later.
     */
    public static void setPending(EditorInfo editorInfo) {
        sPendingPackage = editorInfo.packageName;
        sPendingFieldId = editorInfo.fieldId;
    }


    /**
     * Moves the target to the front, or adds it, and keeps the history at 20 entries at most.
     */
    private void addToHistory(String packageName, String className) {

        HistoryEntry entry = new HistoryEntry(packageName, className);

        // Remove entry if already exists.
        int size = sHistory.size();
        // Duplicates are matched by class name alone, so a second launch of the same class moves
        // it to the front without growing the list.
        for (int i = 0; i < size; i++) {
            HistoryEntry h = (HistoryEntry)sHistory.get(i);
            if (h.getClassName2().equals(entry.getClassName2())) {
                sHistory.remove(i);
                break;
            }
        }

        // Add new entry.
        sHistory.addFirst(entry);

        // Discard one if exceeded 20 items.
        int max = 20;
        // Example: with 20 entries and a class not yet in the list, addFirst makes 21 and the
        // oldest entry is dropped; a repeat launch removes the old copy first, so the size stays
        // the same.
        if (sHistory.size() > max) {
            sHistory.removeLast();
        }

        sHistoryDirty = true;
    }

    /**
     * Resolves the chosen index into a component, either from the live activity list or from the
     * history, then starts it with request code 1.
     */
    private void launchTarget(String target, int index, boolean fromHistory) {
        Intent intent = createInterceptIntent();
        intent.putExtra("replace_key", target);

        // A negative or out-of-range index leaves the intent without a component, and the screen
        // just finishes further down.
        if (index >= 0) {
            if (fromHistory == false) {
                List activityList = getActivityList();
                if (index < activityList.size()) {
                    ActivityInfo info = (ActivityInfo) activityList.get(index);
                    intent.setClassName(info.packageName, info.name);
                    // Only picks from the live list are recorded; relaunching a history entry
                    // leaves its position unchanged.
                    addToHistory(info.packageName, info.name);
                }
            } else {
                if (index < sHistory.size()) {
                    HistoryEntry hestoryEntry = (HistoryEntry)sHistory.get(index);
                    intent.setClassName(hestoryEntry.getPackageName(), hestoryEntry.getClassName2());
                }
            }
        }

        ComponentName component = intent.getComponent();
        if (component == null) {
            finish();
            return;
        }
        String className = component.getClassName();
        // When confirmation is required, the dialog replaces the launch; onAgree or onDecline
        // continues the flow.
        if (CONTACT_PICKER_CLASS.equals(className) && ContactPickerDialog.isConfirmRequired(getApplicationContext())) {
            // Show confirmation dialog.  If agreed, result will be reported as callback.
            ContactPickerDialog dlg = new ContactPickerDialog();
            dlg.show(getSupportFragmentManager(), "ContactPickerConfirmDialogFragment");
        } else {
            startActivityForResult(intent, 1);
        }

        // The analytics event is sent for every resolved target, including when only the
        // confirmation dialog was shown.
        Analytics analytics = Analytics.getInstance();
        EventHolder mushroom_event = new EventHolder(Analytics.EventType.USE_INPUT_FUNCTION);
        analytics.addParam(mushroom_event, "function_name", "mushroom");
        analytics.sendEvent(mushroom_event);
    }

    /**
     * Icon and label pair built by getHistoryItems for each history entry that still resolves.
     */
    public class IconLabelItem {
        public Drawable icon;
        public String label;
        public IconLabelItem(Drawable icon, String label) {
            this.icon = icon;
            this.label = label;
        }
    }

    private class HistoryEntry {

        private String packageName = null;
        private String className = null;

        HistoryEntry(String pkg, String cls) {
            packageName = pkg;
            className = cls;
        }

        public String getClassName2() {
            return className;
        }

        /**
         * Joins package and class with no separator; buildActivityMap and loadHistory build their
         * keys the same way, so lookups match.
         */
        public String getKey() {
            return getPackageName() + getClassName2();
        }

        public String getPackageName() {
            return packageName;
        }

    }   // HistoryEntry

    /**
     * Maps package+name keys to activities from queryActivities; when two activities share a key,
     * the later one wins.
     */
    public HashMap buildActivityMap(Context context) {
        HashMap activityInfoMap = new HashMap();
        List activityList = queryActivities(context);

        for (int i = 0; i < activityList.size(); i++) {
            ActivityInfo info = (ActivityInfo)activityList.get(i);
            activityInfoMap.put(info.packageName + info.name, (ActivityInfo)activityList.get(i));
        }
        return activityInfoMap;
    }

    /**
     * Starts a fresh AtokDirect in a new task with the history index in "index_key", so onCreate
     * takes the delayed relaunch path when i is 0 or more.
     */
    public void launchAsActivity(ContextWrapper contextWrapper, String replaceKey, int i) {
        Intent intent = new Intent(contextWrapper.getApplicationContext(), AtokDirect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("replace_key", replaceKey);
        intent.putExtra("index_key", i);
        contextWrapper.startActivity(intent);
    }

    /**
     * Builds display items for history entries whose activity can still be queried, then removes
     * the stale entries from sHistory. The kept items stay in history order, so their positions
     * match the pruned history that launchTarget indexes when fromHistory is true.
     */
    public List getHistoryItems(Context context, int i) {
        List historyItemList = new ArrayList();
        List removeList = new ArrayList();
        PackageManager packageManager = context.getPackageManager();

        HashMap activityInfoMap = buildActivityMap(context);

        for (i = 0; i < sHistory.size(); i++) {
            HistoryEntry entry = (HistoryEntry)sHistory.get(i);
            String key = entry.getKey();
            if (!activityInfoMap.containsKey(key)) {
                removeList.add(key);
            } else {
                ActivityInfo info = (ActivityInfo)activityInfoMap.get(key);
                historyItemList.add(new IconLabelItem(info.loadIcon(packageManager), info.loadLabel(packageManager).toString()));
            }
        }

        for (Iterator iter = removeList.iterator(); iter.hasNext();) {
            String key = (String)iter.next();
            for (int j = 0; j < sHistory.size(); j++) {
                HistoryEntry entry = (HistoryEntry)sHistory.get(j);
                if (entry.getKey().equals(key)) {
                    sHistory.remove(j);
                }
            }
        }

        return historyItemList;
    }

    /**
     * Replaces the in-memory history with what is stored in slots 0 to 19, keeping slot order and
     * dropping unsaved changes.
     */
    public void loadHistory(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (prefs == null) {
            return;
        }
        sHistory.clear();
        String histPkgPrefKey = context.getString(R.string.pref_mushroom_history_pkg);
        String histClsPrefKey = context.getString(R.string.pref_mushroom_history_cls);

        HashMap map = new HashMap();
        StringBuilder keyBuilder = new StringBuilder();
        // A slot counts only if both its package and its class key are present; a slot missing
        // either is skipped.
        for (int i = 0; i < 20; i++) {
            String pkg = prefs.getString(histPkgPrefKey + Integer.toString(i), null);
            if (pkg != null) {
                String cls = prefs.getString(histClsPrefKey + Integer.toString(i), null);
                if (cls != null) {
                    keyBuilder.setLength(0);
                    keyBuilder.append(pkg);
                    keyBuilder.append(cls);
                    // The map serves as a set of seen keys. Example: slots 0 and 1 both holding
                    // package "a" and class "B" give one entry.
                    if (!map.containsKey(keyBuilder.toString())) {
                        HistoryEntry entry = new HistoryEntry(pkg, cls);
                        sHistory.add(entry);
                        map.put(keyBuilder.toString(), null);
                    }
                }
            }
        }
        // With nothing stored, the history falls back to the contact picker seed.
        if (sHistory.isEmpty()) {
            addDefaultHistory(context);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        // Request code 1 comes from both launchTarget and onAgree; any other code or result clears
        // sResult.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            sResult = data != null ? data.getStringExtra("replace_key") : null;
        } else {
            sResult = null;
        }
        super.onActivityResult(requestCode, resultCode, data);

        finish();  // Finish AtokDirect after replace_key process is done.
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        this.index = intent.getIntExtra("index_key", -1);
        this.replaceKey = intent.getStringExtra("replace_key");

        // setTheme runs before super.onCreate so the fullscreen theme applies before any view is
        // created.
        if (this.index >= 0) {
            // AtokDirect is launched with some directed target.
            setTheme(R.style.Theme_ApplicationFullscreen);
            super.onCreate(savedInstanceState);

            // Launch the target after a short delay.
            this.timer = new Timer(true);
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task makes the timer one-shot, and posting to the
                    // handler moves the launch onto the thread that created the activity.
                    timer.cancel();
                    getHandler(AtokDirect.this).post(new Runnable() {
                        @Override
                        public void run() {
                            // The index field is read when the task runs, and fromHistory=true
                            // makes launchTarget index sHistory.
                            launchFromSelection(AtokDirect.this, getReplaceKey(AtokDirect.this), index, true);
                        }
                    });
                }
            };
            timer.schedule(task, 500L);
            return;
        }

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the left icon feature cannot be
        // set.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTheme(ThemeStyle.ofStandard(this).selectTheme(3));
        setContentView(R.layout.mushroom_list);
        setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.atokdirect_p);

        List installedItems = new ArrayList();
        // Built from the same query as launchTarget, so the clicked position maps to the same
        // activity.
        List activityList = getActivityList();

        PackageManager packageManager = getPackageManager();
        for (int i = 0; i < activityList.size(); i++) {
            ActivityInfo info = (ActivityInfo)activityList.get(i);
            installedItems.add(new IconTextItem(info.loadIcon(packageManager), info.loadLabel(packageManager).toString()));
        }
        IconTextAdapter iconTextAdapter = new IconTextAdapter(this, R.layout.icon_name_list_item, installedItems);
        ListView listView = (ListView)findViewById(R.id.MushroomList);
        listView.setAdapter(iconTextAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int index, long j) {
                AtokDirect atokDirectActivity = AtokDirect.this;
                launchFromSelection(atokDirectActivity, getReplaceKey(atokDirectActivity), index, false);
            }
        });
    }

    /**
     * Queries the package manager afresh on each call; nothing is cached.
     */
    public List getActivityList() {
        return queryActivities(this);
    }


    /**
     * Starts the picker directly with request code 1, so its result reaches onActivityResult like
     * a normal launch.
     */
    @Override
    public void onAgree() {
        // Launch ContactPickerActivity as user agreed.
        startActivityForResult(new Intent(this, ContactPickerActivity.class), 1);
    }


    /**
     * Writes entries into numbered slots and removes unused ones up to 19, so a shorter history
     * leaves no stale slots. Example: after a save of 5 entries, saving 3 writes slots 0 to 2 and
     * removes slots 3 and 4.
     */
    public void saveHistory(Context context) {
        if (sHistoryDirty == false) {
            return;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        String histPkgPrefKey = context.getString(R.string.pref_mushroom_history_pkg);
        String histClsPrefKey = context.getString(R.string.pref_mushroom_history_cls);

        int historySize = sHistory.size();
        for (int i = 0; i < 20; i++) {
            if (i < historySize) {
                HistoryEntry entry = (HistoryEntry)sHistory.get(i);
                editor.putString(histPkgPrefKey + Integer.toString(i), entry.getPackageName());
                editor.putString(histClsPrefKey + Integer.toString(i), entry.getClassName2());
            } else {
                editor.remove(histPkgPrefKey + Integer.toString(i));
                editor.remove(histClsPrefKey + Integer.toString(i));
            }
        }
        // commit writes synchronously, so sHistoryDirty is cleared only after the write returns.
        editor.commit();
        sHistoryDirty = false;
    }

    @Override
    public void onDecline() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops a delayed launch that has not run yet, so it cannot fire after the activity is
        // destroyed.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }


}
