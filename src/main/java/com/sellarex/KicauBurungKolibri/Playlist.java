/*
 * Holds a screen's track list and walks it. previous and advance step through the play order,
 * which is the list order under SEQUENTIAL and the order array under SHUFFLE, and obey the repeat
 * mode, with currentIndex as the only position state. Builder makes a playlist from resource
 * string arrays, PlaylistExpander builds one while fetching remote .m3u and .pls lists over HTTP,
 * and PlaylistLoader saves a playlist as JSON and restores it. Restoring needs two calls in order:
 * load parses the file, then createPlaylist turns the parsed JSON into a Playlist. Loader and
 * expander can both be stopped from another thread.
 */
package com.sellarex.KicauBurungKolibri;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TreeMap;

/**
 * A screen's list of tracks with its current track, its shuffle order, its shuffle and repeat
 * modes and the player's state. Asset tracks live in the app's assets under {@link #folder}: the
 * asset path of a track is folder + "/" + uri (the uri alone when the folder is empty).
 */
class Playlist {
    enum ExpandMode { AUTOMATIC }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the listener moved on; TRACK_ENDED: the player finished the current track. */
    enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists for shuffle draws.
     */
    private static final Random random = new Random();

    String id;
    String name;
    /** The asset folder of the tracks: the playlist's name, e.g. "Audio200521/playlist_0". */
    String folder;
    String description;
    String defaultDescription;
    String defaultTitle;
    String defaultTrackType;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The list passed to the constructor is held as is, not copied, so changes the caller makes to
     * it show here.
     */
    final List<AudioItem> items;
    /** The play order under SHUFFLE: order[k] is the index of the k-th track to play. */
    int[] order;
    /**
     * -1 means no track is current, which is the state after construction and after advance runs
     * past the end without repeat.
     */
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        // order is sized once, here, and starts as the identity 0..n-1, so SHUFFLE on an
        // unshuffled playlist plays in list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /** Whether any entry of the arrays is a remote playlist, which the playlist manager must expand. */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so surplus entries in either array are ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (isRemotePlaylist(AudioItem.TrackType.fromValue(types[i]), files[i])) {
                return true;
            }
        }
        return false;
    }

    /** A remote playlist: typed "playlist", or a remote .m3u or .pls address. */
    static boolean isRemotePlaylist(AudioItem.TrackType type, String file) {
        String path = file.toLowerCase(Locale.US);
        // Asset tracks are never remote: "a.m3u" typed as an asset is a plain track, while the
        // same name with any other type is a remote playlist.
        return type == AudioItem.TrackType.PLAYLIST
                || (type != AudioItem.TrackType.ASSET && (path.endsWith(".m3u") || path.endsWith(".pls")));
    }

    /**
     * The screens call this before they compare the service's playlist with their own. Each
     * playlist keeps all of its state itself, so there is nothing shared to bring into line.
     */
    static void checkConsistency() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves the playlist with no current track (-1). */
    void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(3) and setCurrentIndex(-5) both clear the current track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // Guards against -1 matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The track index at a position of the play order (the shuffle order under SHUFFLE). */
    private int indexAt(int position) {
        // position must lie within 0..size-1; under SHUFFLE, an out-of-range value would overflow
        // order.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        // With no current track, -1 passes through, so callers step from -1 to position 0 or -2.
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
        // -1 when the index is not in order; the callers then treat that as "before the first
        // track".
        return -1;
    }

    /**
     * Moves back in the play order. Before the first track it wraps to the last under ALL_TRACKS
     * and otherwise stays on the first.
     */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the result is -2, which falls into the wrap branch below.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With 5 tracks, stepping back from position 0 lands on position 4 under ALL_TRACKS
            // and stays on position 0 otherwise.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves on in the play order. A track that ended is played again under ONE_TRACK. After the
     * last track it wraps to the first under ALL_TRACKS and otherwise stops: no track is current.
     */
    void advance(AdvanceReason reason) {
        // ONE_TRACK repeats only when a track ends with a track current; a MANUAL advance still
        // moves on.
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        // With no current track, positionOf gives -1, so advance starts at position 0, the first
        // track of the play order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // With 5 tracks at position 4, the next position is 5: ALL_TRACKS wraps to position 0,
            // and any other mode ends with no current track.
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
        } else {
            currentIndex = indexAt(position);
        }
    }

    /** Draws a new shuffle order; the current track stays current. */
    void shuffle() {
        // A Fisher–Yates shuffle of order in place. It leaves currentIndex alone, so only the
        // current track's position in the play order moves.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks later copies are never found.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing, even when an item's uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id and name), whichever instance or version of it. */
    boolean isSameAs(Playlist other) {
        // Ignores items, folder, modes and order, so two differently loaded copies of one playlist
        // still count as the same.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same instance, so its contents, current track and order are this one's. */
    boolean hasSameContents(Object other) {
        return this == other;
    }

    /** The same instance, or the same playlist in the same shuffle order. */
    boolean sharesOrderWith(Playlist other) {
        // Needs the same id, the same name and every order entry equal, element by element.
        return this == other || (isSameAs(other) && Arrays.equals(order, other.order));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Builds a screen's playlist from its four string arrays of the same length. */
    static class Builder {
        String name;
        String id;
        ExpandMode expandMode;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Builder(Context context) {
        }

        Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // titles, descriptions and types need at least as many entries as files, or the lookup
            // here throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromValue(types[i])));
            }
            return this;
        }

        /** A playlist built in SHUFFLE mode starts in a shuffled order. */
        Playlist build() {
            // Passes a copy, so further addTracks calls on this builder do not change a playlist
            // already built.
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Shuffled once at build. A SEQUENTIAL playlist keeps the identity order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /** Reads all of a stream as UTF-8 text; returns null as soon as it sees the loader cancelled. */
    private static String readText(InputStream in, PlaylistLoader loader) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[4096];
            // Reads 4096-char chunks until read returns -1.
            for (int count; (count = reader.read(buffer)) != -1; ) {
                // Checked before appending, so a cancel during the read drops everything read so
                // far and returns null.
                if (loader != null && loader.isCancelled()) {
                    return null;
                }
                text.append(buffer, 0, count);
            }
        } finally {
            // Closing the reader also closes the stream it wraps, for both file and network input.
            reader.close();
        }
        return text.toString();
    }

    /**
     * Saves a playlist to, and loads it from, a JSON file in the app's private files, with the
     * time it was saved. Setting {@link #state} to CANCELLED from another thread stops a load.
     */
    static class PlaylistLoader {
        /**
         * Once set to CANCELLED, the state is never changed back by load or save.
         */
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Volatile so a CANCELLED written by one thread is seen by the thread running load or
         * save.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set only by the one-argument constructor. save reads it, load does not.
         */
        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        void load(Context context, String fileName) throws IOException {
            // A cancel written before this line is overwritten, so a cancel only takes effect once
            // loading has begun.
            state = LoaderState.LOADING;
            try {
                // openFileInput reads from the app's private files directory.
                String text = readText(context.openFileInput(fileName), this);
                if (text == null) {
                    // Cancelled mid-read: the method returns with state still CANCELLED and json
                    // left as it was.
                    return;
                }
                json = new JSONObject(text);
                // A file without "timestamp" fails here as a JSONException and ends up as an
                // IOException with the file name.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(fileName + ": " + e.getMessage(), e);
            }
            // Moves only LOADING to LOADED, so a cancel that arrives while parsing is kept.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist read by load. */
        Playlist createPlaylist(Context context) throws IOException {
            try {
                // Needs a completed load, because json is only set there.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // Fields missing from the file come back as null. A missing or unknown "type"
                    // throws, which the catch below turns into FAILED and an IOException.
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("uri", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.defaultDescription = json.optString("defaultDescription", null);
                result.defaultTitle = json.optString("defaultTitle", null);
                result.defaultTrackType = json.optString("defaultTrackType", null);
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray order = json.getJSONArray("order");
                // Copies no more than both lengths allow, so a shorter saved order leaves the rest
                // as identity and a longer one is cut off.
                for (int k = 0; k < order.length() && k < result.order.length; k++) {
                    result.order[k] = order.getInt(k);
                }
                // A saved index out of range for the loaded items becomes -1.
                result.setCurrentIndex(json.getInt("currentIndex"));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The stamp is also kept in timestamp, so the caller can read the save time
                // afterwards.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("defaultDescription", playlist.defaultDescription);
                out.put("defaultTitle", playlist.defaultTitle);
                out.put("defaultTrackType", playlist.defaultTrackType);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.getCurrentIndex());
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                out.put("order", order);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json drops a key whose value is put as null, so null fields are left out
                    // and read back as null by optString in createPlaylist.
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("type", item.type.name()));
                }
                out.put("items", tracks);
                // Checked after building the JSON and before opening the file, so a cancel at this
                // point leaves any earlier file intact.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces the whole file rather than appending to it.
                OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e.getMessage(), e);
            }
            // Moves only SAVING to SAVED, so a cancel that came during the write keeps CANCELLED.
            if (state == LoaderState.SAVING) {
                state = LoaderState.SAVED;
            }
        }
    }

    /**
     * Builds the expanded playlist from a screen's four arrays: each remote playlist entry (.m3u or
     * .pls) is fetched over HTTP and replaced by the tracks it lists; every other entry passes
     * through. The result keeps the base playlist's id and name.
     */
    static class PlaylistExpander {
        final String id;
        final String name;
        String description;
        String defaultDescription;
        String defaultTitle;
        String defaultTrackType;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * Set by addTracks and cleared when build finishes. running covers only the time build is
         * inside its work.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * The connection in use, published so cancel() on another thread can disconnect it and
         * unblock a read.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Holds the caller's arrays without copying. titles, descriptions and trackTypes need at
         * least files.length entries.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            started = true;
            return this;
        }

        /** The expanded playlist; null when cancelled or when a remote playlist cannot be read. */
        Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // A cancel stops the loop between entries. Inside expand, cancel() disconnects the
                // connection to stop the read.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromValue(trackTypes[i]);
                    if (isRemotePlaylist(type, files[i])) {
                        expand(files[i], items);
                    } else {
                        items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                    }
                }
                // Tracks gathered before a cancel are discarded rather than returned as a partial
                // playlist.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(id, name, items);
                playlist.description = description;
                playlist.defaultDescription = defaultDescription;
                playlist.defaultTitle = defaultTitle;
                playlist.defaultTrackType = defaultTrackType;
                return playlist;
            } catch (IOException e) {
                // Any remote list that fails, by status or by read, makes the whole build return
                // null.
                e.printStackTrace();
                return null;
            } finally {
                running = false;
                // Cleared on every exit, so isStarted is false after a build until addTracks is
                // called again.
                started = false;
            }
        }

        /** Adds the tracks listed by the .m3u or .pls file at the address. */
        private void expand(String address, List<AudioItem> items) throws IOException {
            URL url = new URL(address);
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before the status request, so a cancel during connect can already
            // disconnect.
            connection = http;
            String text;
            try {
                // Only status 200 is accepted, so a redirect or other success code is treated as a
                // failure.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(address + ": HTTP " + http.getResponseCode());
                }
                // No loader is passed, so this read is stopped only by cancel() disconnecting the
                // connection.
                text = readText(http.getInputStream(), null);
            } catch (IOException | RuntimeException e) {
                // cancel() disconnects from another thread: the blocked read then fails with an
                // IOException or, inside HttpURLConnection, a NullPointerException.
                if (cancelled) {
                    // After a cancel the entry adds no tracks, and build then sees cancelled and
                    // returns null.
                    return;
                }
                throw e;
            } finally {
                http.disconnect();
                // Cleared so a later cancel() does not disconnect a connection that is already
                // finished.
                connection = null;
            }
            // Tracks from the list get defaultTrackType when it is set, and REMOTE otherwise.
            AudioItem.TrackType type = defaultTrackType != null
                    ? AudioItem.TrackType.fromValue(defaultTrackType) : AudioItem.TrackType.REMOTE;
            // A .pls file starts with "[playlist]" and lists FileN= and TitleN= lines; an .m3u file
            // lists one address a line, each after an optional "#EXTINF:seconds,title" line.
            boolean pls = text.trim().toLowerCase(Locale.US).startsWith("[playlist]");
            BufferedReader lines = new BufferedReader(new StringReader(text));
            TreeMap<Integer, String[]> plsEntries = new TreeMap<Integer, String[]>();
            String title = null;
            for (String line; (line = lines.readLine()) != null; ) {
                line = line.trim();
                int equals = line.indexOf('=');
                // Lines without '=' or starting with '=' get an empty key, which never matches the
                // PLS pattern.
                String key = equals > 0 ? line.substring(0, equals).toLowerCase(Locale.US) : "";
                if (pls && key.matches("(file|title)\\d+")) {
                    int number = Integer.parseInt(key.replaceAll("\\D", ""));
                    String[] entry = plsEntries.containsKey(number) ? plsEntries.get(number) : new String[2];
                    entry[key.startsWith("file") ? 0 : 1] = line.substring(equals + 1).trim();
                    plsEntries.put(number, entry);
                } else if (!pls && line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    // "#EXTINF:123,Artist - Song" yields "Artist - Song". A line with no comma
                    // yields no title.
                    title = line.indexOf(',') != -1 ? line.substring(line.indexOf(',') + 1).trim() : null;
                } else if (!pls && line.length() > 0 && !line.startsWith("#")) {
                    // M3U addresses are numbered 1, 2, 3 in reading order, and each is paired with
                    // the title of the EXTINF line just before it.
                    plsEntries.put(plsEntries.size() + 1, new String[]{line, title});
                    // Cleared so a title applies only to the next address.
                    title = null;
                }
            }
            // The TreeMap iterates by number, so File10 comes after File2, not after File1.
            for (String[] entry : plsEntries.values()) {
                // A PLS entry with a title but no File line is skipped.
                if (entry[0] != null) {
                    items.add(new AudioItem(entry[1] != null ? entry[1] : defaultTitle, new URL(url, entry[0]).toString(),
                            defaultDescription, type));
                }
            }
        }

        void cancel() {
            cancelled = true;
            // Read once into a local, because expand may set connection to null between the check
            // and the disconnect.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isStarted() {
            return started;
        }

        boolean isRunning() {
            return running;
        }
    }
}
