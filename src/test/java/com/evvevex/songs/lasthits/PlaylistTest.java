/*
 * Checks the playlist manager service from the screen's start. setUp records each of the manager's
 * five broadcasts in heard as its action suffix plus the STATUS extra. Tests prepare the playlist
 * file with write(), which can age its timestamp, or with writeFile(), then start the screen or
 * send manager actions by intent and check heard, the stored status, the rows shown and the file
 * read back. pauseManager lets several intents queue before the manager takes any, so a CANCEL can
 * follow a LOAD or EXPAND into the queue. PlaylistExpander is also tested on its own, for defaults
 * and cancellation.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static java.util.Arrays.asList;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The playlist from the app's start: loaded, expanded, saved, refreshed and shown. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
   private static final String FILE = "Audio581098_playlist.json";
   /**
    * The prefix of the manager's actions and broadcasts; without its last dot it is also the name
    * of the manager's preferences.
    */
   private static final String PM = "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.";
   private static final String EXTRA = "com.evvevex.songs.lasthits.PlaylistManager.extra.";
   private static final long HOUR = 3600 * 1000L;
   /**
    * The three shipped rows as rows() renders them, joined by "|".
    */
   private static final String SHIPPED = "First Light - An opening clip|Quiet Hour - A clip for the middle"
      + "|Last Call - A closing clip";

   private final Application app = RuntimeEnvironment.getApplication();
   private final List<String> heard = new ArrayList<>();
   private ServiceHost host;

   @Before
   public void setUp() {
      host = new ServiceHost();
      IntentFilter filter = new IntentFilter();
      for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
         "PLAYLIST_SAVED", "ERROR"}) {
         filter.addAction(PM + "broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Skips the prefix and the 10 characters of "broadcast.", so
            // "...broadcast.PLAYLIST_NOT_LOADED" with STATUS NOT_FOUND becomes
            // "PLAYLIST_NOT_LOADED NOT_FOUND".
            heard.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : " " + status));
         }
      }, filter);
   }

   @Test
   public void firstStartExpandsTheShippedTracksAndSavesThem() throws Exception {
      // a play waiting for this playlist starts once it is expanded, and its row is marked
      AudioService service = host.service(AudioService.class);
      // The PLAY for index 1 arrives before the screen exists, naming the shipped playlist's id.
      service.onStartCommand(new Intent(service.getPlayAction())
         .putExtra("com.evvevex.songs.lasthits.extra.TRACK_INDEX", 1)
         .putExtra("com.evvevex.songs.lasthits.extra.PLAYLIST_ID", "Audio581098/playlist_1020403_833090_581098"), 0, 1);
      // Row 1 is marked, since the waiting play is on that track.
      assertEquals(SHIPPED.replace("|Quiet", "|* Quiet"), rows(start().get()));
      // With no file yet, loading reports NOT_FOUND and the shipped tracks are expanded and saved.
      assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
      assertTrue(service.isPlaying());
      assertEquals(PlaylistStatus.SAVED, status());
      assertEquals(3, read().size());
   }

   @Test
   public void nextStartShowsTheSavedListAtItsPositionWithItsCurrentTrack() throws Exception {
      // Thirty tracks make the list longer than the screen, so the restored scroll position can be
      // seen.
      String[] titles = new String[30];
      for (int i = 0; i < 30; i++) {
         titles[i] = "Song " + i;
      }
      Playlist saved = shipped(titles);
      saved.setCurrentIndex(21);
      write(saved, 0);
      // The stored list position 21 is where the screen scrolls to.
      app.getSharedPreferences("Audio581098", Context.MODE_PRIVATE).edit().putInt("listIndex", 21).commit();

      Audio581098 activity = start().get();
      assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
      RecyclerView list = activity.findViewById(R.id.recycler);
      LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
      // Row 0 is scrolled out of view, row 21 is marked, and the empty descriptions leave "Song 21
      // - ".
      assertNull(layout.findViewByPosition(0));
      assertEquals("* Song 21 - ", row(layout.findViewByPosition(21)));
      assertEquals("Song 22 - ", row(layout.findViewByPosition(22)));
   }

   @Test
   public void staleFileIsExpandedAgain() throws Exception {
      // A file 25 hours old is STALE, so the shipped tracks are expanded again.
      write(shipped("Old"), -25 * HOUR);
      assertExpandedAfter("STALE");
   }

   @Test
   public void unreadableFileIsExpandedAgain() throws Exception {
      // Truncated JSON cannot be read, so loading reports ERROR_LOADING.
      writeFile("{\"timestamp\": 1, \"playlist\": [");
      assertExpandedAfter("ERROR_LOADING");
   }

   private void assertExpandedAfter(String loadStatus) {
      assertEquals(SHIPPED, rows(start().get()));
      assertEquals(asList("PLAYLIST_NOT_LOADED " + loadStatus, "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
   }

   @Test
   public void refreshShowsTheSpinnerUntilTheExpansionEndsOrFails() {
      Audio581098 activity = start().get();
      Toolbar toolbar = activity.findViewById(R.id.toolbar);
      MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
      heard.clear();
      toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
      // The refresh entry's expanded action view is the spinner; it stays until the expansion
      // ends.
      assertTrue(refresh.isActionViewExpanded());
      host.run();
      assertFalse(refresh.isActionViewExpanded());
      assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

      toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
      assertTrue(refresh.isActionViewExpanded());
      Audio581098_PlaylistManager.setCurrentPlaylist(null); // the manager finds nothing to expand
      host.run();
      assertFalse(refresh.isActionViewExpanded());
      // Index 2 follows the EXPANDED and SAVED entries of the first refresh.
      assertEquals("ERROR ERROR_EXPANDING", heard.get(2));
   }

   @Test
   public void leavingSavesTheListAndComingBackReloadsOrExpandsIt() throws Exception {
      ActivityController<Audio581098> controller = start();
      ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
      host.run();
      heard.clear();
      controller.pause().stop();
      host.run();
      assertEquals(asList("PLAYLIST_SAVED"), heard);
      assertEquals(1, read().getCurrentIndex());

      controller.restart().resume();
      host.run();
      // heard was not cleared, so the first SAVED is the one from leaving; coming back loads the
      // file and saves again.
      assertEquals(asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
      assertTrue(rows(controller.get()).contains("* Quiet Hour"));

      heard.clear();
      // While the stored status is SAVING, leaving the screen starts no save.
      storeStatus(PlaylistStatus.SAVING);
      controller.pause().stop();
      host.run();
      assertEquals(asList(), heard);
      // With EXPANDED stored, coming back expands and saves rather than loading.
      storeStatus(PlaylistStatus.EXPANDED);
      controller.restart().resume();
      host.run();
      assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
   }

   @Test
   public void cancelStopsLoadAndExpansionAndBadJobsReportTheirErrors() {
      pauseManager();
      // LOAD and CANCEL are both queued before either is handled, so the load ends as
      // CANCELLED_LOADING.
      send("LOAD", FILE, "CANCEL");
      assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
      // A current playlist gives EXPAND something to work on before it is cancelled.
      Audio581098_PlaylistManager.setCurrentPlaylist(shipped());
      pauseManager();
      send("EXPAND", null, "CANCEL");
      assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
      assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), heard);

      Audio581098_PlaylistManager.setCurrentPlaylist(null);
      // With no current playlist, EXPAND fails with ERROR_EXPANDING, and SAVE then fails as well.
      send("EXPAND", null);
      assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
      send("SAVE", FILE);
      Audio581098_PlaylistManager.setCurrentPlaylist(shipped());
      send("SAVE", "");
      assertEquals(PlaylistStatus.ERROR_SAVING, status());
      // subList(2, 5) skips the two cancel errors; each failed EXPAND or SAVE adds one ERROR.
      assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"),
         heard.subList(2, 5));
   }

   @Test
   public void theAgeCheckIsOffAtZeroAndAFutureFileIsStale() throws Exception {
      write(shipped("Old"), -25 * HOUR);
      // Loaded through createLoadIntent, the 25-hour-old file is reported FRESH and its title is
      // read, where the screen's start calls the same age STALE.
      app.startService(Audio581098_PlaylistManager.createLoadIntent(app, FILE));
      host.run();
      assertEquals(PlaylistStatus.FRESH, status());
      assertEquals("Old", Audio581098_PlaylistManager.getCurrentPlaylist().getItem(0).title);
      // A file dated an hour in the future is reported STALE.
      write(shipped("Old"), HOUR);
      send("LOAD", FILE);
      assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED STALE"), heard);
   }

   @Test
   public void aRowIsTappedAndLongPressedThroughTheAdapter() {
      Audio581098 activity = start().get();
      View row = ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2);
      row.performClick();
      Intent play = shadowOf(app).getNextStartedService();
      assertEquals("com.evvevex.songs.lasthits.audio.action.PLAY", play.getAction());
      // Tapping row 2 starts a PLAY for index 2.
      assertEquals(2, play.getIntExtra("com.evvevex.songs.lasthits.extra.TRACK_INDEX", -1));
      assertTrue(row.performLongClick());
      // Android shows the menu that onCreateTrackMenu filled for this row
      AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
      assertEquals("Last Call", shadowOf(menu).getTitle().toString());
      MenuItem info = (MenuItem) menu.getListView().getAdapter().getItem(0);
      assertEquals("Track info", info.getTitle().toString());
      // The first entry of the menu, "Track info", has item id 2.
      assertEquals(2, info.getItemId());
   }

   @Test
   public void theFileKeepsEveryField() throws Exception {
      Playlist list = shipped("a.wav", "http://host/b");
      list.items.get(1).type = AudioItem.TrackType.LIVE_STREAM;
      list.items.get(0).artist = "Artist";
      list.items.get(0).album = "Album";
      list.items.get(0).year = "1999";
      list.id = "id";
      list.name = "Name";
      list.basePath = "base";
      list.label = "Label";
      list.description = "About";
      list.updatedAt = 1234L;
      list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      // Every public field gets a value that differs from a fresh playlist, so a field that is
      // lost on the round trip shows up.
      list.shuffleOrder = asList(1, 0);
      list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
      list.playerState = AudioService.State.Paused;
      list.defaultTitle = "Untitled";
      list.defaultDescription = "None";
      list.defaultTrackType = AudioItem.TrackType.LIVE_STREAM;
      list.setCurrentIndex(1);
      write(list, 0);
      Playlist back = read();
      // Compares each public field by reflection, with its name as the message; list fields
      // compare by their contents.
      for (Field field : Playlist.class.getFields()) {
         assertEquals(field.getName(), field.get(list), field.get(back));
      }
      assertEquals(1, back.getCurrentIndex());
   }

   @Test
   public void emptyEntriesTakeTheDefaults() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name");
      expander.defaultTitle = "Untitled";
      expander.defaultDescription = "None";
      expander.defaultTrackType = AudioItem.TrackType.LIVE_STREAM;
      // The descriptions array is shorter than the entries. An empty title or type and a missing
      // description take the defaults, while "B" and "FILE" are kept.
      Playlist list = expander.expand(new String[] {"a", "b"}, new String[] {"", "B"}, new String[] {"About a"},
         new String[] {"", "FILE"}).build();
      assertEquals(asList(new AudioItem("a", "Untitled", "About a", AudioItem.TrackType.LIVE_STREAM),
         new AudioItem("b", "B", "None", AudioItem.TrackType.FILE)), list.items);
   }

   @Test
   public void expansionStopsBetweenEntriesOnceCancelled() {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Name") {
         private int checks;

         @Override
         public boolean isCancelled() {
            // The second check cancels, so one entry is built before the expansion stops.
            if (++checks == 2) {
               cancel(); // a CANCEL arriving after the first entry
            }
            return super.isCancelled();
         }
      };
      assertEquals(1, expander.expand(new String[] {"a", "b", "c"}, null, null, null).build().size());
      assertTrue(expander.isCancelled());
   }

   private ActivityController<Audio581098> start() {
      ActivityController<Audio581098> controller = Robolectric.buildActivity(Audio581098.class).setup();
      host.run();
      return controller;
   }

   /** The manager's worker then takes its jobs only when the host waits for it, after all are in. */
   private void pauseManager() {
      Audio581098_PlaylistManager manager = host.service(Audio581098_PlaylistManager.class);
      // Pauses the service's own looper, read reflectively, until the host waits for it.
      shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper")).pause();
   }

   private void send(String action, String file, String... more) {
      app.startService(new Intent(PM + "action." + action, null, app, Audio581098_PlaylistManager.class)
         .putExtra(EXTRA + "FILENAME", file));
      for (String next : more) {
         app.startService(new Intent(PM + "action." + next, null, app, Audio581098_PlaylistManager.class));
      }
      // One host.run() after all intents are in, so paused jobs meet their CANCEL in the queue.
      host.run();
   }

   private PlaylistStatus status() {
      return Audio581098_PlaylistManager.readStatus(app);
   }

   private void storeStatus(PlaylistStatus status) {
      // The status is stored by its enum name in preferences named after PM without its trailing
      // dot.
      app.getSharedPreferences(PM.substring(0, PM.length() - 1), Context.MODE_PRIVATE).edit()
         .putString("STATUS", status.name()).commit();
   }

   private Playlist shipped(String... titles) {
      Playlist.Builder builder = new Playlist.Builder(app);
      builder.path = "Audio581098/playlist_1020403_833090_581098";
      // The titles double as track paths; the clone keeps the two arrays apart.
      builder.setTracks(titles.clone(), titles, null, null);
      return builder.build();
   }

   /** Writes the playlist file as the manager does, dated ageShift ms from now. */
   private void write(Playlist playlist, long ageShift) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      new Playlist.PlaylistStorage(playlist).write(new DataOutputStream(bytes));
      // The stored JSON is parsed and its timestamp shifted by ageShift, so -25 * HOUR backdates
      // it by 90,000,000 ms.
      JSONObject json = new JSONObject(bytes.toString("UTF-8"));
      writeFile(json.put("timestamp", json.getLong("timestamp") + ageShift).toString());
   }

   private void writeFile(String text) throws Exception {
      try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
         out.write(text.getBytes("UTF-8"));
      }
   }

   private Playlist read() throws Exception {
      Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
      storage.load(app, FILE);
      // The loaded storage is turned into a Playlist, as the manager's file holds it.
      return new Playlist(storage, app);
   }

   private static String rows(Audio581098 activity) {
      RecyclerView list = activity.findViewById(R.id.recycler);
      StringBuilder text = new StringBuilder();
      for (int i = 0; i < list.getChildCount(); i++) {
         // Only rows laid out as children are read, joined by "|" with none before the first.
         text.append(i == 0 ? "" : "|").append(row(list.getChildAt(i)));
      }
      return text.toString();
   }

   /** "title - description", marked "* " when the row shows the current track. */
   private static String row(View row) {
      assertNotNull(row);
      // The instanceof check is needed because an unmarked row's background may not be a
      // ColorDrawable.
      boolean current = row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground())
         .getColor() == row.getResources().getColor(R.color.current_track);
      return (current ? "* " : "") + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
         + ((TextView) row.findViewById(R.id.row_description)).getText();
   }
}
