/*
 * Plays a playlist one MediaPlayer per track. Intents reach onStartCommand and become play, pause,
 * stop, next or previous; startTrack builds and prepares a player asynchronously, onPrepared
 * starts it with audio focus, onCompletion advances through the playlist and onError retries the
 * same track after a delay. Every state and track change is sent as a local broadcast. A play for
 * a playlist not yet loaded waits in pendingPlaylistId until the playlist manager hands that
 * playlist over through the static instance, and the handover is posted to the main thread where
 * all other service fields are used.
 */
package com.evvevex.songs.lasthits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer, started by intents and bound by the screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
      MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

   /**
    * Stopped means no player; Preparing covers both prepareAsync and the wait before a retry; only
    * Playing and Paused mean the player can report position and duration.
    */
   public enum State { Stopped, Preparing, Playing, Paused }

   /** How often a failed track is tried again before the error is shown. */
   static final int MAX_RETRIES = 3;
   /**
    * Wait before each retry, in milliseconds; with three retries a failing track takes at least
    * three seconds before the error broadcast.
    */
   private static final int RETRY_DELAY_MILLIS = 1000;
   private static final String PREFIX = "com.evvevex.songs.lasthits.";

   /** The running service, for the playlist manager's calls from its worker thread. */
   private static volatile AudioService instance;

   /**
    * Failures of the current track so far; reset when a different item starts or a pending
    * playlist arrives.
    */
   public int retryCount;
   private State state = State.Stopped;
   private Playlist playlist;
   private MediaPlayer player;
   /** The item last given to the player. */
   private AudioItem playerItem;
   /** Set while playback is paused by a passing loss of audio focus. */
   private boolean autoResume;
   /** A play waiting for the playlist manager to load the playlist with this id. */
   private String pendingPlaylistId;
   /**
    * Index for the waiting play; -1 lets play choose the current or next track.
    */
   private int pendingTrack;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final IBinder binder = new ServiceBinder<AudioService>(this);
   private AudioManager audioManager;
   private LocalBroadcastManager broadcaster;

   /**
    * Restarts the playlist's current index; startTrack and stop remove it first, so a queued retry
    * is dropped whenever another track starts or playback stops.
    */
   private final Runnable retry = new Runnable() {
      @Override
      public void run() {
         startTrack(playlist == null ? -1 : playlist.getCurrentIndex());
      }
   };

   public String getPlayAction() {
      return "com.evvevex.songs.lasthits.audio.action.PLAY";
   }

   public String getPauseAction() {
      return "com.evvevex.songs.lasthits.audio.action.PAUSE";
   }

   public String getStopAction() {
      return "com.evvevex.songs.lasthits.audio.action.STOP";
   }

   public String getNextAction() {
      return "com.evvevex.songs.lasthits.audio.action.NEXT";
   }

   public String getPreviousAction() {
      return "com.evvevex.songs.lasthits.audio.action.PREVIOUS";
   }

   public State getState() {
      return state;
   }

   public boolean isStopped() {
      return state == State.Stopped;
   }

   public boolean isPaused() {
      return state == State.Paused;
   }

   public boolean isPlaying() {
      return state == State.Playing;
   }

   public boolean isPrepared() {
      return state == State.Playing || state == State.Paused;
   }

   public boolean isStreaming() {
      return playerItem != null && playerItem.isRemote();
   }

   public void setPlaylist(Playlist playlist) {
      this.playlist = playlist;
   }

   public Playlist getPlaylist() {
      return playlist;
   }

   public AudioItem getCurrentItem() {
      return playlist == null ? null : playlist.getCurrentItem();
   }

   public String getNowPlayingText() {
      AudioItem item = getCurrentItem();
      return item == null ? "" : item.title;
   }

   public void setAutoResume(boolean autoResume) {
      this.autoResume = autoResume;
   }

   public int getCurrentPosition() {
      // -1 while stopped or preparing, when the player has no usable position.
      return isPrepared() ? player.getCurrentPosition() : -1;
   }

   public int getDuration() {
      return isPrepared() ? player.getDuration() : -1;
   }

   public void seekTo(int position) {
      if (isPrepared()) {
         player.seekTo(position);
         // The broadcast goes out only when the seek was made; nothing is sent while not prepared.
         broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
      }
   }

   public void setRepeatMode(Playlist.RepeatMode mode) {
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
   }

   public Playlist.RepeatMode getRepeatMode() {
      return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
   }

   public Playlist.ShuffleMode getShuffleMode() {
      return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
   }

   static void onPlaylistLoaded(Playlist playlist) {
      offerPlaylist(playlist);
   }

   static void onPlaylistExpanded(Playlist playlist) {
      offerPlaylist(playlist);
   }

   /** Gives a playlist from the manager's worker thread to a play waiting for it, on the main thread. */
   private static void offerPlaylist(final Playlist loaded) {
      // Read once into a local, since onDestroy may clear the volatile field at any time.
      final AudioService service = instance;
      if (service == null || loaded == null) {
         return;
      }
      service.handler.post(new Runnable() {
         @Override
         public void run() {
            // A playlist with any other id, or one arriving when no play is waiting, is ignored.
            if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
               service.pendingPlaylistId = null;
               service.playlist = loaded;
               service.retryCount = 0;
               service.play(service.pendingTrack);
            }
         }
      });
   }

   @Override
   public void onCreate() {
      super.onCreate();
      instance = this;
      audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
      broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // A null intent runs no action.
      String action = intent == null ? null : intent.getAction();
      if (getPlayAction().equals(action)) {
         int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
         String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
         // Plays at once when no id is given or the id matches the loaded playlist; otherwise the
         // play waits for offerPlaylist.
         if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // play once the playlist manager has loaded that playlist
            pendingPlaylistId = playlistId;
            pendingTrack = index;
            // The intent asks the playlist manager to load; without it the wait ends only if that
            // id is delivered some other way.
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
               if (load != null) {
                  load.send();
               }
            } catch (PendingIntent.CanceledException e) {
               // A cancelled load can never deliver, so the wait is dropped.
               pendingPlaylistId = null;
            }
         } else {
            play(index);
         }
      } else if (getPauseAction().equals(action)) {
         // An explicit pause must not be undone by a later gain of audio focus.
         autoResume = false;
         pause();
      } else if (getStopAction().equals(action)) {
         stop();
      } else if (getNextAction().equals(action) && playlist != null) {
         // Playlist.next and previous choose the index; startTrack stops the service when getItem
         // gives null for it.
         startTrack(playlist.next(Playlist.Advance.MANUAL));
      } else if (getPreviousAction().equals(action) && playlist != null) {
         startTrack(playlist.previous());
      }
      return START_NOT_STICKY;
   }

   /** Resumes the track the player holds, or starts the track at index (an invalid one: the current or first). */
   private void play(int index) {
      if (playlist == null) {
         return;
      }
      if (!playlist.isValidIndex(index)) {
         // Example: index -1 with current index 2 replays track 2; with no valid current index the
         // manual next decides.
         index = playlist.isValidIndex(playlist.getCurrentIndex())
            ? playlist.getCurrentIndex() : playlist.next(Playlist.Advance.MANUAL);
      }
      // When the player already holds the same uri, the player is kept; resume acts only when
      // paused, so a track that is preparing or playing just goes on.
      if (!isStopped() && AudioItem.sameTrack(playlist.getItem(index), playerItem)) {
         playlist.setCurrentIndex(index);
         resume();
      } else {
         startTrack(index);
      }
   }

   private void startTrack(int index) {
      AudioItem item = playlist == null ? null : playlist.getItem(index);
      if (item == null) {
         stop();
         return;
      }
      // Identity, not sameTrack: a retry passes the same object and keeps its count, while any
      // other item starts again from zero.
      if (item != playerItem) {
         retryCount = 0;
      }
      handler.removeCallbacks(retry);
      // The old player is released before the new one is built, so its callbacks can no longer
      // reach this service.
      releasePlayer();
      playlist.setCurrentIndex(index);
      playerItem = item;
      player = new MediaPlayer();
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      setState(State.Preparing);
      broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
      broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
         .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
      try {
         if (item.isAsset()) {
            // Bundled tracks sit under the playlist's folder in the app's assets; offset and
            // length pick out the entry.
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
         } else {
            player.setDataSource(item.uri);
         }
         player.prepareAsync();
      } catch (IOException | IllegalArgumentException e) {
         // A synchronous failure takes the same retry path as one MediaPlayer reports later.
         onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
      }
   }

   private void resume() {
      if (isPaused()) {
         audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
         player.start();
         setState(State.Playing);
      }
   }

   private void pause() {
      if (isPlaying()) {
         player.pause();
         setState(State.Paused);
      }
   }

   private void stop() {
      handler.removeCallbacks(retry);
      releasePlayer();
      audioManager.abandonAudioFocus(this);
      autoResume = false;
      setState(State.Stopped);
      stopSelf();
   }

   private void releasePlayer() {
      if (player != null) {
         player.release();
         player = null;
      }
   }

   private void setState(State newState) {
      state = newState;
      broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
         .putExtra(PREFIX + "extra.STATE", newState.name())
         .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
   }

   private void broadcast(Intent intent) {
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      broadcaster.sendBroadcast(intent);
   }

   @Override
   public void onPrepared(MediaPlayer mp) {
      // Playback starts as soon as preparation ends; no track is left prepared but paused.
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      mp.start();
      setState(State.Playing);
   }

   /** At a track's end the next one follows the repeat mode and shuffle order. */
   @Override
   public void onCompletion(MediaPlayer mp) {
      int index = playlist == null ? -1 : playlist.next(Playlist.Advance.AUTOMATIC);
      // -1 from next means playback ends under the repeat mode, which also stops the service.
      if (index == -1) {
         stop();
      } else {
         startTrack(index);
      }
   }

   /** A failed track is tried again MAX_RETRIES times; then playback stops and the error is sent. */
   @Override
   public boolean onError(MediaPlayer mp, int what, int extra) {
      // Released at once, so while waiting the service is in Preparing with no player and
      // getCurrentPosition returns -1.
      releasePlayer();
      if (retryCount < MAX_RETRIES) {
         retryCount++;
         // Example: the first error sets retryCount to 1 and the third to 3; the fourth finds 3
         // not below MAX_RETRIES and stops, so a track gets four attempts.
         setState(State.Preparing);
         handler.postDelayed(retry, RETRY_DELAY_MILLIS);
         return true;
      }
      // Read before stop so the error names the track that failed.
      AudioItem item = getCurrentItem();
      stop();
      broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
         getString(R.string.error_playing_track, item == null ? "" : item.title)));
      // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
      // well.
      return true;
   }

   @Override
   public void onAudioFocusChange(int focusChange) {
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
         if (autoResume) {
            autoResume = false;
            resume();
         }
      } else if (isPlaying()) {
         pause();
         // Any temporary loss pauses and resumes on regain; a permanent AUDIOFOCUS_LOSS pauses
         // until the user plays again.
         autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
      }
   }

   @Override
   public IBinder onBind(Intent intent) {
      return binder;
   }

   @Override
   public void onDestroy() {
      handler.removeCallbacks(retry);
      releasePlayer();
      audioManager.abandonAudioFocus(this);
      // Cleared only while it still points here, so a newer instance created meanwhile keeps its
      // reference.
      if (instance == this) {
         instance = null;
      }
      super.onDestroy();
   }
}
