package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService for loading, expanding and saving playlists in a separate thread.
 */
public class Audio309233_PlaylistManager extends IntentService {
    /* The currently loaded playlist. */
    private static Playlist currentPlaylist;

    /* Used for cancelling playlist loading or expanding. */
    private volatile boolean cancelled;

    /* Used for loading and saving the playlist. */
    private volatile Playlist.PlaylistLoader storage;

    /* Used for expanding the tracks in the playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /* Current status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio309233_PlaylistManager() {
        // The name is given to the single worker thread that handles queued intents one at a time.
        super("Audio309233_PlaylistManager");
    }

    /**
     * Get the currently loaded playlist.
     * @return The playlist most recently loaded by the PlaylistManager service or one that was set
     * by a call to setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from a file.
     * @param filename The name of the file.
     * @param maxAgeMillis The maximum age of the file for it to be considered up-to-date;
     *                     a value of 0 or less means no limit.
     * @return The playlist read from file or null if there was an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist p = null;

        Playlist.PlaylistLoader saveLoadMechanism = new Playlist.PlaylistLoader();
        if (saveLoadMechanism != null) {
            // This is stored before load starts so a CANCEL handled on the main thread can reach
            // the loader.
            this.storage = saveLoadMechanism;

            try {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                final long now = System.currentTimeMillis();

                saveLoadMechanism.load(this, filename);

                // When cancelled or failed, the status stays LOADING and null is returned;
                // the caller decides what to report.
                if (saveLoadMechanism.isCancelled() || saveLoadMechanism.hasFailed()) {
                    // cancelled or failed, nothing is read
                } else {
                    // Example: with the default limit of 86400000 ms (24 h), a file modified 25 h
                    // ago has an age of 90000000 ms and is STALE. A file stamped in the future
                    // gives a negative age and is also STALE.
                    final long lastModifiedAgeMillis = now - saveLoadMechanism.timestamp;

                    /*
                     * Check the "age" of the playlist to see if it is still valid.
                     */
                    if (maxAgeMillis > 0 &&
                            (lastModifiedAgeMillis < 0 || lastModifiedAgeMillis > maxAgeMillis)) {
                        // the playlist file is not new enough
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        p = saveLoadMechanism.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // file cannot be loaded
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Read the status of the PlaylistManager.
     * @return The status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        /* Default status. */
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read the status from shared preferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.welvirex.lagurohani.Audio309233.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // the key is found in the preferences
                status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Set the current playlist that has already been loaded.
     * @param playlist The playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to file.
     * @param playlist The playlist to save.
     * @param filename The name of the file to which the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Playlist.PlaylistLoader saveLoadMechanism;

        // A rejected save still broadcasts an error, and the filename extra is omitted when it is
        // null.
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            updateStatus(PlaylistStatus.SAVING);
        }

        saveLoadMechanism = new Playlist.PlaylistLoader(playlist);
        // The loader is stored before saving starts, for the same cross-thread cancel as in
        // loadPlaylist.
        this.storage = saveLoadMechanism;
        if (saveLoadMechanism == null) {
            return;
        }

        try {
            saveLoadMechanism.save(this, filename);

            updateStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
                    "com.welvirex.lagurohani.Audio309233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME",
                    filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Write the service's current status to shared preferences.
     * @param status The new status.
     */
    private void updateStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reports this.status, so callers must
        // update the status before broadcasting.
        this.status = status;

        // update the status in shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.welvirex.lagurohani.Audio309233.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Generate an error broadcast.
     * @param filename The name of a file which is addressed in the broadcast.
     * @param playlistId The ID of a playlist which is addressed in the broadcast.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.welvirex.lagurohani.Audio309233.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Null filename or playlist ID extras are left out rather than sent empty.
        broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS",
                this.status.name());

        if (filename != null) {
            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME",
                    filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Check to see whether or not the PlaylistManager is currently expanding a playlist.
     * @return true if the PlaylistManager is expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The status is read from shared preferences rather than the field, so callers outside the
        // service instance can check it.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see whether or not the PlaylistManager is currently loading or expanding a playlist.
     * @return true if the PlaylistManager is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Check to see whether or not the PlaylistManager is currently saving or expanding a playlist.
     * @return true if the PlaylistManager is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop saving or loading if it's being done
        if (this.status != PlaylistStatus.SAVING &&
                (this.storage != null && (this.storage.isPending() || this.storage.isRunning()))) {
            this.storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
        }

        // stop expanding if it's being done
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welvirex.lagurohani.Audio309233.PlaylistManager.action.LOAD".equals(action)) {
                // update status
                updateStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                // With no extra, the default limit is 86400000 ms, which is 24 hours. A value of 0
                // or less disables the age check.
                final long maxAgeMillis =
                        intent.getLongExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // load the playlist from file
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                /*
                 * Check if the user has requested the playlist to be cancelled during loading
                 * or saving of playlist files.
                 */
                    if (this.cancelled ||
                            (this.storage != null && this.storage.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled()))
                    {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist == null) {
                            // send a broadcast saying the playlist could not be loaded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.welvirex.lagurohani.Audio309233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS",
                                    this.status.name());
                            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            if (playlist != null) {
                                // generate an intent to report back the loaded playlist
                                Intent broadcastIntent = new Intent();

                                // set action and category
                                broadcastIntent.
                                        setAction("com.welvirex.lagurohani.Audio309233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // set the current playlist
                                currentPlaylist = playlist;

                                // indicate the playlist filename
                                broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME",
                                        filename);

                                // send broadcast
                                sendBroadcast(broadcastIntent);
                            }
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309233.PlaylistManager.action.EXPAND".equals(action)) {
                // update status
                updateStatus(PlaylistStatus.EXPANDING);

                // get the current playlist to be expanded
                final Playlist srcPlaylist = getCurrentPlaylist();

                if (srcPlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist playlist = null;

                    final String srcPlaylistId = srcPlaylist.id;

                    // The four resource IDs default to 0, which is never a valid resource ID.
                    // getStringArray throws Resources.NotFoundException unless the caller supplies
                    // each of them.
                    final int filesResource =
                            intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResource =
                            intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResource =
                            intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResource =
                            intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                    // Only an empty filename is rejected here. A null filename with the flag set
                    // still passes, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            "com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                            false);

                    if (this.cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                        return;
                    } else {
                        // get resources
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs so a
                            // CANCEL from the main thread can stop it.
                            this.expander = new
                                    Playlist.PlaylistExpander(srcPlaylistId, srcPlaylist.title);

                            // expand the playlist
                            if (this.expander != null) {
                                String trackFileNames[] = res.getStringArray(filesResource);
                                String trackTitles[] = res.getStringArray(titlesResource);
                                String trackDescriptions[] = res.getStringArray(descriptionsResource);
                                String trackTypes[] = res.getStringArray(trackTypesResource);
                                this.expander.description = srcPlaylist.description;
                                this.expander.info = srcPlaylist.info;
                                this.expander.creator = srcPlaylist.creator;
                                this.expander.artwork = srcPlaylist.artwork;

                                playlist = expander.expand(trackFileNames, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    /*
                     * Check if the user has requested the playlist to be cancelled during expanding.
                     */
                    if (this.cancelled || this.expander != null && this.expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (playlist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else {
                        updateStatus(PlaylistStatus.EXPANDED);

                        /*
                         * Send a broadcast with the expanded playlist
                         * and save it to a file if requested.
                         */

                        if (playlist != null) {
                            // generate an intent to report back the expanded playlist
                            Intent broadcastIntent = new Intent();

                            // set action and category
                            broadcastIntent.setAction(
                                    "com.welvirex.lagurohani.Audio309233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // set the current playlist
                            currentPlaylist = playlist;

                            // indicate the playlist ID
                            broadcastIntent.
                                    putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);

                            // send broadcast
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving happens after the EXPANDED broadcast, and its status (SAVED or
                        // ERROR_SAVING) overwrites EXPANDED.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309233.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                // This saves whatever playlist is current at the time this intent is handled, not
                // when it was sent.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.welvirex.lagurohani.Audio309233.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.welvirex.lagurohani.Audio309233.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel immediately, before the queued intents are handled
                this.cancelled = true;

                // The storage and expander fields are assigned on the worker thread before their
                // work starts, so they can be reached here mid-operation; they are volatile for
                // this cross-thread read.
                if (this.storage != null) {
                    this.storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
