/*
 * Runs one genre-dictionary update on a background pool. It checks the server version and, when
 * the version changed, downloads the genre list and recommendation data, marks genres as Update or
 * New against a snapshot of the old tree, notifies about new genres and stores the result. The
 * constructor copies the tree and selection, so the background work never reads the caller's live
 * lists. The returned ApiResult has status 1 when something changed for the user, 2 when nothing
 * changed for the selection, and other codes on failure; subclasses handle it in onPostExecute.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.common.LogHelper;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.common.PoolTask;
import com.welralin.atokmobile2.pv.service.R;

import app.net.ApiResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;

public abstract class GenreUpdateTask extends PoolTask<Void,Void,ApiResult> {

    private ArrayList genres;
    private ArrayList selectedIds;
    private String currentVersion;
    private Context context;
    private boolean notifyNewGenres;

    /**
     * selectedIds must be non-null because it is cloned directly. A null tree becomes an empty
     * list, which sends doInBackground down the first-download path.
     */
    public GenreUpdateTask(Context context, String currentVersion, ArrayList genres, ArrayList selectedIds, boolean notifyNewGenres) {
        this.context = context;
        this.currentVersion = currentVersion;
        this.genres = new ArrayList<GenreRecord>();
        if(genres != null) {
            for(GenreRecord x : (ArrayList<GenreRecord>)genres) {
                this.genres.add(x.clone());
            }
        }
        this.selectedIds = (ArrayList<Integer>)selectedIds.clone();
        this.notifyNewGenres = notifyNewGenres;
    }

    @Override
    protected ApiResult doInBackground(Void... voids) {

        Integer resultCode;
        ApiResult result;
        boolean genredicLatest;

        // Recorded before any network call, so a failed attempt also starts the one-day wait.
        GenreManager.setLastCheckTime(context, System.currentTimeMillis());

        result = GenreManager.fetchLatestVersion(context);
        if((Integer) result.status != 0)
            return new ApiResult(result.status, null);
        String latestVersionName = ((GenreApiClient.VersionInfo)result.value).version;

        // An empty stored version always counts as changed.
        if(currentVersion.isEmpty() || !currentVersion.equals(latestVersionName)) {
            result = GenreManager.fetchGenreList(context, ((GenreApiClient.VersionInfo) result.value).path);
            if((Integer) result.status != 0)
                return new ApiResult(result.status, null);

            resultCode = GenreManager.checkGenreVersion(context, ((GenreApiClient.GenreList)result.value).recommendPath);
            if(resultCode != 0)
                return new ApiResult(resultCode, null);

            ArrayList<GenreRecord> genreList = ((GenreApiClient.GenreList)result.value).categories;

            // First download: there is nothing to compare, so the list is saved and returned with
            // status 1 and no genre receives a state.
            if(genres.isEmpty()) {
                try {
                    saveGenres(latestVersionName, genreList, true);
                } catch (JSONException e) {
                    LogHelper.logInfoTagged("GenreUpdateAsyncTask", "error parse genre list");
                    return new ApiResult(12, null);
                } catch (IOException e) {
                    LogHelper.logInfoTagged("GenreUpdateAsyncTask", "error write genre list");
                    return new ApiResult(13, null);
                }

                return new ApiResult(1, new GenreManager.GenreListResult(latestVersionName, genreList));
            }

            // Stays 2 unless a selected genre has a newer numeric version; e.g. stored "3" against
            // server "4" sets Update and changes the code to 1.
            resultCode = 2;

            ArrayList<Genre> updatedGenres = new ArrayList<>();
            for(GenreRecord group : genreList) {
                for (GenreSubCategory subCategory : (ArrayList<GenreSubCategory>) group.items) {
                    for (Genre x : (ArrayList<Genre>) subCategory.genres) {
                        Genre existGenre = GenreManager.findGenreById(genres, x.id);
                        if(existGenre != null) {
                            if(selectedIds.contains(existGenre.id)) {
                                if (Integer.parseInt(existGenre.version) < Integer.parseInt(x.version)) {
                                    x.state = GenreState.Update;
                                    resultCode = 1;
                                }
                            }
                        } else {
                            // Ids absent from the old tree are New whether or not they are
                            // selected, but only collected for the notice when notifyNewGenres is
                            // set.
                            x.state = GenreState.New;
                            if (this.notifyNewGenres)
                                updatedGenres.add(x);
                        }
                    }
                }
            }

            if(!updatedGenres.isEmpty()) {
                ArrayList<GenreSummary> genreInfos = new ArrayList<>();
                // Sorted by sortKey in descending string order, so keys "b", "a", "c" give c, b,
                // a; only the first three go into the notification.
                List<Genre> sortedGenreList = updatedGenres.stream()
                        .sorted(Comparator.comparing(s -> getSortKey(s), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                int size = Math.min(sortedGenreList.size(), 3);
                for(int i=0; i<size; ++i) {
                    genreInfos.add(new GenreSummary(sortedGenreList.get(i).id,
                            sortedGenreList.get(i).name,
                            sortedGenreList.get(i).url,
                            null));
                }

                String msg = this.context.getString(R.string.mivitia_new_genre_notify);
                Intent intent = new Intent(this.context, GenreSelectionActivity.class);
                intent.putExtra("new_genre", genreInfos);
                NotificationHelper.showIntentNotification(17,
                        this.context.getString(R.string.mivitia_title),
                        msg,
                        this.context,
                        intent);
                // Resets the stored start time of the new state once the notification is shown.
                GenreManager.setNewStateStartTime(this.context, 0);
            }

            // Latest only when no selected genre needed an update; saveGenres can lower the stored
            // flag but never raises it from false.
            genredicLatest = (resultCode == 2);

            try {
                saveGenres(latestVersionName, genreList, genredicLatest);
            } catch (JSONException e) {
                LogHelper.logInfoTagged("GenreUpdateAsyncTask", "error parse genre list");
                return new ApiResult(12, null);
            } catch (IOException e) {
                LogHelper.logInfoTagged("GenreUpdateAsyncTask", "error write genre list");
                return new ApiResult(13, null);
            }

            return new ApiResult(resultCode, new GenreManager.GenreListResult(latestVersionName, genreList));
        } else {
            // Same version: returns the snapshot tree, so onPostExecute installs an unchanged
            // copy.
            return new ApiResult(2, new GenreManager.GenreListResult(latestVersionName, this.genres));
        }
    }

    private static String getSortKey(Genre g) {
        return  ((Genre) g).sortKey;
    }

    /**
     * Always stores the version and the list. The flag is written only when upToDate is false, or
     * when it is true and the stored flag is already true, so a stored false stays false.
     */
    private void saveGenres(String latestVersionName, ArrayList<GenreRecord> genreList, boolean upToDate) throws IOException, JSONException {
        GenreManager.setVersion(context, latestVersionName);
        GenreManager.saveGenreList(context, genreList);
        if(upToDate && !GenreManager.isGenreDicLatest(context))
            return;
        GenreManager.setGenreDicLatest(context, upToDate);
    }
}
