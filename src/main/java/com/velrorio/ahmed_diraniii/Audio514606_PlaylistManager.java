/*
 * Loads, expands and saves a Playlist on a background worker thread in answer to LOAD, EXPAND,
 * SAVE and CANCEL actions, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus in a volatile field and in SharedPreferences under "STATUS", so the static
 * helpers can read progress from any component without binding to the service. The playlist
 * produced by a load or expand is kept in the static currentPlaylist, and EXPAND and SAVE act on
 * whatever it holds. CANCEL is caught in onStartCommand on the main thread, which flags the loader
 * and builder that onHandleIntent checks once its work returns.
 */
package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio514606_PlaylistManager extends IntentService {
	/**
	 * PREFIX builds action names, broadcast names and the preferences file name, while
	 * EXTRA_PREFIX is a different string that starts every extra key, so senders must build keys
	 * with the matching prefix.
	 */
	private static final String PREFIX = "com.velrorio.ahmed_diraniii.Audio514606.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.velrorio.ahmed_diraniii.PlaylistManager.";
	/**
	 * Static so it survives between intents and service instances; EXPAND reads it as input and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * the shown code only ever sets it to true.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	public Audio514606_PlaylistManager() {
		super("Audio514606_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check off, because loadPlaylistFile compares ages only
	 * when the limit is positive; without this extra, onHandleIntent would apply a one-day
	 * default.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PREFIX + "action.LOAD", null, context, Audio514606_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS",0L);
		return intent;
	}

	/**
	 * Returns null on every failure, leaving the status to tell why: STALE, NOT_FOUND or
	 * ERROR_LOADING, or still LOADING when the loader was cancelled, which the caller then
	 * detects.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
		PlaylistStatus errorStatus = null;

		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// Check the age of the file before reading the playlist
				playlistLoader.open(this, filename);
				// Returns null. A failed open sets ERROR_LOADING; cancellation is reported by the
				// caller.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					if (!playlistLoader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: now 10,000 and timestamp 4,000 give an age of 6,000, so a limit of
				// 5,000 marks the file STALE; a negative age, meaning a timestamp in the future,
				// is also treated as stale.
				long age = now - playlistLoader.timestamp;
				if (maxAgeMillisecs > 0) {
					if ((age < 0) || (age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// FRESH is set and AudioService is notified before the caller sends
				// PLAYLIST_LOADED.
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Only reached from a catch, so errorStatus is always set here.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored string must be a
	 * PlaylistStatus name or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio514606_PlaylistManager.getPrefix(), MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio514606_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename; a null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING plus an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistLoader means onDestroy examines this saver, but the SAVING status
			// keeps it from being cancelled there.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		// Keep a copy of the status and persist it
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus called elsewhere sees the new value as
				// soon as this returns.
				editor.commit();
			}
		}
	}

	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell which failure happened from this status; the filename and id are added
		// only when they are non-null.
		intent.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any ContextWrapper even while no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onCreate runs before the first onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt loading unless saving, and building if in progress
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// Defaults to one day when the sender leaves out the max age.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylistFile(filename, maxAgeMillisecs);
				// Cancellation is checked before the result, so a playlist that loaded just before
				// CANCEL arrived is still discarded and reported as CANCELLED_LOADING.
				if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is updated before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
						broadcastIntent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING, including when open failed without
					// an exception.
					intent2.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
					intent2.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent2);
				}
			} else if ((PREFIX + "action.EXPAND").equals(action)) {
				// Builds a new playlist that copies the current one's id, title and metadata and
				// takes its tracks from four string-array resources.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				String id = (playlist != null) ? playlist.id : null;
				// All four resource ids must be supplied; with the default 0, getStringArray finds
				// no resource and throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX +	"extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and reports
				// ERROR_SAVING.
				boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
				// Expand if we are not cancelled, have a playlist, and have resources to use to expand it
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						if (playlistBuilder != null) {
							playlistBuilder.ownerClassName = playlist.ownerClassName;
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.description = playlist.description;
							playlistBuilder.source = playlist.source;
							playlistBuilder.author = playlist.author;
							playlistBuilder.version = playlist.version;
							newPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A builder cancelled by CANCEL or onDestroy takes priority over any playlist it
				// returned.
				if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, id);
					return;
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the original playlist, and currentPlaylist is replaced by
					// the expanded one only afterwards.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						intent2.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", newPlaylist.id);
						localBroadcastManager.sendBroadcast(intent2);
					}
					// Save the playlist if requested
					if (save) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, id);
				}
			} else if ((PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist this ends in ERROR_SAVING and an ERROR broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME"));
			} else if ((PREFIX + "action.CANCEL").equals(action)) {
				// Done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onStartCommand runs at once on the main thread, whereas
		// onHandleIntent would queue it behind the running work; the queued copy later reaches
		// onHandleIntent, which ignores it.
		if ((intent != null) && ((PREFIX + "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			// Cancel any playlist load or build in progress
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
