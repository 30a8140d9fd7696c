// Stand-in for Google Play services' com.google.android.gms.common.api.Api, the type of
// LocationServices.API (play-services-base is not a dependency here): names an API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

/**
 * Not generic here, unlike the real Api<O>.
 */
public final class Api {
}
