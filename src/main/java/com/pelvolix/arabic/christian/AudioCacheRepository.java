/*
 * Declares the per-file-name operations of the cache. The setters record status, progress, path
 * and the cached flag. The queries read them back. Two path builders give the final and the
 * partial download file. setListener registers one StatusListener for status changes.
 */
package com.pelvolix.arabic.christian;

import com.pelvolix.arabic.christian.CacheItem.Status;

/**
 * The audio cache: one CacheItem per file name (the URI of the audio file).
 */
public interface AudioCacheRepository {
    CacheItem getItem(String fileName);
    String getCacheDirPath();
    void setListener(StatusListener listener);
    void setProgress(String fileName, int progress);
    void setProgressAndStatus(String fileName, int progress, Status status);
    void setStatus(String fileName, Status status);
    void setLocalPath(String fileName, String path);
    void setCached(String fileName, boolean cached);
    boolean isKnown(String fileName);
    boolean isCached(String fileName);
    Status getStatus(String fileName);
    String getLocalPath(String fileName);
    String getTempPath(String fileName);
    String buildLocalPath(String fileName);
}
