/*
 * Runs a screen that lists audio tracks, drives playback through a bound AudioService and keeps
 * per-track download state in sync with a bound AudioCacheService. User actions from the control
 * buttons, the list, the context menu and the options menu become intents sent to those services.
 * Progress, title and button state are updated from the services' broadcasts. onStart binds both
 * services and registers four broadcast receivers, and onStop undoes all of it, so broadcasts are
 * only handled while the screen is started. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved through Audio309230_PlaylistManager, whose results arrive
 * as broadcasts. Shuffle and repeat modes live in shared preferences, and the track-info and
 * set-as-sound features run multi-step dialog and permission flows that carry their state in
 * fields.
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
 * Implements the click, list-item and list context-menu callbacks itself, so the buttons, the
 * PlaylistAdapter rows and their context menus all report straight to this activity.
 */
public class Audio309230 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Null until cacheConnection connects. Context actions that need it fall back to sending an
     * intent to AudioCacheService when it is null, except cancelling a download, which then does
     * nothing.
     */
    private AudioCacheService cacheService;

    /**
     * Title color from onToolbarSwatchReady, painted as the background of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Taken from the binder in playbackConnection and set back to null in onDestroy. It is not
     * cleared on disconnect, so many callers check isPlayingOurPlaylist or a null test instead of
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when its field is null, then
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Text shown in the track-info dialog (id 2). fillTrackInfo writes these fields, and they are
     * saved and restored through the instance-state bundle so the dialog can be redrawn after
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog, but only when the description section is shown.
     */
    int trackInfoScrollY;

    /**
     * Compared by isNewUri. Volatile because it is read from several call paths, and it
     * round-trips through the saved state under its own bundle key.
     */
    volatile String lastBadUri;

    /**
     * Last text handed to setTrackTitle. It is saved with the instance state, and the Stopped and
     * NOW_PLAYING_TEXT_CHANGED handlers compare it to the no_track string.
     */
    private String statusText;

    /**
     * Inflated once when dialog 2 is created. onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched: set from the context menu before dialog 3 is shown and
     * cleared when the fetch ends or fails. It is saved as a parcelable, and a non-null restored
     * value makes onCreate load the playlist with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. Cancelling dialog 3 and onDestroy both cancel it and null it.
     */
    TrackInfoTask pendingTrackInfoTask;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * initialLoad is true only on a fresh creation. playlistExpandable says the track list must go
     * through the playlist manager. needRefreshAction keeps the refresh menu item.
     * startProgressWhenReady records a refresh animation that was asked for before the menu item
     * existed.
     */
    private boolean initialLoad,
        needRefreshAction,
        playlistExpandable,
        retainingInstance,
        startProgressWhenReady;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel both clear it.
     */
    boolean showingTrackInfo;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnectionHolder pendingCacheRequest;
    /**
     * A new task is started on every cache connection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * This screen's list. It may be swapped for the service's own instance when both match, or for
     * the playlist manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;

    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private MenuItem refreshMenuItem;

    /**
     * -1 means unset. onCreate replaces it with AppColors.getDefaultTheme.
     */
    int themeId = -1;

    /**
     * -1 means no request is pending. The type is 1 for ringtone, 2 for notification sound and 3
     * for alarm, and it doubles as the permission request code. The action is the playlist index
     * to use once the permission arrives.
     */
    private int pendingRequestType = -1, pendingRequestAction = -1;
    private PlayerType streamingPreference = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * ARGB colors with a fixed starting value. applyColors replaces both before the controls are
     * tinted.
     */
    private int themeColor = 0xDFFFFFFF, inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound is true from onServiceConnected until disconnect or onStop. serviceStarting is
     * set when a bind is requested and cleared only in onStop, so together they stop onStart from
     * binding twice. The show flags gate which context-menu entries are offered and acted on.
     */
    private boolean cacheServiceBound, serviceBound = false, serviceStarting = false,
           showRingtoneMenu = true, showNotificationMenu = true,
            showAlarmMenu = true, showOtherMenu = true,
            showShareButton = true, blinkVisible = false;

    /**
     * Created without a looper argument, so it posts to the thread that builds the activity, the
     * main thread. Dialog work from background callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    private static boolean sAutoStart = true;
    /**
     * Static, so it is shared by every instance of this activity. isParentReachable queries it.
     */
    private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio309230_activity_title);
   }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text for one item. For title "Song", artist "A", no album and year "1999" the
     * inner text is "Song (A, 1999)". For a stream, a space and the uri follow. A titleless item
     * falls back to its bare uri, and a null item to "". The result is always passed through the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                boolean includeArtist, includeAlbum, includeYear;
                String artist = item.artist, album = item.album, year = item.year;
                includeArtist = artist != null && artist.length() > 0;
                includeAlbum = album != null && album.length() > 0;
                includeYear = year != null && year.length() > 0;

                // Parentheses appear only when at least one of artist, album or year is non-empty,
                // and commas go only between the parts that are present.
                if (includeArtist || includeAlbum || includeYear) {
                    text += " (";
                    if (includeArtist) {
                        text += artist;
                        if (includeAlbum) {
                            text += ", " + album;
                        }
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeAlbum) {
                        text += album;
                        if (includeYear) {
                            text += ", " + year;
                        }
                    } else if (includeYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A stream's uri is appended after the title text so shared text names the source.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            } else {
                text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * On connect, takes the service from the binder's serviceReference, syncs the seek bar, and
     * reconciles the service's list with this screen's list before restoring the shuffle and
     * repeat icons.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service makes the current-time text blink right away, before any state
            // broadcast arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service accepts our list without auto-play. startIndex is reset so
                // playback begins from the list's own current index.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // initialLoad is true only on a fresh creation. Clearing it here means a later
                // reconnect, such as after onStop and onStart, never restarts playback. As in
                // refreshPlaylistView, the first track plays only when the service is idle, or
                // paused on a different playlist.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(0);
                    }
                    initialLoad = false;
                }
            }

            // Icons follow the saved modes, since getShuffleMode and getRepeatMode read shared
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache to this activity's data file as soon as the cache service connects, then
     * reconciles the cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Each audio screen uses its own cache data file, so switching must happen before the
            // sync task reads entries.
            cacheService.switchCache("Audio309230_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads its activity from this field in the background, so it is set before
            // execute.
            cacheSyncTask.activity = Audio309230.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingCacheRequest = null;
        }
    };

    /**
     * False while the cache service is not connected and for a null or empty uri. Otherwise it
     * checks whether the file at the path the cache maps the uri to exists.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns a Boolean telling
     * whether any entry changed. It reads the activity's fields directly, and onStop cancels it
     * before the services are unbound.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio309230 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean useCache, streamFallback;

                // Off Wi-Fi, useCache is false, so every entry marked downloaded is marked not
                // downloaded. On Wi-Fi only entries whose file is gone are.
                useCache = NetworkState.isWifi();
                // Queued downloads are started only when some network connection exists.
                streamFallback = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isOurPlaylist, isCurrentAudio;

                    AudioItem current;

                    // When the service plays another list, current becomes the empty item so no
                    // track here counts as the current one.
                    isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    if (isOurPlaylist) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    String uri;
                    CacheItem item;
                    CacheItem.CacheState status;

                    // Checking isCancelled each pass lets onStop end a long list walk early.
                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            isCurrentAudio = audioItem.isSameAs(current);
                            if (activity.cacheService.contains(uri)) {
                                item = activity.cacheService.getItem(uri);
                                // a downloaded entry whose file can no longer be used is marked as not downloaded
                                if (item.downloaded && !(useCache && activity.cachedFileExists(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    result = true;
                                }

                                status = item.state;
                                // A QUEUED entry is started again for downloadable, non-live items
                                // with both download flags false, the same call the plain download
                                // menu entry makes.
                                if (streamFallback && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING)) {
                                    if (!isOurPlaylist || !isCurrentAudio) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track takes its mark from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the mark as it is.
                            if (isOurPlaylist && isCurrentAudio) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the downloaded-file check runs, since no
                    // track can be current.
                    int count = activity.playlist.size();
                    String uri;

                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem audioItem = activity.playlist.getItem(ix);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(useCache && activity.cachedFileExists(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.cacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // Runs on the main thread. The list is redrawn only when an entry changed and the task
            // was not cancelled, for example by onStop.
            boolean result = ((Boolean)o).booleanValue();
            if (!isCancelled()) {
                if (result && activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action and the item id carries the playlist position.
     * onContextItemSelected reads both back. Track info is offered only for a non-null item, and
     * ringtone only on devices with telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showOtherMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons. Transport commands go to AudioService as intents that
     * name its own class, so they act even on a service that is already running.
     */
    @Override
    public void onClick(View v) {
        final int id;
        Intent intent;

        if (v != null) {
            id = v.getId();
            if (id == R.id.play) {
                // Play first hands our list to the service, then asks it to play the list's
                // current index, or 0 with no list, using player type 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    int playerType = 0;

                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", playerType);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds our list, it moves to the previous track. Otherwise only
                // this list's current index moves and the rows are redrawn, with nothing played.
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and any other mode counts as sequential,
                // then shows a toast naming the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                switch (mode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Acts on the context-menu group chosen in onCreateTrackContextMenu, using the item id as the
     * playlist position. An id of -1 and unknown groups go to the base class. Every handled group
     * reports true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int id;
        boolean handled;

        id = menuItem.getItemId();
        if (id != -1) {
            switch (menuItem.getGroupId()) {
                case 1: {
                    // Set-as-sound entries run in two stages: the system write-settings permission
                    // first if needed, through onActivityResult, then the storage permission, then
                    // setItemAsSound.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, id);
                        } else {
                            requestWriteSettingsThenSet(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, id);
                        } else {
                            requestWriteSettingsThenSet(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, id);
                        } else {
                            requestWriteSettingsThenSet(3, id);
                        }
                    }
                    break;
                }
                // Shares the item's text as plain text. The theme-name fallback applies when the
                // built text is empty.
                case 4: {
                    if (showOtherMenu) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                String nowPlaying = buildNowPlayingText(item);
                                if (nowPlaying.length() == 0) {
                                    String name = AppColors.getThemeName(this, themeId);
                                    nowPlaying = getString(R.string.listening_to, name);
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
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
                    break;
                }
                // Remembers the item and shows the progress dialog. onPrepareDialog for id 3
                // starts the actual fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            item.source.isLive();
                            trackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Download and play: when the cache service is not bound, an intent with AUTOPLAY
                // true is sent instead. AudioCacheServiceReceiver plays a track only when a
                // DOWNLOADED or ALREADY_IN_CACHE broadcast carries AUTOPLAY true.
                case 11: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Download only, with the same fallback intent but AUTOPLAY false.
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service and has no intent fallback.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both just play the track at the position.
                case 14: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop (group 17) act only when the position is the current track of our
                // list in the service, and also turn auto-play off.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean isOurPlaylist;
                        isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean isOurPlaylist;
                        isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Restart from the beginning: the current track of our list in the service is
                // sought to 0. Any other track only has its stored progress zeroed in the cache.
                // Rows are redrawn when either happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean isOurPlaylist;
                        boolean progressReset = false;
                        isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (isOurPlaylist && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            progressReset = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            progressReset = true;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached audio directly, or through a DELETE intent when the cache
                // service is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(id);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(item.uri);
                            } else {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Moves this list's current index, then, if the adapter has an item there and the service
     * exists, hands the list over and starts the track. trackTitleView is nulled so the next
     * updateSeekBar sets the title again. If not yet bound, the same intent is used to bind, with
     * the seek bar updated on connect.
     */
    private void playTrackAt(int position) {
        AudioItem item = null;
        PlaylistAdapter adapter;

        if (playlist != null) {
            // The index moves even when nothing is played, so the list highlights the choice.
            playlist.setCurrentIndex(position);
        }

        adapter = (PlaylistAdapter) playlistView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", position);
                startService(intent);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list isSameAs ours, whatever the playback state.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only the three RingtoneManager types are valid. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String message = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                message = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                message = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                message = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return message;
    }

    /**
     * Hands one item to SetRingtoneService when external storage is mounted, the index is valid,
     * the item is not a live stream, and, for a ringtone, the device has telephony. Each failed
     * check shows its own toast. The outcome comes back as SetRingtoneReceiver broadcasts.
     */
    private void setItemAsSound(final int type, int index) {
        String state = Environment.getExternalStorageState();

        AudioItem item = null;
        Intent intent;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dialogs are made once per id and reused by showDialog until removeDialog. onPrepareDialog
     * runs before every showing and does the filling and fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState reach into it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one and prepares it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    // Shows the section's heading, line and text when the value is non-empty; returns true if the text was set.
    private boolean bindTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Any of the three views may be missing from the layout, and each is skipped when null.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        boolean textSet = false;

        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
                textSet = true;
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
        return textSet;
    }

    /**
     * Dialog 2 is filled from the saved track-info fields. Dialog 3 starts the fetch whose
     * listener later shows dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The guard skips filling when the dialog is not meant to be shown or its view was
            // never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                bindTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                        trackInfoShoutcast);
                // The saved scroll is reapplied only when the description shows, and it is posted
                // so it runs after the dialog lays out.
                if (bindTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text,
                        trackInfoDescription)) {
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
            }
        } else if (id == 3) {
            // Reads the item chosen in the context menu, or restored from saved state.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live item, metadata is fetched only when isNewUri accepts its uri.
                // Otherwise the dialog opens at once with empty metadata.
                if (item.source.isLive()) {
                    if (isNewUri(item.uri)) {
                        trackInfoItem = item;
                        // pendingTrackInfoTask holds the task so cancelling dialog 3 or onDestroy
                        // can stop the fetch.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio309230$16(this, item));
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        handler.post(new Audio309230$18(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    // The tasks report on the main thread, where Audio309230$17 fills and shows dialog 2.
                    InfoListener tagListener = new Audio309230$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(tagListener);
                        pendingTrackInfoTask = task;
                        try {
                            String uri = item.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            String folder = playlist != null ? playlist.folder : null;
                            // For folder "tracks" and uri "a.mp3" the asset path is
                            // "tracks/a.mp3". A null or empty folder uses the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTrackInfoTask = null;
                            trackInfoItem = null;
                            handler.post(new Audio309230$19(this));
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(tagListener);
                        pendingTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // With no item to fetch, the progress dialog is removed on a later pass of the
                // main loop, after this callback returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The share item is forced onto the toolbar with its icon when sharing is enabled, and removed
     * otherwise. The refresh item is kept only when needRefreshAction, and an animation deferred
     * by startRefreshAnimation starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled here fall through to the base class, since handled is false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        Intent intent;
        int itemId = menuItem.getItemId();

        switch (itemId) {
            // Repeat choices from the menu need a list and pass no toast text.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls to the current track, or toasts when there is no list or no current
                // index (-1).
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position before expanding so the reloaded list can return to
                // it.
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text when a track is prepared. A null, empty or
            // no_track text counts as nothing, and a stream adds its uri. Otherwise the list's
            // current item is used, through buildNowPlayingText.
            case R.id.share: {
                String playingText = null;
                if (audioService != null && audioService.isPrepared()) {
                    playingText = audioService.getNowPlayingText();
                    if (playingText == null || playingText.length() == 0 ||
                            playingText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    } else {
                        playingText = getString(R.string.listening_to, playingText);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isStream()) {
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += item.uri;
                    }
                } else if (playlist != null &&
                         playlist.getCurrentIndex() != -1) {
                    playingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playingText == null) {
                    playingText = "";
                }

                // With nothing playing and no current item, the share text falls back to
                // listening_to formatted with AppColors.getThemeName(themeId).
                if (playingText.length() == 0) {
                    String name = AppColors.getThemeName(this, themeId);
                    playingText = getString(R.string.listening_to, name);
                }
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the radio items that match the saved shuffle and repeat modes each time the menu
     * opens. An unknown repeat mode checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int radioItemId;
                switch (mode) {
                    case OFF: {
                        radioItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        radioItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        radioItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        radioItemId = R.id.repeat_mode_off;
                        break;
                    }
                }
                menuItem = subMenu.findItem(radioItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reads REPEAT_MODE from the shared preferences file, OFF when absent. Enum.valueOf throws on
     * a stored name that is not a constant. A null result would fall back to the list, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Switching to SHUFFLE reshuffles our list. The service's list is shuffled too unless it
     * hasSameTracks ours, so one list is not shuffled twice. The mode is committed synchronously
     * to the shared preferences. A null or empty message means no toast, which is what the menu
     * callers pass.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceList.hasSameTracks(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode to the service, whichever list it holds, and to our list, repaints the icon
     * and commits REPEAT_MODE synchronously. Menu callers pass a null message and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.welvirex.lagurohani.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * From Android 6.0 (API 23) writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Older versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A device with no TelephonyManager is treated as having a phone. PHONE_TYPE_NONE marks a
     * device without telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request first, because the permission answer arrives later in
     * onRequestPermissionsResult, which only knows the request code. With the permission already
     * granted, the sound is set at once and the pending request cleared.
     */
    private void requestStoragePermissionThenSet(int operation, int index) {
        pendingRequestType = operation;
        pendingRequestAction = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the user first sees an explanation. OK then
            // asks for the permission and Cancel or dismissing drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestAction = -1;

                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending type (1 to 3), which
                                        // onRequestPermissionsResult maps back to a sound type.
                                        ActivityCompat.requestPermissions(Audio309230.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestAction = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestAction = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, operation);
            }
        } else {
            switch (operation) {
                case 1: {
                    setItemAsSound(RingtoneManager.TYPE_RINGTONE, index);
                    break;
                }
                case 2: {
                    setItemAsSound(RingtoneManager.TYPE_NOTIFICATION, index);
                    break;
                }
                case 3: {
                    setItemAsSound(RingtoneManager.TYPE_ALARM, index);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingRequestType = -1;
            pendingRequestAction = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult then continues the chain. Cancel or dismissing clears the
     * pending request.
     */
    private void requestWriteSettingsThenSet(int operation, int index) {
        pendingRequestType = operation;
        pendingRequestAction = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            pendingRequestType = -1;
                            pendingRequestAction = -1;

                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.welvirex.lagurohani"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            pendingRequestType = -1;
                            pendingRequestAction = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestAction = -1;
                }
            });
    }

    /**
     * The settings screen reports no grant in its result, so canWriteSettings is checked again. If
     * allowed and a request is still pending, the storage-permission step runs next. Otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestAction != -1) {
                    requestStoragePermissionThenSet(pendingRequestType, pendingRequestAction);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 set the ringtone, notification or alarm sound for the stored index when the
     * first result is a grant. The pending request is cleared afterwards in every case, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_RINGTONE, pendingRequestAction);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_NOTIFICATION, pendingRequestAction);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(RingtoneManager.TYPE_ALARM, pendingRequestAction);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestAction = -1;
    }

    /**
     * Metadata counts only when it is not the shared empty instance, compared by reference. The
     * song title then goes two line separators below the item title. Artist, album and year are
     * always blank here, and the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastMetadata metadata) {
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // One line each: online or offline (any non-zero online value counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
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
     * Clears the fetch state at once, then on the main thread swaps the progress dialog for the
     * filled track-info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        pendingTrackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    // Drops the finished track-info fetch, as showTrackInfo does (used by Audio309230$17 and $18).
    void clearPendingTrackInfo() {
        pendingTrackInfoTask = null;
        trackInfoItem = null;
    }

    // A newly filled track-info dialog opens scrolled to its top.
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    // The player's title and times follow AudioService's broadcasts, so nothing is redrawn here.
    void updatePlayingTrackInfo() {
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showChoiceDialog(String prompt, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * One Toast is made lazily and reused, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Play hides and pause shows only when playing is true and the service holds our list. For
     * example, playing another screen's list still shows Play here.
     */
    private void updateControlButtons(boolean playing) {
        boolean isOurPlaylist = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isOurPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isOurPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null is never new. Any other value is new when it differs from lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means use the toolbar theme's primary color. The inactive color is derived
     * from that primary and the chosen color. Buttons and times get the theme color, and shuffle
     * and repeat start inactive until their update methods repaint them.
     */
    private void applyColors(int backgroundColor) {
        int res;

        if (backgroundColor == -1) {
            res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.themeColor = ThemeUtils.colorOf(ThemeUtils.getPrimaryColor(this, res));
            }
        } else {
            this.themeColor = backgroundColor;
        }

        this.inactiveColor = this.themeColor;
        res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, res),
                    this.themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        ImageView btn = (ImageView) findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
    }

    /**
     * The order matters: the control stub is inflated before its buttons are looked up, and the
     * recycler and layout manager exist before any playlist path calls refreshPlaylistView. Saved
     * state is restored before initialLoad and the load choice are decided.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio309230_activity_title);

        ViewStub controlStub;

        controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            controlStub.setInflatedId(View.NO_ID);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton)findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton)findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        boolean restored = false;

        // Resolves the unset theme id before anything formats text with it.
        if (themeId == -1) {
            themeId = AppColors.getDefaultTheme(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restored = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh creation may start playback automatically, through refreshPlaylistView or
        // playbackConnection.
        initialLoad = savedInstanceState == null;

        // When the playlist manager is idle, an expandable list is loaded from its saved file in
        // the background, and a plain list is built here from the resource arrays and shown at
        // once.
        if (!Audio309230_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio309230_track_types, R.array.Audio309230_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // A restored or showing track-info dialog passes a max age of 0. Otherwise the max
                // age is one day.
                if (showingTrackInfo || restored) {
                    maxAge = 0;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // The same key string is given to the expander in expandPlaylist.
                expander.key = "Audio309230/playlist_792367_568430_309230";
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio309230_track_files,
                        R.array.Audio309230_track_titles,
                        R.array.Audio309230_track_descriptions,
                        R.array.Audio309230_track_types);

                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built list starts with the saved modes so the icons and service agree with
                // the preferences.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();

                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the list arrives later through PlaylistManagerReceiver. A
            // fresh start only works out whether the list is expandable, and a running expansion
            // shows the refresh animation.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio309230_track_types, R.array.Audio309230_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio309230_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Plays the downloaded track when a download or cache hit reports AUTOPLAY and its uri is in
     * our list. A uri not in the list (index -1) is ignored.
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
                    playTrackAt(index);
            }
        }
    }

    /**
     * Stopping also forces the time back to visible, since a blink may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks the seek bar up again if it was dropped in onStop, then zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only while the service holds our list, so broadcasts about another screen's playback
     * leave this screen alone. Each state change also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingOurPlaylist()) {
                if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
                    String stateStr = intent.getStringExtra(
                            "com.welvirex.lagurohani.extra.STATE");
                    intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant, or valueOf throws.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                    switch (state) {
                        // Preparing shows the service's now-playing text and the Pause button and
                        // zeroes the progress.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the progress and shows Play. The title is blanked unless
                        // it already shows no_track.
                        case Stopped: {
                            resetSeekBar();
                            updateControlButtons(false);
                            stopBlinking();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Playing restarts the progress updates through updateSeekBar.
                        case Playing: {
                            updateSeekBar();

                            updateControlButtons(true);
                            stopBlinking();
                            break;
                        }
                        // Paused shows Play and makes the current time blink.
                        case Paused: {
                            updateControlButtons(false);
                            startBlinking();
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same unit as the seek bar's max, which
                        // updateSeekBar sets from getDuration.
                        int position = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A stopped service with a title other than
                    // no_track shows blank instead of the new text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)) {
                    // do nothing
                } else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    /**
     * Both ringtone results are received but change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track when it matches.
    private void mergePlaylistIntoService(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.PlaylistStore();
                // If the service's list is equal to our current list, no index repair is needed.
                // If it is a different list altogether, the service keeps it and nothing is handed
                // over.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the item is looked up in the new list by identity, then by
                    // uri, and the index is applied only if it is valid there.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state before it replaces the
                // service's list.
                newList.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Takes results from Audio309230_PlaylistManager. LOADED and EXPANDED adopt its list with the
     * saved modes and merge it into the service. NOT_LOADED starts an expansion, and
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;

                // Decided before the list is replaced: the service is updated only if it holds no
                // list or one the same as the old list.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio309230_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A freshly loaded list is saved back, so its file is rewritten with the saved
                    // modes.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;

                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio309230_PlaylistManager.getCurrentPlaylist();

                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistIntoService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The animation stops whether or not the manager supplied a list.
                stopRefreshAnimation();
            } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default: {
                            // do nothing
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A title color of -1 leaves the controls background unchanged. The background color is passed
     * through, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor,
                                        int backgroundColor) {

        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(backgroundColor);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any info fetch so its callbacks do not act on a destroyed activity, and drops
        // the service reference.
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list scroll and playback state each time the screen leaves the foreground.
        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * For expandable playlists only: an EXPANDED status re-expands, and SAVED reloads with a max
     * age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio309230_PlaylistManager.getStatus(this);
            // EXPANDED re-expands, and SAVED reloads with a max age of one day. Any other status
            // does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, which is what lets onCreate see a
        // restored fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        View scrollView;
        // The scroll is captured only while the info dialog shows. Otherwise the key is absent and
        // restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player-type preference is reread every time the screen starts.
        streamingPreference = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed. The START action intent
        // carries player type 0.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;

            Intent intent = new Intent("com.welvirex.lagurohani.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound with AudioService; cacheConnection then runs the cache sync.
        if (!cacheServiceBound) {
            // Stores bindService's result, so a failed bind is retried on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            intentFilter.addAction(
                    "com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.welvirex.lagurohani.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.welvirex.lagurohani.Audio309230.PlaylistManager.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Syncs the progress with whatever the already bound service is doing.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable &&
                !Audio309230_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since it calls
        // cacheService from the background.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbinds even a bind still in progress, and clears both flags so the next onStart binds
        // again.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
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

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping the cached views makes setTrackTitle and updateSeekBar look them up again after
        // restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
     * animation.
     */
    private void startRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The list is handed to the manager through its static setter before the SAVE intent starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.SAVE",
                null, this, Audio309230_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309230_playlist.json");
        Audio309230_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The max age is passed through to the manager, which decides from it how old a saved file may
     * be. Results arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.LOAD",
                null, this, Audio309230_PlaylistManager.class);

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309230_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Sets an expander with no tracks as the manager's current list, passes the resource array ids
     * to fill it, asks for a save afterwards, and shows the refresh animation until
     * PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309230.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio309230_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio309230/playlist_792367_568430_309230";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();
        Audio309230_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309230_track_files);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309230_track_titles);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309230_track_descriptions);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309230_track_types);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", "Audio309230_playlist.json");
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and later only swaps its list. It restores the scroll saved by
     * savePlaybackPosition, and on a fresh creation may start the first track. Whichever of this
     * and playbackConnection first finds both list and service clears initialLoad.
     */
    private void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this, this,
                        this, playlist, R.layout.audio_list_row_audio309230));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int scrollPosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollPosition);
                }
            }

            if (initialLoad && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Starts the first track only when the service is stopped, or paused on a
                // different list, so an ongoing session is not interrupted.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the theme color. Any other mode shows
     * the plain icon in the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleBtn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS shows the plain repeat icon in the
     * theme color, and OFF shows it in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatBtn = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            switch (mode) {
                case OFF: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), to this
     * activity's own preferences under listIndex. With a list, it also saves its player state and
     * current track.
     */
    private void savePlaybackPosition() {
        int pos = -1;
        if (layoutManager != null) {
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Refreshes the progress once a second by reposting itself while the service plays, and stops
     * reposting once playback stops or pauses. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, so it blinks while
     * paused.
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
     * Looks the seek bar up on every call. It is enabled only while the service holds our list.
     * The max comes from the duration, and the title is set if the view was dropped. A new change
     * listener is attached each time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);

                        setCurrentTimeText(TimeFormatter.format(pos));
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
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service holds our list.
                        // Programmatic progress updates are ignored.
                        if (fromUser) {
                            if (audioService != null) {

                                if (isPlayingOurPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updateControlButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state still carries the
     * title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up lazily and cached. A missing view silently skips the update, as in
     * setTotalTimeText.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

}
