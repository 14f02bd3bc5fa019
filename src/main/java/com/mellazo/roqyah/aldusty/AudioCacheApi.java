/*
 * Declares what a bound client can do with the audio cache, with every call keyed by the source
 * URL. A client can read and change an item's flag, progress and status, start downloads and
 * deletes, and hear status changes through one listener.
 */
package com.mellazo.roqyah.aldusty;

import android.app.PendingIntent;

/**
 * What a bound client gets from AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {

    /**
     * Called with the item's uri and its new status each time that status changes.
     */
    interface AudioCacheListener {
        void onStatusChanged(String fromUri, CacheItem.ItemStatus newStatus);
    }

    void setListener(AudioCacheListener listener);

    void setItemFlag(String sourceUrl, boolean flag);

    void updateProgress(String sourceUrl, int progress);

    void setItemStatus(String sourceUrl, CacheItem.ItemStatus status);

    boolean downloadIfMissing(String sourceUrl);

    boolean download(String sourceUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteFile(String sourceUrl);

    CacheItem getItem(String sourceUrl);

    boolean hasItem(String sourceUrl);

    boolean isCached(String sourceUrl);

    String getLocalPath(String sourceUrl);
}
