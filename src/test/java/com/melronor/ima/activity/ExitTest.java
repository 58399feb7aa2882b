/*
 * Tests how the app leaves its screens on back and how its alerts close, each test starting from a
 * login or launch through the base class helpers. Back on a non-home screen returns to the home
 * fragment. Back on home or on the bag search shows an exit prompt, where cancel keeps the
 * activity and OK finishes it. A last test stacks two alerts and checks that OK dismisses only the
 * one it belongs to.
 */
package com.melronor.ima.activity;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.fragments.AboutFragment;
import com.melronor.ima.fragments.HceMainFragment;
import com.melronor.ima.support.TaskFeedback;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Exit prompt and back handling. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest extends AppTestBase {

    @Test
    public void backOnAnotherScreenGoesHomeAndBackOnHomeAsksBeforeExiting() {
        MainActivity home = next(login("crew1", "crew123"), MainActivity.class);
        ((ListView) home.findViewById(R.id.left_listview)).performItemClick(null, 7, 7);
        settleUntil("the About screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof AboutFragment);
        // Back here goes home instead of asking to exit.
        home.onBackPressed();
        settleUntil("the home screen", () -> home.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof HceMainFragment);

        home.onBackPressed();
        assertEquals("Do you want to exit?", dialogText(R.id.txt_Message));
        dialogClick(R.id.button_cancel);
        assertFalse(home.isFinishing());

        // The same prompt again; OK finishes the activity and leaves a positive elapsed time.
        home.onBackPressed();
        dialogClick(R.id.button_Ok);
        assertTrue(home.isFinishing());
        assertTrue(ImaApplication.getEllapsedTime() > 0);
    }

    @Test
    public void backOnTheBagSearchAsksBeforeExiting() {
        BagWebVewUserMainActivity search = next(login("viewer", "view789"), BagWebVewUserMainActivity.class);
        search.onBackPressed();
        assertEquals("Do you want to exit?", dialogText(R.id.txt_Message));
        dialogClick(R.id.button_Ok);
        assertTrue(search.isFinishing());
    }

    /** With two alerts shown one over the other, OK on the first closes the first. */
    @Test
    public void okOnAnEarlierAlertClosesThatAlert() {
        LoginActivity login = launch(LoginActivity.class, new Intent(app(), LoginActivity.class));
        // Each getInstance call shows its own alert, so the latest dialog is captured right after
        // each start.
        TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, login).start("First");
        Dialog first = ShadowDialog.getLatestDialog();
        TaskFeedback.getInstance(TaskFeedback.ALERT_MODE, login).start("Second");
        Dialog second = ShadowDialog.getLatestDialog();
        first.findViewById(R.id.button_Ok).performClick();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }
}
