/*
 * Runs an audio playlist screen that builds or loads a Playlist, lists it in a RecyclerView and
 * forwards play, pause, stop, skip, seek and mode changes to a bound AudioService by starting it
 * with action intents. Results return as local broadcasts: player state, position, now-playing
 * text, errors, and playlist load or expand outcomes, which the inner receivers turn into UI
 * updates. A second binding to AudioCacheService lets a background CacheSyncTask reconcile
 * per-track cache states, and track context menus queue downloads, share text, show fetched track
 * info in dialogs 2 and 3, or set ringtones through a write-settings then storage-permission
 * chain. Both services are bound and the three receivers registered in onStart and released in
 * onStop, so most code checks audioService, cacheService and the views for null before use.
 * Shuffle and repeat modes are persisted in shared preferences and pushed to both the local
 * playlist and the service's copy.
 */
package com.velrorio.ahmed_diraniii;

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
import android.content.res.AssetFileDescriptor;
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

/**
 * Audio player activity showing a playlist with playback controls.
 */
public class Audio514611 extends AndromoActivity implements
      View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
      PlaylistAdapter.PlaylistContextMenuListener {
   /**
    * Static helper shared by every instance of this screen; it is read only by isParentReachable,
    * which asks it about the "material" parent.
    */
   private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

   // Display rotation at creation
   private int rotation = -1;

   /**
    * Tint for the primary controls: play, pause, prev, next and the title and time texts. Both
    * colors start equal and applyThemeColors replaces them once the toolbar theme or swatch color
    * is known.
    */
   private int activeColor = 0xDFFFFFFF;
   /**
    * Tint for the shuffle and repeat indicators when their mode is off; updateShuffleIcon and
    * updateRepeatIcon switch an indicator to activeColor when its mode is on.
    */
   private int inactiveColor = 0xDFFFFFFF;
   /**
    * -1 means not resolved yet; onCreate fills it from AppColors, and the share paths pass it to
    * AppColors.getAppName for the fallback share text.
    */
   int appTheme = -1;
   private int toolbarColor;

   /**
    * serviceBound becomes true only in onServiceConnected, while serviceBinding marks that
    * bindService was already requested. onStart checks both to avoid a second bind, and onStop
    * unbinds when either is set because a pending bind still holds playerConnection.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * When true, track 0 is played once both the playlist and the service are available;
    * onServiceConnected and refreshPlaylistView consume it and reset it to false.
    */
   private boolean autoPlayFirst;
   private boolean configChanging;
   /**
    * Records that the refresh spinner was asked for before the menu item existed.
    * onCreateOptionsMenu then starts the animation, and the flag is saved across recreation.
    */
   private boolean startProgressWhenReady;
   /**
    * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
    * playlists, and it is saved in the instance state.
    */
   private boolean needRefreshAction;
   private static boolean enabled = true;
   /**
    * These four flags gate both the context-menu entries added in onCreateTrackContextMenu and the
    * matching handlers in onContextItemSelected.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   /**
    * True when the track resources need the playlist manager to expand them. Such lists are
    * loaded, expanded and saved as JSON through Audio514611_PlaylistManager instead of being built
    * inline from the resource arrays.
    */
   private boolean playlistExpandable;
   /**
    * When false, onCreateOptionsMenu removes the share action from the toolbar menu entirely.
    */
   private boolean shareActionEnabled = true;
   /**
    * True while the track-info dialog (id 2) is meant to be visible; its OK and cancel handlers
    * clear it. It is saved so the dialog state survives recreation.
    */
   boolean showingTrackInfo;
   /**
    * Saved scroll offset of the description in the track-info dialog. onSaveInstanceState captures
    * it and onPrepareDialog restores it with a posted scrollTo.
    */
   int trackInfoScrollY;
   /**
    * Track-info dialog texts written by showTrackInfo and read by onPrepareDialog. A null or empty
    * value hides that section's heading, separator line and text.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Compared by isNewHtml against a live stream's uri. When they match, onPrepareDialog skips the
    * metadata fetch and shows empty metadata at once; it is restored from the "LastBad7Html" key.
    */
   volatile String lastBadHtml;
   /**
    * Item whose info is being fetched for the progress dialog (id 3). It is non-null only between
    * the context-menu request and showTrackInfo, and is saved so a fetch can resume after
    * recreation.
    */
   AudioItem trackInfoItem;
   /**
    * Running info task, kept so the progress dialog's cancel handler and onDestroy can call
    * cancel(true) on it.
    */
   TrackInfoTask trackInfoLoader;
   /**
    * Set from the return value of bindService, so it is already true before cacheConnection
    * reports the connection, and it blocks a second bind in onStart.
    */
   private boolean cacheBound;
   /**
    * Phase of the paused-time blink; the blink runnable flips it on every tick.
    */
   private boolean timeBlinkOn = false;

   /**
    * All three receivers are registered on this instance in onStart and unregistered in onStop, so
    * they only see broadcasts sent through LocalBroadcastManager within the app.
    */
   private LocalBroadcastManager localBroadcastManager;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once when
    * playlist and service are both ready, then reset to -1 so it never plays again.
    */
   private int autoPlayTrack = -1;
   /**
    * Pending sound request: type 1 ringtone, 2 notification, 3 alarm, matching the context-menu
    * group ids and the permission request codes; -1 means none. The values survive the trip to the
    * write-settings screen and are saved in the instance state.
    */
   private int pendingRequestType = -1;
   private int pendingTrackIndex = -1;

   /**
    * Created during construction on the main thread, so the Runnables posted by showTrackInfo and
    * the track-info error paths run on the UI thread.
    */
   private final Handler handler = new Handler();
   /**
    * Play and pause share one slot in the controls; updatePlayButtons shows exactly one of them.
    */
   private ImageButton playButton;
   private ImageButton pauseButton;
   private CacheBinding cacheListener;
   /**
    * The list this screen shows. It may be replaced by the service's instance in
    * onServiceConnected or by the manager's list in PlaylistManagerReceiver, so the adapter is
    * repointed whenever that happens.
    */
   private Playlist playlist;
   private View trackInfoView;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * At most one sync runs at a time; startCacheSync cancels the previous task and onStop cancels
    * the current one.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Refreshed from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * Menu item whose action view serves as the refresh spinner. It is null until the menu is built
    * or when the refresh item was removed, and startRefreshAnimation and stopRefreshAnimation
    * check for that.
    */
   private MenuItem refreshItem;
   /**
    * Last text put into the title view, kept even when the view is missing. It is saved across
    * recreation and compared with the no_track string to decide whether a new title may overwrite
    * it.
    */
   private String statusText;

   /**
    * Views looked up lazily by their setters. onStop nulls trackTitleView and seekBar so they are
    * found again after the screen returns.
    */
   private TextView trackTitleView;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private SeekBar seekBar;

   /**
    * A single reused Toast, so quick repeated mode toggles replace the text instead of stacking
    * messages.
    */
   private Toast toast = null;
   private AudioCacheService cacheService;

   /**
    * Receives the player binding started in onStart or playTrack and reconciles the service's
    * playlist with this screen's.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder is cast to ServiceBinder and its stored service reference is read; the code
         // below checks audioService for null before relying on it.
         audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
         serviceBound = true;
         // Refreshes the seek bar, times, title and buttons first, so the UI matches the service
         // before the playlists are reconciled.
         updatePlayerUi();

         // Connecting to a service paused on this playlist starts the blinking current-time
         // display, matching the Paused branch of AudioServiceReceiver.
         if (audioService != null && isPlayingPlaylist()
               && audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
         }

         if (playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds a non-empty list for the same playlist, its instance is
            // adopted so its current index and state are shared, and the adapter is repointed. An
            // empty or missing service list gets ours. A different non-empty list is left
            // untouched on both sides.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
               // Use the service's instance when it holds the same playlist.
               if (playlist.isSamePlaylist(servicePlaylist)) {
                  playlist = servicePlaylist;
                  // Resets the service's start position and turns off its auto-start flag as part
                  // of every playlist handover in this class.
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoStart(false);
            }

            // Autoplay does not interrupt a service that is playing, or one paused on this same
            // playlist. Example: with autoPlayTrack 3 and the service paused on this list, nothing
            // plays, but autoPlayTrack still resets to -1.
            if (autoPlayTrack >= 0) {
               if (audioService.isStopped() ||
                     (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
               playTrack(0);
               autoPlayFirst = false;
            }
         }

         // Shows the icons for the saved shuffle and repeat modes once the service is available.
         updateModeIcons();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder binder) {
         // Points the cache service at the shared "audio_cache.dat" file, then merges and deletes
         // this screen's own cache file, and only after both calls starts a sync of the playlist's
         // cache states.
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
         cacheBound = true;
         cacheService.switchCurrentFile("audio_cache.dat");
         cacheService.mergeAndDelete("Audio514611_cache.dat");
         startCacheSync();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheListener = null;
      }
   };

   /**
    * The runnable toggles the current-time view on each tick that BlinkController schedules.
    * startTimeBlink runs it for a paused player, and stopTimeBlink stops it and forces the view
    * back to VISIBLE.
    */
   private BlinkController blinkTimer = new BlinkController(
         new Runnable() {

            @Override
            public void run() {
               if (currentTimeView != null) {
                  // Visibility follows the flag before it flips: a tick with timeBlinkOn false
                  // hides the time, and the next tick shows it again.
                  currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE :
                        View.INVISIBLE);
                  timeBlinkOn = !timeBlinkOn;
               }
            }
         });

   // Updates the seek bar and current time once per second while playing.
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         if (audioService != null) {
            if (seekBar != null) {
               // -1 means the service has no position. That progress value is still passed to the
               // SeekBar, which ProgressBar clamps to 0, and the label shows "0:00".
               int position = audioService.getCurrentPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
               }

               // Reposts itself every 1000 ms only while the service is playing, so the loop ends
               // after pause or stop; updatePlayerUi restarts it, and a null seekBar after onStop
               // also ends it.
               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   public void onClick(View v) {
      if (v != null) {
         int id = v.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play hands this playlist to the service and then starts the service's play action
               // with the current index, or 0 without a playlist. Starting the service rather than
               // only binding it keeps playback going after the binding is released.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               Intent intent = new Intent(audioService.getPlayAction(), null, Audio514611.this,
                     audioService.getClass());
               intent.putExtra(
                     "com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
                     playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra(
                     "com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

               startService(intent);
               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               startService(
                     new Intent(audioService.getPauseAction(), null,
                           Audio514611.this, audioService.getClass()));
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                     Audio514611.this, audioService.getClass());

               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list redraws, which changes the
            // highlighted row without starting playback.
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getPreviousAction(), null,
                     Audio514611.this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(), null,
                     Audio514611.this, audioService.getClass());

               startService(intent);
            }
            else if (playlist != null) {
               playlist.next(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist,
                     Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // The toggle reads the saved preference rather than the playlist field, so it matches
            // what the indicator shows after a restart.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step persists the mode,
            // updates the icon and shows the matching toast.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
               case OFF:
                  setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   @Override
   public void onTrackClick(int position) {
      if (position < 0) {
         return;
      }

      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // Each entry's group id encodes the action and its item id carries the track position;
      // onContextItemSelected reads both back. Track info (group 6) is offered only when the item
      // exists, and the ringtone entry only on devices with a phone.
      if (playlist != null && playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (ringtoneEnabled && hasPhone()) {
            menu.add(
                  1, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, position, 0,
                  R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, position, 0,
                  R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      // The analytics title is the screen's own title resource.
      return getString(R.string.Audio514611_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared ThemeHelper with the "material" key.
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Returning from the write settings screen.
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingRequestType != -1 && pendingTrackIndex != -1) {
               setSoundWithPermission(pendingRequestType, pendingTrackIndex);
            }
         }
         else {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The item id is the track position set in onCreateTrackContextMenu; -1 means the item did
      // not come from that menu, so the base class handles it.
      int selected = item.getItemId();
      if (selected == -1) {
         return super.onContextItemSelected(item);
      }

      Intent intent;
      switch (item.getGroupId()) {
         // Sound entries first need permission to write system settings (API 23 and up). Without
         // it, requestWriteSettings stores the pending type and track and sends the user to the
         // system screen; onActivityResult resumes the chain afterwards.
         case 1: // ringtone
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(1, selected);
               }
               else {
                  requestWriteSettings(1, selected);
               }
            }
            break;
         case 2: // notification sound
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(2, selected);
               }
               else {
                  requestWriteSettings(2, selected);
               }
            }
            break;
         case 3: // alarm sound
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  setSoundWithPermission(3, selected);
               }
               else {
                  requestWriteSettings(3, selected);
               }
            }
            break;
         case 4: // share
            if (shareEnabled) {
               // The share intent is built only when the selected item exists; otherwise an error
               // toast is shown and nothing is started.
               intent = null;

                  if (playlist != null) {
                     AudioItem selItem = playlist.getItem(selected);
                     if (selItem != null) {
                        String msg = describeTrack(selItem);

                        // Falls back to the listening_to text filled with the app name when the
                        // description comes back empty.
                        if (msg.length() == 0) {
                           msg = getString(R.string.listening_to,
                                 AppColors.getAppName(this, appTheme));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);
                     }
                     else {
                        Toast.makeText(this,
                              R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
                     }
                  }
                  else {
                     Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
                  }

               if (intent != null) {
                  startActivity(intent);
               }
            }
            break;
         case 6: // Track info
            if (playlist != null) {
               AudioItem selItem = playlist.getItem(selected);
               if (selItem != null) {
                  selItem.type.isLiveStream();
                  // Stores the item and shows progress dialog 3; its onPrepareDialog branch picks
                  // and starts the info loader for this item.
                  trackInfoItem = selItem;
                  showDialog(3); // Getting track info
               }
            }
            break;
         case 11: // stream and cache
            if (playlist != null) {
               AudioItem selItem = playlist.getItem(selected);
               // Only cacheable, non-live items can be downloaded and played. The play request is
               // wrapped in a PendingIntent that the cache side fires for autoplay.
               if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                  // A fresh request code from IdGenerator keeps each PendingIntent distinct.
                  // PendingIntent.getService with an equal intent and the same request code would
                  // return the existing instance and ignore the new extras.
                  int requestCode = IdGenerator.next();

                  Playlist currentPlaylist = playlist; // local reference
                  String title = selItem.title;

                  Intent playIntent = new Intent(
                        "com.velrorio.ahmed_diraniii.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra(
                        "com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
                        selected);
                  playIntent.putExtra(
                        "com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE",
                        0);
                  if (currentPlaylist != null) {
                     playIntent
                           .putExtra(
                                 "com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID",
                                 currentPlaylist.id);
                  }
                  playIntent
                        .putExtra(
                              "com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                              Audio514611_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     playIntent.putExtra(
                           "com.velrorio.ahmed_diraniii.extra.TITLE", title);
                  }

                  // The wrapped LOAD intent lets whoever fires the play intent also start the
                  // playlist manager's load of the JSON file.
                  Intent loadIntent = Audio514611_PlaylistManager.createLoadIntent(this,
                        "Audio514611_playlist.json");
                  playIntent
                        .putExtra(
                              "com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                              PendingIntent.getService(Audio514611.this,
                                    IdGenerator.next(), loadIntent, 0));

                  PendingIntent pendingIntent = PendingIntent.getService(
                        this,
                        requestCode, playIntent, 0);
                  if (pendingIntent != null) {
                     // A bound cache service is called directly. Without it, the same request goes
                     // to AudioCacheService as a DOWNLOAD action intent carrying the uri, autoplay
                     // true and the play PendingIntent.
                     if (cacheService != null) {
                        cacheService.enqueueDownload(
                              selItem.uri, false, true, pendingIntent);

                     }
                     else {
                        Intent downloadIntent = new Intent(
                              "com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(),
                              AudioCacheService.class);
                        downloadIntent
                              .putExtra(
                                    "com.velrorio.ahmed_diraniii.extra.FROM_URI",
                                    selItem.uri);
                        downloadIntent
                              .putExtra(
                                    "com.velrorio.ahmed_diraniii.extra.AUTOPLAY",
                                    true);
                        downloadIntent
                              .putExtra(
                                    "com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                        startService(downloadIntent);
                     }
                  }
                  else {
                     Toast.makeText(
                           this,
                           R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                     // Returns early, skipping the calls below, when no PendingIntent could be
                     // created.
                     return true;
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         case 12: // queue cache
            // Queues a download without autoplay, through the bound service or through a DOWNLOAD
            // intent with AUTOPLAY false.
            if (playlist != null) {
               AudioItem selItem = playlist.getItem(selected);
               if (selItem != null && selItem.isCacheable() && !selItem.type.isLiveStream()) {
                  if (cacheService != null) {
                     cacheService.downloadFile(selItem.uri);
                  }
                  else {
                     Intent downloadIntent = new Intent(
                           "com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(),
                           AudioCacheService.class);
                     downloadIntent
                           .putExtra(
                                 "com.velrorio.ahmed_diraniii.extra.FROM_URI",
                                 selItem.uri);
                     downloadIntent.putExtra(
                           "com.velrorio.ahmed_diraniii.extra.AUTOPLAY",
                           false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         case 13:
            // Cancelling needs the bound cache service; without it this entry does nothing.
            if (playlist != null && cacheService != null) {
               AudioItem selItem = playlist.getItem(selected);
               if (selItem != null) {
                  cacheService.cancelDownload(selItem.uri);
               }
            }
            break;
         case 14:
         // Groups 14 and 15 both play the selected track, exactly like a row tap.
         case 15:
            playTrack(selected);
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case 16: // pause
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; for any other row the entry does nothing.
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);

                  intent = new Intent(audioService.getPauseAction(), null,
                        Audio514611.this, audioService.getClass());
                  startService(intent);
               }
            }
            break;
         case 17: // stop
            if (audioService != null && playlist != null) {
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  intent = new Intent(audioService.getStopAction(), null,
                        Audio514611.this, audioService.getClass());

                  startService(intent);
               }
            }
            break;
         case 18: // reset progress
            // If the row is the playing track, the service seeks to 0 and the stored progress is
            // cleared. Any other row only has its stored progress cleared, and only when the cache
            // service is bound. The list redraws only when something was cleared.
            if (audioService != null && playlist != null) {
               boolean clear = false;
               if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                  // The selected track is the playing track.
                  audioService.startPosition = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setItemProgress(playlist.getUri(selected), 0);
                  }
                  clear = true;
               }
               else if (cacheService != null) {
                  cacheService.setItemProgress(playlist.getUri(selected), 0);
                  clear = true;
               }
               if (clear) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         case 19: // remove cache
            // Deletes the cached copy through the bound service, or sends a DELETE action intent
            // with the uri when it is not bound.
            if (playlist != null) {
               AudioItem selItem = playlist.getItem(selected);
               if (selItem != null) {
                  if (cacheService != null) {
                     cacheService.deleteCachedFile(selItem.uri);
                  }
                  else {
                     Intent cancelIntent = new Intent(
                           "com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                           null, getApplicationContext(),
                           AudioCacheService.class);
                     cancelIntent
                           .putExtra(
                                 "com.velrorio.ahmed_diraniii.extra.FROM_URI",
                                 selItem.uri);
                     startService(cancelIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio514611_activity_title);

      // Inflate the music controls into the view stub.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         // With NO_ID as the inflated id, the inflated root keeps the id from its layout file
         // instead of taking the stub's id.
         viewStub.setInflatedId(View.NO_ID);
         View v = viewStub.inflate();
         if (v == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Buttons are looked up only when not yet cached, the same lazy pattern updatePlayButtons
      // uses.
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

      ImageButton shuffleButton = (ImageButton) findViewById(R.id.
            indicator_shuffle);
      if (shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // Set up the playlist.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      // The list's own size does not depend on its content, which lets RecyclerView skip relayout
      // when items change.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      if (appTheme == -1) {
         appTheme = AppColors.getThemeId(this);
      }

      // True when track info is being shown or fetched.
      boolean trackInfoPending;
      // The restored keys must match those written in onSaveInstanceState, including the
      // "LastBad7Html" spelling. A saved in-flight item also counts as pending track info.
      if (savedInstanceState != null) {
         trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = trackInfoPending;
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (trackInfoItem != null) {
            trackInfoPending = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.
               getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.
               getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.
               getInt("TrackInfoScrollY", 0);

         // Re-applies the last title so a rotation does not flash the placeholder.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         startProgressWhenReady = savedInstanceState.getBoolean(
               "StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.
               getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.
               getBoolean("PlaylistIsExpandable");
         pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
         pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
      }
      else {
         trackInfoPending = false;
      }

      Intent intent = getIntent();

      // Launch extras are read only on first creation, so a recreated activity does not repeat its
      // autoplay.
      if (intent != null && savedInstanceState == null) {
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayFirst = false;

      // If the manager is idle, an expandable list is loaded from JSON through the manager
      // service, with the result arriving in PlaylistManagerReceiver; otherwise the list is built
      // directly from four parallel resource arrays.
      if (!Audio514611_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio514611_track_types,
               R.array.Audio514611_track_files);
         if (playlistExpandable) {
            needRefreshAction = true;
            // The maximum age is one day (86,400,000 ms), or 0 when track info was showing or
            // being fetched before recreation.
            loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
         }
         else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                  Audio514611.this);
            // Uses the same id as expandPlaylist, so lists built inline and lists built by the
            // manager carry the same identity.
            builder.id = "Audio514611/playlist_953766_833103_514611";
            Playlist.PlaylistBuilder tracksBuilder = builder
                  .fromResources(this, R.array.Audio514611_track_files,
                        R.array.Audio514611_track_titles,
                        R.array.Audio514611_track_descriptions,
                        R.array.Audio514611_track_types);
            tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            tracksBuilder.shuffleMode = getSavedShuffleMode();
            tracksBuilder.repeatMode = getSavedRepeatMode();
            tracksBuilder.ownerClassName = getClass().getName();

            playlist = tracksBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // The manager is busy, so its answer will arrive by broadcast. expandability is
         // recomputed only on a fresh start because saved state already carries it, and the
         // spinner is shown while expanding.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio514611_track_types,
                  R.array.Audio514611_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio514611_PlaylistManager.isExpanding(this)) {
            startRefreshAnimation();
         }
      }

      // Set up volume controls to default to music.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay();

      if (display != null) {
         rotation = display.getRotation();
      }

      // -1 tells applyThemeColors to take the menu color from the toolbar theme.
      applyThemeColors(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      switch (id) {
         case 2: // Track Info
            trackInfoView = LayoutInflater.from(this).inflate(
                  R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).
                  setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {

                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                              showingTrackInfo = false;
                           }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                           @Override
                           public void onCancel(DialogInterface dialog) {
                              showingTrackInfo = false;
                           }
                        }).create();
         case 3: // Getting track info
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (trackInfoLoader != null) {
                     trackInfoLoader.cancel(true);
                     trackInfoLoader = null;
                     trackInfoItem = null;
                     removeDialog(3);
                  }
               }
            });
            return progressDialog;
      }
      return super.onCreateDialog(id);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Shows share as a toolbar action when enabled and removes it otherwise.
      if (shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            shareItem.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
               shareItem
                     .setShowAsAction(
                           MenuItem.SHOW_AS_ACTION_ALWAYS
                     );
               shareItem.setIcon(
                     R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // refreshItem is captured here because it is the first point where the item exists; a
      // spinner requested earlier starts now.
      if (needRefreshAction) {
         refreshItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady) {
            startRefreshAnimation();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onDestroy() {
      // Cancels the in-flight info task and drops references to the item and the service.
      if (trackInfoLoader != null) {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      trackInfoItem = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.refresh:
            // Saves the scroll position and player state before the expand request replaces the
            // list.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
            break;
         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null, Audio514611.this,
                     audioService.getClass());
               startService(intent);
            }
            break;
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;
         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;
         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               handled = false;
            }
            break;
         case R.id.share: {
            String msg = "";
            // With a prepared service the text comes from the service. Example: now-playing text
            // "Song A" and a sharable uri U give the listening_to text filled with "Song A", then
            // a space, then U. Without a service, the local current item goes through
            // describeTrack.
            if (audioService != null && audioService.isPrepared()) {
               String title = audioService.getNowPlayingText();
               if (title != null && title.length() > 0) {
                  if (!(title.equals(getString(R.string.no_track)))) {
                     msg = getString(R.string.listening_to, title);
                  }
               }

               // Also add the track link.
               AudioItem item2 = audioService.getCurrentItem();
               if (item2 != null && item2.hasSharableUri()) {
                  if (msg.length() > 0) {
                     msg += " ";
                  }

                  msg += item2.uri;
               }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
               AudioItem selItem = playlist.getCurrentItem();

               msg = describeTrack(selItem);
            }

            if (msg.length() == 0) {
               msg = getString(R.string.listening_to,
                     AppColors.getAppName(this, appTheme));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            break;
         }
         default:
            handled = false;
            break;
      }

      return handled ? true : super.onOptionsItemSelected(item);
   }

   @Override
   protected void onPause() {
      super.onPause();

      savePlaybackState();

      configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Dialog 2 fills five sections, each hiding its heading, separator and text when the value
      // is empty. Dialog 3 picks the info loader for trackInfoItem, or posts an error when there
      // is none.
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(
                  R.id.title_text);
            if (titleView != null) {
               // An empty title falls back to the track_has_no_title string rather than hiding the
               // row.
               titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                     ? trackInfoTitle :
                     getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView
                  .findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(
                  R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if (artistView != null) {
                  artistView.setText(trackInfoArtist);
                  artistView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if (artistView != null) {
                  artistView.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if (albumView != null) {
                  albumView.setText(trackInfoAlbum);
                  albumView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if (albumView != null) {
                  albumView.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView
                  .findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if (yearView != null) {
                  yearView.setText(trackInfoYear);
                  yearView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if (yearView != null) {
                  yearView.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView
                  .findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView
                  .findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if (shoutcastView != null) {
                  shoutcastView.setText(trackInfoShoutcast);
                  shoutcastView.setVisibility(View.VISIBLE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if (shoutcastView != null) {
                  shoutcastView.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView
                  .findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView
                  .findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView
                  .findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if (descriptionView != null) {
                  descriptionView.setText(trackInfoDescription);
                  descriptionView.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView) trackInfoView
                        .findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog's layout, when the
                     // ScrollView can actually move to trackInfoScrollY.
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if (descriptionView != null) {
                  descriptionView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == 3) {
         AudioItem infoItem = trackInfoItem;
         if (infoItem != null) {
            if (infoItem.type.isLiveStream()) {
               // Live streams get a metadata fetch unless their uri equals lastBadHtml; in that
               // case the dialog opens immediately with empty metadata.
               if (isNewHtml(infoItem.uri)) {
                  trackInfoItem = infoItem;
                  PlaylistLoadListener shoutcastListener = new PlaylistLoadListener(
                        Audio514611.this, infoItem);
                  MetadataFetchTask metadataTask = new MetadataFetchTask(shoutcastListener);
                  trackInfoLoader = metadataTask;
                  metadataTask.execute(new String[]{infoItem.uri});
               }
               else {
                  showTrackInfo(infoItem, TrackMetadata.empty());
               }
            }
            else {
               trackInfoItem = infoItem;
               TrackInfoLoadListener listener = new TrackInfoLoadListener(
                     Audio514611.this, infoItem);
               // Asset tracks are opened from the APK assets, with the playlist folder as a
               // prefix. Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; an empty or
               // null folder uses the uri alone.
               if (infoItem.isAsset()) {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  trackInfoLoader = assetTask;
                  try {
                     String path = infoItem.uri;
                     String playlistFolder = playlist != null ? playlist.folder : null;
                     if (playlistFolder != null && !"".
                           equals(playlistFolder)) {
                        path = playlistFolder + "/" + path;
                     }

                     AssetFileDescriptor afd = getAssets().
                           openFd(path);
                     assetTask.execute(new AssetFileDescriptor[]{afd});
                  }
                  catch (IOException e) {
                     // If the asset cannot be opened, the loader state is cleared and the dialog
                     // shows the item's basic info instead.
                     e.printStackTrace();
                     trackInfoLoader = null;
                     trackInfoItem = null;
                     if (handler != null) {
                        handler.post(new ShowTrackInfoTask(Audio514611.this,
                              infoItem));
                     }
                  }
               }
               else {
                  StreamInfoTask streamTask = new StreamInfoTask(listener);
                  trackInfoLoader = streamTask;
                  streamTask.execute(new String[]{infoItem.uri});
               }
            }
         }
         else {
            if (handler != null) {
               handler.post(new ShowTrackErrorTask(Audio514611.this));
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // Checks the radio items that match the saved shuffle and repeat modes each time the menu is
      // shown, so the menu and the indicator buttons agree.
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      SubMenu shuffleMenu;
      if (shuffleItem != null) {
         shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode modeId = getSavedShuffleMode();
            int menuItem = (
                  (modeId == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

            MenuItem modeToCheck = shuffleMenu.findItem(menuItem);
            if (modeToCheck != null) {
               modeToCheck.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      SubMenu repeatMenu;
      if (repeatItem != null) {
         repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode modeId = getSavedRepeatMode();
            int menuItem = R.id.repeat_mode_off; // default
            switch (modeId) {
               case OFF:
                  // menuItem is already set
                  break;
               case ONE_TRACK:
                  menuItem = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  menuItem = R.id.repeat_mode_all;
                  break;
            }

            MenuItem modeToCheck = repeatMenu.findItem(menuItem);
            if (modeToCheck != null) {
               modeToCheck.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      // The request code is the sound type that setSoundWithPermission passed, so 1, 2 and 3 map
      // to ringtone, notification and alarm. A grant continues with pendingTrackIndex.
      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

      // The pending request is cleared after any result, granted or not, including codes handled
      // by the base class.
      pendingRequestType = -1;
      pendingTrackIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // For expandable lists, the manager's stored status decides the next step: EXPANDED expands
      // again, SAVED reloads the JSON with a one-day maximum age, and any other status does
      // nothing.
      if (playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus status = Audio514611_PlaylistManager
               .readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The keys written here are read back in onCreate. The scroll offset is captured only while
      // the info dialog is showing; otherwise the last stored value is written.
      super.onSaveInstanceState(outState);
      if (trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", trackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         View scrollView = trackInfoView
               .findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
      outState.putInt("PendingRequestType", pendingRequestType);
      outState.putInt("PendingTrackIndex", pendingTrackIndex);
   }

   @Override
   protected void onStart() {
      super.onStart();

      // The player type is re-read on every start in case the preference changed while the screen
      // was stopped.
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the service so we can track service updates.
      if (!serviceBound && !serviceBinding) {
         // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
         // onServiceConnected then reconciles the playlists.
         serviceBinding = true;
         Intent playerIntent = new Intent(
               "com.velrorio.ahmed_diraniii.audio.action.START",
               null, this, AudioService.class);
         playerIntent.putExtra(
               "com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE",
               0);

         bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!cacheBound) {
         Intent cacheIntent = new Intent(
               "com.velrorio.ahmed_diraniii.AudioCache.action.START",
               null, this, AudioCacheService.class);
         // The bindService result is stored, so a failed bind leaves cacheBound false and is tried
         // again on the next onStart.
         cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
      }

      // onStop unregisters each receiver and nulls it, so each start/stop cycle registers it
      // exactly once.
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
         filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
         filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
         filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();

         if (audioServiceReceiver != null) {
            localBroadcastManager.registerReceiver(audioServiceReceiver,
                  filter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager
                  .registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager
                  .registerReceiver(playlistReceiver, filter);
         }
      }

      // If audio is already playing, fix up the play/pause buttons and get
      // ready to update the seek bar.
      updatePlayerUi();
   }

   @Override
   protected void onStop() {
      super.onStop();

      // Saves an expandable playlist unless the manager is already saving or expanding, while this
      // screen still holds the current list.
      if (playlistExpandable && !Audio514611_PlaylistManager
            .isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinds even a bind that is still pending, because bindService was already called with
      // playerConnection.
      if (serviceBound || serviceBinding) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
      }

      if (audioServiceReceiver != null) {
         localBroadcastManager
               .unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager
               .unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager
               .unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Nulled so the next start looks the views up again and the progress loop, which checks
      // seekBar, ends.
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor,
                                       int menuColor) {
      // -1 means no swatch was found. Otherwise the control strip takes the toolbar color, and the
      // tints are then recomputed from the given menu color.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
         LinearLayout layout = (LinearLayout) findViewById(
               R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(menuColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   private void applyThemeColors(int menuColor) {
      // -1 asks for the toolbar theme's text color. If the theme attribute does not resolve,
      // activeColor keeps its previous value.
      if (menuColor == -1) {
         int themeId = ThemeUtils.resolveResourceId(this,
               R.attr.toolbar_theme);
         if (themeId != 0) {
            menuColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            activeColor = menuColor;
         }
      }
      else {
         activeColor = menuColor;
      }

      // The inactive tint defaults to the active one and is replaced by a secondary color derived
      // from it when the toolbar theme resolves.
      inactiveColor = activeColor;

      int themeId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
      if (themeId != 0) {
         inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
               activeColor);
      }

      ImageView playImage = (ImageView) findViewById(R.id.play);
      if (playImage != null) {
         playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseImage = (ImageView) findViewById(R.id.pause);
      if (pauseImage != null) {
         pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeColor);
      }

      TextView timeCurrent = (TextView) findViewById(R.id.time_current);
      if (timeCurrent != null) {
         timeCurrent.setTextColor(activeColor);
      }

      ImageView prevImage = (ImageView) findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextImage = (ImageView) findViewById(R.id.next);
      if (nextImage != null) {
         nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleImage != null) {
         shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatImage != null) {
         repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView) findViewById(R.id.time_total);
      if (timeTotal != null) {
         timeTotal.setTextColor(activeColor);
      }
   }

   private boolean canWriteSettings() {
      // Before API 23, writing system settings is granted at install time, so this returns true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }

      return true;
   }

   /**
    * Builds the argument for the listening_to text. Example: title "T", artist "A", no album, year
    * "Y" gives "T (A, Y)", and a sharable uri is appended after a space. Without a title the uri
    * alone is used, and a null item yields an empty argument.
    */
   private String describeTrack(AudioItem item) {
      String itemStr = "";
      if (item != null) {
         String trackTitle = item.title;
         if (trackTitle != null && trackTitle.length() > 0) {
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;
            boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
            boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
            boolean hasYear = (trackYear != null && trackYear.length() > 0);
            itemStr = trackTitle;
            if (hasArtist || hasAlbum || hasYear) {
               itemStr += " (";
               if (hasArtist) {
                  itemStr += trackArtist;

                  if (hasAlbum) {
                     itemStr += ", " + trackAlbum;
                  }

                  if (hasYear) {
                     itemStr += ", " + trackYear;
                  }
               }
               else if (hasAlbum) {
                  itemStr += trackAlbum;

                  if (hasYear) {
                     itemStr += ", " + trackYear;
                  }
               }
               else if (hasYear) {
                  itemStr += trackYear;
               }

               itemStr += ")";
            }

            if (item.hasSharableUri()) {
               itemStr = (itemStr.length() > 0 ? itemStr + " " : itemStr) + item.uri;
            }
         }
         else {
            String title = item.uri;
            if (title != null && title.length() > 0) {
               itemStr = item.uri;
            }
         }
      }

      return getString(R.string.listening_to,
            itemStr);
   }

   /**
    * A missing TelephonyManager is treated as having a phone, so the ringtone entry stays
    * available in that case.
    */
   private boolean hasPhone() {
      TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);

      return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   private void expandPlaylist() {
      // Registers an empty playlist with this screen's id, saved modes and owner class in the
      // manager before sending EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING makes
      // the manager write the JSON file, and the outcome arrives as a PLAYLIST_EXPANDED or ERROR
      // broadcast.
      Intent intent = new Intent(
            "com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio514611_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audio514611/playlist_953766_833103_514611";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = getSavedShuffleMode();
      builder.repeatMode = getSavedRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio514611_PlaylistManager.setCurrentPlaylist(builder.build());

      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
                  R.array.Audio514611_track_files);
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
                  R.array.Audio514611_track_titles);
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                  R.array.Audio514611_track_descriptions);
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                  R.array.Audio514611_track_types);
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
                  "Audio514611_playlist.json");
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                  true);
      startService(intent);

      startRefreshAnimation();
   }

   private SharedPreferences getAppPreferences() {
      // A named preferences file holds the shuffle and repeat modes, separate from the
      // activity-private getPreferences file that savePlaybackState uses for scroll and player
      // state.
      return getSharedPreferences(
            "com.velrorio.ahmed_diraniii.AudioActivity",
            Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      SharedPreferences prefs = getAppPreferences();
      Playlist.RepeatMode mode = null;
      if (prefs != null) {
         // A stored name that is not an enum constant makes valueOf throw. The fallbacks below
         // apply only when no preferences object is returned.
         mode = Playlist.RepeatMode.valueOf(prefs.getString(
               "REPEAT_MODE",
               Playlist.RepeatMode.OFF.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      SharedPreferences prefs = getAppPreferences();
      Playlist.ShuffleMode mode = null;
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(prefs.getString(
               "PLAYLIST_MODE",
               Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private boolean isNewHtml(String html) {
      // A null uri counts as not new, so a live stream with no uri gets empty metadata without a
      // fetch.
      return (html != null && !html.equals(lastBadHtml));
   }

   private boolean cachedFileExists(String path) {
      // Maps the cache file name to a path through the service and checks the file system. The
      // result is false when the service is unbound or the name is null or empty.
      return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachedPath(path)).exists();
   }

   private boolean isPlayingPlaylist() {
      // True whenever the service holds this playlist, whether or not it is playing; this gates
      // the UI updates, the receiver and service-side seeks.
      return (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(
                  audioService.getPlaylist()));
   }

   private void loadPlaylist(long maxAge) {
      // Asks the manager to load the JSON file if its age is within maxAge. The answer comes back
      // as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
      Intent intent = new Intent(
            "com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.action.LOAD",
            null, this, Audio514611_PlaylistManager.class);
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
                  "Audio514611_playlist.json");
      intent
            .putExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  maxAge);
      startService(intent);
   }

   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      // Creates the adapter on first use and otherwise repoints it, then scrolls to the
      // "listIndex" stored by savePlaybackState, which is 0 when nothing was saved.
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
               playlist, R.layout.audio_list_row_audio514611));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
         int ix = prefs.getInt("listIndex", 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(ix);
         }
      }

      // Autoplay waits for both the playlist and the service; whichever of this method and
      // onServiceConnected runs with both present starts it.
      if (playlist == null || audioService == null) {
         return;
      }

      if (autoPlayTrack >= 0) {
         boolean sameList = playlist
               .isSamePlaylist(audioService.getPlaylist());

         if (audioService.isStopped() ||
               (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
         }

         autoPlayTrack = -1;
         autoPlayFirst = false;
      }
      else if (autoPlayFirst) {
         boolean sameList = playlist.isSamePlaylist(
               audioService.getPlaylist());

         if (audioService.isStopped() ||
               (audioService.isPaused() && !sameList)) {
            playTrack(0);
         }

         autoPlayFirst = false;
      }
   }

   private void requestWriteSettings(int type, int trackIndex) {
      // The pending type and track are stored before the dialog, because onActivityResult reads
      // them when the user returns from the system settings screen.
      pendingRequestType = type;
      pendingTrackIndex = trackIndex;

      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case Dialog.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this package; the result comes
                        // back to onActivityResult with request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                     case Dialog.BUTTON_NEGATIVE:
                     default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRequestType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   private void savePlaylist() {
      Intent intent = new Intent(
            "com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.action.SAVE",
            null, this, Audio514611_PlaylistManager.class);
      intent.putExtra(
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
            "Audio514611_playlist.json");
      // The manager saves the list published through setCurrentPlaylist, so it is set before the
      // SAVE intent is sent.
      Audio514611_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void savePlaybackState() {
      if (layoutManager != null) {
         // Stores the first fully visible row, or 0 when none is fully visible. commit writes
         // synchronously, so the values are on disk before onPause returns.
         int listIndex = layoutManager
               .findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
               ed.putInt("listIndex", listIndex);
               if (playlist != null) {
                  ed.putString("playerState", playlist.playerState.name());
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   private void playTrack(int trackIndex) {
      if (playlist != null) {
         // The local index moves even when no service is available, so the row highlight changes
         // without playback.
         playlist.setCurrentIndex(trackIndex);
      }

      // The item comes from the adapter. With no adapter, or no item at that index, nothing is
      // sent to the service.
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem selItem = (adapter != null) ?
            adapter.getItem(trackIndex) :
            null;

      if (selItem != null) {
         if (audioService != null) {
            // Start the service first so it persists after the
            // activity is destroyed.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                  Audio514611.this, audioService.getClass());
            intent.putExtra(
                  "com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
                  trackIndex);
            startService(intent);

            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;

            // When the connection was lost, the play intent doubles as the bind intent; otherwise
            // the UI is refreshed at once.
            if (!serviceBound) {
               serviceBinding = true;
               bindService(intent, playerConnection,
                     Context.BIND_AUTO_CREATE);
            }
            else {
               updatePlayerUi();
            }
         }
      }
   }

   private static String getEventName() {
      // Returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Maps a RingtoneManager type to its label resource. Other values throw; the callers pass only
    * the three types produced from sound types 1, 2 and 3.
    */
   private String getSoundTypeName(int soundType) {
      int id;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + soundType);
      }

      return getString(id);
   }

   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener onClickListener,
                                     DialogInterface.OnCancelListener onCancelListener) {
      // The same click listener serves both buttons, and the callers switch on which to tell them
      // apart.
      new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener).create().show();
   }

   /**
    * setCurrentTime and setTotalTime look up their views lazily and silently skip when the layout
    * lacks them.
    */
   private void setCurrentTime(String timeStr) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(timeStr);
      }
   }

   private void resetSeekBar() {
      // Resets the bar and the time label to zero, looking the seek bar up if onStop cleared it.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }

      setCurrentTime("0:00");
   }

   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      // Applies the mode to the service and the local list, updates the icon and persists it. Menu
      // callers pass a null message, so no toast is shown for them.
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null) {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);

      SharedPreferences prefs = getAppPreferences();
      SharedPreferences.Editor ed = prefs != null ? prefs.edit() : null;

      if (ed != null) {
         ed.putString("REPEAT_MODE",
               mode.name());
         ed.commit();
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void setSoundWithPermission(int soundType, int trackIndex) {
      // The values are stored first because the permission dialog and onRequestPermissionsResult
      // read them back asynchronously.
      pendingRequestType = soundType;
      pendingTrackIndex = trackIndex;

      if (ContextCompat
            .checkSelfPermission(Audio514611.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // When the system advises an explanation, the rationale dialog runs first; otherwise
         // permission is requested at once. Example: type 2 without permission is requested with
         // code 2, and a grant then sets the notification sound.
         if (ActivityCompat.shouldShowRequestPermissionRationale(
               Audio514611.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case Dialog.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio514611.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                              break;
                           case Dialog.BUTTON_NEGATIVE:
                           default:
                              pendingRequestType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         }
         else {
            ActivityCompat.requestPermissions(Audio514611.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  soundType);
         }
      }
      else {
         // Storage access is already granted, so the type maps to a RingtoneManager constant and
         // the pending request is cleared right away.
         int ringtoneType;
         switch (soundType) {
            case 1:
               ringtoneType = RingtoneManager.TYPE_RINGTONE;
               startSetRingtone(trackIndex, ringtoneType);
               break;
            case 2:
               ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
               startSetRingtone(trackIndex, ringtoneType);
               break;
            case 3:
               ringtoneType = RingtoneManager.TYPE_ALARM;
               startSetRingtone(trackIndex, ringtoneType);
               break;
            default:
               break;
         }

         pendingRequestType = -1;
         pendingTrackIndex = -1;
      }
   }

   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      // Shuffles the local list when the mode becomes SHUFFLE; switching back only changes the
      // mode field.
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist serviceList = (audioService != null) ?
            audioService.getPlaylist() :
            null;

      if (serviceList != null) {
         serviceList.shuffleMode = mode;
         // The service's list is shuffled only when isIdenticalTo does not match it with ours, so
         // a list already shuffled above is not shuffled a second time.
         if (mode == Playlist.ShuffleMode.SHUFFLE &&
               (playlist == null || !serviceList
                     .isIdenticalTo(playlist))) {
            serviceList.shuffle();
         }
      }

      updateShuffleIcon(mode);

      SharedPreferences prefs = getAppPreferences();
      SharedPreferences.Editor ed = prefs != null ? prefs.edit() : null;

      if (ed != null) {
         ed.putString("PLAYLIST_MODE",
               mode.name());
         ed.commit();
      }

      if (message != null && message.length() > 0) {
         showToast(message);
      }
   }

   private void showToast(final String msg) {
      // Null or empty messages are ignored, so a null message from a menu path shows nothing.
      if (msg == null || msg.length() <= 0) {
         return;
      }

      if (toast == null) {
         toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
         toast.setText(msg);
         toast.show();
      }
   }

   void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
      // Loader state is cleared immediately; the dialog work is posted to the main-thread handler.
      // Progress dialog 3 is removed before info dialog 2 is shown.
      trackInfoLoader = null;
      trackInfoItem = null;
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(3); // Getting track info
               String shoutcast;
               // With real metadata, a non-empty song title is appended below the item title after
               // two line separators, and five status lines are built: online state, current and
               // unique listeners, peak, max and bitrate. Without metadata the item title is used
               // alone and the stream section stays empty.
               if (meta != null && meta != TrackMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  if (meta.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + lineSeparator +
                           lineSeparator + meta.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  String status = getString(meta.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                  shoutcast = status + lineSeparator +
                        getString(R.string.metadata_current_listeners,
                              meta.currentListeners, meta.uniqueListeners) +
                        lineSeparator +
                        getString(R.string.metadata_peak_listeners,
                              meta.peakListeners) + lineSeparator +
                        getString(R.string.metadata_max_listeners,
                              meta.maxListeners) + lineSeparator +
                        getString(R.string.metadata_bitrate, meta.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }

               trackInfoShoutcast = shoutcast;
               // Artist, album and year are cleared here, so only the title, the stream-status
               // section and the item description appear in this dialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);

               isNewHtml(item.uri);
            }
         });
      }
   }

   private void setTotalTime(String timeStr) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(timeStr);
      }
   }

   private void setTrackTitle(String title) {
      // statusText is recorded even when the view is missing, so the title is saved and re-applied
      // later.
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }

      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void updateShuffleIcon(Playlist.ShuffleMode mode) {
      ImageButton shuffleIcon = (ImageButton) findViewById(
            R.id.indicator_shuffle);
      if (shuffleIcon != null) {
         // SHUFFLE tints the icon with activeColor; any other mode restores the default drawable
         // and the inactive tint.
         int color = inactiveColor;

         switch (mode) {
            case SHUFFLE:
               color = activeColor;
               break;
            case SEQUENTIAL:
            default:
               shuffleIcon.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
         }

         shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode mode) {
      ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null) {
         // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS and ONE_TRACK end with the
         // active tint and OFF with the inactive one, because the last setColorFilter call decides
         // the tint.
         int color = inactiveColor;

         switch (mode) {
            case ALL_TRACKS:
               repeatIcon.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(
                     this, R.attr.colorPrimary));
               color = activeColor;
               break;
            case ONE_TRACK:
               repeatIcon.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            case OFF:
            default:
               repeatIcon.setImageDrawable(
                     getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
         }

         repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateModeIcons() {
      // Both icons follow the persisted modes, not the playlist fields.
      updateShuffleIcon(getSavedShuffleMode());
      updateRepeatIcon(getSavedRepeatMode());
   }

   // Hands the loaded playlist to the service, keeping the current track
   // when the service already plays an equivalent list.
   private void syncServicePlaylist(Playlist list) {
      if (audioService != null && list != null) {
         Playlist serviceList = audioService.getPlaylist();
         // When the service's list is not this very list but represents the same playlist, the
         // current index is carried over into the new list. A service list for a different
         // playlist makes the method return without handing anything over.
         if (serviceList != null) {
            Playlist.ensureInitialized();
            if (!serviceList.isIdenticalTo(playlist)) {
               if (!serviceList.isSamePlaylist(list)) {
                  return;
               }

               int currentIx = serviceList.getCurrentIndex();
               // The service's own index is trusted when it points at the item the service reports
               // as current. Otherwise that item is searched for in the new list by equality and
               // then by uri. Example: the service plays an item at index 4 of the new list, so
               // the list's current index becomes 4.
               if (currentIx == -1 || !AudioItem.areSame(serviceList.getItem(currentIx),
                     audioService.getCurrentItem())) {
                  AudioItem serviceTrack = audioService.getCurrentItem();
                  if (serviceTrack != null) {
                     currentIx = list.indexOf(serviceTrack);
                     if (currentIx == -1) {
                        currentIx = list.indexOfUri(serviceTrack.uri);
                     }
                  }
                  else {
                     currentIx = -1;
                  }
               }

               if (list.isValidIndex(currentIx)) {
                  list.setCurrentIndex(currentIx);
               }
            }

            // Copies the service's playback state into the new list whenever the service holds any
            // list.
            list.playerState = audioService.getState();
         }

         // Also reached when the service had no list at all. startPosition restarts at 0 for the new
         // list.
         audioService.setPlaylist(list);
         audioService.startPosition = 0;
      }
   }

   private void startRefreshAnimation() {
      // With the menu built, the action view expands now; otherwise the request is remembered and
      // onCreateOptionsMenu starts it.
      boolean progressReady = (refreshItem == null);
      if (refreshItem != null) {
         MenuItemCompat.expandActionView(refreshItem);
      }

      startProgressWhenReady = progressReady;
   }

   private void startSetRingtone(int trackIndex, int type) {
      // Requires mounted external storage, a valid index, a non-live item, and a phone when the
      // type is ringtone. Each failure shows its own toast and nothing is sent.
      if (Environment.MEDIA_MOUNTED.
            equals(Environment.getExternalStorageState())) {
         if (playlist != null) {
            AudioItem selItem = playlist.isValidIndex(trackIndex) ?
                  playlist.getItem(trackIndex) :
                  null;
            if (selItem != null) {
               if (selItem.type.isLiveStream()) {
                  Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG).show();
                  return;
               }

               // Ringtones can't be set on a device without a phone.
               if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  return;
               }

               // SetRingtoneService receives the item, the playlist folder and the type, and
               // reports back through the RINGTONE_SET and ERROR broadcasts.
               Intent ringtoneIntent = new Intent(Audio514611.this,
                     SetRingtoneService.class);
               ringtoneIntent.putExtra(
                     "com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM",
                     selItem);
               ringtoneIntent.putExtra(
                     "com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER",
                     playlist.folder);
               ringtoneIntent
                     .putExtra(
                           "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE",
                           type);
               startService(ringtoneIntent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(
               this,
               getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   private void stopRefreshAnimation() {
      if (refreshItem != null) {
         // Collapses the spinner if the item exists and cancels any deferred start.
         MenuItemCompat.collapseActionView(refreshItem);
      }

      startProgressWhenReady = false;
   }

   private void startTimeBlink() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   private void stopTimeBlink() {
      // Restores the time view to VISIBLE after the blink stops, because blinking may have left it
      // hidden; without a time view the blink is not stopped.
      if (blinkTimer != null && currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void updatePlayButtons(boolean isPlaying) {
      // Pause is shown only while the service plays this playlist. Example: a service playing
      // another list shows the play button here.
      isPlaying = (isPlaying && isPlayingPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (isPlaying) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (isPlaying) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void updatePlayerUi() {
      // The seek bar is looked up on every call; without it the method does nothing.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar == null) {
         return;
      }

      // With no service, or a service holding another list, the controls reset to the idle state
      // and the list redraws so no row is highlighted as playing.
      if (audioService == null || !isPlayingPlaylist()) {
         seekBar.setEnabled(false);
         seekBar.setProgress(0);
         updatePlayButtons(false);

         setCurrentTime("0:00");
         setTotalTime("0:00");
         setTrackTitle(getString(R.string.no_track));

         stopTimeBlink();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }

         return;
      }

      seekBar.setEnabled(true);

      if (audioService.isPrepared()) {
         // The bar's maximum is the track duration, so its progress units are the same position
         // values the service reports.
         seekBar.setMax(audioService.getDuration());

         // The now-playing text replaces the title only when the view was not yet found or the
         // placeholder is showing, which keeps an error or status text visible.
         if (trackTitleView == null || statusText == null ||
               statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
         }

         String currentTimeStr = "0:00";
         int seekPosition = audioService.getCurrentPosition();
         if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);

            currentTimeStr = TimeFormatter.format(seekPosition);
         }
         else {
            seekBar.setProgress(0);
         }

         setCurrentTime(currentTimeStr);

         currentTimeStr = "0:00";
         int totalTime = audioService.getDuration();
         if (totalTime != -1) {
            currentTimeStr = TimeFormatter.format(totalTime);
         }

         setTotalTime(currentTimeStr);

         // Starts the one-second progress loop only while playing.
         if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
         }
      }
      else {
         seekBar.setProgress(0);
      }

      // The listener is replaced on every call. Only user drags seek, and only when the service
      // plays this playlist; the time label follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

         @Override
         public void onProgressChanged(SeekBar seekBar, int progress,
                                       boolean fromUser) {
            if (fromUser && audioService != null) {
               if (isPlayingPlaylist()) {
                  audioService.seekTo(progress);
               }

               setCurrentTime(TimeFormatter.format(progress));
            }
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar) {
         }

         @Override
         public void onStopTrackingTouch(SeekBar seekBar) {
         }
      });

      // Fix up the play/pause buttons.
      updatePlayButtons(audioService.isPlaying());
   }

   /**
    * Turns player broadcasts into UI updates and ignores every broadcast while the service holds a
    * different playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         boolean playlistReady = isPlayingPlaylist();
         if (!playlistReady) {
            return;
         }

         if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
            // Preparing shows the new title and the pause button with zeroed times. Stopped resets
            // the bar and blanks a real title. Playing refreshes the full UI. Paused shows play
            // and starts the blink.
            AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                  intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE"));
            intent.getIntExtra(
                  "com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

            switch (state) {
               case Preparing:
                  if (audioService != null) {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  updatePlayButtons(true);
                  stopTimeBlink();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  break;
               case Stopped:
                  resetSeekBar();
                  updatePlayButtons(false);
                  stopTimeBlink();

                  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               case Playing:
                  updatePlayerUi();
                  updatePlayButtons(true);
                  stopTimeBlink();
                  break;
               case Paused:
                  updatePlayButtons(false);
                  startTimeBlink();
                  break;
               default:
                  break;
            }

            // Redraws the list after every state change so row indicators follow playback.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(
               action)) {
            if (seekBar != null) {
               // Position broadcasts move the bar and label directly; the extra defaults to 0.
               int seekPosition = intent.getIntExtra(
                     "com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
               seekBar.setProgress(seekPosition);

               setCurrentTime(TimeFormatter.format(seekPosition));
            }
         }
         else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
               action)) {
            String nowPlaying = intent.getStringExtra(
                  "com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");

            // Empty text shows the placeholder. A stopped service that still shows a real title is
            // blanked instead of being given a new text.
            if (nowPlaying == null || nowPlaying.length() == 0) {
               nowPlaying = getString(R.string.no_track);
            }
            else if (audioService != null &&
                  audioService.getState() == AudioService.PlaybackState.Stopped &&
                  (statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))) {
               nowPlaying = "";
            }

            setTrackTitle(nowPlaying);
         }
         else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(
               action)) {
         }
         else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
            // A non-null error message replaces the title.
            String nowPlaying = intent
                  .getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");

            if (nowPlaying != null) {
               setTrackTitle(nowPlaying);
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
         }
      }
   }

   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         // A loaded list replaces ours with the saved modes applied, is synced into the service,
         // shown, cache-synced and saved, and then the UI is refreshed.
         if ("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_LOADED".
               equals(action)) {
            // Whether the service should take over the new playlist.
            boolean audioServicePlaying = !(audioService == null ||
                  (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist list = Audio514611_PlaylistManager
                  .getCurrentPlaylist();
            if (list != null) {
               playlist = list;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();
               startCacheSync();
               updateModeIcons();
               savePlaylist();

               if (audioServicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               updatePlayerUi();

               if (audioService != null && isPlayingPlaylist()
                     && audioService.getState() == AudioService.PlaybackState.Paused) {
                  startTimeBlink();
               }
            }
         }
         else if ("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".
               equals(action)) {
            // A load that found no usable file falls back to expanding from the resources.
            expandPlaylist();
         }
         else if ("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".
               equals(action)) {
            // Like PLAYLIST_LOADED, except there is no save here, because the expand request
            // already asked the manager to save. The spinner stops even when no list came back.
            boolean audioServicePlaying = !(audioService == null ||
                  (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)));

            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            Playlist list = Audio514611_PlaylistManager
                  .getCurrentPlaylist();
            if (list != null) {
               playlist = list;

               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);
               refreshPlaylistView();
               startCacheSync();
               updateModeIcons();

               if (audioServicePlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            stopRefreshAnimation();
         }
         else if ("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.PLAYLIST_SAVED".
               equals(action)) {
         }
         else if ("com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.broadcast.ERROR".
               equals(action)) {
            // Only an expand error affects the UI, by stopping the spinner; load and save errors
            // are ignored.
            String status = intent.getStringExtra(
                  "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");

            if (status != null) {
               PlaylistStatus saveStatus = PlaylistStatus.valueOf(status);
               switch (saveStatus) {
                  case ERROR_EXPANDING:
                     stopRefreshAnimation();
                     break;
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                  default:
                     break;
               }
            }
         }
      }
   }

   /** Starts a sync of the playlist's cache states, in place of one that still runs. */
   private void startCacheSync() {
      // Cancelling the old task makes its onPostExecute skip the list refresh, so only the newest
      // sync can redraw.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
      }
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = this;
      cacheSyncTask.execute();
   }

   /**
    * Reads the activity's playlist, services and cache flags in doInBackground, updates cache
    * states through AudioCacheService, and returns whether anything changed so onPostExecute can
    * redraw the list.
    */
   final class CacheSyncTask extends AsyncTask {
      Audio514611 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist list = activity.playlist;
         boolean modified = false;

         if (list != null && activity.cacheService != null) {
            // The first flag gates whether a cached file counts as present; the second gates
            // restarting QUEUED downloads.
            boolean wifiEnabled = NetworkPolicy.isStorageAvailable();
            boolean pauseCacheEnabled = NetworkPolicy.isDownloadAllowed();

            if (activity.audioService != null) {
               boolean sameList = list
                     .isSamePlaylist(activity.audioService.getPlaylist());
               // When the service plays another list, a placeholder item is compared against each
               // row instead of the service's current item.
               AudioItem serviceTrack = sameList ?
                     activity.audioService.getCurrentItem() :
                     AudioItem.empty();

               int len = list.size();
               for (int i = 0; i < len && !isCancelled(); i++) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean serviceTracked = item.isSameAs(serviceTrack);

                     if (activity.cacheService
                           .hasItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(
                              fromUri);

                        // If the cached file is gone, clear the flag.
                        if (cacheItem.downloaded) {
                           if (!(wifiEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.cacheService.setItemFlag(fromUri,
                                    false);
                              modified = true;
                           }
                        }
                        else if (cacheItem.state ==
                              CacheItem.CacheState.DOWNLOADED) {
                           if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(fromUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(fromUri,
                                    CacheItem.CacheState.NONE);
                           }

                           modified = true;
                        }

                        CacheItem.CacheState status2 = cacheItem.state;

                        // QUEUED cacheable, non-live items are resubmitted when downloads are
                        // allowed. Rows marked PLAYING or STREAMING that the service is not on
                        // become STOPPED.
                        if (pauseCacheEnabled && status2 == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable() &&
                                 !item.type.isLiveStream()) {
                              activity.cacheService.downloadFile(item.uri);
                           }
                        }
                        else if ((status2 == CacheItem.CacheState.PLAYING ||
                              status2 == CacheItem.CacheState.STREAMING) &&
                              (!sameList || !serviceTracked)) {
                           // It isn't still playing, so stop it.
                           activity.cacheService
                                 .setItemStatus(fromUri, CacheItem.CacheState.STOPPED);

                           modified = true;
                        }
                     }

                     // The service's current row gets STREAMING, PLAYING or PAUSED from the live
                     // player. Any other player state skips the row and leaves its status as it
                     // was.
                     if (sameList && serviceTracked) {
                        CacheItem.CacheState newStatus;
                        if (activity.audioService.isPlaying()) {
                           newStatus = activity.audioService.isStreaming() ?
                                 CacheItem.CacheState.STREAMING :
                                 CacheItem.CacheState.PLAYING;
                        }
                        else {
                           if (!activity.audioService.isPaused()) {
                              continue;
                           }
                           newStatus = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService
                              .setItemStatus(fromUri, newStatus);

                        modified = true;
                     }
                  }
               }
            }
            else {
               // Without a player service only the downloaded flag is reconciled, and rows whose
               // file still exists are skipped without counting as a change.
               int len = list.size();
               for (int i = 0; i < len && !isCancelled(); i++) {
                  AudioItem item = list.getItem(i);
                  if (item != null) {
                     String fromUri = item.uri;

                     if (activity.cacheService
                           .hasItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(
                              fromUri);

                        // If the cached file is gone, clear the flag.
                        if (cacheItem.downloaded) {
                           if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.cacheService.setItemFlag(fromUri,
                                 false);
                        }
                        else {
                           if (cacheItem.state !=
                                 CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }
                           if (wifiEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(fromUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(fromUri,
                                    CacheItem.CacheState.NONE);
                           }
                        }

                        modified = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         // The Boolean is unboxed in onPostExecute.
         return new Boolean(modified);
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         boolean refresh = (Boolean) result;
         // A cancelled task, whether replaced or stopped with the screen, leaves the list alone;
         // otherwise the list redraws only when at least one row changed.
         if (!isCancelled() && refresh) {
            if (activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView
                     .getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }
   }
}
