package com.evvevex.songs.lasthits;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of a track's details for the track info dialog.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

   /** The artist, album and year tags of the retriever's source; null when it has none. */
   static TrackInfo readTags(MediaMetadataRetriever retriever) {
      TrackInfo info = new TrackInfo();
      info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      if (info.artist == null && info.album == null && info.year == null) {
         return null;
      }
      return info;
   }

   static void release(MediaMetadataRetriever retriever) {
      try {
         retriever.release();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
