package com.evvevex.songs.lasthits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer, started by intents and bound by the screen.
 */
public class AudioService extends Service {

   public enum State { Stopped, Preparing, Playing, Paused }

   public int retryCount;
   private State state = State.Stopped;
   private Playlist playlist;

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
      return false;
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
   }

   public int getCurrentPosition() {
      return -1;
   }

   public int getDuration() {
      return -1;
   }

   public void seekTo(int position) {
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
   }

   static void onPlaylistExpanded(Playlist playlist) {
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return new ServiceBinder<AudioService>(this);
   }
}
