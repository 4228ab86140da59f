/*
 * Holds the records in a HashMap keyed by uri and serves them through the AudioCacheStore
 * interface. Reads never add entries, while every setter goes through obtain, which inserts an
 * empty record first. Only setStatus notifies the listener, and only when the status actually
 * changes. The same fields travel in a Parcel so the map can ride in intents to AudioCacheSaver
 * and back from AudioCacheLoader, always in the order key, cached, status name, path, progress.
 */
package net.talnevik.soundtrackofpes2014;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import net.talnevik.soundtrackofpes2014.CacheItem.CacheStatus;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache records, one CacheItem per key (the track's uri). The setters create the item
 * when it is absent; the getters answer the defaults for an absent key. The listener hears every
 * status change and is not parcelled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * A shared placeholder; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so the loader and saver can fill and walk it directly.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: a setter on an unknown key leaves a NONE record with an empty path and zero
     * progress, apart from the field it sets.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    @Override
    public CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /**
     * Last name element of the stored path; for example, /sdcard/x/a.mp3 gives a.mp3.
     */
    @Override
    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    @Override
    public String getDirectory() {
        // A fixed folder on external storage; no directory is created here.
        return new File(Environment.getExternalStorageDirectory(), "soundtrackofpes2014").getAbsolutePath();
    }

    @Override
    public CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * A file in getDirectory() named after the last path segment of the uri (the whole uri when
     * it has none), with every character other than letters, digits, '.', '-' and '_' made '_'.
     */
    @Override
    public String createPath(String fileName) {
        String name = Uri.parse(fileName).getLastPathSegment();
        if (name == null) {
            name = fileName;
        }
        return new File(getDirectory(), name.replaceAll("[^A-Za-z0-9._-]", "_")).getAbsolutePath();
    }

    @Override
    public void setProgress(String key, int completed) {
        obtain(key).progress = completed;
    }

    @Override
    public void updateItem(String key, int progress, CacheStatus status) {
        // Progress is stored before setStatus, so a listener hearing the new status already sees
        // the new progress.
        obtain(key).progress = progress;
        setStatus(key, status);
    }

    @Override
    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setStatus(String key, CacheStatus status) {
        CacheItem item = obtain(key);
        CacheStatus old = item.status;
        item.status = status;
        // Setting the same status again is silent; for example, DOWNLOADING to DOWNLOADING fires
        // nothing.
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Entries follow HashMap iteration order, and createFromParcel reads them into a fresh
        // map, so entry order does not matter but field order must match.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.cached ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeString(item.path);
            dest.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; ++i) {
                CacheItem item = CacheItem.empty();
                String key = source.readString();
                item.cached = source.readInt() != 0;
                // valueOf throws for a name not in CacheStatus, so writer and reader must share
                // the same enum.
                item.status = CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
