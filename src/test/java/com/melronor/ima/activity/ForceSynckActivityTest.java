/*
 * Robolectric tests of the forced re-download of territories and HCEs after the master tables are
 * emptied. Each sync test first calls masterDataLost, so any territories or HCEs counted
 * afterwards were written by the sync under test. The sync is started either from the OK button of
 * ForceSynckActivity or from the prompt raised by BaseActivity.showAlertForOfflineSynck. The tests
 * then check the toast, the sqlite update flag and the row counts. theHceUpdateWritesEveryHce
 * calls the database's HCE update directly, once with a small list and once with a large one.
 */
package com.melronor.ima.activity;

import android.app.Dialog;
import android.content.Intent;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.melronor.ima.support.HceDetail;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Force sync of the territories and HCEs. */
@RunWith(RobolectricTestRunner.class)
public class ForceSynckActivityTest extends AppTestBase {

    @Test
    public void okDownloadsTheTerritoriesAndHcesAndCancelCloses() {
        masterDataLost();
        ForceSynckActivity sync = launch(ForceSynckActivity.class, new Intent(app(), ForceSynckActivity.class));
        sync.findViewById(R.id.BTNok).performClick();
        // The click does not finish the sync at once, so the toast and counts below are read only
        // after the activity has finished itself.
        settleUntil("the sync", sync::isFinishing);
        assertEquals(sync.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        assertTrue(ImaApplication.getSqliteUpdateStatus());
        // Three territories and six HCEs are what the sync is expected to restore; hces() sums
        // only territories 3 and 4.
        assertEquals(3, ImaApplication.mDatabase.getTerritoryIds().getCount());
        assertEquals(6, hces());

        // A second launch, on data that is now synced, checks that Cancel finishes at once and
        // clears the visible flag without any waiting.
        ForceSynckActivity again = launch(ForceSynckActivity.class, new Intent(app(), ForceSynckActivity.class));
        again.findViewById(R.id.BTNcancel).performClick();
        assertTrue(again.isFinishing());
        assertFalse(ImaApplication.getForceSynckActivityVisibleStatus());
    }

    @Test
    public void thePromptOnTheHomeScreenStartsTheSameSync() {
        masterDataLost();
        // The static prompt is raised without launching an activity first, and its OK button must
        // lead to the same download as ForceSynckActivity's OK.
        BaseActivity.showAlertForOfflineSynck();
        assertEquals(app().getString(R.string.do_you_want_force_synck), dialogText(R.id.text_subject));
        dialogClick(R.id.but_ok);
        // No activity finishes on this path, so the update flag, which masterDataLost set to
        // false, is what signals that the sync ended.
        settleUntil("the sync", ImaApplication::getSqliteUpdateStatus);
        assertEquals(3, ImaApplication.mDatabase.getTerritoryIds().getCount());
        assertEquals(6, hces());
    }

    @Test
    public void theProgressClosesWhenTheSyncEndsWithTheAppInTheBackground() {
        masterDataLost();
        ForceSynckActivity sync = launch(ForceSynckActivity.class, new Intent(app(), ForceSynckActivity.class));
        sync.findViewById(R.id.BTNok).performClick();
        // The progress dialog is captured while it shows and before the app goes to the
        // background, so its dismissal can be checked once the sync ends.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        toTheBackground();
        settleUntil("the sync", sync::isFinishing);
        assertFalse(progress.isShowing());
    }

    /** The HCE update writes every HCE given: a few are updated one by one, over 1000 replace the table. */
    @Test
    public void theHceUpdateWritesEveryHce() {
        home();
        List<HceDetail> few = new ArrayList<HceDetail>();
        for (String id : new String[] {"11", "12"}) {
            HceDetail hce = CrewRun.serverHce(id);
            hce.setHceName("Renamed " + id);
            few.add(hce);
        }
        // Two HCEs is a small list, so the rows are updated one by one; the new names prove that
        // both rows were rewritten.
        ImaApplication.mDatabase.createHceDetailsSqliteDbUpdate(few);
        assertEquals("Renamed 11", ImaApplication.mDatabase.readHCEDetailsByID("11").getHceName());
        assertEquals("Renamed 12", ImaApplication.mDatabase.readHCEDetailsByID("12").getHceName());

        List<HceDetail> many = new ArrayList<HceDetail>();
        // 1001 HCEs, all in territory 3 with ids 1000 to 2000, are one more than 1000. The count
        // of exactly 1001 afterwards shows that the earlier rows, including the two renamed ones,
        // are gone.
        for (int i = 0; i < 1001; i++) {
            HceDetail hce = new HceDetail();
            hce.setHceID(String.valueOf(1000 + i));
            hce.setHceName("HCE " + i);
            hce.setTerritoryId("3");
            many.add(hce);
        }
        ImaApplication.mDatabase.createHceDetailsSqliteDbUpdate(many);
        assertEquals(1001, hces());
    }

    /** After the login (and its sync) the territories and HCEs are lost, as on a device whose sync never finished. */
    private static void masterDataLost() {
        home();
        // Emptying the tables and resetting the flag together leave the app needing a sync; the
        // zero check makes sure no rows from the login's own sync are counted later.
        ImaApplication.mDatabase.deleteMasterTables();
        ImaApplication.setSqliteUpdateStatus(false);
        assertEquals(0, hces());
    }

    private static int hces() {
        // Only territories 3 and 4 are counted, so HCEs stored under any other territory id never
        // show up in these totals.
        return ImaApplication.mDatabase.getHces("3").getCount() + ImaApplication.mDatabase.getHces("4").getCount();
    }
}
