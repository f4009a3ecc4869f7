/*
 * Plays a playlist of audio tracks through a bound playback service and lists them in a
 * RecyclerView with play, pause, seek, shuffle and repeat controls, while a bound cache service
 * tracks downloads. The list comes either from resource arrays or, when expandable, from a
 * playlist manager service that loads, expands and saves a JSON file and answers by local
 * broadcast. onStart binds both services and registers the receivers, and onStop saves, cancels
 * the cache sync, unbinds and unregisters, so each path checks the services and cached views for
 * null. Long-press menus dispatch by group ID to sound setting behind permissions, sharing, track
 * info dialogs and cache actions.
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
 * Audio player activity. This activity plays from a list of tracks.
 * It can download tracks and save them locally for playback when
 * offline, or when the device's network isn't available.
 */
public class Audio514600 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    private static boolean initialEnabled = true;

    /** Helper that tells whether the parent activity can be reached. */
    private static AndromoActivity.ThemeHelper activityHelper = new AndromoActivity.ThemeHelper();

    /** Background color of the music controls. */
    private int colorPrime7ic;

    /** The track title displayed in the UI. */
    private String statusText;

    /** Audio player service. */
    private AudioService audioService;

    /** Broadcast receiver for actions from the audio player service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** True if we've bound to the audio cache service. */
    private boolean cacheServiceBound;

    /** Audio cache service. */
    private AudioCacheService audioCacheService;

    /** Broadcast receiver for actions from the SetRingtoneService. */
    private SetRingtoneReceiver setRingtoneReceiver;

    /** Broadcast receiver for actions from the PlaylistManager. */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /** Broadcast manager used to (un)register broadcast receivers. */
    private LocalBroadcastManager broadcastManager;

    /** Task that brings the cache states of the playlist items up to date. */
    private CacheSyncTask cacheSyncTask;

    /** The view to use for displaying track info. */
    private View trackInfoView;

    /** The Y offset for the track info scroll view. */
    int trackInfoScrollY;

    /** Track title shown in the track info dialog. */
    String trackInfoTitle;

    /** Album shown in the track info dialog. */
    String trackInfoAlbum;

    /** Artist shown in the track info dialog. */
    String trackInfoArtist;

    /** Year shown in the track info dialog. */
    String trackInfoYear;

    /** ShoutCast details shown in the track info dialog. */
    String trackInfoShoutcast;

    /** Description shown in the track info dialog. */
    String trackInfoDescription;

    /** The item whose track info is being fetched. */
    AudioItem pendingItem;

    /** Task to retrieve track information. */
    TrackInfoTask pendingMetadataTask;

    /** When a track info fetch fails, remember the html to prevent multiple failure notifications. */
    volatile String lastBadHtml;

    /** True if the current playlist is expandable. */
    private boolean playlistExpandable;

    /** True if there's a pending auto-play operation waiting for a playlist. */
    private boolean autoPlayPending;

    /** True while the activity is changing or rebuilding itself in response to a configuration change. */
    private boolean configChanging;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The recycler view's layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The menu item to use to show a refresh icon for the playlist. */
    private MenuItem refreshMenuItem;

    /** Whether to show the refresh progress once the refresh action is ready. */
    private boolean progressPending;

    /** Whether we need to add and remove the refresh action in the options menu. */
    private boolean needRefreshAction;

    /** True while the track info dialog is showing. */
    boolean showingTrackInfo;

    /** The current playlist. */
    private Playlist playlist;

    /** Cache task handle. */
    private CacheBinding cacheTaskHandle;

    /** The seek bar. */
    private SeekBar seekBar;

    /** The view used to display the elapsed time. */
    private TextView currentTimeView;

    /** The view used to display the total track time. */
    private TextView totalTimeView;

    /** The view used to display the track title. */
    private TextView trackTitleView;

    /** Play button. */
    private ImageButton playButton;

    /** Pause button. */
    private ImageButton pauseButton;

    /** Resource used for the name in share texts; -1 until resolved. */
    int themeColor = -1;

    /** The ID of the pending permission request. */
    private int permissionRequestCode = -1;

    /** The index of the item to set as a sound as soon as we get permission. */
    private int pendingSoundType = -1;

    /** The player type read from the preferences. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Display a toast when turning shuffle or repeat on/off. */
    private Toast toast = null;

    /** Color to use for active audio player icons. */
    private int activeColor = -536870913;

    /** Color to use for inactive audio player icons. */
    private int inactiveColor = -536870913;

    /** True if the audio player service is bound to our activity. */
    private boolean serviceBound = false;

    /** True if we've bound, or are trying to bind, to the audio service. */
    private boolean serviceBinding = false;

    /** Whether the ringtone menu item is enabled. */
    private boolean ringtoneMenuEnabled = true;

    /** Whether the notification menu item is enabled. */
    private boolean notificationMenuEnabled = true;

    /** Whether the alarm menu item is enabled. */
    private boolean alarmMenuEnabled = true;

    /** Whether the context menu share item is enabled. */
    private boolean shareMenuEnabled = true;

    /** Whether the share action is shown in the options menu. */
    private boolean shuffleMenuEnabled = true;

    /** Whether the elapsed time is visible in the current blink phase. */
    private boolean blinkVisible = false;

    /** Handler used to post UI work. */
    private final Handler handler = new Handler();

    /** The original display rotation. */
    private int rotation = -1;

    /** If non-negative, the track index to auto-play. */
    private int autoPlayTrackIndex = -1;

    /**
     * Runs when the player service connects or disconnects
     * from this activity.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder exposes the service through serviceRef, and each later step checks the
            // get() result for null. With no service the UI refresh falls back to the idle
            // display. Blinking starts at once when the service is already paused on this
            // playlist, so a pause that began before this activity bound is still shown.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles the two playlists. When the service already holds a non-empty list that
            // isSamePlaylist matches, the activity adopts the service's object, so both sides
            // share one current index and player state, and the adapter is pointed at it. When the
            // service's list is null or empty, the activity's list is handed over instead. A
            // non-empty service list for another playlist is left untouched, so playback started
            // elsewhere keeps running.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // Use the service's copy of the playlist and reset any previous resume state
                        playlist = servicePlaylist;
                        // Zeroing startPosition and clearing autoStart drops any resume point or
                        // automatic start left on the service, so binding by itself asks for
                        // neither.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    // The music service playlist is empty, so set it from the activity playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // An index supplied by the intent takes priority over a generic pending auto-play.
                // Because && binds tighter than ||, the track plays when the service is stopped or
                // is paused on another playlist. A service that is playing anything, or is paused
                // on this list, is left alone. Example: autoPlayTrackIndex 3 with the service
                // paused on this playlist plays nothing. Both flags are then cleared, so the
                // request is honoured at most once.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // A generic pending auto-play starts track 0 without the
                    // stopped-or-paused-elsewhere check that an explicit index gets.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed from the stored modes even when no playlist exists yet.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared. audioService keeps its reference until
            // onServiceConnected replaces it or onDestroy clears it, so a non-null audioService
            // alone does not prove that the binding is live.
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects or disconnects
     * from this activity.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // The service is switched to the shared cache file name and given this activity's own
            // file name to merge and delete. The sync task starts only after both calls, so it
            // runs against the service in its updated state.
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio514600_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache task handle is dropped together with the binding, so any code that uses it
            // must expect null after a disconnect.
            cacheServiceBound = false;
            cacheTaskHandle = null;
        }
    };

    /** Makes the elapsed time blink while playback is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the phase stored in blinkVisible and then flips it, so the label
            // alternates between VISIBLE and INVISIBLE. A tick before currentTimeView has been
            // looked up does nothing. stopTitleBlink forces the view back to VISIBLE, so the label
            // does not stay hidden after blinking ends.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Progress update runnable. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Runs on the main thread through seekBar.postDelayed. It reschedules itself every
            // 1000 ms only while the service reports playing, so the loop ends by itself after a
            // pause or stop, and refreshPlaybackUi starts it again. A position of -1 shows 0:00 in
            // the label. Once onStop sets seekBar to null, the next run does nothing and the loop
            // ends.
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text to share for the given item.
     * @param item  The item to describe.
     * @return      The share text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Produces "title (details)", where the details list artist, album and year separated by
        // ", " and leave out empty parts. A space and the item URI follow when hasSharableUri is
        // true. Without a title the bare URI is used, and with neither the text stays empty. The
        // result is always passed through the listening_to string. Example: title "Song", artist
        // "Band", no album and year "1999" give "Song (Band, 1999)".
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets are added only if at least one of artist, album or year is
                // non-empty. A title with no details stays bare, for example "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        // With no artist and no album, the year alone goes inside the brackets,
                        // for example "Song (1999)". This branch is reached only when some detail
                        // is non-empty, so an empty "()" cannot appear.
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        // With an album but no artist, the result is "Song (LP)", or "Song (LP,
                        // 1999)" when a year is present.
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point. Example: title "Song (LP)" with a sharable
                // URI u gives "Song (LP) u". Without a sharable URI the title is used alone.
                text = item.hasSharableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // With an empty or null title, only a non-empty URI is used and the artist, album
                // and year are ignored.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Lifecycle method called when the activity is first created. Sets up the UI, gets the audio settings,
     * fills the playlist, etc.
     * @param savedInstanceState    State to restore, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The LocalBroadcastManager is obtained first because onStart registers every receiver
        // through it and onStop unregisters them through it.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio514600_activity_title);

        {
            // Initialize the music controls

            ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
            if(stub != null) {
                stub.setLayoutResource(R.layout.music_controls);
                // The inflated controls keep the ID from their own layout.
                // onToolbarSwatchReady finds them by R.id.music_controls.
                stub.setInflatedId(View.NO_ID);
                // If inflation yields no view, the stub is hidden so that it takes no space.
                View inflated = stub.inflate();
                if (inflated == null) {
                    stub.setVisibility(View.GONE);
                }
            }

            // Play and pause are looked up once and cached in fields. updatePlayPauseButtons
            // repeats the same null-checked lookup, so whichever runs first fills the fields.
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setOnClickListener(this);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setOnClickListener(this);
            }

            // Prev, next, shuffle and repeat are not cached. Like play and pause, they send every
            // click to onClick, which dispatches on the view ID. A missing button is skipped, so a
            // layout without one of them still inflates and runs.
            ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }

            imageButton = (ImageButton)findViewById(R.id.next);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }

            imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }

            imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
            if (imageButton != null) {
                imageButton.setOnClickListener(this);
            }
        }

        // Initialize the list

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so item updates
        // need no relayout of the parent. The adapter is attached later by refreshAdapter, once a
        // playlist exists.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the value as not yet resolved. It is later passed to AppColors.getAppName to
        // build the fallback share text.
        if (themeColor == -1) {
            themeColor = AppColors.getThemeId(this);
        }

        boolean restoreTrackInfo;

        if (savedInstanceState != null) {

            // State written by onSaveInstanceState is read back under the same keys, including the
            // spelling "LastBad7Html", so a key renamed on one side must be renamed on both.
            // restoreTrackInfo becomes true when the info dialog was showing or a fetch was
            // running (pendingItem was saved). Later it makes the playlist load accept a file of
            // any age.
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is written to the view straight away. refreshPlaybackUi may replace
            // it with the no_track text once it finds that this playlist is not playing.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            // -1 in both fields means that no sound-setting request is waiting for a permission
            // answer. Restoring them lets a request survive recreation while the permission UI is
            // open.
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            pendingSoundType = savedInstanceState.getInt("PendingSoundType", -1);
        }
        else {
            restoreTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play extra is read only on a first creation. After recreation
            // autoPlayTrackIndex stays -1, so the request is not repeated. onServiceConnected or
            // refreshAdapter consumes it, whichever first finds both a playlist and a service.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is not already loading, the source is chosen now. Expandable
        // playlists are loaded through the manager and arrive later by broadcast. Other playlists
        // are built synchronously from the four resource arrays, with the stored shuffle and
        // repeat modes, and shown at once.
        if (!Audio514600_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(Audio514600.this, R.array.Audio514600_track_types, R.array.Audio514600_track_files);
            // Expandable playlists keep the refresh action. On a normal start the saved file may
            // be at most 86400000 ms (24 hours) old. While the track info dialog is shown or being
            // fetched, 0 is passed, which loadPlaylistFile documents as any age.
            if (playlistExpandable) {

                needRefreshAction = true;

                // Don't accept an old playlist file while the track info is shown or being fetched
                loadPlaylistFile(!showingTrackInfo && !restoreTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id string is given to the placeholder playlist built in expandPlaylist.
                playlistBuilder.id = "Audio514600/playlist_953766_833103_514600";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio514600_track_files, R.array.Audio514600_track_titles, R.array.Audio514600_track_descriptions, R.array.Audio514600_track_types);

                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                refreshAdapter();
            }
        }
        else {
            // A load is already running, for example after recreation, and its result will arrive
            // through PlaylistManagerReceiver. On a first start the expandable flag is computed
            // here; after recreation it was restored from the bundle. The spinner is shown only
            // while the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio514600.this, R.array.Audio514600_track_types, R.array.Audio514600_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio514600_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Allow the hardware volume control buttons to adjust the music stream, not the ringtone
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // rotation stays -1 when no default display is returned.
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme's text color. onToolbarSwatchReady
        // applies the colors again later with the swatch's color.
        applyThemeColors(-1);
    }

    /**
     * Called to create the audio player's options menu.
     * @param menu  The menu to populate.
     * @return      True if the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflate = getMenuInflater();
        inflate.inflate(R.menu.audio_list_options_menu, menu);
        // shuffleMenuEnabled governs the share action here. When it is set, share is pinned to the
        // action bar with the share icon; otherwise share is removed from the menu.
        if (shuffleMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // refreshMenuItem is cached so that showRefreshSpinner and hideRefreshSpinner can
            // later expand or collapse its action view. A spinner requested before the menu
            // existed, recorded in progressPending, is shown now. Without the refresh action the
            // field is set to null, and those methods then only track progressPending.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflate, menu, false);
    }

    /**
     * Called when the shuffle mode or repeat mode submenus are expanded to
     * make sure the correct item is checked as selected.
     * @param menu  The menu to prepare.
     * @return      True for the menu to be displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleSubmenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubmenuItem != null) {
            SubMenu shuffleSubmenu = shuffleSubmenuItem.getSubMenu();
            if (shuffleSubmenu != null) {

                // The checked entry follows the stored mode: SEQUENTIAL checks the off entry, and
                // every other mode checks the on entry.
                shuffleSubmenuItem = shuffleSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleSubmenuItem != null) {
                    shuffleSubmenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatSubmenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatSubmenuItem != null) {
            SubMenu repeatSubmenu = repeatSubmenuItem.getSubMenu();
            if (repeatSubmenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other value fall through to the off entry. ONE_TRACK and ALL_TRACKS
                // each pick their own entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }

                }

                repeatSubmenuItem = repeatSubmenu.findItem(menuId);
                if (repeatSubmenuItem != null) {
                    repeatSubmenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles an option menu item selection.
     * @param item  The selected item.
     * @return      True if we handled the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // isHandled decides whether the base class also sees the item. The shuffle entries leave
        // it false, so after the mode changes they are also offered to super. The repeat entries
        // count as handled only when a playlist exists.
        boolean isHandled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
            {
                // No scrolling takes place; this entry always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    isHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }

            case R.id.refresh:

                // Scroll position, player state and current track are saved first, because
                // expandPlaylist replaces the manager's current playlist with an empty
                // placeholder.
                savePlaylistState();
                expandPlaylist();
                isHandled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
            {
                isHandled = true;
                // Playback commands reach the service as start intents built from its own action
                // getters, so they are delivered through onStartCommand whether or not the binding
                // is live.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case R.id.share: {
                isHandled = true;
                String text = "";

                // The service's text is preferred when it has a prepared track, even when that
                // track comes from another playlist. The no_track placeholder is skipped, and the
                // current item's URI is appended when it is sharable. Otherwise the activity
                // playlist's current item is described. Example: now-playing "Song" with a
                // sharable URI u gives the listening_to text for "Song", a space, then u. If
                // nothing is found, the app name fills the listening_to text.
                if (audioService != null &&
                    audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null &&
                        trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                        currentItem.hasSharableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }
                // Sends plain text through ACTION_SEND, and the system picks the app that receives
                // it.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            default: {
                break;
            }

        }

        // An unhandled item goes to the base class. Its true result is returned; otherwise false
        // comes back.
        if (!isHandled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }

        return isHandled;
    }

    /**
     * Determines whether the audio service player is playing from this activity's playlist.
     * @return  True if the service player is playing from this playlist, false otherwise.
     */
    private boolean isPlayingThisPlaylist() {
        // Returns false whenever the service or the playlist is missing. The match uses
        // isSamePlaylist rather than ==, so a reloaded copy of this list still counts as playing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Called before the activity is rebuilt as the result of a configuration change.
     * @return  The object from the superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as being rebuilt. onPause sets the flag back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Lifecycle method called to prepare the activity for visibility. Binds the service, registers
     * broadcast receivers, and updates the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start, so a change made elsewhere
        // applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);
        Intent intent;

        // serviceBinding prevents a second bindService while the first connection is still
        // pending. onStop clears both flags together after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // cacheServiceBound takes bindService's return value, so it becomes true as soon as
            // the request is accepted, before onServiceConnected runs. onStop uses it to decide
            // whether to unbind.
            cacheServiceBound = this.bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and sets the field to null. Repeated start and stop cycles therefore keep
        // one registration per receiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These actions carry the Audio514600 prefix, the same prefix used by the LOAD, EXPAND
            // and SAVE intents sent to the manager.
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The UI is refreshed with whatever service reference is held. onServiceConnected
        // refreshes it again once the binding completes.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user. Saves the playlist if needed,
     * unbinds the service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is written back through the manager on every stop, unless the
        // manager is already saving or expanding.
        if (playlistExpandable &&
            !Audio514600_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task reads the playlist and both services from the activity, so it is cancelled
        // before they are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is unbound whether or not it has connected yet.
        if (serviceBound || serviceBinding) {
            this.unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheServiceBound) {
            this.unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so that the next start looks them up
        // again. A running progressUpdater sees the null seek bar and stops rescheduling.
        trackTitleView = null;
        seekBar = null;

        // This also clears progressPending, so a spinner request does not carry over to the next
        // menu creation.
        hideRefreshSpinner();
    }

    /**
     * Returns the analytics event name for this activity type.
     * @return  The event name.
     */
    static private String getAnalyticsEventName() {
        // "Audio".toLowerCase() is "audio", so the result is "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Returns the activity type for analytics purposes.
     * @return  the activity type for analytics purposes.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns the activity title for analytics purposes.
     * @return  the activity title for analytics purposes.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio514600_activity_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called after onStop(). Reloads or re-expands the playlist if it is expandable.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed. After an expansion the list is expanded again;
        // after a save the saved file is reloaded if it is at most 24 hours old. Any other status
        // leaves the playlist as it is. The ad is refreshed whenever the playlist is expandable.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio514600_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is paused. Saves UI state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current track are saved on every pause. refreshAdapter
        // later reads the scroll index back.
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Lifecycle method called to destroy the activity. Cancels any pending
     * track info task and releases the service reference.
     */
    @Override
    protected void onDestroy() {
        // A running track info task is cancelled and its item forgotten before the service
        // reference is dropped and the base class tears down.
        if (pendingMetadataTask != null) {
            pendingMetadataTask.cancel(true);
            pendingMetadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Sets up the play and pause buttons for the current playback state.
     * @param isPlaying If true and this playlist is playing, the pause button is shown;
     *                  otherwise the play button is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        // The requested state counts only when the service plays this activity's playlist, so
        // playback from another playlist always shows the play button here. When both buttons
        // exist, exactly one is visible after the call.
        isPlaying = (isPlaying && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Plays the given (zero-based) track index.
     * @param index The track index to play.
     */
    private void playTrackAt(int index) {

        // The playlist's current index moves first, so the service receives a playlist that
        // already points at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter. With no adapter, no item or no service, only the
        // index changes and nothing is sent.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null &&
            audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // The index is also sent in the TRACK_INDEX extra of the play intent.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", index);
            startService(intent);

            // The title view is forgotten so that setTrackTitle looks it up again.
            trackTitleView = null;

            // When not bound, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI. When already bound, the refresh happens now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Shows the elapsed time.
     * @param timeString    Text to display in the currentTimeView.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Shows the file's total time.
     * @param timeString    Text to display in the totalTimeView.
     */
    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Shows the current track's title.
     * @param title The title to display.
     */
    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, because onSaveInstanceState saves it
        // and refreshPlaybackUi compares it with the no_track text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts blinking the elapsed time.
     */
    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stops the elapsed time blink.
     */
    private void stopTitleBlink() {
        // The blinker is stopped only once currentTimeView has been looked up. The view is then
        // forced visible, so it does not stay hidden in the last blink phase.
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Resets the seek bar and the elapsed time.
     */
    private void resetSeekBar() {
        // The seek bar is looked up again if onStop has dropped it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call rather than taken from the field. Without it
        // nothing changes, not even the title.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live branch. With a prepared track, the bar's maximum becomes the duration, the
            // position and both time labels are filled (0:00 for -1), and the progress loop
            // restarts while playing. An unprepared track only zeroes the bar. The title is
            // replaced only when no view is cached, no title is known, or the no_track text is
            // showing, so a title set by broadcasts is kept.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String timeString;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeString = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh, and it acts only on user drags. It
                // seeks only when this playlist is the one playing, but the elapsed label follows
                // the drag whenever a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Idle branch. The bar is disabled and zeroed, play is shown, both times read 0:00,
            // the title becomes no_track, blinking ends and the list redraws.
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

    /**
     * Handles clicks in the UI.
     * @param v The view that received the click.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {

                case R.id.play: {

                    // Play hands the activity playlist to the service and starts at the playlist's
                    // current index, or at 0 without a playlist. Unlike playTrackAt, it neither
                    // clears autoStart nor binds when unbound. Nothing happens without a service
                    // reference.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        int track = (playlist != null ? playlist.getCurrentIndex() : 0);
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", track);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {

                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // Prev and next go to the service only when it plays this playlist. Otherwise
                    // only the local playlist's current index moves and the list redraws, so the
                    // next Play starts from that track.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode and
                    // shows a toast for the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                    // for the mode it switches to.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {

                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }

                    }
                    break;
                }

                default: {
                    break;
                }

            }
        }
    }

    /**
     * Creates the track's long-click context menu.
     * @param menu      The context menu being created.
     * @param index     The index of the track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index; an invalid index leaves the menu empty. The
        // group ID picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info),
        // and the item ID carries the track index.
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when an item exists. Without an item the header
                    // falls back to the generic title.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio, as reported by hasTelephony.
                if (ringtoneMenuEnabled &&
                    hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }

            }
        }
    }

    /**
     * Handle context menu item selections. The menu group selects the action
     * and the item ID is the track index.
     * @param item  The selected menu item.
     * @return      True if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int menuId = item.getItemId();

        // An item ID of -1 carries no track index, so the base class handles it.
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group ID selects the action and the item ID is the track index, as set in
        // onCreateTrackContextMenu.
        switch (item.getGroupId()) {

            // Sound actions 1 to 3 first need the write-settings grant. Once it is held, or on
            // versions before M where canWriteSettings returns true, the flow moves on to the
            // storage permission, which in turn sets the sound. Each path stores the action number
            // and the track index for the answers that arrive later.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, menuId);
                    }
                    else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                return true;
            }

            // Share builds the text for the pressed track with buildNowPlayingText. A missing item
            // or playlist shows an error toast, and no intent is started.
            case 4: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuId);
                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        // pendingItem is set before showDialog(3) because onPrepareDialog reads it
                        // to start the fetch.
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Download and play. A PendingIntent is prepared that starts the player on this track
            // of this playlist and carries a second PendingIntent that reloads the saved playlist
            // file. It is handed to the cache service directly when the service is bound, or
            // through a DOWNLOAD intent otherwise. Live streams and items that are not cacheable
            // are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets its own IdGenerator request code, so it is not
                        // matched with an earlier one and does not reuse that one's extras.
                        int requestCode = IdGenerator.next();

                        Playlist p = playlist;
                        String comment = item2.title;
                        Intent autoPlayIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null, this, AudioService.class);

                        autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", menuId);
                        autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

                        if (p != null) {
                            autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", p.id);
                        }

                        autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX", Audio514600_PlaylistManager.getActionPrefix());

                        if (comment != null && !comment.isEmpty()) {
                            autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", comment);
                        }

                        // Reload the playlist before the service starts playing

                        Intent loadIntent = Audio514600_PlaylistManager.createLoadIntent(this, "Audio514600_playlist.json");
                        autoPlayIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Start the download; it starts playback when done

                        PendingIntent p2 = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        // A null PendingIntent leads to the error toast instead. break reaches the
                        // common return at the end of the method.
                        if (p2 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, p2);
                            }
                            else {
                                Intent startIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", p2);
                                startService(startIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }

            // Download only. This follows the same path without a completion PendingIntent, with
            // AUTOPLAY false when the cache service is not bound.
            case 12: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item2.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs a bound cache service; without one this entry does nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }

            // Both entries play the pressed track through playTrackAt.
            case 14:
            case 15: {
                playTrackAt(menuId);
                break;
            }

            // Pause and stop act only when the pressed track is the service's current track on
            // this playlist. startPosition and autoStart are reset before the command is sent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }

            // Resets saved progress to 0. For the track now playing from this playlist, the player
            // also seeks to 0. For any other track only the cache service's stored progress is
            // zeroed, which needs a bound cache service. The list redraws only when something
            // changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletion goes to the bound cache service, or to a DELETE intent when the service is
            // not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(menuId);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        }
                        else {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }

        }

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Fills the track info dialog, or starts fetching the track info for the pending item.
     * @param id    The dialog ID.
     * @param d     The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        // Dialog 2 copies the track info fields into trackInfoView, and does so only while
        // showingTrackInfo is true. Each optional section (artist, album, year, ShoutCast,
        // description) shows its heading, divider and text when the text is non-empty, and hides
        // all three otherwise. A section therefore never keeps text from an earlier track.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutCastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutCastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastTextView != null) {
                        shoutCastTextView.setText(trackInfoShoutcast);
                        shoutCastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutCastHeadingView != null) {
                        shoutCastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutCastLineView != null) {
                        shoutCastLineView.setVisibility(View.GONE);
                    }
                    if (shoutCastTextView != null) {
                        shoutCastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the new text is laid out. The offset is restored only when a
                        // description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 is the progress dialog. Preparing it starts the fetch for pendingItem,
            // chosen by item type: live streams fetch stream metadata, asset items are read
            // through their file descriptor, and everything else goes through StreamInfoTask. Each
            // task is kept in pendingMetadataTask so that cancelling the dialog can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream whose URI equals lastBadHtml, no fetch is made, and the info
                // dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {

                    // Live streams: fetch the ShoutCast details, unless this URI failed before

                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio514600TrackMetadataListener(this, item));
                        pendingMetadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;
                TrackInfoCallback listener = new Audio514600TrackInfoListener(this, item);

                // Local assets are read through a file descriptor. The playlist's folder,
                // when set, is the asset path prefix.
                if (item.isAsset()) {

                    // Read the metadata from the asset file

                    AssetInfoTask metadataTask = new AssetInfoTask(listener);
                    pendingMetadataTask = metadataTask;
                    try {
                        String uri = item.uri;
                        String prefix = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3". A null
                        // or empty folder uses the uri alone.
                        String assetFileName = prefix != null && !"".equals(prefix) ? prefix + "/" + uri : uri;
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFileName)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a fallback
                        // runnable is posted to the handler instead of starting a task.
                        e.printStackTrace();
                        pendingMetadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio514600TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask metadataTask = new StreamInfoTask(listener);
                pendingMetadataTask = metadataTask;
                metadataTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item, an error toast is posted instead.
            if (handler != null) {
                handler.post(new Audio514600TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Creates dialogs used by this activity.
     * @param id    A dialog ID.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2: {

                // Create the track info dialog.

                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text fields and scroll view. Both the OK
                // button and cancelling clear showingTrackInfo.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
                break;
            }

            case 3: {

                // Create the track info progress dialog.

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops and forgets the running task and removes the dialog, so the
                // next showDialog(3) builds it afresh. When no task is running, the cancel has no
                // further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingMetadataTask != null) {
                            pendingMetadataTask.cancel(true);
                            pendingMetadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }

        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the activity state.
     * @param outState  The bundle in which to save state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a fetch runs. onCreate treats its presence like a
        // showing dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
        outState.putInt("PermissionRequestCode", permissionRequestCode);
        outState.putInt("PendingSoundType", pendingSoundType);
    }

    /**
     * Asks for storage permission if needed, then sets the item as a sound.
     * @param requestId     ID for the permission request (1 ringtone, 2 notification, 3 alarm).
     * @param soundTypeId   The index of the selected item.
     */
    private void requestStoragePermission(final int requestId, int soundTypeId) {
        // The action number (1 ringtone, 2 notification, 3 alarm) and the track index are stored
        // first. onRequestPermissionsResult and onActivityResult run later and read them from
        // these fields.
        permissionRequestCode = requestId;
        pendingSoundType = soundTypeId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Check the rationale BEFORE requesting permissions.  The request will change the answer below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the stored action number, so
                                        // onRequestPermissionsResult can pick the sound type from
                                        // it. Any other choice, or cancelling, clears both pending
                                        // fields.
                                        ActivityCompat.requestPermissions(Audio514600.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }

                                    default: {
                                        permissionRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    }

                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
                return;
            }
            // With no rationale to show, the system dialog is requested at once under requestId.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            return;
        }

        // The permission is already held, so the sound is set straight away and the pending fields
        // are cleared.
        switch (requestId) {
            case 1: {
                setItemAsSound(soundTypeId, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setItemAsSound(soundTypeId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setItemAsSound(soundTypeId, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Callback for permission requests.
     * @param requestCode   ID for the permission request.
     * @param permissions   A list of permissions requested.
     * @param grantResults  A list of results for each permission requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound actions. A grant sets the stored track as that sound type; a
        // denial or an empty result array does nothing. Other codes go to the base class. The
        // pending fields are cleared in every case, including those base-class codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Callback for the write settings screen.
     * @param requestCode   The original request code.
     * @param resultCode    The result of the original request.
     * @param data          Intent data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when the write-settings screen is opened. The grant is
        // checked again with canWriteSettings, and resultCode is not consulted. With the grant and
        // a pending request, the flow continues to the storage permission; otherwise the pending
        // fields are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1  &&  pendingSoundType != -1) {
                    requestStoragePermission(permissionRequestCode, pendingSoundType);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Displays a permission request dialog.
     * @param message   The permission request text.
     * @param listener  A dialog choice callback.
     * @param cancelListener    A dialog cancel callback.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by its which argument. Dismissing
        // the dialog with back or an outside touch goes to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Asks the user to allow this app to modify system settings.
     * @param requestId     ID for the permission request.
     * @param soundTypeId   The index of the selected item.
     */
    private void requestWriteSettingsPermission(final int requestId, int soundTypeId) {
        permissionRequestCode = requestId;
        pendingSoundType = soundTypeId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the system screen for this package's settings grant. Its
                            // result returns to onActivityResult under request code 50.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }

                        default: {
                            permissionRequestCode = -1;
                            pendingSoundType = -1;
                            break;
                        }

                    }
                }
            },
            new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingSoundType = -1;
            }
        });
    }

    /**
     * Returns the name of the sound type corresponding to the given ID code.
     * @param ringtoneType  One of: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     * @return The localized name.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                soundTypeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                soundTypeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                soundTypeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                // Any other type throws, so callers must pass one of the three RingtoneManager
                // constants.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return soundTypeName;
    }

    /**
     * Sets the given item as a ringtone, notification sound, or alarm sound.
     * @param itemIndex     The index of the item to set as a sound.
     * @param ringtoneType  One of: RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setItemAsSound(int itemIndex, int ringtoneType) {

        // Checks run in order: external storage is mounted, a playlist is present, the index is
        // valid and has an item, the item is not a live stream, and, for ringtones, a phone radio
        // exists. Each failure shows its own toast and stops. On success SetRingtoneService
        // receives the item, the playlist folder and the type, and SetRingtoneReceiver listens for
        // its RINGTONE_SET and ERROR actions.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                    if (!hasTelephony()  &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Plays the track the user selected in the list.
     * @param position      The index of the selected track.
     */
    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Updates the shuffle indicator.
     * @param shuffleMode   The shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any unknown mode reset the shuffle icon and tint it inactive. SHUFFLE
            // keeps the current icon and tints it active.
            switch (shuffleMode) {

                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    /**
     * Updates the repeat indicator.
     * @param repeatMode   The repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat
            // icon and are told apart by tint: inactive for OFF, active for ALL_TRACKS.
            switch (repeatMode) {

                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

            }
        }
    }

    /**
     * Updates both mode indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the shuffle mode for the playlist.
     * @param shuffleMode   The new shuffle mode.
     * @param toastMessage  The message to show, if any.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        // The activity playlist is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffled. SEQUENTIAL only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update the service's playlist too; shuffle it unless it is the same object as the UI playlist.

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist, the service's list counts as different and is
                // shuffled on its own.
                boolean isDifferentPlaylist = (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true);
                if (isDifferentPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode immediately
                // after this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets repeat mode.
     * @param repeatMode   Repeat mode.
     * @param toastMessage  The message to show, if any.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        // Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
        // through its playlist object. The activity playlist's field and the stored preference are
        // updated after it.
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

        if (toastMessage != null  &&  toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Gets the shuffle mode for the playlist.
     * @return  The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Preferences win. The stored name, or SEQUENTIAL when none is stored, is converted
            // with valueOf, which throws IllegalArgumentException for an unknown name. The
            // fallbacks to the playlist, then the service, then SEQUENTIAL run only when no
            // preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Gets repeat mode.
     * @return  Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Follows the same order as getShuffleMode, with OFF as the default name and the final
            // fallback.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Gets preferences pertaining to audio playback.
     * @return  The preferences object.
     */
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named private file. It is separate from the
        // activity's own getPreferences file, which holds the scroll index and player state.
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Displays a toast message. Instantiates the toast if necessary.
     * @param message   The message to display.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                // A single Toast instance is reused, so quick toggles replace the shown text
                // instead of queueing one toast per press.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the list scroll position and the playlist state to the preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, and that is stored as 0. Player state and current track
            // are written only when a playlist exists. refreshAdapter reads listIndex back.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences selected = getPreferences(MODE_PRIVATE);
            if (selected != null) {
                SharedPreferences.Editor updateIndex = selected.edit();
                if (updateIndex != null) {
                    updateIndex.putInt("listIndex", index);

                    if (playlist != null) {
                        updateIndex.putString("playerState", playlist.playerState.name());
                        updateIndex.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    updateIndex.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to reload the playlist file.
     * @param   maxAgeMillis    The maximum age of the file in milliseconds; zero means any age.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        // The manager answers with broadcasts. PLAYLIST_LOADED installs the loaded list, and
        // PLAYLIST_NOT_LOADED makes PlaylistManagerReceiver call expandPlaylist.
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.action.LOAD", null, this, Audio514600_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514600_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sends an intent to the playlist manager to expand the current playlist.
     */
    private void expandPlaylist() {
        // This intent uses the application context. The placeholder carries the id used in
        // onCreate, the stored modes and this class name, and it becomes the manager's current
        // playlist before the intent starts. The manager gets the four resource array IDs, the
        // file name and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED later brings the result back
        // through getCurrentPlaylist.
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514600_PlaylistManager.class);

        // Create a placeholder playlist that will expand later

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio514600/playlist_953766_833103_514600";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio514600_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514600_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514600_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514600_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514600_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514600_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until hideRefreshSpinner runs on PLAYLIST_EXPANDED, on an
        // ERROR_EXPANDING status, or in onStop.
        showRefreshSpinner();
    }

    /**
     * Saves the current playlist for later retrieval.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.action.SAVE", null, this, Audio514600_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514600_playlist.json");
        // The playlist is passed through the manager's static current-playlist setter, which must
        // run before the SAVE intent is started.
        Audio514600_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if the
     * service is playing from an equivalent playlist.
     * @param newPlaylist   The playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist, and a service with no playlist
        // simply receives the new one. The method returns and leaves the service alone when the
        // service holds a list that is neither identical to the activity's nor the same playlist
        // as the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is reused when the item at that index still
                    // matches the service's current item. Otherwise the item is searched for in
                    // the new list, first with indexOf and then by URI. Example: a service index
                    // of -1 with the current item found at position 5 gives index 5. If the item
                    // is not found, -1 fails isValidIndex and the new list's index stays
                    // unchanged.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        // Find the service's current item in the new playlist
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's player state before it is handed over with
                // start position 0.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the list from the playlist in memory and starts a pending auto-play.
     */
    private void refreshAdapter() {

        // refreshAdapter may be called before the list view exists, and then it does nothing.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as the track click and context
        // menu listener. Later calls swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514600);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Get saved scroll position

        SharedPreferences selected = getPreferences(MODE_PRIVATE);
        if (selected != null) {
            // The scroll index saved by savePlaylistState is restored, or 0 if none was saved.
            int itemIndex = selected.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }

        // Auto-play only if the service is stopped, or paused on another playlist

        if (playlist != null &&
            audioService != null) {

            // Auto-play runs only once both a playlist and a service exist; otherwise the request
            // waits for onServiceConnected, which applies the same stopped-or-paused-elsewhere
            // rule. An explicit index clears autoPlayTrackIndex whether or not it played. A
            // generic pending auto-play here also plays track 0 only under that rule.
            if (autoPlayTrackIndex >= 0) {
                boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceMatch) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // With no pending request, the method returns before autoPlayPending is touched.
                if (!autoPlayPending) {
                    return;
                }
                boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !serviceMatch) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows the progress spinner, or remembers to show it once the refresh action exists.
     */
    private void showRefreshSpinner() {
        // Before the options menu exists, only progressPending is set. onCreateOptionsMenu then
        // shows the spinner once it finds the refresh item.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Hides the progress spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Determines whether this app may modify system settings.
     * @return    True if settings can be written.
     */
    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from Android M (API 23); earlier versions report
        // true here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return(Settings.System.canWrite(this));
        }
        return(true);
    }

    /**
     * Determines whether ringtone menu items should be used based on whether the device has a cellular network.
     * @return    True if ringtones are allowed.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        // PHONE_TYPE_NONE means the device has no voice radio, for example a Wi-Fi-only tablet,
        // and gives false. A null TelephonyManager is treated as having telephony.
        TelephonyManager telm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telm != null) {
            int phoneType = telm.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        else {
            hasTelephony = true;
        }
        return (hasTelephony);
    }

    /**
     * Tells whether the given URI differs from the one whose track info fetch last failed.
     * @param newHtml   The URI to test.
     * @return True if the URI is non-null and not the last failed one.
     */
    private boolean isNewHtml(final String newHtml) {
        // A null URI returns false, so no fetch starts for it. lastBadHtml is volatile, so each
        // read sees the latest value written by any thread.
        return (newHtml != null && !newHtml.equals(lastBadHtml));
    }

    /**
     * Tells whether the given cached file exists.
     * @param fileName  The cached file name.
     * @return True if the cache service is available and the file exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        // A bound cache service is needed to map the name to a path. Null or empty names give
        // false without touching the file system. CacheSyncTask calls this from its background
        // thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its metadata.
     * @param item      The item.
     * @param metadata  (Optional) Metadata to show.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutCastString;
        // Metadata counts as absent when it is null or is the object that TrackMetadata.empty()
        // returns, compared with !=. With metadata, the title gains the song title after a blank
        // line when that is non-empty. Example: item "Radio" and song "Hit" give "Radio", two line
        // separators, then "Hit".
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + metadata.getSongTitle() : item.title;
            // The ShoutCast text has five lines, joined with the platform line separator: online
            // or offline depending on whether status is non-zero, current and unique listeners,
            // peak, maximum, and bitrate.
            shoutCastString = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                    + lineSep
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                    + lineSep
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                    + lineSep
                    + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutCastString = "";
        }

        trackInfoShoutcast = shoutCastString;
        // Artist, album and year are always emptied here, so onPrepareDialog hides those sections.
        // The description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the result of a completed track info task in the dialog box.
     * @param item      The item used to start the task.
     * @param metadata  (Optional) Metadata to show.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // The fetch fields are cleared at once. The dialog work is posted to handler, which was
        // created with the activity and so runs on its main thread.
        pendingMetadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // builds a new one. The scroll offset restarts at the top. showingTrackInfo
                    // must be true before showDialog(2), because onPrepareDialog fills the view
                    // only then.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the icon and text colors of the music controls.
     * @param themeColor    The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColors(int themeColor) {

        // -1 asks for the toolbar theme's text color. If the theme attribute does not resolve,
        // activeColor keeps its current value. Opaque white, 0xFFFFFFFF, is also the int -1, so a
        // white color passed in takes this theme path too.
        if (themeColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                activeColor = themeColor;
            }
        }
        else {
            activeColor = themeColor;
        }

        // inactiveColor starts equal to activeColor. When a toolbar theme exists, it becomes the
        // theme's secondary color derived from activeColor.
        inactiveColor = activeColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        // The transport buttons, the title and the time labels take activeColor. Shuffle and
        // repeat start inactive until updateModeIndicators tints them by mode.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, final int apparentWindowBackgroundColor) {

        // A primary color of -1 leaves the controls' background unchanged. The window background
        // color is then passed to applyThemeColors as the icon and text color.
        if (colorPrimary != -1) {
            colorPrime7ic = colorPrimary;
            LinearLayout llView = (LinearLayout)this.findViewById(R.id.music_controls);
            if (llView != null) {
                llView.setBackgroundColor(colorPrime7ic);
            }
        }

        applyThemeColors(apparentWindowBackgroundColor);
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
        return (activityHelper.isReachable(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Broadcast receiver for SetRingtoneService actions. */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Broadcast receiver for actions from the PlaylistManager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // updateService starts true. It is cleared when there is no service, or when the
            // service holds a non-null playlist that isSamePlaylist does not match. The check runs
            // against the activity's previous playlist, before the loaded one replaces it.
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Modes are read from preferences before the swap and written onto the new
                // playlist, so the stored choices override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio514600_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // The list, the cache states and the indicators follow the new playlist, and
                    // the loaded playlist is then saved back through the manager.
                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();

                    savePlaylist();

                    // updateService is true only when audioService was non-null at the check, so
                    // this direct call needs no null test.
                    if (updateService) {
                        // Tell the service to pick up the playlist, because the new one might have different tracks
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // The controls are refreshed, and blinking resumes if the service is paused on
                    // this playlist, as in onServiceConnected.
                    refreshPlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }

            // A failed load falls back to expanding the playlist from the resource arrays.
            if ("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            if ("com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Handled like a load, except that the result is not saved here, since EXPAND was
                // sent with SAVE_AFTER_EXPANDING. The spinner is hidden even when no playlist
                // comes back.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio514600_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    startCacheSync();
                    updateModeIndicators();

                    if (updateService) {
                        // Tell the service to pick up the playlist, because the new one might have different tracks
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
                return;
            }

            // Only ERROR broadcasts with a STATUS extra are examined. The status name goes through
            // valueOf, so an unknown name throws. Of the statuses, only ERROR_EXPANDING has an
            // effect here: it hides the spinner.
            if (!"com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshSpinner();
                            return;
                        }

                        default:
                        {
                            return;
                        }
                    }
                }
            }
        }
    }

    /** Broadcast receiver for actions from the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Broadcast receiver for actions from the service. */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored entirely while the service plays another playlist, so this
            // screen reflects only its own playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                // The STATE extra is converted with valueOf, so a missing or unknown state name
                // throws.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                    {
                        // Preparing: the title comes from the service, pause is shown and the
                        // position resets to 0:00 while the track loads.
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
                    }

                    case Stopped:
                    {
                        // Stopped: a real title is cleared to an empty string, but the no_track
                        // text is left in place.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing: everything is re-read from the service, which also restarts the
                        // once-a-second progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }

                    case Paused:
                    {
                        // Paused: play is shown and the elapsed time starts blinking.
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // The list redraws after any state change so that each row can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // POSITION_CHANGED moves the bar and the label to the SEEK_POSITION extra, or
                    // to 0 when it is missing.
                    int pos = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                return;
            }

            if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. A non-empty text is replaced with ""
                // while the service is stopped and a real title is showing, matching the Stopped
                // case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // ERROR shows the service's message as the title. TRACK_CHANGED has no effect here.
            if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)
                    && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) marks the old task: its loop checks isCancelled, and AsyncTask then skips
        // its onPostExecute, so only the newest task's result redraws the list. activity is
        // assigned before execute so that doInBackground can read it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /** Brings the cache states of the playlist's items in line with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * The task holds the activity directly and reads its playlist and service fields from a
         * background thread. onStop cancels it before the services are unbound.
         */
        Audio514600 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Work is done only with a playlist and a bound cache service. Both loops stop early
            // once the task is cancelled. storageAvailable and downloadAllowed are read once per
            // run.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkPolicy.isStorageAvailable();
                boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // isCurrent takes effect only together with isServicePlaylist, so the current
                    // item is considered only when the service plays this list.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // Repairs the downloaded flag. A flag that is set while the file
                                // is missing, or while storage is unavailable, is cleared. An
                                // entry in state DOWNLOADED without the flag gets the flag back if
                                // the file exists, and drops to NONE otherwise. Example: flag
                                // true, storage available and file gone give flag false and
                                // changed true.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when NetworkPolicy allows it. Live
                                // streams and items that can't be downloaded are never fetched.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark stays only on the item the
                                    // service currently plays from this playlist; any other such
                                    // entry is set to STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets the player's live state: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused. In
                            // any other state, continue skips it and leaves changed as it is. This
                            // runs even when the cache service has no entry for the URI.
                            if (isServicePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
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
                }
                else {
                    // Without a player service, only the downloaded-flag repair runs. Entries that
                    // need no change are skipped with continue, so changed becomes true only when
                    // something was written.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list redraws only when the task was not cancelled and at least one cache state
            // changed.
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
