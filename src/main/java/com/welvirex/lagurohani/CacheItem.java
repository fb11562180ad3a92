/*
 * Holds one cache entry's file path, progress, state and downloaded flag as public mutable fields;
 * a new entry starts with an empty path, zero progress and NONE.
 */
package com.welvirex.lagurohani;

/**
 * One entry of the audio cache index.
 */
public class CacheItem {
    /**
     * The service's download states plus the playing states the screens show in their rows.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public String filePath = "";
    public int progress;
    public CacheState state = CacheState.NONE;
    public boolean downloaded;

    /**
     * A fresh entry with no file, for URLs the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
