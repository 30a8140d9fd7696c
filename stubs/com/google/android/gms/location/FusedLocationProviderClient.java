// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
// (play-services-location only talks to the Play services app of a device, which is not here).
// It keeps the device's active location requests by callback (read from requests()); there is no
// location source here, so no results are delivered.
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FusedLocationProviderClient {
    private static final Map<LocationCallback, LocationRequest> requests = Collections.synchronizedMap(new LinkedHashMap<>());

    FusedLocationProviderClient() {
    }

    public static Map<LocationCallback, LocationRequest> requests() {
        return requests;
    }

    /**
     * Returns an already completed task; Play services completes it later.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        requests.put(callback, request);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        requests.remove(callback);
        return Tasks.forResult(null);
    }
}
