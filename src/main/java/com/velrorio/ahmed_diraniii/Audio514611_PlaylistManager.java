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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in the background. Results are sent as local broadcasts, and the current
 * status is kept in shared preferences.
 */
public class Audio514611_PlaylistManager extends IntentService {
	
	/** Constant for the action of loading a playlist file. */
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";

	/** Constant for the action of expanding a Playlist. */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";

	/** Constant for the action of saving a playlist to a file. */
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";

	/** Constant for the action of cancelling playlist loading or expanding. */
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";

	/** Common prefix of the Playlist Manager intent extras. */
	private static final String EXTRA_PREFIX =
			"com.velrorio.ahmed_diraniii.PlaylistManager.extra.";
	
	/** Playlist Manager intent extra
	 * for which playlist file to load or save. */
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	
	/** Playlist Manager intent extra
	 * giving the number of milliseconds a previously saved
	 * playlist file can be before it's considered stale/invalid. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/** Playlist Manager intent extra with the string array resource of the track files. */
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	/** Playlist Manager intent extra with the string array resource of the track titles. */
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	/** Playlist Manager intent extra with the string array resource of the track descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/** Playlist Manager intent extra with the string array resource of the track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/** Playlist Manager intent extra boolean to indicate whether
	 * the playlist should automatically be saved after
	 * being expanded or not.
	 * @see #ACTION_EXPAND
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Playlist Manager broadcast extra
	 * with the status the broadcast refers to. */
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	/** Playlist Manager broadcast extra
	 * with the playlist ID the broadcast refers to. */
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	/** Broadcast action sent to indicate that a playlist is done loading. */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/** Broadcast action sent to indicate that a playlist could not be loaded. */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action sent to indicate that the expansion of a Playlist is done. */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action sent to indicate that the saving of a Playlist is done. */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/** Broadcast action sent to indicate that there was an error loading, expanding,
	 * or saving a Playlist. */
	private static final String BROADCAST_ACTION_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	
	/** The Playlist currently loaded in the service. */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy cancel it from the main thread while the
	 * worker thread is using it. savePlaylist also reuses this field for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Volatile for the same reason as loader. The value stays in place after an expansion ends, so
	 * later requests can still see it.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * Set on the main thread by ACTION_CANCEL and read on the worker thread between the steps of a
	 * load or expand.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	
	
	public Audio514611_PlaylistManager() {
		// The name given to IntentService names its single worker thread. Intents are handled one
		// at a time, in order.
		super("Audio514611_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio514611_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, because only a positive value
		// limits the age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here so it exists before any onHandleIntent call, which sends every result
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	
	/**
	 * Sets the status and stores it in shared preferences.
	 * @param currentStatus the new status
	 */
	private void setStatus(final PlaylistStatus currentStatus) {
		status = currentStatus;

		// The file name is the action prefix without its trailing dot. readStatus must use the
		// same name and the same "STATUS" key.
		SharedPreferences sharedPref =
				getSharedPreferences(
						getActionPrefix().substring(0, getActionPrefix().length() - 1),
						Context.MODE_PRIVATE);
		if (null != sharedPref) {
			SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
			if (null != sharedPrefEditor) {
				sharedPrefEditor.putString("STATUS", currentStatus.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns.
				sharedPrefEditor.commit();
			}
		}
	}

	
	@Override
	public void onDestroy() {

		// Cancel loading if loading is in progress
		if (status != PlaylistStatus.SAVING
				&& null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel expanding if expanding is in progress
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
	

	/**
	 * Runs on the main thread, so a cancel reaches a load or expand that is already running. A
	 * cancel queued for onHandleIntent would only run after that work had finished.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent has no branch for ACTION_CANCEL
		// and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handles a single request to load, expand or save a playlist.
	 *
	 * @param intent Data to take into account in handling the request.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

				// A null filename also leaves the filename extra out of the error broadcast.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMs);

				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING, not PLAYLIST_NOT_LOADED.
				if (cancelled || (null != loader && loader.isCancelled()) || null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (null == loadedPlaylist) {
					Intent notLoadedBroadcastIntent = new Intent();
					notLoadedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell the cases apart.
					notLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(notLoadedBroadcastIntent);
				} else {
					Intent loadedBroadcastIntent = new Intent();
					loadedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
					loadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only on a successful load.
					currentPlaylist = loadedPlaylist;
					loadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
					loadedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadedBroadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				// A local copy of the shared static, so a concurrent setCurrentPlaylist cannot
				// swap the playlist halfway through an expansion.
				Playlist playlistToExpand = currentPlaylist;
				String expandedFromPlaylistId = null;
				if (null != playlistToExpand) {
					expandedFromPlaylistId = playlistToExpand.id;
				}

				// If there's nothing to expand then we can't expand it.
				if (null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {

					// All four extras must hold valid string-array resource ids. The default 0 is
					// not a valid id, and getStringArray throws Resources.NotFoundException for
					// it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSavePlaylistAfterExpanding = false;
					// A null filename passes this check. savePlaylist later rejects null and empty
					// names with ERROR_SAVING.
					if (!"".equals(playlistFilename)) {
						shouldSavePlaylistAfterExpanding =
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);
					} else {
						shouldSavePlaylistAfterExpanding = false;
					}

					Resources resources = null;
					// When cancelled, resources stays null and the expansion block below is
					// skipped.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFromPlaylistId);
						return;
					} else {
						resources = getResources();
					}

					if (null != playlistToExpand && null != resources) {

						expander =
								new Playlist.PlaylistBuilder(
										playlistToExpand.id,
										playlistToExpand.title);

						if (null != expander) {
							expander.ownerClassName = playlistToExpand.ownerClassName;
							String[] resFiles = resources.getStringArray(filesResId);
							String[] resTitles = resources.getStringArray(titlesResId);
							String[] resDescriptions = resources.getStringArray(descriptionsResId);
							String[] resTrackTypes = resources.getStringArray(trackTypeResId);

							// Copies the source's descriptive fields so the expanded playlist
							// keeps them.
							expander.description = playlistToExpand.description;
							expander.language = playlistToExpand.language;
							expander.author = playlistToExpand.author;
							expander.version = playlistToExpand.version;

							expandedPlaylist =
									expander.addTracks(
											resFiles, resTitles, resDescriptions, resTrackTypes).build();
						}
					}

					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if it returned a list.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedFromPlaylistId);
					} else if (null != expandedPlaylist) {
						setStatus(PlaylistStatus.EXPANDED);

						// Receives the playlist that was expanded from, not the expanded result.
						AudioService.onPlaylistExpanded(playlistToExpand);

						if (null != expandedPlaylist) {
							String expandedPlaylistId = expandedPlaylist.id;

							// Broadcast the expanded playlist as an intent
							Intent expandedBroadcastIntent = new Intent();
							expandedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							expandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers that call
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
							broadcaster.sendBroadcast(expandedBroadcastIntent);
						}

						// Save the expanded playlist
						if (shouldSavePlaylistAfterExpanding) {
							// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
							// final status is no longer EXPANDED.
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					} else {
						// If the expander returned no expanded list,
						// that means we've encountered an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, expandedFromPlaylistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no filename, this ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	
	/**
	 * Broadcasts an error that took place while loading, expanding, or saving a playlist.
	 * @param filename the playlist file concerned, or <code>null</code>
	 * @param playlistId <code>null</code> if the error didn't pertain to a playlist yet,
	 * and otherwise the ID of the playlist concerned.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers which phase failed or was cancelled, since they all share one
		// error action.
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorBroadcastIntent);
	}

	/**
	 * Loads a playlist file.
	 *
	 * @param filename name of the playlist file
	 * @param maxAgeMs the maximum age in milliseconds a saved playlist file
	 * can be before it's considered stale/invalid; no limit if not positive
	 * @return the loaded playlist, or <code>null</code> if it was not loaded
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		
		Playlist playlist = null;
		
		// Stored in the field so onStartCommand and onDestroy can cancel the read.
		loader = new Playlist.PlaylistLoader();
		
		if (null == loader) {
			return playlist;
		}
		
		try {
			// Example: timestamp 5,000 ms before this instant gives an age of 5,000. A timestamp
			// later than now gives a negative age, which counts as stale.
			long thisInstant = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled read leaves the status at LOADING and returns null. A failed read sets
			// ERROR_LOADING and returns null.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long playlistFileAge = thisInstant - loader.timestamp;
				if (maxAgeMs > 0) {
					if (playlistFileAge >= 0 && playlistFileAge <= maxAgeMs) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 * @param playlist to save
	 * @param filename name of the playlist file
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		
		boolean saved = false;
		
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces any reader in the field with a writer for this playlist.
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Any failure, whether from null or empty arguments or an IOException, ends here with
		// ERROR_SAVING.
		if (saved) {
			Intent savedBroadcastIntent = new Intent();
			savedBroadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
			savedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(savedBroadcastIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * @return The current status of playlist management,
	 * based on the last status it was saved with in shared preferences.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		// Returned when no status has ever been stored.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref =
			contextWrapper.getSharedPreferences(
					getActionPrefix().substring(0, getActionPrefix().length() - 1),
					Context.MODE_PRIVATE);
		if (null != sharedPref) {
			if (sharedPref.contains("STATUS")) {
				// valueOf throws IllegalArgumentException for a stored name that matches no
				// constant, so renaming PlaylistStatus constants affects stored values.
				playlistStatus = PlaylistStatus.valueOf(
						sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}

	/**
	 * Answers whether the Playlist Manager is expanding or not.
	 * @param contextWrapper the context being used to check from
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers whether the Playlist Manager is loading or expanding or not.
	 * @param contextWrapper the context being used to check from
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Answers whether the Playlist Manager is saving or expanding or not.
	 * @param contextWrapper the context being used to check from
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used for every action name and, without its final dot, as the preferences file name.
	 * Changing it changes both.
	 */
	public static String getActionPrefix() {
		return "com.velrorio.ahmed_diraniii.Audio514611.PlaylistManager.";
	}

	/**
	 * @return The playlist currently loaded in the service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the playlist currently loaded in the service.
	 * 
	 * @param playlistToLoad The playlist
	 */
	static void setCurrentPlaylist(final Playlist playlistToLoad) {
		// Static, so the value is shared by every instance and outlives the service within the
		// process.
		currentPlaylist = playlistToLoad;
	}

}
