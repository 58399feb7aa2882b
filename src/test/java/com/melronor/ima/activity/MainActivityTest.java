/*
 * Robolectric tests of what MainActivity does at start. A new server day clears the day's
 * settings, automatic time being off opens the date settings, and an available update is started.
 * restart imitates a new process with the stored login and waits until no dialog is showing.
 * startedFor finds the intent started for a given request code. The update test sets the
 * AppUpdateManagerFactory used in the tests to report an update, and always turns it off again in
 * finally so later tests see no update.
 */
package com.melronor.ima.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.fragments.HceSettingsFragment;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The server time and the day's housekeeping at start, and the in-app update check. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {

    @Test
    public void aNewServerDayClearsTheDaysSettingsAndTheSameDayKeepsThem() {
        MainActivity home = home();
        drawer(home, 1);
        // Setting North Zone for the day stores territory 3 in territory_id, the value checked
        // after each restart.
        setDay((HceSettingsFragment) shown(home), "North Zone");
        dialogClick(R.id.button_Ok);

        // The app starts again the same server day: the day's settings stay.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        restart();
        assertEquals("3", prefs.getString("territory_id", null));
        assertEquals("North Zone", ImaApplication.mSupport.getTerritory());

        // The app was last started the day before: the new server day clears them.
        String yesterday = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
        // Moving current_servertime one day back makes the next start see a new server day.
        prefs.edit().putString("current_servertime", yesterday).commit();
        restart();
        // The clearing happens after launch, so the test waits for territory_id to leave the
        // preferences. It then checks the territory and the day's settings rows for territory 3
        // and user 7.
        settleUntil("the day's settings to be cleared", () -> !prefs.contains("territory_id"));
        assertEquals("", ImaApplication.mSupport.getTerritory());
        assertEquals(0, ImaApplication.mDatabase.getTodaySettings("3", "7").getCount());
    }

    @Test
    public void automaticTimeOffOpensTheDateSettings() {
        home();
        // Setting AUTO_TIME to 0 turns automatic time off in the global settings before the
        // restart.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        MainActivity again = restart();
        assertEquals(Settings.ACTION_DATE_SETTINGS, startedFor(again, 0).getAction());
    }

    @Test
    public void anUpdateIsStartedOnResumeAndARefusedOneIsReported() {
        MainActivity home = home();
        // Without a reported update, nothing is started for request code 6 and no message dialog
        // is shown.
        assertNull(startedFor(home, 6));
        assertNull(dialogText(R.id.txt_Message));
        try {
            AppUpdateManagerFactory.reportUpdateAvailable(true);
            MainActivity again = restart();
            Intent update = startedFor(again, 6);
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, update.getAction());
            // Returning RESULT_CANCELED for the update request is how a refused update reaches the
            // activity, and it must show the failure message.
            shadowOf(again).receiveResult(update, Activity.RESULT_CANCELED, null);
            assertEquals("IMA application failed to update", dialogText(R.id.txt_Message));
            dialogClick(R.id.button_Ok);
            assertNull(dialogText(R.id.txt_Message));
        } finally {
            AppUpdateManagerFactory.reportUpdateAvailable(false);
        }
    }

    /** What the activity started for this request code, or null. */
    private static Intent startedFor(Activity activity, int requestCode) {
        Intent found = null;
        ShadowActivity.IntentForResult started;
        // All intents started for a result are drained. If several share the code, the last one is
        // returned, and intents with other codes are consumed and not kept.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) found = started.intent;
        }
        return found;
    }

    /** The process starts again with the stored login; the launcher goes home and its start finishes. */
    private static MainActivity restart() {
        RuntimeEnvironment.getApplication().onCreate();
        MainActivity home = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        // Waiting until the latest dialog closes lets the start-up work run before the caller's
        // checks.
        settleUntil("the home screen's start", () -> !ShadowDialog.getLatestDialog().isShowing());
        return home;
    }
}
