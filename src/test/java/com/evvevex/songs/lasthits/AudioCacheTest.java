/*
 * Exercises the audio cache service, its saver and the cache map under Robolectric. It covers how
 * a screen start loads the shared cache file and merges the screen's own file once, and how a
 * cache open under another file is saved first. It also covers how a restart mends cached flags
 * and statuses, how save and load intents choose a file and refuse repeats, and how the map
 * writes, reads, merges and replaces files. Each step is followed by host.run() before its results
 * are checked.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
   /**
    * The file the started screen opens as its current cache.
    */
   private static final String SHARED = "audio_cache.dat";
   /**
    * The screen's own file, merged into the shared cache once and then deleted.
    */
   private static final String OWN = "Audio581098_cache.dat";
   private final Application app = RuntimeEnvironment.getApplication();

   /**
    * Writes a map holding the one item under the given name in the app's file storage.
    */
   private void writeFile(String name, String key, CacheItem.Status status) throws Exception {
      AudioCacheMap map = new AudioCacheMap(null);
      map.setStatus(key, status);
      map.write(app, name);
   }

   /**
    * An explicit intent to AudioCacheService; for example, "SAVE_CACHE" gives the action
    * "com.evvevex.songs.lasthits.AudioCache.action.SAVE_CACHE".
    */
   private Intent cacheIntent(String action) {
      return new Intent("com.evvevex.songs.lasthits.AudioCache.action." + action, null, app, AudioCacheService.class);
   }

   @Test
   public void startLoadsSharedCacheAndMergesOwnFileOnce() throws Exception {
      writeFile(SHARED, "http://a/shared.mp3", CacheItem.Status.READY);
      writeFile(OWN, "http://a/own.mp3", CacheItem.Status.CANCELLED);
      ServiceHost host = new ServiceHost();
      Robolectric.buildActivity(Audio581098.class).setup();
      host.run();

      AudioCacheService service = host.service(AudioCacheService.class);
      assertEquals(SHARED, service.currentFileName);
      assertEquals(CacheItem.Status.READY, service.getItem("http://a/shared.mp3").status);
      assertEquals(CacheItem.Status.CANCELLED, service.getItem("http://a/own.mp3").status);
      // After the merge, the own file is deleted.
      assertFalse(app.getFileStreamPath(OWN).exists());

      // next start: the own file is not merged again
      writeFile(OWN, "http://a/again.mp3", CacheItem.Status.READY);
      Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      // The rewritten own file is neither merged nor deleted, while the item merged the first time
      // remains.
      assertFalse(service.hasItem("http://a/again.mp3"));
      assertTrue(app.getFileStreamPath(OWN).exists());
      assertTrue(service.hasItem("http://a/own.mp3"));
   }

   @Test
   public void cacheOpenUnderAnotherFileIsSavedBeforeSharedOpens() throws Exception {
      ServiceHost host = new ServiceHost();
      AudioCacheService service = host.service(AudioCacheService.class);
      // Makes the service hold an unsaved item under another file before the screen asks for the
      // shared one.
      service.setCurrentFile("other.dat", false);
      service.setItemStatus("http://a/x.mp3", CacheItem.Status.QUEUED);
      Robolectric.buildActivity(Audio581098.class).setup();
      host.run();

      assertEquals(SHARED, service.currentFileName);
      assertFalse(service.hasItem("http://a/x.mp3"));
      AudioCacheMap saved = AudioCacheMap.read(app, "other.dat", null);
      assertEquals(CacheItem.Status.QUEUED, saved.getStatus("http://a/x.mp3"));
   }

   @Test
   public void syncOnConnectMendsFlagsAndStatuses() throws Exception {
      // Mounted external storage lets the cache directory and its files be created.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      ServiceHost host = new ServiceHost();
      ActivityController<Audio581098> controller = Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      // A one-element array lets the anonymous observer change the count.
      int[] redrawn = {0};
      RecyclerView recycler = controller.get().findViewById(R.id.recycler);
      recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
         @Override
         public void onChanged() {
            redrawn[0]++;
         }
      });
      // a start with nothing to mend, to count the redraws the start makes by itself
      controller.pause().stop();
      controller.restart().resume();
      host.run();
      // The number of redraws a start causes when there is nothing to mend.
      int before = redrawn[0];
      // Clicking the first row is what makes item 0 the playing item checked later.
      recycler.getChildAt(0).performClick();
      host.run();
      redrawn[0] = 0;
      controller.pause().stop();
      host.run();

      AudioCacheService service = host.service(AudioCacheService.class);
      Playlist playlist = Audio581098_PlaylistManager.getCurrentPlaylist();
      String playing = playlist.getItemUri(0);
      String gone = playlist.getItemUri(1);
      String there = playlist.getItemUri(2);
      // Flagged as cached with a file name, but no file is ever created for it.
      service.setItemFlag(gone, true);
      service.cache.setFileName(gone, "gone.wav");
      // Here the file exists but the item is not flagged, the opposite case.
      service.setItemStatus(there, CacheItem.Status.DOWNLOADED);
      service.cache.setFileName(there, "there.wav");
      new File(service.cache.getDirectory()).mkdirs();
      assertTrue(new File(service.getFilePath("there.wav")).createNewFile());
      // A PLAYING status on an item that isn't playing, which the restart must mend.
      service.setItemStatus(gone, CacheItem.Status.PLAYING);

      controller.restart().resume();
      host.run();

      // The restart drops the stale flag, resets the status to STOPPED, flags the existing file
      // and leaves the real playing item alone.
      assertFalse(service.isCached(gone));
      assertEquals(CacheItem.Status.STOPPED, service.getItem(gone).status);
      assertTrue(service.isCached(there));
      assertEquals(CacheItem.Status.PLAYING, service.getItem(playing).status);
      // All the mending together adds exactly one redraw beyond those the start makes by itself.
      assertEquals(before + 1, redrawn[0]);
   }

   @Test
   public void saveAndLoadIntentsFallBackToCurrentFile() throws Exception {
      ServiceHost host = new ServiceHost();
      Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      AudioCacheService service = host.service(AudioCacheService.class);

      Intent save = cacheIntent("SAVE_CACHE").putExtra("com.evvevex.songs.lasthits.extra.ONLY_IF_CHANGED", true);
      app.startService(save);
      host.run();
      assertFalse(app.getFileStreamPath(SHARED).exists());

      service.setItemStatus("http://a/1.mp3", CacheItem.Status.READY);
      AudioCacheSaver saver = host.service(AudioCacheSaver.class);
      app.startService(save);
      host.run();
      // A nonzero id shows the saver ran as a foreground service with a notification.
      assertNotEquals(0, shadowOf(saver).getLastForegroundNotificationId());
      assertEquals(CacheItem.Status.READY, AudioCacheMap.read(app, SHARED, null).getStatus("http://a/1.mp3"));

      // Overwrites the shared file with only 2.mp3, so 1.mp3 now lives only in memory.
      writeFile(SHARED, "http://a/2.mp3", CacheItem.Status.ERROR);
      // Without a FILENAME extra, the load uses the current file.
      app.startService(cacheIntent("LOAD_CACHE"));
      host.run();
      assertEquals(CacheItem.Status.ERROR, service.getItem("http://a/2.mp3").status);
      // 1.mp3 survives, so loading merges into the live cache instead of replacing it.
      assertEquals(CacheItem.Status.READY, service.getItem("http://a/1.mp3").status);
   }

   @Test
   public void statusChangeIsBroadcast() {
      ServiceHost host = new ServiceHost();
      Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      List<String> seen = new ArrayList<>();
      IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
      // The category is added so the filter matches the service's broadcast.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            seen.add(intent.getStringExtra("com.evvevex.songs.lasthits.extra.FILE") + " "
               + intent.getStringExtra("com.evvevex.songs.lasthits.extra.STATUS"));
         }
      }, filter);

      AudioCacheService service = host.service(AudioCacheService.class);
      service.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
      service.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
      host.run();
      // FILE carries the item's key and STATUS carries the status name.
      assertEquals(List.of("http://a/1.mp3 QUEUED"), seen);
   }

   @Test
   public void mapWrittenAndReadHoldsEveryItem() throws Exception {
      AudioCacheMap map = new AudioCacheMap(null);
      // setDownloaded(true) comes back as cached, and the progress of 1234 survives the round
      // trip.
      map.setDownloaded("http://a/1.mp3", true);
      map.setFileName("http://a/1.mp3", "one.mp3");
      map.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
      map.setProgress("http://a/1.mp3", 1234);
      map.setStatus("http://a/2.mp3", CacheItem.Status.PAUSED);
      map.write(app, "round.dat");

      AudioCacheMap read = AudioCacheMap.read(app, "round.dat", null);
      CacheItem one = read.getItem("http://a/1.mp3");
      assertTrue(one.cached);
      assertEquals("one.mp3", one.fileName);
      assertEquals(CacheItem.Status.DOWNLOADED, one.status);
      assertEquals(1234, one.progress);
      CacheItem two = read.getItem("http://a/2.mp3");
      // Fields never set come back as false, an empty name and 0.
      assertFalse(two.cached);
      assertEquals("", two.fileName);
      assertEquals(CacheItem.Status.PAUSED, two.status);
      assertEquals(0, two.progress);
   }

   @Test
   public void mergeKeepsThisMapsEntries() {
      AudioCacheMap current = new AudioCacheMap(null);
      current.setStatus("http://a/1.mp3", CacheItem.Status.READY);
      AudioCacheMap other = new AudioCacheMap(null);
      other.setStatus("http://a/1.mp3", CacheItem.Status.ERROR);
      other.setStatus("http://a/2.mp3", CacheItem.Status.QUEUED);
      current.merge(other);
      // On a shared key this map's READY wins over the other map's ERROR, while keys only in the
      // other map are added.
      assertEquals(CacheItem.Status.READY, current.getStatus("http://a/1.mp3"));
      assertEquals(CacheItem.Status.QUEUED, current.getStatus("http://a/2.mp3"));
   }

   @Test
   public void replacedFileIsDeletedAndReported() throws Exception {
      List<String> reports = new ArrayList<>();
      // Records each report as "key path success".
      AudioCacheMap map = new AudioCacheMap((key, path, success) -> reports.add(key + " " + path + " " + success));
      // The directory must exist before the old file can be created.
      new File(map.getDirectory()).mkdirs();
      map.setFileName("http://a/1.mp3", "old.mp3");
      File old = new File(map.getPath("http://a/1.mp3"));
      assertTrue(old.createNewFile());
      // Setting the same name again must not delete the file.
      map.setFileName("http://a/1.mp3", "old.mp3");
      assertTrue(old.exists());
      map.setFileName("http://a/1.mp3", "new.mp3");
      assertFalse(old.exists());
      // The old file is reported exactly once, with success true.
      assertEquals(List.of("http://a/1.mp3 " + old.getPath() + " true"), reports);
      assertEquals(new File(map.getDirectory(), "new.mp3").getPath(), map.getPath("http://a/1.mp3"));
   }

   @Test
   public void savesAndLoadsAreGuarded() throws InterruptedException {
      ServiceHost host = new ServiceHost();
      AudioCacheService service = host.service(AudioCacheService.class);
      // no file given and none current: nothing starts
      service.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 1);
      service.onStartCommand(cacheIntent("LOAD_CACHE"), 0, 2);
      // Neither intent starts any service.
      assertEquals(0, shadowOf(app).getAllStartedServices().size());

      // a second save or load of the same file waits for the first to end
      Intent save = cacheIntent("SAVE_CACHE").putExtra("com.evvevex.songs.lasthits.extra.FILENAME", "g.dat");
      Intent load = cacheIntent("LOAD_CACHE").putExtra("com.evvevex.songs.lasthits.extra.FILENAME", "g.dat");
      service.onStartCommand(save, 0, 3);
      service.onStartCommand(save, 0, 4);
      service.onStartCommand(load, 0, 5);
      service.onStartCommand(load, 0, 6);
      // Of two saves and two loads of g.dat, only the first of each starts.
      assertEquals(2, shadowOf(app).getAllStartedServices().size());
      host.run();
      service.setItemStatus("http://a/1.mp3", CacheItem.Status.READY);
      // After the first save and load ended and the cache changed, a new save of g.dat starts
      // again.
      service.onStartCommand(save, 0, 7);
      assertEquals(1, shadowOf(app).getAllStartedServices().size());

      // ONLY_IF_CHANGED saves only after a change that came after the last save
      host.run();
      Intent ifChanged = new Intent(save).putExtra("com.evvevex.songs.lasthits.extra.ONLY_IF_CHANGED", true);
      // Nothing changed since the last save, so nothing starts.
      service.onStartCommand(ifChanged, 0, 8);
      assertEquals(0, shadowOf(app).getAllStartedServices().size());
      // the service stamps changes and saves with the wall clock
      Thread.sleep(10);
      // The pause above puts this change's stamp after the last save's.
      service.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
      service.onStartCommand(ifChanged, 0, 9);
      assertEquals(1, shadowOf(app).getAllStartedServices().size());
   }

   @Test
   public void connectionFollowsTheDevice() {
      // The context must be set before either check.
      ConnectionUtil.setContext(app);
      assertTrue(ConnectionUtil.isConnected());
      assertTrue(ConnectionUtil.isOnline());
      // With no active network, both checks turn false.
      shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
      assertFalse(ConnectionUtil.isConnected());
      assertFalse(ConnectionUtil.isOnline());
   }
}
