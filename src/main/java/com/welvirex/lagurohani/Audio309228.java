/*
 * Runs a music-player screen that shows one playlist of audio tracks in a RecyclerView, with play,
 * pause, skip, shuffle and repeat controls bound to AudioService and download state kept by
 * AudioCacheService. The playlist is either built at once from string-array resources or, when it
 * is expandable, loaded or expanded by the Audio309228_PlaylistManager service, whose broadcasts
 * land in PlaylistManagerReceiver and replace the activity's playlist. onStart binds both services
 * and registers four receivers, and onStop saves the playlist, cancels the cache sync, unbinds and
 * unregisters them, so the two calls must stay paired. Shuffle and repeat modes live in the
 * SharedPreferences file named by PREFIX and are read back through getShuffleMode and
 * getRepeatMode, not kept in fields. Long-pressing a row opens a context menu that leads to a
 * track-info dialog, the ringtone, notification or alarm permission flow, sharing, and cache
 * downloads.
 */
package com.welvirex.lagurohani;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, its own row-tap listener and
 * its own row context-menu builder, so PlaylistAdapter calls back into onItemClick and
 * onCreateTrackContextMenu below.
 */
@SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
public class Audio309228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Broadcast actions
    private static final String PLAYLIST_LOADED = "com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Sent when no saved playlist file could be read; PlaylistManagerReceiver answers it by
    // starting an expansion from the resource arrays.
    private static final String PLAYLIST_NOT_LOADED = "com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "com.welvirex.lagurohani.Audio309228.PlaylistManager.broadcast.ERROR";

    // Dialog IDs
    private static final int TRACK_INFO_DIALOG = 2;
    // Progress dialog shown while tag or stream metadata is fetched; onPrepareDialog for this id
    // is what starts the fetch task, so showing it is the only way a fetch begins.
    private static final int LOADING_ID3_DIALOG = 3;

    // Name of the SharedPreferences file that holds the shuffle and repeat modes; the list scroll
    // position and player state go instead to the activity's own getPreferences store.
    private static final String PREFIX = "com.welvirex.lagurohani.AudioActivity";
    // Stores the ShuffleMode enum name, which getShuffleMode turns back with valueOf.
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    // Row index of the first fully visible list item, written by savePlaylistState and used by
    // refreshAdapter to scroll back to it.
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    // Last toolbar colour from onToolbarSwatchReady that was not -1; it becomes the background of
    // the music_controls layout.
    private int toolbarColor;

    // Static, so every instance of this screen shares one reachability helper; isParentReachable
    // asks it with the "material" key.
    private static ParentReachability parentReachability = new ParentReachability();
    // Text last put in the title slot by setTitleText; it is saved under "StatusText" and
    // reapplied on restore, and the Stopped and now-playing handlers compare it with the no_track
    // string.
    private String statusText;

    // Services
    private AudioService audioService;
    // True once bindService reported success in onStart and again on connection; onStop unbinds
    // only while it is set and then clears it.
    private boolean cacheBound;
    // Null until cacheConnection connects, and startCacheSync does nothing while it is null, so no
    // sync runs before the cache service is bound.
    private AudioCacheService cacheService;

    // True when the track resources must be expanded by the playlist manager service; it decides
    // whether onStop saves the playlist and whether onRestart reloads or re-expands it, and it
    // survives restarts through the bundle.
    private boolean playlistExpandable;
    // Set only when onCreate had no saved state, so a rotation never restarts playback on its own.
    private boolean initialLoad;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Holds the refresh menu item only when onCreateOptionsMenu kept it; when it is null,
    // showRefreshItem records the request in progressWhenReady instead.
    private MenuItem refreshMenuItem;

    // Records that the refresh progress should show once the options menu exists;
    // onCreateOptionsMenu applies it and it is saved across restarts.
    private boolean progressWhenReady;

    // Whether the options menu keeps the refresh item; set when the playlist is expandable, since
    // only then can the manager service rebuild it.
    private boolean needRefreshAction;

    // The activity's playlist; it can be swapped for the service's own instance when both describe
    // the same list, so the service and the list share the current index.
    private Playlist playlist;

    // Looked up again by updateSeekBar and cleared in onStop; its maximum is the service duration,
    // so progress values share the units of getPosition.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // updatePlayPauseButtons always gives these two opposite visibilities, so only one of play and
    // pause shows.
    private ImageButton playButton;
    private ImageButton pauseButton;

    // -1 means the default theme has not been looked up yet; the share actions use it to name the
    // theme when no track text is available.
    int themeIndex = -1;

    // Pending ringtone target: 1 ringtone, 2 notification, 3 alarm, or -1 for none; the same
    // number is sent as the permission request code, so onRequestPermissionsResult maps it back.
    private int pendingType = -1;
    // Playlist index of the track waiting for a permission decision, or -1 when nothing is
    // pending.
    private int pendingIndex = -1;


    // Replaced in every onStart by the value from PodcastPreferences.
    private PlayerType playerType = PlayerType.STREAM;

    // One Toast is reused so a fast run of shuffle or repeat taps replaces the message on screen
    // instead of queueing several.
    private Toast toast = null;

    // Both colours are overwritten by applyThemeColor(-1) at the end of onCreate before any
    // control is tinted with them.
    private int themeColor = -536870913;
    private int inactiveColor = -536870913;

    // serviceBinding is set before bindService so onStart does not bind a second time while the
    // connection is still pending; onStop clears both flags.
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // These flags decide which context-menu entries onCreateTrackContextMenu adds and whether
    // onContextItemSelected acts on them; all start true.
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    // When true the share action is pinned to the toolbar with its icon; when false
    // onCreateOptionsMenu removes it from the menu.
    private boolean showShareAction = true;
    // Flipped on each blink tick; a true value makes the next tick show the current-time view.
    private boolean blinkVisible = false;


    // Created with the activity, so posted runnables run on the main thread where dialogs may be
    // shown and removed.
    private final Handler handler = new Handler();

    // Each receiver field is non-null exactly while that receiver is registered: onStart creates
    // and registers only null ones, onStop unregisters and clears them.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;


    // Display rotation captured in onCreate; stays -1 when no default display is returned.
    private int rotation = -1;

    /**
     * Connection to the audio playback service
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection the service object is taken from the ServiceBinder, the seek bar is
        // brought in line, and the activity's playlist is handed over or swapped for the service's
        // instance when both are the same list.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder, otherwise this cast throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the seek bar
            updateSeekBar();
            startSetupTimer();

            // A rebind while the service is paused restarts the blinking time display, since no
            // Paused broadcast arrives for a state that already holds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if (Audio309228.this.blinker != null)
                    Audio309228.this.blinker.start();
            }

            // Did we load a playlist?
            if ((playlist != null) && (audioService != null))
            {
                Playlist p = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist; startCacheSync returns
                // false, so the same call starts a cache sync and turns auto-play off.
                if ((p == null) || (p.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(startCacheSync());
                }
                else
                {
                    // When the service holds a different list this branch does nothing, so the
                    // service keeps playing its own playlist.
                    boolean samePlaylist = playlist.isSameAs(p);

                    // Adopting the service's instance lets the list rows show the service's
                    // current index and state without copying them field by field.
                    if (samePlaylist)
                    {
                        // service and activity have the same playlist
                        // initialize with the latest unmodified version
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(startCacheSync());
                        startCacheSync();

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is null while an expandable playlist is still loading;
                        // refreshAdapter creates it later.
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                startCacheSync();
                // initialLoad is true only for a fresh onCreate. The first track is played once,
                // by refreshAdapter's rule, and the flag is cleared, so later rebinds do not
                // restart playback.
                if (initialLoad)
                {
                    // Example: the service is paused on another screen's playlist, so this
                    // screen's first track starts; if it is paused on this same list, playback
                    // stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        playTrackAt(0);
                    initialLoad = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIndicator(getShuffleMode());
            // The indicators are drawn from the stored preferences, which may differ from what the
            // service playlist carries.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The platform calls this only when the service process is lost, not after
            // unbindService, so onStop clears the flags itself.
            serviceBound = false;
        }
    };


    /**
     * Connection to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connection the cache service switches to this screen's cache file and a sync pass
        // reconciles the playlist with it.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The switch must come before startCacheSync, or the sync would read entries from
            // whichever cache file was active before.
            cacheService.switchCache("Audio309228_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // Any held pending cache request is dropped once the connection is lost.
            pendingCache = null;
            startCacheSync();
        }
    };

    private CacheConnectionHolder pendingCache;

    /**
     * Blinks the current time while paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick of the timer alternates the current-time view between visible and invisible;
        // the Preparing, Playing and Stopped handlers stop it and force the view visible again.
        @Override
        public void run()
        {
            // The view stays null until setCurrentTimeText first looks it up, so early ticks
            // change nothing.
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible =  !blinkVisible;
            }
        }
    });


    // True while the track-info dialog is open; it is saved so a restored activity reshows the
    // dialog, and OK or cancel clears it.
    boolean showingTrackInfo;
    // Scroll offset of the dialog's description, read from the scroll view in onSaveInstanceState
    // and reapplied by onPrepareDialog.
    int trackInfoScrollY;
    // These strings fill the info dialog's sections; onPrepareDialog hides every section whose
    // string is null or empty.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private static boolean enabledFlag = true;

    // Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; null
    // before the info dialog was first created.
    private View trackInfoView;
    // Track whose details are being fetched; it is set before the loading dialog is shown, cleared
    // when the fetch ends or is cancelled, and saved as a Parcelable so a restart can fetch again.
    AudioItem pendingTrackItem;
    // Fetch task in flight, kept so cancelling the loading dialog or destroying the activity can
    // cancel it.
    TrackInfoTask pendingTask;

    // Declared volatile so a write from another thread is seen by the main thread; isNewUri
    // compares stream URLs with it to skip the metadata fetch.
    volatile String lastBadUri;
    // True between onRetainCustomNonConfigurationInstance and the next onPause.
    private boolean retainingConfig;

    // Only the most recent sync task is kept; each startCacheSync call replaces it, and onStop
    // cancels the one held here.
    private CacheSyncTask cacheTask;

    /**
     * Create an event name for analytics based on activity type
     *
     * @return Event name
     */
    private static String getEventName()
    {
        // Builds "audio_event": "Audio".toLowerCase() gives "audio", then the suffix is appended.
        return "Audio".toLowerCase() + "_event";
    }

    // Hooks that do no work in this build; their results are fixed.
    private static boolean stopSetupTimer()
    {
        return true;
    }

    private static boolean startSetupTimer()
    {
        return false;
    }

    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    // Runs a CacheSyncTask once the cache service is bound. Because this returns false, every
    // setAutoPlay(startCacheSync()) call turns auto-play off.
    private boolean startCacheSync()
    {
        if (cacheService != null)
        {
            // A new task per call, since an AsyncTask can run only once; the activity must be set
            // before execute because doInBackground reads its fields.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared static helper with the "material" key.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio309228_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        // Supplies audio_main as the screen layout; the controls stub and recycler looked up in
        // onCreate live in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    // Fills the info-dialog fields from the track and optional stream metadata; artist, album and
    // year are always cleared, so those sections are hidden for every track.
    private void showTrackInfo(AudioItem item, ShoutcastMetadata info)
    {
        // Compared by reference with ShoutcastMetadata.empty(), so that object and null both mean
        // no stream data.
        if ( (info == null) || (info == ShoutcastMetadata.empty()) )
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            final String lineSep = System.getProperty("line.separator");

            // Example: track title "Station" and song title "Tune" give "Station", two line
            // separators, then "Tune".
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Five lines, one each for online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate, joined with the platform line separator.
            trackInfoShoutcast =
                    (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline) ) + lineSep +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // Called when a fetch finishes; posting through the handler moves the dialog work to the main
    // thread whichever thread calls it.
    void displayTrackInfo(final AudioItem item, final ShoutcastMetadata info)
    {
        // The request is cleared first so a state save after this point does not fetch the same
        // track again.
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog rather than dismiss, so the next showDialog for this id builds
                    // a new dialog and onPrepareDialog runs again.
                    removeDialog(LOADING_ID3_DIALOG);
                    showTrackInfo(item, info);
                    // Resets the scroll so a newly opened info dialog starts at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    // The track-info request has finished (Audio309228$17, $18).
    void clearTrackInfoRequest()
    {
        pendingTask = null;
        pendingTrackItem = null;
    }

    // A new info dialog opens scrolled to its top (Audio309228$17, $18).
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    // Nothing else keeps track-info state here (Audio309228$17, $18).
    void updateTrackInfoState()
    {
    }

    // Hands a freshly loaded playlist to the service while keeping the service's current track,
    // matched first by item, then by URI; a service holding an unrelated list keeps it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Static call made before the comparison below.
                Playlist.PlaylistStore();
                // When the service list equals the activity's current playlist no index is carried
                // over; only the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // Returning here skips setPlaylist, so a service playing another list is never
                    // switched over.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when its item is the track actually
                    // playing; otherwise the current item is searched for in the new list.
                    if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // Example: the service plays index 3 and that item is current, so the new list
                    // also gets index 3; if 3 were past its end, isValidIndex fails and the index
                    // is left alone.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Whenever the service holds a playlist, the new list takes on its playback state
                // so the rows show the right state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every setPlaylist call in this class is followed by startIndex = 0. Keep that pairing
            // when adding new hand-overs.
            audioService.startIndex = 0;
        }
    }

    // Sets up controls and the list, restores saved state, then gets the playlist: built at once
    // when not expandable, loaded by the manager when expandable, or left to a manager already
    // busy from before the restart.
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309228_activity_title);

        // Inflating the stub puts the music controls in the layout; NO_ID keeps the inflated
        // root's own id instead of replacing it with the stub's.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if absent and wired to onClick only if the layout has it,
        // so a layout may leave any control out.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip remeasuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // -1 means "not resolved yet".
        if (themeIndex == -1)
            themeIndex = AppColors.getDefaultTheme(this);


        // Becomes true when the restored bundle held a track whose info was still being fetched.
        boolean trackInfoPending = false;

        // Restore state if restarting
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one used in onSaveInstanceState, or the bad URL is lost on
            // restart.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // Null when nothing was pending, because onSaveInstanceState writes this key only for
            // a non-null item.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The title is reapplied at once, so it shows before the service reconnects.
            if (statusText != null)
                setTitleText(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Load saved playlist
        initialLoad = (savedInstanceState == null);

        // When the manager is already loading or expanding for this screen, no new request is sent
        // and its broadcast will supply the playlist.
        if (!Audio309228_PlaylistManager.isLoadingOrExpanding(Audio309228.this))
        {
            playlistExpandable = Playlist.isExpandable(Audio309228.this,
                    R.array.Audio309228_track_types,
                    R.array.Audio309228_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load playlist now, expand when returning to activity
                // PLAYLIST_LOADED broadcast will refresh adapter
                long maxAgeMilliseconds = (!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // A non-expandable playlist is built at once from the file, title, description and
                // type arrays, with the same key expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio309228/playlist_792367_568430_309228";
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this,
                        R.array.Audio309228_track_files,
                        R.array.Audio309228_track_titles,
                        R.array.Audio309228_track_descriptions,
                        R.array.Audio309228_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                // The adapter can be created now because the playlist already exists.
                refreshAdapter();
            }
        }
        else
        {
            // Activity was restarting while expanding
            if (savedInstanceState == null)
            {
                // A chained assignment sets both flags from the resources; it runs only on a fresh
                // create, since a restart already restored them from the bundle.
                needRefreshAction =
                        playlistExpandable
                      = Playlist.isExpandable(Audio309228.this,
                            R.array.Audio309228_track_types,
                            R.array.Audio309228_track_files);
            }

            // Preparing to expand, display the Refresh indicator
            if (Audio309228_PlaylistManager.isExpanding(Audio309228.this))
                showRefreshItem();
        }

        // Hardware volume keys now adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyThemeColor to take the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    // Refreshes seek bar and current time, then reposts itself every 1000 ms while the service
    // plays; it stops once playback stops or the seek bar is gone.
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        // A position of -1 marks the end; ProgressBar clamps it to 0 and the time
                        // reads "0:00".
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00"); // end
                    }

                    // Update progress once per second
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    startSetupTimer();
                }
            }
        }
    };

    // The same listener serves OK and Cancel, so each caller tells them apart by the which
    // argument, BUTTON_POSITIVE or BUTTON_NEGATIVE.
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Managed dialogs are built once per id and kept; onPrepareDialog refreshes them before every
    // show.
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Audio309228.this);
                // The view is kept in a field because onPrepareDialog and onSaveInstanceState read
                // its children later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(Audio309228.this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both closing paths clear the flag so a restored activity does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case LOADING_ID3_DIALOG:
                final ProgressDialog progress = new ProgressDialog(Audio309228.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the spinner interrupts the fetch, drops the request and
                        // removes the dialog so the next request builds a fresh one.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(LOADING_ID3_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    // For the info dialog this fills the title and four optional sections from the trackInfo
    // fields; for the loading dialog it starts the fetch that matches the pending track.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView text;
                    View heading;
                    View line;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                    {
                        // An empty or null title shows the track_has_no_title string rather than a
                        // blank line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            text.setText(trackInfoTitle);
                        else
                            text.setText(getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text show or hide together, so a section without
                    // data leaves no empty heading.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                // Posted so the scroll runs after the dialog lays out its content;
                                // scrolling before that would have no height to move through.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == LOADING_ID3_DIALOG)
        {
            // Read into a local because the fields are reset when the fetch completes or the
            // dialog is cancelled.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null)
            {
                if (trackItem.source.isLive())
                {
                    // Live streams get Shoutcast metadata, unless the URL equals lastBadUri. In
                    // that case the dialog opens with the track's own title only.
                    if (isNewUri(trackItem.uri))
                    {
                        pendingTrackItem = trackItem;

                        MetadataFetchCallback metadataListener = new Audio309228$16(this, trackItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        pendingTask = metadataTask;
                        // The stream URL is the task's single parameter.
                        metadataTask.execute(new String[]{ trackItem.uri });
                    }
                    else
                    {
                        // Metadata equal to ShoutcastMetadata.empty() makes showTrackInfo show
                        // only the track's own title and description.
                        displayTrackInfo(trackItem, ShoutcastMetadata.empty());
                    }
                }
                else
                {
                    // Get local track item info
                    pendingTrackItem = trackItem;

                    InfoListener tagsListener = new Audio309228$17(this, trackItem);
                    // Assets are opened through the AssetManager with a path relative to the
                    // playlist folder; other items are read from their URI.
                    if (trackItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                        pendingTask = assetTask;
                        try {
                            final String url = trackItem.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // folder leaves just "a.mp3".
                            final String assetPath = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
                            // openFd throws IOException when the asset is missing or stored
                            // compressed in the package, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // The request is dropped and the loading dialog removed, so a state
                            // save does not retry it; the failure is told and the track's own
                            // title and description are shown.
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio309228$19(Audio309228.this));
                                handler.post(new Audio309228$18(Audio309228.this, trackItem));
                            }
                        }
                    }
                    else
                    {
                        FileInfoTask fileTask = new FileInfoTask(tagsListener);
                        pendingTask = fileTask;
                        // The file task gets the item URI as its single parameter.
                        fileTask.execute(new String[]{ trackItem.uri });
                    }
                }
            }
            else
            {
                // With no pending item, the dialog is removed at once; posting defers the removal
                // until this prepare call has returned.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(LOADING_ID3_DIALOG);
                        }
                    });
            }
        }
    }

    // Builds the toolbar menu: the share action is pinned or removed by showShareAction, and the
    // refresh item is kept only when needRefreshAction holds.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A progress request made before the menu existed is applied now that the refresh item
            // is known.
            if (progressWhenReady)
                showRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Cancels a running fetch so it stops with the activity, and drops the service reference.
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    // Handles toolbar items; items that leave handled false go on to the base class.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.share:
                Intent sendIntent = new Intent();
                String text = "";
                // A prepared service supplies the now-playing text, skipped when it equals the
                // no_track string, and a stream's URL is appended after a space.
                if ( (audioService != null) && audioService.isPrepared() )
                {
                    String title = audioService.getNowPlayingText();
                    if ( (title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track))) )
                        text = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( (currentItem != null) && (currentItem.isStream()) )
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Without a prepared service, the text is built from the playlist's current
                    // item.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: no prepared service and no current index leave text empty, so the theme
                // name fills the listening_to text.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppColors.getThemeName(Audio309228.this, themeIndex));
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // The shuffle cases leave handled false, so the base class also receives the item.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes are taken only once a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(Audio309228.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before re-expanding, so refreshAdapter can restore
                // it when the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stopping goes through a service intent with the service's stop action rather
                // than a direct call.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                handled = true;
                break;
        }
        return (handled ? handled : super.onOptionsItemSelected(item));
    }

    // Request codes 1 to 3 are the pendingType values; a grant runs the matching ringtone type on
    // pendingIndex, and the pending pair is cleared whatever the outcome.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
                {
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing over a retained object for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Writes the same keys onCreate reads; the scroll offset is written only while the info dialog
    // shows, so otherwise onCreate restores 0.
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadUri);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                // Read from the live scroll view so reopening puts the description where the user
                // left it.
                trackInfoScrollY = scroll.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    // Binds the player service once, binds the cache service, and registers the four receivers
    // that the service broadcasts reach.
    @Override
    protected void onStart()
    {
        super.onStart();

        // Refreshed each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START action and player type 0 go with the bind; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent i = new Intent("com.welvirex.lagurohani.audio.action.START", null, this,
                    AudioService.class);
            i.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(i, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound beside it; cacheConnection picks this screen's cache file.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            // With CATEGORY_DEFAULT in the filter, broadcasts with no categories still match,
            // since an intent's categories only need to be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
            filter.addAction(PLAYLIST_NOT_LOADED);
            filter.addAction(PLAYLIST_SAVED);
            filter.addAction(PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }
        // The service is usually not connected yet, so the seek bar starts disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    // Undoes onStart: saves an expandable playlist when the manager is idle, cancels the sync,
    // unbinds both services, unregisters the receivers and drops cached views.
    @Override
    protected void onStop()
    {
        super.onStop();

        // Saving is skipped while the manager already saves or expands, so two writes of the
        // playlist file do not overlap.
        if (playlistExpandable && !Audio309228_PlaylistManager.isSavingOrExpanding(Audio309228.this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            // Cancelling makes the loop in doInBackground stop at its next isCancelled check and
            // keeps onPostExecute from refreshing the list.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A binding still waiting for its connection is unbound too. Both flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clearing titleView makes updateSeekBar reset the title from the service on the next
        // start.
        titleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears progressWhenReady.
        hideRefreshItem();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so it survives even if the activity is later
        // killed.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // On return, an expanded status triggers a new expansion and a saved status a reload with
        // a one-day limit; other statuses do nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio309228_PlaylistManager.readStatus(Audio309228.this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Applies player broadcasts to the controls, ignoring all of them unless the service is
    // playing this screen's playlist.
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action))
            {
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the extra is missing.
                String stateName = intent
                        .getStringExtra("com.welvirex.lagurohani.extra.STATE");
                intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState mediaState =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (mediaState)
                {
                    // A track being prepared shows its title and the pause button, stops blinking,
                    // and resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (Audio309228.this.blinker != null && Audio309228.this.currentTimeView != null) {
                            Audio309228.this.blinker.stop();
                            Audio309228.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        stopSetupTimer();
                        // updateSeekBar also reschedules the once-per-second progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (Audio309228.this.blinker != null && Audio309228.this.currentTimeView != null) {
                            Audio309228.this.blinker.stop();
                            Audio309228.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (Audio309228.this.blinker != null)
                            Audio309228.this.blinker.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop may have cleared it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (Audio309228.this.blinker != null && Audio309228.this.currentTimeView != null) {
                            Audio309228.this.blinker.stop();
                            Audio309228.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if ( (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
                            setTitleText("");
                        break;

                    default:
                        break;
                }

                // The whole list is refreshed so the row marks reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position defaults to 0 when the extra is missing.
                    int pos = intent.getIntExtra(
                            "com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    startSetupTimer();
                }
            }
            else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");
                // Example: an empty text shows no_track; a real title arriving while the service
                // is stopped and the title is not no_track shows blank instead.
                if ( (text == null) || (text.length() == 0) )
                    text = getString(R.string.no_track);
                else if ( (audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                     (statusText != null) && (!statusText.equals(getString(R.string.no_track))) )
                    text = "";
                setTitleText(text);
            }
            else if ("com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action))
            {
                // A null message leaves the title unchanged.
                final String text = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTitleText(text);
                }
            }
        }
    }

    // Any cache broadcast starts a sync pass; a download that finished or was already cached with
    // the AUTOPLAY extra set also starts playback of that track.
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startCacheSync();
            String action = intent.getAction();
            if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                    && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
            {
                // The track is found by the FROM_URI extra; a URI not in this playlist gives -1
                // and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
                if (index != -1)
                    playTrackAt(index);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Takes the playlist produced by the manager service on load or expansion and hands it to the
    // list, the indicators and, when it already plays this list, the audio service.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (PLAYLIST_LOADED.equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous list.
                boolean isAudioServicePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                // The stored preferences override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audio309228_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager.
                    savePlaylist();
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    stopSetupTimer();
                    updateSeekBar();
                    startSetupTimer();
                    if (audioService != null)
                    {
                        // A service paused on this list gets the blinking time, since no state
                        // broadcast will arrive.
                        if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) )
                        {
                            if (Audio309228.this.blinker != null)
                                Audio309228.this.blinker.start();
                        }
                    }
                    startCacheSync();
                }
            }
            else if (PLAYLIST_NOT_LOADED.equals(action))
            {
                // Saved state does not exist, expand playlist
                expandPlaylist();
            }
            else if (PLAYLIST_EXPANDED.equals(action))
            {
                // Same hand-over as for a load, without saving, since the expand request already
                // asked the manager to save.
                boolean isAudioServicePlaylist =
                        (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final Playlist p = Audio309228_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isAudioServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();
                }
                // The refresh progress is collapsed even when no playlist came back.
                hideRefreshItem();
            }
            else if (PLAYLIST_SAVED.equals(action))
            {
            }
            else if (PLAYLIST_ERROR.equals(action))
            {
                final String statusStr = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a status name it does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        // Only an expansion failure changes anything here: the refresh progress is
                        // collapsed.
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Runs one background pass over the playlist that clears downloaded flags whose files are
    // gone, starts queued downloads when online, and marks each cache entry with its playback
    // state; onPostExecute refreshes the list when anything changed.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Assigned before execute; the background thread reads the activity's fields through it
         * without locking.
         */
        Audio309228 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean isDataChanged = false;
            if ( (activity.playlist != null) && (activity.cacheService != null) )
            {
                // Connectivity is read once per pass, so all queued items share one decision.
                final boolean canDownload = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // On another playlist AudioItem.empty() is the item compared against, so no
                    // track counts as the current one.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked for each item so cancelling in onStop ends a long playlist
                        // early.
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            boolean sameTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry keeps its flag only with a non-empty URL
                                    // whose cached file exists on disk. In every other case it is
                                    // marked not downloaded.
                                    boolean fileExists = ((activity.cacheService != null) && (url != null) &&
                                            (url.length() > 0) && (new File(activity.cacheService.getPath(url))).exists());
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        isDataChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when connected, and only
                                // for downloadable items that are not live streams. The call
                                // matches the one made by the "queue download" menu item.
                                if (canDownload && (cacheState == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (!item.source.isLive()))
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ( (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING) )
                                {
                                    // A PLAYING or STREAMING mark left on a track that is no
                                    // longer current is reset to STOPPED.
                                    if ( (!samePlaylist) || (!sameTrack) )
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        isDataChanged = true;
                                    }
                                }
                            }
                            // Example: the current track paused in the service is marked PAUSED;
                            // the flag is set every time, so a playing track makes each pass
                            // refresh the list.
                            if (samePlaylist && sameTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        isDataChanged = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        isDataChanged = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    isDataChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file-existence check runs.
                    final int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            final String url = item.uri;
                            if (activity.cacheService.contains(url))
                            {
                                final CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    boolean fileExists = ((activity.cacheService != null) && (url != null) &&
                                            (url.length() > 0) && (new File(activity.cacheService.getPath(url))).exists());
                                    if (!fileExists)
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        isDataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return new Boolean(isDataChanged);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean built at the end of doInBackground.
            Boolean isDataChanged = (Boolean) result;
            // Skipped after cancellation, so a stopped activity does not touch its list.
            if ((!isCancelled()) && (isDataChanged) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    private boolean isNewUri(String uri)
    {
        // True only for a non-null URL that differs from lastBadUri. While lastBadUri is null,
        // any non-null URL passes.
        return ((uri != null) && (!uri.equals(lastBadUri)));
    }

    // Builds "listening to" text such as "T (A, B, Y)" from title, artist, album and year, leaving
    // out missing parts, and appends a stream's URL; with no title the URL alone is used.
    private String buildNowPlayingText(AudioItem item)
    {
        String text = (item != null ? item.title : null);
        if ( (text != null) && (text.length() > 0) )
        {
            final String artist = item.artist;
            final String album = item.album;
            final String year = item.year;
            final boolean haveArtist = ( (artist != null) && (artist.length() > 0) );
            final boolean haveAlbum = ( (album != null) && (album.length() > 0) );
            final boolean haveYear = ( (year != null) && (year.length() > 0) );
            // Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)"; only album "B"
            // gives "T (B)".
            if (haveArtist || haveAlbum || haveYear)
            {
                text += " (";

                if (haveArtist)
                {
                    text += artist;
                    if (haveAlbum)
                    {
                        text += ", " + album;
                    }
                    if (haveYear)
                    {
                        text += ", " + year;
                    }
                }
                else
                {
                    if (haveAlbum)
                    {
                        text += album;
                        if (haveYear)
                        {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        text += year;
                    }
                }

                text += ")";
            }
            if (item.isStream())
            {
                if (text.length() > 0)
                    text += " ";
                text += item.uri;
            }
        }
        else
        {
            final String url = (item != null ? item.uri : null);
            // With neither title nor URL the text inside the listening_to string is empty.
            text = ( (url == null) || (url.length() <= 0) ? "" : item.uri);
        }
        return getString(R.string.listening_to, text);
    }

    // Records the pending ringtone request, then asks for storage permission with the type as
    // request code, first through a rationale dialog when the system says one is due; with
    // permission already granted it applies the sound at once.
    private void handleStoragePermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is pendingType, so
                                    // onRequestPermissionsResult maps the answer back to the same
                                    // sound type.
                                    ActivityCompat.requestPermissions(Audio309228.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingType = -1;
                                    pendingIndex = -1;
                                    break;
                            }
                        }
                    }, new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            pendingType = -1;
                            pendingIndex = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }
    // Checks mounted external storage, a loaded playlist, a valid index, that the track is not a
    // live stream and, for ringtones, that the device has telephony; then SetRingtoneService does
    // the work with the item, folder and type.
    private void setRingtoneOrSound(final int index, final int mode)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(Audio309228.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(mode)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if ((!hasTelephony()) && (mode == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio309228.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        final Intent intent =
                                new Intent(Audio309228.this, SetRingtoneService.class);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", mode);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio309228.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio309228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio309228.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(mode)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Only the three RingtoneManager types used here have labels; any other value throws
    // IllegalArgumentException.
    private String getTypeLabel(int type)
    {
        String label;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private boolean canWriteSettings()
    {
        // Example: below API 23 this is true; on API 23 or later it is true only when
        // Settings.System.canWrite grants the app.
        return ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) &&
                (!Settings.System.canWrite(this)) ?
                false : true);
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // No TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE, such as a
        // Wi-Fi-only tablet, gives false.
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Explains the need, then opens the system write-settings screen for this package with request
    // code 50; onActivityResult continues to the storage step when the grant arrived.
    private void handleWriteSettingsPermission(final int type, final int index)
    {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent setPermissionsIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                setPermissionsIntent.setData(Uri.parse("package:com.welvirex.lagurohani"));
                                startActivityForResult(setPermissionsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Request 50 returns from the write-settings screen; the grant is checked again
            // because the result code does not report it.
            case 50:
                if (canWriteSettings())
                {
                    // Both pending values must still be set, since a cancelled dialog has reset
                    // them.
                    if ( (pendingType != -1) && (pendingIndex != -1) )
                        handleStoragePermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    // Sets the mode on the activity playlist and the service playlist, shuffling each once, then
    // stores it and shows the toast.
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMessage)
    {
        {
            if (playlist != null)
            {
                playlist.shuffleMode = newMode;
                if (newMode == Playlist.ShuffleMode.SHUFFLE)
                    playlist.shuffle();
            }

            Playlist p = (audioService != null ? audioService.getPlaylist() : null);
            if (p != null)
            {
                p.shuffleMode = newMode;
                // The service list is shuffled only when it does not hold the same tracks as the
                // activity list; when both fields point at one object it was shuffled above and is
                // not shuffled twice.
                if ( (newMode == Playlist.ShuffleMode.SHUFFLE) &&
                        ((playlist == null) || (!p.hasSameTracks(playlist))) )
                    p.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString(PLAYLIST_MODE_KEY, newMode.name());
                // commit writes at once, so the getShuffleMode calls that follow already read the
                // new value.
                e.commit();
            }
        }

        if ( (toastMessage != null) && (toastMessage.length() > 0) )
            showToast(toastMessage);
    }

    // Tints the shuffle button with themeColor when shuffling and with inactiveColor otherwise.
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        final ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // The shuffle drawable is kept, and only the tint changes: themeColor when on,
                    // inactiveColor when off.
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Sends the mode to the service and the playlist, redraws the indicator, stores the mode name
    // and shows the toast.
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(newMode);
        if (playlist != null)
            playlist.repeatMode = newMode;
        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString(REPEAT_MODE_KEY, newMode.name());
                e.commit();
            }
        }

        if ( (toastMessage != null) && (toastMessage.length() > 0) )
            showToast(toastMessage);
    }

    // Picks the repeat icon, the single-track version for ONE_TRACK, and tints it with themeColor
    // when repeat is on or inactiveColor when off.
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int c = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(c);
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                // In case the REPEAT_MODE key is corrupted
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void showToast(String message)
    {
        // Null or empty messages are ignored, which is how callers that pass null skip the toast.
        if ( (message != null) && (message.length() > 0) )
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    // Resolves the control colour, -1 meaning take it from the toolbar theme's primary colour,
    // derives the inactive colour, then tints every control.
    private void applyThemeColor(int newColor)
    {
        if (newColor == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme attribute, and themeColor keeps its previous
            // value.
            if (themeId != 0)
            {
                themeColor = ThemeUtils.colorOf(ThemeUtils.getPrimaryColor(this, themeId));
            }
        }
        else
        {
            themeColor = newColor;
        }

        // inactiveColor equals themeColor unless a toolbar theme exists, in which case the two
        // are blended.
        inactiveColor = themeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, themeId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(themeColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(themeColor);

        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null)
            previous.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(themeColor);
    }

    // Colours the controls bar with the toolbar colour unless it is -1, then tints the controls
    // with the body colour, where -1 again means use the theme.
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int bodyColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColor(bodyColor);
    }

    // Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
    // is shown.
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem modeMenuItem = smenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu smenu = item.getSubMenu();
            if (smenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeItemId;
                switch (mode)
                {
                    case OFF:
                        modeItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        modeItemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = smenu.findItem(modeItemId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Reads the stored repeat mode, OFF when none is stored; the fallbacks below are reached only
    // if getSharedPreferences returns null.
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode.
            mode = Playlist.RepeatMode.valueOf(prefs.
                    getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    // Same lookup as getRepeatMode for the shuffle key, with SEQUENTIAL when nothing is stored.
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(prefs.
                    getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    // Dispatches the transport buttons: play hands this playlist to the service, and previous and
    // next only move the list selection when the service is playing another list.
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            final int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio309228.this, audioService.getClass());
                    // The service starts at the playlist's current index, or 0 when there is no
                    // playlist.
                    intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                            null, Audio309228.this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio309228.this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, Audio309228.this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio309228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(),
                            null, Audio309228.this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(Audio309228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between the two modes and shows which one is now on.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True only when both objects exist and the service holds this same list by isSameAs.
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    // Each entry's group id names the action and its item id carries the row position, which
    // onContextItemSelected reads back.
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if ( (playlist != null) && (playlist.isValidIndex(position)) )
        {
            final AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // track info
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry is offered only on devices with telephony.
            if (showRingtoneMenu && hasTelephony())
                menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);

            if (showNotificationMenu)
                menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);

            if (showAlarmMenu)
                menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);

            if (showShareMenu)
                menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    // Decodes the action from the group id and the track from the item id; every known group is
    // marked handled, even when its preconditions fail and nothing happens.
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                case 6: // track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            trackItem.source.isLive();
                            // Showing the loading dialog makes onPrepareDialog start the fetch for
                            // this item.
                            pendingTrackItem = trackItem;
                            showDialog(LOADING_ID3_DIALOG);
                        }
                    }
                    handled = true;
                    break;

                case 1: // ringtone
                    if (showRingtoneMenu)
                    {
                        // Without write-settings permission that grant is asked for first; its
                        // result later continues into the storage permission step.
                        if (canWriteSettings())
                            handleStoragePermission(1, trackIndex);
                        else
                            handleWriteSettingsPermission(1, trackIndex);
                    }
                    handled = true;
                    break;

                case 2: // notification sound
                    if (showNotificationMenu)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(2, trackIndex);
                        else
                            handleWriteSettingsPermission(2, trackIndex);
                    }
                    handled = true;
                    break;

                case 3: // alarm sound
                    if (showAlarmMenu)
                    {
                        if (canWriteSettings())
                            handleStoragePermission(3, trackIndex);
                        else
                            handleWriteSettingsPermission(3, trackIndex);
                    }
                    handled = true;
                    break;

                case 4: // share
                    if (showShareMenu)
                    {
                        Intent sendIntent = new Intent();
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, AppColors.getThemeName(Audio309228.this, themeIndex));
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                Toast.makeText(Audio309228.this,
                                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).
                                        show();
                                sendIntent = null;
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio309228.this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                            sendIntent = null;
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    handled = true;
                    break;

                case 14: // play
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15: // select
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // pause
                    // Pause and stop act only on the service's current track of this very
                    // playlist; other rows are ignored.
                    if ( (audioService != null) && (playlist != null) &&
                         ( (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)) ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, Audio309228.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 17: // stop
                    if ( (audioService != null) && (playlist != null) &&
                         ( (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)) ) )
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, Audio309228.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 18: // go to start
                    if ( (audioService != null) && (playlist != null) )
                    {
                        boolean needRefresh = false;
                        // For the playing track the service seeks to 0; in both branches the
                        // cached progress for the URI is reset so the row no longer shows a resume
                        // point.
                        if ( (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex)) )
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        }
                        else
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            needRefresh = true;
                        }
                        if (needRefresh)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;

                case 11: // download and play
                    // Downloads and plays only downloadable items that are not live streams;
                    // without a bound cache service the request goes as a start intent with
                    // AUTOPLAY true, answered later by AudioCacheServiceReceiver.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( (audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()) )
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;

                case 12: // queue download
                    // Same checks as download-and-play, but with auto-play off, so the file is
                    // only cached.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if ( (audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.source.isLive()) )
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if ( (playlist != null) && (cacheService != null) )
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            cacheService.cancelDownload(audioItem.uri);
                    }
                    handled = true;
                    break;

                case 19: // delete cached file
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteAudio(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        return (handled ? handled : super.onContextItemSelected(item));
    }

    // Creates the adapter on first use or gives it the new playlist, scrolls back to the saved
    // row, and on a fresh create starts the first track by the same rule as onServiceConnected.
    private void refreshAdapter()
     {
         if (recyclerView != null)
         {
             PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
             if (adapter == null)
             {
                 adapter = new PlaylistAdapter(this, this, this,
                         playlist, R.layout.audio_list_row_audio309228);
                 recyclerView.setAdapter(adapter);
             }
             else
             {
                 adapter = (PlaylistAdapter) recyclerView.getAdapter();
                 if (adapter != null)
                    adapter.setPlaylist(playlist);
             }

             final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
             if (prefs != null)
             {
                 // Position defaults to 0 when none was saved.
                 int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
                 if (layoutManager != null)
                     layoutManager.scrollToPosition(listIndex);
             }

             if ( (initialLoad) && (playlist != null) && (audioService != null) )
             {
                 boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                 if ( (audioService.isStopped()) || ( (audioService.isPaused()) && (!isSame) ) )
                 {
                     playTrackAt(0);
                 }
                 initialLoad = false;
             }
         }
     }

    // Asks the manager service to read the saved playlist file; the reply is a PLAYLIST_LOADED or
    // PLAYLIST_NOT_LOADED broadcast.
    private void loadPlaylist(final long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.LOAD",
                null, this, Audio309228_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309228_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    // Stores an expander-built playlist as the manager's current one, then asks the service to
    // expand it from the four resource arrays and save the result; the refresh progress stays
    // until the expanded or error broadcast.
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio309228_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio309228/playlist_792367_568430_309228";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // Set before startService, so the manager finds this playlist when it handles the expand
        // action.
        Audio309228_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309228_track_files);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309228_track_titles);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309228_track_descriptions);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309228_track_types);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309228_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    // Publishes the playlist through the manager's static slot, then asks the service to write it
    // to the JSON file.
    private void savePlaylist()
    {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309228.PlaylistManager.action.SAVE",
                null, this, Audio309228_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309228_playlist.json");
        Audio309228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Stores the first fully visible row, falling back to 0 when none is fully visible, and, when
    // a playlist exists, its player state and current index.
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null)
                    {
                        e.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    // Expands the refresh item's action view when the menu exists; otherwise it sets
    // progressWhenReady for onCreateOptionsMenu.
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    // Always clears the deferred request, so a menu built later shows no progress.
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    // Enables seeking only when the service plays this playlist; then it sets duration, position
    // and both time labels, schedules the updater while playing, and installs the seek listener.
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ( (audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total time.
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Update progress once per second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser)
                        {
                            // Only user drags seek, and only on this screen's playlist; the label
                            // follows the drag either way.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    if (isPlayingCurrentPlaylist())
                                        audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    // Caches the title view on first use and records the text in statusText for saving.
    private void setTitleText(String newText)
    {
        statusText = newText;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newText);
    }

    private void setCurrentTimeText(String newText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newText);
    }

    private void setTotalTimeText(String newText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(newText);
    }

    // Example: a service playing another screen's list gives false here, so the play button shows
    // even though audio is playing.
    private void updatePlayPauseButtons(boolean playing)
    {
        final boolean showPause = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void onItemClick(int index)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index >= 0)
        {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    // Selects the index, then, when the adapter has that item and the service is known, hands the
    // playlist over and sends a play intent; without a bound service the same intent is used to
    // bind.
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so a row outside the adapter's list plays nothing even
        // though the index was set.
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio309228.this, audioService.getClass());
            intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next updateSeekBar sets the title from the service.
            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }
}
