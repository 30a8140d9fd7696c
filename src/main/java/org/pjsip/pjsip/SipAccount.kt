/*
 * Keeps one SIP account's list of live calls and passes its engine callbacks on to the owning
 * SipService. Calls enter the list through dial for outgoing calls or through onIncomingCall, and
 * leave it through hangupCall. The first call added while no primary call exists becomes primary
 * and is marked for auto answer. When the list becomes empty the service is told to end the call.
 * dial refuses a fifth call, and an incoming call that pushes the list past four is answered busy.
 */
package org.pjsip.pjsip

import android.util.Log
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_status_code
import se.zalvanix.unified.removeWhitespace
import java.util.Locale

class SipAccount(val sipService: SipService, val accountData: SipMessage) : Account() {
    private val logTag = SipConstants.tagPrefix() + SipAccount::class.java.simpleName
    /**
     * Calls in the order they were added; hangupCall picks the last entry as the new primary call.
     */
    private val calls = ArrayList<SipCall>()
    private var primaryCall: SipCall? = null

    fun getCallById(callId: Int): SipCall? {
        return calls.firstOrNull { it.id == callId }
    }

    /**
     * Wraps an engine-assigned call id for an incoming call; unlike dial, the call is listed
     * before anything is sent on it.
     */
    private fun createCall(callId: Int): SipCall {
        val call = SipCall(this, callId)
        calls.add(call)
        if (primaryCall == null) {
            call.autoAnswer = true
            primaryCall = call
        }
        return call
    }

    /**
     * Returns a copy, so callers can iterate while the list changes.
     */
    fun getCalls(): List<SipCall> {
        return calls.toList()
    }

    fun hasCalls() : Boolean {
        return calls.isNotEmpty()
    }

    fun getCallCount() : Int {
        return calls.size
    }

    // Calls still ringing in
    fun getRingingCallCount(): Int {
        return calls.count { it.state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING }
    }
    fun createAccount()
    {
        // Registers the account with the engine using the config built from the account data.
        create(accountData.createAccountConfig())
    }

    fun dial(number: String, displayName: String): SipCall? {
        // Null here means nothing was dialed: either four calls are already tracked or no number
        // was given.
        if (calls.size >= 4 || number.isEmpty())
            return null
        val call = SipCall(this)
        val callOpts = CallOpParam()
        val host = accountData.hostname
        val transport = accountData.transport.lowercase(Locale.ENGLISH)
        // For number 100, hostname h and transport TCP this gives sip:100@h;transport=tcp.
        val numberToCall = "sip:$number@$host;transport=$transport"
        return try {
            call.makeCall(numberToCall, callOpts)
            // The call is listed only after makeCall returns, so a failed dial leaves the list and
            // primary call untouched.
            calls.add(call)
            if (primaryCall == null) {
                call.autoAnswer = true
                primaryCall = call
            }
            // Outgoing calls take their display details from the caller's arguments, whereas
            // incoming calls take them from the engine's call info.
            val callInfo = CallDetails(null)
            callInfo.number = number
            callInfo.displayName = displayName
            call.callInfo = callInfo
            call
        } catch (e: Exception) {
            null
        }
    }

    fun hangupCall(callId: Int) {
        // An unknown id removes nothing, but still reaches the empty check below.
        val call = calls.firstOrNull { it.id == callId }
        if (call != null) {
            calls.remove(call)
            if (primaryCall?.id == call.id) {
                // When the primary call leaves, the most recently added remaining call takes over
                // and is set to auto answer.
                primaryCall = if(calls.isEmpty()) null else calls.last().apply {
                    autoAnswer = true
                }
            }
        }
        if (calls.isEmpty()) {
            sipService.endCall()
        }
    }

    // Text between the first ':' and the line end following the given header
    private fun getValue(input: String, label: String) = input.substring(input.indexOf(label)).run {
        // Throws if the label is absent or no line break follows it, which is why onIncomingCall
        // checks for both headers first. For a line "X-GUID: ab 12\r\n" the result is " ab 12\r"
        // before the caller's clean-up.
        substring((indexOf(":") + 1), indexOf("\n"))
    }
    override fun onIncomingCall(prm: OnIncomingCallParam?) {
        super.onIncomingCall(prm)
        prm?.let {
            val wholeMsg = it.rdata.wholeMsg
            var channelId = ""
            var serverCallId = ""

            // Both headers must be present; otherwise both ids stay empty strings.
            if (wholeMsg.contains("X-ChannelID") && wholeMsg.contains("X-GUID")) {
                channelId = getValue(wholeMsg,"X-ChannelID").removeWhitespace()
                serverCallId = getValue(wholeMsg,"X-GUID").replace(" ", "").removeWhitespace()
            }

            // createCall already appends the call, so the count check below includes it.
            val call = createCall(it.callId).apply {
                this.channelId = channelId
                this.serverCallId = serverCallId
            }

            // A count above four means this is the fifth or a later call, so it is answered busy
            // and not announced.
            if (calls.size > 4) {
                try {
                    call.rejectBusy()
                } catch (e: Exception) {
                    Log.e(logTag, "Error while sending busy here ${e.printStackTrace()}")
                }
                return
            }

            try {
                // Sends 180 Ringing rather than accepting the call. The service then plays
                // feedback, and the notifier and onCallStarted learn of the call.
                val callOpParam = CallOpParam().apply { statusCode = pjsip_status_code.PJSIP_SC_RINGING }
                call.answer(callOpParam)
                sipService.playRingingFeedback()
                call.callInfo = CallDetails(call.info)
                sipService.getNotifier()?.onIncomingCall(call.id, call.channelId)
                sipService.onCallStarted(call)
            } catch (e: Exception) {
                Log.e(logTag, "Error incoming call: ${e.printStackTrace()}")
            }
        }
    }

    override fun onRegState(param: OnRegStateParam?) {
        param?.let {
            try {
                // Failures in the service are logged and not passed back into the engine callback.
                sipService.onRegState(id, it)
            } catch (e: Exception) {
                Log.e(logTag, "onRegState: ${e.printStackTrace()}")
            }
        }
    }
}
