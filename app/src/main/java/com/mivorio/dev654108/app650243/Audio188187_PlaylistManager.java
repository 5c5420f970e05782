/*
 * Runs playlist jobs on an IntentService worker thread: loading a stored playlist, expanding one
 * from string-array resources, and saving it to a file. Each outcome is reported by broadcast, and
 * progress is kept as a status name in private shared preferences, which the static helpers read
 * from any context. The loaded or expanded playlist lives in a static field shared with the
 * package, so EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left
 * there. A CANCEL intent is handled in onStartCommand on the main thread, which marks the running
 * store or expander cancelled; the volatile fields let the worker thread see those writes.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio188187_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status this instance set; broadcastError reads it for
	 * EXTRA_STATUS, and onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Store used by the current load or save, replaced on each one; onDestroy and a CANCEL intent
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written only by onStartCommand for a CANCEL intent; the LOAD and EXPAND branches check it
	 * after their work.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it is shared by every instance and outlives the service for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist;

	private static final String PREFS_NAME = "com.mivorio.dev654108.app650243.Audio188187.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	public static final String ACTION_LOAD="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.action.CANCEL";

	public static final String EXTRA_STATUS="com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME="com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID="com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR="com.mivorio.dev654108.app650243.Audio188187.PlaylistManager.broadcast.ERROR";

	public Audio188187_PlaylistManager() {
		super("Audio188187_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the store neither failed nor was cancelled and the data is
	 * young enough; otherwise it returns null and leaves the reason in the status (STALE,
	 * NOT_FOUND, ERROR_LOADING). A cancelled store leaves the status at LOADING for the caller to
	 * resolve.
	 */
	private Playlist loadPlaylist (String playlistFilename, long maxAgeMilliseconds) {
		Playlist result=null;

		playlistFile=new Playlist.PlaylistStore();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading the file does not count toward its
				// age.
				long nowMilliseconds=System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long ageMilliseconds=nowMilliseconds-playlistFile.timestamp;
					// A max age of zero or less turns the check off, and a negative age (timestamp
					// in the future) counts as stale. Example: a limit of 86,400,000 ms and a file
					// written 90,000,000 ms ago gives STALE and a null result.
					if (maxAgeMilliseconds > 0 &&
							(ageMilliseconds < 0 ||
							ageMilliseconds > maxAgeMilliseconds))
						setStatus(PlaylistStatus.STALE);
					else {
						result = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistFile.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException notFoundEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Reads the persisted status, or UNKNOWN when none was ever stored; Enum.valueOf throws
	 * IllegalArgumentException if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result=PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null &&
				prefs.contains(PREFS_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist=newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and ends in ERROR_SAVING with an
	 * error broadcast, the same path as an IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSaveAs) {
		boolean success=false;

		if (playlistToSave != null &&
			filenameToSaveAs != null &&
			!"".equals(filenameToSaveAs)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile=new Playlist.PlaylistStore(playlistToSave);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(this, filenameToSaveAs);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filenameToSaveAs);
			sendBroadcast(broadcastIntent);
		}
		else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSaveAs, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status=newStatus;

		// commit writes synchronously, so the stored status is updated before any broadcast sent
		// after this call.
		SharedPreferences prefs=getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by EXTRA_STATUS; the filename and playlist id are added only
	 * when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status=getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left alone so the file write can finish, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;/* ONCANCEL */

		if (expander != null &&
				(expander.isPending() ||
				expander.isRunning()))
			expander.cancel();/* ONCANCEL */

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename=intent.getStringExtra(EXTRA_FILENAME);
			// Default max age is 24 hours.
			long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, because loadPlaylist leaves the
				// status at LOADING when the store was cancelled.
				if (cancelled ||
						(playlistFile != null && playlistFile.isCancelled()) ||/* ONCANCEL */
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast, so a receiver can fetch it at once with
						// getCurrentPlaylist; the status stays FRESH as set by loadPlaylist.
						currentPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status from loadPlaylist lets the receiver tell a stale file from a
					// missing or unreadable one.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Snapshot of the shared playlist, so a later setCurrentPlaylist call does not change
			// the input mid-expansion.
			Playlist unexpandedPlaylist=currentPlaylist;
			String playlistId=null;
			Playlist expandedPlaylist=null;
			int filesResourceId;
			int titlesResourceId;
			int descriptionsResourceId;
			int trackTypesResourceId;
			String playlistFilename;
			boolean saveAfterExpansion;

			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else {
				playlistId = unexpandedPlaylist.id;

				// A missing extra leaves 0, which is not a valid resource id, so getStringArray
				// then throws Resources.NotFoundException.
				filesResourceId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResourceId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				descriptionsResourceId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				trackTypesResourceId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs both the flag and a filename other than the empty string; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfterExpansion =
						(!("".equals(playlistFilename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
											false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
				} else if (unexpandedPlaylist != null) {
					Resources resources=getResources();
					if (resources != null) {
						// The expander gets the id and title here, and the other metadata is
						// copied below so the expanded playlist keeps it.
						expander=new Playlist.PlaylistExpander(
								unexpandedPlaylist.id,
								unexpandedPlaylist.title);
						if (expander != null) {
							String[] filesNames=
									resources.getStringArray(filesResourceId);
							String[] titleValues=
									resources.getStringArray(titlesResourceId);
							String[] descriptionValues=
									resources.getStringArray(descriptionsResourceId);
							String[] trackTypeNames=
									resources.getStringArray(trackTypesResourceId);

							expander.description = unexpandedPlaylist.description;
							expander.imageUrl = unexpandedPlaylist.imageUrl;
							expander.author = unexpandedPlaylist.author;
							expander.link = unexpandedPlaylist.link;

							// The four arrays are handed over together, and build returns the new
							// playlist, which replaces the unexpanded one only on success.
							expandedPlaylist = expander.addTracks(filesNames, titleValues,
									descriptionValues, trackTypeNames).build();/* Expand using the expander */
						}
					}
				}

				// Expander cancellation takes priority over any result it built.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The save runs after this broadcast, so the status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpansion)
						savePlaylist(expandedPlaylist, playlistFilename);
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// savePlaylist sets SAVING again itself; a null current playlist leads to ERROR_SAVING
			// there.
			Playlist playlistToSave=currentPlaylist;
			String filenameToSaveAs=intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, filenameToSaveAs);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancellation
		// takes effect while the worker is still busy instead of waiting behind the current job.
		// stopSelf then ends the service, which runs onDestroy's checks too.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled=true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;/* ONCANCEL */
			if (expander != null)
				expander.cancel();/* ONCANCEL */
			stopSelf();
		}

		// The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
