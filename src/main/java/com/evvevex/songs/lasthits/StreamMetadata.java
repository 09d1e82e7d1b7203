package com.evvevex.songs.lasthits;

/**
 * What a stream server tells of its stream.
 */
class StreamMetadata {
   private static final StreamMetadata NONE = new StreamMetadata("");

   int online;
   int currentListeners;
   int uniqueListeners;
   int peakListeners;
   int maxListeners;
   int bitrate;
   private final String songTitle;

   StreamMetadata(String songTitle) {
      this.songTitle = songTitle == null ? "" : songTitle;
   }

   /** No metadata; compared by identity. */
   static StreamMetadata none() {
      return NONE;
   }

   String getSongTitle() {
      return songTitle;
   }
}
