/*
 * Tests three background lookups: StreamMetadataTask, which reads a stream server's status page,
 * AssetInfoTask, which reads the tags of an asset, and RemoteMetadataTask, which reads the tags
 * behind a URL. A local HttpServer stands in for the stream server, and Robolectric's metadata
 * shadow supplies the tags. setUp makes AsyncTask run doInBackground inline at execute(), while
 * onPostExecute still waits in the main looper. Nothing reaches the listener until the tests idle
 * that looper. Every callback lands in calls, so a test can compare both the content and the order
 * of the results.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {

    /**
     * Holds MediaData, TrackInfo, null, or "message code" strings from errors, in delivery order.
     */
    private final List<Object> calls = new ArrayList<>();
    private final StreamMetadataTask.ResultListener listener = new StreamMetadataTask.ResultListener() {
        public void onResult(MediaData data) {
            calls.add(data);
        }

        public void onError(String message, int code) {
            // Joining the message and the code into one string lets a whole sequence be checked
            // with a single list equality.
            calls.add(message + " " + code);
        }
    };
    private HttpServer server;
    private String streamUrl;

    @Before
    public void setUp() throws Exception {
        // doInBackground runs at execute(); the result waits in the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which the next lines read back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // Nothing is served at /stream itself. serve registers the status page at /7.html on this
        // same server, and the stream task reaches it from this URL.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(String body) {
        // Registers /7.html on the server that this test's setUp created; a second registration of
        // the same path on one server would throw, so each test calls this at most once.
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The Content-Length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }

    @Test
    public void statusPageGivesListenersBitrateAndSongTitle() {
        // Traced through the assertions: 12 current, 1 status, 30 peak, 100 max, 9 unique, 128
        // bitrate, and everything after the sixth comma is the title, so its own comma survives in
        // "Kolibri, Live - Pagi".
        serve("<html><body>12,1,30,100,9,128,Kolibri, Live - Pagi</body></html>");
        new StreamMetadataTask(listener).execute(streamUrl);
        // doInBackground has already run, but the result is still queued on the main looper.
        assertTrue(calls.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        MediaData data = (MediaData) calls.get(0);
        assertEquals(1, data.status);
        assertEquals(12, data.currentListeners);
        assertEquals(9, data.uniqueListeners);
        assertEquals(30, data.peakListeners);
        assertEquals(100, data.maxListeners);
        assertEquals(128, data.bitrate);
        assertEquals("Kolibri, Live - Pagi", data.getStreamTitle());
    }

    @Test
    public void unreadableServerOrOtherPageGivesErrorThenEmptyData() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The socket is closed at the end of the block, which leaves an address with nothing
            // listening on it.
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        new StreamMetadataTask(listener).execute(closed);
        serve("<html><body>Not found</body></html>");
        new StreamMetadataTask(listener).execute(streamUrl);
        shadowOf(Looper.getMainLooper()).idle();

        // Each failure gives onError and then onResult with empty data: -1 when the server cannot
        // be reached, and -3 when the page lacks the comma list. Both tasks ran inline, so their
        // callbacks follow the execute order.
        assertEquals(Arrays.asList(closed + " -1", MediaData.empty(), streamUrl + " -3", MediaData.empty()), calls);
    }

    @Test
    public void cancelledTaskCallsNothing() {
        serve("<html><body>12,1,30,100,9,128,Pagi</body></html>");
        // The background work has already run inline, but a cancelled AsyncTask calls onCancelled
        // instead of onPostExecute, so neither listener hears anything.
        new StreamMetadataTask(listener).execute(streamUrl).cancel(true);
        new AssetInfoTask(info -> calls.add(info)).execute(openTaggedAsset()).cancel(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTagsAreRead() {
        AssetFileDescriptor asset = openTaggedAsset();
        // The shadow finds tags by this key, so the task must open the same descriptor, offset and
        // length for the tags to be returned.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Kolibri");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kicau");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        new AssetInfoTask(info -> calls.add(info)).execute(asset);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Kolibri", info.artist);
        assertEquals("Kicau", info.album);
        assertEquals("2020", info.year);
    }

    @Test
    public void untaggedRemoteTrackGivesNull() {
        // No tags are registered for this URL in the shadow, so the task reports null and no
        // error.
        new RemoteMetadataTask(info -> calls.add(info)).execute(streamUrl);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList((Object) null), calls);
    }

    private static AssetFileDescriptor openTaggedAsset() {
        try {
            File file = File.createTempFile("track", ".mp3");
            file.deleteOnExit();
            // 64 zero bytes are enough because the shadow supplies the tags, and the length must
            // match the 64 given to the descriptor.
            Files.write(file.toPath(), new byte[64]);
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        } catch (IOException e) {
            // Turns an I/O failure into a test failure, since the callers cannot throw checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
