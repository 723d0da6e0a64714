/*
 * Keeps one shared copy of the genre category tree, the user's current genre selection and the set
 * of all genres ever selected. Each is loaded lazily from JSON files under the app directory or
 * from preferences, and written back when it changes. Static helpers wrap the network client and
 * the preference flags so that GenreUpdateTask can call them from its background thread.
 * checkForUpdate only starts a refresh when licence, settings, network and a one-day gap allow it,
 * and marks the update as running. It then runs the task on a pool and, on success, swaps in the
 * new tree and either starts the merge service or records that merge guidance is needed; the
 * running flag is released at the end so later checks are not refused.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.lma.LicenseManager;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ApiResult;
import app.net.NetworkUtils;
import app.mivitia.MiviTiaSettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.BackoffPolicy;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

/**
 * Holds the genre tree, the current selection and the ever-selected ids. Most values live in the
 * "mivitia" preferences file; the current selection lives in the default preferences.
 */
public class GenreManager {
    /**
     * Created lazily by getInstance; the context passed on first creation is kept for the whole
     * life of the instance.
     */
    private static GenreManager instance = null;

    private final Context context;

    /**
     * Category tree of GenreRecord entries, each holding GenreSubCategory items that hold Genre
     * entries. It stays null until genrelist_origin.json parses, and getGenres retries the load
     * while it is null.
     */
    private ArrayList genres = null;
    /**
     * Current selection as Integer ids, in ascending order after selectGenres. It is null after
     * clearSelectedIds until getSelectedIds reloads it.
     */
    private ArrayList selectedIds = null;
    /**
     * Every id that has been selected at some point. getOnceSelected returns this list itself, so
     * saveOnceSelected merges into it in place.
     */
    private List onceSelectedIds = null;
    private MiviTiaSettings store;
    /**
     * True while an update task is in flight; it is set and cleared only through tryBeginUpdate.
     */
    private Boolean updating = false;

    public GenreManager(Context context) {
        this.context = context;
        store = MiviTiaSettings.getInstance(context);
        // Loading here means the first getSelectedIds and getGenres calls normally find data
        // already in memory.
        loadAll();
    }

    public static GenreManager getInstance(Context context) {
        if(instance == null)
            instance = new GenreManager(context);
        return instance;
    }

    /**
     * Each network helper builds a fresh client and request, so the calls share no connection
     * state and can run on the task's background thread.
     */
    public static ApiResult fetchLatestVersion(Context context) {
        GenreApiClient apiClient = new GenreApiClient(GenreApiClient.newHttpRequest(context));
        return apiClient.fetchVersion();
    }

    public static ApiResult fetchGenreList(Context context, String genreListUrlPath) {
        GenreApiClient apiClient = new GenreApiClient(GenreApiClient.newHttpRequest(context));
        return apiClient.fetchGenreList(genreListUrlPath, context);
    }

    /**
     * Returns an int status rather than an ApiResult; GenreUpdateTask hands any non-zero value
     * straight back as the failure code.
     */
    public static int checkGenreVersion(Context context, String recommendPath) {
        GenreApiClient apiClient = new GenreApiClient(GenreApiClient.newHttpRequest(context));
        return apiClient.downloadRecommend(recommendPath, context);
    }

    /**
     * Static form of findGenre that searches a given tree instead of the instance's, used to look
     * up ids in the task's snapshot. Returns the first match or null.
     */
    public static Genre findGenreById(ArrayList categories, int id) {
        for(GenreRecord x : (ArrayList<GenreRecord>)categories) {
            for(GenreSubCategory subCategory : (ArrayList<GenreSubCategory>)x.items) {
                for(Genre genre : (ArrayList<Genre>)subCategory.genres) {
                    if(genre.id == id)
                        return genre;
                }
            }
        }
        return null;
    }

    /**
     * Serialises the whole tree and replaces genrelist_origin.json, the file that loadGenreList
     * reads back.
     */
    public static void saveGenreList(Context context, ArrayList categories) throws IOException, JSONException {
        JSONObject json = GenreJsonCodec.toCategoryJson(categories);
        File path = GenrePaths.getAppDir(context);
        File file = new File(path, "genrelist_origin.json");
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(json.toString());
        writer.close();
    }

    /**
     * Written at the start of every update attempt, successful or not, and compared against the
     * one-day gap in shouldCheckUpdate.
     */
    static void setLastCheckTime(Context context, long milli) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putLong("last_check_time", milli).apply();
    }

    static void setVersion(Context context, String version) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putString("version", version).apply();
    }

    /**
     * Read by shouldRecommend: false together with a non-empty selection means a recommendation or
     * merge is due.
     */
    public static void setGenreDicLatest(Context context, boolean upToDate) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putBoolean("genre_dic_latest", upToDate).apply();
    }

    public static void setInitialMerge(Context context, boolean initial) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putBoolean(context.getString(R.string.pref_mivitia_initial_merge), initial).apply();
    }

    public static void setNeedMergeGuidance(Context context, boolean need) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putBoolean(
                context.getString(R.string.pref_mivitia_need_merge_guidance),
                need).apply();
    }

    public static void setNewStateStartTime(Context context, long startTime) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        pref.edit().putLong(context.getString(R.string.pref_mivitia_new_state_start_time), startTime).apply();
    }

    /**
     * Replaces the in-memory tree only; the update task has already written the file.
     */
    public void setGenres(ArrayList genres) {
        this.genres = genres;
    }

    /**
     * Clears the Update or New mark on each listed genre, then rewrites the stored tree so the
     * cleared marks survive a reload, and zeroes the stored start time for showing updates. Every
     * listed id must exist in the current tree, because the lookup result is used directly.
     */
    public void markUpdatedGenres(ArrayList<GenreSummary> updateGenreInfos) {
        if(updateGenreInfos == null || updateGenreInfos.isEmpty())
            return;

        for(GenreSummary x : updateGenreInfos) {
            Genre genre = findGenre(x.id);
            genre.state = GenreState.None;
        }

        try {
            GenreManager.saveGenreList(context, genres);
            final SharedPreferences pref = context.getSharedPreferences("mivitia", Context.MODE_PRIVATE);
            pref.edit().putLong("mivitia_start_time_showing_upd", 0).apply();
        } catch (IOException | JSONException e) {
            LogHelper.logInfoTagged("postDicUpdated", "error write categories");
        }
    }

    /**
     * Merges the current selection into the stored once-selected list without duplicates, then
     * rewrites genrelist_once_selected.json as a "genre" array of objects with one "id" each, the
     * shape loadOnceSelected parses. Example: stored [2,5] and selection [3,5] give [2,5,3].
     * selectedIds must be non-null.
     */
    public synchronized void saveOnceSelected() throws IOException, JSONException {
        List oldIds = getOnceSelected();
        //  merge
        for (Integer x : (ArrayList<Integer>) selectedIds) {
            if (!oldIds.contains(x))
                oldIds.add(x);
        }

        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        json.put("genre", array);

        for (int x : (List<Integer>) oldIds) {
            JSONObject tmp = new JSONObject();
            tmp.put("id", x);
            array.put(tmp);
        }

        File path = GenrePaths.getAppDir(this.context);
        File file = new File(path, "genrelist_once_selected.json");
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(json.toString());
        writer.close();
    }

    /**
     * Stores each id followed by a comma, e.g. [2,5,7] becomes "2,5,7,". loadSelectedIds relies on
     * split dropping the trailing empty piece. An empty selection is stored as an empty string.
     */
    public void saveSelectedIds() {
        StringBuilder sb = new StringBuilder();
        for (Integer x : (ArrayList<Integer>) selectedIds) {
            sb.append(x);
            sb.append(",");
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_mivitia_selected_genre_id), sb.toString())
                .apply();
    }

    // Refuses to start a second update while one is already running.
    boolean tryBeginUpdate(boolean newState) {
        synchronized (updating) {
            // Passing true while already running returns false and leaves the flag set. Any other
            // call stores the new value and returns true, so passing false always releases the
            // flag.
            if (updating && newState) {
                return false;
            } else {
                updating = newState;
                return true;
            }
        }
    }

    /**
     * Starts the merge service only when the dictionary-update notification channel is enabled,
     * stopping any running instance first so that the start action runs again. Returns false
     * otherwise, so the caller can record that merge guidance is needed.
     */
    public boolean startMergeService() {
        if (NotificationHelper.areNotificationsEnabledFor(this.context, R.string.notify_channel_id_dic_update)) {
            Intent intent = new Intent(this.context, DicMergeService.class);
            intent.setAction("start");
            context.stopService(intent);
            context.startForegroundService(intent);
            return true;
        }

        return false;
    }

    /**
     * Enqueues a weekly RecommendGenreWorker that may run within the last day of each seven-day
     * period and retries with a one-day linear backoff. KEEP leaves an existing job of the same
     * name untouched, yet the recommend start time is saved on every call.
     */
    public void scheduleRecommendWork() {
        final String workName = "recommended_genre";
        final WorkManager instance = WorkManager.getInstance(this.context);

        final long interval = 7L;
        final long flex = 1L;

        PeriodicWorkRequest.Builder req = new PeriodicWorkRequest.Builder(RecommendGenreWorker.class, interval, TimeUnit.DAYS, flex, TimeUnit.DAYS);
        req.setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.DAYS);

        instance.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, req.build());
        RecommendGenreWorker.saveRecommendStartTime(this.context);
    }

    /**
     * True when the dictionary is not marked latest and at least one genre is selected. The flag
     * is read through the argument context, the selection through this instance.
     */
    public boolean shouldRecommend(Context context) {
        return !isGenreDicLatest(context) && !getSelectedIds().isEmpty();
    }

    /**
     * Replaces the selection with a sorted copy of the given ids, e.g. [7,2,5] becomes [2,5,7]. It
     * then persists the selection to preferences and into the once-selected file, and marks the
     * dictionary not latest so shouldRecommend can fire. A failure writing the file reaches the
     * caller after the preference has already been saved.
     */
    public void selectGenres(List genreIds) throws IOException, JSONException {
        selectedIds = new ArrayList();
        List<Integer> sortedGenreIds = (List<Integer>)genreIds.stream().sorted().collect(Collectors.toList());
        selectedIds.addAll(sortedGenreIds);
        saveSelectedIds();
        saveOnceSelected();
        GenreManager.setGenreDicLatest(context, false);
    }

    public void cancelRecommendWork() {
        WorkManager.getInstance(this.context).cancelUniqueWork("recommended_genre");
    }

    public void checkForUpdate() {
        if(!shouldCheckUpdate(true))
            return;
        if(!tryBeginUpdate(true))
            return;
        // The task receives the stored version plus snapshots of the tree and selection, so later
        // changes here do not affect a running update.
        GenreUpdateTask task = new GenreUpdateTask(context, getVersion(), getGenres(), getSelectedIds(), true) {
            @Override
            protected void onPostExecute(ApiResult result) {
                super.onPostExecute(result);
                // Only statuses 1 and 2 carry a GenreListResult; any other status leaves the
                // in-memory tree as it was.
                if((Integer) result.status == 1 || (Integer) result.status == 2) {
                    setGenres(((GenreListResult) result.value).genres);
                    // If the merge service cannot start because notifications are off, the
                    // guidance flag is stored so the user can be prompted later.
                    if (shouldRecommend(context) && !startMergeService()) {
                        setNeedMergeGuidance(context, true);
                    }
                }
                // Releases the running flag for every outcome, failures included.
                tryBeginUpdate(false);
            }
        };
        task.executeOnPool();
    }

    /**
     * Sets the field to null rather than to an empty list; getSelectedIds then reloads from the
     * empty preference and yields an empty list.
     */
    public void clearSelectedIds() {
        selectedIds = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_mivitia_selected_genre_id), "")
                .apply();
    }

    /**
     * Returns a copy, so callers can change the result without touching the cached list.
     */
    public synchronized ArrayList getOnceSelectedIds() {
        return new ArrayList(getOnceSelected());
    }

    /**
     * Loads the tree on first use. If the file is missing or malformed, the error is logged and
     * null is returned.
     */
    public ArrayList getGenres() {
        if(this.genres == null) {
            try {
                loadGenreList();
            } catch (JSONException | IOException e) {
                LogHelper.logInfoMessage("error load categories");
            }
        }
        return genres;
    }

    /**
     * Walks category, subcategory and genre in order and returns the first genre with the id, or
     * null. getGenres must not be null here.
     */
    public Genre findGenre(int id) {
        Iterator<GenreRecord> category_iter = getGenres().iterator();
        while(category_iter.hasNext()) {
            Iterator<GenreSubCategory> subcategory_iter = category_iter.next().items.iterator();
            while(subcategory_iter.hasNext()) {
                Iterator<Genre> genre_iter = subcategory_iter.next().genres.iterator();
                while(genre_iter.hasNext()) {
                    Genre genre = genre_iter.next();
                    if(genre.id == id)
                        return genre;
                }
            }
        }
        return null;
    }

    /**
     * Same walk as findGenre, but matches on an exact, case-sensitive name.
     */
    public Genre findGenreByName(String name) {
        Iterator<GenreRecord> category_iter = getGenres().iterator();
        while(category_iter.hasNext()) {
            Iterator<GenreSubCategory> subcategory_iter = category_iter.next().items.iterator();
            while(subcategory_iter.hasNext()) {
                Iterator<Genre> genre_iter = subcategory_iter.next().genres.iterator();
                while(genre_iter.hasNext()) {
                    Genre genre = genre_iter.next();
                    if(genre.name.equals(name))
                        return genre;
                }
            }
        }
        return null;
    }

    long getLastCheckTime() {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getLong("last_check_time", 0);
    }

    public String getVersion() {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getString("version", "");
    }

    public static boolean isGenreDicLatest(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getBoolean("genre_dic_latest", false);
    }

    /**
     * Defaults to true, so until setInitialMerge is called the merge counts as the first one.
     */
    public static boolean isInitialMerge(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.pref_mivitia_initial_merge), true);
    }

    public static boolean needMergeGuidance(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getBoolean(context.getString(R.string.pref_mivitia_need_merge_guidance), false);
    }

    public static long getNewStateStartTime(Context context) {
        SharedPreferences pref = context.getApplicationContext().getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getLong(context.getString(R.string.pref_mivitia_new_state_start_time), 0);
    }

    /**
     * Loads on first use. When the file does not exist yet, loadOnceSelected has already installed
     * an empty list before the read fails, so the result is empty rather than null.
     */
    public  synchronized  List getOnceSelected() {
        if(onceSelectedIds == null) {
            try {
                loadOnceSelected();
            } catch (JSONException | IOException e) {
                LogHelper.logInfoMessage("error load onceSelectedGenreIds");
            }
        }
        return onceSelectedIds;
    }

    /**
     * Reloads from preferences whenever the field is null, for example after clearSelectedIds.
     */
    public ArrayList getSelectedIds() {
        if(selectedIds == null)
            loadSelectedIds();
        return selectedIds;
    }

    public boolean isRunning() {
        return updating;
    }

    /**
     * Joins the lines without separators before parsing, which JSON tolerates. A missing or
     * unparsable file throws before the assignment, so the previous tree stays in place.
     */
    public void loadGenreList() throws IOException, JSONException {
        File path = GenrePaths.getAppDir(this.context);
        File file = new File(path, "genrelist_origin.json");
        String line;
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }
        String json = builder.toString();
        genres = GenreJsonCodec.parseCategories(new JSONObject(json));
    }

    /**
     * A failed tree load is only logged; the selection loads from preferences either way.
     */
    public void loadAll() {
        loadSelectedIds();
        try {
            loadGenreList();
        } catch (IOException | JSONException e) {
            LogHelper.logInfoMessage("error load categories");
        }
    }

    /**
     * Resets the list before reading, so a read or parse failure leaves it empty or holding only
     * the ids parsed so far.
     */
    public synchronized void loadOnceSelected() throws IOException, JSONException {
        onceSelectedIds = new ArrayList();
        File path = GenrePaths.getAppDir(this.context);
        File file = new File(path, File.separator + "genrelist_once_selected.json");
        String line;
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            while((line = reader.readLine()) != null) {
                builder.append(line);
            }
        }

        String json = builder.toString();
        JSONObject root = new JSONObject(json);
        JSONArray array = root.getJSONArray("genre");

        for(int i=0; i< array.length(); ++i) {
            JSONObject id_obj = array.getJSONObject(i);
            int id = id_obj.getInt("id");
            onceSelectedIds.add(id);
        }
    }

    /**
     * Rebuilds the list from the comma-separated preference: "2,5," yields [2,5] and an empty
     * string yields an empty list.
     */
    public void loadSelectedIds() {
        selectedIds = new ArrayList();
        String ids = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_mivitia_selected_genre_id), "");
        if(!ids.isEmpty()) {
            String[] idlist = ids.split(",");
            for (String x : idlist) {
                selectedIds.add(Integer.parseInt(x));
            }
        }
    }

    /**
     * Refuses while an update runs, when there is no licence, or when the feature is disabled.
     * With the flag true, the auto-update setting must also be on, and Wi-Fi must be connected if
     * Wi-Fi-only is set. Every call that gets past these checks still needs more than 86,400,000
     * ms (one day) since the last check; with no check stored the time is 0, so the first call
     * passes.
     */
    public boolean shouldCheckUpdate(boolean ignoreInterval) {

        if(isRunning())
            return false;

        if(!LicenseManager.getInstance(context).isLicensed())
            return false;

        if(!store.isEnabled())
            return false;

        if(ignoreInterval) {
            if(!store.isAutoUpdate())
                return false;

            if(store.isAutoWifiOnly() && !NetworkUtils.isWifiConnected(context))
                return false;
        }

        return (System.currentTimeMillis() - getLastCheckTime()) > 1000 * 60 * 60 * 24;
    }

    /**
     * Carries the version name and category list from GenreUpdateTask to onPostExecute, where
     * genres replaces the in-memory tree.
     */
    public static class GenreListResult {
        public String name;
        public ArrayList genres;

        public GenreListResult(String name, ArrayList genres) {
            this.name = name;
            this.genres = genres;
        }
    }
}
