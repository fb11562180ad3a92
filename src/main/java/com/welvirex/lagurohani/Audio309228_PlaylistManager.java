/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. onHandleIntent picks a branch by action: loading goes
 * through loadPlaylist, which checks the stored timestamp against a maximum age, and expanding
 * builds a new playlist from four string-array resources and can then call savePlaylist. Each
 * branch records its progress through setStatus, which writes both a field and SharedPreferences,
 * so the static readStatus helpers can query it from elsewhere. The result is kept in the static
 * currentPlaylist, which later EXPAND and SAVE requests read. CANCEL is caught in onStartCommand,
 * which flags the running loader or expander.
 */
package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309228_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared with other components through getCurrentPlaylist and
     * setCurrentPlaylist, and it outlives any one service instance within the process.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, which is why it and the fields below are volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, read by broadcastError for its STATUS extra and by
     * onDestroy to spare a save in progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced on every load and save, so a CANCEL or onDestroy acts on whichever storage
     * operation started last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio309228_PlaylistManager() {
        super("Audio309228_PlaylistManager");
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        
        Playlist p = null;
        
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                // Taken before load runs, so the age is measured from the start of the request and
                // not after the read. Example: with the default limit of 86400000 ms and a
                // timestamp one hour old, age is 3600000 and the playlist is read as FRESH.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                
                // A cancelled or failed load sets no status here, so the caller's LOADING remains
                // and null is returned.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    
                    long age = currentTime - lastModified;
                    
                    // A limit of zero or less turns the age check off; a timestamp later than
                    // currentTime gives a negative age and counts as STALE.
                    if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
                        Playlist pl = loader.readPlaylist(this);
                        if (pl != null) 
                            p = pl;
                        // FRESH is set even when readPlaylist yields null; the caller then
                        // broadcasts PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is its subclass and Java rejects the reverse order.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return p;
    }
    
    /**
     * Reads the status persisted by setStatus, so it reports the last value written even after the
     * service has stopped; valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        
        SharedPreferences pref = context.getSharedPreferences(
                "com.welvirex.lagurohani.Audio309228.PlaylistManager",
                MODE_PRIVATE
                );
        if (pref != null && pref.contains("STATUS"))
            s = PlaylistStatus.valueOf(
                    pref.getString("STATUS", PlaylistStatus.UNKNOWN.name() )
                    );
        return s;
    }
    
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
        // A null or empty filename fails at once with ERROR_SAVING; with a null filename the error
        // broadcast carries no FILENAME extra.
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        // Overwrites the loader field, so a later CANCEL or onDestroy targets this save and no
        // longer the earlier load.
        loader = new Playlist.PlaylistLoader(p);
        
        if (loader == null) 
            return;
        
        try {
            loader.save(this, filename);
            
            setStatus(PlaylistStatus.SAVED);
            
            Intent i = new Intent();
            i.setAction("com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(i);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } 
    }
    
    /**
     * The field is set first, then the name is written with commit(), which writes synchronously,
     * so a readStatus call from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        
        SharedPreferences pref = getSharedPreferences(
                "com.welvirex.lagurohani.Audio309228.PlaylistManager",
                MODE_PRIVATE
                );
        
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra is taken from the status field, so every caller calls setStatus before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(i);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Like the helpers beside it, this only compares the persisted status; it does not look at any
     * running loader or expander.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context); 
        return
        s == PlaylistStatus.LOADING 
        || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return
        s == PlaylistStatus.SAVING
        || s == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish; a pending or running load is marked CANCELLED, and an
        // expander is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
        if (loader != null
                && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }
        if (expander != null
                && (
                        expander.isPending()
                        || expander.isRunning()
                )) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( "com.welvirex.lagurohani.Audio309228.PlaylistManager.action.LOAD".equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                        DateUtils.DAY_IN_MILLIS); //default: 24 hours 
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeInMilliSecs);
                    
                    /* if cancelled, report the cancellation instead of the result */
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            /* broadcast result */
                            Intent i = new Intent();
                            i.setAction("com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast goes out, so a receiver
                            // calling getCurrentPlaylist gets the new playlist.
                            currentPlaylist = p;
                            i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING,
                        // FRESH when the read gave null, or LOADING when the loader failed without
                        // throwing.
                        i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                
            } else
            
            if ("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expanding works on the playlist already in memory; with none loaded the request
                // ends as ERROR_EXPANDING and the error broadcast has no id.
                Playlist pl = currentPlaylist;
                String playlistId = pl != null
                    ? pl.id
                    : null;
                Playlist expandedPlaylist = null;
                
                if (pl != null) {                
                    // All four ids must name string-array resources; the default 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                        intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty check, so with the flag set savePlaylist
                    // still runs and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) 
                            && intent.getBooleanExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl != null ? pl.id : null);
                        return;
                    } else if (pl != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                
                                // The expanded playlist keeps the source playlist's creator,
                                // description, category and artwork.
                                expander.creator = pl.creator;
                                expander.description = pl.description;
                                expander.category = pl.category;
                                expander.artwork = pl.artwork;
                                
                                expandedPlaylist = expander
                                        .expand(
                                                files,
                                                titles, 
                                                descriptions,
                                                trackTypes
                                                )
                                        .build();
                            }
                        }
                    }                   
                    
                    // Checked again after expand, because a CANCEL can arrive from onStartCommand
                    // while expand runs.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            /* broadcast result */
                            Intent i = new Intent();
                            i.setAction("com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(i);
                        }
                        // The save runs after the EXPANDED broadcast, so the persisted status
                        // moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) 
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
                
            if ("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                
               savePlaylist(
                       currentPlaylist,
                       intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME"));
            } else
            if ("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.CANCEL".equals(action) ) {
                // should be handled in onStartCommand
            }
        } 
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent may be busy on the
            // worker thread, so a CANCEL reaches a running load or expand only here; super still
            // queues the intent, but its branch in onHandleIntent does nothing.
            if ( "com.welvirex.lagurohani.Audio309228.PlaylistManager.action.CANCEL".equals(action) ) {
                cancelled = true;
                
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
    
}
