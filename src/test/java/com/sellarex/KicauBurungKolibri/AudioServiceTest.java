/*
 * Drives AudioService under Robolectric the way the app's screens do: setUp creates and binds it,
 * hands it a playlist built from resource arrays, and records every local broadcast it sends. Each
 * test then sends start-command intents and advances the main looper so the shadowed media player
 * can prepare, play and finish tracks. Assertions compare service getters, playlist fields and the
 * recorded broadcast strings. Both recording lists build up over a whole test and are only reset
 * where a test clears them, so the order of steps decides what an assertion sees.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven as the screens drive it: bound, handed a screen's shipped playlist, sent start intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name the service uses; setUp, send and
     * the tests build all names by appending to it.
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    /**
     * Length every fake track reports, so idling the looper by this many milliseconds plays one
     * track to its end.
     */
    private static final int TRACK_MILLIS = 1000;

    private Application context;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /** Every broadcast the screens' receivers listen to, as "ACTION" or "ACTION=extra". */
    private final List<String> broadcasts = new ArrayList<String>();
    /**
     * Each data source the shadowed player is asked to open, in order; the last entry shows which
     * path or URL the service chose for the current track.
     */
    private final List<DataSource> dataSources = new ArrayList<DataSource>();

    @Before
    public void setUp() {
        // The device's part: every data source plays for one second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Recording happens inside the provider, so every data source the service sets lands
            // here, including a second opening of the same track.
            dataSources.add(source);
            // Duration 1000 ms and a preparation delay of 0, so preparation completes on the next
            // looper idle.
            return new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0);
        });
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; anything else the service sends never reaches
        // the assertions.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // An intent's categories must all appear in the filter for it to match, so broadcasts
        // carrying CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix and "broadcast.", so the full STATE_CHANGED action is stored
                // as just STATE_CHANGED.
                String action = intent.getAction().substring((P + "broadcast.").length());
                String[] extras = {"STATE", "NOW_PLAYING_TEXT", "ERROR_MESSAGE"};
                // String extras are appended in this fixed order, so a state broadcast becomes
                // STATE_CHANGED=Playing and an error becomes ERROR= followed by its message.
                for (String extra : extras) {
                    if (intent.hasExtra(P + "extra." + extra)) {
                        action += "=" + intent.getStringExtra(P + "extra." + extra);
                    }
                }
                // The seek position is an int extra and is read separately: seekTo(500) is
                // recorded as POSITION_CHANGED=500, and a broadcast without it gets no suffix.
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    action += "=" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1);
                }
                broadcasts.add(action);
            }
        }, filter);

        Intent bind = new Intent(P + "audio.action.START", null, context, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The service is reached through the binder's reference and called directly, with no
        // ServiceConnection involved.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceRef.get();
        playlist = shippedPlaylist();
        service.setPlaylist(playlist);
        // No resume position and no resume request, so a test's first PLAY is not steered to a
        // saved spot.
        service.resumePosition = 0;
        service.setResumeRequested(false);
    }

    /** Audio200521's playlist, built from its arrays as the screen builds it. */
    private Playlist shippedPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.name = "Audio200521/playlist_0";
        builder.id = P + "Audio200521";
        // The four arrays are read in parallel; the assertions show track 0 titled Kolibri Pagi,
        // track 1 Kolibri Siang, and three tracks in all, since ALL_TRACKS wraps from index 2 to
        // 0.
        builder.addTracks(context, R.array.Audio200521_track_files, R.array.Audio200521_track_titles,
                R.array.Audio200521_track_descriptions, R.array.Audio200521_track_types);
        return builder.build();
    }

    /**
     * Delivers an intent straight to onStartCommand, then idles the main looper so posted work
     * such as preparation and the Playing broadcast finishes before the caller asserts. A negative
     * trackIndex leaves TRACK_INDEX out, which is how NEXT, PREVIOUS, PAUSE and STOP are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the fake clock, which moves the shadowed player's position; idling for TRACK_MILLIS
     * reaches the end of a track and runs the service's completion handling.
     */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playOfATrackIndexReachesPlayingAndBroadcastsStateAndNowPlayingText() {
        // The expected list shows TRACK_CHANGED and the now-playing text are broadcast before
        // Preparing, and Playing comes last.
        send(service.getPlayAction(), 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED=Kolibri Siang",
                "STATE_CHANGED=Preparing", "STATE_CHANGED=Playing"), broadcasts);
        assertEquals("Kolibri Siang", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertTrue(service.isPrepared());
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MILLIS, service.getDuration());
        // Reaching Playing puts the service in the foreground with a notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pausePlayAgainNextPreviousSeekAndStop() {
        send(service.getPlayAction(), 0);
        playFor(300);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        assertTrue(shadowOf(service).isForegroundStopped());
        int pausedAt = service.getCurrentPosition();
        // Exactly 300 because idling 300 ms of fake time advances the track by that much from
        // position 0.
        assertEquals(300, pausedAt);

        broadcasts.clear();
        send(service.getPlayAction(), playlist.getCurrentIndex());
        // The paused track goes on where it was, without being prepared again.
        assertEquals(Arrays.asList("STATE_CHANGED=Playing"), broadcasts);
        assertEquals(pausedAt, service.getCurrentPosition());

        // seekTo is called directly rather than by intent, so the looper is idled by hand before
        // checking for the broadcast.
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("POSITION_CHANGED=500"));

        // From track 0, NEXT moves to track 1 and starts it at position 0.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Kolibri Siang", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());

        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Kolibri Pagi", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        broadcasts.clear();
        // After STOP, position and duration both read -1, and the service both leaves the
        // foreground and stops itself.
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED=Stopped"), broadcasts);
        assertTrue(service.isStopped());
        assertFalse(service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theEndOfATrackGoesOnByTheRepeatMode() {
        // Completion follows the mode: ONE_TRACK plays track 1 again, ALL_TRACKS wraps from 2 to
        // 0, and OFF walks 0, 1, 2, then stops and leaves the current index at -1.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Setting the mode on the service writes through to the playlist's field.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        send(service.getPlayAction(), 1);
        playFor(TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // Two Preparing broadcasts, one from PLAY and one from the repeat, show the track is
        // prepared again rather than only sought back.
        assertEquals(2, Collections.frequency(broadcasts, "STATE_CHANGED=Preparing"));

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        playFor(TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Kolibri Pagi", service.getNowPlayingText());
        assertTrue(service.isPlaying());

        // The new mode applies at the next completion: track 0 ends and moves to 1, then 1 to 2,
        // then 2 ends with nothing after it.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playFor(TRACK_MILLIS);
        playFor(TRACK_MILLIS);
        // After the last track with repeat off, playback stops.
        assertTrue(service.isStopped());
        assertEquals(-1, playlist.getCurrentIndex());
        assertEquals("STATE_CHANGED=Stopped", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void tracksFollowTheShuffleOrder() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Order {2, 0, 1} maps play positions to track indices, so the expected walk is 2, then 0
        // on completion, 1 on NEXT and back to 0 on PREVIOUS; assertions compare track indices,
        // not positions in the order.
        playlist.order = new int[] {2, 0, 1};
        // With no current track, PLAY starts at the first track of the play order.
        send(service.getPlayAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        playFor(TRACK_MILLIS);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Kolibri Siang", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
    }

    @Test
    public void aTrackThatCannotBeOpenedIsReportedAndStops() {
        // A folder that does not exist makes opening track 0 fail; the service broadcasts ERROR
        // with a message and then Stopped, in that order.
        playlist.folder = "Audio200521/missing";
        send(service.getPlayAction(), 0);

        assertTrue(service.isStopped());
        String last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("STATE_CHANGED=Stopped", last);
        assertTrue(broadcasts.get(broadcasts.size() - 2).startsWith("ERROR="));
    }

    @Test
    public void aNewInstanceOfThePlaylistIsTakenUpKeepingTheCurrentTrack() {
        send(service.getPlayAction(), 2);
        Playlist loaded = shippedPlaylist();

        // The static hooks take a playlist by id: first an empty one with the same id and name,
        // then the full instance, which the service keeps with current index 2 and the Playing
        // state carried over.
        AudioService.onPlaylistExpanded(new Playlist(loaded.id, loaded.name, new ArrayList<AudioItem>()));
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(loaded, service.getPlaylist());
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, loaded.playerState);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aPlayAfterADownloadLoadsItsPlaylistAndThenPlaysTheTrack() {
        // With no playlist, a PLAY carrying PLAYLIST_ID and PLAYLIST_LOAD_INTENT sends that
        // pending intent to start the manager and waits; the track plays only after the playlist
        // is handed over and PLAYLIST_LOADED arrives.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Audio200521.PlaylistManager.action.LOAD").setClassName(context, P + "Audio200521_PlaylistManager");
        Intent play = new Intent(service.getPlayAction(), null, context, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", playlist.id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio200521.PlaylistManager.");
        play.putExtra(P + "extra.TITLE", "Kolibri Siang");
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);

        // The pending intent fires within onStartCommand, starting the manager with the LOAD
        // action, while the service still has no playlist.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertNull(service.getPlaylist());

        // The manager tells the service, then broadcasts PLAYLIST_LOADED with the playlist's id.
        AudioService.onPlaylistLoaded(playlist);
        Intent loaded = new Intent(P + "Audio200521.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The extra uses the shared PlaylistManager prefix, not the Audio200521 one used for the
        // action.
        loaded.putExtra(P + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        LocalBroadcastManager.getInstance(context).sendBroadcast(loaded);
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals("Kolibri Siang", service.getNowPlayingText());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsCachedFileAndAnotherRemoteTrackStreams() throws Exception {
        String downloaded = "http://localhost/kicau_pagi.mp3";
        String remote = "http://localhost/kicau_sore.mp3";
        AudioCacheMap cache = new AudioCacheMap(4, null);
        cache.setCached(downloaded, true);
        // The file is created empty at the path the cache map gives, so it exists where the
        // service will look.
        File file = new File(cache.getFilePath(downloaded));
        file.getParentFile().mkdirs();
        file.createNewFile();
        // Registration is static, so the finally block clears it to keep it from reaching other
        // tests.
        AudioCacheService.registerCache("audio_cache.dat", cache);
        service.setPlaylist(new Playlist(playlist.id, playlist.name, Arrays.asList(
                new AudioItem("Pagi", downloaded, "", AudioItem.TrackType.REMOTE),
                new AudioItem("Sore", remote, "", AudioItem.TrackType.REMOTE))));
        try {
            send(service.getPlayAction(), 0);
            // Compared against the last recorded data source, so the check is on what the player
            // was actually handed.
            assertEquals(DataSource.toDataSource(file.getPath()), dataSources.get(dataSources.size() - 1));
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());

            send(service.getNextAction(), -1);
            assertEquals(DataSource.toDataSource(remote), dataSources.get(dataSources.size() - 1));
            assertTrue(service.isPlaying());
            assertTrue(service.isStreaming());
        } finally {
            AudioCacheService.registerCache("audio_cache.dat", null);
        }
    }
}
