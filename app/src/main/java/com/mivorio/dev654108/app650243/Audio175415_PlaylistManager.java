/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, choosing the
 * work by the intent action in onHandleIntent. The static currentPlaylist is shared state: a
 * successful LOAD or EXPAND publishes into it, and EXPAND and SAVE read from it, so they need an
 * earlier load or a setCurrentPlaylist call. Each step persists its status to a private
 * SharedPreferences file, and the static getStatus helpers let other components poll that status
 * without binding. Results go out as broadcasts carrying the filename, status or playlist id.
 * CANCEL is acted on in onStartCommand on the main thread, which sets the cancelled flag and
 * cancels the active store or expander; onHandleIntent checks these after the work returns.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio175415_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status passed to setStatus, read by onDestroy and broadcastError;
	 * volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced on every load and save, so a cancel from onStartCommand or onDestroy reaches the
	 * store currently in use.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared here, so later LOAD or EXPAND intents handled by the same
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;


	// Static data
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Seeds the playlist that EXPAND and SAVE work on when no LOAD has run.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// If the playlist isn't found or is too old load() will return null.
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist retval = null;

		// A fresh store per call gives cancellation a handle on this specific load.
		this.playlistStore = new Playlist.PlaylistStore();
		if (this.playlistStore != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				// A store that ends failed gives ERROR_LOADING; a cancelled one leaves the status to
				// the caller. Either returns null.
				this.playlistStore.load(this, filename);
				// Check status, the operation could have been cancelled
				if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
					// With one day (86,400,000 ms) as the maximum, a playlist stored 90,000,000 ms
					// ago is STALE and null is returned. A maximum of zero or less turns the check
					// off. A negative age, from a timestamp in the future, is treated as stale.
					long playlistAge = currentTime - this.playlistStore.timestamp;
					if ((maxAgeMillis <= 0) || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						retval = this.playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file is kept apart from other I/O errors, so receivers of
				// PLAYLIST_NOT_LOADED can tell NOT_FOUND from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return retval;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING.
	 * Success broadcasts PLAYLIST_SAVED and returns before the error path. An IOException falls
	 * through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	// Constructors
	public Audio175415_PlaylistManager() {
		super("Audio175415_PlaylistManager");
		// Only the in-memory status is set here; the shared preferences keep the previous value
		// until the first setStatus.
		status = PlaylistStatus.UNKNOWN;
	}
	
	
	// Getters and setters
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
		retval = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return retval;
	}

	/**
	 * The current status name tells receivers which failure happened. The filename and playlist id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any
	 * component holding a context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
	}

	
	// Overridden methods
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is allowed to finish, while a running or pending load is marked cancelled
	 * and a running or pending expansion is cancelled before the service goes away.
	 */
	@Override
	public void onDestroy() {
		// Let save operations complete
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Intents arrive here one at a time on the worker thread, so loads, expansions and saves never
	 * overlap within this service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
								
				// A missing or empty filename skips the load and reports ERROR_LOADING through
				// broadcastError.
				String filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
				// Default maximum age is one day.
				long maxAge = intent.getLongExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = load(filename, maxAge);
					// Make sure the operation wasn't cancelled because of a call to stopService()
					if (!cancelled
						&& (playlistStore == null || !playlistStore.isCancelled())
						&& (playlistExpander == null || !playlistExpander.isCancelled())) {
						// On success the status stays FRESH as set by load, and currentPlaylist is
						// replaced before PLAYLIST_LOADED is sent.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
								this.sendBroadcast(broadcastIntent);
							}
						} else {
							// The STATUS extra carries whatever load recorded, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						// Cancelled because of a call to stopService()
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;
				boolean savePlaylist;
				String playlistId = null;
				String filename;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				
				expandedPlaylist = null;
				// Taking a local copy keeps the whole expansion working on one playlist even if
				// currentPlaylist is reassigned meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					
					// All four extras must name string-array resources, because the values are
					// passed straight to getStringArray; a missing extra yields 0.
					filesResId = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					savePlaylist = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Cancellation that arrived before this intent was reached skips the expansion
					// entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources resources = this.getResources();
							if (resources != null) {
								// The expander copies the source playlist's id, title and
								// metadata, then appends the tracks built from the four parallel
								// resource arrays.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (playlistExpander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.link = playlist.link;
									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
							
					// Test again to see if we were cancelled since we could have been cancelled while expanding
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (expandedPlaylist != null) {
							// The expanded playlist becomes the current one and PLAYLIST_EXPANDED
							// carries its id. The optional save then moves the status to SAVING
							// and then to SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								this.sendBroadcast(broadcastIntent);
							}
							
							if (savePlaylist) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							// Reached when the cancel flag is clear but no expanded playlist was
							// built, for example when getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// With no current playlist, playlistId is still null, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes currentPlaylist as it stands; a null playlist or filename makes
				// savePlaylist report ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here since action_cancel is handled in onStartCommand();
			}
		}
	}

	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
	 * worker is busy. The intent is still queued by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev654108.app650243.Audio175415.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
