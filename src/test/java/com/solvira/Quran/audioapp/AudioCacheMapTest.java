/*
 * Tests AudioCacheMap on its own, without a Host: merging one map into another and making file
 * names from URIs. store() registers a key with a file name, marks it stored and creates an empty
 * file in the map's folder, so the entry looks like a finished download.
 */
package com.solvira.Quran.audioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static File store(AudioCacheMap map, String key, String fileName) throws Exception {
        map.setFileName(key, fileName);
        map.setStored(key, true);
        File file = new File(map.getFolder(), fileName);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void mergeKeepsTheStoredEntryAndDeletesTheSecondCopy() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records each file the merge deletes as key, file name and success flag.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + new File(path).getName() + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // Both maps store "both" under different file names. The merge keeps mine's copy and
        // deletes theirs.
        File kept = store(mine, "both", "both.mp3");
        File copy = store(theirs, "both", "both-1.mp3");
        // mine knows this file name but does not have it stored, so after the merge theirs' stored
        // copy makes it available.
        mine.setFileName("theirsOnlyStored", "t.mp3");
        store(theirs, "theirsOnlyStored", "t.mp3");
        store(theirs, "new", "n.mp3");
        store(mine, "mineOnlyStored", "m.mp3");
        // An ERROR status in theirs does not replace mine's stored entry, which stays READY.
        theirs.setStatus("mineOnlyStored", CacheItem.Status.ERROR);

        mine.merge(theirs);

        assertEquals(Arrays.asList("both both-1.mp3 true"), deleted);
        assertTrue(kept.exists());
        assertFalse(copy.exists());
        assertEquals("both.mp3", mine.getItem("both").fileName);
        assertTrue(mine.isAvailable("theirsOnlyStored"));
        assertTrue(mine.isAvailable("new"));
        assertEquals(CacheItem.Status.READY, mine.getItem("mineOnlyStored").status);
    }

    @Test
    public void fileNamesComeFromTheUriAndNoTwoEntriesShareOne() {
        AudioCacheMap map = new AudioCacheMap(null);
        String uri = "http://127.0.0.1/audio/sura.mp3";
        map.setFileName(uri, map.createFileName(uri));

        // createFileName takes the URI's last path segment. "sura.mp3" is already taken, so a
        // second URI with the same segment gets "-1" before the extension.
        assertEquals("sura.mp3", map.createFileName(uri));
        assertEquals("sura-1.mp3", map.createFileName("http://127.0.0.1/other/sura.mp3"));
        assertEquals(new File(map.getFolder(), "sura.mp3").getPath(), map.getFilePath(uri));
        // An unknown key gives an empty path, not null.
        assertEquals("", map.getFilePath("http://127.0.0.1/unknown.mp3"));
    }
}
