/*
 * Stand-in for Google Play services' FusedLocationProviderApi, written for this project: a thin layer over
 * android.location.LocationManager (so Robolectric's ShadowLocationManager drives it). Updates are
 * requested from every provider except "passive"; a provider that is off delivers once it is switched on.
 * Only fixes are passed on (a PendingIntent gets each fix under KEY_LOCATION_CHANGED). A listener's
 * registration ends on removeLocationUpdates, after numUpdates fixes, or when its client disconnects; a
 * PendingIntent's registration outlives the client, as with the real API, and is replaced when the same
 * PendingIntent is requested again. Like the real one, requesting updates without a location permission
 * throws SecurityException; getLastLocation answers null instead.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    public static final String KEY_LOCATION_CHANGED = "com.google.android.location.LOCATION";

    /** The adapter registered with LocationManager for each fused listener or PendingIntent. */
    private final Map<Object, Adapter> adapters = new HashMap<Object, Adapter>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        if (client == null || !client.isConnected() || !hasPermission(client.getContext())) {
            return null;
        }
        LocationManager lm = locationManager(client);
        Location best = null;
        for (String provider : lm.getAllProviders()) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                       LocationListener listener, Looper looper) {
        Adapter adapter = register(client, request, listener, looper != null ? looper : Looper.getMainLooper());
        client.addOnDisconnect(adapter);
        // This is a fixed success code, where the real API reports the service's status.
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                       PendingIntent callbackIntent) {
        register(client, request, callbackIntent, Looper.getMainLooper());
        return new PendingResult<Status>(new Status(0));
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        remove(listener);
        return new PendingResult<Status>(new Status(0));
    }

    private Adapter register(GoogleApiClient client, LocationRequest request, Object target, Looper looper) {
        remove(target);
        LocationManager lm = locationManager(client);
        Adapter adapter = new Adapter(client, lm, target, request.numUpdates);
        synchronized (adapters) {
            adapters.put(target, adapter);
        }
        for (String provider : providers(lm, request)) {
            // Each provider is asked at request.interval with no minimum distance, and
            // fastestInterval is ignored. Fixes from several providers arrive as separate updates,
            // unlike the real API, which sends one fused stream.
            lm.requestLocationUpdates(provider, request.interval, 0f, adapter, looper);
        }
        return adapter;
    }

    private void remove(Object target) {
        Adapter adapter;
        synchronized (adapters) {
            adapter = adapters.remove(target);
        }
        if (adapter != null) {
            adapter.run();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Every provider but "passive"; GPS first for high accuracy. */
    private static List<String> providers(LocationManager lm, LocationRequest request) {
        List<String> result = new ArrayList<String>();
        for (String p : lm.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(p)) {
                continue;
            }
            if (request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY && LocationManager.GPS_PROVIDER.equals(p)) {
                result.add(0, p);
            } else {
                result.add(p);
            }
        }
        return result;
    }

    /** Passes framework fixes on to one fused listener or PendingIntent; run() unregisters it. */
    private final class Adapter implements android.location.LocationListener, Runnable {
        private final GoogleApiClient client;
        private final LocationManager lm;
        private final Object target;
        private int remaining;
        private boolean removed;

        Adapter(GoogleApiClient client, LocationManager lm, Object target, int numUpdates) {
            this.client = client;
            this.lm = lm;
            this.target = target;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (removed) {
                return;
            }
            // numUpdates counts the fixes from all providers together.
            if (--remaining <= 0) {
                remove(target);
            }
            if (target instanceof LocationListener) {
                ((LocationListener) target).onLocationChanged(location);
                return;
            }
            try {
                ((PendingIntent) target).send(client.getContext(), 0,
                        new Intent().putExtra(KEY_LOCATION_CHANGED, location));
            } catch (PendingIntent.CanceledException e) {
                remove(target);
            }
        }

        @Override
        public void run() {
            if (removed) {
                return;
            }
            removed = true;
            lm.removeUpdates(this);
            client.removeOnDisconnect(this);
            synchronized (adapters) {
                if (adapters.get(target) == this) {
                    adapters.remove(target);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
