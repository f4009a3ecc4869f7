/*
 * Runs a playlist screen on Android. The screen binds to a playback service and a cache service,
 * mirrors the player's state on a control bar and a track list, and lets the user play tracks, set
 * a track as a ringtone, notification or alarm sound, share it, or view its details. The playlist
 * is either built at once from resource arrays or loaded and expanded by a playlist manager
 * service, which reports back through local broadcasts. This activity then hands the playlist to
 * the playback service, whose own broadcasts drive the seek bar, the time labels, the status text
 * and the play/pause buttons. onStart binds both services and registers the receivers, and onStop
 * undoes each step. The playlist, audioService and audioCacheService fields are shared by all of
 * these paths and by a background task that reconciles cache states.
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
 * Implements three listener roles so that the same instance can be passed as the click,
 * track-click and context-menu listener when refreshPlaylistView creates the PlaylistAdapter.
 */
public class Audio514602 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Dialog ids passed to showDialog and removeDialog, and switched on in onCreateDialog and
     * onPrepareDialog; the first shows gathered track details and the second is the indeterminate
     * progress dialog shown while they are being fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_INFO = 3;

    private static boolean restoreEnabled = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached under the material theme.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * A value of -1 means unset; onCreate fills it from AppColors.getThemeId, and the share paths
     * pass it to AppColors.getAppName to build fallback text.
     */
    int artResId = -1;

    /**
     * Holds the toolbar background colour from onToolbarSwatchReady, which also paints the control
     * bar with it.
     */
    private int toolbarColor;
    
    /**
     * Mirrors the text last written to the track title view, even when the view was missing. It is
     * saved and restored across recreation, and several paths compare it with the no_track string
     * to decide whether to overwrite or blank it.
     */
    private String statusText;
    /**
     * Null until onServiceConnected runs and again after onDestroy, so every use in this class is
     * guarded by a null check or by isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Taken from bindService's return value in onStart and set again on connection; onStop unbinds
     * only while it is true, so each bind is paired with one unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is live at a time, because startCacheSync cancels the previous one
     * before starting a new one and onStop cancels it as well.
     */
    private CacheRefreshTask cacheTask;
  
    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill its rows and
     * onSaveInstanceState can read the scroll offset.
     */
    private View trackInfoView;
    /**
     * The next seven fields hold the details the track info dialog shows. showTrackInfo fills
     * them, onSaveInstanceState stores them, and onCreate reads them back, so after a rotation the
     * dialog is rebuilt with the same text and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched. It is non-null from the moment the info action is
     * picked until showTrackInfo or a cancel clears it, and it is saved as "GettingTrackInfo" so
     * that a fetch interrupted by recreation restarts.
     */
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a stream URI with this value; a match makes onPrepareDialog show the
     * dialog without fetching metadata. It is saved and restored under "LastBad7Html", and it is
     * volatile, so a write from any thread becomes visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for the playlist manager to expand the list; it decides
     * whether onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true at the moment both the playlist and the service are present, track 0 is played
     * once and the flag is cleared; onCreate resets it to false on every creation.
     */
    private boolean pendingAutoPlay;

    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu runs, and left null when the menu has no refresh entry;
     * startRefreshProgress checks it to decide whether to spin now or later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
     * consumes it, and it is saved so the request survives a rotation.
     */
    private boolean progressPending;
    /**
     * Controls whether the options menu keeps its refresh entry; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen. Its OK button and cancel clear it, and
     * onCreate uses it to skip the once-a-day reload limit so a restored dialog finds fresh data.
     */
    boolean showingTrackInfo;
      
    /**
     * This screen's copy of the playlist. onServiceConnected may replace it with the service's own
     * instance when both describe the same list, after which both sides share one object.
     */
    private Playlist playlist;
    private CacheBinding cacheServiceHolder;
    /**
     * Together with pendingRequestExtra, this remembers which sound action (1 ringtone, 2
     * notification, 3 alarm) and which track index wait on a permission round trip; -1 means
     * nothing is pending. Both are saved and restored so the flow survives recreation while the
     * system screen is open.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views are looked up lazily and cached; onStop nulls seekBar and trackTitleView so that the
     * next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
      
    /**
     * One reused Toast, so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Both colours start with a fixed value and are overwritten by applyControlColors, which
     * onCreate always calls and onToolbarSwatchReady calls again.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set when the connection arrives, and serviceBinding is set as soon as
     * bindService is called; onStart binds only while both are false, so a second start before the
     * first connection does not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which context menu entries onCreateTrackContextMenu adds, and whether the
     * share action sits in the toolbar as an icon.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareIcon = true;
    /**
     * Visibility the blink runnable applies to the elapsed-time label on its next run.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is constructed, so posted work runs on the main thread;
     * showTrackInfo and onPrepareDialog use it to move dialog work back there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * Index requested through the "AutoPlayTrack" intent extra, or -1. It is consumed by whichever
     * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service, and
     * is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    
      
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs once the playback service binding completes. It first syncs the controls, then
        // reconciles playlists: a service holding the same list is adopted, a service with no list
        // (or an empty one) is given ours, and a service playing a different list is left alone.
        // Only after that does any pending auto-play run.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object; the later steps still check
            // audioService for null instead of assuming the reference resolved.
            Audio514602.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio514602.this.serviceBound = true;
            refreshPlayerUi();
            //  Blink the elapsed time while this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Nothing is reconciled until a playlist exists; if it arrives later,
            // PlaylistManagerReceiver does the same hand-off through syncServicePlaylist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means that later changes to shuffle,
                        // repeat and current index made through either reference are seen by both.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio514602.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had no tracks, so it is given this screen's playlist with a
                    // start position of 0 and auto-start turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                if (autoPlayTrack >= 0) {
                    // The && binds tighter than ||, so this reads isStopped() || (isPaused() && a
                    // different playlist). For example, a service paused in this same playlist is
                    // not restarted, while a stopped service always is.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Runs whatever the service state, so the shuffle and repeat buttons reflect the
            // stored preferences as soon as the connection is up.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Audio514602.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Runs when the cache service binding completes. The two file calls run before
        // startCacheSync, so the first sync sees the cache service in the state they leave it.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio514602.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio514602.this.cacheServiceBound = true;
            Audio514602.this.audioCacheService.switchCurrentFile("audio_cache.dat");
            Audio514602.this.audioCacheService.mergeAndDelete("Audio514602_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio514602.this.cacheServiceBound = false;
            Audio514602.this.cacheServiceHolder = null;
        }
    };

    /**
     * Each run flips the elapsed-time label between visible and invisible. For example, with
     * titleVisible false the label is hidden and the flag becomes true, so the next run shows it
     * again. The timing of the runs is left to BlinkController.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and elapsed time, then reposts itself after 1000 ms only while the
        // service reports playing, so the loop ends on its own once playback stops. A position of
        // -1 shows "0:00", and the bar's own range clamps the negative progress.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for the track info dialog from a fetched result and shows it. The work is
     * posted through the handler so the dialog is touched on the main thread whichever thread
     * delivers the result. Clearing trackInfoTask and pendingTrack first means that a save after
     * this point no longer restarts the fetch.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS_INFO);
                    String extraInfo;
                    // The metadata section is built only for a real result; the comparison is by
                    // reference against the shared empty instance, so only that exact object
                    // counts as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the track title, a blank
                        // line, then the song title; for example "Radio" and "Song" give "Radio",
                        // two line separators, "Song". Without one it is the track title alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : audioItem.title;
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status selects the online string. The following lines add one
                        // listener or bitrate statistic per line, each formatted by its string
                        // resource.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        extraInfo = sb.toString();
                    } else {
                        trackInfoTitle = audioItem.title;
                        extraInfo = "";
                    }
                    // Artist, album and year are blanked for this kind of result, so
                    // onPrepareDialog hides those three sections and shows only title, stream
                    // details and description.
                    trackInfoShoutcast = extraInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A fresh result always opens the dialog scrolled to the top; only a restored
                    // dialog reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

      
    /**
     * Builds the share text for one track. The title comes first, then whichever of artist, album
     * and year are non-empty, in that order and comma-separated inside parentheses, then a
     * shareable URI after a space. For example, title "A", artist "B", no album and year "2001"
     * give "A (B, 2001)". A track without a title falls back to its URI, and the result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem track) {
        String trackInfo = "";
        if (track != null && track.title != null && track.title.length() > 0) {
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            StringBuilder trackTitle = new StringBuilder();
            trackTitle.append(track.title);
            boolean hasData = false;
            if (artist != null && artist.length() > 0) {
                hasData = true;
            }
            boolean hasAlbum = false;
            if (album != null && album.length() > 0) {
                hasAlbum = true;
            }
            boolean hasYear = false;
            if (year != null && year.length() > 0) {
                hasYear = true;
            }
            if (hasData || hasAlbum || hasYear) {
                trackTitle.append(" (");
                if (hasData) {
                    trackTitle.append(artist);
                    if (hasAlbum){
                        trackTitle.append(", ");
                        trackTitle.append(album);
                    }
                    if (hasYear) {
                        trackTitle.append(", ");
                        trackTitle.append(year);
                    }
                } else if (hasAlbum) {
                    trackTitle.append(album);
                    if (hasYear) {
                        trackTitle.append(", ");
                        trackTitle.append(year);
                    }
                } else if (hasYear) {
                    trackTitle.append(year);
                }
                trackTitle.append(")");
            }
            // A URI is appended only when the track itself reports it as shareable.
            if (track.hasSharableUri()) {
                if (trackTitle.length() > 0) trackTitle.append(" ");
                trackTitle.append(track.uri);
            }
            trackInfo = trackTitle.toString();
        } else if (track != null && track.uri != null && track.uri.length() > 0) {
            trackInfo = track.uri;
        }
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * First step of setting a sound once write-settings access is known. It records the action and
     * track before asking, because the permission result arrives later in
     * onRequestPermissionsResult, which reads the track index from pendingRequestExtra. The action
     * number doubles as the request code that callback switches on.
     */
    private void requestStorageThenSetSound(int ringtoneType, int trackIndex) {

        pendingRequestCode = ringtoneType;
        pendingRequestExtra = trackIndex;

        int hasWriteStorage = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Without storage access, a rationale dialog is shown if the system asks for one;
        // otherwise the request goes out directly. Either way the method returns, and the sound is
        // set only from the permission callback.
        if (hasWriteStorage != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio514602.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer but OK abandons the flow, so the pending pair
                                        // is cleared and a later callback will not act on it.
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
            return;
        }

        // Storage access is already granted, so the stored action maps straight to a
        // RingtoneManager type; action numbers outside 1 to 3 do nothing but still clear the
        // pending pair.
        switch (ringtoneType){
            case 1: setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);break;
            case 2: setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);break;
            case 3: setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);break;
            default: break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; callers pass 86400000 or 0. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the second makes PlaylistManagerReceiver expand the list
     * instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.LOAD",
                null, this, Audio514602_PlaylistManager.class);
        loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514602_playlist.json");
        loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shuffle on uses the primary colour with the current icon; sequential resets the icon and
     * uses the dimmer secondary colour. Any other mode value falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, then updates
     * the button, stores the mode under "PLAYLIST_MODE" for getPlaylistMode, and shows the message
     * if one is given; menu callers pass null and get no toast. commit writes synchronously, so
     * the stored value is in place before the next read.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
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
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the same playlist twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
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
     * Off uses the plain repeat icon in the secondary colour; one-track uses the repeat-one icon
     * and all-tracks the plain icon, both in the primary colour. Any other value resets to the off
     * look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode on the service, then on this screen's playlist, updates the button and
     * stores the mode under "REPEAT_MODE" for getRepeatMode. As with shuffle, the toast appears
     * only for a non-empty message.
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
     * The same click listener serves both buttons, so callers switch on the button id; the cancel
     * listener covers dismissal by back press or an outside touch, where no button is reported.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing and while the service plays this screen's playlist; in
     * every other case play is shown. The two buttons are always set to opposite visibilities when
     * both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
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
     * Reports whether the cache service's file for a name is on disk; it answers false for a null
     * or empty name or when the cache service is not bound. CacheRefreshTask calls it from its
     * background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URI, and otherwise true unless the URI equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Asks for the system's modify-settings access before a sound can be set. OK opens the system
     * settings screen for this package with request code 50, which onActivityResult matches to
     * resume the flow; the pending pair is kept only on that path and cleared on every other
     * answer.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingRequestExtra = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    // Hands the freshly loaded playlist to the service, keeping the track that is currently playing.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. Callers in PlaylistManagerReceiver
        // assign the playlist field to newPlaylist before calling, so the identity test below
        // compares the service's list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureInitialized();
                // When the service already holds this very object, no index matching is needed.
                // When it holds a different list, the service is left untouched and the method
                // returns early.
                if (!current.isIdenticalTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own current index is trusted only while its item matches
                    // what the service is playing; otherwise the item is searched for in the new
                    // list, first as an item and then by URI. For example, if item X sits at index
                    // 3 in the old list and at 5 in the new one, the new list's current index
                    // becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1, or one beyond the new list's size, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so that saveListState and the
                // adapter read the real state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, or held this same list; in both cases the
            // new list replaces it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null messages are dropped.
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
     * Colours the control bar. A colour of -1 means "take the text colour of the toolbar theme",
     * and if that theme attribute is missing, primaryColor keeps its previous value. The secondary
     * colour is derived from the primary one when the theme allows; shuffle and repeat get the
     * secondary colour and all other controls the primary one.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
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
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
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
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names a track, that the track is not a live stream, and, for a ringtone only, that the
     * device has telephony. Each failure shows its own toast and stops. On success the work goes
     * to SetRingtoneService with the track, the playlist folder and the sound type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track;
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time label on first use and caches it.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Plays a track through the service. The playlist cursor moves first, so the list shows the
     * choice even if the service is absent; the play intent goes out only when the adapter has an
     * item at that index and a service exists. Nulling trackTitleView makes the next
     * refreshPlayerUi rewrite the status with the service's now-playing text.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected refreshes the controls later; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Looks up the elapsed-time label on first use and caches it; the blink runnable and
     * stopBlinking rely on this same cached field.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Lower-cases the prefix, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException. setAsSound only passes the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState still has it
     * and onCreate can apply it after recreation.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it afterwards. The new playlist description is handed over through the manager's static
     * current playlist before the service starts, and it uses the same id as in onCreate plus the
     * stored shuffle and repeat modes. The result returns as PLAYLIST_EXPANDED, which stops the
     * spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio514602_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio514602/playlist_953766_833103_514602";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio514602_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514602_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514602_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio514602_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514602_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514602_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first call and otherwise
     * swapping its data. It then scrolls to the position saveListState stored, and finally runs a
     * pending auto-play if the service is present; a service that is playing, or paused in this
     * same list, is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514602));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // This is the activity's own preferences file, separate from getAudioPreferences, and it
        // holds the list position and player state written by saveListState.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With neither a requested track nor pendingAutoPlay there is nothing to start, so
                // the method ends without touching the flags.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, kept apart from the
     * per-activity file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when the key is absent. Enum valueOf never
     * returns null and throws IllegalArgumentException for a stored string that is not a constant
     * name, so the fallback to the playlist, then the service, then OFF runs only when no
     * preferences object is returned.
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
     * Same lookup for the shuffle mode, defaulting to SEQUENTIAL when the key is absent; the
     * fallback chain runs only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the layout
     * manager reports -1, together with the playlist's player state and current index. It runs in
     * onPause and before a refresh so the list reopens at the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service exists, this screen has a playlist, and the service's playlist is
     * the same one; most control paths use it to decide between driving the service and changing
     * only local state.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 (M) there is no runtime check for modifying system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported phone type of NONE,
     * as on Wi-Fi-only devices, gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the refresh spinner by expanding the refresh item's action view.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu isn't ready yet; start once it is created.
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Puts the bar and elapsed time back to zero, looking up the bar first if it was cleared in
     * onStop.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the spinner if the item exists and drops any pending request, so a later menu
     * creation does not restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Resyncs every control from the service. When the service plays this playlist the bar is
     * enabled; once the player is prepared it gets the duration, position and times, and the
     * progress loop restarts if playing. When the service plays something else, or nothing, every
     * control is reset and the status reads no_track. The seek bar is looked up again on every
     * call.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The status is overwritten only when the view was cleared, no text exists
                    // yet, or it still reads no_track, so a message such as an error is not
                    // replaced here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and the seek goes to the service only if it still plays
                // this list; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so that row highlights for playing tracks are cleared as well.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to write the playlist file. The list is handed over
     * through the manager's static current playlist, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.SAVE", null, this,
                Audio514602_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514602_playlist.json");
        Audio514602_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The label is forced visible on stop so that blinking never leaves it hidden; nothing happens
     * if the label was never looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are driven from the stored preferences, not from the playlist objects.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions, such as a row with no adapter position, are ignored.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
     * ringtone entry appears only on devices with telephony, matching the check in setAsSound.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514602_activity_title);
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

    /**
     * Delegates to the shared static theme helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one requestWriteSettings uses for the system settings screen. If
     * access is now granted and a sound action is still pending, the flow resumes at the storage
     * step; if not, the pending pair is dropped. super always runs after this.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestStorageThenSetSound(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Play, pause and stop need a service and do nothing
     * without one. Previous and next go to the service only while it plays this list; otherwise
     * they move the local cursor and redraw the list. The shuffle button toggles, and the repeat
     * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service first, starting at
                    // the playlist's current index, or 0 when no playlist exists.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Decodes the context menu choice: the item id is the track position and the group id is the
     * action. An item id of -1 goes to super. Group 6 starts the track info flow, and groups 1 to
     * 3 start the two-step permission chain for setting a sound. Group 4 shares, and groups 11 to
     * 19 drive caching and playback for one track. Every path out of the outer switch returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean positionReset = false;
                // A labelled break leaves the outer switch and falls through to the final return
                // true, while a plain break inside the inner switch reaches the analytics calls
                // and then returns true.
                menuGroups:
                switch (groupId) {
                    case 1:
                        if (showRingtoneAction) {
                            // Modify-settings access is asked for first; only once it is granted
                            // does requestStorageThenSetSound ask for storage access, which in
                            // turn leads to setAsSound.
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(1, itemId);
                                return true;
                            }
                            requestWriteSettings(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (showNotificationAction) {
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(2, itemId);
                                return true;
                            }
                            requestWriteSettings(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (showAlarmAction) {
                            if (canWriteSettings()) {
                                requestStorageThenSetSound(3, itemId);
                                return true;
                            }
                            requestWriteSettings(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (showShareAction) {
                            int messageId;
                            if (playlist != null) {
                                AudioItem track = playlist.getItem(itemId);
                                if (track != null) {
                                    String label = buildTrackLabel(track);
                                    // Falls back to the app name when the label is empty.
                                    String text = label.length() == 0
                                            ? getString(R.string.listening_to, AppColors.getAppName(this, artResId)) : label;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    messageId = R.string.error_could_not_get_selected_item;
                                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                messageId = R.string.error_no_playlist;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        Intent cacheIntent;
                        Intent controlIntent;
                        switch (groupId) {
                            case 11:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    // Group 11 downloads a cacheable, non-live track and plays it
                                    // when the download finishes. The play intent is wrapped in a
                                    // PendingIntent that carries the track index, playlist id,
                                    // manager prefix, title and a second PendingIntent that
                                    // reloads the playlist.
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        // PendingIntents are matched by request code and intent,
                                        // not by extras, so a fresh id per request keeps one
                                        // download's play intent from replacing another's.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio514602_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio514602_PlaylistManager.createLoadIntent(this,
                                                "Audio514602_playlist.json");
                                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service queues the download directly;
                                            // otherwise the same request goes out as a DOWNLOAD
                                            // intent with autoplay set.
                                            if (audioCacheService != null) {
                                                audioCacheService.enqueueDownload(track.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 12:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    // Group 12 downloads the same kinds of track without autoplay,
                                    // through the bound service or a DOWNLOAD intent.
                                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                                        if (audioCacheService != null) {
                                            audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 13:
                                // Group 13 cancels a download and needs the cache service to be
                                // bound.
                                if (playlist != null && audioCacheService != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            case 14:
                            case 15:
                                playTrackAt(itemId);
                                break;
                            // Groups 16 and 17 pause or stop, but only when the row is the
                            // service's current track in this same list.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    controlIntent = new Intent(audioService.getPauseAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break menuGroups;
                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(itemId)) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoStart(false);
                                    controlIntent = new Intent(audioService.getStopAction(), null, this,
                                            audioService.getClass());
                                    startService(controlIntent);
                                    return true;
                                }
                                break menuGroups;
                            // Group 18 rewinds a track: the current track of this list is sought
                            // to 0 in the player, and the cache's stored progress is reset
                            // whenever the cache service is bound. The list is redrawn only if
                            // something was reset.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(itemId)) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoStart(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null) {
                                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        }
                                        positionReset = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                                        positionReset = true;
                                    }
                                    if (positionReset) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroups;
                            // Group 19 deletes the cached file, through the bound service or a
                            // DELETE intent.
                            case 19:
                                if (playlist != null) {
                                    AudioItem track = playlist.getItem(itemId);
                                    if (track != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        cacheIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", track.uri);
                                        startService(cacheIntent);
                                        return true;
                                    }
                                }
                                break menuGroups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if (playlist != null) {
                AudioItem track = playlist.getItem(itemId);
                if (track != null) {
                    track.type.isLiveStream();
                    // The progress dialog's onPrepareDialog picks the fetcher for pendingTrack, so
                    // it must be set before showDialog.
                    pendingTrack = track;
                    showDialog(DIALOG_PROGRESS_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the screen in a fixed order: control bar, button listeners, list, restored state,
     * auto-play request, then the playlist. The playlist comes from one of three sources: a load
     * already running in the manager (wait for its broadcast), an expandable list (load the saved
     * file), or a list built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514602_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (artResId == -1) {
            artResId = AppColors.getThemeId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A restored dialog or an interrupted fetch both count as restoring track info, which
            // later disables the once-a-day reload limit.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                restoringTrackInfo = true;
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
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestExtra = savedInstanceState.getInt("PendingRequestExtra", -1);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not play the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // If the manager is already loading, a second load is not started; the running one answers
        // through PlaylistManagerReceiver, and on a fresh start the expandable flags are
        // recomputed from resources.
        if (!Audio514602_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514602_track_types,
                    R.array.Audio514602_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload at most once a day unless a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built synchronously with the stored modes and shown at once, so
                // no broadcast is involved.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio514602/playlist_953766_833103_514602";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio514602_track_files,
                        R.array.Audio514602_track_titles, R.array.Audio514602_track_descriptions,
                        R.array.Audio514602_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio514602_track_types,
                        R.array.Audio514602_track_files);
            }
            // A running expansion means the spinner must show, even if the menu is not ready yet.
            if (Audio514602_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the control colours from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyControlColors(-1);
    }

    /**
     * Called the first time each dialog id is shown, and again after removeDialog. The track info
     * view is kept in a field for onPrepareDialog, and both its buttons clear showingTrackInfo so
     * the dialog is not restored later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_PROGRESS_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch, forgets the track and removes
                // the dialog so the next request builds a fresh one; nothing happens if no task is
                // running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu. The share action is pinned to the toolbar as an icon or removed,
     * and the refresh entry is kept only when needRefreshAction is set. A spinner requested before
     * the menu existed starts here, now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareIcon) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference, so anything that runs after
     * destruction skips the service.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the list position before expanding the playlist, the
     * repeat entries need a loaded playlist, and stop needs a service. Unhandled items, and the
     * shuffle entries (which apply the mode but report unhandled), are passed on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode playlistMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text plus the current item's shareable URI;
            // without a prepared service it uses the label of the playlist's current track, and if
            // that is empty too, the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = message.length() == 0
                        ? getString(R.string.listening_to, AppColors.getAppName(this, artResId)) : message;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs on every showDialog. For the info dialog it fills the title and shows each of the
     * artist, album, year, stream and description sections only when its text is non-empty. For
     * the progress dialog it starts the fetch that suits pendingTrack, and with no pending track
     * it posts an error toast instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when the description is shown, since
                        // only then can the dialog need scrolling.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == DIALOG_PROGRESS_INFO) {
            final AudioItem track = this.pendingTrack;
            if (track != null) {
                // For a live stream, metadata is fetched only when the URI is new; a URI equal to
                // lastBadHtml, or a null URI, shows the dialog at once with empty metadata.
                if (track.type.isLiveStream()) {
                    if (isNewHtml(track.uri)) {
                        this.pendingTrack = track;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio514602TrackDownloadListener(this, track));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = track;
                TrackInfoCallback tagsListener = new Audio514602TrackInfoListener(this, track);
                // Assets are opened from the playlist folder when one is set; for example folder
                // "music" and URI "a.mp3" give "music/a.mp3", while an empty folder leaves
                // "a.mp3".
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio514602TrackInfoFallback(this, track));
                        }
                        return;
                    }
                }
                // Every remaining track, neither a live stream nor an asset, has its details read
                // from its URI.
                StreamInfoTask remoteTask = new StreamInfoTask(tagsListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Audio514602TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestStorageThenSetSound and map to ringtone, notification
     * and alarm. On a grant the stored track index is used; on a denial nothing is set. The
     * pending pair is cleared in every case, including codes passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int trackIndex;
        int soundType;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestExtra;
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestExtra;
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, soundType);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    trackIndex = this.pendingRequestExtra;
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, soundType);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRequestExtra = -1;
    }

    /**
     * For an expandable playlist, coming back to the screen refreshes ads and then follows the
     * manager's last status: EXPANDED runs a new expansion, SAVED reloads with the one-day limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio514602_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every field that onCreate restores. The info dialog's scroll offset is read from the
     * live view only while it is showing; otherwise no offset is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestExtra", pendingRequestExtra);
    }

    /**
     * Binds the playback service with a START intent and the cache service, then registers the
     * three local receivers, each only if it is not already registered. onStop undoes each step,
     * so binds and registrations stay balanced. The controls are refreshed at the end, and they
     * show no track until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // The flag takes bindService's result, so a failed bind is not unbound in onStop.
            cacheServiceBound = bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services and unregisters all three receivers. Nulling the cached views makes
     * the next start look them up again, and stopping the spinner drops any pending request.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio514602_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background colour of -1 leaves the control bar as it is; the text colour is always
     * applied, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded lists replace the screen's playlist and
     * get the stored modes, are synced to the service, drawn, cache-synced and saved when loaded.
     * Not-loaded starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = true;
            if (loaded) {
                // Decided before the playlist is replaced, so the test compares the service's list
                // with the old one: the service is updated only if it exists and has no list or
                // the same list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                // The stored modes win over whatever the file or manager held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist loadedPlaylist = Audio514602_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();
                    // A freshly loaded list is written back; an expanded list is not, since the
                    // expand request already asks the manager to save after expanding.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // A list that loads while its track is paused starts blinking at once, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist expandedPlaylist = Audio514602_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner; the status string must
                // be a PlaylistStatus name, or valueOf throws.
                String status = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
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
     * Applies playback broadcasts to the controls, but only while the service plays this screen's
     * playlist; every other broadcast is dropped at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState, since valueOf throws on anything
                // else. Preparing shows the new title and the pause button with a zeroed bar;
                // Stopped zeroes everything and blanks the status unless it reads no_track;
                // Playing runs a full refresh, which restarts the progress loop; Paused starts
                // blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // A null or empty text shows no_track. A new text while stopped blanks the status
                // instead, unless the status already reads no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // An error replaces the status text when a message is present.
                String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) may interrupt the old task, whose loop also checks isCancelled between
        // tracks.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheRefreshTask();
        // The activity must be set before execute, since doInBackground reads the playlist and
        // both services through it.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Reconciles the cache states of the playlist's tracks with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Read from the background thread, so the task sees the activity's fields as they stand
         * during the loop.
         */
        Audio514602 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When this list is not the one playing, isCurrent never affects the outcome,
                    // because both of its uses are paired with playingThis.
                    boolean playingThis = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while storage is readable
                                    // and the file exists.
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are started here only when downloads are allowed
                                // and the track is cacheable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: streaming, playing or
                            // paused. In any other service state it is left unchanged and the loop
                            // moves on.
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are reconciled; queued
                    // downloads and playing states are left for a run that has a service.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the sync changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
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
