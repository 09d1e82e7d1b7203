/*
 * Opens the URI given as the first parameter with MediaMetadataRetriever on a worker thread and
 * reads its tags through readTags. The TrackInfo, or null, is delivered to the listener on the
 * main thread.
 */
package com.evvevex.songs.lasthits;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's tags and hands them to the listener on the main thread.
 */
class StreamMetadataTask extends TrackInfoTask<String, TrackInfo> {
   private final TrackInfoListener listener;

   StreamMetadataTask(TrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(String... uris) {
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(uris[0], new HashMap<String, String>());
         return readTags(retriever);
      } catch (RuntimeException e) {
         e.printStackTrace();
         return null;
      } finally {
         // Runs on success and on failure alike.
         release(retriever);
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo) {
      listener.onTrackInfo(trackInfo);
   }
}
