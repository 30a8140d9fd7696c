// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback
// (play-services-location is not a dependency here): receives location results.
package com.google.android.gms.location;

/**
 * Has no onLocationAvailability, unlike Play services.
 */
public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
