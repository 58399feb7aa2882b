package com.melronor.ima;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.vision.CameraSource;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.fragments.OfflineCollectionFragment;
import com.melronor.ima.http.HttpException;
import com.melronor.ima.support.HceDetail;
import com.windsonline.ima.R;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A crew member's day driven through the app's screens, for the tests that need collections made
 * as the app makes them: log in and set the day, scan an HCE, add bags, confirm, complete it offline
 * and sync it from the offline list.
 */
public final class CrewRun {

    /**
     * Static helpers only.
     */
    private CrewRun() {
    }

    /** The device's GPS is on and has a fix at the given place, as a phone outdoors has. */
    public static void gpsFix(double latitude, double longitude) {
        LocationManager lm = (LocationManager) AppTestBase.app().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled and a last known position is set, so a screen that reads it
        // right away finds one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** The location service's fix, broadcast to the screens that wait for one, as the service sends it. */
    public static void serviceFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        Context app = AppTestBase.app();
        // setPackage keeps the broadcast inside the app. The action and the "loc" extra must match
        // what the app's receivers expect.
        app.sendBroadcast(new Intent("com.melronor.ima.location_changed").putExtra("loc", fix).setPackage(app.getPackageName()));
        AppTestBase.settle(100);
    }

    /** No dialog is left on the screen. */
    public static boolean noDialogShown() {
        // getShownDialogs also keeps dismissed dialogs, hence the check on each.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) return false;
        }
        return true;
    }

    /** Logs in with a GPS fix at hand and sets today's territory, vehicle and crew; back home. */
    public static MainActivity beginDay(String user, String password, String territory) {
        // The position is in place before login, so every screen of the day can read one.
        gpsFix(12.9716, 77.5946);
        return AppTestBase.startDay(user, password, territory);
    }

    /** From home: daily collection, scan the HCE's QR code and proceed (bag mode). */
    public static void scan(MainActivity home, String qrCode) {
        // Without the camera feature the scan screen would not use the camera.
        shadowOf(AppTestBase.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        home.findViewById(R.id.image_dailycollect).performClick();
        AppTestBase.settle(100);
        home.findViewById(R.id.imag_qrscane).performClick();
        AppTestBase.settle(100);
        CameraSource.present(qrCode);
        // Waits up to 30 seconds for the code to be read and the proceed button to appear.
        AppTestBase.settleUntil("the scanned HCE", () -> home.findViewById(R.id.imag_proceed).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.imag_proceed).performClick();
        AppTestBase.settle(100);
    }

    /** On the location screen of an HCE without coordinates, offline: stores the fix for the sync. */
    public static void saveLocationOffline(MainActivity home) {
        // The network goes off before the tap, so the save takes the offline path.
        AppTestBase.online(false);
        EditText latitude = home.findViewById(R.id.editText1);
        // Waits until the screen has filled in the position before saving it.
        AppTestBase.settleUntil("the fix on the location screen", () -> latitude.getText().length() > 0);
        home.findViewById(R.id.imageView1).performClick();
        AppTestBase.settleUntil("the offer to store it offline", () -> AppTestBase.dialogText(R.id.text_subject) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        AppTestBase.settle(100);
    }

    /** On the bag screen: bags typed by barcode. */
    public static void addBags(MainActivity home, String... barcodes) {
        for (String barcode : barcodes) {
            AppTestBase.type(home, R.id.EDTsearch, barcode);
            home.findViewById(R.id.imageView).performClick();
            AppTestBase.settle(100);
        }
    }

    /** On the bag screen: bags without barcode, counted per colour (yellow, red, ...). */
    public static void addBagsWithoutBarcode(MainActivity home, String... counts) {
        home.findViewById(R.id.LYTnobarcode).performClick();
        AppTestBase.settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] bins = {R.id.TVbin1, R.id.TVbin2, R.id.TVbin3, R.id.TVbin4, R.id.TVbin5};
        // At most five counts, one per bin; a sixth would overrun bins. Bins without a count keep
        // their text.
        for (int i = 0; i < counts.length; i++) {
            ((EditText) dialog.findViewById(bins[i])).setText(counts[i]);
        }
        dialog.findViewById(R.id.BTNok).performClick();
        AppTestBase.settle(100);
        // If OK left the dialog open, it is closed so that later steps do not reach into it.
        if (dialog.isShowing()) {
            dialog.findViewById(R.id.BTNclose).performClick();
            AppTestBase.settle(100);
        }
    }

    /** On the bag screen: the customer confirms by phone; the app goes on to the complete screen. */
    public static void confirmByCall(MainActivity home) {
        home.findViewById(R.id.imag_call).performClick();
        AppTestBase.settle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        AppTestBase.settle(100);
    }

    /** On the bag screen: the customer signs on the pad and the crew accepts it. */
    public static void confirmBySignature(MainActivity home) {
        home.findViewById(R.id.imag_signature).performClick();
        AppTestBase.settle(100);
        View pad = home.findViewById(R.id.signature_pad);
        long t = SystemClock.uptimeMillis();
        // Down, move and up make one stroke, so the pad holds a signature before it is accepted.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        home.findViewById(R.id.image_accept).performClick();
        AppTestBase.settle(100);
    }

    /** On the complete screen, with the network off: stores it offline and lands on the offline list. */
    public static void completeOffline(MainActivity home) {
        AppTestBase.online(false);
        home.findViewById(R.id.imag_completeprocess).performClick();
        // The offer appears only because the network is off.
        AppTestBase.settleUntil("the offer to save offline", () -> AppTestBase.dialogText(R.id.text_subject) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.but_ok).performClick();
        AppTestBase.settleUntil("the offline list", () -> AppTestBase.shown(home) instanceof OfflineCollectionFragment);
    }

    /** On the offline list, back online: the sync button uploads what is pending; its answer is closed. */
    public static void syncOfflineList(MainActivity home) {
        // The connection comes back before the tap, so the sync can reach the server.
        AppTestBase.online(true);
        home.findViewById(R.id.imageView1).performClick();
        AppTestBase.settleUntil("the sync's answer",
                () -> home.getString(R.string.sync_started).equals(AppTestBase.dialogText(R.id.txt_Message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_Ok).performClick();
        AppTestBase.settle(100);
    }

    /**
     * What a list grouped by territory shows (completed or offline HCEs): one line per HCE,
     * "territory: name | address".
     */
    public static List<String> groupedRows(MainActivity home) {
        List<String> out = new ArrayList<String>();
        ListView groups = AppTestBase.shown(home).getView().findViewById(R.id.mRecyclerView);
        // A list without an adapter yields no rows. Each group row holds its own list of HCEs.
        for (int i = 0; groups.getAdapter() != null && i < groups.getAdapter().getCount(); i++) {
            View group = groups.getAdapter().getView(i, null, groups);
            String territory = ((TextView) group.findViewById(R.id.TVname)).getText().toString();
            ListView hces = group.findViewById(R.id.mRecyclerView);
            for (int j = 0; j < hces.getAdapter().getCount(); j++) {
                View row = hces.getAdapter().getView(j, null, hces);
                out.add(territory + ": " + ((TextView) row.findViewById(R.id.TVname)).getText()
                        + " | " + ((TextView) row.findViewById(R.id.TVlocation)).getText());
            }
        }
        return out;
    }

    /** Whether the server holds a collection with this bag, from its bag-search page. */
    public static boolean serverHasBag(String barcode) {
        // Without a stored token the request goes with an empty one.
        String token = PreferenceManager.getDefaultSharedPreferences(AppTestBase.app()).getString("token", "");
        try {
            URL url = new URL(System.getProperty("ima.server") + "/_imageapis/searchbag.php?barcode=" + barcode
                    + "&authtoken=" + token);
            try (InputStream in = url.openStream()) {
                String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The page's title tells whether the bag was found.
                return page.contains("<title>Bag " + barcode + "</title>");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The server's record of an HCE, read through the app's own client (GET_API_HCELIST). */
    public static HceDetail serverHce(String hceId) {
        try {
            // Calls the server directly on the test's thread. Null when the HCE is not in the
            // list.
            for (HceDetail hce : ImaApplication.mSupport.getHces(0, ImaApplication.mSupport.getUserId()).getHcddetList()) {
                if (hce.getHceID().equals(hceId)) {
                    return hce;
                }
            }
            return null;
        } catch (HttpException e) {
            throw new RuntimeException(e);
        }
    }

    /** The markers on the map screen's map, as "Marker{title at lat/lng: (latitude,longitude)}". */
    public static List<String> mapMarkers(MainActivity home) {
        // One-slot array so the callback can hand the map out of the lambda.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) home.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The callback runs on the main looper; without this pass, map[0] stays null and the loop
        // below throws.
        AppTestBase.settle(50);
        List<String> out = new ArrayList<String>();
        for (Marker marker : map[0].getMarkers()) {
            out.add(marker.toString());
        }
        return out;
    }

    /** The device's GPS reports a new fix, as a moving phone does. */
    public static void gpsMovesTo(double latitude, double longitude) {
        LocationManager lm = (LocationManager) AppTestBase.app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // Unlike setLastKnownLocation, this reaches the listeners that are registered now.
        shadowOf(lm).simulateLocation(fix);
        AppTestBase.settle(100);
    }
}
