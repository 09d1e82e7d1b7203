package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file from the app's files directory and registers the map under the file's name
 * with AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name
 * and the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {

   public AudioCacheLoader() {
      super("AudioCacheLoader");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
      boolean mergeAndDelete = intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", false);
      String result = "LOADED";
      try {
         AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename, null));
      } catch (FileNotFoundException e) {
         result = "FILE_NOT_FOUND";
      } catch (IOException e) {
         result = "ERROR";
      }
      Intent broadcast = new Intent("com.evvevex.songs.lasthits.AudioCacheLoader.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", filename);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", mergeAndDelete);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
