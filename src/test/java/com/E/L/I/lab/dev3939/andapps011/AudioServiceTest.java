/*
 * Drives the playback service in Robolectric, with a media player shadow that gives every track a
 * length of one second, and records its state, track and error broadcasts. Most tests install a
 * two-track playlist through playlist(), send play or pause start intents through send(), and move
 * time with elapse(). Assertions check that the service's state agrees with the playlist's own
 * playerState and current index, and they count or read the recorded broadcasts. The last test
 * plays from a playlist the service does not hold: one loaded from a saved file, and one produced
 * by the playlist manager's expand action.
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps011.extra.";
    /**
     * The media info provider answers for any source, so these addresses act only as keys, which
     * DataSource.toDataSource turns into per-track exceptions or media info.
     */
    private static final String A = "http://127.0.0.1:9/a.wav";
    private static final String B = "http://127.0.0.1:9/b.wav";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.reset();
        // Every track lasts 1 s and is prepared at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = AppHost.service(AudioService.class);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.E.L.I.lab.dev3939.andapps011.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsShowIt() {
        Audio50770 activity = AppHost.launch(null).get();
        RecyclerView list = activity.findViewById(R.id.recycler);

        list.getChildAt(1).performClick();
        AppHost.pump();

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Tone B", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffleModes() {
        // OFF: the last track ends and playback stops there
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        play(1);
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS: the last track ends and the first one plays
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        elapse(1000);
        assertPlaying(playlist, 0);

        // ONE_TRACK: the track ends and plays again from the start
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        broadcasts.clear();
        elapse(1000);
        assertPlaying(playlist, 0);
        assertEquals(1, count("TRACK_CHANGED"));
        assertTrue(service.getPosition() < 1000);

        // Shuffle order 1, 0 under OFF: after track 1 comes track 0, after track 0 nothing
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Assigning a mutable list fixes the order that shuffle would otherwise choose.
        playlist.shuffleOrder = new ArrayList<>(List.of(1, 0));
        play(1);
        elapse(1000);
        // With order [1, 0], track 1 is followed by track 0. Track 0 is then last in the order, so
        // under OFF the next end stops playback.
        assertPlaying(playlist, 0);
        elapse(1000);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test
    public void pauseHoldsThePositionAndPlayResumesTheSameTrack() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        play(0);
        elapse(400);

        send(service.getActionPause(), -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        assertEquals("Paused", lastState());
        int position = service.getPosition();
        elapse(2000);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(position, service.getPosition());

        broadcasts.clear();
        play(0);
        assertPlaying(playlist, 0);
        assertEquals(0, count("TRACK_CHANGED"));
        assertEquals(position, service.getPosition());
        // 1000 - position is what is left of the one-second track, so this elapse reaches its end;
        // under OFF, track 0 is not last and playback moves on.
        elapse(1000 - position);
        assertPlaying(playlist, 1);
    }

    @Test
    public void aTrackThatFailsToPlayReportsWhyAndStops() {
        // setDataSource throws
        ShadowMediaPlayer.addException(DataSource.toDataSource(A), new IOException("unreachable"));
        Playlist playlist = playlist(Playlist.RepeatMode.ALL_TRACKS);
        play(0);
        assertFailed(playlist, "Unable to play Tone A");

        // The player reports an error while playing
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error is scheduled 500 ms into the track, so the 600 ms elapse below passes it
        // before the track's 1000 ms end.
        broken.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), broken);
        play(1);
        assertPlaying(playlist, 1);
        broadcasts.clear();
        elapse(600);
        assertFailed(playlist, "Unable to play Tone B");
        assertEquals(0, count("TRACK_CHANGED"));
    }

    @Test
    public void playForAPlaylistNotHeldLoadsOrExpandsItThenPlaysTheTrack() throws IOException {
        Playlist saved = new Playlist.Builder("saved", "Saved").addTracks(new String[]{A, B},
                new String[]{"Tone A", "Tone B"}, null, null).build();
        // Mode 0 is MODE_PRIVATE; the file lands in the app's files directory under the name later
        // passed to createLoadIntent.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("saved.json", 0))) {
            new Playlist.Persister(saved).save(out);
        }
        playlist(Playlist.RepeatMode.OFF);
        Intent load = Audio50770_PlaylistManager.createLoadIntent(app, "saved.json");
        Intent play = new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", "saved")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));

        app.startService(play);
        AppHost.pump();

        assertEquals("saved", service.getPlaylist().id);
        assertPlaying(service.getPlaylist(), 1);
        assertEquals(0, service.autoPlay);

        // A track that only the expanded playlist holds plays once the expansion ends.
        String manager = "com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.";
        String id = "Audio50770/playlist_405717_57219_50770";
        // The seed has the target id but no tracks, so index 1 exists only after the expand action
        // fills it from the four resource arrays.
        Audio50770_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(id, "Seed").build());
        Intent expand = new Intent(Audio50770_PlaylistManager.getActionPrefix() + "action.EXPAND", null, app,
                Audio50770_PlaylistManager.class)
                .putExtra(manager + "FILES_RES_ID", R.array.Audio50770_track_files)
                .putExtra(manager + "TITLES_RES_ID", R.array.Audio50770_track_titles)
                .putExtra(manager + "DESCRIPTIONS_RES_ID", R.array.Audio50770_track_descriptions)
                .putExtra(manager + "TRACK_TYPES_RES_ID", R.array.Audio50770_track_types);
        app.startService(new Intent(service.getActionPlay(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 2, expand, 0)));
        AppHost.pump();

        assertEquals(id, service.getPlaylist().id);
        assertPlaying(service.getPlaylist(), 1);
    }

    /**
     * Two tracks, both of type "file"; the repeat mode is set on the playlist before the service
     * receives it.
     */
    private Playlist playlist(Playlist.RepeatMode repeatMode) {
        Playlist playlist = new Playlist.Builder("test", "Test").addTracks(new String[]{A, B},
                new String[]{"Tone A", "Tone B"}, null, new String[]{"file", "file"}).build();
        playlist.repeatMode = repeatMode;
        service.setPlaylist(playlist);
        return playlist;
    }

    private void play(int index) {
        send(service.getActionPlay(), index);
    }

    /**
     * Pumping after the intent lets the service handle it before the caller asserts.
     */
    private void send(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
        AppHost.pump();
    }

    /**
     * idleFor advances the main looper's clock and runs the tasks due in that span, such as a
     * track's completion or its scheduled error.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppHost.pump();
    }

    /**
     * The service and the playlist must agree on Playing, and the service's current item must be
     * the playlist's entry at index.
     */
    private void assertPlaying(Playlist playlist, int index) {
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(index, playlist.getCurrentIndex());
        assertEquals(playlist.get(index), service.getCurrentItem());
    }

    /**
     * Expects one ERROR in total, with the given message, and "Stopped" as the latest state
     * broadcast.
     */
    private void assertFailed(Playlist playlist, String message) {
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals("Stopped", lastState());
        assertEquals(1, count("ERROR"));
        assertEquals(message, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * Matching the suffix "." + name counts only actions whose last segment is exactly name.
     */
    private int count(String name) {
        int n = 0;
        for (Intent intent : broadcasts) {
            n += (intent.getAction().endsWith("." + name) ? 1 : 0);
        }
        return n;
    }

    /**
     * Keeps overwriting found, so it returns the latest match, or null when there is none.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            found = (intent.getAction().endsWith("." + name) ? intent : found);
        }
        return found;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }
}
