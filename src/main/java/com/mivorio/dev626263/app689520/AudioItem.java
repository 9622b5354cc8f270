/*
 * Holds one playlist entry's text fields and source type, and carries it between components as a
 * Parcelable, as the player does in its state broadcasts. The source type decides how url is used.
 * isCached asks the shared audio cache whether the url has been downloaded.
 */
package com.mivorio.dev626263.app689520;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist: an asset, a remote file, a live stream or a podcast feed. */
public class AudioItem implements Parcelable {
    /** What url names; the track type arrays hold these names in lower case. */
    public enum Type {
        ASSET,
        REMOTE,
        STREAM,
        PODCAST;

        public boolean isLive() {
            // Only STREAM counts as live; PODCAST does not.
            return this == STREAM;
        }

        // "podcast" -> PODCAST; throws IllegalArgumentException for an unknown name.
        public static Type of(final String name) {
            // Trims and upper-cases with the root locale, so " Podcast " gives PODCAST whatever
            // the device language.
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
    public Type source;

    public AudioItem(final String title, final String url, final String description, final Type source) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.source = source;
    }

    // An item with nothing in it, the same as no other.
    public static AudioItem empty() {
        return new AudioItem(null, null, null, null);
    }

    // The same track: the same URL and title; two nulls are the same too.
    public static boolean areSame(final AudioItem a, final AudioItem b) {
        // A matching url and title is enough: items that differ only in description are the same,
        // while the same url under another title is not.
        return a == b || a != null && b != null && Objects.equals(a.url, b.url) && Objects.equals(a.title, b.title);
    }

    public boolean isAsset() {
        return this.source == Type.ASSET;
    }

    // Remote files can be downloaded; assets, live streams and feeds can't.
    public boolean isDownloadable() {
        return this.source == Type.REMOTE;
    }

    // Downloaded into the app's audio cache.
    public boolean isCached() {
        // Sees downloads only while a map is registered under "audio_cache.dat", the same file the
        // player uses; with no registered map it answers false.
        final AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        return cache != null && cache.isDownloaded(this.url);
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
        // The type travels as its constant name, null when unset; createFromParcel must read the
        // fields back in exactly this order.
        out.writeString(this.source == null ? null : this.source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // The first three strings come back in constructor order: title, url, description.
            final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            final String type = in.readString();
            // valueOf turns the written name back into the constant.
            item.source = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
