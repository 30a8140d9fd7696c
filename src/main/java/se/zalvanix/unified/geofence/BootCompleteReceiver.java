/*
 * On device boot, and only when background location permission is held, passes the boot intent to
 * the geofence add-all job service. It then starts LocationBackgroundService with the start action
 * that the service's onStartCommand handles.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.jvm.internal.Intrinsics;

import se.zalvanix.unified.ContextUtilsKt;

public final class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (Intrinsics.areEqual(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) && ContextUtilsKt.hasBackgroundLocationPermission(context)) {
            GeofenceAddAllJobIntentService.Companion.enqueueWork(context, intent);
            Intent serviceIntent = new Intent(context, LocationBackgroundService.class);
            serviceIntent.setAction("ACTION.STARTFOREGROUND_ACTION");
            // From API 26 this start needs startForegroundService. The service calls
            // startForeground in onCreate on those versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
