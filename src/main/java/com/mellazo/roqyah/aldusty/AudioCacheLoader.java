/*
 * Loads one cache file from app storage into a fresh AudioCacheMap on the IntentService thread,
 * one request at a time. It registers the map with AudioCacheService under the same file name,
 * then reports the outcome by local broadcast. Each answer carries both request extras back, so
 * receivers can match it to the request.
 */
package com.mellazo.roqyah.aldusty;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This reads the cache file FILENAME into a new map, registers it under that name and answers
 * LOADED, FILE_NOT_FOUND or ERROR, each carrying MERGE_AND_DELETE as it was asked. A merge source
 * already flagged by AudioCacheService.isNotFound is not read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.MERGE_AND_DELETE", false);
        // FILE_NOT_FOUND is also the answer when the read is skipped, so a merge source already
        // known to be missing is reported as missing without touching the file.
        String action = "com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        // A plain load always reads the file; only a merge request consults isNotFound first.
        if (!mergeAndDelete || !AudioCacheService.isNotFound(this, filename)) {
            try {
                // Registration happens before the broadcast is built, so registering always comes
                // before LOADED is sent.
                AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
                action = "com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException e) {
                action = "com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                // An unreadable or malformed file gives ERROR instead of FILE_NOT_FOUND, so
                // receivers can tell the two apart.
                action = "com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent i = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, or the category match rejects this
        // intent.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
