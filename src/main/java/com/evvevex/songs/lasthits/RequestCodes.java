package com.evvevex.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call.
 */
final class RequestCodes {
   private static final AtomicInteger last = new AtomicInteger(1000);

   private RequestCodes() {
   }

   static int next() {
      return last.incrementAndGet();
   }
}
