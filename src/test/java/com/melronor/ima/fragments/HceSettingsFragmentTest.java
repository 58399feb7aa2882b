/*
 * Drives the day-settings form, HceSettingsFragment, through Robolectric. One test opens it from
 * the home screen's settings image, checks its spinners against the synced territory and vehicle
 * tables, submits a day and reopens it. Another submits empty and offline forms, and another
 * submits with no vehicles. Results are checked in default shared preferences, in ImaApplication's
 * support object and in the fragment's own settings object. The static crashesDuring helper swaps
 * the process-wide default uncaught-exception handler for a collecting one, and
 * ProfileFragmentEditTest reuses it.
 */
package com.melronor.ima.fragments;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.util.GetDeviceId;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Day settings. */
@RunWith(RobolectricTestRunner.class)
public class HceSettingsFragmentTest extends AppTestBase {

    /**
     * Walks one full day: a submit for one territory, the return to the main fragment, then a
     * reopened form that is prefilled, a territory that clears it, the previous-settings link that
     * refills it, and a cancel that asks first.
     */
    @Test
    public void theDayIsSetFromTheSyncedTablesAndTheNextFormStartsFromIt() {
        MainActivity home = home();
        // The click replaces the shown fragment, so after the settle the fragment is fetched again
        // rather than kept from before.
        shown(home).getView().findViewById(R.id.image_settings).performClick();
        settle(100);
        HceSettingsFragment settings = (HceSettingsFragment) shown(home);
        View form = settings.getView();
        // Each spinner starts with a "Select" row before the synced rows, so position 0 is the
        // empty choice.
        assertEquals(Arrays.asList("Select", "East Zone", "North Zone", "South Zone"), rows(form, R.id.spin));
        assertEquals(Arrays.asList("Select", "KA01 AB 1234", "KA01 CD 5678", "TN09 EF 9012"), rows(form, R.id.SPNvehicle));

        // The app has been open since an earlier day: the settings must carry the server's time of the submit.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // commit() writes synchronously, so this stale time from an earlier day is in place before
        // the submit; the asserts below show the submit put the current time in its place.
        prefs.edit().putString("current_time", "01-01-2020 08:00:00").commit();
        setDay(settings, "North Zone");
        // The chosen territory's id is stored, and collection_id is derived as "T" plus route_id,
        // so a route id of 12 would give "T12".
        assertEquals("3", prefs.getString("territory_id", null));
        assertEquals("T" + prefs.getString("route_id", null), prefs.getString("collection_id", null));
        assertEquals("North Zone", ImaApplication.mSupport.getTerritory());
        assertEquals(ImaApplication.getCurrentTime(), settings.mSettings.getDate_today());
        assertFalse(settings.mSettings.getDate_today().startsWith("01-01-2020"));
        // The device id comes from GetDeviceId on the same activity, so both sides read the same
        // device details.
        assertEquals(GetDeviceId.getDeviceDetails(home), settings.mSettings.getDeviceId());
        // The confirmation dialog's OK button is what moves the activity on to HceMainFragment.
        dialogClick(R.id.button_Ok);
        assertTrue(shown(home) instanceof HceMainFragment);

        // Next time the form shows the day's settings; another territory has none, and the
        // previous-settings link fills the crew from the last ones.
        drawer(home, 1);
        // Drawer entry 1 opens a new settings fragment, so its view is read again; its fields come
        // from the day saved above.
        form = shown(home).getView();
        assertEquals("Ravi", text(form, R.id.in_charge));
        select(form.findViewById(R.id.spin), "South Zone");
        // A territory with no saved day empties the crew fields and shows the previous-settings
        // row instead.
        assertEquals("", text(form, R.id.in_charge));
        assertEquals(View.VISIBLE, form.findViewById(R.id.previous).getVisibility());
        // textView33 is the link in that row; it copies the last saved receipt start, crew names
        // and vehicle into the form.
        form.findViewById(R.id.textView33).performClick();
        assertEquals("R100", text(form, R.id.receipt_start));
        assertEquals("Lakshmi", text(form, R.id.picker));
        assertEquals("KA01 CD 5678", ((Spinner) form.findViewById(R.id.SPNvehicle)).getSelectedItem());

        // Cancel asks for confirmation before leaving, and its OK returns to HceMainFragment like
        // a submit does.
        form.findViewById(R.id.settings_cancel).performClick();
        assertEquals("Do you want to cancel?", dialogText(R.id.txt_Message));
        dialogClick(R.id.button_Ok);
        assertTrue(shown(home) instanceof HceMainFragment);
    }

    /**
     * An empty submit reports every problem at once: the two spinners through toasts and the five
     * text fields through each EditText's error, with no message dialog.
     */
    @Test
    public void eachEmptyFieldIsRefusedAndNothingIsSentOffline() {
        MainActivity home = home();
        drawer(home, 1);
        View form = shown(home).getView();
        form.findViewById(R.id.settings_submit).performClick();
        assertTrue(ShadowToast.showedToast("Select Your Territory"));
        assertTrue(ShadowToast.showedToast("Select Vehicle No"));
        assertEquals("Enter Receipt Start", error(form, R.id.receipt_start));
        assertEquals("Enter InCharge", error(form, R.id.in_charge));
        assertEquals("Enter Supervisor Name", error(form, R.id.super_viser));
        assertEquals("Enter Driver Name", error(form, R.id.driver));
        assertEquals("Enter Picker Name", error(form, R.id.picker));
        assertEquals(null, dialogText(R.id.txt_Message));

        // With the network off, a fully filled form passes validation and reaches the connection
        // check, which shows the no-internet message and leaves route_id unstored.
        online(false);
        setDayWithoutWaiting(form);
        assertEquals(home.getString(R.string.no_internet_connection), dialogText(R.id.txt_Message));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).contains("route_id"));
    }

    @Test
    public void withNoVehiclesTheSubmitAsksForOne() {
        MainActivity home = home();
        // The vehicle table is emptied before the form opens, so the vehicle spinner has no real
        // row to pick and the submit asks for a vehicle.
        new ImaDatabase(app()).clearVehicleList();
        drawer(home, 1);
        shown(home).getView().findViewById(R.id.settings_submit).performClick();
        assertTrue(ShadowToast.showedToast("Select Vehicle No"));
    }

    /**
     * The submit starts a server check on another thread; recreating the activity at once must not
     * make that thread throw after its screen is gone.
     */
    @Test
    public void turningThePhoneWhileTheServerIsCheckedStopsNoThread() {
        MainActivity home = home();
        drawer(home, 1);
        View form = shown(home).getView();
        fill(form);
        assertEquals(Collections.emptyList(), crashesDuring(() -> {
            form.findViewById(R.id.settings_submit).performClick();
            home.recreate();
        }));
    }

    /** The exceptions that the app's threads let escape while the steps ran and a second after. */
    static List<Throwable> crashesDuring(Runnable steps) {
        // A synchronized list, because the handler runs on whichever thread dies while the test
        // thread reads the list afterwards.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        // The previous handler is kept and restored in finally, so a failing step cannot leave the
        // collector in place for later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            steps.run();
            // The one-second settle is part of the collecting window, giving work started by the
            // steps time to finish or fail inside it.
            settle(1000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        return crashes;
    }

    /**
     * Settles only 100 ms after the submit, without waiting for any server answer.
     */
    private static void setDayWithoutWaiting(View form) {
        fill(form);
        form.findViewById(R.id.settings_submit).performClick();
        settle(100);
    }

    /**
     * Picks the first real territory and vehicle and puts "x" in each of the five text fields,
     * enough to clear the emptiness checks shown above.
     */
    private static void fill(View form) {
        select(form.findViewById(R.id.spin), "East Zone");
        select(form.findViewById(R.id.SPNvehicle), "KA01 AB 1234");
        for (int id : new int[]{R.id.receipt_start, R.id.in_charge, R.id.super_viser, R.id.driver, R.id.picker}) {
            ((EditText) form.findViewById(id)).setText("x");
        }
    }

    /**
     * Reads a spinner's rows as names: a row that is a Map gives its "name" entry and any other
     * row is cast to String, so adapters of either kind compare as plain lists.
     */
    private static List<String> rows(View form, int spinner) {
        Adapter adapter = ((Spinner) form.findViewById(spinner)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            names.add(row instanceof Map ? (String) ((Map<?, ?>) row).get("name") : (String) row);
        }
        return names;
    }

    private static String text(View form, int id) {
        return ((EditText) form.findViewById(id)).getText().toString();
    }

    /**
     * Returns the error as a String, or null when none is set, so assertEquals compares text and
     * not CharSequence types.
     */
    private static String error(View form, int id) {
        CharSequence error = ((EditText) form.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
