/*
 * Keeps a map from audio URLs to cache entries and drives downloading, deleting, saving and
 * loading of that map through other services, reporting each result as a broadcast. Requests come
 * in as onStartCommand actions or as direct calls through the binder. The work is handed to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader with startService, and three inner
 * receivers catch their result broadcasts, update the entries and rebroadcast them under
 * AudioCache actions. The state they share is cache (replaced whole when a load completes), the
 * saving and loading names that match each result to the request in flight, loadedFileName, and
 * pendingFileName, which chains a load after a save when switching caches.
 */
package com.welvirex.lagurohani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.welvirex.lagurohani.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore query and setter is forwarded to the current cache. Every one of them
 * checks for null first, because onDestroy sets cache to null; in that case it returns an empty
 * default ("", CacheItem.empty(), CacheState.NONE or false) or does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Holds a single optional client listener. It is called for every status change, after the
     * STATUS_CHANGE broadcast for that change has been sent.
     */
    private AudioCacheStore.AudioCacheListener listener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private boolean isLoading, isSaving;
    /**
     * Name of the save or load request in flight, or "" when idle. A result broadcast whose
     * FILENAME differs from it is ignored, and a second request for the same name is not sent
     * while the first is pending.
     */
    private String savingFileName, loadingFileName;
    /**
     * File the current map was loaded from. It stays "" until a LOADED result arrives; while it is
     * empty, switchCache loads directly and onDestroy's saveCache call does nothing.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the save started by switchCache reports back, whether that save
     * succeeded, was cancelled or failed.
     */
    private String pendingFileName = "";
    /**
     * Replaced in onCreate if it is the shared EMPTY instance, replaced by the map from a LOADED
     * result, and set to null in onDestroy.
     */
    private AudioCacheStore cache = new AudioCacheMap();

    private final Handler mainHandler = new Handler();

    /**
     * From API 33 the registration takes an export flag. RECEIVER_NOT_EXPORTED keeps other apps'
     * broadcasts out of these receivers; older versions have only the two-argument overload.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    /**
     * Does nothing for a null or empty name, or for the name already being saved. The map travels
     * as a Parcelable extra, so the cast requires cache to be an AudioCacheMap. savingFileName is
     * set before the saver starts so its result broadcast can be matched to this request.
     */
    private void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent intent = new Intent(this, com.welvirex.lagurohani.AudioCacheSaver.class);
                    intent.putExtra("com.welvirex.lagurohani.extra.AUDIO_CACHE",
                            (AudioCacheMap)cache);
                    intent.putExtra("com.welvirex.lagurohani.extra.FILENAME", fileName);
                    isSaving = true;
                    savingFileName = fileName;
                    startService(intent);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a binder built from this service instance and can call its public
        // methods, such as download or switchCache, directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Both are initialised before any request is handled; download depends on
        // NetworkState.isConnected.
        NetworkState.init(this);
        AudioCacheMap.init(this);
        // A fresh map is used instead of the shared EMPTY instance, so the entries and the
        // listener set next do not land on that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // Each status change goes out as a broadcast first and then to the client listener. The
        // loader receiver attaches the same forwarding listener to any map that replaces this one.
        cache.setListener(new AudioCacheStore.AudioCacheListener() {
            @Override
            public void onStatusChanged(String fileName, CacheState status) {
                broadcastStatusChange(fileName, status);
                if (listener != null)
                    listener.onStatusChanged(fileName, status);
            }
        });

        // The null checks register each receiver only once per instance. Each filter lists the
        // actions of one worker service plus the DEFAULT category those broadcasts carry.
        if (downloaderReceiver == null) {
            IntentFilter inFilter = new IntentFilter("com.welvirex.lagurohani." +
                    "FileDownloader.broadcast.DOWNLOADED");
            inFilter.addAction("com.welvirex.lagurohani." +
                    "FileDownloader.broadcast.DOWNLOADING");
            inFilter.addAction("com.welvirex.lagurohani." +
                    "FileDownloader.broadcast.CANCELLED");
            inFilter.addAction("com.welvirex.lagurohani." +
                    "FileDownloader.broadcast.ERROR");
            inFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerLocalReceiver(downloaderReceiver, inFilter);
        }

        if (saverReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.welvirex.lagurohani." +
                    "AudioCacheSaver.broadcast.SAVED");
            cacheFilter.addAction("com.welvirex.lagurohani." +
                    "AudioCacheSaver.broadcast.CANCELLED");
            cacheFilter.addAction("com.welvirex.lagurohani." +
                    "AudioCacheSaver.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, cacheFilter);
                // Registering the receiver starts the save state idle, so the first saveCache for
                // any name is accepted.
                isSaving = false;
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.welvirex.lagurohani." +
                    "AudioCacheLoader.broadcast.LOADED");
            cacheFilter.addAction("com.welvirex.lagurohani." +
                    "AudioCacheLoader.broadcast.CANCELLED");
            cacheFilter.addAction("com.welvirex.lagurohani." +
                    "AudioCacheLoader.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, cacheFilter);
                // Same reset for loading: no load counts as in flight until loadCache sets a name.
                isLoading = false;
                loadingFileName = "";
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no worker result reaches this instance after this
        // point. That includes the SAVED result of the save started just below.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // Writes the current map back to the file it was loaded from; this does nothing if no load
        // ever completed, since loadedFileName is then "".
        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every forwarding method returns its empty default, and a pending delete
        // callback skips its cache update.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to the
        // default cache file name when FILENAME is missing or empty.
        final String action = intent.getAction();
        if (action.equals("com.welvirex.lagurohani.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.welvirex.lagurohani.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.welvirex.lagurohani_cache.dat";
            saveCache(fileName);
        } else if (action.equals("com.welvirex.lagurohani.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
            if (fileName == null || fileName.length() == 0)
                fileName = "com.welvirex.lagurohani_cache.dat";
            loadCache(fileName);
        } else if (action.equals("com.welvirex.lagurohani.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welvirex.lagurohani.extra.OVERWRITE",
                    false);
            boolean autoplay = intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY",
                    false);
            // The result of download is dropped here; a failure, such as no network, shows only as
            // the absence of any later broadcast.
            download(fileName, overwrite, autoplay);
        } else if (action.equals("com.welvirex.lagurohani.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
            deleteAudio(fileName);
        }

        // The system will not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final boolean contains(String url) {
        return cache != null && cache.contains(url);
    }

    @Override
    public final java.lang.String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(AudioCacheStore.AudioCacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setStatusAndProgress(String url, int progress, CacheState status) {
        if (cache != null)
            cache.setStatusAndProgress(url, progress, status);
    }

    @Override
    public final void setFilePath(String url, String filePath) {
        if (cache != null)
            cache.setFilePath(url, filePath);
    }

    @Override
    public final void setStatus(String url, CacheState status) {
        if (cache != null)
            cache.setStatus(url, status);
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(url, downloaded);
    }

    /**
     * Download a file that matches the URL
     *
     * @param fileUrl   The file URL
     * @param overwrite Overwrite existing file
     * @param autoplay  Play file automatically after download completes
     * @return true if service is acknowledged (not actual file download status)
     */
    public final boolean download(String fileUrl, boolean overwrite, boolean autoplay) {
        // docache starts true when overwrite is set or the URL is not cached. A cached URL is
        // downloaded again only if its file is missing. For example, a cached URL whose file was
        // removed from storage gets docache = true and goes on to a new download, while one whose
        // file exists is marked READY and answered with ALREADY_IN_CACHE without touching the
        // network.
        if (cache != null && fileUrl != null && fileUrl.length() > 0) {
            boolean docache = overwrite || !cache.isCached(fileUrl);
            if (!docache && cache.isCached(fileUrl)) {
                // The file has been cached but the target path may be different,
                // cache it again if the file cannot be found
                String targetPath = cache.getPath(fileUrl);
                File targetFile = new File(targetPath);
                docache = !targetFile.exists();
                if (!docache) {
                    cache.setStatus(fileUrl, CacheState.READY);//just in case it's not registered as READY
                    Intent already = new Intent();
                    already.setAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
                    already.addCategory(Intent.CATEGORY_DEFAULT);
                    already.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fileUrl);
                    already.putExtra("com.welvirex.lagurohani.extra.TO_PATH", targetPath);
                    already.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", autoplay);
                    sendBroadcast(already);
                    // Returns true even though no download happens, because the file is already
                    // available at targetPath.
                    return true;
                }
            }
            if (docache) {
                // When offline, nothing is queued, the status is left unchanged and the method
                // returns false.
                if (NetworkState.isConnected()) {
                    // The entry is marked QUEUED and given a freshly generated path before the
                    // downloader starts. The downloader gets the stored path read back through
                    // getPath.
                    cache.setStatus(fileUrl, CacheState.QUEUED);
                    // Makes sure the cache directory exists; the result is ignored, since mkdirs
                    // also returns false when the directory already exists.
                    new File(cache.getCacheDirectory()).mkdirs();
                    String targetPath = cache.generateFileName(fileUrl);
                    cache.setFilePath(fileUrl, targetPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fileUrl);
                    downloadIntent.putExtra("com.welvirex.lagurohani.extra.TO_PATH", cache.getPath(fileUrl));
                    downloadIntent.putExtra("com.welvirex.lagurohani.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", autoplay);
                    // The downloader is always told not to overwrite. The overwrite argument here
                    // only decides whether a download is started at all.
                    downloadIntent.putExtra("com.welvirex.lagurohani.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloadIntent.putStringArrayListExtra(
                            "com.welvirex.lagurohani.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                    startService(downloadIntent);
                    return true;
                }
            }
        }
        return false;
    }

    final void broadcastStatusChange(String url, CacheState status) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as the enum constant's name string, alongside the URL under FILE.
        newIntent.putExtra("com.welvirex.lagurohani.extra.STATUS", status.name());
        newIntent.putExtra("com.welvirex.lagurohani.extra.FILE", url);
        sendBroadcast(newIntent);
    }

    /**
     * Carries an empty FILE extra, so receivers cannot tell which file failed. It is used for save
     * and load errors, and for download errors that arrive without a message.
     */
    final void broadcastError() {
        Intent newIntent = new Intent();
        newIntent.setAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.welvirex.lagurohani.extra.FILE", "");
        sendBroadcast(newIntent);
    }

    /**
     * Used only for cancelled saves and loads. A cancelled download shows up only through its
     * CANCELLED status change.
     */
    final void broadcastCancelled(String fileName) {
        Intent newIntent = new Intent();
        newIntent.setAction("com.welvirex.lagurohani.AudioCache.broadcast.CANCELLED");
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra("com.welvirex.lagurohani.extra.FILENAME", fileName);
        sendBroadcast(newIntent);
    }

    /**
     * Mirrors saveCache: a null or empty name, or the name already loading, is ignored.
     * loadedFileName is left alone until the LOADED result arrives. Clearing a matching pending
     * name stops the saver receiver from starting the same load a second time.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(loadingFileName)) {
                    Intent intent = new Intent(this, com.welvirex.lagurohani.AudioCacheLoader.class);
                    intent.putExtra("com.welvirex.lagurohani.extra.FILENAME", fileName);
                    isLoading = true;
                    loadingFileName = fileName;
                    startService(intent);
                    if (fileName.equals(pendingFileName))
                        pendingFileName = "";
                }
            }
        }
    }

    /**
     * fileName must not be null. If nothing has been loaded yet, it loads at once. Otherwise, for
     * a different name, it saves the loaded map first and the load follows from the saver
     * receiver. Example: with "a.dat" loaded, switchCache("b.dat") sets pending to "b.dat" and
     * saves "a.dat"; the SAVED, CANCELLED or ERROR result for "a.dat" then calls
     * loadCache("b.dat"). Asking for the name already loaded only clears any pending switch.
     */
    public final void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName; // load this after save
                    saveCache(loadedFileName);
                } else
                    pendingFileName = "";
            } else {//nothing to save but load
                loadCache(fileName);
            }
        }
    }

    public final void cancelDownload(String fileName) {
        if (cache != null && fileName != null && fileName.length() > 0) {
            CacheState status = cache.getStatus(fileName);
            // Only an entry in DOWNLOADING state is cancelled; a QUEUED one is left alone. The
            // outcome comes back as the downloader's CANCELLED broadcast, which sets the entry's
            // status.
            if (status != CacheState.QUEUED && (status == CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent("com.welvirex.lagurohani.FileDownloader.action.CANCEL", null,
                        this.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns false without doing anything when cache is null, the name is empty or the entry is
     * not cached. true only means the request was accepted. The outcome
     * arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteAudio(final String fileName) {
        boolean result = true;
        if (cache != null && fileName != null && fileName.length() > 0
                && cache.isCached(fileName)) {
            // If the cached entry has no path, nothing is changed but the method still returns
            // true.
            final String filePath = cache.getPath(fileName);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // If the file is present it is deleted in a background task; if it is already
                // gone, the entry is just marked not downloaded right away, with no DELETED
                // broadcast.
                if (file.exists()) {
                    // Deletion runs in a task, and the callback reads the cache field at the time
                    // it completes; onDestroy has set it to null if the service is gone by then.
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.
                            DeleteCallback() {
                        @Override
                        public final void onResult(boolean succeed) {
                            if (succeed) {
                                if (cache != null) {
                                    cache.setDownloaded(fileName, false);
                                    // After deletion the entry stays in the map as READY with
                                    // downloaded set to false, and the DELETED broadcast reports
                                    // both the URL and the removed path.
                                    cache.setStatus(fileName, CacheState.READY);
                                }
                                Intent deleted = new Intent();
                                deleted.setAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
                                deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                deleted.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fileName);
                                deleted.putExtra("com.welvirex.lagurohani.extra.TO_PATH", filePath);
                                sendBroadcast(deleted);
                            } else {
                                // The error text comes from a string resource formatted with the
                                // file path.
                                String message = getString(R.string.
                                        unable_to_delete_file, filePath);
                                Intent error = new Intent();
                                error.setAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
                                error.addCategory(Intent.CATEGORY_DEFAULT);
                                error.putExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE",
                                        message);
                                error.putExtra("com.welvirex.lagurohani.extra.FILE", fileName);
                                sendBroadcast(error);
                            }
                        }
                    });
                    // The task receives the path captured before it started, so a later change to
                    // the entry's path does not affect which file is deleted.
                    deleteTask.execute(filePath);
                }
                else {
                    cache.setDownloaded(fileName, false);
                    cache.setStatus(fileName, CacheState.READY);
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public final String getPath(String url) {
        return cache != null ? cache.getPath(url) : "";
    }

    @Override
    public final String getFileName(String filePath) {
        return cache != null ? cache.getFileName(filePath) : "";
    }

    @Override
    public final String generateFileName(String fileUrl) {
        return cache != null ? cache.generateFileName(fileUrl) : "";
    }

    @Override
    public final boolean isCached(String url) {
        return cache != null && cache.isCached(url);
    }

    @Override
    public final CacheState getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheState.NONE;
    }


    /**
     * Handles the saver's results only for the name in savingFileName. All three outcomes clear
     * the saving state and then start any pending load. A switch therefore goes ahead even when
     * saving the old cache failed or was cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.welvirex.lagurohani.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.welvirex.lagurohani.extra.FILENAME", filename);
                    // A successful save is announced under the AudioCache SAVED action with the
                    // same file name.
                    sendBroadcast(newIntent);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.welvirex.lagurohani.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.welvirex.lagurohani.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results only for the name in loadingFileName. Only LOADED replaces the
     * map. After CANCELLED or ERROR, the previous map and loadedFileName stay in use.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    // Recording the loaded name means a later switchCache or onDestroy saves this
                    // map back to the same file.
                    loadedFileName = filename;
                    // The whole map is replaced by the one sent in the parcel, so any entry
                    // changes made while the load was in flight are not kept.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.welvirex.lagurohani.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFileName))
                        pendingFileName = "";
                    // The new map gets the same forwarding listener as in onCreate, so its status
                    // changes still reach the broadcast and the client listener.
                    cache.setListener(new AudioCacheStore.AudioCacheListener() {
                        @Override
                        public void onStatusChanged(String fileName, CacheState status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null)
                                listener.onStatusChanged(fileName, status);
                        }
                    });
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.welvirex.lagurohani.AudioCache.broadcast.LOADED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.welvirex.lagurohani.extra.FILENAME", filename);
                    sendBroadcast(newIntent);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.welvirex.lagurohani.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    isLoading = false;
                    loadingFileName = "";
                }
            } else if ("com.welvirex.lagurohani.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.welvirex.lagurohani.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }
    }


    /**
     * Turns downloader results into entry updates and AudioCache broadcasts. Results for URIs the
     * map does not contain, or with a missing or empty FROM_URI, are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    String toPath = intent.getStringExtra("com.welvirex.lagurohani.extra.TO_PATH");
                    // DOWNLOADING arrives after the entry was set to QUEUED by download; the
                    // rebroadcast forwards the target path the downloader reported.
                    cache.setStatus(fromURI, CacheState.DOWNLOADING);
                    Intent downloading = new Intent();
                    downloading.setAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fromURI);
                    downloading.putExtra("com.welvirex.lagurohani.extra.TO_PATH", toPath);
                    sendBroadcast(downloading);
                }
            }
            if ("com.welvirex.lagurohani.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    String toPath = intent.getStringExtra("com.welvirex.lagurohani.extra.TO_PATH");
                    // The downloaded flag is set before the status, so anything that reacts to the
                    // DOWNLOADED status change already sees the flag set.
                    cache.setDownloaded(fromURI, true);
                    cache.setStatus(fromURI, CacheState.DOWNLOADED);
                    // The autoplay flag that download passed to the downloader is carried through
                    // to the DOWNLOADED broadcast.
                    boolean autoplay = intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
                    Intent downloaded = new Intent();
                    downloaded.setAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
                    downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                    downloaded.putExtra("com.welvirex.lagurohani.extra.FROM_URI", fromURI);
                    downloaded.putExtra("com.welvirex.lagurohani.extra.TO_PATH", toPath);
                    downloaded.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", autoplay);
                    sendBroadcast(downloaded);
                }
            } else if ("com.welvirex.lagurohani.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    // Only the status changes here; no AudioCache CANCELLED broadcast is sent for
                    // downloads.
                    cache.setStatus(fromURI, CacheState.CANCELLED);
                }
            } else if ("com.welvirex.lagurohani.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && cache.contains(fromURI)) {
                    cache.setStatus(fromURI, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    // With a message, ERROR carries both the message and the URI; without one, the
                    // generic ERROR with an empty FILE extra is sent instead.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent error = new Intent();
                        error.setAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE", errorMessage);
                        error.putExtra("com.welvirex.lagurohani.extra.FILE", fromURI);
                        sendBroadcast(error);
                    } else
                        broadcastError();
                }
            }
        }
    }

}
