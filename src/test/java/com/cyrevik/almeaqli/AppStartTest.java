/*
 * Robolectric test that launches the main screen and checks that its list shows one row per entry
 * of the track titles array, each titled in the same order, and that the now-playing title starts
 * as no track.
 */
package com.cyrevik.almeaqli;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheScreenWithTheTracksOfTheArrays() {
        Host host = new Host();
        Audio23354 screen = host.launch(null).get();
        String[] titles = screen.getResources().getStringArray(R.array.Audio23354_track_titles);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 800 makes the list create its child rows so
        // getChildAt can read them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.audio_row_title)).getText());
        }
        assertEquals("no track", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
