package com.mivorio.dev626263.app689520;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: an asset, a remote file, a live stream or a podcast feed. */
public class AudioItem implements Parcelable {
    /** What url names; the track type arrays hold these names in lower case. */
    public enum Type {
        ASSET,
        REMOTE,
        STREAM,
        PODCAST;

        // "podcast" -> PODCAST; throws IllegalArgumentException for an unknown name.
        public static Type of(final String name) {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }
    }

    public String title;
    // A file in the playlist's asset folder, or an http(s) URL.
    public String url;
    public String description;
    public String author;
    public String album;
    public String date;
    // In seconds, 0 when unknown.
    public int duration;
    public Type type;

    public AudioItem(final String title, final String url, final String description, final Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        out.writeString(this.title);
        out.writeString(this.url);
        out.writeString(this.description);
        out.writeString(this.author);
        out.writeString(this.album);
        out.writeString(this.date);
        out.writeInt(this.duration);
        out.writeString(this.type == null ? null : this.type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            final String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
