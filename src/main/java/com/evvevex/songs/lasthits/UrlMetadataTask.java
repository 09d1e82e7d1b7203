package com.evvevex.songs.lasthits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status line, {@code <scheme://host:port>/7.html}:
 * {@code current,status,peak,max,unique,bitrate,song title}, possibly wrapped in HTML tags.
 * It reports from its worker thread: on an error first {@code onError} (-1 for a failed
 * connection, -3 for a body of another form, else the server's HTTP status), then
 * {@link StreamMetadata#none()}, so that the dialog still opens. A cancelled task reports nothing.
 */
class UrlMetadataTask extends TrackInfoTask<String, StreamMetadata> {
   static final int ERROR_CONNECTION = -1;
   static final int ERROR_FORMAT = -3;
   /** Such servers answer their status page only to browsers. */
   private static final String USER_AGENT =
      "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/74.0 Mobile Safari/537.36";
   private static final int TIMEOUT_MILLIS = 15000;

   interface Listener {
      void onMetadata(StreamMetadata metadata);

      void onError(String url, int code);
   }

   private final Listener listener;

   UrlMetadataTask(Listener listener) {
      this.listener = listener;
   }

   @Override
   protected StreamMetadata doInBackground(String... urls) {
      String streamUrl = urls[0];
      StreamMetadata metadata = null;
      int code;
      try {
         URL url = new URL(streamUrl);
         URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
         HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
         try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
               metadata = parse(read(connection.getInputStream()));
               code = ERROR_FORMAT;
            }
         } finally {
            connection.disconnect();
         }
      } catch (IOException e) {
         code = ERROR_CONNECTION;
      }
      if (isCancelled()) {
         return null;
      }
      if (metadata == null) {
         listener.onError(streamUrl, code);
         metadata = StreamMetadata.none();
      }
      listener.onMetadata(metadata);
      return metadata;
   }

   private static String read(InputStream in) throws IOException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[4096];
         int count;
         while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
         }
         return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
      } finally {
         in.close();
      }
   }

   /** The status line's metadata; null for a body of another form. */
   static StreamMetadata parse(String body) {
      // The song title is the rest of the line after the sixth comma, commas and all.
      String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
      if (fields.length < 7) {
         return null;
      }
      try {
         StreamMetadata metadata = new StreamMetadata(fields[6].trim());
         metadata.currentListeners = Integer.parseInt(fields[0].trim());
         metadata.online = Integer.parseInt(fields[1].trim());
         metadata.peakListeners = Integer.parseInt(fields[2].trim());
         metadata.maxListeners = Integer.parseInt(fields[3].trim());
         metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
         metadata.bitrate = Integer.parseInt(fields[5].trim());
         return metadata;
      } catch (NumberFormatException e) {
         return null;
      }
   }
}
