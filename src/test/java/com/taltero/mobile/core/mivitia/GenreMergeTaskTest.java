/*
 * Tests GenreMergeTask.runMerge on zips that the fixture's server hands out for genre 4. A zip
 * whose entry climbs out of its folder yields status 11. In that case the downloaded zip is still
 * in the contents folder, nothing lands outside it, and the engine has merged nothing. A zip with
 * a folder entry and a file inside that folder merges with status 0, and the merged path keeps the
 * zip's subfolder.
 */
package com.taltero.mobile.core.mivitia;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GenreMergeTaskTest {
    private GenreFixture fixture;

    @After
    public void tearDown() {
        fixture.server.stop();
    }

    @Test
    public void zipEntryLeavingItsFolderIsRefused() throws Exception {
        fixture = new GenreFixture(4);
        // Writing root/g/4.zip sets what the server returns for genre 4, whose list entry is
        // /g/4.zip.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fixture.root, "g/4.zip")))) {
            // The entry name climbs two levels above whatever folder it is extracted into.
            zip.putNextEntry(new ZipEntry("../../escaped.txt"));
            zip.write("outside".getBytes());
            zip.closeEntry();
        }
        GenreManager manager = GenreManager.getInstance(fixture.context);
        // The empty braces make an anonymous subclass of GenreMergeTask; only genre 4 is asked
        // for.
        GenreMergeTask task = new GenreMergeTask(fixture.context, manager.getGenres(), new ArrayList<>(Arrays.asList(4)), false, false) {
        };
        // 11 is the status for the refused entry, where a successful merge, in the next test,
        // gives 0.
        assertEquals(11, task.runMerge(null).status);
        File contents = GenrePaths.getContentsDir(fixture.context);
        assertTrue(new File(contents, "4.zip").exists());
        // escaped.txt must not appear beside the contents folder, and the merged list must show
        // the refusal came before any merge.
        assertFalse(new File(contents.getParentFile(), "escaped.txt").exists());
        assertTrue(GenreFixture.merged().isEmpty());
    }

    @Test
    public void zipWithFolderEntryMergesTheFileInsideIt() throws Exception {
        fixture = new GenreFixture(4);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(fixture.root, "g/4.zip")))) {
            zip.putNextEntry(new ZipEntry("main.json"));
            // The dictionary path named in main.json is inside the zip's data folder.
            zip.write("{\"\":\"data/4.dic\",\"words\":[{\"\":\"word4\"}],\"date_modified\":\"20240101\"}".getBytes());
            zip.closeEntry();
            // A folder entry with no bytes comes before the file inside it, so extraction must
            // treat it as a folder and still write data/4.dic.
            zip.putNextEntry(new ZipEntry("data/"));
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("data/4.dic"));
            zip.write("dictionary 4".getBytes());
            zip.closeEntry();
        }
        GenreManager manager = GenreManager.getInstance(fixture.context);
        GenreMergeTask task = new GenreMergeTask(fixture.context, manager.getGenres(), new ArrayList<>(Arrays.asList(4)), false, false) {
        };
        assertEquals(0, task.runMerge(null).status);
        // The path ending /4/data/4.dic shows the zip was extracted into a folder named for the
        // genre, keeping its inner folder.
        assertTrue(GenreFixture.merged().get(0).endsWith("/4/data/4.dic"));
    }
}
