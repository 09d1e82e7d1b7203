package com.evvevex.songs.lasthits;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled file's tags.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
   private final TrackInfoListener listener;

   AssetMetadataTask(TrackInfoListener listener) {
      this.listener = listener;
   }

   @Override
   protected TrackInfo doInBackground(AssetFileDescriptor... files) {
      return null;
   }
}
