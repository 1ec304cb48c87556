package com.E.L.I.lab.dev3939.andapps011;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist handed to it (setPlaylist, or a PLAY request naming a playlist that is then
 * loaded) with one MediaPlayer. Asset tracks are read from assets/<playlist folder>/, remote
 * tracks and the live stream by their address, or from the audio cache when the track was
 * downloaded. Every change is told to the screens by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps011.audio.action.";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps011.extra.";
    private static final String BROADCAST_PREFIX = "com.E.L.I.lab.dev3939.andapps011.broadcast.";

    // The cache file AudioCacheService keeps its current map under
    private static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";

    // The running service; the playlist manager hands loaded playlists to it from its worker thread
    private static volatile AudioService runningService;

    /**
     * Above 0 while a PLAY request waits for its playlist to be loaded. Screens that hand the
     * service a playlist of their own set it to 0, which drops the waiting request.
     */
    public int autoPlay;

    private String requestedPlaylistId;
    private int requestedTrackIndex = -1;

    private Playlist playlist;
    private MediaPlayer player;
    // The track the player holds, kept after a stop so screens can still find it in their list
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    // Whether a track starts once prepared; a track prepared without it waits paused
    private boolean playWhenReady;
    private boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    public String getActionStart() {
        return ACTION_PREFIX + "START";
    }

    public String getActionPlay() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getActionPause() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getActionStop() {
        return ACTION_PREFIX + "STOP";
    }

    public String getActionPrevious() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getActionNext() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * Called by the playlist manager, on its worker thread, once a saved playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager, on its worker thread, once a playlist has been expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            // Posted before the manager's own broadcast, so the waiting track starts before a
            // screen takes the playlist over
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playRequestedTrack(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (getActionPlay().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not our playlist: have it loaded and play the track when it arrives
                requestedPlaylistId = playlistId;
                requestedTrackIndex = index;
                autoPlay = 1;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = 0;
                    }
                }
            } else {
                playWhenReady = true;
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            pause();
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            if (playlist != null) {
                int index = playlist.previous();
                if (playlist.isValidIndex(index)) {
                    playWhenReady = true;
                    playTrack(index);
                }
            }
        } else if (getActionNext().equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.TriggerType.MANUAL);
                if (playlist.isValidIndex(index)) {
                    playWhenReady = true;
                    playTrack(index);
                }
            }
        }
        // START only keeps the service running
        return START_NOT_STICKY;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist object without touching the player, so a track keeps playing when a
     * screen hands over a fresh copy of the same playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track is read from a remote address rather than a local file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The current track's title, or its address when it has none; empty without a track.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri;
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getDuration() {
        return (isPrepared() ? player.getDuration() : -1);
    }

    /**
     * In milliseconds; -1 until the track is prepared.
     */
    public int getPosition() {
        return (isPrepared() ? player.getCurrentPosition() : -1);
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = createBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null ? playlist.repeatMode : repeatMode);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
    }

    /**
     * Starts the track a PLAY request asked for once its playlist has arrived.
     */
    private void playRequestedTrack(Playlist loaded) {
        if (autoPlay > 0 && loaded.id != null && loaded.id.equals(requestedPlaylistId)
                && loaded.isValidIndex(requestedTrackIndex)) {
            autoPlay = 0;
            requestedPlaylistId = null;
            setPlaylist(loaded);
            playWhenReady = true;
            playTrack(requestedTrackIndex);
        }
    }

    /**
     * A track the player already holds carries on (a paused one resumes); any other track starts
     * from the beginning. Without an index the first track in play order is taken.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            index = (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlist.shuffleOrder != null
                    && !playlist.shuffleOrder.isEmpty() ? playlist.shuffleOrder.get(0) : 0);
        }
        AudioItem item = playlist.get(index);
        if (item == null) {
            return;
        }
        if (state != PlaybackState.Stopped && item.equals(currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.get(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        broadcaster.sendBroadcast(createBroadcast("TRACK_CHANGED"));
        Intent textIntent = createBroadcast("NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(textIntent);
        try {
            setDataSource(currentItem);
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            AssetFileDescriptor descriptor = getAssets().openFd(item.assetPath(playlist.folder));
            try {
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else {
            String cachedPath = findCachedFile(item);
            if (cachedPath != null) {
                player.setDataSource(cachedPath);
            } else {
                streaming = item.isRemote();
                player.setDataSource(item.uri);
            }
        }
    }

    /**
     * The downloaded copy of a remote track, or null when there is none.
     */
    static String findCachedFile(AudioItem item) {
        if (item.isCacheable()) {
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(AUDIO_CACHE_FILENAME);
            if (cacheMap != null && cacheMap.isCached(item.uri)) {
                String path = cacheMap.getFilePath(item.uri);
                if (path != null && new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // The track then waits paused once it is prepared
            playWhenReady = false;
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        playWhenReady = false;
        setState(PlaybackState.Stopped);
    }

    private boolean isPrepared() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes: ONE_TRACK plays the track again,
     * ALL_TRACKS wraps round, OFF stops after the last track.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        int index = (playlist != null ? playlist.next(Playlist.TriggerType.TRACK_END) : -1);
        if (playlist != null && playlist.isValidIndex(index)) {
            playWhenReady = true;
            playTrack(index);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Handled: the player must not go on to report a completion
        return true;
    }

    /**
     * The current track could not be played: the player is cleared, the state becomes Stopped
     * and the screens get the reason.
     */
    private void fail() {
        player.reset();
        playWhenReady = false;
        setState(PlaybackState.Stopped);
        Intent intent = createBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.audio_service_unable_to_play, getNowPlayingText()));
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = createBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        broadcaster.sendBroadcast(intent);
    }

    private Intent createBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
