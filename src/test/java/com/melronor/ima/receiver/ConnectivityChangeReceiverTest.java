/*
 * Calls ConnectivityChangeReceiver directly with the connectivity action, then lets the main
 * looper run four seconds. With a collection pending and a connection, the receiver shows a
 * syncing toast and uploads it, emptying the offline list. With nothing pending, it opens
 * ForceSynckActivity only while ImaApplication's update status is false, and only once until the
 * connection is lost. The base class's online helper switches network state between calls.
 */
package com.melronor.ima.receiver;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.ForceSynckActivity;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload (or the force-sync screen) on a connectivity change. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest extends AppTestBase {

    @Test
    public void aConnectionUploadsWhatIsPendingAndRefreshesTheOfflineList() {
        MainActivity home = CrewRun.beginDay("crew1", "crew123", "North Zone");
        CrewRun.scan(home, "QR11");
        CrewRun.addBags(home, "11101030001100002101");
        CrewRun.confirmByCall(home);
        CrewRun.completeOffline(home);
        // One completed visit is pending before the connection comes.
        assertEquals(1, CrewRun.groupedRows(home).size());

        online(true);
        connectivityChanges();
        // The toast shows at once, while the upload itself is awaited on the list.
        assertEquals(home.getString(R.string.syncing), ShadowToast.getTextOfLatestToast());
        settleUntil("the offline list to empty", () -> CrewRun.groupedRows(home).isEmpty());
        assertTrue(new ImaDatabase(app()).readOfflineCollections().isEmpty());
        assertTrue(CrewRun.serverHasBag("11101030001100002101"));
    }

    @Test
    public void withNothingPendingTheForceSyncOpensOnceWhileTheHceDataIsNotUpdated() {
        next(login("crew1", "crew123"), MainActivity.class);
        // Clearing what login started leaves only what the receiver starts for the null checks
        // below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        connectivityChanges();
        // With the update status as login left it, a connection opens no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ImaApplication.setSqliteUpdateStatus(false);
        connectivityChanges();
        Intent forceSync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ForceSynckActivity.class.getName(), forceSync.getComponent().getClassName());
        // The start comes from a receiver, not an activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((forceSync.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // While the screen counts as visible, another change starts nothing.
        connectivityChanges();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Losing the connection lets the screen open again once it is back.
        online(false);
        // Offline, the receiver clears the visible status, so the next connection opens the screen
        // again.
        connectivityChanges();
        assertFalse(ImaApplication.getForceSynckActivityVisibleStatus());
        online(true);
        connectivityChanges();
        assertEquals(ForceSynckActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theUploadsProgressClosesWhenItEndsWithTheAppInTheBackground() {
        home();
        storeOfflineCollection("11", "7");
        online(true);
        connectivityChanges();
        // The upload shows a progress dialog, which must still close when the upload ends after
        // the app goes to the background.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        toTheBackground();
        settleUntil("the upload's progress to close", () -> !progress.isShowing());
    }

    /** The system's connectivity broadcast to the app's manifest receiver, then the receiver's 4 s wait. */
    private static void connectivityChanges() {
        // onReceive is called directly with the application context, without any broadcast being
        // sent.
        new ConnectivityChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
