/*
 * The contract AudioCacheMap implements: getters for a track's cached flag, status, path and
 * record, setters that change them, a path builder for new downloads, and a single status
 * listener.
 */
package net.talnevik.soundtrackofpes2014;

import net.talnevik.soundtrackofpes2014.CacheItem.CacheStatus;

/**
 * The audio cache's records, by key (a track's uri).
 */
public interface AudioCacheStore {
    boolean isCached(String key);
    CacheStatus getStatus(String key);
    String getPath(String key);
    String getFileName(String key);
    String getDirectory();
    CacheItem getCacheItem(String key);
    String createPath(String fileName);
    void setProgress(String key, int completed);
    void updateItem(String key, int progress, CacheStatus status);
    void setPath(String key, String path);
    void setStatus(String key, CacheStatus status);
    void setCached(String key, boolean cached);
    void setListener(CacheStatusListener listener);
    boolean containsItem(String key);
}
