/*
 * Marks a finished download as cached in a cache file other than the selected one, as a foreground
 * worker. It prefers the live registered map so that memory and file agree. Without one it reads
 * the file, or starts empty if the file does not exist. It then sets the name, the flag and the
 * status in that order, and writes the map back.
 */
package com.mellazo.roqyah.aldusty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This records a finished download (KEY cached at PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the selected one, and answers SAVED with the request's extras, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started by startForegroundService, so startForeground comes at once on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_update_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The registered map is used when there is one, else the file is read; a file that does not
     * exist yet starts from a new map.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.KEY");
        String path = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.PATH");
        Intent i = new Intent("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // The name is set first because giving an item a new name clears cached; setting
            // cached afterwards leaves it true. Only the bare name is stored, and getPath rebuilds
            // the path from the map's own folder.
            map.setFilename(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            // A map read from the file here is written back but is not registered.
            map.save(this, filename);
        } catch (IOException | JSONException e) {
            // An unreadable or malformed file, or a failed write, turns the answer into ERROR.
            i.setAction("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.ERROR");
        }
        // Copies every request extra, including KEY and PATH, so both SAVED and ERROR can be
        // matched to their request.
        i.putExtras(intent);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        stopForeground(true);
    }
}
