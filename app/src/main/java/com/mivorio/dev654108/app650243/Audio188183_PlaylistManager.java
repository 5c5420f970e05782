/*
 * Runs playlist load, expand and save requests in the background and reports each outcome by
 * broadcast. onHandleIntent takes the queued intents one at a time on the worker thread. It calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist from string-array resources. A
 * successful load or expand is kept in the static currentPlaylist, which other code reads through
 * getPlaylist. Each step records a PlaylistStatus through setStatus, both in a volatile field and
 * in private shared preferences, so the static readStatus helpers can answer from any component.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188183_PlaylistManager extends IntentService
{

	public
	Audio188183_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super( "Audio188183_PlaylistManager" );
	}


	static
	Playlist getPlaylist()
	{
		// Holds what the last successful load or expand stored, or what setCurrentPlaylist set;
		// null until one of these has run.
		return currentPlaylist;
	}

	private
	Playlist loadPlaylist( final
	                       String filename,
	                       final
	                       long maxAgeMillisecs
	)
	{
		// The header is read before the body, so a stale file is rejected without reading its
		// tracks. A missing file gives NOT_FOUND, a failed header and other IO errors give
		// ERROR_LOADING. A cancelled header returns null and leaves the status as it was.
		Playlist result = null;
		fileStore = new Playlist.PlaylistStore();
		if ( fileStore != null )
		try
		{
			final
			long now = System.currentTimeMillis();
			fileStore.load( Audio188183_PlaylistManager.this, filename );
			// Leaving result null here makes onHandleIntent see the cancelled store and broadcast
			// CANCELLED_LOADING.
			if ( fileStore.isCancelled() ) ;
			else if ( fileStore.isFailed() ) setStatus( PlaylistStatus.ERROR_LOADING );
			else
			{
				// Example: with maxAgeMillisecs 86,400,000 and a file stamped two hours ago, age
				// is 7,200,000, so the playlist is used. A stamp later than now gives a negative
				// age and counts as stale. A maxAgeMillisecs of zero or less turns the age check
				// off.
				final
				long age = now - fileStore.timestamp;
				// a stored playlist older than the allowed age is not used
				if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) )
				{
					setStatus( PlaylistStatus.STALE );
					result = null;
				}
				else
				{
					result = fileStore.getPlaylist( Audio188183_PlaylistManager.this );
					setStatus( PlaylistStatus.FRESH );
				}
			}
		}
		catch ( FileNotFoundException e ) { setStatus( PlaylistStatus.NOT_FOUND ); }
		catch ( IOException e )
		{
			// Only IO errors other than a missing file reach here; FileNotFoundException is a
			// subclass of IOException and is caught by the earlier clause, giving NOT_FOUND.
			e.printStackTrace();
			setStatus( PlaylistStatus.ERROR_LOADING );
		}
		return result;
	}


	/**
	 * Preference file holding only the last status, written by setStatus and read by readStatus.
	 */
	private static final
	String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager";

	private static final
	String PLAYLIST_MANAGER_STATUS_PREF = "STATUS";

	/**
	 * Last status set by this instance; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before them.
	 */
	private volatile
	PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the preferences rather than the instance field, so static callers can query the status
	 * without a reference to the running service; with nothing stored the result stays UNKNOWN.
	 */
	static
	PlaylistStatus readStatus(
			ContextWrapper context
	)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE
		);

		if (
				prefs != null
				&&
				prefs.contains(
						PLAYLIST_MANAGER_STATUS_PREF
				)
			) result = PlaylistStatus.valueOf(
					prefs.getString(
							PLAYLIST_MANAGER_STATUS_PREF,
							PlaylistStatus.UNKNOWN.name()
					)
			);
		return result;
	}

	private
	void setStatus(
			PlaylistStatus status
	)
	{
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(
				PLAYLIST_MANAGER_PREFERENCES,
				Context.MODE_PRIVATE
		);

		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString(
						PLAYLIST_MANAGER_STATUS_PREF,
						status.name()
				);
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Set only by a cancel request in onStartCommand; onHandleIntent checks it after loading and
	 * around expanding.
	 */
	private volatile
	boolean cancelled;

	/**
	 * Kept in a field so onStartCommand and onDestroy, which run on the main thread, can cancel an
	 * expansion running on the worker thread.
	 */
	private volatile
	Playlist.PlaylistExpander expander;

	/**
	 * Store of the load or save in progress, kept for the same cross-thread cancelling as the
	 * expander.
	 */
	private volatile
	Playlist.PlaylistStore fileStore;

	/**
	 * Shared by all instances; written by successful loads and expands and by setCurrentPlaylist,
	 * read by expand and save.
	 */
	private static
	Playlist currentPlaylist;

	static
	boolean isExpanding( ContextWrapper context ) { return ( readStatus( context ) == PlaylistStatus.EXPANDING ); }

	static
	boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status;
		return ( ( status = readStatus( context ) )
						== PlaylistStatus.LOADING
						||
						status == PlaylistStatus.EXPANDING
		);
	}

	static
	boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status;
		return ( ( status = readStatus( context ) )
						== PlaylistStatus.SAVING
						||
						status == PlaylistStatus.EXPANDING
		);
	}

	static
	void setCurrentPlaylist( Playlist newPlaylist ) { currentPlaylist = newPlaylist; }

	private
	void savePlaylist( Playlist     playlist,
	                   final String fileName
	)
	{
		// A null playlist, or a null or empty name, gives ERROR_SAVING and an error broadcast
		// without creating a store; a save request takes this path when no playlist has been
		// loaded or expanded yet.
		if ( playlist == null || fileName == null || "".equals( fileName ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError ( fileName, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			fileStore = new Playlist.PlaylistStore( playlist );
			if ( fileStore == null ) return;
			try
			{
				// On success the status goes from SAVING to SAVED and the SAVED broadcast carries
				// the file name.
				fileStore.save( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				Intent intent = new Intent();
				intent.setAction( Audio188183_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
				intent.putExtra( EXTRA_FILENAME, fileName );
				sendBroadcast( intent );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_SAVING );
				broadcastError ( fileName, null );
			}
		}
	}

	@Override
	public
	void onCreate()
	{
		super.onCreate();
	}

	@Override
	public
	void onDestroy()
	{
		// A store is left alone while the status is SAVING, so destroying the service does not
		// mark a save cancelled; a running or pending load is marked CANCELLED.
		if
		(
			status != PlaylistStatus.SAVING
			&&
			fileStore != null
			&&
			( fileStore.isRunning() || fileStore.isPending() )
		) fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		if
		(
				expander != null
				&&
				( expander.isRunning() || expander.isPending() )
		) expander.cancel();
		super.onDestroy();
	}

	/**
	 * CANCEL is acted on in onStartCommand; onHandleIntent does nothing with it.
	 */
	static
	final
	String
	ACTION_LOAD               = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.action.LOAD",
	ACTION_EXPAND             = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.action.EXPAND",
	ACTION_SAVE               = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.action.SAVE",
	ACTION_CANCEL             = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.action.CANCEL";

	static
	final
	String
			BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_NOT_LOADED      = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.PLAYLIST_SAVED",
			BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev654108.app650243.Audio188183.PlaylistManager.broadcast.ERROR";

	/**
	 * The four RES_ID extras are string-array resource ids for expand; MAX_AGE_MILLISECS goes with
	 * load; FILENAME names the file for load and save and, with SAVE_AFTER_EXPANDING, the save
	 * after an expand.
	 */
	static
	final String
	EXTRA_FILENAME                = "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME",
	EXTRA_PLAYLIST_ID             = "com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS              = "com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS",
	EXTRA_AUDIO_FILES_RES_ID      = "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_NAMES_RES_ID            = "com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_AUDIO_DESCRIPTIONS_RES_ID = "com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
	;

	@Override
	protected
	void onHandleIntent( Intent intent )
	{
		if ( intent != null ) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename check, so even a request without a filename
				// reports LOADING before it reports ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 × 60 × 60 × 24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

				// A cancel that arrives during loadPlaylist wins over its result: the playlist is
				// dropped and CANCELLED_LOADING is broadcast. The expander tested here can be one
				// left from an earlier expand request in this instance.
				if (cancelled
						|| fileStore != null && fileStore.isCancelled()
						|| expander  != null && expander.isCancelled()
						)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				if (result != null) {
					if (result != null) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a successful load replaces the shared playlist; a failed load
						// leaves the previous one in place.
						currentPlaylist = result;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				}
				else {
					final Intent resultIntent = new Intent();
					resultIntent.setAction(BROADCAST_NOT_LOADED);
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
					// receivers can tell a stale file from a missing one.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				final
				Playlist playlist = Audio188183_PlaylistManager.currentPlaylist;
				// Expand works on the current playlist, so it needs an earlier load or
				// setCurrentPlaylist.
				if ( playlist == null )
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError ( null, null );
					return;
				}
				Playlist expanded = null;

				final
				String playlistId = playlist.id;

				// A missing extra defaults to 0, which is not a valid resource id and makes
				// getStringArray below throw, so an expand request must carry all four arrays.
				final
				int filesResId = intent.getIntExtra( Audio188183_PlaylistManager.EXTRA_AUDIO_FILES_RES_ID, 0 ),
						nameResId = intent.getIntExtra( Audio188183_PlaylistManager.EXTRA_NAMES_RES_ID, 0 ),
						descrsResId = intent.getIntExtra( Audio188183_PlaylistManager.EXTRA_AUDIO_DESCRIPTIONS_RES_ID, 0 ),
						trackFlagsResId = intent.getIntExtra( Audio188183_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 )
				;
				final
				String expandedPlaylistFilename = intent.getStringExtra(Audio188183_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename still gives true when the
				// flag is set, and savePlaylist then reports ERROR_SAVING.
				final boolean saveExpanded = !"".equals( expandedPlaylistFilename )
						&& intent.getBooleanExtra(Audio188183_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING
						, false );
				if
					(
						cancelled
					)
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlist.id );
				}
				else
				{
					final
					Resources res = getResources();
					if ( res != null )
					{
						// Id and title go through the constructor; description, author, imageUrl
						// and link are copied across below, so the expanded playlist keeps them.
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title
						);
						if ( expander != null)
						{
							final String[] files        = res.getStringArray( filesResId      );
							final String[] names        = res.getStringArray( nameResId       );
							final String[] descriptions = res.getStringArray( descrsResId     );
							final String[] trackTypes   = res.getStringArray( trackFlagsResId );
							final
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description     = playlist.description;
							playlistExpander.author          = playlist.author;
							playlistExpander.imageUrl        = playlist.imageUrl;
							playlistExpander.link            = playlist.link;
							expanded = playlistExpander.addTracks( files, names, descriptions, trackTypes )
											.build();
						}
					}
				}
				// A cancel during building takes precedence over a built result, so a cancelled
				// expansion does not replace currentPlaylist.
				if (
						expander != null
								&&
								expander.isCancelled()
						)
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				} else if (
						expanded != null
						)
				{
					setStatus( PlaylistStatus.EXPANDED );
					if ( expanded != null ) {
						final Intent resultIntent = new Intent();
						resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						sendBroadcast(resultIntent);
					}
					// The save starts only after the EXPANDED broadcast, so receivers see EXPANDED
					// before SAVED or ERROR_SAVING.
					if ( saveExpanded ) savePlaylist( expanded, expandedPlaylistFilename );
				}
				else if ( ! cancelled )
				{
					// Reached when nothing was built and no cancel was flagged; when cancelled was
					// set, CANCELLED_EXPANDING was already broadcast above.
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError ( null, playlistId );
				}
			} else if (ACTION_SAVE.equals(action)) {
				// On a valid playlist and name, savePlaylist sets SAVING again; otherwise it
				// replaces it with ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( EXTRA_FILENAME ) );
			} else if (ACTION_CANCEL.equals(action)) ;
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status field, so callers set the failing status
	 * first; the filename and id extras are added only when non-null.
	 */
	private
	void broadcastError( final
	                     String filename,
	                     final
	                     String playlistId
	)
	{
		final
		Intent resultIntent = new Intent();
		resultIntent.setAction( BROADCAST_PLAYLIST_ERROR );
		resultIntent.addCategory( Intent.CATEGORY_DEFAULT );
		resultIntent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) resultIntent.putExtra( EXTRA_FILENAME, filename );
		if ( playlistId != null ) resultIntent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		sendBroadcast( resultIntent );
	}

	@Override public
	int onStartCommand(
			Intent intent,
			int flags,
			int startId
	)
	{
		// cancelling is handled here because onHandleIntent runs the queued intents one after another
		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {
			// The flags are set before stopSelf, so the worker, still inside onHandleIntent, sees
			// the cancel at its next check.
			cancelled = true;
			if ( fileStore != null ) fileStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			if ( expander  != null ) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
