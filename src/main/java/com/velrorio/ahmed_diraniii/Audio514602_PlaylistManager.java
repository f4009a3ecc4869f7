/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Load reads a file through a PlaylistLoader and can reject
 * it as stale. Expand rebuilds the current playlist with tracks from string-array resources and
 * may then save it. Save writes the current playlist through a loader. The static currentPlaylist
 * holds the result between requests, and each status change is persisted to shared preferences so
 * the static getStatus, isLoading, isSaving and isExpanding queries work from any context. A
 * cancel intent is acted on in onStartCommand as soon as it arrives, by setting volatile flags
 * that the worker checks.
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

public class Audio514602_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names all begin with the string returned by getActionPrefix; the extra
     * keys use a different prefix without the Audio514602 segment.
     */
    private static final String ACTION_CANCEL = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.action.SAVE";
    private static final String BROADCAST_ERROR_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.ERROR";
    /**
     * Same string as EXTRA_FILENAME, so the filename extra has one key in both incoming requests
     * and outgoing broadcasts.
     */
    private static final String BROADCAST_FILENAME = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_PLAYLIST_EXPANDED_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED_FMT = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_STATUS = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";
    /**
     * Shared by all instances and by callers through the static accessors; it is set when a load
     * or expand succeeds, and expand and save read it.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are written on the worker thread and read or changed from onStartCommand and onDestroy
     * on the main thread, which is why they are volatile.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status; setStatus also persists it so other components can read
     * it through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio514602_PlaylistManager() {
        super("Audio514602_PlaylistManager");
    }

    /**
     * Builds a load request with max age 0, which turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent i = new Intent(ACTION_LOAD_FMT, null, context, Audio514602_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, playlistFilename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null on cancel, failure, staleness or IOException. On cancel the status is left as
     * the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist cp = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Captured before open, so the age is measured from when the read started.
                long now = System.currentTimeMillis();
                this.loader.open(this, playlistFilename);
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    return null;
                }
                // With now 5000 and a stored timestamp of 1000 the age is 4000, which counts as
                // STALE under a max age of 3000.
                long age = now - this.loader.timestamp;
                // A max age of 0 or less skips the check; a negative age, meaning a timestamp
                // later than now, also counts as stale.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                cp = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before currentPlaylist changes, because onHandleIntent sets
                // currentPlaylist only after this method returns.
                AudioService.onPlaylistLoaded(cp);
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it is caught first to report
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return cp;
    }

    /**
     * Reads the status persisted by setStatus, so it reflects the last step of any instance and
     * outlives the service; it is UNKNOWN when nothing is stored. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY)) {
            return PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ name, so receivers can filter by it.
     */
    public static String getActionPrefix() {
        return "com.velrorio.ahmed_diraniii.Audio514602.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast that has no playlist id.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the loader field so onStartCommand and onDestroy can reach this save;
        // onDestroy leaves it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistLoader(p);
        if (this.loader != null) {
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_SAVED_FMT);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(BROADCAST_FILENAME, filename);
                this.broadcastManager.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * True only while an expand request is being handled, as recorded in shared preferences.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so a static getStatus call made right after this sees the new
     * value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY, s.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which step failed, so callers must set
     * the status first. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR_FMT);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(BROADCAST_STATUS, this.status.name());
        if (filename != null) {
            i.putExtra(BROADCAST_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(BROADCAST_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * An expand counts as loading too, so this is true during both LOADING and EXPANDING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here as well, matching isLoading, so during an expand both queries return
     * true.
     */
    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast path uses this; IntentService calls onCreate before any onHandleIntent,
        // so it is set in time.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished loader is marked CANCELLED unless the status is SAVING, so a write already
        // under way is left to run; an unfinished expander is always cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.loader != null
                && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action
     * to load, expand or save; a cancel does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist p;
        if (intent != null) {
            String action = intent.getAction();
            Intent i;
            if (ACTION_LOAD_FMT.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Status is LOADING from here on, until loadPlaylist or a cancel replaces it.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing max age defaults to 86400000 ms, one day; createLoadIntent always
                // passes 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // Checked before the result, so a cancel that arrives during the load is
                    // reported as CANCELLED_LOADING even if a playlist came back.
                    if (this.cancelled
                            || (this.loader != null && this.loader.isCancelled())
                            || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED_FMT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes current only on success; on failure the
                            // previous one stays.
                            currentPlaylist = p;
                            i.putExtra(BROADCAST_FILENAME, filename);
                            i.putExtra(BROADCAST_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        // Carries the status that loadPlaylist left, such as NOT_FOUND, STALE or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED_FMT);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(BROADCAST_STATUS, this.status.name());
                        i.putExtra(BROADCAST_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                // Expansion always starts from currentPlaylist; with none set it ends in
                // ERROR_EXPANDING with neither filename nor id.
                p = currentPlaylist;

                if (p != null) {
                    String id = p.id;
                    Playlist source = p;
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException otherwise, including for the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than the empty string;
                    // savePlaylist itself rejects a null filename with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources r = null;
                    // A cancel that arrived before this request started stops it before any
                    // resource work.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        p = null;
                        return;
                    } else if (p != null) {
                        r = getResources();
                        if (r != null) {
                            // The builder gets the source's id, title, owner class and metadata,
                            // but not its tracks; the only tracks passed in are the four resource
                            // arrays.
                            this.expander = new Playlist.PlaylistBuilder(p.id, p.title);
                            if (this.expander != null) {
                                this.expander.ownerClassName = p.ownerClassName;
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] types = r.getStringArray(trackTypesResId);
                                this.expander.description = p.description;
                                this.expander.author = p.author;
                                this.expander.imageUrl = p.imageUrl;
                                this.expander.genre = p.genre;
                                p = this.expander.addTracks(files, titles, descriptions, types).build();
                            } else {
                                p = null;
                            }
                        } else {
                            p = null;
                        }
                    }
                    // Checked before the result, so a cancel during the build is reported as
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (p == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                            return;
                        }
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, not the
                        // built one.
                        AudioService.onPlaylistExpanded(source);
                        if (p != null) {
                            i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED_FMT);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // request writes it.
                            currentPlaylist = p;
                            i.putExtra(BROADCAST_PLAYLIST_ID, p.id);
                            this.broadcastManager.sendBroadcast(i);
                        }
                        // The status then moves on from EXPANDED to SAVING and ends as SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(p, filename);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
     * reaches the loader and expander of the request already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
                // The cancel intent is still handed to super, and onHandleIntent treats it as a
                // no-op.
                return super.onStartCommand(intent, flags, startId);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
