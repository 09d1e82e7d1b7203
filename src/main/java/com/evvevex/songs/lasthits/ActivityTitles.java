package com.evvevex.songs.lasthits;

import android.content.Context;

/**
 * The titles of the app's screens, in the order of the activity class-names array.
 */
final class ActivityTitles {

   private ActivityTitles() {
   }

   /** The title at index; outside the array, the app's name. */
   static String get(Context context, int index) {
      String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
      if (index >= 0 && index < titles.length) {
         return titles[index];
      }
      return context.getString(R.string.app_name);
   }
}
