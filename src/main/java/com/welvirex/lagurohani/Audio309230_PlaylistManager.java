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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. The
 * status is stored in shared preferences so other components can read it through the static
 * helpers, and each result is sent as a broadcast.
 */
public class Audio309230_PlaylistManager extends IntentService {

    /**
     * Static so the playlist outlives each service instance; the service stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader storage = null;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * A constructor is required, and must call the super constructor with a
     * name for the worker thread.
     */
    public Audio309230_PlaylistManager() {
        super("Audio309230_PlaylistManager");
    }

    /*
     * Returns the 'current' playlist last loaded/expanded/saved from any source.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Returns null if the file is missing, stale, unreadable, or the loader was cancelled or
     * failed. The status is set to match, except on cancel or failure, where the caller's LOADING
     * status is left as it is. A maxAgeMillisecs of 0 or less turns off the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist oPlaylist = null;
        // Assigned to the field before load() so that CANCEL or onDestroy can mark it cancelled
        // while it is reading.
        storage = new Playlist.PlaylistLoader();
        if(storage != null) {
        	try {
        		long nowMillisecs = System.currentTimeMillis();
        		storage.load(this, filename);
        		if(!storage.isCancelled() && !storage.hasFailed()) {
        			long oFileMillisecs = storage.timestamp;
        			long ageMillisecs = nowMillisecs - oFileMillisecs; // 'ageMillisecs' is negative if the file's timestamp lies in the future
        			// For example, with the default max age of 86400000 ms, a file written 25
        			// hours ago is STALE and is not read. A timestamp in the future is also STALE.
        			if(maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				oPlaylist = storage.readPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        			}
        		}
        	} catch(FileNotFoundException e) {
        		// Must stay before the IOException catch, because FileNotFoundException is a
        		// subclass of it; otherwise NOT_FOUND would never be reported.
        		setStatus(PlaylistStatus.NOT_FOUND);
        	} catch(IOException e) {
        		e.printStackTrace(); // Log exception to logcat
        		setStatus(PlaylistStatus.ERROR_LOADING);
        	}
        }
        return oPlaylist;
    }

    /**
     * Return the status of this IntentService component.
     * @param mContext
     * @return Returns UNKNOWN if the status can not be determined.
     */
	static PlaylistStatus getStatus(ContextWrapper mContext) {
        // Reads the stored status, so callers need no running instance. Returns UNKNOWN if no
        // status has been stored yet. valueOf throws on any string that is not an enum name.
        PlaylistStatus oPlaylistStatus = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one used in setStatus.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.welvirex.lagurohani.Audio309230.PlaylistManager", MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains("STATUS") == true) {
        	oPlaylistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return oPlaylistStatus;
    }

    static void setCurrentPlaylist(Playlist oPlaylist) {
    	Audio309230_PlaylistManager.currentPlaylist = oPlaylist;
    }

    private void savePlaylist(Playlist oPlaylist, String sFilename) {
    	// Starts true so that every path except a completed write, including a null playlist or a
    	// null or empty filename, ends in ERROR_SAVING and an error broadcast.
    	boolean bError = true;
    	if(oPlaylist != null && sFilename != null && sFilename.equals("") == false) {
    		setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(oPlaylist);
			if(storage != null) {
				try {
					storage.save(this, sFilename);
					bError = false;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", sFilename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace(); // Log exception to logcat
				}
			}
    	}
        if(bError == true) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sFilename, null);
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     * Blocking is acceptable here because callers run on the worker thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPrefs = getSharedPreferences("com.welvirex.lagurohani.Audio309230.PlaylistManager", MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor e = sharedPrefs.edit();
            if(e != null) {
            	e.putString("STATUS", status.name());
            	e.commit();
            }
        }
    }

    /**
     * Receivers learn which operation failed from the STATUS extra, so setStatus must be called
     * before this method. The filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String sFilename, String sPlaylistId) {
        Intent intent = new Intent();
        intent.setAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
        if(sFilename != null) { intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", sFilename); }
        if(sPlaylistId != null) { intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", sPlaylistId); }
        sendBroadcast(intent);
    }

	static boolean isExpanding(ContextWrapper mContext) {
		PlaylistStatus status = getStatus(mContext);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper mContext) {
		PlaylistStatus status = getStatus(mContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper mContext) {
		PlaylistStatus status = getStatus(mContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader that is reading is cancelled, but a loader in the middle of a save is left to
     * finish so the file is not cut short. A started or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // If we're not in the middle of a fatal operation such as saving a file then we are OK to force close the storage object.
        if(status != PlaylistStatus.SAVING) {
	        if(storage != null) {
	        	if(storage.isPending() || storage.isRunning()) {
	        		// Force close of any running transactions
	        		storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
	        	}
	        }
        }
        if (expander != null)
        {
            if (expander.isPending() ||
                expander.isRunning())
            {
                // Force close of any running transactions
                expander.cancel();

            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The intent to process.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if(intent != null) {
	    	String action = intent.getAction();
	        if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

	        	String sFilename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
	        	long staleAfterMillisecs = intent.getLongExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

	        	if(sFilename != null && sFilename.equals("") == false) {
		        	Playlist oPlaylist = loadPlaylist(sFilename, staleAfterMillisecs);
		        	// Cancellation takes priority: even a playlist that was read successfully is
		        	// dropped here.
		        	if(cancelled == true || (storage != null && storage.isCancelled() == true) || (expander != null && expander.isCancelled() == true)) {
	                    // We've been asked to cancel loading/expansion.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sFilename, null);
		        	} else {
						if (oPlaylist != null) {
							if (oPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers that call
								// getCurrentPlaylist get the new playlist.
								Audio309230_PlaylistManager.setCurrentPlaylist(oPlaylist);
								broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", sFilename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The STATUS extra set by loadPlaylist tells receivers why nothing was
							// loaded.
							broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", sFilename);
							sendBroadcast(broadcastIntent);
						}
		        	}
	        	} else {
                    // A null or empty filename fails at once, without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFilename, null);
	        	}
	        } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist was last loaded or expanded. If there is
                // none, the result is ERROR_EXPANDING with a null id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null)
                {
                    playlistId = playlist.id;

                    Playlist oExpandedPlaylist = null;
                    // Each resource id defaults to 0, which names no resource, so all four extras
                    // must be supplied.
                    int nFilesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", 0);
                    int nTitlesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int nDescriptionsResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int nTrackTypesResId = intent.getIntExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Expand playlist
                    String sFilename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test. savePlaylist then reports ERROR_SAVING
                    // after a successful expansion.
                    boolean bSaveAfterExpanding = "".equals(sFilename) == false && intent.getBooleanExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if(cancelled == true) {
                        // We've been asked to cancel loading/expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if(playlist != null) {
                        // Load string arrays from resource(s)
                        Resources oResources = getResources();
                        if (oResources != null) {
                            // Set up for loading/expanding
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = oResources.getStringArray(nFilesResId);
                                String[] titles = oResources.getStringArray(nTitlesResId);
                                String[] descriptions = oResources.getStringArray(nDescriptionsResId);
                                String[] trackTypes = oResources.getStringArray(nTrackTypesResId);

                                // Copy the playlist's properties to the expander
                                expander.description = playlist.description;
                                expander.annotation = playlist.annotation;
                                expander.creator = playlist.creator;
                                expander.location = playlist.location;

                                // Do the expansion
                                oExpandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Check whether the expansion was cancelled
                    if(cancelled == true || expander != null && expander.isCancelled() == true) {
                        // We've been asked to cancel loading/expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (oExpandedPlaylist != null) {
                        // Expansion was successful
                        setStatus(PlaylistStatus.EXPANDED);
                        if (oExpandedPlaylist != null) {
                            // Inform broadcast receiver(s) that a playlist has been expanded/decoded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = oExpandedPlaylist;
                            broadcastIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID", oExpandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving comes after the EXPANDED broadcast. It then moves the status on
                        // to SAVED or ERROR_SAVING.
                        if (bSaveAfterExpanding) {
                            savePlaylist(oExpandedPlaylist, sFilename);
                        }
                    } else {
                        // Expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
	        } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // With no current playlist, savePlaylist reports ERROR_SAVING.
                Playlist oPlaylist = currentPlaylist;
	        	String sFilename = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME");
                savePlaylist(oPlaylist, sFilename);
	        } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
    	}
    }

    /**
     * This runs on the main thread before the intent is queued. That lets CANCEL act at once,
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if(intent != null) {
	    	String action = intent.getAction();
	        if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.CANCEL".equals(action)) {
	        	// Do the clean up required
	    		cancelled = true;
	        	if(storage != null) {
	        		// Force close of any running transactions
	        		storage.state = Playlist.PlaylistLoader.StorageState.CANCELLED;
	        	}
	        	if(expander != null) {
	        		// Force close of any running transactions
	        		expander.cancel();
	        	}
				// Stopping triggers onDestroy, which cancels the expander again if it is still
				// started or running.
				stopSelf();
	        }
    	}
        // The CANCEL intent is still queued here, but onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
