/*
 * Launches the screen against the cache and player services and checks how the screen uses the
 * cache. setUp resets the host, gives every track 60 s, and takes the third entry of the track
 * file array as the remote URI. One test writes an old per-activity cache file before launch; the
 * others point playlist item 2 at a local StreamServer and pick context menu entries through
 * select().
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.DataOutputStream;
import java.io.File;

import stubserver.StreamServer;

/**
 * The screen's side of the cache: binding, the old cache file's merge, the sync task, and
 * download-and-play from the context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheFlowTest {
    private Context context;
    private String remoteUri;

    @Before
    public void setUp() {
        AppHost.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        context = RuntimeEnvironment.getApplication();
        remoteUri = context.getResources().getStringArray(R.array.Audio50770_track_files)[2];
    }

    /**
     * The old file maps the remote URI to gone.wav, which is never created. After launch the
     * service must be on the shared file and hold the entry, and the old file must be deleted and
     * marked not found. After a rebind, the sync must leave the entry uncached.
     */
    @Test
    public void bindSwitchesToSharedFileMergesOldFileAndRepairsMissingFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(remoteUri, new File(context.getCacheDir(), "gone.wav").getPath());
        old.setCached(remoteUri, true);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio50770_cache.dat", 0))) {
            old.write(out);
        }

        ActivityController<Audio50770> controller = AppHost.launch(null);

        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.hasEntry(remoteUri));
        assertFalse(context.getFileStreamPath("Audio50770_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, "Audio50770_cache.dat"));
        // The sync task runs on each bind (it may run before the merged entries arrive)
        controller.pause().stop().restart().resume();
        AppHost.pump();
        assertFalse(cache.isCached(remoteUri));
    }

    /**
     * The item's id is the row index and its group picks the action; onContextItemSelected must
     * report that it handled it.
     */
    private static void select(Audio50770 activity, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    @Test
    public void cancelStopsAQueuedOrRunningDownload() throws Exception {
        StreamServer server = StreamServer.start(0);
        try {
            Audio50770 activity = AppHost.launch(null).get();
            AudioItem item = AppHost.service(AudioService.class).getPlaylist().get(2);
            // An address that never ends, so only the cancel ends the download
            item.uri = "http://127.0.0.1:" + server.port() + "/stream";

            select(activity, 12, 2);
            select(activity, 13, 2);
            // One pump after both selections, so the cancel arrives while the download is queued
            // or running.
            AppHost.pump();

            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(item.uri).state);
            assertFalse(cache.isCached(item.uri));
        } finally {
            server.stop();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        StreamServer server = StreamServer.start(0);
        try {
            Audio50770 activity = AppHost.launch(null).get();
            AudioService player = AppHost.service(AudioService.class);
            AudioItem item = player.getPlaylist().get(2);
            item.uri = "http://127.0.0.1:" + server.port() + "/files/remote_track.wav";
            select(activity, 11, 2);
            AppHost.pump();

            AudioCacheService cache = AppHost.service(AudioCacheService.class);
            assertTrue(cache.isCached(item.uri));
            assertTrue(new File(cache.getFilePath(item.uri)).length() > 0);
            assertEquals(item.uri, player.getCurrentItem().uri);
            assertTrue(player.isPlaying());
        } finally {
            server.stop();
        }
    }
}
