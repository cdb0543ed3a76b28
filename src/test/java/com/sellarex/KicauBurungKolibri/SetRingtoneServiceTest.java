/*
 * Tests that SetRingtoneService, given an audio item, an asset folder and a ringtone type, copies
 * the asset into the matching public folder and makes it the default sound, or answers with an
 * error broadcast. setSound registers a local receiver for both answer actions and builds and
 * creates the service with Robolectric. It then calls onHandleIntent directly on the test thread
 * and drains the main looper so that the reply reaches the received list. The first test checks
 * all three types in turn, and the second checks a file name that is not in the folder.
 */
package com.sellarex.KicauBurungKolibri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.sellarex.KicauBurungKolibri.";
    private static final String FOLDER = "Audio200521/playlist_0";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order; setSound takes them from the front.
     */
    private final List<Intent> received = new ArrayList<>();

    /** Starts the service as the screens do and returns the broadcast it answers with. */
    private Intent setSound(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // A broadcast matches only if every one of its categories is in the filter, so replies
        // that carry DEFAULT still reach this receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A new receiver is registered on every call and never unregistered, so one test that
        // calls setSound several times has several listeners adding to the same list.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent directly runs the work on this thread before the next line,
        // instead of on the service's worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // idling it the list would still be empty and remove(0) would throw
        // IndexOutOfBoundsException.
        ShadowLooper.idleMainLooper();
        return received.remove(0);
    }

    @Test
    public void eachTypeCopiesTheAssetAndBecomesTheDefault() throws Exception {
        AudioItem item = new AudioItem("Kicau pagi", "kicau_pagi.wav", "", AudioItem.TrackType.ASSET);
        long assetLength;
        try (InputStream asset = context.getAssets().open(FOLDER + "/kicau_pagi.wav")) {
            // available() on the asset stream is taken as its full size, which the copied file
            // must match byte for byte.
            assetLength = asset.available();
        }
        // The two arrays are paired by index: type i must land in folder i, so TYPE_ALARM must end
        // up in the Alarms directory of external storage.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "SetRingtoneService.RINGTONE_SET", setSound(item, types[i]).getAction());
            // Reads the default back from the system settings rather than trusting the reply, then
            // resolves that URI to a file path through the DATA column.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            try (Cursor row = context.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA},
                    null, null, null)) {
                // False here means the default URI points at no MediaStore row.
                assertTrue(row.moveToFirst());
                File copy = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), copy.getParentFile());
                assertEquals(assetLength, copy.length());
            }
        }
    }

    @Test
    public void aTrackThatCannotBeReadBroadcastsError() {
        // missing.wav is not in the asset folder, so opening it fails, and the error text must
        // name the file.
        Intent reply = setSound(new AudioItem("", "missing.wav", "", AudioItem.TrackType.ASSET),
                RingtoneManager.TYPE_ALARM);
        assertEquals(P + "SetRingtoneService.ERROR", reply.getAction());
        assertTrue(reply.getStringExtra(P + "extra.ERROR_MESSAGE").contains("missing.wav"));
    }
}
