package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio200521's jobs, through the screen as the app joins it (the host's part: ScreenTestSupport). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTestSupport.ManagedDialogs.class)
public class Audio200521Test {
    private ScreenTestSupport host;
    private ActivityController<Audio200521> controller;
    private Audio200521 screen;

    @Before
    public void setUp() {
        host = new ScreenTestSupport();
        controller = host.open(Audio200521.class);
        screen = controller.get();
    }

    private String text(int id) {
        return host.text(screen, id);
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void opensWithItsTitleTracksAndNoTrackControls() {
        assertEquals(screen.getString(R.string.Audio200521_activity_title), screen.getTitle());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = {"Kolibri Pagi", "Kolibri Siang", "Kolibri Sore"};
        for (int i = 0; i < titles.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(titles[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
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

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.idle();
        assertEquals(12, host.audio().getCurrentPosition() / 1000);
        assertEquals("0:12", text(R.id.time_current));
    }

    private boolean checked(int id) {
        return host.optionsMenu(screen).findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.shuffle_mode_on));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
        host.click(screen, R.id.indicator_repeat);
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertTrue(checked(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio().getRepeatMode());

        host.clickMenu(screen, R.id.shuffle_mode_off);
        host.clickMenu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());

        controller.pause().stop().destroy();
        host = new ScreenTestSupport();
        screen = host.open(Audio200521.class).get();
        assertTrue(checked(R.id.shuffle_mode_off));
        assertTrue(checked(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio().getRepeatMode());
        host.clickMenu(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audio().getShuffleMode());
    }

    private String shared() {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareOfATrackAndOfWhatIsPlaying() {
        assertTrue(host.contextItem(screen, 4, 2));
        assertEquals(screen.getString(R.string.listening_to, "Kolibri Sore"), shared());

        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Kolibri Siang"), shared());
    }

    @Test
    public void stopAndGoToCurrentTrackInTheOptionsMenu() {
        host.tapRow(screen, 1);
        host.clickMenu(screen, R.id.stop);
        assertTrue(host.audio().isStopped());
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));

        host.clickMenu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** The text of a view of the dialog shown last, or null when that view is hidden. */
    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private static void assertTrackInfo(String title, String artist, String description) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(title, dialogText(R.id.title_text));
        assertEquals(artist, dialogText(R.id.artist_text));
        assertEquals(description, dialogText(R.id.description_text));
        assertEquals(null, dialogText(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetTrackShowsItsTitleDescriptionAndTags() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        MenuItem info = host.rowMenu(screen, 0).get(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        host.select(screen, info);

        assertTrackInfo("Kolibri Pagi", "Kolibri", "Kicau burung kolibri di pagi hari");
        assertEquals("Kicau", dialogText(R.id.album_text));
        assertEquals("2020", dialogText(R.id.year_text));
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedAndWithNoPendingItem() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        host.audio().getPlaylist().items.set(0, new AudioItem("Hilang", "hilang.wav", "Tidak ada", AudioItem.TrackType.ASSET));
        host.contextItem(screen, 6, 0);
        assertTrackInfo("Hilang", null, "Tidak ada");
        ShadowDialog.getLatestDialog().dismiss();

        // The framework shows a restored progress dialog whose item was not saved: it goes away.
        screen.showDialog(3);
        host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theTrackInfoDialogSurvivesRecreationWhileLoadingAndWhenShown() {
        host.tagFiles("Kolibri", "Kicau", "2020");
        screen.onContextItemSelected(host.rowMenu(screen, 1).get(0));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        screen = host.recreate(controller);
        assertTrackInfo("Kolibri Siang", "Kolibri", "Kicau burung kolibri di siang hari");

        screen = host.recreate(controller);
        assertTrackInfo("Kolibri Siang", "Kolibri", "Kicau burung kolibri di siang hari");
    }
}
