package com.evvevex.songs.lasthits;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries, by uri. Shared between the main thread and the loader, saver and
 * updater workers, so every access holds the map's lock.
 */
class AudioCacheMap {
   interface DeleteCallback {
      void onDeleted(String key, String path, boolean success);
   }

   static final AudioCacheMap EMPTY = new AudioCacheMap(null);

   StatusListener statusListener;
   DeleteCallback deleteCallback;

   private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

   AudioCacheMap(DeleteCallback deleteCallback) {
      this.deleteCallback = deleteCallback;
   }

   /** The item for key, added when there is none (null for a null key). */
   private CacheItem put(String key) {
      CacheItem item = items.get(key);
      if (item == null && key != null) {
         item = CacheItem.empty();
         items.put(key, item);
      }
      return item;
   }

   synchronized boolean isDownloaded(String key) {
      CacheItem item = items.get(key);
      return item != null && item.cached;
   }

   /** The full path of key's file, or "" when it has none. */
   synchronized String getPath(String key) {
      CacheItem item = items.get(key);
      if (item == null || item.fileName == null || item.fileName.isEmpty()) {
         return "";
      }
      return new File(getDirectory(), item.fileName).getPath();
   }

   synchronized CacheItem.Status getStatus(String key) {
      CacheItem item = items.get(key);
      return item != null ? item.status : CacheItem.Status.NONE;
   }

   /** The listener is told only when the status really changes. */
   void setStatus(String key, CacheItem.Status status) {
      synchronized (this) {
         CacheItem item = put(key);
         if (item == null || item.status == status) {
            return;
         }
         item.status = status;
      }
      StatusListener listener = statusListener;
      if (listener != null) {
         listener.onStatusChanged(key, status);
      }
   }

   /** The app's own folder on external storage; no Context is needed to find it. */
   String getDirectory() {
      return new File(Environment.getExternalStorageDirectory(),
         "Android/data/com.evvevex.songs.lasthits/files/audio").getPath();
   }

   /** A file name for key in the map's directory: the same for the same key, with its extension. */
   String createFileName(String key) {
      String extension = "";
      String segment = Uri.parse(key).getLastPathSegment();
      if (segment != null) {
         int dot = segment.lastIndexOf('.');
         if (dot >= 0 && segment.length() - dot <= 5) {
            extension = segment.substring(dot);
         }
      }
      return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
   }

   /** A file under another name that this one replaces is deleted and reported to deleteCallback. */
   void setFileName(String key, String fileName) {
      String oldName;
      synchronized (this) {
         CacheItem item = put(key);
         if (item == null) {
            return;
         }
         oldName = item.fileName;
         item.fileName = fileName;
      }
      if (oldName != null && !oldName.isEmpty() && !oldName.equals(fileName)) {
         File oldFile = new File(getDirectory(), oldName);
         if (oldFile.exists()) {
            boolean success = oldFile.delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
               callback.onDeleted(key, oldFile.getPath(), success);
            }
         }
      }
   }

   synchronized void setDownloaded(String key, boolean downloaded) {
      CacheItem item = put(key);
      if (item != null) {
         item.cached = downloaded;
      }
   }

   /** The item itself, or an empty one when key has none. */
   synchronized CacheItem getItem(String key) {
      CacheItem item = items.get(key);
      return item != null ? item : CacheItem.empty();
   }

   synchronized boolean contains(String key) {
      return items.containsKey(key);
   }

   synchronized void setProgress(String key, int progress) {
      CacheItem item = put(key);
      if (item != null) {
         item.progress = progress;
      }
   }

   /** Adds the entries of other that this map lacks; this map's own entries stay as they are. */
   void merge(AudioCacheMap other) {
      Map<String, CacheItem> others;
      synchronized (other) {
         others = new LinkedHashMap<String, CacheItem>(other.items);
      }
      synchronized (this) {
         for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
            if (!items.containsKey(entry.getKey())) {
               items.put(entry.getKey(), entry.getValue());
            }
         }
      }
   }

   /**
    * Reads the cache file fileName from the app's files directory. A missing file throws
    * FileNotFoundException.
    */
   static AudioCacheMap read(Context context, String fileName, DeleteCallback deleteCallback) throws IOException {
      AudioCacheMap map = new AudioCacheMap(deleteCallback);
      DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
      try {
         int count = in.readInt();
         for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(key, item);
         }
      } catch (IllegalArgumentException e) {
         throw new IOException(e);
      } finally {
         in.close();
      }
      return map;
   }

   /** Writes this map to the cache file fileName in the app's files directory. */
   void write(Context context, String fileName) throws IOException {
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
         context.openFileOutput(fileName, Context.MODE_PRIVATE)));
      try {
         synchronized (this) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
               CacheItem item = entry.getValue();
               out.writeUTF(entry.getKey());
               out.writeBoolean(item.cached);
               out.writeUTF(item.fileName != null ? item.fileName : "");
               out.writeUTF(item.status.name());
               out.writeInt(item.progress);
            }
         }
      } finally {
         out.close();
      }
   }
}
