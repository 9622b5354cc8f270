/*
 * Holds an ordered item list plus a current position that the navigation methods move according to
 * repeatMode. The items are filled only by the three makers inside this class, and no public
 * method adds to or removes from the list. The JSON round trip keeps the settings and the item
 * list, but not the track arrays, status or current index; the folder fields are rebuilt from the
 * id on load. PlaylistLoader and PlaylistExpander share one LoaderState enum, and in both a cancel
 * is final: no later state change overwrites it.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.content.res.Resources;
import android.util.AtomicFile;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A page's tracks and settings. Builder makes one straight from the page's four track arrays
 * (files, titles, descriptions, types); PlaylistExpander makes one from them with each podcast
 * feed entry replaced by the feed's episodes; PlaylistLoader keeps one in a JSON file.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    // Whether the next track starts by itself when one ends.
    public enum AdvancePolicy { MANUAL, AUTOMATIC }

    // Why the player moves on: the user asked (MANUAL) or the track ended (AUTOMATIC).
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String category;
    public String album;
    // The page that shows an item of this playlist, and a part of its name that the pages of the
    // playlist's page share.
    public String className;
    public String classNameFragment;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public AdvancePolicy advanceMode = AdvancePolicy.MANUAL;
    // The track arrays the playlist was made from.
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    // When the tracks were put together (ms); a loaded file's age counts from it.
    public long timestamp;
    public PlaylistStatus status;
    // The file the playlist was loaded from, and the date its source gave.
    public String sourceFile;
    public String sourceDate;
    // The assets folder of the asset tracks: the page's name, which the id starts with.
    public String audioFolder;
    // The player's state while it holds this playlist.
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by fromJson, PlaylistExpander.build and Builder.build, all while the playlist is
     * being made.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Starts at -1, meaning no track is current. setCurrentIndex stores any value unchecked, and
     * getCurrentItem then gives null for an out-of-range index.
     */
    private int currentIndex = -1;

    public int size() {
        return this.items.size();
    }

    // Null for an index outside the list.
    public AudioItem getItem(final int index) {
        return index >= 0 && index < this.items.size() ? this.items.get(index) : null;
    }

    // Two playlists are the same when they have the same id.
    public boolean isSamePlaylist(final Playlist other) {
        // Two playlists whose ids are both null are not the same.
        return other != null && this.id != null && this.id.equals(other.id);
    }

    public boolean isCurrent(final int index) {
        // An index of -1 is never current, even while currentIndex is also -1.
        return index != -1 && index == this.currentIndex;
    }

    // Null for an index outside the list.
    public String urlAt(final int index) {
        final AudioItem item = this.getItem(index);
        return item != null ? item.url : null;
    }

    // -1 when the item is not in the list.
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if (AudioItem.areSame(this.items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    // The first item with that URL, -1 when there is none.
    public int indexOf(final String url) {
        for (int i = 0; i < this.items.size(); i++) {
            // This compares against each item's url, so a null url argument matches nothing.
            if (this.items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    // -1 for none.
    public int getCurrentIndex() {
        return this.currentIndex;
    }

    public void setCurrentIndex(final int index) {
        this.currentIndex = index;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < this.items.size();
    }

    public AudioItem getCurrentItem() {
        return this.getItem(this.currentIndex);
    }

    /** Moves to the track before; before the first, ALL_TRACKS goes to the last. False when it stays. */
    public boolean previousTrack() {
        // From -1 the first branch is skipped. Only ALL_TRACKS then moves, and it goes to the last
        // track.
        if (this.currentIndex > 0) {
            this.currentIndex--;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS && !this.items.isEmpty()) {
            this.currentIndex = this.items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track; after the last, ALL_TRACKS goes to the first. A track that ended by
     * itself stays current under ONE_TRACK. False when there is no track to go to.
     */
    public boolean advance(final AdvanceMode mode) {
        // Under ONE_TRACK only an automatic advance repeats the track. A manual advance still
        // moves on below.
        if (mode == AdvanceMode.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK) {
            return this.isValidIndex(this.currentIndex);
        }
        // From -1 this moves to 0 whenever the list is not empty, whatever the repeat mode.
        if (this.currentIndex + 1 < this.items.size()) {
            this.currentIndex++;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS && !this.items.isEmpty()) {
            // For example, with 3 items, index 2 and ALL_TRACKS, the index wraps to 0. An empty
            // list always returns false.
            this.currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    // "Podcast27081/podcast_playlist_5" -> "Podcast27081".
    private static String folderOf(final String id) {
        // An id without a slash is returned whole.
        return id == null ? null : id.split("/")[0];
    }

    /** Whether the arrays hold a podcast feed entry, which only the playlist manager can expand. */
    public static boolean isExpandable(final Context context, final int typesArr, final int filesArr) {
        final String[] types = context.getResources().getStringArray(typesArr);
        final String[] files = context.getResources().getStringArray(filesArr);
        // Stops at the shorter of the two arrays, so a type without a matching file is never
        // checked.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A podcast entry with an empty file name does not count.
            if (AudioItem.Type.of(types[i]) == AudioItem.Type.PODCAST && !files[i].isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private JSONObject toJson() throws JSONException {
        final JSONArray array = new JSONArray();
        // Each item's type is stored by its enum name, which fromJson turns back with valueOf.
        for (final AudioItem item : this.items) {
            array.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("author", item.author).put("album", item.album)
                    .put("date", item.date).put("duration", item.duration).put("type", item.source.name()));
        }
        // org.json's put removes the key for a null value, so null fields are left out. fromJson
        // reads them back as null through optString's default. currentIndex, state and the four
        // track arrays are not written.
        return new JSONObject().put("timestamp", this.timestamp).put("id", this.id).put("title", this.title)
                .put("author", this.author).put("imageUrl", this.imageUrl).put("description", this.description)
                .put("link", this.link).put("category", this.category).put("album", this.album)
                .put("className", this.className).put("sourceDate", this.sourceDate)
                .put("repeatMode", this.repeatMode.name()).put("playbackOrder", this.playbackOrder.name())
                .put("advanceMode", this.advanceMode.name()).put("items", array);
    }

    // Throws IllegalArgumentException for an unknown enum name.
    private static Playlist fromJson(final JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        // timestamp and the three mode names are required. A missing one throws JSONException.
        playlist.timestamp = json.getLong("timestamp");
        playlist.id = json.optString("id", null);
        // Neither folder field is stored in the JSON. Both are derived again from the id, as the
        // two builders do.
        playlist.audioFolder = playlist.classNameFragment = folderOf(playlist.id);
        playlist.title = json.optString("title", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.description = json.optString("description", null);
        playlist.link = json.optString("link", null);
        playlist.category = json.optString("category", null);
        playlist.album = json.optString("album", null);
        playlist.className = json.optString("className", null);
        playlist.sourceDate = json.optString("sourceDate", null);
        // A name that matches no constant throws IllegalArgumentException, which load reports as a
        // file that holds no playlist.
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
        playlist.advanceMode = AdvancePolicy.valueOf(json.getString("advanceMode"));
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem(o.optString("title", null), o.getString("url"),
                    o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
            item.author = o.optString("author", null);
            item.album = o.optString("album", null);
            item.date = o.optString("date", null);
            // A missing duration reads as 0.
            item.duration = o.optInt("duration");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was generated.
     * Setting state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED written by another thread is seen by the read loop in load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        // When the loaded playlist was generated.
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        // A loader that saves the given playlist.
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return this.state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return this.state == LoaderState.FAILED;
        }

        // A cancel stays: no later state replaces it.
        private void setState(final LoaderState state) {
            if (this.state != LoaderState.CANCELLED) {
                this.state = state;
            }
        }

        /** Reads the file; a missing file throws FileNotFoundException, one that is no playlist IOException. */
        public void load(final Context context, final String filename) throws IOException {
            // Does nothing when the loader is already cancelled, because setState keeps CANCELLED.
            this.setState(LoaderState.RUNNING);
            final StringBuilder text = new StringBuilder();
            try (Reader in = new InputStreamReader(new AtomicFile(context.getFileStreamPath(filename)).openRead(),
                    StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                // Reads in 4096-char chunks. read returns -1 at the end, which ends the loop.
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    // On cancel the method returns without parsing. The state stays CANCELLED and
                    // the previous playlist, if any, is kept.
                    if (this.isCancelled()) {
                        return;
                    }
                    text.append(buffer, 0, n);
                }
                // Parsing happens only once the whole text is read, so a partial file is never
                // half-applied.
                this.playlist = fromJson(new JSONObject(text.toString()));
                // The file name is not part of the JSON, so it is set after parsing.
                this.playlist.sourceFile = filename;
                this.timestamp = this.playlist.timestamp;
                this.setState(LoaderState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                this.setState(LoaderState.FAILED);
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                this.setState(LoaderState.FAILED);
                throw e;
            }
        }

        // The loaded playlist; null before a load.
        public Playlist getPlaylist(final Context context) {
            // This is the playlist given to the constructor, or the one from the last successful
            // load.
            return this.playlist;
        }

        /** Writes the playlist; the file is replaced only once the whole of it is written. */
        public void save(final Context context, final String filename) throws IOException {
            this.setState(LoaderState.RUNNING);
            final AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            FileOutputStream out = null;
            try {
                // The whole JSON is built before the file is opened. A JSONException here leaves
                // out null, so failWrite is skipped and the old file is untouched.
                final byte[] data = this.playlist.toJson().toString().getBytes(StandardCharsets.UTF_8);
                out = file.startWrite();
                out.write(data);
                file.finishWrite(out);
                this.setState(LoaderState.DONE);
            } catch (JSONException | IOException e) {
                if (out != null) {
                    // failWrite drops the partly written data and leaves the previous file in
                    // place.
                    file.failWrite(out);
                }
                this.setState(LoaderState.FAILED);
                // A JSONException is wrapped so callers only have to handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Makes a playlist from the four track arrays, fetching each podcast feed they name (RSS) and
     * listing its episodes in its place. cancel() stops it, also in the middle of a fetch. The
     * public fields are carried over to the new playlist.
     */
    public static class PlaylistExpander {
        /**
         * The namespace URI that the parser reports for itunes-prefixed elements. Only
         * itunes:duration is read from it.
         */
        private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public String category;
        public String album;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        /**
         * Set when the expander is made, not when build runs.
         */
        public long timestamp = System.currentTimeMillis();
        public PlaylistStatus status;
        public String sourceFile;
        public String sourceDate;
        private final String id;
        private final String title;
        /**
         * Shared with cancel() on another thread. All writes go through synchronized code, so a
         * cancel cannot be overwritten between moveTo's check and its write.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * The feed connection in progress, or null between feeds. It is volatile so that cancel()
         * on another thread sees it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = types;
            return this;
        }

        public boolean isPending() {
            return this.state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return this.state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return this.state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            synchronized (this) {
                // Set under the lock first, so any later moveTo fails. After that, disconnecting
                // makes a blocked read in readFeed throw.
                this.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            final HttpURLConnection running = this.connection;
            if (running != null) {
                // The IOException this causes reaches build's catch. There moveTo(FAILED) returns
                // false because of the cancel, so nothing is printed and null is returned.
                running.disconnect();
            }
        }

        /** The new playlist, or null when cancelled or when a feed could not be read. */
        public Playlist build() {
            // A cancel before build starts returns null without doing any work.
            if (!this.moveTo(PlaylistLoader.LoaderState.RUNNING)) {
                return null;
            }
            final Playlist playlist = new Playlist();
            playlist.id = this.id;
            playlist.audioFolder = playlist.classNameFragment = folderOf(this.id);
            playlist.title = this.title;
            playlist.author = this.author;
            playlist.imageUrl = this.imageUrl;
            playlist.description = this.description;
            playlist.link = this.link;
            playlist.category = this.category;
            playlist.album = this.album;
            playlist.files = this.files;
            playlist.titles = this.titles;
            playlist.descriptions = this.descriptions;
            playlist.trackTypes = this.trackTypes;
            playlist.timestamp = this.timestamp;
            playlist.status = this.status;
            playlist.sourceFile = this.sourceFile;
            playlist.sourceDate = this.sourceDate;
            try {
                // The titles, descriptions and types arrays are indexed by the files' positions,
                // so each must be at least as long as files. The cancel check runs before each
                // track.
                for (int i = 0; i < this.files.length && !this.isCancelled(); i++) {
                    final AudioItem.Type type = AudioItem.Type.of(this.trackTypes[i]);
                    if (type == AudioItem.Type.PODCAST) {
                        // A feed entry adds all its episodes at this point in the list, so one
                        // entry can become many items or none.
                        this.readFeed(this.files[i], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(this.titles[i], this.files[i], this.descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A read error from a single feed makes the whole build fail.
                if (this.moveTo(PlaylistLoader.LoaderState.FAILED)) {
                    e.printStackTrace();
                }
                return null;
            }
            // A cancel during the loop ends it early. This call then returns false, so a partly
            // built playlist is never returned.
            return this.moveTo(PlaylistLoader.LoaderState.DONE) ? playlist : null;
        }

        // False, changing nothing, once cancelled.
        private synchronized boolean moveTo(final PlaylistLoader.LoaderState state) {
            if (this.isCancelled()) {
                return false;
            }
            this.state = state;
            return true;
        }

        // Adds the feed's episodes that have an enclosure, as remote tracks.
        private void readFeed(final String url, final List<AudioItem> items) throws IOException, XmlPullParserException {
            final HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
            // Published before any network call, so cancel() can disconnect even while the connect
            // is in progress.
            this.connection = feed;
            try {
                // 15 s limits for connecting and for each read. Either one expiring throws an
                // IOException.
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(15000);
                // Any status other than 200, redirects included, fails the whole build.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + feed.getResponseCode());
                }
                final XmlPullParser parser = Xml.newPullParser();
                // With namespaces on, plain RSS elements report the namespace "" and itunes ones
                // report ITUNES. The checks below rely on this.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(feed.getInputStream(), null);
                AudioItem item = null;
                // Checks for a cancel before each event. Leaving early just ends the method, and
                // build then sees the cancel.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !this.isCancelled(); event = parser.next()) {
                    final String name = parser.getName();
                    final boolean rss = "".equals(parser.getNamespace());
                    // item is non-null only between an item's start and end tags. Channel-level
                    // title and description are therefore ignored.
                    if (event == XmlPullParser.START_TAG && rss && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        if (rss && "title".equals(name)) {
                            // nextText moves to the element's end tag, so the next loop turn
                            // starts after the element.
                            item.title = parser.nextText();
                        } else if (rss && "description".equals(name)) {
                            item.description = parser.nextText();
                        } else if (rss && "pubDate".equals(name)) {
                            item.date = parser.nextText();
                        } else if (rss && "enclosure".equals(name)) {
                            // The url is taken from the enclosure's attribute, not from text. It
                            // stays null when the feed has no enclosure.
                            item.url = parser.getAttributeValue(null, "url");
                        } else if (ITUNES.equals(parser.getNamespace()) && "duration".equals(name)) {
                            item.duration = seconds(parser.nextText());
                        }
                    } else if (event == XmlPullParser.END_TAG && rss && "item".equals(name) && item != null) {
                        // Episodes without an enclosure url are dropped. For example, an item with
                        // only a title and a description adds nothing.
                        if (item.url != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() does not touch a connection
                // that is already closed.
                this.connection = null;
                feed.disconnect();
            }
        }

        // itunes:duration "1:02:03", "2:03" or "123" in seconds; 0 when it does not parse.
        private static int seconds(final String text) {
            int seconds = 0;
            try {
                // Each part multiplies the total so far by 60. For example, "1:02:03" gives
                // ((1*60)+2)*60+3 = 3723 and "2:03" gives 123.
                for (final String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                // Empty text gives [""], and parseInt then throws, so it yields 0, as does any
                // non-numeric part.
                return 0;
            }
            return seconds;
        }
    }

    /** Makes a playlist straight from the four track arrays, without fetching any feed. */
    public static class Builder {
        // Becomes the playlist's id, e.g. "Podcast27081/podcast_playlist_5".
        public String name;
        public AdvancePolicy advanceMode = AdvancePolicy.MANUAL;
        public PlaybackOrder order = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        // The page that shows an item, e.g. "com.mivorio.dev626263.app689520.Podcast27081_Episode".
        public String itemClass;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(final Context context) {
        }

        public Builder withResources(final Context context, final int files, final int titles, final int descs,
                final int types) {
            final Resources resources = context.getResources();
            this.files = resources.getStringArray(files);
            this.titles = resources.getStringArray(titles);
            this.descriptions = resources.getStringArray(descs);
            this.types = resources.getStringArray(types);
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = this.name;
            // The two folder fields are derived from the id as in fromJson. A null name leaves
            // both null.
            playlist.audioFolder = playlist.classNameFragment = folderOf(this.name);
            playlist.className = this.itemClass;
            playlist.advanceMode = this.advanceMode;
            playlist.playbackOrder = this.order;
            playlist.repeatMode = this.repeatMode;
            playlist.files = this.files;
            playlist.titles = this.titles;
            playlist.descriptions = this.descriptions;
            playlist.trackTypes = this.types;
            // The builder gives the time of build, whereas PlaylistExpander gives the time the
            // expander was made.
            playlist.timestamp = System.currentTimeMillis();
            // With no arrays set, the playlist is built with no items. The other three arrays are
            // indexed by the files' positions, so each must be at least as long as files.
            for (int i = 0; this.files != null && i < this.files.length; i++) {
                playlist.items.add(new AudioItem(this.titles[i], this.files[i], this.descriptions[i],
                        AudioItem.Type.of(this.types[i])));
            }
            return playlist;
        }
    }
}
