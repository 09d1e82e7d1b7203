package com.evvevex.songs.lasthits;

/** The audio cache's service type. */
interface CacheApi {
}
