/*
 * Completes one HCE offline, syncs it, then opens the map. The map's markers must list the
 * completed HCE at its stored position and the crew's current GPS position, in that order.
 */
package com.melronor.ima.fragments;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The map of today's completed HCEs and the crew's own position. */
@RunWith(RobolectricTestRunner.class)
public class MapViewFragmentTest extends AppTestBase {

    @Test
    public void theMapMarksTodaysCompletedHcesWithAPositionAndTheCrewItself() {
        MainActivity home = CrewRun.beginDay("crew1", "crew123", "North Zone");
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100002301");
        CrewRun.confirmByCall(home);
        CrewRun.completeOffline(home);
        CrewRun.syncOfflineList(home);

        drawer(home, 3);
        // The fix moves after the map is open, and the crew marker shows this new position rather
        // than an earlier one.
        CrewRun.gpsMovesTo(12.95, 77.6);
        assertEquals(Arrays.asList("Marker{City General Hospital at lat/lng: (12.9716,77.5946)}",
                "Marker{Now you are at at lat/lng: (12.95,77.6)}"), CrewRun.mapMarkers(home));
    }
}
