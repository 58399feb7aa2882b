/*
 * Tests that drive MainActivity through daily collection under Robolectric: the home tile opens
 * the QR screen, the camera permission is asked for, the scanner gets a code through
 * CameraSource.present, and proceed leads to the HCE's bag screen or its location screen. The
 * static helpers chain together: scanAndProceed calls scan, which turns on the camera feature
 * before it clicks, and then reads the frame through screen. gpsFix hands a location to the shadow
 * LocationManager, and the location test calls it before startDay. Afterwards the tests read the
 * database through ImaDatabase to check what was saved online or kept for the offline sync.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.ImaDatabase;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Daily collection, scanning an HCE's QR code, and the HCE's location. */
@RunWith(RobolectricTestRunner.class)
public class DailyCollectionTest extends AppTestBase {

    /** The screen shown in MainActivity's frame, once the pending transactions have run. */
    static Fragment screen(MainActivity home) {
        // Settling first matters because the frame read straight after a click can still hold the
        // previous screen while the replacement is pending.
        settle(100);
        return home.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** The phone has a camera: home, the QR screen, its scanner; the camera sees the code. */
    static void scan(MainActivity home, String qrCode) {
        // Without this feature, the scan button shows the no_camera dialog and no scanner opens,
        // as the second test checks.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        home.findViewById(R.id.image_dailycollect).performClick();
        settle(100);
        home.findViewById(R.id.imag_qrscane).performClick();
        settle(100);
        CameraSource.present(qrCode);
        // The settle lets the scanner's result reach the views, such as scanText and the proceed
        // buttons, before callers read them.
        settle(100);
    }

    /** Scans the code and proceeds: the HCE's bag screen, or its location screen. */
    static Fragment scanAndProceed(MainActivity home, String qrCode) {
        scan(home, qrCode);
        home.findViewById(R.id.imag_proceed).performClick();
        return screen(home);
    }

    /** The GPS has a fix. */
    static void gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix gets the current clock as its time stamp, so it carries a real time and not
        // zero.
        fix.setTime(System.currentTimeMillis());
        // The location test calls this before startDay, and the location screen then shows 12.9011
        // and 77.6502 in its two fields.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private static String text(MainActivity home, int id) {
        // A ClassCastException follows if the id names a view that is not a TextView.
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void aKnownQrCodeShowsItsHceAndProceedOpensItsBags() {
        MainActivity home = startDay("crew1", "crew123", "North Zone");
        // The feature is set by hand here, not through scan, because this test must stop between
        // the clicks to answer the permission request.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        home.findViewById(R.id.image_dailycollect).performClick();
        assertTrue(screen(home) instanceof HCEQrCodeScanningFragment);
        assertEquals("North Zone", text(home, R.id.text_location));
        // The QR screen has no HCE of its own to proceed with.
        assertFalse(home.findViewById(R.id.imag_proceed).isShown());

        // The camera permission is asked for first; the user allows it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With the permission denied, the scan click starts the permission request activity and
        // leaves the scanner closed, so the next line finds no ScannerFragment.
        home.findViewById(R.id.imag_qrscane).performClick();
        assertFalse(screen(home) instanceof ScannerFragment);
        // Taking the started request gives receiveResult the exact intent to answer.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        // The grant comes before the result is delivered, so the app sees the permission held and
        // the scanner opens when the granted result arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(home).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        settle(100);
        assertTrue(screen(home) instanceof ScannerFragment);
        // Here present returns 1 for this code.
        assertEquals(1, CameraSource.present("QR11"));
        settle(100);
        // The scanner joins the HCE's name and its type with "-" for the main text and shows the
        // address below it.
        assertEquals("City General Hospital-Government", text(home, R.id.scanText));
        assertEquals("1 Hospital Road,Block A", text(home, R.id.scanSubText));
        // This HCE gets the plain proceed button, and the bulk one stays invisible; the bulk tests
        // rely on the reverse for their codes.
        assertEquals(View.VISIBLE, home.findViewById(R.id.imag_proceed).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.imag_proceed_bulk).getVisibility());

        home.findViewById(R.id.imag_proceed).performClick();
        assertTrue(screen(home) instanceof HCEBagDetailsFragment);
        assertEquals("City General Hospital-Government", text(home, R.id.text_name));
    }

    @Test
    public void noCameraAnUnknownCodeAnInactiveHceAndOneOfAnotherTerritoryAreRefused() {
        MainActivity home = startDay("crew1", "crew123", "North Zone");
        home.findViewById(R.id.image_dailycollect).performClick();
        settle(100);
        // No camera feature has been set yet, so the click only shows the no_camera dialog, and
        // the QR screen stays.
        home.findViewById(R.id.imag_qrscane).performClick();
        assertEquals(home.getString(R.string.no_camera), dialogText(R.id.txt_Message));
        assertTrue(screen(home) instanceof HCEQrCodeScanningFragment);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();

        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        home.findViewById(R.id.imag_qrscane).performClick();
        settle(100);
        // An unknown code is refused straight after the scan, before proceed is pressed.
        CameraSource.present("QR99");
        settle(100);
        assertEquals(home.getString(R.string.inavlid_hceid), dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();

        // These two codes pass the scan but are refused at proceed, each with its own message, for
        // crew1 in North Zone.
        String[][] refusals = {{"QR15", home.getString(R.string.invalid_status)},
                {"QR14", home.getString(R.string.hce_under_territoy)}};
        for (String[] refusal : refusals) {
            CameraSource.present(refusal[0]);
            settle(100);
            home.findViewById(R.id.imag_proceed).performClick();
            // The code is the assertion's message, so a failure names the code that was refused
            // wrongly.
            assertEquals(refusal[0], refusal[1], dialogText(R.id.txt_Message));
            ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
            // After each refusal the scanner is still shown, so the next code in the loop goes to
            // the same scanner.
            assertTrue(screen(home) instanceof ScannerFragment);
        }
    }

    @Test
    public void anHceWithoutCoordinatesOpensTheLocationScreenWhichSavesTheFix() {
        gpsFix(12.9011, 77.6502);
        MainActivity home = startDay("crew2", "crew456", "South Zone");
        // QR14, refused in North Zone above, belongs to crew2's South Zone and has no coordinates,
        // so proceed opens the location screen.
        assertTrue(scanAndProceed(home, "QR14") instanceof HCELocationFragment);
        assertEquals("12.9011", text(home, R.id.editText1));
        assertEquals("77.6502", text(home, R.id.editText2));

        // Saving sends the fix and returns to the bag screen with a toast.
        home.findViewById(R.id.imageView1).performClick();
        settleUntil("the location to be saved", () -> screen(home) instanceof HCEBagDetailsFragment);
        assertEquals("Location updated", ShadowToast.getTextOfLatestToast());
        // The saved pair is stored under HCE id "14" as the strings the screen showed.
        assertEquals(Arrays.asList("12.9011", "77.6502"), new ImaDatabase(app()).selectLocation("14"));
    }

    @Test
    public void offlineTheLocationIsKeptForTheSyncUnderItsHceAndUser() {
        gpsFix(12.9716, 77.5946);
        MainActivity home = startDay("crew1", "crew123", "North Zone");
        scanAndProceed(home, "QR11");
        // The connection is dropped only after proceed, so the scan and the lookup still ran
        // online.
        online(false);
        ImaDatabase db = new ImaDatabase(app());
        for (int save = 0; save < 2; save++) {
            // Each round starts on the bag screen, where imageView6 opens the HCE's location
            // screen again.
            home.findViewById(R.id.imageView6).performClick();
            assertTrue(screen(home) instanceof HCELocationFragment);
            home.findViewById(R.id.imageView1).performClick();
            settleUntil("the offline question", () -> dialogText(R.id.text_subject) != null);
            assertEquals(home.getString(R.string.internet_connection_unavailable), dialogText(R.id.text_subject));
            // Accepting the offline question keeps the fix for the sync and returns to the bag
            // screen.
            ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
            assertTrue(screen(home) instanceof HCEBagDetailsFragment);
        }
        // Saved twice for one HCE, kept once; the sync's delete by HCE and user finds it.
        assertEquals(1, db.readOfflineLocation().size());
        // Two saves for HCE "11" leave one row, so a repeated save replaces the earlier one and is
        // not added.
        assertEquals("11", db.readOfflineLocation().get(0).getHceId());
        // Deleting by the HCE id empties the offline table, since no other row was kept.
        db.deleteOfflineLocations("11");
        assertEquals(0, db.readOfflineLocation().size());
    }
}
