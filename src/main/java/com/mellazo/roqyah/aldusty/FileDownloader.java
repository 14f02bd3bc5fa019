/*
 * Downloads files over HTTP on the IntentService thread, one request at a time, and reports each
 * stage by local broadcast with the request's extras attached. onStartCommand records every intent
 * in queued on the main thread. The worker takes a request only if it can still remove it from
 * that list, so a request answered as CANCELLED by onDestroy is never also downloaded. The
 * volatile stopped flag, set first in onDestroy, also ends a running copy between reads, after
 * which the partial file is deleted.
 */
package com.mellazo.roqyah.aldusty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This downloads FROM_URI to TO_PATH, one request at a time, and answers DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED, each carrying the request's extras. Stopping the service cancels
 * the running request and every queued one.
 */
public class FileDownloader extends IntentService {

    /**
     * Requests accepted but not yet taken; the main thread adds to it and the worker removes from
     * it.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the superclass queues the intent, so the worker always finds it in the
        // list.
        queued.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Requests the worker thread will no longer take are answered here.
     */
    @Override
    public void onDestroy() {
        // Set first, so a running copy stops at its next read.
        stopped = true;
        super.onDestroy();
        // The lock stops the worker from removing a request while the list is walked; what is left
        // was never taken, so each request gets exactly one CANCELLED.
        synchronized (queued) {
            for (Intent request : queued) {
                broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.CANCELLED", request);
            }
            queued.clear();
        }
    }

    private void broadcast(String action, Intent request) {
        Intent i = new Intent(action);
        i.putExtras(request);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastError(Intent request, String errorMessage) {
        // The message is stored on the request itself, so it also travels with any later use of
        // that intent.
        request.putExtra("com.mellazo.roqyah.aldusty.extra.ERROR_MESSAGE", errorMessage);
        broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.ERROR", request);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // false means onDestroy has already answered this request with CANCELLED, so it is dropped
        // without a second answer.
        if (!queued.remove(request)) {
            return;
        }
        String fromUri = request.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH"));
        // Checked again for a request taken just before the stop.
        if (stopped) {
            broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        // An existing file counts as done unless OVERWRITE is set, and no network call is made.
        if (file.exists() && !request.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.OVERWRITE", false)) {
            broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = request.getStringExtra("com.mellazo.roqyah.aldusty.extra.ACCEPT_HEADER");
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any code outside 200–299 is an error; a 404, for example, gives "HTTP 404" followed
            // by the server's reason phrase.
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra("com.mellazo.roqyah.aldusty.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, e.g. "Audio/MPEG; charset=x" becomes "audio/mpeg",
            // so the list must hold lower-case types.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, "Unacceptable content type " + contentType);
                return;
            }
            // An unknown length is sent as 0, which the service shows as no progress bar.
            long total = Math.max(connection.getContentLengthLong(), 0);
            // Sent only after the checks pass, so a rejected response never shows as started.
            broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADING", request);
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException from the stream and ends in ERROR.
            file.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                // Starting at 0 means the first chunk always sends PROGRESS.
                long lastProgressTime = 0;
                int n;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more buffer.
                while (!stopped && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress is sent at most twice a second.
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        // Counts go on a copy, so the request's own extras stay unchanged for the
                        // final answer.
                        Intent progress = new Intent(request);
                        progress.putExtra("com.mellazo.roqyah.aldusty.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.mellazo.roqyah.aldusty.extra.TOTAL_BYTES", total);
                        broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.PROGRESS", progress);
                    }
                }
            } finally {
                // A failure on close is an IOException and gives ERROR.
                out.close();
                in.close();
            }
            // A stop during the copy is answered CANCELLED, and complete stays false, so the
            // partial file is deleted below.
            if (stopped) {
                broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.CANCELLED", request);
            } else {
                complete = true;
                broadcast("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADED", request);
            }
        } catch (IOException e) {
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Runs on every exit without a finished copy, including HTTP errors and rejected
            // types. An OVERWRITE request that fails therefore also removes the file that was
            // already there.
            if (!complete) {
                file.delete();
            }
        }
    }
}
