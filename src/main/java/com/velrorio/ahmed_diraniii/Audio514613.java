/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound audio
 * service, with download state kept by a second bound cache service. The playlist is built on the
 * spot from resource arrays, or, when those arrays need expanding, is loaded or expanded by a
 * playlist manager service that answers through local broadcasts handled by
 * PlaylistManagerReceiver. Playback changes come back through AudioServiceReceiver and update the
 * seek bar, times, title and play/pause buttons, while CacheSyncTask lines up each track's cache
 * state in the background. Bindings and receivers are set up in onStart and released in onStop. A
 * request to set a track as a ringtone, notification or alarm sound is carried across the
 * write-settings and storage-permission steps in pendingRequestCode and pendingTrackIndex.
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
 * The activity is its own click listener for the transport and mode buttons, and
 * refreshPlaylistView passes it three times to PlaylistAdapter: as context, as the row click
 * listener and as the context menu listener.
 */
public class Audio514613 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.PlaylistContextMenuListener {

    // Dialog ids
    private static final int DLG_TRACK_INFO = 2;
    /**
     * Managed dialog ids. The progress dialog is shown first; onPrepareDialog starts a fetch for
     * it, and showTrackInfo then removes it and shows the info dialog.
     */
    private static final int DLG_GETTING_TRACK_INFO = 3;

    // Request code used when returning from the Write Settings screen
    private static final int REQ_WRITE_SETTINGS = 50;

    // Permission request codes for setting a sound
    private static final int REQ_SET_RINGTONE = 1;
    /**
     * These codes are passed to requestPermissions and kept in pendingRequestCode, so
     * onRequestPermissionsResult and checkStoragePermissionThenSet can map each one back to a
     * RingtoneManager sound type.
     */
    private static final int REQ_SET_NOTIFICATION = 2;
    private static final int REQ_SET_ALARM = 3;

    // Context menu group ids
    private static final int RINGTONE_ID = 1;
    /**
     * Group ids select the action in onContextItemSelected. In every menu item added here, the
     * item id holds the playlist index of the row rather than an id of its own.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int ALARM_ID = 3;
    private static final int SHARE_ID = 4;
    private static final int TRACK_INFO_ID = 6;
    private static final int PLAY_WHEN_DOWNLOADED_ID = 11;
    private static final int CACHE_ID = 12;
    private static final int CANCEL_DOWNLOAD_ID = 13;
    private static final int PLAY_ID = 14;
    private static final int PLAY_TITLE_ID = 15;
    private static final int PAUSE_PLAYBACK_ID = 16;
    private static final int STOP_PLAYBACK_ID = 17;
    private static final int RESET_PROGRESS_ID = 18;
    private static final int DELETE_CACHED_ID = 19;

    private static boolean enabledByDefault = true;
    /**
     * A single static helper shared by all instances; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Set from the dominant swatch colour in onToolbarSwatchReady and used as the background of
     * the player bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored, and compared with the "no track"
     * string to decide whether a new title may replace it.
     */
    private String statusText;
    /**
     * Set from the binder on connection and cleared only in onDestroy. Many callers check it for
     * null, because the service can be missing before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True as soon as bindService reports success in onStart, before the connection callback runs.
     * It is cleared on disconnect and in onStop so the next start binds again.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Each of these receivers is created and registered in onStart only while null, and
     * unregistered and nulled in onStop, so one start/stop pair registers each receiver once.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds at most one running sync. startCacheSync cancels the old task before replacing it, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the info dialog, inflated once in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The texts and the scroll offset of the info dialog. They are written into the saved state
     * and read back in onCreate, so a recreated activity shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. When non-null, the progress dialog starts a fetch for it.
     * It is saved as a Parcelable, and after a restore it makes onCreate load the playlist with a
     * zero age limit.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * When a live stream's uri equals this value, the metadata fetch is skipped and empty metadata
     * is shown. It is saved and restored under its own key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onCreate and onRestart load through the manager and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist view is refreshed,
     * and the flag is then cleared.
     */
    private boolean playFirstOnConnect;
    private boolean configurationRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation when it sees this flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should show its content. OK or cancel clears it, and
     * onPrepareDialog fills the dialog views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It is replaced by the service's instance when both describe the
     * same playlist, and by the manager's result after a load or an expansion.
     */
    private Playlist playlist;
    private CacheBinding playbackListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * A value of -1 means not resolved yet; onCreate fills it from the theme. The share actions
     * pass it to AppColors.getAppName.
     */
    int accentColor = -1;
    /**
     * A value of -1 means no sound request is pending. Both fields are saved, because the
     * write-settings screen can outlive this activity instance.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start with the same value and are replaced by applyToolbarColors. The transport buttons
     * use the active colour; the shuffle and repeat indicators use the inactive colour when off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart skips binding if either is set, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by the context menu. Each disabled action is neither offered nor
     * carried out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Current phase of the blinking time label, flipped on each run of the blinker.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor during construction, so it posts to the main thread.
     * It is used to move dialog changes out of onPrepareDialog.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start so a
     * rotation does not replay it. A value of -1 means none, and it is reset to -1 after one
     * attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the activity and the service settle on one playlist. An empty service playlist
     * receives the activity's playlist. If both describe the same playlist, the activity adopts
     * the service's instance so the current index and player state match what is playing. Any
     * pending autoplay runs after that.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's serviceRef. The later checks allow for
            // get() yielding null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlayerControls();
            // A service already paused on this playlist makes the time label blink at once, as if
            // the Paused broadcast had just arrived.
            if ((audioService != null) && isPlaybackActive()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or empty service playlist takes the activity's playlist. Resetting
                // startPosition and turning off autostart keep setPlaylist from resuming playback
                // on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Save application playlist in AudioService
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Save AudioService playlist in application
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start playback
                if (autoPlayTrack >= 0) {
                    // Autoplay runs only if the service is stopped, or paused on a different
                    // playlist. For example, a service paused on this same playlist keeps its
                    // paused track, and the request is still cleared below.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    // Without an explicit track, a pending play-first request starts at index 0.
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // Update UI
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to the shared cache file and runs mergeAndDelete on
     * the file named after this activity, and only then does the cache sync start, so the list is
     * synced after both calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio514613_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The playback listener depends on the cache service, so it is dropped together with
            // it.
            playbackListener = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible; stopBlinking
            // puts it back to VISIBLE.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself on the seek bar every 1000 ms only while the service is playing, so
            // the loop ends by itself on pause or stop. Because onStop nulls seekBar, a pending
            // run finds null and does not reschedule.
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 means unknown. SeekBar clamps the negative progress to its
                    // minimum, and the label shows 0:00.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio514613.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // The view is checked for null before its id is read.
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the whole playlist to the service and starts the play action at the
        // playlist's current index, or at 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Starting from 0 keeps the service from resuming an older offset for the chosen
                // track.
                audioService.startPosition = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, previous is sent to the service. Otherwise
            // only the local current index moves, and the list is redrawn so its highlight
            // follows.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Mirrors previous. The MANUAL reason is passed so the playlist knows the step came
            // from the user.
            if (isPlaybackActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The button toggles between SEQUENTIAL and SHUFFLE; any other mode switches to
            // SEQUENTIAL. The toast text confirms the new mode.
            final Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Any other value is
            // left unchanged.
            final Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTrackClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
        // is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // Out-of-range indexes get no menu. Each added item stores the row index as its item id,
        // and onContextItemSelected reads it back as the track index.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(itemIndex)) {
            return;
        }
        // A track with no item gets the generic header and no track-info entry.
        final AudioItem track = playlist.getItem(itemIndex);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            menu.add(TRACK_INFO_ID, itemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only on devices whose telephony reports a phone type;
        // hasPhone also returns true when no TelephonyManager is available.
        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(RINGTONE_ID, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION_ID, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_ID, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_ID, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static helper, naming the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The write-settings screen answers here with REQ_WRITE_SETTINGS. The grant is re-read rather
     * than taken from resultCode, and on success the flow moves on to the storage-permission step
     * with the saved code and index.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // User toggled Write Settings permission and returned to app
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1)
                        && (pendingTrackIndex != -1)) {
                    checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Without the grant, the pending sound request is dropped.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass sees every result, including the write-settings one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps each request code to a sound type. An empty result array, which a cancelled request
        // produces, or a denial does nothing. The pending fields are cleared afterwards in every
        // case, including the default one.
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                // setAsSound reads pendingTrackIndex, so the fields may only be reset after these
                // calls.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514613_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the UI, restores the dialog and permission state, and then either builds the playlist
     * on the spot or asks the playlist manager to load it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio514613_activity_title);

        // The player controls come from a ViewStub. Setting the inflated id to NO_ID lets the
        // inflated root keep the music_controls id from its own layout, which onToolbarSwatchReady
        // looks up later.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A null result hides the stub.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The transport views are looked up only if not cached yet, and each null check allows a
        // layout without that control.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field keeps any value already set and resolves only the -1 sentinel.
        if (accentColor == -1) {
            accentColor = AppColors.getThemeId(this);
        }

        // True when an info fetch was in flight at save time. It forces a fresh playlist load, as
        // an open info dialog does.
        boolean needsForcedScan = false;
        if (savedInstanceState != null) {
            // Restores the dialog texts, the refresh flags and the pending permission request.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                needsForcedScan = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown in the title at once.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent intent = getIntent();
        // Autoplay is taken only from a fresh launch; after recreation the saved state governs
        // instead.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // When the manager is not loading already, this instance decides how the playlist is
        // obtained.
        if (!Audio514613_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514613_track_types,
                    R.array.Audio514613_track_files);
            if (playlistExpandable) {
                // The refresh menu item is offered only for an expandable playlist.
                needRefreshAction = true;
                // Load saved playlist; a day old at most unless a dialog is being restored
                final long allowedAgeMillis = (showingTrackInfo || needsForcedScan) ? 0L : 86400000L;
                // Asks the manager to load the saved file. The playlist stays null until
                // PlaylistManagerReceiver handles the outcome; 86400000 ms is 24 × 60 × 60 × 1000,
                // one day.
                loadPlaylist(allowedAgeMillis);
            } else {
                // Create a new playlist
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id and ownerClassName are the same as in expandPlaylist, so both paths
                // describe one playlist. Keep them in step.
                builder.id = "Audio514613/playlist_953766_833103_514613";
                // Four parallel resource arrays give the file, title, description and type of each
                // track.
                final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Audio514613_track_files,
                        R.array.Audio514613_track_titles,
                        R.array.Audio514613_track_descriptions,
                        R.array.Audio514613_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The new playlist starts with the shuffle and repeat modes stored in preferences.
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The playlist is built and bound to the list at once; no manager round trip is
                // needed.
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A load by an earlier instance is still running. Expandability is recomputed only on
            // a fresh start, because a restore already read it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio514613_track_types, R.array.Audio514613_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is resumed if the running job is an expansion.
            if (Audio514613_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded only when a display was returned.
            displayRotation = display.getRotation();
        }

        // Passing -1 makes the colours come from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * The accentColor parameter shadows the field. A dominant colour of -1 means none was found,
     * so the bar keeps its background.
     */
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // A swatch accent of -1 falls back to the theme colour inside applyToolbarColors.
        this.applyToolbarColors(accentColor);
    }

    /**
     * On return to a stopped activity with an expandable playlist, the manager's last status
     * decides the next step. EXPANDED runs the expansion again; SAVED reloads the file if it is at
     * most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio514613_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so that repeated
     * starts do not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap before onServiceConnected, so two quick starts issue a
        // single bind.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            final Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            final Intent cacheIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // The bind result goes straight into the flag, so a failed bind leaves it false and
            // the next onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registers for the service's state, now-playing text, position, track-change and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the player connection arrives, this shows whatever state the current audioService
        // reference reports.
        refreshPlayerControls();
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
    protected void onPause() {
        super.onPause();
        // The scroll position and player state are written on every pause, so they survive a
        // process kill.
        savePlaybackState();
        configurationRetained = false; // Have not retained configuration yet
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true; // Retaining configuration for future use
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the playlist unless the manager is busy with it, then stops the sync, unbinds,
     * unregisters and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding, which keeps two
        // writers off one file.
        if (playlistExpandable && !Audio514613_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // An unbind is also needed when only binding is in progress, because the bindService call
        // was already made.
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
        // Nulling seekBar ends the progress loop; the views are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Stores the dialog texts, the flags and the pending request so onCreate can rebuild the same
     * screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only when a fetch is pending, so a missing key restores as null.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored value is kept.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * The info fetch is cancelled so it cannot deliver to a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is pinned to the action bar or removed. The refresh item is kept only for expandable
     * playlists, and a deferred spinner request is honoured here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is the handle startRefreshAnimation and stopRefreshAnimation use; null
        // turns both into flag updates only.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio item that matches each stored mode before the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem topMenu = menu.findItem(R.id.shuffle_mode);
        if (topMenu != null) {
            SubMenu subMenu = topMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                final int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        topMenu = menu.findItem(R.id.repeat_mode);
        if (topMenu != null) {
            SubMenu subMenu = topMenu.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted mode check the "off" item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles share, the mode choices, stop and refresh. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The share text is chosen in order: the now-playing text plus a sharable uri; otherwise
        // the label of the current playlist item; otherwise the app name through listening_to.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0)
                            && (!text.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, text);
                    }
                    // A sharable uri is appended after one space; for example, text T and uri U
                    // give listening_to(T) followed by " U".
                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && (track.hasSharableUri())) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + track.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Used when the service is not prepared but the playlist has a current item.
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppColors.getAppName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the selection also reaches the superclass,
            // whose result is returned.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the list position, then asks the manager for a fresh expansion with the
            // spinner running.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * The item id holds the playlist index set when the menu was built, and -1 goes to the
     * superclass. After a case breaks, the method still returns true; only the default case hands
     * the item on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            // Track info sets the pending item and shows the progress dialog; onPrepareDialog for
            // that dialog starts the actual fetch.
            if (groupId == TRACK_INFO_ID) {
                if (playlist != null) {
                    track = playlist.getItem(itemId);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingTrackItem = track;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            switch (groupId) {
                case RINGTONE_ID: {
                    if (ringtoneEnabled) {
                        // The write-settings grant is checked first and storage second. The
                        // pending code and index carry the request through both screens.
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQ_SET_RINGTONE, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_RINGTONE, itemId);
                        }
                        return true;
                    }
                }
                break;
                case NOTIFICATION_ID: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQ_SET_NOTIFICATION, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_NOTIFICATION, itemId);
                        }
                        return true;
                    }
                }
                break;
                case ALARM_ID: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermissionThenSet(REQ_SET_ALARM, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQ_SET_ALARM, itemId);
                        }
                        return true;
                    }
                }
                break;
                // Shares the label of the chosen row. A row with no item, or no playlist, gives a
                // toast and no intent.
                case SHARE_ID: {
                    Intent intent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            track = playlist.getItem(itemId);
                            if (track != null) {
                                // buildTrackLabel formats its result through listening_to; the
                                // app-name text is used only when that result is empty.
                                String message = buildTrackLabel(track);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            AppColors.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                // Both play entries start the chosen index; PLAY_TITLE_ID selects the same action
                // as PLAY_ID.
                case PLAY_ID:
                case PLAY_TITLE_ID: {
                    playTrack(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
                // Only cacheable, non-live items are downloaded. A bound service is called
                // directly; otherwise the service is started with a DOWNLOAD intent that has
                // autoplay off.
                case CACHE_ID: {
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemId);
                        if ((streamItem != null) && (streamItem.isCacheable()) && (!streamItem.type.isLiveStream())) {
                            if (cacheService != null) {
                                cacheService.downloadFile(streamItem.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", streamItem.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Cancelling needs the bound service; there is no intent fallback.
                case CANCEL_DOWNLOAD_ID: {
                    if ((playlist != null) && (cacheService != null)) {
                        final AudioItem streamItem = playlist.getItem(itemId);
                        if (streamItem != null) {
                            cacheService.cancelDownload(streamItem.uri);
                            return true;
                        }
                    }
                }
                break;
                // Builds a play intent, wraps it in a PendingIntent and queues the download with
                // it, so playback can start when the download completes even if this screen is
                // gone.
                case PLAY_WHEN_DOWNLOADED_ID: {
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemId);
                        if ((streamItem != null) && (streamItem.isCacheable()) && (!streamItem.type.isLiveStream())) {
                            // Fresh request codes keep the PendingIntents distinct, because
                            // PendingIntent matching ignores extras but not the request code.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = streamItem.title;
                            final Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                // The playlist id and the manager prefix let the service tell
                                // which playlist the index refers to.
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio514613_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                            }
                            // Lets the service reload the saved playlist
                            final Intent loadIntent = Audio514613_PlaylistManager.createLoadIntent(this,
                                    "Audio514613_playlist.json");
                            // A second PendingIntent with its own code carries the manager's load
                            // intent for the saved playlist file.
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            // Play when the download completes
                            final PendingIntent autoplayPendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            // A null PendingIntent ends in the error toast below.
                            if (autoplayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(streamItem.uri, false, true, autoplayPendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", streamItem.uri);
                                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
                // For the track the service is on, both the playback position and the stored
                // progress go back to 0. For any other track only the stored progress is reset,
                // and only when the cache service is bound.
                case RESET_PROGRESS_ID: {
                    if (audioService != null && playlist != null) {
                        boolean doUpdate = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            }
                            doUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(itemId), 0);
                            doUpdate = true;
                        }
                        // The list is redrawn so the row shows the cleared progress.
                        if (doUpdate) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;
                case DELETE_CACHED_ID: {
                    if (playlist != null) {
                        final AudioItem streamItem = playlist.getItem(itemId);
                        if (streamItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(streamItem.uri);
                                return true;
                            }
                            final Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", streamItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Pause and stop act only on the track that is current in the playlist the service
                // is playing, and reset startPosition and autostart first.
                case PAUSE_PLAYBACK_ID: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                case STOP_PLAYBACK_ID: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                }
                break;
                // Groups not handled here go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Creates the two managed dialogs. Android reuses each dialog until removeDialog, and
     * onPrepareDialog runs before every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DLG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in a field, so onPrepareDialog fills it and the scroll offset
                // can be saved.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // OK and cancel both clear the flag, so a recreated activity does not show
                        // the dialog again.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case DLG_GETTING_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while a fetch runs stops it. removeDialog makes the next
                        // request build a fresh dialog and prepare it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored fields, or starts the fetch for the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_TRACK_INFO:
                // Nothing is filled while the flag is false.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView;
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title falls back to the no-title string, and the title row
                            // stays visible.
                            final String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle :
                                    getString(R.string.track_has_no_title);
                            textView.setText(title);
                        }
                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each optional section shows its heading, its divider and its text only
                        // when the text is non-empty; all three are hidden together otherwise.
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The saved offset is applied in a posted runnable, after layout,
                                // when the content height is known.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Starts the fetch matching the pending item's type. With no pending item, the dialog
            // is closed by a posted handler with an error toast.
            case DLG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                        // info with empty metadata.
                        if ((hasNewBadHtml(item.uri))) {
                            pendingTrackItem = item;
                            final MetadataFetchTask.Callback callback = new Audio514613TrackMetadataListener(this, item);
                            final MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoCallback callback = new Audio514613TrackInfoListener(this, item);
                        // Assets are opened through the AssetManager. For example, folder "audio"
                        // and uri "a.mp3" give "audio/a.mp3"; a null or empty folder leaves the
                        // uri alone.
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    uri = folder + "/" + uri;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // On an open failure the pending state is cleared, the progress
                                // dialog removed and the title and description shown. This is
                                // posted rather than called directly, because this code runs inside
                                // onPrepareDialog for that same dialog.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio514613TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live nor assets are read from their uri by
                            // StreamInfoTask.
                            final StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing is pending, for example after a cancel, so the progress dialog is
                    // closed on the next main-thread turn, with a toast.
                    if (uiHandler != null) {
                        // Posting keeps the removal of this dialog out of its own prepare call.
                        uiHandler.post(new Audio514613TrackInfoErrorToast(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns "audio_event", since "Audio" in lower case is "audio".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Loads the ad again into the same layout when the superclass reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) only flags the old task; its loop checks isCancelled on each item, and its
        // onPostExecute skips the list refresh.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set before execute. doInBackground then reads the activity's playlist and services from
         * the worker thread.
         */
        Audio514613 activity;

        /**
         * For each track known to the cache, the recorded state is matched to the files on disk.
         * Queued downloads start when downloads are allowed, and PLAYING or STREAMING marks left
         * on tracks that are no longer selected become STOPPED. Then the selected track takes the
         * service's current state. It returns whether anything changed.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            final Playlist currentPlaylist = activity.playlist;
            boolean dataChanged = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Without available storage every downloaded flag counts as not real, so all flags
                // are cleared.
                final boolean keepCached = NetworkPolicy.isStorageAvailable();
                final boolean downloadQueued = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean sameSelection = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in as the
                    // selection, and the sameSelection tests below keep state writes off this
                    // list.
                    final AudioItem selectedFile = (sameSelection) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = currentPlaylist.size();
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        final AudioItem audioFile = currentPlaylist.getItem(i);
                        if (audioFile != null) {
                            final String uri = audioFile.uri;
                            final boolean audioIsSelected = audioFile.isSameAs(selectedFile);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A downloaded flag whose file is missing is cleared. For example,
                                // a deleted cache file gives setItemFlag(uri, false) and a list
                                // refresh.
                                if (cacheItem.downloaded) {
                                    final boolean isReal = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isReal) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The DOWNLOADED state without the flag gets the flag back if
                                    // the file exists, or drops to NONE if it does not.
                                    final boolean isKept = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isKept) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not live.
                                if ((downloadQueued) && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((audioFile.isCacheable()) && (!audioFile.type.isLiveStream())) {
                                        activity.cacheService.downloadFile(audioFile.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A play mark on a track the service is not on becomes
                                    // STOPPED.
                                    if ((!sameSelection) || (!audioIsSelected)) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // Check audio state
                            if ((sameSelection) && audioIsSelected) {
                                // The selected track gets STREAMING or PLAYING while playing, and
                                // PAUSED while paused; a stopped service leaves its state
                                // unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run; no play states are
                    // touched.
                    final int trackCount = currentPlaylist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); ++i) {
                        final AudioItem audioFile = currentPlaylist.getItem(i);
                        if (audioFile != null) {
                            final String uri = audioFile.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean isReal = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isReal) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean isKept = keepCached && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isKept) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the task finished uncancelled and reported a change.
            if ((!isCancelled()) && (result) && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }


    // *** Methods ***

    private String buildTrackLabel(AudioItem track) {
        // Builds "title (album, artist, year)" from the non-empty parts. For example, title T,
        // album A and year Y with no artist give "T (A, Y)", and a title alone gives "T".
        String message = "";
        if (track != null) {
            final String titleText = track.title;
            if ((titleText != null) && (titleText.length() > 0)) {
                final String albumText = track.album;
                final String artistText = track.artist;
                final String yearText = track.year;
                boolean hasAlbum = ((albumText != null) && (albumText.length() > 0));
                final boolean hasArtist = ((artistText != null) && (artistText.length() > 0));
                final boolean hasYear = ((yearText != null) && (yearText.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    message = titleText + " (";
                    if (hasAlbum) {
                        message = message + albumText;
                        if (hasArtist) {
                            message = message + ", " + artistText;
                        }
                        if (hasYear) {
                            message = message + ", " + yearText;
                        }
                    } else if (hasArtist) {
                        message = message + artistText;
                        if (hasYear) {
                            message = message + ", " + yearText;
                        }
                    } else if (hasYear) {
                        message = message + yearText;
                    }
                    message = message + ")";
                } else {
                    message = titleText;
                }
                // A sharable uri is appended after one space.
                if (track.hasSharableUri()) {
                    if (message.length() > 0) {
                        message = message + " ";
                    }
                    message = message + track.uri;
                }
            } else {
                // Without a title, the uri alone is used.
                final String unidentifiedText = track.uri;
                if ((unidentifiedText != null) && (unidentifiedText.length() > 0)) {
                    message = track.uri;
                }
            }
        }
        // The result always goes through listening_to, even when the text is empty.
        return getString(R.string.listening_to, message);
    }

    // Sets the sound once storage may be written, asking for the permission first if needed
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
        // Stores the request first, so the rationale dialog and the permission result can find it.
        // Without the storage permission the method asks for it and returns. With it, the sound is
        // set at once and the request is cleared.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request is made only after the user confirms
            // the explanation dialog; any other button, or cancelling, drops it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is used here, because this listener runs
                                        // later than the call that set it.
                                        ActivityCompat.requestPermissions(Audio514613.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The answer arrives in onRequestPermissionsResult under the same code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Unknown codes do nothing, and the request is still cleared.
        switch (requestCode) {
            case REQ_SET_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQ_SET_NOTIFICATION:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQ_SET_ALARM:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis; zero demands a
     * fresh file. PlaylistManagerReceiver handles the loaded or not-loaded outcome.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.LOAD", null, this,
                Audio514613_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514613_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info fields for a live stream. Artist, album and year are set empty, so their
     * sections are hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Empty metadata is recognised by identity with TrackMetadata.empty(), not by content.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A song title is placed below the station title after two line separators.
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            // One line each for the online or offline status (non-zero status means online),
            // current and unique listeners, peak, maximum and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once; the dialog swap is posted, so the method can be called from
     * inside onPrepareDialog or from a task callback.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tint; SHUFFLE keeps the
     * icon and uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, updates the icon,
     * stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Entering SHUFFLE reshuffles the playlist.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // Only the mode is copied when the service has a playlist; a null service playlist is
        // skipped.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service copy unless it is the playlist already shuffled above
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit() writes synchronously. getShuffleMode reads this value first, so it wins over
        // the playlist's own mode.
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Picks the icon and tint per repeat mode. The last setColorFilter call wins, so ALL_TRACKS
     * ends with the active tint, and unknown modes use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local playlist, then the icon and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both buttons; it tells them apart by the which argument. Back or outside
     * touches reach the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean showPause = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for any non-null uri other than lastBadHtml; with lastBadHtml null, every non-null uri
     * counts.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    // Asks the user to allow writing system settings before setting the sound
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        // Opens the system write-settings page for this package. The answer comes back in
        // onActivityResult under REQ_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQ_WRITE_SETTINGS);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Makes the service use the loaded playlist, keeping the track it is on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Hands a freshly loaded playlist to the service without losing the service's track or
        // state. Callers set the playlist field to the loaded playlist first, so the identity
        // check below compares against it too.
        if (audioService != null && loadedPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // A service playlist identical to the loaded one needs no index fix-up, only the
                // state copy.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A different playlist in the service is left untouched, and setPlaylist is
                    // not called.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the item playing.
                    // Otherwise the item is looked up in the loaded playlist by equality and then
                    // by uri; for example, a playing track that moved from 3 to 5 gives index 5.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            (!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loadedPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the loaded playlist's current
                    // index unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Do not override the service's state
                loadedPlaylist.playerState = audioService.getState();
            }
            // startPosition is reset on every hand-over, as at every other setPlaylist call in this
            // class.
            audioService.setPlaylist(loadedPlaylist);
            // A missing service playlist still receives the loaded playlist, without any state
            // copy.
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so quick mode changes replace its text instead of stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 takes the text colour of the toolbar theme. The inactive colour is derived
     * from the active one as the theme's secondary colour, or equals it when the theme attribute
     * is missing.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // When the toolbar theme is missing and color is -1, activeColor keeps its earlier value.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        // Transport buttons, title and times take the active colour.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start inactive; the update methods tint them per mode later.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, a non-live item and,
     * for ringtones, a phone. Each failure shows its own toast. On success, SetRingtoneService
     * gets the item, the folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // On devices without telephony, only the ringtone type is refused.
                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * The view is cached on first use, and the text is dropped if the layout has no such view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index as current, then starts it only if the adapter has an item there and the
     * service reference exists.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // A missing adapter counts as no item, and nothing is played.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next title update look it up again.
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent, and the controls
            // refresh on connection instead.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is kept in statusText even when the view is missing, so it is saved and shown
     * later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager an empty playlist with this screen's id, source, modes and owner, plus the
     * resource ids to expand it from. SAVE_AFTER_EXPANDING has the result written to the playlist
     * file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio514613_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio514613/playlist_953766_833103_514613";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template playlist reaches the service through the manager's static slot, not through
        // the intent.
        Audio514613_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514613_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514613_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio514613_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514613_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514613_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Binds the playlist to the list, restores the saved scroll row and runs any pending autoplay
     * or play-first request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514613));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing listIndex key scrolls to row 0.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as isStopped() || (isPaused() && !samePlaylist), the same rule as in
                // onServiceConnected.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without autoplay or play-first pending, the method returns here and
                // playFirstOnConnect is left as it was.
                if (!playFirstOnConnect) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * The shared preferences file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode with OFF as the default. The playlist and the service are fallbacks
     * only when the preferences object is null. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, with SEQUENTIAL as the default under the PLAYLIST_MODE
     * key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (no row fully visible) is stored as 0, so the restore in
            // refreshPlaylistView never scrolls to -1.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    // Player state and current index are written only when a playlist exists; the
                    // index is -1 when nothing is current.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // True when the service is playing this activity's playlist
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * No telephony service counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Without the menu item the request is remembered in startProgressWhenReady, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * The deferred request is cleared even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the service on this playlist, the bar shows its duration, position, title and play
     * state and takes seek input. Otherwise everything resets to "no track" and 0:00.
     */
    private void refreshPlayerControls() {
        // The seek bar is looked up again on each call, because onStop nulls it.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when there is no cached view, no status
                    // yet, or only the "no track" text.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // A position of -1 means unknown and shows 0:00.
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Each call while playing posts another progress update.
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set anew on each refresh. Only user drags seek, and only while
                // this playlist is playing; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this playlist: the bar is disabled, times and title are reset, blinking
            // stops and the rows are redrawn.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the playlist into the manager's static slot and asks it to save the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.SAVE", null, this,
                Audio514613_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514613_playlist.json");
        Audio514613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The label is made visible again, so blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }


    /**
     * Updates the player bar from service broadcasts, ignoring all of them while the service plays
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                final String stateText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts the time label blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped resets the bar, and the title is blanked unless it already reads "no
                    // track".
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seek bar
                if (seekBar != null) {
                    // The position comes from the broadcast; a missing extra reads as 0.
                    final int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update status text
                String nowPlayingText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped and some title is
                // shown, new text is replaced by an empty title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // The first test excludes TRACK_CHANGED, so only ERROR reaches this branch; a null
                // message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }


    /**
     * Registered in onStart for the set-ringtone service's result and error actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


    /**
     * Applies the manager's results. A load or an expansion replaces the playlist, keeps the
     * stored modes, syncs the service and refreshes the list and cache states. A missing file
     * triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous playlist.
                boolean shouldSetPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result arrives through the manager's static slot, and a null slot leaves
                // everything unchanged.
                final Playlist loadedPlaylist = Audio514613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();

                    // Application playlist is now loaded, save it again
                    savePlaylist();

                    // Save application playlist in AudioService
                    if (shouldSetPlaylist) {
                        // Unlike syncServicePlaylist, this hands over the playlist whenever the
                        // service had none or had the previous playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // A service already paused on the new playlist makes the time label blink, as
                    // on connection.
                    refreshPlayerControls();

                    if ((audioService != null) && (isPlaybackActive())
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist to load, expand the playlist
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the extra save, because the expansion was asked to
                // save its own result.
                boolean shouldSetPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio514613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();

                    // Save application playlist in AudioService
                    if (shouldSetPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the slot was empty.
                stopRefreshAnimation();
            } else if (!"com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR with a status reaches here; SAVED is excluded by the first test, and
                // valueOf throws on an unknown status name.
                final String statusString = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }


}
