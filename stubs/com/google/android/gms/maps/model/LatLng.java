// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (play-services-maps
// is not a dependency here): a point in degrees, stored by Gson inside each geofence reminder.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * No clamping or wrapping, unlike Play services.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
