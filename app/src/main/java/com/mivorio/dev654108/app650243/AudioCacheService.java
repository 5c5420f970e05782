package com.mivorio.dev654108.app650243;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev654108.app650243.CacheItem.CacheState;
import com.mivorio.dev654108.app650243.FileDeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service
        implements CacheSession {
   // Constants
   public static final String
      INTENT_AUDIOCACHE_START = "com.mivorio.dev654108.app650243.AudioCache.action.START",
      INTENT_AUDIOCACHE_SAVECACHE = "com.mivorio.dev654108.app650243.AudioCache.action.SAVE_CACHE",
      INTENT_AUDIOCACHE_LOADCACHE = "com.mivorio.dev654108.app650243.AudioCache.action.LOAD_CACHE",
      INTENT_AUDIOCACHE_SETITEM = "com.mivorio.dev654108.app650243.AudioCache.action.SET_ITEM",
      INTENT_AUDIOCACHE_DOWNLOAD = "com.mivorio.dev654108.app650243.AudioCache.action.DOWNLOAD",
      INTENT_AUDIOCACHE_DELETE="com.mivorio.dev654108.app650243.AudioCache.action.DELETE",
      INTENT_CACHE_ALREADYINCACHE = "com.mivorio.dev654108.app650243.AudioCache.broadcast.ALREADY_IN_CACHE",
      INTENT_CACHE_SAVED = "com.mivorio.dev654108.app650243.AudioCache.broadcast.SAVED",
      INTENT_CACHE_LOADED = "com.mivorio.dev654108.app650243.AudioCache.broadcast.LOADED",
      INTENT_CACHE_ERROR = "com.mivorio.dev654108.app650243.AudioCache.broadcast.ERROR",
      INTENT_CACHE_CANCELLED = "com.mivorio.dev654108.app650243.AudioCache.broadcast.CANCELLED",
      INTENT_CACHE_STATUS_CHANGE = "com.mivorio.dev654108.app650243.AudioCache.broadcast.STATUS_CHANGE",
      INTENT_CACHE_DOWNLOADING="com.mivorio.dev654108.app650243.AudioCache.broadcast.DOWNLOADING",
      INTENT_CACHE_DOWNLOADED="com.mivorio.dev654108.app650243.AudioCache.broadcast.DOWNLOADED",
      INTENT_CACHE_DELETED = "com.mivorio.dev654108.app650243.AudioCache.broadcast.DELETED",
      INTENT_PARAM_FROMURI = "com.mivorio.dev654108.app650243.extra.FROM_URI",
      INTENT_PARAM_TOPATH = "com.mivorio.dev654108.app650243.extra.TO_PATH",
      INTENT_PARAM_FILENAME = "com.mivorio.dev654108.app650243.extra.FILENAME",
      INTENT_PARAM_STATUS = "com.mivorio.dev654108.app650243.extra.STATUS",
      INTENT_PARAM_FILE= "com.mivorio.dev654108.app650243.extra.FILE",
      INTENT_PARAM_ERROR_MESSAGE = "com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE",
      INTENT_PARAM_CACHE = "com.mivorio.dev654108.app650243.extra.AUDIO_CACHE",
      INTENT_PARAM_OVERWRITE = "com.mivorio.dev654108.app650243.extra.OVERWRITE",
      INTENT_PARAM_AUTOPLAY = "com.mivorio.dev654108.app650243.extra.AUTOPLAY",
      // Signature permission that senders of the downloader, saver and loader broadcasts must hold
      PERMISSION_CACHE_BROADCAST = "com.mivorio.dev654108.app650243.permission.CACHE_BROADCAST",
   DEFAULT_CACHE_FILENAME="com.mivorio.dev654108.app650243" + "_cache.dat";

   /* Receiver that waits for AudioCacheSaver messages. */
   public class AudioCacheSaverReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            // Broadcasts for any file other than the one this service is saving are ignored.
            // Success, cancel and error all end the save the same way, and then load a file queued
            // by requestCache, if there is one.
            if ((fileName != null) && fileName.equals(savingFile)) {
               broadcastCompleted(fileName);
               saving = false;
               savingFile = "";
               // Is there a pending file ready to load?
               if ((pendingFile != null) && (pendingFile.length() > 0)) {
                  loadCache(pendingFile);
                  pendingFile = "";
               }
            }
         } else if ("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            if ((fileName != null) && fileName.equals(savingFile)) {
               broadcastCancelled(fileName);
               saving = false;
               savingFile = "";
               // Is there a pending file ready to load?
               if ((pendingFile != null) && (pendingFile.length() > 0)) {
                  loadCache(pendingFile);
                  pendingFile = "";
               }
            }
         } else if ("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            if ((fileName != null) && fileName.equals(savingFile)) {
               broadcastError();
               saving = false;
               savingFile = "";
               // Is there a pending file ready to load?
               if ((pendingFile != null) && (pendingFile.length() > 0)) {
                  loadCache(pendingFile);
                  pendingFile = "";
               }
            }
         }
      }
   }

   /* Receiver that waits for AudioCacheLoader messages. */
   public class AudioCacheLoaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            // Only the file this service asked to load is accepted. loadedFile changes only here,
            // so during a switch it still names the previous file until its replacement arrives.
            if ((fileName != null) && fileName.equals(loadingFile)) {
               // Take over the loaded cache
               loadedFile = fileName;
               // The parcelled map replaces the whole in-memory cache, including entries changed
               // since the load was started.
               cache = (AudioCacheMap) intent.getParcelableExtra(INTENT_PARAM_CACHE);
               // If the pending file is the same as the one that was just loaded, then clear the "pending" value
               if (fileName.equals(pendingFile)) {
                  pendingFile = "";
               }
               // Assign listener
               cache.setListener(new CacheListener() {
                  @Override
                  public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
                     broadcastStatus(fromUri, status);
                     if (listener != null)
                        listener.onStatusChanged(fromUri, status);
                  }
               });
               // Broadcast the message
               broadcastLoaded(fileName);
               // Done loading
               loading = false;
               loadingFile = "";
            }
         } else if ("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            if ((fileName != null) && fileName.equals(loadingFile)) {
               broadcastCancelled(fileName);
               // Done loading
               loading = false;
               loadingFile = "";
            }
         } else if ("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
            if ((fileName != null) && fileName.equals(loadingFile)) {
               broadcastError();
               // Done loading
               loading = false;
               loadingFile = "";
            }
         }
      }
   }

   /* Receiver that waits for FileDownloader messages. */
   public class FileDownloaderReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra(INTENT_PARAM_FROMURI);
            if ((fromUri != null) && (fromUri.length() > 0)) {
               // Downloader broadcasts for URIs the current map does not contain are dropped. This
               // includes entries lost when a loaded map replaced the one that queued them.
               if (cache.contains(fromUri)) {
                  String toPath = intent.getStringExtra(INTENT_PARAM_TOPATH);
                  // Set status as downloading
                  cache.setStatus(fromUri, CacheState.DOWNLOADING);
                  broadcastDownloading(fromUri, toPath);
               }
            }
         }
         // The action strings are distinct, so only one of these branches can match a given
         // broadcast.
         if ("com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            String fromUri = intent.getStringExtra(INTENT_PARAM_FROMURI);
            if ((fromUri != null) && (fromUri.length() > 0)) {
               if (cache.contains(fromUri)) {
                  String toPath = intent.getStringExtra(INTENT_PARAM_TOPATH);
                  // Mark item as complete in the cache
                  cache.setComplete(fromUri, true);
                  cache.setStatus(fromUri, CacheState.DOWNLOADED);
                  boolean autoplay = intent.getBooleanExtra(INTENT_PARAM_AUTOPLAY, false);
                  broadcastDownloaded(fromUri, toPath, autoplay);
               }
            }
         } else if ("com.mivorio.dev654108.app650243.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String fromUri = intent.getStringExtra(INTENT_PARAM_FROMURI);
            if ((fromUri != null) && (fromUri.length() > 0)) {
               if (cache.contains(fromUri)) {
                  cache.setStatus(fromUri, CacheState.CANCELLED);
               }
            }
         } else if ("com.mivorio.dev654108.app650243.FileDownloader.broadcast.ERROR".equals(action)) {
            String fromUri = intent.getStringExtra(INTENT_PARAM_FROMURI);
            if ((fromUri != null) && (fromUri.length() > 0)) {
               if (cache.contains(fromUri)) {
                  // Mark item as error in the cache
                  cache.setStatus(fromUri, CacheState.ERROR);
                  // Get the error message
                  String message = intent.getStringExtra(INTENT_PARAM_ERROR_MESSAGE);
                  if ((message != null) && (message.length() > 0))
                     broadcastError(message);
                  else
                     broadcastError();
               }
            }
         }
      }
   }

   // Members
   private CacheListener listener;
   private FileDownloaderReceiver downloaderReceiver;
   private AudioCacheSaverReceiver saverReceiver;
   private AudioCacheLoaderReceiver loaderReceiver;
   private boolean loading, saving;
   private String loadedFile = "";
   /**
    * Only pendingFile gets an initial value here. loadingFile and savingFile stay null until
    * onCreate sets them to empty.
    */
   private String loadingFile, savingFile, pendingFile = "";
   private CacheSession cache = new AudioCacheMap();

   private final Handler handler = new Handler();

   /**
    * A save of the file that is already being saved is not started again. savingFile is cleared
    * only when the saver reports back or the service is destroyed. The whole map is parcelled into
    * the intent, so the saver works on a snapshot taken at this call.
    */
   private void saveCache(String savingFile) {
      // Start the cache saver service
      if ((savingFile != null) && (savingFile.length() > 0) && (cache != null) && !savingFile.equals(this.savingFile)) {
         Intent intent = new Intent(this, AudioCacheSaver.class);
         intent.putExtra(INTENT_PARAM_CACHE, (AudioCacheMap)cache);
         intent.putExtra(INTENT_PARAM_FILENAME, savingFile);

         // Reset status variables
         saving = true;
         this.savingFile = savingFile;

         // Start the service
         startService(intent);
      }
   }

   @Override
   public final CacheItem getItem(String fromUri) {
      // Falls back to CacheItem.empty() once onDestroy has set the cache to null.
      return (cache != null) ? cache.getItem(fromUri) : CacheItem.empty();
   }

   @Override
   public final String getCacheFolder() {
      return (cache != null) ? cache.getCacheFolder() : "";
   }

   @Override
   public final void setListener(CacheListener listener) {
      this.listener = listener;
   }

   @Override
   public final void setProgress(String fromUri, int progress) {
      if (cache != null)
         cache.setProgress(fromUri, progress);
   }

   @Override
   public final void setProgressStatus(String fromUri, int progress, CacheState status) {
      if (cache != null)
         cache.setProgressStatus(fromUri, progress, status);
   }

   @Override
   public final void setStatus(String fromUri, CacheState status) {
      if (cache != null)
         cache.setStatus(fromUri, status);
   }

   @Override
   public final void setPath(String fromUri, String toPath) {
      if (cache != null)
         cache.setPath(fromUri, toPath);
   }

   @Override
   public final void setComplete(String fromUri, boolean complete) {
      if (cache != null)
         cache.setComplete(fromUri, complete);
   }

   /**
    * Returns true when the file is already cached or a download was started. Returns false for a
    * null or empty URI, a null cache, or when caching is disabled in CachePreferences. With
    * overwrite false, an entry whose file still exists on disk is reported through
    * ALREADY_IN_CACHE instead of being downloaded again.
    */
   public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
      // Is cache ready?
      if ((cache != null) && (fromUri != null)  && (fromUri.length() > 0)) {
         // If not overwriting, double check to see that the file is not already in cache
         if (!overwrite && (cache.hasEntry(fromUri))) {
            String toPath = cache.getPath(fromUri);
            // Check to see that file exists
            if ((new File(toPath)).exists()) {
               // File is already downloaded, double check the status of the file
               cache.setStatus(fromUri, CacheState.READY);
               // Broadcast a message
               Intent intent = new Intent();
               intent.setAction(INTENT_CACHE_ALREADYINCACHE);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
               intent.putExtra(INTENT_PARAM_TOPATH, toPath);
               intent.putExtra(INTENT_PARAM_AUTOPLAY, autoplay);
               sendBroadcast(intent);

               // Its done!
               return true;
            }
         }

         // Using the device's cache or folder?
         if (!CachePreferences.isCacheEnabled()) {
            // Not using cache... just return false
            return false;
         } else {
            // If here, then we are using the cache...
            // Set status as queued
            cache.setStatus(fromUri, CacheState.QUEUED);

            // Can we create the necessary directories?
            File outputDir=new File(cache.getCacheFolder());
            outputDir.mkdirs();

            // Generate path
            String toPath = cache.generatePath(fromUri);

            // Set the top path
            cache.setPath(fromUri, toPath);

            // Start the file downloader
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
            intent.putExtra(INTENT_PARAM_TOPATH, cache.getPath(fromUri));
            // The downloader is asked for audio, and text/html responses are listed as
            // unacceptable for this entry.
            intent.putExtra("com.mivorio.dev654108.app650243.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(INTENT_PARAM_AUTOPLAY, autoplay);
            intent.putExtra(INTENT_PARAM_OVERWRITE, false);         // We have already checked this!
            ArrayList<String> types = new ArrayList<String>();
            types.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev654108.app650243.extra.UNACCEPTABLE_MIME_TYPES", types);

            startService(intent);

            // Return true, meaning it is downloading
            return true;
         }
      }

      // Could not do anything... so just return false
      return false;
   }

   final void broadcastError() {
      broadcastError("");
   }

   /**
    * The message travels under INTENT_PARAM_ERROR_MESSAGE, as in broadcastDeletedError, and is
    * empty when no message is given.
    */
   private void broadcastError(String message) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_ERROR_MESSAGE, message);
      sendBroadcast(intent);
   }

   /**
    * The status is sent as the enum constant's name, so receivers have to turn it back with
    * CacheState.valueOf.
    */
   final void broadcastStatus(String fromUri, CacheState status) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_STATUS_CHANGE);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_STATUS, status.name());
      intent.putExtra(INTENT_PARAM_FILE, fromUri);
      sendBroadcast(intent);
   }

   private void broadcastCompleted(String fileName) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FILENAME, fileName);
      sendBroadcast(intent);  }

   private void broadcastLoaded(String fileName) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FILENAME, fileName);
      sendBroadcast(intent);
   }

   private void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_DOWNLOADING);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
      intent.putExtra(INTENT_PARAM_TOPATH, toPath);
      sendBroadcast(intent);
   }

   private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_DOWNLOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
      intent.putExtra(INTENT_PARAM_TOPATH, toPath);
      intent.putExtra(INTENT_PARAM_AUTOPLAY, autoplay);
      sendBroadcast(intent);
   }

   private void broadcastDeleted(String fromUri, String path) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_DELETED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
      intent.putExtra(INTENT_PARAM_TOPATH, path);
      sendBroadcast(intent);
   }

   private void broadcastDeletedError(String fromUri, String path) {
      String message = getString(R.string.unable_to_delete_file, path);
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_ERROR_MESSAGE, message);
      intent.putExtra(INTENT_PARAM_FILE, fromUri);
      sendBroadcast(intent);
   }

   @Override
   public final boolean contains(String fromUri) {
      return (cache != null) ? cache.contains(fromUri) : false;
   }

   @Override
   public final boolean hasEntry(String fromUri) {
      return (cache != null) ? cache.hasEntry(fromUri) : false;
   }

   @Override
   public final CacheState getStatus(String fromUri) {
      return (cache != null) ? cache.getStatus(fromUri) : CacheState.NONE;
   }

   @Override
   public final String getPath(String fromUri) {
      return (cache != null) ? cache.getPath(fromUri) : "";
   }

   @Override
   public final String getFileName(String fromUri) {
      return (cache != null) ? cache.getFileName(fromUri) : "";
   }

   @Override
   public final String generatePath(String fromUri) {
      return (cache != null) ? cache.generatePath(fromUri) : "";
   }

   /**
    * Same rule as saveCache: a second request for the file already loading is dropped until the
    * loader reports back. Starting the load also consumes a matching pendingFile.
    */
   final void loadCache(String loadingFile) {
      // Start the cache loader service
      if ((loadingFile != null) && (loadingFile.length() > 0) && (cache != null) && !loadingFile.equals(this.loadingFile)) {
         Intent intent = new Intent(this, AudioCacheLoader.class);
         intent.putExtra(INTENT_PARAM_FILENAME, loadingFile);

         // Reset status variables
         loading = true;
         this.loadingFile = loadingFile;

         // Start the service
         startService(intent);

         // If the file loaded is the one pending, reset pending status
         if (loadingFile.equals(pendingFile)) {
            pendingFile = "";
         }
      }
   }

   /**
    * Switching files is done in two steps. If nothing is loaded, the file is loaded directly. If a
    * different file is loaded, the requested one is kept as pendingFile and the loaded one is
    * saved first. For example, with "a.dat" loaded, requesting "b.dat" saves "a.dat", and the
    * saver receiver then loads "b.dat". Requesting the loaded file only clears pendingFile.
    */
   public final void requestCache(String fileName) {
      // Sanity check
      if (fileName.length() <= 0)
         return;

      // Is there a file currently loaded into memory?
      if ((loadedFile == null) || (loadedFile.length() == 0)) {
         //..no... load the file
         loadCache(fileName);
      } else {
         // If the requested file is the same as what is currently loaded, then just return
         if (!fileName.equals(loadedFile)) {
            // Set the pending file
            pendingFile = fileName;
            // Save the cache
            saveCache(loadedFile);
         } else {
            // Reset the pending file
            pendingFile = "";
         }
      }
   }

   /**
    * Only a download in progress is cancelled, through the downloader's CANCEL action. QUEUED and
    * all other states are left as they are. The CANCELLED broadcast from the downloader then sets
    * the status.
    */
   public final void cancelDownload(String fromUri) {
      if ((cache != null) && (fromUri != null)  && (fromUri.length() > 0)) {
         // Stop downloading the fromUri
         CacheState status = cache.getStatus(fromUri);
         if ((status == CacheItem.CacheState.QUEUED)) {
            // Queued downloads are left as they are
         } else if (status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.dev654108.app650243.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(INTENT_PARAM_FROMURI, fromUri);
            startService(intent);
         }
      }
   }

   /**
    * Returns true whenever the entry exists, even when its path is empty, and before the
    * asynchronous delete has finished. The outcome arrives later as DELETED or ERROR. The entry
    * stays in the map, with complete set to false and status READY.
    */
   public final boolean deleteCache(final String fromUri) {
      if ((cache != null) && (fromUri != null)  && (fromUri.length() > 0)) {
         // If using cache, then remove from it
         if (CachePreferences.isCacheEnabled()) {
            // If the item in cache?
            if (cache.hasEntry(fromUri)) {
               final String path = cache.getPath(fromUri);
               if (path != null && (path.length() > 0)) {
                  // Delete the file
                  File f = new File(path);
                  if (f.exists()) {
                     // Delete the file... asynchronously
                     new FileDeleteTask(new DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                           if (success) {
                              // The service may have been destroyed meanwhile, and its cache
                              // dropped
                              if (cache != null) {
                                 cache.setComplete(fromUri, false);
                                 cache.setStatus(fromUri, CacheItem.CacheState.READY);
                              }
                              broadcastDeleted(fromUri, path);
                           } else {
                              broadcastDeletedError(fromUri, path);
                           }
                        }
                     }).execute(path);
                  } else {
                     // If the file is already deleted... just update the status
                     cache.setComplete(fromUri, false);
                     cache.setStatus(fromUri, CacheItem.CacheState.READY);
                  }
               }
               // Its done!
               return true;
            }
         }
      }

      // Could not do anything... so just return false
      return false;
   }

   final void broadcastCancelled(String fileName) {
      Intent intent = new Intent();
      intent.setAction(INTENT_CACHE_CANCELLED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(INTENT_PARAM_FILENAME, fileName);
      sendBroadcast(intent);
   }

   /**
    * Return the communication channel to the service.
    *
    * @param intent The Intent that was used to bind to this service.
    * @return Return an IBinder through which clients can call on to the
    * service.
    */
   @Override
   public IBinder onBind(Intent intent) {
      // Clients use the binder to reach this instance and call its CacheSession methods directly.
      return new ServiceBinder<AudioCacheService> (this);
   }

   /**
    * Called by the system when the service is first created.  Do not call this method directly.
    */
   @Override
   public void onCreate() {
      // Create the Cache controller if it is missing
      if ((cache == null) || (cache == AudioCacheMap.EMPTY))
         cache = new AudioCacheMap();

      cache.setListener(new CacheListener() {
         @Override
         public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            broadcastStatus(fromUri, status);
            if (listener != null)
               listener.onStatusChanged(fromUri, status);
         }
      });

      // Setup the receiver for the downloads
      if (downloaderReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADING");
         filter.addAction("com.mivorio.dev654108.app650243.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev654108.app650243.FileDownloader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         downloaderReceiver = new FileDownloaderReceiver();
         if (downloaderReceiver != null)
            registerReceiver(downloaderReceiver, filter, PERMISSION_CACHE_BROADCAST, null);
      }

      // Setup the receiver that waits for the cache-saver service broadcasts
      if (saverReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.SAVED");
         filter.addAction("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev654108.app650243.AudioCacheSaver.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         saverReceiver = new AudioCacheSaverReceiver();
         if (saverReceiver != null)
            registerReceiver(saverReceiver, filter, PERMISSION_CACHE_BROADCAST, null);

         // Set the saver variables
         saving = false;
         savingFile = "";
      }

      // Setup the receiver that waits for the cache-loader service broadcasts
      if (loaderReceiver == null) {
         IntentFilter filter;

         filter = new IntentFilter("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.LOADED");
         filter.addAction("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev654108.app650243.AudioCacheLoader.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         loaderReceiver = new AudioCacheLoaderReceiver();
         if (loaderReceiver != null)
            registerReceiver(loaderReceiver, filter, PERMISSION_CACHE_BROADCAST, null);

         // Set the loader variables
         loading = false;
         loadingFile = "";
      }
   }

   /**
    * Called by the system to notify a Service that it is no longer used and is being removed.
    * Unregisters the receivers and saves the cache.  Do not call this method directly.
    */
   @Override
   public void onDestroy() {
      if (downloaderReceiver != null) {
         unregisterReceiver(downloaderReceiver);
         downloaderReceiver = null;
      }
      if (saverReceiver != null) {
         unregisterReceiver(saverReceiver);
         saverReceiver = null;
         saving = false;
         savingFile = "";
      }
      if (loaderReceiver != null) {
         unregisterReceiver(loaderReceiver);
         loaderReceiver = null;
         loading = false;
         loadingFile = "";
      }

      // Save the cache to disk before shutting down
      saveCache(loadedFile);

      if (cache != null)
         cache.setListener(null);

      // After this, every delegating method returns its fallback value: empty strings, false, NONE
      // or CacheItem.empty(). Setters do nothing.
      cache = null;
   }

   /**
    * Called by the system every time a client explicitly starts the service by calling
    * {@link Context#startService}.  Do not call this method directly.
    *
    * @param intent The Intent supplied to {@link Context#startService}, as given.
    * @param flags Additional data about this start request.
    * @param startId A unique integer representing this specific request to start.
    * @return {@link #START_NOT_STICKY}
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action = intent.getAction();
      // A missing file name on save or load falls back to DEFAULT_CACHE_FILENAME. An unknown
      // action is ignored.
      if (action.equals(INTENT_AUDIOCACHE_START)) {
         // Intentionally left empty...
      } else if (action.equals(INTENT_AUDIOCACHE_SAVECACHE)) {
         String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
         if ((fileName == null) || (fileName.length() == 0))
            fileName = DEFAULT_CACHE_FILENAME;
         saveCache(fileName);
      } else if (action.equals(INTENT_AUDIOCACHE_LOADCACHE)) {
         String fileName = intent.getStringExtra(INTENT_PARAM_FILENAME);
         if ((fileName == null) || (fileName.length() == 0))
            fileName = DEFAULT_CACHE_FILENAME;
         loadCache(fileName);
      } else if (action.equals(INTENT_AUDIOCACHE_SETITEM)) {
         // Not handled
      } else if (action.equals(INTENT_AUDIOCACHE_DOWNLOAD)) {
         // Download into the cache
         download(intent.getStringExtra(INTENT_PARAM_FROMURI),
                 intent.getBooleanExtra(INTENT_PARAM_OVERWRITE, false),
                 intent.getBooleanExtra(INTENT_PARAM_AUTOPLAY, false));
      } else if (action.equals(INTENT_AUDIOCACHE_DELETE)) {
         // Delete from the cache
         deleteCache(intent.getStringExtra(INTENT_PARAM_FROMURI));
      }

      // Tells the system to *not* try to recreate the service after it has been killed.
      return Service.START_NOT_STICKY;
   }

   @Override
   public boolean onUnbind(Intent intent) {
      // Returning true makes the system call onRebind, not onBind, when clients bind again.
      return true;
   }
}
