/*
 * Tests that take a bulk collection from the bin screen through its confirmation to the complete
 * screen and its submit, then check where it ends up. They reuse the static helpers of
 * HCEbulkCollectionFragmentTest: startDayWithFix, scan with QR13, enter, a confirmation, and then
 * the imag_completeprocess click, in that order. Results are read back three ways: stored reads
 * the collection row from DatabaseHelper.myDataBase, signatures lists the signature images in the
 * app's imageDir, and shows searches the resulting list screen for the HCE's name. The cases cover
 * an online submit, an offline store, a lost image, a stale token and a storage failure.
 */
package com.melronor.ima.fragments;

import android.content.Context;
import android.database.Cursor;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.DatabaseHelper;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.answer;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.await;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.scan;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.sign;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.startDayWithFix;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.text;
import static com.melronor.ima.fragments.HCEbulkCollectionFragmentTest.enter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Complete and submit a bulk collection. */
@RunWith(RobolectricTestRunner.class)
public class HCECompleteProcessFromBulkCollectionFragmentTest extends AppTestBase {

    @Test
    public void aSignedBulkCollectionUploadsTheSignatureAndIsListedAsCompleted() {
        // The GPS fix set by startDayWithFix lets QR13 open the bin screen directly, not its
        // location screen.
        MainActivity home = startDayWithFix("South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        enter(v, R.id.EDTbin1, "3");
        enter(v, R.id.EDTbin4, "2");
        ((Spinner) v.findViewById(R.id.spin_invoice)).setSelection(1);
        View complete = signed(home, v);
        assertEquals("3 2", text(complete, R.id.IMGbin1) + " " + text(complete, R.id.IMGbin4));
        assertEquals(home.getString(R.string.signature_verified), text(complete, R.id.textView7));
        // Signing writes exactly one Signature_ file, and the file is gone after the submit.
        assertEquals(1, signatures().length);

        complete.findViewById(R.id.imag_completeprocess).performClick();
        View list = await(home, CompletedHceListFragment.class).getView();
        assertEquals("Collection saved", ShadowToast.getTextOfLatestToast());
        assertTrue(shows(list, "Lakeview Nursing Home Private"));
        assertEquals(0, signatures().length);
        // The string decodes as sent true, confirm_by 3 for a signature, bins 3,0,0,2,0 and
        // invoice 1; the call-confirmed offline case below stores "false 2".
        assertEquals("true 3 3,0,0,2,0 1", stored("13"));
    }

    @Test
    public void withoutAConnectionTheCollectionIsStoredOfflineAndTheOfflineListOpens() {
        MainActivity home = startDayWithFix("South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        enter(v, R.id.EDTbin3, "7");
        v.findViewById(R.id.imag_call).performClick();
        answer(R.id.but_ok);
        View complete = await(home, HCECompleteProcessFromBulkCollectionFragment.class).getView();

        // The connection is dropped only once the complete screen is shown, so only the submit
        // meets it.
        online(false);
        complete.findViewById(R.id.imag_completeprocess).performClick();
        String offer = home.getString(R.string.internet_connection_unavailable);
        settleUntil("the offline offer", () -> offer.equals(dialogText(R.id.text_subject)));
        // Cancel leaves the complete screen in place, so the second click asks again.
        answer(R.id.but_cancel);
        assertTrue(shown(home) instanceof HCECompleteProcessFromBulkCollectionFragment);

        complete.findViewById(R.id.imag_completeprocess).performClick();
        settleUntil("the offline offer", () -> offer.equals(dialogText(R.id.text_subject)));
        answer(R.id.but_ok);
        View list = await(home, OfflineCollectionFragment.class).getView();
        assertTrue(shows(list, "Lakeview Nursing Home Private"));
        // Not sent, confirmed by call (2), 7 in bin 3, and invoice 0 because the spinner was left
        // alone.
        assertEquals("false 2 0,0,7,0,0 0", stored("13"));
    }

    @Test
    public void aLostSignatureImageOrAStaleSessionStopsTheSubmit() {
        MainActivity home = startDayWithFix("South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        View complete = signed(home, v);
        for (File f : signatures()) {
            // With the image files gone, the submit has no signature to upload and ends with the
            // image_failed dialog.
            assertTrue(f.delete());
        }
        complete.findViewById(R.id.imag_completeprocess).performClick();
        String failed = home.getString(R.string.image_failed);
        settleUntil("the upload failure", () -> failed.equals(dialogText(R.id.txt_Message)));
        answer(R.id.button_Ok);
        assertTrue(shown(home) instanceof HCECompleteProcessFromBulkCollectionFragment);

        // Confirmed by call instead, with a session the server no longer knows: it asks to log in.
        home.onBackPressed();
        // Two backs return through the signature screen to the bin screen, where a call
        // confirmation replaces the signature.
        await(home, HceSignatureFromBulkCollectionFragment.class);
        home.onBackPressed();
        await(home, HCEbulkCollectionFragment.class).getView().findViewById(R.id.imag_call).performClick();
        answer(R.id.but_ok);
        complete = await(home, HCECompleteProcessFromBulkCollectionFragment.class).getView();
        // commit writes synchronously, so the submit's request already carries the stale token.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("token", "stale").commit();
        complete.findViewById(R.id.imag_completeprocess).performClick();
        String again = home.getString(R.string.auth_failed);
        settleUntil("the login request", () -> again.equals(dialogText(R.id.txt_Message)));
        // No row for HCE "13" exists, so a refused submit stores nothing.
        assertEquals("", stored("13"));
    }

    @Test
    public void aSignatureThatCannotBeStoredStaysOnItsScreenAndWithTheGpsOnButNoFixTheCollectionStillGoes() throws Exception {
        // GPS is on, but no last known location is set, unlike startDayWithFix; crew1 starts the
        // day through startDay instead.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity home = startDay("crew1", "crew123", "South Zone");
        View v = scan(home, "QR13", HCEbulkCollectionFragment.class).getView();
        enter(v, R.id.EDTbin2, "5");
        // The image folder takes no file (a broken or full storage).
        File images = app().getDir("imageDir", Context.MODE_PRIVATE);
        for (File f : images.listFiles()) {
            f.delete();
        }
        // A plain file with the folder's name replaces the folder, so writing the signature image
        // into it fails.
        assertTrue(images.delete() && images.createNewFile());
        v.findViewById(R.id.imag_signature).performClick();
        View sign = await(home, HceSignatureFromBulkCollectionFragment.class).getView();
        sign(sign.findViewById(R.id.signature_pad));
        sign.findViewById(R.id.image_accept).performClick();
        settle(100);
        // The failed save keeps the signature screen and shows a toast, not the complete screen.
        assertTrue(shown(home) instanceof HceSignatureFromBulkCollectionFragment);
        assertEquals("Signature could not be saved.", ShadowToast.getTextOfLatestToast());

        // With the plain file removed, the second accept stores the image and moves on, as the
        // await shows.
        assertTrue(images.delete());
        sign.findViewById(R.id.image_accept).performClick();
        View complete = await(home, HCECompleteProcessFromBulkCollectionFragment.class).getView();
        complete.findViewById(R.id.imag_completeprocess).performClick();
        await(home, CompletedHceListFragment.class);
        // The collection is still sent without a fix: sent true, confirm_by 3, 5 in bin 2, invoice
        // 0.
        assertEquals("true 3 0,5,0,0,0 0", stored("13"));
    }

    /** Confirms by signature from the bin screen; returns the complete screen's view. */
    private static View signed(MainActivity home, View bulk) {
        bulk.findViewById(R.id.imag_signature).performClick();
        View sign = await(home, HceSignatureFromBulkCollectionFragment.class).getView();
        sign(sign.findViewById(R.id.signature_pad));
        sign.findViewById(R.id.image_accept).performClick();
        return await(home, HCECompleteProcessFromBulkCollectionFragment.class).getView();
    }

    /** The signature images waiting in the app's image folder. */
    private static File[] signatures() {
        // The name filter counts only files starting with Signature_, so other files in the folder
        // do not affect the counts asserted.
        return app().getDir("imageDir", Context.MODE_PRIVATE).listFiles((dir, name) -> name.startsWith("Signature_"));
    }

    /** The HCE's stored collection: sent?, confirmed by, the five bins, invoice status ("" if none). */
    private static String stored(String hceId) {
        // try-with-resources closes the cursor on each path, including the early return.
        try (Cursor c = DatabaseHelper.myDataBase.rawQuery("SELECT issend, confirm_by, bin1, bin2, bin3, bin4, bin5,"
                + " inv_status FROM collections_offline_and_online WHERE hce_id=?", new String[]{hceId})) {
            // Only the first matching row is read; with no row the result is the empty string,
            // which the stale-session test asserts.
            if (!c.moveToFirst()) return "";
            return c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + "," + c.getString(3) + ","
                    + c.getString(4) + "," + c.getString(5) + "," + c.getString(6) + " " + c.getString(7);
        }
    }

    /** Whether a text view under root shows the text. */
    private static boolean shows(View root, String text) {
        // A TextView matches only on its whole text, so a partial match does not count.
        if (root instanceof TextView) return text.equals(((TextView) root).getText().toString());
        // The search goes depth first through the child groups and stops at the first match.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
