package com.melronor.ima.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melronor.ima.util.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Network checks: the device's connection state, and whether the app's server answers.
 */
public class NetworkStatus {

    /**
     * Applied to both connect and read, so a silent server can hold the caller about 10 seconds.
     */
    private static final int SERVER_CHECK_TIMEOUT_MS = 5 * 1000;

    /**
     * Reads the connection state from ConnectivityManager only, so it may run on the UI thread.
     */
    public static boolean isInternetConnectionActive(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // With no active network the Wi-Fi state is read instead; that too may be null, which
        // counts as offline.
        if (activeNetwork == null) {
            activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Sends one GET to the server's API address with a short timeout; any HTTP reply counts as the
     * server being up. It blocks, so it must be called off the UI thread.
     */
    public static boolean isServerActive(Context context) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(Configuration.getUrl()).openConnection();
            conn.setConnectTimeout(SERVER_CHECK_TIMEOUT_MS);
            conn.setReadTimeout(SERVER_CHECK_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            // An error status such as 404 or 500 still counts as up; -1, for a reply that is not
            // valid HTTP, does not.
            return conn.getResponseCode() > 0;
        } catch (IOException e) {
            LogUtils.e("NetworkStatus", "server not reachable: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
