package com.mivorio.dev850235.app1031699;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private volatile String downloadUri;
	private volatile long timestamp;
	private volatile boolean cancelled;

	LocalBroadcastManager broadcastManager;
	volatile ProgressReporter progressListener;

	/**
	 * An {@link IntentService} subclass for handling asynchronous task requests in
	 * a service on a separate handler thread.
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Sets both flags so a running transfer sees the cancel through onProgress when the
		// service is torn down.
		cancelled = true;
		if (progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A zero timestamp on either side counts as reliable, so a cancel without a
				// timestamp, or one arriving before any download set one, still matches. An older
				// cancel, e.g. 100 against a current 200, is ignored.
				boolean reliableTimestamp = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A cancel with no uri stops whatever is running; an empty uri never matches, and
				// otherwise the uri must equal the current download.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.downloadUri) && reliableTimestamp)) {
					// Cancel the download

					cancelled = true;
					if (progressListener != null)
						progressListener.cancelled = true;

					broadcastCancelled(downloadUri, intent);
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) return; // handled in onStartCommand
		cancelled = false; // a cancel applies only to the running download
		// These fields are volatile because onStartCommand reads them on the main thread while
		// this runs on the worker thread.
		downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Missing parameters are broadcast as an error, passing through the original intent extras
		if (downloadUri == null || toPath == null) {
			broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File resultFile = downloadFile(downloadUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked after downloadFile returns, so a cancel received mid-transfer reports cancelled
		// instead of downloaded even when a file came back.
		if (cancelled) {
			// This service has been cancelled - notify anything listening and exit
			broadcastCancelled(downloadUri, intent);
			return;
		}

		if (resultFile != null) {
			// Download completed
			broadcastDownloaded(downloadUri, resultFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * Broadcast that a download is about to start
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
		// Original extras are copied first so the explicit values set afterwards replace any of
		// the same key.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		// Ensure fromUri and toPath are set correctly - these will override values passed in through the extras
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast progress for a download. The download uri is included to better identify which download is reported on.
	 */
	private void broadcastProgress(String fromUri, long current, long total, Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		// Ensure fromUri and progress are set correctly - these will override values passed in through the extras
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_PROGRESS_BYTES, current);
		broadcast.putExtra(EXTRA_TOTAL_BYTES, total);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a download was successful. The original download uri is included to better identify which download is reported on.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		// Ensure fromUri and toPath are set correctly - these will override values passed in through the extras
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_TO_PATH, toPath);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a download was cancelled. The original download uri is included to better identify which download is reported on.
	 */
	private void broadcastCancelled(String fromUri, Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null && intent.getExtras() != null)
			broadcast.putExtras(intent.getExtras());

		// Ensure fromUri is set correctly - this will override a value passed in through the extras
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Broadcast that a download failed. The original download uri is included to better identify which download failed.
	 */
	private void broadcastError(String fromUri, String errorMessage, Intent intent) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent != null)
			broadcast.putExtras(intent.getExtras());

		// Ensure fromUri and errorMessage are set correctly - these will override values passed in through the extras
		broadcast.putExtra(EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Relays transfer progress as broadcasts and signals cancellation back to the transfer through
	 * the return value of onProgress.
	 */
	private final class ProgressReporter implements FileTransfer.ProgressCallback {
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(final long progressBytes) {
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);

			// Returning true tells the transfer to stop; once cancelled, no more progress is
			// broadcast.
			return cancelled;
		}

		/* Use 5% of total size as buffer, at least 2 MB */
		@Override
		public final int getBufferSize() {
			// Example: 100 MB total gives 5 MB; below 40 MB total the 2 MB floor applies, and with
			// no total set yet the value is 2 MB.
			return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
		}
	}

	/**
	 * Returns the target file, or null after a download error. When overwrite is false and the
	 * file exists it is returned without downloading.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
		if (fromUri == null || toPath == null)
			// Validate parameters
			return null;

		File toFile = new File(toPath);
		// A directory target gets a filename guessed from the uri; if none can be guessed,
		// IllegalArgumentException is thrown and not caught here.
		if (toFile.isDirectory()) {
			// toFile is a directory - take the filename from fromUri
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename != null)
				toFile = new File(toFile, filename);
			else
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
		}

		if (overwrite || !toFile.exists()) {
			WifiManager.WifiLock wifiLock = null;
			try {
				// Get a wifi lock to stop the WiFi going to sleep during the download
				WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
				wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally fully frees the
					// lock.
					wifiLock.setReferenceCounted(false);
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}

				// Notify we're about to start a download
				broadcastDownloading(fromUri, toFile.getAbsolutePath(), originalIntent);

				// The progress reporter gets its own copy of the intent, so the progress
				// broadcasts use a separate Intent object.
				progressListener = new ProgressReporter(fromUri, new Intent(originalIntent));
				FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				broadcastError(fromUri, e.getMessage(), originalIntent);
				return null;
			} finally {
				// Released in finally so the lock is dropped on success, failure or cancel.
				if (wifiLock != null)
					if (wifiLock.isHeld())
						wifiLock.release();
			}
		}

		return toFile;
	}

	/**
	 * Actions and broadcasts of this service. Broadcasts are sent using LocalBroadcastManager so use
	 * LocalBroadcastManager.registerReceiver to capture them.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev850235.app1031699.FileDownloader.action.CANCEL";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev850235.app1031699.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev850235.app1031699.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev850235.app1031699.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev850235.app1031699.FileDownloader.broadcast.CANCELLED";

	private static final String EXTRA_FROM_URI = "com.mivorio.dev850235.app1031699.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.mivorio.dev850235.app1031699.extra.TIMESTAMP";
	private static final String EXTRA_TO_PATH = "com.mivorio.dev850235.app1031699.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev850235.app1031699.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev850235.app1031699.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.mivorio.dev850235.app1031699.extra.OVERWRITE";

	private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev850235.app1031699.extra.TOTAL_BYTES";
	private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev850235.app1031699.extra.PROGRESS_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev850235.app1031699.extra.ERROR_MESSAGE";
}
