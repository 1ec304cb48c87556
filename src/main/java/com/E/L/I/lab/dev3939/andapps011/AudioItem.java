package com.E.L.I.lab.dev3939.andapps011;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The uri is either a remote address (http or https), another URI or
 * absolute path, or the name of a file under assets/&lt;playlist folder&gt;/.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The track type strings of the resource arrays: "stream" is a live stream, anything else
         * (including null) a file.
         */
        public static Type parse(String s) {
            return ("stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.FILE);

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null ? type : Type.FILE);
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * One shared instance with an empty uri, standing for "no track".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only a remote file can be downloaded into the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    /**
     * A name without a scheme ("xx:") that is not an absolute path lies under the playlist's
     * folder in assets/.
     */
    public boolean isAsset() {
        if (uri == null || uri.length() == 0 || isRemote()) {
            return false;
        }
        return !(uri.startsWith("/") || uri.matches("^[A-Za-z][A-Za-z0-9+.\\-]*:.*"));
    }

    /**
     * Where an asset track lies under assets/: inside the playlist's folder when it has one.
     */
    public String assetPath(String folder) {
        return (folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
    }

    /**
     * Two items are the same track when they are the same object or their uris name the same
     * location (see normalizeUri), ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Makes different spellings of one location comparable: surrounding blanks, percent escapes
     * and a trailing slash are dropped. Null gives "".
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = Uri.decode(uri.trim());
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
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
        return ObjectUtils.areEqual(uri, other.uri) &&
                ObjectUtils.areEqual(title, other.title) &&
                ObjectUtils.areEqual(artist, other.artist) &&
                ObjectUtils.areEqual(album, other.album) &&
                ObjectUtils.areEqual(year, other.year) &&
                ObjectUtils.areEqual(description, other.description) &&
                type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{uri, title, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
