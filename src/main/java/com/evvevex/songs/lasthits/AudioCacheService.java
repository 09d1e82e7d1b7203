/*
 * Runs an Android service that keeps a map from audio keys to cached files, starts separate
 * services to download, load, save and update that map, and turns their local broadcasts into the
 * service's own broadcasts. Callers bind, call the public methods, or send start intents. download
 * hands each key to FileDownloader and records it in pendingDownloads, and the receivers remove
 * that entry when the downloader or updater reports an end. activeCount keeps the foreground
 * notification up while downloads run; when it falls to zero, the map is saved if a status change
 * is newer than the last save, and the notification is removed. Maps are kept per cache file name
 * in a static registry shared by every instance, and cache together with currentFileName names the
 * one in use. loadingFileName and savingFileName stop a second load or save of the same file from
 * starting while one runs.
 */
package com.evvevex.songs.lasthits;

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

public class AudioCacheService extends Service implements CacheApi {

    /**
     * The map in use, registered in caches under currentFileName once a file is set. The item
     * methods below fall back to a default when it is null, as it is after onDestroy; getFilePath
     * and the receivers expect it to be non-null.
     */
    AudioCacheMap cache;
    /**
     * Name of the cache file whose map is in cache. SAVE_CACHE and LOAD_CACHE intents without a
     * FILENAME use it, and downloads are tagged with it. While it is empty, startLoader and
     * startSaver do nothing for it.
     */
    String currentFileName = "";

    /**
     * Stamped by statusListener on each status change and after a load or merge; isChanged
     * compares it with lastSaveTime. Example: a change at 1300 after a save that started at 1200
     * and succeeded makes isChanged true.
     */
    private long lastChangeTime;
    /**
     * Set from saveStartTime only when the saver reports SAVED for the file being saved, so a
     * cancelled or failed save leaves the cache counted as changed.
     */
    private long lastSaveTime;
    /**
     * Time startSaver launched the running save, copied into lastSaveTime when that save succeeds.
     */
    private long saveStartTime;
    /**
     * Registry of maps by cache file name, static so that every instance in the same process sees
     * the same maps. It is created on the first putCache. Being a ConcurrentHashMap it takes no
     * null values, so putCache removes the key instead of storing null.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Cleared when a load for that name starts or when the current file finishes loading under
     * that name. If it holds a name when a save ends in any way, that file is loaded next.
     */
    private String queuedFileName = "";
    /**
     * File whose load was started last; startLoader refuses the same name again until a loader
     * broadcast for it clears this. Starting a load for another name replaces it, so broadcasts
     * for the earlier load no longer match.
     */
    private String loadingFileName;
    /**
     * File whose save is running; startSaver refuses the same name again, and saver broadcasts for
     * any other name are ignored.
     */
    private String savingFileName;
    /**
     * Downloads that keep the service in the foreground. Raised once per download call that passes
     * the pending check, and lowered by each end event that counts, never below zero. Reaching
     * zero triggers a save if changed and removes the notification.
     */
    private int activeCount;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys handed to FileDownloader or reported as downloading that have not yet ended. Set back
     * to null when emptied, so every reader checks for null first. Through isPending, it makes
     * repeated download requests for one key return at once.
     */
    private Set<String> pendingDownloads;

    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * When set, gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service makes or adopts. A successful delete is broadcast as
     * DELETED with key and path; a failure becomes an ERROR broadcast whose message names the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                sendDeleted(key, path);
            }
            else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Stamps lastChangeTime before broadcasting, so any status change, including one made by a
     * receiver, makes the next saveIfChanged write the map. The status travels as its enum name in
     * STATUS and the key in FILE.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.evvevex.songs.lasthits.extra.STATUS", status.name());
            intent.putExtra("com.evvevex.songs.lasthits.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Null or empty keys are ignored, so no map is ever registered under an empty name. A null map
     * unregisters the key.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && !key.isEmpty()) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(key, cache);
            }
            else {
                caches.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first putCache, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && !key.isEmpty() && caches != null) {
            return caches.get(key);
        }
        return null;
    }

    /**
     * Reads the flag markNotFound stores for the key in this service's private preferences; false
     * when never set. The key must not be null, and an empty key returns false without reading.
     */
    static boolean wasNotFound(Context context, String key) {
        boolean notFound = false;
        if (!key.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + key, false);
            }
        }
        return notFound;
    }

    /**
     * Records the key as not found; apply writes to disk in the background, while the in-memory
     * preferences see the change at once. Nothing in this class clears the flag.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && !key.isEmpty()) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save of the current map only when a status change is newer than the last completed
     * save. startSaver still skips it if currentFileName is empty or a save of that file is
     * running.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the save's start counts as
     * saved.
     */
    private boolean isChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Built once and reused for the foreground notification and every progress update, so text and
     * progress set by one call stay on the builder until another call sets them. Its channel id
     * matches the channel onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Created lazily; adding a key already present leaves the set unchanged.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /**
     * The DOWNLOADED broadcast carries the source key in FROM_URI and the local file in TO_PATH;
     * sendDeleted below uses the same extras for DELETED.
     */
    final void sendDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", key);
        intent.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", key);
        intent.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for cancelled loads and saves, so the key here is a cache file name, sent as FILENAME.
     */
    final void sendCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String key, String error) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An ERROR broadcast with an empty FILE and no message, for failures that have no key or text
     * of their own.
     */
    final void sendGenericError() {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Starts a download with no overwrite, no autoplay and no intent to fire when done.
     */
    public final boolean downloadFile(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when the cached file still exists, or when a
     * download was started. Returns false when there is no map, the key is null or empty, or the
     * device is offline. Only a started download keeps activeCount raised; the other paths past
     * the pending check lower it again before returning.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, final PendingIntent pendingIntent) {
        if (isPending(key)) {
            return true;
        }
        boolean hasDownloads = false;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Every call that gets past the pending check raises the counter and shows the
        // notification; a call that starts no download lowers them again before it returns.
        ++this.activeCount;
        // The id is the one that progress updates post to, so they replace this notification
        // instead of adding another.
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null && key != null && !key.isEmpty()) {
            // With overwrite false, a downloaded key is served from the cache; with overwrite true
            // this check is skipped and the file is fetched again.
            if (!overwrite && cache.isDownloaded(key)) {
                // Already in the cache, nothing to download if the file is still there
                final String path = cache.getPath(key);
                final File audioFile = new File(path);
                // If the file has gone from disk, control falls through and the key is downloaded
                // again as if it had never been cached.
                if (audioFile.exists()) {
                    cache.setStatus(key, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", key);
                    intent.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    lowerActiveCount();
                    return true;
                }
            }
            // An offline request leaves the item's status as it was and ends with false, sending
            // no broadcast.
            if (ConnectionUtil.isConnected()) {
                cache.setStatus(key, CacheItem.Status.QUEUED);
                final File audioDir = new File(cache.getDirectory());
                // The result of mkdirs is not checked; it is false also when the directory already
                // exists.
                audioDir.mkdirs();
                // The new file name is stored on the item first, so getPath(key) below yields the
                // target path.
                final String path = cache.createFileName(key);
                cache.setFileName(key, path);
                hasDownloads = true;
                final Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", key);
                downloader.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", cache.getPath(key));
                downloader.putExtra("com.evvevex.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file it was started for; FileDownloaderReceiver
                // compares this with currentFileName when results come back.
                downloader.putExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.evvevex.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloader.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloader.putExtra("com.evvevex.songs.lasthits.extra.OVERWRITE", false);
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.evvevex.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloader);
                // Recorded after the request is sent; until the downloader reports an end, further
                // download calls for this key return true at once.
                addPendingDownload(key);
            }
        }

        // Reached with hasDownloads false only when there was no map, no usable key, or no
        // connection.
        if (!hasDownloads) {
            lowerActiveCount();
        }
        return hasDownloads;
    }

    /**
     * As the receivers do when a download ends: the last one saves a changed cache and removes
     * the notification.
     */
    private void lowerActiveCount() {
        // Clamped at zero, so extra end events cannot push the count negative and hold back the
        // next stopForeground.
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Returns true when the key is downloaded in the current map and the device is online. An
     * existing file is deleted in the background, and the item is reset to not downloaded and
     * READY only when the deleter reports success. A file already gone is reset at once. An empty
     * path returns true without changing the item.
     */
    public final boolean delete(final String key) {
        boolean isDeleting = false;
        if (cache != null && key != null && !key.isEmpty() && ConnectionUtil.isConnected() && cache.isDownloaded(key)) {
            final String path = cache.getPath(key);
            if (path == null || path.isEmpty()) {
                isDeleting = true;
            }
            else {
                final File audioFile = new File(path);
                if (audioFile.exists()) {
                    isDeleting = true;
                    // The listener reads the cache field when the delete finishes, so the reset
                    // applies to whichever map is current at that moment.
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cache.setDownloaded(key, false);
                                cache.setStatus(key, CacheItem.Status.READY);
                                sendDeleted(key, path);
                            }
                            else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // There is no file to remove, so only the item's state is reset; no DELETED
                    // broadcast is sent on this path.
                    isDeleting = true;
                    cache.setDownloaded(key, false);
                    cache.setStatus(key, CacheItem.Status.READY);
                }
            }
        }
        return isDeleting;
    }

    public final boolean isCached(final String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(final String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(final String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    /**
     * An empty string, not null, when there is no map.
     */
    public final String getItemPath(final String key) {
        if (cache != null) {
            return cache.getPath(key);
        }
        return "";
    }

    public final void setItemFlag(final String key, boolean flag) {
        if (cache != null) {
            cache.setDownloaded(key, flag);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgress(final String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    /**
     * The path of a cache file name in the map's directory.
     */
    final String getFilePath(String fileName) {
        return new File(cache.getDirectory(), fileName).getPath();
    }

    /**
     * Saves the current map under filename, which may differ from currentFileName; startSaver
     * registers the map under that name too.
     */
    final void save(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Makes filename the current file. With no map registered for it, a fresh empty map is
     * registered and a load is started, whose result arrives through AudioCacheLoaderReceiver.
     * Otherwise the registered map is adopted with this service's callbacks.
     */
    final void setCurrentFile(String filename, boolean mergeCurrent) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        }
        else {
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;
            // Merges only when asked to, and only with a different map. Example: switching from A
            // to a registered B with mergeCurrent true calls merge on B with A's map, and B then
            // becomes current.
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * Null, empty or already-loading names are ignored. loadingFileName is set before the service
     * starts, so a second request in the meantime is refused.
     */
    final void startLoader(String filename) {
        if (filename != null && !filename.isEmpty() && !filename.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loader);

            // A queued name that is now loading leaves the queue.
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Registers the map under filename first, so getCache(filename) returns the map being saved
     * while the saver runs. ContextCompat starts the saver as a foreground service on Android O
     * and later, and as a plain service before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && !filename.isEmpty() && cache != null && !filename.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            saver.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", filename);
            savingFileName = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * The map made here has no status listener; onCreate attaches it.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap(deleteCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // ConnectionUtil gets a context here, before any download can check the connection.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionUtil.setContext(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The low-importance channel keeps download
        // notifications quiet and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            chan.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            chan.setShowBadge(false);
            chan.enableLights(false);
            chan.enableVibration(false);
            notificationManager.createNotificationChannel(chan);
        }

        // AudioCacheMap.EMPTY is replaced, so this service never sets its listener on that shared
        // instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteCallback);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered on the local broadcast manager only if it is not yet
        // registered, so only broadcasts from this process arrive.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
            // The marker is reset together with the receiver, so no save is seen as running when
            // the service starts.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result broadcast can change state once teardown
        // has started.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Requested while cache and currentFileName are still set.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // Maps that were current before a switch of file stay registered with these callbacks.
        if (caches != null) {
            for (AudioCacheMap map : caches.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteCallback = null;
                }
            }
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present. START and SET_ITEM cause no work
     * here, and unknown actions are ignored. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless start requests are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (!action.equals("com.evvevex.songs.lasthits.AudioCache.action.START")) {
            if (action.equals("com.evvevex.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                // An empty FILENAME falls back to currentFileName; if both are empty, the request
                // does nothing.
                if ((filename == null || filename.isEmpty()) && currentFileName != null && !currentFileName.isEmpty()) {
                    filename = currentFileName;
                }
                // With ONLY_IF_CHANGED true, the save runs only when a status change is newer than
                // the last save.
                boolean onlyIfChanged = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChanged()) {
                    save(filename);
                }
            }
            else if (action.equals("com.evvevex.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if ((filename == null || filename.isEmpty()) && currentFileName != null && !currentFileName.isEmpty()) {
                    filename = currentFileName;
                }
                startLoader(filename);
            }
            else if (!action.equals("com.evvevex.songs.lasthits.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.evvevex.songs.lasthits.AudioCache.action.DOWNLOAD")) {
                    String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false);
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT");
                    // The result is dropped; an offline request or one with an empty key ends
                    // without a broadcast.
                    download(key, overwrite, autoplay, pendingIntent);
                }
                else if (action.equals("com.evvevex.songs.lasthits.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                    delete(key);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads tagged with a cache file
     * other than the current one. Only broadcasts with a non-empty KEY are acted on.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.KEY");
                if (key != null && !key.isEmpty()) {
                    final String path = intent.getStringExtra("com.evvevex.songs.lasthits.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false);
                    // The intent the caller passed to download reaches here through the
                    // downloader's extras, which are copied into the updater request. A cancelled
                    // PendingIntent means no autoplay.
                    if (autoplay) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ce) {}
                        }
                    }
                    // A pending key ends here: it leaves the set, a DOWNLOADED broadcast goes out,
                    // and the count drops as in lowerActiveCount. A key that is not pending is
                    // only broadcast.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloaded(key, path);
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.KEY");
                if (key != null && !key.isEmpty()) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.KEY");
                if (key != null && !key.isEmpty()) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. isCurrentFile says whether the download was tagged with
     * the current cache file; an event for another file is still applied to the current map when
     * that map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String cacheFileName = intent.getStringExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
            // Re-adding a key already recorded by download leaves the set unchanged.
            if ("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                if (key != null && !key.isEmpty() && (isCurrentFile || cache.contains(key))) {
                    final String path = intent.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    addPendingDownload(key);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", key);
                    broadcast.putExtra("com.evvevex.songs.lasthits.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            }
            // This is a separate if rather than else if, but the actions differ, so at most one of
            // the two branches runs per broadcast.
            if ("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                if (key != null && !key.isEmpty()) {
                    if (isCurrentFile || cache.contains(key)) {
                        final String path = intent.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH");
                        // Both the downloaded flag and the DOWNLOADED status are set, so later
                        // download calls without overwrite serve the key from the cache.
                        cache.setDownloaded(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ce) {}
                            }
                        }

                        // Computed before the key leaves pendingDownloads, because isPending is
                        // false once the key is removed.
                        final boolean shouldDecrement = isCurrentFile || isPending(key);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(key, path);

                        if (shouldDecrement) {
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download tagged with another file, the updater is started even if the
                    // current map was updated above, so the file the download belongs to records
                    // it as well. The original extras are copied, and the file name, key and path
                    // are set on top.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file, let the updater record it there
                        final String path = intent.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH");
                        // All three values must be non-empty; otherwise no updater is started for
                        // the other file.
                        if (cacheFileName != null && !cacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            final Intent updaterService = new Intent("com.evvevex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterService.putExtras(intent.getExtras());
                            updaterService.putExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterService.putExtra("com.evvevex.songs.lasthits.extra.KEY", key);
                            updaterService.putExtra("com.evvevex.songs.lasthits.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterService);
                        }
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                if (key != null && !key.isEmpty() && (isCurrentFile || cache.contains(key))) {
                    final long progressBytes = intent.getLongExtra("com.evvevex.songs.lasthits.extra.PROGRESS_BYTES", 0);
                    final long totalBytes = intent.getLongExtra("com.evvevex.songs.lasthits.extra.TOTAL_BYTES", 0);
                    final String fullFileStr = intent.getStringExtra("com.evvevex.songs.lasthits.extra.TO_PATH");
                    String fileStr = "";
                    if (fullFileStr != null) {
                        int lastIndex = fullFileStr.lastIndexOf('/');
                        if (lastIndex < 0) {
                            lastIndex = fullFileStr.lastIndexOf('\\');
                        }
                        if (lastIndex >= 0) {
                            fileStr = fullFileStr.substring(lastIndex + 1);
                        }
                        else {
                            fileStr = fullFileStr;
                        }
                    }
                    // The casts keep the low 32 bits, so counts up to Integer.MAX_VALUE bytes pass
                    // unchanged. With missing extras both are 0, and setProgress(0, 0, false)
                    // shows no bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileStr)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.evvevex.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                if (key != null && !key.isEmpty() && (isCurrentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FROM_URI");
                if (key != null && !key.isEmpty() && (isCurrentFile || cache.contains(key))) {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    final String message = intent.getStringExtra("com.evvevex.songs.lasthits.extra.ERROR_MESSAGE");
                    if (message != null && !message.isEmpty()) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.evvevex.songs.lasthits.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("com.evvevex.songs.lasthits.extra.FILE", key);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        sendGenericError();
                    }

                    if (isCurrentFile || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeCount;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver results. Broadcasts for any name other than savingFileName are ignored; each
     * accepted one frees the save slot and starts the queued load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Marks the cache as saved as of when the save started, so that status
                    // changes made while it ran still count. A status change stamped in the same
                    // millisecond as the start does not count as a change.
                    lastSaveTime = saveStartTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvevex.songs.lasthits.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcast);

                    savingFileName = "";
                    if (queuedFileName != null && !queuedFileName.isEmpty()) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendCancelled(filename);

                    savingFileName = "";
                    if (queuedFileName != null && !queuedFileName.isEmpty()) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    sendGenericError();

                    savingFileName = "";
                    if (queuedFileName != null && !queuedFileName.isEmpty()) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. MERGE_AND_DELETE marks a load whose entries are merged into the
     * current map and whose file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (!filename.equals(currentFileName)) {
                            // The map must be registered under filename; otherwise the broadcast
                            // changes nothing.
                            final AudioCacheMap newCache = getCache(filename);
                            if (newCache != null) {
                                newCache.deleteCallback = deleteCallback;
                                newCache.statusListener = statusListener;
                                if (cache != null && newCache != cache) {
                                    // merge is called on the loaded map with the current one, and
                                    // the loaded map then becomes current under currentFileName.
                                    newCache.merge(cache);
                                }
                                cache = newCache;
                                putCache(currentFileName, cache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the result of the delete is not acted on.
                                final File mergedFile = getFileStreamPath(filename);
                                if (mergedFile.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteListener() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                        }
                                    }).execute(mergedFile.getAbsolutePath());
                                }
                                // Marked not found so that wasNotFound reports it, and removed
                                // from the registry so that getCache no longer returns it.
                                markNotFound(AudioCacheService.this, filename);
                                if (caches != null) {
                                    caches.remove(filename);
                                }
                                // Stamped so the merged map counts as changed and is written under
                                // currentFileName by the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(filename);
                            }
                        }
                    }
                    else {
                        // Loads that finish for any file other than currentFileName only clear the
                        // loading marker; their map stays registered. If a map for filename is
                        // registered, setCurrentFile rebinds it and merges the previous in-memory
                        // entries into it.
                        if (filename.equals(currentFileName)) {
                            setCurrentFile(filename, true);

                            if (filename.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamped so the loaded and merged map is written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            // Cleared only after LOADED is sent, so startLoader refuses a reload
                            // of this file until then.
                            loadingFileName = "";
                        }
                        else if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    sendCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        sendGenericError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    sendGenericError();
                    loadingFileName = "";
                }
            }
        }
    }
}
