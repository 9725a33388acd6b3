/*
 * The callback that AudioCacheMap.setStatus invokes with each entry's new status.
 */
package com.pelvolix.arabic.christian;

public interface StatusListener {
    void setStatus(String fileName, CacheItem.Status status);
}
