/*
 * Shows one playlist as a list with transport controls and drives three services: the audio
 * playback service, the download cache service and the playlist manager. It talks to them through
 * explicit intents, service bindings and local broadcasts. onCreate builds the playlist from
 * resources or asks the manager to load or expand it, and the receivers adopt each list the
 * manager reports. The playback connection and the receivers keep the screen's playlist and the
 * service's playlist in step, and a background task matches each track's cache record against
 * files on storage and the track now playing. Track context menus lead to ringtone setting (behind
 * write-settings and storage permissions), sharing and a track info dialog. Shuffle and repeat
 * choices persist in shared preferences, and dialog and permission state persist in the instance
 * state bundle.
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
 * Screen that lists one playlist and drives the shared AudioService. It binds to the service from
 * onStart to onStop and listens for local broadcasts from the service, the playlist manager and
 * the ringtone service. Playback state is shown in the controls only while the service plays a
 * playlist that isSamePlaylist this screen's playlist; otherwise the controls are reset.
 */
public class Audio514619 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Name of the playlist file sent to the playlist manager with every load, expand and save
     * request, and given to createLoadIntent. All of them therefore work on the same stored list.
     */
    private static final String playlistFilename = "Audio514619_playlist.json";
    /**
     * cacheConnection makes this file current in the cache service. defaultCacheFilename is then
     * handed to mergeAndDelete right after the switch.
     */
    private static final String cacheFilename = "audio_cache.dat";
    private static final String defaultCacheFilename = "Audio514619_cache.dat";

    /**
     * Ids for the activity's managed dialogs. showDialog builds each one once through
     * onCreateDialog and calls onPrepareDialog before every show. removeDialog discards a dialog,
     * so its next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Groups 1 to 3 double as pendingRequestType values and as runtime permission request codes.
     * checkStoragePermissionAndSet switches on the literals 1, 2 and 3, and
     * onRequestPermissionsResult switches on these constants, so their values must stay in step
     * with both.
     */
    private static final int MENU_CONTEXT_GROUP_RINGTONE = 1;
    private static final int MENU_CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_GROUP_SHARE = 4;
    private static final int MENU_CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * General groups 11 to 19 are handled in onContextItemSelected, but onCreateTrackContextMenu never
     * adds them, so they only arrive from menus built elsewhere.
     */
    private static final int MENU_CONTEXT_GENERAL_GROUP_DOWNLOAD_PLAY = 11;
    private static final int MENU_CONTEXT_GENERAL_GROUP_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_GENERAL_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_GENERAL_GROUP_ITEM_PLAY = 14;
    private static final int MENU_CONTEXT_GENERAL_GROUP_ITEM_TAP = 15;
    private static final int MENU_CONTEXT_GENERAL_GROUP_PAUSE = 16;
    private static final int MENU_CONTEXT_GENERAL_GROUP_STOP = 17;
    private static final int MENU_CONTEXT_GENERAL_GROUP_FORGET = 18;
    private static final int MENU_CONTEXT_GENERAL_GROUP_DELETE = 19;

    private static final String MENU_STYLE = "material";
    /**
     * Keys in the named file returned by getAppPreferences. Values are enum names read back with
     * valueOf, so renaming a ShuffleMode or RepeatMode constant makes a stored value throw
     * IllegalArgumentException when read.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Keys in this activity's private preferences from getPreferences. savePlaybackState writes
     * all three, and updateRecyclerView reads the list index back as the scroll position.
     */
    private static final String PLAYLIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_CURRENT_TRACK_KEY = "currentTrack";

    /**
     * Instance-state keys, written in onSaveInstanceState and read in onCreate.
     * IS_GETTING_TRACK_INFO_KEY stores the parcelable pendingTrackItem rather than a flag, and its
     * presence marks a track info fetch that was running.
     */
    private static final String IS_SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String IS_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    /**
     * Stores refreshInProgress, a refresh animation requested before the options menu item
     * existed. NEED_REFRESH_ACTION_KEY stores whether the refresh item is kept at all.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String PENDING_REQUEST_TYPE_KEY = "PendingRequestType";
    private static final String PENDING_TRACK_INDEX_KEY = "PendingTrackIndex";
    /**
     * Launch-intent extras, read only on a fresh start. INITIAL_TRACK_INDEX seeds autoPlayTrack,
     * with -1 as the default.
     */
    private static final String INITIAL_TRACK_INDEX = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION = "fromNotification";

    /**
     * Static, so it is shared by all instances. isParentReachable is its only user here.
     */
    private static AndromoActivity.ThemeHelper parentNavHelper =
            new AndromoActivity.ThemeHelper();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playback service's local broadcasts while the screen is started. The guard at
     * the top drops every broadcast unless the service holds this screen's playlist, so playback
     * from another playlist never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceShowingPlaylist()) return;
            // The state extra must name a PlaybackState constant: valueOf throws for any other
            // string, null included. After the state-specific work, all rows are redrawn so the
            // list can show the current track's new state.
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // seekBar is looked up again when null, because onStop clears it. The title is
                    // blanked unless it already shows the no-track string, so that string stays in
                    // place after a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // The pause button shows as soon as preparation starts, and position and time
                    // go back to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updateSeekBarAndControls reads duration and position from the service and,
                    // while it plays, starts the once-a-second progress updates. resetBlink makes
                    // sure a blink left from a pause stops.
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Pausing starts the blinking time display. Every other state calls
                    // resetBlink, which stops it and leaves the time visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent
                        .getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent
                        .getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the saved shuffle and repeat modes and redraw the list. NOT_LOADED falls back
     * to expanding from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: isSamePlaylist has to compare the
                // service against the list that was shown before the load. It is true only when
                // audioService is non-null, which makes the setPlaylist call below null-safe.
                boolean isPlayingFlag = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingFlag = true;
                    }
                }
                // Modes come from preferences and override whatever the manager's list carried, so
                // the user's last choice survives a reload.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist newPlaylist = Audio514619_PlaylistManager.getCurrentPlaylist();
                // A null current playlist from the manager leaves the screen showing its old list.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeSavedPlaylist(playlist);
                    updateRecyclerView();
                    startCacheSync();
                    updateModeIndicators();
                    // Only a load saves the list back through the manager. An expansion does not,
                    // because expandPlaylist already sets SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (isPlayingFlag) {
                        audioService.setPlaylist(playlist);
                        // startPosition is set to 0 here as at every other place this class hands
                        // the service a playlist.
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    if (audioService != null) {
                        if (isServiceShowingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no stored playlist to load, the list is built by expanding the track
                // resources instead.
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flag as for LOADED: it is computed against the list shown before the
                // expansion replaces the playlist field.
                boolean isPlayingFlag = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isPlayingFlag = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
                Playlist newPlaylist = Audio514619_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeSavedPlaylist(playlist);
                    updateRecyclerView();
                    startCacheSync();
                    updateModeIndicators();
                    if (isPlayingFlag) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh animation stops whether or not the manager produced a playlist.
                stopRefreshAnimation();
                return;
            } else if ("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING needs
                // cleanup, because the refresh animation runs around expansions. Save and load
                // errors are dropped.
                String statusStr = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus lastStatus = PlaylistStatus.valueOf(statusStr);
                    switch (lastStatus) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                    }
                }
                return;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // Cancelling with true interrupts the old task. A cancelled AsyncTask gets onCancelled
        // instead of onPostExecute, so only the newest sync redraws the list.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads this activity's fields, including the playlist and both service
        // references, from its background thread through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Walks the current playlist on a background thread and reconciles each track's cache record
     * with the files on storage and, when the playback service is bound, with what that service is
     * playing. It returns whether any record changed, so onPostExecute redraws the list once
     * rather than per track.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        Audio514619 activity;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            // Nothing is checked until the cache service is bound. cacheConnection starts a fresh
            // sync as soon as it is.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is unavailable keepFiles is false, so every downloaded record
                // counts as having lost its file. Queued downloads start only when NetworkPolicy
                // allows downloading.
                boolean keepFiles = NetworkPolicy.isStorageAvailable();
                boolean downloadQueued = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When another playlist is active, now is an empty item. The !playlistIsActive
                    // test below then sends every PLAYING or STREAMING record in this list to
                    // STOPPED.
                    boolean playlistIsActive = currentPlaylist.isSamePlaylist(activity
                            .audioService.getPlaylist());
                    AudioItem now = playlistIsActive ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per track. The partial result is returned,
                        // but onPostExecute ignores results from cancelled tasks.
                        if (isCancelled()) return updated;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean isNowPlaying = item.isSameAs(now);
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. Example: with storage unavailable, keepFiles is false and
                                // the flag is cleared even though the file may still exist.
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = keepFiles
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(
                                                itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = keepFiles
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(
                                                itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item is downloaded only if it is cacheable and not a
                                // live stream. Other queued items keep their state.
                                if (downloadQueued
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // isn't the service's current one is reset to STOPPED.
                                    if (!playlistIsActive || !isNowPlaying) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The now-playing record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused. In any other service state,
                            // continue skips the record and leaves it untouched.
                            if (playlistIsActive && isNowPlaying) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(itemUri,
                                        newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run. Play states stay as
                    // they are until a sync runs with the service bound.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) return updated;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.downloaded) {
                                    boolean fileAvailable = keepFiles
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        activity.audioCacheService.setItemFlag(
                                                itemUri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = keepFiles
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(
                                                itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                itemUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A task cancelled after finishing its loop still must not redraw, since a newer sync
            // owns the list.
            if (isCancelled()) return;
            if (result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The list on screen. onServiceConnected may replace it with the service's own instance, and
     * the playlist receiver with the manager's, so a reference taken earlier can go stale.
     */
    private Playlist playlist;

    /**
     * Theme id from AppColors.getThemeId, -1 until onCreate fills it. It is passed to
     * AppColors.getAppName for the fallback share text.
     */
    int appNameId = -1;

    /**
     * The ringtone request waiting on a permission: a group value 1 to 3 and a track index, with
     * -1 meaning none. Both go into the instance state because the permission prompt or the
     * settings screen can outlive this instance.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * autoPlayTrack is the track index from the launch intent, -1 for none. onServiceConnected or
     * updateRecyclerView, whichever first runs with both playlist and service present, plays it
     * and resets it. autoPlayPending asks for track 0 the same way.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private boolean retainedInstance;
    /**
     * playlistExpandable means the track resources are expanded by the manager instead of built
     * directly. needsRefresh keeps the refresh menu item, and refreshInProgress records a refresh
     * animation that must start once that item exists.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;
    private boolean refreshInProgress;
    private MenuItem refreshMenuItem;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private CacheBinding cacheHelper;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Last text given to setTrackTitleText. It is compared with the no-track string to decide
     * whether new text may replace it, and it is saved across recreation.
     */
    private String statusText;
    /**
     * Views cached on first lookup and looked up again while null. onStop clears the title view
     * and seek bar, and playTrackAtIndex clears the title view.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * A live-stream track whose uri equals this value skips the metadata fetch, and
     * onPrepareDialog shows its info with empty metadata instead. It is kept across recreation.
     * volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The running track info task and its item, both null when no fetch is outstanding. The item
     * is saved across recreation so that the progress dialog can start the fetch again.
     */
    TrackInfoTask pendingTask;
    AudioItem pendingTrackItem;

    private CacheSyncTask cacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBindRequested is set as soon as bindService is called, before the connection arrives.
     * onStart uses it so it doesn't bind twice, and onStop uses it to know it must unbind.
     * serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Holds bindService's return value from onStart and becomes true again on connect.
     */
    private boolean cacheServiceBound;

    /**
     * Runs when the playback service binds. It first shows the service's state. It then reconciles
     * playlists: a non-empty service playlist that isSamePlaylist this one replaces the screen's
     * list, so both share one instance and its cursor. A missing or empty one receives the
     * screen's list, and a different non-empty one is left alone. Finally it plays any
     * launch-requested track.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            // The binder's reference may yield null. Every later use in this callback checks
            // audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null && isServiceShowingPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance makes the screen's current index and
                        // player state the ones the service actually uses. The adapter is switched
                        // to it so the rows reflect that.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    // A track is played only if the service is stopped, or paused on another
                    // playlist, so neither a running track nor a paused track of this list is
                    // interrupted. Example: service paused on this list and autoPlayTrack 3 —
                    // nothing plays, and the request is dropped.
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAtIndex(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAtIndex(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. Once it is connected, CacheSyncTask and the download and delete
     * menu actions call it directly instead of sending intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(
                ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // The current file is switched before the merge, so records from defaultCacheFilename
            // are merged into cacheFilename. The sync then starts with the service bound.
            audioCacheService.switchCurrentFile(cacheFilename);
            audioCacheService.mergeAndDelete(defaultCacheFilename);
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each run flips the current time view between visible and invisible, giving a blink while
     * playback is paused. blinkVisible changes only while the view exists, so a missing view
     * doesn't advance the phase.
     */
    private BlinkController blinkTimer = new BlinkController(
            new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor on the main thread during activity construction, so
     * posts run on the main thread. showTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the bar and time once, then posts itself again after 1000 ms while the service is
     * playing, so the chain ends by itself when playback stops. A position of -1 is passed to the
     * bar as it is and shows as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }
        }
    };

    private int displayRotation = -1;
    /**
     * Switches for the track context menu, all true here. Each is checked both when building the
     * menu and when handling the selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Builds the share text for a track. It takes the title with whichever of album, artist and
     * year exist in parentheses, then a space and the uri if hasSharableUri. A track with no title
     * gives just its uri. The result is formatted into listening_to. Example: title Song, no
     * album, artist Band, year 1999 gives Song (Band, 1999). A null item, or one with neither
     * title nor uri, formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                if (item.hasSharableUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * The request is recorded first because the rationale dialog and the permission prompt both
     * finish asynchronously and read it back. The request code is the type itself, which
     * onRequestPermissionsResult matches against the group constants. If the permission is already
     * held, the ringtone service starts at once and the request is cleared.
     */
    private void checkStoragePermissionAndSet(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        int permissionStatus = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // showConfirmDialog gives OK and Cancel the same listener. BUTTON1 is the positive
                // button, so only OK leads to the system prompt, while Cancel or a dismissal
                // clears the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dlg, int btn) {
                                switch (btn) {
                                    case DialogInterface.BUTTON1:
                                        ActivityCompat.requestPermissions(Audio514619.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON2:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types 1, 2 and 3 are the ringtone, notification and alarm groups. Any other type
            // starts nothing but still clears the request.
            switch (type) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the stored playlist, passing the maximum age as an extra. Results
     * come back as local broadcasts handled by PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisec) {
        Intent intent = new Intent(
                "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.action.LOAD", null,
                this, Audio514619_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
                playlistFilename);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisec);
        startService(intent);
    }

    /**
     * All dialog work is posted to handler, so it runs on the main thread whichever thread calls
     * this. Clearing pendingTask and pendingTrackItem first marks the fetch as finished, so the
     * progress dialog's cancel and onSaveInstanceState no longer see it.
     */
    void showTrackInfo(
            final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = "";
                    String shoutcast = "";
                    // empty() is compared by reference, so only a real metadata object adds the
                    // song title and the status lines. Example: item title A with song title B
                    // gives A, two line separators, then B. Each status line comes from a format
                    // string filled with the listener counts and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        title = item.title;
                        String metadataTitle = metadata.getSongTitle();
                        if (metadataTitle.length() > 0) {
                            title = title + separator
                                    + separator + metadataTitle;
                        }
                        StringBuilder sb = new StringBuilder(
                                getString(metadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline));
                        sb.append(separator);
                        sb.append(getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(separator);
                        sb.append(getString(
                                R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(separator);
                        sb.append(getString(
                                R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(separator);
                        sb.append(getString(
                                R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so that onPrepareDialog hides those rows.
                    // The description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields set above, so they
                    // must be assigned before this call.
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the screen's playlist and to the service's, stores it in the app
     * preferences and shows an optional toast. Only SHUFFLE calls shuffle(); SEQUENTIAL only sets
     * the field on both lists.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
                if (playlist != null) {
                    // The service list is not shuffled when isIdenticalTo matches the screen's
                    // list, which was shuffled just above. A service list with no screen list to
                    // compare is always shuffled.
                    if (!servicePlaylist.isIdenticalTo(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon tinted with secondaryColor. SHUFFLE keeps whatever icon is
     * set and tints it with primaryColor, so the mode shows through color alone.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on the screen's playlist separately, since the two can be
     * different lists. It then redraws the indicator, stores the mode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS and OFF use the plain repeat icon. The
     * two repeating modes are tinted with primaryColor and OFF with secondaryColor. For ALL_TRACKS
     * the theme color filter applied first is replaced by the primaryColor filter at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colorFilter;
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    colorFilter = primaryColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colorFilter,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One listener receives both buttons and tells them apart by the button argument. The cancel
     * listener covers dismissal without a button, such as the back key.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * visible means the pause button is shown. It needs both playing and the service holding this
     * playlist, so exactly one of play and pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean visible = (playing && isServiceShowingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (visible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (visible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null or empty name, or while the cache service is unbound. Otherwise it checks
     * the file at the path the cache service builds from the name.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * True for any non-null string other than lastBadHtml. With lastBadHtml null, every non-null
     * string counts as different.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then on OK opens the system write-settings screen for this package.
     * onActivityResult continues with the storage check if writing was granted. Cancel and
     * dismissal clear the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn) {
                        switch (btn) {
                            case DialogInterface.BUTTON1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON2:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Makes the service use the newly loaded playlist, keeping the current track selected
     * when the service is already playing from an equivalent list.
     */
    private void mergeSavedPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // A service playing some other playlist keeps it: the method returns before
                    // handing the service anything.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index is -1, or points at an item other than the one it
                    // plays, the index is recovered by searching the new list, first by item and
                    // then by uri. Otherwise the service's index is applied to the new list
                    // unchanged. Example: service playing B at stale index 0, new list [B, C] —
                    // indexOf gives 0. A null current item gives -1, which isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever the service has a playlist,
                // whether or not the index work ran.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * -1 means no color was supplied. primaryColor then comes from the toolbar theme's text color,
     * or keeps its earlier value when the theme attribute is unset. secondaryColor starts equal to
     * primaryColor and is derived from it when the theme exists. The buttons and text views use
     * primary, and the shuffle and repeat indicators use secondary until the indicator methods
     * retint them per mode.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = statusBarColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    primaryColor);
        }
        ImageView buttonImageView = (ImageView) findViewById(R.id.play);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.pause);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        buttonImageView = (ImageView) findViewById(R.id.prev);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.next);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        buttonImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonImageView != null) {
            buttonImageView.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that the ringtone type has telephony.
     * Each failure shows a long toast and returns. The item, the playlist folder and the
     * RingtoneManager type go to SetRingtoneService.
     */
    private void startSetRingtoneService(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        } else if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Moves the playlist cursor first, so the service receives the list already pointing at the
     * track; the play intent carries the index as well. The adapter's item serves only as a
     * presence check: with no adapter, no item or no service, the cursor has moved but nothing
     * plays. trackTitleView is cleared so the next title update looks the view up again.
     */
    private void playTrackAtIndex(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String getEventName() {
        String baseName = "Audio";
        return baseName.toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException, so callers must pass only these types.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view can't be found, so comparisons and the saved state
     * follow the last requested title.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers an empty playlist, carrying the id and saved modes, as the manager's current
     * playlist before the intent is sent, then sends EXPAND with the four track resource arrays
     * and the file name. The manager answers with PLAYLIST_EXPANDED, whose handler adopts the
     * manager's current playlist, or with an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio514619_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio514619/playlist_953766_833103_514619";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio514619_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio514619_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio514619_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio514619_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio514619_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
                playlistFilename);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into it. It then scrolls
     * to the first fully visible row that savePlaybackState stored, or 0 when none was stored.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio514619));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt(PLAYLIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        if (playlist != null && audioService != null) {
            // Same rule as in onServiceConnected. && binds tighter than ||, so the test reads
            // stopped, or paused on another list. Whichever of the two methods first runs with
            // both playlist and service present uses up the request.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAtIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrackAtIndex(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file shared by every context that opens the same name, unlike getPreferences, which
     * is private to this activity. Shuffle and repeat modes live here, while scroll position and
     * playback state live in the private file.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(
                "com.velrorio.ahmed_diraniii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws for an unknown stored name, so the null
     * fallbacks below run only when prefs is null. With nothing stored, the default name gives
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode defaultMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            defaultMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.repeatMode;
            } else if (audioService != null) {
                defaultMode = audioService.getRepeatMode();
            } else {
                defaultMode = Playlist.RepeatMode.OFF;
            }
        }
        return defaultMode;
    }

    /**
     * Same scheme as getSavedRepeatMode: the stored name or SEQUENTIAL, and the fallbacks only
     * when prefs is null.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode defaultMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            defaultMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (defaultMode == null) {
            if (playlist != null) {
                defaultMode = playlist.shuffleMode;
            } else if (audioService != null) {
                defaultMode = audioService.getShuffleMode();
            } else {
                defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return defaultMode;
    }

    /**
     * Called from onPause and before a refresh. Without a layout manager nothing is written, not
     * even the player state and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) return;
        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION means no row is fully visible; 0 keeps the restore at the top.
        if (firstVisibleItem == RecyclerView.NO_POSITION) firstVisibleItem = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PLAYLIST_INDEX_KEY, firstVisibleItem);
                if (playlist != null) {
                    editor.putString(PLAYER_STATE_KEY,
                            playlist.playerState.name());
                    editor.putInt(PLAYLIST_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Guard used throughout: true only when the service is connected and its playlist
     * isSamePlaylist this one.
     */
    private boolean isServiceShowingPlaylist() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writing system settings needs an explicit per-app grant only from API 23 (M). Earlier
     * releases have no such grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE hides
     * and blocks the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the options menu hasn't been built yet, the request is kept in refreshInProgress and
     * onCreateOptionsMenu starts the animation. Once it has started, the flag is cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a start still waiting for the menu is
     * cancelled as well.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Looks the seek bar up on every call because onStop clears it. Without the bar nothing else
     * is updated, the buttons included. While the service holds this playlist the bar is enabled
     * and, if the service is prepared, its max is set to the duration and its progress to the
     * position. Otherwise every control resets to the no-track state.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isServiceShowingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The title comes from the service only when none is set or it shows no-track, so
                // a message from the ERROR broadcast stays visible.
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getCurrentPosition();
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // A duration of -1 from the service shows as 0:00.
                duration = audioService.getDuration();
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
                // Starts the progress chain while playing; progressRunnable keeps posting itself
                // from then on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener is installed on each call. Only user drags act: they seek while the
            // service still holds this playlist and always update the time text.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(
                                SeekBar seekBar, int progress,
                                boolean fromUser) {
                            if (audioService != null && fromUser) {
                                if (isServiceShowingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );
            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }
        // Reached when the service is unbound or holds another playlist. The controls look idle
        // and the rows are redrawn so no track appears active.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        resetBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent goes out. The file name selects where the list is stored.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.action.SAVE", null,
                this, Audio514619_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
                playlistFilename);
        Audio514619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only once currentTimeView has been cached by setCurrentTimeText. It stops the blink and
     * leaves the time visible.
     */
    private void resetBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The indicators follow the saved modes in preferences rather than the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Negative indexes are ignored, and any other index goes to playTrackAtIndex.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) return;
        playTrackAtIndex(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * mGroup is the track index. Each item carries it as its item id, onContextItemSelected reads
     * it back with getItemId, and the group id picks the action. An invalid index adds nothing.
     * Track info appears only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(
            ContextMenu menu, int mGroup) {
        if (playlist != null) {
            if (playlist.isValidIndex(mGroup)) {
                AudioItem item = playlist.getItem(mGroup);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_CONTEXT_GROUP_TRACK_INFO, mGroup, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENU_CONTEXT_GROUP_RINGTONE, mGroup, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, mGroup, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_ALARM_SOUND, mGroup, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(MENU_CONTEXT_GROUP_SHARE, mGroup, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514619_activity_title);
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
        return parentNavHelper.isReachable(this, MENU_STYLE);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen. If writing is now allowed and a request is pending, it
     * continues with the storage permission check; otherwise the request is dropped. The
     * superclass still receives every result.
     */
    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermissionAndSet(pendingRequestType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and both mode indicators registered in onCreate. A null view
     * is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        // Play hands the screen's playlist to the service and sends the play action with its
        // current index, or 0 without a playlist. Without a bound service nothing happens.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service isn't on this playlist, prev and next only move the local cursor
            // and redraw the rows; nothing starts playing.
            if (isServiceShowingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServiceShowingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(
                        Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle is based on the saved mode, not the playlist field, so it matches the
            // indicator.
            Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast at each
            // step.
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
            }
        }
    }

    /**
     * Handles track context menu choices: the group id picks the action, and unknown groups go to
     * the superclass. Cases that break instead of returning reach the shared tail, which returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu. -1 means no track, and
        // the item goes to the superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // The three sound groups need write-settings permission first and storage permission
            // second. Each step stores the group and index in the pending fields before anything
            // asynchronous starts.
            case MENU_CONTEXT_GROUP_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(MENU_CONTEXT_GROUP_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_GROUP_RINGTONE, position);
                    }
                }
                return true;
            case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_GROUP_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case MENU_CONTEXT_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(MENU_CONTEXT_GROUP_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(MENU_CONTEXT_GROUP_ALARM_SOUND, position);
                    }
                }
                return true;
            // The share text comes from buildNowPlayingText, with an app-name fallback when it is
            // empty. Without a track or a playlist, a toast is shown instead and no chooser opens.
            case MENU_CONTEXT_GROUP_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppColors.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // pendingTrackItem must be set before showDialog, because onPrepareDialog reads it to
            // start the fetch.
            case MENU_CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case MENU_CONTEXT_GENERAL_GROUP_DOWNLOAD_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two request codes from IdGenerator keep the play and load
                        // PendingIntents from matching earlier ones. With flags 0, a matching
                        // PendingIntent would be returned with its old extras, because extras are
                        // not part of the match.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio514619_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio514619_PlaylistManager.createLoadIntent(this,
                                playlistFilename);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service queues the download with the play PendingIntent
                        // attached. Otherwise the same request goes out as a DOWNLOAD intent with
                        // AUTOPLAY set and the PendingIntent as an extra.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }
                        // break rather than return, so this path ends in the shared tail, which
                        // also returns true.
                        break;
                    }
                }
                return true;
            // Same choice between a bound service and an intent as download-and-play, but with
            // AUTOPLAY false and no play intent. Live streams and non-cacheable items are ignored.
            case MENU_CONTEXT_GENERAL_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case MENU_CONTEXT_GENERAL_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            // Both groups simply play the track, like a tap on the row.
            case MENU_CONTEXT_GENERAL_GROUP_ITEM_PLAY:
            case MENU_CONTEXT_GENERAL_GROUP_ITEM_TAP:
                playTrackAtIndex(position);
                break;
            // Pause and stop act only when the track is the current one and the service holds this
            // playlist, so another list's playback is never affected.
            case MENU_CONTEXT_GENERAL_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_CONTEXT_GENERAL_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            // Resets the stored progress of the track in the cache service. For the service's
            // current track it also seeks to 0. Rows are redrawn only if something was reset.
            case MENU_CONTEXT_GENERAL_GROUP_FORGET:
                if (audioService != null && playlist != null) {
                    boolean modified = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        modified = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        modified = true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file through the bound service, or with a DELETE intent when the
            // service isn't bound.
            case MENU_CONTEXT_GENERAL_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, and obtains the
     * playlist: directly from resources, or by a load request to the manager, or by waiting for a
     * load already running. The toolbar colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514619_activity_title);
        // Inflates the controls layout into the stub. NO_ID leaves the inflated root with the id
        // from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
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
        // The adapter is attached later by updateRecyclerView, once a playlist exists.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppColors.getThemeId(this);
        }
        boolean pendingRestore;
        // Restores dialog, refresh and permission state. A saved pendingTrackItem means a track
        // info fetch was running, so it counts as a pending restore.
        if (savedInstanceState != null) {
            pendingRestore = savedInstanceState
                    .getBoolean(IS_SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = pendingRestore;
            lastBadHtml = savedInstanceState
                    .getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable(IS_GETTING_TRACK_INFO_KEY);
            if (pendingTrackItem != null) {
                pendingRestore = true;
            }
            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState
                    .getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            refreshInProgress = savedInstanceState
                    .getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
            needsRefresh = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
            pendingRequestType = savedInstanceState.getInt(PENDING_REQUEST_TYPE_KEY, -1);
            pendingTrackIndex = savedInstanceState.getInt(PENDING_TRACK_INDEX_KEY, -1);
        } else {
            pendingRestore = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the track to auto-play, so a recreated activity doesn't play
        // it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(INITIAL_TRACK_INDEX,
                    -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast will deliver the playlist. Expandability is computed only on a fresh start,
        // because a restored instance has it from the bundle.
        if (Audio514619_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio514619_track_types,
                        R.array.Audio514619_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio514619_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio514619_track_types,
                    R.array.Audio514619_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A pending dialog restore passes 0
                // instead.
                long maxAgeMillisec = 24 * 60 * 60 * 1000;
                if (!showingTrackInfo && !pendingRestore) {
                    startPlaylistLoad(maxAgeMillisec);
                } else {
                    startPlaylistLoad(0);
                }
            } else {
                // Non-expandable tracks are built straight from the four resource arrays with the
                // saved modes and shown at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio514619/playlist_953766_833103_514619";
                builder = builder.fromResources(this,
                        R.array.Audio514619_track_files,
                        R.array.Audio514619_track_titles,
                        R.array.Audio514619_track_descriptions,
                        R.array.Audio514619_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateRecyclerView();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 derives the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    /**
     * Called once per dialog id until removeDialog. trackInfoView is kept so that onPrepareDialog
     * and onSaveInstanceState can reach its views. Both ways of closing the info dialog clear
     * showingTrackInfo, so the saved state and onPrepareDialog treat it as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                result = new ProgressDialog(this);
                ((ProgressDialog) result).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) result).setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, forgets its item and
                // removes the dialog, so the next request builds a fresh one. If no task is
                // running, nothing is cleared.
                result.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * When sharing is enabled, the share item is forced into the action bar with its icon;
     * otherwise it is removed. The refresh item is kept only when needsRefresh, and a refresh
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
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
        // refreshMenuItem becomes the target of start and stop for the refresh animation. When it
        // is null, startRefreshAnimation only records the request.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track info fetch and drops the item before the activity goes away. audioService
     * is dropped, since onStop has already unbound.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A false result passes the item on to the superclass. That happens for unknown ids, for
     * repeat items without a playlist, and for both shuffle items even after they have been
     * applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // The scroll position is saved before expanding, so updateRecyclerView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            // Prefers the service's now-playing text while it is prepared, skipping the no-track
            // string, plus a shareable uri. Otherwise it uses the local current track, and failing
            // that the app name. The service branch is taken even when the service holds another
            // screen's playlist.
            case R.id.share:
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasSharableUri()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppColors.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            default:
                result = false;
                break;
        }
        if (result) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position and playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Runs before each show of a managed dialog. It fills the info dialog from the trackInfo
     * fields, and for the progress dialog it starts the fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(
            int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info dialog is filled only while showingTrackInfo and the view both exist.
                // After recreation both come back, through the saved flag and onCreateDialog.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView text = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView
                        .findViewById(R.id.artist_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text only when it is
                // non-empty; otherwise all three are gone, so no empty section remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView
                        .findViewById(R.id.album_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLine = trackInfoView
                        .findViewById(R.id.year_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after layout, when the
                        // description's height is known. trackInfoScrollY is the value saved in
                        // onSaveInstanceState, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Live streams get a metadata task, unless their uri equals lastBadHtml, in which
                // case the info is shown at once with empty metadata. Other items get an asset or
                // stream info task. pendingTask holds whichever task runs, so cancelling the
                // dialog can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask.Callback listener = new Audio514619TrackMetadataListener(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            showTrackInfo(item,
                                    TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new Audio514619TrackInfoListener(this, item);
                        // Asset items are opened from the playlist folder when one is set: folder
                        // f and uri a.mp3 give f/a.mp3. An IOException clears the pending fetch
                        // and posts the fallback runnable instead.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                String assetFolderName =
                                        playlist != null ? playlist.folder : null;
                                if (assetFolderName != null
                                        && !"".equals(assetFolderName)) {
                                    assetFileName = assetFolderName
                                            + "/"
                                            + item.uri;
                                }
                                AssetFileDescriptor afd = getAssets()
                                        .openFd(assetFileName);
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio514619TrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask =
                                    new StreamInfoTask(listener);
                            pendingTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed and a toast shown. This
                    // is posted so it runs after the current show completes.
                    if (handler != null) {
                        handler.post(new Audio514619TrackInfoErrorToast(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved modes. ALL_TRACKS falls through into the OFF
     * case, whose break leaves repeat_mode_all in place.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = null;
        SubMenu subMenu = null;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getSavedPlaylistMode();
                menuItem = subMenu.findItem(playlistMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                    case OFF:
                        break;
                }
                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the group values passed by checkStoragePermissionAndSet. On a grant,
     * the ringtone service starts with the stored track index. The pending request is cleared in
     * every case, including results passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_CONTEXT_GROUP_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed when the user returns. An EXPANDED status expands
     * again from resources, and a SAVED status reloads the file with a one-day maximum age. Any
     * other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                    Audio514619_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisec = 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillisec);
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
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured only from an open info dialog. Otherwise no offset is written,
     * and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(IS_GETTING_TRACK_INFO_KEY,
                    pendingTrackItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(IS_SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY,
                trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY,
                refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
        outState.putInt(PENDING_REQUEST_TYPE_KEY, pendingRequestType);
        outState.putInt(PENDING_TRACK_INDEX_KEY, pendingTrackIndex);
    }

    /**
     * Re-reads the player type preference, binds each service once per start, registers the three
     * receivers with the local broadcast manager, and redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent audioService = new Intent(
                    "com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            audioService.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(audioService, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound takes bindService's result, so a failed bind is tried again at the
        // next start, and onStop unbinds only after a successful one.
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheServiceBound = bindService(intent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // onStop unregisters each receiver and sets it to null, so these checks register each
        // receiver once per start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * stops the cache sync, unbinds, unregisters the receivers, and clears the cached title and
     * seek bar views so they are looked up again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio514619_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived, and resets
        // both flags so that onStart binds again.
        if (serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background alone. The text color, -1 included, goes
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(
            int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
