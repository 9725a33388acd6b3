/*
 * Backs AudioCacheRepository with a HashMap from file name to CacheItem. Writes go through
 * entry(), which adds a blank CacheItem for an unseen name. Reads go through getItem(), which
 * returns a default item without storing it, so a lookup never makes a name known. Only setStatus
 * notifies the listener. Parcelling writes just the HashMap as a Serializable, the same form the
 * saver and loader keep in files.
 */
package com.pelvolix.arabic.christian;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvolix.arabic.christian.CacheItem.Status;

import java.io.File;
import java.util.HashMap;

/**
 * The repository itself, keyed by file name. Setters create an entry for a new name, and every
 * status change reaches the listener. It travels between the services as a Parcelable, and
 * AudioCacheSaver and AudioCacheLoader store its entries as a serialized map.
 */
public class AudioCacheMap implements AudioCacheRepository, Parcelable {

    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-visible so AudioCacheSaver can serialize the raw map; the setters change its
     * CacheItem objects in place.
     */
    final HashMap<String, CacheItem> items;
    /**
     * Not parcelled or serialized, so a map rebuilt by CREATOR or by AudioCacheLoader starts with
     * no listener until one is set again.
     */
    private StatusListener listener;

    AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    AudioCacheMap(HashMap<String, CacheItem> items) {
        this.items = items;
    }

    private CacheItem entry(String fileName) {
        return items.computeIfAbsent(fileName, name -> new CacheItem());
    }

    @Override
    public CacheItem getItem(String fileName) {
        // An unset name gets a new default item on every call, so getStatus reports NONE,
        // getLocalPath reports "" and isCached reports false for it.
        return items.getOrDefault(fileName, CacheItem.empty());
    }

    /**
     * A folder in the app's own storage. The map may be built before any service has a Context,
     * so it asks the application for one.
     */
    @Override
    public String getCacheDirPath() {
        return new File(AudioApplication.getContext().getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileName, int progress) {
        entry(fileName).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String fileName, int progress, Status status) {
        // Progress is stored before setStatus fires the listener, so a listener that reads the
        // item already sees the new progress.
        setProgress(fileName, progress);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, Status status) {
        entry(fileName).status = status;
        if (listener != null) listener.setStatus(fileName, status);
    }

    @Override
    public void setLocalPath(String fileName, String path) {
        entry(fileName).localPath = path;
    }

    @Override
    public void setCached(String fileName, boolean cached) {
        entry(fileName).cached = cached;
    }

    @Override
    public boolean isKnown(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).cached;
    }

    @Override
    public Status getStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public String getLocalPath(String fileName) {
        return getItem(fileName).localPath;
    }

    @Override
    public String getTempPath(String fileName) {
        // Uses the same folder and encoded name as buildLocalPath with ".part" appended, so the
        // partial file and the finished file sit side by side.
        return buildLocalPath(fileName) + ".part";
    }

    /**
     * The URI, encoded into one file name, inside the cache folder.
     */
    @Override
    public String buildLocalPath(String fileName) {
        return new File(getCacheDirPath(), Uri.encode(fileName)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(items);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((HashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
