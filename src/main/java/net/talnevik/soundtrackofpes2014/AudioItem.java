/*
 * Describes a playlist track by title, uri, description and tag fields, plus a Kind that tells the
 * player how to open it. Helpers classify the uri as online or cacheable and compare tracks by
 * normalized uri, while equals and hashCode compare every field. The item is Parcelable so it can
 * travel in broadcast extras, with its fields written and read in a fixed order.
 */
package net.talnevik.soundtrackofpes2014;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The kind comes from the track_types array: "asset", "file", "url" or
 * "stream".
 */
public class AudioItem implements Parcelable {

    public enum Kind {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing track types count as assets.
         */
        public static Kind from(String trackType) {
            for (Kind kind : values()) {
                // Case is ignored, so "Url" and "URL" both give URL; null or any other text falls
                // through to ASSET.
                if (kind.name().equalsIgnoreCase(trackType)) {
                    return kind;
                }
            }
            return ASSET;
        }
    }

    /**
     * The shared instance returned by empty(); callers compare against it by identity, as
     * AudioService.getTrackTitle does.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

    public String title;
    public String uri;
    public String description;
    public String album = "";
    public String artist = "";
    public String year = "";
    public Kind kind;

    public AudioItem(String title, String uri, String description, Kind kind) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.kind = kind;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return kind == Kind.ASSET;
    }

    public boolean isOnline() {
        // Only http and https uris count; a file or asset path answers false.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        // Streams are online but never cacheable; for example, an https STREAM item answers false.
        return isOnline() && !kind.isStream();
    }

    public static String normalizePath(String path) {
        String result = path.trim().replace('\\', '/');
        return result.startsWith("file://") ? result.substring("file://".length()) : result;
    }

    /**
     * Two items are the same track when both are null or their normalized uris match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // A null uri on either side never matches, even against another item whose uri is also
        // null.
        return a.uri != null && b.uri != null && normalizePath(a.uri).equalsIgnoreCase(normalizePath(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Values.equal(title, other.title) && Values.equal(uri, other.uri)
                && Values.equal(description, other.description) && Values.equal(album, other.album)
                && Values.equal(artist, other.artist) && Values.equal(year, other.year) && kind == other.kind;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{title, uri, description, album, artist, year, kind});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(kind.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Kind is passed as null and set from its name after the tag fields, following the
            // write order exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.kind = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
