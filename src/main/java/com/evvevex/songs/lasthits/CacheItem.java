package com.evvevex.songs.lasthits;

/**
 * One entry of the audio cache: whether its file is cached, the file's name, the status and the
 * stored playback position.
 */
class CacheItem {
   enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

   boolean cached;
   String fileName = "";
   Status status = Status.NONE;
   int progress;

   static CacheItem empty() {
      return new CacheItem();
   }
}
