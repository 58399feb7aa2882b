package com.melronor.ima.location_service;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.melronor.ima.AppTestBase;
import com.melronor.ima.CrewRun;
import com.melronor.ima.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The location feed from MainActivity's client through GoogleLocationService to the screens. */
@RunWith(RobolectricTestRunner.class)
public class GoogleLocationServiceTest extends AppTestBase {

    @Test
    public void mainActivitysClientStartsTheServiceWhoseFixesReachTheMap() {
        CrewRun.gpsFix(12.9716, 77.5946);
        MainActivity home = next(login("crew1", "crew123"), MainActivity.class);
        drawer(home, 3);
        // Services started during login and the drawer step are cleared, so the next started
        // service is the one the new fix sends.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        // A new fix goes through the client's PendingIntent to GoogleLocationService.
        CrewRun.gpsMovesTo(12.96, 77.59);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GoogleLocationService.class.getName(), started.getComponent().getClassName());
        // The delta is 0, so the latitude must arrive unchanged.
        assertEquals(12.96, ((Location) started.getParcelableExtra(FusedLocationProviderApi.KEY_LOCATION_CHANGED)).getLatitude(), 0);

        // The service runs with it, as the system runs it. Its client's cached fix (newer, from
        // another app) and then a live fix reach the map, which listens for location_changed.
        Location cached = new Location(LocationManager.NETWORK_PROVIDER);
        cached.setLatitude(12.97);
        cached.setLongitude(77.58);
        // This is one second ahead, so the cached fix is newer than any fix already taken.
        cached.setTime(System.currentTimeMillis() + 1000);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, cached);
        // The delivered intent is passed on, with flags 0 and start id 1.
        ServiceController<GoogleLocationService> service = Robolectric.buildService(GoogleLocationService.class, started).create().startCommand(0, 1);
        settleUntil("the cached fix on the map", () -> CrewRun.mapMarkers(home).contains("Marker{Now you are at at lat/lng: (12.97,77.58)}"));
        CrewRun.gpsMovesTo(12.98, 77.57);
        settleUntil("the live fix on the map", () -> CrewRun.mapMarkers(home).contains("Marker{Now you are at at lat/lng: (12.98,77.57)}"));
        // This runs the service's onDestroy before the test ends.
        service.destroy();
    }
}
