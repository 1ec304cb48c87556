/*
 * Shows an audio playlist as a list with player controls, plays it through a bound AudioService
 * and tracks downloads through a bound AudioCacheService. onCreate either builds the playlist from
 * resource arrays or asks Audio50770_PlaylistManager to load or expand a saved JSON copy. The
 * manager's results arrive as local broadcasts, and PlaylistManagerReceiver passes them to the
 * service and the list adapter. onStart binds both services and registers three receivers, and
 * onStop undoes all of it, so service-driven updates only arrive between those calls. Shuffle and
 * repeat modes are stored in shared preferences and copied onto both the activity's playlist and
 * the service's. Long-press actions cover ringtone setting through a permission chain, sharing,
 * track info dialogs filled by background metadata tasks, and cache downloads.
 */
package com.E.L.I.lab.dev3939.andapps011;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.Resources;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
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
import java.util.ArrayList;

/**
 * Implements the button click listener and two TrackListAdapter callbacks, so the adapter created
 * in refreshList reports taps and context-menu requests back to this activity.
 */
public class Audio50770 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.ItemClickListener,
        TrackListAdapter.ItemContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so the isContentEnabled result computed by the first instance is reused by every
     * later instance in the same process.
     */
    private static ActivityState sharedState = new ActivityState();
    // Fields
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Stays -1 until onCreate finds this class among R.array.activity_000_classes; it stays -1
     * when no entry matches. The share fallback passes it to ActivityTitles.get.
     */
    int activityIndex = -1;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK button and its cancel
     * listener clear it. It survives recreation through the instance state, so the dialog content
     * can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo fields hold the text for dialog 2. They are set before showDialog(2), read in
     * onPrepareDialog and saved in onSaveInstanceState, so a recreated activity shows the same
     * content.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's description. It is captured from the live ScrollView
     * when state is saved and applied again after the text is laid out.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up. onPrepareDialog reads it
     * to start the fetch. A non-null value in saved state makes onCreate treat the launch as
     * restoring track info.
     */
    AudioItem pendingItem;
    /**
     * The last stream whose 7.html could not be read. Saved and restored with the instance state;
     * hasNewTrackInfo compares URIs against it.
     */
    volatile String lastBadHtml;
    /**
     * The running metadata AsyncTask, if any. It is kept so the progress dialog's cancel listener
     * and onDestroy can cancel it, and it is cleared once results are shown.
     */
    MetadataTask metadataTask;
    private int layoutColor;
    /**
     * Set only for a fresh launch that did not come from a notification. It is consumed by the
     * first place that can start playback, either refreshList or the playback service connection.
     */
    private boolean autoStartPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Set when the refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it later. It is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshActive;
    /**
     * Set when the framework retains a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the playlist comes from the playlist manager (true) or straight from resource arrays
     * (false). It decides loading, refresh, saving and restart behaviour.
     */
    private boolean playlistExpandable;
    /**
     * The playlist this screen displays. It may be replaced by the service's own object when both
     * describe the same list, so indexes and player state stay in step.
     */
    private Playlist playlist;
    private AudioCacheManager cacheLoadTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries, started on each cache service bind and cancelled
     * in onStop.
     */
    private Audio50770.CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Kind of sound being set: 1 is ringtone, 2 is notification, 3 is alarm, and -1 means nothing
     * pending. The same value is the permission request code, so onRequestPermissionsResult can
     * map the answer back.
     */
    private int pendingType = -1;
    /**
     * Track index the pending ringtone action applies to. It is reset to -1 together with
     * pendingType whenever the chain ends or is declined.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private String statusText;
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    /**
     * Replaced by applyTheme when a color is passed in or when the toolbar theme attribute
     * resolves. It tints the play, pause, previous and next buttons and the time and title texts,
     * and marks an active shuffle or repeat mode.
     */
    private int accentColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is inactive. applyTheme derives
     * it from the toolbar theme text color, falling back to accentColor.
     */
    private int iconTint = -536870913;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy. It is not cleared when onStop
     * unbinds, so null checks alone do not tell whether the service is bound.
     */
    private AudioService playerService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Guards against a second bindService call while a bind is already in progress. playTrack and
     * onStart set it, and onStop resets it after unbinding.
     */
    private boolean bindRequested = false;
    /**
     * These switches are false as declared. The matching long-press menu entries are only added,
     * and their actions only run, when they are true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareMenu = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Blink phase of the current-time text while paused. Each timer tick shows the text and then
     * flips this flag, or hides it and then flips the flag.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity. Metadata callbacks post their dialog
     * changes through it instead of touching dialogs directly.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 means none was read.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is reset to -1
     * after its one use in refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share message "title (artist, album, year) uri" from whichever parts are
     * non-empty. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)", and a remote item then gets " " plus its URI appended. A title-less item falls back
     * to its URI alone. A null item, or one with neither title nor URI, formats an empty string
     * into R.string.listening_to.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                text = title;
                // The parentheses are added only when at least one of artist, album or year is
                // present, so "Song" alone gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // Only remote items get their URI appended, since a local path would be of no use
                // to the recipient of the share.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The assembled text is wrapped in the localized "listening to" format string in every
        // case, including when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Starts the playlist manager service to read the saved JSON file, with maxAge in milliseconds
     * as the freshness limit. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and the latter triggers an expand.
     */
    private void loadPlaylist(long maxAge) {
        // Load an existing playlist, using intent
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.action.LOAD", null,
                this, Audio50770_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", "Audio50770_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and opens dialog 2. It clears metadataTask and
     * pendingItem first, so the progress dialog's cancel listener and onSaveInstanceState no
     * longer see a fetch in progress. The dialog work is posted to the handler because the
     * metadata listener may be called off the handler's thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismisses the "getting track info" progress dialog before the info dialog
                    // replaces it.
                    removeDialog(3);
                    String line = System.getProperty("line.separator");
                    trackInfoTitle = item.title;
                    String shoutcast = "";
                    // ShoutcastMetadata.empty() is compared by identity and marks a failed or
                    // skipped fetch. Only real metadata adds the stream title and the listener and
                    // bitrate lines.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        if (metadata.getTitle().length() > 0) {
                            // Example: item title "Station" and stream title "Now Playing X" give
                            // "Station", a blank line, then "Now Playing X", each separated by the
                            // platform line separator.
                            trackInfoTitle = item.title + line + line + metadata.getTitle();
                        }
                        // Any non-zero status counts as online. The following lines build a
                        // multi-line summary from the listener counts, peak, maximum and bitrate.
                        shoutcast = getString(
                                metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline); // Status
                        shoutcast += line +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners); // Current
                        shoutcast += line + getString(R.string.metadata_peak_listeners, metadata.peakListeners); // Peak
                        shoutcast += line + getString(R.string.metadata_max_listeners, metadata.maxListeners); // Max
                        shoutcast += line + getString(R.string.metadata_bitrate, metadata.bitrate); // bitrate
                    }
                    trackInfoShoutcast = shoutcast;
                    // Streams carry no artist, album or year, so these fields are blanked and
                    // onPrepareDialog hides their sections instead of showing values left from an
                    // earlier file track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // Read after the listener has already recorded a failed URI in lastBadHtml, so
                    // an empty result is logged as "Invalid 7.html".
                    String label = hasNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.logEvent("Audio", "Show Track Info", label);
                }
            });
        }
    }

    /**
     * Reflects the shuffle mode on its button: SEQUENTIAL resets the icon and uses iconTint, and
     * SHUFFLE keeps the current icon and uses accentColor. Any other mode resets the icon with
     * iconTint and returns before the shared filter call.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int iconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = iconTint;
                    break;
                case SHUFFLE:
                    iconColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator, persists the mode under "PLAYLIST_MODE" and optionally shows a toast. Switching
     * to SHUFFLE reshuffles the activity's playlist each time, even if it was already shuffled.
     * The preference is written with commit, so getShuffleMode reads the new value right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (playerService != null ? playerService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reuse our shuffle order when it fits the service's playlist
                boolean copied = false;
                // Example: if the activity's shuffle order has 5 entries and the service's
                // playlist has 5 items (or none), the order is copied so both step through tracks
                // alike. With 6 service items the service playlist shuffles on its own instead.
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioPlaylist.items == null || audioPlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
                    audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the toolbar toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode on its indicator: OFF uses the plain icon in iconTint, ONE_TRACK uses
     * the repeat-one icon in accentColor, and ALL_TRACKS uses the plain icon in accentColor.
     * Unknown modes reset to the OFF look and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = iconTint;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This primary-color filter is replaced by the SRC_IN accent filter applied
                    // after the switch.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then to the activity's playlist. It then
     * refreshes the indicator, persists the mode under "REPEAT_MODE" with commit, and toasts a
     * non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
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
     * Both buttons share one click listener, which tells them apart by the `which` argument. The
     * cancel listener covers back-press and outside-touch dismissal, which fire no button
     * callback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button only when the service is playing this screen's playlist, and the play
     * button otherwise. Another playlist playing in the background therefore still offers play.
     * The buttons are looked up lazily because onStop does not clear them but they may be absent
     * from the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonsConsistent = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsConsistent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsConsistent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is empty. Otherwise it checks the
     * stored name as a file path on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    private boolean hasNewTrackInfo(String uri) {
        // True if the URI differs from the last one that had bad track info
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Records the pending action, then makes sure external storage write permission is held before
     * setting a sound. If permission is already granted it runs setAsRingtone at once and clears
     * the pending state. Otherwise the permission request uses `type` as its request code, so
     * onRequestPermissionsResult resumes with pendingIndex.
     */
    private void requestStoragePermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Give a solid reason as to why we need access to external storage and
                // ask user for confirmation
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingType rather than the `type` argument,
                                // since the click happens later; both hold the same value here.
                                ActivityCompat.requestPermissions(Audio50770.this,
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
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // Request external storage access from user
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the request kind to the RingtoneManager sound type: 1 is ringtone, 2 is
            // notification and 3 is alarm. Other values do nothing.
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Hands a newly loaded playlist to the playback service while keeping what it is playing. If
     * the service already has a playlist that differs from the activity's and is not the same list
     * as savedPlaylist, nothing is handed over. When they are the same list, the current index is
     * taken from the track actually playing. If the service has no playlist yet, savedPlaylist is
     * simply set.
     */
    private void loadPlaylistIntoActivity(Playlist savedPlaylist) {
        if (playerService != null && savedPlaylist != null) {
            Playlist existing = playerService.getPlaylist();
            if (existing != null) {
                Playlist.checkInitialized();
                boolean useExisting = true;
                // Identity is checked first. Otherwise every stored field must be equal for the
                // activity's playlist to count as the one the service holds; a null activity
                // playlist fails the instanceof test.
                if (playlist != existing) {
                    useExisting = (playlist instanceof Playlist &&
                            ObjectUtils.areEqual(existing.name, playlist.name) &&
                            ObjectUtils.areEqual(existing.id, playlist.id) &&
                            ObjectUtils.areEqual(existing.path, playlist.path) &&
                            ObjectUtils.areEqual(existing.folder, playlist.folder) &&
                            ObjectUtils.areEqual(existing.shuffleMode, playlist.shuffleMode) &&
                            ObjectUtils.areEqual(existing.owner, playlist.owner) &&
                            ObjectUtils.areEqual(existing.repeatMode, playlist.repeatMode) &&
                            ObjectUtils.areEqual(existing.timestamp, playlist.timestamp) &&
                            ObjectUtils.areEqual(existing.items, playlist.items) &&
                            ObjectUtils.areEqual(existing.shuffleOrder, playlist.shuffleOrder));
                }
                if (!useExisting) {
                    // Returning here leaves a different playing list in the service untouched.
                    if (!existing.isSame(savedPlaylist)) {
                        return;
                    }
                    // Compare the track playing and the current track
                    // If they differ, use the track playing as current
                    int index = existing.getCurrentIndex();
                    // Re-resolves the current index when none is set, or when the entry at it is
                    // not the track the service reports as playing.
                    if (index == -1 || !AudioItem.isSameTrack(existing.get(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            // Find the track playing
                            if (savedPlaylist.items != null) {
                                int size = savedPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(savedPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            // Second pass: compares URIs ignoring case. Example: a playing item
                            // with URI "Music/A.MP3" matches a saved entry "music/a.mp3" at
                            // position 2, so the index becomes 2.
                            if (index == -1) {
                                // Try for file names
                                String uri = currentItem.uri;
                                if (savedPlaylist.items != null && uri != null) {
                                    int size = savedPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (uri.equalsIgnoreCase(savedPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that found nothing leaves index at -1, which keeps the saved
                    // playlist's own current index.
                    if (savedPlaylist.isValidIndex(index)) {
                        savedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the list can show the current track as
                // playing or paused.
                savedPlaylist.playerState = playerService.getState();
            }
            // Runs both when the service had no playlist and after the checks above. Resetting
            // autoPlay keeps the service from starting on its own.
            playerService.setPlaylist(savedPlaylist);
            // Reset autoplay
            playerService.autoPlay = 0;
        }
    }

    /**
     * Reuses one Toast instance, so quick successive messages replace each other on screen instead
     * of queueing up.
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

    /*
    * AndromoActivity implementation
    */
    @Override
    protected final boolean isContentEnabled() {
        // Computed only once per process and cached in the static sharedState.
        if (!sharedState.initialized) {
            // The first operand compares two equal literals and is false, so the stored value is
            // whether ActivityUtils.find returns non-null for this activity.
            sharedState.value = !"none".equals("none") || ActivityUtils.find(this) != null;
            sharedState.initialized = true;
        }
        return sharedState.value;
    }

    /**
     * Sets accentColor and iconTint and applies them to the player controls. A color of -1 means
     * "derive": accentColor becomes the toolbar theme's text color, if that theme attribute
     * resolves. Any other value is used as the accent directly. iconTint then comes from the
     * toolbar theme text color with accentColor as the default, or equals accentColor when no
     * toolbar theme is set.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconTint = accentColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconTint = ThemeUtils.getTextColor(ThemeUtils.obtainStyle(this, toolbarTheme), accentColor);
        }
        ImageView iconView = this.findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = this.findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        iconView = this.findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = this.findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = this.findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = this.findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Asks whether to open the system "modify system settings" screen for this package, which
     * sound types need before they can be set. The screen is started for result with request code
     * 50, and onActivityResult continues with the storage permission step. Declining or cancelling
     * clears the pending action.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Give a solid reason as to why we need to modify system settings and
        // ask user for confirmation
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, so the settings screen
                        // opens on this app's toggle.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps011"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up lazily and caches it; a missing view makes this a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one track: it sets the index on the playlist, hands the playlist to the
     * service and sends a play intent carrying TRACK_INDEX. The item is read from the adapter's
     * playlist; if it is null or the service is unbound, nothing is sent. Expects recyclerView to
     * be set, which onCreate does.
     */
    private void playTrack(int index) {
        // Update current index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (adapter.playlist != null ? adapter.playlist.get(index) : null);
        }
        if (item != null && playerService != null) {
            // Load playlist
            playerService.setPlaylist(playlist);
            // Reset autoplay flag
            playerService.autoPlay = 0;
            // Clears autoPlay and play-when-ready so that only the explicit play intent below
            // starts audio.
            playerService.setPlayWhenReady(false);
            // Start new track
            Intent playbackService = new Intent(playerService.getActionPlay(), null, this, playerService.getClass());
            playbackService.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TRACK_INDEX", index);
            startService(playbackService);
            // Dropping the cached title view lets refreshPlaybackUi replace the title with the
            // service's now-playing text, since that update runs when titleView is null.
            titleView = null;
            // Bind?
            if (!serviceBound) {
                // Binding with the play intent covers the case where the service was not bound
                // yet. bindRequested stops onStart from binding a second time.
                bindRequested = true;
                bindService(playbackService, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist present, a valid item at the index,
     * not a live stream, and a phone radio when the type is ringtone. The first failure shows a
     * long toast. If all pass, SetRingtoneService does the work, receiving the item, the playlist
     * folder and the sound type.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.get(index) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Devices without telephony (PhoneType NONE) may still set notification and
                    // alarm sounds; only the ringtone type is refused.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the player bar buttons. Play hands over the playlist and starts its current index (0
     * if there is no playlist). Previous and next go to the service only when it is playing this
     * playlist; otherwise they just move the activity playlist's index and redraw the list without
     * starting audio. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    // Load playlist
                    playerService.setPlaylist(playlist);
                    // Reset autoplay flag
                    playerService.autoPlay = 0;
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    Intent playbackIntent = new Intent(playerService.getActionPlay(), null, this, playerService.getClass());
                    playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TRACK_INDEX", trackIndex);
                    playbackIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYER_TYPE", 0);
                    startService(playbackIntent);
                    // The returned event name is not used here; the tracking call below records
                    // the play.
                    analyticsEvent();
                    Analytics.trackEvent("Audio", "Play", "Audio50770");
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent pauseIntent = new Intent(playerService.getActionPause(), null, this, playerService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getActionStop(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also confirms playerService is non-null, which the service
                // intents below need.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(playerService.getActionPrevious(), null, this, playerService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(playerService.getActionNext(), null, this, playerService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TriggerType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // next mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // next mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // next mode
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles long-press menu entries. The item id carries the track index and the group id
     * selects the action. Groups 1 to 3 set a sound through either the storage-permission step or
     * the write-settings step first. Groups 11 to 19 cover downloads, direct playback control and
     * cache maintenance. Any case that breaks out still reaches the final return true, so those
     * entries count as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // NO_POSITION (-1) means the menu was not built for a list row, so the event goes to the
        // superclass.
        if (index != RecyclerView.NO_POSITION) {
            Intent sendIntent = null;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneEnabled) {
                        // Sound settings need write access to system settings first. Without it
                        // requestWriteSettings runs, and onActivityResult then continues with
                        // requestStoragePermission.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.get(index);
                            if (audioItem != null) {
                                String text = buildShareText(audioItem);
                                // Falls back to this screen's title when the item yields no share
                                // text.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem clickedItem = playlist.get(index);
                        if (clickedItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to pick and start the metadata fetch.
                            pendingItem = clickedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching, and so
                            // overwriting, one created for another track.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio50770_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TITLE", title);
                            }
                            // A PendingIntent that loads the saved playlist JSON is placed inside
                            // the play intent under PLAYLIST_LOAD_INTENT, with its own new request
                            // code.
                            Intent loadIntent = Audio50770_PlaylistManager.createLoadIntent(this, "Audio50770_playlist.json");
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The play request is wrapped as a PendingIntent and handed to the
                            // cache service as the autoplay intent for the download.
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service gets a direct call. Otherwise a DOWNLOAD
                                // intent with AUTOPLAY true and the same PendingIntent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                // Analytics
                                analyticsEvent();
                                Analytics.trackEvent("Audio", "Play", "Audio50770");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                sendIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI", audioItem.uri);
                                sendIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUTOPLAY", false);
                                startService(sendIntent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheState state = cacheService.cacheMap.getState(uri);
                                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                                    Intent cancelIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.FileDownloader.action.CANCEL",
                                            null, cacheService.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI", uri);
                                    cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.TIMESTAMP",
                                            System.currentTimeMillis());
                                    cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.AUDIO_CACHE_FILENAME",
                                            cacheService.currentFilename);
                                    cacheService.startService(cancelIntent);
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                // Both groups play the chosen track immediately.
                case 14:
                case 15:
                    playTrack(index);
                    // Analytics
                    analyticsEvent();
                    Analytics.trackEvent("Audio", "Play", "Audio50770");
                    return true;
                case 16:
                    // Pause applies only when this playlist is the service's and the chosen row is
                    // its current track, so pausing another row does not stop unrelated audio.
                    if (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist()) && playlist.isCurrent(index)) {
                        // Reset autoplay flag
                        playerService.autoPlay = 0;
                        playerService.setPlayWhenReady(false);
                        Intent pauseIntent = new Intent(playerService.getActionPause(), null, this, playerService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist()) && playlist.isCurrent(index)) {
                        // Reset autoplay flag
                        playerService.autoPlay = 0;
                        playerService.setPlayWhenReady(false);
                        Intent stopIntent = new Intent(playerService.getActionStop(), null, this, playerService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                // Resets the saved position. For the current track of the service's playlist it
                // also seeks the player to 0. Any other track only has its cached progress zeroed,
                // which needs the cache service. The list is redrawn so the progress shown
                // updates.
                case 18:
                    // Reset playback position
                    if (playerService != null && playlist != null) {
                        boolean result = false;
                        if (playlist.isSame(playerService.getPlaylist()) && playlist.isCurrent(index)) {
                            playerService.autoPlay = 0;
                            playerService.setPlayWhenReady(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            result = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            result = true;
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Removes the cached copy, directly when the cache service is bound or through a
                // DELETE intent otherwise.
                case 19:
                    // Delete cached file
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.removeCachedFile(audioItem.uri);
                            } else {
                                sendIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                sendIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FROM_URI", audioItem.uri);
                                startService(sendIntent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen. It inflates the player bar, wires the buttons, sets up the list, restores
     * saved dialog and refresh state, and then either builds the playlist from resources or
     * requests it from the playlist manager. Service binding happens later in onStart, so playback
     * cannot start here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setTitle(R.string.Audio50770_activity_title);
        }
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicStub.setInflatedId(View.NO_ID);
            View root = musicStub.inflate();
            if (root == null) {
                musicStub.setVisibility(View.GONE);
            }
        }
        // Set click listeners
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View view = findViewById(R.id.prev);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setOnClickListener(this);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setOnClickListener(this);
        }
        // Recycler view and associated LayoutManager
        recyclerView = findViewById(R.id.recycler);
        // Row changes never resize the list, which lets RecyclerView skip re-measuring on each
        // adapter update.
        recyclerView.setHasFixedSize(true);
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Finds this activity's position by comparing its class name with the package name plus
        // each array entry. Example: entry "Audio50770" matches when the package name plus "."
        // plus that entry equals this class's full name.
        if (activityIndex == -1) {
            // Figure out the index from activity class name
            int index = -1;
            String[] activities = getResources().getStringArray(R.array.activity_000_classes);
            String activityPath = this.getClass().getName();
            String packagePath = this.getPackageName() + ".";
            for (int i = 0, n = activities.length; i < n; i++) {
                String compareTo = packagePath + activities[i];
                if (activityPath.equals(compareTo)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore values to the state they were in when onPause() was called
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // A dialog that was showing, or a fetch in progress, counts as restoring. loadPlaylist
            // then gets a max age of 0 instead of one day.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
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
                setTitle(statusText);
            }
            refreshActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification |= startIntent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from a notification, or recreated after rotation, gives false, so
        // playback is not restarted automatically. Only a plain fresh launch auto-starts.
        autoStartPending = (savedInstanceState == null && !fromNotification);
        // While the manager is still busy from an earlier run, no new load is started. The
        // receiver will get its broadcast when the work finishes.
        if (Audio50770_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is still loading or expanding (from last time)
            if (savedInstanceState == null) {
                // Only a fresh launch reads expandability here; a recreated activity already
                // restored it from the bundle.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // Restarts the refresh animation, or defers it until the menu exists, when an expand
            // is still running.
            if (Audio50770_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            // Playlist is either manual or automatic
            playlistExpandable = Playlist.isExpandable(this);
            // A non-expandable playlist is built at once from the resource arrays. An expandable
            // one is loaded from the saved JSON with a maximum age of one day. The age is 0 while
            // track info is showing or being restored.
            if (!playlistExpandable) {
                //
                // MANUAL PLAYLIST
                //
                // Set up playlist
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same path string is used in startPlaylistExpand, which ties both playlists
                // to the same identity.
                builder.path = "Audio50770/playlist_405717_57219_50770";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources r = getResources();
                // The four arrays are read as parallel columns: files, titles, descriptions and
                // types for each track.
                builder.setTracks(r.getStringArray(R.array.Audio50770_track_files),
                        r.getStringArray(R.array.Audio50770_track_titles),
                        r.getStringArray(R.array.Audio50770_track_descriptions),
                        r.getStringArray(R.array.Audio50770_track_types));
                builder.type = Playlist.PlaylistType.AUTOMATIC;
                // Shuffle and repeat modes come from the stored preferences, so the playlist
                // starts in the user's last chosen modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                // refreshList creates the adapter. The service is usually not bound yet, so
                // auto-start is left to onServiceConnected.
                playlist = builder.build();
                // Fill the list
                refreshList();
            } else {
                //
                // AUTOMATIC PLAYLIST
                //
                needRefreshAction = true;
                // Load track list
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? AlarmManager.INTERVAL_DAY : 0L);
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ad layout
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Get rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme derive the accent from the toolbar theme; applyColors may later call
        // it with an explicit color.
        applyTheme(-1);
    }

    /**
     * Creates dialog 2 (track info) and dialog 3 (progress while fetching). Dialog 2's inflated
     * view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * fields. Cancelling dialog 3 cancels a running metadata task and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share entry is promoted to an always-visible icon or removed,
     * depending on showShareMenu. The refresh entry is kept only for expandable playlists, and its
     * reference is stored so the animation can start; a pending refreshActive request is honoured
     * at this point.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the default menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // Save a reference to this item in case we need to
            // animate it as a progress indicator
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActive) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.finishOptionsMenu(inflater, menu);
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished metadata fetch so its listener does not open dialogs for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share text is chosen in order: the service's now-playing text plus
     * the URI of a remote playing item, then the activity playlist's current item, then the screen
     * title. The two shuffle entries leave handled false, so those items are also offered to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save scroll position
                savePosition();
                startPlaylistExpand();
                // Analytics
                analyticsEvent();
                Analytics.trackEvent("Audio", "Refresh", "Audio50770");
                Analytics.logEvent("Audio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                String text = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getNowPlayingText();
                    // The "no track" placeholder title is not worth sharing, so it is skipped
                    // here.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingItem = playerService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                String activityTag = null;
                if (text.length() == 0) {
                    activityTag = ActivityTitles.get(this, activityIndex);
                    text = getString(R.string.listening_to, activityTag);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (playerService != null) {
                    Intent stopIntent = new Intent(playerService.getActionStop(), null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        // Be sure to call the super class.
        super.onPause();
        // Saves the list scroll position and playlist progress whenever the screen leaves the
        // foreground.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title and shows each of artist, album, year, stream info and
     * description, with its heading and divider, only when the text is non-empty. Dialog 3: starts
     * the metadata fetch for pendingItem. A live stream uses ShoutcastMetadataTask unless its URI
     * previously failed; an asset uses AssetMetadataTask on an opened file descriptor; anything
     * else uses LoadMetadataTask on its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "track has no title" string instead of a
                    // blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Artist
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                view = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                view = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                view = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling earlier could not reach offsets beyond the old content height.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (dividerView != null) {
                        dividerView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Kept in a final local so the listener still has the item after pendingItem is
            // cleared.
            final AudioItem clickedItem = pendingItem;
            if (clickedItem != null) {
                boolean isLiveStream = clickedItem.type.isLiveStream();
                if (isLiveStream) {
                    // Is this a new URL?
                    boolean haveNewUrl = hasNewTrackInfo(clickedItem.uri);
                    // Streams whose URI already returned no metadata skip the network fetch and
                    // show the dialog straight away with empty metadata.
                    if (haveNewUrl) {
                        pendingItem = clickedItem;
                        OnShoutcastMetadataListener listener = new OnShoutcastMetadataListener() {
                            @Override
                            public void onShoutcastMetadata(ShoutcastMetadata metadata) {
                                // An empty result is remembered by URI, so later requests for the
                                // same stream skip the fetch.
                                if (metadata == ShoutcastMetadata.empty()) {
                                    lastBadHtml = clickedItem.uri;
                                }
                                // Show track info
                                showTrackInfo(clickedItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(clickedItem.uri);
                    } else {
                        // Show track info
                        showTrackInfo(clickedItem, ShoutcastMetadata.empty());
                    }
                    return;
                }
                pendingItem = clickedItem;
                // Listener will be executed in either case
                OnMetadataTaskFinishedListener listener = new OnMetadataTaskFinishedListener() {
                    @Override
                    public void onMetadataTaskFinished(String title, String artist, String album, String year) {
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(3);
                        trackInfoTitle = title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = clickedItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (clickedItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    metadataTask = assetTask;
                    try {
                        // Until a recreated screen has its playlist again, the uri is opened as
                        // it is.
                        String filename = clickedItem.assetPath(playlist != null ? playlist.folder : null);
                        assetTask.execute(getAssets().openFd(filename));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        // The failed fetch leaves the dialog open. Posting defers its removal
                        // until showDialog has finished showing it.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                LoadMetadataTask standardMetadataTask = new LoadMetadataTask(listener);
                metadataTask = standardMetadataTask;
                standardMetadataTask.execute(clickedItem.uri);
            } else {
                // With no item to look up, the progress dialog is removed after it appears and the
                // failure is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * is about to be shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the pendingType values sent by requestStoragePermission. A grant
     * continues with pendingIndex, while a denial does nothing more. The pending state is cleared
     * in every case, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, restarts the ad and re-syncs with the manager. An EXPANDED status
     * starts another expand, and SAVED reloads the JSON if it is no older than one day; other
     * statuses do nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio50770_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the framework is keeping a non-configuration instance across this recreation;
        // onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the pending fetch item, the failed stream URI, refresh
     * flags and the title text. The description scroll offset is read from the live view only
     * while the dialog is showing, so an older value is not stored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback and cache services unless already bound, and
     * registers the service, ringtone and playlist receivers with the local broadcast manager. The
     * closing UI refresh usually runs before the service connects and shows the "no track" state;
     * onServiceConnected refreshes again once the service is bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // A START action (not PLAY) binds the service without asking it to begin playback.
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps011.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Bind cache service
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Set up a filter to handle what we're ready to act on
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            audioServiceReceiver = new AudioServiceReceiver();
            // Register the filter
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            // Set up a filter to handle what we're ready to act on
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            // Register the filter
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Set up a filter to handle what we're ready to act on
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Set up the receiver
            playlistReceiver = new PlaylistManagerReceiver();
            // Register the filter
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It also
     * cancels the cache sync, unbinds both services and unregisters all three receivers.
     * playerService and cacheService keep their references after unbinding; only the bound flags
     * change.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the playlist
        if (playlistExpandable && !Audio50770_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service and unregister receivers
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so the next refresh looks up fresh views instead of holding views from this
        // stopped screen.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        // Analytics
        analyticsEvent();
        Analytics.trackEvent("Audio", "Play", "Audio50770");
    }

    /**
     * Builds a row's long-press menu. The row index becomes each item's id and the action number
     * becomes its group id, and onContextItemSelected decodes both. Track info is offered only for
     * a real item, and ringtone also needs a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.get(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track Info menu item
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getCategoryName() {
        return "Audio";
    }

    /**
     * A background color of -1 leaves the player bar background unchanged. The text color is
     * passed to applyTheme, where -1 also means "derive".
     */
    @Override
    protected final void applyColors(int backgroundColor, int color) {
        if (backgroundColor != -1) {
            layoutColor = backgroundColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(layoutColor);
            }
        }
        applyTheme(color);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio50770_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void reloadContent() {
        super.reloadContent();
        AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Code 50 returns from the system write-settings screen. If write access is still missing, the
     * pending sound action is dropped; otherwise the chain moves on to the storage permission
     * step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingType = -1;
                pendingIndex = -1;
            } else if (pendingType != -1 && pendingIndex != -1) {
                // Check storage permissions
                requestStoragePermission(pendingType, pendingIndex);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shuffle and repeat modes live in this named preference file. The scroll position and current
     * track use the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.E.L.I.lab.dev3939.andapps011.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // Enum.valueOf throws on an unknown stored name instead of returning null, so the
            // fallbacks below apply only when no preferences object was returned.
            mode = Playlist.RepeatMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Same pattern as getRepeatMode; SEQUENTIAL is the default when nothing has been
            // stored.
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row as "listIndex", using 0 when no row is fully visible.
     * When a playlist exists it also stores its player state name and current track index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int scrollPosition = 0;
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i != RecyclerView.NO_POSITION) {
                scrollPosition = i;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", scrollPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and reports a playlist that Playlist.isSame judges
        // equal to this screen's.
        return (playerService != null && playlist != null && playlist.isSame(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), write access to system settings is granted at install time, so no
        // runtime check exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        // Defaults to true when no TelephonyManager is available, so the ringtone option is not
        // hidden on that basis alone.
        boolean hasPhoneService = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Creates the adapter on first use, or gives the existing adapter the new playlist, then
     * scrolls back to the saved "listIndex". If the service is bound it may also start playback.
     * Example: with autoPlayTrack 3 and the service stopped, track 3 plays and autoPlayTrack
     * returns to -1. If the service is paused on this same playlist, nothing starts, so the paused
     * position is kept.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Specify an adapter
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
        // Kick off playback if requested
        if (playlist != null && playerService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSame(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                // Nothing was requested, so autoStartPending is left as it is.
                return;
            } else {
                samePlaylist = playlist.isSame(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only after one of the two start paths was considered, so an auto-start
            // request is used at most once.
            autoStartPending = false;
        }
    }

    /**
     * Starts the refresh animation by expanding the refresh item's action view. If the menu has
     * not been built yet, refreshActive is left set, so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshActive = false;
        } else {
            refreshActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshActive = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. When the service
     * is playing another playlist, or is unbound, the bar is disabled and reset to 0:00 with the
     * "no track" title, and the blink timer stops. While playing, the one-second progress updates
     * begin.
     */
    private void refreshPlaybackUi() {
        // Seekbar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The service text replaces the title only when no title view is cached, no
                    // status has been set yet, or the "no track" placeholder is showing, so an
                    // error message set by the receiver is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitle(playerService.getNowPlayingText());
                    }
                    int time = playerService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String text = TimeFormatter.format(time);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        String text = TimeFormatter.format(duration);
                        setTotalTime(text);
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Start progress timer
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags seek, and only on
                // this playlist, but the time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingThisPlaylist()) {
                                    // Adjust the playback position
                                    playerService.seekTo(progress);
                                }
                                String text = TimeFormatter.format(progress);
                                setCurrentTime(text);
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
                boolean isPlaying = playerService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                // Update position
                setCurrentTime("0:00");
                // Update track length
                setTotalTime("0:00");
                // Update title
                setTitle(getString(R.string.no_track));
                stopProgressTimer();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object is handed to the manager through its static setter, since it is not
     * placed in the intent; the intent names only the JSON file.
     */
    private void savePlaylist() {
        // Save playlist, using intent
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.action.SAVE", null,
                this, Audio50770_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", "Audio50770_playlist.json");
        Audio50770_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Removes any queued blink, marks the timer stopped and leaves the current time visible.
     * Without a current-time view it does nothing.
     */
    private void stopProgressTimer() {
        // Stop blinking the current time and leave it visible
        if (progressTimer != null && currentTimeView != null) {
            progressTimer.handler.removeCallbacks(progressTimer.runnable);
            progressTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Gives the localized name of a RingtoneManager sound type for error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private void setTitle(String title) {
        // statusText records the last title shown, which refreshPlaybackUi and the receiver
        // compare against the "no track" string.
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Returns "audio_event", made by lower-casing the category name "Audio".
     */
    private static String analyticsEvent() {
        String className = "Audio";
        className = className.toLowerCase();
        return (className + "_event");
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save the
     * result to the JSON file. The empty template built here sets the path, type, modes and owner
     * class the expanded playlist should have. The result arrives as PLAYLIST_EXPANDED or ERROR,
     * and the refresh animation runs until then.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio50770_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio50770/playlist_405717_57219_50770";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio50770_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio50770_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio50770_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio50770_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio50770_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME", "Audio50770_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /*
    * ServiceConnection implementations
    */
    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Once bound, syncs the UI and the playlists. If the service holds a non-empty playlist
        // that is the same list, the activity adopts the service's object so indexes and state
        // agree. If the service has none, it receives the activity's playlist. A different
        // non-empty playlist in the service is left alone. Afterwards any pending auto-play runs,
        // with an explicit track taking priority over starting at track 0.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the AudioService instance
            LocalBinder binder = (LocalBinder) service;
            playerService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A paused service on this playlist starts the current-time blink, unless it is
            // already running.
            if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                // Start blinking the current time
                if (progressTimer != null && !progressTimer.running) {
                    progressTimer.handler.postDelayed(progressTimer.runnable, progressTimer.delay);
                    progressTimer.running = true;
                }
            }
            if (playlist != null && playerService != null) {
                Playlist audioPlaylist = playerService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.isSame(audioPlaylist)) {
                        playlist = audioPlaylist;
                        playerService.autoPlay = 0;
                        // Play-when-ready is cleared so adopting or handing over the playlist does
                        // not start audio without an explicit play.
                        playerService.setPlayWhenReady(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // Load playlist
                    playerService.setPlaylist(playlist);
                    // Reset autoplay
                    playerService.autoPlay = 0;
                    playerService.setPlayWhenReady(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // Start from beginning
                    playTrack(0);
                    autoStartPending = false;
                }
            }
            // The indicators are redrawn from stored preferences, since the service may hold other
            // modes.
            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; playerService stays referenced.
            serviceBound = false;
        }
    };

    /**
     * On bind, the cache service is switched to the shared "audio_cache.dat" file. A different
     * file already open is saved under its own name first. A missing file name opens
     * the shared file with the `true` flag. Then the older per-activity file
     * "Audio50770_cache.dat" is merged into it and deleted through AudioCacheLoader, unless it was
     * merged already or is the file now open.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Switch the cache to the shared cache file
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cacheMap != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectFile("audio_cache.dat", true);
                        } else {
                            // Saving before switching keeps entries from the previous file when the
                            // service moves to the shared file.
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.selectFile("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectFile("audio_cache.dat", false);
                }
            }
            // Merge this activity's old cache file into the shared one
            if ("Audio50770_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(cacheService, "Audio50770_cache.dat")
                    && !"Audio50770_cache.dat".equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.FILENAME", "Audio50770_cache.dat");
                intent.putExtra("com.E.L.I.lab.dev3939.andapps011.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Repair the cache entries of this playlist against the files and the player
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio50770.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService itself is kept; only the bound flag and cacheLoadTask are reset.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /*
    * Blinks the current time while paused
    */
    private ProgressTimer progressTimer = new ProgressTimer(new Runnable() {
        @Override
        public void run() {
            // Alternate runs hide and show the current time, which makes it blink while paused;
            // without a current-time view nothing happens.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /*
    * Audio player
    */
    private Runnable progressRunnable = new Runnable() {

        // Updates the seek bar and time text from the service position and schedules itself again
        // after 1000 ms while the service is playing. Once playback stops or pauses, the chain
        // ends until refreshPlaybackUi posts it again.
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int time = playerService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        String text = TimeFormatter.format(time);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        // Re-run this method in a second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /*
    * Local Broadcast Receiver: Ringtone Service
    */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps011.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /*
    * Local Broadcast Receiver: Playlist Manager
    */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles playlist manager results. LOADED and EXPANDED replace the activity's playlist
         * with the manager's, overwrite its modes with the stored preferences, pass it to the
         * service, refill the list and redraw the indicators. LOADED also saves the playlist and
         * refreshes the playback UI, while EXPANDED ends the refresh animation. NOT_LOADED starts
         * an expand, and an ERROR with ERROR_EXPANDING stops the animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist audioPlaylist;
                // Computed before the playlist field is replaced, so it reflects whether the
                // service was idle or on the old version of this list.
                boolean playing = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Load playlist
                if ((audioPlaylist = Audio50770_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the playlist to the audio service
                    loadPlaylistIntoActivity(playlist);
                    // Fill in the list
                    refreshList();
                    // Handle Shuffle and Repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the playlist
                    savePlaylist();
                    if (playing) {
                        playerService.setPlaylist(playlist);
                        // Reset autoplay
                        playerService.autoPlay = 0;
                    }
                    // In case we're paused
                    refreshPlaybackUi();
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState() == AudioService.PlaybackState.Paused) {
                        // Start blinking the current time
                        if (progressTimer != null && !progressTimer.running) {
                            progressTimer.handler.postDelayed(progressTimer.runnable, progressTimer.delay);
                            progressTimer.running = true;
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                startPlaylistExpand();
            } else if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist audioPlaylist;
                boolean playing = (playerService != null && (playerService.getPlaylist() == null || playerService.getPlaylist().isSame(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if ((audioPlaylist = Audio50770_PlaylistManager.getCurrentPlaylist()) != null) {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the playlist to the audio service
                    loadPlaylistIntoActivity(playlist);
                    // Fill in the list
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        playerService.setPlaylist(playlist);
                        // Reset autoplay
                        playerService.autoPlay = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.E.L.I.lab.dev3939.andapps011.Audio50770.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must be a PlaylistStatus name, because valueOf throws on
                    // any other text. ERROR_LOADING and ERROR_SAVING change nothing on screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Registered nowhere in this class; it receives nothing here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
    * Local Broadcast Receiver: Audio Service
    */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to playback broadcasts only while the service plays this screen's playlist, so
         * another list's progress does not show here. State changes set the buttons, blink timer,
         * seek bar and title, then redraw the list. Position, now-playing text and error
         * broadcasts update the seek bar or the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps011.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (playerService != null) {
                            setTitle(playerService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressTimer();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressTimer();
                        // Clears the title after a stop unless the "no track" placeholder is
                        // already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start blinking the current time
                        if (progressTimer != null && !progressTimer.running) {
                            progressTimer.handler.postDelayed(progressTimer.runnable, progressTimer.delay);
                            progressTimer.running = true;
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps011.broadcast.POSITION_CHANGED".equals(action)) {
                // Update current position if we're playing
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps011.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps011.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitle(nowPlayingText);
            } else if ("com.E.L.I.lab.dev3939.andapps011.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread to bring this playlist's cache entries back in line with the files
     * on disk and the player. A "downloaded" entry whose file is gone is unmarked. A DOWNLOADED
     * state whose file exists gets the downloaded flag; otherwise the state drops to READY. Queued
     * downloads resume when the network is up, and stale PLAYING or STREAMING states become
     * STOPPED. The returned Boolean tells onPostExecute whether to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio50770 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Get the state
                String state = Environment.getExternalStorageState();
                // Read-only mounted media counts as available, because cached files only need to
                // be readable.
                boolean mediaAvailable = (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
                boolean networkAvailable = NetworkChecker.isNetworkAvailable();
                if (activity.playerService != null) {
                    boolean playingThisPlaylist = activity.playlist.isSame(activity.playerService.getPlaylist());
                    // Get the currently playing track
                    AudioItem playingItem = playingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.get(i);
                        if (playlistItem != null) {
                            // Get the URI from the playlist item
                            String originalUri = playlistItem.uri;
                            boolean isPlayingItem = false;
                            if (playingItem != null && playlistItem.uri != null && playingItem.uri != null) {
                                // URIs are normalized and compared ignoring case, so two spellings
                                // of the same location match.
                                isPlayingItem = AudioItem.normalizeUri(playlistItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            }
                            if (activity.cacheService.hasEntry(originalUri)) {
                                CacheItem entry = activity.cacheService.getItem(originalUri);
                                if (entry.downloaded) {
                                    // Check for files
                                    if (!(mediaAvailable && activity.cachedFileExists(entry.fileName))) {
                                        // Mark as not downloaded
                                        activity.cacheService.setCached(originalUri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for files
                                    if (mediaAvailable && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setCached(originalUri, true);
                                    } else {
                                        activity.cacheService.setStatus(originalUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState entryState = entry.state;
                                // Read after the checks above, and only queued entries are
                                // requeued; items that are not cacheable and live streams are
                                // skipped.
                                if (networkAvailable && entryState == CacheItem.CacheState.QUEUED) {
                                    // Resume queued downloads
                                    if (playlistItem.isCacheable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(playlistItem.uri);
                                    }
                                } else if ((entryState == CacheItem.CacheState.PLAYING || entryState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isPlayingItem)) {
                                    activity.cacheService.setStatus(originalUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Update state for playing item depending on player state
                            if (playingThisPlaylist && isPlayingItem) {
                                if (activity.playerService.isPlaying()) {
                                    activity.cacheService.setStatus(originalUri, activity.playerService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(originalUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Not playing, but we still need to check the state
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.get(i);
                        if (item != null) {
                            // Get the URI from the playlist item
                            String originalUri = item.uri;
                            if (activity.cacheService.hasEntry(originalUri)) {
                                CacheItem entry = activity.cacheService.getItem(originalUri);
                                if (entry.downloaded) {
                                    // Check for files
                                    if (!(mediaAvailable && activity.cachedFileExists(entry.fileName))) {
                                        // Mark as not downloaded
                                        activity.cacheService.setCached(originalUri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check for files
                                    if (mediaAvailable && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setCached(originalUri, true);
                                    } else {
                                        activity.cacheService.setStatus(originalUri, CacheItem.CacheState.READY);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Done
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The background result is a Boolean, and the list is redrawn on the main thread only
            // when an entry changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                RecyclerView recyclerView = activity.recyclerView;
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
