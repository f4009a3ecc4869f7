/*
 * An IntentService loads, expands and saves a playlist on its worker thread, and keeps the result
 * in a static current-playlist slot that every instance and caller shares. Each step records its
 * progress through setStatus, which writes to a volatile field and also to private
 * SharedPreferences under "STATUS", so the static helpers such as getStatus and isLoading can read
 * it from any ContextWrapper. Results go out as local broadcasts: loaded, not loaded, expanded,
 * saved, or an error that carries the status name. A CANCEL intent is handled in onStartCommand on
 * the main thread, where it sets flags that onHandleIntent checks after the loader or expander
 * returns. EXPAND works on whatever playlist currentPlaylist holds at that moment.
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

public class Audio514610_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance. A successful LOAD or EXPAND replaces it, SAVE
   * reads it, and setCurrentPlaylist lets other code set it directly.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy cancel these objects on the main thread while
   * onHandleIntent builds and uses them on the worker thread.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private LocalBroadcastManager broadcaster;
  /**
   * Set by a CANCEL intent and not cleared anywhere in this class.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio514610_PlaylistManager()
  {
    super("Audio514610_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
    // extra falls back to 86400000 ms, which is one day.
    Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.LOAD", null, context, Audio514610_PlaylistManager.class);
    intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the playlist or null. Every null path except cancellation records its reason as STALE,
   * NOT_FOUND or ERROR_LOADING, and the caller reads that reason from the status field.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus status;
      try
      {
        // The time is taken before open, so the file age is measured from the start of this load.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        // A cancelled load returns without changing the status; the caller reports it.
        if (this.playlistLoader.isCancelled())
          return null;
        if (this.playlistLoader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          return null;
        }
        // Example: with maxAgeMillis 86400000 and a timestamp two days old, fileAge is 172800000,
        // which is over the limit, so the result is STALE. A negative age, meaning a timestamp in
        // the future, also counts as stale. A max age of 0 or less skips the check.
        long fileAge = now - this.playlistLoader.timestamp;
        if ((maxAgeMillis > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.playlistLoader.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told about the playlist before onHandleIntent broadcasts
        // PLAYLIST_LOADED.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        status = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        status = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only after a caught exception, because every path inside the try returns.
      setStatus(status);
    }

    return playlist;
  }

  /**
   * Reads the persisted status, so it works from any context without a bound service. It returns
   * UNKNOWN when nothing has been stored. A stored string that names no PlaylistStatus constant
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  public static String getActionPrefix()
  {
    return "com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty fileName, or an IOException all end in ERROR_SAVING plus an
   * error broadcast. Success broadcasts PLAYLIST_SAVED with the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      // Set here as well as in the SAVE branch, so a save that follows EXPAND also shows SAVING.
      setStatus(PlaylistStatus.SAVING);
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so a getStatus call made right after this one sees the new
   * value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra is taken from the status field, so callers run setStatus first and the
   * receiver gets the reason for the error.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      errorIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      errorIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(errorIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Counts EXPANDING as loading. isSaving does the same, so during an expansion both helpers
   * return true.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus status = getStatus(wrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this instance, so the handlers depend on onCreate
    // having run first.
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while SAVING, so destroying the service does not mark a save in
    // progress as cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isRunning()) || (this.playlistLoader.isPending())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isRunning()) || (this.playlistExpander.isPending())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filname = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
      // Falls back to one day when the extra is missing. createLoadIntent always sends 0 instead.
      long maxAgeMillis = intent.getLongExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filname == null) || ("".equals(filname)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filname, null);
        return;
      }
      Playlist loadedPlaylist = loadPlaylist(filname, maxAgeMillis);
      // Cancellation is checked after the load and wins over any result, so even a playlist that
      // loaded is thrown away and reported as CANCELLED_LOADING.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filname, null);
        return;
      }
      if (loadedPlaylist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // currentPlaylist is updated before the broadcast, so receivers that call
        // getCurrentPlaylist see the new playlist.
        currentPlaylist = loadedPlaylist;
        loadedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filname);
        loadedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
        return;
      }
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      // Carries the status that loadPlaylist left behind, for example STALE or NOT_FOUND.
      notLoadedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filname);
      this.broadcaster.sendBroadcast(notLoadedIntent);
      return;
    }

    if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a local copy of the static field, so a setCurrentPlaylist call during the expansion
      // does not change the source.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = sourcePlaylist.id;
      int filesResId = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String saveFilename = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
      // saveAfter is false when the flag is missing or the name is empty. A null name passes the
      // first test, and savePlaylist then rejects it with ERROR_SAVING.
      boolean saveAfter = (!"".equals(saveFilename)) && (intent.getBooleanExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, sourcePlaylist.id);
        return;
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new builder keeps the source id and title, and the lines below copy the owner,
          // author, image, description and homepage. Tracks come from four parallel string-array
          // resources.
          this.playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
          if (this.playlistExpander != null)
          {
            this.playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder expander = this.playlistExpander;
            expander.author = sourcePlaylist.author;
            expander.imageUrl = sourcePlaylist.imageUrl;
            expander.description = sourcePlaylist.description;
            expander.homepage = sourcePlaylist.homepage;
            expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      // Checked after building, because onStartCommand can cancel the expander while addTracks and
      // build are running.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.EXPANDED);
      // AudioService receives the source playlist, not the expanded one.
      AudioService.onPlaylistExpanded(sourcePlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      // currentPlaylist is replaced before the broadcast, the same ordering the LOAD branch uses.
      currentPlaylist = expandedPlaylist;
      expandedIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
      this.broadcaster.sendBroadcast(expandedIntent);
      // The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED first and
      // then PLAYLIST_SAVED or an error.
      if (saveAfter)
        savePlaylist(expandedPlaylist, saveFilename);
      return;
    }

    if ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME"));
      return;
    }
    "com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as soon as the intent arrives, so the cancel takes effect while the
    // worker is busy with earlier work. The intent is still handed to super, and onHandleIntent
    // later does nothing with it.
    if ((intent != null) && ("com.velrorio.ahmed_diraniii.Audio514610.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
