/*
 * Runs download requests on the IntentService worker thread, one intent at a time, and reports
 * each stage through local broadcasts that carry the request's own extras. onHandleIntent reads
 * the extras and calls startDownload, which resolves the target file, holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and hands a DownloadProgressReporter to HttpFetcher.fetch. Afterwards
 * onHandleIntent broadcasts DOWNLOADED, CANCELLED or ERROR. Cancel intents are acted on in
 * onStartCommand on the main thread by setting the cancelled flags that the worker and the
 * reporter read. broadcaster is set in onCreate before any broadcast is sent.
 */
package com.sellarex.KicauBurungKolibri;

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
    /**
     * Set on the main thread by onDestroy or an accepted cancel, and read by the worker after
     * startDownload returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * URL and timestamp of the request being handled; onHandleIntent writes them and
     * onStartCommand compares incoming cancel requests against them.
     */
    private volatile String downloadUrl;
    private volatile long timestamp;
    /**
     * Reporter for the latest download; onStartCommand and onDestroy set its cancelled flag, which
     * reaches HttpFetcher through onProgress.
     */
    DownloadProgressReporter progressListener;
    LocalBroadcastManager broadcaster;

    /**
     * Turns HttpFetcher callbacks into PROGRESS broadcasts and hands the cancelled flag back as
     * the return value of onProgress.
     */
    final class DownloadProgressReporter implements HttpFetcher.ProgressListener {
        boolean cancelled;
        private long totalBytes;
        private String url;
        private Intent requestIntent;

        DownloadProgressReporter(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int bufferSize()
        {
            // Chunk size is 5% of the total with BUFFER_SIZE as the floor: a 100 MB total gives 5
            // MB, a 10 MB total gives 0.5 MB and so falls back to 2 MB, and a total still at 0
            // gives 2 MB.
            return Math.max(BUFFER_SIZE, (int) (0.05D * totalBytes));
        }

        @Override
        public final boolean onProgress(long progress)
        {
            // Once cancelled, no further progress is broadcast, and the flag is returned to the
            // fetcher.
            if (!cancelled) {
                // Fire off broadcast
                Intent intent = new Intent();
                intent.setAction(NAMESPACE + "FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add original parameters to the intent
                if (requestIntent != null) {
                    // Request extras go in first so the keys added after them replace any of the
                    // same name; the other broadcasts follow the same order.
                    intent.putExtras(requestIntent);
                }
                intent.putExtra(NAMESPACE + "extra.FROM_URI", url);
                intent.putExtra(NAMESPACE + "extra.PROGRESS_BYTES", progress);
                // TOTAL_BYTES stays 0 until HttpFetcher reports a size through setTotalBytes.
                intent.putExtra(NAMESPACE + "extra.TOTAL_BYTES", totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }


    private static final String NAMESPACE = "com.sellarex.KicauBurungKolibri.";

    /**
     * 2 MB floor for the reporter's buffer size.
     */
    private static final int BUFFER_SIZE = 2 * 1024 * 1024;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Downloads the file, broadcasting its progress and any error.
     *
     * @param fromUrl URL of the file to download
     * @param toPath Full path to save file to
     * @param acceptHeader Optional accept-header to send to server
     * @param unacceptableMimeTypes Optional collection of mime-types we do not accept
     * @param overwrite Whether we should overwrite existing file
     * @param requestIntent Intent that caused this action (to be returned back in broadcasts)
     *
     * @return File that we downloaded to, or null if the download failed
     */
    private File startDownload(
            String fromUrl,
            String toPath,
            String acceptHeader,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent requestIntent) {
        // A null URL or path skips everything and returns null with no broadcast; onHandleIntent
        // has already rejected that case.
        if (fromUrl != null && toPath != null) {
            File file = new File(toPath);
            // For an existing directory the name comes from the URL, so a URL ending in /song.mp3
            // saves as toPath/song.mp3.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUrl, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            // Are we supposed to overwrite existing file?
            if (!overwrite && file.exists()) {
                // No, return file
                return file;
            }

            // Keeps Wi-Fi fully on for the transfer; the lock is not reference counted, so the
            // single release in finally drops it.
            WifiManager.WifiLock wifiLock = ((WifiManager)
                    getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(
                    WifiManager.WIFI_MODE_FULL,
                    "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        // Continue the download without the lock
                        ex.printStackTrace();
                    }
                }

                String filepath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(NAMESPACE + "FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Add original parameters to the intent
                if (requestIntent != null) {
                    intent.putExtras(requestIntent);
                }
                intent.putExtra(NAMESPACE + "extra.FROM_URI", fromUrl);
                intent.putExtra(NAMESPACE + "extra.TO_PATH", filepath);
                // DOWNLOADING is sent before the fetch begins and carries the resolved absolute
                // path.
                broadcaster.sendBroadcast(intent);

                // A new reporter per download replaces the field that the cancel paths reach, and
                // it gets its own copy of the request intent.
                progressListener = new DownloadProgressReporter(fromUrl, new Intent(requestIntent));
                HttpFetcher.fetch(
                        fromUrl,
                        file,
                        acceptHeader,
                        unacceptableMimeTypes,
                        progressListener);
                // Reached only when fetch returns without throwing; onHandleIntent checks
                // cancelled first, so a file returned after a cancel is not reported as
                // DOWNLOADED.
                return file;

            } catch (IOException ex) {
                ex.printStackTrace();
                // An IOException becomes an ERROR broadcast and a null result, after which
                // onHandleIntent sends nothing more unless cancelled is set.
                broadcastError(fromUrl, ex.getMessage(), requestIntent);
            } finally {
                // Released in finally so the lock is dropped on success, on an IO failure and on
                // any unchecked exception.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    private void broadcastCancelled(String fromUrl, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(NAMESPACE + "FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add original parameters to the intent
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(NAMESPACE + "extra.FROM_URI", fromUrl);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUrl, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction(NAMESPACE + "FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Add original parameters to the intent
        if (requestIntent != null) {
            intent.putExtras(requestIntent);
        }
        intent.putExtra(NAMESPACE + "extra.FROM_URI", fromUrl);
        intent.putExtra(NAMESPACE + "extra.ERROR_MESSAGE", errorMessage);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before onStartCommand and onHandleIntent, so every broadcast finds the
        // manager set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // onDestroy runs on the main thread while the worker may still be inside a download, so
        // these flags make the worker and reporter treat it as cancelled.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; the queued copy is not a download request.
        if ((NAMESPACE + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        // Get the parameters
        downloadUrl = intent.getStringExtra(NAMESPACE + "extra.FROM_URI");
        // A missing timestamp reads as 0, which turns off the age check in onStartCommand.
        timestamp = intent.getLongExtra(NAMESPACE + "extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra(NAMESPACE + "extra.TO_PATH");
        String acceptHeader = intent.getStringExtra(NAMESPACE + "extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                NAMESPACE + "extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(NAMESPACE + "extra.OVERWRITE", true);

        // Both URL and target path are required; otherwise ERROR is broadcast, possibly with a
        // null URL.
        if (downloadUrl != null && toPath != null) {
            // Start download
            File requestedFile = startDownload(
                    downloadUrl,
                    toPath,
                    acceptHeader,
                    unacceptableMimeTypes,
                    overwrite,
                    intent);

            // cancelled is tested before the result, so a cancel during the fetch takes precedence
            // over a returned file.
            if (cancelled) {
                // Download has been cancelled
                broadcastCancelled(downloadUrl, intent);
            } else if (requestedFile != null) {

                // Broadcast back result
                Intent result = new Intent();
                result.setAction(NAMESPACE + "FileDownloader.broadcast.DOWNLOADED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                // Add original parameters to the intent
                if (intent != null) {
                    result.putExtras(intent);
                }
                result.putExtra(NAMESPACE + "extra.FROM_URI", downloadUrl);
                result.putExtra(NAMESPACE + "extra.TO_PATH", requestedFile.getAbsolutePath());
                broadcaster.sendBroadcast(result);
            }
        } else {
            // Invalid parameters
            broadcastError(downloadUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the running
        // download instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(NAMESPACE + "FileDownloader.action.CANCEL")) {
                    String cancelUrl = intent.getStringExtra(NAMESPACE + "extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra(NAMESPACE + "extra.TIMESTAMP", 0);
                    // Ignore cancel requests older than the running download
                    boolean ok = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                    // A cancel with no URL stops whatever is running; with a URL it must be
                    // non-empty, match the current download and pass the age check.
                    if (cancelUrl == null || (cancelUrl.length() > 0 && cancelUrl.equals(downloadUrl) && ok)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        broadcastCancelled(downloadUrl, intent);
                        // stopSelf ends the service, and onDestroy then sets the same flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents are still passed on and queued; onHandleIntent returns early for them.
        return super.onStartCommand(intent, flags, startId);
    }
}
