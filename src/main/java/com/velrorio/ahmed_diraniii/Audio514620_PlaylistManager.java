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

/** An {@link IntentService} subclass that loads, expands and saves playlists in the background
 * and broadcasts the results. The methods which handle the intents supported by this service are:
 * <ul><li>{@link #onHandleIntent(Intent) onHandleIntent()}, and</li>
 * <li>{@link #onStartCommand(Intent, int, int) onStartCommand()}<sup>[*]</sup>.</li></ul>
 * <sup>[*] The {@link #onStartCommand(Intent, int, int) onStartCommand()} handles the cancel
 * action only. The {@link #onHandleIntent(Intent) onHandleIntent} handles all other intents.</sup>
 */
@SuppressWarnings("deprecation")
public class Audio514620_PlaylistManager extends IntentService {

    //Values used in this class
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set on the main thread by onStartCommand and read on the worker thread, which is why
     * it is volatile. Nothing in this class clears it, so it stays set for the rest of this
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * This is static, so it outlives each service instance and is shared with the static
     * accessors. It is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    /**
     * All action strings handled in this class begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, and it
     * always stores an enum name that valueOf accepts.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other static checks, this reads the persisted status, so it reflects the last
     * setStatus from any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.LOADING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = getStatus(contextWrapper);
        return (currentStatus == PlaylistStatus.SAVING) ||
                (currentStatus == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    //Constructor and overridden methods
    public Audio514620_PlaylistManager() {
        // This name is given to the worker thread.
        super("Audio514620_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled, so an interrupted service does not abandon a
        // save partway through.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {
            final String intentAction = intent.getAction();
            //Action ACTION_LOAD
            if ("com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.LOAD"
                    .equals(intentAction)) {
                setStatus(PlaylistStatus.LOADING);
                // This is 24 × 60 × 60 × 1000. It is used only when the intent has no maximum age
                // extra.
                final long TWENTY_FOUR_HOURS_IN_MILLISECONDS = 86_400_000;
                final String filename = intent.getStringExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
                final long maxAgeInMs = intent.getLongExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        TWENTY_FOUR_HOURS_IN_MILLISECONDS);
                //Attempt to load the playlist
                Playlist loadedPlaylist;
                // With a null filename the error broadcast carries no FILENAME extra.
                if ((filename != null) && !"".equals(filename))
                    loadedPlaylist = loadPlaylist(filename, maxAgeInMs);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                //Broadcast a message on a successful load
                if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
                        ((expander == null) || !expander.isCancelled())) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Set the currentPlaylist to the loaded Playlist
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID",
                                loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    //Otherwise broadcast an error message
                    else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is whatever loadPlaylist last set, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    //Present CANCELLED_LOADING status and broadcast an ERROR
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }

            }
            //Action ACTION_EXPAND
            else if ("com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.EXPAND"
                    .equals(intentAction)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlistToExpand = currentPlaylist;
                //Without a current playlist there is nothing to expand
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistToExpand.id;
                // A missing extra gives 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
                // An empty filename turns off the save here. A null filename still passes, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!("".equals(filename))) &&
                        intent.getBooleanExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                Playlist expandedPlaylist  = null;

                // A cancel that arrived before this intent was handled skips building the expander
                // at all.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                else {
                    if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistBuilder(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                expander.folder = playlistToExpand.folder;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                expandedPlaylist = expander
                                        .addTracks(res.getStringArray(filesResId),
                                                res.getStringArray(titlesResId),
                                                res.getStringArray(descriptionsResId),
                                                res.getStringArray(trackTypesResId)).build();
                            }
                        }
                    }
                }

                //Check again for an opportunity to cancel
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }

                //Broadcast a message on a successful expansion
                else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This runs before currentPlaylist is replaced below.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        //Set the currentPlaylist to the newly expanded Playlist
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(
                                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                }
                //Otherwise broadcast an error message
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            //Action ACTION_SAVE
            else if ("com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.SAVE"
                    .equals(intentAction)) {
                setStatus(PlaylistStatus.SAVING);
                //Get the filename and playlist from the Intent and currentPlaylist, and save it
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME"));
            }
            //Action ACTION_CANCEL (handled in onStartCommand())
            else if ("com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.CANCEL"
                    .equals(intentAction)) {
                //Nothing to do here
            }
        }
    }

    /**
     * IntentService queues intents and handles them one at a time on a worker thread, so a cancel
     * sent through onHandleIntent would wait behind the work it is meant to stop. This method runs
     * on the main thread as each intent arrives, so the flags set here reach the load or expansion
     * already in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Tolerate null intents and other formats, then perform an early intercept of
        //the cancel operation
        if ((intent != null) && "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            //Terminate the loader if cancelled
            cancelled = true;
            if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            //Terminate the expander if cancelled
            if (expander != null) expander.cancel();
            //Stop the service
            stopSelf();
        }
        //Pass the returned value of super.onStartCommand() back to the caller
        return super.onStartCommand(intent, flags, startId);
    }

    //Private class methods
    private Playlist loadPlaylist(final String filename, long maxAgeInMs) {
        //Create a new loader
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        //Attempt to load the file
        try {
            long currentTimeInMs = System.currentTimeMillis();
            loader.open(this, filename);
            Playlist loadedPlaylist = null;
            //If cancelled (or failed) return null otherwise, create a loaded Playlist
            if (!loader.isCancelled() && !loader.hasFailed()) {
                // The current time is taken before open(), so the time spent loading does not
                // count toward the file's age. For example, with a maximum of 86,400,000 ms and a
                // file written 25 hours earlier, the age is 90,000,000 ms, which gives STALE.
                final long fileAgeInMs = currentTimeInMs - loader.timestamp;
                //If file is older than the specified age then return null
                if ((maxAgeInMs > 0) && ((fileAgeInMs < 0) || (fileAgeInMs > maxAgeInMs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                loadedPlaylist = loader.getPlaylist(this);
                //Present FRESH status
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
            else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            return loadedPlaylist;
        }
        //In the event the playlist file is not found
        catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            //Present ERROR_LOADING status
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    private void savePlaylist(Playlist playlistToSave, String filename) {
        //A precondition to the save is that the current playlist (expanded or loaded) is not null
        //and the filename is not null or empty.
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // This is set again because the EXPAND path reaches here with status EXPANDED, and
        // onDestroy relies on SAVING to leave a running save alone.
        setStatus(PlaylistStatus.SAVING);

        //"Create" (instantiate a loader from) the new playlist to be saved
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (loader == null) return;

        //Attempt to save the file
        try {
            loader.save(this, filename);
            //Present SAVED status and broadcast a SAVED notification
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
                    "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            //Present ERROR_SAVING status and broadcast an ERROR
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The status is kept both in the field and in shared preferences, so the static getters can
     * read it without an instance. commit() writes synchronously, so the new value is visible as
     * soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if ((prefs != null) && ((editor = prefs.edit()) != null)) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
        }
    }

    /**
     * The STATUS extra is read from the status field, so callers must call setStatus before this
     * to report the right state. Null filename or id extras are left out, not sent as null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra(
                "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            broadcastIntent.putExtra(
                    "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Creates an intent to load a playlist from the specified filename (playlist file)
     * @param context  the context to use when creating the intent
     * @param filename the name (filename) of the playlist
     * @return the load Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent is explicit, so only this service receives it.
        Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514620.PlaylistManager.action.LOAD",
                null, context, Audio514620_PlaylistManager.class);
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
        //A maxAge of 0 disables the check on the age of the playlist file
        intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
