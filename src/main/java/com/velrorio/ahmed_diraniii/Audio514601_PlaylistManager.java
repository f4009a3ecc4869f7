/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the file name, playlist id or status.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so other
 * components can poll it through readStatus, isLoading, isSaving and isExpanding without binding
 * to the service. The static currentPlaylist links the actions: a successful LOAD stores it,
 * EXPAND uses it as a template and replaces it, and SAVE writes it out. CANCEL is handled in
 * onStartCommand on the main thread, so it can flag the running loader or builder while
 * onHandleIntent is still busy.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and broadcasts the results.
 */
public class Audio514601_PlaylistManager extends IntentService {
    /**
     * Also returned by getActionPrefix, so callers outside this class can build or match these
     * action strings.
     */
    private static final String ACTION_PREFIX = "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.";
    /**
     * Name of the private preferences file where setStatus stores the status under the key
     * "STATUS".
     */
    private static final String PREFS_NAME = "com.velrorio.ahmed_diraniii.Audio514601.PlaylistManager";
    //outgoing actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist; its status extra is STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Carries the status at send time plus a file name or playlist id when the failing step had
     * one.
     */
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    //incoming actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Intercepted in onStartCommand, which runs before the intent reaches the work queue.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    //extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Ignored when the file name extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It applies only to LOAD intents without a
     * max-age extra, because createLoadIntent always puts 0.
     */
    private static final long MAX_AGE_MILLISECS_DEFAULT = 24L * 60L * 60L * 1000L;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy can set its
     * state to CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistIO;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only in onStartCommand and never cleared, so once CANCEL arrives, later LOAD and EXPAND
     * requests handled by this instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives this service instance, which is destroyed once its queue is
     * empty.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Created in onCreate, which runs before any onHandleIntent call that sends through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio514601_PlaylistManager() {
        super("Audio514601_PlaylistManager");
    }

    /**
     * Creates an {@link android.content.Intent} that will act as an order to this service to load a
     * playlist without a maximum age.  This intent will be subsequently
     * passed to a context's {@link Context#startService(Intent)}
     * or similar.
     *
     * @param context  the context needed to build the Intent.
     * @param filename the file name of the playlist to load.
     * @return an Intent that can be context-started
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // Explicit intent, so the system delivers it to this service class only.
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio514601_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the staleness check, so any saved copy of the file is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null if the file is cancelled, failed, stale, missing or unreadable. On cancel the
     * status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Returns null for a cancel, a failure, a stale, missing or unreadable file; only a fresh
        // load reaches AudioService.
        Playlist result = null;
        // Stored in the field before open so that a cancel arriving during the read can reach this
        // loader.
        playlistIO = new Playlist.PlaylistLoader();
        if (playlistIO != null) {
            try {
                // The time is taken before open, so the time spent reading does not count toward
                // the age.
                final long currentTimeMillisecs = System.currentTimeMillis();
                playlistIO.open(this, filename);
                // If the loader was cancelled during open, no status is written here;
                // onHandleIntent sees the cancel and sets CANCELLED_LOADING.
                if (!playlistIO.isCancelled()) {
                    if (!playlistIO.hasFailed()) {
                        final long age = currentTimeMillisecs - playlistIO.timestamp;
                        // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
                        // exceeds the limit and the status becomes STALE. A timestamp later than
                        // now gives a negative age, which is also stale when maxAge is above 0.
                        if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                            result = playlistIO.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(result);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    //Reads the last status stored in the shared preferences.
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when the preferences file has no status yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // Enum valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus constant name.
                result = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a poller sees either check as
     * busy during an expansion.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus playlistStatus = readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code supply the template for EXPAND or the playlist for SAVE without a LOAD.
     */
    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
     * error broadcast; an IOException during the save ends the same way.
     */
    private void savePlaylist(final Playlist newPlaylist, final String filename) {
        if ((newPlaylist != null)
            && (filename != null)
            && (!"".equals(filename))) {
            // Set here as well because the save-after-expand path calls this without going through
            // ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            playlistIO = new Playlist.PlaylistLoader(newPlaylist);
            if (playlistIO == null) {
                return;
            }
            try {
                playlistIO.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returns so a successful save does not fall through to the error status below.
                return;
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is written before the preferences, and commit writes synchronously on the worker
     * thread, so pollers see the new status before the next step or broadcast.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null) {
            final SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }
    /**
     * Reads status from the field, so callers must call setStatus before this or the broadcast
     * reports the previous status.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not marked cancelled, so a save in progress is allowed to
        // finish; a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIO != null) {
                if ((playlistIO.isPending()) || (playlistIO.isRunning())) {
                    playlistIO.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intentP) {
        // The intent can be null, for example when the system restarts the service; nothing is
        // done then.
        if (intentP != null) {
            final Intent intent = intentP;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before validation so pollers see the attempt even if it
                // fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // && binds tighter than ||, so this reads: cancelled, or a loader that is
                // cancelled, or a builder that is cancelled. A builder left cancelled by an
                // earlier EXPAND in this instance also turns this load into CANCELLED_LOADING.
                if (cancelled
                    || (playlistIO != null)
                    && (playlistIO.isCancelled())
                    || (expander != null)
                    && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intent1 = new Intent();
                        intent1.setAction(ACTION_PLAYLIST_LOADED);
                        intent1.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only after a successful load; failed or stale
                        // loads keep the previous playlist.
                        currentPlaylist = playlist;
                        intent1.putExtra(EXTRA_FILENAME, filename);
                        intent1.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(intent1);
                    }
                }
                else {
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    final Intent intent1 = new Intent();
                    intent1.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    intent1.addCategory(Intent.CATEGORY_DEFAULT);
                    intent1.putExtra(EXTRA_STATUS, status.name());
                    intent1.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent1);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a later change through setCurrentPlaylist does not
                // affect this expansion.
                final Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    final String templateId = playlistTemplate.id;
                    Playlist newPlaylist = null;
                    // A missing extra gives resource id 0, for which Resources.getStringArray
                    // throws NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before building, so a cancel that came in earlier skips the resource
                    // reads.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    }
                    else if (playlistTemplate != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The new playlist keeps the template's id and title; the lines below
                            // copy its other metadata, and its tracks come from the four parallel
                            // string arrays.
                            expander = new Playlist.PlaylistBuilder(playlistTemplate.id, playlistTemplate.title);
                            if (expander != null) {
                                expander.ownerClassName = playlistTemplate.ownerClassName;
                                final String[] newPlaylistFiles = res.getStringArray(filesResId);
                                final String[] newPlaylistTitles = res.getStringArray(titlesResId);
                                final String[] newPlaylistDescriptions = res.getStringArray(descriptionsResId);
                                final String[] newPlaylistTrackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                builder.description = playlistTemplate.description;
                                builder.creationDate = playlistTemplate.creationDate;
                                builder.author = playlistTemplate.author;
                                builder.version = playlistTemplate.version;
                                newPlaylist = builder
                                    .addTracks(newPlaylistFiles, newPlaylistTitles, newPlaylistDescriptions, newPlaylistTrackTypes)
                                    .build();
                            }
                        }
                    }
                    // Catches a cancel that onStartCommand or onDestroy applied to the builder
                    // while it was running.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templateId);
                        return;
                    }
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the template, while currentPlaylist and the
                        // broadcast below get the new playlist.
                        AudioService.onPlaylistExpanded(playlistTemplate);
                        if (newPlaylist != null) {
                            final Intent intent1 = new Intent();
                            intent1.setAction(ACTION_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced so a later SAVE request writes the expanded playlist.
                            currentPlaylist = newPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(intent1);
                        }
                        // The save runs after the EXPANDED broadcast, so listeners hear of the
                        // expansion before the SAVING and SAVED steps.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templateId);
                    }
                }
                else {
                    // Without a template there is no id, so the error broadcast carries only the
                    // status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If no playlist has been loaded, expanded or set, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        //a cancel request acts at once instead of waiting in the work queue
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so the flags reach a loader or
            // builder that the worker thread is running right now.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (playlistIO != null) {
                    playlistIO.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels a pending or running builder again
                // and a loader unless the status is SAVING.
                stopSelf();
            }
        }
        // The cancel intent still goes through super into the queue, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
