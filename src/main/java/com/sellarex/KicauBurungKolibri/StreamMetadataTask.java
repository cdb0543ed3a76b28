/*
 * Turns a stream URL into a MediaData in two phases. doInBackground fetches and parses the status
 * page, saving the URL and an error code in fields. onPostExecute, on the main thread, reads those
 * fields to report. A null from doInBackground always comes with errorCode set to -1 or -3.
 */
package com.sellarex.KicauBurungKolibri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (/7.html at the stream's host and port) of a live stream. Its
 * body holds CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE,
 * where the song title may itself hold commas.
 */
class StreamMetadataTask extends LoadTask<String, MediaData> {

    /**
     * Called on the main thread. On failure onError comes first, with the stream URL and -1 (the
     * server could not be read) or -3 (the page is not a status page), then onResult with
     * {@link MediaData#empty()}.
     */
    interface ResultListener {
        void onResult(MediaData data);

        void onError(String message, int code);
    }

    private final ResultListener listener;
    private String streamUrl;
    private int errorCode;

    StreamMetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaData doInBackground(String... urls) {
        streamUrl = urls[0];
        String page;
        try {
            URL stream = new URL(streamUrl);
            // The port is copied as is; a stream URL without one has port -1, which URL treats as
            // the protocol's default. The stream's own path and query are dropped.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to a client that is not a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                page = body.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
        // Tags are stripped, and the limit of 7 keeps commas inside the title:
        // <body>12,1,40,100,30,128,A - B, Live</body> gives 12 listeners, status 1, peak 40, max
        // 100, unique 30, bitrate 128 and title A - B, Live.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length == 7) {
            try {
                // The title is kept untrimmed; only the numbers are trimmed, so spaces around them
                // still parse.
                MediaData data = new MediaData(fields[6]);
                data.currentListeners = Integer.parseInt(fields[0].trim());
                data.status = Integer.parseInt(fields[1].trim());
                data.peakListeners = Integer.parseInt(fields[2].trim());
                data.maxListeners = Integer.parseInt(fields[3].trim());
                data.uniqueListeners = Integer.parseInt(fields[4].trim());
                data.bitrate = Integer.parseInt(fields[5].trim());
                return data;
            } catch (NumberFormatException e) {
                // Not a number where the status page has one: some other page.
            }
        }
        errorCode = -3;
        return null;
    }

    @Override
    protected void onPostExecute(MediaData data) {
        if (data == null) {
            listener.onError(streamUrl, errorCode);
            data = MediaData.empty();
        }
        listener.onResult(data);
    }
}
