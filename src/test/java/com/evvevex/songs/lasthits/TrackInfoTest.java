/*
 * Checks the track info dialog of Audio581098: a test saves a playlist or uses the shipped one,
 * starts the screen, long-presses a row, picks "Track info" and runs the host before reading the
 * dialog. File tags come from ShadowMediaMetadataRetriever, and live streams are answered by a
 * local HttpServer that serves only /7.html. The server thread and the test share answer, asked
 * and hold, which choose the reply, count requests and can keep a request waiting.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
   private static final String FOLDER = "Audio581098/playlist_1020403_833090_581098";
   /**
    * The live stream test reads these comma-separated fields as 12 listeners, 40 peak, 500
    * maximum, 9 unique and 128 kbps, with the second field 1 giving "Stream is online"; everything
    * after the sixth comma, commas included, is the song title.
    */
   private static final String STATUS_LINE = "<HTML><meta http-equiv=\"Content-Type\" content=\"text/html\">"
      + "</head><body>12,1,40,500,9,128,Band, The - Song, Part 2</body></html>";

   private HttpServer server;
   private String base;
   /** What /7.html answers: a body, "503", or "drop" (closes the connection). */
   private volatile String answer = STATUS_LINE;
   /**
    * Incremented before the hold, so a request counts even when it is held, answered with 503 or
    * dropped.
    */
   private final AtomicInteger asked = new AtomicInteger();
   /**
    * A count of zero lets every request through; a test that swaps in a latch of one keeps the
    * handler waiting until it counts down, and stop releases it.
    */
   private volatile CountDownLatch hold = new CountDownLatch(0);
   private ServiceHost host;

   @Before
   public void serve() throws Exception {
      // Port 0 takes any free port; base is built from the port actually bound.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/7.html", exchange -> {
         asked.incrementAndGet();
         try {
            hold.await();
         } catch (InterruptedException e) {
            throw new IllegalStateException(e);
         }
         // The exception ends the exchange without a response, so the client sees its connection
         // closed.
         if ("drop".equals(answer)) {
            throw new IllegalStateException("dropped");
         }
         // Other clients get a plain page, so the live stream test only passes if the app sends a
         // User-Agent starting with "Mozilla/".
         String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
         // like such servers, the status line goes to browsers only
         byte[] body = (userAgent != null && userAgent.startsWith("Mozilla/") ? answer : "<html>hi</html>")
            .getBytes(StandardCharsets.UTF_8);
         // With answer "503" a browser agent gets status 503 and the text 503 as body.
         exchange.sendResponseHeaders("503".equals(answer) ? 503 : 200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
      base = "http://127.0.0.1:" + server.getAddress().getPort();
      host = new ServiceHost();
   }

   @After
   public void stop() {
      // Releases a handler still waiting on hold before the server stops.
      hold.countDown();
      server.stop(0);
   }

   /** Saves a playlist of these (uri, title, description, type) tracks for the screen to load. */
   private static void savePlaylist(String... tracks) throws Exception {
      Context context = RuntimeEnvironment.getApplication();
      // The arguments are flat groups of four: with eight arguments there are two tracks, and
      // argument 5 lands in columns[1][1], the second track's title. A count that is not a
      // multiple of four fails with an index out of bounds.
      String[][] columns = new String[4][tracks.length / 4];
      for (int i = 0; i < tracks.length; i++) {
         columns[i % 4][i / 4] = tracks[i];
      }
      Playlist.Builder builder = new Playlist.Builder(context);
      builder.path = FOLDER;
      builder.setTracks(columns[0], columns[1], columns[2], columns[3]);
      try (DataOutputStream out = new DataOutputStream(
         context.openFileOutput("Audio581098_playlist.json", Context.MODE_PRIVATE))) {
         new Playlist.PlaylistStorage(builder.build()).write(out);
      }
   }

   private ActivityController<Audio581098> start() {
      // setup drives create, start and resume; the host is then run, as after each step in these
      // tests that opens or changes a screen.
      ActivityController<Audio581098> controller = Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      return controller;
   }

   /** Long-presses the row and picks "Track info" from its menu. */
   private void trackInfo(Audio581098 activity, int index) {
      RecyclerView list = activity.findViewById(R.id.recycler);
      list.getChildAt(index).performLongClick();
      // The long press must have shown an AlertDialog whose list starts with "Track info";
      // clicking position 0 picks it.
      ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      assertEquals("Track info", menu.getAdapter().getItem(0).toString());
      menu.performItemClick(null, 0, 0);
   }

   /** The open track info dialog's text for id, or null when that row is hidden. */
   private static String shown(int id) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      assertTrue(dialog.isShowing());
      TextView text = dialog.findViewById(id);
      // Both INVISIBLE and GONE count as hidden.
      return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
   }

   @Test
   public void shippedTrackShowsItsTagsAndAnUntaggedOneNone() throws Exception {
      // Asset descriptors become keys of "asset@" plus their start offset, so the descriptor the
      // app opens for track_2.wav shares a key with the DataSource built below and so gets its
      // tags.
      DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
      Audio581098 activity = start().get();
      DataSource tagged;
      try (AssetFileDescriptor file = activity.getAssets().openFd(FOLDER + "/track_2.wav")) {
         tagged = DataSource.toDataSource("asset@" + file.getStartOffset());
      }
      ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Artist");
      ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
      ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

      // Row 1, Quiet Hour, is backed by track_2.wav; row 0, First Light, gets no tags, so its
      // artist, album and year rows stay hidden.
      trackInfo(activity, 1);
      host.run();
      assertEquals("Quiet Hour", shown(R.id.title_text));
      assertEquals("Ann Artist", shown(R.id.artist_text));
      assertEquals("Dawn", shown(R.id.album_text));
      assertEquals("1999", shown(R.id.year_text));

      ShadowDialog.getLatestDialog().dismiss();
      trackInfo(activity, 0);
      host.run();
      assertEquals("First Light", shown(R.id.title_text));
      for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
         assertEquals(null, shown(id));
      }
   }

   @Test
   public void remoteFileShowsTheRemoteFilesTags() throws Exception {
      String uri = base + "/tagged.mp3";
      savePlaylist(uri, "Remote", "From afar", "FILE");
      // Tags are keyed by the URI string; no album is added, so the album row is hidden.
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Far Band");
      ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
      Audio581098 activity = start().get();

      trackInfo(activity, 0);
      host.run();
      assertEquals("Remote", shown(R.id.title_text));
      assertEquals("Far Band", shown(R.id.artist_text));
      assertEquals(null, shown(R.id.album_text));
      assertEquals("2001", shown(R.id.year_text));
   }

   @Test
   public void liveStreamShowsTheServersStatusLine() throws Exception {
      // The track points at /live, yet only /7.html is served, so the status text can only come
      // from that page on the stream's host and port.
      savePlaylist(base + "/live", "Radio", "On air", "LIVE_STREAM");
      Audio581098 activity = start().get();

      trackInfo(activity, 0);
      host.run();
      // The track title and the song from the status line are joined by a blank line.
      assertEquals("Radio\n\nBand, The - Song, Part 2", shown(R.id.title_text));
      assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
         + "Maximum listeners: 500\nBitrate: 128 kbps", shown(R.id.shoutcast_text));
      assertEquals("On air", shown(R.id.description_text));
   }

   @Test
   public void failedStatusPageIsNotAskedAgainForCodesMinus1AndMinus3Only() throws Exception {
      savePlaylist(base + "/a", "A", "", "LIVE_STREAM", base + "/b", "B", "", "LIVE_STREAM");
      Audio581098 activity = start().get();
      // -3 (another form) on A, an HTTP 503 on B, then -1 (a dropped connection) on B
      String[] answers = {"<html>busy</html>", "503", "drop"};
      // Each round opens track info twice on the same row with the same answer; only the second
      // open is measured, and it reaches the server again only in round 1, the 503, so failures -3
      // and -1 are remembered while a 503 is not.
      for (int i = 0; i < 3; i++) {
         answer = answers[i];
         trackInfo(activity, i == 0 ? 0 : 1);
         host.run();
         assertEquals(i == 0 ? "A" : "B", shown(R.id.title_text));
         assertEquals(null, shown(R.id.shoutcast_text));
         int before = asked.get();
         trackInfo(activity, i == 0 ? 0 : 1);
         host.run();
         assertEquals(answer + " asked again", i == 1, asked.get() > before);
      }
   }

   @Test
   public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
      // AsyncTask work runs on its own thread here, so a request held by the latch does not block
      // the test thread.
      ExecutorService worker = Executors.newSingleThreadExecutor();
      ShadowPausedAsyncTask.overrideExecutor(worker);
      hold = new CountDownLatch(1);
      savePlaylist(base + "/live", "Radio", "On air", "LIVE_STREAM");
      Audio581098 activity = start().get();

      trackInfo(activity, 0);
      host.run();
      Dialog progress = ShadowDialog.getLatestDialog();
      assertTrue(progress instanceof ProgressDialog && progress.isShowing());
      // Cancelled while the server still holds the request; after release and the worker's end, no
      // second request was made and no new dialog replaced the progress dialog.
      progress.cancel();
      host.run();
      hold.countDown();
      worker.shutdown();
      assertTrue(worker.awaitTermination(10, TimeUnit.SECONDS));
      host.run();
      assertEquals(1, asked.get());
      assertFalse(progress.isShowing());
      assertTrue(ShadowDialog.getLatestDialog() == progress);
   }

   @Test
   public void progressDialogWithoutPendingTrackClosesWithToast() throws Exception {
      savePlaylist(base + "/live", "Radio", "On air", "LIVE_STREAM");
      ActivityController<Audio581098> controller = start();
      // the fetch is done and its result posted, but the screen turns before it shows
      trackInfo(controller.get(), 0);
      assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
      // The rebuilt activity must close the progress dialog and show a toast instead of the track
      // info.
      controller.recreate();
      host.run();
      assertEquals("unable to get track info", ShadowToast.getTextOfLatestToast());
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
         assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
      }
   }

   @Test
   public void rotationKeepsTheOpenDialogWithItsTextAndScroll() throws Exception {
      // Eighty lines make the text taller than the dialog, so the scroll view can move to 300.
      String description = String.join("\n", Collections.nCopies(80, "A line of notes"));
      savePlaylist("track_1.wav", "Long Notes", description, "FILE");
      ActivityController<Audio581098> controller = start();
      trackInfo(controller.get(), 0);
      host.run();
      View scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
      scroll.scrollTo(0, 300);
      assertEquals(300, scroll.getScrollY());

      // The restored dialog must keep the same text and scroll offset.
      controller.recreate();
      host.run();
      assertEquals("Long Notes", shown(R.id.title_text));
      assertEquals(description, shown(R.id.description_text));
      assertEquals(300, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
   }
}
