package com.evvevex.songs.lasthits;

/** Told of each change of a cached item's status. */
interface StatusListener {
   void onStatusChanged(String key, CacheItem.Status status);
}
