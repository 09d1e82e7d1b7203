/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in
 * a volatile field and in SharedPreferences, so other components can query progress through
 * readStatus and the isX helpers without binding to the service. A successful LOAD or EXPAND
 * stores its result in the static currentPlaylist, which EXPAND and SAVE then read; without a LOAD
 * or setCurrentPlaylist first, those two actions report errors. CANCEL is intercepted in
 * onStartCommand on the main thread, where it flags the running storage or expander and stops the
 * service, and the worker checks those flags after each step.
 */
package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio581098_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance; it is set by a successful load or
     * expansion, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load or save so that onStartCommand and onDestroy can mark the current
     * operation CANCELLED.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Only ever set to true, in onStartCommand.
     */
    private volatile boolean cancelled;

    public Audio581098_PlaylistManager() {
        super("Audio581098_PlaylistManager");
    }

    /**
     * A maxAgeMillis of zero or less disables the age check. Otherwise a timestamp in the future
     * or older than the limit counts as STALE; for example, a file saved 25 hours ago fails the
     * one-day default. Cancelled or FAILED storage returns null without changing the status,
     * leaving the caller to decide.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.playlistStorage = new Playlist.PlaylistStorage();

        try {
            long now = System.currentTimeMillis();
            this.playlistStorage.load(this, filename);
            if (this.playlistStorage.isCancelled()) return null;
            if (this.playlistStorage.state == Playlist.PlaylistStorage.StorageState.FAILED) return null;
            long savedAt = this.playlistStorage.timestamp;
            long lifetime = now - savedAt;
            if (maxAgeMillis > 0) {
                if (lifetime < 0 || lifetime > maxAgeMillis) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }

           Playlist playlist = new Playlist(this.playlistStorage, this);
           setStatus(PlaylistStatus.FRESH);
           // AudioService is notified here, but currentPlaylist is assigned by the caller only
           // after it has checked for cancellation.
           AudioService.onPlaylistLoaded(playlist);
           return playlist;
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * The inner finally flushes and then closes even if the flush throws. An IOException from
     * write, flush or close is rethrown to the outer catch, which sets ERROR_SAVING and broadcasts
     * an error, so PLAYLIST_SAVED goes out only after the file is closed.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        this.playlistStorage = new Playlist.PlaylistStorage(playlist);

        try {
            this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.RUNNING;

            DataOutputStream dataOutputStream = null;

            try {
                dataOutputStream = new DataOutputStream(
                        new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));

                this.playlistStorage.write(dataOutputStream);
                this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.DONE;

            } catch (IOException ioe) {
                if (this.playlistStorage != null)
                    this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.FAILED;
                throw ioe;

            } finally {
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(intent);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.evvevex.songs.lasthits.Audio581098.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so every caller sets the status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio581098_PlaylistManager.class);
        intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.evvevex.songs.lasthits.Audio581098.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // The name stored by setStatus is turned back into the enum constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Storage is not marked cancelled while a save is in progress, so a save still in flight
        // on the worker is not reported as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null &&
            (this.playlistStorage.state == Playlist.PlaylistStorage.StorageState.PENDING ||
             this.playlistStorage.state == Playlist.PlaylistStorage.StorageState.RUNNING)) {

            this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING ||
             this.playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {

            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        boolean loadCancelled;

        if (intent != null) {
            String action = intent.getAction();
            if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent.
                long maxAgeMillis = intent.getLongExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a CANCEL that arrives during
                // loading reports CANCELLED_LOADING even when a playlist was read.
                if (this.cancelled) loadCancelled = true;
                else if (this.playlistStorage != null && this.playlistStorage.isCancelled()) loadCancelled = true;
                else loadCancelled = this.playlistExpander != null && this.playlistExpander.isCancelled();
                if (loadCancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (loaded != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Assigned before the broadcast so that receivers calling getCurrentPlaylist
                    // see the new playlist.
                    currentPlaylist = loaded;
                    broadcast.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                    // the storage state was FAILED.
                    broadcast.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
            } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the whole expansion working on one playlist, even if the
                // static field is replaced meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    String playlistId = playlist.id;
                    int filesResId = intent.getIntExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME");
                    // A null filename with the flag set still saves, and savePlaylist then
                    // reports ERROR_SAVING. Only an empty filename or a missing flag skips the save.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding so that a CANCEL arriving
                        // mid-expansion can reach it.
                        this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.basePath = playlist.basePath;
                        expander.defaultDescription = playlist.defaultDescription;
                        expander.defaultTitle = playlist.defaultTitle;
                        expander.defaultTrackType = playlist.defaultTrackType;

                        expanded = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                    }
                    // A cancelled expander takes precedence over any result it produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expanded != null) {
                        // The order is status, AudioService, currentPlaylist, then broadcast; a
                        // following save then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcast.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.broadcaster.sendBroadcast(broadcast);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                }
                // Reached only when no current playlist exists.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.SAVE".equals(action)) {
                // If currentPlaylist is null, savePlaylist replaces this status with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME"));
                return;
            } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startType, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null && "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistStorage != null) {
                this.playlistStorage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores that action.
        return super.onStartCommand(intent, startType, startId);
    }
}
