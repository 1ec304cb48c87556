/*
 * Checks that a fresh launch shows the activity title string in the action bar, and that the
 * control bar and each listed control are on screen.
 */
package com.E.L.I.lab.dev3939.andapps011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void launchShowsTitleAndPlayerControls() {
        Audio50770 activity = AppHost.launch(null).get();

        assertEquals(activity.getString(R.string.Audio50770_activity_title),
                activity.getSupportActionBar().getTitle().toString());
        View controls = activity.findViewById(R.id.music_controls);
        assertNotNull(controls);
        // isShown is true only when the view and every ancestor are visible and attached to a
        // window.
        assertTrue(controls.isShown());
        for (int id : new int[]{R.id.prev, R.id.next, R.id.seekbar, R.id.track_title, R.id.indicator_shuffle}) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
