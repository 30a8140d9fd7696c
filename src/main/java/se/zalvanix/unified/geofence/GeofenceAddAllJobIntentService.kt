/*
 * Re-registers every stored reminder as a Play services geofence from a background job.
 * onHandleWork loads reminders from the application's repository and hands them to addGeofences.
 * That method converts each reminder, skips any reminder missing coordinates or radius, and
 * registers the rest in one request whose transitions are delivered to GeofenceBroadcastReceiver
 * through a PendingIntent. When there are no reminders at all, it instead sends a stop action to
 * LocationBackgroundService.
 */
package se.zalvanix.unified.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import se.zalvanix.unified.AppApplication
import se.zalvanix.unified.hasBackgroundLocationPermission

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * Adds all existing reminders as geofences.
 */
class GeofenceAddAllJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {

        val geofencingClient = LocationServices.getGeofencingClient(this)
        if (geofencingClient != null) {
            val app = (application as AppApplication)
            addGeofences(app.getRepository().loadReminders(), geofencingClient)
        }
    }

    private fun toGeofence(reminder: GeofenceReminder): Geofence? {
        val latitude = reminder.latLng?.latitude
        val longitude = reminder.latLng?.longitude
        val radius = reminder.radius

        if (latitude != null && longitude != null && radius != null) {
            // The request id is the reminder id, which lets transition handling look the reminder
            // up again, and regions never expire and fire on both entry and exit.
            return Geofence.Builder()
                .setRequestId(reminder.id)
                .setCircularRegion(latitude, longitude, radius.toFloat())
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
        }
        return null
    }

    private fun buildGeofencingRequest(geofences: List<Geofence>): GeofencingRequest {
        // INITIAL_TRIGGER_ENTER fires an enter event straight away for any geofence the device is
        // already inside when it is added.
        return GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(geofences)
            .build()
    }

    private val geofencePendingIntent: PendingIntent by lazy {
        val intent =
            Intent(this, GeofenceBroadcastReceiver::class.java)
        // Created lazily on first use, once the service has its Context, and request code 0 with
        // FLAG_UPDATE_CURRENT makes every add call reuse the same broadcast PendingIntent.
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @SuppressLint("MissingPermission")
    fun addGeofences(list: List<GeofenceReminder>, geofencingClient: GeofencingClient) {

        // An empty list means no reminders are stored, so the background location service is sent
        // its stop-foreground action instead of adding geofences.
        if (list.isEmpty()) {
            val serviceIntent = Intent(this, LocationBackgroundService::class.java)
            serviceIntent.action = "ACTION.STOPFOREGROUND_ACTION"
            startService(serviceIntent)
        } else {
            val geofences: MutableList<Geofence> = mutableListOf()
            for (reminder in list) {
                toGeofence(reminder)?.let {
                    geofences.add(it)
                }
            }

            if (geofences.isNotEmpty() && hasBackgroundLocationPermission()) {
                // Geofences are registered only when there are any and background location is
                // held; otherwise nothing is added and no error is reported.
                geofencingClient.addGeofences(buildGeofencingRequest(geofences), geofencePendingIntent)
            }
        }
    }

    companion object {
        /**
         * Convenience method for enqueuing work in to this service.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            // Work for one service class must always use the same job id; this service uses 574,
            // which differs from the 573 used by the transitions service.
            JobIntentService.enqueueWork(
                context,
                GeofenceAddAllJobIntentService::class.java, 574,
                intent
            )
        }
    }
}
