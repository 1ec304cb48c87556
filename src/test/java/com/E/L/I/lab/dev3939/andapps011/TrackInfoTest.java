package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import stubserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String NL = System.getProperty("line.separator");
    private StreamServer server;
    private Audio50770 activity;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        server = StreamServer.start(0);
        activity = AppHost.launch(null).get();
        playlist = ((TrackListAdapter) activity.recyclerView.getAdapter()).playlist;
        // Index 3 is the live stream; point it at this test's server.
        playlist.get(3).uri = "http://127.0.0.1:" + server.port() + "/stream";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Long-presses the track's row as the framework does (the row builds the context menu), picks
     * "Track info" and lets the metadata task run. Returns whether the progress dialog was removed.
     */
    private boolean chooseTrackInfo(int index) {
        return chooseTrackInfo(index, true);
    }

    private boolean chooseTrackInfo(int index, boolean run) {
        // Robolectric prepares a managed dialog only when it creates it, so a shown info dialog
        // is dropped first for the next one to be filled again.
        activity.removeDialog(2);
        View row = activity.recyclerView.findViewHolderForAdapterPosition(index).itemView;
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        MenuItem trackInfo = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                trackInfo = menu.getItem(i);
            }
        }
        if (trackInfo == null) {
            fail("no Track info item");
        }
        assertTrue(activity.onContextItemSelected(trackInfo));
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
        if (!run) {
            return false;
        }
        AppHost.pump();
        return shadowOf(activity).getDialogById(3) == null;
    }

    private String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void streamTrackInfoShowsSongAndListeners() throws Exception {
        try (InputStream listener = new URL(playlist.get(3).uri).openStream()) {
            listener.read();
            assertTrue(chooseTrackInfo(3));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Live Stream" + NL + NL + "Stub Radio - Test Tone, 440 Hz", text(R.id.title_text));
            assertEquals("Status: online" + NL + "Listeners: 1 (1 unique)" + NL + "Peak listeners: 1" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(R.id.shoutcast_text));
            assertNull(text(R.id.artist_text));
        }
    }

    @Test
    public void fileTagsHiddenSectionsAndFailedReads() throws Exception {
        // Asset track: the tags are read through the asset's file descriptor.
        AssetFileDescriptor afd = activity.getAssets().openFd(playlist.folder + "/tone_a.wav");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String[] tags = new String[4];
        new AssetMetadataTask((title, artist, album, year) -> {
            tags[0] = title;
            tags[1] = artist;
            tags[2] = album;
            tags[3] = year;
        }).execute(afd);
        AppHost.pump();
        assertEquals("A,null,null,1999", String.join(",", tags));

        // Remote file: shown tags, hidden empty sections.
        String remote = playlist.get(2).uri;
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Remote");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        assertTrue(chooseTrackInfo(2));
        assertEquals("Remote", text(R.id.title_text));
        assertEquals("Band", text(R.id.artist_text));
        assertNull(text(R.id.album_text));
        assertNull(text(R.id.shoutcast_text));

        // A track that cannot be read still closes the progress dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        assertTrue(chooseTrackInfo(2));
        assertEquals(activity.getString(R.string.track_has_no_title), text(R.id.title_text));
        assertNull(text(R.id.artist_text));

        // A stream whose status page can't be read shows the item without stream status; a second
        // Track info on it asks its server no more, while another stream still fetches its page.
        AtomicInteger requests = new AtomicInteger();
        HttpServer missing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        missing.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        missing.start();
        playlist.get(3).uri = "http://127.0.0.1:" + missing.getAddress().getPort() + "/stream";
        try {
            for (int i = 0; i < 2; i++) {
                assertTrue(chooseTrackInfo(3));
                assertEquals(1, requests.get());
                assertEquals("Live Stream", text(R.id.title_text));
                assertEquals("A live stream.", text(R.id.description_text));
                assertNull(text(R.id.shoutcast_text));
            }
        } finally {
            missing.stop(0);
        }
        playlist.get(3).uri = "http://127.0.0.1:" + server.port() + "/stream";
        assertTrue(chooseTrackInfo(3));
        assertTrue(text(R.id.shoutcast_text) != null);
    }

    @Test
    public void cancelledProgressStopsTheTaskAndShownInfoSurvivesRecreation() {
        chooseTrackInfo(3, false);
        shadowOf(activity).getDialogById(3).cancel();
        AppHost.pump();
        assertNull(activity.metadataTask);
        assertNull(shadowOf(activity).getDialogById(2));

        assertTrue(chooseTrackInfo(3));
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        Audio50770 recreated = Robolectric.buildActivity(Audio50770.class).setup(state).get();
        assertTrue(recreated.showingTrackInfo);
        assertEquals(activity.trackInfoTitle, recreated.trackInfoTitle);
        assertEquals(activity.trackInfoShoutcast, recreated.trackInfoShoutcast);

        // Recreated while an asset track's tags are read and before the saved playlist is loaded
        // again: the progress dialog closes and the list comes back.
        chooseTrackInfo(0, false);
        state = new Bundle();
        activity.onSaveInstanceState(state);
        recreated = Robolectric.buildActivity(Audio50770.class).setup(state).get();
        // Robolectric keeps no managed dialog in the saved state; the framework's restore is
        // played here.
        recreated.showDialog(3);
        AppHost.pump();
        assertNull(shadowOf(recreated).getDialogById(3));
        assertEquals(4, recreated.recyclerView.getAdapter().getItemCount());
    }
}
