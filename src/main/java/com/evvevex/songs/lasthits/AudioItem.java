/*
 * Holds a track's uri, display texts and kind, and sorts the uri by its scheme: no scheme means a
 * file bundled with the app, http or https means remote. Parcelling writes the seven fields in one
 * fixed order that the Parcel constructor reads back. Equality compares every field, while the
 * hash uses the uri alone.
 */
package com.evvevex.songs.lasthits;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file bundled under the playlist's folder, or a remote uri.
 */
public class AudioItem implements Parcelable {

   /** The kind of a track; the track types array holds these names. */
   public enum TrackType {
      FILE, LIVE_STREAM;

      public boolean isLiveStream() {
         return this == LIVE_STREAM;
      }
   }

   public String uri;
   public String title;
   public String description;
   public String artist;
   public String album;
   public String year;
   public TrackType type = TrackType.FILE;

   public AudioItem(String uri, String title, String description, TrackType type) {
      this.uri = uri;
      this.title = title;
      this.description = description;
      this.type = type;
   }

   protected AudioItem(Parcel in) {
      // Reads in exactly the order writeToParcel writes; changing one order without the other
      // shifts every field. valueOf throws for a name that is not a TrackType.
      uri = in.readString();
      title = in.readString();
      description = in.readString();
      artist = in.readString();
      album = in.readString();
      year = in.readString();
      type = TrackType.valueOf(in.readString());
   }

   public static AudioItem empty() {
      return new AudioItem("", "", "", TrackType.FILE);
   }

   private String scheme() {
      // Trimmed first, so leading spaces cannot hide a scheme; a relative name such as song.mp3
      // gives null, an http uri gives http.
      return uri == null ? null : Uri.parse(uri.trim()).getScheme();
   }

   /** A name with no scheme: bundled under the playlist's folder. */
   public boolean isAsset() {
      // An empty uri has no scheme yet is not an asset, so an empty() item counts as neither asset
      // nor remote.
      return uri != null && uri.length() > 0 && scheme() == null;
   }

   public boolean isRemote() {
      String scheme = scheme();
      // Compared ignoring case, so HTTPS counts too; schemes such as file or content are neither
      // remote nor asset.
      return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
   }

   public boolean isShareableUrl() {
      return isRemote();
   }

   /** Trimmed, with no trailing slash; "" for null. */
   public static String normalizeUri(String uri) {
      if (uri == null) {
         return "";
      }
      String normalized = uri.trim();
      // Every trailing slash goes, not just one: "  a/b// " trims to "a/b//" and ends as "a/b".
      while (normalized.endsWith("/")) {
         normalized = normalized.substring(0, normalized.length() - 1);
      }
      return normalized;
   }

   /** Both items name the same track. */
   public static boolean sameTrack(AudioItem a, AudioItem b) {
      // Ignores case and trailing slashes, so a/B/ matches a/b; a null item never matches. Unlike
      // equals, titles and tags are not compared.
      return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      }
      if (!(other instanceof AudioItem)) {
         return false;
      }
      AudioItem item = (AudioItem) other;
      return ObjectUtil.equal(uri, item.uri) && ObjectUtil.equal(title, item.title)
         && ObjectUtil.equal(description, item.description) && ObjectUtil.equal(artist, item.artist)
         && ObjectUtil.equal(album, item.album) && ObjectUtil.equal(year, item.year) && type == item.type;
   }

   @Override
   public int hashCode() {
      // Equal items always have equal uris, so a hash of the uri alone stays consistent with
      // equals.
      return uri == null ? 0 : uri.hashCode();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(uri);
      out.writeString(title);
      out.writeString(description);
      out.writeString(artist);
      out.writeString(album);
      out.writeString(year);
      out.writeString(type.name());
   }

   public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
      @Override
      public AudioItem createFromParcel(Parcel in) {
         return new AudioItem(in);
      }

      @Override
      public AudioItem[] newArray(int size) {
         return new AudioItem[size];
      }
   };
}
