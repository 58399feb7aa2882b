/*
 * Robolectric tests that the next login uploads the collections left offline. Each test builds the
 * pending data through CrewRun, which drives the home screen to scan a code, add bags and complete
 * the collection offline. The test then goes online, logs in, and checks that the offline table is
 * empty and what the test server received.
 */
package com.melronor.ima.activity;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.db.ImaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The login's upload of pending data (LoginActivity.updateCollection). */
@RunWith(RobolectricTestRunner.class)
public class LoginUploadTest extends AppTestBase {

    @Test
    public void theNextLoginUploadsWhatIsPendingEachAsItWasMade() {
        // A bag collection with bags that have no barcode: a bag and a bulk collection wait offline.
        MainActivity home = CrewRun.beginDay("crew2", "crew456", "North Zone");
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100002001");
        CrewRun.addBagsWithoutBarcode(home, "3");
        CrewRun.confirmByCall(home);
        CrewRun.completeOffline(home);
        assertEquals(2, new ImaDatabase(app()).readOfflineCollections().size());

        online(true);
        login("crew2", "crew456");
        assertTrue(new ImaDatabase(app()).readOfflineCollections().isEmpty());
        // The last two collections received must be those two records in the order they were made.
        // The barcoded bag comes first, then the bulk totals, with 3 in colour 1 and the other
        // colours empty.
        List<Map<String, Object>> received = server.collections();
        assertEquals(Arrays.asList("bags [11101030001100002001]", "totals [1:3, 2:, 3:, 4:, 5:]"),
                Arrays.asList(sent(received.get(received.size() - 2)), sent(received.get(received.size() - 1))));
    }

    /** What the server got in a collection: its bags' barcodes, or else the bulk totals per colour. */
    @SuppressWarnings("unchecked")
    private static String sent(Map<String, Object> collection) {
        // Barcodes are gathered first. Only a collection with none falls back to listing
        // arr_totalbags as colour:total pairs, so a collection holding both reports only its bags.
        List<String> out = new ArrayList<String>();
        for (Object bag : (List<Object>) collection.get("arr_bags")) {
            out.add((String) ((Map<String, Object>) bag).get("bag_barcode"));
        }
        if (!out.isEmpty()) {
            return "bags " + out;
        }
        for (Object total : (List<Object>) collection.get("arr_totalbags")) {
            out.add(((Map<String, Object>) total).get("bag_colorcode") + ":" + ((Map<String, Object>) total).get("bag_total"));
        }
        return "totals " + out;
    }

    @Test
    public void whatAnotherCrewLeftPendingIsMarkedSentOnceUploaded() {
        MainActivity home = CrewRun.beginDay("crew2", "crew456", "North Zone");
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100002002");
        CrewRun.confirmByCall(home);
        CrewRun.completeOffline(home);

        online(true);
        // Logging in as a different crew from the one who saved the collection still uploads the
        // collection and clears it.
        login("crew1", "crew123");
        assertTrue(new ImaDatabase(app()).readOfflineCollections().isEmpty());
        assertTrue(CrewRun.serverHasBag("11101030001100002002"));
    }
}
