/*
 * Merges a set of downloaded genre dictionaries into the shared AtokEngine as a background pool
 * task and reports the outcome as an ApiResult. runMerge drives the run: a fresh run first
 * downloads every selected genre through validateGenres, while a resumed run reloads the ids
 * already merged from merged_genre.json. mergeAllGenres then opens the engine, begins or continues
 * the dic and dar merges, and unpacks and merges each remaining genre in order. It checks the
 * state field before each genre, so pause() stops the run between genres. After a completed run,
 * collectUpdatedGenres ends both merges, updates the genre flags and builds summaries of the
 * updated genres.
 */
package com.taltero.mobile.core.mivitia;

import android.app.Service;
import android.content.Context;

import app.mivitia.WordList;
import app.net.ApiResult;
import analytics2.SatisfactionPrefs;
import com.taltero.mobile.core.AtokEngine;
import com.taltero.mobile.core.common.PoolTask;
import com.taltero.mobile.core.service.ReviewPrompter;
import com.welralin.atokmobile2.pv.service.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.dictionary.DictionaryConfig;
import config.dictionary.DictionaryConfigLoader;

public abstract class GenreMergeTask extends PoolTask {
    private Context context;
    private ArrayList genres;
    private ArrayList genreIds;
    /**
     * Ids merged so far, in merge order; saveMergedGenreIds writes them out and a resumed run
     * reloads them, so finished genres are not merged twice.
     */
    private ArrayList mergedIds;
    /**
     * Written by the merge loop and by pause() under the task's lock; the loop rereads it before
     * each genre.
     */
    private DicMergeService.MergeState state;
    private boolean notify;
    private boolean resume;
    private AtokEngine engine;

    /**
     * Keeps a deep copy of the genre list, with each record cloned along with its items, so words
     * attached during the merge land on the copy and not on the caller's list; a null list becomes
     * empty, and the id list is copied shallowly.
     */
    public GenreMergeTask(Context context, ArrayList genres, ArrayList genreIds, boolean notify, boolean resume) {
        this.context  = context;
        this.genres = new ArrayList();
        if (null != genres) {
            for(GenreRecord genre : (ArrayList<GenreRecord>)genres) {
                this.genres.add(genre.clone());
            }
        }
        this.genreIds = (ArrayList) genreIds.clone();
        this.mergedIds = new ArrayList();
        this.notify = notify;
        this.resume = resume;
        this.state = DicMergeService.MergeState.RUNNING;
    }

    private void mergeAllGenres(boolean resume) throws DicMergeService.MergeException, IOException, JSONException {
        // Worked example: genreIds [5, 7, 9] with mergedIds [5] reloaded on resume gives offset 1
        // and total 2, so the loop visits indices 1 and 2, which are ids 7 and 9.
        int offset = mergedIds.size();
        int total = genreIds.size() - offset;
        int count = 0;
        prepareEngine(resume);
        while(count < total &&
                state == DicMergeService.MergeState.RUNNING) {
            // An id already in mergedIds is counted and skipped without merging.
            if (mergedIds.contains(genreIds.get(count + offset))) {
                count++;
                continue;
            }
            // The progress text shows how many genres were handled before this one, so the first
            // notification reads 0/total; it is posted only when the context is the merge service.
            if (notify && context instanceof DicMergeService) {
                String message = context.getString(R.string.mivitia_merge_running_notify);
                message += "\n" + count + "/" + total;
                DicMergeService.showMergeNotification((Service) context, message, true);
            }

            Integer id = (Integer) genreIds.get(count + offset);
            // The id is recorded only after mergeGenre returns, so a genre whose merge throws is
            // not saved as merged.
            mergeGenre(id, this.genres);
            this.mergedIds.add(id);
            // The state becomes COMPLETE only when the count after a merge reaches total; with
            // total 0 the loop never runs and the state stays RUNNING.
            if (++count == total) {
                synchronized (this) {
                    state = DicMergeService.MergeState.COMPLETE;
                }
            }
        }
    }
    /**
     * Payload of a status-0 ApiResult: the final merge state and the summaries from
     * collectUpdatedGenres, or null genres when the run paused.
     */
    static class MergeResult {
        DicMergeService.MergeState state;
        ArrayList genres;
        public MergeResult(DicMergeService.MergeState state, ArrayList genres) {
            this.state = state;
            this.genres = genres;
        }
    }

    /**
     * Must run only after the merge loop has finished, because it closes both engine merges first;
     * it then marks the genre dictionary as latest and the initial merge as done. For each merged
     * genre in the Update state it builds a summary from the first word's reading. When the words
     * were not loaded in this run, as on a resume, it reads main.json from the unpacked folder.
     * Genres without words get no summary, and all summaries are built before clearDirectory runs.
     */
    private ArrayList collectUpdatedGenres() throws DicMergeService.MergeException, IOException, JSONException {
        endDictionaries();
        GenreManager.setGenreDicLatest(context, true);
        GenreManager.setInitialMerge(context, false);
        ArrayList names = new ArrayList();
        for( int id : (ArrayList<Integer>)mergedIds) {
            Genre genre =  GenreManager.findGenreById(genres, id);
            if (genre.state == GenreState.Update) {
                List wordList = genre.words;
                if (wordList == null || wordList.isEmpty()) {
                    File dir = new File(GenrePaths.getContentsDir(context), id + File.separator);
                    String path = dir.getPath() + File.separator + "main.json";
                    WordList data = GenreJsonCodec.parseWordFile(path);
                    wordList = data.words;
                }
                if (!wordList.isEmpty()) {
                    String reading = ((WordEntry)wordList.get(0)).reading;
                    names.add(new GenreSummary(id, genre.name, genre.path, reading));
                }
            }
        }
        DicMergeService.clearDirectory(context);
        return names;
    }

    /**
     * Creates missing parents first by recursing up the path, then the folder itself; the result
     * of mkdir is not checked.
     */
    private void ensureDirectory(File file) {
        if (file != null && !file.exists()) {
            if (file.getAbsolutePath().contains(File.separator)) {
                ensureDirectory(file.getParentFile());
            }
            file.mkdir();
        }
    }
    /**
     * Extracts every entry of the archive beneath destinationFolder and creates folders as needed;
     * any IOException, including a rejected entry, is wrapped in a MergeException.
     */
    private void unzipArchive(File archiveFile, File destinationFolder) throws DicMergeService.MergeException {
        try (ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(archiveFile)))) {
            ZipEntry ze = zipIn.getNextEntry();
            while (ze != null) {
                // Both paths are canonical, so an entry such as ../x under /data/c/5 resolves to
                // /data/c/x; that path lacks the /data/c/5/ prefix and is rejected.
                String outputPath = destinationFolder.getCanonicalPath();
                File file = new File(outputPath, ze.getName());
                File outFile = new File(file.getCanonicalPath());
                // reject entries that would be written outside the destination folder
                if (!outFile.getPath().startsWith(outputPath + File.separator)) {
                    throw new IOException("entry outside of destination folder");
                }
                if (ze.isDirectory()) {
                    ensureDirectory(outFile);
                    ze = zipIn.getNextEntry();
                    continue;
                }
                ensureDirectory(outFile.getParentFile());
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile.getPath()))) {
                    int bytesRead;
                    // Copies one byte at a time; read returns -1 at the end of the current entry,
                    // not at the end of the archive.
                    while ((bytesRead = zipIn.read()) != -1) {
                        bos.write(bytesRead);
                    }
                }
                ze = zipIn.getNextEntry();
            }
        } catch (IOException e) {
            throw new DicMergeService.MergeException("failed to unzip", e);
        }
    }

    /**
     * The engine is fetched once per task and opened only if it is not already open; after an
     * open, learning data is saved at once. An open result of 0 counts as failure.
     */
    void prepareEngine(boolean resume) throws DicMergeService.MergeException, IOException {
        if (this.engine == null && !(this.engine = AtokEngine.getInstance()).isOpen()) {
            InputStream config = context.getResources().openRawResource(R.raw.atokengine);
            DictionaryConfig dicConfig = DictionaryConfigLoader.load(config);
            config.close();
            if (this.engine.open(context, dicConfig, AtokEngine.getCharsetType()) == 0) {
                throw new DicMergeService.MergeException("failed to open engine");
            }
            engine.saveLearning();
        }
        // A fresh merge begins the dic and dar merges first; a resumed merge continues the ones
        // already begun.
        if (!resume) {
            if (!engine.beginGenreDicMergeEngine()) {
                throw new DicMergeService.MergeException("failed to begin dic");
            }
            if (!engine.beginGenreDarMergeEngine()) {
                throw new DicMergeService.MergeException("failed to begin dar");
            }
        }
    }
    protected ApiResult runMerge(Void[] voids) {
        try {
            int res = 0;
            // A resume skips the download check and continues from the saved ids; a fresh run
            // downloads every selected genre first and returns the first nonzero download code as
            // the status.
            if (resume) {
                mergedIds = loadMergedGenreIds();
            }else if ((res = validateGenres(genreIds, genres)) != 0) {
                return new ApiResult(res, null);
            }
            mergeAllGenres(resume);
            // The merged ids are written even when the run paused, and a later resume reads them
            // back.
            saveMergedGenreIds();

            // A paused run returns status 0 without ending the engine merges, leaving them open
            // for the resumed run, which skips beginning them again.
            if (state == DicMergeService.MergeState.PAUSE) {
                return new ApiResult(0, new MergeResult(state, null));
            }
            ArrayList names = collectUpdatedGenres();
            MergeResult result = new MergeResult(state, names);
            if (!ReviewPrompter.hasRequestedAtLeast(context, 152)) {
                SatisfactionPrefs.setUpdatedFeature(context, true);
            }
            return new ApiResult(0, result);
        }catch (DicMergeService.MergeException e) {
            return new ApiResult(11, null);
        }catch (JSONException e) {
            return new ApiResult(12, null);
        }catch (IOException|IllegalStateException e){
            return new ApiResult(13, null);
        }
    }
    /**
     * Ends the dic merge before the dar merge; if ending dic fails, the dar merge is not ended.
     */
    public void endDictionaries() throws DicMergeService.MergeException {
        if (!engine.endGenreDicMergeEngine()) {
            throw new DicMergeService.MergeException("failed to end dic");
        }
        if (!engine.endGenreDarMergeEngine()) {
            throw new DicMergeService.MergeException("failed to end dar");
        }
    }
    @Override
    protected Object doInBackground(Object[] params) {
        return runMerge((Void[])params);
    }
    /**
     * Reads merged_genre.json, shaped as {"genre":[{"id":5},...]}, back into a list of ids; a
     * missing file gives an empty list.
     */
    public ArrayList loadMergedGenreIds() throws IOException, JSONException {
        ArrayList ids = new ArrayList();
        File filePath = new File(GenrePaths.getContentsDir(context), "merged_genre.json");
        if (filePath.exists()) {
            StringBuilder builder = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)))) {
                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            }
            String json = builder.toString();
            JSONObject object = new JSONObject(json);
            JSONArray genres = object.getJSONArray("genre");
            for(int i = 0; i < genres.length(); i++) {
                ids.add(genres.getJSONObject(i).getInt("id"));
            }
        }
        return ids;
    }
    /**
     * Unpacks <id>.zip into the folder <id>, reads main.json there for the word list and file
     * names, and stores the words on the matching genre. It then merges the dic file before the
     * dar file, both with the genre's prefixed flag.
     */
    void mergeGenre(int genreId, ArrayList genres) throws DicMergeService.MergeException, IOException, JSONException {
        String dicPath;
        String darPath;
        File contentsDir = GenrePaths.getContentsDir(context);
        File zipFile = new File(contentsDir, genreId + ".zip");
        File outputDir = new File(contentsDir, genreId + File.separator);
        unzipArchive(zipFile, outputDir);
        String jsonPath = outputDir.getPath() + File.separator + "main.json";
        WordList data = GenreJsonCodec.parseWordFile(jsonPath);
        Genre genre = GenreManager.findGenreById(genres, genreId);
        genre.words = data.words;

        dicPath = outputDir.getAbsolutePath() + File.separator + data.dicFileName;
        darPath = outputDir.getAbsolutePath() + File.separator + data.darFileName;
        if(!engine.mergeGenreDicEngine(dicPath, genre.prefixed)){
            throw new DicMergeService.MergeException("failed to merge dic");
        }
        if (!engine.mergeGenreDarEngine(darPath, genre.prefixed)) {
            throw new DicMergeService.MergeException("failed to merge dar");
        }
    }
    /**
     * Passes the result to the base class's onPostExecute; subclasses override this to act on the
     * status.
     */
    protected void deliverResult(ApiResult result) {
        super.onPostExecute(result);
    }
    /**
     * Has no effect once the run is COMPLETE; otherwise the loop stops before the next genre, and
     * the current genre finishes.
     */
    public synchronized void pause() {
        if (state != DicMergeService.MergeState.COMPLETE) {
            state = DicMergeService.MergeState.PAUSE;
        }
    }

    /**
     * Downloads each listed genre in order and stops at the first nonzero code; an id absent from
     * the genre list throws IllegalStateException, which runMerge reports as status 13.
     */
    public int validateGenres(ArrayList genreIds, ArrayList genres) {
        GenreApiClient client = new GenreApiClient(GenreApiClient.newHttpRequest(context));
        for (int id : (ArrayList<Integer>) genreIds) {
            Genre genre = GenreManager.findGenreById(genres, id);
            if (genre == null) {
                throw new IllegalStateException();
            }
            int code = client.downloadGenre(genre, context);
            if (code != 0) {
                return code;
            }
        }
        return 0;
    }
    /**
     * Overwrites merged_genre.json with every id merged so far, in the format loadMergedGenreIds
     * reads.
     */
    public void saveMergedGenreIds() throws IOException, JSONException {
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        object.put("genre", array);
        for (int id : (ArrayList<Integer>) mergedIds) {
            JSONObject genre = new JSONObject();
            genre.put("id", id);
            array.put(genre);
        }
        File file = new File(GenrePaths.getContentsDir(context), "merged_genre.json");
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        writer.write(object.toString());
        writer.close();
    }
}
