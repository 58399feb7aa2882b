package com.melronor.ima.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * The device identifier the app sends to the server. The IMEI is used where the system still
 * gives it (before Android 10, with READ_PHONE_STATE granted); otherwise Settings.Secure.ANDROID_ID.
 * Neither method throws; with no identifier at all they return "".
 */
public class GetDeviceId {

    private static final String TAG = "GetDeviceId";

    /**
     * The identifier sent as "deviceid" at login and with each collection.
     */
    @SuppressWarnings("deprecation")
    public static String getDEviceImeNumber(Context context) {
        String id = null;
        try {
            // From Android 10 an ordinary app cannot read the IMEI, so the telephony call is tried
            // only on older versions with the permission granted.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    id = tm.getDeviceId();
                }
            }
            // A null or empty IMEI, e.g. when no TelephonyManager is available, falls back to
            // ANDROID_ID.
            if (TextUtils.isEmpty(id)) {
                id = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "no device id: " + e.getMessage());
        }
        // Never null, so callers can send it without a check.
        return id == null ? "" : id;
    }

    /**
     * The identifier sent as the day's settings "deviceId"; the same value as getDEviceImeNumber,
     * so the server sees one id per device.
     */
    public static String getDeviceDetails(Context context) {
        return getDEviceImeNumber(context);
    }
}
