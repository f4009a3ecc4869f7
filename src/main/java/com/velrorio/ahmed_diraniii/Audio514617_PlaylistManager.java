/*
 * Loads, expands and saves one playlist on an IntentService worker thread, one queued intent at a
 * time. onHandleIntent runs LOAD, EXPAND and SAVE. Each step stores a PlaylistStatus in a volatile
 * field and, by name, in private SharedPreferences, so the static getters can read progress from
 * any ContextWrapper. Outcomes go out as local broadcasts through the LocalBroadcastManager set in
 * onCreate. The static loadedPlaylist links the steps: LOAD sets it, EXPAND reads and replaces it,
 * and SAVE writes it out. CANCEL is handled on the main thread in onStartCommand, which flags the
 * loader and expander that the worker checks.
 */
package com.velrorio.ahmed_diraniii;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

//הקלאס שמוסיף קבצי אודיו לרשימה
public class Audio514617_PlaylistManager
        extends  IntentService
{

    /**
     * Shared by the command actions and the broadcast actions; extras use EXTRA_PREFIX instead.
     */
    private static final String INTENT_ACTION_PREFIX
            = "com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager.";

    private static final String EXTRA_PREFIX
            = "com.velrorio.ahmed_diraniii.PlaylistManager.";

    /**
     * Name of the SharedPreferences file, which holds only the PREFS_STATUS key.
     */
    private static final String PREFS_NAME
            = "com.velrorio.ahmed_diraniii.Audio514617.PlaylistManager";

    //רשימת הקבצים
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Replaced by every load and save, and volatile so a CANCEL on the main thread reaches the
     * current instance.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent; the LOAD branch tests it after loading and the EXPAND branch tests
     * it before building.
     */
    private volatile boolean cancelled;


    public Audio514617_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super( "Audio514617_PlaylistManager" );
    }


    //יוצר Intent לטעינת רשימה מקובץ
    static Intent createLoadIntent( final Context context, final String basename )
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
        // old it is; without the extra, onHandleIntent would use one day.
        Intent intent = new Intent( INTENT_ACTION_LOAD, null, context, Audio514617_PlaylistManager.class );
        intent.putExtra( EXTRA_FILENAME, basename );
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
        return intent;
    }

    //טוען רשימה מקובץ
    private Playlist loadPlaylist( final String basename, final long maxAgeMilliseconds )
    {
        // Opens the file through a new PlaylistLoader and compares its timestamp with now. On
        // success it returns the playlist, sets FRESH and hands it to AudioService; every other
        // outcome only sets a status.
        Playlist result = null;
        //נתוני טעינה
        loader = new Playlist.PlaylistLoader();
        if ( loader != null )
            try
            {

                //הזמן הנוכחי
                final long currentTimeMillis = System.currentTimeMillis();
                //מעביר ל-loader
                loader.open( this, basename );
                //אם לא בוטל ולא נכשל
                if ( !loader.isCancelled() && !loader.hasFailed() )
                {
                    // Example: with maxAge 86400000 and a file saved 90000000 ms ago, the age
                    // exceeds the limit, so the status becomes STALE and null is returned. A
                    // negative age, meaning a timestamp in the future, is stale too.
                    final long playlistAge = currentTimeMillis - loader.timestamp;
                    if ( maxAgeMilliseconds > 0 && ( playlistAge < 0 || playlistAge > maxAgeMilliseconds ) )
                        updateStatus( PlaylistStatus.STALE );
                    //אחרת
                    else
                    {
                        //מחזיר את הנתונים שהיה בקובץ
                        result = loader.getPlaylist( this );
                        updateStatus( PlaylistStatus.FRESH );
                        //טוען לשירות השמע
                        AudioService.onPlaylistLoaded( result );
                    }
                }
                else if ( loader.hasFailed() )
                    updateStatus( PlaylistStatus.ERROR_LOADING );
            }
            catch ( final FileNotFoundException e )
            {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first to report NOT_FOUND instead of ERROR_LOADING.
                updateStatus( PlaylistStatus.NOT_FOUND );
            }
            catch ( final IOException e )
            {
                e.printStackTrace();
                updateStatus( PlaylistStatus.ERROR_LOADING );
            }
        // The result is null when the file was missing, stale or unreadable, or when the loader
        // was cancelled or failed. A failure sets ERROR_LOADING; after a cancel no status is set
        // here and it stays LOADING.
        return result;
    }


    /**
     * Lets receivers build filters for the broadcast actions below.
     */
    public static String getActionPrefix()
    {
        return INTENT_ACTION_PREFIX;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component and keeps the last
     * committed value after the service stops. Returns UNKNOWN when the key is absent. In this
     * class only updateStatus writes the key, always with an enum name, so valueOf finds a match.
     */
    static PlaylistStatus getStatus( final ContextWrapper contextWrapper )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null && prefs.contains( PREFS_STATUS ) )
            result = PlaylistStatus.valueOf( prefs.getString( PREFS_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return result;
    }

    static boolean isExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = Audio514617_PlaylistManager.getStatus( contextWrapper );
        return ( status == PlaylistStatus.EXPANDING );
    }

    /**
     * Either status counts as busy. A service stopped mid-load leaves LOADING stored until a later
     * update.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = getStatus( contextWrapper );
        return ( (  status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING ) );
    }
    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME and EXTRA_PLAYLIST_ID when they are known.
     */
    public static final String INTENT_ACTION_BROADCAST_ERROR
            = INTENT_ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    static boolean isSavingOrExpanding( final ContextWrapper contextWrapper )
    {
        final PlaylistStatus status = getStatus( contextWrapper );
        return ( (  status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Set by a successful LOAD or EXPAND and read by EXPAND and SAVE.
     */
    static void setLoadedPlaylist( final Playlist playlist )
    {
        loadedPlaylist = playlist;
    }

    //ישמור בקובץ
    private void savePlaylist( final Playlist playlist, final String basename )
    {
        // Rejects a null playlist and a null or empty name, setting ERROR_SAVING before the error
        // broadcast. An EXPAND or SAVE intent without a filename extra ends here.
        if ( playlist == null || basename == null || "".equals( basename ) )
        {
            updateStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( basename, null );
        }
        else
        {

            // Set again here because the save-after-expand path reaches this method without
            // passing the SAVE branch.
            updateStatus( PlaylistStatus.SAVING );
            // Kept in the field so that onDestroy can see it; onDestroy skips cancelling the
            // loader while the status is SAVING.
            loader = new Playlist.PlaylistLoader( playlist );
            if(loader == null){
                return;
            }
            try
            {
                loader.save( this, basename );
                // SAVED is stored before the broadcast, so a receiver calling getStatus sees it.
                updateStatus( PlaylistStatus.SAVED );
                final Intent intent = new Intent();
                intent.setAction( Audio514617_PlaylistManager.INTENT_ACTION_BROADCAST_PLAYLIST_SAVED );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( Audio514617_PlaylistManager.EXTRA_FILENAME, basename );
                broadcaster.sendBroadcast( intent );


            }
            catch ( final IOException e )
            {
                // The error broadcast carries ERROR_SAVING because broadcastError reads the status
                // that was just set.
                e.printStackTrace();
                updateStatus( PlaylistStatus.ERROR_SAVING );
                broadcastError( basename, null );
            }
        }
    }



    /**
     * commit() writes synchronously, so a getStatus call returns the new value as soon as this
     * method returns. The blocking write is done on the worker thread for the handlers.
     */
    private void updateStatus( final PlaylistStatus newStatus )
    {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences( PREFS_NAME, MODE_PRIVATE );
        if ( prefs != null )
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( PREFS_STATUS, newStatus.name() );
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field at call time, so callers set the failure status first. Null arguments
     * simply leave their extras out.
     */
    private void broadcastError( final String filename, final String playlistId )
    {
        //שולח הודעת שגיאה
        final Intent intent = new Intent();
        intent.setAction( INTENT_ACTION_BROADCAST_ERROR );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null )
            intent.putExtra( EXTRA_FILENAME, filename );
        if ( playlistId != null )
            intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast( intent );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses this, so it must be set before onHandleIntent runs.
        // LocalBroadcastManager delivers only within this app's process.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance( this );
    }

    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId )
    {
        // Runs on the main thread for each start request, before the intent is queued. That lets
        // CANCEL act while the worker is still busy with an earlier intent.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals( action ) )
            {

                cancelled = true;
                if ( loader != null )
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if ( expander != null )
                    expander.cancel();
                // Stopping leads to onDestroy, which also cancels a pending or running expander.
                stopSelf();
            }
        }
        // Super queues every intent for onHandleIntent, CANCEL included; there it does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // Runs on the worker thread, so LOAD, EXPAND and SAVE never overlap and run in arrival
        // order.
        if ( intent != null )
        {
            final String action = intent.getAction();
            if (  INTENT_ACTION_LOAD.equals( action ) )
            {

                // LOADING is set first so that isLoadingOrExpanding reports true for the whole
                // load.
                updateStatus( PlaylistStatus.LOADING );
                final String basename = intent.getStringExtra( EXTRA_FILENAME );
                // Defaults to one day when the extra is missing.
                final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, 86400000L );
                if ( basename == null || "".equals( basename ) )
                {
                    updateStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( basename, null );
                }
                else
                {

                    final Playlist loadedPlaylist = loadPlaylist( basename, maxAge );
                    // A cancel takes precedence even if the file loaded: the playlist is then
                    // dropped and CANCELLED_LOADING is broadcast.
                    if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
                    {
                        updateStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( basename, null );
                    }
                    else if ( loadedPlaylist != null )
                    {
                        if ( loadedPlaylist != null )
                        {
                            final Intent intentTwo = new Intent();
                            intentTwo.setAction( INTENT_ACTION_BROADCAST_PLAYLIST_LOADED );
                            intentTwo.addCategory( Intent.CATEGORY_DEFAULT );
                            // Stored before the broadcast so that receivers calling
                            // getLoadedPlaylist get the new playlist.
                            setLoadedPlaylist( loadedPlaylist );
                            intentTwo.putExtra( EXTRA_FILENAME, basename );
                            intentTwo.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );
                            broadcaster.sendBroadcast( intentTwo );
                        }
                    }
                    else
                    {

                        Intent intent2 = new Intent();
                        intent2.setAction( INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED );
                        intent2.addCategory( Intent.CATEGORY_DEFAULT );
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra( EXTRA_STATUS, status.name() );
                        intent2.putExtra( EXTRA_FILENAME, basename );
                        broadcaster.sendBroadcast( intent2 );
                    }
                }
            }
            else if ( INTENT_ACTION_EXPAND.equals( action ) )
            {
                // EXPAND needs an earlier successful LOAD; otherwise loadedPlaylist is null and
                // ERROR_EXPANDING follows.
                updateStatus( PlaylistStatus.EXPANDING );
                final Playlist loadedPlaylist = getLoadedPlaylist();
                if ( loadedPlaylist == null )
                {
                    updateStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
                else
                {
                    final String playlistId = loadedPlaylist.id;
                    // Each resource id must be supplied, because the 0 default names no resource
                    // and getStringArray would throw Resources.NotFoundException.
                    final int idFiles = intent.getIntExtra( Audio514617_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
                    final int idTitles = intent.getIntExtra( Audio514617_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
                    final int idDescriptions = intent.getIntExtra( Audio514617_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    final int idTypes = intent.getIntExtra( Audio514617_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( Audio514617_PlaylistManager.EXTRA_FILENAME );
                    // True only when the flag is set and the filename is not empty. A null
                    // filename passes this test, and savePlaylist then sets ERROR_SAVING.
                    final boolean saveAfterExpanding
                            = (  ! "".equals( filename ) )
                            && intent.getBooleanExtra( Audio514617_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );
                    Playlist expandedPlaylist = null;
                    // Checked before any build work; it returns without touching the loaded
                    // playlist.
                    if ( cancelled )
                    {
                        updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, loadedPlaylist.id );
                        return;
                    }
                    else if ( loadedPlaylist != null )
                    {
                        final Resources res = getResources();
                        if ( res != null )
                        {
                            // The builder takes the id and title, then the owner, artist, image,
                            // album and genre of the loaded playlist. It then appends tracks from
                            // four string arrays, given in the order files, titles, descriptions
                            // and types.
                            expander = new Playlist.PlaylistBuilder( loadedPlaylist.id, loadedPlaylist.title );
                            if ( expander != null )
                            {
                                expander.ownerClassName = loadedPlaylist.ownerClassName;

                                final String[] xmlFiles = res.getStringArray( idFiles );
                                final String[] xmlTitles = res.getStringArray( idTitles );
                                final String[] xmlDescriptions = res.getStringArray( idDescriptions );
                                final String[] xmlTrackTypes = res.getStringArray( idTypes );
                                expander.artist = loadedPlaylist.artist;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                expander.album = loadedPlaylist.album;
                                expander.genre = loadedPlaylist.genre;
                                expandedPlaylist = expander.addTracks( xmlFiles, xmlTitles, xmlDescriptions, xmlTrackTypes ).build();
                            }

                        }
                    }
                    // A cancel during the build is checked before the result, so a finished build
                    // is discarded once cancelled.
                    if ( expander != null && expander.isCancelled() )
                    {
                        updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if ( expandedPlaylist != null )
                    {
                        updateStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( loadedPlaylist );
                        if ( expandedPlaylist != null )
                        {

                            final Intent newIntent = new Intent();
                            newIntent.setAction( INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED );
                            newIntent.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before the broadcast so that receivers see the expanded
                            // playlist.
                            setLoadedPlaylist( expandedPlaylist );
                            newIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
                            broadcaster.sendBroadcast( newIntent );
                        }
                        // After a save the final status is SAVED or ERROR_SAVING, not EXPANDED.
                        if ( saveAfterExpanding )
                            savePlaylist( expandedPlaylist, filename );
                    }
                    else
                    {
                        // Reached when getResources returned null, so no playlist was built.
                        updateStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
            }
            else if ( INTENT_ACTION_SAVE.equals( action ) )
            {
                // Saves whatever playlist is currently loaded, which comes from the last LOAD or
                // EXPAND.
                updateStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( getLoadedPlaylist(), filename );
            }
            else if ( INTENT_ACTION_CANCEL.equals( action ) )
            {
                //הביטול מטופל ב-onStartCommand
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A pending or running load is cancelled.
        if ( status != PlaylistStatus.SAVING )
        {

            if ( loader != null && ( loader.isPending() || loader.isRunning() ) )
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
            expander.cancel();
        super.onDestroy();
    }


    /**
     * Package-visible so that createLoadIntent and other classes can send LOAD.
     */
    static final String INTENT_ACTION_LOAD
            = INTENT_ACTION_PREFIX + "action.LOAD";

    private static final String INTENT_ACTION_SAVE
            = INTENT_ACTION_PREFIX + "action.SAVE";

    private static final String INTENT_ACTION_EXPAND
            = INTENT_ACTION_PREFIX + "action.EXPAND";

    private static final String INTENT_ACTION_CANCEL
            = INTENT_ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME
            = EXTRA_PREFIX + "extra.FILENAME";

    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    static final String EXTRA_STATUS
            = EXTRA_PREFIX + "extra.STATUS";

    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
     */
    static final String INTENT_ACTION_BROADCAST_PLAYLIST_LOADED
            = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    static final String INTENT_ACTION_BROADCAST_PLAYLIST_NOT_LOADED
            = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID.
     */
    static final String INTENT_ACTION_BROADCAST_PLAYLIST_EXPANDED
            = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_FILENAME.
     */
    public static final String INTENT_ACTION_BROADCAST_PLAYLIST_SAVED
            = INTENT_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Key in PREFS_NAME whose value is the status enum's name.
     */
    private static final String PREFS_STATUS = "STATUS";

}
