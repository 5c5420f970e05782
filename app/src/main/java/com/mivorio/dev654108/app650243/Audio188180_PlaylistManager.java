/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * saved playlist and checks its age, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each job's result goes
 * into the static currentPlaylist and its progress into a status that setStatus keeps both in a
 * field and in private SharedPreferences, where the static query methods read it. Outcomes go out
 * as broadcasts carrying the file name, playlist ID or status name. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging and cancelling the running store or expander.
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

public class Audio188180_PlaylistManager extends IntentService
{
  /**
   * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
   * hence volatile; once set it stays true for this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Holds the store of the current load or save so onStartCommand and onDestroy can mark it
   * cancelled from another thread.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist; it is replaced only after a successful load or
   * expand.
   */
  private static Playlist currentPlaylist;

  public Audio188180_PlaylistManager()
  {
    super("Audio188180_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns the loaded playlist only when the store neither failed nor was cancelled and the saved
   * timestamp is within maxAgeMillisecs; otherwise null, with status set to STALE, NOT_FOUND or
   * ERROR_LOADING. A maxAgeMillisecs of zero or less turns the age check off. Example: with the
   * one-day default of 86,400,000 ms, a file saved two days ago gives 172,800,000, which is over
   * the limit, so STALE and null.
   */
  private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs)
  {
    Playlist ret = null;
    loader = new Playlist.PlaylistStore();
    if (loader != null)
    {
      try
      {
        // Taken before load, so time spent reading the file does not count toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long timeSinceLastSave = now - loader.timestamp;
          // A negative difference, meaning a timestamp later than now, is treated as stale rather
          // than fresh.
          if (maxAgeMillisecs <= 0 || (timeSinceLastSave >= 0 && timeSinceLastSave <= maxAgeMillisecs))
          {
            ret = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
        else if (loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ret;
  }

  /**
   * Saves through a new store and reports SAVED plus a PLAYLIST_SAVED broadcast with the file
   * name, or ERROR_SAVING plus an error broadcast when the input is null or empty or the write
   * throws.
   */
  private void savePlaylist(Playlist playlist, final String fileName)
  {
    if (playlist == null || fileName == null || "".equals(fileName))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Stored in the field so onDestroy sees it; onDestroy deliberately leaves a store alone while
    // status is SAVING.
    loader = new Playlist.PlaylistStore(playlist);
    if (loader == null)
    {
      return;
    }

    try
    {
      loader.save(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      final Intent saveIntent = new Intent();
      saveIntent.setAction("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.PLAYLIST_SAVED");
      saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
      saveIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", fileName);
      this.sendBroadcast(saveIntent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Reads the status persisted by setStatus, so any context can query it without the service
   * running; UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException if the
   * stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      if (preferences.contains("STATUS"))
      {
        String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        ret = PlaylistStatus.valueOf(statusName);
      }
    }
    return ret;
  }

  /**
   * In-memory copy of the last status, used for the STATUS extra of broadcasts and by onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A running load is cancelled on destroy, but not while saving, so a half-written file is not
    // abandoned; a running expansion is always cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();

    if ("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      final String fileName = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
      // defaults to a maximum age of one day
      final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      Playlist loadedPlaylist = null;
      if (fileName != null && !"".equals(fileName))
        loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }

      // Cancellation wins even when a playlist was loaded, so a cancelled load never replaces
      // currentPlaylist.
      if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
      }
      else if (loadedPlaylist == null)
      {
        // The status name lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart, since
        // loadPlaylist set it.
        final Intent loadIntent = new Intent();
        loadIntent.setAction("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
        loadIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", fileName);

        this.sendBroadcast(loadIntent);
      }
      else
      {
        final Intent loadIntent = new Intent();
        loadIntent.setAction("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before the broadcast so receivers calling getCurrentPlaylist already see the new
        // playlist.
        currentPlaylist = loadedPlaylist;
        loadIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", fileName);

        this.sendBroadcast(loadIntent);
      }
    }
    else if ("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      Playlist expandedPlaylist = null;

      String playlistID = playlist.id;
      // Each ID defaults to 0, which getStringArray rejects with Resources.NotFoundException, so
      // callers must pass all four; the arrays are handed to addTracks side by side.
      int filesResID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResID = intent.getIntExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");
      // An empty name disables saving; a null name passes this test and then makes savePlaylist
      // report ERROR_SAVING.
      boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

      // A cancel that arrived before this job starts skips building; expandedPlaylist stays null
      // and the guard below keeps a second error broadcast from going out.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
      }
      else
      {
        Resources resources = getResources();
        if (resources != null)
        {
          expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResID);
            String[] titles = resources.getStringArray(titlesResID);
            String[] descriptions = resources.getStringArray(descriptionsResID);
            String[] trackTypes = resources.getStringArray(trackTypesResID);
            Playlist.PlaylistExpander playlistExpander = expander;
            playlistExpander.author = playlist.author;
            playlistExpander.imageUrl = playlist.imageUrl;
            playlistExpander.description = playlist.description;
            playlistExpander.link = playlist.link;
            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Checked even when build returned a playlist, so an expansion cancelled from onStartCommand
      // midway is reported as cancelled and discarded.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
      }
      else if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);

        final Intent expandIntent = new Intent();
        expandIntent.setAction("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        expandIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

        this.sendBroadcast(expandIntent);

        // The save runs after the EXPANDED broadcast, so status then moves on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, fileName);
        }
      }
      else if (!cancelled)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }
    }
    else if ("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      final String fileName = intent.getStringExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME");

      // A null current playlist or a null or empty file name ends in ERROR_SAVING through
      // savePlaylist's own check.
      savePlaylist(currentPlaylist, fileName);
    }
    else if ("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }

  /**
   * Always carries the current status name; the file name and playlist ID are added only when
   * non-null, so receivers must allow for either being absent.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      errorIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
    errorIntent.putExtra("com.mivorio.dev654108.app650243.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    this.sendBroadcast(errorIntent);
  }

  /**
   * onStartCommand runs on the main thread as each intent arrives, before it is queued, so CANCEL
   * can reach a job the worker thread is already running instead of waiting behind it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.mivorio.dev654108.app650243.Audio188180.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * Each helper reads the persisted status afresh, so the answer reflects the last setStatus call
   * from any service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    final PlaylistStatus status = getStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Updates the field and persists the name with commit, which writes synchronously, so getStatus
   * called right after returns the new value; this blocks only the calling worker thread.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;

    final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev654108.app650243.Audio188180.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }
}
