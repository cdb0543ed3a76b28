/*
 * Drives the Audio200594 screen under Robolectric through ScreenTestSupport, which opens it, taps
 * rows, clicks buttons and menu items, answers dialogs and permission requests, and reads back
 * both the views and the player and cache services bound behind the screen. Every test gets a
 * freshly opened screen from setUp and a closed host from tearDown, so no playback, cache or
 * dialog state passes from one test to the next. The asserts check two sides at once: what the
 * screen shows, such as titles, times, button visibility, dialogs and toasts, and what the
 * services hold, such as playlist index, playback state, cache entry states and default sounds.
 * Tests that need more than the screen's three tracks append to the player's playlist, which is
 * the screen's own list.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio200594's jobs, driven through the screen with the real player and cache services behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200594Test {
    /**
     * Prefix for intent actions and extras; full names are built by concatenation, as in P +
     * "extra.FROM_URI".
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    /**
     * The screen's tracks in list order, so row i, playlist index i and TITLES[i] all name the
     * same track.
     */
    private static final String[] TITLES = {"Kolibri Taman Pagi", "Kolibri Taman Siang", "Kolibri Taman Sore"};

    /**
     * Owns the opened screen and the services behind it for one test.
     */
    private ScreenTestSupport host;
    /**
     * Drives the screen's lifecycle; restarts and recreations go through it.
     */
    private ActivityController<Audio200594> controller;
    /**
     * Reassigned after a restart or recreation, because those hand back a new activity instance.
     */
    private Audio200594 screen;

    @Before
    public void setUp() {
        host = new ScreenTestSupport();
        // A new screen for every test keeps player and cache state from leaking between tests.
        controller = host.open(Audio200594.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // JUnit runs this after a failing test too, so the next test always begins on a fresh
        // host.
        host.close();
    }

    /** The screen hands its own playlist to the player: a track added to it is one of the screen's tracks. */
    private int addTrack(String title, String uri, AudioItem.TrackType type) {
        Playlist playlist = host.audio().getPlaylist();
        // The description given here is what the info dialog shows for an added track.
        playlist.items.add(new AudioItem(title, uri, "Kolibri dari jauh", type));
        // The index of the new track: 3 for the first added one, since the screen already holds
        // three.
        return playlist.size() - 1;
    }

    /**
     * Player state, playlist index and the shown title must all agree, so that the screen and the
     * player are proven to point at the same track.
     */
    private void assertPlaying(int index) {
        assertTrue(host.audio().isPlaying());
        assertEquals(index, host.audio().getPlaylist().getCurrentIndex());
        assertEquals(host.audio().getPlaylist().getItem(index).title, host.text(screen, R.id.track_title));
    }

    @Test
    public void opensWithTitleTracksAndNoTrackControls() {
        assertEquals("Kicau Kolibri 4", screen.getTitle().toString());
        assertEquals(3, host.list(screen).getAdapter().getItemCount());
        for (int i = 0; i < TITLES.length; i++) {
            assertEquals(TITLES[i], host.rowTitle(screen, i));
        }
        // Before any track is chosen the controls show placeholders: no title, zero times, a
        // disabled seek bar and only Play visible.
        assertEquals("No track", host.text(screen, R.id.track_title));
        assertEquals("0:00", host.text(screen, R.id.time_current));
        assertEquals("0:00", host.text(screen, R.id.time_total));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // The player and the cache were bound: the player holds the screen's list, the cache its file.
        assertEquals(TITLES[2], host.audio().getPlaylist().getItem(2).title);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio().getState());
        // Binding the cache registers the common cache file, so findCache finds it.
        assertNotNull(AudioCacheService.findCache("audio_cache.dat"));
    }

    @Test
    public void eachStartBindsTheCacheAndBringsItsEntriesInLine() {
        // Row 1 becomes the current track, so the restart below must mark it as playing.
        host.tapRow(screen, 1);
        Playlist playlist = host.audio().getPlaylist();
        // Both entries start in the opposite of what the restart should produce: track 0 claims a
        // download that has no file, and track 1 claims nothing.
        host.cache().setItemStatus(playlist.getTrackUri(0), CacheItem.CacheState.DOWNLOADED);
        host.cache().setItemStatus(playlist.getTrackUri(1), CacheItem.CacheState.NONE);

        // Stopping and then restarting runs the start step again, and that step rebinds the cache
        // and brings its entries in line.
        controller.pause().stop();
        controller.restart().resume();
        // Lets the rebinding and the entry updates finish before the asserts run.
        host.idle();

        // A download whose file is gone is forgotten; the playing track is marked playing.
        assertEquals(CacheItem.CacheState.NONE, host.cache().getItem(playlist.getTrackUri(0)).state);
        assertEquals(CacheItem.CacheState.PLAYING, host.cache().getItem(playlist.getTrackUri(1)).state);
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(screen, 1);

        assertPlaying(1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        // The total comes from the player's track length; the seek bar counts the same length in
        // milliseconds.
        assertEquals("0:30", host.text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(ScreenTestSupport.TRACK_MILLIS, seekBar.getMax());

        // 2.5 seconds of main-looper time; the shown time counts whole seconds, so it reads 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("0:02", host.text(screen, R.id.time_current));
        TextView row = (TextView) host.list(screen).findViewHolderForAdapterPosition(1).itemView
                .findViewById(android.R.id.text1);
        // The row of the playing track is drawn in bold.
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        host.tapRow(screen, 0);
        // Pause swaps the buttons so that only Play is visible.
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.play);
        assertPlaying(0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.next);
        assertPlaying(1);
        host.click(screen, R.id.prev);
        assertPlaying(0);

        ((SeekBar) screen.findViewById(R.id.seekbar)).setProgress(12000);
        host.seekByUser(screen, 12000);
        // Integer division drops the milliseconds, so any position from 12000 to 12999 passes.
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        // The repeat button cycles: the first click repeats the current song, the second repeats
        // all songs.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        // Menu items set a mode directly instead of cycling it.
        host.clickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        host.clickMenu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        // The modes end as shuffle on and repeat single, the pair that must come back after the
        // restart.
        host.clickMenu(screen, R.id.shuffle_mode_on);

        // The restart builds a new activity, so both the menu check marks and the player's modes
        // must be read back from where they were kept.
        screen = host.restart(controller).get();
        Menu menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        // The repeat button cycles on from the kept mode.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleDescriptionAndTags() {
        // Judging by the asserts below, the three values become the artist, album and year tags;
        // the null album must hide the album heading.
        host.tagFiles("Kolibri", null, "2020");

        host.select(screen, host.rowItem(screen, 2, "Track info"));

        // Dialog 3 is gone and dialog 2 is showing, so the lookup has finished and the info is on
        // screen.
        assertNull(shadowOf(screen).getDialogById(3));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(TITLES[2], host.dialogText(info, R.id.title_text));
        assertEquals("Kolibri", host.dialogText(info, R.id.artist_text));
        assertNull(host.dialogText(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2020", host.dialogText(info, R.id.year_text));
        assertNull(host.dialogText(info, R.id.shoutcast_text));
        assertEquals("Kicau burung kolibri di sore hari", host.dialogText(info, R.id.description_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertFalse(info.isShowing());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedOrOfNoItem() {
        // An asset uri with no file behind it: the dialog still shows the title and the playlist
        // description, but no tags.
        int missing = addTrack("Kolibri Hilang", "hilang.wav", AudioItem.TrackType.ASSET);
        // Item 6 on the added row leads to the info dialog checked below.
        host.contextItem(screen, 6, missing);

        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Kolibri Hilang", host.dialogText(info, R.id.title_text));
        assertNull(host.dialogText(info, R.id.artist_text));
        assertEquals("Kolibri dari jauh", host.dialogText(info, R.id.description_text));
        info.dismiss();

        // The loading dialog shown with no track to look up says so and closes.
        screen.showDialog(3);
        host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(info.isShowing());
    }

    @Test
    public void ringtoneNotificationAndAlarmGoThroughThePermissionStepsToSetRingtoneService() {
        // Mounted external storage is needed for every sound request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without the write-settings grant, the first request goes through the explanation dialog
        // and then the system settings page.
        host.setCanWriteSettings(false);
        host.select(screen, host.rowItem(screen, 0, "Set as ringtone"));
        host.confirm("Setting the sound needs permission to change system settings.");
        // The settings page is started for a result and is aimed at this app's own package.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        host.setCanWriteSettings(true);
        // The result arrives once the grant is on, with result code 0 and no data, and the flow
        // moves on to the storage permission.
        shadowOf(screen).receiveResult(settings, 0, null);
        host.answerStoragePermission(screen, 1, true);
        assertEquals(TITLES[0], host.defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.MediaColumns.TITLE));

        // Storage permission again, this time after the explanation.
        host.denyStorage(true);
        host.select(screen, host.rowItem(screen, 1, "Set as notification sound"));
        host.confirm("Saving the sound needs permission to write to storage.");
        host.answerStoragePermission(screen, 2, true);
        assertEquals(TITLES[1], host.defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.MediaColumns.TITLE));

        // Granted already: the sound is set at once.
        host.select(screen, host.rowItem(screen, 2, "Set as alarm sound"));
        assertEquals(TITLES[2], host.defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.MediaColumns.TITLE));
    }

    @Test
    public void soundRequestsAreRefusedForALiveStreamWithoutStorageOrWithoutTelephonyOrWhenDenied() {
        // Every grant is present, so each refusal below comes only from the track or the device.
        host.setCanWriteSettings(true);
        host.grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int stream = addTrack("Kolibri Langsung", "http://127.0.0.1:1/live", AudioItem.TrackType.STREAM);
        // A stream track can't become a notification sound, whatever the grants.
        host.contextItem(screen, 2, stream);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // With no telephony the ringtone entry is left out of the menu, and item 1 is refused with
        // a toast.
        host.setNoTelephony(screen);
        assertNull(host.rowItem(screen, 0, "Set as ringtone"));
        host.contextItem(screen, 1, 0);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses item 3.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextItem(screen, 3, 0);
        assertEquals("No external storage to set the alarm sound on", ShadowToast.getTextOfLatestToast());

        // Refused write-settings grant or storage permission: nothing is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.setCanWriteSettings(false);
        host.contextItem(screen, 3, 0);
        // Declining the explanation opens no settings page and sets nothing.
        host.clickLatestDialog(DialogInterface.BUTTON_NEGATIVE,
                "Setting the sound needs permission to change system settings.");
        // With false, the permission is asked without an explanation, and the refusal comes from
        // the answer.
        host.denyStorage(false);
        host.setCanWriteSettings(true);
        host.contextItem(screen, 3, 0);
        host.answerStoragePermission(screen, 3, false);
        // None of the refused requests left a default sound behind.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNull(host.defaultSound(type));
        }
    }

    @Test
    public void shareOfATrackAndOfWhatIsPlaying() {
        host.select(screen, host.rowItem(screen, 1, "Share"));
        // A plain track is shared as its title only.
        assertEquals("Listening to " + TITLES[1], host.sharedText());

        host.tapRow(screen, 2);
        // The menu's share acts on what is playing, not on a row.
        host.clickMenu(screen, R.id.share);
        assertEquals("Listening to " + TITLES[2], host.sharedText());

        // A remote track's address goes with its title.
        int remote = addTrack("Kolibri Jauh", "http://127.0.0.1:1/jauh.mp3", AudioItem.TrackType.REMOTE);
        host.contextItem(screen, 4, remote);
        assertEquals("Listening to Kolibri Jauh http://127.0.0.1:1/jauh.mp3", host.sharedText());
    }

    @Test
    public void stopAndGoToCurrentTrackInTheOptionsMenu() {
        host.tapRow(screen, 0);
        // Three seconds of play make sure the stop below has a nonzero position to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        host.clickMenu(screen, R.id.stop);

        assertTrue(host.audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        // Stop resets both the label and the bar to zero.
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());

        host.clickMenu(screen, R.id.goto_current_track);
        // After a stop no track counts as current for going to it.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsDownloadDeleteAndCancel() throws Exception {
        // 4096 zero bytes, so the cached file's length must match exactly.
        byte[] body = new byte[4096];
        String uri = host.serve("/jauh.wav", "audio/wav", body);
        int remote = addTrack("Kolibri Jauh", uri, AudioItem.TrackType.REMOTE);
        AudioCacheService cache = host.cache();
        // The path is taken before the download, so the delete below can be checked against the
        // same file.
        File file = new File(cache.getFilePath(uri));

        // Item 12 caches the file without starting playback.
        assertTrue(host.contextItem(screen, 12, remote));
        assertTrue(cache.isCached(uri));
        assertEquals(body.length, file.length());
        assertFalse(host.audio().isPlaying());

        // Item 19 drops both the entry and the file.
        assertTrue(host.contextItem(screen, 19, remote));
        assertFalse(cache.isCached(uri));
        assertFalse(file.exists());

        // Download with autoplay: the track plays from its downloaded file once it is in the cache.
        assertTrue(host.contextItem(screen, 11, remote));
        assertTrue(file.exists());
        assertPlaying(remote);
        // Prepared but not streaming means the player reads the local file.
        assertTrue(host.audio().isPrepared() && !host.audio().isStreaming());

        // A queued download is cancelled at the downloader.
        cache.setItemStatus(uri, CacheItem.CacheState.QUEUED);
        // Called directly so the started service intent stays queued and can be inspected.
        assertTrue(screen.onContextItemSelected(host.contextMenuItem(13, remote)));
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", request.getAction());
        assertEquals(uri, request.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void contextGroupsPlaySelectPauseResetAndStop() {
        // Items 14 and 15 each make their row the current, playing track.
        assertTrue(host.contextItem(screen, 14, 2));
        assertPlaying(2);
        assertTrue(host.contextItem(screen, 15, 1));
        assertPlaying(1);

        // Pause, reset and stop act on the current track only.
        assertTrue(host.contextItem(screen, 16, 0));
        assertTrue(host.audio().isPlaying());
        assertTrue(host.contextItem(screen, 16, 1));
        assertTrue(host.audio().isPaused());

        host.click(screen, R.id.play);
        // Five seconds of play plus a stored progress of 5000 give item 18 something to reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertTrue(host.audio().getCurrentPosition() >= 5000);
        host.cache().setItemProgress(host.audio().getPlaylist().getTrackUri(1), 5000);
        assertTrue(host.contextItem(screen, 18, 1));
        assertTrue(host.audio().getCurrentPosition() < 1000);
        // The reset rewinds the player below one second and clears the stored progress to 0.
        assertEquals(0, host.cache().getItem(host.audio().getPlaylist().getTrackUri(1)).progress);

        // Item 17 likewise stops only when aimed at the current track.
        assertTrue(host.contextItem(screen, 17, 0));
        assertTrue(host.audio().isPlaying());
        assertTrue(host.contextItem(screen, 17, 1));
        assertTrue(host.audio().isStopped());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void trackInfoAndListPositionSurviveRecreation() {
        // Only the album tag is set this time.
        host.tagFiles(null, "Kicau", null);
        host.list(screen).scrollToPosition(2);
        host.idle();
        int position = host.firstRow(screen);
        assertTrue(position > 0);
        // The info dialog is open when the screen is recreated.
        host.contextItem(screen, 6, 1);

        // Recreation must show the dialog again and keep the scroll position.
        screen = host.recreate(controller);

        assertEquals(position, host.firstRow(screen));
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals(TITLES[1], host.dialogText(info, R.id.title_text));
        assertEquals("Kicau", host.dialogText(info, R.id.album_text));
        assertEquals("Kicau burung kolibri di siang hari", host.dialogText(info, R.id.description_text));

        // The list position is kept for the next opening of the screen too.
        screen = host.restart(controller).get();
        assertEquals(position, host.firstRow(screen));
    }
}
