package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file's name (AudioCacheService.getCache) to that file in
 * the app's files directory. Broadcasts SAVED, CANCELLED (no map registered) or ERROR. Started with
 * startForegroundService, so it goes to the foreground as soon as it is started.
 */
public class AudioCacheSaver extends IntentService {
   private static final int NOTIFICATION_ID = 581098;

   public AudioCacheSaver() {
      super("AudioCacheSaver");
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      startForeground(NOTIFICATION_ID, notification(this));
      return super.onStartCommand(intent, flags, startId);
   }

   /** The notification the saver and the updater show while they write a cache file. */
   static Notification notification(Context context) {
      return new NotificationCompat.Builder(context.getApplicationContext(), "audio_cache")
         .setContentTitle(context.getString(R.string.app_name))
         .setCategory(Notification.CATEGORY_SERVICE)
         .setSmallIcon(android.R.drawable.ic_menu_save)
         .setShowWhen(false)
         .build();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String filename = intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILENAME");
      AudioCacheMap cache = AudioCacheService.getCache(filename);
      String result = "SAVED";
      if (cache == null) {
         result = "CANCELLED";
      } else {
         try {
            cache.write(this, filename);
         } catch (IOException e) {
            result = "ERROR";
         }
      }
      Intent broadcast = new Intent("com.evvevex.songs.lasthits.AudioCacheSaver.broadcast." + result);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", filename);
      LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
   }
}
