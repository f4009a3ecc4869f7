/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. It
 * reports progress as a PlaylistStatus, which is also written to private shared preferences so
 * other components can poll it. Results go out as local broadcasts. Load reads a file through a
 * Playlist.PlaylistLoader and rejects it if it is too old. Expand rebuilds the current playlist
 * with tracks taken from string-array resources, and save writes the current playlist back to a
 * file. Expand and save both work on the static currentPlaylist, so a load or setCurrentPlaylist
 * must come first. Cancellation arrives on the main thread through onStartCommand and reaches the
 * running work through the volatile fields.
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

public class Audio514603_PlaylistManager extends IntentService {
    /**
     * Action strings that onHandleIntent and onStartCommand match exactly with equals.
     */
    static final String ACTION_PREFIX = "com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.";
    static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
    static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    static final String EXTRA_PREFIX = "com.velrorio.ahmed_diraniii.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    static final String BROADCAST_PREFIX = "com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager.broadcast.";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    /**
     * Name of the preferences file that holds the persisted status under PREF_STATUS, read back by
     * readStatus.
     */
    private static final String SHARED_PREFS = "com.velrorio.ahmed_diraniii.Audio514603.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcaster; 
    /**
     * Static, so the playlist outlives each service instance; the IntentService stops once its
     * queue is empty, but getCurrentPlaylist still returns the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy while
     * onHandleIntent reads them on the worker thread, hence volatile; cancelled is never reset, so
     * it holds for the rest of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    public Audio514603_PlaylistManager() {
        super("Audio514603_PlaylistManager");
    }

    /*
     * Static package-private methods
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, which only applies when
        // maxAgeMilliSecs is greater than 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio514603_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Force reload of playlist disregarding its freshness
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
     * Package-private flag check methods
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Reflects the last value written by setStatus in any instance, not whether work is
        // actually running now.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /*
     * Package-private getter methods
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /*
     * Override methods
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before onHandleIntent runs, since every branch there that reports a result
        // sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Except when saving, signal remaining playlist loader tasks to finish work
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        
        // Then check the playlist builder
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Do the background work
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With the extra absent, the default is 86,400,000 ms (24 hours); createLoadIntent
                // always supplies 0.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // default is 1 day
                Playlist loadedPlaylist = null;
                // An empty or missing filename fails before any loader is created, so the error
                // broadcast carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // A cancel sent through onStartCommand during the load shows up here. The
                    // expander check also covers a builder left cancelled by an earlier expand in
                    // this same instance.
                    if (cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only by a load that succeeds and was
                                // not cancelled.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one set in loadPlaylist: STALE, NOT_FOUND or
                            // ERROR_LOADING. It is ERROR_LOADING when the loader reported failure
                            // after open.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works from the playlist held at this moment; if nothing has been loaded, the
                // request ends as ERROR_EXPANDING with neither an id nor a filename in the
                // broadcast.
                Playlist loadedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (loadedPlaylist != null) {
                    String loadedPlaylistId = loadedPlaylist.id;
                    String[] filenames;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    // All four ids must be supplied; a missing extra gives 0, which is not a valid
                    // resource id, so getStringArray would throw Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saveAfterExpanding can be true;
                    // savePlaylist then rejects the null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is stored in the field before any work starts, so a
                            // cancel from onStartCommand or onDestroy can reach it while addTracks
                            // and build run.
                            expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                expander.ownerClassName = loadedPlaylist.ownerClassName;
                                filenames = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                // Carry the loaded playlist's properties over to the builder
                                expander.description = loadedPlaylist.description;
                                expander.version = loadedPlaylist.version;
                                expander.author = loadedPlaylist.author;
                                expander.homepage = loadedPlaylist.homepage;
                                // addTracks returns the builder, so build can be chained; the four
                                // arrays are passed as read from resources.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel wins over a built result: a playlist built before the cancel
                    // arrived is discarded and currentPlaylist is left unchanged.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the pre-expansion playlist before
                        // currentPlaylist is switched to the expanded one.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs on the same worker thread right after the broadcast, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or empty
                // filename becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing - it has already been handled
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, before they are queued behind
        // the request that is currently being worked on
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /*
     * Private methods
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist loadedPlaylist;
        // A fresh loader for each load, kept in the field so cancels from the main thread can
        // reach it.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before open, so the age is measured from when this load began.
                long now = System.currentTimeMillis();
                storage.open(this, filename);
                // A failure sets ERROR_LOADING. The caller tells a cancel apart from a
                // failure by checking the loader.
                if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (storage.isCancelled() || storage.hasFailed())
                    return null;
                // For example, with now = 1,000,000 and timestamp = 900,000 the age is 100,000 ms,
                // which is fresh under the 86,400,000 default. A timestamp later than now gives a
                // negative age, which also counts as STALE.
                long playlistAge = now - storage.timestamp;
                if (maxAgeMilliSecs > 0L && (playlistAge < 0L || playlistAge > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The status becomes FRESH and AudioService is notified before onHandleIntent
                // broadcasts PLAYLIST_LOADED.
                loadedPlaylist = storage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        // A rejected save reports ERROR_SAVING through the error broadcast, with the filename only
        // when it is not null.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            // It's not going to work
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING before the loader is swapped in is what makes onDestroy leave this
            // loader running.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so the loader from any earlier load is no longer reachable for
            // cancellation.
            storage = new Playlist.PlaylistLoader(playlistToSave);
            if (storage == null) {
                return;
            }
            try {
                // An IOException from save turns into ERROR_SAVING plus an error broadcast
                // carrying the filename.
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    // Helper method to consistently update status and save it as a shared preference
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcasts built later read the new value. commit writes
        // synchronously, which is acceptable on the worker thread, and readStatus sees the value
        // once this returns.
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    // Helper method to broadcast errors
    private void broadcastError(String filename, String playlistId) {
        // The status extra comes from the field, so callers set the status before calling this;
        // filename and playlist id are added only when not null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }
    
}
