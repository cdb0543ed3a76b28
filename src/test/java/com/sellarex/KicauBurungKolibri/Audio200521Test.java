/*
 * Drives Audio200521 as a user would, through ScreenTestSupport: it taps rows, clicks buttons and
 * menu entries, and chooses context-menu items by id and row. It then checks views, toasts,
 * dialogs, started intents and the host's player and cache. setUp opens a fresh host and screen
 * for each test, and tearDown closes the host; restarts and recreations go through the host and
 * the kept controller. The list starts with three asset tracks, Kolibri Pagi, Siang and Sore, and
 * several tests replace one row before acting.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio200521's jobs, through the screen as the app joins it (the host's part: ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200521Test {
    /**
     * Prefix of the app's intent action and extra names, the same as SetRingtoneService's
     * namespace.
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private ScreenTestSupport host;
    /**
     * Kept so that tests can drive the lifecycle of the screen they opened and recreate it.
     */
    private ActivityController<Audio200521> controller;
    private Audio200521 screen;

    @Before
    public void setUp() {
        host = new ScreenTestSupport();
        controller = host.open(Audio200521.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private String text(int id) {
        return host.text(screen, id);
    }

    private boolean shown(int id) {
        // GONE and INVISIBLE both count as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsTitleTracksAndNoTrackControls() {
        assertEquals(screen.getString(R.string.Audio200521_activity_title), screen.getTitle());
        // The row count comes from the adapter and the titles from the rows as drawn, in playlist
        // order.
        assertEquals(3, host.list(screen).getAdapter().getItemCount());
        String[] titles = {"Kolibri Pagi", "Kolibri Siang", "Kolibri Sore"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], host.rowTitle(screen, i));
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        // With no track the seek bar is disabled, so no position can be set.
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(screen, 1);

        assertTrue(host.audio().isPlaying());
        assertEquals("Kolibri Siang", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
        // 0:30 is TimeFormat's text for any length from 30,000 to 30,999 ms.
        assertEquals("0:30", text(R.id.time_total));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        host.tapRow(screen, 0);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertTrue(shown(R.id.play));
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        assertTrue(shown(R.id.pause));

        host.click(screen, R.id.next);
        assertEquals("Kolibri Siang", text(R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Kolibri Pagi", text(R.id.track_title));

        // 12,000 ms moves the player to 12 s; dividing by 1000 ignores leftover milliseconds, and
        // TimeFormat shows 0:12.
        host.seekByUser(screen, 12000);
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", text(R.id.time_current));
    }

    private boolean checked(int id) {
        // Reads the check state of an options-menu item, where the shuffle and repeat choices are
        // shown.
        return host.optionsMenu(screen).findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        host.click(screen, R.id.indicator_repeat);
        // Two clicks on the repeat indicator are needed to reach ALL_TRACKS from the starting
        // mode.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        host.clickMenu(screen, R.id.shuffle_mode_off);
        host.clickMenu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());

        // A new host after close stands for a restart; the menu checks and the player's repeat
        // mode come back from what was chosen before it.
        host.close();
        host = new ScreenTestSupport();
        screen = host.open(Audio200521.class).get();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.clickMenu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
    }

    @Test
    public void shareOfATrackAndOfWhatIsPlaying() {
        // Share from a row's context menu takes that row's title even though nothing is playing.
        assertTrue(host.contextItem(screen, 4, 2));
        assertEquals(screen.getString(R.string.listening_to, "Kolibri Sore"), host.sharedText());

        host.tapRow(screen, 1);
        // Share from the options menu takes the playing track, here row 1.
        host.clickMenu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Kolibri Siang"), host.sharedText());
    }

    @Test
    public void stopAndGoToCurrentTrackInTheOptionsMenu() {
        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        // After stop the title is empty, not the no_track text of a fresh screen.
        assertEquals("", text(R.id.track_title));

        host.clickMenu(screen, R.id.goto_current_track);
        // Once stopped there is no current track to scroll to.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The track info dialog shown last: these texts (null where hidden), and no stream text. */
    private Dialog assertTrackInfo(String title, String artist, String description) {
        Dialog dialog = host.latestDialog();
        assertEquals(title, host.dialogText(dialog, R.id.title_text));
        assertEquals(artist, host.dialogText(dialog, R.id.artist_text));
        assertEquals(description, host.dialogText(dialog, R.id.description_text));
        assertEquals(null, host.dialogText(dialog, R.id.shoutcast_text));
        return dialog;
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleDescriptionAndTags() {
        // Tag reads now report artist Kolibri, album Kicau and year 2020, as the dialog checks
        // below confirm.
        host.tagFiles("Kolibri", "Kicau", "2020");
        MenuItem info = host.rowMenu(screen, 0).get(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        host.select(screen, info);

        Dialog dialog = assertTrackInfo("Kolibri Pagi", "Kolibri", "Kicau burung kolibri di pagi hari");
        assertEquals("Kicau", host.dialogText(dialog, R.id.album_text));
        assertEquals("2020", host.dialogText(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedAndWithNoPendingItem() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        // Row 0 becomes an asset whose file is missing: the dialog still shows the item's own
        // title and description, and the artist line is hidden since no tags could be read.
        host.audio().getPlaylist().items.set(0, new AudioItem("Hilang", "hilang.wav", "Tidak ada", AudioItem.TrackType.ASSET));
        host.contextItem(screen, 6, 0);
        assertTrackInfo("Hilang", null, "Tidak ada").dismiss();

        // The framework shows a restored progress dialog whose item was not saved: it goes away.
        screen.showDialog(3);
        host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreationWhileLoadingAndWhenShown() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        // Calling onContextItemSelected directly leaves the lookup unfinished, so the progress
        // dialog is still up when the screen is recreated; the recreated screen completes it and
        // shows the tags.
        screen.onContextItemSelected(host.rowMenu(screen, 1).get(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        screen = host.recreate(controller);
        assertTrackInfo("Kolibri Siang", "Kolibri", "Kicau burung kolibri di siang hari");

        // A second recreation while the info dialog is showing brings it back with the same texts.
        screen = host.recreate(controller);
        assertTrackInfo("Kolibri Siang", "Kolibri", "Kicau burung kolibri di siang hari");
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundThroughThePermissionSteps() {
        // External storage must be mounted before the track can be copied.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MenuItem ringtone = host.rowMenu(screen, 0).get(1);
        assertEquals(screen.getString(R.string.audio_context_menu_ringtone), ringtone.getTitle().toString());
        host.select(screen, ringtone);
        // Nothing is set until the storage permission request is answered with a grant.
        assertEquals(null, host.defaultSound(RingtoneManager.TYPE_RINGTONE));
        host.answerStoragePermission(screen, 1, true);
        assertTrue(host.defaultSound(RingtoneManager.TYPE_RINGTONE) != null);

        // After a denial the screen first explains the request; confirm accepts that text before
        // the permission is asked again.
        host.denyStorage(true);
        host.contextItem(screen, 2, 1);
        host.confirm(screen.getString(R.string.file_save_permission_request));
        host.answerStoragePermission(screen, 2, true);
        assertTrue(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);

        // Without write-settings access the screen explains, then opens the system settings page
        // for a result; the alarm is set once access is granted and that result comes back.
        host.setCanWriteSettings(false);
        host.contextItem(screen, 3, 2);
        host.confirm(screen.getString(R.string.write_settings_permission_request));
        Intent settings = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        host.setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        assertTrue(host.defaultSound(RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void setAsSoundRefusesALiveStreamNoExternalStorageAndARingtoneWithoutTelephony() {
        // Storage is granted so that each refusal below comes from its own check.
        host.grantStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A STREAM item in row 1 is refused, with the sound type's name in the message.
        host.audio().getPlaylist().items.set(1, new AudioItem("Siaran", "http://127.0.0.1:1/live", "", AudioItem.TrackType.STREAM));
        host.contextItem(screen, 2, 1);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the alarm request is refused up front.
        host.contextItem(screen, 3, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.setNoTelephony(screen);
        // Without telephony no row menu entry is in group 1, yet a ringtone request made anyway is
        // refused with its own message.
        for (MenuItem item : host.rowMenu(screen, 0)) {
            assertFalse(item.getGroupId() == 1);
        }
        host.contextItem(screen, 1, 0);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refused requests set any default sound.
        assertEquals(null, host.defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(null, host.defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(null, host.defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void eachStartBindsTheCacheAndSyncsItWithThePlaylistAndPlayer() {
        host.tapRow(screen, 1);
        // Between stop and start the cache is changed behind the screen: sore gets a flag and pagi
        // a PLAYING state that the player does not match.
        host.cache().setItemFlag("kicau_sore.wav", true);
        host.cache().setItemStatus("kicau_pagi.wav", CacheItem.CacheState.PLAYING);
        controller.pause().stop();
        controller.start().resume();
        host.idle();

        // The sync on start drops the flagged sore entry, resets pagi to STOPPED and marks siang,
        // the player's track, as PLAYING.
        assertFalse(host.cache().isCached("kicau_sore.wav"));
        assertEquals(CacheItem.CacheState.STOPPED, host.cache().getItem("kicau_pagi.wav").state);
        assertEquals(CacheItem.CacheState.PLAYING, host.cache().getItem("kicau_siang.wav").state);
    }

    /** Row 2 becomes a remote track that a local server serves. */
    private String remoteTrack() throws IOException {
        // A 4096-byte body, so the downloaded file's length can be checked exactly.
        String url = host.serve("/unduhan.mp3", "audio/mpeg", new byte[4096]);
        host.audio().getPlaylist().items.set(2, new AudioItem("Kicau Unduhan", url, "", AudioItem.TrackType.REMOTE));
        return url;
    }

    @Test
    public void downloadWithAutoplayPlaysTheTrackFromItsDownloadedFile() throws Exception {
        String url = remoteTrack();
        // Download with autoplay: the whole body lands in the cache file, and the track plays from
        // that file rather than streaming.
        assertTrue(host.contextItem(screen, 11, 2));
        assertTrue(host.cache().isCached(url));
        assertEquals(4096, new File(host.cache().getFilePath(url)).length());
        assertTrue(host.audio().isPlaying());
        assertFalse(host.audio().isStreaming());
        assertEquals("Kicau Unduhan", text(R.id.track_title));
    }

    @Test
    public void downloadCancelAndDeleteOfARemoteTrack() throws Exception {
        String url = remoteTrack();
        // Download without autoplay leaves the player idle; the next request removes both the
        // cache entry and the file.
        host.contextItem(screen, 12, 2);
        File file = new File(host.cache().getFilePath(url));
        assertTrue(host.cache().isCached(url) && file.exists());
        assertFalse(host.audio().isPlaying());

        host.contextItem(screen, 19, 2);
        assertFalse(host.cache().isCached(url) || file.exists());

        // A cancel while the download waits: the downloader gets it for that track.
        screen.onContextItemSelected(host.contextMenuItem(12, 2));
        screen.onContextItemSelected(host.contextMenuItem(13, 2));
        assertEquals(url, shadowOf(host.app).getNextStartedService().getStringExtra(P + "extra.FROM_URI"));
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void playPauseStopAndResetProgressOfARow() {
        // Context items on the rows drive the player; each step checks the player state or the
        // title it leaves.
        host.contextItem(screen, 14, 1);
        assertEquals("Kolibri Siang", text(R.id.track_title));
        host.contextItem(screen, 16, 0);
        assertTrue(host.audio().isPlaying());
        host.contextItem(screen, 16, 1);
        assertTrue(host.audio().isPaused());
        host.contextItem(screen, 15, 1);
        assertTrue(host.audio().isPlaying());

        // Resetting progress on the current row rewinds the player to 0:00; on another row it
        // clears that track's saved cache progress instead.
        host.audio().seekTo(12000);
        host.cache().setItemProgress("kicau_sore.wav", 5000);
        host.contextItem(screen, 18, 1);
        assertEquals(0, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:00", text(R.id.time_current));
        host.contextItem(screen, 18, 2);
        assertEquals(0, host.cache().getItem("kicau_sore.wav").progress);

        host.contextItem(screen, 17, 0);
        assertTrue(host.audio().isPlaying());
        host.contextItem(screen, 17, 1);
        assertTrue(host.audio().isStopped());
    }

    @Test
    @Config(qualifiers = "h240dp")
    public void theListPositionSurvivesRecreationAndARestart() {
        host.list(screen).scrollToPosition(2);
        host.idle();
        screen = host.recreate(controller);
        // The first visible row is kept through recreation and through a full restart of the
        // controller.
        assertEquals(2, host.firstRow(screen));

        screen = host.restart(controller).get();
        assertEquals(2, host.firstRow(screen));
    }
}
