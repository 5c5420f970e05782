/*
 * Checks AudioCacheMap on its own, through two tests. The first shows that getters and setComplete
 * or setProgress on an unknown URL add nothing, that setPath and setStatus do add an entry, and
 * that only the status change reaches the listener. It also shows that generatePath puts a file
 * under the cache folder, ending in the URL's file name. The second writes a filled map to a
 * Parcel and reads it back, comparing every field.
 */
package com.mivorio.dev654108.app650243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.mivorio.dev654108.app650243.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static final String URL = "http://localhost:8765/media/one.mp3";

    @Test
    public void settersCreateOnlyWhereTheServiceNeedsIt() {
        AudioCacheMap map = new AudioCacheMap();
        List<String> told = new ArrayList<>();
        map.setListener((uri, status) -> told.add(uri + " " + status));

        // An unknown URL answers an empty path and NONE.
        assertEquals("", map.getPath(URL));
        assertEquals(CacheState.NONE, map.getStatus(URL));
        map.setComplete(URL, true);
        map.setProgress(URL, 5);
        assertFalse(map.contains(URL));

        map.setPath(URL, "/x/one.mp3");
        assertTrue(map.hasEntry(URL));
        map.setStatus("http://other/two.mp3", CacheState.QUEUED);
        assertTrue(map.contains("http://other/two.mp3"));
        // A single call reached the listener: the setStatus. The setPath before it did not notify.
        assertEquals("[http://other/two.mp3 QUEUED]", told.toString());
        assertTrue(map.generatePath(URL).startsWith(map.getCacheFolder() + "/"));
        assertTrue(map.generatePath(URL).endsWith("one.mp3"));
        // Two URLs ending in the same file name still get different paths.
        assertFalse(map.generatePath(URL).equals(map.generatePath("http://other/one.mp3")));
    }

    @Test
    public void parcelKeepsEveryEntry() {
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressStatus(URL, 42, CacheState.DOWNLOADED);
        map.setPath(URL, "/x/one.mp3");
        map.setComplete(URL, true);
        map.setStatus("http://other/two.mp3", CacheState.ERROR);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(map, 0);
        // Rewinding to 0 is needed before reading back what was just written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        parcel.recycle();

        CacheItem item = copy.getItem(URL);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        assertEquals("/x/one.mp3", item.path);
        assertEquals(42, item.progress);
        assertEquals(CacheState.ERROR, copy.getStatus("http://other/two.mp3"));
        // An entry made by a status alone keeps an empty path after the round trip.
        assertEquals("", copy.getPath("http://other/two.mp3"));
    }
}
