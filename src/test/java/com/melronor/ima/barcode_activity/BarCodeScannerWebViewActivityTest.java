/*
 * Robolectric tests of BarCodeScannerWebViewActivity, the bag-search scanner. CameraSource.present
 * feeds a code as if the camera had read it. A refused code leaves the activity open with the
 * invalid-code text; an accepted one finishes it with RESULT_OK and the code in the qrcode extra.
 * The camera feature and the CAMERA permission are set on the shadow package manager and
 * application before launch, to reach the no-camera and permission-dialog paths.
 */
package com.melronor.ima.barcode_activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.melronor.ima.AppTestBase;
import com.windsonline.ima.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bag-search scanner: only codes of 13 or 20 digits starting with 1 to 5 are handed back. */
@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerWebViewActivityTest extends AppTestBase {

    @Test
    public void otherCodesAreRefusedAndScanningGoesOnUntilA13DigitCode() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        BarCodeScannerWebViewActivity scanner = launch(BarCodeScannerWebViewActivity.class,
                new Intent(app(), BarCodeScannerWebViewActivity.class));
        TextView message = scanner.findViewById(R.id.scanText);
        // Each code breaks one rule: 20 digits starting with 6, 20 digits starting with 0, 19
        // digits, and letters. Every one of them must leave the scanner open.
        for (String code : new String[]{"62503040001400002501", "02503040001400002501", "2503040001400002501", "QR11"}) {
            CameraSource.present(code);
            // settle(100) gives each scan time to be handled before the check that it was refused.
            settle(100);
            assertFalse(code, scanner.isFinishing());
            assertEquals(scanner.getString(R.string.inavlid_bag_code), message.getText().toString());
        }
        // Thirteen digits starting with 5 meet the rule, so this code ends the scanning.
        CameraSource.present("5123456789012");
        settleUntil("the scanner to finish", scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("5123456789012", shadowOf(scanner).getResultIntent().getStringExtra("qrcode"));
    }

    @Test
    public void withoutACameraTheScannerIsCancelledAtOnce() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        BarCodeScannerWebViewActivity scanner = launch(BarCodeScannerWebViewActivity.class,
                new Intent(app(), BarCodeScannerWebViewActivity.class));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        // Without a camera, the result intent carries the reason under ZBarConstants.ERROR_INFO.
        assertEquals("Camera unavailable", shadowOf(scanner).getResultIntent().getStringExtra(ZBarConstants.ERROR_INFO));
    }

    @Test
    public void aCameraPermissionAllowedInItsDialogStartsTheScanning() {
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        BarCodeScannerWebViewActivity scanner = launch(BarCodeScannerWebViewActivity.class,
                new Intent(app(), BarCodeScannerWebViewActivity.class));
        assertFalse(scanner.isFinishing());
        // With the permission denied, the activity starts a permission request for a result
        // instead of finishing.
        Intent request = shadowOf(scanner).getNextStartedActivityForResult().intent;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted first, then the result comes back the way the system
        // permission dialog returns it, with names and grant results in the request-permissions
        // extras.
        shadowOf(scanner).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.CAMERA})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        CameraSource.present("5123456789012");
        settleUntil("the scanner to finish", scanner::isFinishing);
        assertEquals("5123456789012", shadowOf(scanner).getResultIntent().getStringExtra("qrcode"));
    }
}
