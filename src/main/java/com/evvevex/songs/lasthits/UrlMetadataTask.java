package com.evvevex.songs.lasthits;

/**
 * Reads a stream server's status line.
 */
class UrlMetadataTask extends TrackInfoTask<String, StreamMetadata> {

   interface Listener {
      void onMetadata(StreamMetadata metadata);

      void onError(String url, int code);
   }

   private final Listener listener;

   UrlMetadataTask(Listener listener) {
      this.listener = listener;
   }

   @Override
   protected StreamMetadata doInBackground(String... urls) {
      return StreamMetadata.none();
   }
}
