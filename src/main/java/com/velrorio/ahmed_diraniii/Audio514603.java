/*
 * Drives a playlist screen: a track list, a control bar with play, pause, previous, next, a seek
 * bar and shuffle and repeat indicators, and per-track context menus for tones, sharing, track
 * info and cache actions. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop undoes all of it, so service references are usable only
 * between the two. The playlist is either built from resource arrays in onCreate or obtained from
 * the playlist manager service, whose broadcasts replace it and hand it to the audio service.
 * Service broadcasts then update the controls, and a background task reconciles cache entries with
 * files and playback.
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
import android.text.format.DateUtils;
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
 * The activity is its own button listener, row click listener and row context menu listener:
 * onCreate registers it on each control button, and refreshPlaylistView passes it to
 * PlaylistAdapter in all three listener roles.
 */
public class Audio514603 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                                                            PlaylistAdapter.PlaylistContextMenuListener
{
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult matches it and resumes the pending tone request. It is an activity-result
     * code, separate from the permission request codes below.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Passed as the max-age extra of the playlist
     * manager LOAD request from onCreate and onRestart; onCreate passes 0 instead when track info
     * was open or being fetched before recreation.
     */
    private static final long PLAYLIST_LOAD_TIMEOUT = 24 * 60 * 60 * 1000L;

    /**
     * The same file name goes with every LOAD, SAVE and EXPAND request and with createLoadIntent,
     * so all of them refer to one stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio514603_playlist.json";
    /**
     * Given to each playlist this activity builds, both the fixed one in onCreate and the skeleton
     * handed over for expansion in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio514603/playlist_953766_833103_514603";

    /**
     * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog; removeDialog
     * on DIALOG_GETTING_TRACK_METADATA makes the next showDialog create a fresh progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_METADATA = 3;

    //
    // Tone request types; they also serve as the permission request codes.
    //
    private static final int TONE_RINGTONE = 1;
    /**
     * Each value is mapped to a RingtoneManager type both in setToneWithStorageCheck and in
     * onRequestPermissionsResult, so a new tone type needs a case in both switches.
     */
    private static final int TONE_NOTIFICATION = 2;
    private static final int TONE_ALARM = 3;

    //
    // Context menu groups.
    //
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id of a context menu item picks the branch in onContextItemSelected, while the
     * item id carries the track position, so group values must stay distinct from each other.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_PLAY = 11;
    private static final int GROUP_CACHE_DOWNLOAD = 12;
    private static final int GROUP_CACHE_CANCEL = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_LISTEN = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_CACHE_DELETE = 19;

    /**
     * Static, so one ThemeHelper serves every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();

    /**
     * Obtained in onCreate; the receivers are registered on it in onStart and unregistered in
     * onStop, so they only hear broadcasts while the activity is started.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Stays -1 until onCreate resolves it through AppColors.getThemeId; it picks the app name
     * placed in share text when nothing else describes the track.
     */
    int appTheme = -1;
    /**
     * The pending tone request, kept across the storage permission dialog, the write-settings
     * screen and recreation (both are saved in onSaveInstanceState). -1 means none; every
     * completion or cancellation path resets both fields to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set from a real swatch in onToolbarSwatchReady and used as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * The text last given to setTrackTitle; it is saved and restored, and compared with the
     * no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Null until playbackConnection connects and cleared again in onDestroy, so each use is
     * guarded by a null check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects; cacheBound records whether a bind is held, so onStop
     * unbinds only then.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it from the
     * trackInfo fields and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * The content of the track info dialog. All of them are saved and restored, so after
     * recreation onPrepareDialog can refill the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched. It is set before
     * showDialog(DIALOG_GETTING_TRACK_METADATA), read in onPrepareDialog to start the fetch, saved
     * as a parcelable, and cleared on success, cancel and failure.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml: when a live stream's uri equals it, onPrepareDialog skips the network
     * fetch and shows empty metadata. volatile makes a write from another thread visible here.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * selects the loading path in onCreate and gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean startPlaybackPending;
    private boolean retainingInstance;
    /**
     * refreshInProgress asks for the refresh spinner to start once the menu item exists;
     * needsRefresh decides whether the options menu keeps the refresh item at all. Both survive
     * recreation.
     */
    private boolean refreshInProgress;
    private boolean needsRefresh;
    private CacheBinding cacheHelper;
    /**
     * View references are looked up lazily by the setters; onStop clears trackTitleView and
     * seekBar so they are found again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    /**
     * Set in onCreateOptionsMenu only when needsRefresh; beginRefresh and endRefresh expand and
     * collapse its action view, and both tolerate it being null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it. When
     * restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused by showToast, which only changes its text.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Polls playback position once per second; it reposts itself only while the service reports
     * playing, so polling ends by itself on pause or stop and refreshControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int msec = audioService.getCurrentPosition();

                // -1 means no position is available; the label then reads 0:00.
                if (msec != -1)
                {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }

                else
                {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }

                // Posted on the seek bar, so it runs on the UI thread.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; startBlink runs it
     * while paused and stopBlink ends it. The tick interval belongs to BlinkController.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Receives the bound AudioService, reconciles playlists between activity and service, and runs
     * any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder whose serviceRef yields the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refresh the controls first so the seek bar and title match the service before
            // playlist reconciliation.
            refreshControls();

            // Reconnecting to a paused service that plays this playlist restarts the blinking time
            // label that stopBlink ended earlier.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlink();

            //
            // Hand our playlist to the service, or adopt the service's playlist if it is the same one.
            //
            if (Audio514603.this.playlist != null && audioService != null)
            {
                // Three cases: the service has no tracks, so it takes ours at position 0 without
                // auto-start; it holds the same playlist, so the activity adopts the service's
                // instance, which keeps the service's current track and state, and points the
                // adapter at it; it plays another playlist, which is left alone.
                Playlist playlist = audioService.getPlaylist();

                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio514603.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                else if (Audio514603.this.playlist.isSamePlaylist(playlist))
                {
                    Audio514603.this.playlist = playlist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(playlist);
                }

                // autoPlayTrack comes from the launching intent. It plays only when the service is
                // stopped, or paused on a different playlist, so ongoing playback of this playlist
                // is not restarted. It is reset to -1 so it fires once.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !Audio514603.this.playlist.isSamePlaylist(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }

                else if (startPlaybackPending)
                {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Indicators are read back from preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService reference itself is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, switchCurrentFile is called before mergeAndDelete, and the sync only starts
     * afterwards because CacheSyncTask does nothing while audioCacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio514603_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets onStart bind again.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Used until applyTint computes the real tints from the toolbar theme or swatch.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * serviceBinding is set when bindService is issued, before the connection arrives; onStop
     * unbinds when either flag is set, so an unfinished bind is released too, and onStart only
     * binds when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate which items onCreateTrackContextMenu adds and which groups onContextItemSelected acts
     * on; showShareMenu keeps or removes the share action in the options menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, so posted runnables such as the track
     * info display run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means nothing to auto-play; onCreate reads it from the launching intent only on a fresh
     * start, not on recreation.
     */
    private int autoPlayTrack = -1;

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return (getString(R.string.Audio514603_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return (false);
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, adds the uri for remote
     * items, and wraps the result in listening_to. For example, title "Song", album "LP" and year
     * "1999" with no artist give "Song (LP, 1999)". Without a title, the uri alone is used.
     */
    private String describeNowPlaying(AudioItem item)
    {
        // Stays empty when the item is null, or has neither title nor uri; the result is still
        // wrapped in listening_to.
        String description = "";

        if (item != null)
        {
            String n = item.title;

            if (n != null && n.length() > 0)
            {
                String p = item.artist;
                String a = item.album;
                String y = item.year;
                boolean hasArtist = p != null && p.length() > 0;
                boolean hasAlbum = a != null && a.length() > 0;
                boolean hasYear = y != null && y.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present. The branches start with the first present part so the list never begins
                // with a comma: artist "Band" and year "1999" give "Song (Band, 1999)", and all
                // three give "Song (Band, LP, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    StringBuilder builder = new StringBuilder(n);

                    builder.append(" (");

                    if (hasArtist)
                    {
                        builder.append(p);

                        if (hasAlbum)
                            builder.append(", ").append(a);

                        if (hasYear)
                            builder.append(", ").append(y);
                    }

                    else if (hasAlbum)
                    {
                        builder.append(a);

                        if (hasYear)
                            builder.append(", ").append(y);
                    }

                    else if (hasYear)
                        builder.append(y);

                    builder.append(")");

                    n = builder.toString();
                }

                // The uri follows the title after a single space, for example "Song (LP, 1999)"
                // then a space and the uri.
                if (item.hasSharableUri())
                {
                    if (n.length() > 0)
                        n += " ";

                    n += item.uri;
                }

                description = n;
            }

            else
            {
                String a = item.uri;

                if (a != null && a.length() > 0)
                    description = item.uri;
            }
        }

        return (getString(R.string.listening_to, description));
    }

    /**
     * Records the request before anything else, because the permission callback and the rationale
     * dialog read pendingTrackIndex and pendingRequestType later. Without storage permission it
     * asks and returns, and onRequestPermissionsResult finishes the job; with permission it sets
     * the tone at once.
     */
    private void setToneWithStorageCheck(int toneRequestType, int trackIndex)
    {
        pendingRequestType = toneRequestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When Android asks for a rationale, a confirm dialog comes first: OK requests the
            // permission with the pending type as request code, while Cancel, any other button or
            // dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Audio514603.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default:
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }

            else
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, toneRequestType);

            return;
        }

        // Maps the tone type to its RingtoneManager type; any other value sets nothing but still
        // clears the pending request below.
        switch (toneRequestType)
        {
            case TONE_RINGTONE:
            {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case TONE_NOTIFICATION:
            {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case TONE_ALARM:
            {
                setRingtoneFromPlaylist(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Sends the LOAD request to the playlist manager service with the shared file name and maxAge.
     * The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
     * PlaylistManagerReceiver; NOT_LOADED leads to an expansion.
     */
    private void startPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.action.LOAD",
                null, this, Audio514603_PlaylistManager.class);

        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the task and item references at once so the progress dialog's cancel listener no
     * longer finds a task to cancel, then does the UI work through the handler on the UI thread.
     */
    void showTrackInfo(AudioItem item, TrackMetadata info)
    {
        metadataTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    String description;

                    removeDialog(DIALOG_GETTING_TRACK_METADATA);

                    // TrackMetadata.empty() is compared by reference; null or that object both
                    // mean no stream details, so only the item's title is shown.
                    if (info == null || info == TrackMetadata.empty())
                    {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    else
                    {
                        // The stream's song title goes below the item title after two line
                        // separators, such as "Radio", a blank line, then "Song". The details are
                        // five lines: online or offline (status 0 means offline), current and
                        // unique listeners, peak, max and bitrate.
                        String i = System.getProperty("line.separator");

                        trackInfoTitle = (info.getSongTitle().length() > 0) ? (item.title + i + i + info.getSongTitle()) : item.title;
                        description = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + i +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + i +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + i +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + i +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // This path fills only the stream details and description, so artist, album
                    // and year are cleared to hide their sections in onPrepareDialog.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventPrefix()
    {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * The active mode uses primaryTint and the inactive mode secondaryTint. SHUFFLE only
     * recolours, keeping whatever drawable the button already has; SEQUENTIAL and any other value
     * reset the shuffle drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE:
                {
                    button.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists it and
     * updates the indicator. A toast appears only for non-empty text: the indicator tap passes
     * text, the menu items pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        Playlist servicePlaylist = null;

        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is shuffled separately only when it is not identical to the
            // activity's, so a shared playlist is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || servicePlaylist.isIdenticalTo(playlist) == false))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE; getShuffleMode reads it back with
                // valueOf. commit writes synchronously, so an immediate read sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in primaryTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Same pattern as setShuffleMode: service, playlist, indicator, the REPEAT_MODE preference,
     * then an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Both modes come from preferences through the getters, so the indicators show the persisted
     * choice.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * OK and Cancel share one listener that tells them apart by the which argument; back or
     * touching outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPause(boolean createIfNeeded)
    {
        // Pause shows only when the argument is true and the service plays this activity's
        // playlist; otherwise play shows. Callers pass isPlaying, true or false directly.
        boolean showPause = createIfNeeded && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks that the file at
     * the service's cached path exists. CacheSyncTask calls it from its background thread.
     */
    private boolean hasCachedFile(String fileName)
    {
        return (audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getCachedPath(fileName)).exists());
    }

    /**
     * A null uri never counts as new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the pending request, then asks the user to allow the write-settings permission. OK
     * opens the system ACTION_MANAGE_WRITE_SETTINGS screen for this app's package uri, and
     * onActivityResult resumes the request; Cancel or dismissing clears it.
     */
    private void requestWriteSettingsThenSet(int requestType, int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    default:
                    {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. The receivers
     * set the playlist field to newPlaylist before calling, so the identity test compares the
     * service's playlist with the new one. A service playing an unrelated playlist is left
     * untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();

                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    //
                    // Carry the service's current track over to the new playlist.
                    //
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }

                        else
                            index = -1;
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copied even when both playlists are identical, so the new playlist always
                // reports the service's current playback state.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Empty or null text is ignored; the single Toast is created once and its text replaced, so
     * repeated taps reuse one toast.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour given: primaryTint becomes the text colour of the toolbar theme, or keeps
     * its value when the theme attribute is missing. secondaryTint is derived from primaryTint
     * when a toolbar theme exists and equals it otherwise.
     */
    private void applyTint(int tint)
    {
        if (tint == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryTint = ThemeUtils.getTextColor(toolbarContext);
            }
        }

        else
            primaryTint = tint;

        secondaryTint = primaryTint;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            Context context = ThemeUtils.getThemedContext(this, toolbarTheme);

            secondaryTint = ThemeUtils.getSecondaryColor(context, primaryTint);
        }

        //
        // Change color on play/pause button
        //
        ImageView imageButton = (ImageView) findViewById(R.id.play);

        if (imageButton != null)
            imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.pause);

        if (imageButton != null)
            imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView t = (TextView) findViewById(R.id.track_title);

        if (t != null)
            t.setTextColor(primaryTint);

        t = (TextView) findViewById(R.id.time_current);

        if (t != null)
            t.setTextColor(primaryTint);

        imageButton = (ImageView) findViewById(R.id.prev);

        if (imageButton != null)
            imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.next);

        if (imageButton != null)
            imageButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        //
        // Change color on shuffle and repeat indicators
        //
        imageButton = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageButton != null)
            imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        imageButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageButton != null)
            imageButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        t = (TextView) findViewById(R.id.time_total);

        if (t != null)
            t.setTextColor(primaryTint);
    }

    /**
     * The checks run in order, each ending with a toast: external storage mounted, a playlist, a
     * valid item, not a live stream, and telephony when a ringtone is asked for. Then
     * SetRingtoneService receives the item, playlist folder and RingtoneManager type.
     */
    private void setRingtoneFromPlaylist(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;

            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String typeName = ringtoneTypeName(ringtoneType);

                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent serviceIntent = new Intent(this, SetRingtoneService.class);

                serviceIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }

            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

        else
        {
            String typeName = ringtoneTypeName(ringtoneType);

            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three tone types.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (getString(resId));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int itemId = item.getItemId();

        // Items built by onCreateTrackContextMenu carry the track position as item id; NO_POSITION
        // means the item is not a track action, so super handles it.
        if (itemId == RecyclerView.NO_POSITION)
            return (super.onContextItemSelected(item));

        switch (item.getGroupId())
        {
            case GROUP_RINGTONE:
            {
                // Tone groups need write-settings permission first (granted by default before
                // Android 6), then storage permission inside setToneWithStorageCheck; without
                // write-settings the request waits for the settings screen.
                if (showRingtoneItem)
                {
                    if (canWriteSettings())
                        setToneWithStorageCheck(TONE_RINGTONE, itemId);

                    else
                        requestWriteSettingsThenSet(TONE_RINGTONE, itemId);
                }

                break;
            }

            case GROUP_NOTIFICATION:
            {
                if (showNotificationItem)
                {
                    if (canWriteSettings())
                        setToneWithStorageCheck(TONE_NOTIFICATION, itemId);

                    else
                        requestWriteSettingsThenSet(TONE_NOTIFICATION, itemId);
                }

                break;
            }

            case GROUP_ALARM:
            {
                if (showAlarmItem)
                {
                    if (canWriteSettings())
                        setToneWithStorageCheck(TONE_ALARM, itemId);

                    else
                        requestWriteSettingsThenSet(TONE_ALARM, itemId);
                }

                break;
            }

            case GROUP_SHARE:
            {
                if (showShareItem)
                {
                    // Shares plain text built by describeNowPlaying; the app name is the fallback.
                    // No intent starts when the item or playlist is missing, only a toast.
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String title = describeNowPlaying(audioItem);

                            if (title.length() == 0)
                                title = getString(R.string.listening_to, AppColors.getAppName(this, appTheme));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                        }

                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }

                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }

                break;
            }

            case GROUP_TRACK_INFO:
            {
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // fetch that matches the item's kind.
                if (playlist != null)
                {
                    AudioItem a = playlist.getItem(itemId);

                    if (a != null)
                    {
                        a.type.isLiveStream();
                        gettingTrackInfoItem = a;
                        showDialog(DIALOG_GETTING_TRACK_METADATA);
                    }
                }

                break;
            }

            case GROUP_CACHE_PLAY:
            {
                // Download-then-play: the play intent for AudioService is wrapped in a
                // PendingIntent and handed to the cache service, which fires it after the
                // download. Only cacheable items that are not live streams qualify.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Two fresh request codes from IdGenerator.next keep the play and load
                        // PendingIntents distinct.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null, this, AudioService.class);

                        // The play intent carries the track index, the playlist id, the playlist
                        // manager prefix, the title when known, and a PendingIntent that reloads
                        // the playlist file.
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null)
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", currentPlaylist.id);

                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio514603_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);

                        Intent loadIntent = Audio514603_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);

                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlay == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service gets the request directly; otherwise a DOWNLOAD
                        // intent with the AUTOPLAY extras carries the same PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlay);

                        else
                        {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoPlay);
                            startService(intent);
                        }

                        eventPrefix();
                        getActivityTitleForAnalytics();
                    }
                }

                break;
            }

            case GROUP_CACHE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Plain download without auto-play: sent directly to a bound cache service, or
                    // as a DOWNLOAD intent with AUTOPLAY false.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                            startService(intent);
                        }

                        else
                            audioCacheService.downloadFile(audioItem.uri);
                    }
                }

                break;
            }

            case GROUP_CACHE_CANCEL:
            {
                // Cancelling needs a bound cache service; unbound, the item is ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }

                break;
            }

            case GROUP_PLAY:
            case GROUP_LISTEN:
            {
                playTrack(itemId);
                eventPrefix();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_PAUSE:
            {
                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track, so a menu opened on another row cannot interrupt a
                // different track.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    Intent intent;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case GROUP_STOP:
            {
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    Intent intent;

                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case GROUP_RESTART:
            {
                // For the current track of this playlist the service seeks to 0 and the stored
                // progress is reset; for any other row only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when one of them happened.
                if (audioService != null && playlist != null)
                {
                    boolean success = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);

                        success = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        success = true;
                    }

                    if (success)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            case GROUP_CACHE_DELETE:
            {
                // Deleting goes to the bound cache service directly, or as a DELETE intent when
                // unbound.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }

                        else
                            audioCacheService.deleteCachedFile(audioItem.uri);
                    }
                }

                break;
            }

            default:
            {
                handled = super.onContextItemSelected(item);
                break;
            }
        }

        return (handled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // A prepared service supplies its now-playing text, ignoring the no_track placeholder,
            // plus a sharable uri; otherwise the playlist's current item is described; the app
            // name is the last resort. The service branch is taken whenever it is prepared, even
            // for another activity's playlist.
            case R.id.share:
            {
                String shareText = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasSharableUri())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += audioItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                    shareText = describeNowPlaying(playlist.getCurrentItem());

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, appTheme));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            //
            // Audio service option menu items
            //
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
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

            // Repeat changes from the menu need a playlist; without one the item stays unhandled
            // and super sees it.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            // The scroll position is saved first, so refreshPlaylistView can restore it when the
            // expanded playlist arrives; expandPlaylist also starts the refresh spinner.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                eventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (handled == false)
        {
            if (super.onOptionsItemSelected(item))
                handled = true;
        }

        return (handled);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, checking the submenu entries that match the persisted
        // shuffle and repeat modes.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;

        if (item != null)
        {
            submenu = item.getSubMenu();

            if (submenu != null)
            {
                MenuItem subitem;
                int itemId;

                itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                subitem = submenu.findItem(itemId);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subitem;
                int itemId;

                // Any unexpected repeat value checks the Off entry.
                switch (mode)
                {
                    default:
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                subitem = submenu.findItem(itemId);

                if (subitem != null)
                    subitem.setChecked(true);
            }
        }

        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        boolean created;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
            menu.removeItem(R.id.share);

        // Keeps the refresh item only for expandable playlists. A refresh that began before the
        // menu existed only set refreshInProgress, so it is started here now that the item is
        // available.
        if (needsRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
                beginRefresh();
        }

        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        created = super.onCreateOptionsMenu(inflater, menu, false);

        return (created);
    }

    /**
     * Re-finds the seek bar each time because onStop clears it. When the service plays this
     * playlist the bar is enabled and filled from the service; otherwise every control is reset to
     * the no-track state.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                int msec;

                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when none is shown yet or the
                    // placeholder is, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    msec = audioService.getCurrentPosition();

                    if (msec != -1)
                    {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    }

                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    msec = audioService.getDuration();

                    if (msec != -1)
                        setTotalTimeText(TimeFormatter.format(msec));

                    else
                        setTotalTimeText("0:00");

                    // Progress polling runs only while playing; progressRunnable reposts itself
                    // from here on.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, DateUtils.SECOND_IN_MILLIS);
                }

                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the service's; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPause(audioService.isPlaying());
            }

            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraw rows so none keeps a playing or paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void startBlink()
    {
        if (blinkController != null)
            blinkController.start();
    }

    private void stopBlink()
    {
        // Nothing is done until the time view has been found; afterwards the label is forced
        // visible so it cannot stay hidden mid-blink.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void setCurrentTimeText(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and saved
     * state see the latest title.
     */
    private void setTrackTitle(String s)
    {
        statusText = s;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * The playlist goes to the manager through its static setter, set before startService, with
     * only the file name in the intent; PLAYLIST_SAVED arrives when done.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.action.SAVE",
                null, this, Audio514603_PlaylistManager.class);

        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio514603_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager an empty skeleton with this activity's id, modes and owner class, plus the
     * ids of the four resource arrays; the manager fills and saves it. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls endRefresh.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio514603_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_ID;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio514603_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514603_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514603_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514603_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514603_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        beginRefresh();
    }

    /**
     * The item is taken from the adapter at that position and nothing happens without an item or a
     * service. The service receives this playlist and a play request for the index; trackTitleView
     * is cleared so the next title update finds the view again.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if (audioItem != null && audioService != null)
        {
            Intent intent;

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;

            // Only reached with a service reference but no binding, such as after a disconnect;
            // binding again then lets onServiceConnected refresh the controls.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }

            else
                refreshControls();
        }
    }

    @Override
    public void onTrackClick(int position)
    {
        // Negative positions, such as NO_POSITION from a row being removed, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        eventPrefix();
        getActivityTitleForAnalytics();
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The preference wins whenever getPrefs returns a file; the playlist, service and OFF
        // fallbacks apply only without one. A missing key gives OFF, while a stored name that is
        // not a RepeatMode makes valueOf throw.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;

            else if (audioService != null)
                mode = audioService.getRepeatMode();

            else
                mode = Playlist.RepeatMode.OFF;
        }

        return (mode);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;

            else if (audioService != null)
                mode = audioService.getShuffleMode();

            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (mode);
    }

    private SharedPreferences getPrefs()
    {
        // The file name is not tied to this class, so any activity using the same name shares
        // these shuffle and repeat modes.
        return (getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", Context.MODE_PRIVATE));
    }

    private void savePlaybackState()
    {
        // Uses getPreferences, this activity's own file, unlike getPrefs. It stores the first
        // fully visible row (0 when none) for refreshPlaylistView, plus the playlist's player
        // state and current index.
        if (layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the new playlist, then
     * scrolls to the saved row. With both playlist and service present it runs the one-time
     * auto-play under the same rule as onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514603));

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null)
        {
            int firstPosition = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(firstPosition);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inSync))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }

            else if (startPlaybackPending)
            {
                boolean inSync = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inSync))
                    playTrack(0);
            }

            else
                return;

            startPlaybackPending = false;
        }
    }

    /**
     * True only when the service plays a playlist that isSamePlaylist matches against this
     * activity's; most controls and broadcasts test this before acting.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Settings.System.canWrite exists from Android 6 (API 23); earlier versions grant the right
     * with the manifest, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        else
            canWrite = true;

        return (canWrite);
    }

    /**
     * PHONE_TYPE_NONE means no voice radio, so ringtones are refused; a missing TelephonyManager
     * counts as telephony present.
     */
    private boolean hasTelephony()
    {
        boolean has;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null)
            has = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        else
            has = true;

        return (has);
    }

    /**
     * With the menu item present, the spinner starts now and the request flag is cleared.
     */
    private void beginRefresh()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }

        //
        // The refresh item is not available yet; start when the options menu is created.
        //
        else
            refreshInProgress = true;
    }

    /**
     * Always clears the flag, even without a menu item, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void endRefresh()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshInProgress = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_SETTINGS:
            {
                // The user returns from the settings screen either way, so the permission is
                // checked again; the request resumes only when both pending fields still hold
                // values, and continues with the storage check.
                if (canWriteSettings())
                {
                    if (pendingRequestType != -1 &&
                            pendingTrackIndex != -1)
                        setToneWithStorageCheck(pendingRequestType, pendingTrackIndex);
                }

                else
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Every item uses the track position as its item id, which onContextItemSelected reads back.
     * The ringtone item is left out on devices without telephony; with no item, only a generic
     * header is set.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }

            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneItem && hasTelephony())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (showNotificationItem)
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);

            if (showAlarmItem)
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);

            if (showShareItem)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isDetailActivity()
    {
        return (false);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return (true);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it plays this playlist; otherwise they
     * only move the playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    Intent intent;

                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventPrefix();
                    getActivityTitleForAnalytics();
                }
            }

            else if (view.getId() == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (view.getId() == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }

            else if (view.getId() == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (view.getId() == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }

                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            else if (view.getId() == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                String toastText;

                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, then
                // ONE_TRACK, then ALL_TRACKS, then OFF again, each with a toast.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                }

                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                }

                setShuffleMode(mode, toastText);
            }

            else if (view.getId() == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                String toastText;

                switch (mode)
                {
                    case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        break;
                    }

                    case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        break;
                    }

                    default:
                    {
                        return;
                    }
                }

                setRepeatMode(mode, toastText);
            }
        }
    }

    /**
     * Wires the controls, restores saved state, chooses how the playlist is obtained, then sets
     * volume stream, ad, rotation and tint. Whether the playlist manager is already busy decides
     * between starting a load, building from resources, or waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514603_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            // With NO_ID as inflated id, the inflated layout keeps its own id;
            // onToolbarSwatchReady looks the bar up by R.id.music_controls.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(ViewStub.NO_ID);

            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1)
            appTheme = AppColors.getThemeId(this);

        boolean forceFetch = false;

        // Keys must match onSaveInstanceState. A dialog that was open, or a fetch in progress,
        // sets forceFetch so the playlist loads with max age 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            forceFetch = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackInfoItem != null)
                forceFetch = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }

        Intent i = getIntent();

        // Auto-play comes only from a fresh launch; on recreation the service keeps playing what
        // it had.
        if (i != null && savedInstanceState == null)
        {
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
            i.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // With no load or expansion running, an expandable playlist is loaded through the manager
        // and a fixed one is built from resources at once.
        if (Audio514603_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514603_track_types, R.array.Audio514603_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !forceFetch ? PLAYLIST_LOAD_TIMEOUT : 0L);
            }

            else
            {
                //
                // Fixed playlist built from the resource arrays.
                //
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_ID;

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio514603_track_files,
                        R.array.Audio514603_track_titles, R.array.Audio514603_track_descriptions,
                        R.array.Audio514603_track_types);

                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        else
        {
            // A load or expansion is already running, so only the refresh flags are set and the
            // spinner started; the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio514603_track_types, R.array.Audio514603_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Audio514603_PlaylistManager.isExpanding(this))
                beginRefresh();
        }

        // Volume keys control music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives tints from the toolbar theme until a swatch gives a real font colour.
        applyTint(-1);
    }

    /**
     * Builds the track info dialog, whose OK and cancel only clear showingTrackInfo, or an
     * indeterminate progress dialog. Its cancel stops the metadata task and removes the dialog, so
     * the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog builder = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

                dialog = builder;
                break;
            }

            case DIALOG_GETTING_TRACK_METADATA:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Acts only while a task is running; once showTrackInfo has cleared
                        // metadataTask, cancelling does nothing.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_METADATA);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return (dialog);
    }

    /**
     * Fills the track info dialog from the trackInfo fields, or starts the metadata fetch that
     * suits the item. Each optional section hides its heading, divider and text together when its
     * value is empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Only fills the view while showingTrackInfo holds and the dialog view exists.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (t != null)
                    t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));

                View h = trackInfoView.findViewById(R.id.artist_heading);
                View l = trackInfoView.findViewById(R.id.artist_line);

                t = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);

                    if (l != null)
                        l.setVisibility(View.VISIBLE);

                    if (t != null)
                    {
                        t.setText(trackInfoArtist);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (h != null)
                        h.setVisibility(View.GONE);

                    if (l != null)
                        l.setVisibility(View.GONE);

                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.album_heading);
                l = trackInfoView.findViewById(R.id.album_line);
                t = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);

                    if (l != null)
                        l.setVisibility(View.VISIBLE);

                    if (t != null)
                    {
                        t.setText(trackInfoAlbum);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (h != null)
                        h.setVisibility(View.GONE);

                    if (l != null)
                        l.setVisibility(View.GONE);

                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.year_heading);
                l = trackInfoView.findViewById(R.id.year_line);
                t = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);

                    if (l != null)
                        l.setVisibility(View.VISIBLE);

                    if (t != null)
                    {
                        t.setText(trackInfoYear);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (h != null)
                        h.setVisibility(View.GONE);

                    if (l != null)
                        l.setVisibility(View.GONE);

                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.shoutcast_heading);
                l = trackInfoView.findViewById(R.id.shoutcast_line);
                t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);

                    if (l != null)
                        l.setVisibility(View.VISIBLE);

                    if (t != null)
                    {
                        t.setText(trackInfoShoutcast);
                        t.setVisibility(View.VISIBLE);
                    }
                }

                else
                {
                    if (h != null)
                        h.setVisibility(View.GONE);

                    if (l != null)
                        l.setVisibility(View.GONE);

                    if (t != null)
                        t.setVisibility(View.GONE);
                }

                h = trackInfoView.findViewById(R.id.description_heading);
                l = trackInfoView.findViewById(R.id.description_line);
                t = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (h != null)
                        h.setVisibility(View.VISIBLE);

                    if (l != null)
                        l.setVisibility(View.VISIBLE);

                    if (t != null)
                    {
                        t.setText(trackInfoDescription);
                        t.setVisibility(View.VISIBLE);
                        // The description section holds the scroll view; the saved offset is
                        // applied after layout, when scrollTo has a height to work with.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            //
                            // Restore the saved scroll position once the dialog has been laid out.
                            //
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                else
                {
                    if (h != null)
                        h.setVisibility(View.GONE);

                    if (l != null)
                        l.setVisibility(View.GONE);

                    if (t != null)
                        t.setVisibility(View.GONE);
                }
            }
        }

        else if (id == DIALOG_GETTING_TRACK_METADATA)
        {
            // Live streams fetch stream metadata unless their uri equals lastBadHtml, which shows
            // empty details at once. Assets read tags through a file descriptor, and other items
            // read tags from their uri.
            final AudioItem item = gettingTrackInfoItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        gettingTrackInfoItem = item;

                        MetadataFetchTask task = new MetadataFetchTask(new TrackMetadataCallback(this, item));

                        metadataTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                gettingTrackInfoItem = item;

                TrackInfoCallback tagsListener = new TrackInfoDialogCallback(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(tagsListener);

                    metadataTask = task;

                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths join the playlist folder and the uri: folder "audio" and uri
                        // "a.mp3" give "audio/a.mp3", while a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }

                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the references are cleared and a
                        // fallback runnable is posted to the handler.
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;

                        if (handler != null)
                        {
                            handler.post(new Audio514603TrackInfoFallback(this, item));
                        }
                    }

                    return;
                }

                StreamInfoTask task = new StreamInfoTask(tagsListener);

                metadataTask = task;
                task.execute(new String[] { item.uri });
            }

            else if (handler != null)
            {
                // Without an item, the progress dialog is removed and the failure is toasted.
                handler.post(new Audio514603TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * -1 means no swatch, so the bar keeps its background; the font colour is applied either way,
     * and -1 there falls back to the toolbar theme in applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fontColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyTint(fontColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Besides the stored fields, the live scroll offset of an open track info dialog is read here
     * so the restored dialog keeps its place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View s = trackInfoView.findViewById(R.id.scrollview);

            if (s != null)
            {
                trackInfoScrollY = s.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then stops
     * the sync, unbinds both services and unregisters all three receivers. Cached views are
     * dropped and the spinner collapsed.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && Audio514603_PlaylistManager.isSavingOrExpanding(this) == false)
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        endRefresh();
    }

    /**
     * Reads the player type, binds the playback service unless a bind exists or is pending, and
     * binds the cache service. Then it registers receivers for audio, ringtone and playlist
     * manager broadcasts and refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START",
                    null, this, AudioService.class);

            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheBound == false)
        {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns whether the bind was made, so onStop unbinds only a bind that
            // actually exists.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);

        }

        //
        // Set up the SetRingtoneService broadcast receiver.
        //
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        //
        // Set up the playlist manager broadcast receiver.
        //
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        refreshControls();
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
        // Saving in onPause records the scroll position and player state before the activity may
        // be stopped or destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled so its callback cannot touch the destroyed
        // activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The request code is the tone type passed in setToneWithStorageCheck. A grant sets the
     * pending track as that tone; a denial does nothing, and the pending request is cleared for
     * every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case TONE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case TONE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case TONE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromPlaylist(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists reload on restart, chosen by the manager's last status: EXPANDED
     * expands again, SAVED loads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            //
            // Trigger an expand or a load depending on the last status of the playlist manager.
            //
            PlaylistStatus status = Audio514603_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();

            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(PLAYLIST_LOAD_TIMEOUT);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Ignores every broadcast unless the service plays this activity's playlist, so playback from
     * another playlist never drives these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingPlaylist() == false)
                return;

            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");

                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

                // Preparing shows pause, resets progress and takes the service's title; Stopped
                // shows play and blanks the title unless the placeholder is up; Playing refreshes
                // controls, which restarts polling; Paused starts the blinking time. The list is
                // then redrawn for row states.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPause(true);
                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        resetSeekBar();
                        updatePlayPause(false);
                        stopBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            setTrackTitle("");

                        break;
                    }

                    case Playing:
                    {
                        refreshControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPause(false);
                        startBlink();
                        break;
                    }

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder. A non-empty text while the service is
                // stopped is blanked, unless the placeholder is showing, matching the Stopped
                // handling.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);

                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");

                // A playback error message replaces the track title.
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Replaces the playlist when the manager has loaded or expanded it, asks for an expansion when
     * loading failed, and stops the spinner when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                //
                // Hand the loaded playlist to the audio service only if the service has no playlist or the same one.
                //
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio514603_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    // Modes come from preferences, not the file. The order matters:
                    // syncServicePlaylist reads the new playlist field, and refreshPlaylistView
                    // needs the service-synced index; the loaded playlist is then saved back.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();
                    savePlaylist();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();

                    // A paused service on this playlist gets its blinking time label back after
                    // refreshControls.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlink();
                }
            }

            else if ("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }

            else if ("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED without saving, since the expand request already
                // asked the manager to save after expanding.
                boolean syncPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio514603_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateModeIndicators();

                    if (syncPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no playlist came back, so the spinner never stays on.
                endRefresh();
            }

            else if ("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }

            else if ("com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");

                if (statusText != null)
                {
                    // The status arrives as an enum name; only expansion errors end the spinner,
                    // while load and save errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            endRefresh();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync()
    {
        // Cancelling the old task makes its loop stop and skips its onPostExecute, so only the
        // newest result redraws the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads everything through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles cache entries for the playlist's items off the UI thread and returns a Boolean
     * telling whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio514603 owner;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Reads the activity's fields from the background thread; nothing happens without a
            // playlist and a bound cache service.
            Playlist currentPlaylist = owner.playlist;
            boolean refreshNeeded = false;

            if (currentPlaylist != null && owner.audioCacheService != null)
            {
                // isAllowed holds the storage check and gates every file lookup; isAvailable holds
                // the download check and gates starting queued downloads.
                boolean isAllowed = NetworkPolicy.isStorageAvailable();
                boolean isAvailable = NetworkPolicy.isDownloadAllowed();

                if (owner.audioService != null)
                {
                    // The service's current item counts only when it plays this playlist;
                    // otherwise AudioItem.empty() is what items are compared with.
                    boolean isSyncableService = currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem syncableServiceItem = (isSyncableService) ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);

                        if (playlistItem != null)
                        {
                            String itemUri = playlistItem.uri;
                            boolean isPlayableItem = playlistItem.isSameAs(syncableServiceItem);

                            if (owner.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                //
                                // Reset cache entries whose files are no longer available.
                                //
                                if (cacheItem.downloaded)
                                {
                                    if (!(isAllowed && owner.hasCachedFile(cacheItem.fileName)))
                                    {
                                        owner.audioCacheService.setItemFlag(itemUri, false);
                                        refreshNeeded = true;
                                    }
                                }

                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isAllowed && owner.hasCachedFile(cacheItem.fileName))
                                        owner.audioCacheService.setItemFlag(itemUri, true);

                                    else
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState syncTaskState = cacheItem.state;

                                // Queued items start downloading when allowed. A PLAYING or
                                // STREAMING mark on an item the service is not playing becomes
                                // STOPPED.
                                if (isAvailable && syncTaskState == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream())
                                        owner.audioCacheService.downloadFile(playlistItem.uri);
                                }

                                else if ((syncTaskState == CacheItem.CacheState.PLAYING || syncTaskState == CacheItem.CacheState.STREAMING) &&
                                        (!isSyncableService || !isPlayableItem))
                                {
                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    refreshNeeded = true;
                                }
                            }

                            //
                            // Mirror the audio service's state on the item it is currently playing.
                            //
                            if (isSyncableService && isPlayableItem)
                            {
                                // The playing item is marked STREAMING or PLAYING by the service's
                                // mode, a paused one PAUSED; when stopped, continue skips the
                                // refresh flag because nothing changed.
                                if (owner.audioService.isPlaying())
                                {
                                    if (owner.audioService.isStreaming())
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);

                                    else
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }

                                else
                                {
                                    if (!owner.audioService.isPaused())
                                        continue;

                                    owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                }

                                refreshNeeded = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without the audio service only the downloaded flags are reconciled with the
                    // files: a flagged item with its file present is skipped by continue, and so
                    // is an item not in DOWNLOADED state.
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = currentPlaylist.getItem(i);

                        if (playlistItem != null)
                        {
                            String itemUri = playlistItem.uri;

                            if (owner.audioCacheService.hasItem(itemUri))
                            {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);

                                if (cacheItem.downloaded)
                                {
                                    if (isAllowed && owner.hasCachedFile(cacheItem.fileName))
                                        continue;

                                    owner.audioCacheService.setItemFlag(itemUri, false);
                                }

                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (isAllowed && owner.hasCachedFile(cacheItem.fileName))
                                        owner.audioCacheService.setItemFlag(itemUri, true);

                                    else
                                        owner.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                // Example: a flagged item whose file was deleted has its flag
                                // cleared and sets refreshNeeded, so onPostExecute redraws the
                                // list.
                                refreshNeeded = true;
                            }
                        }
                    }
                }
            }

            else if (owner.playlist != null)
            {
                AudioCacheService service = owner.audioCacheService;
            }

            return (new Boolean(refreshNeeded));
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean refreshNeeded = (Boolean) result;

            // Redraws only for a task that was not cancelled, when something changed and the list
            // still exists.
            if (!isCancelled() && refreshNeeded && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
