/*
 * Keeps one active audio cache map, registers maps by cache filename in a static registry, and
 * drives separate loader, saver, updater and downloader services whose results return as local
 * broadcasts to four inner receivers. Public calls and onStartCommand actions change items in the
 * active map; itemListener stamps lastChangeTime on each status change and a finished save sets
 * lastSaveTime, so comparing the two decides whether a save is due. Downloads are tracked by uri
 * in pendingDownloads and counted in activeDownloads, which keeps the service in the foreground
 * until the count returns to zero, when the map is saved if changed.
 */
package com.velrorio.ahmed_diraniii;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

/**
 * Central service for the audio cache.
 * <p>
 * This service owns the active {@link AudioCacheMap} and handles loading,
 * saving, downloading and deleting of cached audio files. Helper services
 * ({@link AudioCacheUpdater}, {@link AudioCacheSaver}, {@link AudioCacheLoader}
 * and {@link FileDownloader}) do the work and report back to this service
 * via local broadcast intents.
 * <p>
 * Receives commands via {@link #onStartCommand} and the public {@link CacheBinding}
 * methods. State changes are announced through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheBinding
{
/** Local broadcast manager used throughout the service. */
LocalBroadcastManager broadcastManager;
/**
 * Passed to each AudioCacheMap this service creates or adopts; it turns a map's own deletion
 * result into a DELETED broadcast on success, or an ERROR broadcast carrying the
 * unable_to_delete_file text for the path on failure. It is declared before cacheMap because field
 * initializers run in textual order, and the cacheMap initializer reads it.
 */
private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener()
{
    @Override
    public void onDeleteResult(String uri, String path, boolean success)
    {
        if (success)
            broadcastDeleted(uri, path);
        else
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
    }
};
/** The currently active cache map. */
AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
/** Name of the cache file currently loaded. */
private String currentFilename = "";
/** Name of the next cache file to load when current is saved. */
private String nextFilename = "";
/** Filename currently being loaded by {@link AudioCacheLoader}. */
private String loadingFilename;
/** Filename currently being saved by {@link AudioCacheSaver}. */
private String savingFilename;
/** Timestamp of the last save operation. */
private long lastSaveTime;
/**
 * Wall-clock time at which the running save started; on the saver's SAVED result it becomes
 * lastSaveTime, so changes stamped after this moment still count as unsaved even though the save
 * finishes later.
 */
private long savingStartTime;
/** Timestamp of the last cache change. */
private long lastChangeTime;
/** Receives broadcasts from {@link AudioCacheSaver}. */
private AudioCacheSaverReceiver saverReceiver;
/** Receives broadcasts from {@link AudioCacheLoader}. */
private AudioCacheLoaderReceiver loaderReceiver;
/** Receives broadcasts from {@link AudioCacheUpdater}. */
private AudioCacheUpdaterReceiver updaterReceiver;
/** Receives broadcasts from {@link FileDownloader}. */
private FileDownloaderReceiver downloaderReceiver;
/** Set of URIs that are currently being downloaded. */
private java.util.Set<String> pendingDownloads;
/** Number of active foreground download operations. */
private int activeDownloads;
/**
 * System notification service, used to post progress updates under the same id that
 * startForeground uses.
 */
private android.app.NotificationManager notificationManager;
/**
 * Built once by getNotificationBuilder and reused, so each download start or progress update only
 * changes its text and progress bar.
 */
private NotificationCompat.Builder notificationBuilder;
/** Listener for item status changes. */
private CacheStatusListener statusListener;
/** Shared map of all cache maps keyed by filename. */
private static Map<String, AudioCacheMap> cacheMaps;

/**
 * Name of the private SharedPreferences file that records cache files known to be missing.
 */
private static final String PREFS_NAME = "AudioCacheService";
/**
 * Key prefix for those records: a file named f is stored under this prefix followed by f, with the
 * value true.
 */
private static final String PREF_NOTFOUND_PREFIX = "notfound_";

/**
 * Register an audio cache map under the given filename.
 * @param filename Cache filename used as the map key.
 * @param map The {@link AudioCacheMap} to store, or null to remove the entry.
 */
public static void putCacheMap(String filename, AudioCacheMap map)
{
    // Null or empty names are ignored, so no map is ever stored under an empty key.
    if (filename == null || filename.length() <= 0)
        return;
    // The registry is static and created on first use, so maps outlive a service instance and can
    // be fetched by name from anywhere in the process. ConcurrentHashMap rejects null values,
    // which is why a null map removes the entry instead of being stored.
    if (cacheMaps == null)
        cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
    if (cacheMaps != null)
    {
        if (map != null)
            cacheMaps.put(filename, map);
        else
            cacheMaps.remove(filename);
    }
}

/**
 * Retrieve the cache map for the given filename.
 * @param filename Cache filename to look up.
 * @return The stored {@link AudioCacheMap}, or null if not present.
 */
public static AudioCacheMap getCacheMap(String filename)
{
    // Empty names and a registry that was never created both yield null instead of throwing.
    if (filename != null && filename.length() > 0 && cacheMaps != null)
        return cacheMaps.get(filename);
    return null;
}

/**
 * Starts a save of the active map under currentFilename only when a status change has happened
 * since the last completed save; startSaving then drops the call if the name is empty or already
 * being saved.
 */
private void saveCurrentIfChanged()
{
    if (hasUnsavedChanges())
    {
        long now = System.currentTimeMillis();
        startSaving(currentFilename, cacheMap);
    }
}

/**
 * Records in shared preferences that filename could not be found for a merge-and-delete, so
 * mergeAndDelete later skips it without starting a loader. Null or empty names and a missing
 * preferences object or editor end the call silently.
 */
private static void markNotFound(Context context, String filename)
{
    if (filename == null || filename.length() <= 0)
        return;
    final android.content.SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs == null)
        return;
    final android.content.SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
        return;
    editor.putBoolean(PREF_NOTFOUND_PREFIX + filename, true);
    // apply updates the in-memory preferences at once and writes to disk in the background, so
    // mergeAndDelete sees the flag immediately.
    editor.apply();
}

/**
 * Hands one save of map to AudioCacheSaver; at most one save per filename is in flight, and
 * AudioCacheSaverReceiver clears savingFilename again when that save ends in any way.
 */
private void startSaving(String filename, AudioCacheMap map)
{
    if (filename == null || filename.length() <= 0)
        return;
    if (map == null)
        return;
    // A second request for the name already being saved is dropped, not queued, so changes made
    // after the first save started are written only by a later call.
    if (filename.equals(savingFilename))
        return;
    Intent saver_intent = new Intent(this, AudioCacheSaver.class);
    // The intent carries only the filename, so the map is registered under that name before the
    // saver is started.
    putCacheMap(filename, map);
    saver_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
    savingFilename = filename;
    // Taken before the saver starts, so a status change that lands during the save stamps a later
    // time. Example: save starts at 1000, a change arrives at 1200, SAVED arrives at 1500;
    // lastSaveTime becomes 1000, which is below 1200, so the map stays dirty.
    savingStartTime = System.currentTimeMillis();
    // ContextCompat.startForegroundService uses startForegroundService on Android O and later and
    // startService before, so on newer versions the saver must call startForeground shortly after
    // starting.
    ContextCompat.startForegroundService(this, saver_intent);
}

/**
 * If no map is registered under filename, an empty map (with mergeCurrent, the current one) becomes
 * active at once and is registered, and the file is loaded asynchronously. If a map is
 * registered, the service's listeners are reattached because the map may have been created
 * elsewhere. With mergeCurrent, the outgoing map is merged into it first.
 */
private void selectCache(String filename, boolean mergeCurrent)
{
    AudioCacheMap map = getCacheMap(filename);
    if (map == null)
    {
        if (!mergeCurrent || cacheMap == null)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener = itemListener;
        putCacheMap(filename, cacheMap);
        // loadFile skips the request when filename is already loading, so selecting a name again
        // mid-load does not start a second loader.
        loadFile(filename);
    }
    else
    {
        map.deleteListener = deleteListener;
        map.statusListener = itemListener;
        // The identity check keeps a map from being merged into itself when the registered map is
        // already the active one.
        if (mergeCurrent && cacheMap != null && map != cacheMap)
            map.merge(cacheMap);
        cacheMap = map;
    }
    // Set in both branches, so downloads enqueued from now on are tagged with the new name even
    // before its load finishes.
    currentFilename = filename;
}

/**
 * Both stamps are wall-clock milliseconds. Example: a change at 1500 after a save that started at
 * 1200 gives 1500 > 1200, so a save is due; with both still zero at start, nothing is due.
 */
private boolean hasUnsavedChanges()
{
    return lastChangeTime > lastSaveTime;
}

/**
 * The channel id audio_cache matches the channel created in onCreate; the builder is ongoing and
 * alerts only once, so repeated progress updates replace the notification silently.
 */
private android.support.v4.app.NotificationCompat.Builder getNotificationBuilder()
{
    if (notificationBuilder == null)
    {
        notificationBuilder = new android.support.v4.app.NotificationCompat.Builder(getApplicationContext(), "audio_cache")
            .setContentTitle(getString(R.string.status_downloading))
            .setCategory(android.app.Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setTicker("")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
    }
    return notificationBuilder;
}

/**
 * Saves the active map under filename, which may differ from currentFilename when onStartCommand
 * names another file.
 */
private void saveCache(String filename)
{
    startSaving(filename, cacheMap);
}

/**
 * The ArraySet is created on demand and set back to null by the receivers when it empties, so
 * isPending treats null as no pending downloads; adding a uri twice keeps one entry.
 */
private void addPendingDownload(String uri)
{
    if (pendingDownloads == null)
        pendingDownloads = new ArraySet<String>();
    pendingDownloads.add(uri);
}

/**
 * Generic failure signal: an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE, used
 * when there is no uri or message to report.
 */
void broadcastError()
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.ERROR");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast_intent);
}

/**
 * Requests an asynchronous load of filename through AudioCacheLoader; empty names and the name
 * already loading are ignored. loadingFilename is cleared only by the loader receiver when the
 * load ends, so until then repeated calls for the same file do nothing.
 */
void loadFile(String filename)
{
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
    {
        Intent loader_intent = new Intent(this, AudioCacheLoader.class);
        loader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loader_intent);
        // A waiting next file is consumed once its load has been requested, so the saver receiver
        // will not load it a second time.
        if (filename.equals(nextFilename))
            nextFilename = "";
    }
}

/**
 * Progress, status and flag setters write to the active map and do nothing after onDestroy has set
 * it to null.
 */
public void setItemProgress(String uri, int progress)
{
    if (cacheMap != null)
        cacheMap.setProgress(uri, progress);
}

public void setItemStatus(String uri, CacheItem.CacheState state)
{
    if (cacheMap != null)
        cacheMap.setStatus(uri, state);
}

/**
 * Announces a finished download with the source uri and local path; sent both for current-cache
 * downloads and for updater results.
 */
void broadcastDownloaded(String uri, String path)
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.DOWNLOADED");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast_intent);
}

/**
 * Changes the downloaded flag of uri, not its status.
 */
public void setItemFlag(String uri, boolean flag)
{
    if (cacheMap != null)
        cacheMap.setDownloaded(uri, flag);
}

/**
 * Returns true when the uri is already pending, when it is cached with its file present, or when a
 * download was started. Returns false when storage is not writable, no active map, or an empty uri.
 * The service goes foreground when it starts the downloader, and activeDownloads counts these requests.
 * The receivers decrement it and leave foreground when it reaches zero.
 */
public boolean enqueueDownload(String uri, boolean overwrite, boolean stream, PendingIntent autoplay_intent)
{
    // The pending check comes first, so a repeated request for a uri already downloading returns
    // true without touching the map, even when overwrite is set.
    if (isPending(uri))
        return true;
    if (cacheMap != null && uri != null && uri.length() > 0)
    {
        // Only an existing file short-circuits; an entry whose file is gone, or any request with
        // overwrite, falls through to a fresh download.
        if (!overwrite && cacheMap.isInCache(uri))
        {
            String path = cacheMap.getPath(uri);
            File file = new File(path);
            if (file.exists())
            {
                // Status goes to READY and listeners get ALREADY_IN_CACHE with the existing path;
                // no downloader is started and activeDownloads is unchanged.
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
                broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast_intent);
                return true;
            }
        }
        // Checked after the cache lookup, so already cached files are still reported when
        // downloading is not allowed.
        if (!NetworkPolicy.isDownloadAllowed())
            return false;
        // QUEUED is set before the downloader starts, which lets cancelDownload act on the uri
        // before any DOWNLOADING broadcast arrives.
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
        File cache_dir = new File(cacheMap.getCacheDirectory());
        // Makes sure the cache directory exists before a path inside it is handed to the
        // downloader.
        cache_dir.mkdirs();
        // A new path is generated and stored for every fresh download, replacing any earlier path
        // of the uri.
        String path = cacheMap.generatePath(uri);
        cacheMap.setPath(uri, path);
        Intent downloader_intent = new Intent(this, FileDownloader.class);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH", cacheMap.getPath(uri));
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.ACCEPT_HEADER", "audio/*");
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", stream);
        // Tags the download with the cache file active now; the receiver compares it with
        // currentFilename when the download finishes, so a download that outlives a file switch is
        // routed to AudioCacheUpdater.
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplay_intent != null)
            downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoplay_intent);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.OVERWRITE", false);
        ArrayList<String> unacceptable_mime_types = new ArrayList<>();
        unacceptable_mime_types.add("text/html");
        downloader_intent.putStringArrayListExtra("com.velrorio.ahmed_diraniii.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
        // Content text is reset to empty so a new download does not show the file name left by the
        // last progress update.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Counted before startForeground so the count matches the foreground request; each
        // DOWNLOADED, CANCELLED or ERROR broadcast for the uri undoes one increment. Example: two
        // enqueues give 2, the first finish gives 1 and the service stays foreground, the second
        // gives 0 and stops it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        startService(downloader_intent);
        // Recorded after the downloader is started; from here the pending check at the top returns
        // early for this uri.
        addPendingDownload(uri);
        return true;
    }
    return false;
}

void broadcastDeleted(String uri, String path)
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.DELETED");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(broadcast_intent);
}

/**
 * Asks AudioCacheLoader to load filename in merge-and-delete mode; the loader receiver then merges
 * the active map into the loaded map, makes the result active under currentFilename and deletes
 * the file.
 */
public void mergeAndDelete(String filename)
{
    if (filename.length() <= 0)
        return;
    // A filename marked not found by an earlier merge-and-delete is skipped, and so is the current
    // file, which the loader receiver would also refuse to merge.
    boolean not_found = false;
    if (filename.length() > 0)
    {
        final android.content.SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
            not_found = prefs.getBoolean(PREF_NOTFOUND_PREFIX + filename, false);
    }
    if (!not_found && !filename.equals(currentFilename))
    {
        Intent loader_intent = new Intent(this, AudioCacheLoader.class);
        loader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
        loader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.MERGE_AND_DELETE", true);
        startService(loader_intent);
    }
}

/**
 * ERROR broadcast carrying both a readable message and, in FILE, the uri it concerns.
 */
void broadcastErrorMessage(String uri, String message)
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.ERROR");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE", message);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILE", uri);
    broadcastManager.sendBroadcast(broadcast_intent);
}

/**
 * Switching to the name already current does nothing. With a named current file, the active map is
 * registered and saved under that name, then the new file is selected without merging, so the two
 * caches stay separate. With no current name, the unnamed map is merged into the new file instead,
 * so items gathered before any file was chosen are kept. With no active map at all, the new file
 * is selected fresh.
 */
public void switchCurrentFile(String filename)
{
    if (filename.length() <= 0)
        return;
    if (cacheMap != null)
    {
        if (filename.equals(currentFilename))
            return;
        if (currentFilename != null && currentFilename.length() > 0)
        {
            // Registering first keeps the outgoing map reachable by name after cacheMap is
            // replaced, and the save needs it there too.
            putCacheMap(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        else
        {
            selectCache(filename, true);
            return;
        }
    }
    selectCache(filename, false);
}

/**
 * Null-safe membership test; a null set means no downloads are pending.
 */
boolean isPending(String uri)
{
    return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
}

/**
 * Convenience for bound clients: keeps an existing cached file, does not stream and passes no
 * autoplay intent.
 */
public boolean downloadFile(String uri)
{
    return enqueueDownload(uri, false, false, null);
}

/**
 * Sends a CANCEL action to FileDownloader only for uris in QUEUED or DOWNLOADING state; the map
 * and counters are not touched here and change only when a CANCELLED broadcast for the uri reaches
 * FileDownloaderReceiver.
 */
public void cancelDownload(String uri)
{
    if (cacheMap == null)
        return;
    if (uri == null || uri.length() <= 0)
        return;
    CacheItem.CacheState state = cacheMap.getStatus(uri);
    if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
    {
        Intent downloader_intent = new Intent("com.velrorio.ahmed_diraniii.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TIMESTAMP", System.currentTimeMillis());
        downloader_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(downloader_intent);
    }
}

/**
 * Requires writable storage, and returns true whenever the uri is in the cache. If the
 * file is already gone or the path is empty, only the item state is reset. Otherwise deletion runs
 * asynchronously, and the state is reset in the callback only on success.
 */
public boolean deleteCachedFile(String uri)
{
    if (cacheMap != null && uri != null && uri.length() > 0 && NetworkPolicy.isDownloadAllowed() && cacheMap.isInCache(uri))
    {
        String path = cacheMap.getPath(uri);
        // The map is captured so the callback updates the map active at request time, even if the
        // service switches files before the deletion finishes.
        final AudioCacheMap map = cacheMap;
        if (path != null && path.length() > 0)
        {
            File file = new File(path);
            if (file.exists())
            {
                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback()
                {
                    @Override
                    public void onDeleteResult(boolean success)
                    {
                        if (success)
                        {
                            map.setDownloaded(uri, false);
                            map.setStatus(uri, CacheItem.CacheState.READY);
                            broadcastDeleted(uri, path);
                        }
                        else
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                };
                FileDeleteTask delete_task = new FileDeleteTask(callback);
                delete_task.execute(path);
                return true;
            }
            // Reached when the file is already gone: the entry is reset directly and no DELETED
            // broadcast is sent.
            cacheMap.setDownloaded(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
        }
        return true;
    }
    return false;
}

/**
 * Each accessor falls back to a neutral value when no map is active, as after onDestroy: an empty
 * item, false, or an empty path.
 */
public CacheItem getCacheItem(String path)
{
    if (cacheMap != null)
        return cacheMap.getItem(path);
    return CacheItem.empty();
}

public boolean hasItem(String uri)
{
    if (cacheMap != null)
        return cacheMap.hasItem(uri);
    return false;
}

public boolean isInCache(String uri)
{
    if (cacheMap != null)
        return cacheMap.isInCache(uri);
    return false;
}

public String getCachedPath(String uri)
{
    if (cacheMap != null)
        return cacheMap.getPath(uri);
    return "";
}
/**
 * LOADED broadcast used both after a normal load of the current file and after a merge-and-delete,
 * carrying the name of the file that was loaded.
 */
void broadcastLoaded(String filename)
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.LOADED");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast_intent);
}

/**
 * Shared by the saver and loader receivers to report a cancelled save or load of filename.
 */
void broadcastCancelled(String filename)
{
    Intent broadcast_intent = new Intent();
    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.CANCELLED");
    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast_intent);
}

@Override
public IBinder onBind(Intent arg0)
{
    // Each bind returns a new ServiceBinder wrapping this instance.
    return new ServiceBinder<AudioCacheService>(this);
}

/**
 * Installed on each map that onCreate, selectCache and the merge-and-delete path make active. Each
 * item status change stamps lastChangeTime, which makes hasUnsavedChanges true, rebroadcasts the
 * change as STATUS_CHANGE with the enum name and file, then passes it on to statusListener if one
 * is set.
 */
private  CacheStatusListener itemListener = new CacheStatusListener()
{
    @Override
    public void onStatusChanged(String file, CacheItem.CacheState status)
    {
        lastChangeTime = System.currentTimeMillis();
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.STATUS_CHANGE");
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.STATUS", status.name());
        broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast_intent);
        if (statusListener != null)
            statusListener.onStatusChanged(file, status);
    }
};

@Override
public void onCreate()
{
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (android.app.NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // On Android O and later a notification must name an existing channel before startForeground
    // can show it; audio_cache is low importance, hidden on the lock screen and has no badge,
    // lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
        android.app.NotificationChannel channel = new android.app.NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), android.app.NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }
    // The field initializer already built a map, so a new one is made only if it is null or the
    // shared EMPTY map; itemListener is attached here because it was still null when cacheMap was
    // initialized, being declared later in the class.
    if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        cacheMap = new AudioCacheMap(deleteListener);
    cacheMap.statusListener = itemListener;
    // Each receiver is registered on the local broadcast manager only while its field is null, and
    // onDestroy unregisters and nulls them, so a receiver is never registered twice.
    if (downloaderReceiver == null)
    {
        final IntentFilter downloader_intent_filter = new IntentFilter("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.DOWNLOADED");
        downloader_intent_filter.addAction("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.DOWNLOADING");
        downloader_intent_filter.addAction("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.PROGRESS");
        downloader_intent_filter.addAction("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.CANCELLED");
        downloader_intent_filter.addAction("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.ERROR");
        downloader_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null)
            broadcastManager.registerReceiver(downloaderReceiver, downloader_intent_filter);
    }
    if (saverReceiver == null)
    {
        final IntentFilter saver_intent_filter = new IntentFilter("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.SAVED");
        saver_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.CANCELLED");
        saver_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.ERROR");
        saver_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
        saverReceiver = new AudioCacheSaverReceiver();
        if (saverReceiver != null)
        {
            broadcastManager.registerReceiver(saverReceiver, saver_intent_filter);
            // No save or load can be in flight for a new instance, so the in-progress markers
            // start as empty strings.
            savingFilename = "";
        }
    }
    if (loaderReceiver == null)
    {
        final IntentFilter loader_intent_filter = new IntentFilter("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.LOADED");
        loader_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        loader_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.CANCELLED");
        loader_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.ERROR");
        loader_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
        loaderReceiver = new AudioCacheLoaderReceiver();
        if (loaderReceiver != null)
        {
            broadcastManager.registerReceiver(loaderReceiver, loader_intent_filter);
            loadingFilename = "";
        }
    }
    if (updaterReceiver == null)
    {
        final IntentFilter updater_intent_filter = new IntentFilter("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.SAVED");
        updater_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.CANCELLED");
        updater_intent_filter.addAction("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.ERROR");
        updater_intent_filter.addCategory(Intent.CATEGORY_DEFAULT);
        updaterReceiver = new AudioCacheUpdaterReceiver();
        if (updaterReceiver != null)
            broadcastManager.registerReceiver(updaterReceiver, updater_intent_filter);
    }
}


@Override
public void onDestroy()
{
    // Receivers are unregistered before the final save, so results of work still running are no
    // longer delivered to this instance.
    if (downloaderReceiver != null)
    {
        broadcastManager.unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (saverReceiver != null)
    {
        broadcastManager.unregisterReceiver(saverReceiver);
        saverReceiver = null;
        savingFilename = "";
    }
    if (loaderReceiver != null)
    {
        broadcastManager.unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loadingFilename = "";
    }
    if (updaterReceiver != null)
    {
        broadcastManager.unregisterReceiver(updaterReceiver);
        updaterReceiver = null;
    }
    // A last save is requested if anything changed; the saver runs as its own service, and its
    // SAVED broadcast finds no receiver here.
    saveCurrentIfChanged();
    // Listeners are detached because the map stays reachable through the static registry after
    // this instance is gone; callers then get the null-map defaults.
    if (cacheMap != null)
    {
        cacheMap.statusListener = null;
        cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
}

@Override
public boolean onUnbind(Intent intent)
{
    return true; // allow onRebind to be called
}

@Override
public void onLowMemory()
{
    super.onLowMemory();
}


@Override
public void onTaskRemoved(Intent rootIntent)
{
    super.onTaskRemoved(rootIntent);
}

/**
 * Handles results of AudioCacheUpdater, which AudioCacheService starts only for downloads tagged
 * with a cache file other than the current one. Each result keyed by a pending uri removes it from
 * pendingDownloads and releases one foreground count, saving and leaving foreground at zero. A
 * SAVED result always sends DOWNLOADED and, when AUTOPLAY is set, fires the autoplay intent;
 * CANCELLED and ERROR for a key that is not pending do nothing.
 */
public class AudioCacheUpdaterReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intent_action = intent.getAction();
        String key;
        if ("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.SAVED".equals(intent_action))
        {
            key = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.KEY");
            if (key == null || key.length() <= 0)
                return;
            String path = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.PATH");
            boolean autoplay = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
            if (autoplay)
            {
                PendingIntent pending_intent = intent.getParcelableExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT");
                if (pending_intent != null)
                {
                    try
                    {
                        // A pending intent cancelled by its creator is ignored, so a stale
                        // autoplay request does not stop the result from being handled.
                        pending_intent.send();
                    }
                    catch (PendingIntent.CanceledException ignored)
                    {

                    }
                }
            }
            if (isPending(key))
            {
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                broadcastDownloaded(key, path);
                activeDownloads--;
                // Clamped to zero so an extra finish broadcast cannot drive the count negative and
                // throw off the next download.
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    // The save is requested while the service is still in the foreground, before
                    // stopForeground(true) also removes the progress notification.
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
            else
                broadcastDownloaded(key, path);
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.CANCELLED".equals(intent_action))
        {
            key = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.KEY");
            if (key == null || key.length() <= 0)
                return;
            if (isPending(key))
            {
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheUpdater.broadcast.ERROR".equals(intent_action))
        {
            key = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.KEY");
            if (key == null || key.length() <= 0)
                return;
            if (isPending(key))
            {
                if (pendingDownloads != null)
                {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }
                activeDownloads--;
                if (activeDownloads <= 0)
                {
                    activeDownloads = 0;
                    saveCurrentIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
}

/**
 * Handles FileDownloader broadcasts. A result is applied to the active map when the download was
 * tagged with currentFilename, or when the active map already has the uri; the tag test, or
 * membership in pendingDownloads, decides whether it held a foreground count to release.
 * DOWNLOADED results tagged with another cache file are also forwarded to AudioCacheUpdater.
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intent_action = intent.getAction();
        String audio_cache_filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.AUDIO_CACHE_FILENAME");
        // A missing tag never matches, so such broadcasts depend only on whether the active map
        // knows the uri.
        boolean is_current_cache = audio_cache_filename != null && audio_cache_filename.equals(currentFilename);
        if ("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.DOWNLOADING".equals(intent_action))
        {
            String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (is_current_cache || cacheMap.hasItem(uri)))
            {
                String path = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH");
                cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                // Registers and counts the uri even if this instance did not enqueue it, so the
                // matching finish broadcast's decrement of the foreground count stays balanced.
                if (!isPending(uri))
                    activeDownloads++;
                addPendingDownload(uri);
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.DOWNLOADING");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", uri);
                broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(broadcast_intent);
            }
        }
        if ("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.DOWNLOADED".equals(intent_action))
        {
            String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
            if (uri != null && uri.length() > 0)
            {
                if (is_current_cache || cacheMap.hasItem(uri))
                {
                    String path = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH");
                    cacheMap.setDownloaded(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent pending_intent = intent.getParcelableExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT");
                        if (pending_intent != null)
                        {
                            try
                            {
                                pending_intent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {

                            }
                        }
                    }
                    // Computed before the uri is removed from pendingDownloads, since isPending
                    // would be false afterwards and the count would not be released.
                    boolean is_foreground = is_current_cache || isPending(uri);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(uri, path);
                    if (is_foreground)
                    {
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the block above already updated the active map, as long as the
                // tag names another file.
                if (!is_current_cache)
                {
                    // the download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH");
                    // All four values must be non-empty, so a download with no tag or no path is
                    // not forwarded.
                    if (audio_cache_filename != null && !audio_cache_filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty())
                    {
                        Intent updater_intent = new Intent("com.velrorio.ahmed_diraniii.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // The downloader's extras are copied first, then the cache file, KEY and
                        // PATH are set, so these later puts replace any same-named copied extras.
                        if (intent != null)
                            updater_intent.putExtras(intent.getExtras());
                        updater_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUDIO_CACHE_FILENAME", audio_cache_filename);
                        updater_intent.putExtra("com.velrorio.ahmed_diraniii.extra.KEY", uri);
                        updater_intent.putExtra("com.velrorio.ahmed_diraniii.extra.PATH", path);
                        // When the active map also has the uri, its autoplay intent was already
                        // sent above, so AUTOPLAY is cleared for the updater request; otherwise
                        // the downloader's AUTOPLAY value is passed on.
                        if (cacheMap.hasItem(uri))
                            updater_intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);

                        // Started as a foreground service, like the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                    }
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.PROGRESS".equals(intent_action))
        {
            String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (is_current_cache || cacheMap.hasItem(uri)))
            {
                // Missing extras default to 0; a total of 0 or less makes the progress bar
                // indeterminate.
                long sum_progress = intent.getLongExtra("com.velrorio.ahmed_diraniii.extra.PROGRESS_BYTES", 0);
                long total_size = intent.getLongExtra("com.velrorio.ahmed_diraniii.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.TO_PATH");
                String filename = "";
                if (path != null)
                {
                    // Shows only the last path component: /cache/track01.mp3 gives track01.mp3, a
                    // path with only backslashes is split on the last backslash, and a path with
                    // neither separator is shown whole.
                    filename = path;
                    int pos = filename.lastIndexOf('/');
                    if (pos < 0)
                        pos = filename.lastIndexOf('\\');
                    if (pos >= 0)
                        filename = filename.substring(pos+1);
                }
                // Both byte counts are cast to int, so the bar is exact only while sizes fit in an
                // int. Example: total 4,000,000 and progress 1,000,000 give a bar a quarter full.
                Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int)total_size, (int)sum_progress, total_size <= 0)
                    .build();
                // Posted under the same id as the foreground notification, so it updates that
                // notification instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
        }
        else if ("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.CANCELLED".equals(intent_action))
        {
            String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (is_current_cache || cacheMap.hasItem(uri)))
            {
                // CANCELLED is set even when no foreground count was held for the uri.
                cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                if (is_current_cache || isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.FileDownloader.broadcast.ERROR".equals(intent_action))
        {
            String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && (is_current_cache || cacheMap.hasItem(uri)))
            {
                cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                String error_message = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
                // Listeners receive the downloader's message in the ERROR_MESSAGE extra of this
                // ERROR broadcast. When there is no message, a generic error with an empty FILE is
                // sent instead.
                if (error_message != null && error_message.length() > 0)
                {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.ERROR");
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE", error_message);
                    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILE", uri);
                    broadcastManager.sendBroadcast(broadcast_intent);
                }
                else
                    broadcastError();
                // Releases the foreground count the same way as the cancelled case, after the
                // error has been broadcast.
                if (is_current_cache || isPending(uri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}

/**
 * Handles results of AudioCacheSaver; only a result for savingFilename is acted on, so results for
 * any other name are dropped. Each outcome clears savingFilename and then loads nextFilename if
 * one was set, so a waiting load starts once the save ends, whatever its result.
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intent_action = intent.getAction();
        if ("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.SAVED".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
            {
                lastSaveTime = savingStartTime;
                Intent broadcast_intent = new Intent();
                broadcast_intent.setAction("com.velrorio.ahmed_diraniii.AudioCache.broadcast.SAVED");
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast_intent);
                savingFilename = "";
                // The waiting load starts after SAVED is broadcast, so listeners see the old file
                // saved before the next file begins loading.
                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.CANCELLED".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
            {
                broadcastCancelled(filename);
                savingFilename = "";
                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheSaver.broadcast.ERROR".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            if (filename != null && filename.equals(savingFilename))
            {
                broadcastError();
                savingFilename = "";
                if (nextFilename != null && nextFilename.length() > 0)
                {
                    loadFile(nextFilename);
                    nextFilename = "";
                }
            }
        }
    }
}

/**
 * Handles results of AudioCacheLoader. Normal LOADED results are applied only for currentFilename,
 * and merge-and-delete results only for other names. Errors and cancellations of a normal load
 * clear loadingFilename when they match it, and FILE_NOT_FOUND for a merge-and-delete marks the
 * file so mergeAndDelete skips it afterwards.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String intent_action = intent.getAction();
        if ("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.LOADED".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            if (filename != null && filename.length() > 0)
            {
                if (intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.MERGE_AND_DELETE", false))
                {
                    if (!filename.equals(currentFilename))
                    {
                        // The merge takes place only if the loaded map is registered under
                        // filename; otherwise the result is dropped and nothing is deleted.
                        AudioCacheMap merge_and_delete_map = getCacheMap(filename);
                        if (merge_and_delete_map != null)
                        {
                            merge_and_delete_map.deleteListener = deleteListener;
                            merge_and_delete_map.statusListener = itemListener;
                            if (merge_and_delete_map != cacheMap && cacheMap != null)
                                merge_and_delete_map.merge(cacheMap);
                            cacheMap = merge_and_delete_map;
                            putCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name in the app's private files
                            // directory; the deletion result is not acted on.
                            File file = getFileStreamPath(filename);
                            String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                FileDeleteTask.FileDeleteCallback callback = new FileDeleteTask.FileDeleteCallback()
                                {
                                    @Override
                                    public void onDeleteResult(boolean success)
                                    {
                                    }
                                };
                                FileDeleteTask delete_task = new FileDeleteTask(callback);
                                delete_task.execute(path);
                            }
                            // The file is marked not found and dropped from the registry, so later
                            // mergeAndDelete calls for it do nothing and getCacheMap returns null
                            // for it.
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && cacheMaps != null)
                                cacheMaps.remove(filename);
                            // Stamping a change makes the merged cache dirty, so the next
                            // saveCurrentIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                }
                else if (filename.equals(currentFilename))
                {
                    // selectCache picks up the map now registered under filename and merges the
                    // map active during the load into it, keeping changes made meanwhile.
                    // loadingFilename is cleared only after this call, so if no map is registered,
                    // the loadFile inside selectCache sees the name still loading and starts
                    // nothing.
                    selectCache(filename, true);
                    if (filename.equals(nextFilename))
                        nextFilename = "";
                    // Marked changed because the merge may have added items that are not yet
                    // saved.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.CANCELLED".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            if (filename != null && filename.equals(loadingFilename))
            {
                broadcastCancelled(filename);
                loadingFilename = "";
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            // A missing merge source is only recorded; no error is broadcast.
            if (intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.MERGE_AND_DELETE", false))
                markNotFound(AudioCacheService.this, filename);
            else if (filename != null && filename.equals(loadingFilename))
            {
                broadcastError();
                loadingFilename = "";
            }
        }
        else if ("com.velrorio.ahmed_diraniii.AudioCacheLoader.broadcast.ERROR".equals(intent_action))
        {
            String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
            // Errors of merge-and-delete loads are ignored, leaving the active cache untouched.
            if (!intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.MERGE_AND_DELETE", false))
            {
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
}

/**
 * Entry point for all commands sent to this service.
 * <p>
 * Supported actions:
 * <ul>
 *   <li>START -- no further work</li>
 *   <li>SAVE_CACHE -- delegate to {@link AudioCacheSaver}</li>
 *   <li>LOAD_CACHE -- delegate to {@link AudioCacheLoader}</li>
 *   <li>SET_ITEM -- no further work</li>
 *   <li>DOWNLOAD -- enqueue a file download</li>
 *   <li>DELETE -- delete a cached file</li>
 * </ul>
 */
@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
    // With START_NOT_STICKY, returned below, the system does not recreate the service with a null
    // intent after killing it.
    String intent_action = intent.getAction();

    if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.START"))
    {
    }
    else if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.SAVE_CACHE"))
    {
        String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
        // An empty FILENAME falls back to the current file; if both are empty, startSaving ignores
        // the request.
        if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;
        boolean if_changed = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.ONLY_IF_CHANGED", false);
        // With ONLY_IF_CHANGED a save runs only when hasUnsavedChanges is true; without it the map
        // is saved even if unchanged.
        if (!if_changed || hasUnsavedChanges())
            saveCache(filename);
    }
    else if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.LOAD_CACHE"))
    {
        String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FILENAME");
        if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            filename = currentFilename;
        // Same fallback as for saving; an empty result, or a name already loading, is ignored by
        // loadFile.
        loadFile(filename);
    }
    else if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.SET_ITEM"))
    {

    }
    else if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD"))
    {
        String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
        boolean overwrite = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.OVERWRITE", false);
        boolean stream = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
        PendingIntent autoplay_intent = intent.getParcelableExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT");
        // The boolean result is dropped; callers of this action learn the outcome only through the
        // broadcasts.
        enqueueDownload(uri, overwrite, stream, autoplay_intent);
    }
    else if (intent_action.equals("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE"))
    {
        String uri = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI");
        // Also fire-and-forget; success arrives as DELETED and failure as ERROR, while an entry
        // whose file was already gone is reset without either broadcast.
        deleteCachedFile(uri);
    }
    return Service.START_NOT_STICKY;
}
}
