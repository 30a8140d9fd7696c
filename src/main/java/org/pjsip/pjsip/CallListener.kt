package org.pjsip.pjsip

import android.content.Context
import android.content.Intent

/**
 * Tells the app what the softphone does, by broadcasts inside the app's package. Call screen
 * events reach SipCallbackReceiver; the SIP and registration states reach any receiver of their
 * names.
 */
class CallListener(private val context: Context) {
    fun onSipStateChanged(started: Boolean) {
        send(Intent(SipConstants.broadcastSipState()).putExtra(SipConstants.extraState(), started))
    }

    // -1: unregistered, 0: registering, 1: registered
    fun onRegistrationStateChanged(status: Int) {
        send(Intent(SipConstants.broadcastRegistrationState()).putExtra(SipConstants.extraState(), status))
    }

    fun onIncomingCall(callId: Int, number: String) {
        send(
            Intent(SipConstants.broadcastIncomingCall()).putExtra(SipConstants.extraCallId(), callId)
                .putExtra(SipConstants.extraNumber(), number)
        )
    }

    fun onCallState(callId: Int) {
        send(Intent(SipConstants.broadcastCallState()).putExtra(SipConstants.extraCallId(), callId))
    }

    fun onCallMediaState(callId: Int) {
        send(Intent(SipConstants.broadcastCallMediaState()).putExtra(SipConstants.extraCallId(), callId))
    }

    // The Bluetooth SCO audio state (1: connected)
    fun onAudioRouteChanged(state: Int) {
        send(Intent(SipConstants.broadcastAudioRoute()).putExtra(SipConstants.extraState(), state))
    }

    fun onSpeakerStateChanged(speakerOn: Boolean) {
        // The state extra is a Boolean here and for the SIP state, but an Int for registration and
        // the audio route; receivers must read it with the type that goes with the action.
        send(Intent(SipConstants.broadcastSpeakerState()).putExtra(SipConstants.extraState(), speakerOn))
    }

    private fun send(intent: Intent) {
        // Naming the package makes the broadcast explicit, so only receivers in this app get it,
        // not other apps listening for the same action.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
