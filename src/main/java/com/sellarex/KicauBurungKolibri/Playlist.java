package com.sellarex.KicauBurungKolibri;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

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

    final List<AudioItem> items;
    /** The play order under SHUFFLE: order[k] is the index of the k-th track to play. */
    int[] order;
    private int currentIndex = -1;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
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
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The track index at a position of the play order (the shuffle order under SHUFFLE). */
    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1) {
            return index;
        }
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index) {
                return k;
            }
        }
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
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Moves on in the play order. A track that ended is played again under ONE_TRACK. After the
     * last track it wraps to the first under ALL_TRACKS and otherwise stops: no track is current.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty() || (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)) {
            return;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
        } else {
            currentIndex = indexAt(position);
        }
    }

    /** Draws a new shuffle order; the current track stays current. */
    void shuffle() {
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id and name), whichever instance or version of it. */
    boolean isSameAs(Playlist other) {
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    /** The very same instance, so its contents, current track and order are this one's. */
    boolean hasSameContents(Object other) {
        return this == other;
    }

    /** The same instance, or the same playlist in the same shuffle order. */
    boolean sharesOrderWith(Playlist other) {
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
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromValue(types[i])));
            }
            return this;
        }

        /** A playlist built in SHUFFLE mode starts in a shuffled order. */
        Playlist build() {
            Playlist playlist = new Playlist(id, name, new ArrayList<AudioItem>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
