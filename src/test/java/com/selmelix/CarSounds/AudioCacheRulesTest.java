/*
 * Tests the rules of AudioCacheService and AudioCacheMap without any transfer taking place.
 * Results from the downloader, saver and loader are faked as broadcasts, and the service's
 * reaction is then checked. The remaining tests work on AudioCacheMap alone: listener calls, item
 * paths and parcel round trips.
 */
package com.selmelix.CarSounds;

import static com.selmelix.CarSounds.CacheItem.CacheItemStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheRulesTest {
    /**
     * The tests only broadcast faked results for this URI, so nothing has to answer at this
     * address.
     */
    private static final String X = "http://127.0.0.1:1/a/x.ogg";
    private final AppHost host = new AppHost();

    /**
     * The action and extra name get the app's prefix, and a cache map may ride along or be null.
     * Idling the main looper delivers the broadcast to the receivers before the method returns, so
     * the asserts that follow see its effect.
     */
    private void send(String action, String extra, String value, AudioCacheMap map) {
        Intent i = new Intent("com.selmelix.CarSounds." + action).addCategory(Intent.CATEGORY_DEFAULT);
        host.app.sendBroadcast(i.putExtra("com.selmelix.CarSounds.extra." + extra, value).putExtra("com.selmelix.CarSounds.extra.AUDIO_CACHE", map));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloaderResultsForUnknownUrisAreDropped() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marking X as QUEUED makes it the only URI the service knows, so only results for X
        // should be taken up.
        cache.setItemStatus(X, QUEUED);
        send("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", "http://127.0.0.1:1/other.ogg", null);
        send("FileDownloader.broadcast.ERROR", "FROM_URI", "http://127.0.0.1:1/bad.ogg", null);
        assertFalse(cache.isItemKnown("http://127.0.0.1:1/other.ogg"));
        assertFalse(cache.isItemKnown("http://127.0.0.1:1/bad.ogg"));
        // Results for unknown URIs add no entry and cause no DOWNLOADED broadcast from the cache.
        assertEquals(0, host.broadcasts("AudioCache.broadcast.DOWNLOADED").size());
        // A result for the known URI sets its status to DOWNLOADED. It also sends the cache's own
        // DOWNLOADED broadcast carrying the same FROM_URI.
        send("FileDownloader.broadcast.DOWNLOADED", "FROM_URI", X, null);
        assertTrue(cache.hasFile(X));
        assertEquals(DOWNLOADED, cache.getItemStatus(X));
        assertEquals(X, host.broadcasts("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra("com.selmelix.CarSounds.extra.FROM_URI"));
    }

    @Test
    public void saveAndLoadResultsForOtherFilesAreIgnoredAndAPendingLoadFollowsTheSave() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioCacheMap loaded = new AudioCacheMap();
        loaded.setItemDownloaded(X, true);
        // A load of b.dat is left pending while a.dat is being saved.
        cache.pendingLoadFileName = "b.dat";
        cache.saveCache("a.dat");
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        // Loading the file that is still being saved must start no service at all.
        cache.loadCache("a.dat");
        assertNull("no load of a file being saved", shadowOf(host.app).getNextStartedService());
        // This is set again so that the SAVED handling below is judged against b.dat, whatever the
        // loadCache call did to the field.
        cache.pendingLoadFileName = "b.dat";
        // A SAVED result for a different file name starts nothing.
        send("AudioCacheSaver.broadcast.SAVED", "FILENAME", "other.dat", null);
        assertNull(shadowOf(host.app).getNextStartedService());
        // Once a.dat is saved, the pending load starts AudioCacheLoader with b.dat and clears
        // pendingLoadFileName to the empty string.
        send("AudioCacheSaver.broadcast.SAVED", "FILENAME", "a.dat", null);
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("b.dat", load.getStringExtra("com.selmelix.CarSounds.extra.FILENAME"));
        assertEquals("", cache.pendingLoadFileName);
        // A LOADED result whose file name is not the one being loaded is ignored, even though it
        // carries a map.
        send("AudioCacheLoader.broadcast.LOADED", "FILENAME", "other.dat", loaded);
        assertFalse(cache.isItemKnown(X));
        send("AudioCacheLoader.broadcast.LOADED", "FILENAME", "b.dat", loaded);
        assertTrue(cache.hasFile(X));
        assertEquals("b.dat", cache.loadedFileName);
    }

    @Test
    public void statusChangesReachTheListenerOnlyOnChange() {
        AudioCacheMap map = new AudioCacheMap();
        List<CacheItem.CacheItemStatus> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(status));
        // The repeated QUEUED, and the progress update that keeps QUEUED, cause no call. Only the
        // change to DOWNLOADING is heard, so the listener gets two calls while the progress is
        // still stored as 9.
        map.setItemStatus(X, QUEUED);
        map.setItemStatus(X, QUEUED);
        map.setItemProgress(X, 5, QUEUED);
        map.setItemProgress(X, 9, DOWNLOADING);
        assertEquals(List.of(QUEUED, DOWNLOADING), heard);
        assertEquals(9, map.getCacheItem(X).progress);
    }

    @Test
    public void itemPathDependsOnTheUriAlone() {
        // The path must not change between map instances. It lies under the cache directory, keeps
        // the .ogg ending and differs for a URI with the same file name in another directory.
        String path = new AudioCacheMap().generateItemPath(X);
        assertEquals(path, new AudioCacheMap().generateItemPath(X));
        assertTrue(path.startsWith(new AudioCacheMap().getCachePath() + "/"));
        assertTrue(path.endsWith(".ogg"));
        assertNotEquals(path, new AudioCacheMap().generateItemPath("http://127.0.0.1:1/b/x.ogg"));
    }

    @Test
    public void parcelRoundTripKeepsEveryItem() {
        AudioCacheMap map = new AudioCacheMap();
        // X gets all four fields set, while y gets only a status, so the copy is checked both for
        // full items and for ones without a file.
        map.setItemProgress(X, 40, DOWNLOADED);
        map.setItemDownloaded(X, true);
        map.setItemPath(X, "/p/x.ogg");
        map.setItemStatus("y", ERROR);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The read position is rewound so that CREATOR reads from the start of the written data.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getCacheItem(X);
        assertEquals(List.of(DOWNLOADED, "/p/x.ogg", 40, true), List.of(item.status, item.path, item.progress, item.downloaded));
        assertEquals(ERROR, copy.getItemStatus("y"));
        assertFalse(copy.hasFile("y"));
        // The copy holds exactly the two items, with no extras or duplicates.
        assertEquals(2, copy.items.size());
    }
}
