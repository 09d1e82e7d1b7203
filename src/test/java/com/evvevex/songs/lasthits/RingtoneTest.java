/*
 * Robolectric tests for setting a playlist track as the ringtone, notification sound or alarm
 * sound from the Audio581098 screen's context menu. Each test starts the screen, long-presses a
 * row and picks a menu entry, answering any dialog or permission request on the way. After each
 * step, ServiceHost.run delivers the intents the screen started to SetRingtoneService and drains
 * the main looper. The result is read back by resolving RingtoneManager's default sound through
 * MediaProvider to a file path. The local broadcasts the service sends are also checked; setUp
 * collects them in arrival order in the broadcasts list.
 */
package com.evvevex.songs.lasthits;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static android.os.Environment.DIRECTORY_ALARMS;
import static android.os.Environment.DIRECTORY_NOTIFICATIONS;
import static android.os.Environment.DIRECTORY_RINGTONES;
import static android.provider.MediaStore.MediaColumns.DATA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
   /**
    * Used both as the playlist's path and as the asset folder that asset() reads the shipped
    * tracks from.
    */
   private static final String FOLDER = "Audio581098/playlist_1020403_833090_581098";
   /**
    * Ends in a dot, so appending a suffix forms a full action or extra key, e.g. SERVICE + "ERROR"
    * gives "com.evvevex.songs.lasthits.SetRingtoneService.ERROR".
    */
   private static final String SERVICE = "com.evvevex.songs.lasthits.SetRingtoneService.";
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Filled by the receiver that setUp registers. JUnit makes a new test instance per test, so
    * each test starts with an empty list.
    */
   private final List<String> broadcasts = new ArrayList<>();
   private ServiceHost host;

   /** The device's MediaStore: the inserted rows, read back for their path and MIME type. */
   public static class MediaProvider extends ContentProvider {
      /**
       * Row n sits at index n - 1, so the id that insert returns is also the row's position plus
       * one.
       */
      private final List<ContentValues> rows = new ArrayList<>();

      /**
       * The first insert returns an id of 1, and row(.../1) reads rows.get(0). An id of 0, or one
       * past the number of rows, throws IndexOutOfBoundsException.
       */
      private ContentValues row(Uri uri) { return rows.get((int) ContentUris.parseId(uri) - 1); }
      @Override public boolean onCreate() { return true; }
      @Override public Uri insert(Uri uri, ContentValues values) {
         rows.add(values);
         // The new size is the new row's id, which keeps row() in step with the ids handed out.
         return ContentUris.withAppendedId(uri, rows.size());
      }
      /**
       * Returns the MIME type exactly as the inserting code stored it, or null if the inserted
       * values had none.
       */
      @Override public String getType(Uri uri) { return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE); }
      /**
       * Projection, selection and sort order are ignored: the cursor always has one row with the
       * single DATA column, which sound() reads as column 0.
       */
      @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
         MatrixCursor cursor = new MatrixCursor(new String[]{DATA});
         cursor.addRow(new Object[]{row(uri).getAsString(DATA)});
         return cursor;
      }
      /**
       * Deletes and updates change nothing and report zero rows affected.
       */
      @Override public int delete(Uri uri, String s, String[] a) { return 0; }
      @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
   }

   @Before
   public void setUp() {
      // Must come before the receiver is registered below: ServiceHost's constructor clears
      // LocalBroadcastManager's instance, and a receiver registered earlier would sit on the
      // discarded one.
      host = new ServiceHost();
      // The "media" authority is the one MediaStore URIs use, so the app's inserts into MediaStore
      // and the default-sound lookups land in this provider.
      Robolectric.setupContentProvider(MediaProvider.class, "media");
      // Storage is mounted by default; the toast test unmounts it for one step and then mounts it
      // again.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      // Writing settings is allowed by default; the dialog test revokes it before starting the
      // screen.
      canWriteSettings(true);
      shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      // Only the two service outcomes are collected: a set sound or an error.
      IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
      filter.addAction(SERVICE + "ERROR");
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
      }, filter);
   }

   /** What the system's write-settings screen changes for this package. */
   private void canWriteSettings(boolean allowed) {
      // A denied permission is modelled as MODE_ERRORED for the app's own uid and package.
      shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
         Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
   }

   /**
    * setup() takes the activity through create, start and resume. host.run then serves any
    * services the screen started and settles the looper.
    */
   private Audio581098 start() {
      Audio581098 activity = Robolectric.buildActivity(Audio581098.class).setup().get();
      host.run();
      return activity;
   }

   /**
    * Overwrites the playlist file in the app's private files (mode 0 is private). The tests call
    * it before start().
    */
   private void savePlaylist(String[] files, String... types) throws IOException {
      Playlist.Builder builder = new Playlist.Builder(app);
      builder.path = FOLDER;
      builder.setTracks(files, files, null, types);
      try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio581098_playlist.json", 0))) {
         new Playlist.PlaylistStorage(builder.build()).write(out);
      }
   }

   /** Long-presses the track's row: the entries of the context menu shown. */
   private List<String> menu(Audio581098 activity, int track) {
      ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(track).performLongClick();
      // The context menu is a framework android.app.AlertDialog, unlike the support AlertDialog
      // that answer() reads.
      ListAdapter items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
      List<String> titles = new ArrayList<>();
      // Titles are kept in adapter order, so an entry's index is its click position.
      for (int i = 0; i < items.getCount(); i++) {
         titles.add(items.getItem(i).toString());
      }
      return titles;
   }

   private void choose(Audio581098 activity, int track, String entry) {
      // menu() opens the context menu that the next line clicks; the position is the entry's index
      // in that freshly shown dialog.
      int position = menu(activity, track).indexOf(entry);
      ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, position, 0);
      // Lets the service receive its intent, do its work and broadcast before the test asserts
      // anything.
      host.run();
   }

   /** The latest dialog shows this message; its button is pressed. */
   private void answer(String message, int button) {
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      // Checks the message before pressing the button, so a different dialog fails the test
      // instead of being answered.
      assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
      dialog.getButton(button).performClick();
      host.run();
   }

   /** Android's permission screen answers the screen's request for the storage permission. */
   private void answerStorageRequest(Audio581098 activity, int result) {
      ShadowActivity shadow = shadowOf(activity);
      // The last request must have asked for exactly the storage permission and nothing else.
      assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadow.getLastRequestedPermission().requestedPermissions);
      // The grant is made before the result is delivered, so any check the screen makes on
      // receiving it sees the new state.
      if (result == PERMISSION_GRANTED) {
         shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
      }
      // Robolectric records the permission request as an activity started for result; the reply
      // carries the permission names and results in the platform's extras.
      shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
         .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
         .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
      host.run();
   }

   /** The file the default sound of this type plays, or null. */
   private File sound(int type) {
      // Returns null when no default sound of this type was ever set; the tests that expect
      // nothing to change rely on this.
      Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
      if (uri == null) {
         return null;
      }
      try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
         // Column 0 is DATA, the file path the app stored when it inserted the row.
         return cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
      }
   }

   private static File file(String folder, String name) {
      // For example, file(DIRECTORY_ALARMS, "track_3.wav") is track_3.wav inside the external
      // public Alarms directory.
      return new File(Environment.getExternalStoragePublicDirectory(folder), name);
   }

   private byte[] asset(String name) throws IOException {
      return app.getAssets().open(FOLDER + "/" + name).readAllBytes();
   }

   @Test
   public void eachEntryCopiesTheShippedTrackAndMakesItThatSound() throws IOException {
      Audio581098 activity = start();
      choose(activity, 0, "Set as ringtone");
      choose(activity, 1, "Set as notification sound");
      choose(activity, 2, "Set as alarm sound");

      assertEquals(file(DIRECTORY_RINGTONES, "track_1.wav"), sound(TYPE_RINGTONE));
      assertEquals(file(DIRECTORY_NOTIFICATIONS, "track_2.wav"), sound(TYPE_NOTIFICATION));
      assertEquals(file(DIRECTORY_ALARMS, "track_3.wav"), sound(TYPE_ALARM));
      assertArrayEquals(asset("track_1.wav"), Files.readAllBytes(sound(TYPE_RINGTONE).toPath()));
      assertArrayEquals(asset("track_3.wav"), Files.readAllBytes(sound(TYPE_ALARM).toPath()));
      // Only RINGTONE_SET broadcasts are counted: three choices must give three successes.
      assertEquals(3, broadcasts.stream().filter((SERVICE + "RINGTONE_SET")::equals).count());
   }

   @Test
   public void aRemoteTrackIsDownloaded() throws IOException {
      byte[] body = asset("track_2.wav");
      // Port 0 lets the OS choose a free port, which is read back from getAddress() when building
      // the URL.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/tone.wav", exchange -> {
         exchange.sendResponseHeaders(200, body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      server.start();
      try {
         // The saved playlist replaces the shipped one before the screen starts. The copy is named
         // after the URL's last segment, tone.wav.
         savePlaylist(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav"}, "FILE");
         choose(start(), 0, "Set as notification sound");
      } finally {
         // The server stops even if the choice throws; the download has already finished within
         // choose's host.run.
         server.stop(0);
      }
      assertEquals(file(DIRECTORY_NOTIFICATIONS, "tone.wav"), sound(TYPE_NOTIFICATION));
      assertArrayEquals(body, Files.readAllBytes(sound(TYPE_NOTIFICATION).toPath()));
   }

   @Test
   public void withoutSettingsPermissionAConfirmDialogAsks() {
      canWriteSettings(false);
      Audio581098 activity = start();
      ShadowActivity shadow = shadowOf(activity);
      String ask = activity.getString(R.string.write_settings_permission_request);

      // back from the settings screen without the permission: dropped, also once allowed later
      choose(activity, 0, "Set as ringtone");
      answer(ask, BUTTON_POSITIVE);
      ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
      assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
      assertEquals(Uri.parse("package:com.evvevex.songs.lasthits"), settings.intent.getData());
      // The settings screen returns cancelled while the permission is still denied.
      shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
      canWriteSettings(true);
      // A second, direct result after the permission is allowed must not revive the dropped
      // request.
      activity.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
      host.run();
      assertNull(sound(TYPE_RINGTONE));

      // cancel: nothing opens, and nothing is set
      canWriteSettings(false);
      choose(activity, 1, "Set as alarm sound");
      answer(ask, BUTTON_NEGATIVE);
      // Cancelling starts no settings screen.
      assertNull(shadow.getNextStartedActivityForResult());
      assertNull(sound(TYPE_ALARM));

      // back with the permission: the sound is set
      canWriteSettings(false);
      choose(activity, 2, "Set as notification sound");
      answer(ask, BUTTON_POSITIVE);
      canWriteSettings(true);
      // The result code is RESULT_CANCELED, yet the sound is set: the outcome follows the
      // permission, not the code.
      shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      host.run();
      assertEquals(file(DIRECTORY_NOTIFICATIONS, "track_3.wav"), sound(TYPE_NOTIFICATION));
   }

   @Test
   public void withoutStoragePermissionItIsRequested() {
      // Revokes the storage permission that setUp granted.
      shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
      Audio581098 activity = start();

      // asked at once, refused: nothing is set
      choose(activity, 0, "Set as ringtone");
      answerStorageRequest(activity, PERMISSION_DENIED);
      assertNull(sound(TYPE_RINGTONE));

      // where Android asks for an explanation, it comes first; granted sets the sound
      shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
      choose(activity, 1, "Set as alarm sound");
      // Only peeks, so no request is consumed: the explanation dialog must appear before the
      // permission request.
      assertNull(shadowOf(activity).peekNextStartedActivityForResult());
      answer(activity.getString(R.string.file_save_permission_request), BUTTON_POSITIVE);
      answerStorageRequest(activity, PERMISSION_GRANTED);
      assertEquals(file(DIRECTORY_ALARMS, "track_2.wav"), sound(TYPE_ALARM));
   }

   @Test
   public void liveStreamNoStorageAndNoPhoneEndInTheirToasts() throws IOException {
      // Row 0 is a live stream and row 1 a shipped file; the stream's URL is never opened.
      savePlaylist(new String[]{"http://127.0.0.1:1/live", "track_1.wav"}, "LIVE_STREAM", "FILE");
      Audio581098 activity = start();

      choose(activity, 0, "Set as alarm sound");
      assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
      choose(activity, 1, "Set as notification sound");
      assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

      // Without phone hardware the ringtone entry is left out of the menu, so the item is built by
      // hand and passed to onContextItemSelected to reach the check.
      shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
      assertFalse(menu(activity, 1).contains("Set as ringtone"));
      RoboMenuItem ringtone = new RoboMenuItem(1);
      ringtone.setGroupId(1);
      activity.onContextItemSelected(ringtone);
      host.run();
      assertEquals("A ringtone needs phone hardware", ShadowToast.getTextOfLatestToast());

      // All three cases ended in toasts before any intent reached the service.
      assertEquals(List.of(), broadcasts); // the service was never asked
      assertNull(sound(TYPE_ALARM));
   }

   @Test
   public void aTrackThatCantBeReadBroadcastsErrorAndSetsNothing() {
      // Starts the service directly with a track that has no asset, using the same prefixed extra
      // keys the screen sends.
      app.startService(new Intent(app, SetRingtoneService.class)
         .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.FILE))
         .putExtra(SERVICE + "AUDIO_FOLDER", FOLDER)
         .putExtra(SERVICE + "RINGTONE_TYPE", TYPE_ALARM));
      host.run();

      assertEquals(List.of(SERVICE + "ERROR"), broadcasts);
      assertNull(sound(TYPE_ALARM));
      // The failed copy leaves no file behind in the Alarms folder.
      assertEquals(0, Environment.getExternalStoragePublicDirectory(DIRECTORY_ALARMS).list().length);
   }
}
