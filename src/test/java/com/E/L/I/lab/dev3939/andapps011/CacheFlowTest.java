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

    @Test
    public void bindSwitchesToSharedFileMergesOldFileAndRepairsMissingFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        old.setPath(remoteUri, new File(context.getCacheDir(), "gone.wav").getPath());
        old.setCached(remoteUri, true);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("Audio50770_cache.dat", 0))) {
            old.write(out);
        }

        AppHost.launch(null);

        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.hasEntry(remoteUri));
        assertFalse(cache.isCached(remoteUri));
        assertFalse(context.getFileStreamPath("Audio50770_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(context, "Audio50770_cache.dat"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceDownloaded() throws Exception {
        StreamServer server = StreamServer.start(0);
        try {
            Audio50770 activity = AppHost.launch(null).get();
            AudioService player = AppHost.service(AudioService.class);
            AudioItem item = player.getPlaylist().get(2);
            item.uri = "http://127.0.0.1:" + server.port() + "/files/remote_track.wav";
            RoboMenuItem menuItem = new RoboMenuItem(2);
            menuItem.setGroupId(11);

            assertTrue(activity.onContextItemSelected(menuItem));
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
