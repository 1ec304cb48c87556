package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Extra key that carries the playlist file name to the manager service.
     */
    private static final String FILENAME = "com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.FILENAME";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.reset();
    }

    private IntentServiceController<Audio50770_PlaylistManager> manager(String action, String file) {
        Intent intent = new Intent(Audio50770_PlaylistManager.getActionPrefix() + "action." + action, null,
                app, Audio50770_PlaylistManager.class).putExtra(FILENAME, file);
        // The service is only created here; callers run the queued intent with handleIntent, which
        // does the work on the test thread, so its result is in place when the call returns.
        return Robolectric.buildIntentService(Audio50770_PlaylistManager.class, intent).create();
    }

    private PlaylistStatus run(String action, String file) {
        manager(action, file).handleIntent();
        return Audio50770_PlaylistManager.readStatus(app);
    }

    private void write(String file, String text) throws IOException {
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Builds a playlist of n tracks named t0.wav, t1.wav and so on, with null titles, artists and
     * types; tracks(3) gives t0.wav to t2.wav.
     */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.Builder("id", "name").setTracks(files, null, null, null).build();
    }

    @Test
    public void savedPlaylistLoadsBackEqualWhileFresh() {
        // Builds a playlist that uses every saved field: a path, both modes, a title, an artist
        // set after build, a current index and a shuffle order. A SAVE followed by a LOAD must
        // then give all of them back.
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.path = "Audio50770/list";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.title = "Title";
        // The artists array has two entries for three tracks, and the third type "stream" must
        // come back as LIVE_STREAM (checked below).
        Playlist saved = builder.setTracks(new String[]{"a.wav", "http://127.0.0.1:1/b", "http://127.0.0.1:1/s"},
                new String[]{"A", "B", "S"}, new String[]{"", "remote"}, new String[]{"file", "file", "stream"}).build();
        saved.items.get(0).artist = "Artist";
        saved.setCurrentIndex(1);
        saved.shuffle();
        Audio50770_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(PlaylistStatus.SAVED, run("SAVE", "p.json"));
        // Clearing the current playlist means the LOAD below must set it from the file and cannot
        // simply find the saved object again.
        Audio50770_PlaylistManager.setCurrentPlaylist(null);

        // No MAX_AGE extra: the one-day limit applies, and a file saved just now is fresh
        assertEquals(PlaylistStatus.FRESH, run("LOAD", "p.json"));
        Playlist loaded = Audio50770_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        assertEquals(AudioItem.Type.LIVE_STREAM, loaded.get(2).type);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        // Both the id and the folder come from the builder's path, and the owner is the
        // application's class name.
        assertArrayEquals(new Object[]{"Audio50770/list", "Audio50770/list", app.getClass().getName(), "Title",
                        Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, 1},
                new Object[]{loaded.id, loaded.folder, loaded.owner, loaded.title,
                        loaded.shuffleMode, loaded.repeatMode, loaded.getCurrentIndex()});
        assertTrue(loaded.isSame(saved));
        // The loaded timestamp is within a minute of now, the same freshness the FRESH status
        // relies on.
        assertTrue(System.currentTimeMillis() - loaded.timestamp < 60000L);
    }

    @Test
    public void staleMissingAndUnreadableFilesAreNotLoaded() throws IOException {
        // 90,000,000 ms is 25 hours, past the one-day limit of 86,400,000 ms, so the file must
        // load as STALE.
        long old = System.currentTimeMillis() - 90000000L;
        write("old.json", "{\"timestamp\":" + old + ",\"id\":\"x\",\"items\":[]}");
        assertEquals(PlaylistStatus.STALE, run("LOAD", "old.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, run("LOAD", "none.json"));
        write("bad.json", "not a playlist");
        assertEquals(PlaylistStatus.ERROR_LOADING, run("LOAD", "bad.json"));
        // None of the three failed loads may leave a current playlist behind.
        assertNull(Audio50770_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsLoadingAndBuilding() throws IOException {
        write("p.json", "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"x\",\"items\":[]}");
        IntentServiceController<Audio50770_PlaylistManager> controller = manager("LOAD", "p.json");
        // CANCEL arrives through onStartCommand before handleIntent runs the queued LOAD, the same
        // order as a cancel that comes while the load waits, so the LOAD ends as
        // CANCELLED_LOADING.
        controller.get().onStartCommand(new Intent(Audio50770_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio50770_PlaylistManager.readStatus(app));
        assertNull(Audio50770_PlaylistManager.getCurrentPlaylist());

        // CANCEL while an expansion waits in the queue is reported once, as a cancel
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Audio50770_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // A one-track playlist gives the EXPAND request something to work on.
        Audio50770_PlaylistManager.setCurrentPlaylist(tracks(1));
        controller = manager("EXPAND", null);
        controller.get().onStartCommand(new Intent(Audio50770_PlaylistManager.getActionPrefix() + "action.CANCEL"), 0, 1);
        controller.handleIntent();
        // Pumping lets the ERROR broadcast reach the receiver before the list is checked; it must
        // hold exactly one entry.
        AppHost.pump();
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio50770_PlaylistManager.readStatus(app));
        assertEquals(List.of("CANCELLED_EXPANDING"), errors);

        // CANCEL from the main thread while the file is being read
        final Playlist.Persister persister = new Playlist.Persister();
        // The wrapped context hands out a stream that sets the persister's state to CANCELLED on
        // its first read(byte[]), like a cancel arriving mid-read; the load must leave that state
        // as it is.
        persister.load(new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    @Override
                    public int read(byte[] b) throws IOException {
                        persister.state = Playlist.Persister.State.CANCELLED;
                        return super.read(b);
                    }
                };
            }
        }, "p.json");
        assertEquals(Playlist.Persister.State.CANCELLED, persister.state);

        Playlist.Builder builder = new Playlist.Builder("id", "name");
        // Cancelling before tracks are added makes build return null instead of a playlist.
        builder.cancel();
        assertNull(builder.addTracks(new String[]{"a.wav"}, null, null, null).build());
        assertTrue(builder.isCancelled());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With the default repeat mode, MANUAL steps go 0, 1, 2; a TRACK_END at the last track
        // returns -1 and stays on index 2, and previous at index 0 stays at 0.
        Playlist p = tracks(3);
        assertEquals(0, p.next(Playlist.TriggerType.MANUAL));
        assertEquals(1, p.next(Playlist.TriggerType.MANUAL));
        assertEquals(2, p.next(Playlist.TriggerType.MANUAL));
        assertEquals(-1, p.next(Playlist.TriggerType.TRACK_END));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertEquals(0, p.previous());

        // ALL_TRACKS wraps both ways: previous from 0 gives 2, and TRACK_END from 2 gives 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.TriggerType.TRACK_END));

        // ONE_TRACK repeats the track only on TRACK_END; a MANUAL step still moves on, from 0 to
        // 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(Playlist.TriggerType.TRACK_END));
        assertEquals(1, p.next(Playlist.TriggerType.MANUAL));
    }

    @Test
    public void shuffleOrderStartsAtCurrentAndVisitsEveryTrackOnce() {
        // With six tracks and current index 3, the shuffle order starts at 3, and TRACK_END steps
        // follow that order until they return -1.
        Playlist p = tracks(6);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(3);
        p.shuffle();
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        assertEquals(Integer.valueOf(3), order.get(0));
        List<Integer> visited = new ArrayList<>();
        visited.add(3);
        int index;
        while ((index = p.next(Playlist.TriggerType.TRACK_END)) != -1) {
            visited.add(index);
        }
        assertEquals(order, visited);
        Collections.sort(visited);
        // Sorting the visited indexes proves that each of the six tracks appears exactly once.
        assertEquals(List.of(0, 1, 2, 3, 4, 5), visited);
        // After the walk ends at the sixth entry of the order, previous steps back to the fifth
        // entry, order.get(4).
        assertEquals(order.get(4).intValue(), p.previous());
    }
}
