/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED.
 * Each broadcast first copies the extras of the intent that caused it, so receivers can match it
 * to their own request. Cancel intents are handled on the main thread in onStartCommand, which
 * sets cancelRequested and the cancelled flag of the current DownloadProgressListener. onProgress
 * hands that flag back to its caller as its return value. The volatile fields carry the running
 * download's URI and timestamp between the worker thread and onStartCommand.
 */
package com.mivorio.dev601399.app1014738;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
    extends IntentService
{
    /**
     * Set by a matching cancel or by onDestroy, and never reset in this class, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Written on the worker thread when a download starts and read on the main thread by
     * onStartCommand to decide whether a cancel targets it.
     */
    private volatile String downloadUri;
    /**
     * Request time of the current download; 0 means none was given and disables the stale-cancel
     * check.
     */
    private volatile long requestTimestamp;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced for each download and flagged by both cancel paths, so the running transfer sees
     * the cancel at its next progress callback.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent arrives, so every broadcast helper below can rely on
		// this being set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() {
	    // Sets both flags so that a transfer still running reports cancellation at its next
	    // progress callback.
	    cancelRequested = true;
	    if (progressListener != null) {
	        progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel is handled in onStartCommand; its queued copy has nothing left to do.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Kept in a field rather than a local so that onStartCommand can compare a cancel's URI
        // with it.
        downloadUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing target file is downloaded again.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (downloadUri != null && filePath != null) {
			final File downloadFile = downloadFile(downloadUri, filePath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel takes priority over a returned file, so no DOWNLOADED broadcast follows a
            // cancel. onStartCommand has already broadcast CANCELLED.
            if (cancelRequested) {
                return;
            }

            // A null result means downloadFile already sent an ERROR broadcast, so nothing more is
            // sent here.
            if (downloadFile != null) {
                final String fromUri = downloadUri;
                final String toPath = downloadFile.getAbsolutePath();
                final Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
			// downloadUri may be null here, so the ERROR broadcast can carry a null FROM_URI.
			broadcastError(downloadUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel is stale only when both timestamps are set and the cancel's is older: a
				// cancel at 100 against a request at 200 is ignored, while 0 on either side, or
				// 200 against 100, passes.
				final boolean timestampValid = !(timestamp != 0 && requestTimestamp != 0 && timestamp < requestTimestamp);
				// A cancel with no URI stops whatever is running; one with a URI must be
				// non-empty, match the current download and pass the timestamp check.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(downloadUri) && timestampValid)) {
					cancelRequested = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					// The CANCELLED broadcast carries the running download's URI, but its other
					// extras come from the cancel intent, not from the original request.
					broadcastCancelled(downloadUri, intent);
					stopSelf();
				}
            }
        }

        // Passing the intent to super also queues the cancel intent itself; onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Resolves the target file, broadcasts DOWNLOADING, streams the response into the file while
     * holding a Wi-Fi lock, and returns the file. On an IOException it broadcasts ERROR and
     * returns null.
     */
    private File downloadFile(String fromUri, String toPath,
							  String acceptHeader, Collection<String> unacceptableMimeTypes,
							  boolean overwrite, Intent sourceIntent)
    {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);
        // For a directory the name is guessed from the URL, for example a URL ending in
        // /report.pdf saved to /sdcard/Download gives /sdcard/Download/report.pdf.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // The caller still broadcasts DOWNLOADED for this existing file, with no DOWNLOADING
        // broadcast before it.
        if (!overwrite && file.exists()) {
            return file;
        }

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // With reference counting off, the single release in finally fully frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // This device does not support Wifi Locks, so ignore this.
                    e.printStackTrace();
                }
            }

            final String filePath = file.getAbsolutePath();

            final Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                intent.putExtras(sourceIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, filePath);
            localBroadcastManager.sendBroadcast(intent);

			// The copied source intent supplies the extras for each PROGRESS broadcast of this
			// download.
			progressListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
			// A local copy keeps this transfer bound to its own listener even if the field is
			// later replaced.
			final DownloadProgressListener listener = progressListener;
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			final HttpURLConnection connection = HttpUtil.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// The content-type rejection is thrown as a FileNotFoundException, which is an
				// IOException, so it goes out through the same ERROR broadcast as network
				// failures.
				if (unacceptableMimeTypes != null && HttpUtil.isUnacceptableContentType(connection, unacceptableMimeTypes)) {
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpUtil.downloadToFile(connection, file, listener);
			}
			return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes EXTRA_ERROR_MESSAGE in the ERROR broadcast.
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        }
		finally {
            // Released only when held, which skips devices where acquire threw.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Request extras are copied first and FROM_URI and ERROR_MESSAGE put after them, so these two
     * override any keys of the same name from the request.
     */
    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (sourceIntent != null) {
			intent.putExtras(sourceIntent.getExtras());
		}
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Turns progress callbacks into PROGRESS broadcasts, and sends the cancel flag back to the
     * caller through the return value of onProgress.
     */
    final class DownloadProgressListener
            implements HttpUtil.ProgressListener
    {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        DownloadProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getProgressInterval() {
            // At least 2MB, or 5% of the total if that is larger.
            double chunk = (double)totalBytes * 0.05;
            // For 104857600 bytes, 5% is 5242880, which is returned; for 10485760 bytes, 5% is
            // 524288, so 2097152 wins, as it also does when the length is 0 or unknown.
            return Math.max(((int)chunk), 2097152);
        }

        @Override
        public final void onContentLength(long contentLength) {
            // Until this is called, totalBytes stays 0 and PROGRESS broadcasts carry a total of 0.
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
			// After a cancel no more PROGRESS broadcasts are sent, and true is returned on every
			// later call.
			if (!cancelled) {
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if (sourceIntent != null) {
					intent.putExtras(sourceIntent.getExtras());
				}
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				localBroadcastManager.sendBroadcast(intent);
			}
            return cancelled;
        }
    }

    // Intent actions and extra keys
    public static final String ACTION_CANCEL                    = "com.mivorio.dev601399.app1014738.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING            = "com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS               = "com.mivorio.dev601399.app1014738.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED             = "com.mivorio.dev601399.app1014738.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR                  = "com.mivorio.dev601399.app1014738.FileDownloader.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED              = "com.mivorio.dev601399.app1014738.FileDownloader.broadcast.CANCELLED";

    /**
     * Used both in requests and in every broadcast; in broadcasts it overrides the value copied
     * from the request extras.
     */
    public static final String EXTRA_FROM_URI                   = "com.mivorio.dev601399.app1014738.extra.FROM_URI";
    /**
     * A cancel carrying an older value than the running request is ignored by onStartCommand.
     */
    public static final String EXTRA_TIMESTAMP                   = "com.mivorio.dev601399.app1014738.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH                    = "com.mivorio.dev601399.app1014738.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER              = "com.mivorio.dev601399.app1014738.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES    = "com.mivorio.dev601399.app1014738.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE                  = "com.mivorio.dev601399.app1014738.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE              = "com.mivorio.dev601399.app1014738.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES             = "com.mivorio.dev601399.app1014738.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES                = "com.mivorio.dev601399.app1014738.extra.TOTAL_BYTES";
}
