/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. A successful load or expand
 * replaces the one static current playlist, which later EXPAND and SAVE requests read. Each step
 * records its status in a volatile field and in SharedPreferences, so other components can query
 * it through the static helpers without a service instance. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it sets flags and cancels the active loader or builder.
 * onHandleIntent then checks those flags once its work returns.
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

public class Audio514618_PlaylistManager extends IntentService {

    /**
     * Static, so it survives between service instances. It is replaced only after a successful
     * load or expand, and it is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy touch it from the main thread while
     * onHandleIntent uses it on the worker thread. Each load and each save replaces it with a new
     * loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder during an expansion so a CANCEL arriving on the main thread can call
     * cancel on it mid-build.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent and never cleared here. Once true, later LOAD results in this
     * instance report CANCELLED_LOADING and EXPAND returns early.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    // Multithreaded access field
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * The name passed to IntentService names its worker thread.
     */
    public Audio514618_PlaylistManager() {
        super("Audio514618_PlaylistManager");
    }


	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 makes loadPlaylist skip the timestamp check entirely.
		final Intent intent = new Intent("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.LOAD", null,
				context, Audio514618_PlaylistManager.class);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}


    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// onStartCommand runs on the main thread before the intent is queued. Because of this,
		// CANCEL acts at once instead of waiting behind the job that is already running.
		if (intent != null) {
             
            String action = intent.getAction();
             
            if ("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
            	if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}
            	if (this.expander != null) {
            		expander.cancel();
            	}
                // stopSelf leads to onDestroy, which cancels again. The super call below still
                // queues this intent, and onHandleIntent ignores it.
                this.stopSelf();
            }
		}
		
		// Queues the intent for onHandleIntent. For CANCEL the work has already been done above.
		return super.onStartCommand(intent, flags, startId);
	}


    /**
	 * Cancels a load or expansion that is still running.
	 * A save in progress is not cancelled.
     */
	@Override
	public void onDestroy() {
		
		// While status is SAVING the loader is writing a file, so it is left running and the write
		// can finish.
		if (status != PlaylistStatus.SAVING &&
            loader != null &&
		   (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

        if (expander != null &&
           (expander.isRunning() ||
            expander.isPending())) {
        		expander.cancel();
        }
        
		super.onDestroy();

	}


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            
        	final String action = intent.getAction();
             
            if ("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.LOAD".equals(action)) {

                // -------------------- A playlist is being loaded --------------------

                setStatus(PlaylistStatus.LOADING);
                
            	final String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
            	// Defaults to one day.
            	final long max_age_millisecs = intent.getLongExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	Playlist playlist = null;
            	// A null or empty name fails before any loader is created. broadcastError then
            	// omits the FILENAME extra when the name is null.
            	if (filename == null ||
            		"".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	} else {
            		playlist = loadPlaylist(filename, max_age_millisecs);
            	}

            	// playlist must be null if loading was cancelled or its age was out of bounds.

                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {

                		// A cancellation was requested; report it instead of the playlist.
	                	
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		// Cancellation wins even when loadPlaylist returned a playlist, so
	            		// currentPlaylist keeps its old value.
	            		broadcastError(filename, null);
	            		
                } else {
                	
	                // loadPlaylist returns non-null only on the FRESH path.
	                if (playlist != null) {
	
	                	// Playlist has been loaded into memory.
	                	
	    				if (playlist != null) {
	    					
	    	        		final Intent broadcast_intent = new Intent();
	    	        		broadcast_intent.setAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	        		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	        		// Assigned before sending, so receivers that call getCurrentPlaylist
	    	        		// see the new playlist.
	    	        		currentPlaylist = playlist;
	
	    	        		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
	    	        		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	    	        		
	    	        		broadcaster.sendBroadcast(broadcast_intent);
	    	        		
	    				}
	                	
	            	} else {
	            		
	            		// playlist must be null. Notify the listeners of this.
	            		
	            		final Intent broadcast_intent = new Intent();
	            		
	            		// Sent for stale, missing or unreadable files. By now loadPlaylist has set
	            		// one of those statuses.
	            		broadcast_intent.setAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	            		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
	
	    	    		// status names the reason: STALE, NOT_FOUND or ERROR_LOADING.
	    	    		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", this.status.name());
	            		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
	            		broadcaster.sendBroadcast(broadcast_intent);
	            	}
                }
            
            
            } else if ("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.EXPAND".equals(action)) {
                
            	// -------------------- Expanding an existing Playlist with data from other arrays --------------------

            	setStatus(PlaylistStatus.EXPANDING);

            	boolean save_after_expanding = false;
            	
        		// A local snapshot keeps the expansion working on one playlist even if
        		// currentPlaylist is reassigned meanwhile.
        		final Playlist playlist_to_expand = currentPlaylist;

        		if (playlist_to_expand == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
        		
        		String playlist_id = null;
        		if (playlist_to_expand != null) {
        			playlist_id = playlist_to_expand.id;
        		}

        		// Each of the four array ids should be supplied. A missing extra becomes 0, which
        		// is not a valid resource id for getStringArray.
        		final int files_id = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILES_RES_ID", 0);
        		final int titles_id = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TITLES_RES_ID", 0);
        		final int descs_id = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        		final int types_id = intent.getIntExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            	final String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
            	// A null filename passes this test, because "".equals(null) is false. If the flag
            	// is set, savePlaylist then rejects the null name with ERROR_SAVING.
            	if (!"".equals(filename)) {
            		save_after_expanding = intent.getBooleanExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            	}

            	Playlist new_playlist = null;

                // Checked before any resources are read, so a prior CANCEL makes expansion cost
                // nothing.
                if (cancelled) {

	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist_to_expand.id);
                	return;

                } else {
                	
	            	if (playlist_to_expand != null) {
		
		            	// --- Step 1. Get access to the array resources that we will use to pass music details to the playlist ---
		            	
		        		Resources resources = this.getResources();
		        		if (resources != null) {
		
		        			// --- Step 2. Create the playlist builder ---
		
		        			this.expander = new Playlist.PlaylistBuilder(playlist_to_expand.id, playlist_to_expand.title);
		        			if (this.expander != null) {
		        	        	this.expander.ownerClassName = playlist_to_expand.ownerClassName;
		
		        	        	// --- Step 3. Load the arrays into String[] arrays. ---
		        	    		
				        		String[] files = resources.getStringArray(files_id);
				        		String[] titles = resources.getStringArray(titles_id);
				        		String[] descs = resources.getStringArray(descs_id);
				        		String[] types = resources.getStringArray(types_id);
				        		
				        		// --- Step 4. Populate the builder to create the new playlist ---

				        		final Playlist.PlaylistBuilder builder = this.expander;
		
				                builder.description = playlist_to_expand.description;
				                builder.category = playlist_to_expand.category;
		                        
						        // The four arrays are passed in the same order as the resource
						        // ids. The result is a new Playlist; the original is not touched
						        // here.
						        new_playlist = builder.addTracks(files, titles, descs, types).build();
		        			}
		        		}
	            	}
                }

            	// A cancel can arrive while addTracks or build runs. When it does, any new
            	// playlist is dropped and currentPlaylist is not changed.
            	if (this.expander != null && this.expander.isCancelled()) {

            		// The user cancelled while the expansion was being written to the new playlist.
            		
	                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	broadcastError(null, playlist_id);

                } else {

                	if (new_playlist != null) {
                		
	                    // -------------------- Successfully expanded as a new playlist --------------------
	
	                    setStatus(PlaylistStatus.EXPANDED);
	                    
	                    // AudioService receives the original playlist, before currentPlaylist is
	                    // switched to the new one.
	                    AudioService.onPlaylistExpanded(playlist_to_expand);
						
		                if (new_playlist != null) {
	                		
			        		final Intent broadcast_intent = new Intent();
			        		broadcast_intent.setAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			        		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			        		currentPlaylist = new_playlist;
	
			        		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", new_playlist.id);
			        		
			        		broadcaster.sendBroadcast(broadcast_intent);
			        		
		                }
		                
		                // The save goes to the same FILENAME extra. savePlaylist replaces the
		                // loader and sends its own SAVED or ERROR broadcast after EXPANDED.
		                if (save_after_expanding) {
		                	
		            		savePlaylist(new_playlist, filename);

		                }
		        
                	} else {
                		
		                // -------------------- Error while expanding a Playlist --------------------
		
		                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlist_id);
                	}
                }
                
            } else if ("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.SAVE".equals(action)) {
        		
                // -------------------- Save the current playlist to a file --------------------

            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME");
            	// When currentPlaylist is null this ends in ERROR_SAVING instead of writing
            	// anything.
            	savePlaylist(currentPlaylist, filename);
            	
            } else if ("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.action.CANCEL".equals(action)) {
                
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

    /*
	 * Saves the playlist to file and broadcasts a message
	 * indicating success or failure of the save operation.
     */
	private void savePlaylist(Playlist playlist, final String filename) {
	
    	// Any one of the three checks failing gives ERROR_SAVING without touching the loader.
    	if (playlist == null || 
    		filename == null ||
    		"".equals(filename)) {
    		
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);

    	} else {
        	
    		setStatus(PlaylistStatus.SAVING);
    		
    		// Wraps the playlist in a new loader that writes it. onDestroy skips cancelling this
    		// loader because status is SAVING.
    		this.loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
            		
                	try {

                        loader.save(this, filename);
        		    	// SAVED is set only after save returns without an IOException.
        		    	setStatus(PlaylistStatus.SAVED);
        	    		
        		        final Intent broadcast_intent = new Intent();
        		        broadcast_intent.setAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.PLAYLIST_SAVED");
        		        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    		        	
                    	broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
        		        broadcaster.sendBroadcast(broadcast_intent);
        		        
                	} catch(IOException ex) {
                    	// Any IOException from the write, including a missing path, ends as
                    	// ERROR_SAVING plus an ERROR broadcast.
                    	ex.printStackTrace();
                    	setStatus(PlaylistStatus.ERROR_SAVING);
                		broadcastError(filename, null);
                	}
            }
    	}
	}


	/**
	 * Tries to load a new playlist.
	 * 
	 * @param filename The name of the file to load.
	 * @param max_age_millisecs 0 or less indicates the playlist should be loaded immediately.
	 * A positive value of milliseconds indicates how old the file's timestamp can be
	 * before it is treated as stale.
	 * 
	 * @return the loaded Playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		
		Playlist playlist = null;
		
		// Stored in the field before open, so a CANCEL on the main thread can mark this loader
		// cancelled while it reads.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
        	
        	try {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                final long current_time = System.currentTimeMillis();
 
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
 
                        // For example, with the default max age of 86,400,000 ms and a timestamp
                        // 90,000,000 ms old, the age exceeds the limit. The status becomes STALE
                        // and null is returned.
                        long age_millisecs = current_time - loader.timestamp;
                        
                        // A timestamp later than now gives a negative age, which counts as stale
                        // unless max_age_millisecs is 0 or less.
                        if (max_age_millisecs <= 0 ||
                            (age_millisecs >= 0 &&
                             age_millisecs <= max_age_millisecs)) {

                        		// Either we're being told to instantly load the playlist
                        		// or checking for timestamp freshness has passed.
                        		playlist = loader.getPlaylist(this);
                        		setStatus(PlaylistStatus.FRESH);

                        		// AudioService is told about the playlist here, before
                        		// onHandleIntent checks for cancellation.
                        		AudioService.onPlaylistLoaded(playlist);
                        		
                        } else {
                        	
        	    		    setStatus(PlaylistStatus.STALE);                   	
                        }
                        
                } else if (loader.hasFailed()) {
                    // A loader that is cancelled but has not failed changes no status here;
                    // LOADING stays until onHandleIntent sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
        	} catch(FileNotFoundException ex) {
            	// This catch must come before the IOException catch because FileNotFoundException
            	// is its subclass.
            	setStatus(PlaylistStatus.NOT_FOUND);
        	}
        	catch(IOException ex) {
            	ex.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        
		return playlist;
	}


	/**
	 * Reads the persisted status, so it works from any component with a context. A stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper ctxt) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        final SharedPreferences prefs = ctxt.getSharedPreferences(
        		"com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager", Context.MODE_PRIVATE
        		);
        if (prefs != null && prefs.contains("STATUS")) {
        	String status_name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	status = PlaylistStatus.valueOf(status_name);
        }
        
        return status;
	}


	/**
	 * Like the two helpers below, this reads the persisted status written by setStatus.
	 */
	static boolean isExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = Audio514618_PlaylistManager.getStatus(ctxt);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = Audio514618_PlaylistManager.getStatus(ctxt);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctxt) {
		PlaylistStatus status = Audio514618_PlaylistManager.getStatus(ctxt);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * Returns the shared static playlist, or null before any load, expand or setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This prefix begins every action and broadcast string this service uses.
	 */
	public static String getActionPrefix() {
		return "com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.";
	}

	/**
	 * Writes the field first for same-process readers such as broadcastError. It then persists the
	 * status for getStatus.
	 */
	private void setStatus(final PlaylistStatus status) {

		// Thread safety
		this.status = status;
		
        final SharedPreferences prefs = this.getSharedPreferences(
        		"com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager", Context.MODE_PRIVATE
        		);
        if (prefs != null) {
        	SharedPreferences.Editor prefs_editor = prefs.edit();
	        if (prefs_editor != null) {
	        	prefs_editor.putString("STATUS", status.name());
	        	// commit is synchronous, so getStatus sees the new value as soon as setStatus
	        	// returns.
	        	prefs_editor.commit();
        	}
		}
	}
	
	
	/**
	 * Reports whatever status is currently set, so callers set the specific error status before
	 * calling this. Null arguments are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlist_id) {
		final Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.velrorio.ahmed_diraniii.Audio514618.PlaylistManager.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

	    broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.STATUS", status.name());

	    if (filename != null) {
    		broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.FILENAME", filename);
	    }

	    if (playlist_id != null) {
			broadcast_intent.putExtra("com.velrorio.ahmed_diraniii.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
	    }

		broadcaster.sendBroadcast(broadcast_intent);
	}

	/**
	 * Lets other code replace the shared playlist that the next EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio514618_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
