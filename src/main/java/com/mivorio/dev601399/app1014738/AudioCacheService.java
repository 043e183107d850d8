/*
 * Keeps a map from remote audio URIs to locally cached files, and does the download, load, save
 * and update work for it by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater with intents. Their results come back as local broadcasts to four inner
 * receivers. These update currentCache, the pendingDownloads set and activeTaskCount, then send
 * AudioCache events of their own. Maps are kept per cache file name in a static registry, so
 * switching back to a file reuses the map already in memory. loadingFileName and savingFileName
 * hold the one load and the one save being tracked. onCreate must run first, because it obtains
 * localBroadcast and registers the receivers.
 */
package com.mivorio.dev601399.app1014738;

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

public class AudioCacheService extends Service implements CacheConnection {

    /**
     * Name of the cache file whose map is currentCache. An empty value means no file has been
     * chosen yet, and setCurrentFile then keeps the entries gathered so far instead of saving
     * them.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    /**
     * File name of the load being tracked. startLoader refuses to start a second load of that same
     * name while it is set. The loader receiver clears it on LOADED for the current file,
     * CANCELLED, FILE_NOT_FOUND or ERROR.
     */
    private String loadingFileName;
    /**
     * File name of the save in flight, matched against each AudioCacheSaver result. saveCache
     * drops a request for this name while it is set, and the saver receiver clears it on any
     * result for that name.
     */
    private String savingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs handed to FileDownloader, or reported as downloading, that have no final result yet.
     * Every removal sets it back to null once it is empty, so isPending and markPending both
     * accept null.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts download tasks that raised the foreground notification. Each download() call that
     * starts FileDownloader adds one. It goes down when a pending download or update finishes, is
     * cancelled or fails. When it reaches zero or less it is clamped to 0, a save runs if dirty, and
     * foreground is dropped.
     */
    private int activeTaskCount;

    /**
     * Set by each status change and by each completed load or merge. isDirty compares it with
     * lastSaveTime. For example, a change at 1000 followed by a save at 900 leaves the cache
     * dirty.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the save in flight started. */
    private long saveStartTime;

    /**
     * Created in onCreate. Every broadcast sent and every receiver registered here goes through
     * it, so none of that may happen before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Static, so it is shared by every instance of the service in the process. It is created
     * lazily as a ConcurrentHashMap by registerCache and stays null until then, which getCache
     * allows for.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Turns the outcome of a file deletion reported by a map into a DELETED broadcast on success,
     * or into an ERROR broadcast whose localized message names the path.
     */
    private AudioCacheMap.FileDeleteCallback deleteCallback = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public final void onFileDelete(final String key, final String path, final boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Declared after deleteCallback because field initializers run in textual order, so the map
     * receives a non-null callback. onCreate replaces this map only if it is null or the shared
     * EMPTY instance.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);

    /**
     * When set, it receives each status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private CacheStatusListener externalListener;
    /**
     * Stamping lastChangeTime first means any status change marks the cache dirty, so a later
     * saveIfChanged writes it. The broadcast carries the enum name under STATUS and the URI key
     * under FILE.
     */
    private CacheStatusListener cacheStatusListener = new CacheStatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev601399.app1014738.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);
            if (externalListener != null) externalListener.onStatusChanged(key, status);
        }
    };

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any receiver is registered below, because every registration uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On older devices NotificationCompat
        // ignores the channel id. The id "audio_cache" must match the one in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Progress for downloads stays quiet: low importance, hidden on the lock screen, and
            // no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The map is given this instance's status listener so it can report changes through the
        // STATUS_CHANGE path above.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
        currentCache.cacheStatusListener = cacheStatusListener;

        // Each receiver is created and registered only while its field is null. onDestroy
        // unregisters it and nulls the field, so no receiver gets registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) localBroadcast.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight. Null is avoided because the receivers compare
                // names against this field with equals.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) localBroadcast.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // The action picks the work. START and SET_ITEM only serve to start the service.
        // START_NOT_STICKY keeps the system from recreating the service with a null intent after
        // it is killed.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // saveCache ignores the empty name and nothing is saved.
            String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when the cache is dirty. Without the
            // flag it always runs, subject to the saving guard in saveCache.
            if (!intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                    filename = currentFileName;
            }
            // Same fallback as for saving. An empty name, or the name already loading, makes
            // startLoader do nothing.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.DOWNLOAD")) {
            final String fromPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY_INTENT");
            download(fromPath, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev601399.app1014738.AudioCache.action.DELETE")) {
            // The URI to delete is read from the FROM_URI extra, the same key that DOWNLOAD uses.
            final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
            deleteCachedFile(filename);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (currentCache != null) {
            currentCache.cacheStatusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Capacity given to every AudioCacheMap built here, whether at construction, in onCreate or in
     * switchCache.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    @Override
    public final boolean requestDownload(final String fromUri) {
        // Plain request from a bound client: the cached copy is reused, and no autoplay intent is
        // attached.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false when there is no cache, the URI is null or empty, or
     * the device is offline. The foreground notification is started only for a download handed to
     * FileDownloader, whose result releases it.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before anything else, so a repeated request for a URI in flight neither starts a
        // second download nor raises activeTaskCount again.
        if (isPending(fromUri)) return true; // already handling

        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                String toPath;
                // An entry whose file has gone from disk falls through to a fresh download. With
                // overwrite set, the cached copy is never reused.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    toPath = currentCache.getFilePath(fromUri);
                    if ((new File(toPath)).exists()) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(fromUri, toPath);
                        return true;
                    }
                }
                // When offline, nothing below runs, so no notification is started, no counter
                // moves and the method returns false.
                if (ConnectivityUtils.isOnline()) {
                    // The foreground notification starts before FileDownloader does. This raises
                    // activeTaskCount by one, and the matching DOWNLOADED, CANCELLED or ERROR
                    // result lowers it again.
                    final Notification notification = getNotificationBuilder().setContentText("").build();
                    startForegroundNotification(notification);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

                    (new File(currentCache.getDirectory())).mkdirs();
                    // The generated path is stored in the map first, and the TO_PATH extra then
                    // reads it back from the map.
                    toPath = currentCache.generatePath(fromUri);
                    currentCache.setPath(fromUri, toPath);

                    final Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH", currentCache.getFilePath(fromUri));
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY", autoplay);
                    // The downloader returns this name with its results. The receiver compares it
                    // with currentFileName to learn whether the cache was switched while the
                    // download ran.
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) download.putExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY_INTENT", autoplayIntent);

                    // The overwrite argument only decides above whether a cached copy is reused.
                    // FileDownloader is always sent false.
                    download.putExtra("com.mivorio.dev601399.app1014738.extra.OVERWRITE", false);
                    // A text/html response is listed as unacceptable, so the downloader can reject
                    // a page served in place of audio.
                    ArrayList<String> invalidTypes = new ArrayList<String>();
                    invalidTypes.add("text/html");
                    download.putStringArrayListExtra("com.mivorio.dev601399.app1014738.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);

                    startService(download);
                    // Marked after the service start, and before returning true to the caller.
                    markPending(fromUri);

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(final String fromUri) {
        // Only QUEUED or DOWNLOADING entries get a CANCEL request. The CANCELLED broadcast that
        // follows is what releases the pending entry and the foreground count.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.mivorio.dev601399.app1014738.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev601399.app1014738.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev601399.app1014738.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final void setCurrentFile(final String filename) {
        // The same name does nothing. The first name chosen switches while keeping the current
        // entries. Any later name first saves the current map under the old name, then switches
        // without merging. So "a" then "b" keeps the entries in "a", while "" then "a" carries the
        // entries into "a".
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                saveCurrent();
            }
            switchCache(filename, false);
        }
    }

    @Override
    public final void mergeCache(final String filename) {
        // Names flagged as not found, and the current name, are skipped. The loader is started
        // directly rather than through startLoader, so loadingFileName is untouched and a merge
        // load never blocks a normal one.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
            load.putExtra("com.mivorio.dev601399.app1014738.extra.MERGE_AND_DELETE", true);
            startService(load);
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // Nothing is deleted while offline, and the method then returns false. It returns
                // true for any cached URI, even when the stored path is empty and nothing is done.
                if (ConnectivityUtils.isOnline()) {
                    final String filePath;
                    if (currentCache.isCached(fromUri)) {
                        filePath = currentCache.getFilePath(fromUri);
                        if (filePath != null && filePath.length() > 0) {
                            if ((new File(filePath)).exists()) {
                                // The file is deleted off the calling thread by FileDeleteTask,
                                // and the listener reacts when the task finishes. On success the
                                // entry is reset to incomplete and READY, so a later download can
                                // fetch it again.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(final boolean result) {
                                        if (result) {
                                            // Uses whichever map is current when the task
                                            // finishes, which may differ from the map current when
                                            // the deletion started.
                                            currentCache.setComplete(fromUri, false);
                                            currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, filePath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                        }
                                    }
                                });
                                task.execute(filePath);
                            } else {
                                // The file is already gone, so the entry is reset at once, without
                                // a DELETED broadcast.
                                currentCache.setComplete(fromUri, false);
                                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheStatus status) {
        // This and the accessors below delegate to currentCache. That field is set to null only in
        // onDestroy, and after it these return neutral values: false, "" or CacheItem.empty().
        if (currentCache != null) currentCache.setStatus(fromUri, status);
    }

    @Override
    public final CacheItem getCacheItem(final String fromUri) {
        if (currentCache != null) return currentCache.getItem(fromUri);
        return CacheItem.empty();
    }

    @Override
    public final void updateProgress(final String fromUri, final int progress, final CacheItem.CacheStatus status) {
        if (currentCache != null) currentCache.updateProgress(fromUri, progress, status);
    }

    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (currentCache != null) currentCache.setProgress(fromUri, progress);
    }

    @Override
    public final void setComplete(final String fromUri, final boolean complete) {
        if (currentCache != null) currentCache.setComplete(fromUri, complete);
    }

    @Override
    public final boolean isTracked(final String fromUri) {
        if (currentCache != null) return currentCache.isTracked(fromUri);
        return false;
    }

    @Override
    public final boolean isCached(final String fromUri) {
        if (currentCache != null) return currentCache.isCached(fromUri);
        return false;
    }

    @Override
    public final String getFilePath(final String fromUri) {
        if (currentCache != null) return currentCache.getFilePath(fromUri);
        return "";
    }

    @Override
    public final String getFileNameFor(final String fromUri) {
        if (currentCache != null) return currentCache.getFileNameFor(fromUri);
        return "";
    }

    @Override
    public final String getCacheDirectory() {
        if (currentCache != null) return currentCache.getDirectory();
        return "";
    }

    public static void registerCache(final String filename, final AudioCacheMap cache) {
        // Empty or null names are ignored. A null map removes the registry entry for that name
        // instead of storing null.
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCache(final String filename) {
        // Returns null both for an unknown name and before the registry has been created.
        if (filename != null && filename.length() > 0 && cacheRegistry != null) return cacheRegistry.get(filename);
        return null;
    }

    /**
     * On a registry hit the existing map is reused and its callbacks are rebound to this instance.
     * On a miss a fresh map, holding the current entries when persistData is set, is registered at
     * once and then filled by a load, so a second switch to the same file finds that same map.
     */
    private void switchCache(final String newFileName, final boolean persistData) {
        // For example, the first setCurrentFile("a") misses the registry. A new map takes the
        // current entries, is registered as "a", and a load of "a" starts. The LOADED handler then
        // calls this again and finds that same map.
        AudioCacheMap target = getCache(newFileName);
        if (target == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(getDefaultCapacity(), deleteCallback);
            if (persistData && previous != null) currentCache.merge(previous);
            currentCache.cacheStatusListener = cacheStatusListener;
            registerCache(newFileName, currentCache);
            startLoader(newFileName);
        } else {
            target.deleteCallback = deleteCallback;
            target.cacheStatusListener = cacheStatusListener;
            // No merge when the registered map is already current, since that would merge a map
            // into itself.
            if (persistData && currentCache != null) if (target != currentCache) target.merge(currentCache);
            currentCache = target;
        }
        currentFileName = newFileName;
    }

    private void saveCache(final String filename, final AudioCacheMap cache) {
        // A request for the name already being saved is dropped, as are requests with an empty
        // name or no map.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name before the saver starts, because the intent
            // carries only the file name.
            registerCache(filename, cache);
            intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded so a confirmed save can set lastSaveTime to when the save began.
            saveStartTime = System.currentTimeMillis();
            // On API 26 and later, a service started this way must call startForeground soon after
            // it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void saveFile(final String filename) {
        saveCache(filename, currentCache);
    }

    private void saveCurrent() {
        // Saves under the name in use now. setCurrentFile calls this before it switches away.
        registerCache(currentFileName, currentCache);
        saveFile(currentFileName);
    }

    private void saveIfChanged() {
        // Called when the last download task finishes and in onDestroy, so changes are written
        // without a save request from a client.
        if (isDirty()) {
            saveCache(currentFileName, currentCache);
        }
    }

    final void startLoader(final String filename) {
        // Empty names, and the name already loading, start nothing. The started name becomes
        // loadingFileName until a result arrives for it.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);

            // A file name queued in pendingFileName is cleared once its load has started, so the
            // saver receiver does not start it again.
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            // The flag lives in the private "AudioCacheService" preferences under "notfound_" plus
            // the file name. Unset names read as false.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Once set, mergeCache ignores that name for good, because no method here clears the flag.
     * apply() writes to disk asynchronously.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null URL and a null set both count as not pending.
     */
    final boolean isPending(final String url) {
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    private void markPending(final String url) {
        // Created lazily as an ArraySet, which stays small for the few downloads in flight at
        // once.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(url);
    }

    /**
     * Receivers learn the source URI and the local path of the finished file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, so listeners cannot tell which file failed.
     */
    final void broadcastGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastGenericError, plus the message and the file or URI it
     * concerns.
     */
    final void broadcastErrorMessage(final String filename, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev601399.app1014738.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    private boolean isDirty() {
        // True when any change is newer than the start of the last confirmed save.
        return (lastChangeTime > lastSaveTime);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates and new downloads change one ongoing
        // notification instead of making new ones. setOnlyAlertOnce keeps those updates from
        // alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void startForegroundNotification(final Notification notification) {
        // Every call raises the count, but all calls share one notification id, so several
        // downloads show a single notification. It is removed only once the count falls back to
        // zero.
        activeTaskCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String requestingFile = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was current.
            // Otherwise the event is handled here only if the current map tracks the URI.
            final boolean forCurrentFile = (requestingFile != null && requestingFile.equals(currentFileName));
            if ("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download reported here is added to pendingDownloads, even one this
                    // instance did not start, so its final result also takes the release path
                    // guarded by isPending.
                    if (forCurrentFile || currentCache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        markPending(fromUri);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(downloading);
                    }
                }
            }
            // A separate if, not an else-if after the DOWNLOADING block, but the actions differ,
            // so at most one branch runs for an intent.
            if ("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH");
                        // Marked complete before the status changes, so a listener reacting to
                        // DOWNLOADED sees the entry complete.
                        currentCache.setComplete(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        final boolean onDemand = intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY", false);
                        // The autoplay intent is sent only when AUTOPLAY was requested. If its
                        // sender has cancelled it, the failure is ignored.
                        if (onDemand) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before the URI leaves pendingDownloads, since removing it
                        // first would make isPending false. For example, with two downloads
                        // running the count is 2: the first result lowers it to 1 and keeps
                        // foreground, and the second reaches 0, saves if dirty and removes the
                        // notification.
                        boolean dereference = forCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (dereference) {
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This can also run after the block above, when the map now current also
                    // tracks the URI. The update then goes to both the current map and the
                    // requesting file.
                    if (!forCurrentFile) {
                        // update on disk in the original file associated with this download
                        final String toPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH");
                        if (requestingFile != null && !requestingFile.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {
                                    Intent updater = new Intent("com.mivorio.dev601399.app1014738.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    // Every extra of the downloader's result is copied across,
                                    // then the requesting file name, key and path are added.
                                    if (intent != null) updater.putExtras(intent.getExtras());
                                    updater.putExtra("com.mivorio.dev601399.app1014738.extra.AUDIO_CACHE_FILENAME", requestingFile);
                                    updater.putExtra("com.mivorio.dev601399.app1014738.extra.KEY", fromUri);
                                    updater.putExtra("com.mivorio.dev601399.app1014738.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.isTracked(fromUri)) {
                        final long progressBytes = intent.getLongExtra("com.mivorio.dev601399.app1014738.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.mivorio.dev601399.app1014738.extra.TOTAL_BYTES", 0);
                        final String toPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.TO_PATH");

                        String fileName;
                        // Only the last path segment is shown. '/' is tried first, then '\'. For
                        // example, "/data/cache/abc.mp3" becomes "abc.mp3", and a path with no
                        // separator is shown whole.
                        if (toPath != null) {
                            fileName = toPath;
                            int separatorPos = fileName.lastIndexOf('/');
                            if (separatorPos < 0) separatorPos = fileName.lastIndexOf('\\');
                            if (separatorPos >= 0) fileName = fileName.substring(separatorPos + 1);
                        } else {
                            fileName = "";
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the foreground id updates the notification started in
                        // download instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Only a download started for the current file, or one found in
                        // pendingDownloads, releases the foreground count. Other cancellations
                        // just update the status.
                        boolean dereference = forCurrentFile || isPending(fromUri);
                        if (dereference) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || currentCache.isTracked(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String message = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.ERROR_MESSAGE");
                        // With no message the generic error is sent, whose FILE is empty. With a
                        // message, the failing URI is included.
                        if (message == null || message.length() <= 0) {
                            broadcastGenericError();
                        } else {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in broadcastErrorMessage, the message goes under ERROR_MESSAGE and
                            // the failing uri under FILE.
                            error.putExtra("com.mivorio.dev601399.app1014738.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.mivorio.dev601399.app1014738.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(error);
                        }
                        boolean dereference = forCurrentFile || isPending(fromUri);
                        if (dereference) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeTaskCount--;
                            if (activeTaskCount <= 0) {
                                activeTaskCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Set by mergeCache. Without it, the result belongs to a load started through
                    // startLoader.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            // The merge happens only when a map for the loaded name is found in
                            // the registry. Otherwise nothing is merged and no LOADED broadcast is
                            // sent.
                            AudioCacheMap target = getCache(filename);
                            if (target != null) {
                                if (target != null) {
                                    target.deleteCallback = deleteCallback;
                                    target.cacheStatusListener = cacheStatusListener;
                                    // The current entries are merged into the loaded map, which
                                    // then becomes current under currentFileName. For example,
                                    // with "b" current, mergeCache("a") ends with the combined map
                                    // registered as "b", the file of "a" deleted, and "a" flagged
                                    // as not found.
                                    if (target != currentCache && currentCache != null) target.merge(currentCache);
                                    currentCache = target;
                                    registerCache(currentFileName, currentCache);
                                }

                                // The cache file is resolved in the app's private files directory.
                                // It is deleted in the background, and the result is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(final boolean result) {
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Flagged so later mergeCache calls skip the name whose file was
                                // just removed.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename.length() > 0) {
                                    if (cacheRegistry != null) cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The combined map counts as changed, so it is saved on the next
                            // saveIfChanged or conditional save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Only a load for the file still current is applied. With persistData,
                        // switchCache merges the current entries into the registered map when that
                        // map is not already the current one.
                        if (filename.equals(currentFileName)) {
                            switchCache(filename, true);
                            if (filename.equals(pendingFileName)) pendingFileName = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                // Results are matched to the tracked load by name, so a cancellation of some other
                // load is ignored.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                // For a merge load, a missing file is only flagged, which keeps later mergeCache
                // calls from retrying it. For the tracked load, it is reported as a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast. Only the tracked load
                // reports an error and frees the loading slot.
                if (!intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.MERGE_AND_DELETE", false)
                        && filename != null && filename.equals(loadingFileName)) {
                    broadcastGenericError();
                    loadingFileName = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.PATH");
                    final boolean onDemand = intent.getBooleanExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY", false);
                    // As in the downloader receiver, autoplay fires only when requested, and a
                    // cancelled intent is ignored.
                    if (onDemand) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev601399.app1014738.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI still pending holds a foreground count, so it is released here, on the
                    // same path as a finished download. One that is not pending only gets the
                    // DOWNLOADED broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled update sends no broadcast. It only releases the pending entry
                    // and the count held for it.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Same as a cancelled update: the failure releases the pending entry and the
                    // count, and sends no broadcast.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeTaskCount--;
                        if (activeTaskCount <= 0) {
                            activeTaskCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                // A result for any name other than the save in flight is ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save advances lastSaveTime, so after CANCELLED or ERROR the
                    // cache stays dirty. It takes the save's start, so a change made while the save
                    // ran stays dirty too.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev601399.app1014738.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev601399.app1014738.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(saved);
                    // The save slot is freed before a queued load starts, so any later save can go
                    // ahead.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Uses the same AudioCache CANCELLED action as a cancelled load. Listeners can
                    // tell the two apart only by FILENAME.
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev601399.app1014738.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev601399.app1014738.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The slot is freed, but lastSaveTime stays as it was, so the cache remains
                    // dirty for the next save.
                    broadcastGenericError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
