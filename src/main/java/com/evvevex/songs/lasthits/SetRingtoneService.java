/*
 * Takes an audio item, a folder and a sound type from the intent's extras, then copies the track
 * from the app's assets or from its URL into the public folder for that type. The copy is written
 * to a ".part" file and renamed into place. The file is then registered in MediaStore, replacing
 * any older entry with the same path, and made the default sound of that type. In every case a
 * local broadcast reports RINGTONE_SET or ERROR. IntentService runs onHandleIntent on its worker
 * thread, one intent at a time.
 */
package com.evvevex.songs.lasthits;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public sound folders and makes it the default sound of a type.
 */
public class SetRingtoneService extends IntentService {
   private static final String TAG = "SetRingtoneService";
   /**
    * Prefixes every extra key and both result actions, so senders and receivers must build the
    * same strings.
    */
   private static final String PREFIX = "com.evvevex.songs.lasthits.SetRingtoneService.";

   public SetRingtoneService() {
      super("SetRingtoneService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // A missing item throws a NullPointerException inside the try, which the catch turns into
      // the ERROR broadcast.
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      // Stays ERROR unless every step up to setting the default succeeds.
      String result = PREFIX + "ERROR";
      // Declared outside the try so the catch can delete it.
      File part = null;
      try {
         File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
         // The return value is ignored; if the folder is still missing, opening the output in copy
         // throws and the catch handles it.
         dir.mkdirs();
         File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
         // The track is written beside its place first, so a failed copy leaves no broken sound.
         part = new File(dir, file.getName() + ".part");
         copy(item, folder, part);
         // renameTo only returns false, so the failure is turned into an exception the catch can
         // handle.
         if (!part.renameTo(file)) {
            throw new IOException("Can't write " + file);
         }
         // The rename must come first, because addToMediaStore records the finished file's path
         // and size.
         RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
         result = PREFIX + "RINGTONE_SET";
      } catch (IOException | RuntimeException e) {
         Log.e(TAG, "Unable to set the sound", e);
         // Once the rename succeeds the part file is gone, so a later MediaStore failure leaves
         // the finished file in place.
         if (part != null) {
            part.delete();
         }
      }
      LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
   }

   /**
    * Only notification and alarm get their own folders; TYPE_RINGTONE and any other value fall to
    * the ringtones folder.
    */
   private static String getDirectory(int type) {
      switch (type) {
         case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
         case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
         default:
            return Environment.DIRECTORY_RINGTONES;
      }
   }

   /** Bundled tracks come from the assets under the folder, others are downloaded. */
   private void copy(AudioItem item, String folder, File to) throws IOException {
      InputStream in;
      if (item.isAsset()) {
         in = getAssets().open(folder + "/" + item.uri);
      } else {
         URLConnection connection = new URL(item.uri.trim()).openConnection();
         // Only HTTP connections get a status check, and getResponseCode sends the request; other
         // schemes are read without a check.
         if (connection instanceof HttpURLConnection
            && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + ((HttpURLConnection) connection).getResponseCode() + " for " + item.uri);
         }
         in = connection.getInputStream();
      }
      // Both streams are closed even when the copy throws, the output before the input.
      try (InputStream input = in; OutputStream out = new FileOutputStream(to)) {
         byte[] buffer = new byte[8192];
         int count;
         while ((count = input.read(buffer)) != -1) {
            out.write(buffer, 0, count);
         }
      }
   }

   private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
      String mimeType = URLConnection.guessContentTypeFromName(file.getName());
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
      values.put(MediaStore.MediaColumns.TITLE,
         item.title != null && item.title.length() > 0 ? item.title : file.getName());
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
      values.put(MediaStore.MediaColumns.SIZE, file.length());
      // Exactly one of these three flags is true, the one matching the type.
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // A copy set before under this path replaces its old entry.
      getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?",
         new String[]{file.getAbsolutePath()});
      // insert returns null when the provider refuses the row, which is turned into an exception.
      Uri uri = getContentResolver().insert(contentUri, values);
      if (uri == null) {
         throw new IOException("MediaStore refused " + file);
      }
      return uri;
   }
}
