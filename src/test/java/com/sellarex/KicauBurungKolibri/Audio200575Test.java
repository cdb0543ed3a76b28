package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio200575 screen, through the screen as the app joins it to its services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200575Test {
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private ScreenTestSupport host;
    private ActivityController<Audio200575> controller;
    private Audio200575 screen;
    private HttpServer server;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new ScreenTestSupport();
        controller = host.open(Audio200575.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void opensWithTitleTracksAndNoTrackControls() {
        assertEquals("Kicau Kolibri 3", screen.getTitle().toString());
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Kolibri Hutan Sore", rowTitle(2));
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
        assertEquals("Kolibri Hutan Pagi", host.audio().getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.idle();
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        restart();
        Menu menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        host.clickMenu(screen, R.id.shuffle_mode_off);
        host.clickMenu(screen, R.id.repeat_mode_single);
        restart();
        menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleDescriptionAndTags() {
        host.tagFiles("Kolibri", "Hutan", "2021");
        assertTrue(host.select(screen, menuItem(host.rowMenu(screen, 1), "Track info")));

        View info = trackInfoDialog();
        assertEquals("Kolibri Hutan Siang", textOf(info, R.id.title_text));
        assertEquals("Kicau burung kolibri di siang hari", textOf(info, R.id.description_text));
        assertEquals("Kolibri", textOf(info, R.id.artist_text));
        assertEquals("Hutan", textOf(info, R.id.album_text));
        assertEquals("2021", textOf(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
    }

    @Test
    public void trackInfoErrorPaths() {
        // An asset that cannot be opened shows the track's own title and description only.
        item(0).uri = "missing.wav";
        host.contextItem(screen, 6, 0);
        View info = trackInfoDialog();
        assertEquals("Kolibri Hutan Pagi", textOf(info, R.id.title_text));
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
        canWriteSettings(false);
        host.contextItem(screen, 1, 2);
        confirm("Setting the sound needs permission to change system settings.");
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissions(screen, true);

        assertSetsSound(2, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void notificationAndAlarmSoundsWithTheStoragePermissionGivenOrExplained() {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.contextItem(screen, 2, 0);
        assertSetsSound(0, RingtoneManager.TYPE_NOTIFICATION);

        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.contextItem(screen, 3, 1);
        confirm("Saving the sound needs permission to write to storage.");
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        host.answerPermissions(screen, true);
        assertSetsSound(1, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtoneWithoutAPhone() {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        item(0).type = AudioItem.TrackType.STREAM;
        host.contextItem(screen, 3, 0);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.contextItem(screen, 2, 1);
        assertEquals("No external storage to set the notification sound on", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(menuItem(host.rowMenu(screen, 1), "Set as ringtone"));
        host.contextItem(screen, 1, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        item(2).artist = "Kolibri";
        host.contextItem(screen, 4, 2);
        assertEquals("Listening to Kolibri Hutan Sore (Kolibri)", sharedText());

        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.share);
        assertEquals("Listening to Kolibri Hutan Siang", sharedText());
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
        host.contextItem(screen, 15, 2);
        assertEquals("Kolibri Hutan Sore", host.audio().getCurrentItem().title);
        host.contextItem(screen, 16, 1);
        assertTrue(host.audio().isPlaying());
        host.contextItem(screen, 16, 2);
        assertTrue(host.audio().isPaused());

        host.audio().seekTo(9000);
        host.contextItem(screen, 18, 2);
        assertEquals(0, host.audio().getCurrentPosition());
        host.contextItem(screen, 17, 2);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void contextGroupsDownloadCancelAndDelete() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[2048];
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/kicau.wav";
        item(1).type = AudioItem.TrackType.REMOTE;
        item(1).uri = uri;

        host.contextItem(screen, 12, 1);
        assertTrue(host.cache().isCached(uri));
        File file = new File(host.cache().getFilePath(uri));
        assertTrue(file.exists());
        host.contextItem(screen, 19, 1);
        assertFalse(file.exists());

        host.cache().setItemStatus(uri, CacheItem.CacheState.QUEUED);
        screen.onContextItemSelected(contextMenuItem(13, 1));
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));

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
        list().scrollToPosition(2);
        layOut(list());
        assertEquals(2, layoutManager().findFirstCompletelyVisibleItemPosition());
        screen = host.recreate(controller);

        layOut(list());
        assertEquals(2, layoutManager().findFirstCompletelyVisibleItemPosition());
        View info = trackInfoDialog();
        assertEquals("Kolibri Hutan Sore", textOf(info, R.id.title_text));
        assertEquals("Kicau burung kolibri di sore hari", textOf(info, R.id.description_text));
    }

    private void canWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void restart() {
        controller.pause().stop().destroy();
        host.idle();
        controller = host.open(Audio200575.class);
        screen = controller.get();
    }

    private LinearLayoutManager layoutManager() {
        return (LinearLayoutManager) list().getLayoutManager();
    }

    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private String rowTitle(int position) {
        host.rowMenu(screen, position);
        return textOf(list().findViewHolderForAdapterPosition(position).itemView, android.R.id.text1);
    }

    private static String textOf(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static MenuItem menuItem(List<MenuItem> items, String title) {
        for (MenuItem item : items) {
            if (title.contentEquals(item.getTitle())) {
                return item;
            }
        }
        return null;
    }

    /** A context item handed to the screen without running the services it starts. */
    private static MenuItem contextMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private View trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview).getRootView();
    }

    /** Presses OK on the confirmation dialog that shows the message. */
    private void confirm(String message) {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    /** The track at the position became the default sound of the type. */
    private void assertSetsSound(int position, int type) {
        try (Cursor row = screen.getContentResolver().query(sound(type), new String[] {MediaStore.MediaColumns.TITLE},
                null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(item(position).title, row.getString(0));
        }
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(screen, type);
    }

    private String sharedText() {
        Intent share = shadowOf(screen.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
