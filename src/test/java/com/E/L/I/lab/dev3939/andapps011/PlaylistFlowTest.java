/*
 * Drives the main screen through launches, the refresh menu and stop/restart under Robolectric,
 * and checks the playlist manager's local broadcasts in the order they arrive. setUp registers one
 * receiver for four playlist broadcast actions and turns each one into a short string, so every
 * test can compare the whole events list at once. Each phase clears events first and pumps AppHost
 * after destroying, stopping, refreshing or restarting, so that pending work and broadcasts finish
 * before the checks.
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFlowTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.reset();
        IntentFilter filter = new IntentFilter();
        // A filter must list every category an intent carries, so broadcasts sent with
        // CATEGORY_DEFAULT would not reach a receiver whose filter lacks this category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(Audio50770_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps011.PlaylistManager.extra.STATUS");
                String action = intent.getAction();
                // Keeps only the text after the last dot and appends the status extra when there
                // is one, so "...broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is recorded
                // as "PLAYLIST_NOT_LOADED NOT_FOUND", and a broadcast without a status records
                // just the name.
                events.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    private List<String> titles(ActivityController<Audio50770> controller) {
        RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // Robolectric never lays out views by itself, so the recycler has no child rows until it
        // is measured and laid out; the 4000-pixel height leaves room for every shipped row, so
        // getChildCount covers the whole list.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstLaunchExpandsAndSavesThenNextLaunchLoadsTheSavedList() {
        List<String> shipped = List.of("Tone A", "Tone B", "Remote Tone", "Live Stream");

        ActivityController<Audio50770> first = AppHost.launch(null);
        assertEquals(shipped, titles(first));
        // With no saved file yet, the load reports NOT_FOUND, and the screen then expands the
        // shipped list and saves it.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertTrue(app.getFileStreamPath("Audio50770_playlist.json").exists());
        first.pause().stop().destroy();
        // Pumping after destroy lets the save finish before the second launch reads the file.
        AppHost.pump();

        events.clear();
        ActivityController<Audio50770> second = AppHost.launch(null);
        assertEquals(shipped, titles(second));
        // Loaded while fresh, then saved again by the screen; nothing expanded
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
        second.pause().stop().destroy();
        AppHost.pump();
    }

    @Test
    public void refreshShowsProgressUntilExpandedStopSavesAndRestartReloads() {
        ActivityController<Audio50770> controller = AppHost.launch(null);
        Audio50770 activity = controller.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        events.clear();

        // The refresh item returns true and shows its expanded action view as progress until the
        // pumped expansion collapses it.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHost.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);

        events.clear();
        // Stopping the screen on its own is enough to save the playlist once.
        controller.pause().stop();
        AppHost.pump();
        assertEquals(List.of("PLAYLIST_SAVED"), events);

        events.clear();
        controller.restart().resume();
        AppHost.pump();
        // SAVED last: the saved list is loaded again (and saved by the screen)
        assertEquals(List.of("PLAYLIST_LOADED", "PLAYLIST_SAVED"), events);
    }
}
