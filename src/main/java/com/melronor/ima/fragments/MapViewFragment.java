/*
 * Shows a Google map with a marker for each completed HCE entry read from the database for the
 * current user and route, plus one marker that follows the device's position. onCreateView
 * inflates the layout and asks the MapFragment for its map asynchronously, so googleMap stays null
 * until onMapReady. Any marker step that runs before then does nothing, and onMapReady runs it
 * again. Location fixes come from four sources: the last-location finder and its listener, the
 * fused API in onResume, broadcasts sent while GoogleLocationService runs, and the
 * LocationPresenter callbacks. The finder, fused and broadcast fixes all end in setMyMarker.
 * hceList, count and point are shared between these paths.
 */
package com.melronor.ima.fragments;

import android.Manifest;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melronor.ima.ImaApplication;
import com.melronor.ima.activity.MainActivity;
import com.melronor.ima.db.DateHelper;
import com.melronor.ima.db.ImaDatabase;
import com.melronor.ima.location.LocationPresenter;
import com.melronor.ima.location.LocationView;
import com.melronor.ima.location_service.GoogleLocationService;
import com.melronor.ima.support.HceDetail;
import com.melronor.ima.support.ILastLocationFinder;
import com.melronor.ima.support.LegacyLastLocationFinder;
import com.melronor.ima.support.NetworkStatus;
import com.melronor.ima.util.GetDateTime;
import com.melronor.ima.util.LogUtils;
import com.windsonline.ima.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Acts as the map's ready and my-location-button callbacks and as the LocationView that
 * LocationPresenter drives.
 */
public class MapViewFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnMyLocationButtonClickListener, LocationView {

    /**
     * This request code is passed to requestPermissions, so a permission result handler would
     * match on 6.
     */
    public static final int REQUEST_PERMISSIONS_LOCATION = 6;
    /**
     * Null until onMapReady and again after onDestroyView; every map call checks it first.
     */
    private GoogleMap googleMap;
    private ImaDatabase mDatabase;
    private TextView date, hcount, location;
    View mainView;
    private Calendar calendar;
    private String territoryid, mTerritory;
    private Marker mMyLocation;
    private List<HashMap<String, String>> hceList;
    /**
     * count holds the completed-HCE total shown in the header, as set by getCompletedHceInfo.
     */
    private int count, counnew;
    protected String TAG = "MapViewFragment";
    /**
     * Set once any HCE marker is placed and never cleared, so the "No Location Available" toast
     * only appears while no marker has been added.
     */
    private boolean isAdded = false;
    private LatLng mLocation;
    public LocationPresenter mLocationPresenter;
    private MapFragment myMapFragment;
    protected ProgressDialog progress;

    private LocationManager locationManager;
    private ILastLocationFinder lastLocationFinder;
    /**
     * Last received coordinates kept as text, set by the broadcast receiver and by setLocation.
     */
    protected String latitude, longitude;
    private boolean isShowed = false;
    /**
     * Latest device position from handleLocation; setMarker falls back to it when there are no HCE
     * coordinates to centre on.
     */
    LatLng point = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        territoryid = ImaApplication.getTerritoryId();
        mTerritory = ImaApplication.mSupport.getTerritory();
        // The database must be assigned before showCompletedHceDetails, because
        // getCompletedHceInfo returns null when it is missing.
        mDatabase = getDb();
        // Runs before showDate so that count already holds the query result when the header shows
        // it.
        showCompletedHceDetails();
        calendar = DateHelper.getCalendar();
        showDate(calendar);
        lastLocationFinder = PlatformSpecificImplementationFactory.getLastLocationFinder(getActivity());

        // Fixes the finder reports later go through the same handleLocation path as the immediate
        // lookup below.
        lastLocationFinder.setChangedLocationListener(oneShotLastLocationUpdateListener);


        getLocationAndUpdatePlaces();
        isInternet();
    }

    private void isInternet() {
        if (!NetworkStatus.isInternetConnectionActive(getActivity()))
            Toast.makeText(getActivity(), "No internet Connection Available.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Passes 50 and a time stamp 500 ms before now to the finder. With now at 10,000 ms the finder
     * gets 9,500. A null result only shows a toast and leaves point unchanged.
     */
    protected void getLocationAndUpdatePlaces() {
        int minDistance = 50; //50m

        int minTime = 500; // 500 milliseconds.
        long delta = System.currentTimeMillis() - minTime;
        Location currentLocation = lastLocationFinder.getLastBestLocation(minDistance, delta);
        if (currentLocation != null) {
            LogUtils.v("Location ", TAG + currentLocation.getLatitude() + currentLocation.getLongitude());

            handleLocation(currentLocation);
        } else {
            Toast.makeText(getActivity(), "Location not available", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each callback hands the new fix to handleLocation; the provider state callbacks do nothing.
     */
    protected LocationListener oneShotLastLocationUpdateListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            handleLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    };

    /**
     * Returns the legacy finder whatever the platform or context.
     */
    public static class PlatformSpecificImplementationFactory {
        public static ILastLocationFinder getLastLocationFinder(Context context) {
            return new LegacyLastLocationFinder(context);
        }
    }

    @Override
    public String toString() {
        return "MapViewFragment [\n" +
                "googleMap=" + googleMap + ",\n" +
                "territoryid=" + territoryid + ",\n" +
                "mTerritory=" + mTerritory + ",\n" +
                "mMyLocation=" + mMyLocation + ",\n" +
                "count=" + count + "\n" +
                "]";
    }

    /**
     * Fills the three header views. The HCE count shown is whatever getCompletedHceInfo last
     * stored.
     */
    private void showDate(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);
        date.setText(GetDateTime.currentTime());
        location.setText("" + mTerritory);
        hcount.setText("" + count);
    }

    /**
     * Markers only appear here if the map is already ready. Otherwise hceList is kept so that
     * onMapReady can draw it.
     */
    private void showCompletedHceDetails() {
        hceList = getCompletedHceInfo();
        if (hceList != null)
            setMarker(hceList);
        else
            LogUtils.d(TAG, "Unable to get profile details");
    }

    /**
     * Entries with an empty "lat" or "lng", or any entry seen while the map is null, get no
     * marker. Each marker uses the entry's "name" as its title.
     */
    private void setMarker(List<HashMap<String, String>> hceList) {
        LatLng point1 = null;
        String lat = "", lng = "";
        try {
            Iterator iterator = hceList.iterator();
            while (iterator.hasNext()) {
                HashMap<String, String> map =
                        (HashMap<String, String>) iterator.next();
                lat = map.get("lat");
                lng = map.get("lng");
                if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lng) && googleMap != null) {
                    isAdded = true;
                    point1 = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                    LogUtils.v("location_123", point1.toString());
                    MarkerOptions options = new MarkerOptions().position(new LatLng(Double.parseDouble(lat),
                            Double.parseDouble(lng))).
                            title(map.get("name"))
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.tack_finished));
                    googleMap.addMarker(options);
                }
            }

            // lat and lng still hold the last entry's values after the loop. The camera centres on
            // that entry at zoom 10 when its latitude is non-empty, or else on point at zoom 15
            // when a device fix exists.
            if (googleMap != null && !lat.equalsIgnoreCase("")) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
                        Double.parseDouble(lat), Double.parseDouble(lng)), 10));
            } else if (googleMap != null && lat.equalsIgnoreCase("") && point != null) {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
            }

            // Without the map nothing can be added yet; onMapReady runs this again with it.
            if (!isAdded && googleMap != null) {
                Toast.makeText(getActivity(), "No Location Available For HCEs.", Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException nfe) {
            LogUtils.e("Exception", nfe.getMessage());
        }
    }

    /**
     * Returns the parsed rows of completed HCEs for today, the user and the route, or null when
     * there is no database. The cursor is closed only after HceDetail has parsed it.
     */
    private List<HashMap<String, String>> getCompletedHceInfo() {
        // Now execute database query.
        Cursor result = null;
        List<HashMap<String, String>> profHceList = null;
        ImaDatabase dbHelper = mDatabase;
        if (dbHelper != null) {
            result = dbHelper.getCompletedHcesWithRouteId(GetDateTime.currentTime(),
                    ImaApplication.mSupport.getUserId(), ImaApplication.getRouteId());
            profHceList = HceDetail.parsehceLocations(result);
            // This list size is replaced right away by a separate count query on a new
            // ImaDatabase. That query uses the collection-format date and the territory id, so the
            // header count can differ from the number of rows.
            count = profHceList.size();
            ImaDatabase countDatabase = new ImaDatabase(getActivity());
            String date = GetDateTime.currentTimeForCollection();
            count = countDatabase.getCompletedHcesCountBasedOnRouteId(date, ImaApplication.mSupport.getUserId(),
                    ImaApplication.mSupport.getTerritoryId(), true);
            result.close();
        }
        return profHceList;
    }

    /**
     * Uses the application-wide database instance instead of opening a new one.
     */
    private ImaDatabase getDb() {
        return ImaApplication.mDatabase;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the location service each time the fragment becomes visible.
        Intent intent = new Intent(getActivity(), GoogleLocationService.class);
        getActivity().startService(intent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        try {
            // If inflation fails, only the message is logged, and the findViewById calls below
            // then run on a null view.
            mainView = inflater.inflate(R.layout.fragment_googlemap_view, container, false);
        } catch (InflateException e) {
            LogUtils.e("*****", e.getMessage());
        }
        date = (TextView) mainView.findViewById(R.id.text_date);
        location = (TextView) mainView.findViewById(R.id.text_location);
        hcount = (TextView) mainView.findViewById(R.id.text_hcecount);

        initilizeMap();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // isShowed is passed by value and is never changed here, so the alert helper sees false on
        // every call.
        ImaApplication.showLocationAlert(locationManager, isShowed);
        mLocationPresenter = new LocationPresenter(this, this);
        // The presenter reports back through locationEnabled, setLocation, setAddress, showWait
        // and showSnackBar.
        mLocationPresenter.enableLocation();
        return mainView;

    }

    /**
     * Reads the fused provider's cached fix only while MainActivity reports a client.
     * getLastLocation can return null when no fix is cached, and then nothing changes.
     */
    private void getLocation() {
        if(MainActivity.haveGoogleApiClient) {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(MainActivity.mGoogleApiClient);
            if (mLastLocation != null) {
                handleLocation(mLastLocation);
            }
        }
    }

    /**
     * Stores point first, so setMarker can use it as a fallback, then zooms to 15 if the map
     * exists and updates the device marker.
     */
    private void handleLocation(Location location) {
        double latitude = 0;
        double longitude = 0;
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        point = new LatLng(latitude, longitude);
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
        }
        setMyMarker(location);
    }

    /**
     * Uses the activity's framework FragmentManager, not the support one, because the map is a
     * framework MapFragment in the inflated layout. getMapAsync later calls onMapReady with the
     * map.
     */
    private void initilizeMap() {
        FragmentManager myFragmentManager = getActivity().getFragmentManager();
        myMapFragment = (MapFragment) myFragmentManager.findFragmentById(R.id.map);
        myMapFragment.getMapAsync(this);
        // googleMap is normally still null here, since the map arrives asynchronously, so the
        // setup inside getGoogleMap is skipped.
        if (googleMap == null) {
            getGoogleMap();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first map after a view is created gets configured. onDestroyView clears the
        // field, so a recreated view configures its new map.
        if (this.googleMap == null) {
            this.googleMap =googleMap;
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            this.googleMap.getUiSettings().setZoomControlsEnabled(true);
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.setOnMyLocationButtonClickListener(this);
            this.googleMap.animateCamera(CameraUpdateFactory.zoomBy(12));
        }
        // Redraws the HCE markers that were skipped while the map was null.
        try {
            if (hceList != null)
                setMarker(hceList);
            else
                LogUtils.d(TAG, "Unable to get profile details");
        } catch (Exception e) {
            LogUtils.e("Exception", e.getMessage());
        }

    }

    /**
     * Returning false keeps the Maps default, which moves the camera to the user's location after
     * the extra zoom.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        if(googleMap != null)
        {
            googleMap.animateCamera(CameraUpdateFactory.zoomBy(12));
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerRceiver in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay matched.
        stopRceiver();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The first call that finds a map creates the "Now you are at" marker, and later calls move
     * that marker. While the map is null no marker is created, and a later fix creates it.
     */
    protected void setMyMarker(Location loc) {

        LogUtils.d("debug", "Setting myMarker:mMyLocation:" + (mMyLocation != null) + "\ngoogleMap:"
                + (googleMap != null));

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        LatLng latlng = new LatLng(latitude, longitude);
        if (mMyLocation == null) {
            if (googleMap != null) {
                mMyLocation = googleMap.addMarker(new MarkerOptions().
                        position(latlng).
                        title("Now you are at").
                        icon(BitmapDescriptorFactory.fromResource(R.drawable.ima_here)));
            } else {
                getGoogleMap();
            }
        } else {
            mMyLocation.setPosition(latlng);
        }
    }

    /**
     * Applies the same map setup as onMapReady when a map is already held; with no map it does
     * nothing.
     */
    private void getGoogleMap() {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setOnMyLocationButtonClickListener(this);
            googleMap.animateCamera(CameraUpdateFactory.zoomBy(12));
        }
    }

    private void stopRceiver() {
        ImaApplication.mContext.unregisterReceiver(locationChangedReceiver);
    }

    /**
     * Refreshes the position and the HCE list each time the fragment resumes, and listens for
     * location broadcasts only while it is in the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        getLocation();
        registerRceiver();
        showCompletedHceDetails();
    }

    private void registerRceiver() {
        // The receiver is registered on the application context, so it must also be unregistered
        // there, as stopRceiver does.
        IntentFilter mIntentFilter = new IntentFilter("com.melronor.ima.location_changed");
        ImaApplication.mContext.registerReceiver(locationChangedReceiver, mIntentFilter);
    }

    /**
     * Expects the broadcast's "loc" extra to be a Location. It records the coordinates, ends any
     * loading dialog and moves the device marker, but does not move the camera.
     */
    BroadcastReceiver locationChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = (Location) intent.getExtras().get("loc");
            latitude = location.getLatitude() + "";
            longitude = location.getLongitude() + "";
            dismissProgress();
            setMyMarker(location);

        }
    };

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the map lets onMapReady configure the map of the next view.
        if (googleMap != null) {
            googleMap = null;
        }
        try {
            MapFragment fragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
            if (fragment != null) {
                // The map fragment lives in the activity's manager, so it is removed explicitly.
                // commit throws IllegalStateException after the activity has saved its state; that
                // case is only logged.
                getActivity().getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } catch (IllegalStateException isee) {
            LogUtils.e("Exception", isee.getMessage());
        }
    }

    @Override
    public FragmentActivity getViewActivity() {
        return getActivity();
    }

    /**
     * Presenter callback: keeps the fix and its text coordinates and ends the loading dialog, but
     * does not touch the map.
     */
    @Override
    public void setLocation(LatLng location) {
        this.mLocation = location;
        latitude = location.latitude + "";
        longitude = location.longitude + "";
        dismissProgress();
    }

    @Override
    public void showSnackBar(int message) {
        Toast.makeText(getActivity(), getString(message), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reuses one dialog for every wait message. It cannot be cancelled, so it stays until
     * dismissProgress runs on a fix or on a location-enabled result.
     */
    @Override
    public void showWait(int message) {

        if (progress == null) {
            progress = new ProgressDialog(getActivity());
            progress.setMessage(getResources().getString(message));
            progress.setCancelable(false);
            progress.show();
        } else {
            progress.setMessage(getResources().getString(message));
            progress.setCancelable(false);
            progress.show();
        }
    }

    /**
     * Once location is enabled, the permission check may start the service and show the loading
     * dialog again.
     */
    @Override
    public void locationEnabled(boolean enabled) {
        if (enabled) {
            dismissProgress();
            checkRunTimePermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            dismissProgress();
        }
    }

    private void dismissProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
    }

    @Override
    public void setAddress(LatLng mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * On Android 6.0 and later, if the given permission is missing, it requests that permission
     * together with fine location under code 6; otherwise it starts the location fetch. Before
     * 6.0, permissions are granted at install, so it goes straight to the fetch.
     */
    public void checkRunTimePermission(FragmentActivity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getViewActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                // Requesting the permission
                ActivityCompat.requestPermissions(activity, new String[]{permission,
                        Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_LOCATION);
            } else {
                getCurrentLocation();
            }
        }else
        {
            getCurrentLocation();
        }
    }

    /**
     * Shows the loading dialog before starting the service. The dialog is closed when a fix
     * arrives through the broadcast receiver or setLocation.
     */
    public void getCurrentLocation() {
        showWait(R.string.loading);
        Intent intent = new Intent(getViewActivity(), GoogleLocationService.class);
        getViewActivity().startService(intent);

    }

    @Override
    public Fragment getViewFragment() {
        return this;
    }
}
