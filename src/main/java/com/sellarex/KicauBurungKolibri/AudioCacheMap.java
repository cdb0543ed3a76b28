/*
 * Tracks the download state of each URI (cached flag, CacheState, progress, temp path) in a
 * concurrent map and creates entries lazily through itemFor the first time one is written. Every
 * setter that changes cached, state or progress reports the entry's new state to statusListener,
 * if one is set. load and save move entries to and from a private file. save writes a temp file
 * and renames it over the old one, so readers see either the previous file or a complete new one.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps a track's URI to its CacheItem. The tracks' files live in one cache directory under the
 * app's storage, each at a path made from its URI; the map itself is kept in a file of the app's
 * private files.
 */
class AudioCacheMap {
    interface CacheListener {
        void onDeleteResult(String uri, String filePath, boolean success);
    }

    /**
     * A shared map that starts with no entries and has no listener.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    AudioCacheOperations.StatusListener statusListener;
    CacheListener cacheListener;
    /**
     * ConcurrentHashMap rejects null keys, so the setters need a non-null uri, while contains and
     * getItem check for null first.
     */
    private final Map<String, CacheItem> items;

    AudioCacheMap(int size, CacheListener cacheListener) {
        // size is only the initial capacity; the map grows as entries are added.
        items = new ConcurrentHashMap<>(size);
        this.cacheListener = cacheListener;
    }

    /** Takes in every entry of the other map; where both hold a URI, the other map's entry wins. */
    void mergeFrom(AudioCacheMap other) {
        if (other != null && other != this) {
            // The entry objects themselves are copied over, so the two maps then share them, and a
            // change made through either map shows in both.
            items.putAll(other.items);
        }
    }

    boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** Never null: a URI the map does not hold gives CacheItem.empty(). */
    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The app's cache directory on external storage (Android/data/<package>/cache). */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.sellarex.KicauBurungKolibri/cache").getPath();
    }

    boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /** The same URI gives the same path in every map; "" for no URI. */
    String getFilePath(String uri) {
        if (uri == null || uri.length() == 0) return "";
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // toHexString prints the hash as unsigned hex, so a negative hash gives eight hex digits
        // with no minus sign. A URI ending in .mp3 gives "<hex>.mp3"; a URI without an extension
        // gives just the hex.
        String name = Integer.toHexString(uri.hashCode()) + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /** Where HttpFetcher keeps the download of this URI until it is complete. */
    String createTempPath(String uri) {
        String filePath = getFilePath(uri);
        // For example, ".../cache/1a2b3c.mp3" gives ".../cache/1a2b3c.mp3.tmp"; an empty file path
        // stays "".
        return filePath.length() > 0 ? filePath + ".tmp" : "";
    }

    void setTempPath(String uri, String tempPath) {
        // Only a temp path change reports nothing to the listener.
        itemFor(uri).tempPath = tempPath;
    }

    void setStatus(String uri, CacheItem.CacheState status) {
        itemFor(uri).state = status;
        reportChange(uri);
    }

    CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    void setCached(String uri, boolean cached) {
        itemFor(uri).cached = cached;
        reportChange(uri);
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
        reportChange(uri);
    }

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        CacheItem item = itemFor(uri);
        item.progress = progress;
        item.state = status;
        reportChange(uri);
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    private void reportChange(String uri) {
        AudioCacheOperations.StatusListener listener = statusListener;
        // itemFor has just put the entry, so items.get cannot be null here. The listener is read
        // once into a local variable so a concurrent reset between the check and the call cannot
        // break it.
        if (listener != null) listener.onStatusChanged(uri, items.get(uri).state);
    }

    /**
     * Adds the entries saved in the named file of the app's private files, until cancelled.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            // File layout: an int count, then for each entry a UTF key, a boolean cached, a UTF
            // state name and an int progress. The temp path is not stored.
            int count = in.readInt();
            // A cancel stops the loop early and keeps the entries read so far.
            for (int i = 0; i < count && !cancelSignal.isCancelled(); i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.cached = in.readBoolean();
                // An unknown state name makes valueOf throw IllegalArgumentException, which ends
                // the load.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The entry is keyed by its fileName, which holds the first string read for the
                // entry.
                items.put(item.fileName, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to the named file of the app's private files, in the form load reads. The
     * file is replaced only by a complete save; a cancelled one leaves it as it was. Saves of one
     * map (the saver's and the updater's) run one at a time, so the last one holds the newest entries.
     */
    synchronized void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
        File file = context.getFileStreamPath(fileName);
        File tempFile = context.getFileStreamPath(fileName + ".tmp");
        // A copy is taken so the count written matches the entries written, even while other
        // threads add entries.
        List<CacheItem> snapshot = new ArrayList<>(items.values());
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
        try {
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                // Breaking here leaves the count larger than the entries written, but a cancelled
                // temp file is deleted below and never read.
                if (cancelSignal.isCancelled()) break;
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (cancelSignal.isCancelled()) {
            tempFile.delete();
        } else if (!tempFile.renameTo(file)) {
            throw new IOException("Unable to write " + file);
        }
    }
}
