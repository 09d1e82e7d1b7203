/*
 * Deletes paths on a background thread, then reports one combined result to an optional listener
 * on the main thread.
 */
package com.evvevex.songs.lasthits;

import android.os.AsyncTask;

import java.io.File;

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

   /** True when every path was deleted. */
   @Override
   protected Boolean doInBackground(String... paths) {
      boolean success = true;
      for (String path : paths) {
         // The non-short-circuit &= still tries each later path after a failure. No paths at all
         // gives true.
         success &= new File(path).delete();
      }
      return success;
   }

   @Override
   protected void onPostExecute(Boolean success) {
      if (listener != null) {
         listener.onDeleted(success);
      }
   }
}
