/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * one's lifecycle as local broadcasts. onHandleIntent reads the request extras and hands them to
 * downloadFile, which resolves the target file, holds a Wi-Fi lock and calls HttpDownloader with a
 * ProgressReporter that broadcasts progress. Cancellation arrives on the main thread through
 * onStartCommand, ahead of the queue, or through onDestroy; both set volatile cancelled flags that
 * the worker and the reporter read. Broadcasts copy the extras of the request they belong to
 * before adding their own, so receivers can match them to it.
 */
package com.welsatix.acc;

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

/**
 * Downloads a file on the service's worker thread and reports its state
 * (downloading, progress, downloaded, cancelled, error) through local broadcasts.
 */
public class FileDownloader
        extends IntentService
{

	/**
	 * fromUri and timestamp describe the request now running; onStartCommand compares cancel
	 * requests against them from the main thread, hence volatile.
	 */
	private volatile String fromUri;
	/**
	 * Replaced for each download, so a cancel can reach the reporter of the current transfer.
	 */
	ProgressReporter reporter;
	private volatile long timestamp;
	/**
	 * Set by a matching cancel or by onDestroy; onHandleIntent reads it after downloadFile returns
	 * to choose the CANCELLED broadcast.
	 */
	private volatile boolean cancelled;
	LocalBroadcastManager broadcastManager;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * Returns the written file, the existing file when overwrite is false and it already exists,
	 * or null when an argument is null or an IOException was turned into an error broadcast.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent parentIntent) {
		if (fromUri != null && toPath != null) {
			File downloadedFile, toFile = new File(toPath);
			if (toFile.isDirectory()) {
				// When toPath is a directory, the file name comes from the URI, e.g. a URI ending
				// in /docs/report.pdf gives report.pdf inside that directory.
				String filename = URLUtil.guessFileName(fromUri, null, null);
				if (filename != null) {
					toFile = new File(toFile, filename);
				} else {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
			}
			if (!overwrite && toFile.exists()) {
				// No DOWNLOADING or progress broadcast is sent for this early return, but
				// onHandleIntent still broadcasts DOWNLOADED for it.
				return toFile;
			}
			downloadedFile = null;
			// A full Wi-Fi lock keeps the radio awake for the transfer; the finally block releases
			// it however the download ends.
			WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "App-FileDownloader");
			try {
				if (wifiLock != null) {
					// Without reference counting a single release undoes the acquire, and isHeld
					// guards the release in case acquire threw.
					wifiLock.setReferenceCounted(false);
					try {wifiLock.acquire();} catch (UnsupportedOperationException ex) {ex.printStackTrace();}
				}
				try {
					String downloadingToPath = toFile.getAbsolutePath();
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (parentIntent != null) {
						downloadingIntent.putExtras(parentIntent.getExtras());
					}
					downloadingIntent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
					downloadingIntent.putExtra("com.sampledev.acc.extra.TO_PATH", downloadingToPath);
					broadcastManager.sendBroadcast(downloadingIntent);
					// The reporter gets its own copy of the request intent and is stored in the
					// field before the transfer starts, so a cancel arriving mid-download can
					// reach it.
					reporter = new ProgressReporter(fromUri, new Intent(parentIntent));
					HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, reporter);
					downloadedFile = toFile;
				} catch (IOException ex) {
					ex.printStackTrace();
					// The exception message goes out as the error broadcast and downloadedFile
					// stays null, so no DOWNLOADED follows.
					broadcastError(fromUri, ex.getMessage(), parentIntent);
				}
			} finally {
				if (wifiLock != null && wifiLock.isHeld()) {wifiLock.release();}
			}
			return downloadedFile;
		} else {
			return null;
		}
	}

	private void broadcastCancelled(String fromUri, Intent parentIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.FileDownloader.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parentIntent != null) {
			intent.putExtras(parentIntent.getExtras());
		}
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String message, Intent parentIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.FileDownloader.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parentIntent != null) {
			intent.putExtras(parentIntent.getExtras());
		}
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.acc.extra.ERROR_MESSAGE", message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Bridges HttpDownloader progress callbacks to PROGRESS broadcasts; its cancelled flag is
	 * written from the main thread by onStartCommand or onDestroy.
	 */
	final class ProgressReporter implements HttpDownloader.ProgressListener {

		private String fromUri;
		private long totalBytes;
		private Intent intent;
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getProgressInterval() {
			// Five percent of the total with a floor of 2097152: a total of 100000000 gives
			// 5000000, while any total below 41943040, including an unset 0, gives 2097152.
			return Math.max((int) (0.05 * totalBytes), 2097152); // 0.05 = 5%
		}

		@Override
		public final boolean onProgress(final long now) {
			// Once cancelled, progress broadcasts stop and true is returned to the caller.
			if (!cancelled) {
				FileDownloader.this.broadcastProgress(fromUri, now, totalBytes, intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long total) {
			this.totalBytes = total;
		}

	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent parentIntent) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.acc.FileDownloader.broadcast.PROGRESS");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (parentIntent != null) {
			intent.putExtras(parentIntent.getExtras());
		}
		intent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
		intent.putExtra("com.sampledev.acc.extra.PROGRESS_BYTES", progressBytes);
		intent.putExtra("com.sampledev.acc.extra.TOTAL_BYTES", totalBytes);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Setting both flags lets a download still in progress see the cancellation through
		// onProgress.
		cancelled = true;
		ProgressReporter pr = reporter;
		if (pr != null) {
			pr.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Cancel intents are acted on in onStartCommand; here they only pass through the queue.
		if ("com.sampledev.acc.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}
		fromUri = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
		// A missing TIMESTAMP reads as 0, which onStartCommand treats as matching any cancel.
		timestamp = intent.getLongExtra("com.sampledev.acc.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.sampledev.acc.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.sampledev.acc.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.sampledev.acc.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an existing file is replaced unless the sender asks
		// otherwise.
		boolean overwrite = intent.getBooleanExtra("com.sampledev.acc.extra.OVERWRITE", true);
		if (fromUri != null && toPath != null) {
			File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
			// The cancel check comes first, so a cancelled download reports CANCELLED even if a
			// file was returned.
			if (cancelled) {
				broadcastCancelled(fromUri, intent);
			} else if (file != null) {
				String downloadedToPath = file.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction("com.sampledev.acc.FileDownloader.broadcast.DOWNLOADED");
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null) {
					downloadedIntent.putExtras(intent.getExtras());
				}
				downloadedIntent.putExtra("com.sampledev.acc.extra.FROM_URI", fromUri);
				downloadedIntent.putExtra("com.sampledev.acc.extra.TO_PATH", downloadedToPath);
				broadcastManager.sendBroadcast(downloadedIntent);
			}
		} else {
			// Reached when FROM_URI or TO_PATH is missing, so fromUri in this broadcast may be
			// null.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		while (true) {
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null && action.equals("com.sampledev.acc.FileDownloader.action.CANCEL")) {
					String uri = intent.getStringExtra("com.sampledev.acc.extra.FROM_URI");
					long cancelTimestamp = intent.getLongExtra("com.sampledev.acc.extra.TIMESTAMP", 0);
					// A cancel request older than the running download does not apply to it
					boolean timestampOk = (cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp);
					// A cancel without FROM_URI stops whatever is running, an empty URI matches
					// nothing, and otherwise the URI must equal the running one with agreeing
					// timestamps, e.g. with a running timestamp of 1000 a cancel stamped 900 is
					// ignored while 1000, 1200 or 0 cancels.
					if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && timestampOk)) {
						cancelled = true;
						ProgressReporter pr = reporter;
						if (pr != null) {
							pr.cancelled = true;
						}
						broadcastCancelled(fromUri, intent);
						// stopSelf without a start id stops the service even when further requests
						// are queued.
						stopSelf();
					}
					// Cancel intents are queued too, so the service still stops itself once its
					// queue is done; onHandleIntent ignores them.
					return super.onStartCommand(intent, flags, startId);
				}
			}
			break;
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
