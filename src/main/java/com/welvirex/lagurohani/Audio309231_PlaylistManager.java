/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome as a broadcast, and keeps the latest playlist in a static field that other
 * code reads through getCurrentPlaylist. Each step records a PlaylistStatus both in a volatile
 * field and in a private SharedPreferences file, so the static is-loading and is-expanding checks
 * work from any context. A CANCEL intent is acted on at once in onStartCommand on the main thread,
 * which flags the service and the running loader or expander. The worker checks those flags after
 * its long calls and reports CANCELLED_LOADING or CANCELLED_EXPANDING instead of a result. An
 * EXPAND can chain into a save of the expanded playlist.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309231_PlaylistManager extends IntentService {

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audio309231_PlaylistManager() {
        super("Audio309231_PlaylistManager");
    }

    /**
     * Set by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand and
     * onDestroy on the main thread, hence volatile; it holds the most recent loader, which may
     * already be finished.
     */
    private volatile Playlist.PlaylistLoader     loader;
    private volatile Playlist.PlaylistExpander   expander;
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it only on
     * success, and SAVE writes whatever it holds when the intent is handled.
     */
    private static Playlist         currentPlaylist;
    /**
     * Only ever set to true, by a CANCEL intent in onStartCommand; the worker checks it after
     * loading and both before and after expanding.
     */
    private volatile boolean        cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String MANAGER_PREFIX = "com.welvirex.lagurohani.Audio309231.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.welvirex.lagurohani.PlaylistManager";
    private static final String ACTION_LOAD = MANAGER_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = MANAGER_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = MANAGER_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = MANAGER_PREFIX + ".action.CANCEL";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String BROADCAST_PLAYLIST_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = MANAGER_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = MANAGER_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = MANAGER_PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L; // 24 hours, in milliseconds

    /**
     * The status lives in a preferences file named after the manager prefix, so readStatus can
     * reach it through any ContextWrapper.
     */
    private static final String PREFS_FILE = MANAGER_PREFIX;
    private static final String PREF_STATUS = "STATUS";

    /**
     * Returns the playlist only when the load finished without cancel or failure and the data is
     * young enough; otherwise it returns null and the reason is left in status. Age is measured
     * from now, taken before the load starts. Example: with the default 86,400,000 ms limit and a
     * timestamp 25 hours old, age is 90,000,000 ms, so status becomes STALE and the playlist is
     * never read. A timestamp in the future gives a negative age and is also STALE; a maxAgeMs of
     * zero or less skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load sets no status here, so status stays LOADING as set
                // by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
                        setStatus(PlaylistStatus.STALE);
                    else {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * These checks read the stored preference rather than the field, so they work from any
     * component, even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return (status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING); 
    }
    
    static boolean isSavingOrExpanding(ContextWrapper con) {
        PlaylistStatus status = readStatus(con);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING); 
    }
    
    /**
     * commit writes synchronously and returns only after the value is stored, so a readStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; a stored string that is not an enum constant name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper con) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = con.getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(str);
            }
        }
        return status;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. On success the status goes from SAVING to SAVED, and a PLAYLIST_SAVED broadcast
     * names the file.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(p);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(intent);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread as each intent arrives and before the worker queues it, so a CANCEL
     * reaches a load or expand already in progress. The CANCEL intent is still passed to the
     * superclass, which queues it, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // stopSelf asks the system to stop the service; the resulting onDestroy cancels
                // any loader or expander that is still pending or running.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so a save in progress is not marked cancelled
        // when the service is destroyed.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isPending() || loader.isRunning()))
             loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Sends the current status name, so callers set the error status first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        sendBroadcast(intent);
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so load, expand and save never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist newPlaylist = null;

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is DEFAULT_MAX_AGE; sending zero or a negative value
                // disables the age check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (file == null || "".equals(file)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                    return;
                }

                newPlaylist = loadPlaylist(file, maxAge);

                // Cancellation is checked after the load returns, so a cancel that arrived during
                // the load turns any result into CANCELLED_LOADING and the playlist is discarded.
                if (!cancelled &&
                        (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (newPlaylist != null)
                        currentPlaylist = newPlaylist;
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(i);
                    }
                    else {
                        // A null playlist without cancellation is reported with the status
                        // loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
                        // the loader failed without throwing.
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, file);
                        sendBroadcast(i);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(file, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The static field is copied once, so this run works with one playlist even if
                // setCurrentPlaylist replaces it meanwhile.
                final Playlist currentPlaylistCopy = currentPlaylist;
                if (currentPlaylistCopy == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylistCopy.id;

                // Missing resource ids default to 0, which getStringArray rejects by throwing
                // Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename still allows saving if the flag is set, and savePlaylist then
                // fails with ERROR_SAVING; only an empty string turns saving off here.
                final boolean saveAfterExpanding =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistCopy.id);
                    return;
                }
                else if (currentPlaylistCopy != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and title and copies
                        // its description, artwork, creator and category, then builds tracks from
                        // the four resource arrays.
                        expander = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            Playlist.PlaylistExpander exp = expander;
                            exp.description = currentPlaylistCopy.description;
                            exp.artwork = currentPlaylistCopy.artwork;
                            exp.creator = currentPlaylistCopy.creator;
                            exp.category = currentPlaylistCopy.category;
                            newPlaylist = exp.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked after build, so a cancel during expand still discards
                // the result.
                if (cancelled || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	    i.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the expanded playlist.
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                	    sendBroadcast(i);
                    }
                    // The save runs after the EXPANDED broadcast on the same worker thread, moving
                    // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                        savePlaylist(newPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment, such as the result of an
                // earlier LOAD or EXPAND.
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, file);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
