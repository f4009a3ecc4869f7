/*
 * Plays one track at a time from a shared Playlist with a single MediaPlayer and reports every
 * change through local broadcasts. Commands arrive as start intents: PLAY picks a track index, and
 * if the request names a playlist the service does not hold, it asks for that playlist through a
 * PendingIntent and waits for onPlaylistLoaded to hand it over before playing. Each track goes
 * through prepareCurrent, which uses an asset, a cached copy from the bound AudioCacheService, or
 * the network uri, then prepares asynchronously; onPrepared starts it and onCompletion advances
 * the playlist. The static instance lets static callbacks reach the running service, and both of
 * them do their work on the main thread through a Handler.
 */
package com.velrorio.ahmed_diraniii;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with a MediaPlayer. Screens bind to it to read its state and start it
 * with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them of changes through local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies this state into the playlist's playerState and broadcasts it by name.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Every action, broadcast and extra name below is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.velrorio.ahmed_diraniii.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One fixed id, so startForeground for each new track replaces the single ongoing
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running instance, for the playlist managers' static calls. Touched on the main thread. */
    private static AudioService instance;
    /**
     * Static, so the static callbacks can move their work onto the main thread, where the
     * service's fields are read and written.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Position in ms at which the next prepared track starts. */
    public int startPosition;
    /** When set, the next PLAY of the current track starts where that track was left. */
    private boolean autoStart;
    /**
     * Position in ms that releasePlayer saves when it releases a prepared player; play copies it
     * into startPosition to resume.
     */
    private int leftAtPosition;

    private Playlist playlist;
    private AudioItem currentItem;
    MediaPlayer player;
    /**
     * Set in onPrepared and cleared in releasePlayer; position, duration and seek calls reach the
     * player only while it is set.
     */
    private boolean prepared;
    /**
     * True only when prepareCurrent took the network branch for the current track.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;

    /** A download-then-play waiting for its playlist to be loaded. */
    private String pendingPlaylistId;
    /**
     * The index to play and the intent that asks for the playlist, both used only while
     * pendingPlaylistId is set.
     */
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;
    /** A playlist file that was not there when asked for is asked for again once its manager has saved it. */
    private final BroadcastReceiver playlistSavedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a load is outstanding; sending the load intent again lets
            // onPlaylistLoaded finish the pending play.
            if (pendingPlaylistId != null) {
                try {
                    pendingLoadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled intent can never load the playlist, so the wait is dropped.
                    pendingPlaylistId = null;
                }
            }
        }
    };

    private LocalBroadcastManager broadcastManager;

    /** The offline cache, asked for a downloaded copy of each track before it is streamed. */
    private AudioCacheService cacheService;
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The type is checked before the cast, so any other binder leaves cacheService null
            // and prepareCurrent then streams every non-asset track.
            if (binder instanceof ServiceBinder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the cache binds again, every non-asset track is streamed.
            cacheService = null;
        }
    };

    /**
     * Matches the loaded playlist against the pending id, so a load for another playlist or an
     * earlier request is ignored; a match becomes the current playlist and plays the remembered
     * index.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && loaded != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(loaded.id)) {
                    // Cleared first, so a later PLAYLIST_SAVED broadcast does not send the load
                    // intent again.
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /** The template a playlist was expanded from is dropped; its replacement is handed over later. */
    public static void onPlaylistExpanded(final Playlist template) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the very template object is dropped, and only while stopped, so a playing
                // or paused track keeps its playlist.
                if (service != null && service.playlist == template && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published for the static callbacks; onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Bound with BIND_AUTO_CREATE, so the cache service is created if needed and kept for as
        // long as this binding lasts.
        bindService(new Intent(PREFIX + "AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection,
                BIND_AUTO_CREATE);
        // Notification channels exist only from API 26; IMPORTANCE_LOW keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing first also stores the position in leftAtPosition.
        releasePlayer();
        unbindService(cacheConnection);
        broadcastManager.unregisterReceiver(playlistSavedReceiver);
        // Cleared only if it still points here, so a newer instance that was created meanwhile
        // stays published.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service, through which clients call the
        // public methods.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields no action, so nothing happens apart from the return.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            // Without an index the first track is played.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is needed only when the request names a playlist, supplies a way to load it,
            // and the service holds no playlist or a different one; otherwise the playlist already
            // held is played.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                // Unregistering before registering keeps a single registration across repeated
                // PLAY requests, each with a filter built for its own manager prefix.
                broadcastManager.unregisterReceiver(playlistSavedReceiver);
                // The awaited action is the manager's prefix plus a fixed suffix; DEFAULT is
                // listed so broadcasts carrying that category still match.
                IntentFilter saved = new IntentFilter(intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX) + "broadcast.PLAYLIST_SAVED");
                saved.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(playlistSavedReceiver, saved);
                try {
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.audio_error_playing));
                }
            }
            else {
                // A direct play also drops any wait for another playlist.
                pendingPlaylistId = null;
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // A new track is prepared only when next reports that the playlist advanced.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                prepareCurrent();
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // The track at the current index is prepared afresh whatever previous did.
                playlist.previous();
                prepareCurrent();
            }
        }
        // Not sticky, so a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Resumes a paused player when the requested item has the current item's uri; otherwise it
     * moves the playlist to the index and prepares that track, so PLAY of the paused track 2 calls
     * start while PLAY of track 3 prepares track 3.
     */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            sendError(getString(R.string.audio_error_playing));
            return;
        }
        if (AudioItem.areSame(currentItem, playlist.getItem(index))) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
                return;
            }
            // With autoStart set, replaying the stopped current track seeks to where it was
            // released; for example, stopped at 42000 ms it restarts at 42000 ms.
            if (autoStart && state == PlaybackState.Stopped) {
                startPosition = leftAtPosition;
            }
        }
        playlist.setCurrentIndex(index);
        prepareCurrent();
    }

    private void prepareCurrent() {
        // Releasing the old player first stores its position in leftAtPosition.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // With no current item, playback stops rather than keeping the old item.
        if (currentItem == null) {
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Reset for each track; set again only on the network branch.
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder, and a null or empty folder
                // means the assets root; for example, folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                String path = (folder != null && !"".equals(folder) ? folder + "/" + currentItem.uri : currentItem.uri);
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource has returned.
                fd.close();
            }
            else if (cacheService != null && currentItem.isCacheable() && cacheService.isInCache(currentItem.uri)
                    && new File(cacheService.getCachedPath(currentItem.uri)).exists()) {
                // Reached only when the cache lists the uri and its file exists, so a listed but
                // deleted copy falls through to streaming.
                player.setDataSource(cacheService.getCachedPath(currentItem.uri));
            }
            else {
                streaming = true;
                player.setDataSource(this, Uri.parse(currentItem.uri));
            }
            // Listeners hear of the new track and its title before preparation finishes.
            setState(PlaybackState.Preparing);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
            // Foreground status with the notification lasts until stop removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
            // Returns at once; onPrepared or onError continues the work.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // Any failure to open the source or to start preparing stops playback and reports one
            // generic error.
            stop();
            sendError(getString(R.string.audio_error_playing));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is used once and reset, so the next track starts at 0 unless the field is
        // set again.
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on under its repeat and shuffle modes. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With END_OF_TRACK, the playlist decides under its repeat and shuffle modes whether to
        // advance; when it does not, playback stops.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            prepareCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        sendError(getString(R.string.audio_error_playing));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing or stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            // Only a prepared player's position is read, so leftAtPosition keeps its old value
            // when a track is dropped before it was prepared.
            if (prepared) {
                leftAtPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
        }
        // Cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist too, when there is one.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        // This service always sends player type 0.
        broadcastManager.sendBroadcast(broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * Every broadcast carries the DEFAULT category, so a receiver's IntentFilter must list that
     * category to get it.
     */
    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The notification reopens the screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        Intent open;
        // Without an owner screen the app's launch intent is used.
        if (playlist.ownerClassName != null) {
            open = new Intent().setClassName(this, playlist.ownerClassName);
        }
        else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        // This extra marks the launch as coming from the notification.
        open.putExtra("fromNotification", true);
        // An existing instance of the screen is brought forward rather than a new one being
        // stacked.
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23; UPDATE_CURRENT replaces the extras of an earlier
        // PendingIntent with request code 0.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, flags))
                .setOngoing(true)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The loaded player is left alone; the next play or advance uses the new playlist.
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * These getters give bound clients the action strings for building command intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current track plays from the network rather than a local file. */
    public boolean isStreaming() {
        // Checks for a player, so after stop this reports false even if the flag from the last
        // track stayed set.
        return player != null && streaming;
    }

    /** True once a track is loaded, so its duration and position can be read. */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /** Position in ms, or -1 when no track is loaded. */
    public int getCurrentPosition() {
        // For example, -1 while preparing and 15000 fifteen seconds into a prepared track.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when unknown. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // Ignored until prepared; each seek passed to the player is broadcast with the requested
        // ms.
        if (isPrepared()) {
            player.seekTo(ms);
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public String getNowPlayingText() {
        // A missing item or a null or empty title falls back to the no_track text.
        if (currentItem != null && currentItem.title != null && currentItem.title.length() != 0) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the default OFF is reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the new mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the default SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
