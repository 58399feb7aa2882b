/*
 * Robolectric tests that take crew1's day to the bag screen of one hospital and then cover the
 * rest of a bag collection there. They enter bags by typing, scanning or counting them without a
 * barcode, confirm by signature, e-mail, SMS or call, and complete the collection online or
 * offline. Most tests begin with bagScreen and act through typeBag, scanBags and the dialog
 * helpers, then read the result from views, toasts, started intents or the local database. Later
 * checks reach outside the screen: the inherited mail server, the HTTP server whose base URL is
 * the ima.server property, the login token in the default shared preferences, and the static
 * DatabaseHelper.myDataBase. The app's private imageDir, where signatures are written, is also
 * read and altered.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.adapter.BagListAdapter;
import com.melronor.ima.barcode_activity.BarCodeScannerActivity;
import com.melronor.ima.db.DatabaseHelper;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.pojo.BagList;
import com.melronor.ima.pojo.ColorList;
import com.melronor.ima.support.Collection;
import com.melronor.ima.support.CollectionNew;
import com.melronor.ima.util.SendMailTLS;
import com.windsonline.ima.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jakarta.mail.internet.MimeMessage;

import static com.melronor.ima.fragments.DailyCollectionTest.gpsFix;
import static com.melronor.ima.fragments.DailyCollectionTest.scanAndProceed;
import static com.melronor.ima.fragments.DailyCollectionTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bags, signature, confirmation by e-mail, SMS and call, and complete and submit. */
@RunWith(RobolectricTestRunner.class)
public class BagCollectionTest extends AppTestBase {

    /** Crew 1's day in North Zone, at the bag screen of City General Hospital (HCE 11, barcode 010300011). */
    private static MainActivity bagScreen() {
        // The position is set before the day starts, so it is already in place when the QR scan
        // below runs.
        gpsFix(12.9716, 77.5946);
        MainActivity home = startDay("crew1", "crew123", "North Zone");
        // scanAndProceed returns the screen the scan led to, so the caller's test fails here if
        // the scan lands anywhere but the bag screen.
        assertTrue(scanAndProceed(home, "QR11") instanceof HCEBagDetailsFragment);
        return home;
    }

    /** Types a code into the search field and taps its button. */
    private static void typeBag(MainActivity home, String code) {
        ((EditText) home.findViewById(R.id.EDTsearch)).setText(code);
        // The imageView button submits the typed code. settle(100) lets the posted work run before
        // a caller reads the list or a dialog.
        home.findViewById(R.id.imageView).performClick();
        settle(100);
    }

    /** The codes the bag list shows, top first. */
    private static List<String> listed(MainActivity home) {
        // Each row is built fresh through the adapter's getView with no recycled view. The codes
        // therefore come from the adapter's data in adapter order, and an empty adapter gives an
        // empty list.
        ListView list = home.findViewById(R.id.mRecyclerView);
        List<String> codes = new ArrayList<>();
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            codes.add(((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.TVname)).getText().toString());
        }
        return codes;
    }

    /** The bag screen's scanner; the camera sees each code in turn. */
    private static BarCodeScannerActivity scanBags(MainActivity home, String... codes) {
        ((EditText) home.findViewById(R.id.EDTsearch)).setText("");
        // With text in the search field, BTNscan adds that text as a bag instead of opening the
        // scanner, as the first test shows, so the field is emptied first.
        home.findViewById(R.id.BTNscan).performClick();
        BarCodeScannerActivity scanner = next(home, BarCodeScannerActivity.class);
        for (String code : codes) {
            // The 100 ms settle after each code lets the scanner show its verdict on one code
            // before the next code is presented.
            CameraSource.present(code);
            settle(100);
        }
        return scanner;
    }

    private static void okOnTheQuestion() {
        // Confirmation questions (mail, SMS, call, offline) are answered with but_ok. Message
        // dialogs use button_Ok instead.
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        settle(100);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The collection kept for the sync for this HCE. */
    private static Collection offlineRow(String hceId) {
        // The row is read through a new ImaDatabase on each call, so every read reflects what is
        // stored at that moment.
        return new ImaDatabase(app()).getOfflineDataOfHCE(hceId);
    }

    @Test
    public void typedAndScannedBagsAreListedARepeatedOneRefusedAndADeletedOneGoes() {
        MainActivity home = bagScreen();
        // With no bags the placeholder image is shown; once the list has a row it is set
        // INVISIBLE.
        assertEquals(View.VISIBLE, home.findViewById(R.id.IMGnobags).getVisibility());
        typeBag(home, "11101030001100000031");
        ((EditText) home.findViewById(R.id.EDTsearch)).setText("2120000000031");
        home.findViewById(R.id.BTNscan).performClick();
        settle(100);
        // The newest bag is listed first: the code added second sits above the one typed first.
        assertEquals(Arrays.asList("2120000000031", "11101030001100000031"), listed(home));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.IMGnobags).getVisibility());

        // A code already in the list is refused with the bag_submitted message, and the list keeps
        // its two rows.
        typeBag(home, "11101030001100000031");
        assertEquals(home.getString(R.string.bag_submitted), dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();

        BarCodeScannerActivity scanner = scanBags(home, "31101030001100000032");
        // The scanner echoes an accepted code in scanText. Presenting the same code again replaces
        // that text with bag_submitted.
        assertEquals("31101030001100000032", text(scanner, R.id.scanText));
        CameraSource.present("31101030001100000032");
        settle(100);
        assertEquals(scanner.getString(R.string.bag_submitted), text(scanner, R.id.scanText));
        scanner.findViewById(R.id.BTNclose).performClick();
        assertTrue(scanner.isFinishing());
        backTo(home);
        // After the scanner closes, its bag heads the list, above the two entered earlier.
        assertEquals(Arrays.asList("31101030001100000032", "2120000000031", "11101030001100000031"), listed(home));

        ListView list = home.findViewById(R.id.mRecyclerView);
        // Row 1 is the middle entry, 2120000000031. Its delete button first asks, naming the code,
        // and the row goes only after OK.
        list.getAdapter().getView(1, null, list).findViewById(R.id.BTNdelete).performClick();
        assertEquals("Do you want to delete this bag with code '2120000000031' ?", dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        settle(100);
        assertEquals(Arrays.asList("31101030001100000032", "11101030001100000031"), listed(home));

        // The no-barcode layout opens a dialog of five bin fields. Blank fields count as 0 once
        // accepted: {"2","","1","","4"} shows as {"2","0","1","0","4"}.
        home.findViewById(R.id.LYTnobarcode).performClick();
        Dialog counts = ShadowDialog.getLatestDialog();
        String[] typed = {"2", "", "1", "", "4"};
        int[] fields = {R.id.TVbin1, R.id.TVbin2, R.id.TVbin3, R.id.TVbin4, R.id.TVbin5};
        for (int bin = 0; bin < 5; bin++) {
            ((EditText) counts.findViewById(fields[bin])).setText(typed[bin]);
        }
        counts.findViewById(R.id.BTNok).performClick();
        settle(100);
        assertEquals(View.VISIBLE, home.findViewById(R.id.LYTnobarcodeDetails).getVisibility());
        String[] shown = new String[5];
        for (int bin = 0; bin < 5; bin++) {
            shown[bin] = text(home, fields[bin]);
        }
        assertEquals(Arrays.asList("2", "0", "1", "0", "4"), Arrays.asList(shown));
    }

    @Test
    public void wrongCodesAreRefusedAndWithoutBagsTheCrewGoesOnToSign() {
        MainActivity home = bagScreen();
        EditText search = home.findViewById(R.id.EDTsearch);
        // These are a 19-character code, a 20-digit one, one ending in a letter and a three-digit
        // one. Each leaves an error on the search field and adds nothing.
        for (String code : new String[] {"6110103000110000001", "61101030001100000001", "1110103000110000000A", "123"}) {
            typeBag(home, code);
            assertTrue(code, search.getError() != null);
        }
        // A well-formed code that belongs to another HCE gets the bag_not_for_the_hce dialog, not
        // a field error.
        typeBag(home, "11101030009900000001");
        assertEquals(home.getString(R.string.bag_not_for_the_hce), dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();

        BarCodeScannerActivity scanner = scanBags(home, "11101030009900000002");
        // The scanner shows the same two refusals as text in scanText: first the wrong-HCE
        // message, then the invalid-code message.
        assertEquals(scanner.getString(R.string.bag_not_for_the_hce), text(scanner, R.id.scanText));
        CameraSource.present("61101030001100000002");
        settle(100);
        assertEquals(scanner.getString(R.string.inavlid_bag_code), text(scanner, R.id.scanText));
        scanner.findViewById(R.id.BTNclose).performClick();
        backTo(home);
        // No refused code, typed or scanned, reached the list.
        assertTrue(listed(home).isEmpty());

        // With the list empty, the no-bags image offers TVnoBagGetSign, which skips straight to
        // the bulk signature screen.
        home.findViewById(R.id.IMGnobags).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.TVnoBagGetSign).performClick();
        assertTrue(screen(home) instanceof HceSignatureFromBulkCollectionFragment);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aSignedCollectionIsUploadedAndListedAsCompleted() throws Exception {
        MainActivity home = bagScreen();
        // One typed bag, invoice spinner position 1 and a lapse text are what the signature screen
        // is expected to carry.
        typeBag(home, "11101030001100000041");
        ((Spinner) home.findViewById(R.id.spin_invoice)).setSelection(1);
        ((EditText) home.findViewById(R.id.edit_lapscollection)).setText("Gate closed at 5");
        settle(100);
        home.findViewById(R.id.imag_signature).performClick();
        assertTrue(screen(home) instanceof HceSignatureFragment);
        // The signature screen's arguments hold a serialized map keyed by collection type, and its
        // "Bag" entry is the collection being signed.
        Collection bag = ((Map<String, Collection>) screen(home).getArguments().getSerializable("collection")).get("Bag");
        // Bin counts, lapse text, invoice and the HCE's territory go on with it.
        assertEquals(Arrays.asList("1", "0", "Gate closed at 5", 1, "3"),
                Arrays.asList(bag.getBin1(), bag.getBin2(), bag.getLapseText(), bag.getInvoiceSts(), bag.getTeritorryId()));

        // Accepting an untouched pad only shows a toast and keeps the crew on the signature
        // screen.
        home.findViewById(R.id.image_accept).performClick();
        assertEquals("Signature is required.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(home) instanceof HceSignatureFragment);
        View pad = home.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // A down, move and up sequence draws one stroke, enough for the pad to count as signed.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 70, 0));
        home.findViewById(R.id.image_accept).performClick();
        assertTrue(screen(home) instanceof HCECompleteProcessFragment);
        // The accepted signature is written to the app's private imageDir as exactly one file
        // whose name starts with Signature_.
        String[] signatures = app().getDir("imageDir", Context.MODE_PRIVATE).list((dir, name) -> name.startsWith("Signature_"));
        assertEquals(1, signatures.length);
        assertEquals(home.getString(R.string.signature_verified), text(home, R.id.textView7));
        // IMGbin1 shows "1", the count from the single typed bag.
        assertEquals("1", text(home, R.id.IMGbin1));

        home.findViewById(R.id.imag_completeprocess).performClick();
        // The upload runs asynchronously, so the test waits for the completed list instead of a
        // fixed settle.
        settleUntil("the completed list", () -> screen(home) instanceof CompletedHceListFragment);
        assertEquals("Collection saved", ShadowToast.getTextOfLatestToast());
        // A successful save removes the signature file from imageDir.
        assertEquals(0, app().getDir("imageDir", Context.MODE_PRIVATE).list((dir, name) -> name.startsWith("Signature_")).length);
        String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("token", "");
        // The server's searchbag page, queried with the login token, names the hospital for the
        // uploaded barcode, so the collection reached the server.
        try (InputStream page = new URL(System.getProperty("ima.server") + "/_imageapis/searchbag.php?barcode=11101030001100000041&authtoken=" + token).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("City General Hospital (id 11)"));
        }
    }

    @Test
    public void aCollectionSavedOfflineLeavesNoWaitOverTheScreenThatTheDrawerOpens() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000081");
        // The call confirmation, a position fix for the service and an offline completion leave a
        // collection kept for sync. Drawer item 2 must then open the completed list with no dialog
        // left waiting over it.
        CrewRun.confirmByCall(home);
        CrewRun.serviceFix(12.9716, 77.5946);
        CrewRun.completeOffline(home);
        drawer(home, 2);
        assertTrue(screen(home) instanceof CompletedHceListFragment);
        assertTrue(CrewRun.noDialogShown());
    }

    @Test
    public void anEMailConfirmationIsSentToTheHce() throws Exception {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000061");
        // The count taken before sending is the index the new message will have, even if earlier
        // tests left mail on the server.
        int before = mail.getReceivedMessages().length;
        home.findViewById(R.id.imag_mail).performClick();
        // The mail button first asks with the alert_sendemail text, and sending happens only after
        // OK.
        assertEquals(home.getString(R.string.alert_sendemail), dialogText(R.id.text_subject));
        okOnTheQuestion();
        settleUntil("the complete screen", () -> screen(home) instanceof HCECompleteProcessFragment);
        MimeMessage sent = mail.getReceivedMessages()[before];
        assertEquals("citygeneral@hce.example", sent.getAllRecipients()[0].toString());
        assertEquals("IMA", sent.getSubject());
        // The body lists the count for each colour, here one yellow bag, followed by the
        // hospital's name.
        assertTrue(String.valueOf(sent.getContent()).contains("Yellow 1 Red 0 Blue 0 White 0 Black 0 bags from your establishment City General Hospital"));
    }

    @Test
    public void anSmsConfirmationGoesToTheHcesMobileThenOn() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000071");
        home.findViewById(R.id.imag_sms).performClick();
        assertEquals(home.getString(R.string.alert_sendsms), dialogText(R.id.text_subject));
        okOnTheQuestion();
        // The SMS goes through a messaging app started for a result, addressed to the HCE's mobile
        // number with the counts in sms_body.
        ShadowActivity.IntentForResult sms = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SENDTO, sms.intent.getAction());
        assertEquals("smsto:9811100011", sms.intent.getDataString());
        assertTrue(sms.intent.getStringExtra("sms_body").contains("Yellow 1"));
        // Returning RESULT_OK from that app is what moves the crew on to the complete screen with
        // the "Message Sent" toast.
        shadowOf(home).receiveResult(sms.intent, Activity.RESULT_OK, null);
        assertTrue(screen(home) instanceof HCECompleteProcessFragment);
        assertEquals("Message Sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallConfirmationDialsTheHceThenGoesOn() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000081");
        home.findViewById(R.id.imag_call).performClick();
        assertEquals(home.getString(R.string.alert_call), dialogText(R.id.text_subject));
        okOnTheQuestion();
        // The call uses a plain ACTION_DIAL start with no result awaited, so the complete screen
        // follows at once.
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:04412340011", dial.getDataString());
        assertTrue(screen(home) instanceof HCECompleteProcessFragment);
    }

    @Test
    public void offlineTheCollectionIsKeptWithItsLapseTextAndItsBinCountsFollowLaterBags() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000091");
        ((EditText) home.findViewById(R.id.edit_lapscollection)).setText("Back gate");
        home.findViewById(R.id.imag_call).performClick();
        okOnTheQuestion();
        assertTrue(screen(home) instanceof HCECompleteProcessFragment);
        // Going offline after confirming but before completing makes completion ask whether to
        // keep the collection offline.
        online(false);
        home.findViewById(R.id.imag_completeprocess).performClick();
        settleUntil("the offline question", () -> dialogText(R.id.text_subject) != null);
        assertEquals(home.getString(R.string.internet_connection_unavailable), dialogText(R.id.text_subject));
        okOnTheQuestion();
        assertTrue(screen(home) instanceof OfflineCollectionFragment);
        // The kept row for HCE 11 holds the lapse text and a bin-1 count of "1".
        assertEquals(Arrays.asList("Back gate", "1"), Arrays.asList(offlineRow("11").getLapseText(), offlineRow("11").getBin1()));

        // Back at the HCE, the kept row's bin counts follow each bag added or deleted.
        ListView drawer = home.findViewById(R.id.left_listview);
        // Drawer item 0 leads back to the HCE main screen, where the QR scan reopens an empty bag
        // screen.
        drawer.performItemClick(null, 0, 0);
        assertTrue(screen(home) instanceof HceMainFragment);
        assertTrue(scanAndProceed(home, "QR11") instanceof HCEBagDetailsFragment);
        typeBag(home, "11101030001100000092");
        // The kept row's counts are recomputed from the current list, not added to: one new bag
        // leaves bin1 at "1", deleting it gives "0", and a scanned bag of another colour sets bin3
        // to "1".
        assertEquals("1", offlineRow("11").getBin1());
        ListView list = home.findViewById(R.id.mRecyclerView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.BTNdelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        assertEquals("0", offlineRow("11").getBin1());
        scanBags(home, "31101030001100000093").findViewById(R.id.BTNclose).performClick();
        assertEquals("1", offlineRow("11").getBin3());
    }

    /** The record that a submit sends can be passed on (serialized) with its bag lists. */
    @Test
    public void aCollectionRecordWithItsBagListsSerializes() throws Exception {
        // The record is written with Java serialization and read back. The bag array is compared
        // as JSON text because JSONArray compares by reference.
        CollectionNew record = new CollectionNew();
        record.setHceID("11");
        record.setArr_bags(new JSONArray("[{\"bag_barcode\":\"11101030001100000778\"}]"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(record);
        }
        CollectionNew copy = (CollectionNew) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("11", copy.getHceID());
        assertEquals(record.getArr_bags().toString(), copy.getArr_bags().toString());
    }

    /** The e-mail's SMTP login is a setting: a server that takes only its own account gets the mail. */
    @Test
    public void theMailLoginComesFromTheSettings() throws Exception {
        // Port 0 lets GreenMail choose a free port, which is then passed to the app through
        // ima.smtp.port.
        GreenMail own = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        own.start();
        own.setUser("crew-mail@sender.example", "crew-mail@sender.example", "rotated-2026");
        // The previous port is saved so the finally block can put it back for the other tests.
        String port = System.getProperty("ima.smtp.port");
        System.setProperty("ima.smtp.port", String.valueOf(own.getSmtp().getPort()));
        System.setProperty("ima.smtp.user", "crew-mail@sender.example");
        System.setProperty("ima.smtp.password", "rotated-2026");
        try {
            // Constructing SendMailTLS sends the mail: the server holds one message right after,
            // and it accepts only the account given in the properties.
            new SendMailTLS("IMA", "4 bags collected", "citygeneral@hce.example");
            assertEquals(1, own.getReceivedMessages().length);
        } finally {
            System.setProperty("ima.smtp.port", port);
            System.clearProperty("ima.smtp.user");
            System.clearProperty("ima.smtp.password");
            own.stop();
        }
    }

    /** A delete tap on a row that is being removed, or on a list with no delete callback, does nothing. */
    @Test
    public void aDeleteTapWithNoRowOrNoCallbackIsIgnored() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000041");
        typeBag(home, "11101030001100000042");
        ListView list = home.findViewById(R.id.mRecyclerView);
        // The row view is kept so that its delete button can be tapped again after its bag has
        // been removed.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.BTNdelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        row.findViewById(R.id.BTNdelete).performClick();
        // The second tap on the removed row opens no new dialog, and only the older bag remains.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("11101030001100000041"), listed(home));

        // An adapter made directly, with no delete callback, must let its delete button be tapped
        // without an exception.
        BagList bag = new BagList();
        bag.setCode("11101030001100000041");
        bag.setColor("1");
        RecyclerView plain = new RecyclerView(home);
        plain.setAdapter(new BagListAdapter(new ArrayList<>(Arrays.asList(bag)), home, new ArrayList<ColorList>()));
        plain.getAdapter().getView(0, null, plain).findViewById(R.id.BTNdelete).performClick();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void withTheGpsOnButNoFixYetBinsAreSavedAndTheCollectionIsSentItsNotesKeptInTheApp() {
        // Green Valley Lab (14) has no position here (another test may have saved one on the
        // server); the location screen is left without one.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity home = startDay("crew1", "crew123", "South Zone");
        // The HCE's stored position is cleared in the shared database, so the scan opens the
        // location screen instead of the bag screen.
        DatabaseHelper.myDataBase.execSQL("UPDATE hcemaster SET GeoLat='', GeoLng='' WHERE HceID='14'");
        assertTrue(scanAndProceed(home, "QR14") instanceof HCELocationFragment);
        // Cancelling the location screen still goes on to the bag screen.
        home.findViewById(R.id.cancel).performClick();
        settleUntil("the bag screen", () -> screen(home) instanceof HCEBagDetailsFragment);
        // Two bags without a barcode are counted in bin 1, and the counts dialog closes.
        CrewRun.addBagsWithoutBarcode(home, "2");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("2", text(home, R.id.TVbin1));
        typeBag(home, "11103040001400000101");
        CrewRun.confirmByCall(home);
        Map<String, Collection> sent = (Map<String, Collection>) screen(home).getArguments().getSerializable("collection");
        // With both bin counts and a typed bag, the complete screen receives two collections,
        // typed Bag and Bulk.
        assertEquals(Arrays.asList("Bag", "Bulk"), Arrays.asList(sent.get("Bag").getCollection_type(), sent.get("Bulk").getCollection_type()));
        home.findViewById(R.id.imag_completeprocess).performClick();
        settleUntil("the completed list", () -> screen(home) instanceof CompletedHceListFragment);
        // The notes are written under the app's own files directory, not external storage.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Notes").exists());
        assertTrue(new File(app().getFilesDir(), "Notes/notes").exists());
    }

    @Test
    public void aSignedBagAndBinCollectionWhoseBagIsAlreadyEnteredKeepsItsSignatureAndIsNotStored() throws Exception {
        MainActivity home = bagScreen();
        String code = "11101030001100000051";
        JSONObject bag = new JSONObject().put("bag_barcode", code).put("bag_colorcode", "1").put("bag_pickedon", "2024-05-02 10:15:00");
        // The bag is first stored on the server with GET_API_SETCOLL, so completing it from the
        // app meets the "Already entered" answer.
        api(new JSONObject().put("hceid", "11").put("arr_bags", new JSONArray().put(bag)).put("arr_totalbags", new JSONArray())
                .put("authtoken", PreferenceManager.getDefaultSharedPreferences(app()).getString("token", "")).put("request_mode", "GET_API_SETCOLL"));
        typeBag(home, code);
        CrewRun.addBagsWithoutBarcode(home, "2");
        CrewRun.confirmBySignature(home);
        home.findViewById(R.id.imag_completeprocess).performClick();
        settleUntil("the server's answer", () -> "Already entered".equals(dialogText(R.id.text_subject)));
        // After that refusal, the signature file stays in imageDir and no row for HCE 11 is
        // written to collections_offline_and_online.
        assertEquals(1, app().getDir("imageDir", Context.MODE_PRIVATE).list((dir, name) -> name.startsWith("Signature_")).length);
        try (Cursor stored = DatabaseHelper.myDataBase.rawQuery("SELECT * FROM collections_offline_and_online WHERE hce_id='11'", null)) {
            assertEquals(0, stored.getCount());
        }
    }

    @Test
    public void aSignatureThatCannotBeStoredKeepsTheCrewOnTheSignatureScreen() throws Exception {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000052");
        // The image folder takes no file (a broken or full storage).
        File images = app().getDir("imageDir", Context.MODE_PRIVATE);
        for (File f : images.listFiles()) {
            f.delete();
        }
        // imageDir is replaced by a plain file of the same name, so writing the signature into it
        // fails.
        assertTrue(images.delete() && images.createNewFile());
        CrewRun.confirmBySignature(home);
        assertTrue(screen(home) instanceof HceSignatureFragment);
        // On that failure the crew stays on the signature screen with a toast.
        assertEquals("Signature could not be saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheLocationDeniedOnTheCompleteScreenItsLocationButtonStillOpensTheLocationScreen() {
        MainActivity home = bagScreen();
        typeBag(home, "11101030001100000053");
        home.findViewById(R.id.imag_call).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        // The complete screen asks for the location again, and the user denies it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        settle(100);
        ShadowActivity.IntentForResult request;
        // Any started activity with a negative request code is skipped, and the first with a
        // non-negative code is taken as the permission request.
        do {
            request = shadowOf(home).getNextStartedActivityForResult();
        } while (request.requestCode < 0);
        // The result names ACCESS_FINE_LOCATION as PERMISSION_DENIED, as a user's refusal would.
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
        settle(100);
        assertEquals(home.getString(R.string.no_location_permission), dialogText(R.id.txt_Message));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        // Even after the denial, the location button imageView6 opens the location screen once GPS
        // is enabled.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home.findViewById(R.id.imageView6).performClick();
        assertTrue(screen(home) instanceof HCELocationFragment);
    }
}
