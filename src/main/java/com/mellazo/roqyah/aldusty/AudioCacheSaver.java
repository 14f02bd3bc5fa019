/*
 * Writes one registered cache map to its app file as a foreground worker, one request at a time,
 * and reports the outcome by local broadcast. The map is looked up by FILENAME when the request is
 * handled, so the file gets the map's state at that moment, not at the moment the save was asked
 * for.
 */
package com.mellazo.roqyah.aldusty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * This writes the map registered under FILENAME to that cache file in the foreground and answers
 * SAVED, ERROR when the write fails, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started by startForegroundService, so startForeground comes at once on the main thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every request, before the superclass queues it, so each start is followed at
        // once by a foreground notification.
        startForeground(R.id.audio_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_upload).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
        // No registered map gives CANCELLED, not ERROR, so receivers can tell a dropped save from
        // a failed write.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String action = "com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.CANCELLED";
        if (map != null) {
            try {
                map.save(this, filename);
                action = "com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                action = "com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent i = new Intent(action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        // Passing true removes the notification after each request; the next request calls
        // startForeground again.
        stopForeground(true);
    }
}
