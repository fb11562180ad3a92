/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a broadcast. Every status change
 * goes through setStatus, which keeps the status field and also writes its enum name to private
 * SharedPreferences, so other components can read it through getStatus and the is… helpers. A
 * loaded or expanded playlist goes into the static currentPlaylist before the success broadcast is
 * sent, and SAVE writes whatever currentPlaylist holds at that moment. Cancel intents are caught
 * in onStartCommand on the calling thread and flag the loader or expander, which the worker checks
 * once loading or expanding returns.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Asynchronously manages loading and expanding of playlists and saving of
 * current playlist. The data can then be loaded from the current playlist
 * field, and the status can be checked back in activities.
 */
public class Audio309219_PlaylistManager extends IntentService
{
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; broadcastError copies this field's name into its status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader of the most recent load or save; cancellation sets its state to CANCELLED instead of
     * calling a method.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Expander of the most recent expand request, which onStartCommand or onDestroy can cancel.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by onStartCommand when a cancel intent arrives, and polled by the worker after loading
     * and before and after expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static so activities can read the result through getCurrentPlaylist after a broadcast; it
     * outlives the service instance and is shared by every caller in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public Audio309219_PlaylistManager()
    {
        super("Audio309219_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Stop any storage work still running unless a save is in progress
        if (status != PlaylistStatus.SAVING && storage != null
                && (storage.isPending() || storage.isRunning()))
        {
            // A save already under way is left to finish, while a pending or running load is
            // stopped.
            storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            // Stops an expansion that is pending or still running.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // The intent may be null, in which case nothing happens.
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day (86400000 ms); a value of zero or less
                // turns off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and goes straight to ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    // loadPlaylist returns null for a stale, missing, unreadable, failed or
                    // cancelled load, and it sets the matching status in every case except the
                    // last two.
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    
                    // If the user requested cancellation, report the load as
                    // cancelled
                    if(cancelled || 
                            (storage != null && storage.isCancelled()) || 
                            (expander != null && expander.isCancelled()))
                    {
                        // A cancel wins over any result, so even a playlist that finished loading
                        // is not stored.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Send the filename of the loaded playlist
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sendBroadcast so a receiver calling getCurrentPlaylist
                            // sees the new playlist; the status stays FRESH as set by
                            // loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    // Send error broadcast if the loading was unsuccessful
                    else
                    {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why the load failed: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // setStatus must come before broadcastError because broadcastError puts the
                    // current status in its extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion works on currentPlaylist, so a LOAD must have succeeded, or
                // setCurrentPlaylist been called, first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                final String playlistIdForBroadcast;
                
                if (playlist != null)
                {
                    // Captured here so the error broadcasts after expanding can still name the
                    // source playlist.
                    playlistIdForBroadcast = playlist.id;
                    // Each resource id is 0 when its extra is absent; getStringArray throws
                    // Resources.NotFoundException for an id that names no string array, so callers
                    // must pass all four.
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; a null filename passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && 
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
    
                    Playlist expandedPlaylist = null;
                    // Stop if cancel was called during setup
                    if(cancelled)
                    {
                        // Returns early so no expander is built when the cancel arrived before
                        // setup.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        final Resources resources = getResources();
                        
                        if (resources != null)
                        {
    
                            // Stored in the field before expanding so onStartCommand can cancel it
                            // while it runs.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                    playlist.title);
    
                            if (expander != null)
                            {
                                String[] files = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
    
                                // Copy the playlist details to the expander
                                expander.title = playlist.title;
                                expander.creator = playlist.creator;
                                expander.description = playlist.description;
                                expander.info = playlist.info;
    
                                // expand returns an object whose build() yields the expanded
                                // playlist that later replaces currentPlaylist.
                                expandedPlaylist = expander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // If the user requested cancel while expanding, ensure the 
                    // status stays as cancelled
                    if(cancelled || expander != null && expander.isCancelled())
                    {
                        // Cancellation again overrides success: any expanded playlist is dropped
                        // and currentPlaylist keeps the unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistIdForBroadcast);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null)
                        {
                            // Send string containing ID of expanded playlist in extra with action
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers that look up the id find
                            // the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Runs after the EXPANDED broadcast, so within this same request the
                        // status moves on to SAVING and then to SAVED or ERROR_SAVING.
                        if(saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        
                    }
                    // Send error broadcast if the expansion was unsuccessful
                    else
                    {
                        // Reached when getResources returned null or expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Set here as well as in savePlaylist, so a null playlist or filename still passes
                // through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent reaches the worker, not when
                // it was sent.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here
            }
        }
    }
    
    /**
     * Handles cancellation as soon as it is requested, outside the worker
     * thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel can
        // reach the work the worker thread is doing now.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            
            // storage may hold a save's loader as well as a load's loader; unlike onDestroy, this
            // branch does not spare saves.
            if(storage != null)
            {
                // This will cause it to cancel the loading
                storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
            }
            // Cancel any expansion in progress
            if(expander != null)
            {
                // This will cancel the expanding
                expander.cancel();
            }
               
            // Asks the service to stop; the cancel intent is still queued below and does nothing
            // when it is handled.
            this.stopSelf();
        }
        
        // The superclass queues the intent for onHandleIntent and returns its own restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Validation failure broadcasts ERROR_SAVING with the filename, which may itself be null
        // or empty.
        if(playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage so a later cancel or onDestroy sees this save's loader.
            storage = new Playlist.PlaylistLoader(playlist);
            
            if(storage == null)
            {
                return;
            }
            else
            {
                try
                {
                    // On success, SAVED is persisted before the broadcast; any IOException becomes
                    // ERROR_SAVING with the filename.
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    // Send the filename of the saved playlist
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Loads the file and returns its playlist only when the stored timestamp is within
     * maxAgeMillis.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;
        
        storage = new Playlist.PlaylistLoader();
        
        if(storage != null)
        {
            try
            {
                // Taken before the load, so the time spent loading does not add to the measured
                // age.
                final long currentTime = System.currentTimeMillis();
                storage.load(this, filename);
                // Check that loading was not cancelled or unsuccessful
                if(!storage.isCancelled() && !storage.hasFailed())
                {
                    // Example with the default: a file stamped 25 hours before the load gives a
                    // difference of 90000000 ms, which is over 86400000, so the result is STALE
                    // and null; a stamp in the future gives a negative difference and is also
                    // stale.
                    final long difference = currentTime - storage.timestamp;
                    
                    // Set the playlist age to fresh unless it is stale
                    if (maxAgeMillis > 0 && (difference < 0 || difference > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // Only a fresh file is turned into a playlist, and FRESH is set only if
                        // readPlaylist returns without throwing.
                        playlist = storage.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets its own status.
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
    
    private void setStatus(final PlaylistStatus status)
    {
        // The field feeds broadcast extras in this process, while the preference copy serves
        // callers that only have a Context.
        this.status = status;
        // commit writes synchronously, so getStatus from another component
        // sees the new value straight away.
        final SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if(prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(final String filename, final String playlistId)
    {
            // Sends BROADCAST_ERROR with the current status name, adding the filename and playlist
            // id only when they are non-null, so receivers must check whether they are present.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ERROR);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            if(filename != null)
            {
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            }
            if(playlistId != null)
            {
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            sendBroadcast(broadcastIntent);
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Sets the playlist that later ACTION_EXPAND and ACTION_SAVE requests will use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * These helpers read the persisted status, so they reflect the last setStatus even after this
     * service instance is gone.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // UNKNOWN is returned until a status has been written; setStatus always stores an enum
        // name, which valueOf turns back into a constant.
        if(prefs != null && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Intent actions that onHandleIntent dispatches on; ACTION_CANCEL is also checked in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.action.CANCEL";
    /**
     * Actions of the result broadcasts, each sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = 
            "com.welvirex.lagurohani.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID =
            "com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_FILENAME =
            "com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * Key and file name of the private SharedPreferences that hold the status name.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String SHARED_PREFS =
            "com.welvirex.lagurohani.Audio309219.PlaylistManager";
    /**
     * One day in milliseconds, used when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

}
