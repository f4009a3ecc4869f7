/*
 * Shows an audio playlist with playback controls and drives playback through AudioService, which
 * it binds in onStart, commands by intent and hears back from as local broadcasts in
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or, when
 * expandable, loaded, expanded and saved by Audio514610_PlaylistManager. Its broadcasts install
 * the playlist, sync it into the service and restart CacheSyncTask, which reconciles the bound
 * AudioCacheService's records with files on disk. Track context menus set tones after a
 * write-settings then storage permission chain, share text, show track info and run cache actions.
 * Bindings and receivers last from onStart to onStop.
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

public class Audio514610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {

    /**
     * Static, so one helper serves every instance of the activity; its only use here is the
     * reachability check in isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    private static boolean firstLaunch = true;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found yet;
     * refreshPlaybackViews replaces it with the service's now-playing text only while it is null
     * or equals the no_track string, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item and remembers it in refreshMenuItem;
     * it is set for expandable playlists and carried through saved instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that Audio514610_PlaylistManager must
     * expand; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next sync with the service starts track 0; refreshPlaylistView and
     * onServiceConnected clear it after acting on it, and onCreate sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Records that a refresh started before the options menu existed, so onCreateOptionsMenu can
     * expand the refresh action view once refreshMenuItem is available.
     */
    private boolean refreshInProgress;
    /**
     * Set when the activity hands over its non-configuration instance and cleared again in
     * onPause.
     */
    private boolean configurationRetained;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindPending is set as soon as
     * bindService is issued, so onStart and playTrack do not bind twice while a connection is on
     * its way. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    /**
     * Taken from bindService's return value in onStart, so it is already true before
     * onServiceConnected runs; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * Pending tone request carried across the confirm dialog, the system permission prompt, the
     * write-settings screen and activity recreation: code 1 is ringtone, 2 notification sound, 3
     * alarm sound, and -1 in both fields means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch; -1
     * means no auto-play. It is consumed once, by refreshPlaylistView or onServiceConnected,
     * whichever first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Toolbar swatch color last applied as the music controls' background.
     */
    private int toolbarSwatch;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * Visibility the blinker applies to the current-time text on its next tick; it flips after
     * each tick.
     */
    private boolean blinkVisible = false;

    // -536870913 marks a color that has not been resolved yet
    private int iconColor = -536870913;
    private int activeIconColor = -536870913;

    /**
     * Theme id from AppColors, passed to AppColors.getAppName to build the fallback share text; -1
     * means it has not been looked up yet.
     */
    int defaultIconId = -1;

    /**
     * Play and pause buttons are looked up lazily; updatePlayPauseButtons shows one of them and
     * hides the other.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still be
     * non-null while serviceBound is false after onStop.
     */
    private AudioService audioService;
    /**
     * Set from the binder when the cache service connects; while it is null the context-menu cache
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Created along with the activity on the main thread, so posted work runs there; showTrackInfo
     * and the track-info error paths post through it before touching dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the handling of those entries; the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the share item is pinned to the toolbar; when false onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop,
     * so the null checks in onStart prevent a second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate; onStart registers the receivers with it, which relies on onCreate
     * having run first.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The running cache sync, if any; startCacheSync cancels it before starting a replacement and
     * onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog and its scroll offset; showTrackInfo fills them, and
     * they travel through saved instance state so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3; it is saved as a Parcelable and, when
     * present at restore, makes onCreate reload the playlist with a max age of 0.
     */
    AudioItem gettingTrackItem;
    /**
     * The background fetch started from onPrepareDialog for dialog 3; cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by hasChangedBadHtml: a live stream whose URI equals it is shown without
     * fetching metadata. Declared volatile, so a value written on one thread is visible to reads
     * on another; it is also saved in instance state.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it. After
     * recreation it makes onCreate reload the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Views are looked up on first use; onStop clears trackTitleView and seekBar so the next use
     * finds them again.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * The toolbar refresh item while needRefresh is true, otherwise null; the refresh animation
     * expands and collapses its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * The playlist shown in the list; it is replaced by the loaded or expanded copy from the
     * playlist manager, or by the service's own copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Both are created in onCreate and used afterwards without null checks in most places.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding playlistCache;

    /**
     * Yields "audio_event": the literal is lower-cased and suffixed.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to the label used in the tone error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getToneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + type);
        }
    }

    /**
     * Builds the share text for a track. With a title, the present artist, album and year follow
     * it in parentheses, comma separated: title Song with artist Band and album Live gives Song
     * (Band, Live). A sharable URI is then appended after a space. Without a title the bare URI is
     * used, and a null item or one with neither yields the listening_to string with an empty
     * argument.
     */
    private String getListeningText(AudioItem audioItem) {
        String episodeText = "";
        if (audioItem != null) {
            // Build full episode title
            String titleText = audioItem.title;
            String artistText = audioItem.artist;
            String albumText = audioItem.album;
            String yearText = audioItem.year;
            boolean hasArtist = artistText != null && artistText.length() > 0;
            boolean hasAlbum = albumText != null && albumText.length() > 0;
            boolean hasYear = yearText != null && yearText.length() > 0;
            if (titleText != null && titleText.length() > 0) {
                episodeText = titleText;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title carries none.
                if (hasArtist || hasAlbum || hasYear) {
                    episodeText += " (";
                    if (hasArtist) {
                        episodeText += artistText;
                        if (hasAlbum) {
                            episodeText += ", " + albumText;
                        }
                        if (hasYear) {
                            episodeText += ", " + yearText;
                        }
                    }
                    else if (hasAlbum) {
                        episodeText += albumText;
                        if (hasYear) {
                            episodeText += ", " + yearText;
                        }
                    }
                    else if (hasYear) {
                        episodeText += yearText;
                    }
                    episodeText += ")";
                }
                // Only titled items get the URI appended here, and only when hasSharableUri allows
                // it.
                if (audioItem.hasSharableUri()) {
                    episodeText += (episodeText.length() > 0 ? " " : "") + audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                episodeText = audioItem.uri;
            }
        }
        // Set "Listening to"
        return getString(R.string.listening_to, episodeText);
    }

    /**
     * Entered with request code 1, 2 or 3 and a track index, after the write-settings check has
     * passed. The pair is stored first, because the rationale dialog and the system permission
     * prompt finish asynchronously and onRequestPermissionsResult reads the stored index. With
     * storage permission already granted, the tone is set at once and the pending pair cleared.
     */
    private void requestWriteAndSetTone(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Check write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted, check for rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to show rationale, show confirm dialog; on response we
                // request permission
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // OK issues the system request using the stored code, whose result
                            // comes back through onRequestPermissionsResult; the negative button
                            // and any other value drop the pending request.
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio514610.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                // Cancelled
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // Directly request permission
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission has been granted, perform save
            switch (requestCode) {
                // Request codes map to tone types exactly as in onRequestPermissionsResult: 1
                // ringtone, 2 notification, 3 alarm; any other code sets nothing.
                case 1:
                    setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared here only on the granted path; the request paths above keep the pair until
            // the prompt answers.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * maxAge is in milliseconds: onCreate passes 0 or 1000*60*60*24 = 86,400,000, one day, and
     * onRestart passes the one-day value. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, the latter leading to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        // Start service to load playlist, if saved playlist is not old
        // (loaded playlist or empty playlist will be broadcast)
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.LOAD", null,
                this, Audio514610_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the load intent built for
        // download-and-play.
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514610_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony when the type is a ringtone; the first failure shows a long toast and stops.
     * Passing all, the item, the playlist's folder and the type go to SetRingtoneService, whose
     * outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsTone(int trackIndex, int type) {
        boolean externalStorage;

        // Get the status of the external storage, as ringtones can only be
        // saved if external storage is available.
        externalStorage = Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
        if (externalStorage) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // An invalid index leaves audioItem null and falls through to the
                // could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Can't set live stream content as ringtone
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getToneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();

                        return;
                    }

                    // Ringtones can't be set on devices without telephony
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Set the Audio as ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The folder travels with the item; onPrepareDialog likewise prefixes asset
                    // paths with playlist.folder.
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra(
                            "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getToneTypeLabel(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers dismissal by back press or outside touch, which calls neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * Before API 23 there is no runtime write-settings permission, so this reports true; from API
     * 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        // Android Marshmallow introduces new permission handling
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Used when canWriteSettings is false. The request is stored, and OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then re-checks
     * the permission and continues with requestWriteAndSetTone using the stored pair. Cancel or
     * dismissal clears the pair.
     */
    private void requestWriteSettingsThen(int requestCode, int trackIndex) {
        // Android Marshmallow introduces new permission handling
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent goToSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                goToSettings.setData(Uri.parse("package:"
                                        + getPackageName()));
                                startActivityForResult(goToSettings, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelled
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    // Indicates if the device has telephony capabilities.
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none, which hides the ringtone menu entry and blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String statusText) {
        // The text is stored before the view lookup, so a title set before the view exists is
        // still saved and restored.
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Marks the track as current and, only when the service reference exists and the adapter has
     * an item at that index, sends the play action with the index after giving the service this
     * playlist, start position 0 and auto-start off. If the binding was dropped in onStop while
     * the reference survived, it rebinds and the connection callback refreshes the views;
     * otherwise the views refresh now.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter
                .getItem(trackIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackViews();
                }
            }
        }
    }

    /**
     * Installs or updates the list adapter, scrolls to the row saved by savePlaybackState, then
     * consumes a pending auto-play once both a playlist and the service are present. When either
     * is missing the request survives, so onServiceConnected can act on it instead.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // Create the playlist view adapter if needed
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio514610));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            // listIndex defaults to 0, so without a saved value the list scrolls to the top.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Sync service with playlist
        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 while the service is paused on this same
            // playlist, isSamePlaylist is true, so track 2 is not started, and autoPlayTrack is
            // still reset to -1 so the request is not retried.
            if (autoPlayTrack >= 0) {
                // Sync only if service is idle, stopped or already playing new playlist
                boolean isNewList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused while holding a list
                // for which isSamePlaylist is false. A service that is playing is never interrupted.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isNewList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                // Sync only if service is idle, stopped or already playing new playlist
                boolean isNewList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isNewList)) {
                    playTrack(0);
                }
            } else {
                // Don't sync
                return;
            }

            // Reached only after one of the auto-play branches ran; the else branch returns before
            // it.
            autoPlayFirst = false;
        }
    }

    /**
     * Connection for AudioService, bound from onStart and playTrack. The binder hands over the
     * service through serviceRef, whose get can yield null, hence the null checks after it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Views are refreshed against the service as it stands on connect; the sync below only
            // refreshes them again through playTrack.
            refreshPlaybackViews();
            if (audioService != null) {
                // A service paused on this playlist restarts the blinking current-time text.
                if (isServicePlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        blinker.start();
                    }
                }
            }

            // Sync service with displayed playlist, if any
            if (playlist != null && audioService != null) {
                // When the service holds a non-empty list, the activity adopts it if
                // isSamePlaylist matches, so list and service then share one Playlist object; a
                // different non-empty list is left alone on both sides. An empty or missing one is
                // replaced by the activity's playlist.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Service already has this playlist; use the service's copy
                        playlist = serviceList;

                        // Reset service settings
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        // Update PlaylistAdapter
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // Service has no playlist; give it ours
                    audioService.setPlaylist(playlist);

                    // Reset service settings
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }

                // Start playing, if needed
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it switches the service to audio_cache.dat,
     * then merges Audio514610_cache.dat into it, then starts a cache sync, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCurrentFile("audio_cache.dat");

            // Merge new cache database file, if any, with current file
            cacheService.mergeAndDelete("Audio514610_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the binding flag and playlistCache; cacheService keeps its last reference.
            cacheServiceBound = false;
            playlistCache = null;
        }
    };

    /**
     * Stop blinking the time text and leave it visible.
     */
    private void stopBlink() {
        // Does nothing until timeCurrentView has been looked up, so in that case the blinker is
        // not stopped either.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick applies blinkVisible to the current-time text and then flips it, so the text
     * alternates between shown and hidden; BlinkController drives the ticks.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView
                        .setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Named preference file holding the shuffle and repeat modes; the saved list position and
     * player state live in getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.velrorio.ahmed_diraniii.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode saved under PLAYLIST_MODE, SEQUENTIAL when none is saved. valueOf
     * throws IllegalArgumentException for a stored name that is not a constant and does not return
     * null, so the playlist and service fallbacks are reached only if getPrefs yields null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(prefs
                    .getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with iconColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with activeIconColor. Both colors come from
     * applyToolbarColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, the service's list, the indicator and
     * preferences, then shows msg as a toast when non-empty; the options menu passes null and gets
     * no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only switching to SHUFFLE reorders; returning to SEQUENTIAL just sets the mode on
            // the list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list is shuffled too unless isIdenticalTo matches it with the
            // activity's playlist, which was just shuffled above, or when there is no activity
            // playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isIdenticalTo(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the saved mode is in place before getShuffleMode
                // is next called.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same scheme as getShuffleMode, stored under REPEAT_MODE and defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getRepeatMode();
                } else {
                    playlistMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return playlistMode;
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both tinted iconColor;
     * OFF and any other mode show the repeat icon tinted activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the indicator and saves
     * it, then toasts a non-empty msg.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Empty or null text is ignored; the Toast is created on first use and only its text replaced
     * afterwards.
     */
    private void showToast(String notification) {
        if (notification != null && notification.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(notification);
                toast.show();
            }
        }
    }

    /**
     * True when both the service and a playlist exist and isSamePlaylist matches them; playback
     * state is not checked, so a stopped service holding this playlist counts too.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when NO_POSITION is reported, as
     * for an empty list, plus the playlist's player state name and current index. Nothing is saved
     * before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Starts the background expansion of the track resources. A fresh Playlist carrying the id,
     * the saved modes and the owner class is handed to the manager through setCurrentPlaylist
     * before the service starts; the resource array ids and SAVE_AFTER_EXPANDING travel in the
     * intent. The result arrives as PLAYLIST_EXPANDED, where the refresh animation started here is
     * stopped.
     */
    private void expandPlaylist() {
        // Expand the playlist in a Service
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio514610_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist built directly from resources in onCreate.
        builder.id = "Audio514610/playlist_953766_833103_514610";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio514610_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio514610_track_files);
        intent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio514610_track_titles);
        intent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio514610_track_descriptions);
        intent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio514610_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514610_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist, not the intent, so
     * it is set before startService; the outcome comes back as a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void savePlaylist() {
        // Start the service for saving
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.SAVE", null,
                Audio514610.this, Audio514610_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514610_playlist.json");
        Audio514610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present the action view expands now and the pending flag is cleared;
     * otherwise the flag is set and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * togglePlayPause asks for the pause button, but it is shown only while the service holds this
     * playlist; otherwise the play button is shown. Each button is looked up on first use.
     */
    private void updatePlayPauseButtons(boolean togglePlayPause) {
        boolean doPause = togglePlayPause && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Brings the seek bar, time texts, title and buttons in line with the service. The seek bar is
     * looked up on every call and nothing happens without it. When the service is absent or holds
     * another playlist, everything is reset to zero and no_track and the list is redrawn;
     * otherwise values come from the service and a seek listener is installed.
     */
    private void refreshPlaybackViews() {
        // Refresh time views
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                // No service; show no track info and zero time, disable seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Refresh time views for bound service
                seekBar.setEnabled(true);
                // Before the player is prepared there is no duration or position to show, so only
                // the progress is zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no text is stored or the text is no_track, so a title already set
                    // otherwise is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 is treated as unknown and shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Start progress update timer if needed
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // Only user drags act: with this playlist in the service the service
                        // seeks, and the current-time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                // Only seek if service is active
                                audioService.seekTo(progress);
                            }
                            // Always update current time field to reflect new position
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });

                // Playing shows pause, any other state shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTime(String timeText) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * A value of -1 means resolve iconColor from the toolbar theme's text color; if no toolbar
     * theme resolves, iconColor keeps its previous value, initially the unresolved marker.
     * activeIconColor is then the theme's secondary color relative to iconColor, or iconColor
     * itself. Play, pause, previous, next and the time and title texts take iconColor; the shuffle
     * and repeat indicators take activeIconColor until updateShuffleIndicator and
     * updateRepeatIndicator retint them by mode.
     */
    private void applyToolbarColor(int toolbarIconColor) {

        // Cache button icon color
        if (toolbarIconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            this.iconColor = toolbarIconColor;
        }

        // Cache active button icon color
        this.activeIconColor = this.iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), this.iconColor);
        }

        // Play button icon color
        ImageView installButtonIcon = (ImageView) findViewById(R.id.play);
        if (installButtonIcon != null) {
            installButtonIcon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause button icon color
        ImageView installButtonIcon1 = (ImageView) findViewById(R.id.pause);
        if (installButtonIcon1 != null) {
            installButtonIcon1.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title text color
        TextView statusTextView = (TextView) findViewById(R.id.track_title);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.iconColor);
        }

        // Current time text color
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.iconColor);
        }

        // Previous button icon color
        ImageView installButtonIcon3 = (ImageView) findViewById(R.id.prev);
        if (installButtonIcon3 != null) {
            installButtonIcon3.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Next button icon color
        ImageView installButtonIcon4 = (ImageView) findViewById(R.id.next);
        if (installButtonIcon4 != null) {
            installButtonIcon4.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle indicator icon color
        ImageView installButtonIcon5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (installButtonIcon5 != null) {
            installButtonIcon5.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat indicator icon color
        ImageView installButtonIcon6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (installButtonIcon6 != null) {
            installButtonIcon6.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time text color
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.iconColor);
        }

    }

    /**
     * True when html is non-null and differs from lastBadHtml; with lastBadHtml still null, any
     * non-null value counts as changed.
     */
    private boolean hasChangedBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Callback target for the track-info and metadata fetches. The task references are dropped at
     * once, and the dialog work is posted to the main-thread handler, where the progress dialog is
     * removed and the track-info dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");

                    // Show the actual track info
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // No metadata; just show item info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Set Title value
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + newline + newline + metadata.getSongTitle() : item.title;

                        // Set ShoutCast data
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are emptied so onPrepareDialog hides their rows; the
                    // scroll offset is reset so the dialog opens at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedBadHtml(item.uri);
                }
            });
        }
    }

    // Syncs the service with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Makes newPlaylist the service's list while keeping the service's place. When the
        // service's list is not identical to the activity's playlist, which both callers have just
        // set to newPlaylist, a service holding a different playlist is left alone; otherwise the
        // service's current index is reused, unless it is -1 or points at another item than the
        // service is playing, in which case the playing item is looked up in newPlaylist by item,
        // then by URI. The service's playback state is copied over.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isIdenticalTo(playlist)) {
                    // Leave the service alone if it plays another playlist
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Get current playlist track position
                    int trackIndex = serviceList.getCurrentIndex();
                    // Example: if the old list's index 3 still holds the playing item, index 3 is
                    // applied to the new list as is; if index 3 held another item and the playing
                    // track sits at 5 in the new list, 5 is applied. When both lookups give -1 the
                    // new list's index stays as it was.
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(
                                    serviceList.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // Apply current track in new playlist
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Sync playlist with service
                newPlaylist.playerState = audioService.getState();
            }

            // Set service playlist
            audioService.setPlaylist(newPlaylist);
            // Also reached when the service had no list, which then simply receives newPlaylist
            // with start position 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Refreshes the seek bar and current time once a second while the service plays. It reposts
     * itself only while isPlaying holds and seekBar is set, so onStop's clearing of seekBar ends
     * the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Continue progress update timer if still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // cancel(true) also interrupts the background thread if it is running; the replacement
        // gets the activity reference before execute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Reconciles the bound cache service's record for each playlist item with files on disk and,
     * when the audio service is bound, with what it is playing. It runs on a background thread
     * reading the activity's fields directly, checks isCancelled between items, and returns
     * whether any record changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio514610 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist pl = activity.playlist;
            boolean changed = false;
            if (pl != null && activity.cacheService != null) {
                // Storage availability decides whether a cached file can count as present;
                // download permission decides whether queued items may start downloading.
                boolean readCacheOkay = NetworkPolicy.isStorageAvailable();
                boolean writeCacheOkay = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean serviceIsThisPlaylist = pl.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist the empty item is compared instead;
                    // the checks below also require serviceIsThisPlaylist, so then no item is
                    // treated as current.
                    AudioItem currentItem = serviceIsThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                // A downloaded flag whose file is missing, which includes every
                                // case where storage is unavailable, is cleared.
                                if (cacheItem.downloaded) {
                                    boolean itemFileExists = readCacheOkay &&
                                            activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!itemFileExists) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = readCacheOkay &&
                                            activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (itemFileExists) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is cacheable and not a live stream.
                                if (writeCacheOkay && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!serviceIsThisPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while it is paused; other states
                            // leave it unchanged.
                            if (serviceIsThisPlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update just flags based on file status
                    int count = pl.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.downloaded) {
                                    boolean itemFileExists = readCacheOkay &&
                                            activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (!itemFileExists) {
                                        activity.cacheService.setItemFlag(filename, false);
                                    } else {
                                        continue;   // is already flagged and exists, so don't need to update
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean itemFileExists = readCacheOkay &&
                                            activity.cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists();
                                    if (itemFileExists) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Items neither flagged nor in DOWNLOADED state are not
                                    // touched and do not mark a change.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed because the raw AsyncTask returns Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedResult = (Boolean) result;
            // A cancelled task's result is dropped; otherwise the list is redrawn only when a
            // record changed.
            if (!isCancelled() && changedResult) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Binds both services, registers the three local receivers and refreshes the playback views.
     * The audio binding is skipped while one is bound or pending, and each receiver is registered
     * only while its field is null, since onStop unregisters it and clears the field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type preference
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent audioIntent = new Intent(
                    "com.velrorio.ahmed_diraniii.audio.action.START",
                    null, this, AudioService.class);
            audioIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            Intent cacheIntent = new Intent(
                    "com.velrorio.ahmed_diraniii.AudioCache.action.START",
                    null, this, AudioCacheService.class);
            // The flag takes bindService's return, so a failed bind leaves it false and the next
            // onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The five audio service actions that AudioServiceReceiver tests for.
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new audio service receiver
            audioServiceReceiver = new AudioServiceReceiver();

            // Registers the receiver with the broadcast manager.
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new broadcast receiver
            setRingtoneReceiver = new SetRingtoneReceiver();

            // Registers the receiver with the broadcast manager
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }

        // Setup PlaylistManager receiver
        if (playlistManagerReceiver == null) {
            // The five playlist manager results that PlaylistManagerReceiver handles.
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiates a new broadcast receiver
            playlistManagerReceiver = new PlaylistManagerReceiver();

            // Registers the receiver with the broadcast manager
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // Initialize views that might have been retained but detached
        refreshPlaybackViews();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, clears cached views and stops the refresh
     * animation. audioService keeps its reference after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio514610_PlaylistManager
                    .isSaving(this)) {
                // Save playlist
                savePlaylist();
            }
        }

        // Cancel updating of cache sync status
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding is released even when only pending, since bindService was already called for
        // it.
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregister audio service receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached view references
        trackTitleView = null;
        seekBar = null;

        // Stop any running refresh animation
        stopRefreshAnimation();
    }

    /**
     * Saves the list position and player state on every pause, so refreshPlaylistView can scroll
     * back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationRetained = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Completes the storage request started in requestWriteAndSetTone. Codes 1 to 3 set the
     * matching tone type for the stored track index when the first result is granted; an empty
     * result array, as when the prompt is interrupted, sets nothing. Other codes go to super. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // Handle permission requests
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsTone(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsTone(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    setAsTone(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThen. The grant
     * is judged by canWriteSettings, not by resultCode; with it granted and a request pending, the
     * flow continues with the storage check, otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handle permission request results
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    requestWriteAndSetTone(permissionRequestCode,
                            permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog state, refresh flags, title text and pending tone request under
     * the keys onCreate reads back. The scroll offset is taken from the live dialog view only
     * while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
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
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PermissionRequestCode", permissionRequestCode);
        savedInstanceState.putInt("PermissionTrackIndex", permissionTrackIndex);
    }

    /**
     * Marks that this instance is handing its state across a configuration change; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On returning from the stopped state an expandable playlist is refreshed by the manager's
     * status: EXPANDED re-expands, SAVED reloads with a one-day max age (1000*60*60*24 =
     * 86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Cancel any pending ad
            AdHelper.refresh();

            // Expand or load playlist as requested
            PlaylistStatus status = Audio514610_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared themeHelper with the material key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color goes to
     * applyToolbarColor in every case, where -1 means resolve it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchBodyTextColor) {
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(swatchBodyTextColor);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514610_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the controls and list, restores saved state, then picks how to obtain the playlist:
     * wait for a load already under way, ask the manager to load an expandable playlist, or build
     * a fixed one from resource arrays and show it at once. The broadcast manager is obtained
     * first because onStart, which follows, registers receivers with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize references to system services
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio514610_activity_title);

        // Inflate the music controls and set up their listeners
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout root declares instead of assigning one.
            playerStub.setInflatedId(android.view.View.NO_ID);
            // inflate returns the inflated view; a null result hides the stub.
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(ViewStub.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Lets RecyclerView assume item changes do not alter its own size.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (defaultIconId == -1) {
            defaultIconId = AppColors.getThemeId(this);
        }

        // Set when the restored state shows that the track-info dialog was up or a track-info
        // fetch was pending; it makes the load below use a max age of 0.
        boolean resetScrollPosition = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            resetScrollPosition = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                resetScrollPosition = true;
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
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            permissionRequestCode = savedInstanceState.getInt("PermissionRequestCode", -1);
            permissionTrackIndex = savedInstanceState.getInt("PermissionTrackIndex", -1);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not repeat
        // the auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // When the manager is already loading, its broadcast delivers the playlist, so nothing new
        // is started here; a fresh start only recomputes the expandable flags, and the refresh
        // animation is shown while the manager expands.
        if (!Audio514610_PlaylistManager
                .isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514610_track_types, R.array.Audio514610_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                boolean expired = showingTrackInfo || resetScrollPosition;
                loadPlaylist(expired ? 0 : 1000 * 60 * 60 * 24);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio514610/playlist_953766_833103_514610";
                builder = builder.fromResources(this,
                        R.array.Audio514610_track_files,
                        R.array.Audio514610_track_titles,
                        R.array.Audio514610_track_descriptions,
                        R.array.Audio514610_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // A fixed playlist is built synchronously and shown at once, without the manager.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Playlist is being loaded
            if (savedInstanceState == null) {
                // needRefresh and playlistExpandable receive the same value.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio514610_track_types,
                        R.array.Audio514610_track_files);
            }
            if (Audio514610_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Music playback volume is controlled by volume keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display the first ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the icon colors from the toolbar theme until a swatch arrives in
        // onToolbarSwatchReady.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reload LinearLayout with ad
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch and drops the service reference before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is filled from the trackInfo fields: each row's heading, divider line and text are
     * shown only when its value is non-empty, and the title falls back to track_has_no_title.
     * Dialog 3 starts the fetch that ends in showTrackInfo or one of the posted fallback
     * runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called before dialog is displayed, to give a chance to update it
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    // Set title
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Set artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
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

                    // Set album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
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

                    // Set year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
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

                    // Set ShoutCast
                    View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutCastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setText(trackInfoShoutcast);
                            shoutCastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutCastHeading != null) {
                            shoutCastHeading.setVisibility(View.GONE);
                        }
                        if (shoutCastLine != null) {
                            shoutCastLine.setVisibility(View.GONE);
                        }
                        if (shoutCastText != null) {
                            shoutCastText.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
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

                            // Find scroll view in layout
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            // The scroll is restored in a posted runnable so it runs after the
                            // dialog is laid out, and only when a description row is shown.
                            if (scrollView != null) {

                                // Restore scroll view position
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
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
                }
            }
        } else if (id == 3) {
            // Live streams fetch stream metadata unless the URI matches lastBadHtml, in which case
            // the item is shown without it; asset tracks are read from the app's assets and other
            // tracks as streams.
            final AudioItem trackItem = gettingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Fetch stream metadata, unless fetching it failed before
                    if (hasChangedBadHtml(trackItem.uri)) {
                        gettingTrackItem = trackItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio514610TrackMetadataListener(this, trackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    // Read technical properties
                    gettingTrackItem = trackItem;
                    TrackInfoCallback callback = new Audio514610TrackInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String path = trackItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder audio
                            // and URI a.mp3 open audio/a.mp3.
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                path = audioFolder + "/" + path;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch state is dropped and a
                            // fallback runnable is posted instead of running the task.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio514610TrackInfoFallback(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item an error toast runnable is posted and nothing is fetched.
                if (handler != null) {
                    handler.post(new Audio514610TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView, which onPrepareDialog
     * and onSaveInstanceState rely on; its OK button and cancellation clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                // Set up progress dialog
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one through onCreateDialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Create the app's menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is pinned to the toolbar with its icon when showShareAction is set, otherwise
        // removed. The refresh item is kept only when needRefresh holds, and a refresh that began
        // before the menu existed starts its animation here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set icon and add to toolbar if Share is being displayed
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    // Set icon
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Start refresh animation if needed, else set menu item for stopping animation
        if (needRefresh) {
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

    /**
     * Handle options menu selections.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle and repeat choices apply the mode without a toast. Repeat choices count as
        // handled only when a playlist exists; unhandled items go to super.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            // With no service reference nothing is sent, yet the item counts as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            // Share text comes from the prepared service's now-playing text plus a sharable URI of
            // its current item, else from the playlist's current item, else the listening_to
            // string with the app name.
            case R.id.share:
                // Get intent to share with other Android components
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String titleText = audioService.getNowPlayingText();
                    if (titleText != null && titleText.length() > 0 &&
                            !titleText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, titleText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasSharableUri()) {
                        shareText += (shareText.length() > 0 ? " " : "") +
                                item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppColors.getAppName(this,
                                    defaultIconId));
                }
                Intent shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position and player state are saved first so refreshPlaylistView can
            // restore the position when the expanded playlist arrives.
            case R.id.refresh:
                // Save current scroll and playback status, as we need to know
                //   where to return when new playlist is loaded
                savePlaybackState();

                // Start the refresh/expand playlist job
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode menu item matching the current shuffle mode
        MenuItem item = menu
                .findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem shuffleItem = subMenu
                        .findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode menu item matching the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when context menu is invoked.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        // The group id encodes the action and the item id the track index; onContextItemSelected
        // decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4 share.
        // The info entry appears only for an existing item, and the ringtone entry only with
        // telephony.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle context menu selections.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 goes straight to super; any other id is taken as the track index and the
        // group picks the action. Groups 11 to 19 carry cache and playback actions that
        // onCreateTrackContextMenu does not add. Handled groups return true even when nothing
        // could be done.
        switch (item.getItemId()) {
            case -1:
                return super.onContextItemSelected(item);
            default:
                int position = item.getItemId();
                switch (item.getGroupId()) {
                    // The item is stored as gettingTrackItem and the progress dialog shown, whose
                    // onPrepareDialog starts the fetch.
                    case 6:
                        // Show track info
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                audioItem.type.isLiveStream();
                                gettingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        return true;
                    // Tone entries first need write-settings permission, then storage permission;
                    // the request code equals the group id.
                    case 1:
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestWriteAndSetTone(1, position);
                            } else {
                                requestWriteSettingsThen(1, position);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestWriteAndSetTone(2, position);
                            } else {
                                requestWriteSettingsThen(2, position);
                            }
                        }
                        return true;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestWriteAndSetTone(3, position);
                            } else {
                                requestWriteSettingsThen(3, position);
                            }
                        }
                        return true;
                    // Share builds the same listening text as getListeningText gives and falls
                    // back to the app name when it is empty.
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist
                                        .getItem(position);
                                if (audioItem != null) {
                                    // Set "Listening to"
                                    String listeningText = getListeningText(audioItem);
                                    // Make sure listening to text is not empty
                                    if (listeningText.length() == 0) {
                                        listeningText = getString(R.string.listening_to,
                                                AppColors.getAppName(this, defaultIconId));
                                    }
                                    shareIntent = new Intent(
                                            android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(
                                            android.content.Intent.EXTRA_TEXT,
                                            listeningText);
                                } else {
                                    // No selected item in playlist; report error
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // No playlist; report error
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        return true;
                    // Download then play: a PendingIntent that plays this track in AudioService,
                    // carrying the playlist id, the manager's action prefix, the title and a
                    // nested PendingIntent to reload the saved playlist, is handed to the cache
                    // download. IdGenerator supplies distinct request codes so these
                    // PendingIntents are not merged with each other. Without the bound cache
                    // service, a DOWNLOAD intent carries it as the autoplay intent.
                    case 11:
                        // Download to cache, then play
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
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
                                        Audio514610_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio514610_PlaylistManager.createLoadIntent(this,
                                        "Audio514610_playlist.json");
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    if (cacheService != null) {
                                        cacheService.enqueueDownload(audioItem.uri, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT",
                                                pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    // Download only, through the bound service or a DOWNLOAD intent with autoplay
                    // off.
                    case 12:
                        // Download to cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        return true;
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    case 13:
                        // Cancel cache download
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        return true;
                    case 14:
                    case 15:
                        // Groups 14 and 15 both start playback of the track.
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only when the service holds this playlist and the track
                    // is its current one.
                    case 16:
                        // Pause the track if it is the current one
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    case 17:
                        // Stop the track if it is the current one
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        return true;
                    // Rewind: the current track of this playlist in the service is seeked to 0 and
                    // its saved progress reset; any other track only has its saved progress reset,
                    // which needs the cache service. The list is redrawn when either happened.
                    case 18:
                        // Rewind the track to its start
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Deleting goes through the bound cache service, or a DELETE intent when it is
                    // not bound.
                    case 19:
                        // Delete cached file
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 without a
     * playlist. Previous and next go to the service when it holds this playlist, otherwise they
     * only move the playlist's cursor and redraw the list. Shuffle toggles and repeat cycles, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex()
                                    : 0);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass()));
            } else if (view.getId() == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass()));
            } else if (view.getId() == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode playlistMode = getRepeatMode();
                // Example: with repeat OFF a tap selects ONE_TRACK and toasts
                // repeating_current_song; the next tap reaches ALL_TRACKS and the one after
                // returns to OFF.
                switch (playlistMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int itemPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (itemPosition < 0) {
            return;
        }

        playTrack(itemPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Updates the controls from audio service broadcasts. Every broadcast is ignored while the
     * service does not hold this playlist, so another playlist's playback does not touch these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);

                // Preparing shows the now-playing title, the pause button and zeroed time; Paused
                // shows play and starts the blinking time; Playing refreshes all views and shows
                // pause; Stopped zeroes the time, shows play and blanks a title other than
                // no_track. The list is redrawn after every state change.
                AudioService.PlaybackState audioServiceState = AudioService.PlaybackState.valueOf(state);
                switch (audioServiceState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Paused:
                        // Update play and stop buttons
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Playing:
                        // Update play and stop buttons
                        refreshPlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Show current title
                String nowPlayingText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; when the service is stopped and the title already
                // shows something other than no_track, the title is blanked instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a broadcast without a message changes nothing.
                String errorText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // Broadcast receiver for receiving status updates from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Broadcast receiver for receiving status updates from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Called when the BroadcastReceiver gets an Intent it's registered to
        // receive
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Report, take action and update UI according to status
            if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Refresh UI
                boolean doSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio514610_PlaylistManager
                        .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the saved modes and the service's state,
                    // is written back through the manager.
                    savePlaylist();
                    if (doSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackViews();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Start expanding saved playlist
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean doSync = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio514610_PlaylistManager
                        .getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (doSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no expanded playlist was delivered, so the animation stops either
                // way.
                stopRefreshAnimation();
            } else if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent
                        .getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status name is parsed with valueOf; only ERROR_EXPANDING leads to
                    // action, stopping the animation started by expandPlaylist.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
