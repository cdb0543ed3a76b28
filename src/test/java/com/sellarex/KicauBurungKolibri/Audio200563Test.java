package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio200563 screen, each through the screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200563Test {
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private ScreenTestSupport host;
    private ActivityController<Audio200563> controller;
    private Audio200563 screen;

    @Before
    public void setUp() {
        host = new ScreenTestSupport();
        // The device's part: its external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        controller = host.open(Audio200563.class);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void opensWithTitleTracksAndNoTrackControls() {
        assertEquals("Kicau Kolibri 2", screen.getTitle().toString());
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Kolibri Kecil Sore", track(2).title);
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
        controller.pause().stop();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        controller.start();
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
        assertEquals("Kolibri Kecil Siang", host.text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Kolibri Kecil Pagi", host.text(screen, R.id.track_title));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 12000, true);
        host.idle();
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", host.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        host.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        host.clickMenu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        controller.pause().stop().destroy();
        controller = host.open(Audio200563.class);
        screen = controller.get();
        Menu menu = host.optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        host.clickMenu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
    }

    @Test
    public void trackInfoShowsTitleDescriptionAndTags() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        MenuItem info = host.rowMenu(screen, 0).get(0);
        assertEquals("Track info", info.getTitle().toString());
        host.select(screen, info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kolibri Kecil Pagi", dialogText(dialog, R.id.title_text));
        assertEquals("Kolibri", dialogText(dialog, R.id.artist_text));
        assertEquals("Kicau", dialogText(dialog, R.id.album_text));
        assertEquals("2020", dialogText(dialog, R.id.year_text));
        assertEquals("Kicau burung kolibri di pagi hari", dialogText(dialog, R.id.description_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedOrOfNoTrack() {
        track(1).uri = "missing.wav";
        host.contextItem(screen, 6, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Kolibri Kecil Siang", dialogText(dialog, R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertEquals("Kicau burung kolibri di siang hari", dialogText(dialog, R.id.description_text));

        // A progress dialog shown with no track pending closes with a message.
        screen.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.idle();
        assertFalse(progress.isShowing());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneAsksToWriteSettingsThenForStorage() {
        setCanWriteSettings(false);
        host.contextItem(screen, 1, 0);
        confirm("Setting the sound needs permission to change system settings.");
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        host.answerPermissions(screen, true);
        assertTrue(sound(RingtoneManager.TYPE_RINGTONE).contains("Ringtones/kicau_pagi"));
    }

    @Test
    public void notificationSoundIsSetAtOnceAndAlarmSoundAsksWithAReasonThenStopsOnRefusal() {
        grantStorage();
        host.contextItem(screen, 2, 1);
        assertTrue(sound(RingtoneManager.TYPE_NOTIFICATION).contains("Notifications/kicau_siang"));

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.contextItem(screen, 3, 2);
        confirm("Saving the sound needs permission to write to storage.");
        host.answerPermissions(screen, false);
        assertEquals("", sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundsAreRefusedForALiveStreamWithoutStorageAndRingtoneWithoutTelephony() {
        grantStorage();
        track(0).type = AudioItem.TrackType.STREAM;
        host.contextItem(screen, 2, 0);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        for (MenuItem item : host.rowMenu(screen, 1)) {
            assertTrue(item.getGroupId() != 1);
        }
        host.contextItem(screen, 1, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.contextItem(screen, 3, 1);
        assertEquals("No external storage to set the alarm sound on", ShadowToast.getTextOfLatestToast());
        assertEquals("", sound(RingtoneManager.TYPE_NOTIFICATION) + sound(RingtoneManager.TYPE_RINGTONE)
                + sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void sharesATrackAndWhatIsPlaying() {
        host.contextItem(screen, 4, 2);
        assertEquals("Listening to Kolibri Kecil Sore", sharedText());
        host.tapRow(screen, 0);
        host.clickMenu(screen, R.id.share);
        assertEquals("Listening to Kolibri Kecil Pagi", sharedText());
    }

    @Test
    public void optionsMenuStopsAndHasNoCurrentTrackToGoTo() {
        host.tapRow(screen, 0);
        host.clickMenu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", host.text(screen, R.id.time_current));
        host.clickMenu(screen, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextGroupsPlayPauseStopAndRewind() {
        assertTrue(host.contextItem(screen, 14, 2));
        assertEquals("Kolibri Kecil Sore", host.text(screen, R.id.track_title));
        host.contextItem(screen, 16, 2);
        assertTrue(host.audio().isPaused());
        host.contextItem(screen, 15, 2);
        assertTrue(host.audio().isPlaying());
        host.audio().seekTo(9000);
        host.cache().setItemProgress("kicau_sore.wav", 9000);
        host.contextItem(screen, 18, 2);
        assertEquals(0, host.audio().getCurrentPosition() / 1000);
        assertEquals(0, host.cache().getItem("kicau_sore.wav").progress);
        host.contextItem(screen, 17, 2);
        assertTrue(host.audio().isStopped());
    }

    @Test
    public void contextGroupsDownloadWithAndWithoutAutoplayDeleteAndCancel() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[] {1, 2, 3, 4});
            }
        });
        server.start();
        try {
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/kicau.wav";
            for (int position = 0; position < 2; position++) {
                track(position).type = AudioItem.TrackType.REMOTE;
                track(position).uri = uri + position;
            }
            File file = new File(host.cache().getFilePath(uri + 0));
            host.contextItem(screen, 12, 0);
            assertTrue(file.exists());
            assertTrue(host.cache().isCached(uri + 0));
            assertTrue(host.audio().isStopped());

            host.contextItem(screen, 19, 0);
            assertFalse(file.exists());
            assertFalse(host.cache().isCached(uri + 0));

            host.contextItem(screen, 11, 0);
            assertTrue(file.exists());
            assertTrue(host.audio().isPlaying());
            assertEquals("Kolibri Kecil Pagi", host.text(screen, R.id.track_title));

            // A download still queued is cancelled at the downloader.
            screen.onContextItemSelected(contextMenuItem(12, 1));
            screen.onContextItemSelected(contextMenuItem(13, 1));
            List<String> requests = new ArrayList<>();
            for (Intent intent : shadowOf(host.app).getAllStartedServices()) {
                requests.add(intent.getComponent().getShortClassName() + " " + intent.getAction() + " "
                        + intent.getStringExtra(P + "extra.FROM_URI"));
            }
            assertEquals(Arrays.asList(".FileDownloader null " + uri + 1,
                    ".FileDownloader " + P + "FileDownloader.action.CANCEL " + uri + 1), requests);
        } finally {
            server.stop(0);
        }
    }

    /** On a short screen, where only part of the list shows. */
    @Test
    @Config(qualifiers = "w320dp-h200dp")
    public void listPositionIsKeptAcrossARestartAndTrackInfoDialogAcrossRecreation() {
        layoutList(screen).scrollToPositionWithOffset(1, 0);
        assertEquals(1, layoutList(screen).findFirstCompletelyVisibleItemPosition());
        controller.pause().stop().destroy();
        controller = host.open(Audio200563.class);
        screen = controller.get();
        assertEquals(1, layoutList(screen).findFirstCompletelyVisibleItemPosition());

        host.contextItem(screen, 6, 2);
        screen = host.recreate(controller);
        Dialog dialog = shadowOf(screen).getDialogById(2);
        assertTrue(dialog.isShowing());
        assertEquals("Kolibri Kecil Sore", dialogText(dialog, R.id.title_text));
        assertEquals("Kicau burung kolibri di sore hari", dialogText(dialog, R.id.description_text));
    }

    private AudioItem track(int position) {
        return ((PlaylistAdapter) screen.recyclerView.getAdapter()).getItem(position);
    }

    /** Lays the list out one row and a half high (the short screen leaves it no more), so that it scrolls. */
    private static LinearLayoutManager layoutList(Audio200563 screen) {
        TypedValue row = new TypedValue();
        screen.getTheme().resolveAttribute(android.R.attr.listPreferredItemHeightSmall, row, true);
        int height = TypedValue.complexToDimensionPixelSize(row.data, screen.getResources().getDisplayMetrics()) * 3 / 2;
        RecyclerView list = screen.recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, height);
        return (LinearLayoutManager) list.getLayoutManager();
    }

    private static RoboMenuItem contextMenuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Checks the confirmation dialog's message and presses its OK button. */
    private void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void grantStorage() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The path of the sound set as default of the type, "" when none is set. */
    private String sound(int type) {
        android.net.Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        if (uri == null) {
            return "";
        }
        try (android.database.Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getString(row.getColumnIndex(android.provider.MediaStore.MediaColumns.DATA));
        }
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }
}
