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
 * A background service used to load, expand or save the current playlist, depending
 * on which action is specified in the intent that launches the service. This service
 * only does the specified action; it's up to the caller to determine which action is
 * needed.
 * <p>This service also persists the status of what it's doing so that others can
 * query it. In addition, it broadcasts the results of what it does.</p>
 */
public class Audio514612_PlaylistManager extends IntentService {
    //
    // Playlist creation / manipulation actions:
    //
    /**
     * Loads the content of a playlist file into the current playlist.
     * Note: The name of this action string refers to FILE LOADING, not track downloading.
     */
    private static final String ACTION_PLAYLIST_LOAD = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.action.LOAD";

    /**
     * Builds an expanded playlist from the current playlist and the resource arrays
     * given in the extras.
     */
    private static final String ACTION_PLAYLIST_EXPAND  = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.action.EXPAND";

    /**
     * Called to save the current playlist to its file.
     */
    private static final String ACTION_PLAYLIST_SAVE    = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.action.SAVE";

    /**
     * Called to cancel a load or expand. The cancellation is handled in
     * onStartCommand(), so it reaches work that is already running.
     */
    private static final String ACTION_PLAYLIST_CANCEL  = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.action.CANCEL";

    // Names of extras included in playlist-related calls
    private static final String EXTRA_FILENAME                  = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS         = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID              = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID             = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING      = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                    = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID               = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast actions sent by this service
    private static final String BROADCAST_PLAYLIST_LOADED       = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED   = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED     = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED        = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR                 = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.broadcast.ERROR";

    // The current playlist, shared with other classes
    private static Playlist currentPlaylist;

    // Set when a cancel request arrives
    private volatile boolean cancelled;

    // Used within the thread to load or save the playlist
    private volatile Playlist.PlaylistLoader loader;

    // Used within the thread to expand the playlist
    private volatile Playlist.PlaylistBuilder expander;

    // Sends this service's broadcasts within the app
    private LocalBroadcastManager broadcastManager;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio514612_PlaylistManager() {
        super("Audio514612_PlaylistManager");
    }

    /**
     * Creates an intent that loads the given playlist file into the current playlist.
     * */
    static Intent createLoadIntent(Context c, String filename) {
        // Explicit component, so only this service receives the intent, whatever the action
        // string.
        Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, c, Audio514612_PlaylistManager.class);

        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness test in loadPlaylist(), so the file is read
        // however old it is.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Force reload

        return i;
    }

    /**
     * Loads the playlist from the specified file on the calling thread. Returns null
     * if the file is stale, missing or can't be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stays null on staleness, a missing file, a read error or a cancelled or failed open.
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(), so the time spent opening does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // On a cancelled open, no status is written here. The caller checks the cancel
                // marks afterwards. A failed open writes ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A negative age means timestamp is in the future and is also treated as
                    // stale. Example: max age 86,400,000 ms (24 h) and a file modified 25 h ago
                    // gives 90,000,000, which is over the limit, so STALE.
                    long fileAge = now - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (
                        fileAge < 0 || fileAge > maxAgeMillisecs)) {
                        writeStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // FRESH is written only after getPlaylist() returns, so a read that throws ends
                        // as ERROR_LOADING.
                        result = loader.getPlaylist(this);
                        writeStatus(PlaylistStatus.FRESH);

                        // AudioService is told before currentPlaylist is replaced and before the
                        // LOADED broadcast goes out.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (loader.hasFailed()) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must stay above the
                // general one.
                writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    //
    // The service persists the status of the work it's doing.
    //
    private static final String PREF_NAME = "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager";
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Reads the persisted value, so it works from any component, even when the service is not
     * running. If the process dies mid-work, the last written LOADING, EXPANDING or SAVING is what
     * is read.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctxt.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                // Stored names must match PlaylistStatus constants. Renaming a constant makes
                // valueOf() throw on an older stored value.
                result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Every ACTION_ and BROADCAST_ string above starts with this prefix. The EXTRA_ strings do
     * not.
     */
    public static String getActionPrefix() {
        return "com.velrorio.ahmed_diraniii.Audio514612.PlaylistManager.";
    }

    // Lets other classes set the current playlist.
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so it outlives service instances. Load and expand replace it from the worker
        // thread.
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxt) {
        boolean result = false;
        PlaylistStatus s = readStatus(ctxt);
        if (s == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        boolean result = false;
        PlaylistStatus s = readStatus(ctxt);
        if (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        boolean result = false;
        PlaylistStatus s = readStatus(ctxt);
        if (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING) {
            result = true;
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts from this service stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop a running load, but never interrupt a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent does nothing, and no status is written.
        if (workIntent != null) {
            String action = workIntent.getAction();

            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // Loading currently playing playlist
                writeStatus(PlaylistStatus.LOADING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 24 h = 86,400,000 ms. createLoadIntent() always
                // sends 0.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // An empty or null name is rejected before any file access.
                if (null == filename || "".equals(filename)) {
                    writeStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // NOTE: This call blocks, and does work on THIS thread!
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any of the three cancel marks reports the load as cancelled, even when a
                    // playlist was read. In that case currentPlaylist is left as it was.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist == null) {
                        // Not loaded: tell the listeners
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist() left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers calling getCurrentPlaylist()
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                // Expand the current playlist
                writeStatus(PlaylistStatus.EXPANDING);

                // Works on one snapshot of the static field, so a setCurrentPlaylist() call made
                // meanwhile does not change what gets expanded.
                Playlist copy = currentPlaylist;
                if (copy != null) {
                    String playlistId = copy.id;

                    Resources res = null;
                    Playlist result = null;

                    // All four ids are needed. 0 is never a valid resource id, and
                    // getStringArray(0) throws Resources.NotFoundException.
                    int filesResId      = workIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResId     = workIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    int descrResId      = workIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId      = workIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this test,
                    // but savePlaylist() then ends in ERROR_SAVING.
                    boolean save = !"".equals(filename) && workIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion began skips the resource reads
                    // entirely.
                    if (cancelled) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, copy.id);
                        return;
                    }
                    else if (copy != null && (res = getResources()) != null) {
                        // Keeps the id, title and other metadata of the snapshot, so the result
                        // differs only by the added tracks.
                        expander = new Playlist.PlaylistBuilder(copy.id, copy.title);
                        if (expander != null) {
                            expander.ownerClassName = copy.ownerClassName;
                            String[] files =
                                    res.getStringArray(filesResId);
                            String[] titles =
                                    res.getStringArray(titlesResId);
                            String[] descrips =
                                    res.getStringArray(descrResId);
                            String[] trackTypes =
                                    res.getStringArray(typesResId);
                            expander.author = copy.author;
                            expander.creationDate = copy.creationDate;
                            expander.description = copy.description;
                            expander.version = copy.version;

                            result = expander.addTracks(
                                    files, titles, descrips, trackTypes).build();
                        }
                    }

                    // A cancel seen after build() discards the result, and currentPlaylist is not
                    // replaced.
                    if (expander != null && expander.isCancelled()) {
                        writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (result != null) {
                        writeStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the snapshot as it was before expansion, not the
                        // result.
                        AudioService.onPlaylistExpanded(copy);

                        if (result != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = result;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (save) {
                            // Runs after the EXPANDED broadcast, so the persisted status moves on
                            // to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Without a current playlist there is nothing to expand.
                    writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Save current playlist
                writeStatus(PlaylistStatus.SAVING);

                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds when this intent is handled, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Needs a playlist and a non-empty file name. Otherwise ERROR_SAVING is written and an error
     * is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
            || filename == null
            || "".equals(filename)) {
            writeStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            writeStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so a cancel from onStartCommand() can reach a save too.
            // onDestroy() leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    writeStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                //
                // Saving failed: report it.
                //
                catch (IOException e) {
                    e.printStackTrace();
                    writeStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    // Doesn't have to be synchronized. Only setting status from SERVICE THREAD.
    private void writeStatus(PlaylistStatus s) {
        // The in-memory field is set first, so broadcastError() and onDestroy() see the new status
        // even before the preference is written.
        status = s;

        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(STATUS_PREF_KEY, s.name());
                // commit() writes synchronously, so readers see the new status at once.
                e.commit();
            }
        }
    }

    // This broadcast is sent if any of the ACTION_PLAYLIST_LOAD / ACTION_PLAYLIST_EXPAND
    // / ACTION_PLAYLIST_SAVE actions do not succeed.
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers must call writeStatus() before this.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Handles a cancel request as soon as it arrives, instead of queueing it behind
     * the running work, and stops the service.
     * @param workIntent The value passed to {startService(Intent)}
     */
    @Override
    public int onStartCommand(Intent workIntent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent() may still be busy on the worker thread.
        // That is why cancel is acted on here rather than queued.
        if (workIntent != null) {
            String action = workIntent.getAction();
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                cancelled = true;

                // Tell the loader/expander to stop their work.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on, so it also reaches onHandleIntent(), where it does
        // nothing.
        return super.onStartCommand(workIntent, flags, startId);
    }
}
