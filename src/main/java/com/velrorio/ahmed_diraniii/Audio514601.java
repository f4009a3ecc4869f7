/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and routes
 * every playback command to a bound AudioService through action intents. onCreate builds the
 * playlist directly from resource arrays, or asks the playlist manager service to load or expand
 * it; the result then comes back as a local broadcast. onStart binds the playback and cache
 * services and registers three local receivers, and onStop saves, unbinds and unregisters them, so
 * these calls must stay paired. The playlist field, audioService and the serviceBound and
 * serviceBinding flags are shared by the UI callbacks, the receivers and a background
 * CacheSyncTask that brings item cache states in line with files and the player. Setting a track
 * as a ringtone, notification or alarm sound first passes a write-settings check and then a
 * storage permission request. The pending choice is kept in pendingRequestType and
 * pendingTrackIndex until one of the result callbacks resumes it.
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

import com.velrorio.ahmed_diraniii.CacheItem.CacheState;
import com.velrorio.ahmed_diraniii.Playlist.RepeatMode;
import com.velrorio.ahmed_diraniii.Playlist.ShuffleMode;

/**
 * Acts as the click listener for the control buttons and for the adapter's track clicks and
 * context menus, which is why refreshPlaylistAdapter passes this activity to the adapter three
 * times.
 */
public class Audio514601 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener 
{
	/**
	 * Static, so its value is shared by every instance of this activity in the process rather than
	 * reset on recreation.
	 */
	private static boolean firstRun = true;

    /**
     * -1 means not yet resolved. onCreate fills it from AppColors.getThemeId, and the share paths
     * pass it to AppColors.getAppName for the fallback text.
     */
    int appTheme = -1;
    /**
     * Static helper that isParentReachable asks with the "material" key. One instance serves every
     * activity instance.
     */
    private static AndromoActivity.ThemeHelper parentChecker = new AndromoActivity.ThemeHelper();
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * instance state, and the no_track string is compared against it to decide whether a later
     * update may replace the title.
     */
    private String statusText;
    /**
     * Set only by onToolbarSwatchReady when it gets a real colour (not -1), and used as the
     * background of the music controls.
     */
    private int toolbarColor;
    
    //-- Ringtone request waiting for a permission
    private int pendingRequestType = -1;
    /**
     * Both pending fields are -1 when nothing is waiting. Otherwise the type is 1, 2 or 3
     * (ringtone, notification, alarm) and the index is a playlist position. Both are written to
     * instance state, so a permission or settings round trip survives recreation.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found lazily by id. updatePlayButtons keeps exactly one of play and pause visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    //-- Tints of the music controls
    private int primaryTint = 0xDFFFFFFF;
    /**
     * Used for the shuffle and repeat indicators in their inactive look. applyToolbarTint
     * recomputes it from primaryTint and the toolbar theme.
     */
    private int secondaryTint = 0xDFFFFFFF;
    //-- Binding with service
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. While it is false,
     * playTrack binds again instead of only refreshing the UI.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but no connection has arrived yet, so onStart does not
     * bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * The four item flags decide which context-menu entries onCreateTrackContextMenu adds, and
     * onContextItemSelected checks them again before acting on a selection.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;

    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean showShareMenu = true;

    /**
     * Assumed non-null after onCreate. Several methods call getAdapter on it without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * Supplies the scroll position saved under "listIndex" and is used again to restore it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while needsRefresh holds. showRefreshProgress expands its action view and
     * hideRefreshProgress collapses it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when progress was requested before the menu existed. onCreateOptionsMenu replays it,
     * and it is kept across recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. It is only true for a playlist
     * that can be expanded.
     */
    private boolean needsRefresh;
    /**
     * The playlist this screen shows. When the service already plays the same playlist, this field
     * is replaced with the service's instance so both share one object.
     */
    private Playlist playlist;
    //-- Saved state
    String trackInfoTitle;
    /**
     * These fields back the track info dialog. showTrackInfo fills them, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoDescription;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    boolean showingTrackInfo;
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched. It is non-null while the progress dialog is up, is stored
     * as a parcelable, and makes onCreate treat the info dialog as showing.
     */
    AudioItem gettingTrackInfoItem;

    /**
     * Computed with Playlist.isExpandable from the track type and file arrays. It decides whether
     * the playlist goes through the manager service's load, expand and save actions.
     */
    private boolean playlistExpandable;

    /**
     * onCreate always resets it to false. When it is true, the service connection and
     * refreshPlaylistAdapter start track 0.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding cacheHelper;

    /**
     * Reference taken from the cache service's binder in cacheConnection. Context actions fall
     * back to start intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;

    /**
     * Looked up again in updatePlaybackUi and cleared in onStop. The receiver and progressRunnable
     * skip their work while it is null.
     */
    private SeekBar seekBar;
    /**
     * The three text views are found lazily by their setters. onStop and playTrack clear
     * trackTitleView so the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /*
     * Posts the track info results on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The three receivers are created and registered in onStart, and unregistered and set to null
     * in onStop. A non-null value therefore means the receiver is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    private AudioServiceReceiver audioServiceReceiver;

    //-- Persisted properties
    private PlayerType playerType = PlayerType.STREAM;

    //-- Blinking of the current time while paused
    private boolean blinkVisible = false;

    /**
     * Each tick flips currentTimeView between visible and invisible, which makes the time blink
     * while playback is paused. blinkTimer.start is called for the Paused state, and stopBlinking
     * stops it and forces the view back to visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied, so the first tick after blinkVisible is
                // false hides the view and the next tick shows it.
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start, with -1 for none.
     * The first of refreshPlaylistAdapter or onServiceConnected to see it consumes it and resets
     * it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * The running cache sync, if any. startCacheSync cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text. With a title it reads title (artist, album, year), leaving out empty
     * parts, and adds the uri for URL items. For example, "Song" with artist "Band" and year "1999"
     * gives "Song (Band, 1999)". Without a title the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String describeNowPlaying(AudioItem item) {
        // With a null item, result stays empty and the method returns listening_to formatted with
        // an empty string.
        String result= "";
        if (item != null) {
            String title = item.title;
            if (null != title && (title.length() > 0)) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                // hasG, hasY and hasC mark a non-empty artist, album and year. Each missing part
                // is left out along with its comma.
                boolean hasG = null != artist && (artist.length() > 0);
                boolean hasY = null != album && (album.length() > 0);
                boolean hasC = null != year && (year.length() > 0);
                // Worked case: title "Song", album "LP", year "2001", no artist. The artist branch
                // is skipped and the album branch gives "Song (LP, 2001)". With only a year it
                // gives "Song (2001)".
                if (hasG || hasY || hasC) {
                    result += " (";
                    if (hasG) {
                        result += artist;
                        if (hasY) {
                            result += ", " + album;
                        }
                        if (hasC) {
                            result += ", " + year;
                        }
                    } else if (hasY) {
                        result += album;
                        if (hasC) {
                            result += ", " + year;

                        }
                    } else if (hasC) {
                        result += year;
                    }
                    result += ")";
                }
                // The uri is added only when hasSharableUri allows it, separated by a space.
                // result is never empty here because the title was non-empty.
                if (item.hasSharableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // With no title, the uri is used as is. An empty or null uri leaves result empty.
                String name = item.uri;
                if (null != name && (name.length() > 0)) {
                    result = item.uri;
                }
            }
        }
        // The listening_to format is applied in every case, so the returned text is never just the
        // bare title.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /*
     * If not granted already, request permission to write to external storage and at
     * the same time, stash action parameters so we can retry after the permission is granted.
     */
    private void setRingtoneWithStorage(final int typeCode, final int track) {
        // The pending fields are stored before the permission check, so the dialog listeners and
        // onRequestPermissionsResult can find the track again after the asynchronous permission
        // flow.
        pendingRequestType = typeCode;
        pendingTrackIndex = track;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Without the permission nothing is set now. The work resumes in
        // onRequestPermissionsResult, which gets the type code back as the request code.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Explain why we need this permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Display a dialog with rationale.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {

                            public final void onClick(
                                    android.content.DialogInterface dlg, 
                                    int button) {
                                switch (button) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType is used as the request code so
                                        // onRequestPermissionsResult can map the grant back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio514601.this, 
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                                                pendingRequestType);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A declined rationale clears the stash, so a later
                                        // settings result cannot resume this request.
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        }, 
                        new android.content.DialogInterface.OnCancelListener() {

                            // Dismissing the dialog by back or an outside touch clears the stash
                            // the same way as the negative button.
                            public final void onCancel(android.content.DialogInterface dlg) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
                        typeCode);
            }
        } else {
            // The request types are the context menu groups
            switch (typeCode) {
                // The codes 1, 2 and 3 match the context menu groups and map to the
                // RingtoneManager sound types. Any other code does nothing.
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request finished on this path, so the stash is cleared to keep onActivityResult
            // from repeating it.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     * 
     * @param maxAgeMillis   Maximum age passed on to the playlist manager
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles.
        final String key = "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.action.LOAD"; 
        Intent i = new Intent(key, null, this, Audio514601_PlaylistManager.class);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", 
                "Audio514601_playlist.json");
        // onCreate and onRestart pass 86400000 ms (24 × 60 × 60 × 1000, one day), or onCreate
        // passes 0 while the track info dialog is showing.
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                maxAgeMillis);
        startService(i);
        return;
    }
    
    /**
     * Called with the fetched metadata by the listeners created in onPrepareDialog, or directly
     * with empty metadata. It clears the task references at once, then on the handler it swaps the
     * progress dialog for the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared first so the progress dialog's cancel listener no longer finds a task to cancel
        // once results exist.
        metadataTask = null;
        gettingTrackInfoItem = null;
        
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // builds it again and its state does not carry over.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String s3 = "";
                    // Null or TrackMetadata.empty() leaves only the item title and an empty
                    // metadata block, which onPrepareDialog then hides.
                    if ((metadata == null) || (metadata == TrackMetadata.empty())) {
                        trackInfoTitle = item.title;
                    } else {
                        final String lineSep = System.getProperty("line.separator");
                        // Worked case: item title "Radio" and song title "Tune" give "Radio", two
                        // line separators, then "Tune". An empty song title keeps just "Radio".
                        trackInfoTitle = ((metadata.getSongTitle().length() == 0) ? 
                                item.title : item.title + lineSep + lineSep + metadata.getSongTitle());
                        // A non-zero status selects the online text. Four more lines follow, with
                        // listener counts, peak, maximum and bitrate, each ending in the platform
                        // line separator except the last.
                        s3 = getString((metadata.status != 0)? 
                                R.string.metadata_status_online : 
                                    R.string.metadata_status_offline) + lineSep; 
                        s3 += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        s3 += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep; 
                        s3 += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep;
                        s3 += getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = s3;
                    // Artist, album and year are blanked so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = ""; 
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting showingTrackInfo before showDialog lets onPrepareDialog fill the
                    // views, and lets onSaveInstanceState record that the dialog is open.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only applies primaryTint. Every other mode resets
     * the shuffle icon and applies secondaryTint. A missing view is ignored.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Applies the mode to the activity's playlist and to the service's playlist, refreshes the
     * indicator, persists the mode and shows msg when it is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        Playlist localPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
            if (ShuffleMode.SHUFFLE == mode) {
                // When both fields point at the same playlist object, it was already shuffled
                // above, so a second shuffle is skipped.
                if ((playlist == null) || (! localPlaylist.isIdenticalTo(playlist))) {
                    localPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key getShuffleMode reads, so the choice outlives
                // the playlist. commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    
    /**
     * OFF and unknown modes show the plain repeat icon in secondaryTint. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryTint.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * The service gets the mode through its setter, while the activity playlist's field is set
     * directly. The mode is saved under REPEAT_MODE for getRepeatMode. The options menu passes
     * null for msg, so no toast is shown from there.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }
    
	/**
	 * Called from code to display a dialog prompting to confirm an operation.
	 * 
	 * @param prompt Text to display in the message
	 * @param theListener Listener for the dialog buttons
	 * @param cancelListener Listener that's called if the user cancels rather than confirming
	 */
    private void showConfirmDialog(final String prompt, 
    		final android.content.DialogInterface.OnClickListener theListener, 
    		final android.content.DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons. Callers tell them apart by the BUTTON_POSITIVE or
        // BUTTON_NEGATIVE code they receive.
        AlertDialog.Builder bld = 
        		new AlertDialog.Builder(this);
        bld.setMessage(prompt)
		        .setPositiveButton(android.R.string.ok, theListener)
		        .setNegativeButton(android.R.string.cancel, theListener)
		        .setOnCancelListener(cancelListener)
		        .create().show();
    }
    /**
     * The pause button shows only while the service plays and its playlist is this one. Playback
     * of another playlist leaves the play button visible here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Checks whether the given contents differ from the last bad HTML seen.
	 * 
	 * @param contents Page contents to check
	 * @return true if the contents are not null and differ from the last bad HTML
	 */
	private boolean isNewBadHtml(String contents) {
		return ((contents != null) && (! contents.equals(lastBadHtml)));
	}

	/**
	 * Restored from and saved to instance state under the "LastBad7Html" key. It is volatile
	 * because it may be read from a thread other than the UI thread.
	 */
	volatile String lastBadHtml;
    /**
     * The running metadata fetch. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Used on API 23 and later when the app cannot write system settings. The positive button
     * opens the system write-settings screen for this package, and onActivityResult resumes the
     * stashed request.
     */
    private void showWriteSettingsDialog(final int typeCode, final int track) {
        pendingRequestType = typeCode;
        pendingTrackIndex = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request), 
                new android.content.DialogInterface.OnClickListener() {

                    public final void onClick(android.content.DialogInterface dlg, int button) {
                        switch (button) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
                                // REQUEST_WRITE_SETTINGS lets onActivityResult pick out this
                                // return from the settings screen.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new android.content.DialogInterface.OnCancelListener() {

                    public final void onCancel(android.content.DialogInterface arg0) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }
    
    /**
     * Null or empty messages are dropped. The first call creates the toast, and later calls only
     * change its text and show it again.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * swatchColor -1 means no swatch, so primaryTint falls back to the text colour of the toolbar
     * theme. If no toolbar theme resolves either, the current primaryTint stays.
     */
    private void applyToolbarTint(int swatchColor) {
        if (swatchColor != -1) {
            primaryTint = swatchColor;
        } else {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
                primaryTint = ThemeUtils.getTextColor(toolbarContext);
            }
        }
        // secondaryTint starts equal to primaryTint and keeps that value when no toolbar theme
        // resolves.
        secondaryTint = primaryTint;

        // The toolbar theme is resolved again because the first lookup only ran in the fallback
        // branch.
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
            secondaryTint = ThemeUtils.getSecondaryColor(toolbarContext, primaryTint);
        }
        
        // Primary tint goes to the transport buttons, the title and both time labels. The shuffle
        // and repeat indicators get secondaryTint here, and their update methods tint them again
        // later.
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryTint);
        }
        final TextView t1 = (TextView)findViewById(R.id.time_current);
        if (t1 != null) {
            t1.setTextColor(primaryTint);
        }
        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView t2 = (TextView)findViewById(R.id.time_total);
        if (t2 != null) {
            t2.setTextColor(primaryTint);
        }
    }
    
    /*
     * Request to set selected item as a ringtone
     */
    private void setAsSound(final int track, final int type) {
        // Checks run in this order: external storage mounted, a playlist present, an item at the
        // index, not a live stream, and a phone radio for ringtones. Each failure shows its own
        // long toast.
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            AudioItem item = null;
            Playlist pl = playlist;
            if (pl != null) {
                // An index out of range leaves item null, which leads to the could-not-get-item
                // toast instead of an exception.
                if (pl.isValidIndex(track)) {
                    item = pl.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) { 
                        Toast.makeText(this, 
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), 
                                Toast.LENGTH_LONG).show();
                    } else if (! hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type)) {
                        Toast.makeText(this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The work runs in SetRingtoneService, which gets the item, the playlist
                        // folder and the sound type. Its result comes back as a RINGTONE_SET or
                        // ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                        intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, 
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
                    Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Looks up the view once and caches it. Without the view, the text is dropped.
     */
    private void setTotalTime(String total) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total);
        }
    }
    
    /**
     * Nothing plays unless the adapter has an item at the index and audioService is connected. The
     * playlist's current index is still moved in any case.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        // The item is read through the adapter, so a missing adapter means nothing is played.
        final PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adp != null) {
            item = adp.getItem(track);
        }
        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist, a start position of 0 and autoStart off before
                // the play intent, so the intent's TRACK_INDEX decides what plays.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                final String key = audioService.getPlayAction();
                final Intent intent = new Intent(key, null, this, audioService.getClass());
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", track);
                startService(intent);
                // Cleared so the next setTrackTitle finds the title view again.
                trackTitleView = null;
                // While unbound, binding with the same play intent leads to onServiceConnected,
                // which updates the UI. When already bound, the UI is refreshed right away.
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();

                }
            }
        }
    }
    /**
     * Caches the lookup the same way setTotalTime does.
     */
    private void setCurrentTime(String current) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current);
        }
    }
    
    /**
     * Always returns "audio_event", because "Audio" is lowercased and "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Maps the three RingtoneManager types to labels for the error toasts and throws
     * IllegalArgumentException for any other code. setAsSound only passes those three types.
     */
    private String getTypeLabel(int typeCode) {
        int typeLabelCode;
        switch (typeCode) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabelCode = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabelCode = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabelCode = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        return getString(typeLabelCode);
    }
    /**
     * statusText is updated even when no title view exists, so a later check against no_track
     * still sees the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Hands the manager an empty placeholder playlist through the static setCurrentPlaylist, with
     * the same id as in onCreate and the saved modes. It then asks for expansion from the resource
     * arrays. SAVE_AFTER_EXPANDING is true, and the refresh progress stays until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status.
     */
    private void requestPlaylistExpand() {
        
        final String key = "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.action.EXPAND";
        // Uses the application context for the intent, unlike requestPlaylistLoad.
        Intent i = new Intent(key, null, 
                getApplicationContext(), Audio514601_PlaylistManager.class);
        Playlist.PlaylistBuilder bld = new Playlist.PlaylistBuilder(this);
        bld.id = "Audio514601/playlist_953766_833103_514601"; 
        bld.source = Playlist.PlaylistSource.AUTOMATIC;
        bld.shuffleMode = getShuffleMode();
        bld.repeatMode = getRepeatMode();
        bld.ownerClassName = this.getClass().getName();
        Playlist tempPlaylist = bld.build();
        Audio514601_PlaylistManager.setCurrentPlaylist(tempPlaylist);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", 
                R.array.Audio514601_track_files);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", 
                R.array.Audio514601_track_titles);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                R.array.Audio514601_track_descriptions);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                R.array.Audio514601_track_types);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", 
                "Audio514601_playlist.json");
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        showRefreshProgress();
    }
    
    /**
     * Creates the adapter on first use or gives the existing one the new playlist. It then
     * restores the saved scroll position and, once the service is connected, handles a pending
     * auto-play.
     */
    private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(
	        		this,
	        		this,
	        		this,
	        		playlist, R.layout.audio_list_row_audio514601));
		} else {
			PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();
			if (adp != null) {
				adp.setPlaylist(playlist);
			}
		}
    	int firstVisible = 0;
        // getPreferences is the activity's own file, separate from getAppPreferences.
        // savePlaylistState writes "listIndex" there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
        	firstVisible = prefs.getInt("listIndex", 0);
        	if (layoutManager != null) {
        		layoutManager.scrollToPosition(firstVisible);
        	}
        }
        if ((playlist != null) && (audioService != null)) {
        	boolean forSamePlaylist = false;
        	// A requested track starts only when the service is stopped, or paused on another
        	// playlist. Worked case: autoPlayTrack 3 with the service paused on this same playlist
        	// plays nothing, but autoPlayTrack still becomes -1.
        	if (autoPlayTrack >= 0) {
        		forSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && (! forSamePlaylist))) {
        			playTrack(autoPlayTrack);
        		}
				autoPlayTrack = -1;
        	} else if (startPlaybackPending) {
        		forSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && (! forSamePlaylist))) {
					playTrack(0);
				}
        	} else {
				// With nothing pending, the method returns without touching startPlaybackPending.
				return;
        	}
			startPlaybackPending = false;
        }
    }
    
    /**
     * Shared file that holds REPEAT_MODE and PLAYLIST_MODE for every playlist shown by this
     * activity.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);    	
    }
    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws IllegalArgumentException if the
     * stored name matches no constant. The fallbacks to the playlist, the service and OFF only run
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", 
            		Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same scheme as getRepeatMode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", 
            		Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Runs from onPause and before a refresh. It stores the first fully visible row, or 0 when
     * there is none, along with the playlist's player state and current index.
     */
    private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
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
     * True only when the service is connected, a playlist exists and the service's playlist counts
     * as the same one by isSamePlaylist, even if it is a different object.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = (audioService != null) && 
            (playlist != null) && 
            playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }
    
    /**
     * Before API 23 there is no write-settings gate, so the result is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * Defaults to true when no TelephonyManager is returned. It becomes false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == telMgr.getPhoneType()) {
                result = false;

            }
        }
        return result;
    }
    /**
     * When the menu item does not exist yet, refreshInProgress records the request so
     * onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            // Show the progress once the menu item is available
            refreshInProgress = true;
        }
    }

    /**
     * Clears refreshInProgress even when there is no menu item, so a later menu creation does not
     * show stale progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
    
    /**
     * The seek bar is looked up on every call because onStop clears it. The active branch syncs
     * duration, position, title and buttons with the service. Otherwise the controls go to the
     * no-track state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    final int totalPlayTime = audioService.getDuration();
                    // The seek bar range is the duration reported by the service, so progress and
                    // seekTo use the same units.
                    seekBar.setMax(totalPlayTime);

                    // The now-playing text replaces the title only when there is no view yet, no
                    // text, or the no_track text. A broadcast message already on screen is kept.
                    if ((trackTitleView == null) ||
                            (null == statusText) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPlayPosition = audioService.getCurrentPosition();
                    String s2;
                    // A position of -1 shows as 0 and "0:00". A total of -1 is shown the same way
                    // below.
                    if (currentPlayPosition != -1) {
                        seekBar.setProgress(currentPlayPosition);
                        s2 = TimeFormatter.format(currentPlayPosition);
                    } else {
                        seekBar.setProgress(0);
                        s2 = "0:00";
                    }
                    setCurrentTime(s2);
                    if (totalPlayTime != -1) {
                        s2 = TimeFormatter.format(totalPlayTime);
                    } else {
                        s2 = "0:00";
                    }
                    setTotalTime(s2);
                    if (audioService.isPlaying()) {
                        // While playing, progressRunnable takes over and posts itself every 1000
                        // ms until the service stops playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                // A fresh listener replaces the previous one on each call. Only user drags act on
                // it.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress, 
                            boolean fromUser) {
                        // The seek goes to the service only when it plays this playlist, but the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));

                        }                            
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        
                    }
                    
                }); // end call to setOnSeekBarChangeListener
                
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                // Update the UI
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(this.getString(R.string.no_track));
                stopBlinking();
                // The list is redrawn so rows lose any playing state once the service no longer
                // plays this playlist.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylistToService() {
        // The manager reads the playlist from the static setCurrentPlaylist slot, so that slot
        // must be set before the intent is started. The reply is a PLAYLIST_SAVED broadcast.
        final String key = "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.action.SAVE";
        Intent i = new Intent(key, 
                null, 
                this, 
                Audio514601_PlaylistManager.class);
        i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", 
                "Audio514601_playlist.json");
        Audio514601_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the current track
     * where the service plays the same playlist.
     */
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. Without a service playlist, the new
        // list is handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service holds the activity's own playlist object, index matching is
                // skipped and only the state is copied.
                if (! servicePlaylist.isIdenticalTo(playlist)) {
                    // A different playlist in the service returns early, so the service keeps
                    // playing its own list and is not given this one.
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // When the service's index is -1 or no longer points at the item it plays, the
                    // item is looked up in the new list, first by equality and then by uri. Worked
                    // case: the service plays uri U at index 5, and U sits at 2 in the new list,
                    // so the new list's current index becomes 2.
                    if ((index == -1) || 
                            ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so its rows show the right
                // state once it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting startPosition makes the next play start at the beginning, not at a
            // position saved for the old list.
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Nothing happens until the current time view has been looked up. Stopping then forces the
     * view visible, so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Polls the service position once a second while playing. It stops rescheduling as soon as
     * isPlaying turns false, and the service and seek bar must both be present for it to run.
     */
    private Runnable progressRunnable = new Runnable() {
        
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {

        @SuppressWarnings("synthetic-access")
		public final void onServiceConnected(ComponentName cls, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service comes from its serviceRef, so
            // any other binder type would throw ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Now update the UI
            updatePlaybackUi();
            // Blinking resumes after reconnecting to a service that is paused on this playlist.
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
            	if (blinkTimer != null) {
            		blinkTimer.start();

            	}
            }
            
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one gets this playlist. A service with
				// the same playlist lends its own instance, so both sides share indexes and state.
				if ((servicePlaylist == null) || servicePlaylist.size() == 0) {
        			audioService.setPlaylist(playlist);
        			audioService.startPosition = 0;
        			audioService.setAutoStart(false);
        		} else if (playlist.isSamePlaylist(servicePlaylist)) {
        			playlist = servicePlaylist;
                    audioService.startPosition = 0;
        			audioService.setAutoStart(false);
        			PlaylistAdapter adp = (PlaylistAdapter)recyclerView.getAdapter();
        			if (adp != null) {
        				adp.setPlaylist(playlist);
        			}
        		}

        		// Same auto-play rule as refreshPlaylistAdapter: the requested track plays only if
        		// the service is stopped, or paused on another playlist, and the request is
        		// consumed either way.
        		if (autoPlayTrack >= 0) {
        			if (audioService.isStopped() || (audioService.isPaused() && (! playlist.isSamePlaylist(audioService.getPlaylist())))) {
        				playTrack(autoPlayTrack);
        			}
        			autoPlayTrack = -1;
        			startPlaybackPending = false;
        		} else if (startPlaybackPending) {
        			// Unlike refreshPlaylistAdapter, this path starts track 0 without checking the
        			// service's state.
        			playTrack(0);
        			startPlaybackPending = false;
        		}
            }
            // The indicators are refreshed from the saved preferences once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @SuppressWarnings("synthetic-access")
		public final void onServiceDisconnected(ComponentName cls) {
            // Only the flag is reset. audioService keeps its reference until onDestroy.
            serviceBound = false;

        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @SuppressWarnings("synthetic-access")
		public final void onServiceConnected(ComponentName cls, IBinder binder) {
            // Switches the cache service to the shared queue file and calls mergeAndDelete with
            // the activity-specific file name, then starts a cache sync now that the service is
            // available.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            String queueName = "audio_cache.dat";
            audioCacheService.switchCurrentFile(queueName);
            final String AUDIO514601_CACHE_DATA_FILENAME = "Audio514601_cache.dat";
			audioCacheService.mergeAndDelete(AUDIO514601_CACHE_DATA_FILENAME);
            startCacheSync();
        }

        @SuppressWarnings("synthetic-access")
		public final void onServiceDisconnected(ComponentName cls) {
            // audioCacheService itself is not cleared here, so code that checks it against null
            // still sees the old reference.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Track info and its progress
     * dialog must keep different ids.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /*
     * Context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound,
     * 4 share, 6 track info. The item id is the track index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid index or a missing playlist produces an empty menu. A null item still gets
        // the sound and share entries, but no track info entry.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which matches the check in setAsSound.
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
        return getString(R.string.Audio514601_activity_title);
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
        // Parent class names come from a resource array, which the base activity can use for
        // parent navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ThemeHelper with the "material" key.
        return parentChecker.isReachable(this, "material");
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
     * Back from the system write-settings screen. If permission is now granted and both pending
     * values are set, the request continues with the storage step. Otherwise the stash is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithStorage(pendingRequestType, pendingTrackIndex);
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

    /**
     * Routes each control to an intent for the service or to a local playlist change. Taps on
     * unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and resumes at the playlist's
                    // current index, or 0 when there is no playlist, with PLAYER_TYPE 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", 
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When the service plays this playlist, it moves the track itself. Otherwise only
                // the local cursor moves and the list is redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adp = recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE using the saved mode.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index and the group selects the action. Id -1 and unknown groups go
     * to the base class, and every handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The progress dialog is shown here. onPrepareDialog starts the actual fetch for
            // gettingTrackInfoItem.
            case 6: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        selected.type.isLiveStream();
                        gettingTrackInfoItem = selected;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Groups 1 to 3 check write settings first. Only then does setRingtoneWithStorage
            // check storage, so both grants are needed before setAsSound runs.
            case 1: {
                if (showRingtoneItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithStorage(1, itemId);
                    } else {
                        showWriteSettingsDialog(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (showNotificationItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithStorage(2, itemId);
                    } else {
                        showWriteSettingsDialog(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (showAlarmItem) {
                    if (canWriteSettings()) {
                        setRingtoneWithStorage(3, itemId);
                    } else {
                        showWriteSettingsDialog(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (showShareItem) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            // describeNowPlaying always wraps its result in listening_to, so the
                            // app-name fallback only applies if that format gives an empty string.
                            String text = describeNowPlaying(selected);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppColors.getAppName(this, appTheme));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
            // Group 11 downloads a cacheable, non-live track and starts playback when done. The
            // play request travels as a PendingIntent to the service, along with a second
            // PendingIntent that reloads the saved playlist.
            case 11: {
                // Download the track into the cache and play it when done
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isCacheable() && ! selected.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Pending intents that differ only in extras would otherwise resolve to
                        // the same one, and an earlier download would start the wrong track.
                        int requestCode = IdGenerator.next();
                        Playlist current = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", 
                                null, this, AudioService.class);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                        if (current != null) {
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", current.id);
                        }
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX", 
                                Audio514601_PlaylistManager.getActionPrefix());
                        if ((title != null) && ! title.isEmpty()) {
                            playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio514601_PlaylistManager.createLoadIntent(this, 
                                "Audio514601_playlist.json");
                        playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT", 
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 uses the default PendingIntent behaviour. A null result ends the
                        // action with an error toast before any download is queued.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the download directly. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY true carries the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selected.uri, false, true, service);
                        } else {
                            Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", service);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only, with AUTOPLAY false. It returns as soon as one of the two paths has
            // been taken.
            case 12: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if ((selected != null) && selected.isCacheable() && ! selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(selected.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", 
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service. There is no intent fallback.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                return true;
            }
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service plays. Other rows are ignored.
            case 16: {
                if ((audioService != null) && (playlist != null) 
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null) 
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }
            // For the playing track, this seeks to 0 and resets the stored progress. For any other
            // row, only the stored progress in the cache is reset. The list is redrawn when either
            // path ran.
            case 18: {
                // Rewind the track
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the cached file directly when bound, or through a DELETE intent to the cache
            // service.
            case 19: {
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selected.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", 
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", selected.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: super.onCreate must run first so the content view exists for the lookups
        // below, and the broadcast manager must exist before onStart registers receivers.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio514601_activity_title);
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            // A stub that inflates to null is hidden so it takes no space.
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
        
        ImageButton btn = null;
        // Every control button routes to onClick. Missing buttons are skipped.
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
        btn = (ImageButton)findViewById(R.id.prev);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.next);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        btn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (btn != null) {
        	btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appTheme == -1) {
            appTheme = AppColors.getThemeId(this);
        }
        // This local shadows the field. It is also set when a fetch was in progress, which affects
        // the load's max age below.
        boolean showingTrackInfo = false;
        // If the activity was recreated, restore its UI state first
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	//-- Metadata
        	this.showingTrackInfo = showingTrackInfo;
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");

        	gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	if (gettingTrackInfoItem != null) {
        		showingTrackInfo = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The assignment restores statusText, and the title is set only when a saved text
			// exists.
			if (null != (statusText = savedInstanceState.getString("StatusText"))) {
				setTrackTitle(statusText);
			}
			//-- Refresh
        	refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.
            		getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        	pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
        	pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation does not replay it.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;
    	// If the manager is already loading, this branch is skipped and the playlist arrives later
    	// by broadcast.
    	if (! Audio514601_PlaylistManager.isLoading(this)) {
    		playlistExpandable = Playlist.isExpandable(this, 
    				R.array.Audio514601_track_types,
    				R.array.Audio514601_track_files);
    		if (playlistExpandable) {
    			needsRefresh = true;
    			// Populate the list with what we last had, updating after new data are fetched
    			boolean forceUpdate = (! (this.showingTrackInfo || showingTrackInfo));
    			long maxAgeMillis = (forceUpdate ? 86400000L : 0);
    			requestPlaylistLoad(maxAgeMillis);
    		} else {
    	        // A playlist that cannot be expanded is built directly from the four resource
    	        // arrays, with the saved modes, and shown at once.
    	        Playlist.PlaylistBuilder bld = new Playlist.PlaylistBuilder(this);
    	        bld.id = "Audio514601/playlist_953766_833103_514601";
    			bld = bld.fromResources(this, 
    					R.array.Audio514601_track_files,
    					R.array.Audio514601_track_titles,
    					R.array.Audio514601_track_descriptions,
    					R.array.Audio514601_track_types);
    	        bld.source = Playlist.PlaylistSource.AUTOMATIC;
    	        // Load the repeat and shuffle mode from preferences
    	        bld.shuffleMode = getShuffleMode();
    	        bld.repeatMode = getRepeatMode();
    	        bld.ownerClassName = this.getClass().getName();
    			playlist = bld.build();
    			refreshPlaylistAdapter();
    		}
    	} else {
          // On recreation during a load, the restored expandable and refresh flags are kept. On a
          // fresh start they are computed again.
          if (savedInstanceState == null) {
        	  playlistExpandable = Playlist.isExpandable(this, 
                      R.array.Audio514601_track_types,
                      R.array.Audio514601_track_files);  
        	  needsRefresh = playlistExpandable;
          }
    		if (Audio514601_PlaylistManager.isExpanding(this)) {
    			showRefreshProgress();
    		}
    	}
    	// Hardware volume keys adjust the music stream while this activity is in front.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Set up Ads or hide them
		AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();

        }
        applyToolbarTint(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface arg0,
                                    int arg1) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // treated as open after recreation.
                                showingTrackInfo = false;
                            }
                            
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                            
                        })
                        .create()
                        ;

                return dlg;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog bar = new ProgressDialog(this);
                bar.setMessage(getString(R.string.getting_track_info));
                bar.setIndeterminate(true);
                // Cancelling aborts the running fetch with interruption and removes the dialog so
                // it is rebuilt next time. The cancel does nothing when no task is set.
                bar.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface arg0) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return bar;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Both share-item checks test the same item, which is then shown as an action with the
        // share icon.
        if (showShareMenu) {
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
        // The refresh item is kept only for an expandable playlist. A progress request recorded
        // earlier is replayed once the item exists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);     
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
        	refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class overload that takes the inflater and a boolean flag, instead of the
        // platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
		AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }
    @Override
    protected void onDestroy() {
        // The task is cancelled and the service reference dropped here. Unbinding has already
        // happened in onStop.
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
        int id = item.getItemId();
        boolean isCurrent = false;
        switch (id) {
            case R.id.repeat_mode_off: {
            	// Repeat choices count as handled only when a playlist exists. Otherwise they go
            	// to the base class. Shuffle choices do not set isCurrent, so the base class also
            	// sees them.
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.OFF, null);
            		isCurrent = true;
            	}
            }
            break;
            case R.id.repeat_mode_single: {
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ONE_TRACK, null);
            		isCurrent = true;
            	}
            }
            break;
            case R.id.repeat_mode_all: {
            	if (playlist != null) {
            		setRepeatMode(RepeatMode.ALL_TRACKS, null);
            		isCurrent = true;
            	}
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                }
            break;
            case R.id.goto_current_track: {
                isCurrent = true;
                Toast.makeText(this, 
                        R.string.no_current_track, 
                        Toast.LENGTH_LONG).show();
            }
            break;
            case R.id.refresh: {
            	savePlaylistState();
            	requestPlaylistExpand();
                Audio514601.getEventName();
                getActivityTitleForAnalytics();
                isCurrent = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), 
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } isCurrent = true;
            break;
            // The service's now-playing text is used when it is prepared, with the uri added when
            // it can be shared. Otherwise the playlist's current item is described. The app name
            // is the last resort.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String s = audioService.getNowPlayingText();
                    if ((s != null) && (s.length() > 0)) {
                        if (! s.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, s);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.hasSharableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeNowPlaying(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String nextTitle = AppColors.getAppName(this, appTheme);                
                    text = getString(R.string.listening_to, nextTitle);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            isCurrent = true;
            break;
        }
        if (! isCurrent) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }
    @Override
    protected void onPause() {
        // Saving in onPause keeps the scroll position and current track even if the process ends
        // before onStop.
        super.onPause();
        savePlaylistState();
        retaining = false; // until proven otherwise
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Sets the title, falling back to track_has_no_title. Each further section (artist,
            // album, year, stream details, description) shows its heading, divider and text only
            // when its value is non-empty, and is hidden otherwise.
            case DIALOG_TRACK_INFO: {
            	if (showingTrackInfo && (trackInfoView != null)) {
                    TextView txv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (txv != null) {
                        txv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle : 
                                getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    txv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txv != null) {
                            txv.setText(trackInfoArtist);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    txv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txv != null) {
                            txv.setText(trackInfoAlbum);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    txv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txv != null) {
                            txv.setText(trackInfoYear);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    txv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txv != null) {
                            txv.setText(trackInfoShoutcast);
                            txv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    txv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (txv != null) {
                            txv.setText(trackInfoDescription);
                            txv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // Scrolling right away could be clamped to the old content height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (txv != null) {
                            txv.setVisibility(View.GONE);
                        }
                    }
            	}
            	break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Starts the fetch that fits the item. It only runs while the progress dialog is
                // prepared, and each path ends in showTrackInfo or one of the posted error
                // runnables.
                AudioItem podcastItem = gettingTrackInfoItem;
                if (podcastItem != null) {
                	// For live streams, a metadata fetch runs only when isNewBadHtml accepts the
                	// uri. Otherwise the dialog is filled at once with empty metadata.
                	if (podcastItem.type.isLiveStream()) {
                		if (isNewBadHtml(podcastItem.uri)) {
                			gettingTrackInfoItem = podcastItem;
                			TrackDownloadListener listener = new TrackDownloadListener(this, podcastItem);
                			MetadataFetchTask task = new MetadataFetchTask(listener);
                			metadataTask = task;
                            task.execute(new String[] { podcastItem.uri });
                		} else {
                            showTrackInfo(podcastItem, TrackMetadata.empty());
                		}
                	} else {
                    	gettingTrackInfoItem = podcastItem;
                        TrackInfoListener listener = new TrackInfoListener(this, podcastItem);
                        if (podcastItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String filePath = podcastItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                String s;
                                // Worked case: folder "music" and uri "a.mp3" open "music/a.mp3"
                                // from the assets. With a null or empty folder, "a.mp3" is opened
                                // directly.
                                if ((folder == null) || "".equals(folder)) {
                                    s = filePath;
                                } else {
                                    s = folder + "/" + filePath;
                                }
                                task.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                metadataTask = null;
                                gettingTrackInfoItem = null;
                                Handler h = handler;
                                if (h != null) {
                                    h.post(new TrackInfoFallback(this, podcastItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(new String[] { podcastItem.uri });
                        }
                	}
                } else {
                    // Without an item, an error toast is posted instead of leaving the progress
                    // dialog open.
                    Handler h = handler;
                    if (h != null) {
                        h.post(new TrackInfoErrorToast(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu item active according to the current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? 
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                    break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                    break;
                    default:
                        id = R.id.repeat_mode_off;
                    break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) {
        // The request codes are the context menu groups
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The stash is cleared after every result, granted or not and for any request code, so one
        // request resumes at most once.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart. The manager's status decides whether to
        // expand again or load the saved file with a one-day max age (86400000 ms).
        if (playlistExpandable) {
        	AdHelper.refresh();
            PlaylistStatus plSt = Audio514601_PlaylistManager.readStatus(this);
            if (plSt == PlaylistStatus.EXPANDED) {
            	requestPlaylistExpand();
            } else if (plSt == PlaylistStatus.SAVED) {
            	requestPlaylistLoad(86400000L);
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
        // The flag is set on a configuration change. onPause resets it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
        savedInstanceState.putInt("PendingRequestType", pendingRequestType);
        savedInstanceState.putInt("PendingTrackIndex", pendingTrackIndex);
    }
    @Override
    protected void onStart() {
        super.onStart();
        // Binds the playback service unless a bind is already done or pending. It then binds the
        // cache service and registers the receivers, and refreshes the UI, which shows the
        // no-track state until onServiceConnected runs.
        playerType = PodcastPreferences.getPlayerType(this);
        if (! serviceBound) {
            if (! serviceBinding) {
                serviceBinding = true;
                String action = "com.velrorio.ahmed_diraniii.audio.action.START";
                Intent intent = new Intent(action, null, this, 
                        AudioService.class);
                intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            }
        }
        if (! cacheBound) {
            Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
            // bindService reports whether the bind started. The flag keeps that result, so a
            // failure is retried on the next onStart.
            cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
        }
        // Register broadcast receivers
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
            IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Called before the service connects, so it usually shows the idle state first.
        // onServiceConnected updates it again.
        updatePlaybackUi();

    }
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved through the manager on stop, unless the manager is
        // already saving.
        if (playlistExpandable && (! Audio514601_PlaylistManager.isSaving(this))) {
        	savePlaylistToService();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound here. The flags are reset so the next onStart binds again.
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
        // Views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }
    
    @Override
    protected void onToolbarSwatchReady(int rgb, int textTint) {
        // -1 means no swatch colour, so the controls keep their background. textTint goes to
        // applyToolbarTint, where -1 selects the theme fallback.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTint(textTint);
    }
    
    @Override
    protected void onUserLeaveHint() {
    
    }

    /*
     * Receives the results of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
            String action = intent.getAction();
            if (! "com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /*
     * Receives the results of the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
			// Handles the manager's results: a loaded or expanded playlist replaces the current
			// one, a missing saved playlist triggers an expansion, and an expansion error hides
			// the refresh progress.
			String action = intent.getAction();
			if ("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			   // wasCurrent must be computed before playlist is replaced. It is true when the
			   // service has no playlist or holds the one being replaced.
			   boolean wasCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
		       // The saved modes override whatever the loaded playlist carried, so user choices
		       // survive a reload.
		       Playlist.RepeatMode repeatMode = getRepeatMode();
		       Playlist.ShuffleMode shuffleMode = getShuffleMode();
		       Playlist tempPlaylist = Audio514601_PlaylistManager.getCurrentPlaylist();
		       if (tempPlaylist != null) {
		    	   playlist = tempPlaylist;
		    	   playlist.repeatMode = repeatMode;
		    	   playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
		    	   refreshPlaylistAdapter();
		    	   startCacheSync();
		    	   updateShuffleIndicator(getShuffleMode());
		    	   updateRepeatIndicator(getRepeatMode());
		    	   // The merged playlist is written back through the manager, and a service that
		    	   // was on the old list gets the new one starting at position 0.
		    	   savePlaylistToService();
		    	   if (wasCurrent) {
		    		   audioService.setPlaylist(playlist);
		    		   audioService.startPosition = 0;
		    	   }
		    	   updatePlaybackUi();
		           // Blinking resumes when the service is paused on the newly loaded playlist.
		           if ((audioService != null) &&
		                   (isPlayingCurrentPlaylist()) &&
		                   (audioService.getState() == AudioService.PlaybackState.Paused)) {
		           	  if (blinkTimer != null) {
		           		  blinkTimer.start();
		           	  }
		              }
		       }
		    } else if ("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// No saved playlist was available, so it is rebuilt by expansion from the resource
		    	// arrays.
		    	requestPlaylistExpand();
		    } else if ("com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean wasCurrent = ((audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)));
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
		        Playlist tempPlaylist = Audio514601_PlaylistManager.getCurrentPlaylist();
		        if (tempPlaylist != null) {
		        	playlist = tempPlaylist;
		        	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
		        	refreshPlaylistAdapter();
		        	startCacheSync();
		        	updateShuffleIndicator(getShuffleMode());
		        	updateRepeatIndicator(getRepeatMode());
		    	   	if (wasCurrent) {
			    		   audioService.setPlaylist(playlist);
			    		   audioService.startPosition = 0;
			    	   }
		        }
				// Progress is hidden even if the manager returned no playlist.
				hideRefreshProgress();
		    } else if (! "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
		            && "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.broadcast.ERROR".equals(action)) {
		    	// The status extra names a PlaylistStatus constant. valueOf throws on an unknown
		    	// name, and only ERROR_EXPANDING changes the UI.
		    	String extra = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
		    	if (extra != null) {
			    	PlaylistStatus plStatus = PlaylistStatus.valueOf(extra);
			    	switch (plStatus) {
			    		case ERROR_EXPANDING: {
							hideRefreshProgress();
			    		}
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

    /*
     * Keeps the controls in line with the playback service while it plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @SuppressWarnings("synthetic-access")
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this activity's playlist. A service
            // playing another list leaves these controls alone.
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the STATE extra. A missing or unknown name throws, because valueOf
                // rejects null and names that are not constants.
                String state = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
                intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the position to
                        // "0:00" before playback starts.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    break;
                    case Paused:
                        // Blink the current time while paused
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    break;
                    case Playing:
                        // Update the seek bar and current/total time indicators, and set the status line
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                    break;
                    // Stopped resets the seek bar and time. It blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && 
                            (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                    break;
                    default:
                    break;
                }
                // Every state change redraws the list so the row showing the current track matches
                // the new state.
                RecyclerView.Adapter adp = recyclerView.getAdapter();
                if (adp != null) {
                    adp.notifyDataSetChanged();
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time indicator
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int value = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTime(TimeFormatter.format(value));
                }
            } else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the status line using the data from the intent parameters
                String nowPlaying = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
                // Worked case: an empty text shows no_track. Any other text, arriving while the
                // service is stopped and a title is on screen, is replaced with an empty title.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == 
                            AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && 
                            (! statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)) { 
                
            } else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title line. Nothing happens without a
                // message.
                final String msg = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
    
    /** Starts a sync of the playlist's cache states, in place of one that still runs. */
    private void startCacheSync() {
        // The previous sync is cancelled with interruption. The new task gets the activity through
        // its field before execute, because doInBackground reads everything from it.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.audio = this;
        cacheSyncTask.execute();
    }

    /*
     * Brings the cache state of the playlist's items in line with the cached files
     * and the player, and refreshes the list only if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's fields from
         * the background thread.
         */
        Audio514601 audio;

        @Override
        protected final Object doInBackground(Object aobj[]) {
            Playlist currentPlaylist = audio.playlist;
            boolean modified = false;
			if ((currentPlaylist != null) && (audio.audioCacheService != null)) {
				// With no storage available, useData is false, so every file check below fails:
				// downloaded flags are cleared and DOWNLOADED states drop to NONE.
				boolean useData = NetworkPolicy.isStorageAvailable();
				boolean canDownload = NetworkPolicy.isDownloadAllowed();

				if (audio.audioService != null) {
					boolean forSamePlaylist = (currentPlaylist.isSamePlaylist(audio.audioService.getPlaylist())); 
					// While the service plays another playlist, items are compared with
					// AudioItem.empty() instead of its current item.
					AudioItem playingItem = (forSamePlaylist) ?
							audio.audioService.getCurrentItem() :
							AudioItem.empty();
					final int trackCount = currentPlaylist.size();
					// The loop checks isCancelled on each pass, so a replaced sync stops early.
					for (int i = 0; (i < trackCount) && (! isCancelled()); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(playingItem);
							if (audio.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								// A downloaded flag whose file is gone loses the flag. Worked
								// case: downloaded true with a missing file leads to
								// setItemFlag(uri, false) and modified true.
								if (cacheItem.downloaded) {
									boolean hasData = false;
									if (useData) {
										if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
											String path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												hasData = true;
											}
										}
									}
									if (! hasData) {
										audio.audioCacheService.setItemFlag(uri, false);
										modified = true;
									}
								} else {
									// A DOWNLOADED state without the flag gets the flag when the
									// file exists, and falls back to NONE otherwise.
									if (cacheItem.state == CacheState.DOWNLOADED) {
										boolean hasData = false;
										if (useData) {
											if ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
												String path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
												File file = new File(path);
												if (file.exists()) {
													hasData = true;
												}
											}
										}
										if (hasData) {
											audio.audioCacheService.setItemFlag(uri, true);
										} else {
											audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
										}
										modified = true;
									}
								}
								CacheState state = cacheItem.state;
								// Queued cacheable, non-live items start downloading only when
								// NetworkPolicy allows it.
								if (canDownload && (state == CacheState.QUEUED)) {
									if (item.isCacheable() && ! item.type.isLiveStream()) {
										audio.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {
									// A PLAYING or STREAMING state left on any item other than the
									// service's current one is reset to STOPPED.
									if (! (forSamePlaylist && isCurrent)) {
										audio.audioCacheService.setItemStatus(uri, CacheState.STOPPED);
										modified = true;
									}
								}
							}
							// The current item's state mirrors the service: streaming, playing or
							// paused.
							if (forSamePlaylist && isCurrent) {
								CacheState s;
								if (audio.audioService.isPlaying()) {
									if (audio.audioService.isStreaming()) {
										s = CacheState.STREAMING;
									} else {
										s = CacheState.PLAYING;
									}
								} else if (audio.audioService.isPaused()) {
									s = CacheState.PAUSED;
								} else {
									// A service that is neither playing nor paused leaves the
									// current item's state as it is and does not count as a
									// change.
									continue;
								}
								audio.audioCacheService.setItemStatus(uri, s);
								modified = true;
							}
						}
					}
				} else { // No player active
					final int trackCount = currentPlaylist.size();
					for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audio.audioCacheService.hasItem(uri)) {
								final CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded) {
									boolean hasData = false;
									if (useData) {
										if ((cacheItem.fileName != null) && !"".equals(cacheItem.fileName)) {
											String path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												hasData = true;
											}
										}
									}
									if (hasData) {
										// A present file means nothing changed, so modified stays
										// as it was.
										continue;
									}
									audio.audioCacheService.setItemFlag(uri, false);
								} else if (cacheItem.state == CacheState.DOWNLOADED) {
									boolean hasData = false;
									if (useData) {
										if ((cacheItem.fileName != null) && !"".equals(cacheItem.fileName)) {
											String path = audio.audioCacheService.getCachedPath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												hasData = true;
											}
										}
									}
									if (hasData) {
										audio.audioCacheService.setItemFlag(uri, true);
									} else {
										audio.audioCacheService.setItemStatus(uri, CacheState.NONE);
									}
								} else {
									// Entries that are neither downloaded nor DOWNLOADED are
									// skipped without counting as a change.
									continue;
								}
								modified = true;
							}
						}
					}
				}
            } else if (audio.playlist != null) {
            	AudioCacheService service = audio.audioCacheService;
            }
            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @SuppressWarnings("synthetic-access")
        @Override
		protected final void onPostExecute(Object obj) {
            // The list is redrawn only when the sync changed something and was not cancelled, so a
            // replaced sync cannot refresh the list with stale results.
            Boolean flag = (Boolean)obj;
            if ((! isCancelled()) && flag) {
                if (audio.recyclerView != null) {
                    RecyclerView.Adapter adp = audio.recyclerView.getAdapter();
                    if (adp != null) {
                        adp.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
