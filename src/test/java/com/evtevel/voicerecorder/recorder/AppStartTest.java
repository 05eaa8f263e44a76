/*
 * Builds the main screen directly, without the launcher lookup, and checks the record button, the
 * five tabs and the remaining-space view before timing a click on the test tab.
 */
package com.evtevel.voicerecorder.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void startsOnTheRecordScreen()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.btn_record_start).isShown());
        for (int id : new int[]{R.id.tab_file_list, R.id.tab_list_trash, R.id.tab_setting, R.id.tab_info_app, R.id.tab_test})
        {
            // VISIBLE checks only each tab's own flag, unlike isShown, which also requires its
            // parents to be shown.
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertNotNull(activity.findViewById(R.id.recoder_remain));
        // The test tab's long loop leaves the screen's thread free
        long start = System.nanoTime();
        activity.findViewById(R.id.tab_test).performClick();
        // The limit, 200_000_000 ns, is 0.2 s, measured around the click alone.
        assertTrue(System.nanoTime() - start < 200_000_000L);
    }
}
