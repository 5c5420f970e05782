package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev654108.app650243.Playlist.PlaylistExpander;
import com.mivorio.dev654108.app650243.Playlist.PlaylistStore;
import com.mivorio.dev654108.app650243.Playlist.PlaylistStore.PlaylistStoreState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class handles interaction with a PlaylistFile object
 * 	- save a playlist
 * 	- load a playlist
 * 	- expand a playlist (compile full listings from the embedded resource arrays)
 */
public class Audio188186_PlaylistManager extends IntentService {
	// State variables
	private volatile PlaylistStore store;
	/**
	 * store and expander are set on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy, so they are volatile.
	 */
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only a CANCEL in onStartCommand sets this, and nothing here clears it. Once set, every later
	 * intent handled by this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * A static variable that stores a common Playlist object (could be loaded by *any* activity)
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Default constructor.
	 */
	public Audio188186_PlaylistManager() {
		// IntentService uses this name for its single worker thread, which handles queued intents
		// one at a time.
		super("Audio188186_PlaylistManager");
	}
	
	/**
	 * Get the status of this manager... is it doing anything?
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ps = PlaylistStatus.UNKNOWN;
		// We'll need to require a ContextWrapper for this method
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager", MODE_PRIVATE);
		// Status lives in shared preferences so any component can read it without a running
		// instance. A missing key reads as UNKNOWN. The stored value outlives the service, so a
		// process stopped mid-task leaves LOADING or EXPANDING behind.
		if (prefs != null && prefs.contains("STATUS")) {
			// Values are stored by enum name. Renaming a PlaylistStatus constant makes valueOf
			// throw IllegalArgumentException on a value saved under the old name.
			ps = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ps;
	}
		
	/**
	 * Is this manager expanding a PlaylistFile?
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is this manager loading or expanding a PlaylistFile?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Save a PlaylistFile and broadcast the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips to ERROR_SAVING and an error broadcast
		// carrying that filename, possibly null.
		if (playlist != null && filename != null && !"".equals(filename)) { 
			// Flag that this is being saved, so onDestroy lets the save run through
			setStatus(PlaylistStatus.SAVING);
			// Write the playlist to a file
			store = new PlaylistStore(playlist); 
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Notify anyone that's listening for playlist save completions
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// Returning here keeps a successful save off the error path below.
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// If we got here, something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Notify anyone that's listening for errors
		broadcastError(filename, null);
	}
	
	/**
	 * Set the status of this service
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Set the preference flag so others may look at this...
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) { 
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows, and receivers calling getStatus see it.
				ed.commit();
			}
		}
	}
	
	/**
	 * Utility method to broadcast an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra reads the field, so callers must call setStatus before broadcastError.
		intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Get a PlaylistFile
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist pl = null;
		// Load the playlist from
		store = new PlaylistStore(); 
		if (store != null) {
			try {
				// The clock is read before the file, so time spent reading does not count toward
				// the age.
				long curMillis = System.currentTimeMillis();
				store.load(this, filename);
				// Verify... if it's too old, we'll flag it
				if (!store.isCancelled() && !store.isFailed()) {
					long age = curMillis - store.timestamp;
					// A max age of 0 or less turns the check off. A timestamp in the future gives
					// a negative age and counts as stale. With the 86400000 ms default, a playlist
					// written 25 hours ago is stale.
					if (maxAgeMilliseconds > 0
							&& (age < 0 || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
						// Drop out with a null... we don't wanna process a stale playlist
					} else {
						// If that all went OK, get our playlist...
						pl = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException extends IOException, so this catch must stay before the
				// IOException one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Get the current playlist (loaded or expanded) by this manager
	 * We'll just fetch the static, common member...
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Set the current playlist (loaded or expanded) by this manager
	 * We'll just set the static, common member...
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Is this manager saving or expanding a PlaylistFile?
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = getStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Create the service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Handle the destruction of the service.
	 * 	We'll just forcefully cancel anything that's being loaded, saved, expanded, etc.
	 */
	@Override
	public void onDestroy() {
		// If we're saving, we'll let the save run through.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() 
				|| store.isPending())) {
			store.state = PlaylistStoreState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.LOAD".equals(action)) {
				// A missing or empty filename ends in ERROR_LOADING and an error broadcast.
				setStatus(PlaylistStatus.LOADING);
				// Load a playlist file
				final String filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = intent.getLongExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Did we get cancelled or something strange going on?
					// We'll make sure other stuff isn't being done before calling it done...
					if (cancelled == false && (store == null || store.isCancelled() == false) && (expander == null || expander.isCancelled() == false)) {
						if (playlist != null) {
							// Notify anyone that's listening for file load completions
							if (playlist != null) {
								// The static playlist is replaced before sendBroadcast, so
								// receivers calling getCurrentPlaylist get the new one.
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Store current playlist set statically
								setCurrentPlaylist(playlist);
								// Add the filename to broadcast
								broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Notify the world that we didn't load the playlist
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Add the error & filename to broadcast
							broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Notify anyone that's listening for errors
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Notify anyone that's listening for errors
					broadcastError(filename, null);
				}
    		} else if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.EXPAND".equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
    			// Expand a playlist file
				// Step 1: Grab the current playlist file
    			Playlist playlist = currentPlaylist;
    			String pid = null;
    			// Expansion works on a playlist already held statically, from LOAD or
    			// setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no ids.
    			if (playlist != null) {
    				pid = playlist.id;
    				// Step 2: Fetch the embedded arrays used to expand the playlist
    		    	int filesArrayResourceID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", 0);  
    		    	int titlesArrayResourceID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", 0);
    		    	int descsArrayResourceID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);  
    		    	int typesArrayResourceID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    		    	String filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
    		    	boolean alsoSave = false;
    		    	// A null filename also passes this test, so a requested save then ends in
    		    	// ERROR_SAVING.
    		    	if (!"".equals(filename)) {
    		    		alsoSave = intent.getBooleanExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
    		    	}
    		    	// Step 3: Expand the playlist
    		    	Playlist expandedPlaylist = null;
    		    	// If we got cancelled, go with what we got (starting with nothing)
    		    	if (cancelled) {
						// playlist is non-null here, so playlist.id is safe to read.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify anyone that's listening for errors
						broadcastError(null, playlist.id);
    		    	} else if (playlist != null) {
    			    	Resources res = getResources();
    					if (res != null) { 
    						expander = new PlaylistExpander(playlist.id, playlist.title);  
	    		    		if (expander != null) {
	    		    			String[] filesArray = res.getStringArray(filesArrayResourceID);
	    		    	    	String[] titlesArray = res.getStringArray(titlesArrayResourceID);
	    		    	    	String[] descsArray = res.getStringArray(descsArrayResourceID);
	    		    			String[] typesArray = res.getStringArray(typesArrayResourceID);
								// Set properties...
	        				    expander.description = playlist.description;
	        				    expander.author = playlist.author;
	        				    expander.imageUrl = playlist.imageUrl;
	        				    expander.link = playlist.link;
	        					expandedPlaylist = expander.addTracks(filesArray, 
	        							titlesArray, 
	        							descsArray, 
	        							typesArray).build();
	    		    		}
    					}
	    		    }
    		    	// Finished expanding, or requested to bail? 
    		    	if (expander != null && expander.isCancelled()) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Notify anyone that's listening for errors
						broadcastError(null, pid);
    				} else if (expandedPlaylist != null) {
    		    		// Successfully expanded...
    		    		setStatus(PlaylistStatus.EXPANDED);
						// Notify anyone that's listening for expansions
    					if (expandedPlaylist != null) {
							// The static playlist is replaced before sendBroadcast, so receivers
							// get the expanded one.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Store current playlist set statically
							setCurrentPlaylist(expandedPlaylist);
							// Add the pl id to broadcast
							broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							// An optional save follows this broadcast, moving status from EXPANDED
							// to SAVING, then SAVED or ERROR_SAVING.
							sendBroadcast(broadcastIntent);
    					}
        				// Should we also save the expanded playlist?
    		    		if (alsoSave) {
    		    			// Save the playlist
    		    			savePlaylist(expandedPlaylist, filename);
    		    		}
    		    	} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Notify anyone that's listening for errors
						broadcastError(null, pid);
    		    	}
    			}	
    			// If we didn't get a playlist, weird stuff is going on
    			else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Notify anyone that's listening for errors
					broadcastError(null, null);
    			}
			}
    		// Save a playlist file
    		else if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.SAVE".equals(action)) { 
    			setStatus(PlaylistStatus.SAVING);
    			final String filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
    			// A null current playlist or a null or empty filename ends in ERROR_SAVING.
    			savePlaylist(currentPlaylist, filename);
	    	}
    		// Cancel anything going on
    		else if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.CANCEL".equals(action)) { 
    			// Don't do anything here; do it in the onStartCommand...
	    	} 
		}
	}
	
    /**
     * Cancel the current background task (if any)...
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { 
			final String action = intent.getAction();
			// CANCEL is acted on here, on the main thread, because the worker thread may still be
			// busy with the task being cancelled.
			if ("com.mivorio.dev654108.app650243.Audio188186.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled here rather than in onHandleIntent, which only runs after the current task
				cancelled = true;
				// Cancel
				if (store != null) {
					store.state = PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop service
				stopSelf();
			}
		}
		// super queues every intent for onHandleIntent, including CANCEL, which does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}

}
