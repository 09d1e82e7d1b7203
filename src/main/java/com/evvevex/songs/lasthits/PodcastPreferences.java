package com.evvevex.songs.lasthits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored playback settings.
 */
final class PodcastPreferences {

   private PodcastPreferences() {
   }

   /** The stored playback mode, STREAM when none is stored. */
   static PlaybackMode getPlaybackMode(Context context) {
      SharedPreferences prefs = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE);
      return PlaybackMode.valueOf(prefs.getString("PLAYBACK_MODE", PlaybackMode.STREAM.name()));
   }
}
