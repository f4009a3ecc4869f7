/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so static helpers can query progress from any
 * context without a service instance. A successful load or expand replaces the static current
 * playlist, which expand and save then read as their input, so a load or setCurrentPlaylist must
 * come first. Cancel intents are caught in onStartCommand on the main thread, which flags the
 * running loader or builder instead of waiting in the work queue.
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

public class Audio514608_PlaylistManager extends IntentService {

    private static final String ACTION_CANCEL = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.CANCEL";

    private static final String ACTION_LOAD = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.LOAD";

    private static final String ACTION_EXPAND = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.EXPAND";

    private static final String ACTION_SAVE = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.broadcast.ERROR";
    
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix does
	 * not match them.
	 */
	private static final String EXTRA_FILENAME = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID = "com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS="com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING="com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID="com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID="com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID="com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID="com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_STATUS="com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS";
	
	private static final String PREFS_NAME = "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager";

	private static final String PREF_KEY_LAST_STATUS="STATUS";

	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty; written by successful loads and expands and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;

	
	/**
	 * Holds the loader of the latest load or save; onStartCommand and onDestroy flag it cancelled
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	
	private volatile Playlist.PlaylistBuilder expander;

	private
	LocalBroadcastManager
	broadcaster;
	
	public Audio514608_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio514608_PlaylistManager");
	}

	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i=new Intent(ACTION_LOAD, null, context, Audio514608_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A zero max age skips the staleness check in loadPlaylist; without this extra the load
		// handler would default to one day.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Returns null when the playlist is stale, the file is missing, the read fails or the load is
	 * cancelled. A cancelled read leaves the status as the caller set it; a failed read sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader=new Playlist.PlaylistLoader();
		Playlist ret=null;
		if (loader!=null) {
			PlaylistStatus newStatus;
			try {
				long now=System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the saved playlist: saved two days ago with a one-day max age gives
					// 172800000 > 86400000, so the load is STALE; a negative age, from a timestamp
					// ahead of the clock, also counts as stale.
					long ts=now-loader.timestamp;
					// a non-positive max age disables the staleness check
					if (maxAge>0 && (ts<0 || ts>maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					ret=loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return ret;
			}
			catch (FileNotFoundException fnfe) {
				// A missing file maps to NOT_FOUND and any other I/O error to ERROR_LOADING; both
				// paths return null.
				newStatus=PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex) {
				ex.printStackTrace();
				newStatus=PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return ret;
	}

	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs=ctx.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains(PREF_KEY_LAST_STATUS))
		{
			String last= prefs.getString(PREF_KEY_LAST_STATUS, PlaylistStatus.UNKNOWN.name());
			result= PlaylistStatus.valueOf(last);
		}
		return result;
	}

	/**
	 * Shared prefix of every action and broadcast name, so receivers can match them all with one
	 * check.
	 */
	public static String getActionPrefix() {
		return "com.velrorio.ahmed_diraniii.Audio514608.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader lets onDestroy see the save, which it leaves running because the
			// status is SAVING.
			loader=new Playlist.PlaylistLoader(p);
			if (loader==null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcast=new Intent();
				bcast.setAction(BROADCAST_PLAYLIST_SAVED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcast);
				return;
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an I/O failure during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor edit=prefs.edit();
			if (edit!=null) {
				edit.putString(PREF_KEY_LAST_STATUS, newStatus.name());
				// commit writes synchronously on the worker thread, so the stored status is on
				// disk before the next step runs.
				edit.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistID) {
		Intent bcast=new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which failure occurred, for example CANCELLED_LOADING
		// or ERROR_SAVING.
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			bcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistID!=null)
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(bcast);
	}

	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read the stored status, not a live service, so they report whatever status was
	 * committed last, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus last=readStatus(ctx);
		return last==PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus last=readStatus(ctx);
		return (last==PlaylistStatus.LOADING || last==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus last=readStatus(ctx);
		return (last==PlaylistStatus.SAVING || last==PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every result goes out through this local
		// broadcaster.
		broadcaster=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// A save is not flagged cancelled, so it is left to finish; only a pending or running load
		// or build is stopped.
		if (status!=PlaylistStatus.SAVING && loader!=null && (loader.isPending() || loader.isRunning())) {
			loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander!=null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename=intent.getStringExtra(EXTRA_FILENAME);
				final long MILLISECONDS_PER_DAY=1000l*60l*60l*24l;
				// Without the extra, a playlist older than one day (86400000 ms) is treated as
				// stale.
				long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
				if (filename!=null && !"".equals(filename)) {
					Playlist p=loadPlaylist(filename, maxAge);
					// Cancellation, from the flag or from either worker object, overrides the load
					// result and is reported as CANCELLED_LOADING.
					if (!cancelled && (loader==null || !loader.isCancelled()) && (expander==null || !expander.isCancelled())) {
						if (p!=null) {
							if (p!=null) {
								Intent broadcast=new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist=p;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcaster.sendBroadcast(broadcast);
							}
						}
						else {
							// The status carried here is the one loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent bcast=new Intent();
							bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							bcast.putExtra(EXTRA_STATUS, status.name());
							bcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(bcast);

						}
						return;
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else {
					// A null or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist that the last load or expand stored.
				Playlist p=currentPlaylist;
				if (p!=null) {
					String basePlaylistID=p.id;
					Playlist newp=null;
					int toExpandID=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p!=null) {
						Resources res=getResources();
						if (res!=null) {
							// The builder keeps the base playlist's id, title and metadata, then
							// adds tracks built from four string arrays read from resources whose
							// ids come from the intent extras.
							expander=new Playlist.PlaylistBuilder(p.id, p.title);
							if (expander!=null) {
								expander.ownerClassName = p.ownerClassName;
								String[] toExpand=res.getStringArray(toExpandID);
								String[] titles=res.getStringArray(titlesID);
								String[] descs=res.getStringArray(descriptionsID);
								String[] types=res.getStringArray(typesID);
								expander.author = p.author;
								expander.category = p.category;
								expander.description = p.description;
								expander.language = p.language;
								newp=expander.addTracks(toExpand, titles, descs, types).build();
							}
						}
					}
					// A cancel that arrived during the build wins over any result.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistID);
						return;
					}
					else if (newp!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (newp!=null) {
							Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the base one before the broadcast, so
							// receivers calling getCurrentPlaylist see it.
							currentPlaylist=newp;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newp.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving runs after the expand broadcast, so a save failure is reported
						// separately and EXPANDED is overwritten by SAVED or ERROR_SAVING.
						if (doSave)
							savePlaylist(newp, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistID);
					}
					return;
				}
				// Reached only when there is no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p=currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running instead of waiting its turn.
		if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (loader!=null)
				loader.state=Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander!=null)
				expander.cancel();
			stopSelf();
		}
	
		// The cancel intent is still passed on here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
