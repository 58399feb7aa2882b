package com.melronor.ima.activity;

import android.content.Intent;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.base.BaseActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J21 force sync of the territories and HCEs. */
@RunWith(RobolectricTestRunner.class)
public class ForceSynckActivityTest extends AppTestBase {

    @Test
    public void okDownloadsTheTerritoriesAndHcesAndCancelCloses() {
        masterDataLost();
        ForceSynckActivity sync = launch(ForceSynckActivity.class, new Intent(app(), ForceSynckActivity.class));
        sync.findViewById(R.id.BTNok).performClick();
        settleUntil("the sync", sync::isFinishing);
        assertEquals(sync.getString(R.string.updated), ShadowToast.getTextOfLatestToast());
        assertTrue(ImaApplication.getSqliteUpdateStatus());
        assertEquals(3, ImaApplication.mDatabase.getTerritoryIds().getCount());
        assertEquals(6, hces());

        ForceSynckActivity again = launch(ForceSynckActivity.class, new Intent(app(), ForceSynckActivity.class));
        again.findViewById(R.id.BTNcancel).performClick();
        assertTrue(again.isFinishing());
        assertFalse(ImaApplication.getForceSynckActivityVisibleStatus());
    }

    @Test
    public void thePromptOnTheHomeScreenStartsTheSameSync() {
        masterDataLost();
        BaseActivity.showAlertForOfflineSynck();
        assertEquals(app().getString(R.string.do_you_want_force_synck), dialogText(R.id.text_subject));
        dialogClick(R.id.but_ok);
        settleUntil("the sync", ImaApplication::getSqliteUpdateStatus);
        assertEquals(3, ImaApplication.mDatabase.getTerritoryIds().getCount());
        assertEquals(6, hces());
    }

    /** After the login (and its sync) the territories and HCEs are lost, as on a device whose sync never finished. */
    private static void masterDataLost() {
        home();
        ImaApplication.mDatabase.deleteMasterTables();
        ImaApplication.setSqliteUpdateStatus(false);
        assertEquals(0, hces());
    }

    private static int hces() {
        return ImaApplication.mDatabase.getHces("3").getCount() + ImaApplication.mDatabase.getHces("4").getCount();
    }
}
