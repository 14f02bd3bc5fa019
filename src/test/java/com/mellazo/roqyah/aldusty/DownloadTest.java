/*
 * Runs the cache service's downloads against a local HTTP server and checks the cached files, item
 * statuses, broadcasts, foreground state and progress notification. Setup starts the server and
 * selects and loads cache file "a", so every test begins with a current map. The server's handler
 * sends half of each body, signals halfSent, then waits on release before sending the rest; tests
 * that need whole bodies count release down first, while the cancel test destroys the downloader
 * in between. Each download is started through the service and carried out by running the queued
 * FileDownloader, with AudioCacheSaver or AudioCacheUpdater run after it where the result is
 * stored.
 */
package com.mellazo.roqyah.aldusty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DownloadTest extends AudioCacheTestBase {

    HttpServer server;
    /**
     * Lets a test wait until a download is part-way through its body.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Holds every response at its midpoint until counted down; the handler gives up waiting after
     * ten seconds and then still tries to send the rest.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * Text of the download notification as seen at the latest PROGRESS broadcast.
     */
    String progressText;

    /**
     * A file's body is its own path; "page" is HTML, "missing" is 404 and "slow" waits half-way.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // A slow body is 20000 zero bytes, so the pause falls 10000 bytes in; other bodies
                // are their path, e.g. "/one.mp3" is 8 bytes, sent as 4 then 4.
                byte[] body = path.contains("slow") ? new byte[20000] : path.getBytes();
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body, 0, body.length / 2);
                out.flush();
                halfSent.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } catch (Exception e) {
                    // The client is gone.
                }
            }
            exchange.close();
        });
        server.start();
        service.selectFile("a", false);
        runNext(AudioCacheLoader.class);
    }

    @After
    public void stopServer() {
        // Releasing first lets handlers still waiting on the latch finish before the server stops.
        release.countDown();
        server.stop(0);
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * The service's receiver hears PROGRESS first, so its notification is up by now.
     */
    @Override
    void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        if (intent.getAction().endsWith("PROGRESS")) {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(nm).getNotification(R.id.audio_download_notification);
            progressText = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
    }

    @Test
    public void downloadsFetchFilesAndSaveWhenLastEnds() throws Exception {
        release.countDown();
        // Only two.mp3 asks for autoplay, so the intent's broadcast is counted exactly once at the
        // end.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        for (String name : List.of("one.mp3", "two.mp3")) {
            Intent i = new Intent(ACTION + "DOWNLOAD");
            i.putExtra(EXTRA + "FROM_URI", url(name));
            i.putExtra(EXTRA + "AUTOPLAY", name.equals("two.mp3"));
            i.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
            service.onStartCommand(i, 0, 2);
            // The service stays in the foreground while a download is queued.
            assertFalse(shadowOf(service).isForegroundStopped());
            runNext(FileDownloader.class);

            File file = new File(service.getLocalPath(url(name)));
            assertArrayEquals(("/" + name).getBytes(), Files.readAllBytes(file.toPath()));
            assertEquals(service.cacheMap.getDirectory(), file.getParent());
            assertTrue(service.isCached(url(name)));
            assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(url(name)).getStatus());
            // The notification shows the downloaded file's local name.
            assertEquals(file.getName(), progressText);
            Intent downloaded = received("DOWNLOADED").get(received("DOWNLOADED").size() - 1);
            assertEquals(url(name), downloaded.getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(file.getPath(), downloaded.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(shadowOf(service).isForegroundStopped());
            // Each finished download saves the current file, which gives two SAVED for "a".
            runNext(AudioCacheSaver.class);
        }
        assertEquals(2, received("SAVED").size());
        assertEquals("a", received("SAVED").get(1).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(2, received("DOWNLOADING").size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "autoplay".equals(i.getAction())).count());
    }

    @Test
    public void cachedItemIsNotDownloadedAgain() throws Exception {
        File file = cachedFile(url("x.mp3"), "a1.mp3");
        service.setItemStatus(url("x.mp3"), CacheItem.ItemStatus.DOWNLOADED);

        // An item already cached with a file is reported as ALREADY_IN_CACHE and moved to READY,
        // with no downloader or notification started.
        assertTrue(service.downloadIfMissing(url("x.mp3")));
        idle();
        Intent already = received("ALREADY_IN_CACHE").get(0);
        assertEquals(url("x.mp3"), already.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), already.getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.ItemStatus.READY, service.getItem(url("x.mp3")).getStatus());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlPageAndMissingFileAreErrors() {
        release.countDown();
        for (String name : List.of("page.mp3", "missing.mp3")) {
            // The HTML content type and the 404 both end in ERROR with a message and no local file
            // left.
            assertTrue(service.download(url(name), false, false, null));
            runNext(FileDownloader.class);
            assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(url(name)).getStatus());
            Intent error = received("ERROR").get(received("ERROR").size() - 1);
            assertEquals(url(name), error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertFalse(new File(service.getLocalPath(url(name))).exists());
            assertTrue(shadowOf(service).isForegroundStopped());
            // Drops services started in this round so the next runNext picks up the next download.
            shadowOf(app).clearStartedServices();
        }
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        assertTrue(service.download(url("slow.mp3"), false, false, null));
        // The downloader is built by hand so the test can take its worker looper and destroy it
        // mid-body.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Looper looper = ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        // Destroy comes after halfSent, while the transfer is held at the midpoint; release then
        // unblocks the server so the worker thread can finish, and the join waits for it.
        downloader.destroy();
        release.countDown();
        looper.getThread().join(10000);
        idle();
        // The stopped download ends as CANCELLED and its partial file is removed.
        assertEquals(CacheItem.ItemStatus.CANCELLED, service.getItem(url("slow.mp3")).getStatus());
        assertFalse(new File(service.getLocalPath(url("slow.mp3"))).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForFileNoLongerCurrentIsRecordedThere() throws Exception {
        release.countDown();
        service.download(url("u.mp3"), false, false, null);
        service.download(url("w.mp3"), false, false, null);
        Intent downloadU = shadowOf(app).getNextStartedService();
        Intent downloadW = shadowOf(app).getNextStartedService();
        // Both downloads were requested while "a" was current; switching to "b" makes them belong
        // to a file that is no longer current.
        service.selectFile("b", false);
        runNext(AudioCacheLoader.class);

        run(FileDownloader.class, downloadU);
        // The updater records u's result in the saved "a" file rather than in "b"; w is still
        // pending, so the foreground remains.
        runNext(AudioCacheUpdater.class);
        String toPath = downloadU.getStringExtra(EXTRA + "TO_PATH");
        Intent downloaded = received("DOWNLOADED").get(0);
        assertEquals(1, received("DOWNLOADED").size());
        assertEquals(url("u.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(toPath, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap a = AudioCacheMap.load(app, "a");
        assertTrue(a.isCached(url("u.mp3")));
        assertEquals(toPath, a.getPath(url("u.mp3")));
        assertFalse(shadowOf(service).isForegroundStopped());

        // "a" can no longer be written: the updater's ERROR ends the last download.
        File fileA = app.getFileStreamPath("a");
        // Replacing the file with a directory makes the updater's write of "a" fail.
        assertTrue(fileA.delete() && fileA.mkdir());
        run(FileDownloader.class, downloadW);
        runNext(AudioCacheUpdater.class);
        // No second DOWNLOADED is sent, yet the failure still counts as the last download ending.
        assertEquals(1, received("DOWNLOADED").size());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nothingStartsWithoutStorageOrUri() {
        // An empty URI, then removed external storage, each make download refuse without starting
        // anything.
        assertFalse(service.download("", false, false, null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.download(url("x.mp3"), false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
