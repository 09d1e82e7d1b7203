package com.evvevex.songs.lasthits;

/**
 * The device's connectivity.
 */
final class ConnectionUtil {

   private ConnectionUtil() {
   }

   static boolean isConnected() {
      return false;
   }

   static boolean isOnline() {
      return false;
   }
}
