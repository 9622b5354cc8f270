/*
 * Keeps a CacheItem (keep flag, status, stored file name, position) per key in an access-ordered
 * LinkedHashMap whose removeEldestEntry enforces the size limit. Writers create missing items
 * through itemFor, so any setter may push out the eldest entry, while getters never create items.
 * save and load share one binary layout, so the order of writes in save and the order of reads in
 * load must stay in step.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per episode URI, least recently used first. Past maxEntries the
 * eldest item goes, and its downloaded file with it (told to the DeleteListener). Status changes
 * are told to the StatusListener. Saved to and loaded from one of the app's files. The saver,
 * loader and updater services use a map on their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean deleted);
    }

    // Stands for "no map".
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * When null, status changes are not reported.
     */
    CacheSnapshot.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Access order: get and put both move a key to the end, so reads change the order too, which
     * is why the getters also take the lock.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Example: with maxEntries 2, putting a third key removes the least recently used
                // one; with 0, as in EMPTY, every put removes the entry it just added.
                if (size() <= maxEntries) {
                    return false;
                }
                // Only a kept item has its file deleted, yet the entry is removed either way; the
                // delete result is passed on, so the listener also learns of a failed delete.
                if (eldest.getValue().keep) {
                    final File file = new File(getDirectory(), eldest.getValue().storedName);
                    final boolean deleted = file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem itemFor(String key) {
        CacheItem item = this.items.get(key);
        // A missing key gets a new item inserted, and that insert can evict the eldest entry.
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    // Takes over other's items; on the same key other's item wins.
    public void mergeFrom(AudioCacheMap other) {
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken, so no thread holds both locks at once.
        synchronized (other) {
            entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                final CacheItem item = new CacheItem();
                item.keep = entry.getValue().keep;
                item.status = entry.getValue().status;
                item.storedName = entry.getValue().storedName;
                item.position = entry.getValue().position;
                this.items.put(entry.getKey(), item);
            }
        }
    }

    public synchronized int getPosition(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.position : -1;
    }

    public synchronized void setPosition(String key, int position) {
        itemFor(key).position = position;
    }

    public void setPositionAndStatus(String key, int position, CacheItem.CacheStatus status) {
        setPosition(key, position);
        setStatus(key, status);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // The listener is called after the lock is released, once the item has been updated.
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    // The downloads folder: the app's cache folder on external storage.
    public String getDirectory() {
        final File dir = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev626263.app689520/cache/audio");
        // mkdirs runs on every call, so the folder exists before any path under it is used; its
        // result is not checked.
        dir.mkdirs();
        return dir.getPath();
    }

    public synchronized boolean isDownloaded(String key) {
        final CacheItem item = this.items.get(key);
        return item != null && item.keep;
    }

    public synchronized String getFilePath(String key) {
        final CacheItem item = this.items.get(key);
        if (item == null || item.storedName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), item.storedName).getPath();
    }

    // A file name from the URI's last segment, prefixed by the URI's hash so that equal names
    // from different URIs do not meet.
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // Example: a last segment of "ep 1(a).mp3" becomes "ep_1_a_.mp3"; a URI with no path
        // segment gives only the hash and the underscore.
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // toHexString prints a negative hash as eight unsigned hex digits, so the name never
        // starts with a minus sign.
        return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    public synchronized void setPath(String uri, String path) {
        // Only the file's name is stored; getFilePath rebuilds the full path from getDirectory.
        itemFor(uri).storedName = new File(path).getName();
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        itemFor(key).keep = downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getStoredName(String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.storedName : "";
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as an access, so it leaves the order unchanged.
        return this.items.containsKey(key);
    }

    // Writes the map to the app's file filename, through a temporary file so a failed write
    // leaves the old file whole.
    synchronized void save(Context context, String filename) throws IOException {
        final File temp = context.getFileStreamPath(filename + ".tmp");
        final DataOutputStream out = new DataOutputStream(new FileOutputStream(temp));
        try {
            // Layout: the entry count, then for each entry its key, keep flag, status name, stored
            // name and position; load reads the same fields in the same order.
            out.writeInt(this.items.size());
            // Iterating is not an access, so entries are written eldest first and load's puts
            // rebuild the same order.
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeBoolean(entry.getValue().keep);
                out.writeUTF(entry.getValue().status.name());
                out.writeUTF(entry.getValue().storedName);
                out.writeInt(entry.getValue().position);
            }
        } finally {
            // Closed before the rename, so every byte is written out before the file is renamed.
            out.close();
        }
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    // Reads a map from the app's file filename; FileNotFoundException when there is none.
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // Built with the current size limit and no delete listener: a file with more entries than
        // the limit loses its eldest entries during loading, and kept ones have their files
        // deleted with no listener told.
        final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
        final DataInputStream in = new DataInputStream(new FileInputStream(context.getFileStreamPath(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = new CacheItem();
                final String key = in.readUTF();
                item.keep = in.readBoolean();
                // An unknown status name makes valueOf throw, and that becomes an IOException
                // below.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.storedName = in.readUTF();
                item.position = in.readInt();
                cache.items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Unknown status in " + filename, e);
        } finally {
            in.close();
        }
        return cache;
    }
}
