/*
 * Gives each test a freshly started AudioCacheService and a receiver that records every watched
 * local broadcast in order. It also provides helpers to make cached files, run the main looper and
 * run worker services. AsyncTasks run their background work inline, so only main-looper callbacks
 * wait for idle. Workers the service starts are not run on their own: a test passes the started
 * intent to run or runNext, which creates the worker, drains its thread and delivers its
 * broadcasts.
 */
package com.mellazo.roqyah.aldusty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts AudioCacheService as an app would, records its broadcasts and runs the workers it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestBase {

    /**
     * Prefixes that tests join with a short name, as in BROADCAST + "DELETED".
     */
    static final String ACTION = "com.mellazo.roqyah.aldusty.AudioCache.action.";
    static final String BROADCAST = "com.mellazo.roqyah.aldusty.AudioCache.broadcast.";
    static final String EXTRA = "com.mellazo.roqyah.aldusty.extra.";

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUpService() {
        app = RuntimeEnvironment.getApplication();
        // Both are static: a service of an earlier test would hear this test's broadcasts.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The state is set to mounted, so StorageHelper.isWritable reports true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs on the calling thread; onPostExecute still waits for the main
        // looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Created and started with the START action, as an app would do.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START")).create().startCommand(0, 1);
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        // Only these service broadcasts are recorded, plus FileDownloader PROGRESS; other worker
        // answers are not.
        for (String name : new String[] {"STATUS_CHANGE", "ERROR", "DELETED", "SAVED", "LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"}) {
            filter.addAction(BROADCAST + name);
        }
        filter.addAction("com.mellazo.roqyah.aldusty.FileDownloader.broadcast.PROGRESS");
        // Every broadcast here carries CATEGORY_DEFAULT, and a filter without it would reject
        // them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        }, filter);
    }

    void onBroadcast(Intent intent) {
        received.add(intent);
    }

    /**
     * Matches only the service's broadcast prefix, so recorded FileDownloader PROGRESS intents are
     * never returned.
     */
    List<Intent> received(String name) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(BROADCAST + name)) {
                list.add(intent);
            }
        }
        return list;
    }

    /**
     * Gives uri a cached file, named name, in the map's directory.
     */
    File cachedFile(String uri, String name) throws Exception {
        File file = new File(service.cacheMap.getDirectory(), name);
        file.getParentFile().mkdirs();
        // Fails the test when the name is already taken on disk.
        assertTrue(file.createNewFile());
        // The name is set before the flag, because giving an item a new name clears cached.
        service.cacheMap.setFilename(uri, name);
        service.setItemFlag(uri, true);
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the worker the service started last, waits for its thread and delivers its answers.
     */
    <T extends IntentService> T runNext(Class<T> workerClass) {
        return run(workerClass, shadowOf(app).getNextStartedService());
    }

    <T extends IntentService> T run(Class<T> workerClass, Intent next) {
        // Fails when the started intent targets a different worker.
        assertEquals(workerClass.getName(), next.getComponent().getClassName());
        T worker = Robolectric.buildService(workerClass, next).create().startCommand(0, 1).get();
        // mServiceLooper is the IntentService's own worker looper; idling it runs onHandleIntent
        // before the main looper delivers the broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
        idle();
        return worker;
    }
}
