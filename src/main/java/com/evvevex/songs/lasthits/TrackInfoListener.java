package com.evvevex.songs.lasthits;

/** Receives a track's tags, or null when none could be read. */
interface TrackInfoListener {
   void onTrackInfo(TrackInfo trackInfo);
}
