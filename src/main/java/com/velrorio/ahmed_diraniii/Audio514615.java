/*
 * Runs a playlist screen that lists tracks in a RecyclerView, controls playback through a bound
 * AudioService and keeps per-track cache records current through a bound AudioCacheService. From
 * the same screen the user can set a track as ringtone, notification or alarm sound, share it, or
 * view its details. The playlist is either built here from resource arrays or, when those arrays
 * make it expandable, obtained from a separate playlist manager service that loads, expands and
 * saves it and reports back through local broadcasts. onStart binds both services and registers
 * three local receivers, and onStop undoes each of those steps, so broadcast-driven UI updates
 * only arrive between the two. Shuffle and repeat modes live in shared preferences and are copied
 * onto both the activity's playlist and the service's playlist whenever they change or a new
 * playlist arrives.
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

/**
 * Implements the button click listener and both PlaylistAdapter callbacks, so onCreate registers
 * it on the six control buttons and refreshAdapter passes it to the adapter; playback commands go
 * to the service as startService intents, while state flows back through the receivers below.
 */
public class Audio514615 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /** System listener for playback events. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Turns the player service's local broadcasts into control-bar updates: state changes swap
         * play and pause and start or stop the blink, position broadcasts move the seek bar, and
         * text broadcasts change the title label.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The service-playlist check comes before the action is even examined, so while the
            // shared service plays another screen's playlist none of its broadcasts touch these
            // controls.
            String action = intent.getAction();
            if (!isServiceUsingPlaylist())
                return;
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                // Enum.valueOf needs the STATE extra to be present and to name a PlaybackState
                // constant exactly; a missing or unknown name throws instead of falling through to
                // the default branch.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Playing:
                        // When playing the player should now have a duration
                        updatePlaybackUi();
                        // Playing shows the pause button and ends the paused-state blink so the
                        // current time stays steadily visible.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Preparing is treated as active: the title comes from the service, the pause
                    // button is shown and the position display resets to 0 and 0:00 for the
                    // incoming track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Unlike the Preparing branch, this one looks the seek bar up again when
                        // the field is null, because onStop clears it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the title unless it is the "no track" text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused starts the blinker, whose runnable toggles the current-time label;
                    // the Playing, Preparing and Stopped branches each call stopBlinking to end
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change every row is rebound; recyclerView is assigned in
                // onCreate, before onStart registers this receiver, so it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position shares the units of the seek bar range, which updatePlaybackUi
                    // sets from getDuration, and TimeFormatter turns it into the label text.
                    int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that it becomes an empty title when the service
                // is stopped and the label holds something other than the no-track string; missing
                // or empty text shows the no-track string instead.
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) &&
                            (audioService.getState() ==
                                    AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Ignore the text while the track is stopped
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title as it is.
                String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** System listener for setRingtone events. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's own, a failed load triggers an expansion, and an expansion error ends the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The service-sharing flag is computed before the playlist field is replaced, because
            // isSamePlaylist must compare against the old playlist; a service with no playlist
            // also counts as sharing.
            if ("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service is using our current playlist
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep our repeat and shuffle modes, since the current ones were loaded
                // from the deserialized file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the current playlist from the manager
                Playlist playlist = Audio514615_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the activity, adapter and
                // service untouched.
                if (playlist != null) {
                    // ...and use it
                    Audio514615.this.playlist = playlist;
                    Audio514615.this.playlist.repeatMode = repeatMode;
                    Audio514615.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs after the field is replaced; it hands the new
                    // playlist to the service unless the service plays a different playlist,
                    // carrying over the current track index and player state.
                    syncServicePlaylist(Audio514615.this.playlist);
                    // Refresh the list view
                    refreshAdapter();
                    // The cache sync re-checks every row against the new items and replaces any
                    // sync still running.
                    startCacheSync();
                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());
                    // Update the repeat indicator
                    updateRepeatIndicator(getRepeatMode());
                    // Save the loaded playlist
                    savePlaylist();
                    // If the service was referencing our playlist, now it has the new one, so sync up
                    if (serviceHasPlaylist) {
                        // Uses the flag taken before the replacement, so a service that was on the
                        // old instance of this playlist ends up on the new one with startPosition
                        // reset to 0.
                        audioService.setPlaylist(Audio514615.this.playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the UI
                    updatePlaybackUi();
                    // Blink the current time while paused
                    if ((audioService != null) && isServiceUsingPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist if possible
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Whether the service is using our current playlist
                boolean serviceHasPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Keep our repeat and shuffle modes, since the current ones were loaded
                // from the deserialized file
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Get the current playlist from the manager
                Playlist playlist = Audio514615_PlaylistManager.getCurrentPlaylist();
                // Same steps as the loaded case, except that this branch neither saves the
                // playlist nor refreshes the playback UI and blink; the expand request already
                // asks the manager to save afterwards.
                if (playlist != null) {
                    // ...and use it
                    Audio514615.this.playlist = playlist;
                    Audio514615.this.playlist.repeatMode = repeatMode;
                    Audio514615.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio514615.this.playlist);
                    // Refresh the list view
                    refreshAdapter();
                    startCacheSync();
                    // Update the shuffle indicator
                    updateShuffleIndicator(getShuffleMode());
                    // Update the repeat indicator
                    updateRepeatIndicator(getRepeatMode());
                    // If the service was referencing our playlist, now it has the new one, so sync up
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(Audio514615.this.playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a playlist.
                stopRefreshAnimation();
            } else if ("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status key uses a different prefix from the broadcast action names, and
                // valueOf requires its value to name a PlaylistStatus constant.
                String statusString = intent.getStringExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only an expansion failure has a visible effect, ending the spinner that
                        // expandPlaylist started; save and load failures change nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to continue the
     * pending sound action once the user returns.
     */
    private static final int PICK_WRITE_SETTINGS_FOR_SETTING_RINGTONE_REQUEST = 50;
    /**
     * These three codes are both the storage-permission request codes and the pendingRequestCode
     * values that decide which RingtoneManager type setAsSound applies.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_RINGTONE = 1;
    private static final int PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_ALARM_SOUND = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids tell onContextItemSelected which action was chosen while the item id carries the
     * track index; onCreateTrackContextMenu adds entries only in the ringtone, notification,
     * alarm, share and info groups, and onContextItemSelected also handles the remaining groups.
     */
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    private static final int MENU_GROUP_PLAY_DOWNLOAD = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_ABORT = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAYABLE_ITEM_CLICK = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_REMOVE = 19;

    // Dialog types
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /** The number of milliseconds to wait before refreshing the progress timers. */
    private static final long PROGRESS_UPDATE_TIME = 1000L;

    /**
     * Preference keys under which savePlaylistState stores the player state name and the current
     * track index.
     */
    private static final String PLAYLIST_STATE_NAME = "playerState";
    private static final String PLAYLIST_TRACK_NUMBER_NAME = "currentTrack";

    private static boolean firstRun = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable
     * under the material theme.
     */
    private static AndromoActivity.ThemeHelper themeChecker = new AndromoActivity.ThemeHelper();

    /**
     * A uri that isNewHtml treats as not worth a metadata request; it is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /* The cached toolbar color */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fills it from AppColors.getThemeId, and the share
     * fallbacks pass it to AppColors.getAppName.
     */
    int listeningColor = -1;

    /** Used to launch an external intent and get the result. */
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds one of the PERMISSIONS codes and pendingPermissionCode the track
     * index; -1 in either means no sound action is waiting. Both go into the saved instance state
     * because the activity may be recreated while the settings screen or permission prompt is in
     * front.
     */
    private int pendingPermissionCode = -1;

    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** The current player status message. */
    private String statusText;
    /** The library of songs to play. */
    private Playlist playlist;

    private boolean activityPaused;

    /** Used for the toasts so they don't queue. */
    private Toast toast = null;

    /** The colors used on the button images when on the toolbar. */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * applyThemeColors overwrites both values; the mode indicators use secondaryColor when their
     * mode is off and primaryColor when it is on.
     */
    private int secondaryColor = 0xDFFFFFFF;

    /** Whether we are bound to the player service. */
    private boolean serviceBound = false;
    /** Whether a bind to the player service is in progress. */
    private boolean serviceBinding = false;
    private CacheBinding serviceQueue;

    /**
     * Null until playerConnection connects; it is cleared in onDestroy but not on disconnect or in
     * onStop.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from bindService's return value in onStart and again on connect; while true, onStop
     * unbinds cacheConnection.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The single cache sync in flight; startCacheSync cancels it before starting another and
     * onStop cancels it outright.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Feature switches for the track context menu; each gates both adding its menu item and acting
     * on it in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from fetch
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Recorded in onCreate; stays -1 when no default display was returned.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating remembers a spinner request made before the menu exists so
     * onCreateOptionsMenu can start it later; needRefreshAction decides whether the refresh item
     * stays in the menu; playlistExpandable marks a playlist that comes from the manager rather
     * than straight from resources.
     */
    private boolean refreshAnimating;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Views are looked up lazily, and onStop clears seekBar and trackTitleView so they are looked
     * up again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to the player service; on connect it reconciles the activity's playlist with the
     * service's and carries out any autoplay request that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Retrieve and store the service reference once the player service is bound.
         * @param className The name of the class the service is implemented by.
         * @param service The service binding.
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Create a reference to the service object from the binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // Marks the binding as live; playTrack binds again only while this is false.
            serviceBound = true;
            updatePlaybackUi();
            // Restores the blink when the service is already paused on this playlist, for example
            // when the screen is reopened during a pause.
            if ((audioService != null) && isServiceUsingPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null)
                    blinker.start();
            }
            // An empty service receives our playlist without autostart, while a service already
            // holding the same playlist keeps its instance and the activity and adapter switch to
            // it, so both sides share one current index.
            if ((playlist != null) && (audioService != null)) {
                // Service playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has an empty playlist
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    // Give the service our playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // If there is already a playlist, then use it
                else {
                    // A service holding a different playlist is left alone here; the autoplay step
                    // below may still replace it through playTrack.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Make the activity playlist refer to the service playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack comes from the intent on a fresh start and plays only when the
                // service is stopped or paused on another playlist; either way it is consumed. For
                // example, a request for track 3 while the service is paused on this same playlist
                // leaves playback untouched and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    // Reset the flags
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn even without a playlist, because the modes are read from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected it selects the cache file and starts the
     * first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Create a reference to the service object from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // Set the file name used for cache lookups
            audioCacheService.switchCurrentFile("audio_cache.dat");
            // Called after the shared cache file has been selected, and the sync starts only after
            // both calls, so it reads the resulting state.
            audioCacheService.mergeAndDelete("Audio514615_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            serviceQueue = null;
        }
    };
    /**
     * Each tick toggles the current-time label between visible and invisible; BlinkController sets
     * the timing, it is started in the paused state and stopped through stopBlinking.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every PROGRESS_UPDATE_TIME milliseconds only
     * while the service reports playing, so the loop ends by itself once playback pauses or stops;
     * a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME);
                }
            }
        }
    };
    /** Used to toggle the blink of the current time. */
    private boolean blinkVisible = false;
    private boolean autoPlayPending;
    // The track to play upon connecting
    private int autoPlayTrack = -1;

    /**
     * True while the info dialog is open; saved with the trackInfo strings so onPrepareDialog can
     * refill a dialog the platform restores after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched; it is saved as a Parcelable, and onPrepareDialog
     * reads it each time the progress dialog is shown to start the fetch.
     */
    AudioItem pendingItem;
    /* Our AsyncTask to retrieve meta-data */
    TrackInfoTask trackInfoTask;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // onStart registers all three receivers through this manager and onStop unregisters them,
        // so the broadcasts stay inside the app process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio514615_activity_title);

        // The control bar is a ViewStub inflated in place; an inflated id of NO_ID leaves the
        // inflated layout with its own ids, which the later lookups of play, seekbar and the
        // labels rely on.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons switches
        // their visibility on every state change.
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
        // prev, next and the two mode indicators are not cached; onClick tells all six buttons
        // apart by view id.
        ImageButton imageButton;
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // recyclerView is expected in the layout; several methods call getAdapter on it without
        // checking for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; the -1 field default marks it as unresolved.
        if (listeningColor == -1) {
            listeningColor = AppColors.getThemeId(this);
        }
        // restore is true when the saved state had track info showing or a fetch in progress;
        // together with showingTrackInfo it switches the playlist load's maximum age from one day
        // to 0.
        boolean restore;
        if (icicle != null) {
            restore = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restore;
            // The key spelling must match the one written in onSaveInstanceState exactly.
            lastBadHtml = icicle.getString("LastBad7Html");
            pendingItem = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            // A pending fetch also counts as restoring; the recreated progress dialog reads
            // pendingItem again in onPrepareDialog.
            if (pendingItem != null)
                restore = true;
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            // Restore the status text
            statusText = icicle.getString("StatusText");
            // setTrackTitle stores statusText again, so restoring writes back the same value and
            // shows it in the label.
            if (statusText != null)
                setTrackTitle(statusText);
            // Restore the refresh state
            refreshAnimating = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = icicle.getInt("PendingRequestCode", -1);
            pendingPermissionCode = icicle.getInt("PendingPermissionCode", -1);
        } else {
            restore = false;
        }

        // Get a one-time AutoPlay request
        Intent intent = getIntent();
        // Read only on a fresh start, because after recreation getIntent returns the same intent
        // and would replay the same autoplay request.
        if ((intent != null) && (icicle == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent; the receiver
        // registered in onStart picks up that result instead.
        if (!Audio514615_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable list is built by the manager service; a plain one is built right here
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio514615_track_types,
                    R.array.Audio514615_track_files);
            // If expandable
            if (playlistExpandable) {
                // Need a refresh action in the menus
                needRefreshAction = true;
                // Load the saved playlist only if it is less than 24 hours old,
                // unless track info is being shown
                long maxPlaylistAge = ((!showingTrackInfo && !restore) ? 86400000L : 0L);
                // If the manager answers PLAYLIST_NOT_LOADED, the receiver falls back to
                // expandPlaylist.
                loadPlaylist(maxPlaylistAge);
            } else {
                // Build the playlist from the static resources
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                // The same id string is used in expandPlaylist, so both ways of building yield a
                // playlist with one id.
                builder.id = "Audio514615/playlist_953766_833103_514615";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio514615_track_files,
                        R.array.Audio514615_track_titles,
                        R.array.Audio514615_track_descriptions,
                        R.array.Audio514615_track_types);
                // The builder takes the current preference modes, so a fresh resource playlist
                // starts with the user's shuffle and repeat settings.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                // Populate the adapter
                refreshAdapter();
            }
        } else {
            // After recreation the expandable flag and the refresh need come from the saved state
            // instead.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio514615_track_types,
                        R.array.Audio514615_track_files);
                // We need a refresh action in the menus
                needRefreshAction = playlistExpandable;
            }
            // Show the progress icon while the manager is busy
            if (Audio514615_PlaylistManager.isExpanding(this)) {
                // Before the menu exists this only sets refreshAnimating, which
                // onCreateOptionsMenu acts on.
                startRefreshAnimation();
            }
        }

        // This lets the volume keys work normally
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Sync up with the theme
        applyThemeColors(-1);
    }

    /**
     * A tint of -1 keeps the bar's current background; bodyText goes on as the control color, and
     * -1 there makes applyThemeColors read the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int tint, int bodyText) {
        // Save color
        if (tint != -1) {
            toolbarColor = tint;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyText);
    }

    /**
     * Resolves primaryColor, derives secondaryColor from it and tints every control. An argument
     * of -1 means read the color from the toolbar theme; when no toolbar theme resolves (id 0) the
     * previous primaryColor is kept, and secondaryColor then equals primaryColor.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }
        secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId),
                    this.primaryColor);
        }

        // Update controls
        ImageView imageView;

        // Play, pause, skip buttons and the labels take primaryColor; the two mode indicators take
        // secondaryColor here, and updateShuffleIndicator and updateRepeatIndicator recolor them
        // by mode later.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Save instance state before rotating.
     * @param outState The state bundle to store the data in.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Save refresh animation state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingPermissionCode", pendingPermissionCode);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Updates the current time text.
     * @param position The formatted position.
     */
    private void setCurrentTimeText(String position) {
        // The view is looked up once and cached; before the controls exist the text is simply
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(position);
        }
    }

    /**
     * Updates the total time text.
     * @param position The formatted duration.
     */
    private void setTotalTimeText(String position) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(position);
        }
    }

    private void setTrackTitle(String title) {
        // statusText mirrors the label so it survives recreation and lets the receivers compare it
        // with the no-track string.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0)
            return;
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index, which onContextItemSelected reads back with
        // getItemId; an invalid index yields an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices without telephony, matching the same check
            // in setAsSound.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the playlist to index, hands the playlist to the service and sends the play action
     * with that index. The item is looked up through the adapter, so nothing is sent before
     * refreshAdapter has set one or while audioService is null, although the playlist's current
     * index still moves first.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
            item = adapter.getItem(index);
        else
            item = null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Play the selected song.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio514615.this,
                    audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // Without a live binding the same play intent is also used to bind; updatePlaybackUi
            // then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shows either the play or the pause button.
     * @param isPlaying true if playback is active, false if it is not
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause replaces play only when the service is active and on this playlist; in every other
        // case play is shown.
        boolean btnActive = (isPlaying && isServiceUsingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (btnActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (btnActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the control bar from the service: range, position, times, title and buttons when
     * the service plays this playlist, or a reset no-track state otherwise. It also starts the
     * progress loop while playing, and does nothing when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceUsingPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are queried only once the player is prepared; before that
                // the bar sits at 0 and the time labels keep their text.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it still
                    // reads the no-track string, so an error message set by the receiver stays
                    // visible.
                    if (trackTitleView == null ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // -1 from the service means no position is known and maps to 0 and 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        // Starts the progress loop, which stops reposting itself once the service
                        // no longer reports playing.
                        seekBar.postDelayed(progressUpdater, PROGRESS_UPDATE_TIME);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every refresh; only user drags seek, and only
                // while the service plays this playlist, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                                                boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isServiceUsingPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset state: seeking disabled, times at 0:00, no-track title, blink stopped, and
                // all rows rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /** Whether the service is playing our playlist. */
    private boolean isServiceUsingPlaylist() {
        // isSamePlaylist decides sameness, which need not mean the same instance;
        // syncServicePlaylist uses isIdenticalTo for instance identity.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Show a dialog with a message, using the same handler for both buttons.
     *
     * @param message The string message text to display.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener mainHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Both buttons call mainHandler, which tells them apart by its which argument; back or an
        // outside touch goes to cancelHandler.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, mainHandler)
                .setNegativeButton(android.R.string.cancel, mainHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Writes the first fully visible row and, when a playlist exists, its player state name and
     * current index to this activity's private preferences; when no row is fully visible, row 0 is
     * stored. refreshAdapter reads listIndex back.
     */
    private void savePlaylistState() {
        // Save the state of the list view and current track prefs
        if (layoutManager != null) {
            // Get the visible item index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // If none are visible
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Write the list position
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Write the player state
                        editor.putString(PLAYLIST_STATE_NAME, playlist.playerState.name());
                        // Write the current track number
                        editor.putInt(PLAYLIST_TRACK_NUMBER_NAME, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk when onPause returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * One Toast is reused so rapid messages replace each other instead of queuing; null or empty
     * messages are skipped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 writing system settings needed no runtime grant, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the pending action and track, then asks the user to open the system write-settings
     * screen for this package. The result comes back to onActivityResult under the PICK request
     * code; every cancel path clears both pending values.
     */
    private void requestWriteSettingsPermission(final int permissionsType, final int index) {
        // Track the requested action
        pendingRequestCode = permissionsType;
        pendingPermissionCode = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                manageIntent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                                // The result continues the requested operation
                                startActivityForResult(manageIntent, PICK_WRITE_SETTINGS_FOR_SETTING_RINGTONE_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // If user cancelled, then cancel the requested actions
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                            default: {
                                // If user cancelled, then cancel the requested actions
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // If user cancelled, then cancel the requested actions
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: makes sure external storage write permission is granted,
     * then calls setAsSound. When it is missing, a rationale dialog or the system prompt appears
     * and onRequestPermissionsResult finishes the action; when already granted the sound is set at
     * once and both pending values are cleared.
     */
    private void requestStoragePermission(final int permissionsToRequest, final int index) {
        // Track the requested action
        pendingRequestCode = permissionsToRequest;
        pendingPermissionCode = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingRequestCode, set above to permissionsToRequest,
                                        // doubles as the request code so
                                        // onRequestPermissionsResult can pick the sound type from
                                        // it.
                                        ActivityCompat.requestPermissions(Audio514615.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // If user cancelled, then cancel the requested actions
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                    default: {
                                        // If user cancelled, then cancel the requested actions
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // If user cancelled, then cancel the requested actions
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionsToRequest);
            // The pending values stay set here; onRequestPermissionsResult uses the index and then
            // clears them.
            return;
        }
        // Permission already granted, so set the sound now
        switch (permissionsToRequest) {
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_NOTIFICATION_SOUND:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_ALARM_SOUND:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code names the sound type and pendingPermissionCode supplies the track
        // index; a denial or an empty result array sets nothing, and both pending values are
        // cleared in every case.
        switch (requestCode) {
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the write settings permission was granted, then continue the
        // requested ringtone setting.
        switch (requestCode) {
            case PICK_WRITE_SETTINGS_FOR_SETTING_RINGTONE_REQUEST: {
                // Only the write-settings grant is checked here; requestStoragePermission checks
                // storage next and may prompt again before the sound is set.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                        requestStoragePermission(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    // If user cancelled, then cancel the requested actions
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The superclass sees every result after this class has handled its own request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets a playlist item as a ringtone, notification or alarm sound.
     * @param index The index of the item.
     * @param ringtoneType The type of ringtone to set.
     */
    private void setAsSound(int index, int ringtoneType) {
        // The external storage is required to do anything.
        String externalStorageState = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for ringtones a phone present; each failure shows a long toast.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager ones, so callers pass only those.
                        Toast.makeText(Audio514615.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Devices without a phone can't set a ringtone
                        if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(Audio514615.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // Do the work on the service
                            Intent intent = new Intent(Audio514615.this, SetRingtoneService.class);
                            // The service receives the item as a Parcelable together with the
                            // playlist folder and the RingtoneManager type; its outcome arrives as
                            // the RINGTONE_SET or ERROR broadcast.
                            intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio514615.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio514615.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio514615.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Receives fetched metadata, fills the trackInfo fields and opens the info dialog. Task and
     * pending item are cleared first, so cancelling the progress dialog after this point finds no
     * task to cancel.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Called when the info task is finished
        this.trackInfoTask = null;
        this.pendingItem = null;
        // The dialog work is posted through handler so it runs on the main thread whichever thread
        // calls this method.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the progress dialog
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String shoutcastString = "";
                    // Stream metadata is used only when present and not the shared empty instance;
                    // then the stream's song title follows the item title after two line
                    // separators.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                item.title + lineSeparator + lineSeparator +
                                        metadata.getSongTitle() :
                                item.title;
                        // Stacks the online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, one per line.
                        shoutcastString =
                                getString(metadata.status != 0 ?
                                        R.string.metadata_status_online : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // The tag fields are blanked, so this path shows only title, stream status and
                    // description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the fields only while it is true.
                    showingTrackInfo = true;
                    // Display the data we've collected
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether to request stream metadata.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemId) {
        // Each handled entry sets result to true; anything still false is passed to the
        // superclass.
        boolean result = false;
        switch (itemId.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The list position is saved before the refresh so refreshAdapter can scroll back
                // to it when the expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // The repeat menu entries act only when a playlist exists, unlike the repeat
                    // button in onClick.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Share text prefers the service's now-playing title plus a shareable uri; without a
            // prepared service it describes the playlist's current item; a still-empty text falls
            // back to the app name. For example title T and uri U give the listening_to text for T
            // followed by a space and U.
            case R.id.share: {
                String share = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    // Add the current listening status
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    // Add the stream url if any
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && item.hasSharableUri()) {
                        if (share.length() > 0)
                            share += " ";
                        share += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    share = describeItem(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to, AppColors.getAppName(this, listeningColor));
                }
                // Sent as plain text through ACTION_SEND, leaving the choice of receiving app to
                // the system.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop entry is consumed even when no service is bound and nothing is sent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio514615.this,
                            audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(itemId);
        }
        return result;
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. A playlist
     * carrying only this screen's id, modes and owner is set as the manager's current one first,
     * and the manager is told to save to the same file that loadPlaylist and savePlaylist use;
     * PLAYLIST_EXPANDED or an ERROR broadcast stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio514615_PlaylistManager.class);
        // Create the playlist that the manager expands
        Playlist.PlaylistBuilder builder =
                new Playlist.PlaylistBuilder(this);
        builder.id = "Audio514615/playlist_953766_833103_514615";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Push it into the manager
        Audio514615_PlaylistManager.setCurrentPlaylist(builder.build());

        // Fill out the intent
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio514615_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio514615_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio514615_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio514615_track_types);
        // This file name must match the ones in loadPlaylist, savePlaylist and the playlist load
        // intent built for downloads.
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514615_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service
        startService(intent);
        // Start the refresh animation
        startRefreshAnimation();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, scrolls to the saved
     * position and then handles pending autoplay. Autoplay runs here as well as in
     * onServiceConnected because either the playlist or the service may arrive second, and the one
     * that completes the pair performs it.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        // Populate the adapter
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio514615));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when savePlaylistState has never run.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Don't clear this in case the service has not yet come up
        if ((playlist != null) && (audioService != null)) {
            boolean serviceHasPlaylist;
            // With autoPlayTrack 2 and the service stopped, track 2 plays and the request is
            // cleared; with the service paused on this same playlist nothing plays but the request
            // is still cleared.
            if (autoPlayTrack >= 0) {
                // Check if the service has the same playlist
                serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If service is stopped, or paused on a different playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request at all the method returns here, before autoPlayPending is reset.
                if (!autoPlayPending)
                    return;
                // Check if the service has the same playlist
                serviceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // If service is stopped, or paused on a different playlist
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running info fetch and drops the service reference; the service bindings
        // were already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercasing the activity type gives the analytics event prefix audio_event.
     */
    private static String getEventPrefix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514615_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onClick(View view) {
        // Dispatches the control bar buttons by view id; clicks arriving without a view are
        // ignored.
        if (view != null) {
            Intent intent;
            int viewId = view.getId();
            // Play hands our playlist to the service first, so it replaces whatever list the
            // service held, and resumes at the playlist's current index, or 0 without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Set the service's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    int trackIndex = (playlist != null) ?
                            playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // The skip buttons go through the service only when it plays this playlist;
                // otherwise only the local current index moves and the rows are redrawn, without
                // starting playback.
                if (isServiceUsingPlaylist()) {
                    intent = new Intent(
                            audioService.getPreviousAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
                // Otherwise move within our own playlist
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio514615.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServiceUsingPlaylist()) {
                    intent = new Intent(
                            audioService.getNextAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
                // Otherwise move within our own playlist
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(Audio514615.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new one.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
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

    /**
     * Returns the shared preferences object for this activity.
     * @return the preferences
     */
    private SharedPreferences getPrefs() {
        // A named preference file, so any activity opening this name shares the modes, unlike
        // getPreferences, which is private to this activity class and holds the list position.
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the repeat mode setting for the playlist and audio service.
     * @return the current mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Preferences decide the mode whenever they exist, with OFF as the default for a missing
        // key; the playlist and service fallbacks apply only when no preferences object is
        // returned. A stored name that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode repeatMode = null;
        // First try the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // If couldn't get mode
        if (repeatMode == null) {
            // First try getting from the playlist
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            // otherwise get from service
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            // otherwise use the default
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Gets the shuffle mode setting for the playlist and audio service.
     * @return the current mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup order as getRepeatMode, reading the PLAYLIST_MODE key with SEQUENTIAL as the
        // default.
        Playlist.ShuffleMode shuffleMode = null;
        // First try the preferences
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        // If couldn't get mode
        if (shuffleMode == null) {
            // First try getting from the playlist
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
                // otherwise get from service
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            // otherwise use the default
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sequential draws the shuffle icon tinted with secondaryColor; shuffle keeps whatever icon is
     * set and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffles each on SHUFFLE,
     * redraws the indicator and saves the name under PLAYLIST_MODE. Choosing SHUFFLE again
     * reshuffles; with no activity playlist the service's list is shuffled on its own.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // When both are the same object, the service's copy is not shuffled again, because
        // it was already shuffled through ours.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously so the next getShuffleMode call reads the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Returns a name for a ringtone type.
     * @param ringtoneType The type of ringtone for the item.
     * @return A string describing the type of ringtone.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Any other type is rejected with IllegalArgumentException rather than given a
                // name.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When visible, share is pinned to the action bar with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show this
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured so the spinner methods can expand or collapse its action
        // view, and a spinner requested earlier starts now; without the refresh action the item is
        // removed and the field cleared, which turns those calls into no-ops.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called before the menu is shown. We use it to determine the state of the checkboxes. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        // The checks are recomputed from preferences every time the menu opens, so they follow
        // changes made through the indicator buttons.
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        // Check the repeat mode
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null) {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any mode other than ONE_TRACK or ALL_TRACKS checks the off item.
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateTrackContextMenu; -1 marks an entry
        // that is not tied to a track and goes straight to the superclass.
        int audioItemIndex = item.getItemId();
        if (audioItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case MENU_GROUP_INFO:
                // Only pendingItem is set and the progress dialog shown; onPrepareDialog starts
                // the fetch that matches the item's type.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(audioItemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_RINGTONE:
                // Setting a sound takes two steps: the write-settings grant first when it is
                // missing, returning through onActivityResult, then storage permission in
                // requestStoragePermission, which finally calls setAsSound.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_RINGTONE,
                                audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_RINGTONE,
                                audioItemIndex);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_NOTIFICATION_SOUND,
                                audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_NOTIFICATION_SOUND,
                                audioItemIndex);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_ALARM_SOUND,
                                audioItemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_WRITE_SETTINGS_FOR_SETTING_ALARM_SOUND,
                                audioItemIndex);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    // Share the selected item in the list, not the current playback item
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(audioItemIndex);
                        if (item1 != null) {
                            String share = describeItem(item1);
                            if (share.length() == 0)
                                share = getString(R.string.listening_to, AppColors.getAppName(this, listeningColor));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Queues a download that starts playback when done. The autoplay PendingIntent targets
            // the service's play action with the track index, playlist id, the manager's action
            // prefix and a nested PendingIntent for loading the playlist file; each PendingIntent
            // gets its own IdGenerator request code so they do not replace one another.
            case MENU_GROUP_PLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(audioItemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist1 = playlist;
                        String title = item1.title;
                        // Build the autoplay action
                        Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", audioItemIndex);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        if (playlist1 != null)
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID",
                                    playlist1.id);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio514615_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                        // Create the playlist reload action
                        Intent playlistIntent = Audio514615_PlaylistManager.createLoadIntent(this,
                                "Audio514615_playlist.json");
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is queued directly;
                            // otherwise an intent starts the cache service with the same uri and
                            // autoplay intent.
                            if (audioCacheService != null)
                                audioCacheService.enqueueDownload(item1.uri, false, true, autoplayIntent);
                            else {
                                Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item1.uri);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                // A plain download without autoplay, limited like the previous case to cacheable
                // items that are not live streams.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(audioItemIndex);
                    if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(item1.uri);
                        else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item1.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_ABORT:
                // Abort needs a bound cache service; unlike download and remove, there is no
                // intent path.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item1 = playlist.getItem(audioItemIndex);
                    if (item1 != null) {
                        audioCacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAYABLE_ITEM_CLICK:
                playTrack(audioItemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(audioItemIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio514615.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_REWIND:
                // For the service's current track the player seeks to 0 and the stored progress is
                // reset; for any other row only the cached progress is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(audioItemIndex)) {
                        // Move the service back to the beginning
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(audioItemIndex), 0);
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(audioItemIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Deletes the cached copy directly when the cache service is bound, otherwise through
            // a DELETE intent to it.
            case MENU_GROUP_REMOVE:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(audioItemIndex);
                    if (item1 != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(item1.uri);
                        else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the event.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so refreshAdapter can
        // restore the list position later.
        savePlaylistState();
        activityPaused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on restart: a manager status of EXPANDED triggers a
        // new expansion, SAVED a reload of a file up to a day old, and any other status leaves it
        // as is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio514615_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Load the saved playlist.
     * @param maxPlaylistAge the maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxPlaylistAge) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which the
        // receiver turns into a playlist swap or an expansion.
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.LOAD",
                null, this, Audio514615_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514615_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // text fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Both dismiss paths clear showingTrackInfo so the dialog is not
                                // refilled after the next recreation.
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
            case TRACK_INFO_PROGRESS_DIALOG: {
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog builds a fresh one; the fetch itself starts in onPrepareDialog.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel the running info task
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                }
                            }
                        }
                );
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Each section shows its heading, rule and text only when its string is non-empty
                // and hides all three otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;
                    // Title
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text instead.
                        textView.setText((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View headerView;
                    View horizontalRule;
                    // Artist
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Album
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Year
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Shoutcast Status
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Description
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    horizontalRule = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(
                            R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after layout, once the description has
                                // a height, restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (horizontalRule != null)
                            horizontalRule.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case TRACK_INFO_PROGRESS_DIALOG: {
                // Each showing of the progress dialog starts one fetch for pendingItem: live
                // streams get a metadata request unless their uri equals lastBadHtml, assets are
                // read through an asset file descriptor, and other items are read as a stream.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Only fetch the stream metadata if it is worth trying
                        if (isNewHtml(audioItem.uri)) {
                            this.pendingItem = audioItem;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio514615TrackMetadataListener(this, audioItem));
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            // Use empty metadata
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        this.pendingItem = audioItem;
                        TrackInfoCallback listener = new Audio514615TrackInfoListener(this, audioItem);
                        // Read the tags from the asset or from the stream
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            this.trackInfoTask = task;
                            try {
                                String url = audioItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // For example folder music and uri a.mp3 give music/a.mp3; a null
                                // or empty folder leaves the uri as the path.
                                String path = (folder != null && !"".equals(folder)) ?
                                        folder + "/" + url : url;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and a fallback posted through handler shows the track
                                // with basic info.
                                ioe.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingItem = null;
                                // Show the track with basic info
                                if (handler != null) {
                                    handler.post(new Audio514615TrackInfoFallback(this, audioItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed and a toast shown.
                    if (handler != null) {
                        handler.post(new Audio514615TrackInfoErrorToast(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner again into the same container once the base activity signals a delayed
        // load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player and cache services and registers the three local receivers, each only
        // if not done yet, then refreshes the controls; serviceBinding prevents a second bind
        // while the first is still connecting.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure we have a service bound to this activity
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // The flag takes bindService's return value, so a failed bind is not unbound in
            // onStop.
            cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The action list must match the actions AudioServiceReceiver tests; each filter also
            // adds CATEGORY_DEFAULT.
            IntentFilter audioServiceFilter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Audio514615_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // A running cache sync is cancelled before the cache service it reads is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, where serviceBinding is true before any
        // connection arrives.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        // Views are dropped so updatePlaybackUi and setTrackTitle look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        // Stop the spinner
        stopRefreshAnimation();
    }

    /** Stops blinking the current time and leaves it visible. */
    private void stopBlinking() {
        // After stopping, the label is forced visible whatever phase the blink was in.
        if ((blinker == null) || (timeCurrentView == null))
            return;
        blinker.stop();
        timeCurrentView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the mode on the service and our playlist, redraws the indicator and saves the name
     * under REPEAT_MODE; a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Builds title (artist, album, year) from the parts that are present, appends a shareable uri,
     * and uses the bare uri when there is no title. For example title Song, artist A and year 1999
     * give Song (A, 1999). The result always goes through the listening_to format string, even for
     * a null item.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                // Get the additional info
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Add the artist, album, and year info to the title if available
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum)
                            title = title + ", " + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear)
                            title = title + ", " + year;
                    } else if (hasYear)
                        title = title + year;
                    title = title + ")";
                }
                result = title;
                // Add the url of a radio station
                boolean isRadioStation = item.hasSharableUri();
                if (isRadioStation) {
                    if (result.length() > 0)
                        result += " ";
                    result += item.uri;
                }
            } else {
                String url = item.uri;
                // Use the url if specified
                if ((url != null) && (url.length() > 0))
                    result = item.uri;
            }
        }
        return getString(R.string.listening_to, result);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        Resources res = getResources();
        String[] result =
                res.getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; the final
     * setColorFilter tints OFF with secondaryColor and the other two with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Collapsing the action view ends the spinner, and clearing refreshAnimating keeps a later
     * onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * With the menu item present the spinner starts now; otherwise refreshAnimating defers it to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else
            refreshAnimating = true;
    }

    /**
     * The playlist is placed in the manager's static current slot before the intent starts, since
     * the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.SAVE",
                null,
                this,
                Audio514615_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514615_playlist.json");
        // Push the playlist into the manager
        Audio514615_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track.
     * @param newPlaylist The loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over while either the service or the new playlist is null.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // This compares against the playlist field, which the callers have already
                // replaced with newPlaylist. Only a service playlist that is another object goes through
                // the index remapping below.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // Nothing to sync if the service plays another playlist
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Obtain the index of the current item from the service...
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // ...and if it is not the current item, then look it up
                    if ((currentIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        // If the service's index 4 does not hold its current item X and X sits at
                        // 6 in the new list, the new index becomes 6; when index 4 does hold X, 4
                        // is used as is. The lookup tries indexOf first and the uri second.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // If not found by reference, try again by url
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Move the pointer to the current track
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // An index of -1 or one outside the new list leaves its current index
                        // unchanged.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show it
                // without waiting for a broadcast.
                newPlaylist.playerState = audioService.getState();
            }
            // Share the same playlist instance with the service
            audioService.setPlaylist(newPlaylist);
            // Every hand-over of a playlist to the service in this class resets startPosition
            // to 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Needs the cache service to map a cache file name to a path; a null or empty name, or no
     * service, counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) only requests a stop; the old task checks isCancelled between items, and
        // AsyncTask skips onPostExecute once a task is cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The activity is set before execute so doInBackground can reach its fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /** Brings the cache states of the playlist items up to date. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity, whose playlist and service fields the background loop reads
         * directly.
         */
        Audio514615 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean networkAvailable = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is only read together
                    // with isServicePlaylist, so the empty item has no effect on the outcome.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone, or whose storage
                                // is unavailable, loses the flag; a DOWNLOADED record without the
                                // flag gains it when the file exists and drops to NONE when it
                                // does not.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // QUEUED downloads start only when downloads are allowed and the
                                // item is cacheable and not live; a PLAYING or STREAMING record
                                // that is not the service's current item becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item is stamped STREAMING, PLAYING or PAUSED
                            // from the player; when the player is neither playing nor paused its
                            // record is left alone.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same storage reconciliation without playback states; records that already
                    // agree with storage are skipped without counting as a change.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The raw AsyncTask type returns Object, so the flag is boxed and onPostExecute casts
            // it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and at least one record changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
