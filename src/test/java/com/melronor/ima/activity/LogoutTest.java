/*
 * Robolectric tests of logout from the crew home drawer and from the bag-search drawer. Logout is
 * the drawer item at position 8 on the home screen and at position 0 on the bag search, and it is
 * confirmed in a message dialog. The tests check that pending offline data is uploaded, that
 * user_id is removed from the default preferences, and that LoginActivity is started. The network
 * flag and the session token are switched through online and ImaApplication.setSession to cover a
 * refused logout.
 */
package com.melronor.ima.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.db.ImaDatabase;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Logout from both drawers. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest extends AppTestBase {

    @Test
    public void logoutFromTheHomeDrawerUploadsWhatIsPendingThenShowsLogin() {
        // A collection kept offline is pending when the crew logs out.
        MainActivity home = CrewRun.beginDay("crew1", "crew123", "North Zone");
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100002801");
        CrewRun.confirmByCall(home);
        CrewRun.completeOffline(home);
        // The network is turned on only after the collection was saved offline, so the upload can
        // happen only during logout.
        online(true);

        drawer(home, 8);
        assertEquals("Do you want to logout?", dialogText(R.id.txt_Message));
        dialogClick(R.id.button_Ok);
        // The checks below run only once the home activity is finishing.
        settleUntil("the logout", home::isFinishing);

        assertTrue(new ImaDatabase(app()).readOfflineCollections().isEmpty());
        assertTrue(server.collections().toString().contains("11101030001100002801"));
        assertNull(PreferenceManager.getDefaultSharedPreferences(app()).getString("user_id", null));
        next(home, LoginActivity.class);
    }

    @Test
    public void logoutNeedsTheNetworkAndAfterARefusedOneTheNextYesLogsOut() {
        MainActivity home = next(login("crew2", "crew456"), MainActivity.class);
        ListView drawer = home.findViewById(R.id.left_listview);
        online(false);
        // With the network off, the item only shows a toast; the null dialog text shows that no
        // confirmation prompt opened.
        drawer.performItemClick(null, 8, 8);
        assertEquals(home.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertNull(dialogText(R.id.txt_Message));
        online(true);

        // The server refuses a logout with a session it no longer knows: the user stays, the prompt closes.
        String token = ImaApplication.getsession();
        ImaApplication.setSession("stale");
        drawer.performItemClick(null, 8, 8);
        // The prompt is held so the test can wait for it to close, since the refusal shows only as
        // the prompt no longer showing.
        Dialog prompt = ShadowDialog.getLatestDialog();
        dialogClick(R.id.button_Ok);
        settleUntil("the refused logout to end", () -> !prompt.isShowing());
        assertFalse(home.isFinishing());

        ImaApplication.setSession(token);
        // The same drawer and activity are reused, so the refused attempt must leave logout usable
        // for the next yes.
        drawer.performItemClick(null, 8, 8);
        dialogClick(R.id.button_Ok);
        settleUntil("the logout", home::isFinishing);
        next(home, LoginActivity.class);
    }

    @Test
    public void logoutFromTheBagSearchDrawerShowsLogin() {
        BagWebVewUserMainActivity search = next(login("viewer", "view789"), BagWebVewUserMainActivity.class);
        ((ListView) search.findViewById(R.id.left_listview)).performItemClick(null, 0, 0);
        assertEquals("Do you want to logout?", dialogText(R.id.txt_Message));
        Dialog prompt = ShadowDialog.getLatestDialog();
        dialogClick(R.id.button_Ok);
        settleUntil("the logout", search::isFinishing);
        assertFalse(prompt.isShowing());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        assertNull(prefs.getString("user_id", null));
        next(search, LoginActivity.class);
    }
}
