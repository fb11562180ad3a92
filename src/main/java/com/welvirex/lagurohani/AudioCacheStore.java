/*
 * Declares the cache index operations that the cache and playback code use, with AudioCacheMap as
 * the in-memory implementation. Reads on an unknown URL give defaults, writes create the entry,
 * and status changes can be followed through a single listener.
 */
package com.welvirex.lagurohani;

import com.welvirex.lagurohani.CacheItem.CacheState;

/**
 * The cache index: one CacheItem per track URL (file path, progress, status, downloaded flag).
 * Setters on a URL not yet known create its entry.
 */
public interface AudioCacheStore {
    interface AudioCacheListener {
        /**
         * AudioCacheMap calls this with the track URL, once for each real change of state.
         */
        void onStatusChanged(String fileName, CacheState status);
    }

    CacheItem getItem(String url);

    boolean contains(String url);

    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setStatusAndProgress(String url, int progress, CacheState status);

    void setFilePath(String url, String filePath);

    void setStatus(String url, CacheState status);

    void setProgress(String url, int progress);

    void setDownloaded(String url, boolean downloaded);

    String getPath(String url);

    String getFileName(String filePath);

    /**
     * @return the full path, inside getCacheDirectory(), that the URL is downloaded to
     */
    String generateFileName(String fileUrl);

    boolean isCached(String url);

    CacheState getStatus(String url);
}
