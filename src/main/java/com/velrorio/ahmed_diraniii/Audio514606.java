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
import android.graphics.Color;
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
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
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

public class Audio514606 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    private CacheBinding serviceBinderRef;
    private SeekBar seekBar;


    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStart
     * checks it to avoid binding twice and onStop checks it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar; when false it removes
     * the item from the menu.
     */
    private boolean showShareAction = true;



    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs during a configuration
     * change, and set back to false in onPause.
     */
    private boolean configChanging;


    /**
     * Stays -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored with instance state,
     * and it is compared with the no_track string to decide whether a title may be overwritten or
     * cleared.
     */
    private String statusText;
    private TextView trackTitleView;

    /**
     * At most one sync is kept here: startCacheSync cancels the previous task before it stores a
     * new one, and onStop cancels and clears it.
     */
    private CacheUpdateTask cacheUpdateTask;

// Widgets related variables
    private static boolean defaultEnabled = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled by the blink runnable on each tick. When it is true the next tick makes the
     * current-time view visible, and when it is false the next tick hides it.
     */
    private boolean seekBarBlinking = false;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks that
     * bindService has already been called, so onStart and playTrack do not bind a second time.
     * onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    // Variables related to our audio service:

    private PlayerType streamType = PlayerType.STREAM;

    // Variables related to the activity itself:
    protected LinearLayoutManager layoutManager;
    /**
     * Obtained in onCreate, which runs before onStart registers the receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, with -1
     * meaning none. onServiceConnected or refreshAdapter uses it once and then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;


    /**
     * True while the track-info dialog (id 2) is shown. It is saved with instance state, and on
     * re-creation it makes onCreate reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    private View trackInfoView;
    /**
     * isNewTrackInfoUrl compares a live stream's URI with this value, and the metadata fetch is
     * skipped when they match. It survives re-creation under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    // Playlist manager variables
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding by the
     * playlist manager. In that case the refresh action is offered, onStop saves the playlist and
     * onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once it finds the item.
     */
    private boolean refreshInProgress;
    /**
     * Non-null only while needRefreshAction kept the refresh item in the inflated menu; start and
     * stop of the refresh animation act on it.
     */
    @Nullable
    private MenuItem refreshMenuItem;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are available,
     * from onServiceConnected or refreshAdapter, and the flag is then cleared.
     */
    private boolean autoPlayPending;


    /**
     * Both icon colors start at the same literal value; applyToolbarColors replaces them with
     * colors resolved from the toolbar theme.
     */
    @ColorInt
    private int activeIconColor = 0xdfffffff;
    @ColorInt
    private int inactiveIconColor = 0xdfffffff;
    @ColorInt
    private int toolbarColor;

    /**
     * Set when the cache service connects. Download, delete and play-through-cache actions call it
     * directly when it is present and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    @Nullable
    private AudioServiceReceiver audioServiceReceiver;
    @Nullable
    private SetRingtoneReceiver setRingtoneReceiver;
    @Nullable
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set from the binder in onServiceConnected and set to null only in onDestroy, so it can still
     * refer to the service after onStop unbinds; every use null-checks it.
     */
    private AudioService audioService;
    /**
     * Shared by all instances of this activity; isParentReachable is its only user.
     */
    private static ThemeHelper sharedTaskState = new ThemeHelper();

    protected RecyclerView recyclerView;

    /**
     * Theme id from AppColors.getThemeId, passed to AppColors.getAppName to build the fallback
     * "listening to" text when nothing else can be shared.
     */
    int listeningToDefault = -1;
    /**
     * A single Toast is reused so that repeated messages from showToast update one instance
     * instead of creating a new one each time.
     */
    private Toast toast = null;

    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * pendingRequestCode holds the ringtone kind (1 ringtone, 2 notification, 3 alarm) and
     * pendingRequestType holds the track index. -1 in either means no request is waiting. Both are
     * saved with instance state so the request survives a trip through the system settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Created when the activity is constructed, so its posts run on the main thread; dialog
     * changes from the track-info path are posted through it.
     */
    private final Handler handler = new Handler();

    // Track info dialog state
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem and pendingTrackTask are non-null only while track info is being fetched
     * behind the progress dialog. showTrackInfo, the dialog's cancel listener, the asset-open
     * failure path and onDestroy clear them.
     */
    TrackInfoTask pendingTrackTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the stored shuffle mode. Any mode other than
        // SEQUENTIAL checks the "on" item.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                // The default label falls through to OFF, so an unknown repeat mode checks the
                // "off" item.
                switch (repeatMode) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is looked up twice with the same null check, so when present it is always
        // shown as an action with the share icon.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The found item is kept so startRefreshAnimation and stopRefreshAnimation can expand or
        // collapse its action view. A refresh requested before the menu existed is started here.
        if (needRefreshAction) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch (item.getItemId()) {
            // Saves the list position and player state first, then asks the playlist manager to
            // rebuild the playlist from resources, which also starts the refresh animation.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                handled = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected and the return value comes from there.
            case R.id.shuffle_mode_on:
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_off:
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // The repeat cases act only when a playlist exists. Without one they stay unhandled
            // and go to the superclass.
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }

            // The shared text prefers what the service is playing. If the service is not prepared,
            // the playlist's current item is used, and if neither gives text the app name is used.
            case R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.isPrepared()) {
                    String statusTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is treated like no text. For
                    // example, a prepared service showing "Song" for an item with a sharable URI
                    // gives the listening_to text for "Song", then a space, then the URI.
                    if ((statusTitle != null) && (statusTitle.length() > 0) && !statusTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, statusTitle);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null) {
                        if (streamItem.hasSharableUri()) {
                            if (listeningTo.length() > 0) {
                                listeningTo += " ";
                            }
                            listeningTo += streamItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    // Index -1 means the playlist has no current track, and the share falls back
                    // to the app-name text below.
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = getListeningToText(currentItem);
                    }
                }

                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppColors.getAppName(this, listeningToDefault));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Stopping goes through an intent to the service rather than a direct call, using
            // whatever stop action the service reports.
            case R.id.stop:
            {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // Only shows a toast; the list is not scrolled.
            case R.id.goto_current_track:
            {
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }

        // A handled item returns true at once. Otherwise the superclass decides, and false is
        // returned if it also declines.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menus encode the track index as the item id and the action as the group id. An id
        // of -1 is not treated as a track and goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int group = item.getGroupId();
            AudioItem audioItem;
            boolean changed;
            switch (group) {
                // Only records the item and shows the progress dialog. The fetch itself starts in
                // onPrepareDialog for dialog 3, which reads pendingTrackItem.
                case 6: // track info
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Ringtone, notification and alarm follow the same route. If the app may write
                // system settings (always the case before API 23) the storage-permission step runs
                // next; otherwise the user is first sent to the system settings screen. Both paths
                // record the kind and the track index.
                case 1: // ringtone
                {
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(1, trackIndex);
                        } else {
                            startWriteSettingsRequest(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2: // notification sound
                {
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(2, trackIndex);
                        } else {
                            startWriteSettingsRequest(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3: // alarm sound
                {
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            startRingtoneRequest(3, trackIndex);
                        } else {
                            startWriteSettingsRequest(3, trackIndex);
                        }
                    }
                    break;
                }

                case 4: // share
                {
                    Intent sendIntent;
                    // The share item text is built from the track's own metadata rather than from
                    // the service; a missing playlist or item only shows an error toast.
                    if (showShareOption) {
                        sendIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(trackIndex);
                            if (shareItem != null) {
                                String shareText = getListeningToText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getAppName(this, listeningToDefault));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                // Downloads a cacheable, non-live track and attaches a PendingIntent that asks
                // AudioService to play that index from this playlist, together with a nested
                // PendingIntent that reloads the saved playlist JSON.
                case 11: // play through the cache
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            PendingIntent autoPlayIntent;
                            // Each PendingIntent gets a fresh request code from
                            // IdGenerator.next(). PendingIntent matching ignores extras, so
                            // distinct codes stop one from being reused in place of another with
                            // different extras.
                            int autoPlayIntentRequestCode = IdGenerator.next();
                            // This local copy shadows the field but refers to the same Playlist,
                            // and it was already checked for null above.
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX", Audio514606_PlaylistManager.getPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                            }
                            Intent loadPlaylistServiceIntent = Audio514606_PlaylistManager.buildLoadIntent(this, "Audio514606_playlist.json");
                            serviceIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistServiceIntent, 0));
                            autoPlayIntent = PendingIntent.getService(this, autoPlayIntentRequestCode, serviceIntent, 0);

                            if (autoPlayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // A bound cache service is called directly. Otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent with the AUTOPLAY
                            // flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the track through playTrack.
                case 14:
                case 15: // play track
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 12: // download to cache
                {
                    // Only cacheable, non-live items are downloaded. Without a bound cache service
                    // the download is requested with AUTOPLAY set to false and no PendingIntent.
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                Intent intent;
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }

                case 13: // cancel download
                {
                    // Cancelling needs a bound cache service; when it is not bound nothing is
                    // sent.
                    if ((playlist != null) && (audioCacheService != null)) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case 19: // delete from cache
                {
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Deleting uses the bound service when available and otherwise a
                            // DELETE intent carrying the item's URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case 17: // stop
                {
                    // Stop and pause act only when the service holds this same playlist and the
                    // chosen index is its current track; a menu on any other row does nothing.
                    changed = audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (changed) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case 16: // pause
                {
                    changed = audioService != null && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                    if (changed) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // For the service's current track, playback seeks to 0 and the stored progress is
                // reset. For any other track only the stored progress is reset, which needs the
                // cache service. The list is redrawn only if something changed.
                case 18: // reset position
                {
                    if (audioService != null && playlist != null) {
                        changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group returns true here, even when its checks caused no action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for an invalid index or a missing playlist, so the menu shows no items.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item could be read, and it uses the same
                    // group 6 that onContextItemSelected expects.
                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Group ids 1 to 4 match the ringtone, notification, alarm and share cases in
                // onContextItemSelected, with the track index as the item id.
                if (showRingtoneOption) {
                    // Ringtones are only offered on devices with telephony.
                    if (hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationOption) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmOption) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (showShareOption) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }


    // =================================
    // ========== GETTERS/SETTERS ======
    // =================================

    private Playlist.RepeatMode getRepeatMode() {
        // getString supplies OFF as a default and valueOf throws rather than returning null for an
        // unknown name, so the fallback chain below runs only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String repeatString = sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the PLAYLIST_MODE preference with SEQUENTIAL as the default. As with repeat mode,
        // the playlist, service and SEQUENTIAL fallbacks are used only without a preferences
        // object.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            String shuffleString = sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors the button and keeps its current drawable. SEQUENTIAL and any
            // other value also reset the drawable to the shuffle icon.
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToast) {
        // The activity's playlist takes the mode and is reshuffled on every switch to SHUFFLE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceOldPlaylist = null;
        if (audioService != null) {
            serviceOldPlaylist = audioService.getPlaylist();
        }
        // The service's playlist also gets the mode. It is shuffled separately only when it is not
        // isIdenticalTo the activity's playlist, so a playlist that was just shuffled above is not
        // shuffled again.
        if (serviceOldPlaylist != null) {
            serviceOldPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameOrder = false;
                if (playlist != null) {
                    sameOrder = serviceOldPlaylist.isIdenticalTo(playlist);
                }
                if (!sameOrder) {
                    serviceOldPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        // The mode is written with commit, which writes synchronously, so getShuffleMode returns
        // the new value at once.
        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // showToast carries the message text rather than a flag; null or empty shows nothing.
        if ((showToast != null) && (showToast.length() > 0)) {
            showToast(showToast);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // OFF and unknown modes use the plain repeat icon in the inactive color, ALL_TRACKS
            // uses the plain icon in the active color, and ONE_TRACK switches to the repeat-one
            // icon in the active color.
            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast) {
        // The mode goes to the service and the activity's playlist first, then the indicator and
        // the REPEAT_MODE preference are updated.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((showToast != null) && (showToast.length() > 0)) {
            showToast(showToast);
        }
    }

    private void showConfirmDialog(final String confirmMessage, DialogInterface.OnClickListener onConfirm, DialogInterface.OnCancelListener onCancel) {
        // Both buttons use the same onConfirm listener, which tells them apart by the which
        // argument; back or an outside touch calls onCancel.
        new AlertDialog.Builder(this).setMessage(confirmMessage).setPositiveButton(android.R.string.ok, onConfirm).setNegativeButton(android.R.string.cancel, onConfirm).setOnCancelListener(onCancel).create().show();

    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before handing the track to setRingtoneOfType. If the
     * permission is missing, either a rationale dialog or a direct permission request follows, and
     * onRequestPermissionsResult finishes the job using the stored index.
     */
    private void startRingtoneRequest(int type, int listIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestType = listIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Declining drops the stored request so a later result cannot act on
                            // it.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio514606.this.pendingRequestCode = -1;
                                Audio514606.this.pendingRequestType = -1;
                                break;
                            }
                            // The request code passed is the stored type, which
                            // onRequestPermissionsResult switches on to pick the ringtone kind.
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio514606.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio514606.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio514606.this.pendingRequestCode = -1;
                                Audio514606.this.pendingRequestType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio514606.this.pendingRequestCode = -1;
                        Audio514606.this.pendingRequestType = -1;
                    }
                });
                return;
            }
            // The request code is the kind (1, 2 or 3), which onRequestPermissionsResult switches
            // on. The pending values stay set until that result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already granted the work happens at once. For example, kind 2 and
        // index 5 call setRingtoneOfType(5, TYPE_NOTIFICATION), and the pending values are
        // cleared.
        switch (type) {
            case 1: {
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setRingtoneOfType(listIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    /**
     * Used when Settings.System.canWrite is false. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * from there.
     */
    private void startWriteSettingsRequest(int type, int listIndex) {
        this.pendingRequestCode = type;
        this.pendingRequestType = listIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio514606.this.pendingRequestCode = -1;
                        Audio514606.this.pendingRequestType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + Audio514606.this.getPackageName()));
                        Audio514606.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio514606.this.pendingRequestCode = -1;
                        Audio514606.this.pendingRequestType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio514606.this.pendingRequestCode = -1;
                Audio514606.this.pendingRequestType = -1;
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from the settings screen, the stored request resumes only if permission
        // is now granted and both pending values are set. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingRequestType == -1)) {
                    startRingtoneRequest(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(@ColorInt int primaryIconColor) {
        // White is treated as "no usable color". In that case the text color of the toolbar theme
        // is used when the theme attribute resolves, and if it does not, activeIconColor keeps its
        // previous value.
        if (primaryIconColor == Color.WHITE) {
            int toolbarForegroundId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarForegroundId != 0) {
                primaryIconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarForegroundId));
                activeIconColor = primaryIconColor;
            }
        }
        else {
            activeIconColor = primaryIconColor;
        }
        inactiveIconColor = activeIconColor;

        // The inactive color is derived from the active one through the toolbar theme. Without
        // that theme it stays equal to the active color.
        int toolbarForegroundId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarForegroundId != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarForegroundId), activeIconColor);
        }

        // Play, pause, previous, next and the time and title texts take the active color, while
        // the shuffle and repeat indicators start in the inactive color until their own update
        // methods recolor them.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }
        TextView currentPosnText = (TextView) findViewById(R.id.time_current);
        if (currentPosnText != null) {
            currentPosnText.setTextColor(activeIconColor);
        }
        ImageView skipBackButton = (ImageView) findViewById(R.id.prev);
        if (skipBackButton != null) {
            skipBackButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView skipForwardButton = (ImageView) findViewById(R.id.next);
        if (skipForwardButton != null) {
            skipForwardButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(activeIconColor);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist as the activity's, whatever
     * its playback state. Most control and broadcast handling is gated on it.
     */
    private boolean isServicePlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and telephony for the ringtone kind. The first failure shows its own toast. If all
     * pass, the item, the playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setRingtoneOfType(int listIndex, int type) {
        // Without external storage nothing is set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(listIndex)) {
                    audioItem = playlist.getItem(listIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs telephony. Notification and alarm sounds do not.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    // ================================= Lifecycle-related Methods =======================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores saved state, and chooses how the playlist is obtained:
        // loaded by the manager, built directly from resources, or left to a manager task already
        // in progress.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ViewStub controls;
        this.setToolbarTitle(R.string.Audio514606_activity_title);
        controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of giving it
            // a new one.
            controls.setInflatedId(View.NO_ID);
            View created = controls.inflate();
            if (created == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize is called without a null check, so the content layout must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningToDefault == -1) {
            listeningToDefault = AppColors.getThemeId(this);
        }
        /* Instance State */
        boolean restoringTrackInfo;
        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A track whose info was still being fetched also counts as restoring track info,
            // which forces an immediate playlist reload below.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            pendingRequestCode = savedInstanceState.getInt("PendingRequestCode", -1);
            pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        } else {
            restoringTrackInfo = false;
        }
        /* Intent */
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so re-creation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and any
        // other playlist is built in memory from the resource arrays and shown at once.
        if (!Audio514606_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio514606_track_types, R.array.Audio514606_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Showing or restoring the track-info dialog asks for a maximum age of 0.
                // Otherwise 86,400,000 ms is used, which is 24 × 60 × 60 × 1000.
                boolean loadNow = showingTrackInfo || restoringTrackInfo;

                long maxAgeMillis;
                if (loadNow) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000; // 24 hours
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio514606/playlist_953766_833103_514606";
                builder = builder.fromResources(this, R.array.Audio514606_track_files, R.array.Audio514606_track_titles, R.array.Audio514606_track_descriptions, R.array.Audio514606_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy only the flags are set, and only on a fresh start because
            // restored state already holds them. The playlist arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio514606_track_types, R.array.Audio514606_track_files);
            }
            if (Audio514606_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // getRotation returns one of the Surface.ROTATION_* constants.
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing white makes applyToolbarColors take the icon color from the toolbar theme;
        // onToolbarSwatchReady calls it again once a swatch is ready.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        // A running track-info task is cancelled so it cannot post a dialog after the activity is
        // gone.
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position. Both OK and cancel clear
            // showingTrackInfo.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // creates it again and onPrepareDialog starts a new fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                return super.onCreateDialog(dialogId);
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);

        // Each section's heading, divider and text are hidden together when its value is empty and
        // shown together otherwise. An empty title shows the track_has_no_title string.
        if (dialogId == 2) {
            if(showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String dialogTitle;
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        dialogTitle = getString(R.string.track_has_no_title);
                    }
                    else {
                        dialogTitle = trackInfoTitle;
                    }
                    titleView.setText(dialogTitle);
                }
                View artistIcon = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (artistIcon != null) {
                        artistIcon.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                View albumIcon = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (albumIcon != null) {
                        albumIcon.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                View yearIcon = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (yearIcon != null) {
                        yearIcon.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastIcon = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastIcon != null) {
                        shoutcastIcon.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionIcon = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionIcon != null) {
                        descriptionIcon.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll position is posted so it is applied after layout, when
                            // the description's height is known. trackInfoScrollY comes from saved
                            // state or is reset to 0 by showTrackInfo.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
                // onPrepareDialog runs each time dialog 3 is shown, so the fetch for the pending
                // item starts here rather than in onCreateDialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {

                        // A live stream's metadata is fetched unless its URI equals lastBadHtml,
                        // in which case the dialog opens at once with empty metadata.
                        if (isNewTrackInfoUrl(item.uri)) {
                            pendingTrackItem = item;
                            MetadataFetchTask task = new MetadataFetchTask(new Audio514606TrackMetadataListener(this, item));
                            pendingTrackTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback rcv2 = new Audio514606TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(rcv2);
                        pendingTrackTask = assetTask;
                        try {
                            String assetFullPath;
                            String assetPath = item.uri;
                            // Assets are opened relative to the playlist folder when it is set.
                            // For example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder == null) || "".equals(folder)) {
                                assetFullPath = assetPath;
                            } else {
                                assetFullPath = folder + "/" + assetPath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio514606TrackInfoFallback(this, item));
                            }
                        }
                        return;
                    }
                    // Items that are neither live streams nor assets are read through
                    // StreamInfoTask using their URI.
                    StreamInfoTask streamTask = new StreamInfoTask(rcv2);
                    pendingTrackTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                } else if (handler != null) {
                    // With no pending item, for example after the task was cleared, an error toast
                    // is posted.
                    handler.post(new Audio514606TrackInfoErrorToast(this));
                }
            }
    }
    // ========================================================

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ===================== Services HANDLING ================
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Handles the AudioService binding: stores the service, refreshes the controls, and
        // reconciles the service's playlist with the activity's.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Runs on the main thread once bindService succeeds. serviceBound is set here rather
            // than at bind time; onStop also unbinds a binding that has not connected yet.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBarAndControls();

            // attach blinker if paused
            if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // If the service already holds the same non-empty playlist, the activity adopts the
            // service's Playlist object so both share one current index. If the service holds no
            // playlist or an empty one, it is given the activity's. A different non-empty playlist
            // leaves both unchanged.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // The autoplay track starts only if the service is stopped, or paused on another
                // playlist, so a track already playing is not interrupted. The index is consumed
                // either way.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because the mode getters can consult the service
            // as a fallback.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        // Once the cache service connects, a cache sync is started so list rows reflect the stored
        // download states.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio514606_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // serviceBinderRef is cleared along with the flag.
            cacheServiceBound = false;
            serviceBinderRef = null;
        }
    };
    /**
     * Toggles the visibility of the current time while playback is paused.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the current-time view between visible and invisible; the controller
        // decides how often it runs.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int visibility;
                if (seekBarBlinking) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(visibility);
                seekBarBlinking = !seekBarBlinking;
            }
        }
    });
    /**
     * Updates the seek bar and current time every second while playing.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 is passed to the seek bar as is, while the time text shows
                    // "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // The runnable reschedules itself only while the service reports playing, so a
                    // pause or stop ends the loop and updateSeekBarAndControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Vertical scroll offset of the track-info dialog, saved in onSaveInstanceState and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    // The service is first given the activity's playlist, then asked to play its
                    // current index, or 0 when there is no playlist.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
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
                    // When the service plays this playlist the step is delegated to the service.
                    // Otherwise only the local selection moves and the rows are redrawn, without
                    // starting playback.
                    if (isServicePlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isServicePlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                case R.id.indicator_shuffle: {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast at each step.
                    switch (repeatMode) {
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                    }
                    break;
                }

            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. EXPANDED triggers a new expansion, SAVED a
        // load with a 24-hour maximum age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio514606_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    // ============= Persistence ========================
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Asks the playlist manager to load Audio514606_playlist.json with the given maximum age.
     * PlaylistManagerReceiver handles what comes back and falls back to expandPlaylist on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.action.LOAD", null, this, Audio514606_PlaylistManager.class);
        loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514606_playlist.json");
        loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Save Activity state.
     *
     * @param outState is the state we are to save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same name.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
        outState.putInt("PendingRequestCode", pendingRequestCode);
        outState.putInt("PendingRequestType", pendingRequestType);
    }

    @Override
    protected void onUserLeaveHint() {
    }


    // ===================== HANDLING Position Indicator =====

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when none is) and, with a playlist, its player
        // state and current index. These go in the activity's own getPreferences file, separate
        // from the getPrefs file, and refreshAdapter reads listIndex back to restore the scroll.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Binds both services and registers the three local receivers; onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding to AudioService is requested only once until onStop clears the flags;
        // serviceBound itself is set later in onServiceConnected.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Here the bound flag is taken from bindService's return value, so a failed bind leaves it
        // false and the next onStart tries again.
        if (!cacheServiceBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            cacheServiceBound = bindService(intent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, so a repeated onStart without
        // onStop does not register it twice.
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
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date before the service connects; without a service the seek
        // bar is disabled and the title shows no_track.
        updateSeekBarAndControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio514606_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds even a bind that has not connected yet, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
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

        // View references are dropped so the next access looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * Reacts to AudioService broadcasts about state, position, now-playing text and errors, but
     * only while the service holds this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist()) {
                // Ignore broadcasts about a playlist other than ours
                return;
            }

            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, since valueOf throws on anything
                // else.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    // Preparing and Playing show the pause button and stop the blink; Preparing
                    // also resets the seek bar and time to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        break;
                    }

                    // Stopped resets progress and clears the title unless it already reads
                    // no_track.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingStatus();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so each row can reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped blanks
                // the title instead, unless the title already reads no_track.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's, a failed load starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status;
            if ("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean swapPlaylists = true;
                // The service is switched to the new playlist only if it exists and either has no
                // playlist or already plays the same one; a service on another playlist is left
                // alone.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    swapPlaylists = false;
                }
                // The user's stored repeat and shuffle modes win over whatever the loaded playlist
                // carries.
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldOrder = getShuffleMode();

                Playlist updatedPlaylist = Audio514606_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldOrder;
                    // syncServicePlaylist runs before the swap, so the service's current track is
                    // carried over to the new playlist.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again right away.
                    savePlaylist();
                    if (swapPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndControls();
                    // attach blinker if paused
                    if (audioService != null) {
                        if (isServicePlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
                return;
            }
            if ("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except that nothing is saved here (the expand request
                // already asks the manager to save) and the refresh animation stops.
                boolean swapPlaylists = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    swapPlaylists = false;
                }
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldOrder = getShuffleMode();

                Playlist updatedPlaylist = Audio514606_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    startCacheSync();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (swapPlaylists) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name. Only ERROR_EXPANDING needs
                // handling, because only expansion runs the refresh animation.
                status = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                    }

                }
            }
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

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a different playlist that is not isSamePlaylist as the
        // new one, the method returns without handing over the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is used only if it still points at the
                    // service's current item. Otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI. For example, a service playing X, which
                    // sits at index 5 of the new list, makes 5 the new current index.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, meaning not found, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the new playlist reports the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns "audio_event", lower-cased at run time.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return sharedTaskState.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514606_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // The request code is the ringtone kind set by startRingtoneRequest, and the track index
        // comes from pendingRequestType. A denied or empty result does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(this.pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            }
        }
        // The pending request is cleared whatever the outcome, including for codes handled by the
        // superclass.
        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;

    }

    @Override
    protected void onToolbarSwatchReady(int normal, int light) {
        // A non-white swatch also colors the music-controls background; the light color always
        // goes to applyToolbarColors.
        if (normal != Color.WHITE) {
            this.toolbarColor = normal;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }

        }
        applyToolbarColors(light);
    }

    @Override
    public void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void playTrack(int trackIndex) {
        // The selection moves first. Playback starts only if the adapter has an item at that index
        // and the service is present; otherwise only the highlighted track changes.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter!=null) {
            item = adapter.getItem(trackIndex);
        }
        if((item != null) && (audioService != null)) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The title view is dropped so setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent, and
            // onServiceConnected refreshes the controls; otherwise they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll row and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514606));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // position list
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Pending autoplay waits until both the playlist and the service exist. It plays only when
        // the service is stopped or paused on another playlist, and then the pending flags are
        // cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);

                }
            }
            else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Returns true for a non-null URI that differs from lastBadHtml; null returns false.
     */
    private boolean isNewTrackInfoUrl(String url) {
        if(url != null){
            if(!url.equals(lastBadHtml))
                return true;
        }
        return false;
    }

    private void setCurrentTimeText(String timeCurrent) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeCurrent);
        }
    }

    /**
     * Show track information in a dialog.
     *
     * @param item the item that we pending getting track info for.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The pending state is cleared at once so a cancel of the progress dialog no longer finds
        // a task. The dialog swap itself is posted to the handler.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so onCreateDialog
                    // builds it again for the next request.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfoUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Metadata is compared by reference with TrackMetadata.empty(). With real metadata the
        // title becomes the item title, two line separators and the song title, and the stream
        // section lists online status, current and unique listeners, peak, maximum and bitrate on
        // five lines.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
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
        // Artist, album and year are always cleared, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE, separate from the
     * activity's getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(final String trackTitle) {
        // statusText is updated even if the title view cannot be found.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlinkingStatus() {
        // Acts only once the current-time view has been looked up, and leaves it visible.
        if ((blinkController != null) && (timeCurrentView != null)) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText( String timeTotal) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeTotal);
        }
    }

    /**
     * The pause button is shown only when the argument is true and the service plays this
     * playlist; otherwise the play button is shown. Exactly one of the two is visible when both
     * exist.
     */
    private void updatePlayPauseButtons(boolean forcePause) {
        boolean isPlaying = false;
        if (forcePause && isServicePlayingThisPlaylist()) {
            isPlaying = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int visibility;
            if (isPlaying) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int visibility;
            if (isPlaying) {
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }
            pauseButton.setVisibility(visibility);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.action.SAVE", null, this, Audio514606_PlaylistManager.class);
        saveIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514606_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through the
        // manager's static setCurrentPlaylist before the service starts.
        Audio514606_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updateSeekBarAndControls() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        int position;
        if (seekBar != null) {
            // With the service on this playlist the bar is enabled. Once the service is prepared,
            // max is set to the duration and both times are shown, with -1 shown as 0:00.
            if ((audioService != null) && isServicePlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when none is shown yet or it reads
                    // no_track, so a message set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    final String secondsText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        secondsText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        secondsText = "0:00";
                    }
                    setCurrentTimeText(secondsText);
                    int totalDuration = audioService.getDuration();
                    final String durationText = (totalDuration != -1) ? TimeFormatter.format(totalDuration) : "0:00";
                    setTotalTimeText(durationText);
                    // Starts the once-a-second updater while the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        // Only changes made by the user seek; programmatic setProgress calls also
                        // arrive here and are ignored.
                        if (fromUser && (audioService != null)) {
                            if (isServicePlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Without the service or on another playlist, every control resets to its idle
                // state and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingStatus();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases grant writing at install time,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }

            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Resolves the cache file name to a path through the cache service. Without the service or
     * with an empty name the answer is false.
     */
    private boolean cachedFileExists(String cachedPath) {
        return audioCacheService != null && cachedPath != null && cachedPath.length() > 0
                && new File(audioCacheService.getCachedPath(cachedPath)).exists();
    }

    private String getListeningToText(AudioItem item){
        String listeningTo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String songArtist = item.artist;
                String songAlbum = item.album;
                String songYear = item.year;
                boolean hasArtist = (songArtist != null) && (songArtist.length() > 0);
                boolean hasAlbum = (songAlbum != null) && (songAlbum.length() > 0);
                boolean hasYear = (songYear != null) && (songYear.length() > 0);
                // Present fields are joined in artist, album, year order inside parentheses. For
                // example, title "Song", artist "A" and album "B" give "Song (A, B)", then a space
                // and the URI when the URI is sharable.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += songArtist;
                        if (hasAlbum) {
                            title += ", " + songAlbum;
                        }
                        if (hasYear) {
                            title += ", " + songYear;
                        }
                    } else if (hasAlbum) {
                        title += songAlbum;
                        if (hasYear) {
                            title += ", " + songYear;
                        }
                    } else if (hasYear) {
                        title += songYear;
                    }
                    title += ")";
                }
                if (item.hasSharableUri()) {
                    listeningTo = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    listeningTo = title;
                }
            } else {
                // Without a title the URI alone is used, and an item with neither yields the
                // listening_to text around an empty string.
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }
        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    /**
     * Sets an empty playlist with the fixed id, the stored modes and this class as owner as the
     * manager's current playlist, then asks the manager to fill it from the resource arrays and
     * save it to the JSON file.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514606_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio514606/playlist_953766_833103_514606";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist managerPlaylist = builder.build();
        Audio514606_PlaylistManager.setCurrentPlaylist(managerPlaylist);

        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514606_track_files);
        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514606_track_titles);
        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514606_track_descriptions);
        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514606_track_types);
        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514606_playlist.json");
        expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    private void startRefreshAnimation(){
        // Before the menu exists, only the request is recorded; onCreateOptionsMenu starts the
        // animation later.
        if(refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            refreshInProgress = true;
        }
    }
    private void stopRefreshAnimation(){
        // Collapses the action view when the item exists and always clears the pending request.
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }
// -------------------- CACHE UTILS -----------------------
    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // The running task is cancelled, and its isCancelled checks end its loop early.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
        }
        cacheUpdateTask = new CacheUpdateTask();
        // The task reads the playlist and service fields through this reference on its background
        // thread.
        cacheUpdateTask.activity = this;
        cacheUpdateTask.execute();
    }

    /**
     * Reconciles each playlist item's cache record with the files on storage and with the audio
     * service's playback, then redraws the list on the main thread if any record changed.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio514606 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * The downloaded flag is cleared when storage is unavailable or the file is missing. A
         * DOWNLOADED state without the flag either gets the flag, if the file exists, or is reset
         * to NONE.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean keepingCache = NetworkPolicy.isStorageAvailable();
                boolean downloadsAllowed = NetworkPolicy.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isSameList = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no item counts as current.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isSameItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                if (item.downloaded) {
                                    if (!(keepingCache && activity.cachedFileExists(item.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepingCache && activity.cachedFileExists(item.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = item.state;

                                // Queued items resume downloading when NetworkPolicy allows
                                // downloads and the item is cacheable and not live.
                                if (downloadsAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isSameItem)) {
                                    // Only the item in the audio service may be playing or streaming
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service. A stopped service leaves the item as it is.
                            if (isSameList && isSameItem) {
                                // Update state of playing, streaming and paused items
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, state);
                                changed = true;
                            }
                        }
                    }
                }
                else{

                    // Without the audio service only the downloaded flags and DOWNLOADED states
                    // are reconciled; playback states stay untouched.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepingCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepingCache && activity.cachedFileExists(cacheItem.fileName)) {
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

        /**
         * Runs on the main thread; a cancelled or unchanged sync leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
