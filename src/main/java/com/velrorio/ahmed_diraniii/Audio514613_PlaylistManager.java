/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and the intent's action picks the branch in onHandleIntent. Each step records a PlaylistStatus
 * in the status field and also in private SharedPreferences, so the static query methods can read
 * progress through any ContextWrapper. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. A loaded or expanded playlist becomes the static
 * currentPlaylist, which later expand and save requests work on. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or builder so the worker
 * reports a cancelled status.
 */
package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio514613_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the status name under PREF_STATUS; it outlives the service, so a
     * status read after the service stops is the last one written.
     */
    private static final String PREFS_NAME = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without "Audio514613.", so getActionPrefix matches the action and
     * broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Per-instance copy of the last status; broadcastError and the NOT_LOADED broadcast read it,
     * so setStatus must run before them. The volatile fields are written on the worker thread and
     * read by onStartCommand and onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so every LOAD or EXPAND this
     * instance handles afterwards ends cancelled; a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it survives from one service instance to the next; LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Audio514613_PlaylistManager() {
        super("Audio514613_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; the 86400000 ms (24 hour)
     * default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio514613_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null on any failure and leaves the reason in status; a non-null result always comes
     * with FRESH and a call to AudioService.onPlaylistLoaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;

        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {

                // Taken before open, so the time spent reading the file does not add to the age.
                long currentTimeMillis = System.currentTimeMillis();

                loader.open(this, filename);
                // Sets ERROR_LOADING before returning. A cancelled load is then marked
                // CANCELLED_LOADING by the caller.
                if (loader.isCancelled() || loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long playlistTimeMillis = loader.timestamp;
                long ageMillis = currentTimeMillis - playlistTimeMillis;
                // A max age of 0 or less skips the check. Example: with a max age of 86400000 and
                // a timestamp 90000000 ms old, the age exceeds the limit and gives STALE; a
                // timestamp in the future gives a negative age and is also STALE.
                if (maxAgeMilliseconds > 0L) {
                    if (ageMillis < 0L || ageMillis > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                        return playlist;
                    }
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // UNKNOWN means "no exception" here, so statuses set inside the try block are not
            // overwritten.
            if (errorStatus != PlaylistStatus.UNKNOWN) {
                setStatus(errorStatus);
            }
        } // if (loader != null)

        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the service's work even when called from another
     * component.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING
        );
    }

    /**
     * EXPANDING counts here too, so a caller sees an expansion both as loading and as expanding.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING
        );
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status is stored. A stored name is mapped back with valueOf, which
     * throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusName = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. If either is missing, or if save throws
     * IOException, it ends with ERROR_SAVING and an error broadcast, which leaves out a null
     * filename. The loader field is replaced by a saving loader, and onDestroy leaves that loader
     * alone while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value before
     * the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ name, which lets a receiver recognise this
     * service's names; the EXTRA_ keys do not share it.
     */
    public static String getActionPrefix() {
        return "com.velrorio.ahmed_diraniii.Audio514613.PlaylistManager.";
    }

    /**
     * Sends the current status name, so callers set the failure status first. A null filename or
     * playlist id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set here because every broadcast uses it, and IntentService runs onCreate before any
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks unfinished loading work as cancelled when the service goes away, but status SAVING
        // skips the loader so a save in progress keeps running.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())
        ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.isPending() || expander.isRunning())
        ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // Runs on the worker thread, one intent after another; the real work for CANCEL
            // happens earlier, in onStartCommand.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading returns true for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliseconds
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation wins over any result, even a loaded playlist, and replaces the
                    // status that loadPlaylist set. The builder checked here is the one left by an
                    // earlier EXPAND on this instance, if any.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // A null or empty filename is rejected without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id defaults to 0 when its extra is missing. getStringArray throws
                    // Resources.NotFoundException for an id that names no array, so callers must
                    // send all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false, and then
                    // fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;

                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the current playlist's id, title and metadata and
                            // adds tracks from the four resource arrays.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.ownerClassName = playlist.ownerClassName;
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                                expandedPlaylist = expander
                                        .addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel during the build wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null){
                        // AudioService is notified before currentPlaylist changes. currentPlaylist
                        // is then replaced before the broadcast, so receivers read the expanded
                        // list.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist there is no id to put in the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Set even when savePlaylist then rejects its arguments and switches straight to
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }	// protected void onHandleIntent(Intent intent)

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a load or
        // expansion already running on the worker. The flags must be set here because the CANCEL
        // branch in onHandleIntent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

} // public class Audio514613_PlaylistManager extends IntentService
