/*
 * Shows a playlist of audio tracks and drives a separately running playback service and a cache
 * service through intents, service bindings and local broadcasts. onCreate builds the playlist
 * from resource arrays, or asks a playlist manager service to load or expand it. onStart binds
 * both services and registers three broadcast receivers, and onStop undoes all of that. Playback
 * broadcasts update the seek bar, time labels, play/pause buttons and the blinking current-time
 * label, but only while the service holds a playlist with this screen's id. Shuffle and repeat
 * modes live in shared preferences and are copied into both playlists, and context-menu actions
 * set system sounds after permission checks, share tracks, show track info and manage cached
 * downloads.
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
import android.graphics.Color;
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
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener for the playlist adapter; refreshPlaylistView passes this in for those
 * roles.
 */
public class Audio514618 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.PlaylistContextMenuListener{

	/**
	 * Stays -1 until onCreate resolves it through AppColors; the share paths later use it to look
	 * up the app name for their fallback message.
	 */
	int appTheme = -1;

	protected boolean isToolbarEnabled(){
		return true;
	}

	protected String getActivityTitleForAnalytics(){
		return this.getString(com.velrorio.ahmed_diraniii.R.string.Audio514618_activity_title);
	}

	protected String getActivityTypeForAnalytics(){
		return "Audio";
	}

	/**
	 * Yields "audio_event", the lower-cased type name followed by the suffix.
	 */
	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	protected boolean isDetailActivity(){
		return false;
	}

	/**
	 * The pending sound request survives the write-settings screen, the storage permission dialog
	 * and activity recreation, because onSaveInstanceState stores it. Type 1 is ringtone, 2
	 * notification and 3 alarm; -1 in both fields means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; the dialog code uses it to defer work until the current callback has returned.
	 */
	private final Handler handler = new Handler();
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. It is consumed once, by
	 * refreshPlaylistView or by onServiceConnected, whichever first sees both a playlist and a
	 * bound service, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private Toast toast = null;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Both tints are replaced by applyToolbarColor during onCreate and again whenever a toolbar
	 * swatch arrives.
	 */
	private int primaryTint = 0xDFFFFFFF;
	private int secondaryTint = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * Shuffle and repeat modes are stored here.
	 */
	SharedPreferences getAppPreferences(){
		// A named preferences file, separate from the activity-private getPreferences store that
		// holds the list scroll position and player state.
		return getSharedPreferences("com.velrorio.ahmed_diraniii.AudioActivity", MODE_PRIVATE);
	}

	private Playlist playlist;

	/**
	 * These flags decide which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on; showShareMenu decides whether the toolbar share action is
	 * kept.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	private boolean showShareMenu = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.ThemeHelper parentChecker
			= new AndromoActivity.ThemeHelper();

	protected boolean isParentReachable(){
		return parentChecker.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray(){
		return getResources().getStringArray(com.velrorio.ahmed_diraniii.R.array.activity_000_classes);
	}

	protected boolean getHandleCustomWindowColor(){
		return false;
	}

	protected void setContentView(){
		setContentView(com.velrorio.ahmed_diraniii.R.layout.audio_main);
	}

	protected void onUserLeaveHint(){
	}

	/**
	 * A color of -1 means no swatch: the control strip keeps its background and only the
	 * text-color tinting is redone. Otherwise the control strip gets the same background as the
	 * toolbar.
	 */
	protected void onToolbarSwatchReady(int color, int textColor){
		if(color != -1){
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(com.velrorio.ahmed_diraniii.R.id.music_controls);
			if(layout != null){
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheBinding cacheHelper;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * serviceBinding is true from bindService until onStop; onStart checks both flags so a bind
	 * still in flight is not repeated, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean blinkVisible = false;
	/**
	 * Each tick shows or hides the current-time label and then flips blinkVisible, so the label
	 * alternates between visible and invisible; it runs while playback on this playlist is paused.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override public final void run() {
			if(currentTimeView != null){
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Playing is only reported when the service holds this screen's playlist, so a screen whose
	 * playlist is not the one playing always shows the play button. Both buttons are looked up
	 * lazily and cached.
	 */
	private void updatePlayButtons(boolean isPlaying){
		isPlaying = isPlaying && isPlaylistActive();
		if(playButton == null){
			playButton = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.play);
		}
		if(playButton != null){
			if(isPlaying){
				playButton.setVisibility(View.GONE);
			}else{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.pause);
		}
		if(pauseButton != null){
			if(isPlaying){
				pauseButton.setVisibility(View.VISIBLE);
			}else{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateIndicators(){
		setShuffleIndicator(getShuffleMode());
		setRepeatIndicator(getRepeatMode());
	}

	/**
	 * Reschedules itself every 1000 milliseconds only while the service reports playing, so the
	 * updates stop by themselves after a pause or stop. A position of -1 makes the label read
	 * 0:00.
	 */
	private Runnable progressRunnable = new Runnable(){
		@Override
		public void run(){
			if(audioService != null && seekBar != null){
				int currentPosition = audioService.getCurrentPosition();
				if(currentPosition != -1){
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.format(currentPosition));
				}else{
					seekBar.setProgress(currentPosition);
					setTimeCurrent("0:00");
				}
				if(audioService.isPlaying()){
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * The seek bar is looked up afresh on every call because onStop clears the cached reference.
	 * The enabled branch needs a bound service holding this screen's playlist; otherwise every
	 * control is reset to its idle state.
	 */
	private void updateControls(){
		seekBar = (SeekBar)findViewById(com.velrorio.ahmed_diraniii.R.id.seekbar);
		if(seekBar != null){
			if(audioService != null && isPlaylistActive()){
				seekBar.setEnabled(true);
				if(audioService.isPrepared()){
					seekBar.setMax(audioService.getDuration());
					// The title is only replaced from the service when no title view is cached yet
					// or the status still shows the no-track text, so a message set earlier, for
					// example an error from the service, is not overwritten.
					if(trackTitleView == null || statusText == null
							|| statusText.equals(getString(com.velrorio.ahmed_diraniii.R.string.no_track))){
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					String formattedTime;
					if(currentPosition != -1){
						seekBar.setProgress(currentPosition);
						formattedTime = TimeFormatter.format(currentPosition);
					}else{
						seekBar.setProgress(0);
						formattedTime = "0:00";
					}
					setTimeCurrent(formattedTime);
					String durationString;
					int duration = audioService.getDuration();
					if(duration != -1){
						durationString = TimeFormatter.format(duration);
					}else{
						durationString = "0:00";
					}
					setTimeTotal(durationString);
					// Starts the one-second progress loop only when playing; a paused track shows
					// its position once without ticking.
					if(audioService.isPlaying()){
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}else{
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call; it reads audioService and
				// isPlaylistActive at the moment the user drags, not when it was installed.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
						// Only user drags seek. The time label follows the thumb even when the
						// service now holds another playlist, but seekTo is then skipped.
						if(fromUser){
							if(audioService != null){
								if(isPlaylistActive()){
									audioService.seekTo(progress);
								}
								setTimeCurrent(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar){
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar){
					}
				});
				updatePlayButtons(audioService.isPlaying());
			}else{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(com.velrorio.ahmed_diraniii.R.string.no_track));
				stopBlinking();
				// The list is redrawn so its rows reflect that nothing from this playlist is
				// active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void resetSeekBar(){
		if(seekBar == null){
			seekBar = (SeekBar)findViewById(com.velrorio.ahmed_diraniii.R.id.seekbar);
		}
		if(seekBar != null){
			seekBar.setProgress(0);
		}
		setTimeCurrent("0:00");
	}

	/**
	 * The playlist index is set first so the service, which is given the same playlist object,
	 * starts at the chosen track. Nothing is sent when the adapter has no item at that index or
	 * the service is not bound, although the index has already moved. Clearing trackTitleView
	 * makes the next updateControls take the title from the service.
	 */
	private void playTrack(int trackIndex){
		if(playlist != null){
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null){
			audioItem = adapter.getItem(trackIndex);
		}
		if(audioItem != null && audioService != null){
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			Intent i = new Intent(audioService.getPlayAction(), null, Audio514618.this, audioService.getClass());
			i.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", trackIndex);
			startService(i);
			trackTitleView = null;
			// When unbound, the same play intent is used to bind, and onServiceConnected then
			// refreshes the controls; when already bound they are refreshed at once.
			if(!serviceBound){
				serviceBinding = true;
				bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
			}else{
				updateControls();
			}
		}
	}

	/**
	 * Below API 23 there is no separate write-settings grant, so the result is always true there.
	 */
	private boolean canWriteSettings(){
		boolean result = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Without a TelephonyManager the device is treated as having a phone; PHONE_TYPE_NONE gives
	 * false, which hides the ringtone menu entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService(){
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null){
			result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		if(requestCode == 50){
			if(canWriteSettings()){
				if(pendingRequestType != -1 && pendingTrackIndex != -1){
					setSoundWithPermission(pendingRequestType, pendingTrackIndex);
				}
			}else{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is stored before the dialog so onActivityResult can resume it. OK opens the
	 * system write-settings page for this package; Cancel, any other button or dismissing the
	 * dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex){
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(com.velrorio.ahmed_diraniii.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						switch(which){
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velrorio.ahmed_diraniii"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons; it tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener singleListener, DialogInterface.OnCancelListener cancelListener){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, singleListener);
		builder.setNegativeButton(android.R.string.cancel, singleListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * The second gate after write settings: storage permission. The request type doubles as the
	 * permission request code, so onRequestPermissionsResult can map codes 1, 2 and 3 back to a
	 * sound type. Example: ringtone on track 4 with permission already granted goes straight to
	 * startSetSound(4, TYPE_RINGTONE).
	 */
	private void setSoundWithPermission(final int requestType, final int trackIndex){
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
				showConfirmDialog(
						getString(com.velrorio.ahmed_diraniii.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which){
								switch(which){
									case DialogInterface.BUTTON_POSITIVE:
										// Uses pendingRequestType, which holds the requestType
										// stored just above, as the permission request code.
										ActivityCompat.requestPermissions(Audio514618.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener(){
							@Override
							public void onCancel(DialogInterface dialog){
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});
			}else{
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
			// Returns after starting the request; the sound is set later, from
			// onRequestPermissionsResult.
			return;
		}
		// Any type other than 1, 2 or 3 falls through with no action, and the pending request is
		// cleared either way.
		switch(requestType){
			case 1:
				startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults){
		switch(requestCode){
			case 1:
			case 2:
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					switch(requestCode){
						case 1:
							startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * False when the service is unbound or no playlist exists; otherwise isSamePlaylist decides
	 * whether the service holds this screen's playlist.
	 */
	private boolean isPlaylistActive(){
		boolean playlistActive = false;
		if(audioService != null && playlist != null){
			playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playlistActive;
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; onPrepareDialog fetches
	 * live-stream metadata only when this is true.
	 */
	private boolean isNotLastBad(String html){
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Null or empty names give false, and so does an unbound cache service, because the cache path
	 * can only be resolved through it. The background sync task calls this with each cache entry's
	 * file name.
	 */
	private boolean isCachedOnDisk(String href){
		return audioCacheService != null
				&& href != null && href.length() > 0
				&& new File(audioCacheService.getCachedPath(href)).exists();
	}

	/**
	 * Throws for any type other than the three RingtoneManager constants; every caller passes one
	 * of those.
	 */
	private String getSoundTypeName(int type){
		int stringId;
		switch(type){
			case RingtoneManager.TYPE_ALARM:
				stringId = com.velrorio.ahmed_diraniii.R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = com.velrorio.ahmed_diraniii.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				stringId = com.velrorio.ahmed_diraniii.R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(stringId);
	}

	/**
	 * The last text shown as the track title. It is saved with the instance state and compared
	 * with the no-track string to decide whether a later update may overwrite it.
	 */
	private String statusText;
	private void setTrackTitle(String message){
		statusText = message;
		if(trackTitleView == null){
			trackTitleView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.track_title);
		}
		if(trackTitleView != null){
			trackTitleView.setText(message);
		}
	}

	private void setTimeCurrent(String time){
		if(currentTimeView == null){
			currentTimeView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.time_current);
		}
		if(currentTimeView != null){
			currentTimeView.setText(time);
		}
	}

	private void setTimeTotal(String time){
		if(totalTimeView == null){
			totalTimeView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.time_total);
		}
		if(totalTimeView != null){
			totalTimeView.setText(time);
		}
	}

	/**
	 * Null-checked although the field is always initialised.
	 */
	private void startBlinking(){
		if(blinkController != null){
			blinkController.start();
		}
	}

	/**
	 * Does nothing before the current-time label has been looked up; otherwise it also makes sure
	 * the label is left visible, whichever phase the blink was in.
	 */
	private void stopBlinking(){
		if(blinkController != null && currentTimeView != null){
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. The list
	 * scrolls back to the position saved by saveListState.
	 */
	void refreshPlaylistView(){
		if(recyclerView == null){
			return;
		}
		if(recyclerView.getAdapter() == null){
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					com.velrorio.ahmed_diraniii.R.layout.audio_list_row_audio514618));
		}else{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null){
				adapter.setPlaylist(playlist);
			}
		}
		int topViewIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null){
			topViewIndex = prefs.getInt("listIndex", 0);
			if(layoutManager != null){
				layoutManager.scrollToPosition(topViewIndex);
			}
		}
		// Auto-play runs only when the service is stopped, or paused on another playlist, so
		// returning to a screen whose own playlist is playing or paused does not restart it. Both
		// requests are reset afterwards so each fires at most once; without a bound service they
		// wait for onServiceConnected.
		if(playlist != null && audioService != null){
			boolean isMatch;
			if(autoPlayTrack >= 0){
				isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isMatch)){
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}else if(startPlaybackPending){
				isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped()
						|| (audioService.isPaused() && !isMatch)){
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Binding finishes here, asynchronously. If the service already holds a non-empty playlist
	 * with the same id, the activity adopts that instance so the list shows the service's current
	 * index and state. If the service holds nothing, or an empty list, it is handed this
	 * activity's playlist. A different non-empty playlist is left alone. Any pending auto-play
	 * request is handled once, after this hand-over, by the same rule as refreshPlaylistView.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className,
									   IBinder service){
			// The service comes through the binder's serviceRef; get() may give null, which is why
			// the checks below test audioService.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// Restores the blinking time label when the service was already paused on this
			// playlist before binding.
			if(audioService != null
					&& isPlaylistActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused){
				startBlinking();
			}
			if(playlist != null && audioService != null){
				Playlist fromService = audioService.getPlaylist();
				boolean sameId;
				if(fromService != null && fromService.size() != 0){
					sameId = playlist.isSamePlaylist(fromService);
					if(sameId){
						playlist = fromService;
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null){
							adapter.setPlaylist(fromService);
						}
					}
				}else{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				}
				// The stopped-or-paused-elsewhere rule guards autoPlayTrack here, while
				// startPlaybackPending plays track 0 with no such check.
				if(autoPlayTrack >= 0){
					if(audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))){
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}else if(startPlaybackPending){
					playTrack(0);
					startPlaybackPending = false;
				}
			}
			// Run after the hand-over because getShuffleMode and getRepeatMode can fall back to
			// the service.
			updateIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className){
			// Only the bound flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at "audio_cache.dat" and given this screen's
	 * own cache file to merge, and only then does the cache sync start, because the sync task
	 * needs audioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder){
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio514618_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className){
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Every action is ignored unless the service holds this screen's playlist, so another screen's
	 * playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if(!isPlaylistActive()){
				return;
			}
			if("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED".equals(action)){
				String stateName = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.STATE");
				intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
				// valueOf throws NullPointerException for a missing state extra and
				// IllegalArgumentException for a name that is not a PlaybackState.
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
				switch(newState){
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
					// updateControls picks up the new duration and restarts the one-second
					// progress loop before the buttons switch to pause.
					case Playing:
						updateControls();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// While a track prepares, its title is shown, the pause button replaces play
					// and the position is reset to zero.
					case Preparing:
						if(audioService != null){
							String message = audioService.getNowPlayingText();
							setTrackTitle(message);
						}
						updatePlayButtons(true);
						stopBlinking();
						if(seekBar != null){
							seekBar.setProgress(0);
						}
						setTimeCurrent("0:00");
						break;
					// On stop the title is cleared, unless it already shows the no-track text,
					// which stays.
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						stopBlinking();
						if(statusText != null
								&& !statusText.equals(getString(com.velrorio.ahmed_diraniii.R.string.no_track))){
							setTrackTitle("");
						}
						break;
				}
				// After any state change the rows are redrawn so they reflect the new playback
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}else if("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED".equals(action)){
				int currentPosition;
				if(seekBar != null){
					// The position extra uses the same units as getCurrentPosition and defaults to
					// 0; nothing happens before the seek bar has been looked up.
					currentPosition = intent.getIntExtra("com.velrorio.ahmed_diraniii.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setTimeCurrent(TimeFormatter.format(currentPosition));
				}
			}else if("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
				String validatedMessage = null;
				// An empty or missing text becomes the no-track string. While the service is
				// stopped, a non-empty text is replaced by an empty title unless the title already
				// shows no-track. Example: stopped with the title showing a track name gives "".
				String extraNowPlayingText = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.NOW_PLAYING_TEXT");
				if(extraNowPlayingText == null
						|| extraNowPlayingText.length() == 0){
					validatedMessage = getString(com.velrorio.ahmed_diraniii.R.string.no_track);
				}else{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped){
						if(statusText != null
								&& !statusText.equals(getString(com.velrorio.ahmed_diraniii.R.string.no_track))){
							validatedMessage = EMPTY_STRING;
						}
					}
					if(validatedMessage == null){
						validatedMessage = extraNowPlayingText;
					}
				}
				setTrackTitle(validatedMessage);
			}else if("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED".equals(action)){
			}else if("com.velrorio.ahmed_diraniii.broadcast.ERROR".equals(action)){
				String validatedMessage = null;
				// An error message replaces the title only when the extra is present; a broadcast
				// without it leaves the title unchanged.
				String extraErrorMessage = intent.getStringExtra("com.velrorio.ahmed_diraniii.extra.ERROR_MESSAGE");
				if(extraErrorMessage != null){
					validatedMessage = extraErrorMessage;
				}
				if(validatedMessage != null){
					setTrackTitle(validatedMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			if("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET".equals(action)){
			}else if("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR".equals(action)){
			}
		}
	}

	/**
	 * Receives the playlist manager's results. Both the loaded and the expanded branches take the
	 * new playlist from the manager's static holder, apply the stored repeat and shuffle modes,
	 * merge in the service's state, refresh the list, restart the cache sync and redraw the
	 * indicators.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			boolean loadedMatchesCurrent;
			Playlist newPlaylist;
			String action = intent.getAction();
			if("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
				// True when the service is bound and holds either no playlist or one with the same
				// id. Example: a bound service holding another screen's list gives false, so that
				// list is left in the service.
				if(audioService != null
						&& !(audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))){
					loadedMatchesCurrent = true;
				}else{
					loadedMatchesCurrent = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio514618_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null){
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateIndicators();
					// Only a loaded playlist is saved here; expansion asks the manager to save by
					// itself through SAVE_AFTER_EXPANDING.
					requestPlaylistSave();
					if(loadedMatchesCurrent){
						// audioService is non-null here because loadedMatchesCurrent can only be
						// true with a bound service.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if(audioService != null
							&& isPlaylistActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused){
						startBlinking();
					}
				}
			}else if("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
				// When the manager reports that no playlist could be loaded, one is built by
				// expansion from the resource arrays instead.
				expandPlaylist();
			}else if("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
				if(audioService != null
						&& !(audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist))){
					loadedMatchesCurrent = true;
				}else{
					loadedMatchesCurrent = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				newPlaylist = Audio514618_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null){
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					startCacheSync();
					updateIndicators();
					if(loadedMatchesCurrent){
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Hides the refresh spinner even when the manager had no playlist to hand over.
				hideRefreshProgress();
			}else if("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
			}else if("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.ERROR".equals(action)){
				String status = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS");
				if(status != null){
					// valueOf throws for a status name that is not a PlaylistStatus. Only
					// ERROR_EXPANDING changes the screen, by hiding the refresh spinner started in
					// expandPlaylist.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch(playlistStatus){
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent){
		}
	}

	// Takes the service's position and state over into a freshly loaded playlist with the same id.
	private void mergePlaylist(Playlist newPlaylist){
		// When the service's list differs from this screen's current list but has the same id as
		// the new one, the current index moves across. The service's own index is used if it still
		// points at the service's current item; otherwise the current item is searched for in the
		// new list, first as an item and then by uri, and an index that is not valid leaves the
		// new list's index unchanged.
		if(audioService != null && newPlaylist != null){
			Playlist fromService = audioService.getPlaylist();
			if(fromService != null){
				Playlist.ensureInitialized();
				// When the service's list is identical to this screen's current playlist, no index
				// is copied, but the player state still is.
				if(!fromService.isIdenticalTo(playlist)){
					if(!fromService.isSamePlaylist(newPlaylist)){
						// A service playing a playlist with another id is left untouched.
						return;
					}
					int index = fromService.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(fromService.getItem(index), audioService.getCurrentItem())){
						AudioItem current = audioService.getCurrentItem();
						if(current != null){
							index = newPlaylist.indexOf(current);
							if(index == -1){
								index = newPlaylist.indexOfUri(current.uri);
							}
						}else{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)){
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// A service with no playlist also receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Order matters: the control strip must be inflated before its buttons are looked up and
		// given click listeners.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.velrorio.ahmed_diraniii.R.string.Audio514618_activity_title);
		ViewStub stub = (ViewStub)findViewById(com.velrorio.ahmed_diraniii.R.id.music_controls);
		if(stub != null){
			stub.setLayoutResource(com.velrorio.ahmed_diraniii.R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null){
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null){
			playButton = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.play);
		}
		if(playButton != null){
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null){
			pauseButton = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.pause);
		}
		if(pauseButton != null){
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.prev);
		if(button != null){
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.next);
		if(button != null){
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_shuffle);
		if(button != null){
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_repeat);
		if(button != null){
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(com.velrorio.ahmed_diraniii.R.id.recycler);
		// setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
		// it can skip a relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(appTheme == -1){
			appTheme = AppColors.getThemeId(this);
		}
		// True when track info was showing or still being fetched before the restart
		boolean trackInfoPending = false;
		// Restores dialog, track-info, title, refresh and pending-permission state under the same
		// keys onSaveInstanceState writes them.
		if(savedInstanceState != null){
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem
					= savedInstanceState.getParcelable("GettingTrackInfo");
			if(gettingTrackInfoItem != null){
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
			if(statusText != null){
				setTrackTitle(statusText);
			}
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			pendingRequestType = savedInstanceState.getInt("PendingRequestType", -1);
			pendingTrackIndex = savedInstanceState.getInt("PendingTrackIndex", -1);
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not play the track again.
		if(intent != null && savedInstanceState == null){
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;
		// While the manager is already loading or expanding, no second request is made; its result
		// arrives through PlaylistManagerReceiver once onStart has registered it.
		if(!Audio514618_PlaylistManager.isLoadingOrExpanding(this)){
			playlistExpandable = Playlist.isExpandable(this,
					com.velrorio.ahmed_diraniii.R.array.Audio514618_track_types,
					com.velrorio.ahmed_diraniii.R.array.Audio514618_track_files);
			if(playlistExpandable){
				needsRefresh = true;
				// A saved playlist may be up to one day old; when track info was showing or being
				// fetched before recreation, zero is passed instead.
				long maxAge = (!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS
						: 0; // 24 hours
				requestPlaylistLoad(maxAge);
			}else{
				Playlist.PlaylistBuilder builder
						= new Playlist.PlaylistBuilder(this);
				// This id must stay equal to the one in expandPlaylist, because isSamePlaylist
				// decides whether the service's playlist belongs to this screen.
				builder.id = "Audio514618/playlist_953766_833103_514618";
				// The playlist is built directly from four parallel resource arrays: files,
				// titles, descriptions and track types.
				builder = builder.fromResources(this,
						com.velrorio.ahmed_diraniii.R.array.Audio514618_track_files,
						com.velrorio.ahmed_diraniii.R.array.Audio514618_track_titles,
						com.velrorio.ahmed_diraniii.R.array.Audio514618_track_descriptions,
						com.velrorio.ahmed_diraniii.R.array.Audio514618_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}else{
			// On recreation the restored flags are kept; only a fresh start recomputes whether the
			// playlist expands.
			if(savedInstanceState == null){
				playlistExpandable = Playlist.isExpandable(
						this, com.velrorio.ahmed_diraniii.R.array.Audio514618_track_types,
						com.velrorio.ahmed_diraniii.R.array.Audio514618_track_files);
				needsRefresh = playlistExpandable;
			}
			if(Audio514618_PlaylistManager.isExpanding(this)){
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(com.velrorio.ahmed_diraniii.R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null){
			lastRotation = display.getRotation();
		}
		// Color.WHITE makes applyToolbarColor take the tints from the toolbar theme.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	public void onDelayedAdLoad(){
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout) findViewById(com.velrorio.ahmed_diraniii.R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onPause(){
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * When no row is completely visible the position is saved as 0. The player state name and
	 * current track index are stored too, and commit writes them synchronously.
	 */
	private void saveListState(){
		if(layoutManager != null){
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION){
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null){
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null){
					editor.putInt("listIndex", index);
					if(playlist != null){
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();
	}

	@Override
	protected void onStart(){
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound
				&& !serviceBinding){
			serviceBinding = true;
			Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if(!cacheBound){
			Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.START", null, this, AudioCacheService.class);
			cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when its field is null; onStop unregisters and nulls
		// them, so every onStart registers a fresh set.
		if(audioServiceReceiver == null){
			IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.broadcast.STATE_CHANGED");
			filter.addAction("com.velrorio.ahmed_diraniii.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velrorio.ahmed_diraniii.broadcast.POSITION_CHANGED");
			filter.addAction("com.velrorio.ahmed_diraniii.broadcast.TRACK_CHANGED");
			filter.addAction("com.velrorio.ahmed_diraniii.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null){
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(setRingtoneReceiver == null){
			IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velrorio.ahmed_diraniii.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null){
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if(playlistManagerReceiver == null){
			IntentFilter filter = new IntentFilter("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null){
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Runs with whatever service reference is present; the controls are refreshed again from
		// onServiceConnected.
		updateControls();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		if(playlistExpandable){
			AdHelper.refresh();
			PlaylistStatus status = Audio514618_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED){
				expandPlaylist();
			}else if(status == PlaylistStatus.SAVED){
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS); // 24 hours
			}
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	/**
	 * Set when the activity is retained across a configuration change and cleared again in
	 * onPause.
	 */
	public Object onRetainCustomNonConfigurationInstance(){
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle instanceState){
		super.onRestoreInstanceState(instanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		if(gettingTrackInfoItem != null){
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null){
			View scrollView = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.scrollview);
			if(scrollView != null){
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
		outState.putInt("PendingRequestType", pendingRequestType);
		outState.putInt("PendingTrackIndex", pendingTrackIndex);
	}

	@Override
	protected void onStop(){
		super.onStop();
		if(playlistExpandable
				&& !Audio514618_PlaylistManager.isSavingOrExpanding(this)){
			requestPlaylistSave();
		}
		if(cacheSyncTask != null){
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Also unbinds while a bind is still pending, using the same connection that was passed to
		// bindService.
		if(serviceBound || serviceBinding){
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if(cacheBound){
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if(audioServiceReceiver != null){
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null){
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null){
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped so they are looked up again after a restart; updateControls and
		// setTrackTitle do that lazily.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	protected void onDestroy(){
		if(metadataTask != null){
			metadataTask.cancel(true);
			metadataTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 shows track info and dialog 3 the progress while it is fetched. Dialog 2's view is
	 * kept in trackInfoView for onPrepareDialog and onSaveInstanceState; cancelling dialog 3 stops
	 * the task and removes the dialog, so the next showDialog(3) builds it again.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog = null;
		switch(id){
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(
						com.velrorio.ahmed_diraniii.R.layout.audio_track_info, null);
				AlertDialog.Builder builder
						= new AlertDialog.Builder(this);
				builder = builder.setTitle(com.velrorio.ahmed_diraniii.R.string.track_info_dialog_title);
				builder = builder.setView(trackInfoView);
				builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which){
						showingTrackInfo = false;
					}
				});
				builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.velrorio.ahmed_diraniii.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						if(metadataTask != null){
							metadataTask.cancel(true);
							metadataTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem gettingTrackInfoItem;
	TrackInfoTask metadataTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Runs on every showDialog. For dialog 2 it fills the view from the trackInfo fields; for
	 * dialog 3 it starts the fetch that later calls showTrackInfo.
	 */
	protected void onPrepareDialog(int id, Dialog dialog){
		super.onPrepareDialog(id, dialog);
		AudioItem item;
		switch(id){
			case 2:
				// Each of the five sections shows its heading, divider and text only when its
				// value is non-empty and hides all three otherwise. An empty title falls back to
				// track_has_no_title.
				if(showingTrackInfo && trackInfoView != null){
					TextView view = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.title_text);
					if(view != null){
						String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(com.velrorio.ahmed_diraniii.R.string.track_has_no_title);
						view.setText(text);
					}
					View heading = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.artist_heading);
					View label = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.artist_line);
					TextView text = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(label != null){
							label.setVisibility(View.VISIBLE);
						}
						if(text != null){
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(label != null){
							label.setVisibility(View.GONE);
						}
						if(text != null){
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.album_heading);
					label = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.album_line);
					text = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(label != null){
							label.setVisibility(View.VISIBLE);
						}
						if(text != null){
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(label != null){
							label.setVisibility(View.GONE);
						}
						if(text != null){
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.year_heading);
					label = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.year_line);
					text = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(label != null){
							label.setVisibility(View.VISIBLE);
						}
						if(text != null){
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(label != null){
							label.setVisibility(View.GONE);
						}
						if(text != null){
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.shoutcast_heading);
					label = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(label != null){
							label.setVisibility(View.VISIBLE);
						}
						if(text != null){
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(label != null){
							label.setVisibility(View.GONE);
						}
						if(text != null){
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.description_heading);
					label = trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.description_line);
					text = (TextView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0){
						if(heading != null){
							heading.setVisibility(View.VISIBLE);
						}
						if(label != null){
							label.setVisibility(View.VISIBLE);
						}
						if(text != null){
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView
									= (ScrollView)trackInfoView.findViewById(com.velrorio.ahmed_diraniii.R.id.scrollview);
							if(scrollView != null){
								// Posted so the scroll is restored after the dialog has laid out
								// its content; calling scrollTo at once could be limited by a view
								// not yet measured.
								scrollView.post(new Runnable(){
									public void run(){
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}else{
						if(heading != null){
							heading.setVisibility(View.GONE);
						}
						if(label != null){
							label.setVisibility(View.GONE);
						}
						if(text != null){
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				item = gettingTrackInfoItem;
				if(item != null){
					boolean needTask = false;
					// Live streams get a metadata fetch unless their uri equals lastBadHtml, in
					// which case the dialog opens at once with empty metadata.
					if(item.type.isLiveStream()){
						needTask = isNotLastBad(item.uri);
						if(needTask){
							final AudioItem trackItem = item;
							gettingTrackInfoItem = trackItem;
							MetadataFetchTask task = new MetadataFetchTask(new Audio514618TrackMetadataListener(this, trackItem));
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}else{
							showTrackInfo(item, TrackMetadata.empty());
						}
					}else{
						final AudioItem trackItem = item;
						gettingTrackInfoItem = trackItem;
						TrackInfoCallback listener = new Audio514618TrackInfoListener(this, trackItem);
						if(item.isAsset()){
							AssetInfoTask task = new AssetInfoTask(listener);
							metadataTask = task;
							try{
								String assetPath = item.uri;
								// Asset tracks are opened relative to the playlist folder when one
								// is set. Example: folder "music" and uri "a.mp3" give
								// "music/a.mp3".
								String folder = (playlist != null) ? playlist.folder : null;
								if(folder != null && !"".equals(folder)){
									assetPath = folder + '/' + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(new AssetFileDescriptor[]{afd});
							}catch(IOException e){
								e.printStackTrace();
								metadataTask = null;
								gettingTrackInfoItem = null;
								// The fallback is posted rather than called directly, so it runs
								// after onPrepareDialog has returned.
								if(handler != null){
									handler.post(new Audio514618TrackInfoFallback(this, item));
								}
							}
						}else{
							StreamInfoTask task = new StreamInfoTask(listener);
							metadataTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}else{
					// Without an item to describe, only an error toast is posted.
					if(handler != null){
						handler.post(new Audio514618TrackInfoErrorToast(this));
					}
				}
				break;
		}
	}

	/**
	 * Called by the track-info listeners. The task fields are cleared at once, while the dialog
	 * swap is posted to the handler: remove the progress dialog, fill the fields, reset the scroll
	 * and show dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata info){
		metadataTask = null;
		gettingTrackInfoItem = null;
		if(handler != null){
			handler.post(new Runnable(){
				public void run(){
					removeDialog(3);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNotLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata is treated as absent when it is null or the shared TrackMetadata.empty() instance,
	 * compared by reference. Example: item title "R" and song title "S" give "R", two line
	 * separators, then "S".
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata info){
		if(info != null && info != TrackMetadata.empty()){
			String eol = System.getProperty("line.separator");
			if(info.getSongTitle().length() > 0){
				trackInfoTitle = item.title + eol
						+ eol + info.getSongTitle();
			}else{
				trackInfoTitle = item.title;
			}
			StringBuilder builder = new StringBuilder();
			// The statistics block starts with online or offline, chosen by a non-zero status,
			// followed by one line each for current and unique listeners, peak, maximum and
			// bitrate, separated by the platform line separator.
			builder.append(getString(info.status != 0 ?
					com.velrorio.ahmed_diraniii.R.string.metadata_status_online
					: com.velrorio.ahmed_diraniii.R.string.metadata_status_offline));
			builder.append(eol);
			builder.append(getString(
					com.velrorio.ahmed_diraniii.R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners));
			builder.append(eol);
			builder.append(getString(
					com.velrorio.ahmed_diraniii.R.string.metadata_peak_listeners, info.peakListeners));
			builder.append(eol);
			builder.append(getString(
					com.velrorio.ahmed_diraniii.R.string.metadata_max_listeners, info.maxListeners));
			builder.append(eol);
			builder.append(getString(
					com.velrorio.ahmed_diraniii.R.string.metadata_bitrate, info.bitrate));
			trackInfoShoutcast = builder.toString();
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
		}else{
			trackInfoTitle = item.title;
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(com.velrorio.ahmed_diraniii.R.menu.audio_list_options_menu, menu);
		if(showShareMenu){
			MenuItem menuItem = menu.findItem(com.velrorio.ahmed_diraniii.R.id.share);
			if(menuItem != null){
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null){
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(com.velrorio.ahmed_diraniii.R.drawable.ic_share_black_24dp);
				}
			}
		}else{
			menu.removeItem(com.velrorio.ahmed_diraniii.R.id.share);
		}
		if(needsRefresh){
			refreshMenuItem = menu.findItem(com.velrorio.ahmed_diraniii.R.id.refresh);
			if(refreshInProgress){
				showRefreshProgress();
			}
		}else{
			refreshMenuItem = null;
			menu.removeItem(com.velrorio.ahmed_diraniii.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * With no refresh menu item yet, refreshInProgress records the request so onCreateOptionsMenu
	 * can start the spinner later; with one, the spinner starts at once and the flag is cleared.
	 */
	private void showRefreshProgress(){
		boolean startProgress = true;
		if(refreshMenuItem != null){
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgress = false;
		}
		refreshInProgress = startProgress;
	}

	/**
	 * Collapsing the action view ends the spinner; the flag is cleared so a later menu creation
	 * does not start it again.
	 */
	private void hideRefreshProgress(){
		if(refreshMenuItem != null){
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	private boolean startPlaybackPending;
	private boolean needsRefresh;
	private boolean refreshInProgress;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;

	int lastRotation;
	private boolean retainingInstance;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		MenuItem menuItem = menu.findItem(com.velrorio.ahmed_diraniii.R.id.shuffle_mode);
		if(menuItem != null){
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null){
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
						com.velrorio.ahmed_diraniii.R.id.shuffle_mode_off
						: com.velrorio.ahmed_diraniii.R.id.shuffle_mode_on);
				if(menuItem != null){
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(com.velrorio.ahmed_diraniii.R.id.repeat_mode);
		if(menuItem != null){
			SubMenu subMenu = menuItem.getSubMenu();
			if(subMenu != null){
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId;
				switch(repeatMode){
					case ALL_TRACKS:
						menuItemId = com.velrorio.ahmed_diraniii.R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						menuItemId = com.velrorio.ahmed_diraniii.R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						menuItemId = com.velrorio.ahmed_diraniii.R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(menuItemId);
				if(menuItem != null){
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		boolean retval = true;
		AudioItem audioItem;
		switch(item.getItemId()){
			case com.velrorio.ahmed_diraniii.R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case com.velrorio.ahmed_diraniii.R.id.stop:
				if(audioService != null){
					Intent i = new Intent(audioService.getStopAction(), null, Audio514618.this, audioService.getClass());
					startService(i);
				}
				break;
			case com.velrorio.ahmed_diraniii.R.id.goto_current_track:
				// This entry always shows the no_current_track toast.
				Toast.makeText(this,
						com.velrorio.ahmed_diraniii.R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				break;
			case com.velrorio.ahmed_diraniii.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				retval = super.onOptionsItemSelected(item);
				break;
			case com.velrorio.ahmed_diraniii.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				retval = super.onOptionsItemSelected(item);
				break;
			case com.velrorio.ahmed_diraniii.R.id.repeat_mode_off:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}else{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			case com.velrorio.ahmed_diraniii.R.id.repeat_mode_single:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}else{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			case com.velrorio.ahmed_diraniii.R.id.repeat_mode_all:
				if(playlist != null){
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}else{
					retval = super.onOptionsItemSelected(item);
				}
				break;
			case com.velrorio.ahmed_diraniii.R.id.share:
				// Builds the shared text. Example: with the service prepared, now-playing text
				// "Song" and a sharable item, the text is listening_to filled with "Song", then a
				// space and the item uri. A now-playing text equal to the no-track string is left
				// out.
				String message = EMPTY_STRING;
				if(audioService != null && audioService.isPrepared()){
					String nowPlaying = audioService.getNowPlayingText();
					if(nowPlaying != null
							&& nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(com.velrorio.ahmed_diraniii.R.string.no_track))){
						message = getString(com.velrorio.ahmed_diraniii.R.string.listening_to, nowPlaying);
					}
					audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.hasSharableUri()){
						if(message.length() > 0){
							message += ' ';
						}
						message += audioItem.uri;
					}
				}else if(playlist != null && playlist.getCurrentIndex() != -1){
					message = describeNowPlaying(playlist.getCurrentItem());
				}
				// When nothing could be described, the text names the app instead.
				if(message.length() == 0){
					message = getString(com.velrorio.ahmed_diraniii.R.string.listening_to,
							AppColors.getAppName(this, appTheme));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			default:
				retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	/**
	 * Example: title "T", no album, artist "A" and year "Y" give "T (A, Y)", followed by a space
	 * and the uri when it is sharable. Without a title only the uri is used. The result is always
	 * wrapped in the listening_to string.
	 */
	private String describeNowPlaying(AudioItem item){
		String description = EMPTY_STRING;
		if(item != null){
			String title = item.title;
			if(title != null && title.length() > 0){
				description = title;
				String album = item.album;
				String artist= item.artist;
				String year = item.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if(haveAlbum || haveArtist || haveYear){
					description += " (";
					if(haveAlbum){
						description += album;
						if(haveArtist){
							description += ", " + artist;
						}
						if(haveYear){
							description += ", " + year;
						}
					}else if(haveArtist){
						description += artist;
						if(haveYear){
							description += ", " + year;
						}
					}else if(haveYear){
						description += year;
					}
					description += ")";
				}
				if(item.hasSharableUri()){
					if(description.length() > 0){
						description += " ";
					}
					description += item.uri;
				}
			}else{
				if(item.uri != null && item.uri.length() > 0){
					description = item.uri;
				}
			}
		}
		description = getString(com.velrorio.ahmed_diraniii.R.string.listening_to, description);
		return description;
	}

	/**
	 * SHUFFLE keeps the current icon and only switches to the primary tint; every other mode
	 * resets the icon and uses the secondary tint.
	 */
	private void setShuffleIndicator(Playlist.ShuffleMode mode){
		ImageButton shuffleButton
				= (ImageButton)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_shuffle);
		if(shuffleButton != null){
			switch(mode){
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(com.velrorio.ahmed_diraniii.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources()
							.getDrawable(com.velrorio.ahmed_diraniii.R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes into both the local and the service playlists, and turning shuffle on shuffles
	 * the local one. The service's list is shuffled only when isIdenticalTo says it differs from
	 * the local one, so an identical list is not shuffled twice. The mode is stored under
	 * PLAYLIST_MODE, and a toast appears only for a non-empty message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message){
		SharedPreferences prefs;
		if(playlist != null){
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				playlist.shuffle();
			}
		}
		boolean isMatch;
		Playlist fromService = null;
		if(audioService != null){
			fromService = audioService.getPlaylist();
		}
		if(fromService != null){
			fromService.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE){
				if(playlist != null){
					isMatch = fromService.isIdenticalTo(playlist);
				}else{
					isMatch = false;
				}
				if(!isMatch){
					fromService.shuffle();
				}
			}
		}
		setShuffleIndicator(mode);
		prefs = getAppPreferences();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * The stored name defaults to SEQUENTIAL; valueOf throws if an unknown name was stored. The
	 * playlist and service fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode(){
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null){
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null){
			if(playlist != null){
				mode = playlist.shuffleMode;
			}else if(audioService != null){
				mode = audioService.getShuffleMode();
			}else{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * ONE_TRACK uses the repeat-one icon; ALL_TRACKS uses the primary tint and OFF the secondary
	 * tint on the plain repeat icon.
	 */
	private void setRepeatIndicator(Playlist.RepeatMode mode){
		ImageView repeatIndicator = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_repeat);
		if(repeatIndicator != null){
			switch(mode){
				case ALL_TRACKS:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(com.velrorio.ahmed_diraniii.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, com.velrorio.ahmed_diraniii.R.attr.colorPrimary));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(com.velrorio.ahmed_diraniii.R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatIndicator
							.setImageDrawable(getResources().getDrawable(com.velrorio.ahmed_diraniii.R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The mode goes to the service first, then to the local playlist, then to the indicator, and
	 * it is stored under REPEAT_MODE so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message){
		SharedPreferences prefs;
		if(audioService != null){
			audioService.setRepeatMode(mode);
		}
		if(playlist != null){
			playlist.repeatMode = mode;
		}
		setRepeatIndicator(mode);
		prefs = getAppPreferences();
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0){
			showToast(message);
		}
	}

	/**
	 * Same lookup as getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode(){
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null){
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null){
			if(playlist != null){
				mode = playlist.repeatMode;
			}else if(audioService != null){
				mode = audioService.getRepeatMode();
			}else{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or an error broadcast; the
	 * maximum age is passed in milliseconds.
	 */
	private void requestPlaylistLoad(long maxAge){
		Intent i = new Intent("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.LOAD",
				null, this, Audio514618_PlaylistManager.class);
		i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514618_playlist.json");
		i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(i);
	}

	/**
	 * The playlist goes to the manager through its static holder before the service starts,
	 * because the intent carries only the file name.
	 */
	private void requestPlaylistSave(){
		Intent i = new Intent("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.SAVE",
				null, this, Audio514618_PlaylistManager.class);
		i.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514618_playlist.json");
		Audio514618_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Builds an empty playlist with the same id, modes and owner as onCreate and hands it to the
	 * manager, which fills it from the resource ids. The local variable shadows the field, so this
	 * screen's playlist changes only when PLAYLIST_EXPANDED arrives.
	 */
	private void expandPlaylist(){
		Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio514618_PlaylistManager.class);
		Playlist.PlaylistBuilder builder
				= new Playlist.PlaylistBuilder(this);
		builder.id = "Audio514618/playlist_953766_833103_514618";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist playlist = builder.build();
		Audio514618_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID",
				com.velrorio.ahmed_diraniii.R.array.Audio514618_track_files);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID",
				com.velrorio.ahmed_diraniii.R.array.Audio514618_track_titles);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.velrorio.ahmed_diraniii.R.array.Audio514618_track_descriptions);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.velrorio.ahmed_diraniii.R.array.Audio514618_track_types);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", "Audio514618_playlist.json");
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	@Override
	public void onTrackClick(int position){
		if(position >= 0){
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Play hands this screen's playlist to the service and starts its current index, or 0 without
	 * a playlist. Previous and next go through the service only when it holds this playlist;
	 * otherwise they just move the local index and redraw the list.
	 */
	public void onClick(View view){
		Intent intent;
		if(view != null){
			int id = view.getId();
			if(id == com.velrorio.ahmed_diraniii.R.id.play){
				if(audioService != null){
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio514618.this, audioService.getClass());
					intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.pause){
				if(audioService != null){
					intent = new Intent(audioService.getPauseAction(), null, Audio514618.this, audioService.getClass());
					startService(intent);
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.stop){
				if(audioService != null){
					intent = new Intent(audioService.getStopAction(), null, Audio514618.this, audioService.getClass());
					startService(intent);
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.prev){
				if(isPlaylistActive()){
					intent = new Intent(audioService.getPreviousAction(), null, Audio514618.this, audioService.getClass());
					startService(intent);
				}else if(playlist != null){
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,
							com.velrorio.ahmed_diraniii.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.next){
				if(isPlaylistActive()){
					intent = new Intent(audioService.getNextAction(), null, Audio514618.this, audioService.getClass());
					startService(intent);
				}else if(playlist != null){
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}else{
					Toast.makeText(this,
							com.velrorio.ahmed_diraniii.R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.indicator_shuffle){
				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(com.velrorio.ahmed_diraniii.R.string.audio_shuffle_is_on));
				}else{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(com.velrorio.ahmed_diraniii.R.string.audio_shuffle_is_off));
				}
			}else if(id == com.velrorio.ahmed_diraniii.R.id.indicator_repeat){
				// Each tap advances OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch(repeatMode){
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(com.velrorio.ahmed_diraniii.R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(com.velrorio.ahmed_diraniii.R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(com.velrorio.ahmed_diraniii.R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position){
		AudioItem audioItem = null;
		if(playlist != null && playlist.isValidIndex(position)){
			audioItem = playlist.getItem(position);
			if(audioItem != null){
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, // groupId
						position, // itemId
						0, // order
						com.velrorio.ahmed_diraniii.R.string.audio_context_menu_track_info);
			}else{
				menu.setHeaderTitle(com.velrorio.ahmed_diraniii.R.string.audio_context_menu_title);
			}
			if(showRingtoneItem && hasPhoneService()){
				menu.add(1, // groupId
						position, // itemId
						0, // order
						com.velrorio.ahmed_diraniii.R.string.audio_context_menu_ringtone);
			}
			if(showNotificationItem){
				menu.add(2, // groupId
						position, // itemId
						0, // order
						com.velrorio.ahmed_diraniii.R.string.audio_context_menu_notification_sound);
			}
			if(showAlarmItem){
				menu.add(3, // groupId
						position, // itemId
						0, // order
						com.velrorio.ahmed_diraniii.R.string.audio_context_menu_alarm_sound);
			}
			if(showShareItem){
				menu.add(4, // groupId
						position, // itemId
						0, // order
						com.velrorio.ahmed_diraniii.R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item){
		int itemId = item.getItemId();
		if(itemId == -1){
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch(groupId){
			case 1:
				// AUDIO_RINGTONE
				if(showRingtoneItem){
					// Setting a sound passes two gates: write-settings access first, then storage
					// permission inside setSoundWithPermission.
					if(canWriteSettings()){
						setSoundWithPermission(1, itemId);
					}else{
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;
			case 2:
				// AUDIO_NOTIFICATION
				if(showNotificationItem){
					if(canWriteSettings()){
						setSoundWithPermission(2, itemId);
					}else{
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;
			case 3:
				// AUDIO_ALARM
				if(showAlarmItem){
					if(canWriteSettings()){
						setSoundWithPermission(3, itemId);
					}else{
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;
			case 4:
				// AUDIO_SHARE
				if(showShareItem){
					Intent intent = null;
					String message = null;
					if(playlist != null){
						AudioItem audioItem = playlist.getItem(itemId);
						if(audioItem != null){
							message = describeNowPlaying(audioItem);
							if(message.length() == 0){
								message = getString(com.velrorio.ahmed_diraniii.R.string.listening_to,
										AppColors.getAppName(this, appTheme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}else{
							String text = getString(com.velrorio.ahmed_diraniii.R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
					}else{
						String text = getString(com.velrorio.ahmed_diraniii.R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
					if(intent != null){
						startActivity(intent);
					}
				}
				break;
			case 6: {
				// AUDIO_INFO or STREAM
				AudioItem audioItem;
				if(playlist != null){
					audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						audioItem.type.isLiveStream();
						// The item is stored first because showDialog(3) leads to onPrepareDialog,
						// which reads gettingTrackInfoItem to start the fetch.
						gettingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
			}break;
			case 11:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						if(audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()){
							// Each PendingIntent gets its own request code from IdGenerator, so
							// the play intent and the reload intent do not replace each other or
							// earlier ones.
							int requestCode = IdGenerator.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent intent = new Intent("com.velrorio.ahmed_diraniii.audio.action.PLAY",
									null, Audio514618.this, AudioService.class);
							intent.putExtra("com.velrorio.ahmed_diraniii.extra.TRACK_INDEX", itemId);
							intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYER_TYPE", 0);
							if(currentPlaylist != null){
								intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_MANAGER_PREFIX",
									Audio514618_PlaylistManager.getActionPrefix());
							if(title != null && !title.isEmpty()){
								intent.putExtra("com.velrorio.ahmed_diraniii.extra.TITLE", title);
							}
							Intent extraIntentToSend = Audio514618_PlaylistManager.createLoadIntent(
									Audio514618.this, "Audio514618_playlist.json");
							intent.putExtra("com.velrorio.ahmed_diraniii.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio514618.this,
											IdGenerator.next(), extraIntentToSend, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(Audio514618.this,
									requestCode, intent, 0);
							if(autoPlayIntent != null){
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD intent carries the same uri and
								// play-when-done intent.
								if(audioCacheService != null){
									audioCacheService.enqueueDownload(audioItem.uri, false, true,
											autoPlayIntent);
								}else{
									intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", true);
									intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY_INTENT", autoPlayIntent);
									startService(intent);
								}
							}else{
								Toast.makeText(this,
										com.velrorio.ahmed_diraniii.R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						if(audioItem.isCacheable()
								&& !audioItem.type.isLiveStream()){
							if(audioCacheService != null){
								audioCacheService.downloadFile(audioItem.uri);
							}else{
								Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.velrorio.ahmed_diraniii.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one, this group does nothing.
				if(playlist != null && audioCacheService != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 19:
				if(playlist != null){
					AudioItem audioItem = playlist.getItem(itemId);
					if(audioItem != null){
						if(audioCacheService != null){
							audioCacheService.deleteCachedFile(audioItem.uri);
						}else{
							Intent intent = new Intent("com.velrorio.ahmed_diraniii.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.velrorio.ahmed_diraniii.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if(audioService != null && playlist != null){
					if(playlist.isSamePlaylist(audioService.getPlaylist())){
						// Pause and stop act only on the track that is current in the service's
						// copy of this playlist.
						if(playlist.isCurrentIndex(itemId)){
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Audio514618.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 17:
				if(audioService != null && playlist != null){
					if(playlist.isSamePlaylist(audioService.getPlaylist())){
						if(playlist.isCurrentIndex(itemId)){
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Audio514618.this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;
			case 18:
				if(audioService != null && playlist != null){
					boolean needsUpdate = false;
					// For the current track the service seeks to the start and the stored progress
					// is reset; for any other track only the stored progress is reset, which needs
					// a bound cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)){
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if(audioCacheService != null){
							audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						}
						needsUpdate = true;
					}else if(audioCacheService != null){
						audioCacheService.setItemProgress(playlist.getUri(itemId), 0);
						needsUpdate = true;
					}
					if(needsUpdate){
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * One Toast is reused, so quick repeated taps replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String message){
		if(message != null && message.length() > 0){
			if(toast == null){
				toast = Toast.makeText(this, EMPTY_STRING, Toast.LENGTH_SHORT);
			}
			if(toast != null){
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Color.WHITE means take the primary tint from the toolbar theme's text color, keeping the old
	 * tint when the theme attribute is missing; any other color is used as given. The secondary
	 * tint derives from the theme when available. Transport buttons, title and times get the
	 * primary tint and the two mode indicators the secondary one.
	 */
	private void applyToolbarColor(int textColor){
		if(textColor == Color.WHITE){
			int toolbarThemeSetting = ThemeUtils.resolveResourceId(this,
					com.velrorio.ahmed_diraniii.R.attr.toolbar_theme);
			if(toolbarThemeSetting != 0){
				primaryTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeSetting));
			}
		}else{
			primaryTint = textColor;
		}
		secondaryTint = primaryTint;
		int toolbarThemeSetting = ThemeUtils.resolveResourceId(this,
				com.velrorio.ahmed_diraniii.R.attr.toolbar_theme);
		if(toolbarThemeSetting != 0){
			secondaryTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeSetting), primaryTint);
		}
		ImageView imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.play);
		if(imageView != null){
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.pause);
		if(imageView != null){
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.track_title);
		if(textView != null){
			textView.setTextColor(primaryTint);
		}
		TextView timeView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.time_current);
		if(timeView != null){
			timeView.setTextColor(primaryTint);
		}
		imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.prev);
		if(imageView != null){
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.next);
		if(imageView != null){
			imageView.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_shuffle);
		if(imageView != null){
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(com.velrorio.ahmed_diraniii.R.id.indicator_repeat);
		if(imageView != null){
			imageView.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		}
		timeView = (TextView)findViewById(com.velrorio.ahmed_diraniii.R.id.time_total);
		if(timeView != null){
			timeView.setTextColor(primaryTint);
		}
	}

	/**
	 * Needs mounted external storage, a valid track and a playlist, each failure ending in its own
	 * toast. Live streams are refused, and a ringtone is refused without phone service; otherwise
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void startSetSound(int trackIndex, int type){
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
			if(playlist != null){
				AudioItem audioItem = null;
				if(playlist.isValidIndex(trackIndex)){
					audioItem = playlist.getItem(trackIndex);
				}
				if(audioItem != null){
					if(audioItem.type.isLiveStream()){
						String text = getString(com.velrorio.ahmed_diraniii.R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}else if(!hasPhoneService()
							&& type == RingtoneManager.TYPE_RINGTONE){
						String message = getString(com.velrorio.ahmed_diraniii.R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}else{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.velrorio.ahmed_diraniii.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}else{
					String message = getString(com.velrorio.ahmed_diraniii.R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			}else{
				String message = getString(com.velrorio.ahmed_diraniii.R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		}else{
			String message = getString(com.velrorio.ahmed_diraniii.R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private static final String EMPTY_STRING = "";

	/** Starts a sync of the playlist's cache states, in place of one that still runs. */
	private void startCacheSync(){
		// cancel(true) marks the old task cancelled, so its loop stops early and its onPostExecute
		// is skipped.
		if(cacheSyncTask != null){
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.playlist = playlist;
		cacheSyncTask.execute();
	}

	/**
	 * Compares the cache service's records for each playlist item with the files on disk and with
	 * the playback service, in the background, and reports whether anything changed so the list
	 * can be redrawn.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>{
		Audio514618 activity;
		Playlist playlist;

		@Override
		protected final Boolean doInBackground(Object[] params){
			boolean onDisk = false;
			boolean changed = false;
			if(playlist != null && activity.audioCacheService != null){
				CacheItem.CacheState state;
				boolean storageUsable = NetworkPolicy.isStorageAvailable();
				boolean downloadAllowed = NetworkPolicy.isDownloadAllowed();
				if(activity.audioService != null){
					boolean isLoaded = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, rows are compared with
					// AudioItem.empty() instead of the service's current item.
					AudioItem current = isLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i, n;
					String uri;
					CacheItem cacheItem;
					// Checks isCancelled on each pass, so a replaced or stopped sync ends between
					// items.
					for(i = 0, n = playlist.size(); i < n && !isCancelled(); i++){
						AudioItem item = playlist.getItem(i);
						if(item != null){
							uri = item.uri;
							boolean itemPlaying = item.isSameAs(current);
							if(activity.audioCacheService.hasItem(uri)){
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A record marked downloaded whose file is missing, or whose
								// storage is unusable, loses its flag; a DOWNLOADED state without
								// the flag gets the flag back if the file exists, otherwise its
								// state drops to NONE.
								if(cacheItem.downloaded){
									onDisk = false;
									if(storageUsable){
										onDisk = activity.isCachedOnDisk(cacheItem.fileName);
									}
									if(!onDisk){
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}else{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
										onDisk = storageUsable && activity.isCachedOnDisk(cacheItem.fileName);
										if(onDisk){
											activity.audioCacheService.setItemFlag(uri, true);
										}else{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								state = cacheItem.state;
								// Queued downloads resume only when the network policy allows
								// downloads and the item is cacheable and not a live stream.
								if(downloadAllowed && state == CacheItem.CacheState.QUEUED){
									if(item.isCacheable()
											&& !item.type.isLiveStream()){
										activity.audioCacheService.downloadFile(item.uri);
									}
								}else if(state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING){
									// A PLAYING or STREAMING record is set to STOPPED unless it
									// belongs to the item the service is playing from this
									// playlist.
									if(!isLoaded || !itemPlaying){
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The item the service is on gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped current item keeps its state.
							if(isLoaded){
								if(itemPlaying){
									if(activity.audioService.isPlaying()){
										if(activity.audioService.isStreaming()){
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
										}else{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									}else if(activity.audioService.isPaused()){
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				}else{
					// Without a bound playback service only the disk checks run; play states are
					// left as they are.
					String uri;
					CacheItem cacheItem;
					for(int i = 0, n = playlist.size(); i < n && !isCancelled(); i++){
						AudioItem item = playlist.getItem(i);
						if(item != null){
							uri = item.uri;
							if(activity.audioCacheService.hasItem(uri)){
								cacheItem = activity.audioCacheService.getCacheItem(uri);
								if(cacheItem.downloaded){
									onDisk = false;
									if(storageUsable){
										onDisk = activity.isCachedOnDisk(cacheItem.fileName);
									}
									if(!onDisk){
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}else{
									if(cacheItem.state == CacheItem.CacheState.DOWNLOADED){
										onDisk = storageUsable && activity.isCachedOnDisk(cacheItem.fileName);
										if(onDisk){
											activity.audioCacheService.setItemFlag(uri, true);
										}else{
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}else if(playlist != null){
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Boolean changed){
			// A cancelled task does not redraw the list.
			if(isCancelled()){
				return;
			}
			if(changed){
				if(activity.recyclerView != null){
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled(){
		}
	}
}
