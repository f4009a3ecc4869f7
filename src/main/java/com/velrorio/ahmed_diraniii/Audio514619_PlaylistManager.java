/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step first records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus helpers
 * can report progress to other components. A loaded or expanded playlist is kept in a static
 * field, and both expansion and save take their input from there. So a load, or a
 * setCurrentPlaylist call, must come before an expand or a save. A cancel intent is caught in
 * onStartCommand on the main thread, which marks the active loader and builder as cancelled while
 * work may still be running.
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

public class Audio514619_PlaylistManager
	extends IntentService
{

	private static final String						PREFIX								= "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String						SHORT_PREFIX						= "com.velrorio.ahmed_diraniii.PlaylistManager.";

	/**
	 * Name of the preferences file whose "STATUS" key holds the name of the latest PlaylistStatus,
	 * written by setStatus and read by getStatus.
	 */
	private static final String						PREFERENCES_NAME					= "com.velrorio.ahmed_diraniii.Audio514619.PlaylistManager";

	public static final String						ACTION_LOAD							= PREFIX+"action.LOAD";
	public static final String						ACTION_SAVE							= PREFIX+"action.SAVE";
	public static final String						ACTION_EXPAND						= PREFIX+"action.EXPAND";
	public static final String						ACTION_CANCEL						= PREFIX+"action.CANCEL";

	public static final String						EXTRA_FILENAME						= SHORT_PREFIX+"extra.FILENAME";
	public static final String						EXTRA_FILES_RES_ID					= SHORT_PREFIX+"extra.FILES_RES_ID";
	public static final String						EXTRA_TITLES_RES_ID					= SHORT_PREFIX+"extra.TITLES_RES_ID";
	public static final String						EXTRA_DESCRIPTIONS_RES_ID			= SHORT_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public static final String						EXTRA_TRACK_TYPES_RES_ID			= SHORT_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public static final String						EXTRA_SAVE_AFTER_EXPANDING			= SHORT_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	public static final String						EXTRA_PLAYLIST_ID					= SHORT_PREFIX+"extra.PLAYLIST_ID";
	public static final String						EXTRA_MAX_AGE_MILLISECS				= SHORT_PREFIX+"extra.MAX_AGE_MILLISECS";
	public static final String						EXTRA_STATUS						= SHORT_PREFIX+"extra.STATUS";

	public static final String						BROADCAST_PLAYLIST_LOADED			= PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String						BROADCAST_PLAYLIST_NOT_LOADED		= PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String						BROADCAST_PLAYLIST_EXPANDED			= PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String						BROADCAST_PLAYLIST_SAVED			= PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String						BROADCAST_ERROR						= PREFIX+"broadcast.ERROR";

	/**
	 * The loader, builder, status and cancelled fields are volatile because onStartCommand and
	 * onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder		playlistBuilder;
	private volatile Playlist.PlaylistLoader		playlistLoader;
	private volatile PlaylistStatus					status								= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared by every instance of the service; it is replaced after a successful
	 * load and after a successful expansion.
	 */
	private static Playlist							currentPlaylist;
	private LocalBroadcastManager					broadcastManager;
	private volatile boolean						cancelled;

	public Audio514619_PlaylistManager()
	{
		super("Audio514619_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
	 * value is above 0; without this extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio514619_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when stale, cancelled, failed or on an I/O error. A cancel leaves the status
	 * unchanged; a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark
		// this loader cancelled while open() is running.
		playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if (playlistLoader != null)
		{
			PlaylistStatus errorStatus;

			try
			{
				long now = System.currentTimeMillis();

				playlistLoader.open(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// A negative age means the stored timestamp lies in the future, and that
					// counts as stale too. Example: with a max age of 86400000 and data 90000000
					// ms old, the status becomes STALE and null is returned.
					long dataAge = now-playlistLoader.timestamp;

					if (maxAgeMilliseconds > 0 && (dataAge < 0 || dataAge > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
						
						return null;
					}

					playlist = playlistLoader.getPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

				// Reached only when the loader was cancelled or failed, so playlist is still null
				// here; after a cancel the status stays as the caller left it.
				return playlist;
			}
			catch (FileNotFoundException ex)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();

				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Both exception paths fall through to here, record their status, then return the null
			// playlist.
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise the stored name is turned
	 * back into the enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains("STATUS"))
			{
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

				newStatus = PlaylistStatus.valueOf(statusString);
			}
		}

		return newStatus;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public static String getPrefix()
	{
		return PREFIX;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Lets other code supply the source playlist that ACTION_EXPAND and ACTION_SAVE read from.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null or empty filename or a missing playlist ends in ERROR_SAVING and an error
		// broadcast, and no file write is attempted.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		// SAVING is set before the loader is created so that onDestroy, which skips cancelling
		// while saving, leaves this write alone.
		setStatus(PlaylistStatus.SAVING);

		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null)
		{
			return;
		}

		try
		{
			playlistLoader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

			return;
		}

		// The saved broadcast is sent only after the status has become SAVED, so a receiver that
		// calls getStatus sees the final value.
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so getStatus sees the new value before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is updated first because broadcastError and the not-loaded broadcast read
		// status.name() from it.
		this.status = newStatus;

		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The error broadcast carries whatever status was set last, so every caller sets the error
		// status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast goes through this manager, so the sends depend on onCreate having run
		// first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not interrupted; a load still pending or running is marked
		// cancelled so that it can stop early.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning()))
		{
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				Playlist playlist = null;

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
				else
				{
					// On return, the cancel checks below come before the null check, so a
					// cancelled load reports CANCELLED_LOADING instead of NOT_LOADED.
					playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Cancellation can be flagged three ways: the service flag, the loader state,
					// or the builder state, each set from onStartCommand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);

								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);

								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Holds the reason the load produced no playlist, such as STALE,
							// NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Takes a local copy of the shared static, so later changes to currentPlaylist do
				// not affect this expansion.
				Playlist sourcePlaylist = currentPlaylist;

				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
				else
				{
					String playlistId = sourcePlaylist.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// Only an empty filename switches saving off here; a null filename passes this
					// check, and savePlaylist then rejects it with ERROR_SAVING.
					boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								// The expanded playlist keeps the source's id, title, owner and
								// descriptive fields; its tracks come from four parallel
								// string-array resources.
								this.playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

								if (playlistBuilder != null)
								{
									this.playlistBuilder.ownerClassName = sourcePlaylist.ownerClassName;
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);

									playlistBuilder.description = sourcePlaylist.description;
									playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
									playlistBuilder.author = sourcePlaylist.author;
									playlistBuilder.copyright = sourcePlaylist.copyright;

									playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A builder cancelled during addTracks or build is reported as
					// CANCELLED_EXPANDING even if a playlist was produced.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the source playlist; after that, currentPlaylist
						// is replaced by the expanded one before the broadcast goes out.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);

							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (autoSave)
						{
							// Saving runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// The status is set to SAVING before a null playlist or filename is detected, and
				// savePlaylist then overwrites it with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread when the intent arrives, before it is queued, so a cancel
		// reaches the work in progress instead of waiting behind it in the queue.
		if (intent != null)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				// Stopping the service triggers onDestroy, which marks any pending or running
				// loader and builder as cancelled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
