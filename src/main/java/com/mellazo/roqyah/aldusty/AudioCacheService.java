/*
 * Keeps an in-memory map of audio items keyed by source URL, tracks each item's download status,
 * and drives helper services that download, save, load and update cache files, talking to them
 * only through local broadcasts. Public methods and start commands start those helpers; four
 * receivers take their replies, update the active map and re-announce the results as AudioCache
 * broadcasts. Status changes reported by the map stamp lastChangeTime and finished saves move
 * lastSaveTime, so a save is repeated only when something changed after the last one began. A
 * static registry shares maps by cache filename, and the service stays in the foreground while
 * downloadCount is above zero.
 */
package com.mellazo.roqyah.aldusty;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the active map belongs to. It stays empty until selectFile sets it,
     * is the default for SAVE_CACHE and LOAD_CACHE commands, and is stamped on every download so
     * replies can be matched to the active map.
     */
    String currentFilename = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Active map. The constructor creates it, selectFile and merge-and-delete loads replace it,
     * and onDestroy sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap;

    /**
     * Each receiver is registered once in onCreate, guarded by its null check, and unregistered
     * and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is in flight, or empty when none. startSaver refuses a second
     * save of the same name until a saver reply clears it.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is in flight, or empty when none; loadFile refuses to start a
     * second load of the same name.
     */
    private String loadingFilename;
    /**
     * A load requested for the file currently being saved waits here; any saver reply for that
     * file starts it.
     */
    private String pendingFilename = "";

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates change the same notification instead of posting
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * These timestamps come from currentTimeMillis and are compared only with each other. A save
     * counts from the time its saver was started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copied into lastSaveTime only when the saver reports SAVED. Because the start time is used
     * rather than the reply time, a change made while the save runs stays unsaved: started at
     * 1000, changed at 1005, reply at 1010 gives lastSaveTime 1000 and 1005 > 1000, so
     * saveIfChanged saves again.
     */
    private long saveStartTime;
    /**
     * Source URLs whose downloader is running. The set is created on first use and set back to
     * null whenever it becomes empty; isDownloading treats null as empty.
     */
    private Set<String> downloadingItems;
    /**
     * Downloads that still hold the foreground notification. download() raises it and the
     * receivers lower it, clamping at 0; the service leaves the foreground when it reaches 0.
     */
    private int downloadCount;

    /**
     * Static, so it outlives any single instance and is shared by all code in the process. It is
     * created lazily by registerMap and is read through getMap, which returns null before it
     * exists.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * At most one external callback, notified after each status broadcast; setListener replaces it
     * and null turns it off.
     */
    private AudioCacheApi.AudioCacheListener listener;

    /**
     * Attached to every map this service adopts, so that deletion results reported by the map
     * become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastError(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Becomes the map's statusListener. It stamps lastChangeTime first, so the change will be
     * saved, then broadcasts STATUS_CHANGE with the status name and forwards the change to the
     * external listener if one is set.
     */
    private AudioCacheApi.AudioCacheListener itemListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public final void onStatusChanged(String fromUri, CacheItem.ItemStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent i = new Intent();
            i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mellazo.roqyah.aldusty.extra.STATUS", newStatus.name());
            i.putExtra("com.mellazo.roqyah.aldusty.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(fromUri, newStatus);
            }
        }
    };

    /**
     * A map exists from construction so that accessors work before onCreate; onCreate keeps it
     * unless it is null or the EMPTY instance.
     */
    public AudioCacheService() {
        super();
        cacheMap = new AudioCacheMap(mapListener);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for that name, so callers
     * can unregister with registerMap(name, null).
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                audioCacheMaps.put(filename, map);
            } else {
                audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under that name.
     */
    public static AudioCacheMap getMap(String filename) {
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            return audioCacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Reads the flag that markNotFound writes in the private "AudioCacheService" preferences;
     * false when the flag was never set. filename must not be null here, since length() is called
     * on it directly.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                String key = "notfound_" + filename;
                return settings.getBoolean(key, false);
            }
        }
        return false;
    }

    /**
     * Persists a "notfound_" + filename flag set to true; apply() writes it in the background.
     * Nothing in this class ever sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This is a strict comparison of two currentTimeMillis values; a change in the same
     * millisecond as the start of the last save counts as saved.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Used wherever work finishes (last download done, service destroyed) so the current file is
     * written only when it changed after the last save began.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Skips a null or empty name, a null map, or a name already being saved. The map is registered
     * under the name before the saver starts because only the name travels in the intent.
     * saveStartTime is recorded here for the SAVED reply.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only where notification channels exist; getNotificationBuilder
        // posts on the "audio_cache" id, so this must run before any download starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // Keeps a map supplied earlier through the constructor; only a missing one or the EMPTY
        // instance is replaced. The status listener is attached here rather than in the
        // constructor.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;
        if (downloaderReceiver == null) {
            // Each receiver listens for its helper's actions with CATEGORY_DEFAULT, which matches
            // the category every helper broadcast here carries.
            IntentFilter filter = new IntentFilter("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared together with registering the receiver, so no stale name can block the first
            // save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared for the same reason as savingFilename, so the first load is not refused.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before cacheMap is set to null, so no reply can reach a receiver
     * that reads the map. savingFilename is cleared first, so the final saveIfChanged is not
     * refused even if a save of the same file is still running.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching both listeners stops a map kept in the static registry from calling back
            // into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent must be non-null and have an action, since getAction() is dereferenced directly.
     * START and SET_ITEM only ensure the service is running, and START_NOT_STICKY means the system
     * does not restart it with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.START")) {
        } else if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file; if both are empty,
            // saveCache and startSaver do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a status change came after the
            // last save began; without it the save is unconditional.
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Same fallback as the save command; loadFile ignores an empty name.
            loadFile(filename);
        } else if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY_INTENT");
            // The autoplay PendingIntent is passed on to the downloader and fired by a receiver
            // once the file is ready.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mellazo.roqyah.aldusty.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
            deleteFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Carries the source URL in FILE and the message in ERROR_MESSAGE.
     */
    final void broadcastError(String fromUri, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Same ERROR action as broadcastError but with an empty FILE and no ERROR_MESSAGE; used when a
     * helper fails without a usable message or URI.
     */
    final void broadcastEmptyError() {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Puts the name in FILENAME, whereas the error broadcasts use FILE.
     */
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI", fromUri);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI", fromUri);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * With no registered map for the name, an empty map is created, registered and filled by
     * starting a load; when the LOADED reply for the current file arrives, this runs again with
     * keepCurrentFileData true. An existing map gets both listeners reattached and, if asked, the
     * current map's data merged into it unless it is the same object. currentFilename is set
     * before any reply can arrive.
     */
    final void selectFile(String filename, boolean keepCurrentFileData) {
        AudioCacheMap newMap = getMap(filename);
        if (newMap == null) {
            newMap = new AudioCacheMap(mapListener);
            newMap.statusListener = itemListener;
            registerMap(filename, newMap);
            loadFile(filename);
        } else {
            newMap.listener = mapListener;
            newMap.statusListener = itemListener;
            if (keepCurrentFileData && cacheMap != null && newMap != cacheMap) {
                newMap.mergeFrom(cacheMap);
            }
        }
        cacheMap = newMap;
        currentFilename = filename;
    }

    /**
     * Creates the set on first use to pair with the null-when-empty rule the receivers apply.
     */
    private void addDownloading(String fromUri) {
        if (downloadingItems == null) {
            downloadingItems = new ArraySet<String>();
        }
        downloadingItems.add(fromUri);
    }

    /**
     * Null-safe: false for a null URI or when no download is tracked.
     */
    final boolean isDownloading(String fromUri) {
        if (downloadingItems != null && fromUri != null) {
            return downloadingItems.contains(fromUri);
        }
        return false;
    }

    /**
     * Starting the same file again while it is still loading is ignored. loadingFilename is
     * cleared by the loader's LOADED (current file only), CANCELLED, FILE_NOT_FOUND or ERROR
     * replies. A load of the file being saved waits in pendingFilename until the save ends.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            // Returning here leaves loadingFilename untouched, so the deferred load can still
            // start once the saver reply calls loadFile again.
            if (filename.equals(savingFilename)) {
                pendingFilename = filename;
                return;
            }
            // Unlike the saver, the loader is started with plain startService.
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);
            // A load started directly for the deferred name clears it, so a later saver reply does
            // not start it twice.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Always saves the active map, whatever name is given: saveCache("other") writes the current
     * data under "other".
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The notification is ongoing, alerts only once and shows no time; the same builder object is
     * reused for later progress text and bars.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Replaces any earlier listener; pass null to stop callbacks.
     */
    public final void setListener(AudioCacheApi.AudioCacheListener listener) {
        this.listener = listener;
    }

    /**
     * The item setters do nothing once onDestroy has set the map to null.
     */
    public final void setItemFlag(String sourceUrl, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(sourceUrl, flag);
        }
    }

    public final void updateProgress(String sourceUrl, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(sourceUrl, progress);
        }
    }

    public final void setItemStatus(String sourceUrl, CacheItem.ItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(sourceUrl, status);
        }
    }

    /**
     * No overwrite and no autoplay, so an item already cached with its file on disk is reported as
     * ALREADY_IN_CACHE instead of being fetched again.
     */
    public final boolean downloadIfMissing(String sourceUrl) {
        return download(sourceUrl, false, false, null);
    }

    /**
     * Returns true when the download was started, is already tracked, or the file is already
     * cached. Returns false when there is no map, sourceUrl is null or empty, or storage is not
     * writable. downloadCount is raised and the foreground notification posted only when a
     * downloader is started, and only the receivers lower the count.
     */
    public final boolean download(String sourceUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the null test, but isDownloading returns false for null, so a null URI
        // still ends at the final false.
        if (isDownloading(sourceUrl)) {
            return true;
        }
        if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0) {
            // The cached flag alone is not enough; if the file is gone, control falls through and
            // the item is downloaded again.
            if (!overwrite && cacheMap.isCached(sourceUrl)) {
                String destination = cacheMap.getPath(sourceUrl);
                File destinationFile = new File(destination);
                if (destinationFile.exists()) {
                    cacheMap.setStatus(sourceUrl, CacheItem.ItemStatus.READY);
                    Intent i = new Intent();
                    i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.ALREADY_IN_CACHE");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI", sourceUrl);
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH", destination);
                    broadcastManager.sendBroadcast(i);
                    return true;
                }
            }
            if (StorageHelper.isWritable()) {
                cacheMap.setStatus(sourceUrl, CacheItem.ItemStatus.QUEUED);
                // mkdirs() result is not checked; an existing directory is fine.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filename = cacheMap.createFilename(sourceUrl);
                cacheMap.setFilename(sourceUrl, filename);
                String destination = cacheMap.getPath(sourceUrl);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI", sourceUrl);
                i.putExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH", destination);
                i.putExtra("com.mellazo.roqyah.aldusty.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY", autoplay);
                // Stamps the active cache file on the request so the receiver can tell, through
                // isCurrent, whether a reply belongs to the active map or must be handed to the
                // updater.
                i.putExtra("com.mellazo.roqyah.aldusty.extra.AUDIO_CACHE_FILENAME", currentFilename);
                i.putExtra("com.mellazo.roqyah.aldusty.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached shortcut above is
                // skipped; the downloader itself is always told OVERWRITE false.
                i.putExtra("com.mellazo.roqyah.aldusty.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.mellazo.roqyah.aldusty.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                Notification notification = getNotificationBuilder().setContentText("").build();
                // Raised before startForeground so each started downloader holds one count,
                // released by exactly one DOWNLOADED, CANCELLED or ERROR path. Repeated
                // startForeground calls with the same id only refresh the notification.
                ++downloadCount;
                startForeground(R.id.audio_download_notification, notification);
                startService(i);
                addDownloading(sourceUrl);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the item is flagged cached, even if its path is empty; false when there is
     * no map, the URI is null or empty, storage is not writable or the item is not cached. An
     * existing file is deleted in the background and the callback reports the result.
     */
    public final boolean deleteFile(String sourceUrl) {
        if (cacheMap != null && sourceUrl != null && sourceUrl.length() > 0) {
            if (StorageHelper.isWritable() && cacheMap.isCached(sourceUrl)) {
                String path = cacheMap.getPath(sourceUrl);
                if (path != null && path.length() > 0) {
                    File item = new File(path);
                    if (item.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean success) {
                                if (success) {
                                    // The service may have been destroyed, and cacheMap nulled, meanwhile.
                                    if (cacheMap != null) {
                                        cacheMap.setCached(sourceUrl, false);
                                        cacheMap.setStatus(sourceUrl, CacheItem.ItemStatus.READY);
                                    }
                                    broadcastDeleted(sourceUrl, path);
                                } else {
                                    broadcastError(sourceUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                        return true;
                    } else {
                        // A file already missing is unflagged at once, with no DELETED broadcast.
                        cacheMap.setCached(sourceUrl, false);
                        cacheMap.setStatus(sourceUrl, CacheItem.ItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With no map, an empty item, false or "" is returned instead of null.
     */
    public final CacheItem getItem(String sourceUrl) {
        if (cacheMap != null) {
            return cacheMap.getItem(sourceUrl);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String sourceUrl) {
        if (cacheMap != null) {
            return cacheMap.contains(sourceUrl);
        } else {
            return false;
        }
    }

    public final boolean isCached(String sourceUrl) {
        if (cacheMap != null) {
            return cacheMap.isCached(sourceUrl);
        } else {
            return false;
        }
    }

    public final String getLocalPath(String sourceUrl) {
        if (cacheMap != null) {
            return cacheMap.getPath(sourceUrl);
        } else {
            return "";
        }
    }

    /**
     * A reply concerns the active map when its cache filename equals currentFilename or the map
     * already holds the URI. cacheMap is used without a null check, relying on onDestroy
     * unregistering this receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(currentFilename);
            // Downloads first seen here also enter downloadingItems, even though download() never
            // raised downloadCount for them.
            if ("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    final String destination = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
                    addDownloading(fromUri);
                    Intent i = new Intent();
                    i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI", fromUri);
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH", destination);
                    broadcastManager.sendBroadcast(i);
                }
            }
            // Both inner blocks can run for one reply: a URI held by the active map but stamped
            // with another cache file updates the active map and is also forwarded to the updater.
            if ("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        String localPath = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore
                                }
                            }
                        }
                        // Computed before the URI is removed, because isDownloading reads the same
                        // set.
                        boolean countInDownloading = isCurrent || isDownloading(fromUri);
                        if (downloadingItems != null) {
                            downloadingItems.remove(fromUri);
                            if (downloadingItems.isEmpty()) {
                                downloadingItems = null;
                            }
                        }
                        broadcastDownloaded(fromUri, localPath);
                        if (countInDownloading) {
                            --downloadCount;
                            // The clamp absorbs decrements for downloads that were only tracked
                            // through DOWNLOADING. When the last one ends, unsaved changes are
                            // saved and stopForeground(true) also removes the notification.
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // All the downloader's extras are copied, then the cache filename, KEY and
                    // PATH are set explicitly for the updater. Any empty field skips the forward.
                    if (!isCurrent) {
                        // The download belongs to another cache file: let the updater record it there
                        String destination = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && destination != null && !destination.isEmpty()) {
                            Intent i = new Intent("com.mellazo.roqyah.aldusty.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            i.putExtras(intent.getExtras());
                            i.putExtra("com.mellazo.roqyah.aldusty.extra.AUDIO_CACHE_FILENAME", filename);
                            i.putExtra("com.mellazo.roqyah.aldusty.extra.KEY", fromUri);
                            i.putExtra("com.mellazo.roqyah.aldusty.extra.PATH", destination);
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            }
            // Shows only the last path segment: "/a/b/x.mp3" becomes "x.mp3". A backslash is
            // searched only when there is no '/', and a path with neither is shown whole. Missing
            // byte counts default to 0; both are cast to int for setProgress.
            if ("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long progress = intent.getLongExtra("com.mellazo.roqyah.aldusty.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mellazo.roqyah.aldusty.extra.TOTAL_BYTES", 0);
                    String destination = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.TO_PATH");
                    String toPath = destination != null ? destination : "";
                    int lastSlash = toPath.lastIndexOf('/');
                    if (lastSlash < 0) {
                        lastSlash = toPath.lastIndexOf('\\');
                    }
                    if (lastSlash >= 0) {
                        lastSlash += 1;
                        toPath = toPath.substring(lastSlash);
                    }
                    Notification notification = getNotificationBuilder().setContentText(toPath).setProgress((int)total, (int)progress, false).build();
                    // Posting under the foreground id replaces the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // Marks the item CANCELLED and releases its slot; no AudioCache broadcast is sent.
            if ("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
                    boolean countInDownloading = isCurrent || isDownloading(fromUri);
                    if (countInDownloading) {
                        if (downloadingItems != null) {
                            downloadingItems.remove(fromUri);
                            if (downloadingItems.isEmpty()) {
                                downloadingItems = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // The error is re-broadcast with the downloader's message, or as an empty error when
            // there is none, before the slot is released.
            if ("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastEmptyError();
                    }
                    boolean countInDownloading = isCurrent || isDownloading(fromUri);
                    if (countInDownloading) {
                        if (downloadingItems != null) {
                            downloadingItems.remove(fromUri);
                            if (downloadingItems.isEmpty()) {
                                downloadingItems = null;
                            }
                        }
                        --downloadCount;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies for downloads recorded in another cache file. Any reply with a null or empty
     * KEY is dropped. A slot is released only if the URI is still tracked, so a download already
     * released by the downloader receiver is not counted twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                final String destination = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY", false);
                // Autoplay is fired here because the updater's extras carry the downloader's
                // AUTOPLAY and AUTOPLAY_INTENT.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mellazo.roqyah.aldusty.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }
                if (isDownloading(fromUri)) {
                    if (downloadingItems != null) {
                        downloadingItems.remove(fromUri);
                        if (downloadingItems.isEmpty()) {
                            downloadingItems = null;
                        }
                    }
                    broadcastDownloaded(fromUri, destination);
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // The URI is no longer tracked, so only the DOWNLOADED broadcast is sent and
                    // the count is left as it is.
                    broadcastDownloaded(fromUri, destination);
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isDownloading(fromUri)) {
                    if (downloadingItems != null) {
                        downloadingItems.remove(fromUri);
                        if (downloadingItems.isEmpty()) {
                            downloadingItems = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isDownloading(fromUri)) {
                    if (downloadingItems != null) {
                        downloadingItems.remove(fromUri);
                        if (downloadingItems.isEmpty()) {
                            downloadingItems = null;
                        }
                    }
                    --downloadCount;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Only a reply for the name in savingFilename counts, so replies for a save this instance did
     * not start, or from before onCreate reset the name, are ignored. savingFilename is cleared
     * before the deferred load starts, so loadFile does not defer it again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The start time, not now, becomes the save time; see saveStartTime.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction("com.mellazo.roqyah.aldusty.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.mellazo.roqyah.aldusty.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastEmptyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED is accepted only for the current file, or in merge-and-delete mode for any other
     * file. CANCELLED, FILE_NOT_FOUND and ERROR count only for the name in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                if (intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.MERGE_AND_DELETE", false)) {
                    // Merge the loaded map into the current one, then delete its file
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap source = getMap(filename);
                        if (source != null) {
                            source.listener = mapListener;
                            source.statusListener = itemListener;
                            if (source != cacheMap && cacheMap != null) {
                                source.mergeFrom(cacheMap);
                            }
                            cacheMap = source;
                            registerMap(currentFilename, cacheMap);
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete result is ignored; the not-found flag is set either
                                // way.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                }).execute(path);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (audioCacheMaps != null) {
                                audioCacheMaps.remove(filename);
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                } else {
                    if (filename != null && filename.length() > 0) {
                        if (filename.equals(currentFilename)) {
                            // Adopts whatever map is registered under the name, merging the
                            // current data into it unless it is the same object.
                            selectFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Stamping a change makes the next saveIfChanged write the merged
                            // result.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                // In merge-and-delete mode a missing file is only flagged not found, with no error
                // broadcast; otherwise the current load fails with an empty error.
                if (intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastEmptyError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mellazo.roqyah.aldusty.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mellazo.roqyah.aldusty.extra.FILENAME");
                // Errors during merge-and-delete loads are ignored and leave loadingFilename set.
                if (!intent.getBooleanExtra("com.mellazo.roqyah.aldusty.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(loadingFilename)) {
                    broadcastEmptyError();
                    loadingFilename = "";
                }
            }
        }
    }
}
