/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a bound AudioService through
 * play, pause, stop, seek, previous, next, shuffle and repeat controls. The playlist is either
 * built at once from resource arrays or, when the tracks can be expanded, loaded, expanded and
 * saved through Audio514609_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver
 * and replace the local list. onStart binds the audio and cache services and registers three local
 * receivers; onStop saves, unbinds and unregisters, so service and receiver references are only
 * live between the two. AudioServiceReceiver and refreshPlayerState keep the seek bar, times,
 * title and buttons in step with playback, and CacheSyncTask reconciles each track's cache state
 * in the background. Setting a track as ringtone, notification or alarm sound runs a
 * write-settings step, then a storage permission step, with pendingRequestCode and
 * pendingItemIndex carrying the request across both round trips.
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
 * The PlaylistAdapter callbacks are implemented here because refreshList passes this activity to
 * the adapter as both its click listener and its context-menu listener.
 */
public class Audio514609
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener
{
  /**
   * Request codes for the storage permission request: onRequestPermissionsResult and
   * requestStorageThenSet map 1, 2 and 3 to the ringtone, notification and alarm sound types of
   * RingtoneManager.
   */
  private final int REQUEST_RINGTONE_PERMISSION = 1;
  private final int REQUEST_NOTIFICATION_PERMISSION = 2;
  private final int REQUEST_ALARM_PERMISSION = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it and then
   * continues the pending sound request with the storage step.
   */
  private final int REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION = 50;
  /**
   * Context-menu group ids. onCreateTrackContextMenu puts the action in the group id and the track
   * index in the item id, and onContextItemSelected switches on the group id, so these constants
   * must stay distinct as switch labels.
   */
  private final int PAUSE_THIS_TRACK = 16;
  private final int STOP_THIS_TRACK = 17;
  private final int SEEK_TO_START = 18;
  private final int SHOW_TRACK_INFO = 6;
  private final int RINGTONE_MENU = 1;
  private final int NOTIFICATION_SOUND_MENU = 2;
  private final int ALARM_SOUND_MENU = 3;
  private final int SHARE_THIS_TRACK = 4;
  private final int DOWNLOAD_AND_PLAY = 11;
  private final int DOWNLOAD_TRACK = 12;
  private final int CANCEL_DOWNLOAD = 13;
  private final int PLAY_THIS_TRACK = 14;
  private final int PLAY_THIS_TRACK_ALT = 15;
  private final int DELETE_CACHED_TRACK = 19;
  /**
   * Managed dialog ids: DIALOG_GETTING_TRACK_INFO shows a spinner while metadata is fetched, and
   * showTrackInfo replaces it with DIALOG_TRACK_INFO once the fetch reports back.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Launch intent extra holding a track index to start automatically; it is read only on a fresh
   * start, never after recreation.
   */
  private static final String OPTION_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private static final String OPTION_FROM_NOTIFICATION = "fromNotification";
  private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * Keys in the activity's own getPreferences store, written by savePlaylistState;
   * PREF_KEY_LIST_INDEX is read back by refreshList to restore the scroll position.
   */
  private static final String PREF_KEY_PLAYER_STATE = "playerState";
  private static final String PREF_KEY_CURRENT_TRACK = "currentTrack";
  private static final String PREF_KEY_LIST_INDEX = "listIndex";
  /**
   * Keys for the shuffle and repeat modes in the separate store returned by getPrefs; values are
   * enum names, so renaming a mode constant makes valueOf throw on an old stored value.
   */
  private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
  private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
  /**
   * Instance-state keys so an open or pending track-info dialog, its text and scroll offset, the
   * refresh flags, the status text and a pending permission request survive recreation.
   */
  private static final String INSTANCE_TRACK_INFO_ITEM = "GettingTrackInfo";
  private static final String INSTANCE_TRACK_INFO_OPEN = "ShowingTrackInfo";
  private static final String INSTANCE_LAST_BAD_HTML = "LastBad7Html";
  private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private static final String INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String INSTANCE_STATUS_TEXT = "StatusText";
  private static final String INSTANCE_PENDING_REQUEST_CODE = "PendingRequestCode";
  private static final String INSTANCE_PENDING_ITEM_INDEX = "PendingItemIndex";
  /**
   * Track-info dialog state: setTrackInfo fills the text fields, onPrepareDialog copies them into
   * the dialog view, and onSaveInstanceState stores them all.
   */
  boolean showingTrackInfo;
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  int trackInfoScrollY;
  /**
   * Item whose info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and cleared
   * when the result is shown or the fetch is cancelled. Finding it in saved state makes onCreate
   * request the playlist with max age 0.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Value that isNewBadHtml compares a stream uri against; here it is only restored and saved, so
   * a stream's metadata is fetched whenever its uri differs from the restored value.
   */
  volatile String lastBadHtml;
  private View trackInfoView;
  /**
   * -1 until onCreate resolves it with AppColors.getThemeId; it is later passed to
   * AppColors.getAppName to build the fallback share text.
   */
  int accentId = -1;
  /**
   * Last text passed to setTrackTitle. Playback handlers compare it with the no_track placeholder
   * to tell a real title from the empty state, and it is saved so the title survives recreation.
   */
  private String statusText;
  /**
   * Sound request carried across the write-settings screen and the permission dialog; -1 in both
   * fields means nothing is pending, and every path that ends the chain resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Set when refresh progress is wanted before the options menu exists; onCreateOptionsMenu calls
   * showRefreshProgress again once it has found the refresh item.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh item in the options menu; it follows playlistExpandable, since only an
   * expandable playlist can be refreshed.
   */
  private boolean needRefreshAction;
  private boolean playlistExpandable;
  private static boolean firstRun = true;
  /**
   * File name handed to the playlist manager for loading, expanding and saving this activity's
   * playlist, and inside the load intent sent with download-and-play.
   */
  private static final String MEDIA_PLAYLIST_FILENAME = "Audio514609_playlist.json";
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Set by serviceConnection and cleared in onDestroy; it stays null until the bind completes, so
   * each use is guarded by a null check.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioCacheService cacheService;
  private CacheSyncTask cacheSyncTask;
  private Toast toast = null;
  private int accentColor = -536870913;
  private int tintColor = -536870913;
  /**
   * The Bound flags turn true in the connection callbacks; the BindRequested flags mark a bind
   * call in flight, so onStop unbinds even when the connection has not arrived yet.
   */
  private boolean cacheBound = false;
  private boolean cacheBindRequested = false;
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareButtonEnabled = true;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configRetained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
  private Playlist playlist;
  /**
   * Track index from the launch intent, -1 for none. refreshList and onServiceConnected each try
   * it once both the playlist and the service exist, then reset it to -1.
   */
  private int autoPlayTrack = -1;
  private boolean autoPlayPending;
  /**
   * Refresh menu item whose action view is expanded as a progress indicator; null before the menu
   * is created or when the item was removed for a fixed playlist.
   */
  private MenuItem refreshMenuItem;
  private int toolbarColor;
  private CacheBinding cacheConnectionState;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  /**
   * Phase of the paused-time blink, flipped on each blinker tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * track-info callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio514609_activity_title);
  }
  
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  
  @Override
  protected boolean isParentReachable()
  {
    // Asks the shared ThemeHelper whether a parent activity can be reached, passing the "material"
    // style name.
    return parentChecker.isReachable(this, "material");
  }
  
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }
  
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // Becomes true when a track-info fetch was pending before recreation; it makes the playlist
    // request below use max age 0 instead of the 24-hour limit.
    boolean restoringTrackInfo = false;
    Intent intent;
    
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio514609_activity_title);
    // The transport controls live in the layout inflated into this stub, so it has to be inflated
    // before the button lookups that follow.
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null)
    {
      viewStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID keeps the id declared in the inflated layout's root instead of overriding it.
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) { viewStub.setVisibility(View.GONE); }
    }
    // Each control is looked up only if not already set, and a missing view just leaves that
    // control without a click listener instead of failing.
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      shuffleIndicator.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      repeatIndicator.setOnClickListener(this);
    }
    // recyclerView is used without null checks here and in later methods, so the audio_main layout
    // must contain the recycler view.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentId == -1)
    {
      accentId = AppColors.getThemeId(this);
    }
    // Restore dialog, status and permission state; a saved status text is written straight into
    // the title view so the bar shows it before the service reconnects.
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_TRACK_INFO_OPEN);
      lastBadHtml = savedInstanceState.getString(INSTANCE_LAST_BAD_HTML);
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_TRACK_INFO_ITEM);
      if (trackInfoItem != null)
      {
        restoringTrackInfo = true;
      }
      trackTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
      trackShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
      trackDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
      if (statusText != null) { setTrackTitle(statusText); }
      
      startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
      pendingRequestCode = savedInstanceState.getInt(INSTANCE_PENDING_REQUEST_CODE, -1);
      pendingItemIndex = savedInstanceState.getInt(INSTANCE_PENDING_ITEM_INDEX, -1);
    }
    intent = getIntent();
    // Only a fresh launch reads the auto-play index; after recreation autoPlayTrack keeps its
    // field value of -1, so a track is not started a second time.
    if ((intent != null) && (savedInstanceState == null))
    {
      autoPlayTrack  = intent.getIntExtra(OPTION_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(OPTION_FROM_NOTIFICATION, false);
    }
    autoPlayPending = false;
    // When the manager reports loading, nothing is built or requested here; the playlist then
    // reaches this activity through PlaylistManagerReceiver.
    boolean hasPlaylist = Audio514609_PlaylistManager.isLoading(this);
    if (!hasPlaylist)
    {
      // Find out if the playlist can be expanded.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio514609_track_types, R.array.Audio514609_track_files);
      // An expandable playlist is requested from the manager's file and arrives through the
      // receiver's PLAYLIST_LOADED case; PLAYLIST_NOT_LOADED makes the receiver start an expansion
      // instead.
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge;
        // A track-info dialog that is open or being restored asks for max age 0 instead of the
        // 24-hour limit.
        if (showingTrackInfo || restoringTrackInfo)
        {
          maxAge = 0L;
        }
        else
        {
          // Refresh playlist if older than 24 hours.
          final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;
          // 1000 * 60 * 60 * 24 = 86,400,000 ms, computed in int arithmetic well below the int
          // limit of about 2.1 billion and then widened to long.
          maxAge = TWENTY_FOUR_HOURS;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        // Build the playlist.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // A fixed playlist is built right away from the four resource arrays with the stored
        // shuffle and repeat modes and shown by refreshList. expandPlaylist sets the same id on
        // its playlist.
        builder.id = "Audio514609/playlist_953766_833103_514609";
        builder = builder.fromResources(this,
            R.array.Audio514609_track_files,
            R.array.Audio514609_track_titles,
            R.array.Audio514609_track_descriptions,
            R.array.Audio514609_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    }
    else
    {
      // After recreation the saved playlistExpandable and needRefreshAction are kept; only a fresh
      // start recomputes them from the resource arrays.
      if (savedInstanceState == null)
      {
        // No saved state; check whether the playlist can be expanded.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio514609_track_types, R.array.Audio514609_track_files);
        needRefreshAction = playlistExpandable;
      }
      // An expansion still running in the manager keeps the refresh progress visible; if the menu
      // isn't built yet, showRefreshProgress defers it through startProgressWhenReady.
      if (Audio514609_PlaylistManager.isExpanding(this))
      {
        showRefreshProgress();
      }
    }
    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
    {
      displayRotation = display.getRotation();
    }
    // -1 means no vibrant color is known yet, so applyToolbarColors takes the accent from the
    // toolbar theme.
    applyToolbarColors(-1);
  }
  
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }
  
  
  @Override
  protected void onPause()
  {
    super.onPause();
    // The scroll position and player state are written each time the activity leaves the
    // foreground, so refreshList can restore the position later.
    savePlaylistState();
    configRetained = false;
  }
  
  
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null)
    {
      outState.putParcelable(INSTANCE_TRACK_INFO_ITEM, trackInfoItem);
    }
    outState.putString(INSTANCE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(INSTANCE_TRACK_INFO_OPEN, showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is open; otherwise no offset is
    // stored, and onCreate restores it as 0.
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(INSTANCE_TRACK_INFO_TITLE, trackTitle);
    outState.putString(INSTANCE_TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(INSTANCE_TRACK_INFO_ARTIST, trackArtist);
    outState.putString(INSTANCE_TRACK_INFO_YEAR, trackYear);
    outState.putString(INSTANCE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(INSTANCE_TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(INSTANCE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
    outState.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
    outState.putString(INSTANCE_STATUS_TEXT, statusText);
    outState.putInt(INSTANCE_PENDING_REQUEST_CODE, pendingRequestCode);
    outState.putInt(INSTANCE_PENDING_ITEM_INDEX, pendingItemIndex);
  }
  
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();  // Call after setting configRetained.
  }
  
  
  @Override
  protected void onUserLeaveHint()
  {
  }
  
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    // Returning from stop: when the manager status is EXPANDED a new expansion is started, when it
    // is SAVED the file is reloaded with the 24-hour limit, and any other status leaves the list
    // as it is.
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio514609_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
      }
      else
      {
        if (status == PlaylistStatus.SAVED)
        {
          final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;
          loadPlaylist(TWENTY_FOUR_HOURS);
        }
      }
    }
    
  }
  
  
  @Override
  protected void onStart()
  {
    Intent intent;
    IntentFilter filter;
    
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    
    // serviceBindRequested stays true until onStop, so a second onStart before the connection
    // arrives does not bind a second time.
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this,
              AudioService.class);
      intent.putExtra(
              "com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE",
              0);
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // The cache service is bound whenever it isn't connected; its connection callback starts a
    // cache sync once the service is available.
    if (!cacheBound)
    {
      cacheBindRequested = true;
      intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this,
              AudioCacheService.class);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Receivers are created and registered once per start and unregistered and nulled in onStop,
    // so each start cycle registers them fresh. LocalBroadcastManager delivers only broadcasts
    // sent inside this process.
    if (audioServiceReceiver == null)
    {
      filter = new IntentFilter(
              "com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
      filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
      filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
      filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(
                audioServiceReceiver, filter);
      }
    }
    
    if (ringtoneReceiver == null)
    {
      filter = new IntentFilter(
              "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(
                ringtoneReceiver, filter);
      }
    }
    
    if (playlistReceiver == null)
    {
      filter = new IntentFilter(
              "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
              "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
              "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
              "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
              "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
      {
        broadcastManager.registerReceiver(
                playlistReceiver, filter);
      }
    }
    // Before the bind completes audioService is null, so this puts the controls into the no-track
    // state until onServiceConnected refreshes them again.
    refreshPlayerState();
  }
  
  
  @Override
  protected void onStop()
  {
    super.onStop();
    
    // An expandable playlist is saved on stop unless the manager is already saving, so a changed
    // cursor or mode is kept.
    if (playlistExpandable)
    {
      boolean saved = Audio514609_PlaylistManager.isSaving(this);
      if (!saved)
      {
        savePlaylist();
      }
    }
    // The sync task reads this activity's playlist and services, so it is cancelled before those
    // bindings are released below.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // The bind flags are reset when the service was connected or a bind is still pending.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound || cacheBindRequested)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Cached views are dropped so later updates look them up again.
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }
  
  
  @Override
  protected void onDestroy()
  {
    // A metadata fetch still running is cancelled, and the item and service references are
    // released with the activity.
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }
  
  
  @Override
  protected void onToolbarSwatchReady(int mutedBackground, int vibrantPrimary)
  {
    // -1 marks a missing swatch color. Only a real muted color repaints the control bar, while
    // vibrantPrimary always goes to applyToolbarColors, which falls back to the theme for -1.
    if (mutedBackground != -1)
    {
      toolbarColor = mutedBackground;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null)
      {
        controls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(vibrantPrimary);
  }
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Back from the write-settings screen: with permission now granted and a request pending, the
    // chain continues to the storage step; without it, the pending request is forgotten.
    if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION)
    {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
        {
          requestStorageThenSet(pendingRequestCode, pendingItemIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Each request code maps to its RingtoneManager type, and a denial or empty result does
    // nothing. The pending pair is cleared afterwards in every case, including codes passed on to
    // super.
    switch (requestCode)
    {
      case REQUEST_RINGTONE_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_PERMISSION:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
        {
          setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }
  
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled the share item is always shown as an action with its icon; otherwise it
    // is removed from the menu.
    if (shareButtonEnabled)
    {
      MenuItem shareAction = menu.findItem(R.id.share);
      if (shareAction != null)
      {
        shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareAction != null)
        {
          shareAction.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareAction.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only for expandable playlists; once it is found, a progress request
    // deferred through startProgressWhenReady can expand its action view.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
      {
        showRefreshProgress();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        // The checked submenu entries come from the stored modes, not from the in-memory playlist,
        // so the menu matches what setPlaylistMode and setRepeatMode last saved.
        int id = (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null)
    {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null)
      {
        int id;
        Playlist.RepeatMode mode = getSavedRepeatMode();
        switch (mode)
        {
          case OFF:
            id = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            id = R.id.repeat_mode_off;
        }
        item = submenu.findItem(id);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    StringBuilder sb = new StringBuilder();
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      // Refresh saves the scroll state and starts a full expansion; PLAYLIST_EXPANDED in
      // PlaylistManagerReceiver then swaps in the new list and hides the progress.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        // The share text comes from the service's prepared track when there is one, otherwise from
        // the playlist's current item, and with neither from the generic listening_to line with
        // the app name.
        if ((audioService != null) && audioService.isPrepared())
        {
          String nowPlaying = audioService.getNowPlayingText();
          // The no_track placeholder counts as nothing playing. A real text such as "Song A" is
          // formatted with listening_to, and a sharable uri of the current item is appended after
          // a space.
          if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
          {
            nowPlaying = getString(R.string.listening_to, nowPlaying);
          }
          else
          {
            nowPlaying = "";
          }
          AudioItem item1 = audioService.getCurrentItem();
          if ((item1 != null) && item1.hasSharableUri())
          {
            if (nowPlaying.length() > 0) { nowPlaying += " "; }
            nowPlaying += item1.uri;
          }
          sb.append(nowPlaying);
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          String nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
          sb.append(nowPlaying);
        }
        String shareText = sb.toString();
        if (shareText.length() == 0)
        {
          shareText = getString(R.string.listening_to,
                  AppColors.getAppName(this, accentId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      case R.id.stop:
        // Stop is sent as a startService intent with the service's stop action, not as a direct
        // call on the bound service.
        if (audioService != null)
        {
          Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.repeat_mode_off:
        // Repeat choices count as handled only when a playlist exists; without one the item is
        // passed on to super.
        if (playlist != null)
        {
          Playlist.RepeatMode mode;
          mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          Playlist.RepeatMode mode;
          mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          Playlist.RepeatMode mode;
          mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
    }
    return handled ? true : super.onOptionsItemSelected(item);
  }
  
  
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index)
  {
    // Each entry puts its action in the group id and the track index in the item id, which
    // onContextItemSelected decodes. Invalid indexes get no menu entries at all.
    if ((playlist != null) && playlist.isValidIndex(index))
    {
      AudioItem item = playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only when hasTelephony reports a phone type or cannot tell.
      if (ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled)
      {
        menu.add(NOTIFICATION_SOUND_MENU, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled)
      {
        menu.add(ALARM_SOUND_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled)
      {
        menu.add(SHARE_THIS_TRACK, index, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int item_id = item.getItemId();
    // An item id of -1 carries no track index, so handling passes to super.
    if (item_id == -1)
    {
      return super.onContextItemSelected(item);
    }
    else
    {
      Intent intent = null;
      boolean actionDone;
      switch (item.getGroupId())
      {
        // Setting a sound first needs write-settings permission, then storage permission; each
        // step stores the request in pendingRequestCode and pendingItemIndex so the next callback
        // can resume it.
        case RINGTONE_MENU:
          if (ringtoneMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageThenSet(REQUEST_RINGTONE_PERMISSION, item_id);
            }
            else
            {
              requestWriteSettingsThen(REQUEST_RINGTONE_PERMISSION, item_id);
            }
          }
          actionDone = true;
          break;
        case NOTIFICATION_SOUND_MENU:
          if (notificationMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageThenSet(REQUEST_NOTIFICATION_PERMISSION, item_id);
            }
            else
            {
              requestWriteSettingsThen(REQUEST_NOTIFICATION_PERMISSION, item_id);
            }
          }
          actionDone = true;
          break;
        case ALARM_SOUND_MENU:
          if (alarmMenuEnabled)
          {
            if (canWriteSettings())
            {
              requestStorageThenSet(REQUEST_ALARM_PERMISSION, item_id);
            }
            else
            {
              requestWriteSettingsThen(REQUEST_ALARM_PERMISSION, item_id);
            }
          }
          actionDone = true;
          break;
        case DOWNLOAD_AND_PLAY:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(item_id);
            // Only cacheable tracks that are not live streams can be downloaded; any other item is
            // still reported as handled without doing anything.
            if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
            {
              // Build a pending intent that plays this track once it is downloaded,
              // then start the download.
              int autoPlayRequestCode = IdGenerator.next();
              final Playlist AUTO_PLAY_FROM_THIS_PLAYLIST = playlist;
              final String AUTO_PLAY_TITLE = trackItem.title;
              // The play intent names the track index, playlist id and manager prefix so the
              // service can start this exact track from this playlist.
              final Intent PLAY_INTENT = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY",
                      null, this, AudioService.class);
              PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", item_id);
              PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
              if (AUTO_PLAY_FROM_THIS_PLAYLIST != null)
              {
                PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID",
                        AUTO_PLAY_FROM_THIS_PLAYLIST.id);
              }
              PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                      Audio514609_PlaylistManager.getPrefsName());
              if ((AUTO_PLAY_TITLE != null) && !AUTO_PLAY_TITLE.isEmpty())
              {
                PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", AUTO_PLAY_TITLE);
              }

              // The play intent also carries a PendingIntent that sends the manager's load intent
              // for this activity's playlist file.
              Intent loadIntent = Audio514609_PlaylistManager.createLoadIntent(this, MEDIA_PLAYLIST_FILENAME);
              PendingIntent loadPendingIntent = PendingIntent.getService(this,
                      IdGenerator.next(), loadIntent, 0);
              PLAY_INTENT.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                      loadPendingIntent);
              // With flags 0, PendingIntent.getService returns an existing PendingIntent for an
              // equal intent and request code, keeping its old extras; fresh codes from
              // IdGenerator make each download-and-play get its own.
              PendingIntent autoPlayIntent = PendingIntent.getService(this,
                      autoPlayRequestCode, PLAY_INTENT, 0);
              if (autoPlayIntent == null)
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
              // A bound cache service is called directly; without a binding the same request goes
              // to AudioCacheService as a DOWNLOAD intent with the uri, the auto-play flag and the
              // PendingIntent.
              if (cacheService != null)
              {
                cacheService.enqueueDownload(trackItem.uri, false, true, autoPlayIntent);
              }
              else
              {
                intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          actionDone = true;
          break;
        case DOWNLOAD_TRACK:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(item_id);
            if ((trackItem != null) && trackItem.isCacheable() && !trackItem.type.isLiveStream())
            {
              // Plain download: the bound service downloads directly, otherwise a DOWNLOAD intent
              // is sent with AUTOPLAY false and no play intent.
              if (cacheService != null)
              {
                cacheService.downloadFile(trackItem.uri);
              }
              else
              {
                intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", trackItem.uri);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          actionDone = true;
          break;
        case CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it nothing happens, though the item
          // is still reported as handled.
          if ((playlist != null) && (cacheService != null))
          {
            AudioItem trackItem = playlist.getItem(item_id);
            if (trackItem != null)
            {
              cacheService.cancelDownload(trackItem.uri);
            }
          }
          actionDone = true;
          break;
        case DELETE_CACHED_TRACK:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(item_id);
            if (trackItem != null)
            {
              // Deleting goes through the bound service when there is one, otherwise through a
              // DELETE intent carrying the track uri.
              if (cacheService != null)
              {
                cacheService.deleteCachedFile(trackItem.uri);
              }
              else
              {
                intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", trackItem.uri);
                startService(intent);
              }
            }
          }
          actionDone = true;
          break;
        case SHOW_TRACK_INFO:
          if (playlist != null)
          {
            AudioItem trackItem = playlist.getItem(item_id);
            if (trackItem != null)
            {
              trackItem.type.isLiveStream();
              // trackInfoItem must be set before showDialog, because onPrepareDialog for
              // DIALOG_GETTING_TRACK_INFO reads it to start the fetch.
              trackInfoItem = trackItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          actionDone = true;
          break;
        case SHARE_THIS_TRACK:
          intent = null;
          // A share intent returns right after starting; a missing playlist or item shows a toast
          // and still reports the item as handled.
          if (shareMenuEnabled)
          {
            if (playlist != null)
            {
              AudioItem item1 = playlist.getItem(item_id);
              if (item1 != null)
              {
                String shareText = buildNowPlayingText(item1);
                if (shareText.length() == 0)
                {
                  shareText = getString(R.string.listening_to,
                          AppColors.getAppName(this, accentId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          actionDone = true;
          break;
        case PLAY_THIS_TRACK:
        case PLAY_THIS_TRACK_ALT:
          playTrack(item_id);
          getEventName();
          getActivityTitleForAnalytics();
          actionDone = true;
          break;
        case PAUSE_THIS_TRACK:
          // Pause acts only when the service holds this playlist and the item is its current
          // track; other rows ignore it.
          if ((audioService != null) && (playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(item_id))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
            startService(pauseIntent);
          }
          actionDone = true;
          break;
        case STOP_THIS_TRACK:
          if ((audioService != null) && (playlist != null) &&
                  playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(item_id))
          {
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
            startService(stopIntent);
          }
          actionDone = true;
          break;
        case SEEK_TO_START:
          // Seek-to-start rewinds the player for the current track; for any other track only the
          // progress stored in the cache service goes back to 0. Both redraw the list.
          if ((audioService != null) && (playlist != null))
          {
            boolean seek = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id);
            if (seek)
            {
              audioService.startPosition = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setItemProgress(playlist.getUri(item_id), 0);
              }
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
            else if (cacheService != null)
            {
              cacheService.setItemProgress(playlist.getUri(item_id), 0);
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
                return true;
              }
            }
          }
          actionDone = true;
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return actionDone;
    }
  }
  
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    final AlertDialog dialog;
    final AlertDialog.Builder builder;
    
    ProgressDialog progressDialog;
    
    switch (id)
    {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll offset. Closing by OK or by cancel clears
        // showingTrackInfo.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which)
                      {
                        showingTrackInfo = false;
                      }
                    })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      public void onCancel(DialogInterface dialog)
                      {
                        showingTrackInfo = false;
                      }
                    });
        dialog = builder.create();
        return dialog;
      case DIALOG_GETTING_TRACK_INFO:
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the running fetch, forgets the item and removes the
        // managed dialog; with no fetch running, cancel only closes it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                             public void onCancel(DialogInterface dialog)
                                             {
                                               if (trackInfoTask != null)
                                               {
                                                 trackInfoTask.cancel(true);
                                                 trackInfoTask = null;
                                                 trackInfoItem = null;
                                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                               }
                                             }
                                           }
        );
        return progressDialog;
        
    }  // switch
    return super.onCreateDialog(id);
  }
  
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    
    if (id == DIALOG_TRACK_INFO)
    {
      // Filling happens only while the dialog should be open and its view exists. For each section
      // the heading, rule and text are shown for a non-empty value and hidden otherwise.
      if (!showingTrackInfo || (trackInfoView == null))
      {
        return;
      }
      TextView textView;
      View titleView;
      textView = (TextView) trackInfoView.findViewById(R.id.title_text);
      if (textView != null)
      {
        // An empty title is replaced by the track_has_no_title text rather than hidden like the
        // other sections.
        textView.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                trackTitle : getString(R.string.track_has_no_title));
      }
      titleView = trackInfoView.findViewById(R.id.artist_heading);
      View ruleView = trackInfoView.findViewById(R.id.artist_line);
      textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
      if ((trackArtist != null) && (trackArtist.length() > 0))
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.VISIBLE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(trackArtist);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else  // trackArtist not specified.
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.GONE);
        }
        if (textView != null)
        {
          textView.setVisibility(View.GONE);
        }
      }  // trackArtist not specified.
      titleView = trackInfoView.findViewById(R.id.album_heading);
      ruleView = trackInfoView.findViewById(R.id.album_line);
      textView = (TextView) trackInfoView.findViewById(R.id.album_text);
      if ((trackAlbum != null) && (trackAlbum.length() > 0))
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.VISIBLE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(trackAlbum);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else  // trackAlbum not specified.
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.GONE);
        }
        if (textView != null)
        {
          textView.setVisibility(View.GONE);
        }
      }  // trackAlbum not specified.
      titleView = trackInfoView.findViewById(R.id.year_heading);
      ruleView = trackInfoView.findViewById(R.id.year_line);
      textView = (TextView) trackInfoView.findViewById(R.id.year_text);
      if ((trackYear != null) && (trackYear.length() > 0))
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.VISIBLE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(trackYear);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else  // trackYear not specified.
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.GONE);
        }
        if (textView != null)
        {
          textView.setVisibility(View.GONE);
        }
      }  // trackYear not specified.
      titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
      ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
      textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
      if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.VISIBLE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(trackShoutcast);
          textView.setVisibility(View.VISIBLE);
        }
      }
      else  // shoutcast not specified.
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.GONE);
        }
        if (textView != null)
        {
          textView.setVisibility(View.GONE);
        }
      }  // shoutcast not specified.
      titleView = trackInfoView.findViewById(R.id.description_heading);
      ruleView = trackInfoView.findViewById(R.id.description_line);
      textView = (TextView) trackInfoView.findViewById(R.id.description_text);
      if ((trackDescription != null) && (trackDescription.length() > 0))
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.VISIBLE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.VISIBLE);
        }
        if (textView != null)
        {
          textView.setText(trackDescription);
          textView.setVisibility(View.VISIBLE);
          // Posting the scroll makes it run after the new description text has been laid out, so
          // the saved offset is applied against the full content height.
          final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
            scrollView.post(new Runnable() {
                              public void run()
                              {
                                scrollView.scrollTo(0, trackInfoScrollY);
                              }
                            }
            );
          }
        }
      }
      else  // trackDescription not specified.
      {
        if (titleView != null)
        {
          titleView.setVisibility(View.GONE);
        }
        if (ruleView != null)
        {
          ruleView.setVisibility(View.GONE);
        }
        if (textView != null)
        {
          textView.setVisibility(View.GONE);
        }
      }  // trackDescription not specified.
      return;
    }  // if id == DIALOG_TRACK_INFO
    
    if (id == DIALOG_GETTING_TRACK_INFO)
    {
      AudioItem item = trackInfoItem;
      // With no item to fetch, an error runnable is posted to the handler instead of starting a
      // task.
      if (item == null)
      {
        if (handler != null)
        {
          handler.post(new TrackInfoErrorRunnable(this));
        }
        return;
      }
      
      // A live stream is fetched only when its uri differs from lastBadHtml; otherwise its info is
      // shown at once with TrackMetadata.empty(), which setTrackInfo treats as no metadata.
      if (item.type.isLiveStream())
      {
        boolean badHtmlHasChanged = isNewBadHtml(item.uri);
        if (badHtmlHasChanged)
        {
          trackInfoItem = item;
          MetadataFetchTask fetchTask = new MetadataFetchTask(new TrackMetadataListener(this, item));
          trackInfoTask = fetchTask;
          fetchTask.execute(item.uri);
        }
        else
        {
          showTrackInfo(item, TrackMetadata.empty());
        }
        return;
      }  // if stream item
      
      // A non-stream item either is an asset read through an AssetFileDescriptor or has a uri
      // handed to StreamInfoTask; both report to the same TrackInfoResultHandler.
      trackInfoItem = item;
      TrackInfoCallback listener = new TrackInfoResultHandler(this, item);
      if (item.isAsset())
      {
        AssetInfoTask assetTask = new AssetInfoTask(listener);
        trackInfoTask = assetTask;
        AssetFileDescriptor assetFd;
        try {
          String from = item.uri;
          // A non-empty folder is put in front of the uri. For example, folder "audio" and
          // uri "a.mp3" give "audio/a.mp3". A null or empty folder uses the uri as is.
          String audioAssetRoot = (playlist != null) ? playlist.folder : null;
          String assetPath = from;
          if (audioAssetRoot != null && ! "".equals(audioAssetRoot))
          {
            // Audio file is in a sub-folder of assets folder.
            assetPath = audioAssetRoot + "/" + from;
          }
          // openFd throws an IOException when the asset path doesn't exist or the asset is stored
          // compressed; the catch then posts a fallback runnable and clears the fetch state.
          assetFd = getAssets().openFd(assetPath);
          assetTask.execute(assetFd);
        } catch (IOException e) {
          e.printStackTrace();
          trackInfoTask = null;
          trackInfoItem = null;
          
          if (handler != null)
          {
            handler.post(new TrackInfoFallbackRunnable(this, item));
          }
        }
      }
      else
      {
        StreamInfoTask task = new StreamInfoTask(listener);
        trackInfoTask = task;
        task.execute(item.uri);
      }
    }  // if getting track info
    
  }
  
  
  /**
   * Called when a fetch finishes. The fetch state is cleared at once, and the dialog swap is
   * posted to the main thread: the spinner is removed, the info fields are filled and the info
   * dialog is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackMetadata info)
  {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable() {
        public void run()
        {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, info);
          // Each newly fetched info dialog opens scrolled to the top; only a restored dialog uses
          // a saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewBadHtml(item.uri);
        }
      });
    }
  }
  
  
  private void setTrackInfo(AudioItem item, TrackMetadata info)
  {
    String shoutcastText;
    // Only metadata other than the instance returned by TrackMetadata.empty() adds details.
    // Artist, album and year are cleared in both branches, so those sections are always hidden.
    if ((info != null) && (info != TrackMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // A song title goes below the item title after a blank line: item "Radio One" with song
      // "Tune" gives "Radio One", an empty line, then "Tune". An empty song title leaves just
      // "Radio One".
      trackTitle = (info.getSongTitle().length() > 0) ?
              item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // A status of 0 reads as offline and any other value as online; the listener counts and
      // bitrate are formatted into their string resources, one per line.
      shoutcastText = new StringBuilder()
              .append(getString((info.status != 0) ? R.string.metadata_status_online
                      : R.string.metadata_status_offline)).append(lineSeparator)
              .append(getString(R.string.metadata_current_listeners,
                      info.currentListeners, info.uniqueListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(lineSeparator)
              .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
    }
    else
    {
      trackTitle = item.title;
      shoutcastText = "";
    }
    trackShoutcast = shoutcastText;
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }
  
  
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      // Play hands the local playlist to the service and starts its current index from position 0;
      // without a playlist, index 0 is sent.
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent play_intent = new Intent(audioService.getPlayAction(), null,
                  this, audioService.getClass());
          int track_id = (playlist != null) ? playlist.getCurrentIndex() : 0;
          play_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", track_id);
          play_intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
          startService(play_intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent stop_intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
          startService(stop_intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent stop_intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
          startService(stop_intent);
        }
      }
      else if (id == R.id.prev)
      {
        // Previous and next go to the service only when it holds this playlist; otherwise they
        // just move the local list's cursor and redraw the rows.
        if (isPlayingThisPlaylist())
        {
          Intent stop_intent = new Intent(audioService.getPreviousAction(), null,
                  this, audioService.getClass());
          startService(stop_intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent stop_intent = new Intent(audioService.getNextAction(), null,
                  this, audioService.getClass());
          startService(stop_intent);
        }
        else
        {
          if (playlist != null)
          {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // The toggle is based on the stored preference, so it stays consistent with the indicator
        // even when the local playlist's own mode differs.
        if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
        {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing a
        // toast for the new mode.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        switch(mode)
        {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  
  
  @Override
  public void onTrackClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) { return; }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  
  /**
   * Moves the local cursor, then, if the adapter has an item at that position and the service is
   * bound, gives the service this playlist and starts that index from position 0. onTrackClick,
   * the context menu, refreshList and onServiceConnected all come through here.
   */
  private void playTrack(int position)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
    // The cursor has already moved, so even when nothing can be played the list shows the chosen
    // row as current.
    if ((item == null) || (audioService == null))
    {
      return;
    }
    
    // Pass the playlist to the service.
    audioService.setPlaylist(playlist);
    // Start position 0 and auto-start off are set on the service before the play intent is sent.
    audioService.startPosition = 0;
    audioService.setAutoStart(false);
    
    final Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
    startService(intent);
    
    // Dropping the cached title view makes refreshPlayerState treat the title as stale and rewrite
    // it from the service.
    trackTitleView = null;
    
    // Without a binding the same play intent is used to bind again, and the connection callback
    // refreshes the controls; with one they are refreshed at once.
    if (! serviceBound)
    {
      serviceBindRequested = true;
      bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlayerState();
    }
  }
  
  
  /**
   * Formats an item as listening_to text: the title, then in parentheses whichever of album,
   * artist and year are non-empty, comma-separated, then the uri if it is sharable. Title "Song",
   * artist "Band" and year "1999" give "Song (Band, 1999)".
   */
  private String buildNowPlayingText(AudioItem item)
  {
    StringBuilder sb = new StringBuilder();
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean includeAlbum = ((album != null) && (album.length() > 0));
        boolean includeArtist = ((artist != null) && (artist.length() > 0));
        boolean includeYear = ((year != null) && (year.length() > 0));
        if (includeAlbum || includeArtist || includeYear)
        {
          sb.append(title);
          sb.append(" (");
          if (includeAlbum)
          {
            sb.append(album);
            if (includeArtist)
            {
              sb.append(", ").append(artist);
              if (includeYear) { sb.append(", ").append(year); }
            }
            else if (includeYear) { sb.append(", ").append(year); }
          }
          else if (includeArtist)
          {
            sb.append(artist);
            if (includeYear)
            {
              sb.append(", ").append(year);
            }
          }
          else if (includeYear)
          {
            sb.append(year);
          }
          sb.append(")");
        }
        else  // No album, artist, or year tag info to report.
        {
          sb.append(title);
        }
        
        if (item.hasSharableUri())
        {
          if (sb.length() > 0)
          {
            sb.append(" ");
          }
          sb.append(item.uri);
        }
      }
      else // No title.
      {
        // Without a title only the uri is used, whether or not it is sharable.
        String from = item.uri;
        if ((from != null) && (from.length() > 0))
        {
          sb.append(item.uri);
        }
      }  // No title.
    }
    // Even a null item yields the listening_to text, formatted with an empty argument.
    return getString(R.string.listening_to, sb.toString());
  }
  
  
  /**
   * Asks the playlist manager service to load this activity's playlist file with the given maximum
   * age; PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED outcomes.
   */
  private void loadPlaylist(long maxAgeInMilliseconds)
  {
    final Intent loadIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.LOAD",
            null, this, Audio514609_PlaylistManager.class);
    loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);
    loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMilliseconds);
    startService(loadIntent);
  }
  
  
  /**
   * Publishes a playlist carrying only id, source, modes and owner to the manager's shared slot,
   * then asks the manager to expand the resource arrays and save the result. The progress stays on
   * until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist()
  {
    Intent expand = new Intent("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio514609_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio514609/playlist_953766_833103_514609";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getSavedShuffleMode();
    builder.repeatMode = getSavedRepeatMode();
    builder.ownerClassName = getClass().getName();
    Audio514609_PlaylistManager.setCurrentPlaylist(builder.build());
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio514609_track_files);
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio514609_track_titles);
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio514609_track_descriptions);
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio514609_track_types);
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);
    expand.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expand);
    showRefreshProgress();
  }
  
  
  /**
   * Creates the adapter on first use or gives the existing one the current playlist, restores the
   * saved scroll row, then uses up any auto-play request once both playlist and service exist.
   */
  private void refreshList()
  {
    if (recyclerView == null) { return; }
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if (adapter == null)
    {
      adapter = new PlaylistAdapter(this, this, this, playlist,
              R.layout.audio_list_row_audio514609);
      recyclerView.setAdapter(adapter);
    }
    else
    {
      adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        PlaylistAdapter listAdapter = (PlaylistAdapter) adapter;
        listAdapter.setPlaylist(playlist);
      }
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null)
    {
      int position = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
    if ((playlist != null) && (audioService != null))
    {
      // Auto-play starts the track when the service is stopped, or paused on another playlist; a
      // service already playing is left alone. The index is cleared either way so it fires only
      // once.
      if (autoPlayTrack >= 0)
      {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped())
        {
          playTrack(autoPlayTrack);
        }
        else if (audioService.isPaused())
        {
          if ( ! sameList)
          {
            playTrack(autoPlayTrack);
          }
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending)
      {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped())
        {
          playTrack(0);
        }
        else if (audioService.isPaused())
        {
          if ( ! sameList) { playTrack(0); }
        }
      }
      autoPlayPending = false;
    }
  }
  
  
  /**
   * Named store shared with the shuffle and repeat modes, separate from the per-activity
   * getPreferences store used for scroll and player state.
   */
  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", Context.MODE_PRIVATE);
  }
  
  
  /**
   * Reads the stored mode name, defaulting to SEQUENTIAL. Enum valueOf never returns null and
   * throws IllegalArgumentException for an unknown name, so the fallback chain runs only when no
   * preferences object is available.
   */
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeString = prefs.getString(PREF_KEY_PLAYLIST_MODE,
              Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  
  /**
   * Same scheme as getSavedShuffleMode with OFF as the default; an unknown stored name makes
   * valueOf throw.
   */
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      String modeString = prefs.getString(PREF_KEY_REPEAT_MODE,
              Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (audioService != null)
      {
        mode = audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }
  
  
  private void savePlaylistState()
  {
    // Save the current list index.
    if (layoutManager != null)
    {
      // The first fully visible row. NO_POSITION, when no row is fully visible, is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      // With no fully visible row the stored index is 0, so refreshList scrolls to the top next
      // time.
      if (firstVisible == RecyclerView.NO_POSITION) { firstVisible = 0; }
      
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt(PREF_KEY_LIST_INDEX, firstVisible);
          if (playlist != null)
          {
            // The player state is stored by enum name, and the current index may be -1 when no
            // track is selected.
            editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
            editor.putInt(PREF_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are stored before onPause returns.
          editor.commit();
        }
      }
    }
  }
  
  
  /**
   * Maps a RingtoneManager type to its display label for error toasts; any other type throws, so
   * callers pass only the three sound types.
   */
  private String getTypeLabel(int ringtoneType)
  {
    int typeLabel;
    switch (ringtoneType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        typeLabel = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeLabel = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        typeLabel = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(typeLabel);
  }
  
  
  /**
   * True only when both the service and the local playlist exist and isSamePlaylist matches them;
   * most controls use this to decide between the service and the local cursor.
   */
  private boolean isPlayingThisPlaylist()
  {
    return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  
  /**
   * Before API 23 writing system settings needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  
  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasTelephony()
  {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  
  /**
   * Both buttons report to the same listener, which tells them apart by its which argument;
   * dismissing with back goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
          DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  
  /**
   * Stores the pending request, explains why it is needed, and on OK opens the system
   * write-settings screen for this package; onActivityResult continues with requestStorageThenSet.
   * Declining or cancelling clears the pending pair.
   */
  private void requestWriteSettingsThen(final int requestCode, final int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingItemIndex = trackIndex;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which)
              {
                switch (which)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    // Open the settings screen.
                    Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package uri opens the settings screen on this app's own entry.
                    writeSettingsIntent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                    startActivityForResult(writeSettingsIntent, REQUEST_CHANGE_SYSTEM_SETTINGS_PERMISSION);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog)
              {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
              }
            });
  }
  
  
  /**
   * Last step of the chain. Without WRITE_EXTERNAL_STORAGE it requests the permission, after a
   * rationale dialog when the system advises one, and onRequestPermissionsResult finishes; with
   * it, the sound is set now and the pending pair cleared.
   */
  private void requestStorageThenSet(final int requestCode, final int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingItemIndex = trackIndex;
    
    final String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    int hasWritePermission = ContextCompat.checkSelfPermission(this, writePermission);
    if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission))
      {
        // Explain to the user that they need to grant storage permission in order to set a ringtone.
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which)
                  {
                    switch (which)
                    {
                      // The request sends pendingRequestCode, which equals requestCode unless
                      // another request replaced it while this dialog was open.
                      case DialogInterface.BUTTON_POSITIVE:
                        // Request the permission.
                        ActivityCompat.requestPermissions(Audio514609.this,
                                new String[] {writePermission}, pendingRequestCode);
                        break;
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  public void onCancel(DialogInterface dialog)
                  {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                  }
                });
      }
      else
      {
        // Request the permission.
        ActivityCompat.requestPermissions(this,
            new String[] {writePermission}, requestCode);
      }
    }
    else  // hasWritePermission
    {
      // Has storage permission, so complete the action.
      switch(requestCode)
      {
        // Request codes without a sound type fall through the switch and only clear the pending
        // pair.
        case REQUEST_RINGTONE_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_PERMISSION:
          setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  
  
  /**
   * Lower-cases the activity type name and appends "_event", giving "audio_event".
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  
  /**
   * One Toast is reused, so quick mode changes replace the shown text instead of queueing toasts;
   * null or empty messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  
  /**
   * SEQUENTIAL shows the plain shuffle icon in the tint color; SHUFFLE keeps the current icon and
   * paints it in the accent color.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (indicator != null)
    {
      int color;
      switch(mode)
      {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = tintColor;
          break;
        case SHUFFLE:
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  
  /**
   * OFF shows the plain repeat icon in the tint color, ONE_TRACK the repeat-one icon in the accent
   * color, and ALL_TRACKS the plain icon in the accent color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null)
    {
      int color = -1;
      switch(mode)
      {
        case OFF:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          color = tintColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = accentColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this,
                  R.attr.colorPrimary));
          color = accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  
  /**
   * Sets the mode on the local playlist and on the service's playlist, shuffling each when shuffle
   * is turned on. The service's list is not shuffled again when it is identical to the local one,
   * which was just shuffled.
   */
  private void setPlaylistMode(Playlist.ShuffleMode _shuffleMode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = _shuffleMode;
      if (_shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist list = (audioService != null) ? audioService.getPlaylist() : null;
    if (list != null)
    {
      list.shuffleMode = _shuffleMode;
      if (_shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        boolean samePlaylist = ((playlist != null) && list.isIdenticalTo(playlist));
        if ( ! samePlaylist) { list.shuffle(); }
      }
    }
    // The indicator and the stored preference change even with no playlist, so the next built or
    // loaded list picks up the mode.
    updateShuffleIndicator(_shuffleMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_KEY_PLAYLIST_MODE, _shuffleMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }
  
  
  /**
   * Repeat goes to the service through its setter and to the local list by field, then to the
   * indicator and the stored preference.
   */
  private void setRepeatMode(Playlist.RepeatMode _repeatMode, String toastMessage)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(_repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = _repeatMode;
    }
    updateRepeatIndicator(_repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PREF_KEY_REPEAT_MODE, _repeatMode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0))
    {
      showToast(toastMessage);
    }
  }
  
  
  private void applyToolbarColors(int vibrantPrimary)
  {
    // With -1 and no toolbar theme attribute, accentColor keeps its previous value.
    if (vibrantPrimary == -1)
    {
      // Derive the accent color from the toolbar theme.
      int toolbarThemeId = ThemeUtils.resolveResourceId(this,
              R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        Context themedContext = ThemeUtils.getThemedContext(this,
                toolbarThemeId);
        accentColor = ThemeUtils.getTextColor(themedContext);
      }
    }
    else
    {
      accentColor = vibrantPrimary;
    }
    // tintColor starts as the accent and becomes the theme's secondary color when a toolbar theme
    // exists. Play, pause, prev, next and the title and time texts take the accent; shuffle and
    // repeat take the tint.
    tintColor = accentColor;
    int toolbarThemeId = ThemeUtils.resolveResourceId(this,
            R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      Context themedContext = ThemeUtils.getThemedContext(this,
              toolbarThemeId);
      tintColor = ThemeUtils.getSecondaryColor(themedContext, accentColor);
    }
    
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null)
    {
      imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView != null)
    {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null)
    {
      textView.setTextColor(accentColor);
    }
  }
  
  
  /**
   * Without the menu item the request is remembered, and onCreateOptionsMenu calls this again once
   * the item exists.
   */
  private void showRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  
  private void hideRefreshProgress()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // The deferred flag is cleared too, so a later menu creation doesn't bring the progress back.
    startProgressWhenReady = false;
  }
  
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown and play hidden only when the service is playing and holds this playlist;
    // otherwise play is shown.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }
  
  
  // Hands the given playlist to the service, keeping the service's current track where possible.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.ensureInitialized();
        // When the service's list isn't identical to the activity's current playlist but is the
        // same playlist as the new one, its current track is carried over into the new list.
        if (!serviceList.isIdenticalTo(playlist))
        {
          // A service on a different playlist is left untouched, and the method returns without
          // handing over the new list.
          if (!serviceList.isSamePlaylist(newPlaylist)) { return; }
          int currentTrackIndex = serviceList.getCurrentIndex();
          // The service's own index is kept while it still points at the playing item; otherwise
          // the playing item is looked up in the new list, first as an item, then by uri.
          if ((currentTrackIndex == -1) ||
                  !AudioItem.areSame(serviceList.getItem(currentTrackIndex), audioService.getCurrentItem()))
          {
            AudioItem playerItem = audioService.getCurrentItem();
            if (playerItem != null)
            {
              currentTrackIndex = newPlaylist.indexOf(playerItem);
              if (currentTrackIndex == -1)
              {
                currentTrackIndex = newPlaylist.indexOfUri(playerItem.uri);
              }
            }
            else
            {
              currentTrackIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(currentTrackIndex))
          {
            newPlaylist.setCurrentIndex(currentTrackIndex);
          }
        }
        // The new list takes over the service's playback state before it replaces the service's
        // list.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  
  /**
   * Applies manager results: a loaded or expanded playlist replaces the local one with the stored
   * modes, is synced to the service, redrawn and cache-synced; a missing file starts an expansion;
   * an expansion error hides the progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Decided before playlist is replaced: the service gets the new list when it has none or
        // holds the same playlist as the old local one.
        boolean updatePlayer = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist loadedPlaylist = Audio514609_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          startCacheSync();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          // A loaded list is saved back at once; the expanded list is not saved here, since
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (updatePlayer)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayerState();
          // A paused track in this playlist starts the time blink once the list is in place.
          if ((audioService != null) && isPlayingThisPlaylist()
                  && (audioService.getState() == AudioService.PlaybackState.Paused))
          {
            if (blinker != null) { blinker.start(); }
          }
        }
      }
      else if ("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action))
      {
        expandPlaylist();
      }
      else if ("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action))
      {
        boolean updatePlayer = (audioService != null) &&
                ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        Playlist expandedPlaylist = Audio514609_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          startCacheSync();
          updateShuffleIndicator(getSavedShuffleMode());
          updateRepeatIndicator(getSavedRepeatMode());
          if (updatePlayer)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefreshProgress();
      }
      else if ("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // Do nothing.
      }
      else if ("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusString = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
        if (statusString != null)
        {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
          }
        }
      }
    }
  }
  
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  
  /**
   * Turns playback broadcasts into control updates; every broadcast is ignored while the service
   * doesn't hold this playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingThisPlaylist())
      {
        return;
      }
      if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
        intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
        // Preparing resets the time and shows pause, Stopped resets the bar and shows play,
        // Playing refreshes everything, Paused shows play and blinks the time. The list is redrawn
        // after each state change.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
            {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null)
            {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopped clears the title unless it already shows the no_track placeholder.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            refreshPlayerState();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinker != null) { blinker.start(); }
            break;
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          // The position uses the same units as the seek bar maximum taken from getDuration, and
          // defaults to 0 when the extra is missing.
          int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String text = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no_track placeholder; a real text is blanked while
        // the service is stopped and the title shows something other than the placeholder.
        if ((text != null) && (text.length() != 0))
        {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                  && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // Of the remaining actions only ERROR has an effect: its message, when present, replaces the
      // title.
      if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)
              && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }
  
  
  /**
   * On connect the service reference is taken and the controls refreshed, then the playlists are
   * reconciled, pending auto-play is run and both indicators are drawn from the stored modes.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      refreshPlayerState();
      
      if ((audioService != null) && isPlayingThisPlaylist()
              && (audioService.getState() == AudioService.PlaybackState.Paused))
      {
        if (blinker != null) { blinker.start(); }
      }
      
      // Reuse the service's playlist if it is the same list; give ours to the service if it has none.
      if ((playlist != null) && (audioService != null))
      {
        // A non-empty service list that is the same playlist replaces the local object, so the
        // activity and service share one cursor and state; a missing or empty one receives the
        // local list.
        Playlist list = audioService.getPlaylist();
        if ((list != null) && (list.size() != 0))
        {
          boolean samePlaylist = playlist.isSamePlaylist(list);
          if (samePlaylist)
          {
            playlist = list;
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(list);
            }
          }
        }
        else
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        }
        
        // Same auto-play rule as refreshList: start when stopped, or paused on another playlist.
        // Both auto-play requests are cleared afterwards.
        if (autoPlayTrack >= 0)
        {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
          {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          // The pending flag starts track 0 here without checking the service state.
          playTrack(0);
          autoPlayPending = false;
        }
      }  // playlist != null
      
      updateShuffleIndicator(getSavedShuffleMode());
      updateRepeatIndicator(getSavedRepeatMode());
      
    }
    
    
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is reset; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };
  
  
  /**
   * Looks the seek bar up again and, for a service holding this playlist, sets the maximum,
   * position, times and title, and starts the one-second updates while playing; otherwise it
   * disables the bar and shows the no-track state.
   */
  private void refreshPlayerState()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) { return; }
    
    if ((audioService != null) && isPlayingThisPlaylist())
    {
      seekBar.setEnabled(true);
      if (audioService.isPrepared())
      {
        int position;
        int max;
        seekBar.setMax(audioService.getDuration());
        // The title is rewritten from the service when no title view is cached, nothing has been
        // shown, or the placeholder is showing; an existing real title or status stays.
        if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
        {
          setTrackTitle(audioService.getNowPlayingText());
        }
        position = audioService.getCurrentPosition();
        // A position or duration of -1 shows 0:00.
        if (position != -1)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        max = audioService.getDuration();
        if (max != -1)
        {
          setTotalTime(TimeFormatter.format(max));
        }
        else
        {
          setTotalTime("0:00");
        }
        // progressUpdater reposts itself every second while the service plays, so this one post
        // starts the periodic updates.
        if (audioService.isPlaying()) { seekBar.postDelayed(progressUpdater, 1000); }
      }
      else // no track is cued up.
      {
        seekBar.setProgress(0);
      }
      
      // Only user drags seek, and only while the service holds this playlist; the time label
      // follows the drag either way.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          if (fromUser && (audioService != null))
          {
            if (isPlayingThisPlaylist())
            {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
        }
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });
      updatePlayPauseButtons(audioService.isPlaying());
    }
    else
    {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
    
  }
  
  
  /**
   * True for a non-null uri that differs from lastBadHtml. With lastBadHtml null, uri "a" is new;
   * a null uri never is.
   */
  private boolean isNewBadHtml(String newBadHtml)
  {
    return ((newBadHtml != null) &&
            !newBadHtml.equals(lastBadHtml));
  }
  
  
  /**
   * The local playlist is put in the manager's shared slot before the SAVE intent is sent, because
   * the manager saves the list published there.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.SAVE",
            null, this, Audio514609_PlaylistManager.class);
    saveIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", MEDIA_PLAYLIST_FILENAME);
    Audio514609_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  
  /**
   * On connect the cache service selects "audio_cache.dat" and receives "Audio514609_cache.dat"
   * through mergeAndDelete; the cache sync starts only after both calls.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.switchCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete("Audio514609_cache.dat");
      startCacheSync();
    }
    
    
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the flag and connection state are reset; cacheService keeps its reference.
      cacheBound = false;
      cacheConnectionState = null;
    }
  };
  
  
  /**
   * Each tick flips the current-time view between visible and invisible; stopBlinking stops the
   * ticks and leaves the view visible.
   */
  private BlinkController blinker = new BlinkController(new Runnable() {
    public void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = ! blinkVisible;
      }
    }
  });
  
  
  private void stopBlinking()
  {
    // Nothing happens until currentTimeView has been looked up by setCurrentTime.
    if ((blinker != null) && (currentTimeView != null))
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  
  private void resetSeekBar()
  {
    if (seekBar == null)
    {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null)
    {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }
  
  
  /**
   * Updates the bar and time label from the service and reposts itself one second later while it
   * is playing; a missing service or seek bar ends the chain without reposting.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run()
    {
      if (audioService == null) { return; }
      if (seekBar == null) { return; }
      int position = audioService.getCurrentPosition();
      if (position != -1)
      {
        seekBar.setProgress(position);
        setCurrentTime(TimeFormatter.format(position));
      }
      else
      {
        // A position of -1 goes to setProgress, which clamps it to the bar's minimum of 0.
        seekBar.setProgress(position);
        setCurrentTime("0:00");
      }
      if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
    }
  };
  
  
  /**
   * The view is looked up once and cached; without it the call does nothing.
   */
  private void setCurrentTime(String textToDisplay)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(textToDisplay);
    }
  }
  
  
  private void setTotalTime(String textToDisplay)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(textToDisplay);
    }
  }
  
  
  private void setTrackTitle(String textToDisplay)
  {
    // statusText changes even when no title view exists, so the text can still be saved and shown
    // later.
    statusText = textToDisplay;  // Save the track title or status to display.
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(statusText);
    }
  }
  
  
  /**
   * Checks for mounted external storage, a valid non-live item and, for ringtones, telephony, with
   * a toast on each failure, then sends the item, folder and type to SetRingtoneService, whose
   * broadcasts go to SetRingtoneReceiver.
   */
  private void setItemAsSound(int trackIndex, int destinationType)
  {
    final String externalStorageState = Environment.getExternalStorageState();
    if (! Environment.MEDIA_MOUNTED.equals(externalStorageState))
    {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getTypeLabel(destinationType)),
              Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null)
    {
      // The index is validated first, so a stale index from a restored pending request ends in the
      // error toast rather than a lookup failure.
      AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream, getTypeLabel(destinationType)),
                  Toast.LENGTH_LONG).show();
          return;
        }
        // Check for WiFi device without telephony. Cannot set ringtone.
        if (!hasTelephony() && (destinationType == RingtoneManager.TYPE_RINGTONE))
        {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        Intent ringtoneIntent = new Intent(Audio514609.this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
        // The folder may be null. It is passed through as is.
        ringtoneIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", destinationType);
        startService(ringtoneIntent);
      }
      else
      {
        Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  
  
  /** Starts a sync of the playlist's cache states, in place of one that still runs. */
  private void startCacheSync()
  {
    // cancel(true) marks the old task cancelled: its loop stops at the next isCancelled check and
    // its onPostExecute is skipped in favour of onCancelled.
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // activity must be set before execute, because doInBackground reads it straight away.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }
  
  /**
   * Brings the cache state of the playlist items in line with the player and the stored files.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object>
  {
    /**
     * Back-reference used to read the playlist, the services and the recycler view; set by
     * startCacheSync.
     */
    Audio514609 activity;
    
    
    @Override
    protected void onPostExecute(Object arg)
    {
      if (isCancelled()) { return; }
      // The background result is a Boolean telling whether any cache state changed; only then is
      // the list redrawn.
      final boolean DATA_SET_CHANGED = (arg instanceof Boolean) ? (Boolean) arg : false;
      if (DATA_SET_CHANGED && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }
    
    
    @Override
    protected final void onCancelled()
    {
    }
    
    
    @Override
    protected final Object doInBackground(Object[] urls)
    {
      final Playlist LIST = activity.playlist;
      boolean dataSetChanged = false;
      if ((LIST != null) && (activity.cacheService != null))
      {
        // Storage and download policies are read once at the start of each run.
        final boolean OFFLINE_STORAGE_ALLOWED = NetworkPolicy.isStorageAvailable();
        final boolean CACHEING_ALLOWED = NetworkPolicy.isDownloadAllowed();
        // With the audio service available, play states are reconciled as well; without it, only
        // the downloaded files are checked.
        if (activity.audioService != null)  // Is the audio service working?
        {
          // The service's current item is used only when it holds this playlist; otherwise each
          // row is compared against AudioItem.empty().
          final boolean POINTER_ESTABLISHED = LIST.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = POINTER_ESTABLISHED ? activity.audioService.getCurrentItem() : AudioItem.empty();
          final int LIST_SIZE = LIST.size();
          for (int i = 0; i < LIST_SIZE; i++)
          {
            if (isCancelled()) { break; }
            AudioItem item = LIST.getItem(i);
            if (item == null) { continue; }
            final String FROM_URI = item.uri;
            boolean currentlyPlaying = item.isSameAs(currentItem);
            if (activity.cacheService.hasItem(FROM_URI))
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem(FROM_URI);
              // A downloaded flag is cleared when offline storage is unavailable, or the cached
              // file name is empty, or its file no longer exists at the path from getCachedPath.
              if (cacheItem.downloaded)
              {
                // Cache item could have a filename that does not exist on external storage.
                boolean match = ((OFFLINE_STORAGE_ALLOWED
                        && (activity.cacheService != null)
                        && (cacheItem.fileName != null)
                        && (cacheItem.fileName.length() > 0)
                        && (new File(
                        activity.cacheService.getCachedPath(cacheItem.fileName)).exists()))
                );
                if (!match)
                {
                  activity.cacheService.setItemFlag(FROM_URI, false);
                  dataSetChanged = true;
                }
              }
              else  // Item has not been marked as protected.
              {
                // An unflagged item in DOWNLOADED state gets the flag when its file exists, or
                // drops back to NONE when it doesn't; either way the list is redrawn.
                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  boolean match = ((OFFLINE_STORAGE_ALLOWED
                          && (activity.cacheService != null)
                          && (cacheItem.fileName != null)
                          && (cacheItem.fileName.length() > 0)
                          && (new File(
                          activity.cacheService.getCachedPath(cacheItem.fileName)).exists()))
                  );
                  if (match)
                  {
                    activity.cacheService.setItemFlag(FROM_URI, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(FROM_URI, CacheItem.CacheState.NONE);
                  }
                  dataSetChanged = true;
                }
              }  // Item has not been marked as protected.
              
              CacheItem.CacheState state = cacheItem.state;
              // Queued items are downloaded now, but only when downloads are allowed and the track
              // is cacheable and not a live stream.
              if (CACHEING_ALLOWED && (state == CacheItem.CacheState.QUEUED))
              {
                if (item.isCacheable() && !item.type.isLiveStream())
                {
                  activity.cacheService.downloadFile(item.uri);
                }
              }
              else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
              {
                if (!POINTER_ESTABLISHED || !currentlyPlaying)
                {
                  activity.cacheService.setItemStatus(FROM_URI, CacheItem.CacheState.STOPPED);
                  dataSetChanged = true;
                }
              }
            }
            // The service's current item gets STREAMING or PLAYING while it plays, or PAUSED when
            // paused; this also runs for items that have no cache entry.
            if (POINTER_ESTABLISHED)
            {
              if (currentlyPlaying)
              {
                if (activity.audioService.isPlaying())
                {
                  CacheItem.CacheState state = (activity.audioService.isStreaming()) ?
                          CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                  activity.cacheService.setItemStatus(FROM_URI, state);
                  dataSetChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(FROM_URI, CacheItem.CacheState.PAUSED);
                  dataSetChanged = true;
                }
              }
            }
          }
        }
        else  // Audio Service is not working.
        {
          // Without the audio service the same downloaded-file checks run, but play states are
          // left as they are.
          final int LIST_SIZE = LIST.size();
          for (int i = 0; i < LIST_SIZE; i++)
          {
            if (isCancelled()) { break; }
            AudioItem item = LIST.getItem(i);
            if (item == null) { continue; }
            final String FROM_URI = item.uri;
            if (!activity.cacheService.hasItem(FROM_URI)) { continue; }
            CacheItem cacheItem = activity.cacheService.getCacheItem(FROM_URI);
            // Cache item could have a filename that does not exist on external storage.
            if (cacheItem.downloaded)
            {
              boolean match = ((OFFLINE_STORAGE_ALLOWED
                      && (activity.cacheService != null)
                      && (cacheItem.fileName != null)
                      && (cacheItem.fileName.length() > 0)
                      && (new File(
                      activity.cacheService.getCachedPath(cacheItem.fileName)).exists()))
              );
              if (!match)
              {
                activity.cacheService.setItemFlag(FROM_URI, false);
                dataSetChanged = true;
              }
            }
            else  // The item is not protected.
            {
              if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
              {
                boolean match = ((OFFLINE_STORAGE_ALLOWED
                        && (activity.cacheService != null)
                        && (cacheItem.fileName != null)
                        && (cacheItem.fileName.length() > 0)
                        && (new File(
                        activity.cacheService.getCachedPath(cacheItem.fileName)).exists()))
                );
                if (match)
                {
                  activity.cacheService.setItemFlag(FROM_URI, true);
                }
                else
                {
                  activity.cacheService.setItemStatus(FROM_URI, CacheItem.CacheState.NONE);
                }
                dataSetChanged = true;
              }
            }  // The item is not protected.
          }
        }  // Audio Service is not working.
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }
      return new Boolean(dataSetChanged);
    }
  }
  
}
