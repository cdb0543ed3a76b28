/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent opens the
 * track's bytes with openTrack. saveToMediaStore then checks the type, writes the file and its
 * media store row and returns the row's URI, which becomes the system default of that type. The
 * input stream is opened first and closed after the copy whatever happens, and exactly one result
 * broadcast leaves per intent.
 */
package com.sellarex.KicauBurungKolibri;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track is copied to
 * the public folder of that type on external storage, added to the media store flagged for the
 * type and set as the system default; RINGTONE_SET or, on any failure, ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String NAMESPACE = "com.sellarex.KicauBurungKolibri.";
    /**
     * The intent carries the AudioItem as a Parcelable, the playlist's asset folder (which may be
     * absent) and one of RingtoneManager's TYPE_ constants.
     */
    static final String EXTRA_AUDIO_ITEM = NAMESPACE + "SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = NAMESPACE + "SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = NAMESPACE + "SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = NAMESPACE + "SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = NAMESPACE + "SetRingtoneService.ERROR";
    static final String EXTRA_ERROR_MESSAGE = NAMESPACE + "extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the success broadcast and is replaced by ERROR only when a step throws.
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type reads as 0, which matches none of the three types, so
            // getDirectoryName throws and ERROR is sent.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            try (InputStream in = openTrack(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER))) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, saveToMediaStore(in, item, type));
            }
        } catch (Exception e) {
            // Any failure, an unreadable track as much as a refused write, ends in ERROR.
            e.printStackTrace();
            result = new Intent(BROADCAST_ERROR);
            // When the exception has no message, toString still gives its class name, so the extra
            // is never null.
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Both outcomes get CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
        // to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Goes through LocalBroadcastManager, so only receivers registered in this app's process
        // hear it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is opened under the playlist's folder when one is set, as the screens do. A remote
     * track is read from the audio cache when it was downloaded there, else from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(item.getAssetPath(folder));
        }
        String cachedPath = item.getCachedPath();
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Copies the track into the public folder of the type (Ringtones, Notifications or Alarms) and
     * adds it to the media store's audio table flagged for that type. From Android 10 on, the row is
     * added first and the media store names the file.
     */
    private Uri saveToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // Runs first so that a bad type throws before any file or media store row is written; it
        // also ensures exactly one of the three IS_ flags below is true.
        String directoryName = getDirectoryName(type);
        // The file keeps the track's name: a URI ending in /unduhan.mp3 gives unduhan.mp3.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : fileName);
        // Takes the text after the last dot, lower-cased: Song.MP3 gives mp3 and audio/mpeg. A
        // name with no dot is looked up whole; when the map knows no type, MIME_TYPE is left out.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryName);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                // The media store chose the file's path in that folder: the copy is written there.
                try (Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA},
                        null, null, null)) {
                    // DATA holds the absolute path of the file the new row stands for; the copy
                    // creates that file.
                    cursor.moveToFirst();
                    copy(in, new File(cursor.getString(0)));
                }
            }
        } else {
            // Before Android 10 the file is written straight into the public folder first, and the
            // row then points at it through DATA; an existing file of that name is overwritten.
            File file = new File(Environment.getExternalStoragePublicDirectory(directoryName), fileName);
            copy(in, file);
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Either branch can end with a null row from insert; the IOException turns that into an
        // ERROR broadcast.
        if (uri == null) {
            throw new IOException("Unable to add " + fileName + " to the media store");
        }
        return uri;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws.
     */
    private static String getDirectoryName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static void copy(InputStream in, File file) throws IOException {
        // Creates the type's folder when it is missing; the result is ignored, and a failure shows
        // up when the file is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
    }
}
