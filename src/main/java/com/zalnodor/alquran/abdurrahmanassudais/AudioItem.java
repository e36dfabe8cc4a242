package com.zalnodor.alquran.abdurrahmanassudais;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its uri is a remote URL, or a file in the app's assets under the
 * playlist's folder.
 */
public class AudioItem implements Parcelable {
    /**
     * The constant names are what R.array.Audio169793_track_types holds.
     */
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final Type type;

    AudioItem(String uri, String title, String description, Type type) {
        this(uri, title, description, null, null, null, type);
    }

    AudioItem(String uri, String title, String description, String album, String artist, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    /**
     * The shared item that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        String u = (uri != null) ? uri.toLowerCase(Locale.US) : "";
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return (uri != null) && (uri.length() > 0) && !isRemote();
    }

    /**
     * A remote track can be downloaded into the cache; a live stream is remote too, and callers
     * leave it out themselves.
     */
    public boolean isDownloadable() {
        return isRemote();
    }

    /**
     * Trimmed, without a trailing slash; null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) return null;
        String u = uri.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /**
     * Both items stand for the same track: their URIs match once normalized, ignoring case.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null || a.uri == null || b.uri == null) return false;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri) && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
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
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source.readString(), source.readString(), source.readString(),
                    source.readString(), source.readString(), source.readString(),
                    Type.valueOf(source.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        public String file;
        public String title;
        public String description;
        public Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(file, title, description, type);
        }
    }
}
