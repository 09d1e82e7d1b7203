package com.evvevex.songs.lasthits;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's connectivity, seen through the application context given where the app's process
 * starts. Before that, the device reads as offline.
 */
final class ConnectionUtil {
   private static Context appContext;

   private ConnectionUtil() {
   }

   static void setContext(Context context) {
      appContext = context.getApplicationContext();
   }

   /** True when the active network is connected. */
   static boolean isConnected() {
      if (appContext == null) {
         return false;
      }
      ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
      return info != null && info.isConnected();
   }

   /** Online is a connected active network. */
   static boolean isOnline() {
      return isConnected();
   }
}
