/*
 * Robolectric tests of the bag search screen, opened from the crew's drawer or shown as the
 * viewer's only screen. A code typed or returned by the scanner is checked, and a valid one is
 * loaded as the configured web view URL with the barcode, the user id and the saved login token
 * appended. The local helpers read the shown fragment, the web view's last loaded URL and the
 * token. Login, launching, online state and HTTP calls come from AppTestBase.
 */
package com.melronor.ima.fragments;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.melronor.ima.AppTestBase;
import com.melronor.ima.activity.BagWebVewUserMainActivity;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.barcode_activity.BarCodeScannerWebViewActivity;
import com.melronor.ima.support.Configuration;
import com.windsonline.ima.R;
import com.google.android.gms.vision.CameraSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bag search: a code typed or scanned loads the server's page for it into the web view. */
@RunWith(RobolectricTestRunner.class)
public class BagScannigWebViewFragmentTest extends AppTestBase {

    @Test
    public void aCrewMemberTypesTheCodeOfACollectedBagAndSeesTheServersPageForIt() throws Exception {
        // Before searching, a collection holding the bag is saved on the server through the API,
        // so the server's page for the bag has content. The API's return code must be "3210".
        MainActivity home = next(login("crew1", "crew123"), MainActivity.class);
        String code = "32503040001400002501"; // Blue, HCE 14 (Green Valley Lab)
        JSONObject bag = new JSONObject().put("bag_barcode", code).put("bag_colorcode", "3")
                .put("bag_pickedon", "2024-05-02 10:15:00");
        JSONObject saved = api(new JSONObject().put("hceid", "14").put("userid", "7")
                .put("arr_bags", new JSONArray().put(bag)).put("arr_totalbags", new JSONArray())
                .put("authtoken", token()).put("request_mode", "GET_API_SETCOLL"));
        assertEquals("3210", saved.getString("return_code"));

        ListView drawer = home.findViewById(R.id.left_listview);
        // Drawer position 6 opens the bag search inside the crew's main activity.
        drawer.performItemClick(null, 6, 6);
        settleUntil("the bag search", () -> screen(home) instanceof BagScannigWebViewFragment);
        View view = screen(home).getView();
        ((EditText) view.findViewById(R.id.EDTsearch)).setText(code);

        // Setting a 20-digit code is enough to load it, with no tap. A 13-digit code, by contrast,
        // waits for the search icon.
        String url = loaded(view);
        // User id 7 is crew1's, and the token is the one saved at login.
        assertEquals(Configuration.getWebViewUrl() + "barcode=" + code + "&userid=7&authtoken=" + token(), url);
        // The loaded URL is fetched over HTTP, and the page must name both the bag and the lab.
        String page = httpGet(url);
        assertTrue(page, page.contains("Bag " + code) && page.contains("Green Valley Lab"));
    }

    @Test
    public void aViewerScansACodeOnTheOnlyScreenAndItsPageLoads() {
        BagWebVewUserMainActivity search = next(login("viewer", "view789"), BagWebVewUserMainActivity.class);
        assertTrue(screen(search) instanceof BagScannigWebViewFragment);
        // The camera feature is declared so the scan icon starts the scanner for a result.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        View view = screen(search).getView();
        view.findViewById(R.id.IMGscan).performClick();

        IntentForResult scan = shadowOf(search).getNextStartedActivityForResult();
        // The scanner is launched from the captured intent, finishes once it has read the code,
        // and its result is handed back to the search activity.
        BarCodeScannerWebViewActivity scanner = launch(BarCodeScannerWebViewActivity.class, scan.intent);
        String code = "21103040001400002502";
        CameraSource.present(code);
        settleUntil("the scanner to finish", scanner::isFinishing);
        ShadowActivity result = shadowOf(scanner);
        shadowOf(search).receiveResult(scan.intent, result.getResultCode(), result.getResultIntent());

        // User id 9 is the viewer's.
        assertEquals(Configuration.getWebViewUrl() + "barcode=" + code + "&userid=9&authtoken=" + token(), loaded(view));
    }

    @Test
    public void aTypedCodeLoadsOnlyWhenValidAndOnline() {
        BagWebVewUserMainActivity search = next(login("viewer", "view789"), BagWebVewUserMainActivity.class);
        View view = screen(search).getView();
        EditText field = view.findViewById(R.id.EDTsearch);
        String refused = search.getString(R.string.inavlid_bag_code);

        // A wrongly formed code is flagged with inavlid_bag_code while typed. A 12-digit code gets
        // no error until the icon is tapped, and then it gets "Invalid Field !"; none of these
        // loads a URL.
        field.setText("62503040001400002501");
        assertEquals(refused, field.getError().toString());
        field.setText("3250304000140000250x");
        assertEquals(refused, field.getError().toString());
        field.setText("325030400014");
        view.findViewById(R.id.IMGscan).performClick();
        assertEquals("Invalid Field !", field.getError().toString());
        assertNull(shadowOf((WebView) view.findViewById(R.id.mWebView)).getLastLoadedUrl());

        // A 13-digit code waits for a tap on the search icon.
        field.setText("4123456789012");
        assertNull(shadowOf((WebView) view.findViewById(R.id.mWebView)).getLastLoadedUrl());
        view.findViewById(R.id.IMGscan).performClick();
        assertTrue(loaded(view).contains("barcode=4123456789012&"));

        // Offline, a valid code only raises the no-connection toast, and the web view keeps the
        // last loaded URL.
        online(false);
        field.setText("12503040001400002503");
        assertEquals(search.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        assertTrue(loaded(view).contains("barcode=4123456789012&"));
    }

    private static android.support.v4.app.Fragment screen(FragmentActivity activity) {
        // The fragment is read from main_frame of any FragmentActivity, so the helper serves both
        // the crew's and the viewer's activity.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private static String loaded(View view) {
        // The result is null while the web view has loaded nothing.
        return shadowOf((WebView) view.findViewById(R.id.mWebView)).getLastLoadedUrl();
    }

    private static String token() {
        // The token is the one saved at login; it is empty if none was stored.
        return PreferenceManager.getDefaultSharedPreferences(app()).getString("token", "");
    }
}
