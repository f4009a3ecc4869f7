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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport control, as the row-click listener and as the
 * context-menu provider for PlaylistAdapter, so each of those paths ends in a method of this
 * class.
 */
public class Audio514617 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Static, so every instance of this screen shares one helper; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Set only by onToolbarSwatchReady and used there as the background of the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent so it survives
     * recreation through the "StatusText" key; several paths compare it with the no_track string
     * to decide whether to overwrite or blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu runs, and remains null when the screen has no refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * True when startRefreshAnimation ran before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner then.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Chosen from the track-type and track-file arrays via Playlist.isExpandable; it selects
     * between the manager-driven load/expand/save path and building the playlist directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Together with permissionItemIndex, this holds a sound request across permission dialogs; -1
     * means none is pending, and codes 1, 2 and 3 stand for ringtone, notification and alarm.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    /**
     * The list this screen shows. The service may hold a different playlist; isPlayingPlaylist
     * compares the two before any control acts on the service.
     */
    private Playlist playlist;
    /**
     * Set when bindService is called and cleared only in onStop, so a bind in flight is never
     * requested twice.
     */
    private boolean serviceBindRequested = false;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Receives the AudioService binding, hands the service the screen's playlist when it has none,
     * adopts the service's instance when both describe the same playlist, and consumes any
     * autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be a ServiceBinder. serviceRef.get() can yield null, which the
            // checks below allow for.
            Audio514617.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio514617.this.serviceBound = true;
            // Runs before the blink check so the seek bar, labels and buttons already reflect the
            // service when blinking resumes.
            Audio514617.this.refreshPlaybackUi();
            // A service paused on this same playlist makes the current time label blink again
            // after rebinding.
            if (Audio514617.this.audioService != null && Audio514617.this.isPlayingPlaylist() && Audio514617.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio514617.this.blinker != null) {
                Audio514617.this.blinker.start();
            }
            if (Audio514617.this.playlist != null && Audio514617.this.audioService != null) {
                Playlist playlist = Audio514617.this.audioService.getPlaylist();
                // A service with no tracks receives this screen's playlist at position 0 without
                // autostart, so binding alone never starts playback.
                if (playlist == null || playlist.size() == 0) {
                    Audio514617.this.audioService.setPlaylist(Audio514617.this.playlist);
                    Audio514617.this.audioService.startPosition = 0;
                    Audio514617.this.audioService.setAutoStart(false);
                } else if (Audio514617.this.playlist.isSamePlaylist(playlist)) {
                    // The local field is swapped for the service's own instance, and the adapter
                    // gets it too, so the rows show the index and state the service is really
                    // using.
                    Audio514617.this.playlist = playlist;
                    Audio514617.this.audioService.startPosition = 0;
                    Audio514617.this.audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio514617.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(playlist);
                    }
                }
                // An index from the launching intent's "AutoPlayTrack" extra is played only when
                // the service is stopped, or paused on another playlist, and is cleared in every
                // case. For example, AutoPlayTrack=2 with a stopped service calls playTrackAt(2)
                // and then resets the field to -1.
                if (Audio514617.this.autoPlayTrackIndex >= 0) {
                    if (Audio514617.this.audioService.isStopped() || (Audio514617.this.audioService.isPaused() && !Audio514617.this.playlist.isSamePlaylist(Audio514617.this.audioService.getPlaylist()))) {
                        Audio514617.this.playTrackAt(Audio514617.this.autoPlayTrackIndex);
                    }
                    Audio514617.this.autoPlayTrackIndex = -1;
                    Audio514617.this.autoPlayPending = false;
                } else if (Audio514617.this.autoPlayPending) {
                    // Without an explicit index, a pending autoplay starts from the first track.
                    Audio514617.this.playTrackAt(0);
                    Audio514617.this.autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences rather than from the service, so
            // both icons agree with the menu checks in onPrepareOptionsMenu.
            Audio514617.this.updateShuffleIndicator(Audio514617.this.getSavedShuffleMode());
            Audio514617.this.updateRepeatIndicator(Audio514617.this.getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag drops; serviceBindRequested stays true, so onStart does not bind
            // again until onStop has cleared both flags.
            Audio514617.this.serviceBound = false;
        }
    };
    private boolean cacheBound;
    /**
     * Receives the cache service binding and starts a cache sync as soon as it is available.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Audio514617.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio514617.this.cacheBound = true;
            // The shared cache file is selected before the per-screen file is passed to
            // mergeAndDelete, and startCacheSync runs only after both calls.
            Audio514617.this.cacheService.switchCurrentFile("audio_cache.dat");
            Audio514617.this.cacheService.mergeAndDelete("Audio514617_cache.dat");
            Audio514617.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio514617.this.cacheBound = false;
            // Dropped together with the binding so nothing keeps a helper tied to the lost
            // service.
            Audio514617.this.pendingCacheHelper = null;
        }
    };
    private AudioService audioService;
    private AudioCacheService cacheService;
    // Toggles the current time label to make it blink while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio514617.this.currentTimeView != null) {
                // The flag flips on every tick, so the label alternates visible and hidden.
                // Starting from false, the first tick hides it and the second shows it.
                if (Audio514617.this.textBlinkState) {
                    Audio514617.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE is used rather than GONE, so the label keeps its space and the
                    // row does not shift while blinking.
                    Audio514617.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flip only happens while the label exists, so the sequence resumes where it
                // left off once the view is found again.
                Audio514617.this.textBlinkState = !Audio514617.this.textBlinkState;
            }
        }
    });
    /**
     * These views are looked up lazily; onStop nulls seekBar and trackTitleView so they are found
     * again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;
    /**
     * -1 means not yet resolved; onCreate fills it from AppColors.getThemeId and the share
     * fallback passes it to AppColors.getAppName.
     */
    int defaultColor = -1;
    /**
     * Both colours are replaced by applyToolbarTheme; controls use selectedColor, and inactive
     * shuffle/repeat states use unselectedColor.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;
    /**
     * These four flags gate the matching context-menu entries and handlers; none of them is
     * reassigned in this class.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean textBlinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Moves the seek bar and current time label once per second while playing, rescheduling itself
     * through postDelayed on the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio514617.this.audioService != null) {
                if (Audio514617.this.seekBar != null) {
                    int position = Audio514617.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then reads "0:00".
                    if (position != -1) {
                        Audio514617.this.seekBar.setProgress(position);
                        Audio514617.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Audio514617.this.seekBar.setProgress(position);
                        Audio514617.this.setCurrentTime("0:00");
                    }
                    // The loop only reschedules while playing, so a pause or stop ends it;
                    // refreshPlaybackUi posts it again when playback resumes.
                    if (Audio514617.this.audioService.isPlaying()) {
                        Audio514617.this.seekBar.postDelayed(Audio514617.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * These fields are the content of the track info dialog (id 2); onSaveInstanceState stores
     * them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The running metadata fetch, if any; onDestroy and the progress dialog's cancel listener
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri compared by differsFromLastBadHtml; when it equals the requested item's uri,
     * the info dialog opens with empty metadata and no fetch. Volatile because it may be read
     * across threads.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched for progress dialog 3. It is stored in instance state,
     * so a recreated screen fetches again.
     */
    AudioItem gettingTrackItem;
    /**
     * -1 means no autoplay request; onCreate reads it from the intent only on a fresh start.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private CacheBinding pendingCacheHelper;
    /**
     * Inflated for dialog 2 and kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position.
     */
    private View trackInfoView;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * At most one sync runs; startCacheSync cancels the previous one, and onStop cancels it too.
     */
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Obtained in onCreate; all three receivers are registered and unregistered through it, so
     * they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference;
     * the bindings themselves are released earlier, in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio514617_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lowercases the activity type, so the result is "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm menu groups. They map to
     * sound types 1, 2 and 4, the values getSoundTypeName accepts. An empty result array, as from
     * an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int i2, String[] strArr, int[] iArr) {
        boolean z = false;
        switch (i2) {
            case 1:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    z = true;
                }
                if (z) {
                    setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    z = true;
                }
                if (z) {
                    setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (iArr.length > 0 && iArr[0] == PackageManager.PERMISSION_GRANTED) {
                    z = true;
                }
                if (z) {
                    setRingtoneFromItem(this.permissionItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(i2, strArr, iArr);
                break;
        }
        // Cleared after every result, whether granted, denied, or passed to the superclass.
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int i2, int i3, Intent intent) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. The grant is judged by checking canWriteSettings again, not by the result code
        // i3.
        if (i2 == 50) {
            if (canWriteSettings()) {
                // Only a stored request resumes, and it moves on to the storage permission step.
                if (!(this.permissionRequestCode == -1 || this.permissionItemIndex == -1)) {
                    setSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionItemIndex = -1;
            }
        }
        super.onActivityResult(i2, i3, intent);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android M; before that, the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request is stored before the dialog opens, so onActivityResult can resume it after the
     * settings screen closes. Only the positive button opens that screen; any other button or
     * a cancel drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the write-settings screen for this package, and the result returns
                        // to onActivityResult with code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                        Audio514617.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio514617.this.permissionRequestCode = -1;
                        Audio514617.this.permissionItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio514617.this.permissionRequestCode = -1;
                Audio514617.this.permissionItemIndex = -1;
            }
        });
    }

    /**
     * The second permission stage: with WRITE_EXTERNAL_STORAGE granted, the sound is set at once
     * and the request cleared. Otherwise a rationale dialog or a direct request follows, and the
     * answer arrives in onRequestPermissionsResult under the same code 1 to 3.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored code, which is the requestCode saved on entry.
                                ActivityCompat.requestPermissions(Audio514617.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio514617.this.permissionRequestCode);
                                return;
                            default:
                                Audio514617.this.permissionRequestCode = -1;
                                Audio514617.this.permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio514617.this.permissionRequestCode = -1;
                        Audio514617.this.permissionItemIndex = -1;
                    }
                });
                return;
            }
            // The stored request stays in place until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps menu codes to RingtoneManager types: 1 is ringtone, 2 is notification, 3 is alarm;
        // any other code does nothing.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for ringtones. The first failed check shows its own toast. The
     * actual work is handed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no finite file, so they are refused for every sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony. Notification and alarm sounds
                    // can still be set on devices without a phone radio.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types 1, 2 and 4 and throws IllegalArgumentException
     * for any other value; every caller here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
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
     * The same click listener serves both buttons, so it tells them apart by the button id: the
     * negative button falls into its default branch and clears the stored request.
     */
    private void showPermissionDialog(String str, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage((CharSequence) str).setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) onClickListener).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id. Play, pause and stop act only when the service is bound, while
     * previous and next fall back to moving the local cursor when the service is not on this
     * playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The service always receives this screen's playlist, starting at the
                    // playlist's current index, or 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, previous and next go through the service.
                // Otherwise only the local cursor moves and the list redraws, with no playback
                // started.
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, and the new state is announced with a toast.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step
                // per tap.
                switch (savedRepeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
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

    /**
     * Creates the adapter the first time, or swaps its playlist afterwards, then restores the
     * scroll row saved under "listIndex" and consumes any autoplay request against the bound
     * service.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio514617));
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            // getPreferences is this activity's private file, separate from the audio preferences
            // that hold the modes.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int i2 = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(i2);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrackIndex >= 0) {
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // Autoplay only starts when the service is stopped, or is paused on a
                    // different playlist. A session paused on this same playlist is not
                    // interrupted. The requested index is cleared either way.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                        playTrackAt(this.autoPlayTrackIndex);
                    }
                    this.autoPlayTrackIndex = -1;
                } else if (!this.autoPlayPending) {
                    return;
                } else {
                    // Same gate as the explicit-index branch, except that playback starts from
                    // track 0.
                    boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                        playTrackAt(0);
                    }
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file, passing j as the maximum age in
     * milliseconds. The reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expandPlaylist.
     */
    private void loadPlaylist(long j) {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.action.LOAD", null, this, Audio514617_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514617_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", j);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the four resource arrays through the manager, which saves it
     * afterwards because SAVE_AFTER_EXPANDING is set. The spinner starts here and
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio514617_PlaylistManager.class);
        // The seed playlist carries only the id, source, saved modes and owner class; the track
        // data comes from the resource-array extras below.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio514617/playlist_953766_833103_514617";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getSavedShuffleMode();
        playlistBuilder.repeatMode = getSavedRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // The seed is stored in the manager's static slot before the intent is sent.
        Audio514617_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", R.array.Audio514617_track_files);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio514617_track_titles);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio514617_track_descriptions);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio514617_track_types);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514617_playlist.json");
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Always clears the pending flag, so a spinner requested before the menu existed is not
     * started later.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    /**
     * Without a menu item yet, it only records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean z = true;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            z = false;
        }
        this.progressPending = z;
    }

    /**
     * These setters look their view up on first use and do nothing when the current layout lacks
     * it.
     */
    private void setCurrentTime(String str) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(str);
        }
    }

    private void setTotalTime(String str) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(str);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept even when no title view
     * exists.
     */
    private void setTrackTitle(String str) {
        this.statusText = str;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(str);
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. Its name is fixed rather than built from this screen's
     * class name.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored enum name is parsed with valueOf, defaulting to OFF when unset. A stored name
     * that is not a RepeatMode constant makes valueOf throw. The playlist and service fallbacks
     * are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(audioPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to the service, the local playlist and the indicator, then persists it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String str) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getSavedRepeatMode called straight after returns
                // the new mode.
                edit.commit();
            }
        }
        // Menu selections pass null here, so they change the mode without a toast.
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon, while ONE_TRACK uses the repeat-one icon.
     * OFF is drawn in unselectedColor and the two active modes in selectedColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int i2;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    i2 = this.unselectedColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    i2 = this.selectedColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    i2 = this.selectedColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(i2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same lookup as getSavedRepeatMode, read from the "PLAYLIST_MODE" key, with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(audioPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, reshuffling each when
     * shuffle is turned on, then updates the indicator, saves the mode and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String str) {
        Playlist playlist2;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Turning shuffle off does not call any reordering method here; only the mode field
            // changes.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist2 = this.audioService.getPlaylist();
        } else {
            playlist2 = null;
        }
        if (playlist2 != null) {
            playlist2.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when isIdenticalTo says it is not the
            // local playlist, so a playlist reached through both fields is not shuffled a second
            // time. With no local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist2.isIdenticalTo(this.playlist) : true)) {
                playlist2.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * SHUFFLE only recolours the button and keeps whatever drawable it already shows; SEQUENTIAL
     * resets the drawable as well.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int i2;
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    i2 = this.unselectedColor;
                    break;
                case SHUFFLE:
                    i2 = this.selectedColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(i2, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the current playlist to the manager's static slot, then asks it to write the JSON
     * file. The PLAYLIST_SAVED reply needs no action in PlaylistManagerReceiver.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.action.SAVE", null, this, Audio514617_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514617_playlist.json");
        Audio514617_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Saves the first fully visible row for refreshList, plus the playlist's player state and
     * current index, into this activity's private preferences.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example on an empty list or when no row fits entirely on screen, is
            // stored as row 0.
            if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Copies the current track position from the service's playlist into a freshly loaded playlist
    // and hands the loaded playlist to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Nothing happens without a bound service or a loaded playlist. A service with no playlist
        // skips the index matching but still receives the loaded one below.
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds the local playlist, no index mapping is needed,
                // and only the playback state is copied.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    // A service playing an unrelated playlist keeps it, and the loaded playlist is
                    // not handed over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index no longer points at the item it is playing, the
                    // item is looked up in the loaded playlist, first as an item and then by uri.
                    // For example, a playing uri at index 3 of the old list that sits at index 5
                    // of the new one yields 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves the loaded playlist's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = this.audioService.getState();
            }
            // startPosition is reset to 0 together with the hand-over.
            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * path the cache service reports. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.cacheService != null && filename != null && filename.length() > 0 && new File(this.cacheService.getCachedPath(filename)).exists();
    }

    /**
     * A null uri returns false, which sends the item straight to the info dialog with empty
     * metadata.
     */
    private boolean differsFromLastBadHtml(String str) {
        return str != null && !str.equals(this.lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year)", leaving out any empty part and omitting the brackets
     * when all three are empty. For example, title "Song", artist "A", no album and year "1999"
     * give "Song (A, 1999)". A shareable uri is appended after a space, and the result is wrapped
     * in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String str2 = audioItem.title;
            if (str2 != null && str2.length() > 0) {
                String str3 = audioItem.artist;
                String str4 = audioItem.album;
                String str5 = audioItem.year;
                boolean z = str3 != null && str3.length() > 0;
                boolean z2 = str4 != null && str4.length() > 0;
                boolean z3 = str5 != null && str5.length() > 0;
                // With none of artist, album or year, the title stays bare.
                if (z || z2 || z3) {
                    String str6 = str2 + " (";
                    if (z) {
                        str6 = str6 + str3;
                        if (z2) {
                            str6 = str6 + ", " + str4;
                        }
                        if (z3) {
                            str6 = str6 + ", " + str5;
                        }
                    } else if (!z2) {
                        if (z3) {
                            str6 = str6 + str5;
                        }
                    } else {
                        String str7 = str6 + str4;
                        if (z3) {
                            str7 = str7 + ", " + str5;
                        }
                        str6 = str7;
                    }
                    str2 = str6 + ")";
                }
                if (audioItem.hasSharableUri()) {
                    if (str2.length() > 0) {
                        str2 = str2 + " ";
                    }
                    str = str2 + audioItem.uri;
                } else {
                    str = str2;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                str = audioItem.uri;
            }
        }
        // A null or untitled-and-uriless item still passes through the listening_to format, with
        // an empty string inside.
        return getString(R.string.listening_to, new Object[]{str});
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(str);
                this.toast.show();
            }
        }
    }

    /**
     * Rebuilds the player controls from the service. When the service is missing or holds another
     * playlist, everything resets to zeros and the no_track title. Otherwise the seek range,
     * position, times, title and buttons come from the service, and the progress loop starts if it
     * is playing.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The adapter redraw below depends on recyclerView, which onCreate sets.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            this.seekBar.setEnabled(true);
            // Before the player is prepared there is no duration, so only the progress resets.
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // A title already set by a broadcast is kept; only a missing view, missing text or
                // the no_track placeholder is replaced by the service's now-playing text.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Each call that finds playback running posts the progress updater again.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is installed again on every refresh; it replaces the previous one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    // Only touches from the user seek, so the updater's own setProgress calls
                    // never feed back into the service. When the service holds another playlist,
                    // the label still follows the drag but no seek happens.
                    if (z && Audio514617.this.audioService != null) {
                        if (Audio514617.this.isPlayingPlaylist()) {
                            Audio514617.this.audioService.seekTo(i);
                        }
                        Audio514617.this.setCurrentTime(TimeFormatter.format(i));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The final button state comes from the service's own isPlaying, which overrides the
            // choice made in the prepared branch.
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when z is true and the service
     * holds this playlist.
     */
    private void updatePlayPauseButtons(boolean z) {
        boolean isPlayingPlaylist = z && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's. It does not check
     * whether audio is actually playing, so a paused or stopped service on this playlist also
     * counts.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ? false : true;
    }

    /**
     * Puts the label back to VISIBLE after stopping the blinker, which may have left it hidden
     * mid-cycle.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Receives fetched metadata for an item. It clears the fetch state at once, then on the main
     * thread closes progress dialog 3 and shows dialog 2 with the title, stream statistics and
     * description.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        // Posting moves dialog work onto the main thread.
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String string;
                    // removeDialog discards the progress dialog rather than just hiding it, so the
                    // next fetch builds it again.
                    Audio514617.this.removeDialog(3);
                    // Null metadata, or the TrackMetadata.empty() instance itself (compared by
                    // reference), leaves only the item title and no statistics.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        Audio514617.this.trackInfoTitle = audioItem.title;
                        string = "";
                    } else {
                        String property = System.getProperty("line.separator");
                        int length = trackMetadata.getSongTitle().length();
                        // With a song title, the title becomes "title", two line breaks, then the
                        // song title. For example, "Radio" with song "Jazz" gives "Radio\n\nJazz" on a
                        // system whose separator is "\n".
                        Audio514617.this.trackInfoTitle = length > 0 ? audioItem.title + property + property + trackMetadata.getSongTitle() : audioItem.title;
                        // The statistics text is five lines: online or offline from a non-zero
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate, joined with the system line separator.
                        string = Audio514617.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property + Audio514617.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)}) + property + Audio514617.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)}) + property + Audio514617.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)}) + property + Audio514617.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)});
                    }
                    Audio514617.this.trackInfoShoutcast = string;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this dialog.
                    Audio514617.this.trackInfoArtist = "";
                    Audio514617.this.trackInfoAlbum = "";
                    Audio514617.this.trackInfoYear = "";
                    Audio514617.this.trackInfoDescription = audioItem.description;
                    // The dialog reopens scrolled to the top for newly fetched info.
                    Audio514617.this.trackInfoScrollY = 0;
                    Audio514617.this.showingTrackInfo = true;
                    Audio514617.this.showDialog(2);
                    Audio514617.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Resolves the control colours and applies them to every player control. The shuffle and
     * repeat indicators start in unselectedColor until their update methods run.
     */
    private void applyToolbarTheme(int color) {
        // -1 means no colour was supplied, so the toolbar theme's text colour is used. When the
        // theme attribute is missing, selectedColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.selectedColor = color;
            }
        } else {
            this.selectedColor = color;
        }
        // unselectedColor falls back to selectedColor and is replaced by a secondary colour
        // derived from the toolbar theme when that theme exists.
        this.unselectedColor = this.selectedColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.unselectedColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.selectedColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.selectedColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.selectedColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.selectedColor);
        }
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status expands again, while SAVED
     * reloads the file with a maximum age of 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        int i2 = 0;
        // i2 is used as a flag here: 1 when the status is EXPANDED.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio514617_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                i2 = 1;
            }
            if (i2 != 0) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, reads any autoplay
     * request, then either starts loading or building the playlist or waits on a manager that is
     * already busy, and finally sets up the volume stream, the ad, the rotation and the colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514617_activity_title);
        // The controls come from a ViewStub. When inflation returns null, the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id from its own XML.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // recyclerView is used without a null check here and in later handlers, so the layout must
        // contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolved once and kept across calls.
        if (this.defaultColor == -1) {
            this.defaultColor = AppColors.getThemeId(this);
        }
        boolean z = false;
        // Restores the dialog content, the title, the menu flags and any parked permission request
        // saved by onSaveInstanceState.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                z = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            // A restored title is shown at once, before any service has connected.
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
            this.permissionRequestCode = bundle.getInt("PermissionRequestCode", -1);
            this.permissionItemIndex = bundle.getInt("PermissionItemIndex", -1);
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // A manager that is already loading or expanding is left alone and no second request
        // starts here.
        if (!Audio514617_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio514617_track_types, R.array.Audio514617_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when track info was showing or being fetched, and 86400000
                // ms (24 hours) otherwise.
                loadPlaylist((this.showingTrackInfo || z) ? 0L : 86400000L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, with the
                // saved modes, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio514617/playlist_953766_833103_514617";
                Playlist.PlaylistBuilder source = playlistBuilder.fromResources(this, R.array.Audio514617_track_files, R.array.Audio514617_track_titles, R.array.Audio514617_track_descriptions, R.array.Audio514617_track_types);
                source.source = Playlist.PlaylistSource.AUTOMATIC;
                source.shuffleMode = getSavedShuffleMode();
                source.repeatMode = getSavedRepeatMode();
                source.ownerClassName = getClass().getName();
                this.playlist = source.build();
                refreshList();
            }
        } else {
            // On a fresh start with a busy manager, the expandable and refresh flags are computed
            // here; on recreation they come from the bundle.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio514617_track_types, R.array.Audio514617_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // An expansion already in progress shows the spinner.
            if (Audio514617_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Reads the current screen rotation from the default display.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Applies the initial colours; onToolbarSwatchReady may apply them again later.
        applyToolbarTheme(-1);
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise the
     * stored trackInfoScrollY is not written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
        bundle.putInt("PermissionRequestCode", this.permissionRequestCode);
        bundle.putInt("PermissionItemIndex", this.permissionItemIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Marks that the activity is being recreated with retained state; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position on every pause so refreshList can return to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes every time the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem findItem = menu.findItem(R.id.shuffle_mode);
        if (findItem != null) {
            SubMenu subMenu = findItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                // SEQUENTIAL checks the off item, and any other mode checks the on item.
                MenuItem findItem2 = subMenu.findItem(savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (findItem2 != null) {
                    findItem2.setChecked(true);
                }
            }
        }
        MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
        if (findItem3 != null) {
            SubMenu subMenu2 = findItem3.getSubMenu();
            if (subMenu2 != null) {
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                int i2 = R.id.repeat_mode_off;
                // Anything other than ONE_TRACK or ALL_TRACKS keeps the off item.
                switch (savedRepeatMode) {
                    case ONE_TRACK:
                        i2 = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        i2 = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem findItem4 = subMenu2.findItem(i2);
                if (findItem4 != null) {
                    findItem4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The refresh item only exists here, so a spinner requested before the menu was built
     * (progressPending) is started now. Without a refresh action, refreshItem stays null and
     * start/stop only track the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                findItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set; otherwise it is removed and
        // refreshItem is nulled.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * z marks the item as handled. Unhandled items, including the shuffle choices and repeat
     * choices made without a playlist, go to the superclass after their effect has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean z;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (menuItem.getItemId()) {
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                z = true;
                break;
            // The scroll position is saved before the playlist is rebuilt.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                z = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                z = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                z = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    z = true;
                    break;
                }
                z = false;
                break;
            // The share text prefers the prepared service's now-playing text plus a shareable uri,
            // then the local playlist's current item, and lastly the app name wrapped in
            // listening_to.
            case R.id.share:
                String str = "";
                // An unprepared or missing service falls back to the local playlist's current
                // item.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        str = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (!(currentTitle == null || currentTitle.length() <= 0 || currentTitle.equals(getString(R.string.no_track)))) {
                        str = getString(R.string.listening_to, new Object[]{currentTitle});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasSharableUri()) {
                        if (str.length() > 0) {
                            str = str + " ";
                        }
                        str = str + currentItem.uri;
                    }
                }
                // An empty result, for example from a service showing only no_track with no
                // shareable uri, falls back to the app name.
                if (str.length() == 0) {
                    str = getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, this.defaultColor)});
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                startActivity(intent);
                z = true;
                break;
            // Stops playback through the service when bound; the item counts as handled either
            // way.
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                z = true;
                break;
            default:
                z = false;
                break;
        }
        if (!z) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * serviceBindRequested stops a second bind before onServiceConnected has run. Each receiver is
     * registered with LocalBroadcastManager and unregistered in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's return value, so a failed bind leaves it false and onStop
        // does not unbind.
        if (!this.cacheBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            this.cacheBound = bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when absent, so a start without a stop in between does not
        // register it twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter3);
            }
        }
        // Runs before any connection exists, so the controls first show the reset state until
        // onServiceConnected refreshes them.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, releases both bindings and all
     * receivers, and drops cached views and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio514617_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // Unbinds even when only a bind request is outstanding, and clears both flags so the next
        // onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // These views are looked up again after restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Group ids pick the action and item ids carry the track index: group 6 is track info, groups
     * 1 to 3 set sounds, 4 shares, and 11 to 19 are download and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 does not name a track, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Stores the item and opens progress dialog 3; onPrepareDialog starts the actual fetch.
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.gettingTrackItem = item;
                    showDialog(3);
                }
            }
            return true;
        }
        menuGroups:
        switch (groupId) {
            // Each sound group first needs write-settings permission and then storage permission;
            // a disabled group falls through to the final return true.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                        return true;
                    }
                    requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            // Shares the tapped track's description as plain text through a chooser of SEND
            // handlers.
            case 4:
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String buildNowPlayingText = buildNowPlayingText(item);
                            if (buildNowPlayingText.length() == 0) {
                                buildNowPlayingText = getString(R.string.listening_to, new Object[]{AppColors.getAppName(this, this.defaultColor)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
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
            default:
                switch (groupId) {
                    // Downloads a cacheable, non-live track and then plays it: the PLAY intent for
                    // this index is wrapped in a PendingIntent and given to the cache service, or
                    // sent with a DOWNLOAD intent when the cache service is not bound.
                    case 11: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code, since
                                // PendingIntents that differ only in extras would otherwise match
                                // and share extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = item.title;
                                Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX", Audio514617_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                                }
                                // A load intent for the playlist file travels along, so the play
                                // request can reload the playlist.
                                Intent loadIntent = Audio514617_PlaylistManager.createLoadIntent(this, "Audio514617_playlist.json");
                                playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (service != null) {
                                    if (this.cacheService != null) {
                                        this.cacheService.enqueueDownload(item.uri, false, true, service);
                                        // This break leaves only the inner switch, so the
                                        // analytics calls below still run.
                                        break;
                                    }
                                    Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                    break;
                                }
                                // A null PendingIntent means no playback can be scheduled, and the
                                // user is told.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Breaking the labelled switch skips the analytics calls and returns true
                        // at the end.
                        break menuGroups;
                    }
                    // Downloads without autoplay, either through the bound service or by starting
                    // it with AUTOPLAY false.
                    case 12: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.downloadFile(item.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Cancelling needs a bound cache service; otherwise the item is simply
                    // reported as handled.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                this.cacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Both groups start the tapped track through playTrackAt.
                    case 14:
                    case 15:
                        playTrackAt(itemId);
                        break;
                    // Pause and stop act only when the tapped row is the current track of the
                    // playlist the service holds.
                    case 16:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoStart(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break menuGroups;
                    // Resets a track's saved progress to 0. The current track of the service's
                    // playlist is also seeked to the start, and any other track only updates the
                    // cache record. The list redraws when anything changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean progressReset = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoStart(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                }
                                progressReset = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                                progressReset = true;
                            }
                            if (progressReset) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    }
                    // Deletes the cached file through the bound service, or by starting the
                    // service with a DELETE intent.
                    case 19: {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    // Groups outside this scheme are handed to the superclass.
                    default:
                        return super.onContextItemSelected(menuItem);
                }
                // Reached only from the download-and-play break and from the play groups 14 and
                // 15.
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        return true;
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION, is ignored.
     */
    @Override
    public void onTrackClick(int i2) {
        if (i2 >= 0) {
            playTrackAt(i2);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds one entry per enabled action, each with the track index as item id, which
     * onContextItemSelected reads back. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i2) {
        if (this.playlist != null && this.playlist.isValidIndex(i2)) {
            AudioItem item = this.playlist.getItem(i2);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, i2, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a phone radio, matching the check in
            // setRingtoneFromItem.
            if (this.ringtoneMenuEnabled && isPhoneAvailable()) {
                contextMenu.add(1, i2, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, i2, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, i2, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, i2, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Moves the local cursor, pushes the playlist to the service and asks it to play index i2. The
     * adapter must exist and return an item for that index, or nothing is sent to the service.
     */
    private void playTrackAt(int i2) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(i2);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = playlistAdapter != null ? playlistAdapter.getItem(i2) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", i2);
            startService(intent);
            // Nulling the view makes the refresh below replace the title with the service's
            // now-playing text.
            this.trackTitleView = null;
            // When the service is not bound yet, the same intent also binds it, and
            // onServiceConnected refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Turns AudioService broadcasts into control updates, but only while the service holds this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so they never touch this screen's
            // controls.
            if (!Audio514617.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button, and resets the position
                    // to zero.
                    case Preparing:
                        if (Audio514617.this.audioService != null) {
                            Audio514617.this.setTrackTitle(Audio514617.this.audioService.getNowPlayingText());
                        }
                        Audio514617.this.updatePlayPauseButtons(true);
                        Audio514617.this.stopBlinking();
                        if (Audio514617.this.seekBar != null) {
                            Audio514617.this.seekBar.setProgress(0);
                        }
                        Audio514617.this.setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the time label blinking.
                    case Paused:
                        Audio514617.this.updatePlayPauseButtons(false);
                        if (Audio514617.this.blinker != null) {
                            Audio514617.this.blinker.start();
                        }
                        break;
                    // Playing does a full refresh, which also restarts the progress loop.
                    case Playing:
                        Audio514617.this.refreshPlaybackUi();
                        Audio514617.this.updatePlayPauseButtons(true);
                        Audio514617.this.stopBlinking();
                        break;
                    // Stopped resets the position and buttons, and blanks a real title while
                    // leaving the no_track placeholder in place.
                    case Stopped:
                        if (Audio514617.this.seekBar == null) {
                            Audio514617.this.seekBar = (SeekBar) Audio514617.this.findViewById(R.id.seekbar);
                        }
                        if (Audio514617.this.seekBar != null) {
                            Audio514617.this.seekBar.setProgress(0);
                        }
                        Audio514617.this.setCurrentTime("0:00");
                        Audio514617.this.updatePlayPauseButtons(false);
                        Audio514617.this.stopBlinking();
                        if (Audio514617.this.statusText != null && !Audio514617.this.statusText.equals(Audio514617.this.getString(R.string.no_track))) {
                            Audio514617.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so they reflect the new playback state.
                RecyclerView.Adapter adapter = Audio514617.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position arrives in the broadcast, so no service call is needed.
                if (Audio514617.this.seekBar != null) {
                    int intExtra = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    Audio514617.this.seekBar.setProgress(intExtra);
                    Audio514617.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder.
                String stringExtra2 = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 == null || stringExtra2.length() == 0) {
                    stringExtra2 = Audio514617.this.getString(R.string.no_track);
                } else if (Audio514617.this.audioService != null && Audio514617.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio514617.this.statusText != null && !Audio514617.this.statusText.equals(Audio514617.this.getString(R.string.no_track))) {
                    // While the service is stopped, a real title is blanked instead of shown,
                    // matching the Stopped handling above.
                    stringExtra2 = "";
                }
                Audio514617.this.setTrackTitle(stringExtra2);
            } else if (!"com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action) && "com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED needs no action here, while an ERROR shows its message in the
                // title line.
                String stringExtra3 = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio514617.this.setTrackTitle(stringExtra3);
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
     * Applies playlist manager results: a loaded or expanded playlist replaces the local one, gets
     * the saved modes, is synced with the service and shown, and starts a cache sync.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String stringExtra;
            String action = intent.getAction();
            if ("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced: true when the service is bound
                // and either has no playlist or holds the one about to be replaced, so it follows
                // the new one below.
                boolean z = Audio514617.this.audioService != null && (Audio514617.this.audioService.getPlaylist() == null || Audio514617.this.audioService.getPlaylist().isSamePlaylist(Audio514617.this.playlist));
                Playlist.RepeatMode repeatMode = Audio514617.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio514617.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio514617_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio514617.this.playlist = loadedPlaylist;
                    // The saved preferences override the modes stored with the loaded playlist.
                    Audio514617.this.playlist.repeatMode = repeatMode;
                    Audio514617.this.playlist.shuffleMode = shuffleMode;
                    Audio514617.this.syncServicePlaylist(Audio514617.this.playlist);
                    Audio514617.this.refreshList();
                    Audio514617.this.startCacheSync();
                    Audio514617.this.updateShuffleIndicator(Audio514617.this.getSavedShuffleMode());
                    Audio514617.this.updateRepeatIndicator(Audio514617.this.getSavedRepeatMode());
                    // A freshly loaded playlist is written back at once with the new modes.
                    Audio514617.this.savePlaylistToFile();
                    if (z) {
                        Audio514617.this.audioService.setPlaylist(Audio514617.this.playlist);
                        Audio514617.this.audioService.startPosition = 0;
                    }
                    Audio514617.this.refreshPlaybackUi();
                    if (Audio514617.this.audioService != null && Audio514617.this.isPlayingPlaylist() && Audio514617.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio514617.this.blinker != null) {
                        Audio514617.this.blinker.start();
                    }
                }
            } else if ("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to rebuilding from resources.
                Audio514617.this.expandPlaylist();
            } else if ("com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except no save is sent, since the expand request
                // already asked the manager to save.
                boolean z2 = Audio514617.this.audioService != null && (Audio514617.this.audioService.getPlaylist() == null || Audio514617.this.audioService.getPlaylist().isSamePlaylist(Audio514617.this.playlist));
                Playlist.RepeatMode repeatMode2 = Audio514617.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio514617.this.getSavedShuffleMode();
                Playlist loadedPlaylist2 = Audio514617_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist2 != null) {
                    Audio514617.this.playlist = loadedPlaylist2;
                    Audio514617.this.playlist.repeatMode = repeatMode2;
                    Audio514617.this.playlist.shuffleMode = shuffleMode2;
                    Audio514617.this.syncServicePlaylist(Audio514617.this.playlist);
                    Audio514617.this.refreshList();
                    Audio514617.this.startCacheSync();
                    Audio514617.this.updateShuffleIndicator(Audio514617.this.getSavedShuffleMode());
                    Audio514617.this.updateRepeatIndicator(Audio514617.this.getSavedRepeatMode());
                    if (z2) {
                        Audio514617.this.audioService.setPlaylist(Audio514617.this.playlist);
                        Audio514617.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio514617.this.stopRefreshAnimation();
            } else if (!"com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.broadcast.ERROR".equals(action) && (stringExtra = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS")) != null) {
                // Among error statuses, only a failed expansion changes anything: it stops the
                // spinner.
                switch (PlaylistStatus.valueOf(stringExtra)) {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        Audio514617.this.stopRefreshAnimation();
                        return;
                    default:
                        return;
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
     * i2 of -1 leaves the controls background unchanged, and i3 of -1 makes applyToolbarTheme
     * resolve the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int i2, int i3) {
        if (i2 != -1) {
            this.toolbarColor = i2;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(i3);
    }

    /**
     * Builds the managed dialogs once: 2 is track info and 3 is the fetch progress. Their content
     * is filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int i2) {
        switch (i2) {
            case 2:
                // The inflated view is kept for onPrepareDialog and for saving its scroll
                // position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        Audio514617.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio514617.this.showingTrackInfo = false;
                    }
                }).create();
            // An indeterminate progress dialog, shown while a fetch for gettingTrackItem runs.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and discards the dialog, but only when a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio514617.this.trackInfoTask != null) {
                            Audio514617.this.trackInfoTask.cancel(true);
                            Audio514617.this.trackInfoTask = null;
                            Audio514617.this.gettingTrackItem = null;
                            Audio514617.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(i2);
        }
    }

    // Shows or hides a heading, separator line and text row of the track info dialog.
    private static void showInfoRow(View heading, View line, TextView text, String value) {
        // A null or empty value hides the heading, separator and text with GONE, so the row takes
        // no space.
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (text != null) {
                text.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch that matches the
     * item's kind, and that fetch later reaches showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int i2, Dialog dialog) {
        super.onPrepareDialog(i2, dialog);
        if (i2 == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                showInfoRow(this.trackInfoView.findViewById(R.id.artist_heading), this.trackInfoView.findViewById(R.id.artist_line), (TextView) this.trackInfoView.findViewById(R.id.artist_text), this.trackInfoArtist);
                showInfoRow(this.trackInfoView.findViewById(R.id.album_heading), this.trackInfoView.findViewById(R.id.album_line), (TextView) this.trackInfoView.findViewById(R.id.album_text), this.trackInfoAlbum);
                showInfoRow(this.trackInfoView.findViewById(R.id.year_heading), this.trackInfoView.findViewById(R.id.year_line), (TextView) this.trackInfoView.findViewById(R.id.year_text), this.trackInfoYear);
                showInfoRow(this.trackInfoView.findViewById(R.id.shoutcast_heading), this.trackInfoView.findViewById(R.id.shoutcast_line), (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text), this.trackInfoShoutcast);
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                showInfoRow(descriptionHeading, descriptionLine, descriptionView, this.trackInfoDescription);
                // The scroll position is restored only when a description is shown.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0 && descriptionView != null) {
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting waits until the dialog has laid out, so scrollTo has content to
                        // move through.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio514617.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (i2 == 3) {
            // Without an item, an error toast is posted instead of a fetch.
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri matches lastBadHtml opens with empty metadata instead of
                    // fetching again.
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        this.gettingTrackItem = audioItem;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio514617TrackMetadataListener(this, audioItem));
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackItem = audioItem;
                TrackInfoCallback tagListener = new Audio514617TrackInfoListener(this, audioItem);
                // An asset item's tags are read from the app's assets; other items are read from
                // their uri.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "audio" and uri
                        // "a.mp3" open "audio/a.mp3", while a null or empty folder uses the uri as
                        // it stands.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio514617TrackInfoFallback(this, audioItem));
                        }
                        return;
                    }
                }
                // Any other item has its tags read from its uri.
                StreamInfoTask uriTask = new StreamInfoTask(tagListener);
                this.trackInfoTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio514617TrackInfoErrorToast(this));
            }
        }
    }

    /**
     * Retries loading the ad into the same content layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
        }
        this.cacheTask = new CacheSyncTask();
        // The activity reference must be set before execute, since doInBackground reads it at
        // once.
        this.cacheTask.activity = this;
        this.cacheTask.execute();
    }

    // Brings the cache states of the playlist's tracks in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Holds the activity while the task runs; doInBackground reads its playlist and services
         * from the background thread.
         */
        Audio514617 activity;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                // allowsCaching, from NetworkPolicy.isStorageAvailable, decides whether a
                // downloaded entry may stay flagged. allowsCleanup, from isDownloadAllowed,
                // decides whether queued entries start downloading.
                boolean allowsCaching = NetworkPolicy.isStorageAvailable();
                boolean allowsCleanup = NetworkPolicy.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean matches = currentPlaylist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // A service on another playlist is compared against AudioItem.empty(), and the
                    // player-state step below also requires matches.
                    AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled on every track, so a newer sync replaces this
                    // one quickly.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isSameAs = track.isSameAs(current);
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A flagged entry whose file is missing, or whose storage is not
                                // available, loses its downloaded flag.
                                if (cacheItem.downloaded) {
                                    if (!(allowsCaching && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowsCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when allowed, except live
                                // streams and items that are not cacheable.
                                if (allowsCleanup && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isSameAs)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service. A track that is neither playing nor paused is left
                            // unchanged by this step.
                            if (matches && isSameAs) {
                                CacheItem.CacheState playerState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playerState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playerState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playerState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemStatus(uri, playerState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are brought in line with the
                    // files; no playback states are written.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A flagged entry whose file is present and allowed needs nothing,
                                // so the loop continues without marking a change.
                                if (cacheItem.downloaded) {
                                    if (allowsCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged entries in any state other than DOWNLOADED are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowsCaching && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // The flag tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when this sync was not cancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
