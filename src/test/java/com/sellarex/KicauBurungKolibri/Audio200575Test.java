/*
 * Drives the Audio200575 activity under Robolectric through a ScreenTestSupport host that opens
 * it, supplies the player and cache fakes, and closes everything after each test. Tests act as a
 * user would, through row taps, buttons, option items and context items chosen by group and row.
 * They check the results on the fakes, on the screen's views, in toasts and dialogs, and in the
 * default sounds. Storage is mounted before each screen opens. Tests that restart or recreate the
 * activity read the new instance back into the screen field before going on.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import java.io.File;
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

/** The jobs of the Audio200575 screen, through the screen as the app joins it to its services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200575Test {
    /**
     * Package prefix for the downloader action and extra names read from the cancel intent.
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private ScreenTestSupport host;
    /**
     * Replaced by restart(), so it always refers to the live activity.
     */
    private ActivityController<Audio200575> controller;
    private Audio200575 screen;

    @Before
    public void setUp() {
        // Mounted before the host and screen exist, so storage is already available when the
        // screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenTestSupport();
        controller = host.open(Audio200575.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Always runs, so bindings and fakes from one test never leak into the next.
        host.close();
    }

    @Test
    public void opensWithTitleTracksAndNoTrackControls() {
        assertEquals("Kicau Kolibri 3", screen.getTitle().toString());
        // The list is reached through the host each time, because a recreated screen has a new
        // list.
        assertEquals(3, host.list(screen).getAdapter().getItemCount());
        host.rowMenu(screen, 2);
        assertEquals("Kolibri Hutan Sore", host.rowTitle(screen, 2));
        assertEquals("No track", host.text(screen, R.id.track_title));
        assertEquals("0:00", host.text(screen, R.id.time_current));
        assertEquals("0:00", host.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(screen, 1);

        assertTrue(host.audio().isPlaying());
        assertEquals("Kolibri Hutan Siang", host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        // Loading the track sets the total to its 30 s length; the current time starts from zero.
        assertEquals("0:30", host.text(screen, R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        host.tapRow(screen, 0);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        host.click(screen, R.id.next);
        assertEquals("Kolibri Hutan Siang", host.text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Kolibri Hutan Pagi", host.text(screen, R.id.track_title));
        // The player's current item agrees with the title label after next and previous.
        assertEquals("Kolibri Hutan Pagi", host.audio().getCurrentItem().title);

        // 12000 ms reads back as 12 whole seconds and shows as 0:12.
        host.seekByUser(screen, 12000);
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        // A second click on repeat moves from repeating the current song to repeating all songs.
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        // Modes set from the buttons must survive a restart, shown by the menu's check marks.
        restart();
        Menu menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        host.clickMenu(screen, R.id.shuffle_mode_off);
        host.clickMenu(screen, R.id.repeat_mode_single);
        // Modes changed from the menu are kept as well, and the player gets ONE_TRACK after the
        // second restart.
        restart();
        menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleDescriptionAndTags() {
        host.tagFiles("Kolibri", "Hutan", "2021");
        // The info item is found by its title, and select returns true when it is handled.
        assertTrue(host.select(screen, host.rowItem(screen, 1, "Track info")));

        Dialog info = trackInfoDialog();
        assertEquals("Kolibri Hutan Siang", host.dialogText(info, R.id.title_text));
        assertEquals("Kicau burung kolibri di siang hari", host.dialogText(info, R.id.description_text));
        assertEquals("Kolibri", host.dialogText(info, R.id.artist_text));
        assertEquals("Hutan", host.dialogText(info, R.id.album_text));
        assertEquals("2021", host.dialogText(info, R.id.year_text));
        // The stream heading stays hidden for a plain asset.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoErrorPaths() {
        // An asset that cannot be opened shows the track's own title and description only.
        item(0).uri = "missing.wav";
        // Group 6 on row 0 opens track info; the asset cannot be opened, so only the item's own
        // fields show.
        host.contextItem(screen, 6, 0);
        Dialog info = trackInfoDialog();
        assertEquals("Kolibri Hutan Pagi", host.dialogText(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());

        // The loading dialog with no pending item closes with a message.
        screen.showDialog(3);
        host.idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void ringtoneThroughTheWriteSettingsAndStoragePermissions() {
        host.setCanWriteSettings(false);
        // The ringtone for row 2 first needs the write-settings right, asked for with a reason.
        host.contextItem(screen, 1, 2);
        host.confirm("Setting the sound needs permission to change system settings.");
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        host.setCanWriteSettings(true);
        // Even a cancelled result lets the flow go on, because the right is granted by then.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        host.answerStoragePermission(screen, 1, true);

        // The default ringtone's title must match row 2's title.
        assertSetsSound(2, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundsWithTheStoragePermissionGivenOrExplained() {
        host.grantStorage();
        // Storage is granted, so the notification sound for row 0 is set with no dialog.
        host.contextItem(screen, 2, 0);
        assertSetsSound(0, RingtoneManager.TYPE_NOTIFICATION);

        // Storage now needs a reason first; after the confirm and a grant, row 1 becomes the alarm
        // sound.
        host.denyStorage(true);
        host.contextItem(screen, 3, 1);
        host.confirm("Saving the sound needs permission to write to storage.");
        host.answerStoragePermission(screen, 3, true);
        assertSetsSound(1, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtoneWithoutAPhone() {
        host.grantStorage();
        item(0).type = AudioItem.TrackType.STREAM;
        // A live stream is refused as an alarm before any permission or storage step.
        host.contextItem(screen, 3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Unmounted storage refuses the notification sound with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextItem(screen, 2, 1);
        assertEquals("No external storage to set the notification sound on", ShadowToast.getTextOfLatestToast());

        // Storage is mounted again, so only the missing phone explains the ringtone refusal below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.setNoTelephony(screen);
        assertNull(host.rowItem(screen, 1, "Set as ringtone"));
        host.contextItem(screen, 1, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // None of the refusals may have set any default sound.
        assertNull(host.defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(host.defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        item(2).artist = "Kolibri";
        // When the item has an artist, it follows the title in parentheses.
        host.contextItem(screen, 4, 2);
        assertEquals("Listening to Kolibri Hutan Sore (Kolibri)", host.sharedText());

        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.share);
        // The playing track has no artist, so the shared text is the title alone.
        assertEquals("Listening to Kolibri Hutan Siang", host.sharedText());
    }

    @Test
    public void stopAndGoToCurrentTrackFromTheOptionsMenu() {
        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));

        host.clickMenu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseResetProgressAndStop() {
        // Group 15 on row 2 plays that row.
        host.contextItem(screen, 15, 2);
        assertEquals("Kolibri Hutan Sore", host.audio().getCurrentItem().title);
        // Group 16 on a row that is not the current one leaves playback running. On the current
        // row it pauses.
        host.contextItem(screen, 16, 1);
        assertTrue(host.audio().isPlaying());
        host.contextItem(screen, 16, 2);
        assertTrue(host.audio().isPaused());

        host.audio().seekTo(9000);
        // Group 18 puts the position back to exactly 0.
        host.contextItem(screen, 18, 2);
        assertEquals(0, host.audio().getCurrentPosition());
        host.contextItem(screen, 17, 2);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void contextGroupsDownloadCancelAndDelete() throws Exception {
        // The server returns 2048 zero bytes as a WAV body; the file name is added to its base
        // URL.
        String uri = host.serve("/", "audio/wav", new byte[2048]) + "kicau.wav";
        item(1).type = AudioItem.TrackType.REMOTE;
        item(1).uri = uri;

        host.contextItem(screen, 12, 1);
        assertTrue(host.cache().isCached(uri));
        File file = new File(host.cache().getFilePath(uri));
        assertTrue(file.exists());
        host.contextItem(screen, 19, 1);
        assertFalse(file.exists());

        // Marking the entry queued makes group 13 send a cancel to the downloader rather than act
        // on a finished file.
        host.cache().setItemStatus(uri, CacheItem.CacheState.QUEUED);
        screen.onContextItemSelected(host.contextMenuItem(13, 1));
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));

        // Group 11 downloads again and plays the remote item from its URI.
        host.contextItem(screen, 11, 1);
        assertTrue(file.exists());
        assertTrue(host.audio().isPlaying());
        assertEquals(uri, host.audio().getCurrentItem().uri);

        // Once the cache service connects, the screen brings the list's cache entries in line with the files.
        assertTrue(file.delete());
        restart();
        assertFalse(host.cache().isCached(uri));
    }

    @Test
    @Config(qualifiers = "h266dp")
    public void trackInfoDialogAndListPositionSurviveRecreation() {
        host.contextItem(screen, 6, 2);
        // Scrolling only records a target; the layout pass that follows applies it.
        host.list(screen).scrollToPosition(2);
        layOut(host.list(screen));
        assertEquals(2, host.firstRow(screen));
        // Recreation must keep both the open info dialog and the list position.
        screen = host.recreate(controller);

        layOut(host.list(screen));
        assertEquals(2, host.firstRow(screen));
        Dialog info = trackInfoDialog();
        assertEquals("Kolibri Hutan Sore", host.dialogText(info, R.id.title_text));
        assertEquals("Kicau burung kolibri di sore hari", host.dialogText(info, R.id.description_text));
    }

    private void restart() {
        controller = host.restart(controller);
        screen = controller.get();
    }

    /**
     * Forces a layout at the view's current size, so a pending scroll takes effect and the first
     * row can be read.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Returns the adapter's own item, so field changes reach what the screen plays and shows.
     */
    private AudioItem item(int position) {
        return ((PlaylistAdapter) host.list(screen).getAdapter()).getItem(position);
    }

    /** The track info dialog, still showing. */
    private Dialog trackInfoDialog() {
        Dialog dialog = host.latestDialog();
        // The scroll view marks the track info dialog, not the loading dialog or another one.
        assertNotNull(dialog.findViewById(R.id.scrollview));
        return dialog;
    }

    /** The track at the position became the default sound of the type. */
    private void assertSetsSound(int position, int type) {
        // Compares the title column of the default sound's media record with the item's title.
        assertEquals(item(position).title, host.defaultSound(type, MediaStore.MediaColumns.TITLE));
    }
}
