/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * sends play, pause, stop and skip requests to a bound AudioService while a bound
 * AudioCacheService records each track's download state. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so the service fields
 * can be null and handlers test them before use. PlaylistManager broadcasts replace the playlist
 * field, pass it to the service and start a CacheSyncTask that reconciles cache states off the
 * main thread. Ringtone requests go through write-settings and storage permission steps, held
 * across recreation in two pending fields.
 */
package com.velrorio.ahmed_diraniii;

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

import com.velrorio.ahmed_diraniii.AudioService.PlaybackState;
import com.velrorio.ahmed_diraniii.CacheItem.CacheState;
import com.velrorio.ahmed_diraniii.Playlist.AdvanceReason;
import com.velrorio.ahmed_diraniii.Playlist.PlaylistBuilder;
import com.velrorio.ahmed_diraniii.Playlist.PlaylistSource;
import com.velrorio.ahmed_diraniii.Playlist.RepeatMode;
import com.velrorio.ahmed_diraniii.Playlist.ShuffleMode;
import com.velrorio.ahmed_diraniii.PlaylistAdapter.OnTrackClickListener;
import com.velrorio.ahmed_diraniii.PlaylistAdapter.PlaylistContextMenuListener;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, its own track-click listener
 * and its own context-menu source for playlist rows, so PlaylistAdapter and the buttons all call
 * back into the methods below.
 */
public class Audio514608 extends AndromoActivity implements View.OnClickListener, OnTrackClickListener, PlaylistContextMenuListener {
    /**
     * Mirrors the last text passed to setTrackTitle, even when the title view is missing.
     * refreshPlaybackUi and the state receiver compare it with the no_track string to decide
     * whether to overwrite the title, and it is saved under StatusText so a recreated screen shows
     * the same text at once.
     */
    private String statusText;
    private BlinkController blinkController;
    /**
     * Lower-cases "Audio" and appends "_event", giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * When true, the next updateAdapter or service connection starts track 0. onCreate resets it
     * to false, and both of those paths clear it once they have acted.
     */
    private boolean startPlaybackPending;
    /**
     * Encodes what the permission flow will do once granted: 1 is ringtone, 2 notification sound,
     * 3 alarm sound, and -1 means nothing is pending. The value doubles as the runtime-permission
     * request code, and it is saved under PendingRequestType so a result arriving after recreation
     * can still act.
     */
    private int pendingRequestType;
    /**
     * Playlist index of the track the pending request applies to, or -1. It is cleared together
     * with pendingRequestType whenever a request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex;
    /**
     * Static, so one ThemeHelper is shared by every instance of this screen; isParentReachable
     * asks it about this activity.
     */
    private static ThemeHelper parentChecker = new ThemeHelper();
    private Toast toast;
    private MenuItem refreshMenuItem;
    private AudioServiceReceiver audioServiceReceiver;
    private CacheBinding cacheHelper;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * True when a refresh animation was requested before the refresh menu item existed.
     * onCreateOptionsMenu replays startRefreshAnimation for it, and it is saved under
     * StartProgressWhenActionReady so the replay survives recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable, since only an
     * expandable playlist can be refreshed through PlaylistManager.
     */
    private boolean needsRefresh;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1.
     * updateAdapter or the service connection consumes it once, whether or not playback actually
     * starts.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    private static boolean initialized = true;
    /**
     * serviceBound is true only after onServiceConnected; serviceBinding marks a bindService call
     * that is still in flight. onStart checks both so it never binds twice, and onStop unbinds if
     * either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService for the cache service and is set again in
     * onServiceConnected; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. When true, the
     * playlist comes from PlaylistManager's JSON file and is saved back in onStop; when false it
     * is built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    private PlayerType playerType;
    /**
     * -1 until onCreate resolves it through AppColors.getThemeId; the share text passes it to
     * AppColors.getAppName.
     */
    int appTheme;
    /**
     * These four flags gate the ringtone, notification, alarm and share context-menu entries and
     * the handling of those entries in onContextItemSelected; the constructor sets them all to
     * true.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareMenu;
    /**
     * Content view of track-info dialog 2, inflated in onCreateDialog and filled in
     * onPrepareDialog; onSaveInstanceState reads the scroll position from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView, captured on save and restored by a posted scroll
     * in onPrepareDialog; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. An empty or null one hides its heading,
     * divider and text, and all of them are saved and restored so a rotated dialog reappears
     * unchanged.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, and when present on restore it marks track info as still in progress, which
     * changes the playlist load age in onCreate.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata fetch; the progress dialog's cancel listener and onDestroy cancel it with
     * interruption allowed.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile so a write from a background thread is seen by the main thread. A live stream whose
     * uri equals this value gets no metadata fetch; showTrackInfo is called with empty metadata
     * instead.
     */
    volatile String lastBadHtml;
    /**
     * True while track-info dialog 2 should be on screen; the dialog's OK and cancel handlers
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next visibility the blink step applies to the current-time label; flipped on every run of
     * blinkRunnable.
     */
    private boolean blinkVisible;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; showTrackInfo and the track-info fallbacks use it to reach the UI
     * from fetch callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Starting value for both tints until applyColors replaces them. primaryTint colours play,
     * pause, prev, next, title and times; secondaryTint marks inactive shuffle and repeat
     * indicators.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    private int toolbarColor;
    /**
     * Assigned in onCreate. playTrackAt, onClick, refreshPlaybackUi and the receivers call
     * getAdapter on it without a null test, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;


    /**
     * Java runs all field initializers before this body, so blinkRunnable, declared near the end
     * of the class, already exists when it is handed to the BlinkController here. The -1 values
     * mean no theme and no pending permission request yet.
     */
    public Audio514608() {
        appTheme = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        needsRefresh = false;
        showRingtoneItem = true;
        showNotificationItem = true;
        showAlarmItem = true;
        showShareItem = true;
        showShareMenu = true;
        blinkController = new BlinkController(blinkRunnable);
        blinkVisible = false;
    }

    /**
     * Builds the share sentence for one track. With a title, present artist, album and year go in
     * parentheses, joined by ", " in that order; for example title Song, artist Ann, no album,
     * year 2001 gives "Song (Ann, 2001)". If the item has a sharable uri, a space and the uri
     * follow. With no title, the bare uri is used and nothing is added. A null item yields an
     * empty name. The result always passes through the listening_to string resource.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String artist;
        String album;
        String str;
        String name = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    name = audioItem.uri;
                }
            } else {
                name = title;
                artist = audioItem.artist;
                album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, so a title with no metadata stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    str = name + " (";
                    if (haveArtist) {
                        str = str + artist;
                        if (haveAlbum) {
                            str = str + ", " + album;
                        }
                        if (haveYear) {
                            str = str + ", " + year;
                        }
                    } else if (haveAlbum) {
                        str = str + album;
                        if (haveYear) {
                            str = str + ", " + year;
                        }
                    } else if (haveYear) {
                        str = str + year;
                    }
                    name = str + ")";
                }
                // The uri is appended only on the titled path; the untitled path already used the
                // uri as the name.
                if (audioItem.hasSharableUri()) {
                    str = name;
                    // The separating space is skipped when the name is still empty, so the text
                    // never starts with a space.
                    if (name.length() > 0) {
                        str = str + " ";
                    }
                    name = str + audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{name});
    }

    /**
     * Records the request first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the pending fields. If storage access is already
     * granted, the ringtone step runs at once and the pending state is cleared. Otherwise it
     * either explains the need in a dialog when the system says so, or requests the permission
     * directly, leaving the pending fields set until the answer comes.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when the system reports that the user declined
            // before; on first request the system prompt appears straight away.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer other than positive drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult switches on to pick the ringtone
                                // kind.
                                ActivityCompat.requestPermissions(Audio514608.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                return;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        } else if (type == 1) {
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
        } else if (type == 2) {
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        } else if (type == 3) {
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the Audio514608_PlaylistManager service to read Audio514608_playlist.json, passing the
     * largest accepted age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED
     * and PLAYLIST_NOT_LOADED actions; on the latter it rebuilds the playlist by expanding it from
     * resources.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.LOAD", null, this, Audio514608_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514608_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Takes a finished metadata result and shows it. The task and in-progress item are cleared at
     * once, then the dialog work is posted to the handler so it runs on the main thread: progress
     * dialog 3 is removed, the trackInfo fields are filled, and dialog 2 is shown. Artist, album
     * and year are emptied, so their sections are hidden and only title, the stream details and
     * the description can appear.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio514608.this.removeDialog(3);
                    String s = "";
                    // == compares identity, so only a null or the very object returned by empty()
                    // takes the title-only path; in that case the stream-details text stays empty
                    // and its section is hidden.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty song title is placed under the track title after a blank
                        // line, for example the station name, two separators, then the song now on
                        // air.
                        if (info.getSongTitle().length() > 0) {
                            s = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            s = item.title;
                        }
                        trackInfoTitle = s;
                        // Builds one line each for online state (any status other than 0 counts as
                        // online), current and unique listeners, peak listeners, then max
                        // listeners and bitrate, separated by the platform line separator.
                        s = (getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)}) + lineSeparator) + getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)}) + lineSeparator;
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(s);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)}));
                        stringBuilder.append(lineSeparator);
                        s = stringBuilder.toString();
                        stringBuilder = new StringBuilder();
                        stringBuilder.append(s);
                        stringBuilder.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
                        s = stringBuilder.toString();
                    }
                    trackInfoShoutcast = s;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE is tinted with primaryTint and keeps whatever drawable is set; SEQUENTIAL and any
     * other value get the plain shuffle icon and secondaryTint, so an inactive mode looks dimmed
     * against the active one.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryTint;
                    break;
                case SHUFFLE:
                    color = primaryTint;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, repaints the
     * indicator, saves the mode name under PLAYLIST_MODE and shows an optional toast.
     * getShuffleMode reads that preference, so the stored value, not the playlist field, decides
     * the next toggle and the checked menu item.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when isIdenticalTo says it is not the local
            // playlist just shuffled above; with no local playlist it is always shuffled.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdenticalTo(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryTint, ONE_TRACK the repeat-one icon in
     * primaryTint, ALL_TRACKS the plain icon in primaryTint; unknown values fall back to the OFF
     * look and return early.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        int color;
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryTint;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryTint;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryTint;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service and local playlist take the mode, the indicator
     * is repainted, REPEAT_MODE is saved with commit for getRepeatMode to read, and a non-empty
     * message is toasted.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAppPreferences();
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
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or outside touch reaches the separate cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is visible only when the caller says playback is
     * active and the service is on this screen's playlist, so a service playing another playlist
     * leaves the play button showing. Both views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean detectAdditionalStates) {
        boolean showPause = detectAdditionalStates && isPlayingPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null uri or one equal to lastBadHtml. For example, with lastBadHtml
     * null, any non-null uri returns true and a fetch starts.
     */
    private boolean isDifferentFromLastHtml(String linkUrl) {
        return linkUrl != null && !linkUrl.equals(lastBadHtml);
    }

    /**
     * Needed before the storage step on systems where changing ringtones requires the
     * write-settings permission. On OK it opens the system screen for this package with request
     * code 50; onActivityResult then checks the permission and resumes with
     * requestStoragePermission. Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permissionIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri makes the settings screen open on this app's entry.
                        permissionIntent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                        startActivityForResult(permissionIntent, 50);
                        return;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * it.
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
     * Chooses the control colours. With -1 the primary tint is the text colour of the toolbar
     * theme, or stays as it was when no toolbar theme is defined; any other value is used as-is.
     * The secondary tint starts equal to the primary and is then derived from the toolbar theme
     * and primary through ThemeUtils.getSecondaryColor. Every control found is then repainted, and
     * missing views are skipped.
     */
    private void applyColors(int customWindowColor) {
        if (customWindowColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryTint = customWindowColor;
        }
        secondaryTint = primaryTint;
        int toolbarIconTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarIconTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarIconTheme), primaryTint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony or the type is not a ringtone. For
     * example, a device without a phone radio can still set a notification or alarm sound, but a
     * ringtone request shows the wifi toast. On success the item, the playlist folder and the type
     * go to SetRingtoneService.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up only once and caches it; a missing view makes this a no-op.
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
     * Starts playback of one row. The local cursor moves to the position, the item is read from
     * the adapter, whose positions match playlist indexes, and the service gets this playlist with
     * start position 0 and auto-start off before the play intent carries the index. Nothing is
     * sent when the adapter has no item there or the service is not connected yet.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // replace it with the service's now-playing text.
            trackTitleView = null;
            // After onStop, audioService is still set but no longer bound. Rebinding lets
            // onServiceConnected refresh the UI.
            if (serviceBound) {
                refreshPlaybackUi();
            } else {
                serviceBinding = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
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
     * Maps the three RingtoneManager types to their display names for error toasts; every caller
     * in this class passes one of those three, and any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;

        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);

        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is absent, so the saved title stays right before
     * the controls are inflated.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through PlaylistManager. A track-less
     * playlist carrying the id, current modes and owner class is registered as the manager's
     * current playlist, then the EXPAND intent passes the resource ids for files, titles,
     * descriptions and types and asks for a save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING, arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514608_PlaylistManager.class);
        PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
        playlistBuilder.id = "Audio514608/playlist_953766_833103_514608";
        playlistBuilder.source = PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio514608_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514608_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514608_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514608_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514608_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514608_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state and
     * row views survive. The first visible row saved under listIndex is then restored. Finally a
     * pending auto-play request is honoured.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514608));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (playlist != null && audioService != null) {
                // A requested track starts only if the service is stopped, or paused on a
                // different playlist. For example, with autoPlayTrack 3 and the service paused on
                // this same playlist, nothing starts, yet the request is still consumed and reset
                // to -1.
                if (autoPlayTrack >= 0) {
                    boolean haveCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !haveCorrectPlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    boolean haveCorrectPlaylist2 = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !haveCorrectPlaylist2)) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Named preferences shared by every activity using this file name, unlike getPreferences,
     * which is private to this activity and holds listIndex, playerState and currentTrack.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. The playlist and service fallbacks apply only when
     * getAppPreferences returns null. RepeatMode.valueOf throws on a stored name that is not a
     * constant of the enum.
     */
    private RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        RepeatMode repeatMode = preferences != null ? RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE with SEQUENTIAL as default;
     * ShuffleMode.valueOf throws on an unknown stored name.
     */
    private ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        ShuffleMode shuffleMode = preferences != null ? ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, so updateAdapter can
     * scroll back. When a playlist exists its player state name and current index are stored too.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION when no row
            // is completely on screen, for example on an empty list; 0 is stored then.
            int position2 = layoutManager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION ? layoutManager.findFirstCompletelyVisibleItemPosition() : 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position2);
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
     * True only when the service is connected, this screen has a playlist, and the service's
     * playlist is the same one; transport buttons and broadcasts consult it before touching the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions grant the write-settings
     * permission at install time, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only a reported PHONE_TYPE_NONE
        // means no phone radio.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise refreshInProgress
     * is set so onCreateOptionsMenu starts it once the item is created.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    /**
     * Collapses the action view if the item exists and always clears the pending flag, so a
     * finished refresh is not replayed on the next menu creation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Brings the controls in line with the service. When the service plays this playlist, the seek
     * bar is enabled and, once the service is prepared, gets the duration as maximum, the current
     * position, both time labels and, if needed, the title; progress ticks are scheduled while
     * playing. Otherwise the controls reset to zero, the title shows no_track, blinking stops and
     * the rows are redrawn. The seek bar is looked up again on each call because onStop drops the
     * cached reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it was never set, was dropped by playTrackAt
                    // or onStop, or still reads no_track, so a title set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String text;
                    // -1 from the service means no position is known; the bar and label then show
                    // 0 and 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // progressRunnable updates the position once a second and re-posts itself
                        // while the service is playing.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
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
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the activity's playlist as the manager's current one, then starts the SAVE action
     * that writes it to Audio514608_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.SAVE", null, this, Audio514608_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514608_playlist.json");
        Audio514608_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the controller and forces the time label visible, since a blink may have left it
     * invisible; nothing happens until the label has been looked up once.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                // Playlist.ensureInitialized runs before the playlists are compared.
                Playlist.ensureInitialized();
                // When the service already holds the very playlist this screen shows, no index has
                // to be carried over, and only the player state is copied.
                if (!localPlaylist.isIdenticalTo(playlist)) {
                    // The service plays a different playlist: it is left untouched and keeps its
                    // own list.
                    if (!localPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first as an item and then by
                    // uri; for example, if the old index is -1 and the playing track sits at
                    // position 5 of the new list, 5 becomes the current index.
                    int trackNum = localPlaylist.getCurrentIndex();
                    if (trackNum == -1 || !AudioItem.areSame(localPlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackNum = newPlaylist.indexOf(audioItem);
                            if (trackNum == -1) {
                                trackNum = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves the new playlist's own current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(trackNum)) {
                        newPlaylist.setCurrentIndex(trackNum);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row already removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsRingtone applies
            // later.
            if (showRingtoneItem && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationItem) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareItem) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514608_activity_title);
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
        // Asks the shared ThemeHelper whether a parent screen can be reached, passing the material
        // string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a complete request is pending, the flow continues to the
     * storage step; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestType == -1 || pendingTrackIndex == -1)) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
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
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        // Player type 0 is passed with every play request in this class.
                        serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    return;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        break;
                    }
                    // With no active playback the cursor moves locally, so the next press of play
                    // starts at the new track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        break;
                    }
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter2 = recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            break;
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                case R.id.indicator_repeat:
                    // Each case sets the next mode in the cycle with a toast naming it; the cycle
                    // reads the saved preference through getRepeatMode.
                    switch (getRepeatMode()) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneItem) {
                    // Write-settings permission comes first; only once it is held is storage
                    // permission requested, and that step then sets the sound. The request type
                    // equals the group id.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (showShareItem) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeNowPlaying(audioItem);
                            // Falls back to naming the app when the track description comes out
                            // empty.
                            String shareText = description.length() == 0 ? getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, appTheme)}) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Both kinds of track, live stream or not, set the item and open progress dialog 3;
            // onPrepareDialog chooses the fetch method by type.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem2 = playlist.getItem(position);
                    if (audioItem2 != null) {
                        if (audioItem2.type.isLiveStream()) {
                            gettingTrackInfoItem = audioItem2;
                            showDialog(3);
                        } else {
                            gettingTrackInfoItem = audioItem2;
                            showDialog(3);
                        }
                    }
                }
                break;
            // Downloads a cacheable, non-live track and plays it afterwards. The play request is
            // wrapped in a PendingIntent and given to the cache service, which can fire it later.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        // The system matches PendingIntents that have equal intents and the same
                        // request code to one existing object, so each PendingIntent here takes
                        // its request code from IdGenerator.next().
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = item2.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager's action prefix, the title when it is non-empty, and a
                        // PendingIntent that starts a load of Audio514608_playlist.json.
                        Intent playAction = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null, this, AudioService.class);
                        playAction.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
                        playAction.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playAction.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playAction.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX", Audio514608_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playAction.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", trackTitle);
                        }
                        Intent plLoadIntent = Audio514608_PlaylistManager.createLoadIntent(this, "Audio514608_playlist.json");
                        playAction.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), plLoadIntent, 0));
                        PendingIntent pendingPlayback = PendingIntent.getService(this, requestCode, playAction, 0);
                        if (pendingPlayback != null) {
                            // A bound cache service gets the request directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with AUTOPLAY true, which also
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item2.uri, false, true, pendingPlayback);
                            } else {
                                Intent intent2 = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                intent2.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", pendingPlayback);
                                startService(intent2);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // A null PendingIntent shows the error toast; the event is consumed either
                        // way.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Download only: the same conditions as above, with AUTOPLAY false and no
            // PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(position);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item3.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item3.uri);
                            cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item4 = playlist.getItem(position);
                    if (item4 != null) {
                        audioCacheService.cancelDownload(item4.uri);
                        return true;
                    }
                }
                break;
            // Both groups start the chosen row exactly like a plain click.
            case 14:
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause and stop apply only when the service plays this playlist and the row is
                // its current track; any other row leaves playback alone.
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()) || !playlist.isCurrentIndex(position))) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Resets a track's saved progress to 0. For the current track of the active playlist
            // the service also seeks to 0; for any other row only the cache service's stored
            // progress is reset. The list is redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    boolean haveCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (haveCurrentPlaylist) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service when available, otherwise by
            // starting the cache service with a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item5 = playlist.getItem(position);
                    if (item5 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item5.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item5.uri);
                        startService(deleteIntent);
                        return true;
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
        setToolbarTitle(R.string.Audio514608_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps whatever id the inflated layout declares.
            controlsStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space.
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        if (appTheme == -1) {
            appTheme = AppColors.getThemeId(this);
        }
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must stay identical to the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress when the state was saved counts as showing track info,
            // even if the dialog flag itself was false.
            if (gettingTrackInfoItem != null) {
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
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
            pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);

        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not start the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
        // While the manager is already loading or expanding, no new request is sent; the result
        // will arrive by broadcast. Expandability is computed again only on a fresh start, since
        // otherwise it came from the saved bundle.
        if (Audio514608_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio514608_track_types, R.array.Audio514608_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio514608_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514608_track_types, R.array.Audio514608_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The load accepts a file up to 86400000 ms (24 hours) old, or 0 while track info
                // is shown or being restored.
                long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
                requestPlaylistLoad(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes, so the list appears without waiting for a broadcast.
                PlaylistBuilder playlistBuilder = new PlaylistBuilder(this);
                playlistBuilder.id = "Audio514608/playlist_953766_833103_514608";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio514608_track_files, R.array.Audio514608_track_titles, R.array.Audio514608_track_descriptions, R.array.Audio514608_track_types);
                playlistBuilder.source = PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                updateAdapter();
            }
        }
        // The hardware volume keys change music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Looks up the window manager by its service name string, "window".
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 paints the controls with theme colours until onToolbarSwatchReady passes a real
        // swatch.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            case 3:
                ProgressDialog trackInfoDialog = new ProgressDialog(this);
                trackInfoDialog.setMessage(getString(R.string.getting_track_info));
                trackInfoDialog.setIndeterminate(true);
                trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return trackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            // Storing the item lets startRefreshAnimation and stopRefreshAnimation reach it later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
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

    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RepeatMode repeatMode = null;
        boolean retVal = true;
        switch (item.getItemId()) {
            // This item only ever reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the expansion replaces the adapter's
                // playlist and updateAdapter scrolls back to the saved row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                RepeatMode allRepeatMode = RepeatMode.ALL_TRACKS;
                // The repeat choices apply only with a playlist loaded; otherwise the item goes to
                // the superclass.
                if (playlist != null) {
                    repeatMode = allRepeatMode;
                }
                if (repeatMode == null) {
                    retVal = false;
                    break;
                }
                setRepeatMode(allRepeatMode, null);
                break;
            case R.id.repeat_mode_off:
                RepeatMode offRepeatMode = RepeatMode.OFF;
                if (playlist != null) {
                    repeatMode = offRepeatMode;
                }
                if (repeatMode == null) {
                    retVal = false;
                    break;
                }
                setRepeatMode(offRepeatMode, null);
                break;
            case R.id.repeat_mode_single:
                RepeatMode singleRepeatMode = RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    repeatMode = singleRepeatMode;
                }
                if (repeatMode == null) {
                    retVal = false;
                    break;
                }
                setRepeatMode(singleRepeatMode, null);
                break;
            case R.id.share:
                String description = "";
                // An unprepared or missing service describes the local current track instead. With
                // a prepared service, its now-playing text is used unless empty or no_track, and a
                // sharable uri of its current item is appended after a space.
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        description = describeNowPlaying(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item3 = audioService.getCurrentItem();
                    if (item3 != null && item3.hasSharableUri()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + item3.uri;
                    }
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, appTheme)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    break;
                }
                break;
            default:
                retVal = false;
                break;
        }
        return retVal ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, which covers leaving the screen and rotation.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackTitle);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's layout pass, when the
                        // content height is known; an earlier scrollTo would be clamped to the
                        // still-empty content.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams use MetadataFetchTask unless their uri matches lastBadHtml, in
                // which case the dialog opens at once with empty metadata.
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio514608TrackMetadataListener(this, item));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoCallback listener = new Audio514608TrackInfoListener(this, item);
                // Bundled assets are opened as file descriptors and read by AssetInfoTask;
                // everything else is read from its uri by StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    metadataTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The playlist folder, when set and non-empty, prefixes the asset path,
                        // for example folder tracks and uri a.mp3 give tracks/a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio514608TrackInfoFallback(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(listener);
                metadataTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // No item to fetch, for example after the in-progress item was cleared, results in an
            // error toast posted to the main thread.
            if (handler != null) {
                handler.post(new Audio514608TrackInfoErrorToast(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleItemId;
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleItemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(shuffleItemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(repeatItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Coming back to an expandable playlist re-syncs it according to the manager's last
        // status: EXPANDED expands again, SAVED loads the file with a 24-hour age limit, and any
        // other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio514608_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
                return;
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
        // Flags that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestType", pendingRequestType);
        outState.putInt("PendingTrackIndex", pendingTrackIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skips binding while a bind is in flight or already connected, so a repeated onStart does
        // not stack connections.
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent serviceIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService returns false when the service cannot be bound, which keeps cacheBound
            // false and onStop from unbinding it.
            cacheBound = bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            // The DEFAULT category is added to each filter alongside the actions.
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio514608_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int customWindowColor) {
        if (toolbarColor != -1) {
            Audio514608.this.toolbarColor = toolbarColor;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(Audio514608.this.toolbarColor);
            }
        }
        applyColors(customWindowColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A new task is created each time because an AsyncTask instance can execute only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reconciles each playlist track's cache record with the files on disk and with what the
     * service is playing, on a background thread, and redraws the list if anything changed. It
     * reads the activity's fields through the activity reference set before execute, and stops
     * early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio514608 activity;

        @Override
        protected final Object doInBackground(Object... objects) {
            String itemUri;
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (!(playlist == null || activity.audioCacheService == null)) {
                AudioItem currentItem;
                // noMobileNetworks holds NetworkPolicy.isStorageAvailable() and gates the on-disk
                // file check; cleanInterruptedDownloads holds NetworkPolicy.isDownloadAllowed()
                // and gates re-queuing of queued downloads.
                boolean noMobileNetworks = NetworkPolicy.isStorageAvailable();
                boolean cleanInterruptedDownloads = NetworkPolicy.isDownloadAllowed();
                boolean playingThisPlaylist;
                if (activity.audioService != null) {
                    playingThisPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, the comparison item is AudioItem.empty()
                    // instead of the service's current item.
                    currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            itemUri = track.uri;
                            boolean thisItemIsPlaying = track.isSameAs(currentItem);
                            boolean skipRestOfLoop;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem playlistItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record marked downloaded keeps its flag only when the gate
                                // passes and the cached file exists; otherwise the flag is
                                // cleared. For example, with the gate true and the file deleted,
                                // the flag is cleared and changed becomes true.
                                if (playlistItem.downloaded) {
                                    skipRestOfLoop = false;
                                    if (noMobileNetworks && activity.audioCacheService != null && playlistItem.fileName != null && playlistItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(playlistItem.fileName)).exists()) {
                                        skipRestOfLoop = true;
                                    }
                                    if (!skipRestOfLoop) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (playlistItem.state == CacheState.DOWNLOADED) {
                                    skipRestOfLoop = false;
                                    if (noMobileNetworks && activity.audioCacheService != null && playlistItem.fileName != null && playlistItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(playlistItem.fileName)).exists()) {
                                        skipRestOfLoop = true;
                                    }
                                    if (skipRestOfLoop) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = playlistItem.state;
                                // Queued downloads are restarted when allowed. A record still
                                // marked PLAYING or STREAMING that is not the track now playing
                                // from this playlist is set to STOPPED, which clears marks left by
                                // earlier playback.
                                if (cleanInterruptedDownloads && cacheState == CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if (!((cacheState != CacheState.PLAYING && cacheState != CacheState.STREAMING) || (playingThisPlaylist && thisItemIsPlaying))) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The track the service is playing from this playlist is marked
                            // STREAMING or PLAYING according to the service, or PAUSED when
                            // paused; a stopped service leaves its mark unchanged.
                            if (playingThisPlaylist) {
                                if (thisItemIsPlaying) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheState.STREAMING);
                                            changed = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheState.PLAYING);
                                            changed = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    int numItems = playlist.size();
                    for (int index = 0; index < numItems && !isCancelled(); index++) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            itemUri = track.uri;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem playlistItem = activity.audioCacheService.getCacheItem(itemUri);
                                boolean skipRestOfLoop;
                                if (playlistItem.downloaded) {
                                    skipRestOfLoop = false;
                                    if (noMobileNetworks && activity.audioCacheService != null && playlistItem.fileName != null && playlistItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(playlistItem.fileName)).exists()) {
                                        skipRestOfLoop = true;
                                    }
                                    if (!skipRestOfLoop) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (playlistItem.state == CacheState.DOWNLOADED) {
                                    skipRestOfLoop = false;
                                    if (noMobileNetworks && activity.audioCacheService != null && playlistItem.fileName != null && playlistItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(playlistItem.fileName)).exists()) {
                                        skipRestOfLoop = true;
                                    }
                                    if (skipRestOfLoop) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheState.NONE);
                                    }
                                    changed = true;
                                } else {
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can carry it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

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

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio514608_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (!(playlist == null || audioService == null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // As in updateAdapter, the requested track starts only when the service is stopped,
                // or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private Runnable progressRunnable = new Runnable() {
        // Updates the seek bar and time label from the service's position once per run and
        // reschedules itself a second later while the service is playing, so the ticks stop on
        // their own once playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String text;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies PlaylistManager results. LOADED and EXPANDED install the manager's current
         * playlist with the saved repeat and shuffle modes, sync it to the service, update the
         * list, start a cache sync and repaint the indicators. LOADED additionally saves,
         * refreshes the controls and restarts blinking when paused, while EXPANDED stops the
         * refresh animation. NOT_LOADED falls back to expanding from resources. SAVED is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is false with no service,
                // true when the service has no playlist or the same one, and false when it plays
                // another, so a new list is pushed only where it will not interrupt other
                // playback.
                boolean audioIsPlayingThis = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio514608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (audioIsPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioIsPlayingThis2 = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode2 = getRepeatMode();
                ShuffleMode shuffleMode2 = getShuffleMode();
                Playlist newPlaylist2 = Audio514608_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null) {
                    playlist = newPlaylist2;
                    playlist.repeatMode = repeatMode2;
                    playlist.shuffleMode = shuffleMode2;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioIsPlayingThis2) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    private Runnable blinkRunnable = new Runnable() {
        // Each run flips the current-time label between visible and invisible; the BlinkController
        // built in the constructor holds this runnable.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls don't shift while it blinks.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Reacts to service broadcasts only while the service plays this screen's playlist.
         * STATE_CHANGED updates the buttons, blinking, title and seek bar for Preparing, Stopped,
         * Paused and Playing, then redraws the rows. POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingPlaylist()) {
                String state;
                int seekPosition;
                if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(intentAction)) {
                    state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                    intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on a
                    // null or unknown string.
                    switch (PlaybackState.valueOf(state)) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // After a stop the title is blanked unless it already reads no_track.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                    break;
                                }
                            }
                            break;
                        // A paused player keeps the play button and blinks the elapsed time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                                break;
                            }
                            break;
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        seekPosition = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped and a real title
                    // is showing, the new text is replaced by an empty string, so the title
                    // clears; for example, the service reporting a station name after stopping
                    // blanks the title.
                    if (state == null || state.length() == 0) {
                        state = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        state = "";
                    }
                    setTrackTitle(state);
                } else if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
