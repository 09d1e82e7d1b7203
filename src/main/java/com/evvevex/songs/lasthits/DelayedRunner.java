package com.evvevex.songs.lasthits;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, delayMillis apart, while scheduled is set.
 */
final class DelayedRunner {
   final Handler handler = new Handler(Looper.getMainLooper());
   long delayMillis = 500;
   boolean scheduled;
   final Runnable tick;

   DelayedRunner(final Runnable runnable) {
      tick = new Runnable() {
         @Override
         public void run() {
            runnable.run();
            if (scheduled) {
               handler.postDelayed(this, delayMillis);
            }
         }
      };
   }
}
