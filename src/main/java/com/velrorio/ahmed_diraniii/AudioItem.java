package com.velrorio.ahmed_diraniii;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Built by Playlist.PlaylistBuilder and Playlist.PlaylistLoader.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written as a lower-case word in the Audio5146xx_track_types arrays:
     * asset (a file under the app's assets, relative to the playlist's folder), file (a remote file
     * that can be downloaded to the cache), stream (a live stream, never cached) and podcast (a feed
     * that the playlist manager expands into one file track per item with an enclosure).
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        static TrackType parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return type == TrackType.FILE;
    }

    /** Remote items (files and streams) show their address when shared. */
    public boolean hasSharableUri() {
        return type == TrackType.FILE || type == TrackType.STREAM;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || a != null && a.isSameAs(b);
    }

    /** Items of two copies of one playlist are the same track when their uris are equal. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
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
