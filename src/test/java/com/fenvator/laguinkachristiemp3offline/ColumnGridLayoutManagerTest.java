/*
 * Checks, under Robolectric screen qualifiers, how ColumnGridLayoutManager's span count follows
 * the screen. Asking for 2 columns gives 3 on a 470dp-wide landscape screen and stays 2 on a
 * 320dp-wide portrait one. spansWhenLaidOutFirst puts the RecyclerView on screen and lays it out
 * before attaching the manager. The last test attaches first, so it reads the count both before
 * and after layout. Both landscape tests check that detaching and reattaching the same manager
 * keeps 3.
 */
package com.fenvator.laguinkachristiemp3offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView recyclerView = new RecyclerView(activity);

    private int spansWhenLaidOutFirst() {
        activity.setContentView(recyclerView);
        // Idling the main looper runs the pending layout, so the view already has its width when
        // the manager is attached.
        shadowOf(Looper.getMainLooper()).idle();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void landscapeGivesMoreColumnsOnEveryAttach() {
        assertEquals(3, spansWhenLaidOutFirst());
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(manager);
        assertEquals(3, ((ColumnGridLayoutManager) manager).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitKeepsTheRequestedColumns() {
        assertEquals(2, spansWhenLaidOutFirst());
    }

    @Test
    @Config(qualifiers = "w470dp-h320dp-land")
    public void withoutAWidthTheCountIsKeptUntilLaidOut() {
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        // The view is not laid out yet, so the requested 2 is still reported; the idle below gives
        // it the 470dp width that raises the count to 3.
        assertEquals(2, manager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, manager.getSpanCount());
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(manager);
        assertEquals(3, manager.getSpanCount());
    }
}
