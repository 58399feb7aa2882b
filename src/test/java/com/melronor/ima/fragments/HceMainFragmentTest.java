/*
 * One test drives home's controls in order: the action-bar menu toggles the drawer, the
 * daily-collection tile refuses while no territory is set, drawer rows 0 to 7 each open their
 * screen and row 8 asks to log out, and once South Zone is set the tile opens the QR screen.
 */
package com.melronor.ima.fragments;

import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home: its tiles and the drawer. */
@RunWith(RobolectricTestRunner.class)
public class HceMainFragmentTest extends AppTestBase {

    @Test
    public void theTilesAndTheDrawerRowsOpenTheirScreens() {
        MainActivity home = home();
        // The action bar's menu icon opens the drawer and closes it again.
        View menu = home.getActionBar().getCustomView().findViewById(R.id.imageView1);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        menu.performClick();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        menu.performClick();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));

        shown(home).getView().findViewById(R.id.image_dailycollect).performClick();
        // With no territory set for the day, the tile only shows a toast, and home stays.
        assertEquals(home.getString(R.string.select_territory), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof HceMainFragment);

        // The index in this array is the drawer row that opens the screen.
        Class<?>[] screens = {HceMainFragment.class, HceSettingsFragment.class, CompletedHceListFragment.class,
                MapViewFragment.class, OfflineCollectionFragment.class, HCEListingFragment.class,
                BagScannigWebViewFragment.class, AboutFragment.class};
        for (int row = 0; row < screens.length; row++) {
            drawer(home, row);
            assertTrue("row " + row, screens[row].isInstance(shown(home)));
        }
        // Row 8 only asks about logging out; cancel keeps the session for the steps that follow.
        drawer(home, 8);
        assertEquals("Do you want to logout?", dialogText(R.id.txt_Message));
        dialogClick(R.id.button_cancel);

        // With the day's territory set, the daily-collection tile opens the QR screen.
        drawer(home, 0);
        shown(home).getView().findViewById(R.id.image_settings).performClick();
        settle(100);
        setDay((HceSettingsFragment) shown(home), "South Zone");
        dialogClick(R.id.button_Ok);
        shown(home).getView().findViewById(R.id.image_dailycollect).performClick();
        settle(100);
        // The same tile that showed a toast before now opens the QR screen.
        assertTrue(shown(home) instanceof HCEQrCodeScanningFragment);
    }
}
