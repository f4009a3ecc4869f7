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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. The
 * current status is mirrored into SharedPreferences so other components can poll it through
 * readStatus, isLoading, isSaving and isExpanding.
 */
public class Audio514605_PlaylistManager extends IntentService {
    /**
     * The namespace for PlaylistManager {@link Intent} actions.
     */
    private static final String PREFIX;
    static {
        PREFIX = "com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.";
    }
    /**
     * Name of the {@link SharedPreferences} in which the status is stored.
     */
    private static final String PREFS_NAME = "com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager";
    /**
     * PlaylistManager action used to request that an XML file of a
     * media Playlist be read and loaded.
     * Requires an XML file passed in the {@link Intent} as a {@link String}
     * in the extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_LOAD = PREFIX+"action.LOAD";
    /**
     * PlaylistManager action used to request that the current Playlist
     * be saved as an XML file.
     * Requires an XML file passed in the {@link Intent} as a {@link String}
     * in the extra {@link #EXTRA_FILENAME}.
     */
    private static final String ACTION_SAVE = PREFIX+"action.SAVE";
    /**
     * PlaylistManager action used to request that the file names, titles,
     * details and track types of the loaded {@link Playlist} be taken
     * from string array resources rather than from an XML file.
     */
    private static final String ACTION_EXPAND = PREFIX+"action.EXPAND";
    /**
     * PlaylistManager action used to cancel the operation in progress.
     */
    private static final String ACTION_CANCEL = PREFIX+"action.CANCEL";
    /**
     * The namespace for {@link Intent} extras used by PlaylistManager.
     * Each extra has a constant name string beginning with this prefix.
     */
    private static final String EXTRA_PREFIX;
    static {
        // This prefix does not reuse PREFIX, so extra names cannot be built from
        // getActionPrefix(); use the constants below.
        EXTRA_PREFIX = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.";
    }
    /**
     * {@link Intent} extra for a {@link String} containing the path
     * and name of the file from which to load or to which to save a playlist.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
    /**
     * {@link Intent} extra for the name of the current {@link PlaylistStatus}.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    /**
     * {@link Intent} extra for the id of a {@link Playlist}.
     */
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * {@link Intent} extra for the resource id of a String array
     * with the file names of the tracks in a {@link Playlist}.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    /**
     * {@link Intent} extra for the resource id of a String array
     * with the titles of the tracks in a {@link Playlist}.
     */
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    /**
     * PlaylistManager {@link Intent} extra for the resource id of a
     * String array with the detail description of the tracks in a {@link Playlist}.
     */
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    /**
     * PlaylistManager {@link Intent} extra for the resource id of a
     * String array with the track types of the tracks in a {@link Playlist}.
     */
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * {@link Intent} extra for the maximum age in milliseconds for a {@link Playlist}
     * that is being loaded. If the {@link Playlist} is older it will not be loaded.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * PlaylistManager {@link Intent} extra for a boolean that requests the
     * expanded {@link Playlist} be saved to the file in {@link #EXTRA_FILENAME}.
     */
    static final String EXTRA_EXPAND_AND_SAVE = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * The namespace for {@link Intent}s broadcast by the PlaylistManager.
     * Each broadcast is identified by an action string beginning with this prefix.
     */
    private static final String BROADCAST = PREFIX + "broadcast.";
    /**
     * Broadcast message returned after a {@link Playlist} is modified due to loading a
     * {@link Playlist} XML file.
     */
    static final String PLAYLIST_LOADED_BROADCAST = BROADCAST + "PLAYLIST_LOADED";
    /**
     * Broadcast message returned if a {@link Playlist} could not be loaded.
     * Extras indicate the status of the {@link Playlist} being loaded and
     * the filename being used.
     */
    static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast message returned if the user cancels or an error occurs while
     * loading, expanding or saving a {@link Playlist}. Extras indicate the
     * status of the {@link Playlist} being processed and, if applicable,
     * the filename and the id of the {@link Playlist}.
     */
    static final String PLAYLIST_ERROR_BROADCAST = BROADCAST + "ERROR";
    /**
     * Broadcast message returned after a {@link Playlist} is modified due to removal
     * of the tracks loaded from an XML file followed by addition of programmatically
     * generated tracks.
     */
    static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST + "PLAYLIST_EXPANDED";
    /**
     * Broadcast message returned after a {@link Playlist} is written to an XML file.
     */
    static final String PLAYLIST_SAVED_BROADCAST = BROADCAST + "PLAYLIST_SAVED";
    /**
     * Key under which the {@link PlaylistStatus} is stored in {@link SharedPreferences}.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Loader or writer of the {@link Playlist} XML file.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder used to expand the current {@link Playlist}.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Manager for {@link Intent} broadcasts.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Current state of the operation.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * True once a cancel action has been received.
     */
    private volatile boolean cancelled;
    /**
     * Tracks the {@link Playlist} that is currently in use.
     */
    private static Playlist currentPlaylist;
    /**
     * Initializes a new instance.
     */
    public Audio514605_PlaylistManager() {
        super("Audio514605_PlaylistManager");
    }
    /**
     * Returns a new {@link Intent} that will start the PlaylistManager
     * and request that the specified XML file be loaded, regardless of its age.
     * @param c The {@link Context} used to create the {@link Intent}.
     * @param path The path to the file from which the media should be loaded.
     * @return A new {@link Intent} initialized to load a Playlist.
     */
    static Intent createLoadIntent(Context c, String path) {
        // The explicit component class means only this service receives the intent.
        Intent iPlaylist = new Intent(ACTION_LOAD, null, c, Audio514605_PlaylistManager.class);
        iPlaylist.putExtra(EXTRA_FILENAME, path);
        // A zero age limit disables the staleness check. Without this extra, onHandleIntent falls
        // back to one day (24 × 60 × 60 × 1000 = 86400000 ms).
        iPlaylist.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return iPlaylist;
    }
    /**
     * Reads and loads the Playlist with the specified path, subject to
     * the maximum age of the file from which the media is being loaded.
     * @param path The path (folder plus filename) to use to load the Playlist.
     * @param maxAgeMillis The maximal offset in milliseconds between the time
     *   the file was last saved and the current time, above which the file
     *   will be ignored. Zero or less indicates that the file may be
     *   any age.
     * @return The loaded {@link Playlist}, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        // Kept in a field so onDestroy and a cancel request can mark this load CANCELLED while it
        // runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            PlaylistStatus error;
            try {
                // Taken before open, so the file's age is measured from when the request
                // started, not from when loading finished.
                long now = System.currentTimeMillis();
                loader.open(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long fileAge = now - loader.timestamp;
                    // A limit applies only when maxAgeMillis > 0. A negative age (timestamp later
                    // than now) also counts as stale. Example: limit 86400000 and file saved 25 h
                    // ago gives fileAge 90000000, so STALE and null.
                    if ((maxAgeMillis > 0) && ((fileAge < 0) || (fileAge > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // The playlist is handed to AudioService here; currentPlaylist is set by the
                    // caller.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // If the loader was cancelled, this returns null without touching the status,
                // which stays as the caller left it (LOADING). A failure sets ERROR_LOADING.
                return playlist;
            } catch (FileNotFoundException fnfe) {
                error = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(error);
        }
        return playlist;
    }
    /**
     * Returns the {@link PlaylistStatus} stored in a
     * {@link SharedPreferences} shared by the application.
     * @param c The {@link ContextWrapper} through which the
     *   {@link SharedPreferences} resource may be opened.
     * @return The {@link PlaylistStatus} value in the
     *   {@link SharedPreferences}. If the {@link SharedPreferences}
     *   are not found, this is {@link PlaylistStatus#UNKNOWN}.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // The UNKNOWN default applies only when the key is absent. A stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus val = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(KEY_STATUS))) {
            val = PlaylistStatus.valueOf(
                    prefs.getString(
                            KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return val;
    }
    /**
     * Returns the prefix used for PlaylistManager actions.
     * @return The prefix for PlaylistManager {@link Intent} actions.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    /**
     * Returns the current Playlist.
     * @return The {@link Playlist} that is currently in use.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Sets the current Playlist.
     * @param playlist The {@link Playlist} that is now in use.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    /**
     * Returns true if the {@link Playlist} is in the process
     * of being expanded.
     * @param c The {@link ContextWrapper} through which the
     *   {@link SharedPreferences} resource may be opened.
     * @return True if a call has been made to expand the
     *   {@link Playlist} but the process has not completed.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns true if the {@link Playlist} is in the process
     * of being loaded from an XML file.
     * @param c The {@link ContextWrapper} through which the
     *   {@link SharedPreferences} resource may be opened.
     * @return True if a call has been made to load a
     *   {@link Playlist} XML file but the process has not completed.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus pStat = readStatus(c);
        // EXPANDING also counts as loading, because expansion replaces the loaded playlist.
        return ((pStat == PlaylistStatus.LOADING) || (pStat == PlaylistStatus.EXPANDING));
    }
    /**
     * Returns true if the {@link Playlist} is in the process
     * of being saved as an XML file.
     * @param c The {@link ContextWrapper} through which the
     *   {@link SharedPreferences} resource may be opened.
     * @return True if a call has been made to save a
     *   {@link Playlist} XML but the process has not completed.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus pStat = readStatus(c);
        // EXPANDING also counts as saving, because an expansion can end in savePlaylist when
        // EXTRA_EXPAND_AND_SAVE is set.
        return ((pStat == PlaylistStatus.SAVING) || (pStat == PlaylistStatus.EXPANDING));
    }
    /**
     * Saves a {@link Playlist} to the specified file.
     * @param pTemplate The {@link Playlist} containing the data to write.
     * @param filename The path and filename of the file to write.
     */
    private void savePlaylist(Playlist pTemplate, String filename) {
        // A null template, or a null or empty filename, is reported as ERROR_SAVING and nothing is
        // written.
        if ((pTemplate == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load. onDestroy leaves the loader alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pTemplate);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                // The status is committed before the broadcast, so a receiver that calls
                // readStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                Intent iSaved = new Intent();
                iSaved.setAction(PLAYLIST_SAVED_BROADCAST);
                iSaved.addCategory(Intent.CATEGORY_DEFAULT);
                iSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(iSaved);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Updates the {@link PlaylistStatus} stored in {@link SharedPreferences}
     * shared by the activities and services in the application.
     * @param val The new {@link PlaylistStatus} value to be stored.
     */
    private void setStatus(PlaylistStatus val) {
        // The field is set first because broadcastError reports status.name(). commit() writes
        // synchronously, so a component that reads the preferences after a broadcast sees this
        // value.
        status = val;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }
    /**
     * Broadcasts a {@link Playlist} error.
     * @param filename The path/filename of the Playlist file, or null.
     * @param id The id of the Playlist concerned, or null.
     */
    private void broadcastError(String filename, String id) {
        Intent iError = new Intent();
        iError.setAction(PLAYLIST_ERROR_BROADCAST);
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call setStatus before this, because the broadcast carries whatever status
        // is current.
        iError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { iError.putExtra(EXTRA_FILENAME, filename); }
        if (id != null) { iError.putExtra(EXTRA_PLAYLIST_ID, id); }
        broadcastManager.sendBroadcast(iError);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A load in progress is marked cancelled; while the status is SAVING the loader is left
        // untouched.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Set before the filename is checked, so isLoading is true for the whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age is one day
            long msRefresh = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist fromFile = loadPlaylist(filename, msRefresh);
                // The cancel check comes first. A cancelled load also returns null and would
                // otherwise be reported as PLAYLIST_NOT_LOADED.
                if (cancelled
                        || ((loader != null) && (loader.isCancelled()))
                        || ((this.expander != null) && (this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (fromFile == null) {
                    // The status extra is whatever loadPlaylist left: STALE, NOT_FOUND,
                    // or ERROR_LOADING (also when the loader failed).
                    Intent iNotLoaded = new Intent();
                    iNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    iNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(iNotLoaded);
                } else {
                    if (fromFile != null) {
                        Intent iLoaded = new Intent();
                        iLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
                        iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = fromFile;
                        iLoaded.putExtra(EXTRA_FILENAME, filename);
                        iLoaded.putExtra(EXTRA_PLAYLIST_ID, fromFile.id);
                        broadcastManager.sendBroadcast(iLoaded);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            String filename = "";
            setStatus(PlaylistStatus.EXPANDING);
            // A local snapshot, so later writes to the static field do not affect this run.
            final Playlist template = currentPlaylist;
            if (template == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String templateId = template.id;
            Playlist replacement = null;
            // All four array ids are required. A missing extra gives 0, which is not a valid
            // resource id, so getStringArray throws Resources.NotFoundException.
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int detailsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If EXTRA_FILENAME is absent, filename is null, which passes this test. savePlaylist
            // then reports ERROR_SAVING.
            boolean saveExpanded =
                    (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_EXPAND_AND_SAVE, false));
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, template.id);
                return;
            } else if (template != null) {
                Resources res = getResources();
                if (res != null) {
                    this.expander = new Playlist.PlaylistBuilder(template.id, template.title);
                    if (this.expander != null) {
                        this.expander.ownerClassName = template.ownerClassName;
                        final String[] files = res.getStringArray(filesId);
                        final String[] titles = res.getStringArray(titlesId);
                        final String[] details = res.getStringArray(detailsId);
                        final String[] types = res.getStringArray(typesId);

                        // The replacement keeps the template's folder; only the tracks come from
                        // the resource arrays.
                        this.expander.folder = template.folder;

                        replacement = this.expander
                            .addTracks(files, titles, details, types)
                            .build();
                    }
                }
            }
            // A build cancelled through ACTION_CANCEL is reported as CANCELLED_EXPANDING even if
            // it produced a playlist.
            if ((this.expander != null) && (this.expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, templateId);
                return;
            } else if (replacement != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService hears of the expanded template before the replacement becomes
                // current.
                AudioService.onPlaylistExpanded(template);
                if (replacement != null) {
                    Intent iExpanded = new Intent();
                    iExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast, so receivers see the replacement.
                    currentPlaylist = replacement;
                    iExpanded.putExtra(EXTRA_PLAYLIST_ID, replacement.id);
                    broadcastManager.sendBroadcast(iExpanded);
                }
                // The save runs after the expanded broadcast. On success it moves the status on
                // from EXPANDED to SAVED.
                if (saveExpanded) {
                    savePlaylist(replacement, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templateId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, or a null or empty filename, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. A cancel therefore takes
        // effect while onHandleIntent is busy, instead of waiting behind the running request.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set to true, never cleared, so every later request handled by this
                // instance is treated as cancelled.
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
        // super still queues the cancel intent, but onHandleIntent matches no branch for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
