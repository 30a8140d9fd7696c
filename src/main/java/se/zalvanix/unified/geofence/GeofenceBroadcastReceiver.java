/*
 * Passes each received broadcast, such as the geofence transitions sent through the pending intent
 * GeofenceStore registers, unchanged to the transitions job service.
 */
package se.zalvanix.unified.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        GeofenceTransitionsJobIntentService.Companion.enqueueWork(context, intent);
    }
}
