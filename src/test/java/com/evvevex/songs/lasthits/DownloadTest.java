/*
 * Drives the audio cache's download path end to end under Robolectric. A local HttpServer on a
 * free port serves a fixed 20000-byte pattern, and a playlist of its two tracks is saved to the
 * file the screen reads. Tests long-press a track row and pick a context-menu entry, or send cache
 * intents directly. A local-broadcast receiver records cache and downloader broadcasts into heard,
 * sampling the download notification and the next started service as each one arrives, while the
 * server records every request's Accept header. The volatile answer field makes a.mp3 come back as
 * html, a 404 or a cut-off body, and choose() needs start() first because it reads the activity
 * that start() sets.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
   /**
    * The index into TRACKS is the track number passed to uri() and item(), and also the row
    * position choose() long-presses, since start() saves the tracks in this order.
    */
   private static final String[] TRACKS = {"a.mp3", "slow.mp3"};
   /**
    * Filled in the static block with (byte) i, so the values wrap every 256 bytes; downloaded
    * files are compared against it byte for byte.
    */
   private static final byte[] AUDIO = new byte[20000];
   private static final String EX = "com.evvevex.songs.lasthits.extra.";
   private static final String CACHE = "com.evvevex.songs.lasthits.AudioCache.";

   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Entries have the form "shown <text> <progress>/<max>", "play <index>" or "<ACTION> <uri>", in
    * the order the broadcasts arrived.
    */
   private final List<String> heard = new ArrayList<>();
   /**
    * A CopyOnWriteArrayList because serve() appends on the server's pool threads while the test
    * thread reads it.
    */
   private final List<String> accepts = new CopyOnWriteArrayList<>();
   /**
    * Released once slow.mp3 has sent its first chunk, so the cancel test knows a download is
    * mid-stream before it acts.
    */
   private final CountDownLatch streaming = new CountDownLatch(1);
   /** How the server answers for a.mp3: audio, html, missing or broken. */
   private volatile String answer = "audio";
   private ServiceHost host;
   private HttpServer server;
   private AudioCacheService cache;
   private Audio581098 activity;

   static {
      for (int i = 0; i < AUDIO.length; i++) {
         AUDIO[i] = (byte) i;
      }
   }

   @Before
   public void setUp() throws IOException {
      // Port 0 lets the system pick a free port, which url() reads back through
      // getAddress().getPort().
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", this::serve);
      // A cached pool gives each exchange its own thread, so a.mp3 can be answered while slow.mp3
      // is still streaming.
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
      host = new ServiceHost();
      cache = host.service(AudioCacheService.class);
   }

   @After
   public void tearDown() {
      // Stops without delay; a stream still writing then fails with an IOException, which serve()
      // swallows.
      server.stop(0);
   }

   private void serve(HttpExchange exchange) throws IOException {
      // Drops the leading slash, so "/slow.mp3" becomes "slow.mp3".
      String name = exchange.getRequestURI().getPath().substring(1);
      accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
      // Only "html" changes the type; "missing" and "broken" still claim audio/mpeg, so they
      // differ from a good answer only by status or body length.
      exchange.getResponseHeaders().set("Content-Type", answer.equals("html") ? "text/html; charset=utf-8" : "audio/mpeg");
      try (OutputStream body = exchange.getResponseBody()) {
         // answer is checked before the name, so a refusal would apply to slow.mp3 as well; the
         // refusal test only downloads track 0.
         if (answer.equals("missing")) {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
         } else if (answer.equals("broken")) {
            // Announces 1000 bytes but writes 100 and then throws an exception the catch below
            // does not take, so the client gets a body shorter than announced.
            exchange.sendResponseHeaders(200, 1000);
            body.write(AUDIO, 0, 100);
            body.flush();
            throw new IllegalStateException("the server drops the connection");
         } else if (name.equals("slow.mp3")) {
            // 250 chunks of 8192 bytes is 2,048,000 bytes; at 20 ms a chunk the stream lasts about
            // 5 seconds, long enough to cancel it mid-way.
            exchange.sendResponseHeaders(200, 250 * 8192);
            for (int i = 0; i < 250; i++) {
               body.write(AUDIO, 0, 8192);
               body.flush();
               // Only the first call matters: the latch starts at 1, and later calls leave it at
               // 0.
               streaming.countDown();
               Thread.sleep(20);
            }
         } else {
            // Any other request, a.mp3 in practice, gets all 20000 bytes with the exact length
            // announced.
            exchange.sendResponseHeaders(200, AUDIO.length);
            body.write(AUDIO);
         }
      } catch (IOException | InterruptedException e) {
         // the client went away, or the body was cut short on purpose
      }
   }

   private String uri(int track) {
      return url(TRACKS[track]);
   }

   private String url(String name) {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
   }

   /** Saves a playlist of the server's tracks, starts the screen and listens to the broadcasts. */
   private void start() throws IOException {
      String[] files = new String[TRACKS.length];
      String[] types = new String[TRACKS.length];
      for (int i = 0; i < files.length; i++) {
         files[i] = uri(i);
         types[i] = "FILE";
      }
      Playlist.Builder builder = new Playlist.Builder(app);
      builder.id = "dl";
      // The URIs are the track paths, the names serve as titles, there are no descriptions, and
      // every track is of type "FILE".
      builder.setTracks(files, TRACKS, null, types);
      // The screen reads its playlist from this file name; mode 0 is MODE_PRIVATE.
      try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio581098_playlist.json", 0))) {
         new Playlist.PlaylistStorage(builder.build()).write(out);
      }
      activity = Robolectric.buildActivity(Audio581098.class).setup().get();
      // host.run() is called before the receiver below is registered, so broadcasts from the
      // screen's startup never reach heard.
      host.run();
      IntentFilter filter = new IntentFilter();
      // Listens to the cache's three broadcasts and the downloader's PROGRESS and DOWNLOADED
      // broadcasts.
      for (String action : new String[]{"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE"}) {
         filter.addAction(CACHE + "broadcast." + action);
      }
      filter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
      // An intent carrying CATEGORY_DEFAULT only matches a filter that lists it.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so "...broadcast.ALREADY_IN_CACHE" becomes
            // "ALREADY_IN_CACHE".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String uri = intent.getStringExtra(EX + "FROM_URI");
            // After the service's own receiver: what the notification shows, what was started
            Notification shown = notification();
            // peek leaves the intent queued, so later code such as the cancel test's loop still
            // finds it.
            Intent next = shadowOf(app).peekNextStartedService();
            if (action.equals("PROGRESS")) {
               heard.add("shown " + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                  + shown.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            } else if (intent.getAction().contains("FileDownloader")) {
               if (next != null && "com.evvevex.songs.lasthits.audio.action.PLAY".equals(next.getAction())) {
                  heard.add("play " + next.getIntExtra(EX + "TRACK_INDEX", -1));
               }
            } else {
               // The cache's broadcasts are recorded as the action and the FROM_URI extra.
               heard.add(action + " " + uri);
            }
         }
      }, filter);
   }

   /** Long-presses the track's row and picks the entry of its context menu. */
   private void choose(int track, String entry) {
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track).performLongClick();
      // The long press shows the row's context menu as an AlertDialog, so the latest dialog holds
      // its entries.
      ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      for (int i = 0; i < menu.getAdapter().getCount(); i++) {
         if (menu.getAdapter().getItem(i).toString().equals(entry)) {
            // Passes a null view and uses the position as the id as well.
            menu.performItemClick(null, i, i);
            return;
         }
      }
      throw new AssertionError("no " + entry);
   }

   private Notification notification() {
      // Null when no download notification with this id is posted, or once it has been cancelled.
      return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
   }

   private void assertNotificationGone() {
      assertNull(notification());
      // Both must hold: the notification is cancelled and the cache service has left the
      // foreground.
      assertTrue(shadowOf(cache).isForegroundStopped());
   }

   private CacheItem item(int track) {
      return cache.getItem(uri(track));
   }

   @Test
   public void downloadFetchesTheTrackIntoTheCacheAndSavesIt() throws IOException {
      start();
      choose(0, "Download");
      host.run();

      File file = new File(cache.getItemPath(uri(0)));
      // The file must sit in the directory that AudioCacheMap.EMPTY names.
      assertEquals(new File(AudioCacheMap.EMPTY.getDirectory()), file.getParentFile());
      assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
      assertEquals(Arrays.asList("audio/*"), accepts);
      // The last two entries are the final progress, with all 20000 of 20000 bytes, followed by
      // the cache's DOWNLOADED; the notification text is the cached file's name.
      assertEquals(Arrays.asList("shown " + file.getName() + " 20000/20000", "DOWNLOADED " + uri(0)),
         heard.subList(heard.size() - 2, heard.size()));
      // The first recorded entry is already a progress sample for this file, since nothing was
      // heard before the download.
      assertTrue(heard.get(0).startsWith("shown " + file.getName()));
      assertNotificationGone();
      assertEquals(CacheItem.Status.DOWNLOADED, item(0).status);
      assertTrue(item(0).cached);
      // Reading the map back from "audio_cache.dat" shows the download was persisted, not just
      // held in memory.
      assertTrue(AudioCacheMap.read(app, "audio_cache.dat", null).isDownloaded(uri(0)));
   }

   @Test
   public void downloadAndPlayPlaysTheTrackOnceDownloadedAndResetSeeksItTo0() throws IOException {
      start();
      choose(0, "Download and play");
      // A service started anew (the screen was left meanwhile) holds no playlist: it loads it.
      AudioService player = host.service(AudioService.class);
      // Cleared before host.run(), so the PLAY the downloader starts reaches a service that has no
      // playlist.
      player.setPlaylist(null);
      host.run();

      // "play 0" comes before the cache's DOWNLOADED, so playback is started first, from the
      // downloader's broadcast.
      assertEquals(Arrays.asList("play 0", "DOWNLOADED " + uri(0)), heard.subList(heard.size() - 2, heard.size()));
      assertTrue(item(0).cached);
      assertTrue(player.isPlaying());
      assertEquals(uri(0), player.getCurrentItem().uri);

      // Playback moves on for a second and a stored position of 900 is set, so the reset below has
      // both to undo.
      host.idleFor(Duration.ofMillis(1000));
      cache.setItemProgress(uri(0), 900);
      choose(0, "Reset position");
      host.run();
      // back at the start (the clock moves a little while the menu is used)
      assertTrue(player.getCurrentPosition() < 100);
      assertEquals(0, item(0).progress);
   }

   @Test
   public void refusedTypeErrorStatusAndBrokenConnectionEndInError() throws IOException {
      start();
      // Each answer downloads the same track 0, and the checks after each pass carry the answer as
      // their message.
      for (String refusal : new String[]{"html", "missing", "broken"}) {
         answer = refusal;
         choose(0, "Download");
         host.run();
         assertEquals(refusal, CacheItem.Status.ERROR, item(0).status);
         assertFalse(refusal, item(0).cached);
         assertFalse(refusal, new File(cache.getItemPath(uri(0))).exists());
         assertNotificationGone();
      }
   }

   @Test
   public void cancelStopsTheRunningDownloadAndTheNotificationWaitsForTheLast() throws Exception {
      start();
      // Track 0 is fast and track 1 is slow.mp3, so the first download finishes while the second
      // is still running.
      choose(0, "Download");
      choose(1, "Download");
      // The downloader takes both jobs; the test goes on while the slow one streams.
      FileDownloader downloader = host.service(FileDownloader.class);
      // getNextStartedService removes each queued intent. Each must be aimed at FileDownloader and
      // is handed straight to onStartCommand, so both jobs are taken before the test goes on.
      for (Intent job; (job = shadowOf(app).getNextStartedService()) != null; ) {
         assertEquals(FileDownloader.class.getName(), job.getComponent().getClassName());
         downloader.onStartCommand(job, 0, 1);
      }
      // Waits up to 10 seconds for slow.mp3's first chunk; it fails if the stream never starts.
      assertTrue(streaming.await(10, TimeUnit.SECONDS));
      // Runs what is queued on the main looper, so results posted there are in place before the
      // checks.
      shadowOf(Looper.getMainLooper()).idle();
      // One download is done and the other still runs, so the notification and the foreground
      // state must remain.
      assertEquals(CacheItem.Status.DOWNLOADED, item(0).status);
      assertEquals(CacheItem.Status.DOWNLOADING, item(1).status);
      assertNotNull(notification());
      assertFalse(shadowOf(cache).isForegroundStopped());

      // Cancelling the last running download removes its partial file and only then takes down the
      // notification.
      choose(1, "Cancel download");
      host.run();
      assertEquals(CacheItem.Status.CANCELLED, item(1).status);
      assertFalse(new File(cache.getItemPath(uri(1))).exists());
      assertNotificationGone();
   }

   @Test
   public void cancelTakesOnlyThatUrisDownloadsAskedForBeforeIt() {
      FileDownloader downloader = host.service(FileDownloader.class);
      // Pauses the service's own looper, read reflectively, so all four intents are queued before
      // any is handled.
      shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).pause();
      String path = new File(app.getCacheDir(), "track").getPath();
      // Each job is {uri, timestamp}; a null uri stands for a CANCEL of a.mp3 at 200. Only a.mp3's
      // download at 100 was asked for before that cancel, so it alone ends CANCELLED, while b.mp3
      // and a.mp3 at 300 download.
      String[][] jobs = {{url("a.mp3"), "100"}, {url("b.mp3"), "100"}, {null, "200"}, {url("a.mp3"), "300"}};
      for (String[] job : jobs) {
         // Downloads carry no action; only the cancel names one.
         Intent intent = new Intent(job[0] == null ? "com.evvevex.songs.lasthits.FileDownloader.action.CANCEL" : null,
            null, app, FileDownloader.class);
         app.startService(intent.putExtra(EX + "FROM_URI", job[0] == null ? url("a.mp3") : job[0])
            .putExtra(EX + "TO_PATH", path).putExtra(EX + "TIMESTAMP", Long.parseLong(job[1])));
      }
      List<String> endings = new ArrayList<>();
      IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.evvevex.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      // Registered before host.run(), so every ending is heard, in order.
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            endings.add(action.substring(action.lastIndexOf('.') + 1) + " " + intent.getStringExtra(EX + "FROM_URI"));
         }
      }, filter);
      host.run();
      assertEquals(Arrays.asList("CANCELLED " + url("a.mp3"), "DOWNLOADED " + url("b.mp3"), "DOWNLOADED " + url("a.mp3")), endings);
   }

   @Test
   public void deleteRemovesTheFileAndResetPutsThePositionBack() throws IOException {
      start();
      choose(0, "Download");
      host.run();
      File file = new File(cache.getItemPath(uri(0)));
      assertTrue(file.exists());

      // Deleting removes the file, marks the item uncached and broadcasts DELETED for its URI.
      choose(0, "Delete download");
      host.run();
      assertFalse(file.exists());
      assertFalse(item(0).cached);
      assertEquals("DELETED " + uri(0), heard.get(heard.size() - 1));

      // A stored position of 5000 that the reset must bring back to 0.
      cache.setItemProgress(uri(0), 5000);
      choose(0, "Reset position");
      host.run();
      assertEquals(0, item(0).progress);
   }

   @Test
   public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
      start();
      choose(0, "Download");
      // The cache switches to another map file before the queued download runs. The result is
      // still recorded in "audio_cache.dat", while the current map's item stays uncached.
      cache.setCurrentFile("other.dat", false);
      host.run();

      assertTrue(AudioCacheMap.read(app, "audio_cache.dat", null).isDownloaded(uri(0)));
      assertFalse(item(0).cached);
      assertEquals("DOWNLOADED " + uri(0), heard.get(heard.size() - 1));
      assertNotificationGone();
   }

   @Test
   public void byIntentDownloadDeleteAlreadyCachedAndOfflineLeaveNoNotification() throws IOException {
      start();
      // Sent straight to AudioCacheService with no menu, and reused for each of the download
      // requests below.
      Intent download = new Intent(CACHE + "action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(EX + "FROM_URI", uri(0));
      app.startService(download);
      host.run();
      File file = new File(cache.getItemPath(uri(0)));
      assertTrue(file.exists());
      assertEquals("DOWNLOADED " + uri(0), heard.get(heard.size() - 1));

      // A second download of a cached URI only broadcasts ALREADY_IN_CACHE.
      app.startService(download);
      host.run();
      assertEquals("ALREADY_IN_CACHE " + uri(0), heard.get(heard.size() - 1));
      assertNotificationGone();

      app.startService(new Intent(CACHE + "action.DELETE", null, app, AudioCacheService.class).putExtra(EX + "FROM_URI", uri(0)));
      host.run();
      assertFalse(file.exists());
      assertEquals("DELETED " + uri(0), heard.get(heard.size() - 1));

      // With no active network, the download leaves no file and the item back at READY.
      shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
      app.startService(download);
      host.run();
      assertFalse(file.exists());
      assertEquals(CacheItem.Status.READY, item(0).status);
      assertNotificationGone();
   }
}
