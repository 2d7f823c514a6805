/*
 * One playlist track: its uri, title, description, tag fields and type, passed between components
 * as a Parcelable. There are two kinds of equality. equals and hashCode compare every field
 * exactly, while isSame compares only the type and the normalized uri, ignoring case.
 * writeToParcel and CREATOR must keep the same field order.
 */
package com.selmelix.CarSounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name under the playlist folder for an asset, or an
 * http(s) url for a remote track or a live stream.
 */
public final class AudioItem implements Parcelable {

    /** Names used in R.array.Audio96904_track_types. */
    public enum TrackType {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A single shared instance whose fields are public and mutable, so a change made through
     * empty() is seen by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * album, artist and year start as "", while uri, title and description take the constructor's
     * values, which may be null.
     */
    public String uri, title, description, album = "", artist = "", year = "";
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** A remote or live-stream http(s) uri. */
    public boolean hasShareableUrl() {
        if (type == TrackType.ASSET || uri == null) {
            return false;
        }
        String lower = uri.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Trims the uri and drops a trailing slash, so the same track written differently compares equal. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** Same track: both null, or the same type and normalized uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // Both null gives true; exactly one null gives false.
        if (a == null || b == null) {
            return a == b;
        }
        return a.type == b.type && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // This is stricter than isSame: case and every text field must match exactly.
        return EqualityHelper.areEqual(uri, other.uri) && EqualityHelper.areEqual(title, other.title)
                && EqualityHelper.areEqual(description, other.description) && EqualityHelper.areEqual(album, other.album)
                && EqualityHelper.areEqual(artist, other.artist) && EqualityHelper.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal items hash alike.
        return java.util.Objects.hash(uri, title, description, album, artist, year, type);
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // A null type is written as a null string and read back as null.
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The three constructor values are read in the order they were written; type is passed
            // as null and set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // An unknown type name makes valueOf throw IllegalArgumentException.
            item.type = type == null ? null : TrackType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
