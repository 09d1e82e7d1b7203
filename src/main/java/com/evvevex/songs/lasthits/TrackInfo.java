package com.evvevex.songs.lasthits;

/** A track's tags. */
class TrackInfo {
   String artist;
   String album;
   String year;
}
