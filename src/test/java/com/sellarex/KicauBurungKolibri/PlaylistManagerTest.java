/*
 * Drives the Audio200575 playlist manager directly through onHandleIntent with LOAD, SAVE, EXPAND
 * and CANCEL intents, then checks three things: the local broadcasts it sends back, the current
 * playlist it keeps in static state, and the status it stores in shared preferences. A receiver
 * registered before each test collects every broadcast in arrival order. So run() can return the
 * last one, and a test can look one further back for the broadcast before it. The current playlist
 * is static, so each test clears it first, and the cross-screen test clears each manager's copy
 * after its round.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The jobs of a playlist manager, through its intents as the Audio200575 screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    /**
     * Actions, broadcasts and extras are plain concatenations, so a job is ACTION plus a name such
     * as LOAD, and a broadcast is compared as BROADCAST plus a name such as PLAYLIST_SAVED.
     */
    private static final String ACTION = P + "Audio200575.PlaylistManager.action.";
    private static final String BROADCAST = P + "Audio200575.PlaylistManager.broadcast.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The file every job names; the tests reach it through the app's private files with
     * openFileOutput and getFileStreamPath.
     */
    private static final String FILE = "Audio200575_playlist.json";
    private static final String SCREEN = P + "Audio200575";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper, so nothing new appears in it until the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; any other broadcast from the manager is not seen
        // by the tests.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        // A filter matches only if it holds every category the intent carries, so adding the
        // default category keeps broadcasts that carry it from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The static current playlist outlives a test, so it is cleared before each one.
        Audio200575_PlaylistManager.setCurrentPlaylist(null);
    }

    private static Intent intent(String action) {
        // Every job intent names the manager class and carries the file name, which the SAVE and
        // NOT_LOADED broadcasts echo back.
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(), Audio200575_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private static Intent load(long maxAgeMillis) {
        // Maximum age in milliseconds; 86400000 is one day, and the tests also use 1 and 0.
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    /** Runs the intents on one manager as its worker thread would, and returns the last broadcast. */
    private Intent run(Intent... intents) {
        // A fresh manager per call, with the intents handled in order on the test thread, so their
        // broadcasts queue on the main looper.
        Audio200575_PlaylistManager manager = Robolectric.setupService(Audio200575_PlaylistManager.class);
        for (Intent intent : intents) {
            manager.onHandleIntent(intent);
        }
        // Delivers the queued broadcasts; if none arrived, the get below fails with an index
        // error.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Playlist screenPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio200575/playlist_2";
        builder.id = SCREEN;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        return builder.addTracks(app, R.array.Audio200575_track_files, R.array.Audio200575_track_titles,
                R.array.Audio200575_track_descriptions, R.array.Audio200575_track_types).build();
    }

    @Test
    public void saveThenLoadWithinMaxAgeMakesTheSavedPlaylistCurrent() {
        Playlist saved = screenPlaylist();
        // Shuffling and moving to index 2 give the saved file an order and position that a newly
        // built playlist lacks, so the load can show they come back.
        saved.shuffle();
        saved.setCurrentIndex(2);
        Audio200575_PlaylistManager.setCurrentPlaylist(saved);
        Intent done = run(intent("SAVE"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", done.getAction());
        assertEquals(FILE, done.getStringExtra(EXTRA + "FILENAME"));

        // Cleared so that getCurrentPlaylist below returns what LOAD read, not the object set
        // before the save.
        Audio200575_PlaylistManager.setCurrentPlaylist(null);
        done = run(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_LOADED", done.getAction());
        assertEquals(saved.id, done.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Audio200575_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Audio200575/playlist_2", loaded.folder);
        assertEquals(3, loaded.size());
        assertTrue(loaded.getItem(1).isSameAs(saved.getItem(1)));
        assertEquals(2, loaded.getCurrentIndex());
        assertArrayEquals(saved.order, loaded.order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // A load within the age leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio200575_PlaylistManager.readStatus(app));
    }

    @Test
    public void missingStaleOrBrokenFileIsNotLoaded() throws Exception {
        // Nothing has been saved in this test, so the file is absent and the status is NOT_FOUND.
        Intent done = run(load(86400000L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", done.getAction());
        assertEquals("NOT_FOUND", done.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILE, done.getStringExtra(EXTRA + "FILENAME"));

        Audio200575_PlaylistManager.setCurrentPlaylist(screenPlaylist());
        run(intent("SAVE"));
        // Sleeping 20 ms makes the just-saved file older than the 1 ms maximum, so the load
        // reports STALE.
        Thread.sleep(20);
        done = run(load(1L));
        assertEquals(BROADCAST + "PLAYLIST_NOT_LOADED", done.getAction());
        assertEquals("STALE", done.getStringExtra(EXTRA + "STATUS"));

        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        // A cut-off JSON object makes the file unreadable, which reports ERROR_LOADING.
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        done = run(load(0L));
        assertEquals("ERROR_LOADING", done.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandOfTheScreenArraysBroadcastsAndSaves() {
        // As the screen does: an empty playlist with the name, id and modes, then EXPAND.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.name = "Audio200575/playlist_2";
        builder.id = SCREEN;
        Audio200575_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent expand = intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio200575_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio200575_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio200575_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio200575_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING the last broadcast is the save, and the one before it the
        // expansion.
        Intent saved = run(expand);
        Intent expanded = broadcasts.get(broadcasts.size() - 2);
        assertEquals(BROADCAST + "PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals(SCREEN, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(BROADCAST + "PLAYLIST_SAVED", saved.getAction());
        Playlist playlist = Audio200575_PlaylistManager.getCurrentPlaylist();
        // The empty playlist gains the screen's three tracks and keeps its name.
        assertEquals(3, playlist.size());
        assertEquals("Audio200575/playlist_2", playlist.name);
        assertTrue(app.getFileStreamPath(FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio200575_PlaylistManager.readStatus(app));
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToTheRunningPlayer() {
        // One player stays created through the loop, so each manager must find this running
        // service and hand it its expanded playlist.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Pairs of extra prefix and field suffix, so FILES fills the extra ending FILES_RES_ID
        // from R.array's field named with the screen and _track_files.
        String[][] arrays = {{"FILES", "files"}, {"TITLES", "titles"}, {"DESCRIPTIONS", "descriptions"}, {"TRACK_TYPES", "types"}};
        for (String screen : new String[] {"Audio200521", "Audio200563", "Audio200575", "Audio200594"}) {
            // Each screen's manager is found by name, because the class is known only here at run
            // time.
            Class<?> type = ReflectionHelpers.loadClass(getClass().getClassLoader(), P + screen + "_PlaylistManager");
            Playlist.Builder builder = new Playlist.Builder(app);
            builder.name = screen;
            builder.id = P + screen;
            Playlist base = builder.build();
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, base));
            // The player holds the same base object, and assertSame below checks that it ends up
            // holding the expanded playlist instead.
            player.get().setPlaylist(base);
            // Unlike intent(), this intent names no component and no file, and it does not ask for
            // a save.
            Intent expand = new Intent(P + screen + ".PlaylistManager.action.EXPAND");
            for (String[] array : arrays) {
                expand.putExtra(EXTRA + array[0] + "_RES_ID", (int) ReflectionHelpers.getStaticField(R.array.class, screen + "_track_" + array[1]));
            }
            Object manager = Robolectric.buildService(type.asSubclass(android.app.Service.class)).create().get();
            // Called reflectively since the manager's type is only a loaded Class.
            ReflectionHelpers.callInstanceMethod(manager, "onHandleIntent", ClassParameter.from(Intent.class, expand));
            shadowOf(Looper.getMainLooper()).idle();

            Playlist expanded = ReflectionHelpers.callStaticMethod(type, "getCurrentPlaylist");
            assertEquals(screen, 3, expanded.size());
            assertSame(screen, expanded, player.get().getPlaylist());
            // Clears this manager's static playlist before the next screen's round.
            ReflectionHelpers.callStaticMethod(type, "setCurrentPlaylist", ClassParameter.from(Playlist.class, null));
        }
        player.destroy();
    }

    @Test
    public void cancelTurnsQueuedWorkIntoCancelled() {
        // The CANCEL arrives through startCommand, before any job is handled, as a queued cancel
        // would.
        Audio200575_PlaylistManager manager = Robolectric.buildService(Audio200575_PlaylistManager.class,
                intent("CANCEL")).create().startCommand(0, 1).get();
        // The LOAD handled after the cancel ends as CANCELLED_LOADING, in both the ERROR broadcast
        // and the stored status.
        manager.onHandleIntent(load(0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent done = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BROADCAST + "ERROR", done.getAction());
        assertEquals("CANCELLED_LOADING", done.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio200575_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audio200575_PlaylistManager.readStatus(app));
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "SAVED"};
        // Each row holds the expected isExpanding, isLoadingOrExpanding and isSavingOrExpanding
        // answers for the status at the same index, so EXPANDING is true for all three and SAVED
        // for none.
        boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // Writes the status straight under the manager's STATUS key; commit is synchronous, so
            // the reads below see it.
            app.getSharedPreferences(P + "Audio200575.PlaylistManager", Context.MODE_PRIVATE).edit()
                    .putString("STATUS", statuses[i]).commit();
            assertEquals(PlaylistStatus.valueOf(statuses[i]), Audio200575_PlaylistManager.readStatus(app));
            assertEquals(statuses[i], expected[i][0], Audio200575_PlaylistManager.isExpanding(app));
            assertEquals(statuses[i], expected[i][1], Audio200575_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(statuses[i], expected[i][2], Audio200575_PlaylistManager.isSavingOrExpanding(app));
        }
    }
}
