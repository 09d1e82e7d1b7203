package com.evvevex.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not part of this project: it shows no ad and leaves the
 * banner layout empty.
 */
final class AdManager {

   private AdManager() {
   }

   static void loadBanner(Activity activity, LinearLayout layout) {
   }

   static void refresh() {
   }
}
