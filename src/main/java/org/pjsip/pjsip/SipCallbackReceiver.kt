/*
 * Turns the app-internal broadcasts into typed callbacks for a subclass such as the call screen.
 * register installs one filter with the five call-screen actions, onReceive dispatches each intent
 * by its action, and unregister removes the receiver; the registered flag they share keeps the
 * platform register and unregister calls paired.
 */
package org.pjsip.pjsip

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

/**
 * Receives the call screen events that CallListener broadcasts, from register until unregister.
 */
abstract class SipCallbackReceiver : BroadcastReceiver() {
    abstract fun onCallState(callId: Int)
    abstract fun onCallMediaState(callId: Int)
    abstract fun onSpeakerStateChanged(speakerOn: Boolean)
    abstract fun onBluetoothStateChanged(state: Int)
    abstract fun onIncomingCall(callId: Int)

    private val logTag = SipConstants.tagPrefix() + SipCallbackReceiver::class.java.simpleName
    // Guards against registering twice or unregistering a receiver that was never registered.
    private var registered = false

    fun register(context: Context) {
        if (!registered) {
            // The flag is set before the platform call and cleared again on failure, so a later
            // register can retry.
            registered = true
            try {
                val filter = IntentFilter()
                filter.addAction(SipConstants.broadcastCallState())
                filter.addAction(SipConstants.broadcastCallMediaState())
                filter.addAction(SipConstants.broadcastSpeakerState())
                filter.addAction(SipConstants.broadcastAudioRoute())
                filter.addAction(SipConstants.broadcastIncomingCall())
                // The SIP and registration state broadcasts are not in the filter, so a subclass
                // never hears them.
                context.registerReceiver(this, filter)
            } catch (error: Exception) {
                Log.e(logTag, "register receiver failed ${error.message}")
                registered = false
            }
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                // Cleared only once unregisterReceiver returns; if it throws, the receiver still
                // counts as registered.
                registered = false
            } catch (error: Exception) {
                Log.e(logTag, "unregister receiver failed ${error.message}")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        // The id is -1 when the extra is missing; the speaker and audio-route broadcasts carry no
        // call id, and their branches do not use it.
        val callId = intent.getIntExtra(SipConstants.extraCallId(), -1)
        // An action without a branch here is ignored.
        when (intent.action) {
            SipConstants.broadcastCallState() -> onCallState(callId)
            SipConstants.broadcastCallMediaState() -> onCallMediaState(callId)
            SipConstants.broadcastSpeakerState() ->
                onSpeakerStateChanged(intent.getBooleanExtra(SipConstants.extraState(), false))
            SipConstants.broadcastAudioRoute() ->
                onBluetoothStateChanged(intent.getIntExtra(SipConstants.extraState(), -1))
            SipConstants.broadcastIncomingCall() -> onIncomingCall(callId)
        }
    }
}
