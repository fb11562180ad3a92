/*
 * Holds one CacheItem per track URL in insertion order and implements the AudioCacheStore
 * operations over it, firing the listener only when an item's state actually changes. The same
 * entries travel two ways: write and read give the binary index file used by AudioCacheSaver and
 * AudioCacheLoader, while writeToParcel and CREATOR carry the map inside intents. Both encodings
 * hold the count, then the key, path, progress, state name and downloaded flag of each entry, and
 * each reader must take the fields in exactly that order.
 */
package com.welvirex.lagurohani;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welvirex.lagurohani.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The AudioCacheStore kept in memory, sent between AudioCacheService and its saver and loader as a
 * Parcelable. The listener is not parcelled: a map read back has none.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Where downloaded files go, set once by init from the application's files directory.
     */
    private static String cacheDirectory = "";

    /**
     * LinkedHashMap keeps insertion order, so a map that is written and read back, or parcelled
     * and rebuilt, lists its URLs in the same order.
     */
    final Map<String, CacheItem> items = new LinkedHashMap<>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
    }

    public static void init(Context context) {
        cacheDirectory = new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * The entry of the URL, created on the first set.
     */
    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        // A URL that was never set yields the shared CacheItem.empty() instead of null, and no
        // entry is added, so contains stays false for it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setStatusAndProgress(String url, int progress, CacheState status) {
        // Progress is stored before setStatus runs, so a listener reacting to the new state
        // already sees the new progress through getItem.
        itemFor(url).progress = progress;
        setStatus(url, status);
    }

    @Override
    public void setFilePath(String url, String filePath) {
        itemFor(url).filePath = filePath;
    }

    @Override
    public void setStatus(String url, CacheState status) {
        CacheItem item = itemFor(url);
        // Setting the state an item already has fires nothing, so a state can be set on every
        // progress update without repeating listener calls.
        if (item.state != status) {
            item.state = status;
            if (listener != null)
                listener.onStatusChanged(url, status);
        }
    }

    @Override
    public void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    @Override
    public void setDownloaded(String url, boolean downloaded) {
        itemFor(url).downloaded = downloaded;
    }

    @Override
    public String getPath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public String getFileName(String filePath) {
        return new File(filePath).getName();
    }

    @Override
    public String generateFileName(String fileUrl) {
        String name = Uri.parse(fileUrl).getLastPathSegment();
        // Every character other than a letter, digit, underscore, dot or hyphen becomes an
        // underscore, so a last segment of "my song!.mp3" becomes "my_song_.mp3"; a URL with no
        // path segment falls back to "audio".
        name = name != null ? name.replaceAll("[^\\w.-]", "_") : "audio";
        // The hex of the URL's hashCode is put in front, so URLs ending in the same segment, such
        // as .../a/track.mp3 and .../b/track.mp3, normally get different paths inside
        // cacheDirectory.
        return new File(cacheDirectory, Integer.toHexString(fileUrl.hashCode()) + "_" + name).getPath();
    }

    @Override
    public boolean isCached(String url) {
        return getItem(url).downloaded;
    }

    @Override
    public CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * The index file format of AudioCacheSaver and AudioCacheLoader.
     */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // The count comes first; a zero or negative count yields an empty map, and a URL that
        // appears twice reuses its entry, so its last record wins.
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.itemFor(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            // valueOf throws IllegalArgumentException for a name that is not a CacheState, which
            // AudioCacheLoader reports as ERROR.
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeString(item.state.name());
            // The flag travels as 1 or 0, and createFromParcel treats any non-zero int as true.
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                // Fields are read in the same order that writeToParcel wrote them, through
                // itemFor, so a repeated key overwrites its earlier entry.
                CacheItem item = map.itemFor(source.readString());
                item.filePath = source.readString();
                item.progress = source.readInt();
                item.state = CacheState.valueOf(source.readString());
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
