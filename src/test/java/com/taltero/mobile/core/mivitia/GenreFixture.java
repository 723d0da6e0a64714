/*
 * Sets up a fresh genre environment for each test so that no state carries over from an earlier
 * one. It clears GenreManager's singleton and closes the engine. It writes one folder per id under
 * a temporary root, holding main.json and <id>.dic, and saves a list with one category and one
 * subcategory holding every genre at version "1". It then starts a GenreServer over that root at
 * the same version and stores its URL where the app reads it. The static helpers write files, read
 * AtokStandIn's merged files by reflection, and pump the main looper until a condition holds.
 * Callers must stop server in their teardown.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.taltero.mobile.core.AtokEngine;

import engine.stub.AtokStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.mivitia.GenreServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * A genre list of the given ids on disk (version "1"), the genre server stand-in holding each genre
 * and the app set to reach it.
 */
class GenreFixture {
    final android.app.Application context = RuntimeEnvironment.getApplication();
    final File root;
    final GenreServer server;

    GenreFixture(int... ids) throws Exception {
        // Android creates the app's providers at process start; this one initialises WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.welralin.atokmobile2.pv.service.androidx-startup");
        // Setting the static instance to null makes the next GenreManager.getInstance build a
        // manager that reads the list saved below, not one left by an earlier test.
        Field instance = GenreManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // close is repeated while isOpen stays true, so however many opens an earlier test left,
        // the engine ends closed; nativeClose then resets AtokStandIn as well.
        AtokEngine engine = AtokEngine.getInstance();
        while (engine.isOpen()) engine.close();
        AtokStandIn.nativeClose();
        // Each fixture gets its own temporary root, so files from one test never reach another.
        root = Files.createTempDirectory("genres").toFile();
        ArrayList<Genre> genres = new ArrayList<>();
        for (int id : ids) {
            // For id 4 this creates root/g/4/ with main.json and 4.dic; the list entry below
            // points at /g/4.zip, which a test can write as root/g/4.zip for the server to hand
            // out.
            File dir = new File(root, "g/" + id);
            dir.mkdirs();
            // main.json as GenreJsonCodec.parseWordFile reads it (its field names are left empty in the code)
            write(new File(dir, "main.json"), "{\"\":\"" + id + ".dic\",\"words\":[{\"\":\"word" + id + "\"}],\"date_modified\":\"20240101\"}");
            write(new File(dir, id + ".dic"), "dictionary " + id);
            // The name is "genre" + id, for example genre5, which the worker test expects in its
            // notification text; every genre starts in GenreState.None.
            genres.add(new Genre(id, "genre" + id, "/g/" + id + ".zip", "/page/" + id, false, false, "2023010" + id, "20240101", null, GenreState.None));
        }
        // A single category row holding one subcategory is what the screen tests wait for, as
        // genre_list with one child.
        ArrayList<GenreRecord> categories = new ArrayList<>(Arrays.asList(
                new GenreRecord("category", new ArrayList<>(Arrays.asList(new GenreSubCategory("sub", genres))))));
        GenreManager.saveGenreList(context, categories);
        // The stored version equals the one the server below reports; GenreSelectionActivityTest
        // starts a second server at "2" to make them differ.
        GenreManager.setVersion(context, "1");
        server = new GenreServer(root, "1", "genrelist.bin");
        server.start();
        // commit writes synchronously, so anything started right after reads this server's URL
        // from the "mivitia" preferences.
        context.getSharedPreferences("mivitia", Context.MODE_PRIVATE).edit().putString("server", server.getUrl()).commit();
    }

    /**
     * Replaces any existing file with the text's UTF-8 bytes.
     */
    static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The genre files the engine stand-in has merged. */
    @SuppressWarnings("unchecked")
    static List<String> merged() throws Exception {
        // genres is a static field of AtokStandIn; a copy is returned so later merges do not
        // change a list a test already holds.
        Field genres = AtokStandIn.class.getDeclaredField("genres");
        genres.setAccessible(true);
        return new ArrayList<>((List<String>) genres.get(null));
    }

    /**
     * Up to 500 rounds of running pending main-looper tasks and sleeping 20 ms, about 10 seconds
     * in all; results that background work posts to the main looper only arrive when it is idled,
     * and AssertionError is thrown if done is still false.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
