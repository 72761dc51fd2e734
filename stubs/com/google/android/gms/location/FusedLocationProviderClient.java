// Stand-in for Google's fused location client: answers from android.location.LocationManager,
// so a location set on the host reaches getLastLocation and the update callbacks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();
    private final LocationManager manager;

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newest fix that any provider knows, or null. */
    @SuppressWarnings("MissingPermission")
    public Task<Location> getLastLocation() {
        Location best = null;
        for (String provider : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return Tasks.forResult(best);
    }

    @SuppressWarnings("MissingPermission")
    public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            int count;

            @Override
            public void onLocationChanged(Location location) {
                if (++count >= request.getNumUpdates()) removeLocationUpdates(callback);
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }
        };
        synchronized (sListeners) {
            sListeners.put(callback, listener);
        }
        // Only GPS_PROVIDER is asked, with no minimum time or distance, so interval and priority
        // are ignored, unlike the real client.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
                looper != null ? looper : Looper.getMainLooper());
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (sListeners) {
            listener = sListeners.remove(callback);
        }
        if (listener != null) manager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    /**
     * Does nothing here; the real client delivers locations it has batched.
     */
    public Task<Void> flushLocations() {
        return Tasks.forResult(null);
    }
}
