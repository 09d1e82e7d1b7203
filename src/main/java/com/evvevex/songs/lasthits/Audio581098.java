package com.evvevex.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This is the viewing/listening activity for a playlist.
 */
public class Audio581098 extends AndromoActivity
      implements View.OnClickListener, AudioListAdapter.TrackClickListener, AudioListAdapter.TrackContextMenuListener {

   /**
    * Index of this class in the activity_000_classes array, worked out once in onCreate; it is -1
    * before that and whenever no entry matches. It is only read as the argument to
    * ActivityTitles.get when a share text falls back to the screen title.
    */
   int activityIndex = -1;
   /**
    * Main toolbar swatch color, stored by onToolbarSwatchReady only when that color is not -1, and
    * then painted as the music controls background.
    */
   private int toolbarColor;
   /**
    * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved as
    * "StatusText", restored in onCreate, and compared with R.string.no_track so that stop and
    * now-playing broadcasts know whether to blank the title.
    */
   private String statusText;
   /**
    * Service instance taken from the ServiceBinder in serviceConnection; null until the first
    * connection and again after onDestroy, so every caller checks it before use.
    */
   private AudioService audioService;
   /**
    * Cache service instance from cacheServiceConnection; while it is null, the download and delete
    * menu actions send AudioCacheService intents instead of calling it directly.
    */
   private AudioCacheService audioCacheService;
   /**
    * Set from the return value of bindService in onStart, so it turns true as soon as the bind is
    * accepted, before onServiceConnected runs, and a refused bind is tried again at the next
    * onStart.
    */
   private boolean cacheBound;
   /**
    * The three receivers here are non-null only between onStart and onStop; the null checks in
    * onStart keep a receiver from being registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;
   private PlaylistManagerReceiver playlistManagerReceiver;
   private LocalBroadcastManager localBroadcastManager;

   /** This represents our asynchronous task for syncing cache with audio sources. */
   private CacheSyncTask cacheSyncTask;

   // Track metadata display
   private View trackInfoView;
   /**
    * Scroll offset of the track info dialog. It is read from the live scroll view in
    * onSaveInstanceState, restored in onCreate, applied by onPrepareDialog through a posted
    * scrollTo when a description is shown, and reset to 0 whenever new track info is filled in.
    */
   int trackInfoScrollY;
   /**
    * The six trackInfo strings are what the track info dialog shows; a null or empty value hides
    * that row's heading, divider and text. All of them travel through the saved instance state, so
    * an open dialog keeps its content when the activity is recreated.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   /**
    * Track whose info is being fetched. When non-null it is saved as "GettingTrackInfo", and its
    * presence on restore makes onCreate reload the playlist from disk with a maximum age of 0.
    */
   AudioItem pendingItem;
   /**
    * The metadata task currently running for pendingItem; it is cancelled from the progress
    * dialog's cancel listener and in onDestroy.
    */
   TrackInfoTask infoTask;
   /**
    * Stream URL whose metadata request last failed with a connection or format error; a later info
    * request for the same URL skips the network and shows the dialog without stream details. The
    * volatile modifier makes a write from the task listener visible to whichever thread next reads
    * it.
    */
   volatile String lastFailedUrl;

   /**
    * True when the playlist comes from the playlist manager rather than straight from resources;
    * it selects the load path in onCreate and decides whether onRestart reloads and onStop saves.
    */
   private boolean playlistExpandable;
   /**
    * When true and no specific autoPlayTrack is set, the first track is started once both a
    * playlist and a service are present, in refreshPlaylistAdapter or onServiceConnected,
    * whichever sees both first.
    */
   private boolean autoPlayPending;
   /**
    * True between onRetainCustomNonConfigurationInstance and the next onPause.
    */
   private boolean retainingInstance;

   // RecyclerView-related fields
   protected RecyclerView recyclerView;
   /**
    * Its first completely visible position is stored as "listIndex" by savePlaybackState and
    * scrolled back to by refreshPlaylistAdapter.
    */
   protected LinearLayoutManager layoutManager;

   /**
    * Refresh action item from the options menu. It is null before the menu exists and when the
    * refresh item was removed, and in that case spinner requests are remembered in
    * refreshInProgress instead of shown.
    */
   private MenuItem refreshMenuItem;
   /**
    * True when a spinner was requested while refreshMenuItem was still null; onCreateOptionsMenu
    * then shows it. It is saved as "StartProgressWhenActionReady".
    */
   private boolean refreshInProgress;
   /**
    * Whether the refresh item stays in the options menu; it is set for expandable playlists, the
    * only kind expandPlaylist can rebuild.
    */
   private boolean needRefreshAction;
   /**
    * True while the track info dialog is open, cleared by its OK button or by cancel. Restored as
    * true, it makes onCreate reload with a maximum age of 0.
    */
   boolean showingTrackInfo;

   private static boolean enabled = true;
   /**
    * The list the adapter shows. PlaylistManagerReceiver replaces it with the manager's object,
    * and onServiceConnected may swap in the service's own object when both describe the same list,
    * after which changes made through either side land on the same object.
    */
   private Playlist playlist;
   /**
    * Cleared when the cache service disconnects.
    */
   private CacheApi pendingLoad;

   // UI elements
   private SeekBar seekBar;
   /**
    * Control views are looked up lazily and cached; onStop drops trackTitleText and seekBar so the
    * methods that use them look them up again.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView currentTimeText;
   private TextView totalTimeText;
   private TextView trackTitleText;

   /**
    * Shared by all instances; isParentReachable asks it about this activity under the "material"
    * key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Permission fields
   private int permissionRequestCode = -1;
   /**
    * Together with permissionRequestCode, holds the pending sound request while the user is away
    * at the settings screen or a permission prompt: the request code names the sound type and this
    * field holds the track index. Both are -1 when nothing is pending and are reset on every
    * decline, cancel or finished request.
    */
   private int pendingPosition = -1;

   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlaybackMode playbackMode = PlaybackMode.STREAM;

   /**
    * One Toast instance reused by showToast, whose text is replaced for each message.
    */
   private Toast toast = null;

   /**
    * primaryColor tints play, pause, previous, next, the time and title texts and an active
    * shuffle or repeat indicator; secondaryColor tints inactive indicators. Both keep this initial
    * value until applyThemeColors runs at the end of onCreate.
    */
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;

   /**
    * serviceBinding means bindService was called for serviceConnection; serviceBound means
    * onServiceConnected has run. onStart binds only when both are false, and onStop unbinds when
    * either is true.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * These four flags decide which sound and share entries the long-press track menu offers and
    * whether onContextItemSelected acts on them.
    */
   private boolean showRingtoneAction = true;
   private boolean showNotificationAction = true;
   private boolean showAlarmAction = true;
   private boolean showShareAction = true;

   /**
    * Pins the share item to the toolbar when true; otherwise the share item is removed from the
    * menu.
    */
   private boolean showShareMenu = true;

   // Dynamically changing UI during playback
   private boolean titleBlinkVisible = false;
   /**
    * Created on the thread that constructs the activity, so runnables posted to it run on the UI
    * thread; the track info code posts its dialog changes through it.
    */
   private final Handler handler = new Handler();

   /**
    * Display rotation captured in onCreate.
    */
   private int displayRotation = -1;

   /** This is the track index to play after the playlist has been loaded. */
   private int autoPlayTrack = -1;

   /**
    * Returns the activity_000_classes array, the same one onCreate searches for activityIndex.
    */
   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio581098_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   /**
    * True only when the service is connected, a playlist is loaded and the service's list matches
    * it. Previous, next, seeking, the play or pause look and every AudioServiceReceiver broadcast
    * depend on this, so playback of another playlist does not drive this screen.
    */
   private boolean isPlayingCurrentPlaylist() {
      return audioService != null
         && playlist != null
         && playlist.matches(audioService.getPlaylist());
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Builds the screen in a fixed order: toolbar and inflated controls, list view, activity index,
    * restored state, the auto-play request, then the playlist, followed by volume stream, banner,
    * display rotation and theme colors. The playlist step has three outcomes: while the manager is
    * already loading or expanding nothing is requested and the result arrives through
    * PlaylistManagerReceiver, an expandable list is loaded from disk, and otherwise the list is
    * built from resources at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);
      ConnectionUtil.setContext(this);

      setToolbarTitle(R.string.Audio581098_activity_title);

      // UI
      ViewStub controlHolder = (ViewStub) findViewById(R.id.music_controls);
      if (controlHolder != null) {
         controlHolder.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps whatever id the inflated root declares in its own layout instead of giving
         // it a replacement id.
         controlHolder.setInflatedId(ViewStub.NO_ID);
         View view = controlHolder.inflate();
         // If inflation yields no view, the placeholder is hidden so it takes no space.
         if (view == null) {
            controlHolder.setVisibility(View.GONE);
         }
      }
      // The activity is the click listener for all six control buttons, and onClick tells them
      // apart by view id; a button missing from the layout is simply skipped.
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }
      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      // RecyclerView and LayoutManager
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // Tells the RecyclerView that adapter changes never change its own size, so item updates do
      // not force it to measure itself again.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // determine our own activity index
      if (activityIndex == -1) {
         // The entries are class names relative to the package. An entry "Audio581098" matches
         // "com.evvevex.songs.lasthits.Audio581098". The result stays -1 when no entry matches,
         // and it is used for the share fallback title.
         String[] classes = getResources().getStringArray(R.array.activity_000_classes);
         // className is fully qualified, so each array entry is prefixed with the package name and
         // a dot before comparing; the loop stops at the first match.
         String className = getClass().getName();
         int index = -1;
         String thisName = getPackageName() + ".";
         for (int i = 0; i < classes.length; i++) {
            if (className.equals(thisName + classes[i])) {
               index = i;
               break;
            }
         }
         activityIndex = index;
      }

      // Becomes true when a track info fetch was pending at save time; like an open info dialog,
      // it forces the disk load below to use a maximum age of 0.
      boolean loadNewPlaylist = false;
      if (savedInstanceState != null) {
         // These keys mirror the ones written by onSaveInstanceState, including "LastBad7Html" for
         // lastFailedUrl; renaming one side without the other silently loses that piece of state.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastFailedUrl = savedInstanceState.getString("LastBad7Html");
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null) {
            loadNewPlaylist = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         /* Whether the refresh spinner should be shown once the refresh action is ready. */
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // If we were given a track index to play, set it here so it can be used later
      Intent in = getIntent();
      if (in != null) {
         // -1 when the launching intent carries no "AutoPlayTrack" extra; any other value is
         // played once, by whichever of refreshPlaylistAdapter and onServiceConnected first has
         // both a playlist and a service.
         autoPlayTrack = in.getIntExtra("AutoPlayTrack", -1);
      }
      autoPlayPending = false; // still have to load up the playlist

      // see if the playlist manager is busy
      if (Audio581098_PlaylistManager.isLoadingOrExpanding(this)) {
         // On a fresh start the refresh flags come from the playlist type; after recreation the
         // restored values are kept. Only an expansion, not a load, turns the spinner on.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }
         if (Audio581098_PlaylistManager.isExpanding(this)) {
            showRefreshSpinner();
         }
      } else {
         // try to load up our static playlist
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable) {
            needRefreshAction = true;

            // 86,400,000 ms is 24 hours and is passed as MAX_AGE_MILLISECS; an open info dialog or
            // a pending info fetch lowers it to 0. The outcome returns as a PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast.
            long maxAge = 86400000L; // 24 hours
            if (showingTrackInfo || loadNewPlaylist) {
               maxAge = 0L;
            }
            loadPlaylistFromDisk(maxAge);
         } else {
            /* build the static playlist from resources. */
            Playlist.Builder playBuilder = new Playlist.Builder(this);
            // Uses the same path string as the template expandPlaylist registers.
            playBuilder.path = "Audio581098/playlist_1020403_833090_581098";
            playBuilder.source = Playlist.Builder.Source.RESOURCES;
            Resources res = getResources();
            playBuilder.setTracks(
               res.getStringArray(R.array.Audio581098_track_files),
               res.getStringArray(R.array.Audio581098_track_titles),
               res.getStringArray(R.array.Audio581098_track_descriptions),
               res.getStringArray(R.array.Audio581098_track_types));
            playBuilder.type = Playlist.Type.AUTOMATIC;
            playBuilder.shuffleMode = getShuffleMode();
            playBuilder.repeatMode = getRepeatMode();
            playBuilder.activityClassName = getClass().getName(); // use current activity
            playlist = playBuilder.build();

            // The service is usually not connected yet at this point, so an auto-play request
            // normally waits for onServiceConnected.
            refreshPlaylistAdapter();
         }
      }
      // Hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // ad setup
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 means no swatch color is known yet, so applyThemeColors takes the colors from the
      // toolbar theme; onToolbarSwatchReady calls it again later with the real body color.
      applyThemeColors(-1);
   }

   /**
    * Asks the playlist manager to read the saved JSON file with the given age limit in
    * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
    * falls through to expandPlaylist.
    */
   private void loadPlaylistFromDisk(long maxAgeMillis) {
      Intent loadIntent = new Intent(
         "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.LOAD",
         null,
         this,
         Audio581098_PlaylistManager.class
      );
      loadIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME",
         "Audio581098_playlist.json"
      );
      loadIntent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(loadIntent);
   }

   /**
    * Rebuilds the playlist from the resource arrays through the manager. A track-less template
    * with this screen's path, modes and class name is registered with setCurrentPlaylist, and the
    * intent carries the resource ids of the four parallel arrays plus the file name to save to
    * afterwards. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
    * both hide the spinner started at the end.
    */
   private void expandPlaylist() {
      // build the expand action
      Intent expandIntent = new Intent(
         "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.EXPAND",
         null,
         getApplicationContext(),
         Audio581098_PlaylistManager.class
      );
      Playlist.Builder playBuilder = new Playlist.Builder(this);
      playBuilder.path = "Audio581098/playlist_1020403_833090_581098";
      playBuilder.type = Playlist.Type.AUTOMATIC;
      playBuilder.shuffleMode = getShuffleMode();
      playBuilder.repeatMode = getRepeatMode();
      playBuilder.activityClassName = getClass().getName(); // use current activity
      Playlist playlist = playBuilder.build();
      // Registered before the intent is sent, so the template is already in place when the manager
      // handles EXPAND.
      Audio581098_PlaylistManager.setCurrentPlaylist(playlist);
      expandIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio581098_track_files
      );
      expandIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio581098_track_titles
      );
      expandIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio581098_track_descriptions
      );
      expandIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio581098_track_types
      );
      expandIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME",
         "Audio581098_playlist.json"
      );
      expandIntent.putExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // show progress spinner until we know we are refreshed
      showRefreshSpinner();
   }

   /**
    * Updates the playlist adapter with current track data.
    */
   private void refreshPlaylistAdapter() {
      // Creates the adapter on the first call, with this activity as both track-click and
      // long-press listener, and afterwards only swaps its playlist. It then scrolls to the
      // "listIndex" saved in the activity's private preferences and, with a connected service,
      // serves a pending auto-play request. A request plays only when the service is stopped, or
      // paused on another list, so running playback is not interrupted; either way the request is
      // consumed. Example: service playing this list, autoPlayTrack 3: nothing starts and
      // autoPlayTrack becomes -1.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
      } else {
         AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      /* Restores the position of the playlist. */
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      // Defaults to the top row when no position was saved.
      int index = 0;
      if (settings != null) {
         index = settings.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }

      if (playlist != null && audioService != null) {
         if (autoPlayTrack >= 0) {
            boolean playingSameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1; // handled
            autoPlayPending = false;
         } else if (autoPlayPending) {
            boolean playingSameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingSameList)) {
               playTrack(0);
            }
            autoPlayPending = false;
         }
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Share is pinned with its icon when enabled. The refresh item survives only when
      // needRefreshAction is set, and a spinner deferred by showRefreshSpinner is shown now that
      // the item exists.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (showShareMenu) {
         MenuItem shareMenu = menu.findItem(R.id.share);
         if (shareMenu != null) {
            shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareMenu.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      /* Use our saved boolean to choose whether or not to display the refresh spinner.
       * This decouples the visual feedback from the actual background loading tasks.
       */
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            showRefreshSpinner();
         }
      } else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Runs each time the menu opens, so the checked shuffle and repeat sub-items reflect the
      // persisted modes rather than the last item tapped.
      MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
      SubMenu shuffleMenu;
      MenuItem shuffleMode;
      if (shuffle != null) {
         shuffleMenu = shuffle.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode mode = getShuffleMode();
            shuffleMode = shuffleMenu.findItem(
               mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
            );
            if (shuffleMode != null) {
               shuffleMode.setChecked(true);
            }
         }
      }
      MenuItem repeat = menu.findItem(R.id.repeat_mode);
      SubMenu repeatMenu;
      MenuItem repeatMode;
      if (repeat != null) {
         repeatMenu = repeat.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Starts at the OFF item, so a mode outside the three cases still checks that item.
            int menuItemId = R.id.repeat_mode_off;
            switch (mode) {
               case OFF:
                  menuItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  menuItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItemId = R.id.repeat_mode_all;
                  break;
            }
            repeatMode = repeatMenu.findItem(menuItemId);
            if (repeatMode != null) {
               repeatMode.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.refresh:
            // save current state
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;
         case R.id.share:
            // The share text prefers what a prepared service reports: listening_to with the
            // now-playing title unless that is the no_track text, then a shareable track URI after
            // a space. Without a prepared service it describes this playlist's current item, and
            // an empty result falls back to the screen title.
            String shareText = "";
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0
                  && !title.equals(getString(R.string.no_track))) {
                  shareText = getString(R.string.listening_to, title);
               }
               AudioItem trackItem = audioService.getCurrentItem();
               if (trackItem != null && trackItem.isShareableUrl()) {
                  if (shareText.length() > 0) {
                     shareText += " ";
                  }
                  shareText += trackItem.uri;
               }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
               shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
               shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
            }

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(share);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Reported as unhandled, so the base class also sees the selection after the mode is
            // stored.
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            // Repeat items only take effect with a loaded playlist; otherwise they pass to the
            // base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            } else {
               handled = false;
            }
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent stop = new Intent(
                  audioService.getStopAction(), null, Audio581098.this, audioService.getClass()
               );
               startService(stop);
            }
            handled = true;
            break;
         case R.id.goto_current_track:
            Toast.makeText(Audio581098.this, R.string.no_current_track, Toast.LENGTH_LONG)
               .show();
            handled = true;
            break;
         default:
            handled = false;
      }
      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * Dispatches control button clicks by view id. Play hands the local playlist to the service,
    * clears its retry counter and sends the play action for the playlist's current index with
    * player type 0. Previous and next go to the service only while it plays this list; otherwise
    * they just move the local cursor and redraw the list, so the next play starts from the new
    * position.
    */
   @Override
   public void onClick(View view) {
      if (view == null) {
         return;
      }
      int id = view.getId();
      if (id == R.id.play) {
         if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent play = new Intent(
               audioService.getPlayAction(), null, Audio581098.this, audioService.getClass()
            );
            // A missing playlist sends index 0.
            play.putExtra(
               "com.evvevex.songs.lasthits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0
            );
            play.putExtra("com.evvevex.songs.lasthits.extra.PLAYER_TYPE", 0);
            startService(play);
         }
      } else if (id == R.id.pause) {
         if (audioService != null) {
            Intent pause = new Intent(
               audioService.getPauseAction(), null, Audio581098.this, audioService.getClass()
            );
            startService(pause);
         }
      } else if (id == R.id.stop) {
         if (audioService != null) {
            Intent stop = new Intent(
               audioService.getStopAction(), null, Audio581098.this, audioService.getClass()
            );
            startService(stop);
         }
      } else if (id == R.id.prev) {
         if (isPlayingCurrentPlaylist()) {
            Intent prev = new Intent(
               audioService.getPreviousAction(), null, Audio581098.this, audioService.getClass()
            );
            startService(prev);
         } else {
            if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio581098.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
         }
      } else if (id == R.id.next) {
         if (isPlayingCurrentPlaylist()) {
            Intent next = new Intent(
               audioService.getNextAction(), null, Audio581098.this, audioService.getClass()
            );
            startService(next);
         } else {
            if (playlist != null) {
               playlist.next(Playlist.Advance.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(Audio581098.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                  .show();
            }
         }
      } else if (id == R.id.indicator_shuffle) {
         // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
         Playlist.ShuffleMode mode = getShuffleMode();
         if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
            setShuffleMode(
               Playlist.ShuffleMode.SHUFFLE,
               getString(R.string.audio_shuffle_is_on)
            );
         } else {
            setShuffleMode(
               Playlist.ShuffleMode.SEQUENTIAL,
               getString(R.string.audio_shuffle_is_off)
            );
         }
      } else if (id == R.id.indicator_repeat) {
         Playlist.RepeatMode mode = getRepeatMode();
         // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
         switch (mode) {
            case OFF:
               setRepeatMode(
                  Playlist.RepeatMode.ONE_TRACK,
                  getString(R.string.repeating_current_song)
               );
               break;
            case ONE_TRACK:
               setRepeatMode(
                  Playlist.RepeatMode.ALL_TRACKS,
                  getString(R.string.repeating_all_songs)
               );
               break;
            case ALL_TRACKS:
               setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
               break;
         }
      }
   }

   /** Listens for service connect/disconnect events in order to update our controls UI. */
   private ServiceConnection serviceConnection = new ServiceConnection() {
      // On connection: keeps the service reference, refreshes the controls, resumes blinking for a
      // paused track of this list, then reconciles playlists. A non-empty service list that
      // matches ours replaces the local object so both sides share index and state; an absent or
      // empty service list is replaced by ours; a non-empty unrelated list is left alone.
      // Auto-play runs here because refreshPlaylistAdapter could not play without a service, and
      // the icons are redrawn from the stored modes.
      @Override
      public final void onServiceConnected(ComponentName callingClass, IBinder service) {
         // Get the object reference from the ServiceBinder wrapper
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();

         // make the current time blink when the track is paused
         if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
            startTitleBlink();
         }

         // if our service isn't getting data from our playlist, update it
         if (playlist != null && audioService != null) {
            // make sure we are up-to-date with latest version of playlist
            Playlist updatedPlaylist = audioService.getPlaylist();
            if (updatedPlaylist != null && updatedPlaylist.size() != 0) {
               if (playlist.matches(updatedPlaylist)) {
                  playlist = updatedPlaylist;
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  // The adapter must show the adopted object too, since that object now carries
                  // the service's current index.
                  AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(updatedPlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
            }

            if (autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if (autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         serviceBound = false;
      }
   };

   /** Listens for cache service connect/disconnect events. */
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Points the cache service at the shared "audio_cache.dat" file, merges this screen's own
      // cache file into it, then starts a CacheSyncTask. A fresh task is created on every
      // connection, and onStop cancels the latest one.
      @Override
      public final void onServiceConnected(ComponentName callingClass, IBinder service) {
         // Get the object reference from the ServiceBinder wrapper
         ServiceBinder binder = (ServiceBinder) service;
         audioCacheService = (AudioCacheService) binder.serviceReference.get();
         cacheBound = true;

         // switch the cache service over to the shared cache file
         String sharedFileName = "audio_cache.dat";
         if (audioCacheService.cache != null) {
            // When the service holds a cache under another, non-empty file name, that cache is
            // stored under its old name and saved before the switch; an empty name switches
            // directly with true, and a missing cache switches with false.
            if (!sharedFileName.equals(audioCacheService.currentFileName)) {
               if (audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                  audioCacheService.setCurrentFile(sharedFileName, true);
               } else {
                  AudioCacheService.putCache(audioCacheService.currentFileName, audioCacheService.cache);
                  audioCacheService.save(audioCacheService.currentFileName);
                  audioCacheService.setCurrentFile(sharedFileName, false);
               }
            }
         } else {
            audioCacheService.setCurrentFile(sharedFileName, false);
         }

         // merge this activity's own cache file into the shared one
         String ownFileName = "Audio581098_cache.dat";
         // The own file is sent to AudioCacheLoader with MERGE_AND_DELETE set, unless the service
         // recorded it as not found or it is already the current file.
         if (!AudioCacheService.wasNotFound(audioCacheService, ownFileName)
            && !ownFileName.equals(audioCacheService.currentFileName)) {
            Intent mergeIntent = new Intent(audioCacheService, AudioCacheLoader.class);
            mergeIntent.putExtra("com.evvevex.songs.lasthits.extra.FILENAME", ownFileName);
            mergeIntent.putExtra("com.evvevex.songs.lasthits.extra.MERGE_AND_DELETE", true);
            audioCacheService.startService(mergeIntent);
         }

         cacheSyncTask = new CacheSyncTask();
         cacheSyncTask.activity = Audio581098.this;
         cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName className) {
         cacheBound = false;
         pendingLoad = null;
      }
   };

   /** Makes the current time blink when the current track is paused. */
   private DelayedRunner blinkRunner = new DelayedRunner(new Runnable() {
      // Each run flips the current time text between visible and invisible, using
      // titleBlinkVisible to pick the next state.
      @Override
      public final void run() {
         if (currentTimeText != null) {
            currentTimeText.setVisibility(
               titleBlinkVisible ?
                  View.VISIBLE
                  : View.INVISIBLE
            );
            titleBlinkVisible = !titleBlinkVisible;
         }
      }
   });

   /** Allows the progress bar to update itself during playback. */
   private Runnable progressUpdater = new Runnable() {
      // Polls the service once a second while it plays: the position goes to the seek bar and the
      // time text, and the runnable posts itself again only if the service still reports playing,
      // so the loop ends by itself after pause or stop. A position of -1 is passed to the seek bar
      // unchanged while the text reads 0:00.
      @Override
      public final void run() {
         if (audioService == null || seekBar == null) {
            return;
         }
         int position = audioService.getCurrentPosition();
         String timeText;
         if (position != -1) {
            seekBar.setProgress(position);
            timeText = TimeFormatter.format(position);
         } else {
            seekBar.setProgress(position);
            timeText = "0:00";
         }
         setCurrentTimeText(timeText);
         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
         }
      }
   };

   private void setTrackTitle(String title) {
      // statusText is updated before the view lookup, so the restore and compare logic sees the
      // text even when the title view is absent.
      statusText = title;
      if (trackTitleText == null) {
         trackTitleText = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleText != null) {
         trackTitleText.setText(title);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeText == null) {
         currentTimeText = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeText != null) {
         currentTimeText.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeText == null) {
         totalTimeText = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeText != null) {
         totalTimeText.setText(text);
      }
   }

   /**
    * Decides whether the device has a telephone radio: a missing TelephonyManager counts as yes,
    * PHONE_TYPE_NONE counts as no. A no hides the ringtone menu entry and makes setAsSound refuse
    * the ringtone type.
    */
   private boolean hasPhoneHardware() {
      TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null) {
         return true;
      }
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Expands the refresh item's action view when the item exists and clears the pending flag;
    * otherwise sets refreshInProgress so onCreateOptionsMenu shows the spinner later. Example: a
    * call from onCreate, before the menu is built, leaves the flag true, and menu creation then
    * expands the item.
    */
   private void showRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshInProgress = false;
      } else {
         refreshInProgress = true;
      }
   }

   /**
    * Collapses when possible and clears the pending flag either way, so a spinner requested before
    * the menu existed is dropped too.
    */
   private void hideRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }
      refreshInProgress = false;
   }

   /**
    * Rebuilds the control area from the service. While the service plays this list, the seek bar
    * is enabled, sized to the duration once the player is prepared, filled with position and total
    * time and given a listener, and the progress loop restarts only while playing. Otherwise the
    * controls return to their idle look with zeroed times, the no_track title, no blinking and a
    * redrawn list. The seek bar is looked up on each call because onStop drops it.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
               int duration = audioService.getDuration();
               seekBar.setMax(duration);

               // The title is replaced only when the title view is not cached yet, no text was
               // set, or it shows no_track; playTrack drops trackTitleText so the new track's text
               // is fetched here, while a title set by a broadcast is not overwritten on every
               // refresh.
               if (trackTitleText == null
                  || statusText == null
                  || statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }
               String timeText = "";
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  timeText = TimeFormatter.format(position);
               } else {
                  seekBar.setProgress(0);
                  timeText = "0:00";
               }
               setCurrentTimeText(timeText);
               // A duration of -1 displays as 0:00.
               duration = audioService.getDuration();
               if (duration != -1) {
                  timeText = TimeFormatter.format(duration);
               } else {
                  timeText = "0:00";
               }
               setTotalTimeText(timeText);
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            } else {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                  // Only user drags seek, and only while this list is playing; the time text
                  // follows the thumb either way.
                  if (fromTouch && audioService != null) {
                     if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                     }
                     // update text for current time
                     setCurrentTimeText(TimeFormatter.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            updatePlayPauseButtons(audioService.isPlaying());
         } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTitleBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Forces the not-playing look whenever the service is busy with another list, and keeps exactly
    * one of the play and pause buttons visible.
    */
   private void updatePlayPauseButtons(boolean playing) {
      playing = playing && isPlayingCurrentPlaylist();
      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
      }
   }

   /**
    * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
    * primaryColor, and ALL_TRACKS the plain icon, finally tinted with primaryColor by the SRC_IN
    * filter after the switch.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator == null) {
         return;
      }

      int color = primaryColor;
      switch (mode) {
         case OFF:
            repeatIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );
            color = secondaryColor;
            break;
         case ONE_TRACK:
            repeatIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
            );
            color = primaryColor;
            break;
         case ALL_TRACKS:
            repeatIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );
            repeatIndicator.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
            color = primaryColor;
            break;
         default:
            repeatIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
            );
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies a repeat mode everywhere it is held: the service, the local playlist, the indicator
    * and the "REPEAT_MODE" preference. Only a non-empty message produces a toast, so menu
    * selections, which pass null, change the mode silently.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIcon(mode);
      // store preference change in our activity preferences
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Reads "REPEAT_MODE" with OFF as the default; valueOf throws IllegalArgumentException for a
    * stored name that is not a constant. The playlist, service and OFF fallbacks are reached only
    * when no preferences object is returned.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
         );
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         } else if (audioService != null) {
            mode = audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * SEQUENTIAL redraws the shuffle icon in secondaryColor; SHUFFLE keeps the current drawable and
    * tints it with primaryColor.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator == null) {
         return;
      }

      int color = primaryColor;
      switch (mode) {
         case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
            );
            color = secondaryColor;
            break;
         case SHUFFLE:
            color = primaryColor;
            break;
         default:
            shuffleIndicator.setImageDrawable(
               getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
            );
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
      }
      shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
   }

   /**
    * The local playlist gets the mode and, for SHUFFLE, a new shuffle. The service's playlist gets
    * the same mode; for SHUFFLE it copies the local order when that order's length equals the
    * service's item count or the service list has no items, and shuffles by itself otherwise.
    * Example: a local order of 10 entries and a service list of 12 tracks: no copy, the service
    * list reshuffles. The mode is stored under "PLAYLIST_MODE".
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      Playlist servicePlaylist = null;
      if (audioService != null) {
         servicePlaylist = audioService.getPlaylist();
      }
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            // Give the service's playlist the same shuffle order as ours where possible
            boolean copiedShuffle = false;
            if (playlist != null
               && playlist.shuffleOrder != null
               && (servicePlaylist.items == null
               || servicePlaylist.items.size() == 0
               || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
               // A new ArrayList, so a later reshuffle of one list does not rearrange the other.
               servicePlaylist.shuffleOrder = new ArrayList<Integer>(playlist.shuffleOrder);
               copiedShuffle = true;
            }
            if (!copiedShuffle) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIcon(mode);
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Same lookup as getRepeatMode, under "PLAYLIST_MODE" with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(
            prefs.getString(
               "PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()
            )
         );
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         } else if (audioService != null) {
            mode = audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private SharedPreferences getPrefs() {
      // A named preferences file for the two modes, separate from the activity-private file from
      // getPreferences that holds the list position and player state.
      return getSharedPreferences("com.evvevex.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * The scheduled flag keeps a second call from posting the tick again while one is pending.
    */
   private void startTitleBlink() {
      if (blinkRunner != null) {
         if (!blinkRunner.scheduled) {
            blinkRunner.handler.postDelayed(blinkRunner.tick, blinkRunner.delayMillis);
            blinkRunner.scheduled = true;
         }
      }
   }

   /**
    * Needs a looked-up time view; it cancels the pending tick and leaves the time visible, so
    * stopping mid-blink does not leave it hidden.
    */
   private void stopTitleBlink() {
      if (blinkRunner != null && currentTimeText != null) {
         blinkRunner.handler.removeCallbacks(blinkRunner.tick);
         blinkRunner.scheduled = false;
         currentTimeText.setVisibility(View.VISIBLE);
      }
   }

   private void showToast(String message) {
      if (message == null || message.length() == 0) {
         return;
      }
      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast.setText(message);
      toast.show();
   }

   /** Tells whether the cached file with the given name exists on disk. */
   private boolean cachedFileExists(String fileName) {
      // False without a cache service or a file name; otherwise checks the path the service builds
      // for that name.
      return audioCacheService != null
         && fileName != null
         && fileName.length() > 0
         && new File(audioCacheService.getFilePath(fileName)).exists();
   }

   /**
    * Hands the given playlist to the audio service, keeping the track the service is
    * currently on selected.
    */
   private void syncServicePlaylist(Playlist newList) {
      // Hands newList to the service while trying to keep the service on the track it is playing.
      // Receivers call it right after assigning playlist, so current is usually newList itself.
      // When the service holds a different, non-equal list object, newList is handed over only if
      // it matches that list, and its current index is recovered first; the player state is copied
      // so rows can show it. Without a service list, newList is handed over unchanged.
      if (audioService != null && newList != null) {
         Playlist otherList = audioService.getPlaylist();
         if (otherList != null) {
            Playlist.checkConsistency();
            Playlist current = playlist;
            boolean identitySame = true;
            if (current != otherList) {
               // instanceof is false only for null here, so a missing local playlist counts as
               // different.
               if (current instanceof Playlist) {
                  // Every listed field must be equal for the two objects to count as the same
                  // list; any difference leads to the match check and track recovery below.
                  if (!ObjectUtil.equal(otherList.type, current.type)
                     || !ObjectUtil.equal(otherList.id, current.id)
                     || !ObjectUtil.equal(otherList.label, current.label)
                     || !ObjectUtil.equal(otherList.folder, current.folder)
                     || !ObjectUtil.equal(otherList.shuffleMode, current.shuffleMode)
                     || !ObjectUtil.equal(otherList.description, current.description)
                     || !ObjectUtil.equal(otherList.repeatMode, current.repeatMode)
                     || !ObjectUtil.equal(otherList.updatedAt, current.updatedAt)
                     || !ObjectUtil.equal(otherList.items, current.items)
                     || !ObjectUtil.equal(otherList.shuffleOrder, current.shuffleOrder)) {
                     identitySame = false;
                  }
               } else {
                  identitySame = false;
               }
            }
            if (!identitySame) {
               if (!otherList.matches(newList)) {
                  // Leaves the service on its own list, for example while it plays some other
                  // playlist.
                  return;
               }
               // recover previously played track if we can find it
               int position = otherList.getCurrentIndex();
               // The service list's index is trusted only if its item is the track the service
               // reports; otherwise the track is searched in newList by equals, then by URI
               // ignoring case. Example: index 4 holds another track and the current track is
               // found at 6 in newList, so newList moves to 6.
               if (position == -1
                  || !AudioItem.sameTrack(otherList.getItem(position), audioService.getCurrentItem())) {
                  position = -1;
                  AudioItem currentItem = audioService.getCurrentItem();
                  if (currentItem != null) {
                     if (newList.items != null) {
                        int max = newList.items.size();
                        for (int i = 0; i < max; i += 1) {
                           if (currentItem.equals(newList.items.get(i))) {
                              position = i;
                              break;
                           }
                        }
                     }
                     if (position == -1) {
                        String currentUri = currentItem.uri;
                        if (newList.items != null && currentUri != null) {
                           int max = newList.items.size();
                           for (int i = 0; i < max; i += 1) {
                              if (currentUri.equalsIgnoreCase(newList.items.get(i).uri)) {
                                 position = i;
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
               // Only a position isValidIndex accepts is applied; otherwise newList keeps its own
               // index.
               if (newList.isValidIndex(position)) {
                  newList.setCurrentIndex(position);
               }
            }
            newList.playerState = audioService.getState();
         }
         audioService.setPlaylist(newList);
         audioService.retryCount = 0;
      }
   }

   /**
    * Receives Intent broadcasts about audio playback.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      /**
       * Every broadcast is dropped unless the service is playing this screen's playlist.
       * STATE_CHANGED maps each state onto the controls and then redraws the list so row states
       * follow; POSITION_CHANGED moves the seek bar and time text; NOW_PLAYING_TEXT_CHANGED sets
       * the title, which TRACK_CHANGED relies on; ERROR shows its message as the title.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingCurrentPlaylist()) {
            return;
         }
         if ("com.evvevex.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
            String stateString = intent.getStringExtra("com.evvevex.songs.lasthits.extra.STATE");
            // valueOf throws for a state name that is not a constant of AudioService.State.
            AudioService.State newState = AudioService.State.valueOf(stateString);
            switch (newState) {
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  updatePlayPauseButtons(false);
                  stopTitleBlink();
                  // The title is blanked unless it is the no_track text, which stays.
                  if (statusText != null) {
                     if (!statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                  }
                  break;
               case Playing:
                  // The full refresh also restarts the once-a-second progress loop.
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  break;
               case Paused:
                  updatePlayPauseButtons(false);
                  startTitleBlink();
                  break;
               case Preparing:
                  // While preparing, the title takes the new now-playing text, the pause button
                  // shows and the time resets to zero.
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlink();
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               default:
                  break;
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.evvevex.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int position = intent.getIntExtra("com.evvevex.songs.lasthits.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         } else if ("com.evvevex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String text = intent.getStringExtra("com.evvevex.songs.lasthits.extra.NOW_PLAYING_TEXT");
            // An empty text becomes no_track. A real text arriving while stopped becomes empty
            // unless the title shows no_track. Example: stopped, title "Song", new text "Next":
            // the title is set to an empty string.
            if (text == null || text.length() == 0) {
               text = getString(R.string.no_track);
            } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
               if (statusText != null) {
                  if (!statusText.equals(getString(R.string.no_track))) {
                     text = "";
                  }
               }
            }
            setTrackTitle(text);
         } else if ("com.evvevex.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
            // handled by NOW_PLAYING_TEXT_CHANGED
         } else if ("com.evvevex.songs.lasthits.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.evvevex.songs.lasthits.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Receives Intent broadcasts about audio cache status.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Receives Intent broadcasts about setting ringtones and notifications.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.evvevex.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
         } else if ("com.evvevex.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   /**
    * Receives Intent broadcasts about playlist loads from disk and playlist expansions.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      /**
       * Takes playlists from the manager. For a load or expansion, playingSameList is computed
       * against the old list before it is replaced: true when the service has no list or its list
       * matches the old one. The new object then gets the stored modes, is synced with the
       * service, shown, and handed to the service again when playingSameList holds. A load also
       * saves the list and refreshes the controls; an expansion hides the spinner. NOT_LOADED
       * starts an expansion, and among errors only ERROR_EXPANDING changes anything.
       */
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            boolean playingSameList = audioService != null
               && (audioService.getPlaylist() == null
               || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // attempt to get playlist that is now assumed to have been loaded
            Playlist newList = Audio581098_PlaylistManager.getCurrentPlaylist();
            // restore flags to the new list object
            if (newList != null) {
               playlist = newList;
               // The stored modes override whatever the manager's file or template carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // Writes the loaded list back through the manager, with the modes just applied.
               savePlaylist();
               if (playingSameList) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
               refreshPlaybackUi();

               // make the current time blink when the track is paused
               if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
                  startTitleBlink();
               }
            }
         } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // drop into expand mode to get us a playlist
            expandPlaylist();
         } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playingSameList = audioService != null
               && (audioService.getPlaylist() == null
               || audioService.getPlaylist().matches(playlist));
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // attempt to get playlist that is now assumed to have been expanded
            Playlist newList = Audio581098_PlaylistManager.getCurrentPlaylist();
            // restore flags to the new list object
            if (newList != null) {
               playlist = newList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);

               refreshPlaylistAdapter();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               if (playingSameList) {
                  audioService.setPlaylist(playlist);
                  audioService.retryCount = 0;
               }
            }
            hideRefreshSpinner();
         } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         } else if ("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.evvevex.songs.lasthits.PlaylistManager.extra.STATUS");
            if (status != null) {
               // valueOf throws for a status string that is not a PlaylistStatus constant.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_LOADING:
                     break;
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Fills in the track info dialog, or starts fetching the track info.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Fills or starts the two managed dialogs. For DIALOG_TRACK_INFO each optional row (artist,
      // album, year, stream details, description) shows its heading, divider and text when the
      // matching field is non-empty and hides all three otherwise; the title falls back to
      // track_has_no_title. For DIALOG_GETTING_TRACK_INFO the fetch for pendingItem starts: live
      // streams query their URL, assets read their file under the playlist folder, other tracks
      // read stream metadata, and each path ends by showing DIALOG_TRACK_INFO.
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_TRACK_INFO:
            // Nothing is filled while the dialog is closed or its view has not yet been inflated
            // by onCreateDialog.
            if (!showingTrackInfo || trackInfoView == null) {
               break;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               titleText.setText(
                  trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                     trackInfoTitle
                     : getString(R.string.track_has_no_title)
               );
            }

            // artist
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            boolean hasArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (hasArtist) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            // album
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            boolean hasAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (hasAlbum) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            // year
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            boolean hasYear = trackInfoYear != null && trackInfoYear.length() > 0;
            if (hasYear) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            // shoutcast
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            boolean hasShoutcast = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (hasShoutcast) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            // description
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            boolean hasDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (hasDescription) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                     R.id.scrollview
                  );
                  if (scrollView != null) {
                     // Posted so the scroll happens after the new text has been laid out.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           // restore the previous scroll position
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            break;
         case DIALOG_GETTING_TRACK_INFO:
            final AudioItem requestedItem = pendingItem;
            if (requestedItem == null) {
               // Posted so the progress dialog is removed after onPrepareDialog returns rather
               // than in the middle of preparing it.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Toast.makeText(Audio581098.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                           .show();
                     }
                  });
               }
               break;
            }
            if (requestedItem.type.isLiveStream()) {
               // A null URI, or the URL that last failed, skips the request and shows the dialog
               // without stream details.
               if (isNotLastFailedUrl(requestedItem.uri)) {
                  pendingItem = requestedItem;

                  UrlMetadataTask.Listener taskListener = new UrlMetadataTask.Listener() {
                     @Override
                     public final void onMetadata(StreamMetadata metadata) {
                        showTrackInfo(requestedItem, metadata);
                     }

                     @Override
                     public final void onError(String url, int code) {
                        // Only a failed connection or a body of another form records the URL as the
                        // last failed one; other codes are ignored.
                        switch (code) {
                           case UrlMetadataTask.ERROR_FORMAT:
                           case UrlMetadataTask.ERROR_CONNECTION:
                              // Recording the URL makes the next request for the same stream skip
                              // the network.
                              lastFailedUrl = url;
                              return;
                           default:
                        }
                     }
                  };

                  UrlMetadataTask task = new UrlMetadataTask(taskListener);
                  infoTask = task;
                  task.execute(requestedItem.uri);
               } else {
                  showTrackInfo(requestedItem, StreamMetadata.none());
               }
               break;
            }
            pendingItem = requestedItem;
            // Artist, album and year come from the result, or become empty when it is null; the
            // stream row is empty for these tracks and the description comes from the track
            // itself.
            TrackInfoListener infoListener = new TrackInfoListener() {
               @Override
               public final void onTrackInfo(TrackInfo trackInfo) {
                  infoTask = null;
                  pendingItem = null;
                  // The progress dialog is dismissed first. All fields are set before the track
                  // info dialog is shown, and onPrepareDialog fills its views from them.
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  stopTitleBlink();
                  trackInfoTitle = requestedItem.title;
                  if (trackInfo != null) {
                     trackInfoArtist = trackInfo.artist;
                     trackInfoAlbum = trackInfo.album;
                     trackInfoYear = trackInfo.year;
                  } else {
                     trackInfoArtist = "";
                     trackInfoAlbum = "";
                     trackInfoYear = "";
                  }
                  trackInfoShoutcast = "";
                  trackInfoDescription = requestedItem.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
               }
            };
            if (requestedItem.isAsset()) {
               AssetMetadataTask task = new AssetMetadataTask(infoListener);
               infoTask = task;
               try {
                  String fileName = requestedItem.uri;
                  // Example: folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or empty
                  // folder leaves just "a.mp3".
                  String folder = playlist.folder;
                  String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  task.execute(getAssets().openFd(path));
               } catch (IOException ioErr) {
                  // A missing or unreadable asset still ends in a dialog without metadata, posted
                  // to the handler.
                  ioErr.printStackTrace();
                  infoTask = null;
                  pendingItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                        @Override
                        public final void run() {
                           showTrackInfo(requestedItem, StreamMetadata.none());
                        }
                     });
                  }
               }
            } else {
               StreamMetadataTask task = new StreamMetadataTask(infoListener);
               infoTask = task;
               task.execute(requestedItem.uri);
            }
            break;
         default:
            break;
      }
   }

   /**
    * Clears the fetch state at once and does the dialog work on the UI thread through the handler.
    * With real metadata the title becomes the track title, a blank line and the song title (just
    * the track title when the song title is empty), and the stream row lists online status,
    * current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year
    * are cleared.
    */
   private void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
      infoTask = null;
      pendingItem = null;
      // do on ui thread
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);
               stopTitleBlink();

               // build text for shoutcast info
               String shoutcastText = "";
               // Compared by reference with the object StreamMetadata.none() returns, which stands
               // for no metadata.
               if (meta != null && meta != StreamMetadata.none()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (meta.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator + lineSeparator + meta.getSongTitle();
                  } else {
                     trackInfoTitle = item.title;
                  }
                  // Any non-zero online value counts as online.
                  String status = getString(meta.online != 0 ?
                     R.string.metadata_status_online
                     : R.string.metadata_status_offline);
                  shoutcastText = status + lineSeparator
                     + getString(
                     R.string.metadata_current_listeners,
                     meta.currentListeners,
                     meta.uniqueListeners
                  ) + lineSeparator
                     + getString(
                     R.string.metadata_peak_listeners,
                     meta.peakListeners
                  ) + lineSeparator
                     + getString(
                     R.string.metadata_max_listeners,
                     meta.maxListeners
                  ) + lineSeparator
                     + getString(R.string.metadata_bitrate, meta.bitrate);
               } else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = shoutcastText;
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);
            }
         });
      }
   }

   private boolean isNotLastFailedUrl(String fileUrl) {
      // A null URL is treated like the failed one, so no request is made for it.
      if (fileUrl == null) {
         return false;
      }
      return !fileUrl.equals(lastFailedUrl);
   }

   /**
    * Called when the user taps a track in the list.
    */
   @Override
   public final void onTrackSelected(int trackIndex) {
      if (trackIndex < 0) {
         return;
      }
      playTrack(trackIndex);
   }

   /**
    * This is called when the user presses and holds on a track in the track list.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
      // Builds the long-press menu for one track: every entry uses the track index as its item id
      // and its action as its group id, which onContextItemSelected switches on. The info entry
      // needs a track object, the ringtone entry also needs phone hardware, the other sound and
      // share entries follow their flags, and the playback and cache entries are added without
      // conditions.
      if (playlist == null) {
         return;
      }
      if (!playlist.isValidIndex(trackIndex)) {
         return;
      }
      AudioItem track = playlist.getItem(trackIndex);
      if (track != null) {
         menu.setHeaderTitle(track.title);
         menu.add(
            MENU_GROUP_TRACK_INFO,
            trackIndex,
            0,
            R.string.audio_context_menu_track_info
         );
      } else {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneAction) {
         if (hasPhoneHardware()) {
            menu.add(
               MENU_GROUP_RINGTONE,
               trackIndex,
               0,
               R.string.audio_context_menu_ringtone
            );
         }
      }
      if (showNotificationAction) {
         menu.add(
            MENU_GROUP_NOTIFICATION,
            trackIndex,
            0,
            R.string.audio_context_menu_notification_sound
         );
      }
      if (showAlarmAction) {
         menu.add(
            MENU_GROUP_ALARM,
            trackIndex,
            0,
            R.string.audio_context_menu_alarm_sound
         );
      }
      if (showShareAction) {
         menu.add(
            MENU_GROUP_SHARE,
            trackIndex,
            0,
            R.string.audio_context_menu_share
         );
      }
      // Group ids 11 to 19 are the literal cases in onContextItemSelected and must stay distinct
      // from the MENU_GROUP constants 1 to 4 and 6.
      menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
      menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
      menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
      menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
      menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
      menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
      menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
      menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
   }

   /**
    * Moves the local cursor first, then plays through the service. The track is looked up in the
    * adapter's playlist, and without a track or a service nothing more happens, though the cursor
    * has already moved. The service gets the playlist, a zero retry count and no auto-resume
    * before the play intent with the index. Dropping trackTitleText lets the next refresh load the
    * new title. Without a finished connection the same intent is used to bind, and
    * onServiceConnected then refreshes the controls.
    */
   private void playTrack(int position) {
      if (playlist != null) {
         playlist.setCurrentIndex(position);
      }
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      AudioItem track = null;
      if (adapter != null) {
         track = adapter.playlist != null ?
            adapter.playlist.getItem(position)
            : null;
      }
      if (track == null) {
         return;
      }
      if (audioService == null) {
         return;
      }
      audioService.setPlaylist(playlist);
      audioService.retryCount = 0;
      audioService.setAutoResume(false);
      Intent play = new Intent(
         audioService.getPlayAction(), null, Audio581098.this, audioService.getClass()
      );
      play.putExtra("com.evvevex.songs.lasthits.extra.TRACK_INDEX", position);
      startService(play);
      trackTitleText = null;
      if (!serviceBound) {
         serviceBinding = true;
         bindService(play, serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
         refreshPlaybackUi();
      }
   }

   /**
    * Maps a RingtoneManager type to its display name for messages; any other type throws
    * IllegalArgumentException, and callers pass only the three constants.
    */
   private String getSoundTypeName(int type) {
      int stringId;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
      }
      return getString(stringId);
   }

   /**
    * Creates the two managed dialogs. The progress dialog's cancel stops a running fetch with
    * interruption allowed and forgets its item. The info dialog's view is inflated here and kept
    * in trackInfoView for onPrepareDialog and onSaveInstanceState, and its OK button and cancel
    * both clear showingTrackInfo.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            return progress;
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this)
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                     showingTrackInfo = false;
                  }
               })
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                     showingTrackInfo = false;
                  }
               })
               .create();
         default:
            break;
      }
      return super.onCreateDialog(id);
   }

   /**
    * This is called when the activity is paused because another one is taking focus.
    *
    * We use this to save the list position and playback state.
    */
   @Override
   protected void onPause() {
      super.onPause();
      // Save the current list position and playback state
      savePlaybackState();
      retainingInstance = false;
   }

   /**
    * Reloads the ads and, for an expandable playlist, refreshes the playlist.
    */
   @Override
   protected void onRestart() {
      // Only expandable playlists react. The manager's stored status decides between expanding
      // again for EXPANDED and reloading the file with a 24-hour limit for SAVED; other statuses
      // leave the list as it is.
      super.onRestart();
      // reload playlist and ads
      if (playlistExpandable) {
         AdManager.refresh();

         PlaylistStatus playlistStatus = Audio581098_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, the same limit onCreate uses.
            loadPlaylistFromDisk(24 * 60 * 60 * 1000L); // 24 hours
         }
      }
   }

   /**
    * This is called when the user leaves the activity explicitly (as opposed to the activity
    * becoming obscured or destroyed).
    */
   @Override
   protected void onUserLeaveHint() {
   }

   /**
    * Called after the onCreate method when a previously saved state exists.
    */
   @Override
   protected void onRestoreInstanceState(Bundle in) {
      super.onRestoreInstanceState(in);
   }

   /**
    * This is called before destroying an activity when the configuration changes.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Preserves the current state data, for example when the screen rotates.
    */
   @Override
   public void onSaveInstanceState(Bundle out) {
      // Writes the keys onCreate reads back. The dialog scroll offset is taken from the live view
      // only while the info dialog is open; otherwise it is not written and the default of 0 in
      // onCreate applies.
      super.onSaveInstanceState(out);
      // Save the track info state
      if (pendingItem != null) {
         out.putParcelable("GettingTrackInfo", pendingItem);
      }
      out.putString("LastBad7Html", lastFailedUrl);
      out.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            out.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      out.putString("TrackInfoTitle", trackInfoTitle);
      out.putString("TrackInfoAlbum", trackInfoAlbum);
      out.putString("TrackInfoArtist", trackInfoArtist);
      out.putString("TrackInfoYear", trackInfoYear);
      out.putString("TrackInfoShoutcast", trackInfoShoutcast);
      out.putString("TrackInfoDescription", trackInfoDescription);
      out.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      out.putBoolean("NeedRefreshAction", needRefreshAction);
      out.putBoolean("PlaylistIsExpandable", playlistExpandable);
      out.putString("StatusText", statusText);
   }

   /**
    * Called when the activity becomes visible to the user. This is a good place to bind to external
    * services as well as register our receivers.
    */
   @Override
   protected void onStart() {
      // Binds the audio service with the START action and player type 0 unless a bind is done or
      // under way, binds the cache service, registers the three local receivers, then refreshes
      // the controls from whatever service reference is held.
      super.onStart();
      // set up the playback controls for currently active audio service
      playbackMode = PodcastPreferences.getPlaybackMode(this);
      if (!serviceBound && !serviceBinding) {
         serviceBinding = true;
         Intent service = new Intent(
            "com.evvevex.songs.lasthits.audio.action.START", null, Audio581098.this, AudioService.class
         );
         service.putExtra("com.evvevex.songs.lasthits.extra.PLAYER_TYPE", 0);
         bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound) {
         cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      // register to receive updates from the audio services
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.broadcast.STATE_CHANGED");
         filter.addAction("com.evvevex.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.evvevex.songs.lasthits.broadcast.POSITION_CHANGED");
         filter.addAction("com.evvevex.songs.lasthits.broadcast.TRACK_CHANGED");
         filter.addAction("com.evvevex.songs.lasthits.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
      if (setRingtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.evvevex.songs.lasthits.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new SetRingtoneReceiver();
         localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
      if (playlistManagerReceiver == null) {
         IntentFilter filter = new IntentFilter("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.evvevex.songs.lasthits.Audio581098.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
      refreshPlaybackUi();
   }

   /**
    * Called when the activity is no longer viewable by the user.
    *
    * This is a good place to unregister all receivers before the activity lifecycle
    * stops.
    */
   @Override
   protected void onStop() {
      // Saves an expandable list unless the manager is already saving or expanding, so two writes
      // of the same file are not queued. It then cancels the cache sync, unbinds both services,
      // unregisters the receivers, drops cached views and hides the spinner.
      super.onStop();
      // save (if not already being saved)
      if (playlistExpandable) {
         if (!Audio581098_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }
      // cancel cache sync
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      // unbind from the services, also where a bind has not connected yet
      if (serviceBound || serviceBinding) {
         // Unbinds also when only serviceBinding is set, since bindService registered the
         // connection before it connected.
         unbindService(serviceConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      if (cacheBound) {
         unbindService(cacheServiceConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      trackTitleText = null;
      seekBar = null;

      hideRefreshSpinner();
   }

   /**
    * Asks the playlist manager to save the current playlist.
    */
   private void savePlaylist() {
      // The current list is registered with the manager before the SAVE intent is sent; the
      // PLAYLIST_SAVED broadcast that follows triggers nothing here.
      Intent saveIntent = new Intent(
         "com.evvevex.songs.lasthits.Audio581098.PlaylistManager.action.SAVE",
         null,
         this,
         Audio581098_PlaylistManager.class
      );
      saveIntent.putExtra(
         "com.evvevex.songs.lasthits.PlaylistManager.extra.FILENAME",
         "Audio581098_playlist.json"
      );
      Audio581098_PlaylistManager.setCurrentPlaylist(playlist);
      startService(saveIntent);
   }

   /**
    * Saves the list position and playback state values to the preferences.
    */
   private void savePlaybackState() {
      // Stores the first completely visible row, or 0 when none is, as with an empty list. With a
      // playlist it also stores the player state name and the current track. commit writes
      // synchronously, so the values are on disk before this method returns.
      if (layoutManager == null) {
         return;
      }
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
         index = 0;
      }
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putInt("listIndex", index);
            if (playlist != null) {
               editor.putString("playerState", playlist.playerState.name());
               editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();   // Need to commit the shared preferences

         }
      }
   }

   /**
    * Context menu groups and dialog ids.
    */
   private static final int MENU_GROUP_TRACK_INFO = 6;
   /**
    * Group ids for the named long-press entries; the dialog ids below are a separate namespace, so
    * DIALOG_TRACK_INFO sharing a value with a group id does not collide.
    */
   private static final int MENU_GROUP_RINGTONE = 1;
   private static final int MENU_GROUP_NOTIFICATION = 2;
   private static final int MENU_GROUP_ALARM = 3;
   private static final int MENU_GROUP_SHARE = 4;
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * This request code gets used when calling startActivityForResult, allowing
    * android to trigger a callback to onActivityResult and provide the result
    * code for permission changes which were performed in the settings activity.
    */
   private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;

   /**
    * Request code for the storage permission when setting a ringtone.
    */
   private static final int REQUEST_CODE_PERMISSION_SET_RINGTONE = 1;

   /**
    * Request code for the storage permission when setting a notification sound.
    */
   private static final int REQUEST_CODE_PERMISSION_SET_NOTIFICATION = 2;

   /**
    * Request code for the storage permission when setting an alarm sound.
    */
   private static final int REQUEST_CODE_PERMISSION_SET_ALARM = 3;

   /**
    * Called on return from the write-settings screen; the result code is ignored and access is
    * checked again. If granted with a request pending, the flow continues with the storage
    * permission step; if not, the pending request is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1
               && pendingPosition != -1) {
               setMediaWithPermission(permissionRequestCode, pendingPosition);
            }
         } else {
            permissionRequestCode = -1;
            pendingPosition = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, intent);
   }

   /**
    * This is called when the android backbutton is used to go back to the previous activity.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Formats a track for the listening_to text: the title, then a parenthesised, comma-separated
    * list of whichever of artist, album and year are non-empty, then a shareable URI after a
    * space. Example: title "Song", artist "A", album "B" give "Song (A, B)"; album only gives
    * "Song (B)". Without a title the URI alone is used, and without either the format receives an
    * empty string.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlaying = "";
      if (item != null) {
         if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            boolean hasMeta = hasArtist || hasAlbum || hasYear;
            if (hasMeta) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     title += ", " + year;
                  }
               } else if (hasYear) {
                  title += year;
               }
               title += ")";
            }
            if (item.isShareableUrl()) {
               if (title.length() > 0) {
                  title += " ";
               }
               title += item.uri;
            }
            nowPlaying = title;
         } else if (item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
         }
      }
      return getString(R.string.listening_to, nowPlaying);
   }

   /**
    * This responds to long-press context-menu events.
    *
    * The menu item id is the track index.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track index and the group id the action, and -1 goes to the base class.
      // Any case that breaks falls through to the final return true, so the event counts as
      // handled even when nothing was done, while unknown groups go to super.
      int trackIndex = item.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(item);
      }
      switch (item.getGroupId()) {
         case MENU_GROUP_TRACK_INFO:
            // Records the item and opens the progress dialog; onPrepareDialog then starts the
            // fetch.
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null) {
                  pendingItem = trackItem;
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         case MENU_GROUP_RINGTONE:
            // With write-settings access the storage permission step follows directly; otherwise
            // the user is first sent to grant it and onActivityResult resumes the request.
            if (showRingtoneAction) {
               if (canWriteSettings()) {
                  setMediaWithPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, trackIndex);
               } else {
                  requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_RINGTONE, trackIndex);
               }
               return true;
            }
            break;
         case MENU_GROUP_NOTIFICATION:
            if (showNotificationAction) {
               if (canWriteSettings()) {
                  setMediaWithPermission(REQUEST_CODE_PERMISSION_SET_NOTIFICATION, trackIndex);
               } else {
                  requestWriteSettingsPermission(
                     REQUEST_CODE_PERMISSION_SET_NOTIFICATION,
                     trackIndex
                  );
               }
               return true;
            }
            break;
         case MENU_GROUP_ALARM:
            if (showAlarmAction) {
               if (canWriteSettings()) {
                  setMediaWithPermission(REQUEST_CODE_PERMISSION_SET_ALARM, trackIndex);
               } else {
                  requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_SET_ALARM, trackIndex);
               }
               return true;
            }
            break;
         case MENU_GROUP_SHARE:
            if (showShareAction) {
               Intent share = null;
               if (playlist != null) {
                  AudioItem trackItem = playlist.getItem(trackIndex);
                  if (trackItem != null) {
                     // Built with the same formatter as the toolbar share; an empty text falls
                     // back to the screen title.
                     String shareText = buildNowPlayingText(trackItem);
                     if (shareText.length() == 0) {
                        shareText = getString(
                           R.string.listening_to, ActivityTitles.get(this, activityIndex)
                        );
                     }
                     share = new Intent(Intent.ACTION_SEND);
                     share.setType("text/plain");
                     share.putExtra(Intent.EXTRA_TEXT, shareText);
                  } else {
                     Toast.makeText(
                        Audio581098.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                     ).show();
                  }
               } else {
                  Toast.makeText(
                     Audio581098.this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG
                  ).show();
               }
               if (share != null) {
                  startActivity(share);
                  return true;
               }
            }
            break;
         // Acts only on remote, non-live tracks. It builds the play intent the service receives
         // once the download completes, carrying index, player type, playlist id, manager action
         // prefix, an optional title and a PendingIntent for the manager's load of the playlist
         // file. The wrapped intent goes to the bound cache service, or, with no cache service
         // bound, inside a DOWNLOAD intent with AUTOPLAY set.
         case 11: // download the track, then play it
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  // Distinct request codes keep these PendingIntents apart: with flags 0, a
                  // matching intent and request code would return the existing PendingIntent with
                  // its old extras.
                  int requestCode = RequestCodes.next();
                  String title = trackItem.title;
                  Intent playIntent = new Intent(
                     "com.evvevex.songs.lasthits.audio.action.PLAY",
                     null,
                     this,
                     AudioService.class
                  );
                  playIntent.putExtra("com.evvevex.songs.lasthits.extra.TRACK_INDEX", trackIndex);
                  playIntent.putExtra("com.evvevex.songs.lasthits.extra.PLAYER_TYPE", 0);
                  playIntent.putExtra("com.evvevex.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                  playIntent.putExtra(
                     "com.evvevex.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio581098_PlaylistManager.getActionPrefix()
                  );
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra("com.evvevex.songs.lasthits.extra.TITLE", title);
                  }
                  Intent loadIntent = Audio581098_PlaylistManager.createLoadIntent(
                     this,
                     "Audio581098_playlist.json"
                  );
                  playIntent.putExtra(
                     "com.evvevex.songs.lasthits.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0)
                  );
                  PendingIntent onCompleteIntent = PendingIntent.getService(
                     this,
                     requestCode,
                     playIntent,
                     0
                  );
                  if (onCompleteIntent != null) {
                     if (audioCacheService != null) {
                        audioCacheService.download(
                           trackItem.uri,
                           false,
                           true,
                           onCompleteIntent
                        );
                     } else {
                        Intent downloadIntent = new Intent(
                           "com.evvevex.songs.lasthits.AudioCache.action.DOWNLOAD",
                           null,
                           getApplicationContext(),
                           AudioCacheService.class
                        );
                        downloadIntent.putExtra(
                           "com.evvevex.songs.lasthits.extra.FROM_URI", trackItem.uri
                        );
                        downloadIntent.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", true);
                        downloadIntent.putExtra(
                           "com.evvevex.songs.lasthits.extra.AUTOPLAY_INTENT", onCompleteIntent
                        );
                        startService(downloadIntent);
                     }
                  } else {
                     Toast.makeText(
                        this,
                        R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG
                     ).show();
                  }
               }
            }
            break;
         case 12: // download the track
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.downloadFile(trackItem.uri);
                  } else {
                     Intent downloadIntent = new Intent(
                        "com.evvevex.songs.lasthits.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );
                     downloadIntent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", trackItem.uri);
                     downloadIntent.putExtra("com.evvevex.songs.lasthits.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
                  return true;
               }
            }
            break;
         case 13: // cancel a queued or running download
            // Cancels only entries the cache reports as QUEUED or DOWNLOADING; the cancel goes to
            // FileDownloader with the URI, the current time and the cache file name, started from
            // the cache service's context.
            if (playlist != null && audioCacheService != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null) {
                  String uri = trackItem.uri;
                  if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                     CacheItem.Status status = audioCacheService.cache.getStatus(uri);
                     if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                        Intent cancelIntent = new Intent(
                           "com.evvevex.songs.lasthits.FileDownloader.action.CANCEL",
                           null,
                           audioCacheService.getApplicationContext(),
                           FileDownloader.class
                        );
                        cancelIntent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", uri);
                        cancelIntent.putExtra(
                           "com.evvevex.songs.lasthits.extra.TIMESTAMP",
                           System.currentTimeMillis()
                        );
                        cancelIntent.putExtra(
                           "com.evvevex.songs.lasthits.extra.AUDIO_CACHE_FILENAME",
                           audioCacheService.currentFileName
                        );
                        audioCacheService.startService(cancelIntent);
                        return true;
                     }
                  }
               }
            }
            break;
         case 14: // play
         case 15:
            playTrack(trackIndex);
            return true;
         case 16: // pause
            // Pause and stop act only on the track currently selected in this list while the
            // service plays it.
            if (audioService != null
               && playlist != null
               && playlist.matches(audioService.getPlaylist())
               && playlist.isCurrentIndex(trackIndex)) {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
               Intent pause = new Intent(
                  audioService.getPauseAction(), null, Audio581098.this, audioService.getClass()
               );
               startService(pause);
               return true;
            }
            break;
         case 17: // stop
            if (audioService != null
               && playlist != null
               && playlist.matches(audioService.getPlaylist())
               && playlist.isCurrentIndex(trackIndex)) {
               audioService.retryCount = 0;
               audioService.setAutoResume(false);
               Intent stop = new Intent(
                  audioService.getStopAction(), null, Audio581098.this, audioService.getClass()
               );
               startService(stop);
               return true;
            }
            break;
         case 18: // reset the playback position
            // For the current track of the playing list, playback jumps to 0 and the stored
            // progress is zeroed; for other tracks only the stored progress is zeroed, which needs
            // the cache service. The list is redrawn when something changed.
            if (audioService != null
               && playlist != null) {
               boolean playingSameList = playlist.matches(audioService.getPlaylist())
                  && playlist.isCurrentIndex(trackIndex);
               boolean changed = false;
               if (playingSameList) {
                  audioService.retryCount = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                  }
                  changed = true;
               } else if (audioCacheService != null) {
                  audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                     return true;
                  }
               }
            }
            break;
         case 19: // delete the cached file
            if (playlist != null) {
               AudioItem trackItem = playlist.getItem(trackIndex);
               if (trackItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.delete(trackItem.uri);
                  } else {
                     Intent removeIntent = new Intent(
                        "com.evvevex.songs.lasthits.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class
                     );
                     removeIntent.putExtra("com.evvevex.songs.lasthits.extra.FROM_URI", trackItem.uri);
                     startService(removeIntent);
                  }
                  return true;
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   /**
    * Stores the pending request, then asks for confirmation. OK opens the write-settings screen
    * for this package with REQUEST_CODE_MODIFY_SYSTEM_SETTINGS so onActivityResult continues;
    * Cancel, any other button and back all drop the pending request.
    */
   private void requestWriteSettingsPermission(final int requestCode, final int position) {
      this.permissionRequestCode = requestCode;
      this.pendingPosition = position;
      showConfirmDialog(
         getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
               switch (button) {
                  case DialogInterface.BUTTON_POSITIVE:
                     Intent modifyIntent = new Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS
                     );
                     modifyIntent.setData(Uri.parse("package:com.evvevex.songs.lasthits"));
                     startActivityForResult(modifyIntent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                     break;
                  case DialogInterface.BUTTON_NEGATIVE:
                     // Cancel was clicked, dialog closes automatically
                     permissionRequestCode = -1;
                     pendingPosition = -1;
                     break;
                  default:
                     permissionRequestCode = -1;
                     pendingPosition = -1;
                     break;
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               permissionRequestCode = -1;
               pendingPosition = -1;
            }
         }
      );
   }

   /**
    * Before API 23 write-settings access counts as granted, so the runtime check only runs on
    * newer versions.
    */
   private boolean canWriteSettings() {
      boolean hasWritePermission = true;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         hasWritePermission = Settings.System.canWrite(this);
      }
      return hasWritePermission;
   }

   /**
    * Result of the storage permission prompt: each of the three codes sets the pending track as
    * that sound type when the first result is granted, and an empty result means the prompt was
    * cancelled. The pending request is cleared afterwards in every case, including unknown codes.
    */
   @Override // ActivityCompat.OnRequestPermissionsResultCallback
   public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults
   ) {
      switch (requestCode) {
         case REQUEST_CODE_PERMISSION_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case REQUEST_CODE_PERMISSION_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
               && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               // permission was granted
               setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }
      this.permissionRequestCode = -1;
      this.pendingPosition = -1;
   }

   /**
    * Colors the music controls once the toolbar colors are known.
    */
   @Override
   protected void onToolbarSwatchReady(int mainColor, int bodyColor) {
      // -1 stands for no main color; the body color goes on to applyThemeColors, where -1 selects
      // the theme colors.
      if (mainColor != -1) {
         this.toolbarColor = mainColor;
         LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlLayout != null) {
            controlLayout.setBackgroundColor(toolbarColor);
         }
      }
      applyThemeColors(bodyColor);
   }

   private void applyThemeColors(int bodyColor) {
      // Derives primaryColor from the body color or from the toolbar theme's primary text color,
      // and secondaryColor from the theme's secondary text color for that primary, falling back to
      // primaryColor when no toolbar theme resolves. Play, pause, previous, next and the texts get
      // the primary tint, and the shuffle and repeat indicators the secondary one until their mode
      // icons tint them again.
      if (bodyColor == -1) {
         int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeResId != 0) {
            this.primaryColor = ThemeUtil.primaryTextColor(ThemeUtil.obtainTheme(this, themeResId));
         }
      } else {
         primaryColor = bodyColor;
      }
      secondaryColor = primaryColor;
      int themeResId = ThemeUtil.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
         secondaryColor = ThemeUtil.secondaryTextColor(ThemeUtil.obtainTheme(this, themeResId), primaryColor);
      }
      ImageView play = (ImageView) findViewById(R.id.play);
      if (play != null) {
         play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pause = (ImageView) findViewById(R.id.pause);
      if (pause != null) {
         pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(primaryColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(primaryColor);
      }
      ImageView previous = (ImageView) findViewById(R.id.prev);
      if (previous != null) {
         previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView next = (ImageView) findViewById(R.id.next);
      if (next != null) {
         next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null) {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null) {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(primaryColor);
      }
   }

   @Override
   protected void onDestroy() {
      // Cancels a running info fetch with interruption allowed and drops the service reference.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   private void setMediaWithPermission(int requestCode, int trackIndex) {
      // Stores the pending request, then checks storage permission. When it is missing, a
      // confirmation dialog comes first if the platform asks for a rationale, otherwise the system
      // prompt appears directly, and onRequestPermissionsResult finishes the job. When it is
      // granted, the request code is mapped to its RingtoneManager type at once and the pending
      // state is cleared.
      permissionRequestCode = requestCode;
      pendingPosition = trackIndex;
      if (ContextCompat.checkSelfPermission(
         this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE
      ) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
         )) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            showConfirmDialog(
               getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                     switch (button) {
                        case DialogInterface.BUTTON_NEGATIVE:
                           // Cancel was clicked, dialog closes automatically
                           permissionRequestCode = -1;
                           pendingPosition = -1;
                           break;
                        case DialogInterface.BUTTON_POSITIVE:
                           // Uses the stored request code, which still holds the value set at the
                           // top of this method.
                           ActivityCompat.requestPermissions(
                              Audio581098.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              permissionRequestCode
                           );
                           break;
                        default:
                           permissionRequestCode = -1;
                           pendingPosition = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     permissionRequestCode = -1;
                     pendingPosition = -1;
                  }
               }
            );
         } else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(
               this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode
            );
         }
      } else {
         // Permission has already been granted
         switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SET_RINGTONE:
               setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_CODE_PERMISSION_SET_NOTIFICATION:
               setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_CODE_PERMISSION_SET_ALARM:
               setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
               break;
            default:
               break;
         }
         permissionRequestCode = -1;
         pendingPosition = -1;
      }
   }

   private void setAsSound(final int trackIndex, final int type) {
      // Checks in order: mounted external storage, a playlist, a valid track, not a live stream,
      // and phone hardware for the ringtone type; each failure shows a toast naming the problem. A
      // track that passes goes to SetRingtoneService together with the playlist folder and the
      // sound type.
      String externalStorageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
         Toast.makeText(
            this,
            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG
         ).show();
         return;
      }
      if (playlist == null) {
         Toast.makeText(
            this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG
         ).show();
         return;
      }
      AudioItem item = playlist.isValidIndex(trackIndex) ?
         playlist.getItem(trackIndex)
         : null;
      if (item == null) {
         Toast.makeText(
            this,
            R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG
         ).show();
         return;
      }
      if (item.type.isLiveStream()) {
         Toast.makeText(
            this,
            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
            Toast.LENGTH_LONG
         ).show();
         return;
      }
      if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
         Toast.makeText(
            this,
            R.string.unable_to_set_ringtone_on_wifi,
            Toast.LENGTH_LONG
         ).show();
         return;
      }
      Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
      setRingtoneIntent.putExtra("com.evvevex.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
      setRingtoneIntent.putExtra("com.evvevex.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
      setRingtoneIntent.putExtra("com.evvevex.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", type);
      startService(setRingtoneIntent);
   }

   private void showConfirmDialog(
      String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener
   ) {
      // The same listener serves OK and Cancel and tells them apart by its button argument;
      // dismissing with back goes to cancelListener.
      AlertDialog.Builder builder = new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, okListener);
      builder.setNegativeButton(android.R.string.cancel, okListener);
      builder.setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Background pass that reconciles cache entries for this playlist with the files on disk and,
    * with a connected service, with the playback state. It reads and writes through the activity's
    * fields from the worker thread and returns whether anything changed; onPostExecute redraws the
    * list only then, and only if the task was not cancelled. Cancellation from onStop is checked
    * before each track.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio581098 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean taskChangedUi = false;
         Playlist playlist = activity.playlist;
         if (playlist != null && activity.audioCacheService != null) {
            String externalStorageState = Environment.getExternalStorageState();
            // A read-only mount still allows the file existence check.
            boolean canUseDisk = Environment.MEDIA_MOUNTED.equals(externalStorageState)
               || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

            boolean allowNetwork = ConnectionUtil.isOnline();

            if (activity.audioService != null) {
               // Outside this list currentItem is AudioItem.empty(), and the state sync below
               // needs isOurPlaylist anyway.
               boolean isOurPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = isOurPlaylist ?
                  activity.audioService.getCurrentItem()
                  : AudioItem.empty();

               int maxSize = activity.playlist.size();
               // check status of all audio items
               for (int index = 0; index < maxSize && !isCancelled(); index += 1) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null) {
                     continue;
                  }
                  String itemUri = item.uri;
                  boolean matchesCurrent = false;
                  if (currentItem != null
                     && item.uri != null
                     && currentItem.uri != null) {
                     // URIs are compared after normalizeUri and ignoring case.
                     matchesCurrent = AudioItem.normalizeUri(item.uri)
                        .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                  }
                  if (activity.audioCacheService.hasItem(itemUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                     // A cached flag is dropped when its file cannot be confirmed; a DOWNLOADED
                     // entry without the flag gets the flag if its file exists and falls back to
                     // NONE otherwise. Example: a flagged entry while storage is unmounted has its
                     // flag cleared.
                     if (cacheItem.cached) {
                        // drop the cached flag when the file can't be confirmed on disk
                        if (!(canUseDisk && activity.cachedFileExists(cacheItem.fileName))) {
                           activity.audioCacheService.setItemFlag(itemUri, false);
                           taskChangedUi = true;
                        }
                     } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                        if (canUseDisk && activity.cachedFileExists(cacheItem.fileName)) {
                           activity.audioCacheService.setItemFlag(itemUri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                        }
                        taskChangedUi = true;
                     }

                     // start queued downloads if online
                     CacheItem.Status cacheStatus = cacheItem.status;
                     // Queued downloads of remote, non-live tracks are started only while online.
                     if (allowNetwork
                        && cacheStatus == CacheItem.Status.QUEUED) {
                        if (item.isRemote()
                           && !item.type.isLiveStream()) {
                           activity.audioCacheService.downloadFile(item.uri);
                        }
                     }
                     // convert "started" items that are no longer current into stopped items
                     else if ((cacheStatus == CacheItem.Status.PLAYING
                        || cacheStatus == CacheItem.Status.STREAMING)
                        && (!isOurPlaylist || !matchesCurrent)) {
                        // Example: the service moved from track 2 to track 5 while track 2 was
                        // still marked PLAYING; track 2 becomes STOPPED.
                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STOPPED);
                        taskChangedUi = true;
                     }
                  }
                  // can only sync states if the audio playlist and current item match
                  if (isOurPlaylist && matchesCurrent) {
                     // The current track takes its status from the service: STREAMING or PLAYING
                     // while playing, PAUSED while paused; any other state leaves it unchanged.
                     if (activity.audioService.isPlaying()) {
                        if (activity.audioService.isStreaming()) {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.STREAMING);
                        } else {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PLAYING);
                        }
                     } else {
                        if (!activity.audioService.isPaused()) {
                           continue;
                        }
                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.PAUSED);
                     }
                     taskChangedUi = true;
                  }
               }
            } else {
               // check status of all audio items
               int maxSize = activity.playlist.size();
               // Without a service only the disk checks run; no downloads are started and no
               // playback states are touched.
               for (int index = 0; index < maxSize && !isCancelled(); index += 1) {
                  AudioItem item = activity.playlist.getItem(index);
                  if (item == null) {
                     continue;
                  }
                  String itemUri = item.uri;
                  if (activity.audioCacheService.hasItem(itemUri)) {
                     CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                     if (cacheItem.cached) {
                        if (canUseDisk && activity.cachedFileExists(cacheItem.fileName)) {
                           continue;
                        }
                        activity.audioCacheService.setItemFlag(itemUri, false);
                     } else {
                        if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                           continue;
                        }
                        if (canUseDisk && activity.cachedFileExists(cacheItem.fileName)) {
                           activity.audioCacheService.setItemFlag(itemUri, true);
                        } else {
                           activity.audioCacheService.setItemStatus(itemUri, CacheItem.Status.NONE);
                        }
                     }
                     taskChangedUi = true;
                  }
               }
            }
         } else if (activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }
         return new Boolean(taskChangedUi);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean taskChangedUi = (Boolean) result;
         if (!isCancelled() && taskChangedUi && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
