/*
 * Describes one playlist track and how it is compared and passed around. equals and hashCode cover
 * every field, and sameTrack also matches items whose uris differ only in spelling, through
 * normalizeUri. The Parcelable methods write and read the fields in one fixed order, so items can
 * pass between screens and the service.
 */
package com.melviro.offline.edsheeran;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. An asset's uri is relative to the playlist's folder in assets; a
 * remote item's uri is an http(s) address.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    /**
     * The track-type arrays name these in lower case: "asset", "remote", "live_stream".
     */
    public enum TrackType {
        ASSET,
        REMOTE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public AudioItem(final String uri, final String title, final String description, final TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Stands in where no track is current: it has no uri, so it matches no row.
     */
    public static AudioItem defaultItem() {
        // Title and description are empty strings rather than null.
        return new AudioItem(null, "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    public boolean isRemote() {
        // A live stream counts as remote for playback, but not as cacheable below.
        return this.type == TrackType.REMOTE || this.type == TrackType.LIVE_STREAM;
    }

    /**
     * Only a remote file can be downloaded: assets are already local and a live stream never ends.
     */
    public boolean isCacheable() {
        return this.type == TrackType.REMOTE;
    }

    /**
     * Trims, decodes %-escapes and drops a trailing slash, so two spellings of one address compare
     * equal (callers compare the results ignoring case).
     */
    public static String normalizeUri(final String uri) {
        if (uri == null) {
            return "";
        }
        String result = Uri.decode(uri.trim());
        // A loop, so several trailing slashes all go.
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Same item, or failing that the same uri once normalized; false when either is null.
     */
    public static boolean sameTrack(final AudioItem a, final AudioItem b) {
        if (a == null || b == null) {
            return false;
        }
        // The uri test lets two items with different titles or metadata still count as the same
        // track when their addresses match.
        return a.equals(b) || (a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem)o;
        // Every field takes part, and hashCode hashes the same seven fields, so equal items hash
        // alike.
        return eq(this.uri, other.uri) && eq(this.title, other.title) && eq(this.description, other.description)
                && this.type == other.type && eq(this.artist, other.artist) && eq(this.album, other.album)
                && eq(this.year, other.year);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {this.uri, this.title, this.description, this.type, this.artist, this.album, this.year});
    }

    private static boolean eq(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(this.uri);
        dest.writeString(this.title);
        dest.writeString(this.description);
        // The type travels as its enum name, or null, and createFromParcel must read the fields in
        // exactly this order.
        dest.writeString(this.type == null ? null : this.type.name());
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final String uri = in.readString();
            final String title = in.readString();
            final String description = in.readString();
            final String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            final AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
