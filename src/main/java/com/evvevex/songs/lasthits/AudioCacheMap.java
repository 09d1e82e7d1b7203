package com.evvevex.songs.lasthits;

/**
 * The audio cache's entries, by uri.
 */
class AudioCacheMap {
   interface DeleteCallback {
      void onDeleted(String key, String path, boolean success);
   }

   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   StatusListener statusListener;
   DeleteCallback deleteCallback;

   AudioCacheMap(DeleteCallback deleteCallback) {
      this.deleteCallback = deleteCallback;
   }

   boolean isDownloaded(String key) {
      return false;
   }

   String getPath(String key) {
      return "";
   }

   CacheItem.Status getStatus(String key) {
      return CacheItem.Status.NONE;
   }

   void setStatus(String key, CacheItem.Status status) {
   }

   String getDirectory() {
      return "";
   }

   String createFileName(String key) {
      return "";
   }

   void setFileName(String key, String fileName) {
   }

   void setDownloaded(String key, boolean downloaded) {
   }

   CacheItem getItem(String key) {
      return CacheItem.empty();
   }

   boolean contains(String key) {
      return false;
   }

   void setProgress(String key, int progress) {
   }

   void merge(AudioCacheMap other) {
   }
}
