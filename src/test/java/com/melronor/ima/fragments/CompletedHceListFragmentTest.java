/*
 * Robolectric tests of the completed-HCE list, opened with drawer item 2. crew2 first sees the
 * empty-list message, then completes one HCE offline, syncs it, and finds it listed under its
 * territory. Without a territory set for the day, or with one stored under no name, the list asks
 * for the settings instead.
 */
package com.melronor.ima.fragments;

import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** The HCEs completed today, grouped by territory. */
@RunWith(RobolectricTestRunner.class)
public class CompletedHceListFragmentTest extends AppTestBase {

    @Test
    public void todaysCompletedHcesAreListedByTerritoryOrTheListSaysItIsEmpty() {
        // beginDay starts crew2's day with North Zone as the territory, so the list can be grouped
        // by it.
        MainActivity home = CrewRun.beginDay("crew2", "crew456", "North Zone");
        drawer(home, 2);
        assertEquals(Collections.emptyList(), CrewRun.groupedRows(home));
        assertEquals("No Completed HCE's under your territory!", emptyText(home));

        drawer(home, 0);
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100001801");
        CrewRun.confirmByCall(home);
        // The collection is completed offline and then synced before the list is opened again.
        CrewRun.completeOffline(home);
        CrewRun.syncOfflineList(home);
        drawer(home, 2);
        // Each address line once: "1 Hospital Road", "Block A" and an empty third line.
        assertEquals(Collections.singletonList("North Zone: City General Hospital Government | 1 Hospital Road,Block A."),
                CrewRun.groupedRows(home));
    }

    @Test
    public void withoutTheDaysTerritoryTheListAsksForTheSettings() {
        MainActivity home = next(login("crew2", "crew456"), MainActivity.class);
        drawer(home, 2);
        assertEquals("You have not selected any territory. Please check your settings!", emptyText(home));

        // A stored territory without a name: no territory is set either.
        ImaApplication.mSupport.setTodaySetting("3", null);
        drawer(home, 0);
        drawer(home, 2);
        assertEquals("You have not selected any territory. Please check your settings!", emptyText(home));
    }

    private static String emptyText(MainActivity home) {
        // TVempty holds the message shown when the list has no rows.
        return ((TextView) home.findViewById(R.id.TVempty)).getText().toString();
    }
}
