/*
 * Drives the Audio200563 activity under Robolectric through a shared ScreenTestSupport host. It
 * checks the track list, transport controls, option and context menus, the permission flows for
 * setting sounds, sharing, downloads, and the state the screen keeps across restarts. Each test
 * opens a fresh screen with external storage mounted and ends with host.close(), so tests share no
 * screen. The host owns the fakes the screen binds to: host.audio() for playback and host.cache()
 * for cached files. Most assertions read those fakes rather than the screen. Context actions are
 * chosen by menu group and row position, and the assertions after each call show what each group
 * does.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio200563 screen, each through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200563Test {
    /**
     * Package prefix used to build the downloader action and extra names that the started-service
     * intents are compared against.
     */
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    /**
     * Built anew for each test. It opens the screen, runs queued work, supplies the fakes and
     * releases everything at the end.
     */
    private ScreenTestSupport host;
    /**
     * Kept so that tests can drive the lifecycle: pause, stop, start, restart and recreate.
     */
    private ActivityController<Audio200563> controller;
    /**
     * Must be read again from the controller after a restart or recreate, because those put a new
     * activity instance in place.
     */
    private Audio200563 screen;

    @Before
    public void setUp() {
        host = new ScreenTestSupport();
        // The device's part: its external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opened only after the storage state is set, so nothing the screen does while starting
        // sees unmounted storage.
        controller = host.open(Audio200563.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed or not, so one test's bindings and fakes never reach the
        // next.
        host.close();
    }

    @Test
    public void opensWithTitleTracksAndNoTrackControls() {
        assertEquals("Kicau Kolibri 2", screen.getTitle().toString());
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Kolibri Kecil Sore", track(2).title);
        // With no track loaded, both times read 0:00, only play shows, and the seek bar stays
        // disabled.
        assertEquals("No track", host.text(screen, R.id.track_title));
        assertEquals("0:00", host.text(screen, R.id.time_current));
        assertEquals("0:00", host.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
    }

    @Test
    public void cacheIsBoundCheckedOnConnectAndUnbound() {
        // An entry flagged cached whose file is gone is cleared when the cache service connects.
        host.cache().setItemFlag("kicau_pagi.wav", true);
        // Stopping the screen must release both of its service connections; a count of 2 shows it
        // held two bindings.
        controller.pause().stop();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        // The entry was flagged while the cache service was already connected, so only this
        // reconnection runs the check against the missing file.
        controller.start();
        // Idling lets the queued connection callback run before the flag is read.
        host.idle();
        assertFalse(host.cache().isCached("kicau_pagi.wav"));
    }

    @Test
    public void tappingATrackPlaysIt() {
        host.tapRow(screen, 1);
        assertTrue(host.audio().isPlaying());
        assertEquals("Kolibri Kecil Siang", host.text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        // The total time comes from the loaded track's duration; 30000 ms shows as 0:30.
        assertEquals("0:30", host.text(screen, R.id.time_total));
    }

    @Test
    public void pausePlayNextPreviousAndSeek() {
        // A track must be playing first, or pause and play have nothing to act on.
        host.tapRow(screen, 0);
        host.click(screen, R.id.pause);
        assertTrue(host.audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audio().isPlaying());
        // Shuffle is off at start, so next goes from row 0 to row 1 and previous comes back to row
        // 0.
        host.click(screen, R.id.next);
        assertEquals("Kolibri Kecil Siang", host.text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Kolibri Kecil Pagi", host.text(screen, R.id.track_title));

        // This stands in for a user drag to 12000 ms. The player position divided by 1000 gives 12
        // seconds, and the label shows minutes and two-digit seconds, 0:12.
        host.seekByUser(screen, 12000);
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        // Each control writes the same modes, so the last one wins: the repeat button picks the
        // current song, then the menu picks all tracks.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.clickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        // The activity is rebuilt, so the modes must come back from kept state; the menu check
        // marks show they did.
        screen = host.restart(controller).get();
        Menu menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        host.clickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() {
        // Artist, album and year tags are written into the asset files. Title and description come
        // from the track item itself.
        host.tagFiles("Kolibri", "Kicau", "2020");
        // The first entry of row 0's context menu is the track info item.
        MenuItem info = host.rowMenu(screen, 0).get(0);
        assertEquals("Track info", info.getTitle().toString());
        host.select(screen, info);
        Dialog dialog = host.latestDialog();
        assertEquals("Kolibri Kecil Pagi", host.dialogText(dialog, R.id.title_text));
        assertEquals("Kolibri", host.dialogText(dialog, R.id.artist_text));
        assertEquals("Kicau", host.dialogText(dialog, R.id.album_text));
        assertEquals("2020", host.dialogText(dialog, R.id.year_text));
        assertEquals("Kicau burung kolibri di pagi hari", host.dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedOrOfNoTrack() {
        // Pointing the item at an asset that does not exist takes the error path. The tags are
        // gone, but the item's own fields still show.
        track(1).uri = "missing.wav";
        // Group 6 on row 1 opens the track info dialog for that row.
        host.contextItem(screen, 6, 1);
        Dialog dialog = host.latestDialog();
        assertEquals("Kolibri Kecil Siang", host.dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Kicau burung kolibri di siang hari", host.dialogText(dialog, R.id.description_text));

        // A progress dialog shown with no track pending closes with a message.
        screen.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.idle();
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorage() {
        // Without the write-settings right, choosing the ringtone first shows a reason to confirm,
        // then starts the system settings screen for a result.
        host.setCanWriteSettings(false);
        host.contextItem(screen, 1, 0);
        host.confirm("Setting the sound needs permission to change system settings.");
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        host.setCanWriteSettings(true);
        // Once the result returns with the right granted, the flow moves on to the storage
        // request. It is answered with the same number as the menu group that asked.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.answerStoragePermission(screen, 1, true);
        // The sound file is saved under Ringtones, named after the asset, and becomes the default
        // ringtone.
        assertTrue(host.defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.MediaColumns.DATA)
                .contains("Ringtones/kicau_pagi"));
    }

    @Test
    public void notificationSoundIsSetAtOnceAndAlarmSoundAsksWithAReasonThenStopsOnRefusal() {
        // Storage is granted in advance, so the notification sound is set at once with no dialog.
        host.grantStorage();
        host.contextItem(screen, 2, 1);
        assertTrue(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.MediaColumns.DATA)
                .contains("Notifications/kicau_siang"));

        // With the refusal flagged for a reason, a confirm dialog comes before the request.
        // Refusing then leaves no alarm sound set.
        host.denyStorage(true);
        host.contextItem(screen, 3, 2);
        host.confirm("Saving the sound needs permission to write to storage.");
        host.answerStoragePermission(screen, 3, false);
        assertNull(host.defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtoneWithoutTelephony() {
        host.grantStorage();
        // A live stream is refused before any permission step, with a toast naming the sound type.
        track(0).type = AudioItem.TrackType.STREAM;
        host.contextItem(screen, 2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // Without telephony, the row menu offers no ringtone group, and calling that group
        // directly only shows a toast.
        host.setNoTelephony(screen);
        for (MenuItem item : host.rowMenu(screen, 1)) {
            assertTrue(item.getGroupId() != 1);
        }
        host.contextItem(screen, 1, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.contextItem(screen, 3, 1);
        assertEquals("No external storage to set the alarm sound on", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts above may leave a default sound behind.
        assertNull(host.defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(host.defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertNull(host.defaultSound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        // Group 4 shares row 2, and the options share sends whatever is playing.
        host.contextItem(screen, 4, 2);
        assertEquals("Listening to Kolibri Kecil Sore", host.sharedText());
        host.tapRow(screen, 0);
        host.clickMenu(screen, R.id.share);
        assertEquals("Listening to Kolibri Kecil Pagi", host.sharedText());
    }

    @Test
    public void optionsMenuStopsAndHasNoCurrentTrackToGoTo() {
        host.tapRow(screen, 0);
        host.clickMenu(screen, R.id.stop);
        // Stopping resets the position to 0:00 and brings back play; after it, going to the
        // current track finds none.
        assertTrue(host.audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        host.clickMenu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewind() {
        // contextItem returns true when the screen handled the selection.
        assertTrue(host.contextItem(screen, 14, 2));
        assertEquals("Kolibri Kecil Sore", host.text(screen, R.id.track_title));
        host.contextItem(screen, 16, 2);
        assertTrue(host.audio().isPaused());
        host.contextItem(screen, 15, 2);
        assertTrue(host.audio().isPlaying());
        host.audio().seekTo(9000);
        // The player and the cache entry both hold 9 s of progress, so group 18 must reset both to
        // 0.
        host.cache().setItemProgress("kicau_sore.wav", 9000);
        host.contextItem(screen, 18, 2);
        assertEquals(0, host.audio().getCurrentPosition() / 1000);
        assertEquals(0, host.cache().getItem("kicau_sore.wav").progress);
        host.contextItem(screen, 17, 2);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void contextGroupsDownloadWithAndWithoutAutoplayDeleteAndCancel() throws Exception {
        // The served base URL gets the file name, and each row then gets its position appended,
        // giving two distinct remote URIs.
        String uri = host.serve("/", "audio/wav", new byte[] {1, 2, 3, 4}) + "kicau.wav";
        for (int position = 0; position < 2; position++) {
            track(position).type = AudioItem.TrackType.REMOTE;
            track(position).uri = uri + position;
        }
        // The cache path is taken before any download, so the file's existence can be checked
        // before and after.
        File file = new File(host.cache().getFilePath(uri + 0));
        // Group 12 downloads row 0 without playing it, so the player stays stopped.
        host.contextItem(screen, 12, 0);
        assertTrue(file.exists());
        assertTrue(host.cache().isCached(uri + 0));
        assertTrue(host.audio().isStopped());

        // Group 19 deletes both the file and the cache flag.
        host.contextItem(screen, 19, 0);
        assertFalse(file.exists());
        assertFalse(host.cache().isCached(uri + 0));

        // Group 11 downloads again and starts playing the downloaded track.
        host.contextItem(screen, 11, 0);
        assertTrue(file.exists());
        assertTrue(host.audio().isPlaying());
        assertEquals("Kolibri Kecil Pagi", host.text(screen, R.id.track_title));

        // A download still queued is cancelled at the downloader.
        screen.onContextItemSelected(host.contextMenuItem(12, 1));
        screen.onContextItemSelected(host.contextMenuItem(13, 1));
        List<String> requests = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
            requests.add(intent.getComponent().getShortClassName() + " " + intent.getAction() + " "
                    + intent.getStringExtra(P + "extra.FROM_URI"));
        }
        // Exactly these two requests, in this order: a plain start with no action, then CANCEL,
        // both carrying row 1's URI.
        assertEquals(Arrays.asList(".FileDownloader null " + uri + 1,
                ".FileDownloader " + P + "FileDownloader.action.CANCEL " + uri + 1), requests);
    }

    /** On a short screen, where only part of the list shows. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void listPositionIsKeptAcrossARestartAndTrackInfoDialogAcrossRecreation() {
        // The list is laid out at a fixed height, then scrolled so row 1 is the first fully
        // visible row.
        layoutList(screen).scrollToPositionWithOffset(1, 0);
        assertEquals(1, layoutList(screen).findFirstCompletelyVisibleItemPosition());
        // After the restart, the new screen must show the list at the same position.
        controller = host.restart(controller);
        screen = controller.get();
        assertEquals(1, layoutList(screen).findFirstCompletelyVisibleItemPosition());

        // Recreation must bring managed dialog 2 back showing, with the same track's content.
        host.contextItem(screen, 6, 2);
        screen = host.recreate(controller);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Kolibri Kecil Sore", host.dialogText(dialog, R.id.title_text));
        assertEquals("Kicau burung kolibri di sore hari", host.dialogText(dialog, R.id.description_text));
    }

    private AudioItem track(int position) {
        // The tests change fields on the returned item and then see the screen act on them, so it
        // is the same object the screen uses.
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
    }

    /** Lays the list out one row and a half high (the short screen leaves it no more), so that it scrolls. */
    private static LinearLayoutManager layoutList(Audio200563 screen) {
        // Resolved from the theme, so the height follows the row height the list items use.
        TypedValue row = new TypedValue();
        screen.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, row, true);
        // Multiplying before dividing keeps the half row: a 48 px row gives 72 px, and a 49 px row
        // gives 73 px.
        int height = TypedValue.complexToDimensionPixelSize(row.data, screen.getResources().getDisplayMetrics()) * 3 / 2;
        RecyclerView list = screen.recyclerView;
        // Both measure specs are exact, so the list takes 480 px by the computed height whatever
        // its parent allows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return (LinearLayoutManager) list.getLayoutManager();
    }
}
