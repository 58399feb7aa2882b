/*
 * Covers the list of collections kept on the phone while offline, and its sync button imageView1.
 * One test stores a visit offline, checks the grouped rows, and tries the sync first offline and
 * then online. It then checks the phone's tables and the server. The other test recreates the
 * activity while a sync runs. CrewRun's steps drive the real screens, so scan, location, bags,
 * confirmation and completion follow the app's own order.
 */
package com.melronor.ima.fragments;

import android.view.View;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The offline (pending) collections list and its sync button. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCollectionFragmentTest extends AppTestBase {

    private static final String BAG = "11103040001600001901";

    @Test
    public void pendingCollectionsAreListedByTerritoryAndTheSyncButtonUploadsThem() {
        // Offline at Riverside Clinic (no position yet): its position, a bag, two bags without
        // barcode and the customer's signature are kept on the phone.
        MainActivity home = CrewRun.beginDay("crew1", "crew123", "South Zone");
        CrewRun.scan(home, "QR16");
        CrewRun.saveLocationOffline(home);
        CrewRun.addBags(home, BAG);
        CrewRun.addBagsWithoutBarcode(home, "2");
        CrewRun.confirmBySignature(home);
        CrewRun.completeOffline(home);
        String row = "South Zone: Riverside Clinic Trust | 12 River Road.";
        // This one visit shows as two identical rows, each naming the territory and the customer.
        assertEquals(Arrays.asList(row, row), CrewRun.groupedRows(home));

        home.findViewById(R.id.imageView1).performClick();
        // Offline, the sync button shows only the no-internet dialog; it is dismissed so that the
        // next dialog can be read.
        assertEquals(home.getString(R.string.no_internet_connection), dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();

        online(true);
        home.findViewById(R.id.imageView1).performClick();
        // The sync answers from the background, so the test waits for its started message rather
        // than a fixed delay.
        settleUntil("the sync's answer", () -> home.getString(R.string.sync_started).equals(dialogText(R.id.txt_Message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        assertEquals(Collections.emptyList(), CrewRun.groupedRows(home));
        assertEquals(View.VISIBLE, home.findViewById(android.R.id.empty).getVisibility());
        // After the upload, both the pending collections and the offline location are gone from
        // the database, and the server holds the bag and the position saved offline.
        assertTrue(new ImaDatabase(app()).readOfflineCollections().isEmpty());
        assertTrue(CrewRun.serverHasBag(BAG));
        assertEquals("12.9716", CrewRun.serverHce("16").getGeoLat());
        assertTrue(new ImaDatabase(app()).readOfflineLocation().isEmpty());
    }

    @Test
    public void turningThePhoneWhileTheSyncRunsKeepsTheAppRunning() {
        MainActivity home = home();
        // A pending collection is stored through the base class, so no day has to be set up
        // through the screens.
        storeOfflineCollection("12", "7");
        drawer(home, 4);
        online(true);
        home.findViewById(R.id.imageView1).performClick();
        home.recreate();
        // The wait is on the database, not on a view, since the recreated activity shows a new
        // list; the extra half second lets late callbacks run after the sync ends.
        settleUntil("the sync's end", () -> new ImaDatabase(app()).readOfflineCollections().isEmpty());
        settle(500);
    }
}
