/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Every state change goes through setStatus, which updates the volatile
 * field and commits the name to shared preferences, so the static getStatus, isLoading,
 * isExpanding and isSavingOrExpanding can read it from any ContextWrapper. The app-wide playlist
 * lives in a static field: a successful LOAD replaces it, EXPAND builds a new playlist from it
 * plus resource tracks and replaces it, and SAVE writes it out. A CANCEL intent is acted on in
 * onStartCommand, and onHandleIntent checks the cancel flags once its work returns.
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

public class Audio514600_PlaylistManager extends IntentService {
	private static final String ACTIONS_PREFIX = 
			"com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager.";
	private static final String PREFS_NAME = 
			"com.velrorio.ahmed_diraniii.Audio514600.PlaylistManager";
	private static final String EXTRAS_PREFIX = 
			"com.velrorio.ahmed_diraniii.PlaylistManager.extra.";
	public static final String ACTION_CANCEL = ACTIONS_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD = ACTIONS_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTIONS_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTIONS_PREFIX + "action.SAVE";
	public static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTIONS_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTIONS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTIONS_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTIONS_PREFIX + "broadcast.ERROR";
	/**
	 * Static so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; other code reads it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The loader, expander and cancelled flag are written on the worker thread and read or changed
	 * from onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;
	
	public Audio514600_PlaylistManager() {
		super("Audio514600_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 86400000 ms (24 h)
	 * default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String s) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio514600_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, s);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Returns UNKNOWN when no status has been stored yet.
		PlaylistStatus val = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (pref != null) {
			if (pref.contains("STATUS")) {
				String valString = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				val = PlaylistStatus.valueOf(valString);
			}
		}
		
		return val;
	}
	
	/**
	 * True only for LOADING or EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean returnBool = true;

		PlaylistStatus playlistStatus = getStatus(context);
		if (playlistStatus != PlaylistStatus.LOADING &&
				playlistStatus != PlaylistStatus.EXPANDING) { 
			returnBool = false; 
		}
		
		return returnBool;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * True only for SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean returnBool = true;
		
		PlaylistStatus playlistStatus = getStatus(context);
		if (playlistStatus != PlaylistStatus.SAVING && 
				playlistStatus != PlaylistStatus.EXPANDING) {
			returnBool = false;
		}
		
		return returnBool;
	}
	
	// prefix of the action and broadcast names
	public static String getActionPrefix() {
		return ACTIONS_PREFIX;
	}
	
	// sets the playlist shared with the rest of the application
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. A cancelled
	 * load leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge/*in millisecs*/) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				long d = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from the time taken before opening. With maxAge 86400000 and
					// a timestamp 90000000 ms earlier, age exceeds maxAge and the result is STALE;
					// a timestamp in the future gives a negative age and is also stale.
					long age = d - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The AudioService is told here, but currentPlaylist is only replaced
						// later in onHandleIntent, and only if nothing was cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notFound) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioerror) {
				ioerror.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field now holds a saving loader; onDestroy leaves it uncancelled while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					// The early return keeps the error handling below for the failure paths only.
					return;
				} catch (IOException ioerror) {
					ioerror.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// The write happens synchronously before setStatus returns, so a later getStatus
				// call reads the new value.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because each path in onHandleIntent broadcasts
		// through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int startFlags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so the flags are set right away instead of waiting in the queue. The cancel intent is
		// still passed to super and reaches onHandleIntent, where it does nothing.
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
		
		return super.onStartCommand(intent, startFlags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled when the service is destroyed; a pending or running
		// expansion always is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			String playlistId;
			Intent broadcastIntent;
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlistCompletion = null;
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename != null && !"".equals(filename)) {
					playlistCompletion = loadPlaylist(filename, maxAge);
					
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// replacing whatever status loadPlaylist set.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						if (playlistCompletion != null) {
							if (playlistCompletion != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only on a load that succeeded and
								// was not cancelled.
								currentPlaylist = playlistCompletion;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistCompletion.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// A null result here carries the status loadPlaylist left: STALE,
							// NOT_FOUND or ERROR_LOADING.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static reference is copied once, so the whole expansion works from one
				// playlist even if the field changes meanwhile.
				Playlist existingPlaylist = currentPlaylist;
				
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filesFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding = !"".equals(filesFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					// A cancel that arrives before the build starts reports CANCELLED_EXPANDING
					// with the existing id and leaves currentPlaylist unchanged.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						if (existingPlaylist != null) {
							Resources playlistResources = getResources();
							
							if (playlistResources != null) {
								// The expanded playlist keeps the existing id, title, description,
								// author and image, and adds the resource tracks.
								expander = new Playlist.PlaylistBuilder(
										existingPlaylist.id,
										existingPlaylist.title);
								
								if (expander != null) {
									expander.ownerClassName = existingPlaylist.ownerClassName;
									String[] files = playlistResources.getStringArray(filesResId);
									String[] titles = playlistResources.getStringArray(titlesResId);
									String[] descriptions = 
											playlistResources.getStringArray(descriptionsResId);
									String[] trackTypes = 
											playlistResources.getStringArray(trackTypesResId);
									expander.description = existingPlaylist.description;
									expander.author = existingPlaylist.author;
									expander.imageUrl = existingPlaylist.imageUrl;
									expandedPlaylist = expander.addTracks(files,
											titles,
											descriptions,
											trackTypes)
											.build();
								}
							}
						}
					}
					
					// A cancel during the build wins even if build returned a playlist, so the
					// shared playlist is not replaced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The AudioService receives the playlist as it was before expansion,
							// and this happens before currentPlaylist is swapped.
							AudioService.onPlaylistExpanded(existingPlaylist);
							
							if (expandedPlaylist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the EXPANDED broadcast, so listeners see EXPANDED
							// first and then SAVED or an error, while the status moves from
							// EXPANDED to SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filesFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If no playlist is loaded, savePlaylist replaces this SAVING status with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, 
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
