/*
 * Drives the launched screen's buttons, seek bar, option menu and context menu, and checks the
 * playback service's state after each step. setUp resets the host and gives every track 60 s, so
 * no track ends during a test. select() and click() pump after each action, so the service has
 * handled it before the assertions.
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * The player controls of the launched screen, used as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerControlsTest {
    private AudioService service;

    @Before
    public void setUp() {
        AppHost.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = AppHost.service(AudioService.class);
    }

    private static void select(Audio50770 activity, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        AppHost.pump();
    }

    private static void click(Audio50770 activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.pump();
    }

    @Test
    public void freshLaunchStartsTheFirstTrack() {
        AppHost.launch(null);

        // A launch without extras must start index 0.
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void autoPlayTrackExtraStartsThatTrack() {
        // The AutoPlayTrack extra picks the track index; 1 is Tone B.
        AppHost.launch(new Intent().putExtra("AutoPlayTrack", 1));

        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
    }

    @Test
    public void buttonsSeekBarAndStopDriveTheService() {
        Audio50770 activity = AppHost.launch(null).get();
        TextView time = activity.findViewById(R.id.time_current);

        click(activity, R.id.pause);
        assertTrue(service.isPaused());
        // After 600 ms of clock time in pause, the current-time text must be INVISIBLE; after play
        // it must be VISIBLE again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(activity, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(activity, R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        click(activity, R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms must seek
        // there and show 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHost.pump();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", time.getText().toString());

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.stop)));
        AppHost.pump();
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatControlsSwitchTintAndStoreTheModes() {
        Audio50770 activity = AppHost.launch(null).get();
        ImageView shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Read from repeat before any change and used as the off tint for both indicators.
        ColorFilter offTint = repeat.getColorFilter();

        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertNotEquals(offTint, shuffle.getColorFilter());
        assertNotEquals(offTint, repeat.getColorFilter());
        // The repeat mode must be stored by its enum name under REPEAT_MODE in that preferences
        // file.
        assertEquals("ONE_TRACK", activity.getSharedPreferences("com.E.L.I.lab.dev3939.andapps011.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int id : new int[]{R.id.shuffle_mode_off, R.id.repeat_mode_all}) {
            MenuItem item = menu.findItem(id);
            activity.onOptionsItemSelected(item);
        }
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Only shuffle is compared afterwards, since repeat ends in ALL_TRACKS rather than off.
        assertEquals(offTint, shuffle.getColorFilter());
    }

    @Test
    public void contextMenuGroupsPlayPauseRewindAndStopATrack() {
        Audio50770 activity = AppHost.launch(null).get();

        select(activity, 14, 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        select(activity, 16, 1);
        assertTrue(service.isPaused());
        // Called directly so there is a nonzero position for group 18 to reset.
        service.seekTo(20000);
        select(activity, 18, 1);
        assertEquals(0, service.getPosition());
        select(activity, 17, 1);
        assertTrue(service.isStopped());
    }
}
