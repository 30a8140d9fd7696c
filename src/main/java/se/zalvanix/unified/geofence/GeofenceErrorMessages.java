/*
 * Turns geofencing failures into message strings by mapping status codes to string names looked up
 * through ContextUtilsKt. One shared instance serves the failure callbacks of GeofenceStore.
 */
package se.zalvanix.unified.geofence;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;

import kotlin.jvm.internal.Intrinsics;

import se.zalvanix.unified.ContextUtilsKt;

public final class GeofenceErrorMessages {
    public static final GeofenceErrorMessages instance = new GeofenceErrorMessages();

    private GeofenceErrorMessages() {
    }

    public final String getErrorMessage(Context context, int errorCode) {
        Intrinsics.checkNotNullParameter(context, "context");
        // 1000, 1001 and 1002 are the GeofenceStatusCodes for geofencing not available, too many
        // geofences and too many pending intents. Any other code, for example 13, gets the
        // unknown-error string.
        switch (errorCode) {
            case 1000:
                return ContextUtilsKt.getStringByName(context, "geofence_not_available");
            case 1001:
                return ContextUtilsKt.getStringByName(context, "geofence_too_many_geofences");
            case 1002:
                return ContextUtilsKt.getStringByName(context, "geofence_too_many_pending_intents");
            default:
                return ContextUtilsKt.getStringByName(context, "geofence_unknown_error");
        }
    }

    public final String getExceptionMessage(Context context, Exception e) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(e, "e");
        if (e instanceof ApiException) {
            return getErrorMessage(context, ((ApiException) e).getStatusCode());
        }
        // Exceptions without a status code, anything but ApiException, skip the code mapping.
        return ContextUtilsKt.getStringByName(context, "geofence_unknown_error");
    }
}
