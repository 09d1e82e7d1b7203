package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is no longer the current one (SET_DOWNLOADED):
 * the item becomes downloaded with its file's name, and the file is written again. The map
 * registered under the file's name is used when there is one, so that a later save of it keeps the
 * record; otherwise the file is read (a missing file starts empty). Broadcasts SAVED, CANCELLED
 * (nothing to record) or ERROR with the key, path and autoplay extras. Started with
 * startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheUpdater extends IntentService {
   private static final int NOTIFICATION_ID = 581099;

   public AudioCacheUpdater() {
      super("AudioCacheUpdater");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null || !"com.evvevex.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
         return;
      }
      String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
      String key = intent.getStringExtra("com.evvevex.songs.lasthits.extra.KEY");
      String path = intent.getStringExtra("com.evvevex.songs.lasthits.extra.PATH");
      String result = "SAVED";
      if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
         result = "CANCELLED";
      } else {
         try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
               try {
                  cache = AudioCacheMap.read(this, filename, null);
               } catch (FileNotFoundException e) {
                  cache = new AudioCacheMap(null);
               }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.write(this, filename);
         } catch (IOException e) {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.evvevex.songs.lasthits.AudioCacheUpdater.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME", filename);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.KEY", key);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.PATH", path);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY",
         intent.getBooleanExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false));
      PendingIntent autoplayIntent = intent.getParcelableExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT");
      if (autoplayIntent != null) {
         broadcast.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayIntent);
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
