/*
 * Keeps every action, extra and broadcast name in one place, so senders and receivers build the
 * same strings. Actions and broadcasts add the package prefix, so broadcastCallState() gives
 * "org.pjsip.pjsip.CALL_STATE". Extras are bare keys, and "state" carries a Boolean for SIP and
 * speaker state but an Int for registration and audio route.
 */
package org.pjsip.pjsip

/**
 * Names shared by the softphone: the one log prefix, SipService's actions and extras, and the
 * broadcasts that CallListener sends and SipCallbackReceiver receives.
 */
interface SipConstants {
    /**
     * Java code reaches these functions through SipConstants.Companion.
     */
    companion object {
        private const val PREFIX = "org.pjsip.pjsip."

        fun tagPrefix() = "PjsipAndroid "

        fun actionStart() = PREFIX + "START"
        fun actionStop() = PREFIX + "STOP"
        fun actionStatus() = PREFIX + "STATUS"
        fun actionRegister() = PREFIX + "REGISTER"
        fun actionIncoming() = PREFIX + "INCOMING"
        fun actionToggleSpeaker() = PREFIX + "TOGGLE_SPEAKER"

        fun extraConfig() = "config"
        fun extraNumber() = "number"
        fun extraDisplayName() = "displayName"
        fun extraAutoRetry() = "autoRetry"
        fun extraCallId() = "callId"
        fun extraState() = "state"

        fun broadcastSipState() = PREFIX + "SIP_STATE"
        fun broadcastRegistrationState() = PREFIX + "REGISTRATION_STATE"
        fun broadcastIncomingCall() = PREFIX + "INCOMING_CALL"
        fun broadcastCallState() = PREFIX + "CALL_STATE"
        fun broadcastCallMediaState() = PREFIX + "CALL_MEDIA_STATE"
        fun broadcastAudioRoute() = PREFIX + "AUDIO_ROUTE"
        fun broadcastSpeakerState() = PREFIX + "SPEAKER_STATE"
    }
}
