/*
 * Downloads one URL per queued intent to a file or directory on a worker thread, and reports each
 * stage as a broadcast: DOWNLOADING when the request starts, PROGRESS from the listener, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras and calls download. download
 * works out the target file, holds a Wi-Fi lock and passes the connection to HttpUtil with a
 * DownloadProgress listener. Cancellation comes from onStartCommand or onDestroy on the main
 * thread, which set both the service's cancelled flag and the current listener's flag. The
 * listener returns its flag to HttpUtil from onProgress, and onHandleIntent checks the service
 * flag afterwards to choose the final broadcast.
 */
package net.talnevik.soundtrackofpes2014;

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

/**
 * Intents are handled one at a time on a worker thread, while cancel requests arrive in
 * onStartCommand on the main thread. That is why fromUri, cancelled and progress (with its own
 * cancelled flag) are volatile.
 */
public class FileDownloader extends IntentService {
	/**
	 * URL of the current download, which onStartCommand compares against a cancel request's
	 * FROM_URI.
	 */
	private volatile String fromUri;
	/**
	 * Set by a cancel request or by onDestroy; onHandleIntent reads it after download returns, so
	 * a cancelled job broadcasts CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;
	/**
	 * Listener for the current download, replaced by a new one on each call to download.
	 */
	volatile DownloadProgress progress;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or the existing file untouched when overwrite is false and it
	 * already exists. Returns null when either argument is null or when an IOException occurs; in
	 * the IOException case an ERROR broadcast carries the exception message.
	 */
	private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {

		if (fromUri == null || toPath == null) {
			return null;
		}

		File file = new File(toPath);

		// When toPath is a directory, a file name guessed from the download URL is appended to it.
		if (file.isDirectory()) {

			String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
			if (guessedFileName == null) {
				// This is thrown before the try block, so no ERROR broadcast is sent for it.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}

			file = new File(file, guessedFileName);
		}

		// Returning here skips the network and the DOWNLOADING broadcast, but onHandleIntent still
		// reports the existing file as DOWNLOADED unless the job was cancelled.
		if (!overwrite && file.exists()) {
			return file;
		}

		WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// The lock keeps Wi-Fi from powering down during the transfer and is released in the
		// finally block.
		WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {
			if (lock != null) {

				// With reference counting off, a single release frees the lock however acquire
				// went.
				lock.setReferenceCounted(false);

				try {
					lock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// A failed acquire is only logged and the download goes on without the lock;
					// the isHeld check in finally then skips the release.
					e.printStackTrace();
				}
			}

			// Receivers get the resolved absolute path before any bytes arrive, which matters when
			// toPath was a directory.
			Intent intent = new Intent();
			intent.setAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADING");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
			intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", file.getAbsolutePath());
			sendBroadcast(intent);

			// A new listener per download makes totalBytes start at zero. It is stored in the
			// field so a cancel on the main thread can flag it.
			progress = new DownloadProgress(fromUri);

			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}

			HttpURLConnection conn = HttpUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);

			if (conn != null) {
				// A rejected content type is raised as FileNotFoundException, which is an
				// IOException, so it takes the same ERROR path below with the message Unacceptable
				// content-type.
				if (unacceptableMimeTypes != null && HttpUtil.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				else {
					HttpUtil.downloadTo(conn, file, progress);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage());
			// A null result tells onHandleIntent not to send DOWNLOADED.
			file = null;
		}
		finally {
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return file;
	}

	@Override
	public void onDestroy() {
		this.cancelled = true;
		if (progress != null) {
			progress.cancelled = true;
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {

		// Stored in the field rather than a local so that onStartCommand can match cancel requests
		// against it.
		this.fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
		String toPath = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.exampleapps.soundtrackofpes2014.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so without this extra an existing file is downloaded again.
		boolean overwrite = intent.getBooleanExtra("net.exampleapps.soundtrackofpes2014.extra.OVERWRITE", true);

		// Missing required extras end the job with an ERROR broadcast, whose FROM_URI may itself
		// be null.
		if (this.fromUri == null || toPath == null) {
			broadcastError(this.fromUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = download(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);

		// This is checked before the file result, so a download cancelled partway reports
		// CANCELLED even when download returned a file.
		if (this.cancelled) {
			broadcastCancelled(this.fromUri);
		}
		else if (file != null) {
			// AUTOPLAY defaults to false and is passed unchanged in the DOWNLOADED broadcast.
			boolean autoplay = intent.getBooleanExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", false);
			broadcastDownloaded(this.fromUri, file.getAbsolutePath(), autoplay);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("net.exampleapps.soundtrackofpes2014.FileDownloader.action.CANCEL")) {
				String fromUri = intent.getStringExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI");
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri))) {
					this.cancelled = true;
					if (progress != null) {
						progress.cancelled = true;
					}
					broadcastCancelled(this.fromUri);
					this.stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String fromUri, String errorMessage) {

		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri) {

		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.CANCELLED");
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * Listener passed to HttpUtil.downloadTo; it adds up bytes through addBytes and sends a
	 * PROGRESS broadcast on each onProgress call.
	 */
	private final class DownloadProgress implements HttpUtil.ProgressListener {

		private String fromUri;
		private long totalBytes;
		volatile boolean cancelled;

		DownloadProgress(String fromUri) {
			this.fromUri = fromUri;
		}

		@Override
		public final boolean onProgress(long progressBytes) {

			// Nothing is broadcast once cancelled, and the return value passes the cancelled flag
			// back to HttpUtil on every call.
			if (!this.cancelled) {
				Intent intent = new Intent();
				intent.setAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.PROGRESS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", this.fromUri);
				intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.PROGRESS_BYTES", progressBytes);
				intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TOTAL_BYTES", this.totalBytes);
				sendBroadcast(intent);

			}
			return this.cancelled;
		}

		@Override
		public final void addBytes(long bytes) {
			// Running sum sent as TOTAL_BYTES: addBytes(5000) then addBytes(3000) gives 8000.
			this.totalBytes += bytes;
		}
	}


	/**
	 * Final success broadcast; toPath here is the resolved absolute path, not the requested one.
	 */
	void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {

		Intent intent = new Intent();
		intent.setAction("net.exampleapps.soundtrackofpes2014.FileDownloader.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.FROM_URI", fromUri);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.TO_PATH", toPath);
		intent.putExtra("net.exampleapps.soundtrackofpes2014.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
}
