/*
 * Runs an audio playlist screen: tracks appear in a RecyclerView, playback runs in the bound
 * AudioService and downloads in the bound AudioCacheService, and broadcasts from both keep the
 * seek bar, times, buttons and title current. A playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by Audio309223_PlaylistManager and delivered
 * through PlaylistManagerReceiver. The playlist field is shared by the UI, the connection
 * callbacks, the receivers and CacheSyncTask. The service may hold another list, so most actions
 * test isPlaybackActive first. Services and receivers are attached in onStart and released in
 * onStop.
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
 * Serves as the click listener for the control buttons and as both the row-click and the
 * context-menu listener of PlaylistAdapter; refreshAdapter passes this instance for all three
 * roles when it creates the adapter.
 */
public class Audio309223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable passes this
     * activity and the "material" key to it.
     */
    private static AndromoActivity.ParentReachability navigationChecker = new AndromoActivity.ParentReachability();

    private static boolean firstRunFlag = true;

    // Analytics event name for this activity type
    private static String getEventName() {
        // Lower-casing "Audio" and appending the suffix yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309223_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    /**
     * Stays -1 until onCreate fills in the default theme from AppColors; the share actions use it
     * to look up the theme name for their fallback text.
     */
    int themeId = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Read from a string array resource on each call, so the parent activity classes come from
        // resources rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static checker shared across instances.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // onCreate looks up R.id.recycler and calls it without a null check, so this layout must
        // contain that view; the other controls are looked up with null checks.
        setContentView(R.layout.audio_main);
    }

    // Request codes for the storage permission, one per ringtone kind
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    /**
     * These three values also serve as the runtime permission request codes and are kept in
     * pendingRequestCode, so setRingtoneWithPermission and onRequestPermissionsResult map them
     * back to RingtoneManager types; they must stay distinct.
     */
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;


    /**
     * Holds the toolbar's primary color once onToolbarSwatchReady reports one; it becomes the
     * music control bar's background.
     */
    private int swatchColor;

    /**
     * The text last passed to setTrackTitle, kept even when the title view is missing; it is saved
     * in the instance state and compared with the no_track string to decide whether a stop blanks
     * the title.
     */
    private String statusText;
    /**
     * Assigned in playerConnection's onServiceConnected and reset to null in onDestroy; it is null
     * until the first connection, which nearly every caller checks before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set from bindService's return value in onStart and to true on connection, so a bind request
     * that succeeded keeps onStart from binding again before the callback arrives.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * A new task starts on every cache-service connection and is cancelled and dropped in onStop.
     */
    private Audio309223.CacheSyncTask cacheSyncTask;

    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its sections and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved across recreation, applied after
     * layout in onPrepareDialog, and reset to 0 whenever new info is built.
     */
    int trackInfoScrollY;

    // Data for track information dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    AudioItem pendingTrackInfoItem; // track item for which we are getting track info
    TrackInfoTask trackInfoTask;
    /**
     * A uri whose metadata fetch is skipped: isNewUri returns false for it, so dialog 3 goes
     * straight to empty metadata. Being volatile, a write from any thread is visible to the UI
     * thread. It survives recreation through the saved instance state.
     */
    volatile String lastBadUri;

    /**
     * True when the track type and file arrays make the playlist expandable; it selects loading
     * through the playlist manager over building in place, and gates reloading in onRestart and
     * saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, held only while refreshPending is true; showRefreshing and
     * hideRefreshing expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh spinner requested before the options menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is turned on for expandable playlists and
     * carried through the saved instance state.
     */
    private boolean refreshPending;

    /**
     * The list shown in the RecyclerView. It may be replaced by the playlist manager's result or
     * by the service's copy of the same list, after which the activity and the service share one
     * object, so edits to it reach the service too.
     */
    private Playlist playlist;

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    private boolean configRetained;
    /**
     * True while the track info dialog should be up: set just before showDialog(2), cleared by its
     * OK button or by cancel, and saved across recreation. onCreate also uses it to reload the
     * saved playlist at once.
     */
    boolean showingTrackInfo;
    private CacheConnectionHolder cacheHelper;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whichever of the player connection and refreshAdapter first sees both a playlist and a
     * service starts track 0 under the shared rule and clears this flag.
     */
    private boolean firstStart;

    /**
     * The permission request and track waiting for an answer, with -1 meaning none; both are set
     * before a prompt and reset to -1 once it is answered, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused for every message, so a new text replaces the one on screen instead of queueing
     * another toast.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and text; inactiveColor tints the shuffle and repeat indicators
     * when they are off. applyThemeColors recomputes both, from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int themeTextColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true once the player connection is made; serviceBinding marks a bindService
     * call in flight. onStart binds only when both are false, and onStop unbinds when either is
     * true, since a pending bind must also be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Feature switches that decide which context menu and options menu entries exist and whether
     * their actions run.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the pause blink; each timer tick shows or hides the current time and then flips it.
     */
    private boolean blinkOn = false;
    // The handler for this activity
    private final Handler handler = new Handler();

    /**
     * Receives the player service; onStart and playTrack both bind with it, and the same object is
     * unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be this app's ServiceBinder; the service object is read
            // from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after audioService is set, because bindSeekBar enables the bar only when the
            // service holds this activity's list.
            bindSeekBar();

            // On reconnecting to a player paused on this list, the blinking time display is restarted here. No
            // new Paused broadcast will arrive for a state the player already holds.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused && isPlaybackActive()) {
                if (blinkTimer != null) {
                    // Restart blink timer
                    blinkTimer.start();
                }
            }

            // With no list of ours yet, the service is left as it is; the playlist receiver hands
            // the list over later.
            if (playlist != null) {
                if (audioService != null) {
                    // Check for or construct playlist
                    Playlist savedPlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, takes ours. A service holding the
                    // same list keeps its object, which the activity adopts so index and state
                    // stay in step. A service holding some other list is not touched here.
                    if (savedPlaylist == null || savedPlaylist.size() == 0) {
                        // Hand our playlist to the service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(savedPlaylist)) {
                        // Take over the service's copy of the same playlist
                        playlist = savedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the adopted object too, so row indicators
                        // follow the service's current index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }

                    // firstStart is true only for a launch without saved state. Track 0 starts
                    // once, by refreshAdapter's rule (only if the player is stopped, or paused on
                    // a different list), and the flag is cleared, so refreshAdapter does not start
                    // it a second time.
                    if (firstStart) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrack(0);
                        }
                        firstStart = false;
                    }
                }
            }

            // Both indicators are redrawn from the stored shuffle and repeat modes once the
            // connection is made.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared; audioService still refers to the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchCache runs before the sync task is created, so the task's contains and getItem
            // lookups come after the switch.
            cacheService.switchCache("Audio309223_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio309223.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // With cacheBound false, the next onStart binds again.
            cacheBound = false;
            cacheHelper = null;
        }
    };


    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // currentTimeView stays null until setCurrentTimeText first looks it up, so early
            // ticks do nothing.
            if (currentTimeView == null) {
                return;
            }
            // blinkOn starts false, so the first tick hides the time and later ticks alternate
            // shown, hidden, shown.
            if (blinkOn) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkOn = !blinkOn;
        }
    });

    /**
     * Polls the service once a second while it plays. It re-posts itself only when isPlaying is
     * true, so a pause or stop ends the loop; bindSeekBar restarts it. A null seekBar, as after
     * onStop, also ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            // -1 means the service has no position; the bar gets -1, which ProgressBar clamps to
            // its minimum, and the time reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // 1 second
            }
        }
    };

    /**
     * Builds the share text for one item. A title with any of artist, album or year yields for
     * example "Hymn (Ann, Best, 1999)" or "Hymn (Best)"; a title alone gives "Hymn". Streams then
     * append a space and the uri. A title-less item uses its uri, or an empty string without one,
     * and a null item gives an empty string. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackInfo = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistAvailable = artist != null && artist.length() > 0;
                boolean albumAvailable = album != null && album.length() > 0;
                boolean yearAvailable = year != null && year.length() > 0;

                if (artistAvailable || albumAvailable || yearAvailable) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(title);
                    sb.append(" ");
                    sb.append("(");

                    if (artistAvailable) {
                        sb.append(artist);
                        if (albumAvailable) {
                            sb.append(", ");
                            sb.append(album);
                        }
                        if (yearAvailable) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (albumAvailable) {
                        sb.append(album);
                        if (yearAvailable) {
                            sb.append(", ");
                            sb.append(year);
                        }
                    } else if (yearAvailable) {
                        sb.append(year);
                    }

                    sb.append(")");

                    title = sb.toString();
                }

                if (item.isStream()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + item.uri;
                }

                trackInfo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.uri;
                } else {
                    trackInfo = "";
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Stores the request code and track first, because the permission answer and the dialog
     * callbacks read them later. Without storage permission it asks for it, showing an explanation
     * first when the platform says one is due; with permission it sets the sound at once and
     * clears the pending values.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user refused once without choosing not to be asked again; the
            // dialog's OK button then repeats the request with the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously, i.e. don't block until they acknowledge it
                String message = getString(R.string.file_save_permission_request);

                // Both dialog buttons report here: OK requests the permission again, and Cancel or
                // any other button clears the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Re-try request after they press OK
                                ActivityCompat.requestPermissions(Audio309223.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // An unknown request code sets nothing, but the pending values are still cleared
            // below.
            switch (requestCode) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the allowed age
     * in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter makes PlaylistManagerReceiver expand the list instead. Callers pass 0 or one day.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Load saved playlist if available
        Intent playlistManagerIntent;

        playlistManagerIntent = new Intent("com.welvirex.lagurohani.Audio309223.PlaylistManager.action.LOAD", null, this, Audio309223_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309223_playlist.json");
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Fills the track info fields for dialog 2. With metadata other than the object empty()
     * returns, the title gains the current song, so "Radio" and "Tune" give Radio, a blank line,
     * then Tune, and a five-line status block is built. Artist, album and year are blanked every
     * time, so those dialog sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            // online is an int; any non-zero value counts as online.
            sb.append(metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
            sb.append(lineSeparator);
            sb.append(getString(R.string.metadata_bitrate, metadata.bitrate));
            trackInfoShoutcast = sb.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog work to the main-thread
     * handler, where it removes progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    void buildTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismiss getting track info dialog
                    removeDialog(3);

                    showTrackInfo(item, metadata);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUri(item.uri);
                }
            });
        }
    }


    /** Track info helpers ($17, $18): the finished task is dropped. */
    void clearTrackInfoTask() { trackInfoTask = null; }

    /** Track info helpers ($17, $18): the item is no longer pending. */
    void clearPendingTrackInfoItem() { pendingTrackInfoItem = null; }

    /** Track info helpers ($17, $18): new info opens scrolled to the top. */
    void resetTrackInfoScroll() { trackInfoScrollY = 0; }

    /**
     * Writes the mode to both lists and the shared preferences, then redraws the indicator and
     * shows the toast. Choosing SHUFFLE reshuffles our list each time, giving a new order even
     * when shuffle was already on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        Playlist serviceList = null;

        // Set shuffle mode both in playlist(s) and in preferences
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();  // Re-shuffles, generating new shuffle track order
            }
        }

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service's list gets the mode too. Under SHUFFLE it is reshuffled only when we have
        // no list or hasSameTracks says it differs from ours.
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;

            boolean needsShuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameTracks(playlist)) {
                        needsShuffle = true;
                    }
                } else {
                    needsShuffle = true;
                }

                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // commit writes synchronously before returning, so the stored mode is in place when
        // getShuffleMode next reads it.
        SharedPreferences sharedPreferences = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio309223.Preferences.PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so no toast appears; the indicator button passes a message.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current image; every other
     * mode resets the shuffle image and tints it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and any other unlisted mode show the plain repeat image tinted inactive; ONE_TRACK shows
     * the repeat-one image and ALL_TRACKS the plain image, both ending with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to our list, then redraws, persists and toasts in the
     * same way as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Set repeat mode both in playlist(s) and in preferences
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(Audio309223.Preferences.REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons call yesListener, which tells them apart by its which argument; cancelling the
     * dialog, as with the back key, calls cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesListener)
                .setNegativeButton(android.R.string.cancel, yesListener)
                .setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when playing is true and the service holds our list; while the
     * service plays another list, this screen keeps showing play. Each button is looked up once
     * and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaybackActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cached copy of the given uri exists on disk
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Decides in onPrepareDialog(3) whether live metadata is fetched. A uri equal to lastBadUri
     * skips the fetch.
     */
    private boolean isNewUri(String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.equals(lastBadUri)) {
            return false;
        }

        return true;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index and item, a non-live source, and
     * for ringtones a phone radio; the first failed check shows a toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String typeName = getRingtoneTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Wifi-only devices may still set notification and alarm sounds; only the
                        // ringtone is refused.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                        setRingtoneIntent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * -1 derives the active color from the toolbar theme's primary color, keeping the previous
     * value when no toolbar theme exists; any other value is used as given. inactiveColor starts
     * equal to it and is toned against the primary color when a toolbar theme exists. Play, pause,
     * prev, next, title and times get the active color; shuffle and repeat start inactive.
     */
    private void applyThemeColors(int themeFGColor) {

        if (themeFGColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
                themeTextColor = ThemeUtils.colorOf(primaryColor);
            }
        } else {
            themeTextColor = themeFGColor;
        }

        inactiveColor = themeTextColor;
        int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityThemeId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, activityThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(primaryColor, themeTextColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeTextColor);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }


    /**
     * Marks the index current in our list first, so with no adapter item or no service the
     * selection still moves though nothing plays. It hands our list to the service, starts it with
     * the play action and the index, then either binds, letting the connection rebind the seek
     * bar, or rebinds the seek bar now. recyclerView must not be null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter, so an index the adapter cannot resolve stops here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", index);
        startService(playIntent);

        // Clearing the cached title view makes bindSeekBar fetch the service's now-playing text
        // again.
        trackTitleView = null;

        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state still carries the
     * text.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Builds a playlist from an expander with the same key as in onCreate and the current modes,
     * stores it through setCurrentPlaylist, then starts the EXPAND action. The result returns as
     * PLAYLIST_EXPANDED, or as an ERROR broadcast whose ERROR_EXPANDING status hides the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.welvirex.lagurohani.Audio309223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio309223_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio309223/playlist_792367_568430_309223";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist searchPlaylist = expander.build();
        Audio309223_PlaylistManager.setCurrentPlaylist(searchPlaylist);

        // The manager reads the tracks from these four resource arrays and saves the result to the
        // same JSON file that the load action reads.
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309223_track_files);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309223_track_titles);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309223_track_descriptions);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309223_track_types);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309223_playlist.json");
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        showRefreshing();
    }

    /**
     * Creates the adapter the first time and afterwards just swaps the list. It scrolls to the
     * saved first row, 0 if none was saved. On a first start with both list and service present it
     * starts track 0 if the player is stopped, or paused on another list, and clears firstStart.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // Set up new adapter
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio309223));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {

                int listIndex = preferences.getInt(Preferences.LIST_INDEX_KEY, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (firstStart && playlist != null && audioService != null) {

                // Just after startup
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                firstStart = false;
            }
        }
    }

    /**
     * Reads the shared preference first, defaulting to OFF. A stored name that is not a RepeatMode
     * constant makes valueOf throw IllegalArgumentException. The playlist, service and OFF
     * fallbacks are reached only when no preferences object comes back.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // First try to get value from preferences
        SharedPreferences sharedPreferences = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String savedRepeatModeName = sharedPreferences.getString(Preferences.REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeName);
        }

        // Second try to get value from active playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                // Third try to get value from active audio service data
                repeatMode = audioService.getRepeatMode();
            } else {
                // Last try to get a sensible default value
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            String savedShuffleModeName = sharedPreferences.getString(Preferences.PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(savedShuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row so refreshAdapter can scroll back to it. NO_POSITION,
     * meaning no row is fully visible (for example in an empty list), is stored as 0. Without a
     * layout manager nothing is saved, and without a playlist only the row is saved.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(Preferences.LIST_INDEX_KEY, firstVisiblePosition);

                    if (playlist != null) {
                        // The player state name and current index are stored beside the row, under
                        // the keys in Preferences.
                        editor.putString(Preferences.PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(Preferences.CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Return true if the service holds the playlist shown here
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            // Before API 23 writing system settings needs no runtime grant, so the answer is true.
            return true;
        }
    }

    // Returns true if device has mobile telephone service; false if it is wifi only
    private boolean hasPhoneService() {
        boolean hasPhoneService;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is treated as having phone service, so the
        // ringtone entry stays available.
        if (telephonyManager == null) {
            hasPhoneService = true;
        } else {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = true;
            } else {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /**
     * Expands the refresh item's action view as a progress sign; before the options menu exists,
     * the request is parked in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // Start progress once the options menu exists
            progressPending = true;
        }
    }

    /**
     * Collapses the action view if the item exists; the parked request is cleared in either case.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service holds our
     * list; once the service is prepared it gets the duration as its maximum, the position and
     * both times, the title if none is cached, and the one-second updater if playing. -1 for
     * position or duration shows 0:00. Otherwise the bar is disabled.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {

                seekBar.setEnabled(true);

                // Until the service is prepared only the progress is zeroed; the Playing broadcast
                // calls this method again to fill in the rest.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // 1 second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds our list, but the time label
                // follows the drag either way; changes made by code are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (fromUser) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Puts our list in the manager's static slot and starts SAVE; the PLAYLIST_SAVED broadcast
     * that follows needs no handling.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.welvirex.lagurohani.Audio309223.PlaylistManager.action.SAVE", null, this, Audio309223_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309223_playlist.json");
        Audio309223_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track when it is the same list
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.PlaylistStore();
                // Compares with the playlist field, which both callers have already set to
                // newPlaylist. When they are equal, only the state copy and the handover below
                // run.
                if (!serviceList.isEqualTo(playlist)) {
                    // The service is playing some other list. Leave it untouched, without copying
                    // the playback state or resetting startIndex.
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if the item there is still the service's current
                    // item; otherwise finds that item in the new list, by item and then by uri. A
                    // track at index 3 in the service list that sits at index 5 in the new one
                    // yields 5. With no current item the index is -1.
                    int serviceCurrentIndex = serviceList.getCurrentIndex();
                    if (serviceCurrentIndex == -1
                            || !AudioItem.sameTrack(serviceList.getItem(serviceCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem currentPlaylistItem = audioService.getCurrentItem();
                        if (currentPlaylistItem != null) {
                            serviceCurrentIndex = newPlaylist.indexOf(currentPlaylistItem);
                            if (serviceCurrentIndex == -1) {
                                serviceCurrentIndex = newPlaylist.indexOfUri(currentPlaylistItem.uri);
                            }
                        } else {
                            serviceCurrentIndex = -1;
                        }
                    }
                    // -1 or any other out-of-range result leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(serviceCurrentIndex)) {
                        newPlaylist.setCurrentIndex(serviceCurrentIndex);
                    }
                }
                // The service's playback state is copied whenever it has a list, so the rows show
                // playing or paused correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK live in the per-activity preferences. REPEAT_MODE
     * and PLAYLIST_MODE live in the shared "com.welvirex.lagurohani.AudioActivity" file.
     * Renaming a key leaves values saved under the old name unread.
     */
    public static class Preferences {

        public final static String LIST_INDEX_KEY = "listIndex";
        public final static String PLAYER_STATE_KEY = "playerState";
        public final static String CURRENT_TRACK_KEY = "currentTrack";
        public final static String REPEAT_MODE_KEY = "REPEAT_MODE";
        public final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    }

    // Brings the cache state of the playlist items in line with the network and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, as cacheConnection does; doInBackground reads the activity's
         * playlist and services from a worker thread.
         */
        Audio309223 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean modified;

            // With no playlist or no cache service the task reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isConnected = NetworkState.isConnected();

                // With a service, entries also follow play states; without one, only downloaded
                // flags whose files are gone are cleared.
                if (activity.audioService != null) {
                    // Service is bound and running; check for playing and paused items
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (samePlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list the empty item is used, so no row
                        // matches it.
                        serviceItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    modified = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean itemMatch = item.isSameAs(serviceItem);

                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A downloaded flag survives only while the cached file exists on
                            // disk. Once the file is gone, it is cleared.
                            if (cacheItem.downloaded && !activity.isCachedFile(uri)) {
                                activity.cacheService.setDownloaded(uri, false);
                                modified = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // Only QUEUED entries are started here, while a network is available.
                            // Entries with other statuses are never downloaded by this task.
                            if (isConnected && status == CacheItem.CacheState.QUEUED) {
                                // Live sources and items that are not downloadable are not started
                                // here.
                                if (item.isDownloadable() && !item.source.isLive()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !itemMatch)) {
                                // A row still marked PLAYING or STREAMING that is not the
                                // service's current item on this list is reset to STOPPED.
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }

                        // The service's current row is set to STREAMING, PLAYING or PAUSED from
                        // the live player state. modified is set each time, so the adapter is
                        // redrawn whenever a current row is playing or paused, even if its status
                        // was already right.
                        if (samePlaylist && itemMatch) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                } else {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    modified = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
                                    && !activity.isCachedFile(uri)) {
                                activity.cacheService.setDownloaded(uri, false);
                                modified = true;
                            }
                        }
                    }
                }
            } else {
                modified = false;
            }

            return new Boolean(modified);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so unboxing here never meets null.
            Boolean modified = (Boolean) result;

            // A cancelled task leaves the list as drawn.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces ours and is
     * pushed to the service, a list that could not be loaded is expanded instead, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The test below compares the service's list with the old playlist field, so it
                // must run before the field is replaced. If the service plays list B while we
                // showed A, playlistModified becomes false.
                boolean playlistModified = true;

                // Only push the playlist to a service that has none or already has this one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistModified = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist searchPlaylist = Audio309223_PlaylistManager.getCurrentPlaylist();
                if (searchPlaylist != null) {
                    playlist = searchPlaylist;
                    // Get playlist mode explicitly from preferences (which may have been modified elsewhere
                    // since the playlist was first loaded)
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service may receive the new list twice, once here and once in the
                    // playlistModified branch. Both reset startIndex to 0.
                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving writes the list back with the modes just applied.
                    savePlaylist();

                    // playlistModified stays true only when audioService is non-null, so no null
                    // check is needed here.
                    if (playlistModified) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar and pause blink are brought up to date because the list under
                    // them has changed.
                    bindSeekBar();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Saved playlist not loaded/available from file, start expansion process
                expandPlaylist();

            } else if ("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without saving here since EXPAND was started
                // with SAVE_AFTER_EXPANDING, and without the seek bar and blink update.
                boolean playlistModified = true;

                // Only push the playlist to a service that has none or already has this one
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playlistModified = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist searchPlaylist = Audio309223_PlaylistManager.getCurrentPlaylist();
                if (searchPlaylist != null) {
                    playlist = searchPlaylist;
                    // Get playlist mode explicitly from preferences (which may have been modified elsewhere
                    // since the playlist was first loaded)
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistModified) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when no expanded list was found.
                hideRefreshing();

            } else if ("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant; an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING needs action.
                String status = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;

                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Ignores every broadcast unless the service holds our list, so playback of another list
     * leaves this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaybackActive()) {
                if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
                    intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);

                    // A missing STATE extra makes valueOf throw, as does an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and time, shows play, stops the blink with the
                        // time left visible, and blanks the title unless it already reads
                        // no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            // The time is made visible after stopping the blink, which may have
                            // left it hidden mid-cycle.
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the new now-playing text and the pause button and zeroes
                        // the position before playback begins.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // bindSeekBar sets the duration and restarts the one-second updater.
                            bindSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused starts the blinking time; Stopped, Preparing and Playing stop it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current-item icons match.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        // Update current item indicator icons
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                    // seekBar is null after onStop until bindSeekBar finds it again.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. Otherwise, while the player is stopped and
                    // the title shows anything but no_track, the title is blanked: stopped with
                    // title "Song" gives an empty title, while stopped with no_track showing takes
                    // the new text.
                    String nowPlaying = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                } else if ("com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do on track change
                } else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
                    // Errors replace the track title; a missing message leaves the title as it is.
                    String errorMessage = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Plays a track once a download that asked to autoplay finishes or finds the file already
     * cached. The AUTOPLAY extra defaults to false, so other downloads do not start playback here;
     * a uri not in our list gives -1 and is ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                    && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action in the group id and the track index in the item id; onContextItemSelected
     * decodes both. Group 6 is track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. The ringtone entry also needs phone service.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries built by onCreateTrackContextMenu carry the track index as their id, so -1 marks
        // an item from elsewhere.
        int position = item.getItemId();
        boolean handled;

        if (position == -1) {
            // Pass on to super if it's not for this menu
            handled = super.onContextItemSelected(item);
        } else {
            handled = true;

            int groupId = item.getGroupId();
            // Each sound type first needs the write-settings right; without it the user is sent to
            // the system screen, and onActivityResult resumes with the storage permission step.
            if (groupId == 1) { // Set as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_RINGTONE, position);
                    }
                }
            } else if (groupId == 2) { // Set as notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
            } else if (groupId == 3) { // Set as alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_SET_ALARM_SOUND, position);
                    }
                }
            } else if (groupId == 4) { // Share to
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // Replace now playing text for any empty items with name
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            } else if (groupId == 6) { // Get Track Info
                // Storing the item and showing dialog 3 is enough; onPrepareDialog for dialog 3
                // starts the fetch.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingTrackInfoItem = audioItem; // track item for which we are getting track info
                        showDialog(3);
                    }
                }
            } else if (groupId == 11) { // Download and play
                // Only downloadable, non-live items qualify. Through the bound service the third
                // argument is true here and false for a plain download, matching the AUTOPLAY
                // extra of the fallback intent; AudioCacheServiceReceiver plays the track when
                // that broadcast arrives.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {

                            Intent cacheIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);

                            startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            } else if (groupId == 12) { // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);

                        } else {

                            Intent cacheIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
            } else if (groupId == 13) { // Cancel download
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem itemToCancel = playlist.getItem(position);
                        if (itemToCancel != null) {
                            cacheService.cancelDownload(itemToCancel.uri);
                        }
                    }
                }
            } else if (groupId == 14) {
                // Groups 14 and 15 both start the chosen track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 15) {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 16) { // Pause
                // Pause and stop act only when this row is the service's current track on our
                // list; other rows are ignored.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            } else if (groupId == 17) { // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            } else if (groupId == 18) { // Reset
                // Reset rewinds the service when this row is current, and clears the row's saved
                // progress whenever a cache service is bound. The rows are redrawn only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Rewind track item
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        // Also reset any saved progress for this item
                        if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                        }

                        changed = true;
                    } else {
                        if (cacheService != null) {
                            String uri = playlist.getUri(position);
                            cacheService.setProgress(uri, 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (groupId == 19) { // Delete
                // Deletes through the bound cache service, or by starting it with the DELETE
                // action when it is not bound.
                if (playlist != null) {
                    AudioItem itemToDelete = playlist.getItem(position);
                    if (itemToDelete != null) {
                        if (cacheService != null) {
                            cacheService.deleteAudio(itemToDelete.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", itemToDelete.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            } else {
                handled = super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Stores the pending request, then asks whether to open the system write-settings screen. OK
     * opens it with request code 50, which onActivityResult matches; Cancel or dismissal clears
     * the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Open the system screen where the user can grant the permission
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.welvirex.lagurohani"));

                        startActivityForResult(requestIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dialogListener, cancelListener);
    }

    /**
     * On return from the write-settings screen, a granted right resumes the stored request at the
     * storage-permission step, and a refusal drops it. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands our list to the service and asks for its current index, or 0 with no
            // list. It needs a connected service and does not bind one.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds our list it moves to the previous track; otherwise only
                // our list's selection moves and the rows are redrawn, with no playback.
                if (isPlaybackActive()) {
                    Intent playPrevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playPrevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Same split as prev: the service skips ahead, or our list advances as a manual
                // step and the rows are redrawn.
                if (isPlaybackActive()) {
                    Intent playNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playNextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through repeat states turning off, turning on repeat-one, and turning on repeat-all
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                switch (currentRepeat) {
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

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, saved state
     * is restored before firstStart and the playlist source are decided, and colors are applied
     * last, once all controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309223_activity_title);

        boolean restoredTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the id from its own layout rather than taking the
            // stub's.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Improve performance if the change in contents of the list doesn't affect the size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppColors.getDefaultTheme(this);
        }

        if (savedInstanceState != null) {

            // Keys here must match those written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A restored pending item makes the saved playlist reload at once below.
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a launch without saved state counts as a first start, so recreation after rotation
        // does not restart track 0.
        firstStart = (savedInstanceState == null);

        // While the manager is still loading or expanding, no new request is made; its broadcast
        // delivers the list. The spinner shows only for an expansion.
        if (Audio309223_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Must pick up expandable flag from app arrays
                refreshPending = playlistExpandable = Playlist.isExpandable(this, R.array.Audio309223_track_types, R.array.Audio309223_track_files);
            }

            if (Audio309223_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        } else {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio309223_track_types, R.array.Audio309223_track_files);

            if (playlistExpandable) {
                // One day is 1000*60*60*24 = 86,400,000 ms.
                refreshPending = true;
                // Reload at once while track info is pending, else only a saved playlist older than a day
                loadPlaylistIfStale(showingTrackInfo || restoredTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {

                // A list that cannot expand is built in place from the resource arrays and shown
                // at once, with no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio309223/playlist_792367_568430_309223";
                // withTracks adds the four resource arrays that the expandable path leaves to the
                // manager.
                Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio309223_track_files, R.array.Audio309223_track_titles, R.array.Audio309223_track_descriptions, R.array.Audio309223_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;

                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();

                playlist = trackExpander.build();
                refreshAdapter();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady repaints them later.
        applyThemeColors(-1);
    }

    /**
     * Creates dialogs 2 and 3 once each; the system keeps them, and onPrepareDialog fills them on
     * every show. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int which) {
        Dialog dlg;
        switch (which) {
            case 2: // Track info dialog with title, album, artist, year, and description
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfoBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // brought back after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dlg = trackInfoBuilder.create();
                break;

            case 3: // Getting track info dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the running task and removes the dialog, so the next
                // showDialog(3) builds and prepares a fresh one. With no task running the cancel
                // does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(which);
                break;
        }

        return dlg;
    }

    /**
     * Keeps share on the action bar with its icon when enabled, and keeps the refresh item only
     * when refreshPending is set; a spinner parked in progressPending starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share prefers the service's now-playing text when it is prepared and the text is not
     * no_track; stream items add a space and the uri, so listening_to formatted with "Song" is
     * followed by the uri. Without a prepared service, our current item's text is used. An empty
     * result falls back to the theme name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Construct intent based on Now Playing information
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceNowPlaying = audioService.getNowPlayingText();
                    if (serviceNowPlaying != null && serviceNowPlaying.length() > 0 && !serviceNowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, serviceNowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Replace now playing text for any empty items with name
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;

            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The row position is saved first so refreshAdapter scrolls back to it after the
                // new list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a list; without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    // null so that no toast is shown
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // null so that no toast is shown
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // null so that no toast is shown
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * onPause runs whenever the activity leaves the foreground, so refreshAdapter finds the last
     * row on return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Set by onRetainCustomNonConfigurationInstance and cleared on each pause.
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int which, Dialog dialog) {
        super.onPrepareDialog(which, dialog);

        // The title falls back to track_has_no_title, and each of artist, album, year, stream
        // status and description shows its heading, divider and text only when non-empty.
        if (which == 2) { // Track info dialog with title, album, artist, year, and description
            if (showingTrackInfo && trackInfoView != null) {
                boolean hasText;
                View heading;
                View line;
                TextView text;

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                hasText = (trackInfoArtist != null && trackInfoArtist.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                hasText = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                hasText = (trackInfoYear != null && trackInfoYear.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                hasText = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                hasText = (trackInfoDescription != null && trackInfoDescription.length() > 0);
                if (hasText) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The restore is posted so it runs after the text has been laid out, when
                        // the scroll range is known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (which == 3) {
            // Live streams fetch stream metadata, unless the uri equals lastBadUri, in which case
            // empty metadata is used. Assets and other files read file info instead. Each path
            // ends by showing dialog 2.
            AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                if (item.source.isLive()) {
                    // Streaming - get and refresh track info
                    if (isNewUri(item.uri)) {
                        pendingTrackInfoItem = item; // track item for which we are getting track info

                        // The callback receives this activity and the item; MetadataFetchTask
                        // reports through it, and trackInfoTask is set so cancelling dialog 3 can
                        // stop the fetch.
                        Audio309223$16 callback = new Audio309223$16(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        buildTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // File - get file metadata, bitrate, etc.
                    pendingTrackInfoItem = item; // track item for which we are getting track info

                    // Assets and other files share one callback, built with this activity and the
                    // item.
                    Audio309223$17 callback = new Audio309223$17(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            String folder = playlist != null ? playlist.folder : null;
                            // With a folder, the path is folder/uri, so "audio" and "a.mp3" give
                            // "audio/a.mp3"; otherwise the uri alone.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and Audio309223$18, built with this activity and the item, is posted
                            // to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio309223$18(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no pending item, dialog 3 is swapped for dialog 2 showing whatever the info
                // fields already hold.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            // Dismiss getting track info dialog
                            removeDialog(3);

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set checked menu items
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                boolean onMode = true;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    onMode = false;
                }

                int id;
                if (onMode) {
                    id = R.id.shuffle_mode_on;
                } else {
                    id = R.id.shuffle_mode_off;
                }

                MenuItem menuItem = shuffleSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the stored track; a refusal, or an empty result from an
     * interrupted request, does nothing. The pending values are cleared on every path, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists only: the ad banner is refreshed, EXPANDED re-runs expansion, SAVED
     * reloads if the saved copy is older than one day, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Re-expand or reload an expandable playlist depending on its last state
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio309223_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The dialog's scroll offset is read live only while the
     * info dialog is showing; otherwise no scroll value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadUri);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        // Retain flag for progress until Refresh icon is present
        savedState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedState.putBoolean("NeedRefreshAction", refreshPending);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService, so a second onStart before the callback does
        // not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.welvirex.lagurohani.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService's return is kept, so a failed bind lets the next onStart try again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and nulled in onStop, so registrations stay
        // paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.welvirex.lagurohani.Audio309223.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // The cache receiver listens for five actions but acts only on finished downloads that
        // asked to autoplay.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Brings the seek bar in line with a service that may already be playing; with no service
        // yet it is disabled until the connection rebinds it.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save copy of playlist unless the playlist manager is still busy with it
        if (playlistExpandable) {
            if (!Audio309223_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling makes the task's loop stop and its result go unused.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in flight is released too, since either flag means bindService was called.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping the cached views makes the next bind look them up again, and a null seekBar
        // ends progressUpdater at its next tick.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();

    }

    // Colors the music controls once the toolbar colors are known
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int swatchColor) {
        // -1 means no primary color and leaves the bar's background alone; the swatch color goes
        // to applyThemeColors, where -1 means deriving from the toolbar theme.
        if (colorPrimary != -1) {
            this.swatchColor = colorPrimary;

            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(this.swatchColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
