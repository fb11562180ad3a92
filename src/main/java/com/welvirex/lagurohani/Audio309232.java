/*
 * Plays a resource-defined playlist through a bound AudioService, showing the track list,
 * transport buttons, seek bar and times, and offers per-track ringtone, share, cache and info
 * actions. onCreate builds the playlist from resource arrays or, when it is expandable, asks
 * Audio309232_PlaylistManager to load or expand it. PlaylistManagerReceiver then installs the
 * result, passes it to the service through syncServicePlaylist and redraws the list through
 * refreshList. onStart binds the playback and cache services and registers the receivers, and
 * onStop undoes both. AudioServiceReceiver turns playback broadcasts into UI updates, while
 * CacheSyncTask reconciles cache entries with files and playback state in the background.
 */
package com.welvirex.lagurohani;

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
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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
 * This activity plays audio files from a playlist
 */
public class Audio309232 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Static, so one checker serves all instances; isParentReachable passes it this activity and
     * the string "material".
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * The list shown and played. It is null until onCreate builds it or a PlaylistManagerReceiver
     * broadcast delivers it, so most methods check for null first. After onServiceConnected finds
     * that the service holds the same playlist, both sides share one Playlist object, and changes
     * the service makes to it show in the list.
     */
    private Playlist playlist;
    /**
     * -1 means no theme has been chosen yet. onCreate replaces it with AppColors.getDefaultTheme,
     * and the share actions pass it to AppColors.getThemeName to build their fallback text.
     */
    private int themeId = -1;
    /**
     * Set once in onCreate and never cleared. playTrack, onClick and the receivers call getAdapter
     * on it without a null check, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * and restored with the instance state, and the stop handling compares it with the no_track
     * string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * True only when the activity starts without saved state. The first of onServiceConnected or
     * refreshList to see both a playlist and the service decides whether to auto-play track 0 and
     * then clears it, so the decision is made at most once per fresh creation.
     */
    private boolean initialLoad;
    /**
     * Decides how the playlist is obtained. When true, Audio309232_PlaylistManager loads, saves
     * and expands it; when false, onCreate builds it directly from the resource arrays. onStop and
     * onRestart act on the manager only when it is true.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found, and showRefreshButton clears it after
     * expanding the item.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes the item when
     * this is false.
     */
    private boolean needRefreshAction;

    /**
     * A sound request waiting on a permission: the type (one of the three *_TYPE constants) and
     * the track index, or -1 for none. These fields carry the request across the write-settings
     * screen and the storage permission prompt, and every decline, cancel or result path resets
     * them to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Dialog ids for the managed dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. GET_TRACK_INFO_DIALOG is the progress dialog shown while track info is
     * fetched, and TRACK_INFO_DIALOG shows the result.
     */
    private static final int GET_TRACK_INFO_DIALOG = 3;
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Text and scroll position for the track info dialog. showTrackInfoDialog fills them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so a reopened dialog shows the same content. showingTrackInfo is true from
     * showTrackInfoDialog until the dialog is confirmed or cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched, or null when no fetch runs. It is saved only when
     * non-null, and onCreate treats its presence as a fetch that was interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * isNewUri compares against this to decide whether a live stream's metadata is fetched; it is
     * saved and restored with the instance state.
     */
    volatile String lastBadUri;
    /**
     * The fetch started in onPrepareDialog, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it. The completion paths set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog; onSaveInstanceState reads the
     * current scroll offset from its scroll view.
     */
    private View trackInfoView;

    /**
     * Request types for setTrackAsSound. They also serve as runtime permission request codes,
     * which is how onRequestPermissionsResult maps its requestCode back to a RingtoneManager type.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_TYPE = 2;
    private static final int ALARM_TYPE = 3;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the same
     * toast instead of creating another one.
     */
    private Toast toast = null;

    // Pause, seek, and progress bar
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tints for the controls: activeColor for buttons, title and times, and inactiveColor for
     * shuffle and repeat when they are off. These starting values hold until applyThemeColors
     * replaces them.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The last swatch other than -1 received by onToolbarSwatchReady, painted as the background of
     * the music controls.
     */
    private int toolbarSwatchColor;

    // Broadcast receivers for various activities
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    // Conditions for displaying several menu items
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Audio playback service
    private boolean serviceBound = false;
    /**
     * serviceBound is true only from onServiceConnected until disconnect or onStop.
     * serviceStarting is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice and onStop still unbinds a bind that has not connected yet.
     */
    private boolean serviceStarting = false;
    /**
     * Set from the binder in onServiceConnected. It is not cleared in onStop or on disconnect,
     * only in onDestroy.
     */
    private AudioService audioService;

    // Audio downloading/cache service
    private AudioCacheService cacheService;
    private CacheConnectionHolder pendingSession;
    /**
     * Set from the return value of bindService in onStart and again in onServiceConnected; onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * A new sync task is created each time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    // Blink state of the current time display
    private boolean blinkVisible = false;

    /**
     * Created on the main thread with the default constructor, so it is tied to the main looper
     * and every runnable posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Background pass that brings the cache service's records in line with the files on disk and,
     * when the playback service is bound, with what is playing. The creator must set activity
     * before calling execute, as cacheConnection does. doInBackground returns whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference set right after construction; doInBackground reads the activity's
         * playlist and services through it.
         */
        Audio309232 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record is rewritten, so the list is redrawn only when
            // some row could show a different state.
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both values are read once per pass. canUseCache decides whether a downloaded
                // flag can stand, and canDownload decides whether queued downloads start.
                boolean canUseCache = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The service may be playing a different playlist. In that case no item here
                    // counts as current, and the per-item status update further down is skipped.
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, currentItem is AudioItem.empty() rather than
                    // the service's item; the status checks below also test isPlayingThisPlaylist
                    // before acting.
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each item, so the cancel from onStop ends the
                    // pass between items; records already rewritten stay rewritten.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service already has records for are reconciled
                            // here; the current item's status below is set whether or not it has a
                            // record.
                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A downloaded flag stands only if storage is usable and the file
                                // exists. Example: storage unavailable, file present, flag true
                                // gives canUseCache false, so the flag is cleared and changed is
                                // set.
                                if (cacheItem.downloaded && !(canUseCache && activity.isCachedFilePresent(fromUri))) {
                                    // The cached file is gone, so mark the item as not downloaded
                                    activity.cacheService.setDownloaded(fromUri, false);
                                    changed = true;
                                }
                                // A record marked PLAYING or STREAMING is reset to STOPPED when
                                // the service now plays a different track or a different playlist.
                                // Example: the record says STREAMING while the service plays track
                                // 3 and this is track 1, so it becomes STOPPED and the row no
                                // longer shows it as active.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued record starts downloading only when the network is up
                                // and the item is a downloadable, non-live source, using the same
                                // arguments that menu group 12 passes. Queued records on a network
                                // that is down stay queued for a later pass.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentItem)) {
                                    // This item is no longer playing, so mark it as stopped
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Playing and streaming gives STREAMING, playing from a file gives
                            // PLAYING, and paused gives PAUSED. Any other service state leaves the
                            // record as set above. Each of these writes counts as a change, so
                            // every pass redraws the list while the current item plays or is
                            // paused.
                            if (isPlayingThisPlaylist && isCurrentItem) {
                                // Update the file or streaming status of the current item
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded flags are checked, and
                    // playing states are left untouched because there is no current item to
                    // compare with.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.contains(fromUri)
                                    && activity.cacheService.getItem(fromUri).downloaded
                                    && !(canUseCache && activity.isCachedFilePresent(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    final AudioCacheService cacheService = activity.cacheService;
                }
                // With no playlist or no cache service, nothing is touched and the list is not
                // redrawn.
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground. A cancelled task or an unchanged cache
         * leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean ret = (Boolean) result;
            if (!isCancelled() && ret) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns a finished or already-cached download into playback. It reacts only to DOWNLOADED or
     * ALREADY_IN_CACHE broadcasts whose intent carries AUTOPLAY true, and only while a playlist is
     * present. It is registered in onStart and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                    && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // The track is found by its uri. indexOfUri returns -1 when the uri is not in the
                // current playlist, and then nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
                if (index != -1)
                    playTrack(index);
            }
        }
    }

    /**
     * Connection to AudioService. On connect it records the service, updates the seek bar, resumes
     * the blink when paused, reconciles the two playlists, makes the one-time auto-start decision
     * and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is this app's ServiceBinder, and the service instance is taken from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs after the assignment above because updateSeekBar reads audioService.
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // The time display blinks while paused; a service that is already paused when this
                // activity binds gets the blink started here.
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // Adopt the service's playlist if it is the same one; otherwise hand ours to the service
                Playlist p = audioService.getPlaylist();
                // Three cases. If the service holds the same playlist, ours is replaced by its
                // instance. If it holds another non-empty playlist, that one is left alone. If it
                // has none or an empty one, ours is handed over. In the first and third cases
                // startIndex is reset to 0 and auto-play is turned off.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        // From here on both sides share one Playlist object, and the adapter is
                        // pointed at it too.
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Notify the adapter of the replaced playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // Either there is no playlist in the service as yet, or it is empty, so set it
                    // to the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Example: a fresh start with the service stopped plays track 0, and so does a
                // service paused on another playlist. A service already playing, or paused on this
                // playlist, is left as it is.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // The modes are read from preferences first, so the indicators show the persisted
            // choice.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. Each connect switches the service to this activity's cache
     * file and starts a fresh CacheSyncTask, so the list shows the cache state as of each start.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the cache records stored under this activity's file name before any lookups
            // run.
            cacheService.switchCache("Audio309232_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio309232.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingSession = null;
        }
    };

    /**
     * Returns "audio_event", the lower-cased type name with a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Blinks the elapsed-time text. Each tick shows the text when blinkVisible is true and hides
     * it otherwise, then flips the flag; blinkVisible starts false, so the first tick hides it.
     * AudioServiceReceiver starts the timer on Paused and stops it on Playing, Preparing and
     * Stopped, forcing the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException, so callers pass only the three types setTrackAsSound uses.
     */
    private String getTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = Audio309232.this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = Audio309232.this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = Audio309232.this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Builds the share text for an item: the title, then the album, artist and year that are
     * present inside parentheses separated by commas, then the uri for streams. Example: title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". Without a title
     * the uri alone is used, and a null item gives an empty argument. The result always goes
     * through the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlaying += title;
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // A stream gets its uri appended after a space, following the closing parenthesis
                // when there is one.
                if (item.isStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                final String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks for the system write-settings grant that canWriteSettings checks. The request is stored
     * in the pending fields first because the answer arrives later in onActivityResult with
     * request code 50, which then resumes it through setTrackAsSound.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen on this app's own entry.
                        intent.setData(Uri.parse("package:com.welvirex.lagurohani"));
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button, or any button other than OK, drops the pending request
                    // so nothing is left to resume.
                    case DialogInterface.BUTTON_NEGATIVE:
                        // If they canceled ask for permissions, reset these values
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        // If they canceled ask for permissions, reset these values
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            // Dismissing the dialog with back or an outside touch also counts as a refusal.
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // If they canceled ask for permissions, reset these values
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the track as a sound once storage write permission is held, and asks for the permission
     * otherwise. If it is granted, the matching RingtoneManager type is applied at once and the
     * pending fields are cleared. If not, the request stays pending and the permission is
     * requested with the request type as request code, after an explanation dialog when the
     * platform says a rationale is due; onRequestPermissionsResult finishes the job.
     */
    private void setTrackAsSound(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestType) {
                case RINGTONE_TYPE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_TYPE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_TYPE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // An unknown type sets nothing but still clears the pending fields.
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show rationale and request permission
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType holds the requestType stored above, so
                                // onRequestPermissionsResult can map the result code back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio309232.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // If they canceled ask for permissions, reset these values
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                // If they canceled ask for permissions, reset these values
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                                   new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // If they canceled ask for permissions, reset these values
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(explanation).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The checks run in order, and each failure shows a long toast. External storage must be
     * mounted, a playlist must exist, the index must be valid, and the item must not be live. A
     * ringtone also needs a device with a phone, while notification and alarm sounds do not. Only
     * then is SetRingtoneService started with the item, the playlist folder and the type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        // Sorry, can't download a live stream
                        final String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Can't set a ringtone on a device that is not a phone
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String typeName = getTypeName(ringtoneType);
            Toast.makeText(this, Audio309232.this.getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any non-zero online value counts as online.
     */
    private String statusSummary(ShoutcastMetadata meta) {
        String status;
        if (meta.online != 0) {
            status = getString(R.string.metadata_status_online);
        }
        else {
            status = getString(R.string.metadata_status_offline);
        }
        return status;
    }

    /**
     * Null or empty text is ignored. The toast is created once with empty text and reused
     * afterwards, so a quick second message replaces the first instead of waiting behind it.
     */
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
     * True when uri is non-null and differs from lastBadUri. A null lastBadUri makes
     * every non-null value new, and a null argument is never new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Returns false when the cache service is not bound or the uri is null or empty. Otherwise it
     * checks whether the file exists at the path the cache service gives for that uri.
     * CacheSyncTask calls it on its background thread.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Final step of a track info fetch, callable from any thread. It clears the fetch state at
     * once, then on the main handler removes the progress dialog, fills the trackInfo fields and
     * shows TRACK_INFO_DIALOG. The artist, album and year fields are always emptied here, so
     * onPrepareDialog hides those sections.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null metadata and the shared empty instance, compared by reference, both
                    // produce a title without a song line and an empty stream section.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        String line = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Station" and song title "Tune" give "Station",
                            // two line separators, then "Tune", so the song sits on its own line
                            // below a blank one.
                            trackInfoTitle = item.title + line + line + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = statusSummary(metadata);
                        // Five lines, each built from a string resource: online or offline status,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = status +
                            line + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) +
                            line + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                            line + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                            line + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * The progress dialog is the only other dialog this screen shows over the list.
     */
    void hideOtherTopDialogs() {
        removeDialog(GET_TRACK_INFO_DIALOG);
    }

    /**
     * Brings up the track info dialog; showing it again refills it from the trackInfo fields.
     */
    void showTopDialog() {
        showDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Keeps the orientation while the track info dialog shows; closing the dialog unlocks it.
     */
    void lockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasCellularPhone() {
        boolean hasPhone = true;
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            final int phoneType = telephony.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private int activeColor() {
        return activeColor;
    }

    private int inactiveColor() {
        return inactiveColor;
    }

    /**
     * Saves the list scroll and playback position to this activity's private preferences. It
     * stores the first fully visible row, or 0 when the layout manager returns -1 because no row
     * is fully visible, plus the playlist's player state name and current index. refreshList
     * scrolls back to listIndex. commit writes synchronously, so the values are stored before the
     * method returns.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * One tick of the progress loop. It copies the service position in milliseconds to the seek
     * bar and the elapsed text, then schedules the next tick one second later only while the
     * service is playing, so the loop stops by itself on pause or stop. A position of -1 means
     * none is known, and the text then reads 0:00.
     */
    private void updateProgress() {
        if (audioService != null) {
            if (seekBar != null) {
                final int msecsPlayed = audioService.getPosition();
                if (msecsPlayed != -1) {
                    seekBar.setProgress(msecsPlayed);
                    setCurrentTime(TimeFormatter.format(msecsPlayed));
                } else {
                    seekBar.setProgress(msecsPlayed);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    }

    /**
     * Posted through seekBar.postDelayed, so each tick runs on the UI thread; updateSeekBar and
     * updateProgress are the places that schedule it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    /**
     * Refreshes the whole progress area. The seek bar is looked up again on each call because
     * onStop drops the reference. It is enabled only while the service plays this playlist. Once
     * the track is prepared, its maximum becomes the duration in milliseconds and the times and
     * progress are filled in. A title is fetched only when titleView is null. The listener seeks
     * the service only for user drags on this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // playTrack and onStop set titleView to null, so the next call here shows the
                    // new now-playing text; a title already on screen is otherwise left alone.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int msecsPlayed = audioService.getPosition();
                    if (msecsPlayed != -1) {
                        seekBar.setProgress(msecsPlayed);
                        setCurrentTime(TimeFormatter.format(msecsPlayed));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalMsecs = audioService.getDuration();
                    if (totalMsecs != -1) {
                        setTotalTime(TimeFormatter.format(totalMsecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Updates made by code, such as updateProgress calling setProgress, arrive
                        // with fromUser false, so they do not feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the service's playing flag, and updatePlayPauseButtons also
                // checks that this playlist is the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause is shown only when playing is true
     * and the service plays this playlist; play is shown in every other case. The buttons are
     * looked up lazily and skipped if the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingThisPlaylist = false;
        if (playing) {
            if (isPlayingThisPlaylist()) {
                playingThisPlaylist = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs ours; false when either side
     * is null.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Tints the shuffle button active for SHUFFLE and inactive otherwise. Only the non-shuffle
     * cases reset the icon; SHUFFLE keeps whatever drawable the button already shows.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both our playlist and the service's are updated. The service's copy is not shuffled again
     * when it hasSameTracks ours, since ours was just shuffled. The mode is stored under
     * PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameTracks(playlist)) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Uses the same file and key that getShuffleMode reads first, so the choice survives
        // restarts and takes precedence over the playlist's own mode.
        SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Chooses an icon and tint for each repeat mode: OFF shows the plain repeat icon inactive,
     * ONE_TRACK shows the repeat-one icon active, and ALL_TRACKS shows the plain icon active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    imageView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service first, then to our playlist, then to the indicator, and
     * persists it under REPEAT_MODE for getRepeatMode. The options menu passes a null message, so
     * only the toolbar button shows a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity",
            Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Chooses the control colors and applies them. A swatchColor of -1 means the active color is
     * derived from the toolbar theme's primary color; any other value is used as is. The inactive
     * color is derived from the toolbar primary and the active color, or equals the active color
     * when the theme has no toolbar_theme attribute. onCreate calls this with -1, and
     * onToolbarSwatchReady calls it with the contrasting color.
     */
    private void applyThemeColors(int swatchColor) {
        // If swatchColor is -1 and no toolbar theme resolves, activeColor keeps its previous
        // value, which is the initial constant on the first call.
        if (swatchColor == -1) {
            final int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (activityThemeId != 0) {
                int toolbarColor = ThemeUtils.getPrimaryColor(this, activityThemeId);
                activeColor = ThemeUtils.colorOf(toolbarColor);
            }
        }
        else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        final int activityThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (activityThemeId != 0) {
            final int toolbarColor = ThemeUtils.getPrimaryColor(this, activityThemeId);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, activeColor);
        }
        // Buttons, title and times get the active tint. Shuffle and repeat get the inactive tint
        // here, and their update methods retint them according to their mode.
        ImageView buttonView;
        buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor());
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor());
        }
        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(activeColor(), PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(inactiveColor(), PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor());
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309232_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the text in statusText even when the title view is absent, so it can be saved and
     * compared later; the view is looked up lazily.
     */
    private void setTrackTitle(String displayString) {
        statusText = displayString;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(displayString);
        }
    }

    private void setTotalTime(String displayString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(displayString);
        }
    }

    private void setCurrentTime(String displayString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(displayString);
        }
    }

    /**
     * Starts playback of one track. The local current index moves first. The item is read through
     * the adapter, so nothing more happens when there is no adapter or item. When the service is
     * known, our playlist is handed to it, a play intent carries the index, and titleView is
     * cleared so updateSeekBar fetches the new title.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    // We are binding the audio service to this activity
                    serviceStarting = true;
                    // If the service is not yet bound, the same intent is used to bind it, and
                    // onServiceConnected then refreshes the display; serviceStarting is set first
                    // so onStart and onStop see the bind in progress.
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A skeleton
     * playlist with this activity's key, automatic expand mode, the current modes and the class
     * name is set as the manager's current playlist. The intent then names the four resource
     * arrays and the json file and asks for a save after expanding. The refresh progress stays up
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio309232_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.key = "Audio309232/playlist_792367_568430_309232";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.className = getClass().getName();
        Playlist np = pe.build();
        Audio309232_PlaylistManager.setCurrentPlaylist(np);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio309232_track_files);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio309232_track_titles);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio309232_track_descriptions);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio309232_track_types);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309232_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Asks the manager to read the saved json playlist, passing maxAgeMillis through as
     * MAX_AGE_MILLISECS. onCreate passes 0 when a track info dialog was open or being fetched, and
     * one day otherwise; onRestart passes one day. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.LOAD", null,
                Audio309232.this, Audio309232_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309232_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored.
     * Enum.valueOf throws on a stored name that is not a ShuffleMode. The playlist, service and
     * SEQUENTIAL fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Uses the same scheme for repeat mode, with OFF as the default. A stored "ONE_TRACK" gives
     * ONE_TRACK, and nothing stored gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences("com.welvirex.lagurohani.AudioActivity",
                Context.MODE_PRIVATE);
        if (settings != null) {
            String name = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shows the current playlist. The first call creates the adapter with this activity as item
     * click and context menu listener, and later calls swap the playlist into the existing
     * adapter. It then scrolls to the row that savePosition stored.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                    Audio309232.this, Audio309232.this,
                    playlist, R.layout.audio_list_row_audio309232));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Makes the same one-time auto-start decision as onServiceConnected; whichever of the
            // two first finds both playlist and service decides, and the other finds initialLoad
            // already false.
            if (initialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track
     * selected in it when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.PlaylistStore();
                if (!p.isEqualTo(playlist)) {
                    // The service keeps its own playlist when it plays something else; the early
                    // return skips setPlaylist and the startIndex reset.
                    if (!p.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service playlist's index is -1 or no longer matches the item the
                    // service plays, that item is looked up in the new playlist, first by identity
                    // and then by uri, and the index stays -1 when the item is absent. Only a
                    // valid index is written into the new playlist; -1 leaves its own index as it
                    // is.
                    int currentTrack = p.getCurrentIndex();
                    if (currentTrack == -1 ||
                            !AudioItem.sameTrack(p.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Reached when the service playlist equals ours or represents the new one; the new
                // playlist then takes over the service's playback state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // A service with no playlist yet simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A tap on a row plays that row. RecyclerView's NO_POSITION (-1) and any other negative
     * position are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id; unknown ids do nothing. Play, pause and stop
     * go to the service as intents and need it bound. Prev and next move the service when it plays
     * this playlist and otherwise move only our selection. Shuffle and repeat cycle the persisted
     * modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                    // Start or resume playing
                    if (audioService != null) {
                        // Handing over our playlist first makes the play command apply to this
                        // list even when the service held another one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // With no playlist the service is asked for index 0.
                        int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", currentTrack);
                        intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause the player
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Stop playing
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Skip to the previous track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // When this playlist is not the one playing, the arrow only moves the
                    // playlist's current index and redraws the list; nothing starts playing until
                    // play is pressed.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Skip to the next track
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles the mode: SEQUENTIAL becomes SHUFFLE and anything else becomes
                // SEQUENTIAL, each with its own toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each press steps from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode current = getRepeatMode();
                switch (current) {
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
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the track index, which onContextItemSelected reads back through getItemId. The
     * info entry needs an item, the ringtone entry needs a phone, and the other entries follow
     * their enable flags. An invalid index gives an empty menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action by group id, with the track index as item id. Groups 1 to 4 and
     * 6 match the entries built in onCreateTrackContextMenu, and groups 11 to 19 cover cache and
     * playback actions. Every known group counts as handled even when its preconditions fail;
     * other groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Below API level M canWriteSettings is always true. From M on, a missing
                        // grant sends the user to the settings screen first, and onActivityResult
                        // resumes the request.
                        if (canWriteSettings()) {
                            setTrackAsSound(RINGTONE_TYPE, trackIndex);
                        }
                        else {
                            requestWriteSettings(RINGTONE_TYPE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(NOTIFICATION_TYPE, trackIndex);
                        }
                        else {
                            requestWriteSettings(NOTIFICATION_TYPE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            setTrackAsSound(ALARM_TYPE, trackIndex);
                        }
                        else {
                            requestWriteSettings(ALARM_TYPE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = getNowPlayingText(audioItem);
                                // An empty share text falls back to the listening_to format around
                                // the theme name.
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // Only the item is set here. showDialog runs onPrepareDialog for the
                            // progress dialog, and that method starts the actual fetch.
                            trackInfoItem = audioItem;
                            trackInfoScrollY = 0;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Live sources and items that are not downloadable are skipped. With the
                        // cache service bound, the download is requested directly; otherwise an
                        // intent starts it with AUTOPLAY true, and AudioCacheServiceReceiver plays
                        // the track once the matching finished broadcast carries that flag.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                String filename = audioItem.uri;
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", filename);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                // Works like group 11 without playback afterwards: the direct call
                                // passes false as its last argument, and the intent sends AUTOPLAY
                                // false.
                                cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                String filename = audioItem.uri;
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", filename);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 13:
                    if (playlist != null) {
                        // Cancelling needs the bound cache service; without it this action does
                        // nothing.
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String filename = audioItem.uri;
                                cacheService.cancelDownload(filename);
                            }
                        }
                    }
                    handled = true;
                    break;
                case 14:
                    // Groups 14 and 15 both start the chosen track.
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15:
                    // Play the selected track
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                    // Pause the selected track
                    if (audioService != null) {
                        // Pause and stop apply only when the chosen row is the current track of
                        // the playlist the service plays; any other row leaves playback alone.
                        boolean isCurrentTrack = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 17:
                    // Stop playing the selected track
                    if (audioService != null) {
                        boolean isCurrentTrack = playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex);
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    handled = true;
                    break;
                case 18:
                    // Reset the selected track
                    {
                        // Reset rewinds a track. For the track now playing from this playlist, the
                        // service seeks to 0 and, if the cache service is bound, the cached
                        // progress is zeroed. For any other track only the cached progress is
                        // zeroed, which needs the cache service. The list is redrawn only when
                        // something changed.
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                }
                                changed = true;
                            }
                            else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                String filename = audioItem.uri;
                                // Deletion goes to the bound cache service directly, or through a
                                // DELETE intent when the service is not bound.
                                cacheService.deleteAudio(filename);
                            }
                            else {
                                String filename = audioItem.uri;
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", filename);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the screen in a fixed order. The music controls, button listeners and list must
     * exist before refreshList can run. Saved state must be restored before the playlist branch
     * reads showingTrackInfo and the expandable flags. The remaining steps set the volume stream,
     * ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the title
        setToolbarTitle(R.string.Audio309232_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);

            View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Add click listeners to buttons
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

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes never change the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the accent color from the configuration
        if (themeId == -1) {
            themeId = AppColors.getDefaultTheme(this);
        }

        // True when a track info fetch was running at save time, since trackInfoItem is saved only
        // when non-null. Together with showingTrackInfo, it makes the playlist load pass a maximum
        // age of 0.
        boolean wasShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = trackInfoItem != null;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Any saved state, even from a rotation, counts as a continuation, so auto-start is
        // considered only on a fresh creation.
        initialLoad = savedInstanceState == null;

        // Load the playlist from the local filesystem
        if (!Audio309232_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if the playlist is expandable
            this.playlistExpandable = Playlist.isExpandable(Audio309232.this,
                    R.array.Audio309232_track_types,
                    R.array.Audio309232_track_files);
            // The manager is idle here. An expandable playlist is loaded from the saved json with
            // the refresh action kept in the menu, and a plain one is built at once from the four
            // resource arrays with the persisted modes and shown.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || wasShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio309232/playlist_792367_568430_309232";
                Playlist.PlaylistExpander filled = pe.withTracks(this,
                        R.array.Audio309232_track_files,
                        R.array.Audio309232_track_titles,
                        R.array.Audio309232_track_descriptions,
                        R.array.Audio309232_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.className = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        }
        else {
            // The manager is busy here, and its broadcast will deliver the playlist. Only the
            // expandable flags are computed, and only on a fresh start, since a recreation
            // restored them from the bundle.
            if (savedInstanceState == null) {
                // Determine if the playlist is expandable
                this.playlistExpandable = Playlist.isExpandable(Audio309232.this,
                        R.array.Audio309232_track_types,
                        R.array.Audio309232_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // If the playlist is expanding, make sure we show the refresh action
            if (Audio309232_PlaylistManager.isExpanding(this)) {
                // A running expansion shows progress on the refresh item, or stores the request
                // until the menu exists.
                showRefreshButton();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadBanner(Audio309232.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The first pass uses -1, so colors come from the theme; onToolbarSwatchReady may recolor
        // later.
        applyThemeColors(-1);
    }

    /**
     * Once the toolbar swatch is known, it becomes the background of the controls and its
     * contrasting color becomes the new active tint. A swatch of -1 leaves the background alone,
     * and a contrasting value of -1 makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrasting) {
        // Apply the color to the music controls
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(contrasting);
    }

    /**
     * True below API level M. From M on, it is true only when Settings.System.canWrite reports
     * that this app may write system settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }
        return canWrite;
    }

    /**
     * Reconnects everything that onStop released. It reads the player type, binds the playback
     * service unless a bind is pending or done, binds the cache service, and registers the four
     * receivers, each only if not already held. It ends with updateSeekBar, which does little
     * until the service connects and calls it again.
     */
    @Override
    protected void onStart() {
         super.onStart();
        // Get the configured player type
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind the audio playback service to this activity
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The bind intent carries the START action and PLAYER_TYPE 0, the same player type
            // value the play button sends.
            Intent intent = new Intent("com.welvirex.lagurohani.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Playback broadcasts: state, now-playing text, position, track change and errors.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results for this activity's playlist; each action name carries this
            // activity's own prefix.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            // Download and deletion events from the cache service.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Update the displays
        updateSeekBar();
    }

    /**
     * Inflates the options menu. When sharing is enabled, share is pinned to the toolbar with its
     * icon; otherwise it is removed. The refresh item is kept only when needRefreshAction is set,
     * and any progress requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Get the refresh menu item so we can show its action when needed
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the item does not
     * exist yet, the request is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any stored request.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Handles options items. Refresh stores the scroll position and then rebuilds the playlist.
     * The repeat items need a playlist to count as handled. The shuffle items apply their mode
     * without a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                // The share text prefers the service: its now-playing text, unless that is empty
                // or the no_track string, plus the uri for streams. Without a prepared service,
                // the playlist's current item is described instead, and an empty result falls back
                // to the theme name.
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isStream()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.getThemeName(this, themeId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop playing
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Scrolls the list to the current track; when there is none, a toast says so.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the shuffle and repeat submenu items that match the persisted modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode current = getRepeatMode();
                int checkedId;
                switch (current) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves what onCreate restores, under the same keys. The scroll offset is read live from the
     * dialog's scroll view only while the track info dialog shows; otherwise no offset is saved
     * and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is saved on every pause, so refreshList can restore the scroll after any
        // return to this screen.
        savePosition();
        retainingInstance = false;
    }

    /**
     * On return from the background, an expandable playlist is brought up to date from the
     * manager's last status. EXPANDED expands again, SAVED loads the saved file with a one-day
     * maximum age, and other statuses do nothing. AdManager.refresh runs first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio309232_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Stops any running track info fetch and drops the item and service references at the end of
     * the activity's life.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved first unless the
     * manager is already saving or expanding. The sync task is cancelled, both services are
     * unbound, the four receivers are unregistered, cached views are dropped so they are looked up
     * again, and the refresh progress is collapsed.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the updated playlist
        if (playlistExpandable) {
            if (!Audio309232_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is unbound too, since bindService was already called for
        // it.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts; the manager reports completion as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.welvirex.lagurohani.Audio309232.PlaylistManager.action.SAVE", null,
                Audio309232.this, Audio309232_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309232_playlist.json");
        Audio309232_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestWriteSettings. If the
     * grant is now present and a request is pending, setTrackAsSound continues and may still ask
     * for storage permission; without the grant the pending request is dropped. Every code also
     * reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setTrackAsSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                // Settings change permission was denied
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type from setTrackAsSound. A granted first result sets the
     * pending track as that sound; an empty result array or a denial does nothing. Any other code
     * goes to the superclass. The pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE: {
                //If the permission is granted, set the ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case NOTIFICATION_TYPE: {
                //If the permission is granted, set the notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case ALARM_TYPE: {
                //If the permission is granted, set the alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default: {
                //For other request codes, call default behavior
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Creates each managed dialog once per id, and onPrepareDialog refreshes it before each
     * showing. The info dialog's view is kept in trackInfoView, and OK or cancel marks the dialog
     * closed and releases the orientation lock set by lockOrientation. Cancelling the progress
     * dialog during a running fetch stops the fetch and removes the dialog, so the next request
     * builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio309232.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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

    /**
     * Runs before every showDialog. For the info dialog it fills in the title, using
     * track_has_no_title when the title is empty, and shows each of the artist, album, year,
     * stream and description sections with its heading and divider only when its text is
     * non-empty. For the progress dialog it starts the fetch that later leads to
     * showTrackInfoDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled in when showingTrackInfo is false, so the dialog keeps the content
            // from its last showing.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutCastHeading != null) {
                        shoutCastHeading.setVisibility(View.GONE);
                    }
                    if (shoutCastLine != null) {
                        shoutCastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG) {
            // Copied to a final local because the callbacks below capture it, and trackInfoItem is
            // cleared as fetches end.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // Live streams get Shoutcast metadata only when the uri is new by
                    // isNewUri; otherwise the dialog opens with empty metadata.
                    if (isNewUri(item.uri)) {
                        trackInfoItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new ShoutcastMetadataCallback(Audio309232.this, item));
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(item, ShoutcastMetadata.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Whichever task finishes clears the fetch state before handing the result to
                    // TrackInfoReadyListener.
                    InfoListener callback = new InfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            new TrackInfoReadyListener(Audio309232.this, item).onTrackInfo(info);
                        }
                    };
                    // Packaged assets are opened through AssetManager.openFd, relative to the
                    // playlist folder when one is set: folder "tracks" and uri "a.mp3" give
                    // "tracks/a.mp3". A missing asset throws IOException, and ShowTrackInfoTask is
                    // posted instead.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filepath = item.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            final String folderRelativePath = playlist != null ? playlist.folder : null;
                            if (folderRelativePath != null && !"".equals(folderRelativePath)) {
                                filepath = folderRelativePath + "/" + filepath;
                            }
                            AssetManager am = getAssets();
                            assetTask.execute(new AssetFileDescriptor[]{am.openFd(filepath)});
                        }
                        catch (IOException e) {
                            // The file does not exist
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(Audio309232.this, item));
                            }
                        }
                    }
                    else {
                        // Other non-live items are read by FileInfoTask from their uri.
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        trackInfoTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no item there is nothing to fetch, and the progress dialog is removed in a
                // post, after onPrepareDialog has returned, with the failure toast.
                if (handler != null) {
                    showingTrackInfo = false;
                    handler.post(new TrackInfoFailedTask(Audio309232.this));
                }
            }
        }
    }

    /**
     * Receives playback broadcasts and ignores all of them unless the service plays this playlist.
     * STATE_CHANGED drives the buttons, seek bar, blink and title for each state and then redraws
     * the list. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title,
     * and ERROR shows its message as the title. TRACK_CHANGED is registered but causes no update
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
                    int playerType = intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; Enum.valueOf throws on null
                    // or on an unknown name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Playing:
                            Audio309232.this.updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Preparing shows the new title and the pause button early and resets
                        // progress to 0:00 before a duration is known.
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
                            setCurrentTime("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            // onStop drops seekBar, so it may have to be looked up again here.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // A real title is cleared on stop, while the no_track text is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position extra defaults to 0 when absent.
                        int pos = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                }
                else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // is replaced by an empty title unless the current title is unset or shows
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)
                        && "com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
                    // Only ERROR reaches here, because the first test excludes TRACK_CHANGED.
                    String errorText = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Receives playlist manager results. LOADED and EXPANDED install the manager's current
     * playlist with the persisted modes, sync it into the service and redraw the list; LOADED also
     * saves it back and resumes the pause blink. NOT_LOADED falls back to expansion. An ERROR
     * whose status is ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is computed before playlist is replaced below, so it compares the
                // service's playlist with the playlist this activity held before the load. It is
                // true when the service has no playlist yet or already plays the old one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null playlist from the manager leaves everything as it was.
                Playlist np = Audio309232_PlaylistManager.getCurrentPlaylist();
                if (np != null) {
                    playlist = np;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with the modes just applied, is written back through
                    // the manager right away.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // updateSeekBar does not start the blink, so a service that is paused on this
                    // playlist gets it started here.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, it is rebuilt from the resource arrays with
                // SAVE_AFTER_EXPANDING set.
                expandPlaylist();
            } else if ("com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist np = Audio309232_PlaylistManager.getCurrentPlaylist();
                if (np != null) {
                    playlist = np;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress is hidden even when the manager returned no playlist.
                Audio309232.this.hideRefreshButton();
            } else if (!"com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.welvirex.lagurohani.Audio309232.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name, or valueOf throws; statuses
                    // other than ERROR_EXPANDING are ignored.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio309232.this.hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
