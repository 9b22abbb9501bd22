/*
 * Checks, under Robolectric, that the home screen's list shows four playlist entries and that
 * clicking one starts the activity for the matching screen.
 */
package com.mivorio.dev850235.app1031699;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void listsTheScreensAndOpensOne() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Playlist 592227", list.getAdapter().getItem(0));
        assertEquals("Playlist 593164", list.getAdapter().getItem(3));
        // Clicks position 1 with no row view, so the second entry is expected to open the
        // Audio593160 activity.
        list.performItemClick(null, 1, 1);
        // Drains posted main-thread work so that a start queued by the click handler is recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("com.mivorio.dev850235.app1031699.Audio593160", next.getComponent().getClassName());
    }
}
