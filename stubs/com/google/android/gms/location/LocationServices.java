// Stand-in for Google Play services' com.google.android.gms.location.LocationServices
// (play-services-location only talks to the Play services app of a device, which is not here):
// hands out the geofencing and fused location clients of this stand-in.
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api();

    private LocationServices() {
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // Ignores the context, unlike Play services.
        return new FusedLocationProviderClient();
    }
}
