/*
 * Wraps the Google Play services location APIs behind ILastLocationFinder. One client checks the
 * device's location settings and reports the outcome through an ICheckResolution. A second client
 * connects and sends fixes to the listener given by setChangedLocationListener. Callers set that
 * listener first and then call connectGoogleApiClient. When the client connects, onConnected
 * registers low-power updates on the main looper and, if a cached fix exists, passes on a copy
 * whose provider is "last_location". Live updates raise locationChanged, which hasUpdate reports
 * to a polling thread. cancel unregisters updates and disconnects, and a suspended connection
 * drops the client so the next connect builds a new one.
 */
package com.melronor.ima.location_service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class FusedLastLocationFinder implements ILastLocationFinder {

    /**
     * Listener registered with FusedLocationApi for live fixes; cancel unregisters it and then
     * clears it.
     */
    private LocationListener mGoogleApiLocationListener;

    /** the tag for printing logs */
    protected static String TAG = "Location.this";

    protected Context context;
    private GoogleApiClient.Builder mGoogleApiBuilder;
    /**
     * Client for the update stream; onConnectionSuspended sets it to null, which makes the next
     * connectGoogleApiClient build a new one.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Caller's listener, which receives both the cached copy from onConnected and each live fix;
     * both paths call it directly, so it must be set before connecting.
     */
    private LocationListener locationListner;
    private LocationRequest mApiLocationRequest;
    /**
     * Client used only for the settings check; connectGoogleApiClient shuts it down before
     * connecting the update client.
     */
    private GoogleApiClient mSettingsApiClient;
    /**
     * Callback from the latest testLocationServices call; the settings result reads this field
     * when it arrives, so a later call redirects a result that is still pending.
     */
    private ICheckResolution checkResolution;
    /**
     * Cleared on every connect and set by the live update listener; the cached last-location path
     * does not set it. Volatile, as the service's worker thread polls it.
     */
    protected volatile boolean locationChanged;


    /**
     * Declares the same two callbacks as ICheckResolution; the checkResolution field and
     * testLocationServices use ICheckResolution.
     */
    public interface checkResolution{
        void resetLocation();
        void startResolutionForResult(Status status);
    }

    /**
     * The context is used for building clients and checking permissions; nothing connects until
     * connectGoogleApiClient runs.
     */
    public FusedLastLocationFinder(Context context) {
        this.context = context;
    }


    @Override
    public void connectGoogleApiClient() {

        locationChanged = false;
        Log.d(TAG,"set to no location");
        // A settings client that is still connected or connecting is shut down before updates
        // start.
        if (mSettingsApiClient != null && (mSettingsApiClient.isConnected() || mSettingsApiClient.isConnecting())) {
            mSettingsApiClient.disconnect();
        }


        if (mGoogleApiClient != null &&
               (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting())){
            Log.d(TAG,"GoogleApiClient is connected or connecting");
            // reconnect drops and re-establishes the connection, so onConnected runs again,
            // registers updates again and passes on the cached fix again.
            mGoogleApiClient.reconnect();
        }
        else{
            Log.d(TAG,"GoogleApiClient is not connected or connecting");
            // Covers no client at all and an idle one, for example after
            // disconnectGoogleApiClient.
            connectNewGoogleApiClient();
        }
    }

    @Override
    public void testLocationServices(final ICheckResolution checkResolution1) {
        checkResolution = checkResolution1;
        // A connected settings client is discarded so that each call gets a fresh check; a client
        // that is still connecting is not null, so the block below is skipped and no check is
        // issued.
        if(mSettingsApiClient != null && mSettingsApiClient.isConnected()){
            mSettingsApiClient.disconnect();
            mSettingsApiClient = null;
        }
        if (mSettingsApiClient == null) {
            mSettingsApiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(@Nullable Bundle bundle) {
                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

                        }
                    })
                    .build();
            // checkLocationSettings is called right after connect() instead of from onConnected,
            // which does nothing here.
            mSettingsApiClient.connect();

            // Describes the request that the settings are tested against (one balanced-power fix
            // at zero intervals); it is never used to request updates.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            locationRequest.setNumUpdates(1);
            locationRequest.setInterval(0);
            locationRequest.setFastestInterval(0);

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            // setAlwaysShow makes the resolution dialog appear without a choice to never ask
            // again.
            builder.setAlwaysShow(true);

            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mSettingsApiClient, builder.build());

            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
                    // Status codes other than these two reach no callback.
                    switch (status.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS:
                            // All location settings are satisfied. The client can initialize location
                            // requests here.
                            checkResolution.resetLocation();
                            break;
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied. But could be fixed by showing the user
                            // a dialog.
                            checkResolution.startResolutionForResult(status);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void disconnectGoogleApiClient() {
        // Only disconnects; cancel is the call that also unregisters the update listener.
        if(mGoogleApiClient != null ) mGoogleApiClient.disconnect();
    }

    private void connectNewGoogleApiClient() {
        mGoogleApiBuilder = new GoogleApiClient.Builder(context);
        mGoogleApiBuilder.addApi(LocationServices.API);
        mGoogleApiBuilder.addConnectionCallbacks(listener());
        mGoogleApiClient =  mGoogleApiBuilder.build();
        mGoogleApiClient.connect();
    }



    @NonNull
    private GoogleApiClient.ConnectionCallbacks listener() {
        return  new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                Log.d(TAG,"GoogleApiClient is connected");
                // Either permission is enough; with neither, no request is made, so hasUpdate
                // stays false and a polling caller waits until its timeout.
                int fineLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int coarLocationPermission = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                if (fineLocationPermission != PackageManager.PERMISSION_GRANTED &&
                        coarLocationPermission != PackageManager.PERMISSION_GRANTED){
                    return;
                }

                // The request must exist first, because requestLocationApiUpdates passes
                // mApiLocationRequest to FusedLocationApi.
                createLocationRequest();

                requestLocationApiUpdates();

                // Read after updates are registered; this is null when no fix is cached, and then
                // only live updates follow.
                Location lastLocation =
                        LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                Log.d(TAG,"lastLocation is  "+lastLocation);
                if (lastLocation != null){
                    // The copy carries only latitude and longitude, under the provider name
                    // "last_location", which GoogleLocationService checks to tell a cached fix
                    // from a live one; time and accuracy are not copied.
                    android.location.Location location = new android.location.Location("last_location");
                    location.setLatitude(lastLocation.getLatitude());
                    location.setLongitude(lastLocation.getLongitude());
                    locationListner.onLocationChanged(location);
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.d(TAG,"GoogleApiClient is Suspended");
                // With the reference dropped, the next connectGoogleApiClient builds a new client
                // instead of reconnecting this one.
                mGoogleApiClient = null;
            }
        };
    }

    /**
     * An interval and fastest interval of 0 ask for fixes as often as they come, at low-power
     * priority.
     */
    private void createLocationRequest() {
        mApiLocationRequest = LocationRequest.create();
        mApiLocationRequest.setInterval(0);
        mApiLocationRequest.setFastestInterval(0);
        mApiLocationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
    }

    private void requestLocationApiUpdates()
    {
        setApiLocationListenerLocal();
    }



    private void setApiLocationListenerLocal() {
        // Each connect creates a new listener object; the field then points at the newest one,
        // which is the one cancel removes.
        mGoogleApiLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(android.location.Location location) {
                // A null fix is dropped without raising locationChanged.
                if(location != null){
                    locationChanged = true;
                    locationListner.onLocationChanged(location);
                }
            }
        };
        Log.d(TAG,"LocationServices request updates(FusedLocationApi) using ApiLocationListener");
        // requestLocationUpdates needs one of the two location permissions, so the check from
        // onConnected is made again here.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Fixes are delivered on the main looper, so they arrive while the service's worker thread
        // sleeps in its poll loop.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mApiLocationRequest, mGoogleApiLocationListener,
                Looper.getMainLooper());
    }


    @Override
    public void setChangedLocationListener(LocationListener locationListner) {
        this.locationListner = locationListner;
    }

    @Override
    public boolean hasUpdate() {
        return locationChanged;
    }



    /**
     * Returns the fused provider's cached fix, or null when neither permission is granted or no
     * fix is cached.
     */
    @Override
    public Location getLastBestLocation(int minDistance, long minTime) {
        if( ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ){
            return null;
        }
        return LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    }

    @Override
    public void cancel() {

        // Removal needs both a registered listener and a connected client; the listener is cleared
        // afterwards, so a second cancel skips removal.
        if (mGoogleApiLocationListener != null && mGoogleApiClient != null && mGoogleApiClient.isConnected() ) {
            Log.d(TAG,
                    "LocationService removes updates using ApiLocationListener");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient,
                    mGoogleApiLocationListener);
            mGoogleApiLocationListener = null;
        }
        Log.d(TAG,"GoogleApiClient is disconnected");
        // Only a connected client is disconnected; one that is still connecting is left alone.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Overload for the platform listener type; it stores nothing, so fixes reach callers only
     * through the Play services overload.
     */
    @Override
    public void setChangedLocationListener(android.location.LocationListener selectChangedLocationListener){}

}
