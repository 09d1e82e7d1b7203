package com.evvevex.songs.lasthits;

import android.os.AsyncTask;

/**
 * Deletes files in the background.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {
   interface DeleteListener {
      void onDeleted(boolean success);
   }

   private final DeleteListener listener;

   FileDeleter(DeleteListener listener) {
      this.listener = listener;
   }

   @Override
   protected Boolean doInBackground(String... paths) {
      return false;
   }
}
