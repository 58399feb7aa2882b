/*
 * Runs as an IntentService that, for each start intent, connects a location finder and blocks its
 * worker thread until a live fix arrives or about 30 seconds pass. Fixes come back on the main
 * thread through mGoogleApiLocationListener, which the finder receives in onCreate. Both cached
 * fixes (provider "last_location") and live fixes are sent on as a broadcast to this package, with
 * the Location under "loc". Once the service has handled its intents, onDestroy cancels updates
 * and disconnects the finder.
 */
package com.melronor.ima.location_service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.melronor.ima.ImaApplication;
import com.melronor.ima.util.LogUtils;

public class GoogleLocationService extends IntentService {


    protected static String TAG = "Location.this";


    /**
     * Coordinates of the last cached fix; only the Play services listener below writes it.
     */
    LocationInfo lastLocation;

    private ILastLocationFinder lastLocationFinder;

    /**
     * Upper bound in milliseconds on the wait in onHandleIntent.
     */
    protected static int delay = 30000;

    public GoogleLocationService() {
        super(TAG);
        // If the process dies before onHandleIntent returns, the system restarts the service and
        // delivers the intent again.
        setIntentRedelivery(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LogUtils.d(TAG, "-------------------------onCreate------------------------");
        // The listener is set before any connect, because the finder's onConnected hands fixes to
        // it directly.
        lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(this);
        lastLocationFinder.setChangedLocationListener(mGoogleApiLocationListener);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        lastLocationFinder.connectGoogleApiClient();
        long startTime = System.currentTimeMillis();
        // Worked timing: with delay 30000 and 3000 ms sleeps, the checks fall near 0, 3, 6 and so
        // on up to 30 s, so the loop gives up after roughly 30 to 33 s.
        while ( !lastLocationFinder.hasUpdate()) {
            long diff = System.currentTimeMillis() - startTime;
            LogUtils.d(TAG,"waiting for location.......");
            if ( diff <= delay ) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                    // An interrupt is only printed; the loop keeps going and the time limit still
                    // applies.
                    e.printStackTrace();
                }
            }
            else
            {LogUtils.d(TAG,"not received updates");
                break;
            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service only handles start intents; binding returns null.
        return null;
    }


    /**
     * Sends the current fix as a system broadcast limited to this package.
     */
    private void  refreshLocation(android.location.Location location){
        LogUtils.d(TAG, "received location");
        LogUtils.d(TAG, "location -- :"+ location.getLatitude() + " ,"+ location.getLongitude());

        LocationInfo locationInfo = new LocationInfo();

        double locationLatitude = location.getLatitude();
        double locationLontitude = location.getLongitude();

        locationInfo.setlat(locationLatitude);
        locationInfo.setLon(locationLontitude);
        Intent lastLocation = new Intent("com.melronor.ima.location_changed");
        lastLocation.putExtra("loc",location);
        lastLocation.setPackage(ImaApplication.mContext.getPackageName());
        LogUtils.d(TAG, " locationLAT "+ locationLatitude + " LAN "+ locationLontitude);
        ImaApplication.mContext.sendBroadcast(lastLocation);
    }

    /**
     * Platform listener that only logs; onCreate gives the finder the Play services listener
     * instead.
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {
        public void onLocationChanged(android.location.Location location)
        {

           LogUtils.d(TAG, "received new location");
        }
        public void onProviderDisabled(String provider){}
        public void onProviderEnabled(String provider){}
        public void onStatusChanged(String provider, int status, Bundle extras){}
    };

    protected com.google.android.gms.location.LocationListener mGoogleApiLocationListener = new com.google.android.gms.location.LocationListener(){
        @Override
        public void onLocationChanged(android.location.Location location) {
            if(location != null){
                // The provider name set on the finder's cached-fix copy separates this path from
                // live fixes.
                if ( location.getProvider().equals("last_location") )
                {LogUtils.d(TAG, "last location" +
                        location.getLatitude() + "," + location.getLongitude());
                    // Until the local Intent with the same name is declared below, lastLocation
                    // here refers to the field.
                    lastLocation = new LocationInfo();
                    lastLocation.setLat(location.getLatitude());
                    lastLocation.setLon(location.getLongitude());
                    // The cached fix goes out like a live one: a broadcast to this package with the
                    // Location under "loc", which is what the screens' receivers read.
                    Intent lastLocation = new Intent("com.melronor.ima.location_changed");
                    lastLocation.putExtra("loc", location);
                    lastLocation.setPackage(getPackageName());
                    sendBroadcast(lastLocation);
                }
                else {
                    LogUtils.d(TAG, "current location"+ location.getLatitude() +
                            "," + location.getLongitude());
                    refreshLocation(location);
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        lastLocationFinder.cancel();
        LogUtils.d(TAG, "-------------------------onDestroy------------------------");
        Intent lastLocation = new Intent("com.melronor.ima.location_changed");
        // Sent through LocalBroadcastManager with no "loc" extra, so only receivers registered
        // there for this action get it, and it carries no location.
        LocalBroadcastManager.getInstance(this).sendBroadcast(lastLocation);
        super.onDestroy();
    }
}
