/*
 * A plain mutable record shared by AudioCacheMap, the loader and the saver, which persist its four
 * fields in a fixed order.
 */
package net.talnevik.soundtrackofpes2014;

/**
 * The cache's record of one track: whether a local copy exists, where, and its download state.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean cached;
    public CacheStatus status = CacheStatus.NONE;
    public String path = "";
    public int progress;

    /**
     * Returns a new instance on each call, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
