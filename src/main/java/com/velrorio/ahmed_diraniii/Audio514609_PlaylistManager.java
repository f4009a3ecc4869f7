/*
 * Runs playlist work on the IntentService worker thread. ACTION_LOAD reads a saved playlist file,
 * ACTION_EXPAND rebuilds the shared current playlist from string-array resources, and ACTION_SAVE
 * writes that playlist to a file, with results sent out as local broadcasts. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll the static getStatus, isLoading, isSaving and isExpanding helpers without a reference
 * to the service. The static currentPlaylist links the actions: a successful load or expand
 * replaces it, and expand and save read it, so an expand needs a prior load or a
 * setCurrentPlaylist call. ACTION_CANCEL is caught in onStartCommand on the main thread and flags
 * the running loader or expander.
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

public class Audio514609_PlaylistManager extends IntentService {
    /**
     * Broadcast that the playlist has finished loading.
     * Extras are file name (String) and playlist identifier (String)
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast that the playlist could not be loaded.
     * Extras are status of load operation (String) and file name (String)
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast that the playlist has finished expanding.
     * Extra is playlist identifier (String)
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast that the playlist has been saved.
     * Extra is playlist file name (String)
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast when the the status is ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING or CANCELLED_EXPANDING.
     * Extras are always status of the playlist operation (String) and, if applicable, file name of playlist (String) and playlist identifier (String)
     */
    static final String BROADCAST_ERROR = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.broadcast.ERROR";

    /**
     * The name of the file to load or save.
     */
    static final String EXTRA_FILENAME = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    /**
     * The max age in milliseconds for loading files.
     * A negative or zero value means any file timestamp will be accepted.
     */
    static final String EXTRA_MAX_AGE = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Whether to save playlist after expanding.
     * Save filename must be set using {@link #EXTRA_FILENAME} also.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Holds PlaylistStatus.name() of the status field at the moment an error or not-loaded
     * broadcast is built.
     */
    static final String EXTRA_STATUS = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four carry resource ids of string arrays that ACTION_EXPAND reads as files, titles,
     * descriptions and track types; any id left out defaults to 0.
     */
    static final String EXTRA_FILES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/*
     * Actions handled by this service.
	 */

    static final String ACTION_SAVE = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.SAVE";
    /**
     * LOAD, EXPAND and SAVE are queued to onHandleIntent and handled one at a time, in arrival
     * order.
     */
    static final String ACTION_LOAD = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it can act on work already running.
     */
    static final String ACTION_CANCEL = "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.action.CANCEL";

    /**
     * Set in onCreate, and every broadcast path uses it, so results reach only receivers in this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent; volatile makes the write visible without locking.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or a save, so onStartCommand and onDestroy can
     * flag it while it works.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Mirrors the persisted status; broadcastError and the not-loaded broadcast read this field,
     * so setStatus has to run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio514609_PlaylistManager() {
        // The name labels the worker thread that IntentService creates.
        super("Audio514609_PlaylistManager");
    }

    public static String getPrefsName() {
        return "com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager.";
    }

    /**
     * Reads the value that setStatus persists, and returns UNKNOWN when the key has never been
     * written; the preferences name has to match the one setStatus uses.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String status = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio514609_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
     * expand.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
     * leaving the extra out would apply the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio514609_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, or the loader was cancelled or
     * failed. The status is set in every case but a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // The field is replaced before open runs, so a cancel arriving during the read reaches
        // this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so reading time is not counted toward the file's
                // age.
                long now = System.currentTimeMillis();
                // Will throw exception if file not found...
                loader.open(this, filename);
                // A loader that was cancelled but has not failed falls through with no status
                // change. Status stays LOADING, and onHandleIntent then replaces it with
                // CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now
                    // give age 90,000,000, so the file is STALE; a timestamp later than now gives
                    // a negative age, also STALE. With maxAgeMillis 0, both files load.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. Otherwise it writes the playlist through a new loader that wraps it, and
     * broadcasts BROADCAST_PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader field is replaced. onDestroy skips the loader while
            // status is SAVING, so it leaves this write alone.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    // Send broadcast...
                    setStatus(PlaylistStatus.SAVED);
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_SAVED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns the static getters see the new value;
     * onHandleIntent calls this on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.velrorio.ahmed_diraniii.Audio514609.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so the caller sets the error status first; a null
     * filename or id is left out of the extras.
     */
    private void broadcastError(String filename, String playlistid) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcastManager.sendBroadcast(result);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent reaches onHandleIntent, which every broadcast path depends on.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running loader unless saving, and a running expander
        if (status != PlaylistStatus.SAVING && loader != null) {
            // Only a loader that is still running or pending is flagged; a finished one keeps its
            // state.
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Stop the current operation by marking the service cancelled and any loader/expander as cancelled
     *
     * @param intent the intent containing the action to stop
     * @param flags additional data flags, passed on to the superclass
     * @param startId unique identifier for this request, passed on to the superclass
     * @return the result of the superclass
     */

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread while onHandleIntent may be busy on the worker thread,
            // so a cancel takes effect at once instead of waiting in the queue behind the work it
            // targets.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks the service to stop even if other requests are
                // queued.
                stopSelf();
            }
        }
        // The cancel intent still goes to the superclass and is queued for onHandleIntent, where
        // ACTION_CANCEL matches no branch and does nothing.
        return super.onStartCommand(intent,
                flags,
                startId);
    }

    /**
     * Handle the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without EXTRA_MAX_AGE the limit is 1000 * 3600 * 24 = 86,400,000 ms, which is
                // one day.
                final long max_age_millis = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 3600 * 24L);
                if (filename != null && !"".equals(filename)) {
                    Playlist loaded = loadPlaylist(filename, max_age_millis);
                    // Cancellation is checked after loadPlaylist returns, from three sources: the
                    // service flag, the loader, and any expander left from an earlier expand. A
                    // cancel can arrive at any point during the load.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, so a failed load
                            // keeps the previous one for expand and save.
                            currentPlaylist = loaded;
                            result.putExtra(EXTRA_FILENAME, filename);
                            result.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        // nothing loaded
                        else {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            result.putExtra(EXTRA_STATUS, status.name());
                            result.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    // Loading was cancelled
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The source is read from the static once, so a setCurrentPlaylist call during the
                // build does not change what is expanded.
                Playlist source = currentPlaylist;
                if (source != null) {
                    String source_identifier = source.id;
                    Playlist expanded = null;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off here. A null filename with the save
                    // flag still reaches savePlaylist, which then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The service flag is checked only before building; a cancel during the build
                    // is seen through the expander below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The builder starts from the source's id and title, and the
                                // source's ownerClassName is copied onto it.
                                expander = new Playlist.PlaylistBuilder(source.id, source.title);
                                if (expander != null) {
                                    expander.ownerClassName = source.ownerClassName;
                                    // Each id has to name a string-array resource; getStringArray
                                    // throws Resources.NotFoundException otherwise, including for
                                    // the default 0.
                                    String[] files = res.getStringArray(files_res_id);
                                    String[] titles = res.getStringArray(titles_res_id);
                                    String[] descriptions = res.getStringArray(descriptions_res_id);
                                    String[] track_types = res.getStringArray(track_types_res_id);
                                    expanded = expander.addTracks(files, titles, descriptions, track_types).build();
                                }
                            }
                        }
                    }
                    // Post the expanded playlist unless the expansion was cancelled.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the source playlist, and is called before
                            // currentPlaylist is swapped for the expanded one.
                            AudioService.onPlaylistExpanded(source);
                            if (expanded != null) {
                                Intent result = new Intent();
                                result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(result);
                            }
                            // Saving runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion first; the persisted status then moves to SAVING and then
                            // SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, source_identifier);
                        }
                    }
                    // Expansion was cancelled
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source_identifier);
                    }
                }
                // No current playlist to expand
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
                // playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist saveme = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(saveme, filename);
            }
        }
    }
}
