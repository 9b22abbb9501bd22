package com.mivorio.dev850235.app1031699;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset file name relative to the playlist's folder or an
 * http(s) URL; it is also the key of the track in the download cache.
 */
public class AudioItem implements Parcelable {

    /** Kind of a track, parsed from the track-type strings of the resource arrays. */
    enum Type {
        /** A sound bundled in the app's assets. */
        ASSET,
        /** A remote file that can be downloaded into the cache. */
        FILE,
        /** A live stream: no duration, never downloaded. */
        STREAM,
        /** A remote .m3u file whose entries become tracks when the playlist is expanded. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; a PLAYLIST entry is not treated as live here.
         */
        boolean isLiveStream() {
            return this == STREAM;
        }

        /** Case-insensitive; an unknown or missing name is an asset. */
        static Type parse(String s) {
            if (s != null) {
                // Surrounding spaces are ignored, so " stream " parses as STREAM.
                String name = s.trim();
                for (Type t : values()) {
                    if (t.name().equalsIgnoreCase(name)) {
                        return t;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

    String uri;
    String title;
    String description;
    String album;
    String artist;
    String genre;
    String year;
    String copyright;
    Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // type is never null after construction; writeToParcel calls type.name() without a check.
        this.type = type != null ? type : Type.ASSET;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    boolean isDownloadable() {
        // A FILE whose uri is not an http(s) URL is never downloadable.
        return type == Type.FILE && hasShareableUrl();
    }

    boolean hasShareableUrl() {
        if (uri == null) {
            return false;
        }
        // Locale.US keeps the lower-casing independent of the device language.
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    boolean isSameTrack(AudioItem o) {
        // A null uri matches nothing, not even another null uri.
        return o != null && uri != null && uri.equals(o.uri);
    }

    static boolean areSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same track; null and an item never are.
            return a == b;
        }
        return a.isSameTrack(b);
    }

    /** The shared "no item" sentinel: its uri is null, so it is the same track as nothing. */
    static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(genre);
        dest.writeString(year);
        dest.writeString(copyright);
        // Written last as the enum name; the reader must take the fields in exactly this order,
        // and an unknown name reads back as ASSET.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String genre = in.readString();
            String year = in.readString();
            String copyright = in.readString();
            // The constructor takes only four fields, so the other five are set after it in the
            // same order they were written.
            AudioItem item = new AudioItem(uri, title, description, Type.parse(in.readString()));
            item.album = album;
            item.artist = artist;
            item.genre = genre;
            item.year = year;
            item.copyright = copyright;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
