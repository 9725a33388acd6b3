/*
 * A serializable record of one cache entry. Its defaults (NONE, zero progress, "" path, not
 * cached) are what AudioCacheMap reports for a name it has never stored.
 */
package com.pelvolix.arabic.christian;

import java.io.Serializable;

/**
 * One entry of the audio cache: its status, download progress, local path and whether its file
 * is cached.
 */
public class CacheItem implements Serializable {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    Status status = Status.NONE;
    int progress;
    String localPath = "";
    boolean cached;

    static CacheItem empty() {
        return new CacheItem();
    }
}
