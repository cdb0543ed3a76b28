/*
 * Checks Playlist and AudioItem on their own, without any manager. It covers PlaylistExpander
 * turning remote playlist entries into tracks fetched from a local HTTP server, and cancelling
 * such a fetch from another thread. It also covers the asset playlists built from the shipped
 * arrays, the play order under shuffle and repeat modes, and an AudioItem's round trip through a
 * Parcel. serve() starts a server on a free loopback port whose handler can block until the
 * release latch is counted down. stopServer counts it down after every test, so no handler thread
 * stays waiting.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the playlist jobs rest on: expansion, play order, the shipped data, and AudioItem. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A handler served with a latch waits on this one for up to ten seconds, so a held fetch is
     * freed when the test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves each path's body (paths and bodies alternate); with a latch, answers only after the test ends. */
    private String serve(final CountDownLatch requested, final String... pathsAndBodies) throws IOException {
        // Port 0 lets the system pick a free port, which the returned base address carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // With a latch, the handler signals that the request arrived and then holds its
                // answer until release, so the test can act while the fetch is in progress.
                if (requested != null) {
                    requested.countDown();
                    try {
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // When interrupted, the handler returns without sending any response.
                        return;
                    }
                }
                // Paths and bodies alternate, so a path found at index at has its body at at + 1;
                // for example /birds.pls at 2 gives the body at 3.
                int at = java.util.Arrays.asList(pathsAndBodies).indexOf(exchange.getRequestURI().getPath());
                boolean found = at != -1;
                byte[] bytes = found ? pathsAndBodies[at + 1].getBytes("UTF-8") : new byte[0];
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static Playlist.PlaylistExpander expander(String... filesAndTypes) {
        // Arguments alternate file and type, so an odd final argument is dropped; titles double as
        // descriptions and read t0, t1 and so on.
        int n = filesAndTypes.length / 2;
        String[] files = new String[n], types = new String[n], titles = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
            titles[i] = "t" + i;
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio/playlist");
        return expander.addTracks(files, titles, titles, types);
    }

    @Test
    public void expanderReplacesRemotePlaylistsByTheirTracks() throws Exception {
        String base = serve(null, "/birds/list", "#EXTM3U\n#EXTINF:12,Kolibri\npagi.mp3\nhttp://example.org/sore.mp3\n",
                "/birds.pls", "[playlist]\nFile1=http://example.org/a.mp3\nTitle1=Satu\nFile2=b.mp3\nNumberOfEntries=2\n");
        // The list between the asset and the remote track expands in place into its two entries,
        // giving 1 + 2 + 1 = 4 tracks.
        Playlist m3u = expander("a.wav", "asset", base + "/birds/list", "playlist", "http://example.org/x.mp3", "remote").build();
        assertEquals("id", m3u.id);
        assertEquals("Audio/playlist", m3u.folder);
        assertEquals(4, m3u.size());
        assertTrue(m3u.getItem(0).isAsset());
        // The #EXTINF line supplies the title of the entry that follows it.
        assertEquals("Kolibri", m3u.getItem(1).title);
        // A relative entry resolves against the list's own address, so /birds/list gives
        // /birds/pagi.mp3.
        assertEquals(base + "/birds/pagi.mp3", m3u.getItem(1).uri);
        assertEquals("http://example.org/sore.mp3", m3u.getItem(2).uri);
        assertTrue(m3u.getItem(2).isDownloadable());
        // The remote track after the expansion keeps the title of its input position, t2.
        assertEquals("t2", m3u.getItem(3).title);

        Playlist pls = expander(base + "/birds.pls", "remote").build();
        assertEquals(2, pls.size());
        assertEquals("Satu", pls.getItem(0).title);
        // b.mp3 resolves against /birds.pls to the server root.
        assertEquals(base + "/b.mp3", pls.getItem(1).uri);

        // A 404 for the list makes build return null rather than a shorter playlist.
        assertNull(expander(base + "/missing.m3u", "stream").build());
    }

    @Test
    public void expanderCancelStopsARunningFetch() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        String base = serve(requested, "/slow.m3u", "x.mp3\n");
        final Playlist.PlaylistExpander expander = expander(base + "/slow.m3u", "playlist");
        // Starts non-null so that assertNull proves build itself returned null.
        final Playlist[] result = {shipped()};
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = expander.build();
            }
        });
        worker.start();
        // Waiting for the request means the fetch is in progress when cancel runs, since the
        // handler is holding its answer.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());
        expander.cancel();
        // The timeout keeps a fetch that ignores cancel from hanging the test; isAlive then fails
        // instead.
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertNull(result[0]);
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
    }

    private Playlist shipped() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio200521/playlist_0";
        builder.id = "Audio200521";
        return builder.addTracks(app, R.array.Audio200521_track_files, R.array.Audio200521_track_titles,
                R.array.Audio200521_track_descriptions, R.array.Audio200521_track_types).build();
    }

    @Test
    public void shippedArraysBuildAssetPlaylistsThatOpen() throws Exception {
        int[][] arrays = {
                {R.array.Audio200521_track_types, R.array.Audio200521_track_files},
                {R.array.Audio200563_track_types, R.array.Audio200563_track_files},
                {R.array.Audio200575_track_types, R.array.Audio200575_track_files},
                {R.array.Audio200594_track_types, R.array.Audio200594_track_files}};
        for (int[] screen : arrays) {
            // No shipped array names a remote playlist, so no screen needs expanding.
            assertFalse(Playlist.isExpandable(app, screen[0], screen[1]));
        }
        Playlist playlist = shipped();
        assertEquals(3, playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.isAsset() && !item.isDownloadable() && !item.hasShareableUri() && !item.type.isLiveStream());
            // Each uri is a file name under the playlist's folder in the assets, and it must open
            // with a positive length.
            assertTrue(app.getAssets().openFd(playlist.folder + "/" + item.uri).getLength() > 0);
        }
        assertEquals(1, playlist.indexOfUri(playlist.getTrackUri(1)));
        assertEquals(-1, playlist.indexOfUri("none.wav"));
        assertEquals(2, playlist.indexOf(shipped().getItem(2)));
        // A second build is the same playlist by isSameAs, while hasSameContents answers false for
        // it.
        assertTrue(playlist.isSameAs(shipped()) && !playlist.hasSameContents(shipped()));
        // For a remote track the extension matches in any case, while an asset is never a remote
        // playlist, even one ending in m3u.
        assertTrue(Playlist.isRemotePlaylist(AudioItem.TrackType.REMOTE, "http://h/a.PLS"));
        assertFalse(Playlist.isRemotePlaylist(AudioItem.TrackType.ASSET, "a.m3u"));
    }

    @Test
    public void advanceAndPreviousFollowTheShuffleOrderAndRepeatMode() {
        Playlist playlist = shipped();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order {2, 0, 1}, shuffled play visits index 2, then 0, then 1.
        playlist.order = new int[]{2, 0, 1};
        // A manual advance here lands on the first of the order, 2, and previous at the start of
        // the order stays on 2.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        // Two ended tracks walk 2 to 0 to 1.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.sharesOrderWith(playlist) && !playlist.sharesOrderWith(shipped()));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the track when it ends, but a manual advance past 1, the last in the
        // order, gives -1.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Under ALL_TRACKS, an ended track at 1 wraps to the order's start, 2, and previous from 2
        // wraps back to 1.
        playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(0);
        // In sequential play, previous from 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.shuffle();
        boolean[] seen = new boolean[3];
        // After shuffle, marking each index of the order checks that all of 0, 1 and 2 are still
        // there.
        for (int index : playlist.order) {
            seen[index] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByUriAndTitle() {
        AudioItem item = new AudioItem("Kolibri", "http://example.org/a.mp3", "pagi", AudioItem.TrackType.STREAM);
        item.artist = "burung";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        // writeParcelable stores the class name, so reading it back needs the class loader to
        // rebuild the item.
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals("burung", copy.artist);
        // A STREAM item counts as a live stream, downloadable, and shareable by its URI.
        assertTrue(copy.type.isLiveStream() && copy.isDownloadable() && copy.hasShareableUri());
        assertFalse(item.isSameAs(null) || item.isSameAs(AudioItem.empty()) || AudioItem.areSame(null, item));
        // areSame treats two nulls as the same, and a null against an item as different.
        assertTrue(AudioItem.areSame(null, null) && AudioItem.empty().isSameAs(AudioItem.empty()));
    }
}
