/*
 * Holds an ordered list of audio tracks with a current position, a shuffle order, and shuffle and
 * repeat modes. The list is walked by next and previous, which both go through the play order that
 * the shuffle mode picks. Builder turns parallel string arrays of files, titles, descriptions and
 * types into tracks with defaults, and PlaylistExpander drives a Builder entry by entry and can be
 * cancelled. PlaylistStorage saves a playlist as JSON wrapped with a write timestamp, and the
 * public constructor rebuilds a playlist from the JSON a finished load kept.
 */
package com.evvevex.songs.lasthits;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the current track, the shuffle order and the play modes.
 */
public class Playlist {

   public enum Type { AUTOMATIC }

   public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

   public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

   /** MANUAL is a user's step; AUTOMATIC is the service's step at a track's end. */
   public enum Advance { MANUAL, AUTOMATIC }

   public String id;
   public String name;
   public String label;
   public String folder;
   public String description;
   public Type type = Type.AUTOMATIC;
   public long updatedAt;
   public List<AudioItem> items = new ArrayList<AudioItem>();
   /**
    * These are indexes into items in play order for SHUFFLE. The field is null until shuffle runs
    * or a stored order is read, and playOrder replaces it when its length differs from items.
    */
   public List<Integer> shuffleOrder;
   public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
   public RepeatMode repeatMode = RepeatMode.OFF;
   public AudioService.State playerState = AudioService.State.Stopped;
   public String basePath;
   public String defaultTitle;
   public String defaultDescription;
   public AudioItem.TrackType defaultTrackType;
   /**
    * -1 means no current track. setCurrentIndex does not check the range, so getCurrentItem
    * returns null for any index outside items.
    */
   private int currentIndex = -1;

   Playlist() {
   }

   /** The playlist read back from storage. */
   public Playlist(PlaylistStorage storage, Context context) {
      // Only a load that reached its end sets the JSON read here, so the storage must have loaded
      // successfully. The context is not used.
      this(storage.json);
   }

   /**
    * Missing text keys become null and missing modes take their defaults. An unknown enum name
    * throws IllegalArgumentException, which load reports as a malformed file.
    */
   private Playlist(JSONObject json) {
      id = json.optString("id", null);
      name = json.optString("name", null);
      label = json.optString("label", null);
      folder = json.optString("folder", null);
      description = json.optString("description", null);
      type = Type.valueOf(json.optString("type", Type.AUTOMATIC.name()));
      updatedAt = json.optLong("updatedAt");
      shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
      repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
      playerState = AudioService.State.valueOf(json.optString("playerState", AudioService.State.Stopped.name()));
      basePath = json.optString("basePath", null);
      defaultTitle = json.optString("defaultTitle", null);
      defaultDescription = json.optString("defaultDescription", null);
      String trackType = json.optString("defaultTrackType", null);
      defaultTrackType = trackType == null ? null : AudioItem.TrackType.valueOf(trackType);
      JSONArray array = json.optJSONArray("items");
      for (int i = 0; array != null && i < array.length(); i++) {
         JSONObject item = array.optJSONObject(i);
         // An item whose type is absent or unknown makes valueOf throw, so one bad item fails the
         // whole read.
         AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null),
            item.optString("description", null), AudioItem.TrackType.valueOf(item.optString("type")));
         audioItem.artist = item.optString("artist", null);
         audioItem.album = item.optString("album", null);
         audioItem.year = item.optString("year", null);
         items.add(audioItem);
      }
      JSONArray order = json.optJSONArray("shuffleOrder");
      if (order != null) {
         shuffleOrder = new ArrayList<Integer>();
         for (int i = 0; i < order.length(); i++) {
            shuffleOrder.add(order.optInt(i));
         }
      }
      // A file without this key starts with no current track.
      currentIndex = json.optInt("currentIndex", -1);
   }

   private JSONObject toJson() throws JSONException {
      JSONObject json = new JSONObject();
      // org.json removes a key when put is given null, so null fields are left out of the file and
      // read back as null.
      json.put("id", id).put("name", name).put("label", label).put("folder", folder)
         .put("description", description).put("type", type.name()).put("updatedAt", updatedAt)
         .put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name())
         .put("playerState", playerState.name()).put("basePath", basePath)
         .put("defaultTitle", defaultTitle).put("defaultDescription", defaultDescription)
         .put("defaultTrackType", defaultTrackType == null ? null : defaultTrackType.name())
         .put("currentIndex", currentIndex);
      JSONArray array = new JSONArray();
      for (AudioItem item : items) {
         array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
            .put("description", item.description).put("artist", item.artist).put("album", item.album)
            .put("year", item.year).put("type", item.type.name()));
      }
      json.put("items", array);
      // The order is written only when one exists, and the constructor then leaves it null.
      if (shuffleOrder != null) {
         json.put("shuffleOrder", new JSONArray(shuffleOrder));
      }
      return json;
   }

   /** Whether the shipped playlist is expanded from its track arrays. */
   static boolean isExpandable(Context context) {
      return context.getResources().getBoolean(R.bool.Audio581098_playlist_expandable);
   }

   /** Called before two lists are compared; this app's lists have nothing to check. */
   static void checkConsistency() {
   }

   /**
    * Only ids are compared, so two playlists that both lack an id match whatever their items.
    */
   public boolean matches(Playlist other) {
      return other != null && ObjectUtil.equal(id, other.id);
   }

   public int size() {
      return items == null ? 0 : items.size();
   }

   public boolean isValidIndex(int index) {
      return index >= 0 && index < size();
   }

   public AudioItem getItem(int index) {
      return isValidIndex(index) ? items.get(index) : null;
   }

   public String getItemUri(int index) {
      AudioItem item = getItem(index);
      return item == null ? null : item.uri;
   }

   public int getCurrentIndex() {
      return currentIndex;
   }

   public AudioItem getCurrentItem() {
      return getItem(currentIndex);
   }

   public void setCurrentIndex(int index) {
      currentIndex = index;
   }

   public boolean isCurrentIndex(int index) {
      // -1 never counts as current, even when currentIndex is -1.
      return index != -1 && index == currentIndex;
   }

   /** A new random order of all indexes. */
   public void shuffle() {
      List<Integer> order = new ArrayList<Integer>();
      for (int i = 0; i < size(); i++) {
         order.add(i);
      }
      Collections.shuffle(order);
      shuffleOrder = order;
   }

   /** The order the list is played in. */
   private List<Integer> playOrder() {
      if (shuffleMode == ShuffleMode.SHUFFLE) {
         // The order is rebuilt when it is missing or its length no longer fits items, for example
         // after tracks were added. A stored order of the right length is reused as is, and this
         // call changes shuffleOrder.
         if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
         }
         return shuffleOrder;
      }
      // Sequential play gets a fresh list 0..size-1 on each call.
      List<Integer> order = new ArrayList<Integer>();
      for (int i = 0; i < size(); i++) {
         order.add(i);
      }
      return order;
   }

   /**
    * Moves to the next track and returns its index. MANUAL wraps at the end; AUTOMATIC keeps the
    * track in ONE_TRACK, wraps in ALL_TRACKS and, in OFF, returns -1 at the end, keeping the index.
    */
   public int next(Advance advance) {
      // An empty list returns -1 and leaves currentIndex unchanged.
      if (size() == 0) {
         return -1;
      }
      // ONE_TRACK holds only on the service's own step, so a user's step still moves on.
      if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
         return currentIndex;
      }
      List<Integer> order = playOrder();
      // indexOf gives -1 when currentIndex is not in the order, so the walk starts at position 0.
      // With 3 sequential tracks and current 2, position 3 wraps to 0 on a MANUAL step. On an
      // AUTOMATIC step with OFF it returns -1 and current stays 2.
      int position = order.indexOf(currentIndex) + 1;
      if (position >= order.size()) {
         if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) {
            return -1;
         }
         position = 0;
      }
      currentIndex = order.get(position);
      return currentIndex;
   }

   /** Moves to the previous track, wrapping at the start, and returns its index. */
   public int previous() {
      if (size() == 0) {
         return -1;
      }
      List<Integer> order = playOrder();
      // With 3 sequential tracks and current 0, position -1 wraps to 2. A current of -1 gives -2,
      // which also lands on the last track.
      int position = order.indexOf(currentIndex) - 1;
      if (position < 0) {
         position = order.size() - 1;
      }
      currentIndex = order.get(position);
      return currentIndex;
   }

   private static String orDefault(String[] values, int index, String fallback) {
      // A missing array, an array too short for the index, or a null or empty entry all give the
      // fallback.
      String value = values != null && index < values.length ? values[index] : null;
      return value == null || value.length() == 0 ? fallback : value;
   }

   /**
    * Builds a playlist: path becomes its id, folder and base path.
    */
   public static class Builder {
      public enum Source { RESOURCES }

      public String path;
      public Source source = Source.RESOURCES;
      public Type type = Type.AUTOMATIC;
      public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
      public RepeatMode repeatMode = RepeatMode.OFF;
      public String activityClassName;
      /**
       * These are package-private so PlaylistExpander can fill them in.
       */
      String id;
      String name;
      String defaultTitle;
      String defaultDescription;
      AudioItem.TrackType defaultTrackType;
      private final List<AudioItem> items = new ArrayList<AudioItem>();

      /**
       * The context is not kept, so callers may pass null.
       */
      public Builder(Context context) {
      }

      /**
       * Replaces all tracks. The files array sets the count, and shorter or missing text arrays
       * fall back to the defaults.
       */
      public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
         items.clear();
         for (int i = 0; files != null && i < files.length; i++) {
            addTrack(files, titles, descriptions, types, i);
         }
      }

      /** Adds entry i; an empty title, description or type takes the default. */
      void addTrack(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
         // With no default track type, FILE is used. For example, a null types array and a null
         // defaultTrackType give FILE. A type name that matches no TrackType throws
         // IllegalArgumentException.
         String defaultType = defaultTrackType == null ? AudioItem.TrackType.FILE.name() : defaultTrackType.name();
         items.add(new AudioItem(files[i], orDefault(titles, i, defaultTitle),
            orDefault(descriptions, i, defaultDescription),
            AudioItem.TrackType.valueOf(orDefault(types, i, defaultType))));
      }

      public Playlist build() {
         Playlist playlist = new Playlist();
         // Without an explicit id, the path is the id.
         playlist.id = id != null ? id : path;
         playlist.name = name;
         playlist.folder = path;
         playlist.basePath = path;
         playlist.type = type;
         playlist.shuffleMode = shuffleMode;
         playlist.repeatMode = repeatMode;
         playlist.defaultTitle = defaultTitle;
         playlist.defaultDescription = defaultDescription;
         playlist.defaultTrackType = defaultTrackType;
         // The list is copied, so later setTracks calls on the builder leave this playlist's items
         // alone. The AudioItem objects themselves are shared.
         playlist.items = new ArrayList<AudioItem>(items);
         playlist.updatedAt = System.currentTimeMillis();
         return playlist;
      }
   }

   /**
    * Reads a playlist from, and writes it to, a JSON file in the app's private files.
    */
   public static class PlaylistStorage {
      public enum StorageState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

      /**
       * volatile, so a CANCELLED set on another thread is seen by a running load between reads.
       */
      public volatile StorageState state = StorageState.PENDING;
      /** When the file was written. */
      public long timestamp;
      /**
       * Set only by the one-argument constructor, and needed by write.
       */
      private Playlist playlist;
      /**
       * Set only after the file parsed as a full playlist, and read by the public Playlist
       * constructor.
       */
      private JSONObject json;

      public PlaylistStorage() {
      }

      public PlaylistStorage(Playlist playlist) {
         this.playlist = playlist;
      }

      /** A missing file throws FileNotFoundException, a malformed one an IOException. */
      public void load(Context context, String filename) throws IOException {
         state = StorageState.RUNNING;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            // A cancel stops the copy before the next chunk is stored.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
               bytes.write(buffer, 0, count);
            }
         } catch (IOException e) {
            state = StorageState.FAILED;
            throw e;
         }
         // A cancelled load returns quietly with state CANCELLED and leaves timestamp and json as
         // they were.
         if (isCancelled()) {
            return;
         }
         try {
            JSONObject file = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            timestamp = file.getLong("timestamp");
            json = file.getJSONObject("playlist");
            // The playlist is parsed once only to check it, and the result is dropped. The public
            // constructor parses the kept JSON again.
            new Playlist(json);
         } catch (JSONException | IllegalArgumentException | NullPointerException e) {
            state = StorageState.FAILED;
            throw new IOException("Malformed playlist file " + filename, e);
         }
         state = StorageState.DONE;
      }

      public void write(DataOutputStream out) throws IOException {
         try {
            // The timestamp is set before encoding, so it changes even when encoding then fails.
            timestamp = System.currentTimeMillis();
            JSONObject file = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
            // Writes the UTF-8 text of {"timestamp", "playlist"} with no length prefix, the same
            // shape load reads.
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
         } catch (JSONException e) {
            throw new IOException(e);
         }
      }

      public boolean isCancelled() {
         return state == StorageState.CANCELLED;
      }
   }

   /**
    * Expands the track arrays into a playlist, one item per entry, stopping once cancelled.
    */
   public static class PlaylistExpander {
      public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

      /**
       * volatile, so cancel from another thread is seen by the running loop.
       */
      public volatile ExpanderState state = ExpanderState.PENDING;
      public String basePath;
      public String defaultTitle;
      public String defaultDescription;
      public AudioItem.TrackType defaultTrackType;
      private final String id;
      private final String name;

      public PlaylistExpander(String id, String name) {
         this.id = id;
         this.name = name;
      }

      public Builder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
         state = ExpanderState.RUNNING;
         // Passing null is allowed, since Builder does not use its context.
         Builder builder = new Builder(null);
         builder.path = basePath;
         builder.id = id;
         builder.name = name;
         builder.defaultTitle = defaultTitle;
         builder.defaultDescription = defaultDescription;
         builder.defaultTrackType = defaultTrackType;
         // The cancel is checked before each entry, so the tracks added before a cancel stay in
         // the returned builder.
         for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
            builder.addTrack(files, titles, descriptions, types, i);
         }
         // DONE is set only when no cancel was seen. A cancelled run keeps CANCELLED and still
         // returns the partial builder.
         if (!isCancelled()) {
            state = ExpanderState.DONE;
         }
         return builder;
      }

      public void cancel() {
         state = ExpanderState.CANCELLED;
      }

      public boolean isCancelled() {
         return state == ExpanderState.CANCELLED;
      }
   }
}
