package com.melronor.ima.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.activity.MainActivity;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import jakarta.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bulk collection: the bin screen after the scan, its confirmations and its back prompt. */
@RunWith(RobolectricTestRunner.class)
public class HCEbulkCollectionFragmentTest extends AppTestBase {

    @Test
    public void aBulkHceWithCoordinatesOpensTheBinScreenLabelledFromTheBagColours() {
        // The GPS fix is 12.9352, 77.6245. QR13's HCE already has coordinates, so the scan goes
        // straight to the bin screen.
        MainActivity home = startDayWithFix("South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        assertEquals("Lakeview Nursing Home-Private", text(v, R.id.text_hce));
        assertEquals("South Zone", text(v, R.id.text_location));
        // The five labels are read in order, TVbin1 to TVbin5, and joined with single spaces.
        assertEquals("Yellow Red Blue White Black", text(v, R.id.TVbin1) + " " + text(v, R.id.TVbin2) + " "
                + text(v, R.id.TVbin3) + " " + text(v, R.id.TVbin4) + " " + text(v, R.id.TVbin5));
        Spinner invoice = v.findViewById(R.id.spin_invoice);
        // Row 1 must read "Invoice given" before it is selected.
        assertEquals("Invoice given", invoice.getItemAtPosition(1));
        invoice.setSelection(1);
        enter(v, R.id.EDTbin1, "3");
        enter(v, R.id.edit_lapscollection, "Gate locked till noon");

        // The signature screen shows the counts (an empty bin is 0); going back keeps what was typed.
        v.findViewById(R.id.imag_signature).performClick();
        View sign = await(home, HceSignatureFromBulkCollectionFragment.class).getView();
        // Only bin 1 was filled, so bin 2 shows 0 rather than an empty string.
        assertEquals("3 0", text(sign, R.id.IMGbin1) + " " + text(sign, R.id.IMGbin2));
        sign.findViewById(R.id.BTNbackToCollection).performClick();
        v = await(home, HCEbulkCollectionFragment.class).getView();
        assertEquals("3", text(v, R.id.EDTbin1));
        assertEquals("Gate locked till noon", text(v, R.id.edit_lapscollection));

        // The location icon opens the HCE's location screen; saving the fix there comes back here.
        v.findViewById(R.id.imageView6).performClick();
        View location = await(home, HCELocationForBulkFragment.class).getView();
        // The location screen starts from the HCE's stored latitude, which is the same as the test
        // fix here.
        assertEquals("12.9352", text(location, R.id.editText1));
        location.findViewById(R.id.imageView1).performClick();
        settleUntil("the bulk screen again", () -> shown(home) instanceof HCEbulkCollectionFragment);
        assertEquals("Location updated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eMailSmsAndCallEachConfirmThenBackAsksBeforeLeaving() throws Exception {
        MainActivity home = startDayWithFix("South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        enter(v, R.id.EDTbin2, "4");

        // E-mail: without a connection nothing is sent; with one, the HCE gets the counts by mail.
        online(false);
        // Offline, the confirmation still appears; the refusal only comes after OK, as a toast.
        v.findViewById(R.id.imag_mail).performClick();
        assertEquals(home.getString(R.string.alert_sendemail), dialogText(R.id.text_subject));
        answer(R.id.but_ok);
        settleUntil("the refusal", () -> "Unable to send mail. Check your internet connection"
                .equals(ShadowToast.getTextOfLatestToast()));
        online(true);
        mail.setUser("noreply@sender.example", "noreply@sender.example", "YOUR_SMTP_PASSWORD");
        // Counting first lets the assertion pick out the message this click sent, even if the
        // server already holds others.
        int before = mail.getReceivedMessages().length;
        v.findViewById(R.id.imag_mail).performClick();
        answer(R.id.but_ok);
        View complete = await(home, HCECompleteProcessFromBulkCollectionFragment.class).getView();
        // Bin 1 is empty in this test, so it shows 0; bin 2 holds the 4 typed above.
        assertEquals("0 4", text(complete, R.id.IMGbin1) + " " + text(complete, R.id.IMGbin2));
        MimeMessage sent = mail.getReceivedMessages()[before];
        assertEquals("lakeview@hce.example", sent.getAllRecipients()[0].toString());
        // Each count comes before its colour, so an empty count leaves a double space: "collected
        // " + "" + " Yellow " + "4" + " Red " + "" + " Blue". The mail names the HCE without the
        // "-Private" shown on screen.
        assertTrue(sent.getContent().toString(), sent.getContent().toString().endsWith(
                "IMAGE has just collected  Yellow 4 Red  Blue  White  Black bags from your establishment Lakeview Nursing Home"));

        // SMS: the messaging app gets the same text; coming back from it, even cancelled, completes.
        home.onBackPressed();
        v = await(home, HCEbulkCollectionFragment.class).getView();
        v.findViewById(R.id.imag_sms).performClick();
        answer(R.id.but_ok);
        // The SMS app is started for a result, so the flow only moves on once that result is
        // delivered.
        Intent sms = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("smsto:9811100013", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("collected  Yellow 4 Red"));
        // Even a cancelled result leads to the complete screen.
        shadowOf(home).receiveResult(sms, Activity.RESULT_CANCELED, null);
        await(home, HCECompleteProcessFromBulkCollectionFragment.class);

        // Call: the dialer opens with the contact phone and the complete screen follows.
        home.onBackPressed();
        await(home, HCEbulkCollectionFragment.class).getView().findViewById(R.id.imag_call).performClick();
        answer(R.id.but_ok);
        // The dialer is started without a result, and the complete screen follows anyway.
        assertEquals("tel:04412340013", shadowOf(home).getNextStartedActivity().getDataString());
        await(home, HCECompleteProcessFromBulkCollectionFragment.class);

        // Back on the bin screen asks first: No stays, Yes returns to the scanner.
        home.onBackPressed();
        await(home, HCEbulkCollectionFragment.class);
        home.onBackPressed();
        assertEquals("Do you want to exit from bulk collection ?", dialogText(R.id.txt_Message));
        answer(R.id.button_cancel);
        // A short settle shows that No really left the bin screen in place.
        settle(100);
        assertTrue(shown(home) instanceof HCEbulkCollectionFragment);
        home.onBackPressed();
        answer(R.id.button_Ok);
        await(home, ScannerFragment.class);
    }

    @Test
    public void aBulkHceWithoutCoordinatesAsksForItsLocationFirstAndOneOfAnotherTerritoryIsRefused() {
        // In North Zone, QR13's HCE belongs to another territory and is refused.
        MainActivity home = startDayWithFix("North Zone");
        openScanner(home);
        // The scan is done by hand because proceed() would wait for a screen that the refusal
        // never opens.
        CameraSource.present("QR13");
        settle(100);
        shown(home).getView().findViewById(R.id.imag_proceed_bulk).performClick();
        assertEquals(home.getString(R.string.hce_under_territoy), dialogText(R.id.txt_Message));
        // Dismissing the refusal leaves the scanner open for the next code.
        answer(R.id.button_Ok);

        // QR12's HCE has no coordinates, so proceeding opens its location screen first.
        View location = proceed(home, "QR12", HCELocationForBulkFragment.class).getView();
        // The service's fix ends the screen's waits.
        CrewRun.serviceFix(12.9352, 77.6245);
        assertTrue(CrewRun.noDialogShown());
        assertEquals("12.9352", text(location, R.id.editText1));
        assertEquals("77.6245", text(location, R.id.editText2));
        location.findViewById(R.id.imageView1).performClick();
        View v = await(home, HCEbulkCollectionFragment.class).getView();
        assertEquals("Sunrise Clinic-Private", text(v, R.id.text_hce));

        // The saved coordinates are used from then on: the next scan goes straight to the bins.
        home.onBackPressed();
        // Yes on the exit prompt returns to the scanner.
        answer(R.id.button_Ok);
        await(home, ScannerFragment.class);
        // Expecting the bin screen straight away proves that QR12's coordinates were stored.
        proceed(home, "QR12", HCEbulkCollectionFragment.class);
    }

    // ---- helpers shared with HCECompleteProcessFromBulkCollectionFragmentTest ----

    /** crew1 starts the day in the given territory (by name) with a GPS fix at hand; returns home. */
    static MainActivity startDayWithFix(String territory) {
        // The last known GPS location is set before the day starts, so screens that read it find
        // 12.9352, 77.6245.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(12.9352);
        fix.setLongitude(77.6245);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        MainActivity home = startDay("crew1", "crew123", territory);
        await(home, HceMainFragment.class);
        return home;
    }

    /** Home → daily collection → the QR scanner (the device has a camera). */
    static void openScanner(MainActivity home) {
        // The camera feature is declared before the clicks, so the path to the scanner sees a
        // camera.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shown(home).getView().findViewById(R.id.image_dailycollect).performClick();
        await(home, HCEQrCodeScanningFragment.class).getView().findViewById(R.id.imag_qrscane).performClick();
        await(home, ScannerFragment.class);
    }

    /** From home: the scanner sees the code, then the bulk proceed button. */
    static <T extends Fragment> T scan(MainActivity home, String code, Class<T> expected) {
        openScanner(home);
        return proceed(home, code, expected);
    }

    /** On the scanner: the camera sees the code, then the bulk proceed button. */
    static <T extends Fragment> T proceed(MainActivity home, String code, Class<T> expected) {
        // The code is handed to the scanner; the 100 ms settle gives the proceed button time to
        // become visible.
        CameraSource.present(code);
        settle(100);
        View proceed = shown(home).getView().findViewById(R.id.imag_proceed_bulk);
        assertEquals(View.VISIBLE, proceed.getVisibility());
        proceed.performClick();
        return await(home, expected);
    }

    /** Draws a stroke on the signature pad. */
    static void sign(View pad) {
        // The three events share one down time and are 10 ms apart, making one stroke from (5,5)
        // through (30,20) to (60,40).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 30, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T await(MainActivity home, Class<T> expected) {
        // Polls until the shown fragment is of the expected class, so the unchecked cast below
        // cannot fail.
        settleUntil(expected.getSimpleName(), () -> expected.isInstance(shown(home)));
        return (T) shown(home);
    }

    /** Clicks a button of the latest dialog. */
    static void answer(int buttonId) {
        // Acts on the most recent dialog only; an older dialog still open is not reached.
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    static String text(View root, int id) {
        // Also works for EditText fields, since EditText extends TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void enter(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }
}
