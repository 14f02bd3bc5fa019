/*
 * A plain mutable record whose fields are package-private, so AudioCacheMap can change them under
 * its lock. Code outside the package reads it only through the final getters, usually on a copy.
 */
package com.mellazo.roqyah.aldusty;

/**
 * One entry of an AudioCacheMap: the local file name (relative to the map's directory), whether
 * that file holds the download, the item's status and its download progress.
 */
public class CacheItem {

    public enum ItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filename = "";
    boolean cached;
    ItemStatus status = ItemStatus.READY;
    int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Every field is a string, a primitive or an enum value, so the copy shares nothing that can
     * change.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filename = filename;
        item.cached = cached;
        item.status = status;
        item.progress = progress;
        return item;
    }

    public final String getFilename() {
        return filename;
    }

    public final boolean isCached() {
        return cached;
    }

    public final ItemStatus getStatus() {
        return status;
    }

    public final int getProgress() {
        return progress;
    }
}
