package com.evvevex.songs.lasthits;

/** How tracks are played. */
enum PlaybackMode {
   STREAM
}
