/*
 * Keeps cache items in memory per source uri, gives their files names in one folder, and turns the
 * whole set into JSON and back. The setters add an entry on first use, readers return copies or
 * plain values, and save and load move the map to and from an app file. mergeFrom copies another
 * map's items over this one. Status changes and deleted old files are reported to the two volatile
 * listeners only after the lock is released, so listener code never runs while the map is locked.
 */
package com.mellazo.roqyah.aldusty;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The items of one cache file keyed by source uri, and the folder that holds their audio files.
 * The workers use maps from their own threads, so every access locks the map; the listeners are
 * called outside the lock.
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Each listener is read once into a local before use, so a listener swapped by another thread
     * is either called in full or not at all.
     */
    volatile AudioCacheApi.AudioCacheListener statusListener;
    volatile MapListener listener;

    /**
     * Guarded by this object's lock; every access in this class happens inside a synchronized
     * block or method.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Item file names are relative to this folder; load replaces it with the saved folder when the
     * file has one.
     */
    private String directory = new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /**
     * The items of map are the newer ones and replace those under the same uri.
     */
    public void mergeFrom(AudioCacheMap map) {
        // Copies are taken under the source's lock and stored under this map's lock separately, so
        // the two locks are never held together. Later changes to the source do not reach this
        // map.
        Map<String, CacheItem> newer = new HashMap<String, CacheItem>();
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                newer.put(entry.getKey(), entry.getValue().copy());
            }
        }
        synchronized (this) {
            items.putAll(newer);
        }
    }

    /**
     * Caller must hold the lock. Creates a READY entry on first use, so every setter adds the uri;
     * contains then reports true even for a uri that was only given a progress.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    /**
     * Readers never add an entry; an unknown uri reads as not cached.
     */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setStatus(String uri, CacheItem.ItemStatus status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            // Setting the same status twice reports nothing the second time, e.g. QUEUED then
            // QUEUED gives one callback. Setting READY on a new uri gives none, since new items
            // start READY.
            changed = item.status != status;
            item.status = status;
        }
        AudioCacheApi.AudioCacheListener l = statusListener;
        if (changed && l != null) {
            l.onStatusChanged(uri, status);
        }
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // An item with no file name yet gives an empty string instead of the folder itself.
        if (item != null && item.filename.length() > 0) {
            return new File(directory, item.filename).getAbsolutePath();
        }
        return "";
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * This gives a name that no item uses and no file in the directory has, like a1.mp3, with
     * the extension of the uri's last path segment.
     */
    public synchronized String createFilename(String uri) {
        String segment = Uri.parse(uri).getLastPathSegment();
        int dot = segment != null ? segment.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? segment.substring(dot) : "";
        Set<String> used = new HashSet<String>();
        for (CacheItem item : items.values()) {
            used.add(item.filename);
        }
        // Counts up from 1 past names held by items or present on disk; with a1.mp3 held by an
        // item and a2.mp3 on disk, the result is a3.mp3. Names are compared with their extension,
        // so a1.ogg does not block a1.mp3.
        for (int n = 1; ; n++) {
            String filename = "a" + n + extension;
            if (!used.contains(filename) && !new File(directory, filename).exists()) {
                return filename;
            }
        }
    }

    /**
     * An item given a new file is no longer cached, and its old file, if it exists, is deleted
     * and reported to listener.
     */
    public void setFilename(String uri, String filename) {
        String oldPath = "";
        synchronized (this) {
            CacheItem item = item(uri);
            // Giving the same name again changes nothing and keeps cached; a first name (none
            // before) deletes nothing.
            if (item.filename.length() > 0 && !item.filename.equals(filename)) {
                oldPath = new File(directory, item.filename).getAbsolutePath();
                item.cached = false;
            }
            item.filename = filename;
        }
        // The delete runs outside the lock. The length check keeps the empty default path from
        // ever being deleted.
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && oldFile.exists()) {
            // A failed delete is still passed to the listener, with success false.
            boolean success = oldFile.delete();
            MapListener l = listener;
            if (l != null) {
                l.onFileDeleted(uri, oldPath, success);
            }
        }
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The caller gets a copy and cannot change the stored entry; an unknown uri gives a fresh
        // READY item without adding it.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * This writes the map as JSON to the app's file filename.
     */
    public void save(Context context, String filename) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        // The JSON is built under the lock and written after it, so slow disk writes never block
        // other threads using the map.
        synchronized (this) {
            JSONObject jsonItems = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                jsonItems.put(entry.getKey(), new JSONObject().put("filename", item.filename)
                        .put("cached", item.cached).put("status", item.status.name()).put("progress", item.progress));
            }
            json.put("directory", directory).put("items", jsonItems);
        }
        // MODE_PRIVATE replaces any earlier content of the file instead of appending.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * This reads the app's file filename; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        // A file with no directory entry keeps the default folder.
        map.directory = json.optString("directory", map.directory);
        // The items object is required; without it this throws JSONException.
        JSONObject jsonItems = json.getJSONObject("items");
        Iterator<String> keys = jsonItems.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jsonItem = jsonItems.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.filename = jsonItem.optString("filename");
            item.cached = jsonItem.optBoolean("cached");
            // A missing status reads as READY.
            item.status = CacheItem.ItemStatus.valueOf(jsonItem.optString("status", "READY"));
            item.progress = jsonItem.optInt("progress");
            map.items.put(key, item);
        }
        return map;
    }
}
