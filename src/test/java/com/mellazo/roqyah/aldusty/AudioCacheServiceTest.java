/*
 * Tests AudioCacheService through its public calls on top of AudioCacheTestBase, which starts the
 * service and records its broadcasts. Each test changes items, deletes files, starts a download or
 * selects a cache file, then calls idle so main-looper work and broadcasts are delivered. It then
 * checks the items, the files on disk, the recorded broadcasts and the next service the app was
 * asked to start.
 */
package com.mellazo.roqyah.aldusty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestBase {

    @Test
    public void startCreatesChannelAndBindGivesService() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("audio_cache"));
        // A binder of another type fails the test with ClassCastException.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        assertSame(service, binder.getService());
    }

    @Test
    public void itemsAreReadAndChangedAndStatusReachesListener() {
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        // x gets a flag and a progress but never a status change.
        service.setItemFlag("http://h/x.mp3", true);
        service.updateProgress("http://h/x.mp3", 40);
        service.setItemStatus("http://h/y.mp3", CacheItem.ItemStatus.QUEUED);
        service.setItemStatus("http://h/y.mp3", CacheItem.ItemStatus.QUEUED);
        idle();

        assertTrue(service.isCached("http://h/x.mp3"));
        assertEquals(40, service.getItem("http://h/x.mp3").getProgress());
        assertFalse(service.isCached("http://h/y.mp3"));
        assertEquals(CacheItem.ItemStatus.QUEUED, service.getItem("http://h/y.mp3").getStatus());
        assertTrue(service.hasItem("http://h/y.mp3"));
        assertFalse(service.hasItem("http://h/z.mp3"));
        // x was never given a file name, so its local path is empty.
        assertEquals("", service.getLocalPath("http://h/x.mp3"));
        // An unknown uri reads as a fresh READY item.
        assertEquals(CacheItem.ItemStatus.READY, service.getItem("http://h/z.mp3").getStatus());
        // A status set twice is one change.
        assertEquals(List.of("http://h/y.mp3 QUEUED"), heard);
        // Besides the listener, each change is broadcast with the status name in STATUS and the
        // uri in FILE.
        Intent change = received("STATUS_CHANGE").get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://h/y.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deleteRemovesFileAndClearsItem() throws Exception {
        File file = cachedFile("http://h/x.mp3", "a1.mp3");
        // AsyncTask work runs inline here, so idle is what delivers the delete's result to the
        // main thread.
        assertTrue(service.deleteFile("http://h/x.mp3"));
        idle();
        assertFalse(file.exists());
        assertFalse(service.isCached("http://h/x.mp3"));
        Intent deleted = received("DELETED").get(0);
        assertEquals("http://h/x.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getAbsolutePath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // The file is already gone: the item is cleared at once, with no DELETED.
        File gone = cachedFile("http://h/y.mp3", "a2.mp3");
        assertTrue(gone.delete());
        assertTrue(service.deleteFile("http://h/y.mp3"));
        idle();
        assertFalse(service.isCached("http://h/y.mp3"));
        assertEquals(1, received("DELETED").size());

        // A uri with no item cannot be deleted, so the call returns false.
        assertFalse(service.deleteFile("http://h/z.mp3"));

        // The service is destroyed before the delete ends.
        File late = cachedFile("http://h/w.mp3", "a3.mp3");
        assertTrue(service.deleteFile("http://h/w.mp3"));
        // destroy runs before idle, so the result reaches a destroyed service, which still sends
        // DELETED.
        controller.destroy();
        idle();
        assertFalse(late.exists());
        assertEquals(2, received("DELETED").size());
    }

    @Test
    public void deleteFailureSendsError() throws Exception {
        File dir = cachedFile("http://h/x.mp3", "a1.mp3");
        // Replacing the file with a non-empty folder makes File.delete fail.
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "inside").createNewFile());
        assertTrue(service.deleteFile("http://h/x.mp3"));
        idle();
        // A failed delete leaves the item cached.
        assertTrue(service.isCached("http://h/x.mp3"));
        Intent error = received("ERROR").get(0);
        assertEquals("http://h/x.mp3", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getAbsolutePath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void overwriteDeletesOldFileAndStartsDownloader() throws Exception {
        File old = cachedFile("http://h/x.mp3", "a1.mp3");
        assertTrue(service.download("http://h/x.mp3", true, false, null));
        idle();
        assertFalse(old.exists());
        assertEquals(old.getAbsolutePath(), received("DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), started.getComponent().getClassName());
        String toPath = started.getStringExtra(EXTRA + "TO_PATH");
        // The download goes to a new name in the map's folder, keeping the uri's extension.
        assertNotEquals(old.getAbsolutePath(), toPath);
        assertEquals(service.cacheMap.getDirectory(), new File(toPath).getParent());
        assertTrue(toPath.endsWith(".mp3"));
    }

    @Test
    public void selectFileRegistersMapAndStartsLoader() {
        service.selectFile("a", false);
        // selectFile registers the service's current map under the name at once, before the loader
        // reads the file.
        assertSame(service.cacheMap, AudioCacheService.getMap("a"));
        assertEquals("a", service.currentFilename);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), started.getComponent().getClassName());
        assertEquals("a", started.getStringExtra(EXTRA + "FILENAME"));
        // Exactly one service is started.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
