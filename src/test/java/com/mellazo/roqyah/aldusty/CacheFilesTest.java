/*
 * Exercises the cache service's file handling under Robolectric: saving the current map through
 * AudioCacheSaver, loading and merging through AudioCacheLoader, and the order between the two.
 * Each test drives the service with start intents or direct calls, then runs the queued helper
 * service with runNext or run. It then checks the resulting map, the files on disk, the registry
 * of loaded maps and the broadcasts gathered by received.
 */
package com.mellazo.roqyah.aldusty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class CacheFilesTest extends AudioCacheTestBase {

    /**
     * Sends a SAVE_CACHE request straight to the running service; with onlyIfChanged set, the
     * service is expected to start no saver when nothing changed since the last save.
     */
    void saveAction(String filename, boolean onlyIfChanged) {
        Intent i = new Intent(ACTION + "SAVE_CACHE");
        i.putExtra(EXTRA + "FILENAME", filename);
        i.putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged);
        service.onStartCommand(i, 0, 2);
    }

    @Test
    public void saveWritesFileOnlyIfChangedWhenAsked() throws Exception {
        service.setItemFlag("http://h/x.mp3", true);
        service.setItemStatus("http://h/x.mp3", CacheItem.ItemStatus.DOWNLOADED);
        saveAction("s", false);
        runNext(AudioCacheSaver.class);
        assertTrue(AudioCacheMap.load(app, "s").isCached("http://h/x.mp3"));
        assertEquals("s", received("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        saveAction("s", true);
        // Nothing changed since the first save, so no saver is started.
        assertNull(shadowOf(app).getNextStartedService());

        // A change made after the saver wrote the file, before its reply, is still unsaved.
        saveAction("s", false);
        // The saver is built by hand so its own looper can run the write while the main looper,
        // which would deliver the SAVED reply, stays idle.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Lets time pass after the write so the status change below is strictly later than it.
        Thread.sleep(2);
        service.setItemStatus("http://h/x.mp3", CacheItem.ItemStatus.ERROR);
        idle();
        assertEquals(2, received("SAVED").size());
        saveAction("s", true);
        // The ERROR status set before the reply arrived makes this save needed again.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void selectedFileIsLoadedAndMergedWithNewerItems() throws Exception {
        service.selectFile("a", false);
        runNext(AudioCacheLoader.class);
        service.cacheMap.setFilename("http://h/x.mp3", "a1.mp3");
        service.setItemFlag("http://h/x.mp3", true);
        saveAction("a", false);
        runNext(AudioCacheSaver.class);
        controller.destroy();

        // A new process: the registry is empty.
        AudioCacheService.registerMap("a", null);
        service = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().get();
        service.selectFile("a", false);
        // This item is changed while the load is pending; it must survive the merge with the
        // loaded file.
        service.setItemStatus("http://h/y.mp3", CacheItem.ItemStatus.QUEUED);
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached("http://h/x.mp3"));
        assertEquals("a1.mp3", service.getItem("http://h/x.mp3").getFilename());
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("http://h/y.mp3").getStatus());
        // The merged map becomes the registered map for the name.
        assertSame(service.cacheMap, AudioCacheService.getMap("a"));
        assertEquals("a", received("LOADED").get(received("LOADED").size() - 1).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void loadOfMissingFileSendsError() {
        Intent i = new Intent(ACTION + "LOAD_CACHE");
        i.putExtra(EXTRA + "FILENAME", "none");
        service.onStartCommand(i, 0, 2);
        runNext(AudioCacheLoader.class);
        assertEquals("", received("ERROR").get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(received("LOADED").isEmpty());
        // The name is no longer loading, so it can be asked again.
        service.onStartCommand(i, 0, 3);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void oldFileIsMergedIntoCurrentAndDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("http://h/x.mp3", true);
        old.save(app, "old");
        service.selectFile("cur", false);
        runNext(AudioCacheLoader.class);
        service.setItemFlag("http://h/y.mp3", true);

        Intent merge = new Intent(app, AudioCacheLoader.class);
        merge.putExtra(EXTRA + "FILENAME", "old");
        merge.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        // Merges old into cur: old's item joins the current map, cur stays registered, and the old
        // file is deleted and recorded as not found, with no LOADED for it.
        runNext(AudioCacheLoader.class);
        assertTrue(service.isCached("http://h/x.mp3"));
        assertTrue(service.isCached("http://h/y.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getMap("cur"));
        assertNull(AudioCacheService.getMap("old"));
        assertFalse(app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(app, "old"));
        assertEquals(1, received("LOADED").size());

        // A second merge of the deleted file leaves the current map object, the registry and the
        // LOADED count unchanged.
        app.startService(merge);
        AudioCacheMap before = service.cacheMap;
        runNext(AudioCacheLoader.class);
        assertSame(before, service.cacheMap);
        assertNull(AudioCacheService.getMap("old"));
        assertEquals(1, received("LOADED").size());
    }

    @Test
    public void loadWaitsForSaveOfSameFile() {
        service.selectFile("a", false);
        runNext(AudioCacheLoader.class);
        saveAction("a", false);
        Intent load = new Intent(ACTION + "LOAD_CACHE");
        load.putExtra(EXTRA + "FILENAME", "a");
        service.onStartCommand(load, 0, 3);
        // Only the saver is queued; the load of the same name is held back until the saver has
        // run, then started.
        Intent saver = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).peekNextStartedService());
        run(AudioCacheSaver.class, saver);
        assertEquals(1, received("SAVED").size());
        assertEquals("a", shadowOf(app).getNextStartedService().getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void destroyWithUnsavedChangesStartsSaver() {
        service.selectFile("a", false);
        runNext(AudioCacheLoader.class);
        service.setItemStatus("http://h/x.mp3", CacheItem.ItemStatus.QUEUED);
        // Destroying the service with a changed item queues a saver for the selected file.
        controller.destroy();
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertEquals("a", saver.getStringExtra(EXTRA + "FILENAME"));
    }
}
