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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that shows and plays an audio playlist.
 */
public class Audio309219 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed-dialog ID for the track info dialog. onCreateDialog inflates its view and
     * onPrepareDialog fills the sections from the trackInfo fields each time it is shown.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;

    /**
     * Managed-dialog ID for the indeterminate progress dialog. Showing it is what starts a track
     * info fetch, because onPrepareDialog launches the task for pendingTrackInfoItem.
     */
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for startActivityForResult to the system write-settings screen.
     * onActivityResult matches it to resume a parked ringtone request.
     */
    private static final int ACTION_SETTINGS_MANAGE_WRITE_SETTINGS = 50;

    /**
     * The three set types are also used as permission request codes, and
     * onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int RINGTONE_SET_TYPE = 1;

    private static final int NOTIFICATION_SET_TYPE = 2;

    private static final int ALARM_SET_TYPE = 3;

    /**
     * Context-menu group IDs. onContextItemSelected picks the action from the group ID and reads
     * the track index from the item ID, so each entry must be added with the index as its item ID.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;

    private static final int NOTIFICATION_CONTEXT_MENU_GROUP_ID = 2;

    private static final int ALARM_CONTEXT_MENU_GROUP_ID = 3;

    private static final int SHARE_CONTEXT_MENU_GROUP_ID = 4;

    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;

    /**
     * The download, cancel, playback, reset and delete groups are handled in
     * onContextItemSelected, but onCreateTrackContextMenu in this class only adds the info,
     * ringtone, notification, alarm and share groups.
     */
    private static final int DOWNLOAD_CONTEXT_MENU_GROUP_ID = 11;

    private static final int DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID = 12;

    private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = 13;

    private static final int PLAY_CONTEXT_MENU_GROUP_ID = 14;

    private static final int PLAY_FROM_BEGINNING_CONTEXT_MENU_GROUP_ID = 15;

    private static final int PAUSE_CONTEXT_MENU_GROUP_ID = 16;

    private static final int STOP_CONTEXT_MENU_GROUP_ID = 17;

    private static final int RESET_PROGRESS_MENU_GROUP_ID = 18;

    private static final int DELETE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * File name handed to the playlist manager for the LOAD, EXPAND and SAVE actions, so all three
     * work on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio309219_playlist.json";

    /**
     * Named preferences file for the repeat and shuffle modes. It is separate from the activity's
     * getPreferences file, which holds the list position and player state.
     */
    private static final String PREFS_FILE_NAME = "com.welvirex.lagurohani.AudioActivity";

    /**
     * Key in the getPreferences file for the first fully visible row, written by savePlaybackState
     * and read back by setupRecyclerView.
     */
    private static final String PREF_VIEW = "listIndex";

    /**
     * Written by savePlaybackState with the playlist's player state name.
     */
    private static final String PREF_PLAYER_STATE = "playerState";

    /**
     * Written by savePlaybackState with the playlist's current index, which may be -1.
     */
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Holds a RepeatMode constant name, written by setRepeatMode and read by loadRepeatMode.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Holds a ShuffleMode constant name, written by setPlaylistMode and read by loadShuffleMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static boolean defaultEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker. isParentReachable asks it
     * with the "material" argument.
     */
    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    /**
     * Looked up in onCreate and assumed non-null afterwards by playTrackAt, the click handlers and
     * the receivers.
     */
    protected RecyclerView recyclerView;

    /**
     * Created in onCreate. It supplies the first visible row on save and scrolls to saved or
     * current rows on restore.
     */
    protected LinearLayoutManager layoutManager;

    /** Listens for messages broadcast by the audio service. */
    private AudioServiceReceiver stateReceiver;

    /**
     * A non-null receiver field means the receiver is registered. onStart registers only when the
     * field is null, and onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /** The playlist shown by this activity. */
    private Playlist playlist;

    private CacheConnectionHolder pendingLoader;

    /**
     * This is true between onServiceConnected and onStop or onServiceDisconnected.
     */
    private boolean serviceBound;

    /**
     * This is set when bindService is called, to avoid a second bind before the connection
     * arrives.
     */
    private boolean serviceBinding;

    /** Reference to the audio service so activity can receive events from it. */
    private AudioService audioService;

    /**
     * Holds the result of bindService for the cache. It is set true again in onServiceConnected
     * and cleared by onStop and onServiceDisconnected.
     */
    private boolean cacheBound;

    /**
     * Stays null until the cache connection arrives, so every user checks it and several actions
     * fall back to intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Item whose info is being fetched. It must be set before showDialog of the progress dialog,
     * and it is saved under "GettingTrackInfo" so a recreated screen knows a fetch was in
     * progress.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * The running info fetch. It is cancelled by the progress dialog's cancel listener and by
     * onDestroy, and cleared when the fetch finishes.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Last toolbar color applied to the controls background by onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * The view fields below are looked up lazily. A null value means the next use calls
     * findViewById again, which is how onStop forces fresh lookups.
     */
    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Set in onCreateOptionsMenu only when needRefreshAction holds, otherwise null. The refresh
     * progress is shown by expanding its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Visibility the blinker applies on its next tick. Starting false means the first tick hides
     * the time text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the main thread. Fetch callbacks use it to
     * touch dialogs from background tasks.
     */
    private final Handler handler = new Handler();

    /**
     * Starting value, replaced in onCreate by applyToolbarColors and later by
     * onToolbarSwatchReady.
     */
    private int accentColor = -536870913;

    /**
     * Color for the shuffle and repeat indicators in their inactive look, computed in
     * applyToolbarColors.
     */
    private int iconColor = -536870913;

    /**
     * This is the URL of the last stream whose metadata came back empty. It is saved and restored
     * under the key "LastBad7Html".
     */
    volatile String lastBadUri;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. It is saved under
     * "StatusText" and compared with the no_track string by the stop handling.
     */
    private String statusText;

    /**
     * Root of the track info layout. A new one is inflated whenever onCreateDialog builds the info
     * dialog, and onPrepareDialog and onSaveInstanceState search it.
     */
    private View trackInfoView;

    /**
     * The trackInfo strings below hold the dialog's sections. An empty or null string hides its
     * section, and each is saved under a TrackInfo key.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * Vertical scroll offset of the info dialog's scroll view, saved on recreation and reapplied
     * after layout.
     */
    int trackInfoScrollY;

    /**
     * True while the info dialog should be shown. onPrepareDialog fills the dialog only when it is
     * set, and OK or cancel clears it.
     */
    boolean showingTrackInfo;

    /** Theme to use. */
    int themeIndex = -1;

    /** Pending ringer settings option if waiting for the user to confirm WRITE_EXTERNAL_STORAGE permission. */
    private int pendingRequestCode = -1;

    /**
     * This is the track index paired with pendingRequestCode. -1 means no ringtone request is
     * pending.
     */
    private int pendingTrackIndex = -1;

    /** Player type. */
    private PlayerType playerType = PlayerType.STREAM;

    /** Reference to last toast that was displayed. */
    private Toast toast = null;

    /**
     * These switches decide which context-menu entries are added and whether the matching actions
     * run.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * When true, the share item is pinned to the action bar with its own icon; when false, it is
     * removed from the menu.
     */
    private boolean shareInActionBar = true;

    /**
     * The display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * This is set when refresh progress is requested before the menu item exists, and consumed by
     * onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists and is saved
     * under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    /**
     * Whether the track types allow expansion through the playlist manager. It gates loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * This is true only for a launch without saved state, until the first track has been started.
     */
    private boolean freshLaunch;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /** Toggles the visibility of the current time text. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the time text's visibility, so it blinks while the blinker runs. Nothing
        // happens before the view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The flip happens after the visibility is applied, so successive ticks alternate
                // hidden and shown.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The result is built as title, then metadata in brackets, then the stream URL. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)". A stream adds a space and
     * the URL.
     */
    private String buildNowPlayingText(AudioItem item) {
        // An empty builder is returned through the format string, so a null item or an item with
        // neither title nor URL still yields the wrapped empty text.
        StringBuilder text = new StringBuilder();
        String metaArtist = null;
        String metaAlbum = null;
        String metaYear = null;

        // Metadata is only looked at when the item has a non-empty title. Without a title, the URL
        // alone is used.
        if (item != null) {
            String filenameTitle = item.title;
            if ((filenameTitle != null) && (filenameTitle.length() > 0)) {
                text.append(filenameTitle);

                metaArtist = item.artist;
                metaAlbum = item.album;
                metaYear = item.year;

                boolean hasArtist = ((metaArtist != null) && (metaArtist.length() > 0));
                boolean hasAlbum = ((metaAlbum != null) && (metaAlbum.length() > 0));
                boolean hasYear = ((metaYear != null) && (metaYear.length() > 0));

                // Missing parts are skipped without leaving extra commas. Album "B" with year
                // "1999" but no artist gives " (B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    text.append(" (");
                    if (hasArtist) {
                        text.append(metaArtist);

                        if (hasAlbum) {
                            text.append(", ").append(metaAlbum);
                        }

                        if (hasYear) {
                            text.append(", ").append(metaYear);
                        }
                    } else if (hasAlbum) {
                        text.append(metaAlbum);

                        if (hasYear) {
                            text.append(", ").append(metaYear);
                        }
                    } else if (hasYear) {
                        text.append(metaYear);
                    }
                    text.append(")");
                }

                // For a stream item with title "Radio" and no metadata, the inner text becomes
                // "Radio", then a space, then the stream URL.
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text.append(" ");
                    }

                    text.append(item.uri);
                }
            } else {
                // A titleless item falls back to its URI, so a titleless stream shows only its URL
                // and no metadata.
                String url = item.uri;

                if ((url != null) && (url.length() > 0)) {
                    text.append(item.uri);
                }
            }
        }

        // The text is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, text.toString());
    }

    /**
     * Checks if a permission is already granted. If it is, the requested action is performed. If not, a permission request dialog is shown.
     */
    private void ensurePermissionAndSetRingtone(int setType, final int position) {
        // The set type doubles as the permission request code. onRequestPermissionsResult matches
        // RINGTONE_SET_TYPE, NOTIFICATION_SET_TYPE and ALARM_SET_TYPE (1 to 3), so these values
        // must stay distinct from other request codes this activity uses.
        pendingRequestCode = setType;
        // The track index is parked next to the request code so the permission callback knows
        // which track to set.
        pendingTrackIndex = position;

        // Writing the chosen audio needs external storage, so this permission gates all three set
        // types.
        int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // The rationale is offered when the platform says an explanation should be shown,
            // typically after an earlier refusal without "don't ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed and re-request it when the user clicks OK.

                String message = getString(R.string.file_save_permission_request);

                // One listener serves both buttons. A positive click requests the permission with
                // pendingRequestCode, which still holds setType because nothing has cleared it
                // yet.
                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission.
                                ActivityCompat.requestPermissions(Audio309219.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or touch outside clears the parked request, just
                // like pressing Cancel.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // The dialog is not managed, so it is not recreated on rotation, although the
                // parked fields live in the activity.
                showConfirmDialog(message, clickHandler, cancelHandler);
            } else {
                // Request the permission right away.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, setType);
            }
        } else {
            // With permission granted, the set type is mapped to a RingtoneManager constant. For
            // example, NOTIFICATION_SET_TYPE (2) becomes TYPE_NOTIFICATION.
            switch (setType) {
                case RINGTONE_SET_TYPE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SET_TYPE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SET_TYPE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // When permission is already granted, the action runs immediately and the pending
            // request is cleared. Unknown set types do nothing.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The pending type and track are kept while the system write-settings screen is open.
     * onActivityResult resumes the request from them.
     */
    private void ensureWriteSettingsAndSetRingtone(final int setType, final int position) {
        // The values are parked first because the settings screen is a separate activity whose
        // result arrives later in onActivityResult.
        pendingRequestCode = setType;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Show the screen for the WRITE_SETTINGS permission.
                        // The response arrives in onActivityResult.
                        Intent manageWriteIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI scopes the system settings screen to this application.
                        Uri mySettingsAppUri = Uri.parse("package:com.welvirex.lagurohani");

                        manageWriteIntent.setData(mySettingsAppUri);
                        // The result code is not examined. onActivityResult checks
                        // canWriteSettings itself to see whether access was granted.
                        startActivityForResult(manageWriteIntent, ACTION_SETTINGS_MANAGE_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickHandler, cancelHandler);
    }

    /**
     * maxAge is in milliseconds. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter falls back to expandPlaylist.
     */
    private void refreshPlaylistFromServer(long maxAge) {
        // An explicit intent to the manager class with the LOAD action. The manager broadcasts
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED back to PlaylistManagerReceiver.
        Intent intent = new Intent("com.welvirex.lagurohani.Audio309219.PlaylistManager.action.LOAD", null, this,
                Audio309219_PlaylistManager.class);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // A maxAge of DAY_IN_MILLIS accepts a stored copy up to a day old. The restore path in
        // onCreate passes 0.
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The task and pending item are cleared before the posted work runs, so a rotation in between
     * does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        // These fields are cleared on the caller's thread, which may be a background task, before
        // the UI work is posted.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            // The dialog calls must run on the main thread, and posting also lets this run after
            // the current callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // rebuilds it and runs onPrepareDialog again.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // The platform line separator joins the title, song title and Shoutcast lines.
                    String newline = System.getProperty("line.separator");

                    // Metadata is used only when it is present and is not the shared empty
                    // instance. Otherwise only the title is shown and the Shoutcast section is
                    // left empty so that it is hidden.
                    if ((metadata != null) && (metadata != ShoutcastMetadata.empty())) {
                        String metaTitle = metadata.getSongTitle();
                        if (metaTitle.length() > 0) {
                            // With metadata, the title block is the item title, a blank line, then
                            // the song title from the stream.
                            trackInfoTitle = item.title + newline + newline + metaTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // The Shoutcast section has five lines: online or offline status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = ((metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the playlist item, not from the metadata, so it
                    // shows for streams even without metadata.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Setting the flag before showDialog is required, because onPrepareDialog
                    // fills the sections only while it is true.
                    showingTrackInfo = true;

                    // The dialog is shown with the fields just set, and onPrepareDialog scrolls to
                    // trackInfoScrollY, which was reset to 0 above.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /** Forgets the finished track-info task. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }

    /** The info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Forgets the item whose info was asked for, so a restart does not ask again. */
    void clearPendingTrackInfoItem() {
        pendingTrackInfoItem = null;
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only while the service plays this
     * activity's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Both conditions must hold for pause to show. A service playing another playlist leaves
        // play visible here.
        boolean playingServicePlaylist = (isPlaying && isPlayingThisPlaylist());

        // Update the Play button.
        if (playButton == null) {
            // The button is looked up lazily, so this works before and after onCreate has cached
            // it.
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int visibility = playingServicePlaylist ? View.GONE : View.VISIBLE;
            playButton.setVisibility(visibility);
        }

        // Update the Pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int visibility = playingServicePlaylist ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns true only for a non-null URL that differs from lastBadUri. A null lastBadUri makes
     * every non-null URL new, and a null URL is never new.
     */
    private boolean isNewUri(String url) {
        boolean isNew = false;

        if ((url != null) && !url.equals(lastBadUri)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * A single Toast object is reused and its text replaced. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        // The toast is created once with empty text and then has its text replaced, so quick
        // successive messages update one toast instead of queueing several.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and updated only if it exists in the current layout.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * -1 means the accent is derived from the theme's toolbar color. Any other value comes from
     * onToolbarSwatchReady and is used as it is.
     */
    private void applyToolbarColors(int accentColor) {
        // The -1 sentinel comes from onCreate. A theme without the toolbar_theme attribute leaves
        // the current accentColor unchanged.
        if (accentColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                int primaryColor = ThemeUtils.getPrimaryColor(this, themeResId);

                // The accent is derived from the toolbar theme's primary color through
                // ThemeUtils.colorOf.
                this.accentColor = ThemeUtils.colorOf(primaryColor);
            }
        } else {
            this.accentColor = accentColor;
        }

        // The indicator color starts as the accent and is blended with the primary color when the
        // theme attribute resolves. Play, pause, prev, next and the time and title texts use the
        // accent. Shuffle and repeat use the blended color.
        this.iconColor = this.accentColor;

        // The theme is resolved again here because the blended color needs the primary color on
        // both branches above.
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            int primaryColor = ThemeUtils.getPrimaryColor(this, themeResId);

            this.iconColor = ThemeUtils.getInactiveColor(primaryColor, this.accentColor);
        }

        // Each control is looked up fresh and skipped if missing, so this works on any layout
        // variant that lacks some controls.
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    /**
     * The checks run in this order: external storage is mounted, a playlist exists, the index is
     * valid, the source is not live, and a phone exists for the ringtone type. Each failure shows
     * its own long toast and starts nothing.
     */
    private void setRingtoneForItem(int index, int type) {
        // The checks run in order: storage, then playlist, then index, then source type, then
        // phone, and the first failure decides the message.
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = null;

                // An out-of-range index leaves the item null, which produces the "could not get
                // selected item" toast instead of an exception.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, folder and type travel to SetRingtoneService as extras. The
                        // service reports back through the RINGTONE_SET and ERROR broadcasts that
                        // SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSetTypeLabel throws for types other than the three RingtoneManager constants, and
            // every caller here passes one of those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and kept, so onStop must null it for the next layout.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The order is: move the local index, find the adapter item, hand the playlist to the service,
     * start the play intent, then bind or refresh the seek bar.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        AudioItem item = null;

        if (playlist != null) {
            // The activity playlist's index is moved first, so the list highlight matches even if
            // the service is not connected.
            playlist.setCurrentIndex(index);
        }

        // recyclerView is assumed non-null here; onCreate sets it before any path can call this
        // method.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // Nothing happens without a service or without an adapter item at this index. The play
        // intent then names the track by TRACK_INDEX.
        if ((item != null) && (audioService != null)) {
            // The whole playlist is handed over and autoplay is turned off, so the service plays
            // only the track named by the TRACK_INDEX extra.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action string and the class come from the service itself, so the intent
            // matches whatever service type is connected.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes setupSeekBar refresh the title from the
            // service, since it only sets the title when trackTitleView is null.
            trackTitleView = null;
            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected call setupSeekBar later. Otherwise the seek bar is set up right
            // away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * Returns the string for an event.
     */
    private static String getEventName() {
        // "Audio" in lower case plus "_event" gives "audio_event".
        String activityName = "Audio";
        // The result is not stored by the callers in this class.
        activityName = activityName.toLowerCase();

        return activityName + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int type) {
        // Only used to fill the "unable to set" messages in setRingtoneForItem.
        String label = null;

        switch (type) {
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

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored on recreation.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The built playlist is published to the manager before startService, so it is in place when
     * the EXPAND action runs. The track arrays are passed as resource IDs.
     */
    private void expandPlaylist() {
        // The intent is built on the application context and carries only resource IDs and flags.
        // The playlist itself goes through the manager's static slot.
        Context context = getApplicationContext();

        Intent intent = new Intent("com.welvirex.lagurohani.Audio309219.PlaylistManager.action.EXPAND", null, context,
                Audio309219_PlaylistManager.class);

        // The expander is given no tracks here; the manager expands them from the resource arrays
        // named in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.key = "Audio309219/playlist_792367_568430_309219";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Modes come from the named preferences, so a re-expanded playlist keeps the user's stored
        // shuffle and repeat choices.
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();

        Playlist builtPlaylist = builder.build();

        Audio309219_PlaylistManager.setCurrentPlaylist(builtPlaylist);

        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILES_RES_ID", R.array.Audio309219_track_files);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio309219_track_titles);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio309219_track_descriptions);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio309219_track_types);
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // The manager is asked to save after expanding. Completion arrives as PLAYLIST_EXPANDED,
        // which hides the refresh progress.
        intent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress indicator stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefreshAction();
    }

    /**
     * The adapter is created once and then only given the new playlist, which keeps the
     * RecyclerView's adapter instance stable.
     */
    private void setupRecyclerView() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The adapter is passed this activity for context and for its item click and
                // context menu callbacks, along with the row layout for this screen.
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio309219);

                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from this activity's own getPreferences file, written by
            // savePlaybackState.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                // A missing PREF_VIEW key scrolls to row 0.
                int listIndex = prefs.getInt(PREF_VIEW, 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // The fresh-launch flag is consumed here or in onServiceConnected, whichever first
            // sees both a playlist and a service. In onCreate the service is not bound yet, so
            // this branch waits.
            if (freshLaunch && (playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(servicePlaylist);
                // A fresh launch plays track 0 when the service is stopped, or when it is paused
                // on a different playlist. A service already playing is left alone.
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);

                if (shouldPlay) {
                    playTrackAt(0);
                }
                // The flag is cleared even when nothing was played, so auto-play is tried at most
                // once per fresh launch.
                freshLaunch = false;
            }
        }
    }

    /**
     * Returns current repeat mode.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // Repeat and shuffle modes live in the named PREFS_FILE_NAME file, unlike the list
        // position, which is in getPreferences. Readers must use the same file as the writers in
        // setRepeatMode and setPlaylistMode.
        Playlist.RepeatMode repeatMode = null;
        // getSharedPreferences with MODE_PRIVATE keeps the file private to this application.
        SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String preferenceValue = preferences.getString(PREF_REPEAT_MODE, defaultValue);

            // The stored name is converted with valueOf and defaults to OFF when the key is
            // absent. The fallbacks below run only when no preferences object is returned.
            repeatMode = Playlist.RepeatMode.valueOf(preferenceValue);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Returns current shuffle mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        // Reads the same named file that setPlaylistMode writes.
        SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String preferenceValue = preferences.getString(PREF_PLAYLIST_MODE, defaultValue);

            // The stored name defaults to SEQUENTIAL when the key is absent. The fallbacks below
            // run only when no preferences object is returned.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferenceValue);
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
     * Nothing is saved before the layout manager exists, so an early onPause leaves the stored
     * values as they were.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible. It is stored as 0 so the
            // restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(PREF_VIEW, listIndex);

                    if (playlist != null) {
                        // The player state is stored by its enum constant name.
                        String state = playlist.playerState.name();
                        editor.putString(PREF_PLAYER_STATE, state);

                        // The current index may be -1 when no track is selected, and it is stored
                        // as it is.
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(PREF_CURRENT_TRACK, currentIndex);
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * This is false when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        // The comparison uses Playlist.isSameAs, so identical content in two different Playlist
        // objects can still count as the same.
        boolean isSame = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            isSame = playlist.isSameAs(servicePlaylist);
        }

        return isSame;
    }

    /**
     * Callers use this to choose between ensurePermissionAndSetRingtone and
     * ensureWriteSettingsAndSetRingtone.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Before API 23 (M) there is no runtime check for writing system settings, so writing is
        // assumed to be allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /** Returns true unless the device reports that it has no phone radio. */
    private boolean hasCellularPhone() {
        // getSystemService may return null on some devices, which the check below treats as having
        // a phone.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having a phone, so the ringtone option is only
        // withheld when the device reports PHONE_TYPE_NONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Shows the refresh progress, or remembers to do so once the menu item exists. */
    private void showRefreshAction() {
        // Expanding the refresh item's action view is how the progress is shown, and collapsing it
        // in hideRefreshAction hides it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // The flag is saved in onSaveInstanceState and consumed in onCreateOptionsMenu once
            // the item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred-progress flag is always cleared, even when the menu item does not exist yet.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The seek bar is enabled only while the service holds this activity's playlist. For another
     * playlist it is disabled and keeps its listener from an earlier call.
     */
    private void setupSeekBar() {
        // The seek bar is looked up fresh on every call, since onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, and positions from the service are
                    // set on the same scale.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        // The title is taken from the service only when trackTitleView is null,
                        // which playTrackAt arranges on purpose.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    // A position or duration of -1 is shown as "0:00", and the position bar is set
                    // to 0.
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

                    // The once-a-second progress loop is started only while playing. Paused or
                    // stopped playback leaves the bar still.
                    if (audioService.isPlaying()) {
                        // The first tick runs one second later, and progressUpdater reschedules
                        // itself while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // An unprepared service leaves the bar enabled but at 0, with the time texts
                    // untouched.
                    seekBar.setProgress(0);
                }

                // A new listener replaces any earlier one on each call, so only one seek listener
                // is ever active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist. The
                        // time text follows the drag in either case.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                // The buttons are synced with the service's playing state whenever the seek bar is
                // set up for this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /** Hands the given playlist to the audio service, keeping the service's current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new playlist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.PlaylistStore();

                // When the service still holds the activity's old playlist, index recovery is
                // skipped and only the player state is copied below.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service holding an unrelated playlist is left untouched, and the new
                    // playlist is not handed to it.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is kept only if it still points at the item the
                    // service is actually playing. If it is -1 or points elsewhere, the index is
                    // looked up in the new playlist, first by item and then by URL.
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();

                    // For example, if the service's stored index is 3 but the service is now
                    // playing the item that sits at 5 in the new playlist, indexOf yields 5. If
                    // indexOf fails, the URL lookup is tried.
                    if ((currentTrackIndex == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);

                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // A track that cannot be found in the new playlist leaves the playlist's own
                    // current index unchanged, because -1 never passes isValidIndex.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // The state is copied from the service so that the handed-over playlist reports
                // the state the service is really in.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Any service with no playlist of its own also lands here and receives the new
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first, since it sets the content view that the findViewById
        // calls below depend on.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio309219_activity_title);

        // The controls live in a ViewStub, replaced here by the music_controls layout. A failed
        // inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // NO_ID as inflated ID lets the inflated view keep the ID from its own layout.
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them. The
        // other buttons are only wired to onClick.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler and layout manager are set up before any playlist path below calls
        // setupRecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A themeIndex of -1 means no theme has been chosen, so the default theme is taken.
        if (this.themeIndex == -1) {
            this.themeIndex = AppColors.getDefaultTheme(this);
        }

        boolean showDialog = false;
        // The restore flags only choose the playlist reload age below. The dialogs themselves are
        // restored by the activity's managed dialog state.
        boolean alreadyShown = ((savedInstanceState != null) && savedInstanceState.getBoolean("ShowingTrackInfo"));

        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means a fetch was running when the old instance went away.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
                // A running fetch counts as a dialog to restore, which forces the zero-age reload
                // below.
                showDialog = true;
            } else {
                showDialog = alreadyShown;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is pushed back into the view, which also refreshes statusText.
                setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showDialog = false;
        }

        // Only a launch without saved state auto-plays the first track, in onServiceConnected or
        // setupRecyclerView.
        this.freshLaunch = (savedInstanceState == null);

        // When the manager is already loading or expanding, no second request is started. Its
        // broadcast delivers the playlist to PlaylistManagerReceiver.
        if (!Audio309219_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the track type and file arrays bundled as resources.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio309219_track_types, R.array.Audio309219_track_files);

            if (this.playlistExpandable) {
                this.needRefreshAction = true;

                // Load the saved playlist; it may be up to a day old unless track info dialogs are being restored.
                if (!showDialog && !alreadyShown) {
                    // A normal start accepts a stored playlist up to a day old.
                    long maxAge = DateUtils.DAY_IN_MILLIS;
                    refreshPlaylistFromServer(maxAge);
                } else {
                    // A max age of 0 is passed when track info dialogs are being restored.
                    long maxAge = 0;
                    refreshPlaylistFromServer(maxAge);
                }
            } else {
                // Build the playlist from the bundled resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                // This key is the same one expandPlaylist uses, so both paths build the same
                // playlist identity.
                expander.key = "Audio309219/playlist_792367_568430_309219";

                expander = expander.withTracks(this, R.array.Audio309219_track_files, R.array.Audio309219_track_titles, R.array.Audio309219_track_descriptions,
                        R.array.Audio309219_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = getClass().getName();

                // The non-expandable path builds the playlist synchronously, so it exists before
                // the service connects.
                this.playlist = expander.build();

                // The service is not bound yet at this point, so setupRecyclerView only sets the
                // adapter and scroll position, and auto-play waits for onServiceConnected.
                setupRecyclerView();
            }
        } else {
            // On a restart, these flags already came from the saved state. Only a fresh launch
            // recomputes them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio309219_track_types, R.array.Audio309219_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // While the manager is expanding, the refresh progress is shown, or deferred until the
            // menu exists.
            if (Audio309219_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The banner goes into contentAdLayout, which may be null if the layout lacks it.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // A null display leaves displayRotation at -1.
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 derives the accent from the toolbar theme until onToolbarSwatchReady supplies a
        // palette color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The view is inflated without a parent because the AlertDialog takes ownership of
                // it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The dialog is cancelable, so back or touch outside also clears the showing flag
                // through the cancel listener.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is cleared on button press and on cancel, so a restart does not
                        // show the dialog again.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                // The progress dialog only carries a message. The fetch itself is started from
                // onPrepareDialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and clears the pending item, so neither the callback
                // nor a restart reopens the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancellation only acts while a task exists. If the fetch already
                        // finished, the info dialog replaces this one anyway.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu resource supplies the items that are then pinned, removed or tracked below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar and given the share icon.
        if (shareInActionBar) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Apply custom icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // When the refresh item is kept, progress that was requested before the menu existed is
        // started now.
        if (needRefreshAction) {
            // The item is kept so showRefreshAction and hideRefreshAction can expand and collapse
            // it later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // Non-expandable playlists have nothing to refresh, so the item is removed and the
            // field nulled.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not touch a destroyed activity.
        super.onDestroy();

        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        // The service reference is dropped so late callbacks see it as missing.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop goes through an intent to the service. Without a service the item is still
            // counted as handled.
            case R.id.stop:
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";

                // The share text prefers the service's loaded track and skips the no-track
                // placeholder. Streams add their URL. Without loaded media, the playlist's current
                // item is used, and an empty result falls back to the theme name.
                if ((audioService != null) && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // For example, a loaded track titled "Song" becomes the listening_to text for
                    // "Song", and a loaded stream then has its URL appended after a space.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();

                    if ((playingItem != null) && playingItem.isStream())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += playingItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0)
                {
                    // The fallback names the current theme through AppColors.getThemeName.
                    nowPlaying = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
                }

                // Share the now playing text.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;

            // The shuffle items leave handled false, so the method also returns super's result for
            // them.
            case R.id.shuffle_mode_off:
                // Menu selections pass a null message, so no toast is shown.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Scrolls the list to the current track, or explains there is none.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh the playlist.
                this.savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                break;
        }

        // Unhandled items fall through to super, which also covers the shuffle items above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Saving here covers every exit from the foreground, including rotation and leaving the
        // app.
        super.onPause();
        // The list position and player state are saved whenever the screen loses focus.
        this.savePlaybackState();
        // Cleared so that a later onRetainCustomNonConfigurationInstance call marks a new
        // retention.
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section is shown only when its text is non-empty. The heading, divider line and
        // text are hidden together.
        if (id == TRACK_INFO_DIALOG_ID) {
            // The info dialog can be prepared with the flag false, for example during a restore;
            // its contents are then left as they were.
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section comes as a heading, a divider line and a text view. All three are
                // hidden or shown together, and missing views are skipped.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Only the description branch restores the scroll position, since the
                        // description is the section most likely to need scrolling.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // text. Otherwise there is nothing to scroll yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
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

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Get track info while the progress dialog is shown.

            final AudioItem item = pendingTrackInfoItem;

            // A missing pending item means there is nothing to fetch, so the progress dialog is
            // removed below.
            if (item != null) {
                // Live streams fetch Shoutcast metadata. Assets and files read media metadata from
                // the audio itself.
                if (item.source.isLive()) // Stream
                {
                    // A URL equal to lastBadUri skips the network fetch and shows the dialog with
                    // empty metadata.
                    if (isNewUri(item.uri)) {
                        // The pending item is set again so it survives until the callback clears
                        // it.
                        pendingTrackInfoItem = item;

                        // The task is stored in trackInfoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        MetadataFetchTask task = new MetadataFetchTask(new Audio309219$16(this, item));
                        trackInfoTask = task;
                        // The stream URL is the task's only argument.
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, ShoutcastMetadata.empty());
                    }
                } else {
                    // Non-stream items are kept as pending until their callback finishes.
                    pendingTrackInfoItem = item;

                    InfoListener callback = new InfoListener() {
                        public void onTrackInfo(TrackInfo metadata)
                        {
                            // Tags that could not be read close the progress dialog with a message;
                            // read tags are shown by the screen's tag listener.
                            if (metadata == null)
                            {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                // Both fields are cleared before posting, so a recreation
                                // meanwhile does not restart the fetch.
                                handler.post(new Audio309219$19(Audio309219.this));
                                return;
                            }

                            new Audio309219$17(Audio309219.this, item).onTrackInfo(metadata);
                        }
                    };

                    // Asset items are opened through the AssetManager. Other items go to
                    // FileInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String fileUrl = item.uri;
                            // The playlist is null while it still loads after a restart; the open then fails below.
                            String audioFolder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set.
                            // Folder "audio" with URL "a.mp3" opens "audio/a.mp3".
                            if ((audioFolder != null) && !"".equals(audioFolder)) {
                                fileUrl = audioFolder + "/" + fileUrl;
                            }

                            // openFd throws IOException when the asset cannot be opened, which is
                            // handled by the catch below.
                            AssetFileDescriptor fd = this.getAssets().openFd(fileUrl);
                            assetTask.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the task and pending item are cleared before the failure
                            // runnable is posted, so nothing retries on recreation.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio309219$18(this, item));
                            }
                        }
                    } else {
                        // Local files are read by URI on FileInfoTask's worker.
                        FileInfoTask localTask = new FileInfoTask(callback);
                        trackInfoTask = localTask;
                        localTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (this.handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posting the removal avoids dismissing the dialog while it is still
                            // being prepared.
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int modeMenuItem;

        // Menu check marks are drawn from the stored preferences every time the menu opens, so
        // they match the indicators.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                modeMenuItem = ((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = submenu.findItem(modeMenuItem);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu submenu = modeItem.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // An unmatched repeat mode checks the OFF item.
                switch (repeatMode) {
                    case OFF:
                        modeMenuItem = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeMenuItem = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeMenuItem = R.id.repeat_mode_all;
                        break;

                    default:
                        modeMenuItem = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = submenu.findItem(modeMenuItem);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request codes 1 to 3 are treated as ringtone requests; everything else goes to
        // super.
        switch (requestCode) {
            case RINGTONE_SET_TYPE:
                // grantResults can be empty when the request is interrupted, so the length is
                // checked before the first entry is read.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The track index is the one parked by ensurePermissionAndSetRingtone before
                    // the request.
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_SET_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_SET_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending values are cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are reloaded on restart. EXPANDED re-expands from resources,
        // SAVED reloads a copy up to a day old, and other statuses do nothing.
        if (playlistExpandable) {
            // The ad is refreshed only for expandable playlists, together with the reload.
            AdManager.refresh();

            // The manager's status decides whether to re-expand from resources or reload the
            // stored copy.
            PlaylistStatus status = Audio309219_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = DateUtils.DAY_IN_MILLIS;

                refreshPlaylistFromServer(maxAge);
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
        // The flag is set before super builds the retained object.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending item is saved so that a restart during a fetch can still tell that a track
        // info dialog was in progress.
        if (pendingTrackInfoItem != null) {
            // The item is stored as a Parcelable and cast back to AudioItem in onCreate.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Keys written here must match those read in onCreate, including the spelling
        // "LastBad7Html".
        outState.putString("LastBad7Html", this.lastBadUri);
        // The flag is saved whether or not the dialog is open; the dialog itself is restored by
        // the managed dialog state.
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing. Otherwise
        // the key is not written and onCreate restores 0.
        if (this.showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // All six section strings are saved, including nulls, so onCreate can read back every key.
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Saved so the restored screen shows the same title before the service connects.
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from PodcastPreferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so repeated
        // onStart calls do not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Binding with the START action and BIND_AUTO_CREATE creates the service if needed.
            // The connection arrives later in playerConnection.onServiceConnected.
            Intent intent = new Intent("com.welvirex.lagurohani.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // bindService returns false when the bind fails, which leaves cacheBound false so the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.stateReceiver == null) {
            // The filter covers every broadcast that AudioServiceReceiver handles.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.broadcast.STATE_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.POSITION_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.TRACK_CHANGED");
            filter.addAction("com.welvirex.lagurohani.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            if (stateReceiver != null) {
                registerReceiver(stateReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            // Ringtone results are received here while the screen is visible.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.welvirex.lagurohani.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            // The filter covers the manager's five broadcasts, including NOT_LOADED, which
            // triggers expansion, and ERROR, which can end the refresh progress.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (this.cacheReceiver == null) {
            // Cache broadcasts are received so a finished download with autoplay can start
            // playback.
            IntentFilter filter = new IntentFilter("com.welvirex.lagurohani.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.DELETED");
            filter.addAction("com.welvirex.lagurohani.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // On a first start the service is not connected yet, so this disables the seek bar until
        // onServiceConnected sets it up again.
        setupSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // running job is not raced by a second save.
        if (playlistExpandable) {
            // Only expandable playlists are saved on stop. Non-expandable ones are rebuilt from
            // resources on every create.
            if (!Audio309219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (this.cacheSyncTask != null) {
            // cancel(true) makes the task's loop stop and keeps onPostExecute from refreshing the
            // list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            // The connection is unbound even while the bind is still in progress, so a
            // half-finished bind does not leak.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            // The cache connection is released only when its bind succeeded.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // The four receivers registered in onStart are unregistered here and set to null, which
        // lets onStart register them again.
        if (this.stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (this.cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are dropped so the next lookup fetches them from the current layout. Setting
        // seekBar to null also stops the progressUpdater loop on its next tick.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is hidden and the deferred flag cleared, so a later start shows
        // progress only if requested again.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // A toolbar color of -1 leaves the controls background unchanged, but the accent colors
        // are still applied.
        if (toolbarColor != -1) {
            // The toolbar color is kept in a field and applied as the controls background.
            this.toolbarColor = toolbarColor;
            // The controls are expected to be a LinearLayout with the music_controls ID after the
            // stub has been inflated.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The accent is always applied, even when the toolbar color is -1.
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type string reported to analytics.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title, taken from the same string resource as the toolbar title.
        return getString(R.string.Audio309219_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Installs audio_main as the content view for this activity.
        setContentView(R.layout.audio_main);
    }

    /** Continues a pending ringtone request after the user returns from the write settings screen. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The request resumes only if write access was granted and both pending values are set. A
        // refusal clears them.
        if (requestCode == ACTION_SETTINGS_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    // This re-enters the normal path, which may now ask for storage permission as
                    // the next step.
                    ensurePermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // super always receives the result, including for the write-settings request code.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Handles button and indicator clicks. */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the whole playlist to the service and starts at its current index, or at
            // 0 when there is no playlist.
            if (viewId == R.id.play) {
                // Start playback of the current track.
                if (audioService != null) {
                    // The service gets the whole playlist before the play intent, so the
                    // TRACK_INDEX extra refers to positions in this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.welvirex.lagurohani.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause playback.
                if (audioService != null) {
                    // Pause is sent to the service without checking which playlist it holds.
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                // Stop playback.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Play previous track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If the service isn't playing this playlist yet, update the current track index manually.
                    if (playlist != null) {
                        // The local playlist decides what "previous" means in its current shuffle
                        // and repeat mode.
                        playlist.previous();

                        // Refresh the list to update the highlighted track if necessary.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            // notifyDataSetChanged redraws every row so the highlight moves to the
                            // new current track.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // Play next track.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // If the service isn't playing this playlist yet, update the current track index manually.
                    if (playlist != null) {
                        // MANUAL tells the playlist that the advance came from the user rather
                        // than from a track ending.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Refresh the list to update the highlighted track if necessary.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle mode.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The toggle reads the stored mode, not the button state, so it follows the
                // preference file.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes.
                Playlist.RepeatMode repeatMode = loadRepeatMode();

                // Taps cycle through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                switch (repeatMode) {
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

    /** Creates a context menu dynamically so we don't have to add menu items to the XML. */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // An invalid index or a missing playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The item ID of every entry is the track index, which onContextItemSelected reads
                // back with getItemId.
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the other entries, under a generic header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setRingtoneForItem.
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_CONTEXT_MENU_GROUP_ID, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;

        // The item ID carries the track index for every group this screen adds.
        int index = menuItem.getItemId();

        // A menu item ID of -1 has no track index and is passed straight to super.
        if (index != -1) {
            AudioItem item;

            switch (menuItem.getGroupId()) {
                case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    // Track information.
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            item.source.isLive();

                            // The item must be set before showDialog, because onPrepareDialog of
                            // the progress dialog reads it to start the fetch.
                            pendingTrackInfoItem = item;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                    break;

                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    // Set ringtone.
                    if (ringtoneEnabled) {
                        // Write-settings access is checked first. Only when it is granted does the
                        // storage permission check run.
                        if (canWriteSettings()) {
                            ensurePermissionAndSetRingtone(RINGTONE_SET_TYPE, index);
                        } else {
                            ensureWriteSettingsAndSetRingtone(RINGTONE_SET_TYPE, index);
                        }
                    }
                    break;

                case NOTIFICATION_CONTEXT_MENU_GROUP_ID:
                    // Set notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensurePermissionAndSetRingtone(NOTIFICATION_SET_TYPE, index);
                        } else {
                            ensureWriteSettingsAndSetRingtone(NOTIFICATION_SET_TYPE, index);
                        }
                    }
                    break;

                case ALARM_CONTEXT_MENU_GROUP_ID:
                    // Set alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensurePermissionAndSetRingtone(ALARM_SET_TYPE, index);
                        } else {
                            ensureWriteSettingsAndSetRingtone(ALARM_SET_TYPE, index);
                        }
                    }
                    break;

                case SHARE_CONTEXT_MENU_GROUP_ID:
                    if (shareEnabled)
                    // Share.
                    {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // The share text is built from the selected row, not from what the
                                // service is playing.
                                String trackText = buildNowPlayingText(item);

                                if (trackText.length() == 0) {
                                    // This fallback only applies when buildNowPlayingText returns
                                    // an empty string.
                                    trackText = getString(R.string.listening_to, AppColors.getThemeName(this, themeIndex));
                                }

                                // Share the selected track's text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case PAUSE_CONTEXT_MENU_GROUP_ID:
                // Pause.
                {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause only acts when the service holds this playlist and the row is its
                        // current track. Any other row is ignored silently.
                        boolean isSame = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index));

                        if (isSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case STOP_CONTEXT_MENU_GROUP_ID:
                // Stop.
                {
                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Stop has the same guard as pause: same playlist and current row.
                        boolean isSame = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index));

                        if (isSame) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case PLAY_CONTEXT_MENU_GROUP_ID:
                // Play.
                {
                    // Play and play-from-beginning both call playTrackAt with the row index.
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case PLAY_FROM_BEGINNING_CONTEXT_MENU_GROUP_ID:
                // Play from beginning.
                {
                    playTrackAt(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case RESET_PROGRESS_MENU_GROUP_ID:
                // Reset the saved progress to zero.
                {
                    boolean cacheUpdated = false;

                    if ((audioService != null) && (playlist != null)) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSame = (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index));

                        // For the service's current track, playback is also seeked to 0. Other
                        // tracks only have their cached progress reset, and only when the cache
                        // service is bound.
                        if (isSame) {
                            // The selected item is the current item, so seek it back to the beginning.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Seeking to 0 moves the live playback position, while the cache
                            // progress below records the reset.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                // Progress is stored per URL in the cache service, so the row's
                                // URI is the key.
                                String url = playlist.getUri(index);
                                audioCacheService.setProgress(url, 0);
                            }

                            cacheUpdated = true;
                        } else if (audioCacheService != null) {
                            String url = playlist.getUri(index);
                            audioCacheService.setProgress(url, 0);
                            cacheUpdated = true;
                        }

                        if (cacheUpdated) {
                            // The list is redrawn only when something was reset, so rows can show
                            // the new progress.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                // Download audio file and play it afterwards.
                {
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Non-downloadable items and live sources are ignored. Without a bound
                            // cache service, the download is requested through a DOWNLOAD intent,
                            // and AUTOPLAY mirrors playAfterDownloading.
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (audioCacheService != null) {
                                    boolean cancelAfterDownloading = false;
                                    boolean playAfterDownloading = true;
                                    // Without cancelAfterDownloading and with
                                    // playAfterDownloading, the bound service downloads and then
                                    // plays. The unbound path expresses the same thing through the
                                    // AUTOPLAY extra.
                                    audioCacheService.download(item.uri, cancelAfterDownloading, playAfterDownloading);
                                } else {
                                    // The application context is used for this service intent.
                                    Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", true);

                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_ONLY_CONTEXT_MENU_GROUP_ID:
                // Download audio file only.
                {
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            if (item.isDownloadable() && !item.source.isLive()) {
                                if (audioCacheService != null) {
                                    boolean cancelAfterDownloading = false;
                                    boolean playAfterDownloading = false;
                                    // Both flags false means the file is only cached and playback
                                    // is not started.
                                    audioCacheService.download(item.uri, cancelAfterDownloading, playAfterDownloading);
                                } else {
                                    Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
                // Cancel download if it is in progress.
                {
                    if ((playlist != null) && (audioCacheService != null)) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            // Cancelling needs the bound cache service. Without it the request is
                            // silently dropped.
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                case DELETE_CONTEXT_MENU_GROUP_ID:
                // Delete audio file.
                {
                    if (playlist != null) {
                        item = playlist.getItem(index);

                        if (item != null) {
                            // Deletion goes through the bound cache service when there is one.
                            // Otherwise it goes through a DELETE intent to AudioCacheService.
                            if (audioCacheService != null) {
                                // Deletion is keyed by the item's URI in both paths.
                                audioCacheService.deleteAudio(item.uri);
                            } else {
                                Intent intent = new Intent("com.welvirex.lagurohani.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.welvirex.lagurohani.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return super's result directly and skip the handled flag.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Any known group counts as handled, even when its guards skipped all work.
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * The playlist is handed to the manager through its static slot before the SAVE action is
     * started. A null playlist is published as it is.
     */
    private void savePlaylist() {
        // The SAVE action writes to PLAYLIST_FILENAME. Completion comes back as PLAYLIST_SAVED,
        // which the receiver ignores.
        Intent saveIntent = new Intent("com.welvirex.lagurohani.Audio309219.PlaylistManager.action.SAVE", null, this,
                Audio309219_PlaylistManager.class);
        saveIntent.putExtra("com.welvirex.lagurohani.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The static slot must be filled before startService, since the manager reads the playlist
        // from it.
        Audio309219_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(saveIntent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickHandler, DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share one click listener and are told apart by the button constant; back
        // or outside touches go to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).create().show();
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The mode is applied to the local playlist, the service's playlist, the indicator and the
        // preference file, in that order.
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Choosing SHUFFLE again reshuffles, so each selection gives a new order.
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            // The service's mode is updated even when the service holds another playlist.
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is reshuffled only when it does not hold the same tracks as
            // the activity's playlist, so shared tracks are not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator reflects the chosen mode at once, before the preference is written.
        updateShuffleIndicator(mode);

        // Save the setting to shared preferences.
        // Do this even if there's no playlist yet.

        SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                String name = mode.name();
                // commit writes synchronously, so loadShuffleMode sees the new value right after.
                editor.putString(PREF_PLAYLIST_MODE, name);
                editor.commit();
            }
        }

        // Menu selections pass null and show no toast. The indicator button passes a message.
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // The button is looked up fresh on each call.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            // SHUFFLE keeps the current drawable and only switches to the accent color. The other
            // modes reset the drawable and use the icon color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // The indicator is looked up fresh on each call.
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            // ONE_TRACK uses the repeat-one drawable. ALL_TRACKS uses the plain drawable in the
            // accent color. OFF uses the plain drawable in the icon color.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then the local playlist, then the stored preference. With
     * neither a service nor a playlist, only the indicator and preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service is told first, so its playback follows the new mode even if the local
            // playlist is missing.
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the setting to shared preferences.
        // Do this even if there's no playlist yet.

        SharedPreferences preferences = this.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                String name = mode.name();
                // The mode is stored by name, which loadRepeatMode reads back with valueOf.
                editor.putString(PREF_REPEAT_MODE, name);
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes from the adapter are ignored; valid ones go straight to playTrackAt.
        if (index >= 0) {
            playTrackAt(index);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The task walks the playlist off the main thread and reports whether any cache entry changed.
     * The list is refreshed only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields. The
         * cache connection sets it.
         */
        Audio309219 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean cacheChanged = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Storage and network state are sampled once for the whole pass.
                boolean hasExternalStorage = NetworkState.isStorageAvailable();
                boolean hasInternet = NetworkState.isConnected();
                String url = null;

                if (activity.audioService != null) {
                    boolean currentPlaylistIsLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, the empty item stands in as
                    // current, so no row matches it.
                    AudioItem currentItem = (currentPlaylistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();

                    // The loop stops as soon as the task is cancelled, which onStop does.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            url = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                            // If the audio is in the cache...
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // If it's marked as downloaded, make sure the file is actually present.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    // A downloaded flag is cleared when external storage is
                                    // unavailable, because exists stays false.
                                    if (hasExternalStorage && (activity.audioCacheService != null) && (url != null) && (url.length() > 0)) {
                                        String path = activity.audioCacheService.getPath(url);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        // The entry is marked not downloaded so the row stops
                                        // claiming a file that is gone.
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading, without autoplay, when the
                                // network is connected. Live and non-downloadable items stay queued.
                                if (hasInternet && (status == CacheItem.CacheState.QUEUED)) {
                                    if (playlistItem.isDownloadable() && !playlistItem.source.isLive()) {
                                        boolean cancelAfterDownloading = false;
                                        boolean playAfterDownloading = false;
                                        activity.audioCacheService.download(playlistItem.uri, cancelAfterDownloading, playAfterDownloading);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Items that aren't the current item of the loaded playlist are marked as stopped.
                                    if (!currentPlaylistIsLoaded || !isCurrentItem) {
                                        // Only the current item of the loaded playlist may stay in
                                        // a playing or streaming state. Every other such entry is
                                        // reset to STOPPED.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current item's entry then mirrors the service. A stopped service
                            // leaves the entry as it is.
                            if (currentPlaylistIsLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked; play states are
                    // left as they are.
                    int trackCount = activity.playlist.size();

                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            url = playlistItem.uri;

                            // If the audio is in the cache...
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // If it's marked as downloaded, make sure the file is actually present.
                                if (cacheItem.downloaded) {
                                    boolean exists = false;

                                    if (hasExternalStorage && (activity.audioCacheService != null) && (url != null) && (url.length() > 0)) {
                                        String path = activity.audioCacheService.getPath(url);
                                        File file = new File(path);
                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // onPostExecute runs on the main thread, so the adapter can be refreshed here.
            Boolean cacheChanged = (Boolean) result;

            // The list is not refreshed after cancellation, even if entries changed.
            if (!isCancelled() && cacheChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Cancellation needs no cleanup: onStop already nulled the field.
         */
        @Override
        protected final void onCancelled() {

        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, read through serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // serviceBound is set as soon as the service is known, before the UI setup below uses
            // it.
            serviceBound = true;

            // The seek bar is set up as soon as the service is known, since onStart ran without
            // one.
            setupSeekBar();

            // A paused service has the time text blinking, so the blinker is started when the
            // connection arrives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // An empty service playlist is handled like a missing one, so the activity's
                    // tracks replace it without autoplay.
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        // The audio service has no playlist yet, so give it the activity's playlist without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // If the same playlist is already loaded, use the service's copy, which keeps its current track.
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is switched to the service's copy so rows reflect its index.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // On a fresh launch, start playing the first track, by setupRecyclerView's rule:
                    // only when the service is stopped, or paused on a different playlist.
                    if (freshLaunch) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrackAt(0);
                        }
                        // Cleared even if nothing played, so reconnecting later never auto-plays.
                        freshLaunch = false;
                    }
                }
            }

            // The indicators come from the stored preferences, not the service, so they match what
            // the menus show.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            // Both indicators are redrawn here because iconColor and accentColor are known by now.
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The cache service reference comes from the same binder type as the audio service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Selects the cache file used by this screen.
            audioCacheService.switchCache("Audio309219_cache.dat");

            // The cache entries are checked against the files and the player once connected.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio309219.this;
            // The task runs once per connection; onStop cancels it.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /** Listens for messages broadcast by the audio service. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every action goes through the same playlist check first.
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this activity's playlist,
            // so another playlist's events do not change this screen.
            if (isPlayingThisPlaylist()) {
                if ("com.welvirex.lagurohani.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra is an enum constant name; a missing extra would make valueOf
                    // fail.
                    String stateName = intent.getStringExtra("com.welvirex.lagurohani.extra.STATE");
                    intent.getIntExtra("com.welvirex.lagurohani.extra.PLAYER_TYPE", 0);
                    // The state arrives as an enum constant name and is converted with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state) {
                        case Playing: {
                            // setupSeekBar restarts the once-a-second updater for the newly
                            // playing track.
                            setupSeekBar();

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        }

                        case Paused:
                            // Pause shows play and starts the time text blinking.
                            updatePlayPauseButtons(false);

                            if ((blinker != null)) {
                                blinker.start();
                            }
                            break;

                        case Preparing:
                            // While preparing, the title is taken from the service and pause is
                            // shown ahead of playback.
                            if (audioService != null) {
                                String preparingTitle = audioService.getNowPlayingText();
                                setTrackTitle(preparingTitle);
                            }

                            updatePlayPauseButtons(true);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                // The seek bar and time reset to zero while the next track loads.
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            break;

                        case Stopped: {
                            // The seek bar is looked up if onStop cleared it, so the reset still
                            // reaches the view.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if ((blinker != null) && (currentTimeView != null)) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // On stop, the title is cleared unless it already shows the no-track
                            // text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        }

                        default:
                            break;
                    }

                    // The list is refreshed after every state change so the row highlight follows
                    // playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.welvirex.lagurohani.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is pushed by the service; it updates the bar and time text
                        // only while a seek bar is cached.
                        int currentPosition = intent.getIntExtra("com.welvirex.lagurohani.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.welvirex.lagurohani.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // For example, an empty or null text shows the no_track string.
                    String nowPlayingText = intent.getStringExtra("com.welvirex.lagurohani.extra.NOW_PLAYING_TEXT");

                    // Empty now-playing text is replaced by the no-track text. While stopped, new
                    // text is blanked unless the title already shows no-track.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }

                    setTrackTitle(nowPlayingText);
                } else if ("com.welvirex.lagurohani.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.welvirex.lagurohani.broadcast.ERROR".equals(action)) {
                    // A service error replaces the title with its message; a null message leaves
                    // the title unchanged.
                    String errorMessage = intent.getStringExtra("com.welvirex.lagurohani.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /** Listens for messages broadcast by the ringtone service. */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.welvirex.lagurohani.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.welvirex.lagurohani.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Listens for messages broadcast by the playlist manager. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service against the old activity playlist. A service with no playlist counts as
                // the same, so it receives the loaded one below.
                boolean sameAsService = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                // The modes are read from preferences before the manager's playlist is taken, so
                // the user's stored choices override any modes held in the loaded playlist.
                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                // The manager passes its playlist through a static slot, read here after the
                // broadcast.
                Playlist managerPlaylist = Audio309219_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // The service is synced before the adapter, so the list shows the service's
                    // current index.
                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The freshly loaded playlist is written back through the manager. Note that
                    // savePlaylist also publishes this.playlist as the manager's current playlist.
                    savePlaylist();

                    if (sameAsService) {
                        // A service that had no playlist, or held the old one, receives the loaded
                        // one.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The seek bar is refreshed to match the newly adopted playlist.
                    setupSeekBar();

                    if ((audioService != null) && isPlayingThisPlaylist()) {
                        // A paused service starts the blinker after the reload, as on connect.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist using the built-in resources.
                expandPlaylist();

            } else if ("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // As with the loaded case, this is evaluated against the playlist that is about to
                // be replaced.
                boolean sameAsService = ((audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode currentRepeatMode = loadRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = loadShuffleMode();

                // The expanded playlist comes through the same static slot as the loaded one.
                Playlist managerPlaylist = Audio309219_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    // Same hand-over as the loaded case, but without saving, because EXPAND was
                    // asked to save after expanding.
                    syncServicePlaylist(playlist);

                    setupRecyclerView();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress is hidden whether or not the manager delivered a playlist.
                hideRefreshAction();

            } else if ("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.welvirex.lagurohani.Audio309219.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra carries a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the screen.
                String status = intent.getStringExtra("com.welvirex.lagurohani.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Listens for messages broadcast by the audio cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts marked with AUTOPLAY start playback.
            String action = intent.getAction();
            // Autoplay applies to both newly downloaded and already-cached files.
            if (intent.getBooleanExtra("com.welvirex.lagurohani.extra.AUTOPLAY", false) && (playlist != null)
                    && ("com.welvirex.lagurohani.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.welvirex.lagurohani.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                // The track is found by URI; an unknown URI gives -1 and nothing plays.
                int index = playlist.indexOfUri(intent.getStringExtra("com.welvirex.lagurohani.extra.FROM_URI"));
                if (index != -1)
                    playTrackAt(index);
            }
        }
    }

    /** Updates the SeekBar with the playback position once a second while playing. */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone or onStop nulled the seek bar.
            if ((audioService == null) || (seekBar == null)) {
                return;
            }

            // A position of -1 is shown as "0:00".
            int currentPosition = audioService.getPosition();

            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                // SeekBar clamps the -1 to its minimum, so the bar sits at the start.
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // The next tick is scheduled only while playing, so a pause or stop ends the loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };
}
