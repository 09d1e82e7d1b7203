/*
 * Checks playback from the screen. start() builds the activity, records the STATE extra of each
 * STATE_CHANGED broadcast in states, and returns the AudioService held by ServiceHost. The helpers
 * tap rows, click views or menu items, pick context-menu groups, and read titles, times,
 * visibility, tints and the current-row colour; every acting helper ends with host.run(), and
 * host.idleFor moves the clock to reach track ends and retries. saveRemotePlaylist replaces the
 * shipped list with one served from a local HTTP server and installs a MediaPlayer media-info
 * provider that makes sources the server refuses fail.
 */
package com.evvevex.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playback from the screen, with ServiceHost as Android and MediaPlayer's shadow as the device. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
   private static final String EXTRA = "com.evvevex.songs.lasthits.extra.";
   private final ServiceHost host = new ServiceHost();
   private final List<String> states = new ArrayList<>();
   private final Context app = RuntimeEnvironment.getApplication();
   private ActivityController<Audio581098> controller;
   private Audio581098 activity;
   private HttpServer server;
   /**
    * Counts the http sources that got an error scheduled, that is, each failed attempt to set up
    * playback.
    */
   private int failedSetups;

   private AudioService start() {
      controller = Robolectric.buildActivity(Audio581098.class).setup();
      activity = controller.get();
      host.run();
      IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.broadcast.STATE_CHANGED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
         }
      }, filter);
      // The service is taken after the receiver is registered; tests check its state and index
      // against the screen.
      return host.service(AudioService.class);
   }

   /** Saves playlist "saved": shipped track_1, then two.wav served from 127.0.0.1 and three.wav missing there. */
   private String saveRemotePlaylist() throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         // Only /two.wav answers 200; every other path gets a 404 with no body.
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/two.wav") ? 200 : 404, -1);
         exchange.close();
      });
      server.start();
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The device: a source that can't be fetched fails once read.
      ShadowMediaPlayer.setMediaInfoProvider(source -> {
         String uri = ReflectionHelpers.getField(source, "dataSource");
         // Every source lasts ServiceHost.TRACK_MILLIS.
         ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ServiceHost.TRACK_MILLIS, 0);
         // Local names such as track_1.wav never fail; http sources are probed with a real
         // request, so three.wav's 404 makes it fail.
         if (uri.startsWith("http") && status(uri) != 200) {
            failedSetups++;
            // The error fires 1 ms into the source, with MEDIA_ERROR_IO as its extra.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
         }
         return info;
      });
      Playlist.Builder builder = new Playlist.Builder(app);
      builder.path = "Audio581098/playlist_1020403_833090_581098";
      builder.id = "saved";
      builder.setTracks(new String[] {"track_1.wav", base + "/two.wav", base + "/three.wav"},
         new String[] {"One", "Two", "Three"}, null, null);
      try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio581098_playlist.json", 0))) {
         new Playlist.PlaylistStorage(builder.build()).write(out);
      }
      return base;
   }

   private static int status(String uri) {
      try {
         return ((HttpURLConnection) new URL(uri).openConnection()).getResponseCode();
      } catch (IOException e) {
         // -1 when the request itself fails, which also counts as a refusal.
         return -1;
      }
   }

   @After
   public void stopServer() {
      if (server != null) {
         server.stop(0);
      }
   }

   private View row(int index) {
      return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
   }

   private boolean marked(int index) {
      // A row is marked when its background colour equals R.color.current_track.
      return ((ColorDrawable) row(index).getBackground()).getColor() == activity.getResources().getColor(R.color.current_track);
   }

   private void tap(int index) {
      row(index).performClick();
      host.run();
   }

   /** Clicks the view or, when there is none, the menu item with this id. */
   private void click(int id) {
      View view = activity.findViewById(id);
      if (view != null) {
         view.performClick();
      } else {
         // Toolbar entries such as repeat_mode_all have no view of their own, so they are clicked
         // through the activity's menu.
         shadowOf(activity).clickMenuItem(id);
      }
      host.run();
   }

   private void contextItem(int index, int group) {
      ContextMenuBuilder menu = new ContextMenuBuilder(activity);
      // Builds the row's context menu as Android would, then selects every item in the given
      // group, in menu order.
      row(index).createContextMenu(menu);
      for (int i = 0; i < menu.size(); i++) {
         MenuItem item = menu.getItem(i);
         if (item.getGroupId() == group) {
            activity.onContextItemSelected(item);
         }
      }
      host.run();
   }

   private static int index(AudioService service) {
      return service.getPlaylist().getCurrentIndex();
   }

   private String text(int id) {
      return ((TextView) activity.findViewById(id)).getText().toString();
   }

   private boolean shown(int id) {
      return activity.findViewById(id).getVisibility() == View.VISIBLE;
   }

   private int tint(int id) {
      // The colour of the icon's PorterDuff filter, used to tell an active mode control from an
      // inactive one.
      return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
   }

   @Test
   public void tappingRowOrPlayPlaysTrack() {
      AudioService service = start();
      click(R.id.play);
      assertEquals(0, index(service));
      tap(1);
      // Each play passes through Preparing to Playing, once for the play button and once for the
      // tapped row.
      assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states);
      assertEquals(1, index(service));
      assertEquals("Quiet Hour", text(R.id.track_title));
      // The track's length is shown as 0:03.
      assertEquals("0:03", text(R.id.time_total));
      assertTrue(shown(R.id.pause) && !shown(R.id.play) && marked(1) && !marked(0));
      // 2.1 seconds into the track, the elapsed time reads 0:02.
      host.idleFor(Duration.ofMillis(2100));
      assertEquals("0:02", text(R.id.time_current));
   }

   @Test
   public void controlsPauseResumeStepSeekAndStop() {
      AudioService service = start();
      tap(0);
      click(R.id.pause);
      assertTrue(service.isPaused() && shown(R.id.play));
      // 600 ms into the pause, the elapsed time is hidden.
      host.idleFor(Duration.ofMillis(600));
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
      click(R.id.play);
      assertTrue(service.isPlaying() && shown(R.id.pause) && shown(R.id.time_current));
      click(R.id.next);
      assertEquals(1, index(service));
      // Two steps back from 1 go to 0 and then wrap to the last track, 2.
      click(R.id.prev);
      click(R.id.prev);
      assertTrue(service.isPlaying() && index(service) == 2 && marked(2));
      SeekBar bar = activity.findViewById(R.id.seekbar);
      // fromUser is true, as when the user drags the bar to 2000 ms.
      shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
      host.run();
      assertEquals(2000, service.getCurrentPosition());
      assertEquals("0:02", text(R.id.time_current));
      click(R.id.stop);
      assertTrue(service.isStopped() && shown(R.id.play));
      // After stop the title is empty and the elapsed time reads 0:00, so together they read
      // "0:00".
      assertEquals("0:00", text(R.id.track_title) + text(R.id.time_current));

      // Another list plays: next and previous move only the screen's selection.
      Playlist.Builder other = new Playlist.Builder(app);
      other.path = "Audio581098/playlist_1020403_833090_581098";
      other.id = "other";
      other.setTracks(new String[] {"track_3.wav"}, null, null, null);
      service.setPlaylist(other.build());
      // Plays index 0 of the one-track list, which now differs from the list the screen shows.
      app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", 0));
      host.run();
      click(R.id.next);
      // The service stays on the other list's index 0, while the screen's mark moves from 2 and
      // wraps to 0.
      assertTrue(service.isPlaying() && index(service) == 0 && marked(0) && !marked(2));
   }

   @Test
   public void trackEndFollowsRepeatModeAndShuffleOrder() {
      AudioService service = start();
      tap(2);
      // 50 ms past the last track's end with repeat off, playback stops on index 2.
      host.idleFor(Duration.ofMillis(3050));
      assertTrue(service.isStopped() && index(service) == 2);
      // The first click repeats the current track, so track 2 plays again after its end.
      click(R.id.indicator_repeat);
      tap(2);
      host.idleFor(Duration.ofMillis(3050));
      assertTrue(service.isPlaying() && index(service) == 2);
      // The second click repeats all tracks, so the end of track 2 wraps to 0.
      click(R.id.indicator_repeat);
      host.idleFor(Duration.ofMillis(3000));
      assertTrue(service.isPlaying() && index(service) == 0);
      click(R.id.indicator_shuffle);
      // A fixed order [1, 0, 2] makes the next steps predictable: from 0 to 2, then wrapping to 1.
      service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(1, 0, 2));
      host.idleFor(Duration.ofMillis(3000));
      assertEquals(2, index(service));
      host.idleFor(Duration.ofMillis(3000));
      assertTrue(service.isPlaying() && index(service) == 1);
   }

   @Test
   public void modeControlsSwitchShowToastTintAndPersist() {
      AudioService service = start();
      // The play button's tint is the colour an active control uses.
      int on = tint(R.id.play);
      click(R.id.indicator_shuffle);
      assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
      assertEquals(on, tint(R.id.indicator_shuffle));
      click(R.id.indicator_repeat);
      assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
      assertEquals(on, tint(R.id.indicator_repeat));
      // These entries have no view, so click() goes through the menu; they leave repeat-all on and
      // shuffle off.
      click(R.id.repeat_mode_all);
      click(R.id.shuffle_mode_off);
      assertNotEquals(on, tint(R.id.indicator_shuffle));

      // The screen is destroyed and built again; the restored tints and the service's modes must
      // match the choices made.
      controller.pause().stop().destroy();
      start();
      assertEquals(on, tint(R.id.indicator_repeat));
      assertNotEquals(on, tint(R.id.indicator_shuffle));
      assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
      assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
   }

   @Test
   public void shareSendsPlayingTitleAndRemoteUri() throws IOException {
      String base = saveRemotePlaylist();
      start();
      tap(0);
      click(R.id.share);
      // A local track is shared with its title only; a remote one also carries its URI.
      assertEquals("Listening to One", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
      tap(1);
      click(R.id.share);
      assertEquals("Listening to Two " + base + "/two.wav",
         shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
   }

   @Test
   public void contextMenuPlaysPausesAndStopsThatRow() {
      AudioService service = start();
      // Group 14 plays row 1. Group 16 on row 0, which is not playing, leaves playback alone,
      // while on row 1 it pauses. Group 17 stops.
      contextItem(1, 14);
      assertTrue(service.isPlaying() && index(service) == 1);
      contextItem(0, 16);
      assertTrue(service.isPlaying());
      contextItem(1, 16);
      assertTrue(service.isPaused());
      contextItem(1, 17);
      assertTrue(service.isStopped());
   }

   @Test
   public void failingTrackIsRetriedThenShowsError() throws IOException {
      saveRemotePlaylist();
      AudioService service = start();
      tap(2);
      // Five seconds is enough for the first attempt and every retry to fail, each failing 1 ms
      // in.
      host.idleFor(Duration.ofSeconds(5));
      assertEquals(1 + AudioService.MAX_RETRIES, failedSetups);
      assertTrue(service.isStopped());
      assertEquals("Unable to play Three", text(R.id.track_title));
   }

   @Test
   public void passingFocusLossPausesAndResumes() {
      AudioService service = start();
      tap(0);
      AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
      // The listener of the last focus request the service made stands in for the system's focus
      // changes.
      AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      host.run();
      assertTrue(service.isPaused() && shown(R.id.play));
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      host.run();
      assertTrue(service.isPlaying() && shown(R.id.pause));
      // With auto-resume turned off between the loss and the gain, the player stays paused.
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
      service.setAutoResume(false);
      focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      assertTrue(service.isPaused());
   }

   @Test
   public void reopenedScreenShowsLiveState() {
      start();
      tap(2);
      // 1.1 seconds into track 2 the screen is destroyed; the new one must show the title, the
      // elapsed time, the pause button and the marked row.
      host.idleFor(Duration.ofMillis(1100));
      controller.pause().stop().destroy();
      start();
      assertEquals("Last Call 0:01 / 0:03", text(R.id.track_title) + " " + text(R.id.time_current) + " / " + text(R.id.time_total));
      assertTrue(shown(R.id.pause) && marked(2));
   }
}
