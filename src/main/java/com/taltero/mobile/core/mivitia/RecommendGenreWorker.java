/*
 * WorkManager worker that asks the engine for recommended genres since the last stored start time
 * and offers one of them in a notification. doWork opens the shared engine when needed, queries it
 * with the RECOMMEND.b1 file and the start time, and passes the results to handleRecommendations.
 * Only a successful run stores the current time as the next start, so a retried run queries the
 * same span again.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.RecommendGenre;
import com.taltero.mobile.core.common.NotificationHelper;
import com.welralin.atokmobile2.pv.service.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

public class RecommendGenreWorker extends Worker {
    AtokEngine engine;
    private final Context context;

    public RecommendGenreWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * Returns the stored start time in epoch seconds, or 0 when none has been saved.
     */
    static public long getRecommendStartTime(Context context) {
        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        return pref.getLong(context.getString(R.string.pref_mivitia_recommend_start_time), 0);
    }

    /**
     * Only the first recommendation is considered. It is dropped when the manager does not know
     * the id or the genre was selected once before. Otherwise its per-id count goes up by one, for
     * example key "12" from 2 to 3, and a notification opens genre selection with the genre as an
     * extra.
     */
    private void handleRecommendations(RecommendGenre[] recommendGenres) {
        GenreManager manager = GenreManager.getInstance(context);
        ArrayList onceSelectedIds = manager.getOnceSelectedIds();
        ArrayList<GenreSummary> recommended = new ArrayList<>();
        SharedPreferences counts = context.getApplicationContext()
                .getSharedPreferences(context.getString(R.string.prefname_mivitia_recommend_count),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs = counts.edit();
        if (recommendGenres.length > 0) {
            RecommendGenre genre = recommendGenres[0];
            int id = (int) genre.genreNo;
            Genre found = manager.findGenre(id);
            // A genre selected once before is not recommended again; each recommendation is
            // counted per genre id.
            if (found != null && !onceSelectedIds.contains(id)) {
                String key = String.valueOf(id);
                prefs.putInt(key, counts.getInt(key, 0) + 1);
                recommended.add(new GenreSummary(id, found.name, found.path, found.url));
            }
        }
        // The edit is applied even when nothing was put, and an empty result posts no
        // notification.
        prefs.apply();

        if (recommended.isEmpty()) {
            return;
        }
        String message = context.getString(R.string.mivitia_recommended_genre_message, recommended.get(0).name);
        Intent intent = new Intent(context, GenreSelectionActivity.class);
        intent.putExtra("recommended_genre", recommended);
        NotificationHelper.showIntentNotification(18,
                context.getString(R.string.mivitia_title), message, context, intent);
    }
    public static void saveRecommendStartTime(Context context) {
        SharedPreferences pref = context.getApplicationContext().
                getSharedPreferences("mivitia", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(context.getString(R.string.pref_mivitia_recommend_start_time), Instant.now().getEpochSecond());
        edit.apply();
    }
    @Override
    public Result doWork() {
        try {
            // Opens the engine in the same way as the merge task; a failed open throws
            // IllegalStateException, which leads to a retry.
            if (this.engine == null && !(this.engine = AtokEngine.getInstance()).isOpen()) {
                InputStream config = context.getResources().openRawResource(R.raw.atokengine);
                DictionaryConfig dicConfig = DictionaryConfigLoader.load(config);
                config.close();
                if (this.engine.open(context, dicConfig, AtokEngine.getCharsetType()) == 0) {
                    throw new IllegalStateException();
                }
                engine.saveLearning();
            }
            File mecabPath = new File(GenrePaths.getAppDir(context), "RECOMMEND.b1");
            long start_time = getRecommendStartTime(context);
            RecommendGenre[] genres = engine.getGenres(mecabPath.getPath(), start_time);
            handleRecommendations(genres);
        }catch (IllegalStateException | IOException e) {
            return Result.retry();
        }
        saveRecommendStartTime(context);
        return Result.success();
    }
}
