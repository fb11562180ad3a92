/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. The most recently loaded or
 * expanded playlist is kept in a static field. Other code reads it through getCurrentPlaylist, and
 * the save action writes it out. Every status change goes both to a volatile field and to private
 * shared preferences, so the static helpers can read it from any context. A cancel intent is acted
 * on at once in onStartCommand, which sets a flag and marks the active loader and expander
 * cancelled so that the running request reports a cancelled status.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio309223_PlaylistManager extends IntentService
{
    // Playlist
    private static Playlist currentPlaylist;
    /**
     * Loader from the most recent load or save. Each call replaces it, and onDestroy and
     * onStartCommand read it from other threads to mark it cancelled, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set during an expand request and kept afterwards, so the cancel check after a later load
     * also looks at it.
     */
    private volatile Playlist.PlaylistExpander expander;

    // State
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; nothing in this class resets it, so once true, later load and expand
     * requests handled by this instance report a cancelled status.
     */
    private volatile boolean cancelled;

    /**
     * Action strings a client puts on the start intent; onHandleIntent dispatches on the first
     * three, while CANCEL is handled in onStartCommand.
     */
    public static final String INTENT_ACTION_LOAD = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.action.LOAD";
    public static final String INTENT_ACTION_EXPAND = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.action.EXPAND";
    public static final String INTENT_ACTION_SAVE = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.action.SAVE";
    public static final String INTENT_ACTION_CANCEL = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts: the file name, the playlist id
     * of an expand result, and a PlaylistStatus name on error or not-loaded broadcasts.
     */
    public static final String EXTRA_KEY_FILENAME = 
            "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_KEY_PLAYLIST_ID = 
            "com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_KEY_STATUS = 
            "com.welvirex.lagurohani.PlaylistManager.extra.STATUS";

    /**
     * Result broadcasts sent from the worker thread; each is tagged with CATEGORY_DEFAULT.
     */
    public static final String INTENT_BROADCAST_PLAYLIST_LOADED = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_NOT_LOADED = 
            "com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String INTENT_BROADCAST_PLAYLIST_EXPANDED = 
            "com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String INTENT_BROADCAST_PLAYLIST_SAVED = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String INTENT_BROADCAST_ERROR = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.ERROR";
    
    /**
     * Preferences file and key that hold the persisted PlaylistStatus name written by setStatus
     * and read by getStatus.
     */
    public static final String PREFS = 
        "com.welvirex.lagurohani.Audio309223.PlaylistManager";
    public static final String PREFS_STATUS = "STATUS";

    /**
     * Static and shared across service instances; returns null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Loads the given playlist file. (Blocking)
     * 
     * @return The loaded playlist.
     */
    private Playlist loadPlaylist(String fileName, 
                                  long maxAgeMilliSecs)
    {
        // Returns null unless the file loads, the loader is neither cancelled nor failed, and the
        // data is fresh enough. A cancelled or failed loader leaves the status unchanged, so it
        // stays LOADING as set by the caller.
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // Taken before loading, so the age is measured from the start of the request, not
                // from when the load finished.
                long now = System.currentTimeMillis();
                playlistStore.load(this, 
                                       fileName);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    // Example: with maxAge at one day (86,400,000 ms) and a timestamp two days
                    // old, age is 172,800,000, which exceeds the limit, so the status becomes
                    // STALE and null is returned. A negative age (timestamp in the future) is also
                    // stale, and maxAge <= 0 turns the check off.
                    long age = now - playlistStore.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((age < 0) 
                        || (age > maxAgeMilliSecs)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or Java rejects the later one as unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Reads the persisted status, so it sees changes made by any service instance. Returns UNKNOWN
     * if no status was ever stored; valueOf throws if the stored string is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                                                  PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
        {
            status = PlaylistStatus.valueOf(
                         prefs.getString(PREFS_STATUS, 
                                         PlaylistStatus.UNKNOWN.name()));
        }
        return status;

    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Needs a non-null playlist and a non-empty name. Invalid input or an IOException falls
     * through to ERROR_SAVING and an error broadcast, while success returns early to skip that
     * path.
     */
    private void savePlaylist(Playlist playlist, 
                              String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, 
                                            fileName);
                    // Marked SAVED before broadcasting, so receivers that call getStatus see the
                    // final state.
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent intent = new Intent();
                    intent.setAction(INTENT_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_KEY_FILENAME, fileName);
                    sendBroadcast(intent);
                    
                    return; // EXIT
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, 
                       null);
    }

    /**
     * Updates the in-memory field used by onDestroy and broadcastError. commit writes
     * synchronously, so the preference holds the new status before the next step runs.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS, 
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_STATUS, 
                                 status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Carries the current status name so receivers can tell which failure happened; the file name
     * and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, 
                                String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_STATUS, 
                        this.status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_KEY_FILENAME, 
                            fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
                            playlistId);
        }
        sendBroadcast(intent);
    }
    
    /**
     * These three helpers read the persisted status, not the instance field, so callers outside
     * the service can use them.
     */
    static boolean isExpanding(ContextWrapper c)
    {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.LOADING) 
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper c)
    {
        PlaylistStatus status = getStatus(c);
        return ((status == PlaylistStatus.SAVING) 
                || (status == PlaylistStatus.EXPANDING));
    }
    
    public Audio309223_PlaylistManager()
    {
        // The name passed to super becomes the name of the worker thread.
        super("Audio309223_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel any playlist loading
        if (status != PlaylistStatus.SAVING && playlistStore != null 
            && (playlistStore.isPending() || playlistStore.isRunning()))
        {
            // The loader is left alone while saving so that a save in progress is not abandoned
            // when the service is destroyed.
            playlistStore.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        // Cancel any playlist expanding
        if (expander != null && (expander.isPending() 
            || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to the
     * same Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Requests run one after another on the single worker thread, so load, expand and save
        // never overlap within one instance.
        Playlist playlist = null;
        String playlistId = null;
        String fileName = null;
        Intent newIntent = null;
        
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (INTENT_ACTION_LOAD.equals(action))
            {
                // LOADING is set before the name is checked, so an empty name moves from LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // Get parameters
                fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // When no max age extra is given, the default is one day.
                long maxAgeMilliSecs = intent.getLongExtra(
                    "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                    DateUtils.DAY_IN_MILLIS);
                
                if (fileName != null && !"".equals(fileName))
                {
                    playlist = loadPlaylist(fileName, 
                                            maxAgeMilliSecs);
                    // Checked after the blocking load. Because && binds tighter than ||, this
                    // means: the flag is set, or the loader is cancelled, or an expander left from
                    // an earlier expand is cancelled.
                    if ((cancelled) 
                        || (playlistStore != null && (playlistStore.isCancelled()) 
                        || (expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, 
                                       playlistId);
                    }
                    else
                    {
                        // The static playlist is set before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        if (playlist != null)
                        {
                            // Notify main thread
                            newIntent = new Intent();
                            newIntent.setAction(
                                INTENT_BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Return loaded playlist
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_KEY_FILENAME, 
                                               fileName);
                            sendBroadcast(newIntent);	
                        }
                        else
                        {
                            // Notify main thread
                            newIntent = new Intent();
                            // The status extra here may be STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            newIntent.setAction(
                                INTENT_BROADCAST_PLAYLIST_NOT_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            newIntent.putExtra(EXTRA_KEY_STATUS, 
                                             status.name());
                            newIntent.putExtra(EXTRA_KEY_FILENAME, 
                                               fileName);
                            sendBroadcast(newIntent);
                        }
                    }
                }
                else
                {
                    // Null or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, 
                                   playlistId);
                }
            }
            else if (INTENT_ACTION_EXPAND.equals(action))
            {
                // Expansion builds a new playlist from the current one plus four string-array
                // resources whose ids come from the intent extras.
                setStatus(PlaylistStatus.EXPANDING);
                // Get current playlist
                Playlist currentPlaylist = getCurrentPlaylist();
                // This local shadows the static field, which is why the assignment further down
                // names the class explicitly.
                if (currentPlaylist != null)
                {
                    // Save playlist ID
                    String currentPlaylistId = currentPlaylist.id;
                    // Get files resource ID
                    int filesId = 
                        intent.getIntExtra(
                            "com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Get titles resource ID
                    int titlesId = 
                        intent.getIntExtra(
                            "com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    // Get descriptions resource ID
                    int descriptionsId = 
                        intent.getIntExtra(
                            "com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                            0);
                    // Get track types resource ID
                    int trackTypesId = 
                        intent.getIntExtra(
                            "com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
                            0);
                    // Get file name
                    fileName = 
                        intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // Determine if new playlist to be saved
                    boolean saveAfterExpanding = 
                            (!"".equals(fileName) 
                             && intent.getBooleanExtra(
                                    "com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                                             false));
    	
                    // Early exit when a cancel came in before expansion started, so no expander is
                    // built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, 
                                       currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // The new playlist keeps the current id and title, and the
                            // description, category, creator and artwork are copied across before
                            // expand and build run.
                            expander = 
                                new Playlist.PlaylistExpander(currentPlaylist.id, 
                                                              currentPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(
                                                                   filesId);
                                String[] titles = resources.getStringArray(
                                                                   titlesId);
                                String[] descriptions = 
                                    resources.getStringArray(descriptionsId);
                                String[] trackTypes = 
                                    resources.getStringArray(trackTypesId);
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.creator = currentPlaylist.creator;
                                expander.artwork = currentPlaylist.artwork;
                                playlist = expander.expand(files, 
                                                           titles, 
                                                           descriptions, 
                                                           trackTypes)
                                  .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built while
                    // cancelled is never published.
                    if (cancelled || expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, 
                                       currentPlaylistId);
                    }

                    else if (playlist == null)
                    {
                        // Reached when resources were unavailable or the build produced nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, 
                                       currentPlaylistId);
                    }
                    else // playlist != null
                    {
                        // Replacing the static playlist means a later SAVE request writes the
                        // expanded version.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null)
                        {
                            // Notify main thread
                            newIntent = new Intent();
                            newIntent.setAction(
                                              INTENT_BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Return playlist
                            Audio309223_PlaylistManager.currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, 
                                               playlist.id);
                            sendBroadcast(newIntent);	
                        }
                        // The save runs in the same worker call, so the EXPANDED broadcast always
                        // comes before SAVED or the save error. A null file name passes the
                        // empty-string test above, and savePlaylist then rejects it with
                        // ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, 
                                         fileName);
                        }
                    }
                }
                else
                {
                    // No current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, 
                                   null);
                }
            }
            else if (INTENT_ACTION_SAVE.equals(action))
            {
                // Set even if savePlaylist then rejects the arguments, in which case it becomes
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get file name
                fileName = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(getCurrentPlaylist(), 
                             fileName);
            }
            else if (INTENT_ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which waits behind
     * queued requests; this is what lets a cancel reach work already running.
     */
    @Override
    public int onStartCommand(Intent intent, 
                              int flags, 
                              int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (INTENT_ACTION_CANCEL.equals(action))
            {
                // Set state cancelled
                cancelled = true;
                // Cancel any playlist loading
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }
                // Cancel any playlist expanding
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, but onHandleIntent does nothing for it.
        return (super.onStartCommand(intent, 
                                     flags, 
                                     startId));
    }
}
