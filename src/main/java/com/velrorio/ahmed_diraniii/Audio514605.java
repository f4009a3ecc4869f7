/*
 * Runs a music player screen that lists a playlist in a RecyclerView, plays it through a bound
 * AudioService and tracks downloaded copies through a bound AudioCacheService. The playlist is
 * either built straight from resource arrays or, when expandable, loaded, expanded and saved by a
 * playlist manager service that replies with local broadcasts. onStart binds both services and
 * registers three receivers, and onStop undoes all of it, so service references and broadcasts are
 * live only between those two calls. Service broadcasts are mirrored into the seek bar, time
 * labels, title and play/pause buttons, while CacheStateTask reconciles each track's cache state
 * in the background. Row context menus set sounds after the needed permissions, share a track, or
 * open a track info dialog filled by background metadata tasks.
 */
package com.velrorio.ahmed_diraniii;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons and as both PlaylistAdapter callbacks, so
 * row taps, row context menus and button presses all arrive in this activity.
 */
public class Audio514605
		extends AndromoActivity
		implements
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.PlaylistContextMenuListener,
		View.OnClickListener {

	/**
	 * Request codes for the storage permission request; each value is also stored in
	 * pendingRequestType, so onRequestPermissionsResult and applySoundWithPermission can tell
	 * which sound type to set.
	 */
	private static final int RINGTONE_SOUND_PERMISSION = 1;
	private static final int NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int ALARM_SOUND_PERMISSION = 3;
	/**
	 * Used as the request code for the system write-settings screen opened in
	 * requestWriteSettingsPermission and matched in onActivityResult.
	 */
	private static final int WRITE_SYSTEM_SETTINGS_PERMISSION = 50; // Needs to not collide with the above values.

	// Context menu groups.
	private static final int RINGTONE_GROUP = 1;
	/**
	 * The group id selects the action in onContextItemSelected, while the item id of the same
	 * entry carries the playlist row it was opened on.
	 */
	private static final int NOTIFICATION_GROUP = 2;
	private static final int ALARM_GROUP = 3;
	private static final int SHARE_GROUP = 4;
	private static final int INFO_GROUP = 6;
	private static final int CACHE_GROUP = 11;
	private static final int DOWNLOAD_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_GROUP = 13;
	private static final int PLAY_AT_POSITION_GROUP = 14;
	private static final int PLAY_FROM_BEGINNING_GROUP = 15;
	private static final int PAUSE_GROUP = 16;
	private static final int STOP_GROUP = 17;
	private static final int MARK_AS_PLAYED_GROUP = 18;
	private static final int DELETE_FROM_CACHE_GROUP = 19;

	/**
	 * Position, duration and index value meaning there is none; compared with what the service and
	 * the playlist report.
	 */
	private static final int NO_POSITION = -1;

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ThemeHelper parentNavigationHelper =
			new AndromoActivity.ThemeHelper();

	// Toolbar settings.
	private int toolbarColor;

	/**
	 * Last text put in the track title; saved with the instance state, and state handlers compare
	 * it with the no-track string to decide whether to overwrite it.
	 */
	private String statusText;

	/**
	 * Assigned from the binder in audioConnection and cleared in onDestroy; it is null until the
	 * first binding completes, which is why nearly every player action checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Taken from bindService's return value in onStart, so it is already true while the binding is
	 * pending and cacheService may still be null.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart registers any receiver through it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Task that refreshes the cache state of the playlist items.
	private CacheStateTask cacheTask;

	// Metadata and track info.
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2); all are written to the saved state so the dialog
	 * text and scroll survive a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched for the progress dialog (id 3); a restored non-null value
	 * makes onCreate treat track info as still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isNotLastBadPage: a live stream with this uri skips the server query and
	 * shows empty metadata. Kept across rotation in the saved state.
	 */
	volatile String lastBadPage;

	// Playlist expansion and saving.
	private boolean playlistExpandable;
	/**
	 * Asks for the first track to play once both playlist and service are ready; onCreate resets
	 * it and each path that acts on it clears it.
	 */
	private boolean autoPlayPending;

	// Screen orientation.
	private boolean retainingInstance;

	// Reference to the RecyclerView resources for this activity.
	protected RecyclerView recyclerView;
	/**
	 * Also read by savePlaylistPosition to find the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	// Standard controls and menu items.
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * acts on it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Set for an expandable playlist and decides whether the refresh item stays in the options
	 * menu; survives rotation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; cleared by its OK button and by cancelling it.
	 */
	boolean showingTrackInfo;

	// Basic functionality.
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding pendingCacheJob;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Theme-derived resource id, looked up once in onCreate and used for the app name in share
	 * text.
	 */
	int appNameResId = -1;
	/**
	 * Sound request waiting on a permission, -1 when none; saved across rotation so a result that
	 * arrives after recreation still knows what to set.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, whose text is replaced on each call.
	 */
	private Toast toast = null;

	/**
	 * Tints for active and inactive controls, both starting as the same translucent white and
	 * replaced by applyToolbarColors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound turns true only in onServiceConnected, while serviceBindRequested marks a bind
	 * call that is in flight; onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	// Options menu setup.
	private boolean ringtoneMenuEnabled = true;
	/**
	 * Flags consulted both when the row context menu is built and when its entries are handled,
	 * and for the share action in the options menu.
	 */
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Phase of the time label blink, flipped on each blink step.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; played by
	 * whichever of onServiceConnected or refreshPlaylistView first finds both the service and the
	 * playlist ready.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * On connect it either adopts the service's copy of the same playlist or pushes ours to a
	 * service that has none, then carries out any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The later null checks on audioService cover a null result from this lookup.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update the seekbar and other controls.
			updatePlayerControls();

			// A service that is paused on this playlist blinks the time display, the same as on
			// a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}

			// Get the audioService's copy of the playlist. It will be used for playback.
			if (playlist != null && audioService != null) {
				// A service playlist that is empty counts as having none, so ours is handed over
				// in the else branch.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// The service has a playlist. Use it if it is the one we are using.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's own object means the list shows the service's
						// current index and state instead of a separate copy.
						playlist = servicePlaylist;
						// The handoff itself starts nothing; playback only begins when a play
						// intent is sent.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist. Send it the one from us.
					audioService.setPlaylist(playlist);
					// Same reset as the adopt branch, so the service does not start on its own
					// with the new playlist.
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// A requested track plays only if the service is stopped, or paused on some other
				// playlist; either way the request is consumed here, so a service paused on this
				// playlist keeps its position.
				if (autoPlayTrackIndex >= 0) {
					if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					// Unlike the indexed request, the pending first-track request plays without
					// checking the service state.
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// Update shuffleIndicator and repeatIndicator.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag drops; audioService keeps its last value, and playTrackAt rebinds when
			// it sees serviceBound false.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// Same binder pattern as the audio connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// The shared cache file is made current first and the per-screen file is folded into
			// it and deleted, so the sync started below reads the merged state.
			cacheService.switchCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio514605_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// A queued cache job cannot outlive the service connection it was meant for.
			pendingCacheJob = null;
		}
	};

	/**
	 * Each run flips the current time label between visible and invisible; the controller decides
	 * the timing. blinkVisible starts false, so the first step hides the label.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so it stops by itself
	 * after a pause or stop without being removed.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				// A valid position moves the bar and shows the formatted time; otherwise the label
				// falls back to 0:00.
				if (position != NO_POSITION) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Hooks the base activity reads: no custom window color, not a detail screen, toolbar shown.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A grant for one of the three sound codes finishes the pending request with
	 * pendingTrackIndex; a denial sets nothing. Other codes go to the base class, and the pending
	 * fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_SOUND_PERMISSION:
				// An empty grantResults array, which Android delivers when the request is
				// interrupted, counts as a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SOUND_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sets the sound at once when external storage writing is already granted; otherwise asks for
	 * it, through a rationale dialog when Android says one should be shown. requestType doubles as
	 * the request code, so the answer comes back in onRequestPermissionsResult under that same
	 * value.
	 */
	private void applySoundWithPermission(int requestType, int trackIndex) {
		// Remember what we want to do so we can do it if there is a rotation while the dialog is showing.
		pendingRequestType = requestType;
		// Written before any dialog appears, and saved in onSaveInstanceState, so a rotation
		// during the dialog keeps the request.
		pendingTrackIndex = trackIndex;

		// Check for the permission.
		int permissionCheck =
				ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the grant, the sound waits for the permission flow; with it, the switch below
		// runs now.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							// The same listener is given to both dialog buttons, so which tells OK
							// from Cancel.
							switch (which) {
								case DialogInterface.BUTTON_NEGATIVE:
									// Cancel was tapped.
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// OK was tapped.
									ActivityCompat.requestPermissions(Audio514605.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType);
									break;
								default:
									pendingRequestType = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							pendingRequestType = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else {
				// No rationale needed: the system prompt is shown directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		}
		else {
			// An unknown requestType sets nothing but still clears the pending request.
			switch (requestType) {
				case RINGTONE_SOUND_PERMISSION:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_SOUND_PERMISSION:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_SOUND_PERMISSION:
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Runtime write-settings access exists only from API 23, so older versions always pass.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!Settings.System.canWrite(this)) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * After the user confirms, opens the system screen that grants this app write-settings access;
	 * the result comes back in onActivityResult, which continues into applySoundWithPermission for
	 * the storage check.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		// Remember what we want to do so we can do it if there is a rotation while the dialog is showing.
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel was tapped.
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// OK was tapped.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package uri points the settings screen at this app's own entry.
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivityForResult(intent, WRITE_SYSTEM_SETTINGS_PERMISSION);
							break;
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not consulted; access is checked again with canWriteSettings. With access
		// and a pending request the flow continues into the storage step; without access the
		// request is dropped.
		if (requestCode == WRITE_SYSTEM_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					applySoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		// The base class always sees the result too, whatever the request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showPermissionRationale(String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share okListener, which switches on the button; dismissing the dialog goes
		// to cancelListener.
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Maps a RingtoneManager type to its localized label, for example TYPE_ALARM to the alarm
	 * sound string; any other value throws IllegalArgumentException, so callers pass only the
	 * three types.
	 */
	private String getSoundTypeLabel(int type) {
		String ret = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ret;
	}

	// Hands the selected track to the SetRingtoneService.
	private void setTrackAsRingtone(int position, int type) {
		// Checks run in order: external storage mounted, playlist present, index valid, not a live
		// stream, and for ringtones a phone radio. The first failure shows a toast and returns;
		// only when all pass is the item, with its folder and type, handed to SetRingtoneService.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				else {
					item = null;
				}
				if (item != null) {
					// A live stream cannot become a sound; the toast names the sound type through
					// getSoundTypeLabel.
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only ringtones need a phone radio; notification and alarm sounds pass this
					// check on any device.
					if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// The folder travels with the item so the service can locate the track file.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio514605_activity_title);
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the name is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Stops only when the label exists, then forces it visible so stopping during the hidden phase
	 * does not leave it hidden.
	 */
	private void stopBlinking() {
		if (blinkController != null) {
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/** Starts a sync of the playlist's cache states, in place of one that still runs. */
	private void startCacheSync() {
		// cancel(true) sets the old task's cancelled flag, which its loop checks, and a cancelled
		// AsyncTask skips onPostExecute, so only the newest sync can redraw the list.
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheStateTask();
		// Set before execute because doInBackground reads the playlist and both services through
		// this reference.
		cacheTask.activity = this;
		cacheTask.execute();
	}

	// Task to get the current cache state and update the list display for the playlist items.
	final class CacheStateTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Assigned by startCacheSync; every playlist, service and list access goes through it.
		 */
		Audio514605 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// changed records whether any cache entry was rewritten, so onPostExecute redraws the
			// list only when needed.
			boolean changed = false;

			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				// Both policy flags are read once per sync and apply to every item in the loop.
				boolean allowDownloads = NetworkPolicy.isStorageAvailable();
				boolean autoDownloadQueue = NetworkPolicy.isDownloadAllowed();

				if (activity.audioService != null) {
					// When another playlist is playing, the current item is AudioItem.empty(), so
					// isCurrentTrack compares each item against that rather than the service's
					// item.
					boolean isPlayingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentTrack = item.isSameAs(currentItem);

							// Check for cached files.
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose storage is
								// unavailable, is unpinned; an unpinned entry in DOWNLOADED state
								// is pinned if its file exists and reset to NONE if not.
								if (ci.downloaded) {
									// If the file no longer exists, unpin it.
									if (!(allowDownloads && activity.isCachedFileAvailable(ci.fileName))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									if (allowDownloads && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								final CacheItem.CacheState itemState = ci.state;
								// QUEUED entries start downloading only when the policy allows it
								// and the item is cacheable and not a live stream.
								if (autoDownloadQueue && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.cacheService.downloadFile(item.uri);
									}
								}
								// Release orphaned PLAYING and STREAMING cache items.
								else if ((itemState == CacheItem.CacheState.PLAYING
										|| itemState == CacheItem.CacheState.STREAMING)
										&& (!isPlayingPlaylist || !isCurrentTrack)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Check for the one item that is playing, paused or streaming.
							if (isPlayingPlaylist && isCurrentTrack) {
								// Only playing and paused states are written; a current track in
								// any other state keeps its stored state.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				// No audio service, so just check for cached files.
				else {
					// Without the audio service, playback states are left alone and only the pin
					// flag and DOWNLOADED state are reconciled, as in the loop above.
					int itemCount = playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem ci = activity.cacheService.getCacheItem(uri);
								if (ci.downloaded) {
									if (allowDownloads && activity.isCachedFileAvailable(ci.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								}
								else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowDownloads && activity.isCachedFileAvailable(ci.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								// Reached only after a write, since both cases that need no change
								// continue past it.
								changed = true;
							}
						}
					}
				}
			}
			// Boxed so the untyped AsyncTask result can be read back as a Boolean in
			// onPostExecute.
			return new Boolean(changed);
		}

		/**
		 * A cancelled sync leaves the list as already drawn.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object changed) {
			Boolean doRefresh = (Boolean) changed;
			// Redraws only after an uncancelled sync that changed something, and only while the
			// list still exists.
			if (!isCancelled() && doRefresh.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter =
						activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Wires the controls, restores saved state, then picks where the playlist comes from: while
	 * the manager is busy it waits for its broadcast; an expandable playlist is requested from the
	 * saved file; any other playlist is built directly from resource arrays. Service binding waits
	 * for onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio514605_activity_title);

		// Pick up the XML sub-layout with the player controls.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout instead of being given one.
			playerControlsStub.setInflatedId(View.NO_ID);

			// A null inflate result hides the stub rather than leaving an empty slot.
			View inflated = playerControlsStub.inflate();
			if (inflated == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only when not cached yet; updatePlayPauseButtons repeats the same
		// lazy lookup.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton toggleRandomButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (toggleRandomButton != null) {
			toggleRandomButton.setOnClickListener(this);
		}
		ImageButton toggleRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (toggleRepeatButton != null) {
			toggleRepeatButton.setOnClickListener(this);
		}

		// Rows do not change the list's own size, so setHasFixedSize lets the list skip relayout
		// when the adapter changes.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once, as -1 marks it unset.
		if (appNameResId == -1) {
			appNameResId = AppColors.getThemeId(this);
		}

		// Get any saved playlist info.
		boolean trackInfoPending;
		// Restores what onSaveInstanceState wrote; each key here must match the one used there.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadPage = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch that was still running counts as pending track info, which later lifts the
			// saved-playlist age limit.
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		else {
			trackInfoPending = false;
		}

		// Pick up any Intent extras.
		Intent intent = getIntent();
		// Extras are read only on a fresh start, so a rotation does not replay the auto-play
		// request.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Only the indexed request from the intent is kept; the first-track request starts
		// cleared.
		autoPlayPending = false;

		// When the manager is not already loading, the source is chosen now; a loaded or expanded
		// playlist arrives later through PlaylistManagerReceiver.
		if (!Audio514605_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio514605_track_types,
					R.array.Audio514605_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Only accept a saved playlist younger than a day, unless track info is being shown.
				long timeCutoff = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					// 24 × 60 × 60 × 1000 gives 86,400,000 ms; otherwise the limit passed on stays
					// 0.
					timeCutoff = 24 * 60 * 60 * 1000; // 1 day.
				}
				loadPlaylistFile(timeCutoff);
			}
			else {
				// The id string is the same one expandPlaylist uses, so both paths build a
				// playlist with the same id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio514605/playlist_953766_833103_514605";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio514605_track_files,
						R.array.Audio514605_track_titles,
						R.array.Audio514605_track_descriptions,
						R.array.Audio514605_track_types);
				// Stored shuffle and repeat modes are applied before build, so the new list starts
				// in the user's last modes.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, expandability is computed only on a fresh start; after a
			// rotation the restored flags are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio514605_track_types,
						R.array.Audio514605_track_files);
			}
			// An expansion already running shows the spinner, or queues it until the menu exists.
			if (Audio514605_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Rotation at creation time, stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the theme's toolbar text color, since no palette swatch has arrived yet.
		applyToolbarColors(-1);
	}

	/**
	 * Binds both services and registers the three receivers; each step is guarded so a second
	 * onStart without an onStop adds nothing twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Re-read on every start so a change made elsewhere applies when the screen returns.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind with AudioService.
		if (!serviceBound && !serviceBindRequested) {
			// Set before binding so a second onStart before the connection arrives does not bind
			// twice. It is cleared again in onStop, whether or not the binding completed.
			serviceBindRequested = true;
			// BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
			// later in audioConnection.
			Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheServiceBound) {
			Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
			// A failed bind leaves the flag false, so the next onStart tries again.
			cacheServiceBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Pick up the AudioService's state information.
		if (audioServiceReceiver == null) {
			// Status, now-playing text, position, track change and error broadcasts all go to one
			// receiver, which sorts them by action.
			IntentFilter statusIntentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						statusIntentFilter);
			}
		}

		// Pick up the SetRingtoneService's broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						statusIntentFilter);
			}
		}

		// Pick up the Audio514605_PlaylistManager's state information.
		if (playlistReceiver == null) {
			IntentFilter statusIntentFilter = new IntentFilter(
					"com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_LOADED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_SAVED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			statusIntentFilter.addAction("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						statusIntentFilter);
			}
		}

		// Get the current state.
		updatePlayerControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Saves the scroll position and playlist state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * cache sync, unbinds both services and unregisters the three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio514605_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from AudioService.
		if (serviceBound || serviceBindRequested) {
			// Both flags are cleared together so the next onStart binds afresh.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Stop receiving AudioService broadcasts.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Stop receiving SetRingtoneService broadcasts.
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop receiving PlaylistManager broadcasts.
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		seekBar = null;
		// The spinner is collapsed, and any queued request to show it is dropped.
		hideRefreshSpinner();
	}

	/**
	 * Returning with an expandable playlist, reads the manager's last status: EXPANDED starts a
	 * fresh expansion and SAVED reloads the file with the one-day limit; any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio514605_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000L);
			}
		}
	}

	/**
	 * Marks that this instance is carried across a configuration change; onPause clears the mark
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The dialog scroll offset is read from the live view only while track info is showing;
	 * otherwise the key is left out and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadPage);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);

		outState.putInt("PendingRequestType", pendingRequestType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the parent screens, from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static helper.
		return parentNavigationHelper.isReachable(this, "material");
	}

	/**
	 * Keeps the refresh item only for expandable playlists and caches it in refreshMenuItem so
	 * spinner calls can reach it; a spinner requested earlier through progressWhenReady is shown
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Expand playlist menu item setup.
		if (needRefreshAction) {
			// Must be assigned before showRefreshSpinner, which otherwise would just queue the
			// request again.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * If the menu item does not exist yet, the request is remembered in progressWhenReady and
	 * carried out by onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	/**
	 * Also clears any queued request, so a later menu build does not show the spinner.
	 */
	private void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Checks the submenu entries matching the stored modes each time the menu opens, so they
	 * follow changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The submenus are already inflated at this point, so find them.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Any mode other than SEQUENTIAL checks shuffle on.
				Playlist.ShuffleMode mode = getSavedShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getSavedRepeatMode();
				int id;
				switch (mode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					// OFF and any unknown mode both check the off entry.
					case OFF:
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem submenuItem = subMenu.findItem(id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * handled stays false for unknown items and for the two shuffle items, so those also reach the
	 * base class; the repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh: {
				// The list position is saved before the expansion replaces the playlist.
				savePlaylistPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			// Builds the share text from the first source with data: the service's now-playing
			// text and sharable uri, else the playlist's current item, else just the app name.
			case R.id.share: {
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					// Use the current item's title.
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is never shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasSharableUri()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != NO_POSITION) {
					// formatTrackLabel already wraps the text in the listening_to string.
					title = formatTrackLabel(playlist.getCurrentItem());
				}
				// If there is no usable data anywhere, at least share the app name.
				String shareText = title.length() == 0
						? getString(R.string.listening_to, AppColors.getAppName(this, appNameResId)) : title;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			default:
				break;
		}
		return !handled ? (super.onOptionsItemSelected(item)) : true;
	}

	/**
	 * Applies the mode to our playlist and to the service's copy, redraws the indicator, stores
	 * the mode name under PLAYLIST_MODE and toasts msg if given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Sync the service's playlist too.
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service copy is shuffled only when isIdenticalTo says it does not match ours,
			// which has just been shuffled above.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentPlaylist = true;
				if (playlist != null) {
					differentPlaylist = !servicePlaylist.isIdenticalTo(playlist);
				}
				if (differentPlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference before returning, so getSavedShuffleMode reads the
				// new value right away.
				ed.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both install the new playlist
	 * with the stored modes, hand it to the service and refresh the list and cache states; LOADED
	 * also saves the list and updates the controls. NOT_LOADED falls back to a fresh expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the new playlist to the service if it has none or the same one.
				boolean handToService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));

				// Get the shuffleMode and repeatMode before applying them to the new list.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				// Both stored modes are read before playlist is replaced, because the read falls
				// back to playlist only when no preferences object is available.
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

				// The manager keeps the result in a static holder rather than in the broadcast.
				Playlist newPlaylist = Audio514605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The new list replaces ours only when the manager has one; otherwise the
					// current list stays.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIndicators();
					// A freshly loaded list is written back, so the file holds the modes just
					// applied.
					savePlaylist();

					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerControls();

					// Same blink rule as on connect: a service paused on this playlist blinks the
					// time.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}
			else if ("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist is available, so build one.
				expandPlaylist();
			}
			else if ("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Worked out before playlist is replaced: true when the service exists and holds
				// no playlist or the same one as ours, so a service playing some other playlist is
				// not handed the new list here.
				boolean handToService = !(audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio514605_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateModeIndicators();

					// startPosition is reset so the handed-over list does not resume at an old
					// offset.
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not a new list was available, so the spinner never stays after
				// an expansion reply.
				hideRefreshSpinner();
			}
			else if ("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do here.
			}
			else if ("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
					switch (loadStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							// Only an expansion failure needs the spinner taken down; load and
							// save failures change nothing here.
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, scrolls to
	 * the row saved by savePlaylistPosition (0 when none), then runs a pending auto-play if the
	 * service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio514605));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// getPreferences uses a file private to this activity, the same one savePlaylistPosition
		// writes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Nothing here runs until both playlist and service exist; otherwise
			// onServiceConnected picks the request up later.
			if (autoPlayTrackIndex >= 0) {
				boolean pausedServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !pausedServicePlaylist). A
				// service paused on this same playlist is not restarted. The pending request is
				// cleared even when nothing is played.
				if (audioService.isStopped() || audioService.isPaused() && !pausedServicePlaylist) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				// The first-track request follows the same stopped-or-other-paused rule as the
				// indexed one.
				boolean pausedServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !pausedServicePlaylist) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	// Asks the playlist manager to expand the playlist from the resources.
	private void expandPlaylist() {
		// Uses the application context so the request does not tie the manager to this activity
		// instance.
		Intent expandIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio514605_PlaylistManager.class);

		// Put an initial playlist in the manager so the service can find it.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the resource-built list in onCreate.
		builder.id = "Audio514605/playlist_953766_833103_514605";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getSavedShuffleMode();
		builder.repeatMode = getSavedRepeatMode();
		builder.ownerClassName = getClass().getName();
		// An empty list with the right id and modes is published before the expansion fills it.
		Audio514605_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio514605_track_files);
		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio514605_track_titles);
		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio514605_track_descriptions);
		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio514605_track_types);
		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
				"Audio514605_playlist.json");
		// The manager saves the expanded list to the file itself, so a later start can load it.
		expandIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Stays up until an EXPANDED or expansion-error broadcast hides it.
		showRefreshSpinner();
	}

	/**
	 * Asks the manager to read the playlist file, passing the age limit in milliseconds; the
	 * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFile(long timeCutoffMillis) {
		Intent loadIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.action.LOAD", null,
				this, Audio514605_PlaylistManager.class);
		loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
				"Audio514605_playlist.json");
		loadIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS",
				timeCutoffMillis);
		startService(loadIntent);
	}

	private void savePlaylist() {
		// Save the playlist file.
		Intent saveIntent = new Intent("com.velrorio.ahmed_diraniii.Audio514605.PlaylistManager.action.SAVE", null, this,
				Audio514605_PlaylistManager.class);
		saveIntent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME",
				"Audio514605_playlist.json");

		// Put the active playlist in the manager so the service can find it.
		Audio514605_PlaylistManager.setCurrentPlaylist(playlist);

		// The intent carries only the file name; the playlist itself was published to the manager
		// just above, so that step must come first.
		startService(saveIntent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Mirrors the service's broadcasts into the controls, ignoring every broadcast while the
	 * service plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Checked before the action is read, so none of this playlist's controls change while
			// another playlist plays.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
				intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						// Preparing starts a new track from zero, so the bar and time are reset
						// before any position arrives.
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the bar, shows the play button and ends any blink.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// Clear the title when playback stops.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused keeps the position and blinks the time label until playback resumes
					// or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					default:
						break;
				}

				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the bar and label directly from the broadcast extra, 0
				// when it is missing.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. Non-empty text is blanked while the
				// service is stopped and the title shows something other than no-track, matching
				// what the Stopped case left.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)) {
				// A missing message leaves the title unchanged.
				String errorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * statusText is set even when the view is missing, so the saved state still carries the title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is looked up lazily, since onStop clears other cached views and this one may not
	 * exist yet.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time
	 * label.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * isPlaying is honored only while the service plays this playlist; otherwise the play button
	 * shows. Exactly one of the two buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = false;
		if (isPlaying) {
			playing = isPlayingThisPlaylist();
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The indicators follow the stored modes rather than the playlist object.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getSavedShuffleMode());
		updateRepeatIndicator(getSavedRepeatMode());
	}

	/**
	 * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the single-repeat icon in
	 * the active tint, ALL_TRACKS the plain icon in the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicatorImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicatorImageView != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					repeatIndicatorImageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicatorImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicatorImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current icon and
	 * uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicatorButton != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicatorButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				// No drawable is set for SHUFFLE, only the tint.
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					shuffleIndicatorButton.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicatorButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then our playlist, redraws the indicator, stores the mode name
	 * under REPEAT_MODE and toasts msg if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			SharedPreferences.Editor ed = settings.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}

		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands our playlist to the service and starts it at the playlist's current index; prev
	 * and next go to the service only while it plays this playlist, and otherwise just move the
	 * list's current index.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always pushes our playlist, so pressing play takes over from another
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			// If the service plays this playlist, let it step back; otherwise move the list's selection.
			else if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			// If the service plays this playlist, let it step forward; otherwise move the list's selection.
			else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode modeShuffle = getSavedShuffleMode();
				// The indicator toggles between the two modes and toasts the new state.
				if (modeShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode modeRepeat = getSavedRepeatMode();
				// Each tap moves one step along OFF → ONE_TRACK → ALL_TRACKS → OFF; a tap while
				// ONE_TRACK is stored switches to ALL_TRACKS and toasts that all songs repeat.
				switch (modeRepeat) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Negative indexes are dropped; any other index goes to playTrackAt, which checks it against
	 * the adapter.
	 */
	@Override
	public final void onTrackClick(int index) {
		// Ignore bad selections.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds "title (album, artist, year)" from the parts present, adds the uri if it can be
	 * shared, then wraps the result in the listening_to string. Title Song, artist Band, year 1999
	 * and no album give "Song (Band, 1999)"; year alone gives "Song (1999)". Without a title only
	 * the uri is used, and a null item yields the string with empty text.
	 */
	private String formatTrackLabel(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String mainTitle = item.title;
			if (mainTitle != null && mainTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Parentheses are added only when at least one of album, artist or year has text;
				// otherwise the bare title is used.
				if (hasAlbum || hasArtist || hasYear) {
					trackInfo = mainTitle + " (";
					StringBuilder sb;
					if (hasAlbum) {
						trackInfo += album;
						if (hasArtist) {
							trackInfo += ", " + artist;
						}
						if (hasYear) {
							sb = new StringBuilder();
							sb.append(trackInfo);
							sb.append(", ");
							sb.append(year);
							trackInfo = sb.toString();
						}
					}
					else if (hasArtist) {
						trackInfo += artist;
						if (hasYear) {
							sb = new StringBuilder();
							sb.append(trackInfo);
							sb.append(", ");
							sb.append(year);
							trackInfo = sb.toString();
						}
					}
					else if (hasYear) {
						sb = new StringBuilder();
						sb.append(trackInfo);
						sb.append(year);
						trackInfo = sb.toString();
					}
					trackInfo += ")";
				}
				else {
					trackInfo = item.title;
				}

				// The uri follows the title after a single space.
				if (item.hasSharableUri()) {
					if (trackInfo.length() > 0) {
						trackInfo += " ";
					}
					trackInfo += item.uri;
				}
			}
			else {
				// Without a title, fall back to the URI.
				mainTitle = item.uri;
				if (mainTitle != null && mainTitle.length() > 0) {
					trackInfo = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackInfo);
	}

	/**
	 * False when the service, our playlist or a match between them is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean yes = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					yes = true;
				}
			}
		}
		return yes;
	}

	/**
	 * Resolves the cache-relative name to a file path through the cache service and checks the
	 * file exists; false without a cache service or a name.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getCachedPath(path)).exists();
	}

	/**
	 * Stores the first fully visible row, the player state name and the current track index in
	 * this activity's preferences.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// While nothing is fully visible, for example during layout, the row is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Every entry carries the row position as its item id and the action as its group, which
	 * onContextItemSelected reads back. Track info needs a non-null item; the ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Build the item's context menu based on the item and the global flags.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Hiding the ringtone entry on devices without a phone matches the check in
			// setTrackAsRingtone.
			if (ringtoneMenuEnabled && isCellularDevice()) {
				menu.add(RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; otherwise any phone type other than NONE does.
	 */
	private boolean isCellularDevice() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Dispatches on the group id using the row position from the item id; groups not handled here
	 * go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		// The menu item id carries the playlist position given in onCreateTrackContextMenu, and the
		// group id picks the action. A valid row can therefore never be -1.
		int position = item.getItemId();
		// Default position is -1. Don't process it.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// The three sound groups share a flow: write-settings access is checked first, and
		// applySoundWithPermission then handles storage permission.
		switch (item.getGroupId()) {
			case RINGTONE_GROUP:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(RINGTONE_SOUND_PERMISSION, position);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_SOUND_PERMISSION, position);
					}
				}
				break;
			case NOTIFICATION_GROUP:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(NOTIFICATION_SOUND_PERMISSION, position);
					} else {
						requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION, position);
					}
				}
				break;
			case ALARM_GROUP:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(ALARM_SOUND_PERMISSION, position);
					}
					else {
						requestWriteSettingsPermission(ALARM_SOUND_PERMISSION, position);
					}
				}
				break;
			// Stores the item and opens progress dialog 3, whose onPrepareDialog starts the
			// metadata fetch for trackInfoItem.
			case INFO_GROUP:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						trackInfoItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case CACHE_GROUP: {
				// Cache the item and start playback once it is cached.
				if (playlist != null) {
					AudioItem podcastItem = playlist.getItem(position);
					if (podcastItem != null && podcastItem.isCacheable() &&
							!podcastItem.type.isLiveStream()) {
						// Distinct request codes stop PendingIntent.getService from returning one
						// shared PendingIntent for intents that differ only in extras.
						int requestCode = IdGenerator.next();
						Playlist authoredPlaylist = playlist;
						String trackTitle = podcastItem.title;

						Intent playIntent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY", null,
								this, AudioService.class);
						playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
						if (authoredPlaylist != null) {
							playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", authoredPlaylist.id);
						}
						playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
								Audio514605_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", trackTitle);
						}

						// Lets the service reload the playlist if it has to.
						Intent requestIntent = Audio514605_PlaylistManager.createLoadIntent(this,
								"Audio514605_playlist.json");
						playIntent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), requestIntent, 0));

						// The play intent fires only after the cache service has fetched the file.
						PendingIntent intentAfterCaching = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (intentAfterCaching != null) {
							// A bound cache service takes the job directly; otherwise the same
							// request goes out as a DOWNLOAD intent carrying the play
							// PendingIntent.
							if (cacheService != null) {
								cacheService.enqueueDownload(podcastItem.uri, false, true, intentAfterCaching);
							}
							else {
								Intent cacheIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", podcastItem.uri);
								cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", intentAfterCaching);
								startService(cacheIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Plain download with no playback afterwards, with the same cacheable and not-live
			// checks as above.
			case DOWNLOAD_GROUP: {
				if (playlist != null) {
					AudioItem pItem = playlist.getItem(position);
					if (pItem != null && pItem.isCacheable() &&
							!pItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(pItem.uri);
						}
						else {
							Intent downloadIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", pItem.uri);
							downloadIntent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOAD_GROUP:
				// Cancelling needs the bound service; there is no intent fallback here.
				if (playlist != null && cacheService != null) {
					AudioItem pauseItem = playlist.getItem(position);
					if (pauseItem != null) {
						cacheService.cancelDownload(pauseItem.uri);
					}
				}
				break;
			case PLAY_AT_POSITION_GROUP:
			case PLAY_FROM_BEGINNING_GROUP:
				playTrackAt(position);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing.
			case PAUSE_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case STOP_GROUP:
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoStart(false);

					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Resets the saved progress to 0; when the row is the track now playing from this
			// playlist, playback also seeks to the start. Without a cache service only that seek
			// happens.
			case MARK_AS_PLAYED_GROUP: {
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						// The track is the current one, so rewind playback.
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);

						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(position), 0);
						}
						updated = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(position), 0);
						updated = true;
					}

					if (updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deleting uses the bound service when present, else a DELETE intent to the cache
			// service.
			case DELETE_FROM_CACHE_GROUP:
				if (playlist != null) {
					AudioItem deleteItem = playlist.getItem(position);
					if (deleteItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(deleteItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", deleteItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			// Share text comes from formatTrackLabel, falling back to the app name if it is empty.
			case SHARE_GROUP: {
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(position);
						if (aItem != null) {
							String title = formatTrackLabel(aItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to, AppColors.getAppName(this, appNameResId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, title);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Dialog 2 shows track info from a freshly inflated layout kept in trackInfoView; dialog 3 is
	 * an indeterminate progress dialog. Cancelling dialog 3 stops the fetch and removes it, so it
	 * is built again next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				// Cancelable by the back key, which runs the cancel listener below.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Only acts while a fetch is running; removeDialog discards the dialog so
						// the next showDialog(3) creates and prepares it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Dialog 2: fills each field and hides a section's heading, divider and text when that field
	 * is empty. Dialog 3: starts the fetch for trackInfoItem, a stream query for live streams, an
	 * asset reader for bundled files, a stream reader for other uris.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		View scrollView;
		TextView textView;

		switch (id) {
			case 2:
				// trackInfoView must exist, which onCreateDialog for id 2 guarantees on the first
				// show.
				if (showingTrackInfo && trackInfoView != null) {
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						}
						else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// The same show-or-hide pattern repeats for album, year, stream data and
					// description.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View shoutHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutHeadingView != null) {
							shoutHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutLineView != null) {
							shoutLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutHeadingView != null) {
							shoutHeadingView.setVisibility(View.GONE);
						}
						if (shoutLineView != null) {
							shoutLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position.
							scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView finalScrollView = (ScrollView) scrollView;
								// Posted so the scroll runs after the dialog's views are laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										finalScrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Read into a local first because the branches below write trackInfoItem again.
				final AudioItem trackItem = trackInfoItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// Query the stream server for its metadata.
						if (isNotLastBadPage(trackItem.uri)) {
							trackInfoItem = trackItem;
							MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio514605TrackMetadataListener(this, trackItem));
							trackInfoTask = shoutcastTask;
							// The task reports back through the listener, which ends in
							// showTrackInfo.
							shoutcastTask.execute(new String[]{trackItem.uri});
						}
						else {
							// A stream whose uri matches lastBadPage shows its info at once with
							// empty metadata.
							showTrackInfo(trackItem, TrackMetadata.empty());
						}
					}
					else {
						trackInfoItem = trackItem;
						TrackInfoCallback listener = new Audio514605TrackInfoListener(this, trackItem);

						// Bundled assets are read through a file descriptor from the asset
						// manager; other items are read from their uri.
						if (trackItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							trackInfoTask = assetTask;
							try {
								String fileUri = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Folder music and uri a.mp3 give music/a.mp3; a null or empty
								// folder leaves the uri as is.
								String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
								// openFd throws IOException when the asset cannot be opened; then
								// the task fields are cleared and a fallback is posted on the
								// handler.
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio514605TrackInfoFallback(this, trackItem));
								}
							}
						}
						else {
							StreamInfoTask uriTask = new StreamInfoTask(listener);
							trackInfoTask = uriTask;
							uriTask.execute(new String[]{trackItem.uri});
						}
					}
				}
				else {
					// Without an item there is nothing to fetch, so an error toast is posted
					// instead.
					if (handler != null) {
						handler.post(new Audio514605TrackInfoErrorToast(this));
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE names written by the two
	 * mode setters.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF. The fallbacks to the playlist or the service apply
	 * only if no preferences object comes back; a stored name that is not a RepeatMode constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String modeString = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getSavedRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences settings = getPrefs();
		if (settings != null) {
			String modeString = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Loads the ad again into the same layout once the base class signals a delayed load.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Stops any metadata fetch before the activity goes away and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	// Fills the track info fields from the item and the stream metadata.
	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		String shoutcastInfo;
		// Compared by reference with TrackMetadata.empty(), so only that exact instance counts as
		// no metadata.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			// With a song title the title becomes the item title, a blank line, then the stream
			// song title.
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + separator + separator + metadata.getSongTitle()
					: item.title;
			// A non-zero status is shown as online; every listener count and the bitrate is
			// shown even when it is 0.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		}
		else {
			// Without metadata the title is the item title alone and the stream section stays
			// empty, which hides it in dialog 2.
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are set empty on this path, so dialog 2 hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called by the metadata listeners: clears the task fields at once, then on the main thread
	 * swaps the progress dialog for the info dialog with its scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Update the UI on the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing dialog 3 first keeps the spinner from staying behind the info
					// dialog.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBadPage(item.uri);
				}
			});
		}
	}

	// Hands the given playlist to the service, carrying over the service's current track.
	private void adoptPlaylist(Playlist importPlaylist) {
		// If the service holds another object that is the same playlist, its current track is
		// found in the new list, by index while that index still matches the service's item, else
		// by item, else by uri, and set as current. A service holding a different playlist is left
		// untouched by the early return.
		if (audioService != null && importPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(importPlaylist)) {
						return;
					}
					// -1 or a mismatch between the service list and the service's own item means
					// the index cannot be trusted, so the item is searched for instead.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Falls back to a uri match when the item itself is not found.
							currentIndex = importPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = importPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}

					// An index not found stays -1 and leaves the new list's current index
					// unchanged.
					if (importPlaylist.isValidIndex(currentIndex)) {
						importPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The new list takes on the service's playback state, so the rows reflect it.
				importPlaylist.playerState = audioService.getState();
			}
			// Reached both when the service had no playlist and after any matching above.
			audioService.setPlaylist(importPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A null uri gives false, so it never triggers a live-stream query.
	 */
	private boolean isNotLastBadPage(String mediaId) {
		return mediaId != null && !mediaId.equals(lastBadPage);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A toolbar color of -1 leaves the controls background unchanged; the swatch is applied to the
	 * tints either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int swatch) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColors(swatch);
	}

	// Tints the player controls; -1 takes the accent color of the toolbar theme.
	private void applyToolbarColors(int defaultColor) {
		// When the theme attribute does not resolve (0), activeColor keeps its previous value.
		if (defaultColor == -1) {
			int appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (appTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, appTheme));
				activeColor = defaultColor;
			}
		}
		else {
			activeColor = defaultColor;
		}

		// The inactive tint is derived from the active one, or equals it when the theme attribute
		// does not resolve.
		inactiveColor = activeColor;
		int appTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (appTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, appTheme), activeColor);
		}

		// Play, pause, prev, next and the labels take the active tint; the shuffle and repeat
		// indicators start inactive until updateModeIndicators sets them from the stored modes.
		ImageView tintedView = (ImageView) findViewById(R.id.play);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.pause);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		tintedView = (ImageView) findViewById(R.id.prev);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.next);
		if (tintedView != null) {
			tintedView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tintedView = (ImageView) findViewById(R.id.indicator_repeat);
		if (tintedView != null) {
			tintedView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Layout hook called by the base activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets the playlist's current index, then starts the service on that row's item; nothing is
	 * sent when the adapter has no item there or the service is not bound. If the connection has
	 * dropped, it binds again with the start intent.
	 */
	private void playTrackAt(int position) {
		// Put the current active position into the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem podcastItem = null;
		// The row is checked against the adapter, which holds the same playlist after
		// refreshPlaylistView.
		PlaylistAdapter podcastAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (podcastAdapter != null) {
			podcastItem = podcastAdapter.getItem(position);
		}

		// The service must already be bound, so a tap before the first connection only moves the
		// current index.
		if (podcastItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Cleared so the next title update looks the view up again.
			trackTitleView = null;

			// Rebinding sets serviceBindRequested so onStop unbinds even if the connection never
			// arrives.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Refreshes each control from the service while it plays this playlist, otherwise resets them
	 * to the no-track state. The seek listener is attached again on each call.
	 */
	private void updatePlayerControls() {
		// Looked up on every call because onStop clears the cached bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no title view is cached or it shows no-track
					// or nothing, so a title already shown is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the seekbar and time indicators to show where we are.
					int currentPosition = audioService.getCurrentPosition();
					String timeString;
					// A position of -1 shows as 0:00 with the bar at 0; the same holds for the
					// total duration below.
					if (currentPosition != NO_POSITION) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					int total = audioService.getDuration();
					// Duration -1 shows 0:00; a known duration such as 125000 ms is formatted by
					// TimeFormatter.
					setTotalTimeText(total != NO_POSITION ? TimeFormatter.format(total) : "0:00");

					if (audioService.isPlaying()) {
						// Refresh the progress every second while playing.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean isFromUser) {
						// Only user drags seek, and only on this playlist; progress set by the
						// updaters arrives with isFromUser false.
						if (isFromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar arg0) {}

					@Override
					public final void onStopTrackingTouch(SeekBar arg0) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disabling the bar keeps a drag from seeking a track this screen does not own.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
