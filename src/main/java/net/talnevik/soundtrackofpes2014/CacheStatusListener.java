/*
 * A callback that AudioCacheMap.setStatus invokes when a key's status actually changes.
 */
package net.talnevik.soundtrackofpes2014;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
