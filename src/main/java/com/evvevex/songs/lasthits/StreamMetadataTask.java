package com.evvevex.songs.lasthits;

/**
 * Reads a remote file's tags.
 */
class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
   private final TrackInfoListener listener;

   StreamMetadataTask(TrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      return null;
   }
}
