/*
 * Handles playlist load, save and expand requests one at a time on a background worker thread, and
 * reports each outcome as a broadcast. Loading reads a stored playlist, rejects it when it is too
 * old, and publishes it as the shared current playlist. Expanding builds a new playlist from the
 * current one plus string-array resources and can then save it. Load, save and expand each persist
 * a status in shared preferences, which the static helpers read back for other components. A
 * cancel request is seen on the main thread and flags the running store or expander so the worker
 * stops early.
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

public class Audio188184_PlaylistManager extends IntentService {
	// Broadcast Actions
	private static final String BROADCAST_PLAYLIST_SAVED     = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED    = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR				 = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.broadcast.ERROR";

	// Actions
	private static final String ACTION_LOAD    = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE    = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND  = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL  = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager.action.CANCEL";

	// Extras
	public static final String EXTRA_FILENAME    			 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS 	 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID 	 		 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RESOURCE_ID 	 	 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RESOURCE_ID 	 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID= "com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS					 = "com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file that holds only the last written status, under the key below.
	 */
	private static final String SHARED_PREFS 		  = "com.mivorio.dev654108.app650243.Audio188184.PlaylistManager";
	private static final String SHARED_PREFS_STATUS	  = "STATUS";

	/**
	 * Static, so it is shared across service instances within the process. It is set by a
	 * successful load or expand or by setCurrentPlaylist, and read by save and expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audio188184_PlaylistManager() {
		super("Audio188184_PlaylistManager");
	}


	// Lifecycle events
	@Override
	public void onCreate() {
		super.onCreate();
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel can act while an earlier
	 * request is still being handled. The cancel intent is still passed on and queued, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent!=null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(store != null) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}

				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending load store is cancelled,
		// while an active expander is always cancelled.
		if(this.status != PlaylistStatus.SAVING) {
			if(store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is 24 hours.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A missing or empty file name fails with ERROR_LOADING without touching storage.
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					playlist = loadPlaylist(fileName, maxAgeMilliseconds);
					// A cancel may arrive while loadPlaylist runs, so cancellation is checked
					// afterwards and takes precedence over any playlist that was read.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(bintent);
					} else if (playlist != null) {
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast so receivers can fetch it through
						// getCurrentPlaylist.
						currentPlaylist = playlist;
						bintent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(bintent);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared current playlist; if none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String[] tracks = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] types;
				Resources rc;
				// Taken once, so a later setCurrentPlaylist cannot change the source during the
				// expansion.
				final Playlist existingPlaylist = currentPlaylist;
				if (existingPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = existingPlaylist.id;
				// Absent resource ids default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name disables saving here. A null name still passes this check,
				// then fails in savePlaylist; for example, with the flag true and no name the
				// result is ERROR_SAVING after EXPANDED.
				final boolean saveAfterExpanding = (!("".equals(fileName))) && ((intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// The expander is stored in the field inside the condition so that
					// onStartCommand and onDestroy can cancel it while tracks are added.
					if ((rc = getResources()) == null
							|| (expander = (new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title))) == null
					) {
						playlist = null;
					} else {
						tracks = rc.getStringArray(filesResId);
						titles = rc.getStringArray(titlesResId);
						descriptions = rc.getStringArray(descriptionsResId);
						types = rc.getStringArray(typesResId);
						// The expanded playlist keeps the existing playlist's description, author,
						// image URL and link.
						expander.description = existingPlaylist.description;
						expander.author = existingPlaylist.author;
						expander.imageUrl = existingPlaylist.imageUrl;
						expander.link = existingPlaylist.link;
						playlist = expander.addTracks(tracks, titles, descriptions, types).build();
					}
				}
				// A cancelled expander wins over any playlist it built, so the result is
				// discarded.
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null && !cancelled) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					Intent bintent = new Intent();
					bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bintent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					sendBroadcast(bintent);
					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, fileName);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	private void savePlaylist(Playlist playlist, String fileName) {
		if(playlist==null || fileName==null || "".equals(fileName)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			// Kept in the field so cancel and onDestroy can see it. onDestroy leaves it running
			// while the status is SAVING.
			store = new Playlist.PlaylistStore(playlist);
			if(store != null) {
				try {
					store.save(this, fileName);
					writeStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}


	/**
	 * Returns null when the file is missing, unreadable, stale or cancelled; the written status
	 * says which. On cancellation no status is written here, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		Playlist p = null;
		store = new Playlist.PlaylistStore();
		if(store != null) {
			try {
				// Read before loading, so the time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if(!store.isCancelled() && !store.isFailed()) {
					long fileAge = now - store.timestamp;
					// A maxAge of zero or less turns the check off. Example: with the default
					// 86,400,000 ms and a file written 90,000,000 ms ago, fileAge exceeds the
					// limit, so STALE is written and p stays null.
					if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds)) {
						//the system clock is behind the file's time,
						//or the file is older than the maximum age
						writeStatus(PlaylistStatus.STALE);
					} else {
						p = store.getPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
					}
				} else if (store.isFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException notExists) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}


	/**
	 * Updates the field that broadcasts report, then uses commit, which writes synchronously, so
	 * readStatus sees the new value once this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor ed;
		if(sp != null) {
			ed = sp.edit();
			if(ed != null) {
				ed.putString(SHARED_PREFS_STATUS, status.name());
				ed.commit();
			}
		}
	}


	/**
	 * EXTRA_STATUS comes from the current field, so callers write the failure status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(fileName!=null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId!=null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}


	//Static methods
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * Returns UNKNOWN when no status has been stored. The stored text is turned back into the enum
	 * by valueOf, which throws if it is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
		if(sp != null && sp.contains(SHARED_PREFS_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}


	/**
	 * Reads the persisted status, so it reflects the last value written even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}


	static boolean isExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if(status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}


	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
}
