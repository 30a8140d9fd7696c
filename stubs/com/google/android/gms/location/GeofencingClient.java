// Stand-in for Google Play services' com.google.android.gms.location.GeofencingClient
// (play-services-location only talks to the Play services app of a device, which is not here).
// It keeps the device's registered geofences (request id -> the PendingIntent their transitions
// are sent to); whoever plays the device reads them from registered(). With the device's location
// off, geofencing is not available and the tasks fail with status 1000.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    private static final int GEOFENCE_NOT_AVAILABLE = 1000;
    private static final Map<String, PendingIntent> registered = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public static Map<String, PendingIntent> registered() {
        return registered;
    }

    /**
     * No location permission is checked here, unlike Play services.
     */
    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (!isAvailable()) {
            return Tasks.forException(new ApiException(new Status(GEOFENCE_NOT_AVAILABLE)));
        }
        for (Geofence geofence : request.getGeofences()) {
            registered.put(geofence.getRequestId(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        if (!isAvailable()) {
            return Tasks.forException(new ApiException(new Status(GEOFENCE_NOT_AVAILABLE)));
        }
        registered.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }

    private boolean isAvailable() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }
}
