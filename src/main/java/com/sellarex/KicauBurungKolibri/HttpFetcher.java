/*
 * Streams a URL's body into a temp file beside the target, in buffer-sized chunks. After each
 * chunk it reports the byte count to a ProgressListener, which can stop the download. A finally
 * block deletes the temp file and disconnects on every path except a complete download that has
 * been renamed onto the target.
 */
package com.sellarex.KicauBurungKolibri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL to a file over HTTP(S). */
final class HttpFetcher {
    /** Told the total, then the bytes written so far after each chunk; returning true stops the download. */
    interface ProgressListener {
        int bufferSize();

        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private HttpFetcher() {
    }

    /**
     * Writes the body to file + ".tmp" and moves it onto the file once complete, so a failed or
     * stopped download leaves no partial file under the final name.
     *
     * @throws IOException on a network or file error, or when the response's content type is one
     *         of unacceptableMimeTypes
     */
    static void fetch(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                      ProgressListener progressListener) throws IOException {
        // The connection is opened before the try, so a bad URL throws with no temp file and
        // nothing to clean up.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File tempFile = new File(file.getPath() + ".tmp");
        boolean complete = false;
        try {
            if (acceptHeader != null && acceptHeader.length() > 0) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // HttpURLConnection throws IOException here for error statuses (400 and above), so an
            // error page never reaches the file.
            InputStream in = connection.getInputStream();
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Drops parameters and case before matching, so "Text/HTML; charset=UTF-8" is
                // compared as "text/html".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        in.close();
                        throw new IOException("Unacceptable content type " + contentType + " from " + url);
                    }
                }
            }
            // getContentLength is -1 when the server sends no length, so the listener must accept
            // -1 as "unknown".
            progressListener.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[progressListener.bufferSize()];
            OutputStream out = new FileOutputStream(tempFile);
            try {
                long bytes = 0;
                int read = 0;
                // read becomes -1 only at end of stream, which ends the outer loop after the final
                // partial chunk has been written.
                while (read >= 0) {
                    // Fills the buffer before each report, so progress comes in chunks of its size.
                    int filled = 0;
                    // With an 8192-byte buffer and a 20000-byte body, the listener sees 8192, then
                    // 16384, then 20000.
                    while (filled < buffer.length && (read = in.read(buffer, filled, buffer.length - filled)) >= 0) {
                        filled += read;
                    }
                    if (filled > 0) {
                        out.write(buffer, 0, filled);
                        bytes += filled;
                        if (progressListener.onProgress(bytes)) {
                            // A stop request returns before the rename, so complete stays false:
                            // the streams close, the temp file is deleted and the target is left
                            // untouched.
                            return;
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // renameTo fails, for example, when the target cannot be replaced. That failure counts
            // as an error, and the temp file is then deleted below.
            if (!tempFile.renameTo(file)) {
                throw new IOException("Unable to move " + tempFile + " to " + file);
            }
            complete = true;
        } finally {
            // Reached on exceptions, on an unacceptable type and on a stop request, so no ".tmp"
            // file outlives the call.
            if (!complete) {
                tempFile.delete();
            }
            connection.disconnect();
        }
    }
}
