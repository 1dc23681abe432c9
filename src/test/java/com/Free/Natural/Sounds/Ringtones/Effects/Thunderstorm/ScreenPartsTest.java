/*
 * Checks two display parts under Robolectric. ColumnGridLayoutManager is checked for the span
 * count it ends with after laying out views of given pixel widths, under screen qualifiers set per
 * test. CustomCheckboxPreference is checked for whether its bound title may take more than one
 * line.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Thunderstorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceGroupAdapter;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /**
     * Each call builds a new activity and places the RecyclerView at an exact width and 600 px
     * high. The manager is created with 4 columns, and the method returns whatever span count
     * layout leaves it with.
     */
    private static int columnsOnAViewOfWidth(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 4);
        recyclerView.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(recyclerView, new FrameLayout.LayoutParams(width, 600));
        activity.setContentView(frame);
        // Layout is posted to the main looper; idling runs it, so the width and span count are set
        // before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Guards that the view really got the requested width, so the span count reflects that
        // width.
        assertEquals(width, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksTheColumnsClosestToThePreferredWidth() {
        // 900 px gives 3 columns and 1200 px gives 4, which is 300 px per column in both cases.
        assertEquals(3, columnsOnAViewOfWidth(900));
        assertEquals(4, columnsOnAViewOfWidth(1200));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void screenThatIsNotLargeKeepsItsColumns() {
        // At 900 px the span count stays at the 4 it was created with, where a large screen gave
        // 3.
        assertEquals(4, columnsOnAViewOfWidth(900));
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceScreen screen = new PreferenceManager(activity).createPreferenceScreen(activity);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        screen.addPreference(preference);
        // The adapter creates and binds a real view holder for the preference, as a settings list
        // would.
        PreferenceGroupAdapter adapter = new PreferenceGroupAdapter(screen);
        PreferenceViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), adapter.getItemViewType(0));
        adapter.onBindViewHolder(holder, 0);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        // Any limit above one line lets the long title wrap.
        assertTrue(title.getMaxLines() > 1);
    }
}
