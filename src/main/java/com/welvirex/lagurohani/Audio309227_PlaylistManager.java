package com.welvirex.lagurohani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service to manage and perform operations on playlists, in background threads.
 *
 */
public class Audio309227_PlaylistManager extends IntentService {

	// Current status of the PlaylistManager
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	
	
	
	// PlaylistManager Intent Actions
	final static String ACTION_CANCEL = "com.welvirex.lagurohani.Audio309227.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.welvirex.lagurohani.Audio309227.PlaylistManager.action.EXPAND";
	final static String ACTION_LOAD = "com.welvirex.lagurohani.Audio309227.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.welvirex.lagurohani.Audio309227.PlaylistManager.action.SAVE";

	
	// Set if cancellation has been requested for the current operation
	private volatile boolean cancelled;
		
	// Currently-active playlist
	private static Playlist currentPlaylist=null;

	
	
	
	/**
	 * Accesses the current Playlist that has been loaded by, or otherwise provided to, the PlaylistManager.
	 * This will be null if no Playlist has been loaded or provided.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives each service instance (IntentService stops itself after
		// its queue empties) and stays reachable from other classes in the process.
		return Audio309227_PlaylistManager.currentPlaylist;
	}
	
	
	/**
	 * Queries the current status of the PlaylistManager, from SharedPreferences.
	 * 
	 * @param context The Context in which the application is running, used for access to Android I/O API
	 * 
	 * @return The current status of the PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Returned when nothing has been stored yet, for example before the service has ever run.
		PlaylistStatus playlistStatus=PlaylistStatus.UNKNOWN;
	    
		// Same preferences file and "STATUS" key that setStatus writes, so callers without a
		// service instance see the last stored state.
		SharedPreferences settings = context.getSharedPreferences("com.welvirex.lagurohani.Audio309227.PlaylistManager", MODE_PRIVATE);
	    if (settings!=null && settings.contains("STATUS")) {
	    	playlistStatus = PlaylistStatus.valueOf(settings.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
	    } // if

	    return playlistStatus;
	}
	
	
	/**
	 * Stores the specified Playlist in the current Playlist property of the PlaylistManager. If this value 
	 * is non-null, operations that require a Playlist but that are otherwise not given one as a parameter
	 * will use the current playlist.
	 * 
	 * @param playlist The new current Playlist for use by the PlaylistManager 
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Null is accepted and clears the current playlist; a later SAVE or EXPAND then ends in an
		// error status.
		Audio309227_PlaylistManager.currentPlaylist=playlist;
	}	
	
	
	
	// Intent Extras used for Audio309227_PlaylistManager Intents
	final static String EXTRA_DESCRIPTIONS_RES_ID="com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_FILENAME="com.welvirex.lagurohani.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID="com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID="com.welvirex.lagurohani.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING="com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS="com.welvirex.lagurohani.PlaylistManager.extra.STATUS";
	final static String EXTRA_TITLES_RES_ID="com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID="com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	

    private volatile Playlist.PlaylistLoader playlistStore;         // used to manage the playlist when loading and saving
    private volatile Playlist.PlaylistExpander playlistExpander;   // used to manage the generation of the complex Playlist
	

	
	
	
	
	
	
	/**
	 * Creates the PlaylistManager service, naming its worker thread.
	 */
	public Audio309227_PlaylistManager() {
		// Intents are handled one at a time, in arrival order, on the worker thread named here.
		super("Audio309227_PlaylistManager");
	}  // constructor


	/**
	 * Called when the service is starting.
	 */
	@Override 
    public void onCreate() {
        super.onCreate();  
    } // onCreate

	/**
	 * Called when the service is ending.
	 */
	@Override 
    public void onDestroy() {
		
		// Ensure that any background tasks are stopped if the service is destroyed.
		
		// Cancel any current PlaylistStore operation *except* if the PlaylistManager is saving, in which case we want 
		// to let it complete.
		if (status!=PlaylistStatus.SAVING)  
	        if (playlistStore!=null && (playlistStore.isPending() || playlistStore.isRunning()))
	           playlistStore.state=Playlist.PlaylistLoader.StorageState.CANCELLED;

	    // Cancel any current expand operation.         
	    if (playlistExpander!=null && (playlistExpander.isPending() || playlistExpander.isRunning())) 
		    playlistExpander.cancel();

	    // Call the default superclass handling for onDestroy()
	    super.onDestroy();
    } // onDestroy
	

	/**
	 * Sets the current status of the PlaylistManager, and stores it in non-volatile memory (SharedPreferences).
	 *
	 * @param status The new status to set, and to store.
     */
	private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError and the PLAYLIST_NOT_LOADED broadcast read
        // it, so callers must set the status before broadcasting.
        this.status=status;

    	// Store the status so that it can be retrieved even if the PlaylistManager service has
        // since been destroyed.
		SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.Audio309227.PlaylistManager", MODE_PRIVATE);
	    if (settings != null) {		    
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null) {
		    	editor.putString("STATUS", status.name());
		    	// commit() writes to disk before returning, so the status survives even if the
		    	// process ends straight after.
		    	editor.commit();
		    } // if
	    } // if
    } // setStatus

	
	/**
	 * Broadcasts an error message after a serious problem with a PlaylistManager operation.
	 * 
	 * @param filename Filename of relevant file, if PlaylistManager error relates to a specific file, or null otherwise.
	 * @param playlistId Identifier of relevant Playlist, if PlaylistManager error relates to a specific Playlist, or null otherwise.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent=new Intent();
        broadcastIntent.setAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is now, so the reason must already be set via setStatus.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        // Filename and playlist id are added only when known; receivers must treat both extras as
        // optional.
        if (filename!=null)
           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId!=null)
           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcastIntent);
	} // broadcastError
	
	
    /**
     * Determines if the PlaylistManager is expanding a playlist.
     * 
     * @param context Context in which activity is being performed, for access to Resources and Android API
     * 
     * @return True if the PlaylistManager is expanding a playlist, or false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
  	  boolean expanding=false;
  	  // Reads the stored status, not a live service, so a process killed mid-operation leaves
  	  // EXPANDING stored until the next setStatus.
  	  PlaylistStatus status=readStatus(context);
  	  if (status==PlaylistStatus.EXPANDING) {
  		  expanding=true;
	  } // if
  	  
  	  return expanding;
	} // isExpanding

    
    /**
     * Determines if the PlaylistManager is loading or expanding a playlist, which is indicative of working in the background to 
     * load or expand a playlist.
     * 
     * @param context Context in which activity is being performed, for access to Resources and Android API
     * 
     * @return True if the PlaylistManager is loading or expanding a playlist, or false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
  	  boolean loadingOrExpanding=false;
  	  PlaylistStatus status=readStatus(context);
  	  if (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING) {
  		  loadingOrExpanding=true;
	  } // if
  	  
  	  return loadingOrExpanding;
	} // isLoadingOrExpanding

    
    /**
     * Determines if the PlaylistManager is saving or expanding a playlist.
     * 
     * @param context Context in which activity is being performed, for access to Resources and Android API
     * 
     * @return True if the PlaylistManager is saving or expanding a playlist, or false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
  	  boolean saving=false;
  	  PlaylistStatus status=readStatus(context);
  	  if (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING) {
  		  saving=true;
	  } // if
  	  
  	  return saving;
	} // isSavingOrExpanding

	
    /**
     * Loads a serialized Playlist from a stream with the specified name.
     * 
     * @param filename Filename of the file, in internal storage, to load.
     * @param maxAge Optionally, maximum age that the Playlist may be to qualify as eligible for loading.
     * 
     * @return The new Playlist, if successfully loaded from the file, or null if it was not successfully loaded.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
        // Null is returned on every failure; the reason is left in the status instead.
        Playlist playlist=null;
        
      	// Load the Playlist from the file
        playlistStore=new Playlist.PlaylistLoader();
        if (playlistStore!=null) {
            try {
	            // Taken before the load, so time spent reading the file does not count toward the
	            // Playlist's age.
	            long now=System.currentTimeMillis();
	            playlistStore.load(this,filename);
	            // A cancelled or failed load leaves the status unchanged, which is still LOADING
	            // when called for ACTION_LOAD.
	            if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
	            	// A cancelled or failed load does not give a Playlist
	            } else {
	            	// If a maximum age was specified, and the Playlist is older than that age, then it is "stale" 
	            	long age=now-playlistStore.timestamp;
	            	// A maxAge of 0 or less disables the check. A negative age (stored timestamp
	            	// ahead of the clock) counts as stale. Example: maxAge 86,400,000 with a file
	            	// saved 25 hours ago gives age 90,000,000, so STALE.
	            	if (maxAge>0L && (age<0L || age>maxAge)) {
	            		// A stale file is never turned into a Playlist; the caller then broadcasts
	            		// PLAYLIST_NOT_LOADED carrying STALE.
	            		setStatus(PlaylistStatus.STALE);
	            	} else {
	            		// Otherwise the Playlist is fresh (not stale), does not have a file system error, and is going to be loaded
	                    playlist=playlistStore.readPlaylist(this);
	            		setStatus(PlaylistStatus.FRESH);
	            	} // if
	            } // if
            } catch (FileNotFoundException fnfe) {
            	// FileNotFoundException is a subclass of IOException and must be caught first, so
            	// receivers can tell a missing file from a read error.
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
            	ioe.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            } // try
        } // if
        
        return playlist;
    } // loadPlaylist

    
    
	/**
	 * Saves a complex playlist, serializing it into the specified file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist,String filename) {
        // No playlist, or a null or empty filename, ends as ERROR_SAVING without touching storage.
        if (playlist==null || filename==null || "".equals(filename)) {
      	   setStatus(PlaylistStatus.ERROR_SAVING);
           broadcastError(filename,null);
        } else {
           // SAVING is set before the store is created, so onDestroy lets this write finish
           // instead of cancelling it.
           setStatus(PlaylistStatus.SAVING);
           playlistStore=new Playlist.PlaylistLoader(playlist);
           if (playlistStore!=null) {
               try {
   		            playlistStore.save(this,filename);
   		            // SAVED is reached only if save returns without throwing.
   		            setStatus(PlaylistStatus.SAVED);
   		            Intent broadcastIntent=new Intent();
   		            broadcastIntent.setAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_SAVED");
   		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
   		       	    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
   		            sendBroadcast(broadcastIntent);        
               } catch (IOException ioe) {
            	  ioe.printStackTrace();
            	  setStatus(PlaylistStatus.ERROR_SAVING);
                  broadcastError(filename,null);
               } // try
           } // if
        } // if
	} // savePlaylist
	
	
	
	/**
	 * Handles the Intent that launched the service. When finished, the service will shut itself down.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent!=null) {
			// Fetch intent and extras that we'll need
			final String action = intent.getAction();
			String filename="";               // Filename for PlaylistStore
			boolean saveAfterExpanding=false; // Whether to save the Playlist automatically after expanding it from a simple playlist
 
			if (ACTION_LOAD.equals(action)) {
				// Load action invoked, we will now do the following in our service.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist=null;           // Playlist that is loaded
				// The default is 24*60*60*1000 = 86,400,000 ms (one day); the product fits in an
				// int before it widens to long.
				filename=intent.getStringExtra(EXTRA_FILENAME);
				
				// Maximum age of the Playlist for it to be loaded; one day if not specified.
				long maxAge=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename!=null && !"".equals(filename)) {
					// Sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING on cancel
					// or failure.
					playlist=loadPlaylist(filename,maxAge);
					// When finished, do the following with the Playlist that was loaded.
					if (cancelled || (playlistStore!=null && playlistStore.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist loaded while a
						// cancel was requested is dropped.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist!=null) {
						// Store the Playlist as the current playlist, and broadcast that it is loaded.
						if (playlist!=null) {
							   Intent broadcastIntent=new Intent();
					           broadcastIntent.setAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_LOADED");
					           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					           // Replaced before the broadcast, so receivers calling
					           // getCurrentPlaylist get the new playlist.
					           setCurrentPlaylist(playlist);    
					           broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					           sendBroadcast(broadcastIntent);        
						} // if
					} else {
						Intent broadcastIntent=new Intent();
				        broadcastIntent.setAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        // The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
				        // when the store failed.
				        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        sendBroadcast(broadcastIntent);					
					} // if
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} // if
																										
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist=null; // Playlist that is expanded 
				final String playlistId;     
				// EXPAND works on the current playlist, which must be loaded or set beforehand;
				// without one the result is ERROR_EXPANDING with no id.
				final Playlist simplePlaylist=currentPlaylist; // Playlist to expand
				if (simplePlaylist!=null) {
					playlistId=simplePlaylist.id;
			        // Each resource ID is 0 when its extra is absent.
			        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);               
			        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        filename=intent.getStringExtra(EXTRA_FILENAME);
			        // Auto-save needs both the flag and a filename other than "".
			        saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					  
			        // A cancel that arrived before expansion starts skips the expander entirely.
			        if (cancelled) {
			      	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, simplePlaylist.id);
						return;
			        } else if (simplePlaylist!=null) {
			            Resources res=getResources();
			            if (res!=null) {
			           	    playlistExpander = new Playlist.PlaylistExpander(simplePlaylist.id,simplePlaylist.title);
			           	    if (playlistExpander!=null) {
					           	final String[] files = res.getStringArray(filesResId);     // Files in simple playlist
						        final String[] titles = res.getStringArray(titlesResId);   // Titles in simple playlist            
				                final String[] descriptions = res.getStringArray(descriptionsResId); // Descriptions in simple playlist
					        	final String[] trackTypes = res.getStringArray(trackTypesResId); // Track types in simple playlist
					        	
					        	playlistExpander.creator=simplePlaylist.creator;
					        	playlistExpander.annotation=simplePlaylist.annotation;
					        	playlistExpander.info=simplePlaylist.info;
					        	playlistExpander.artwork=simplePlaylist.artwork;					        	
					            playlist=playlistExpander.expand(files,titles,descriptions,trackTypes).build();					            
			           	    } // if
			            } // if
			        } // if
					// When finished, do the following with the Playlist that was expanded.
					if (cancelled || (playlistExpander!=null && playlistExpander.isCancelled())) {
						// Checked before the result, so a cancelled expansion never replaces the
						// current playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist!=null) {
						// EXPANDED comes first; a following save then moves the status to SAVING
						// and on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// If the Playlist was expanded successfully, then set it as the current Playlist,
						// and broadcast that it is expanded.
						if (playlist!=null) {						   
							   Intent broadcastIntent=new Intent();
					           broadcastIntent.setAction("com.welvirex.lagurohani.Audio309227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					           broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					           // Set before the broadcast, so receivers can fetch the expanded
					           // playlist at once.
					           setCurrentPlaylist(playlist);	
					           broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					           sendBroadcast(broadcastIntent);        
						} // if
						// If saving after expanding was requested, then the complex playlist will be saved
						// after successful expansion.
						if (saveAfterExpanding) { 
							// Runs after the EXPANDED broadcast, so that broadcast is sent even if
							// the save fails.
							savePlaylist(playlist,filename);  					
		           	    } // if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					} // if					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				} // if
				
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if the current playlist or
				// filename is missing.
				setStatus(PlaylistStatus.SAVING);
				filename=intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(currentPlaylist,filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			} // if
			
		} // if
	} // onHandleIntent

	
	/**
	 * Handles commands that are passed to the PlaylistManager; a cancel command is acted on at once,
	 * before it reaches the worker thread.
	 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent!=null) {
    		// Runs on the main thread as soon as the start arrives, while onHandleIntent works
    		// through queued intents, so a cancel reaches the running operation instead of waiting
    		// behind it.
    		if (ACTION_CANCEL.equals(intent.getAction())) {  
    			// Volatile, so the worker thread sees the flag without locking.
    			cancelled=true;
                if (playlistStore!=null)
                	playlistStore.state=Playlist.PlaylistLoader.StorageState.CANCELLED;
                if (playlistExpander!=null)
    			    playlistExpander.cancel();
    			// stopSelf() with no start id stops the service even with intents still queued;
    			// IntentService drops those when it is destroyed.
    			stopSelf();
    		} // if
    	} // if
    	
    	// The cancel intent is still queued like any other; onHandleIntent does nothing with it.
    	return super.onStartCommand(intent,flags,startId);
    } // onStartCommand

	
	
	
}  // Audio309227_PlaylistManager class
