package com.evvevex.songs.lasthits;

/** Where the playlist manager's last job stands. */
enum PlaylistStatus {
   UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, EXPANDING, EXPANDED, CANCELLED_LOADING,
   CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
