/*
 * Turns geofence transition events into profile changes from a background job. onHandleWork parses
 * the event from the intent and logs and stops on an error. Otherwise handleTransitions looks up
 * each triggering geofence's reminder by its request id, then enables the reminder's title as a
 * profile on entry or disables it on exit.
 */
package se.zalvanix.unified.geofence

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.JobIntentService
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import se.zalvanix.unified.AppApplication

/**
 * An [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    private fun handleTransitions(geofencingEvent: GeofencingEvent) {
        val app = (application as AppApplication)
        val repository = app.getRepository()
        // Only enter and exit are handled, and any other transition type, such as dwell, leaves
        // every profile untouched.
        if (geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            // One event can carry several geofences, so each reminder that is found is applied in
            // turn, and ids with no reminder are skipped.
            for (geofence in geofencingEvent.triggeringGeofences) {

                val reminder: GeofenceReminder? = repository.findReminder(geofence.requestId)
                reminder?.let {
                    // A reminder without a title passes "" as the profile name.
                    val profile = it.title ?: ""
                    repository.setProfileSync(profile, true)
                }
            }
        } else if (geofencingEvent.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            for (geofence in geofencingEvent.triggeringGeofences) {
                val reminder: GeofenceReminder? = repository.findReminder(geofence.requestId)
                reminder?.let {
                    val profile = it.title ?: ""
                    repository.setProfileSync(profile, false)
                }
            }
        }
    }

    override fun onHandleWork(intent: Intent) {
        val geofencingEvent = GeofencingEvent.fromIntent(intent)
        // On an error event no reminder is touched; the error is logged.
        if (geofencingEvent.hasError()) {
            Log.e("GeofenceTransitions", GeofenceErrorMessages.instance.getErrorMessage(this, geofencingEvent.errorCode))
            return
        } else {
            handleTransitions(geofencingEvent)
        }
    }

    companion object {
        /**
         * Convenience method for enqueuing work in to this service.
         */
        fun enqueueWork(context: Context, intent: Intent) {
            // Job id 573 must stay the same for this class across all enqueue calls.
            JobIntentService.enqueueWork(
                context,
                GeofenceTransitionsJobIntentService::class.java, 573,
                intent
            )
        }
    }
}
