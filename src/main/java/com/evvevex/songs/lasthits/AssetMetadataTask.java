/*
 * Opens the first descriptor with MediaMetadataRetriever, reads its tags through readTags, and
 * passes the result, or null when reading fails, to the listener once the background step returns.
 */
package com.evvevex.songs.lasthits;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's tags and hands them to the listener on the main thread.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final TrackInfoListener listener;

   AssetMetadataTask(TrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... files) {
      // Only the first descriptor is used, and it is closed in every case, so the caller must not
      // reuse it afterwards.
      AssetFileDescriptor file = files[0];
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
         retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
         return readTags(retriever);
      } catch (RuntimeException e) {
         // A RuntimeException from setDataSource or readTags yields null, which the listener
         // receives unchanged.
         e.printStackTrace();
         return null;
      } finally {
         release(retriever);
         try {
            file.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   protected void onPostExecute(TrackInfo trackInfo) {
      listener.onTrackInfo(trackInfo);
   }
}
