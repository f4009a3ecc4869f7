/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome as a local broadcast. A fresh load becomes the static current playlist.
 * Expansion rebuilds that playlist from resource string arrays and may save the result, and saving
 * writes the current playlist to a file. Each step records a PlaylistStatus in a volatile field
 * and in private SharedPreferences, which the static helpers read from other components. Cancel
 * requests bypass the queue in onStartCommand and flag the running loader or builder.
 */
package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio514615_PlaylistManager extends IntentService {
    /**
     * Actions queued for onHandleIntent; a cancel also passes through the queue, but it takes
     * effect in onStartCommand and onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions, one per outcome; error and not-loaded broadcasts carry the
     * PlaylistStatus name under EXTRA_STATUS.
     */
    protected static final String BCAST_PLAYLIST_SAVED =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BCAST_PLAYLIST_LOADED =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BCAST_PLAYLIST_EXPANDED =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BCAST_PLAYLIST_ERROR =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys shared by request intents and result broadcasts; unlike the actions, they do not
     * start with getActionPrefix.
     */
    private static final String EXTRA_FILENAME =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Private preferences file holding the last status under PREFKEY_STATUS, so other components
     * can read it through the static queries below.
     */
    protected static final String PREFNAME_PLAYLIST_MANAGER =
            "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager";
    protected static final String PREFKEY_STATUS = "STATUS";

    /**
     * Process-wide playlist, set after a successful load or expansion; expand uses it as its
     * source and save writes it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Used by the worker thread in onHandleIntent and by onStartCommand and onDestroy on the main
     * thread, hence volatile; each keeps the last loader or builder after its work ends.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and never reset, so any load or expansion this instance handles
     * later is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio514615_PlaylistManager() {
        super("Audio514615_PlaylistManager");
    }

    /**
     * The zero max age turns off the staleness check in load; a load intent without this extra
     * gets the 24 hour default instead.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio514615_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the data is stale, missing, unreadable or cancelled. A cancel sets no
     * status here, so it stays LOADING.
     */
    private Playlist load(String inputFile, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age measured below is how old the stored timestamp was
                // when loading began.
                long beforeLoad = System.currentTimeMillis();
                loader.open(this, inputFile);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with the 86,400,000 ms limit and data stamped 25 hours earlier,
                    // loadTime is 90,000,000 and the load is stale; a negative value means the
                    // timestamp lies after beforeLoad.
                    long loadTime = beforeLoad - loader.timestamp;
                    if (maxAgeMillisecs > 0 && (loadTime < 0 || loadTime > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file gets its
                // own status rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so any component can see this service's progress; with nothing
     * stored it returns UNKNOWN, and valueOf throws IllegalArgumentException if the stored string
     * names no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFNAME_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFKEY_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Common start of every action and broadcast name above, but not of the extra keys.
     */
    public static String getActionPrefix()  {
        return "com.velrorio.ahmed_diraniii.Audio514615.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Any failure, including a null playlist or a null or empty file name, ends in ERROR_SAVING
     * and an error broadcast that carries the file name when it is not null.
     */
    private void save(Playlist playlist, String outputFile) {
        boolean saved = false;
        if (playlist != null && outputFile != null && !"".equals(outputFile)) {
            setStatus(PlaylistStatus.SAVING);
            // Writing goes through PlaylistLoader.save, so the playlist is wrapped in a loader;
            // this replaces the loader field, so a later cancel request marks this one.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, outputFile);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, outputFile);
                    broadcastManager.sendBroadcast(intent);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFile, null);
        }
    }

    /**
     * Updates the field and the preferences; commit writes synchronously, so the static status
     * queries see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFNAME_PLAYLIST_MANAGER,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the status first; filename and playlistId are
     * added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than an instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone; otherwise a pending or running loader is marked
        // cancelled, and a running or pending builder is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order; a null
        // intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String inputFile = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty file name skips loading and reports ERROR_LOADING.
                if (inputFile != null && !"".equals(inputFile)) {
                    final Playlist playlist = load(inputFile, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel during load wins even
                    // if a playlist came back; a cancelled loader leaves the status at LOADING
                    // until this line.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(inputFile, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so receivers that call
                            // getCurrentPlaylist get the playlist whose id the broadcast carries.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, inputFile);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A null playlist without a cancel ends here, and EXTRA_STATUS carries the
                        // status load set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, inputFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(inputFile, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is read once, so a change to the static field during
                // expansion does not alter the source.
                Playlist currentTrimmedPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String trimmedPlaylistId = null;
                boolean saveAfterExpanding = false;
                String expandedPlaylistFilename = null;
                if (currentTrimmedPlaylist != null) {
                    trimmedPlaylistId = currentTrimmedPlaylist.id;
                    // Resource ids of the string arrays for files, titles, descriptions and track
                    // types; each defaults to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name still reads the flag, and save then rejects it with
                    // ERROR_SAVING; only an empty name skips the flag.
                    if (!"".equals(expandedPlaylistFilename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                                EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentTrimmedPlaylist.id);
                        return;
                    } else if (currentTrimmedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the source's id and title and is stored in the
                            // field, so a cancel request can reach it while addTracks and build
                            // run.
                            expander = new Playlist.PlaylistBuilder(
                                    currentTrimmedPlaylist.id,
                                    currentTrimmedPlaylist.title);
                            if (expander != null) {
                                expander.ownerClassName = currentTrimmedPlaylist.ownerClassName;
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Carry the source playlist's settings over to the expanded one.
                                expander.album = currentTrimmedPlaylist.album;
                                expander.version = currentTrimmedPlaylist.version;
                                expander.imageUrl = currentTrimmedPlaylist.imageUrl;
                                expander.artist = currentTrimmedPlaylist.artist;

                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, types).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancelled builder wins over any playlist it returned, as in the load path.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, trimmedPlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service gets the source playlist, before currentPlaylist switches
                    // to the expanded one.
                    AudioService.onPlaylistExpanded(currentTrimmedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs in this same call, after EXPANDED was broadcast, and moves the
                    // status on to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        save(expandedPlaylist, expandedPlaylistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, trimmedPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save sets SAVING again and then a final status; with no current playlist it
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String outputFile = intent.getStringExtra(EXTRA_FILENAME);
                save(currentPlaylist, outputFile);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand.
            }

        }
    }

    /**
     * Runs on the main thread as each intent arrives; the volatile fields let the worker thread
     * see the cancel flag and the new loader and builder states.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle cancel requests at once instead of queueing them behind running work.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it; other
        // intents are queued as usual.
        return super.onStartCommand(intent, flags, startId);
    }
}
