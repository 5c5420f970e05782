/*
 * Runs downloads as an IntentService. Each start intent carries a source URI and a target path and
 * is handled in turn on the service's worker thread. The worker resolves the target file, holds a
 * Wi-Fi lock, streams the response through NetworkUtils and reports each stage as a broadcast. A
 * CANCEL intent is caught in onStartCommand on the main thread rather than waiting in the queue.
 * It raises volatile flags that the worker reads: the service flag is checked after the transfer
 * returns, and the listener flag is polled during it. Receivers tell downloads apart by the
 * FROM_URI extra that every broadcast carries.
 */
package com.mivorio.dev654108.app650243;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

	/**
	 * URI of the download being handled. The worker thread writes it and onStartCommand reads it
	 * on the main thread, so it is volatile.
	 */
	private volatile String fromUri;
	/**
	 * Set by a cancel request or by onDestroy. After downloadFile returns, onHandleIntent reads it
	 * to choose between a cancelled broadcast and a completion broadcast.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener of the most recent download. It is replaced for each download so that a cancel
	 * reaches the transfer in progress.
	 */
	ProgressListener listener;

	public FileDownloader () {
		super("FileDownloader");
	}

	/**
	 * Turns NetworkUtils callbacks into progress broadcasts and carries the cancel flag for one
	 * download.
	 */
	private final class ProgressListener implements NetworkUtils.ProgressCallback
	{
		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final void onBytesWritten(long length)
		{
			// Adds up the lengths passed in. This running sum is broadcast as the total next to
			// each progress value.
			totalBytes += length;
		}

		@Override
		public final boolean onProgress(long totalWritten)
		{
			// Once cancelled, no progress broadcast is sent, and the flag itself is handed back to
			// NetworkUtils as the result.
			if (!cancelled)
				broadcastProgress(fromUri, totalWritten, totalBytes);
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String error) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(intent);
	}

	/**
	 * Returns the written file, or the file already present when forceDownload is false. Returns
	 * null when an argument is missing or an IOException occurs; the IOException is also reported
	 * as an error broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceDownload) {
		if (fromUri == null || toPath == null)
			return null;
		File localFile = new File(toPath);
		WifiManager.WifiLock wifiLock;
		if (localFile.isDirectory()) {
			String name = URLUtil.guessFileName(fromUri, null, null);
			if (name == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			localFile = new File(localFile, name);
		}
		// An existing file is returned at once, with no network access and no broadcasts.
		if (!forceDownload && localFile.exists())
			return localFile;
		final WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so the single release in finally drops it no
				// matter how many times it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			toPath = localFile.getAbsolutePath();
			listener = new ProgressListener(fromUri);
			// Listeners learn the resolved absolute path before any bytes arrive.
			broadcastDownloading(fromUri, toPath);
			if (fromUri == null)
				throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = NetworkUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// Content types are checked before the body is read. A match is raised as an
				// IOException so it takes the error path below.
				if (unacceptableMimeTypes != null && NetworkUtils.hasContentType(connection, unacceptableMimeTypes))
					throw new FileNotFoundException("Unacceptable content-type.");
				NetworkUtils.downloadToFile(connection, localFile, listener);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			localFile = null;
		} finally {
			// Runs on both success and failure, so a held lock is released when the download ends.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return localFile;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if ( intent != null ) {
			String action = intent.getAction();
			if ( action != null && action.equals(ACTION_CANCEL) ) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancel without a URI stops whatever is running. A cancel with a URI only
				// matches the current download, and an empty string matches nothing.
				if ( uri == null || (uri.length() > 0 && uri.equals(fromUri)) ) {
					cancelled = true;
					if ( listener != null )
						listener.cancelled = true;
					broadcastCancelled(fromUri);
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is still passed to IntentService and queued;
		// onHandleIntent then skips the cancel ones.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if ( ACTION_CANCEL.equals(intent.getAction()) )
			return; // onStartCommand has handled it
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true, so without this extra an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if ( fromUri == null || toPath == null ) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters));
		} else {
			File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// The cancel flag takes priority over a returned file, because a cancelled transfer
			// can still return a File object.
			if ( cancelled )
				broadcastCancelled(fromUri);
			else if ( downloadedFile != null ) {
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloadComplete(fromUri, downloadedFile, autoPlay);
			}
		}
	}

	public void onDestroy() {
		// Raises both cancel flags so that a transfer still running on the worker is told to stop
		// through onProgress.
		cancelled = true;
		if ( listener != null )
			listener.cancelled = true;
		super.onDestroy();
	}

	private void broadcastDownloadComplete(String fromUri, File toFile, boolean autoPlay) {
		String toPath = toFile.getAbsolutePath();
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * Intent action that requests cancellation. onStartCommand handles it instead of the worker.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev654108.app650243.FileDownloader.action.CANCEL";

	/**
	 * Broadcast actions. Each is sent with CATEGORY_DEFAULT and the FROM_URI extra.
	 */
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev654108.app650243.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev654108.app650243.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev654108.app650243.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev654108.app650243.FileDownloader.broadcast.DOWNLOADING";

	/**
	 * Extra keys shared by the request intents and the broadcasts.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev654108.app650243.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev654108.app650243.extra.AUTOPLAY";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev654108.app650243.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev654108.app650243.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev654108.app650243.extra.OVERWRITE";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev654108.app650243.extra.PROGRESS_BYTES";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev654108.app650243.extra.TO_PATH";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev654108.app650243.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev654108.app650243.extra.UNACCEPTABLE_MIME_TYPES";

}
