/*
 * Holds one playlist track: title, address and description, plus tags and a TrackType. The type
 * decides where the track is read from: an asset path under the playlist's folder, or a remote
 * address whose downloaded copy getCachedPath looks up in the shared cache map. isSameAs and
 * areSame compare tracks by uri and title. The Parcelable methods write and read all seven fields
 * in one fixed order.
 */
package com.sellarex.KicauBurungKolibri;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Locale;

/**
 * One track of a playlist. The screens keep it in their saved state and hand it to services in
 * intents, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    /**
     * What a track is, as written in a screen's track-types array ("asset", "remote", "stream",
     * "playlist"): a file shipped in the app's assets, a remote audio file, a live stream, or a
     * remote playlist (.m3u or .pls) that the playlist manager expands into the tracks it lists.
     */
    enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a value of a track-types array, e.g. "asset" gives ASSET. */
        static TrackType fromValue(String value) {
            // Spaces and case are ignored, so " Stream " gives STREAM; an unknown value makes
            // valueOf throw IllegalArgumentException, and a null value throws
            // NullPointerException.
            return valueOf(value.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);
    /** The cache file all four screens select. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";

    String title;
    String uri;
    String description;
    String artist;
    String album;
    String year;
    TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for "no track". */
    static AudioItem empty() {
        return EMPTY;
    }

    /** A track with a remote address (a file or a stream), as opposed to one in the app's assets. */
    boolean isDownloadable() {
        return !isAsset();
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The asset path of this track under a playlist's folder: the uri alone when there is no folder. */
    String getAssetPath(String folder) {
        // Folder "birds" and uri "a.mp3" give "birds/a.mp3"; a null or empty folder gives "a.mp3".
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** This track's file in the audio cache all screens share, or null when it is not downloaded there. */
    String getCachedPath() {
        AudioCacheMap cache = AudioCacheService.findCache(SHARED_CACHE_FILE);
        // All three must hold: the shared map is registered, it marks the uri cached, and the file
        // is on disk. Otherwise the caller falls back to the address.
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** An asset's uri means nothing outside the app, so only remote addresses are shared. */
    boolean hasShareableUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    /** The same track: the same address and title. */
    boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls count as the same track; a null and an item do not.
        return first == second || (first != null && first.isSameAs(second));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here. The name written is read back with valueOf, so the enum
        // constants must keep their names.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them; type is passed as
            // null and set once its string is read last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
