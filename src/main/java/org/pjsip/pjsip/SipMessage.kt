/*
 * Holds one SIP account's settings, filled from JSON or a Parcel, and turns them into a pjsua2
 * AccountConfig. createAccountConfig builds the identity, registrar and proxy URIs from hostname,
 * port, username and transport. It also adds digest credentials and sets SRTP, NAT, IPv6 and
 * IP-change options. The ipv6Enabled and transportId setters write through to cachedConfig when
 * one is held, and createAccountConfig returns that config instead of building another. Only the
 * six strings and port cross a Parcel, so ipv6Enabled and transportId come back at their defaults.
 */
package org.pjsip.pjsip

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONObject
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_ipv6_use
import org.pjsip.pjsua2.pjsua_stun_use
import java.util.Locale

class SipMessage() : Parcelable {
    var accountId: String = ""
    var hostname: String = ""
    /**
     * Standard SIP port, kept unless fromJson or a Parcel supplies another.
     */
    var port: Long = 5060
    var username: String = ""
    var password: String = ""
    var srtpMode: String = ""
    var transport: String = ""


    private val authScheme = "digest"
    private val passwordType = "plain"
    var ipv6Enabled = false
        set(value) {
            field = value
            if (cachedConfig != null) {
                cachedConfig!!.mediaConfig!!.ipv6Use = if (value)
                    pjsua_ipv6_use.PJSUA_IPV6_ENABLED
                else
                    pjsua_ipv6_use.PJSUA_IPV6_DISABLED
            }
        }
    /**
     * Stays -1 until set; createAccountConfig copies it into the config's transport id.
     */
    var transportId: Int = -1
        set(value) {
            field = value
            if (cachedConfig != null) {
                cachedConfig!!.sipConfig!!.transportId = value
            }
        }
    private var cachedConfig: AccountConfig? = null

    /**
     * Reads the fields in the same order writeToParcel writes them, and turns a null string into
     * an empty one.
     */
    private constructor(parcel: Parcel) : this() {
        accountId = parcel.readString() ?: ""
        hostname = parcel.readString() ?: ""
        username = parcel.readString() ?: ""
        password = parcel.readString() ?: ""
        srtpMode = parcel.readString() ?: ""
        transport = parcel.readString() ?: ""
        port = parcel.readLong()
    }


    private fun getIdUri(): String {
        return "sip:$username@$hostname"
    }

    private fun getRegistrarUri(): String {
        // Transport is not lowercased here: username 200, hostname h and transport TCP give
        // sip:200@h;transport=TCP.
        return "${getIdUri()};transport=$transport"
    }

    private fun getProxy(): String {
        // The proxy carries the port instead of a user part, for example sip:h:5060;transport=TCP.
        return "sip:$hostname:$port;transport=$transport"
    }

    fun createAccountConfig(): AccountConfig {
        // A config that is already held is returned as is, so the setters' later changes apply to
        // it.
        cachedConfig?.let { return it }

        val config = AccountConfig()

        config.idUri = getIdUri()

        // SRTP
        when (srtpMode.lowercase(Locale.ENGLISH)) {
            "yes" -> config.mediaConfig.srtpUse =
                pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY
            "prefer" -> config.mediaConfig.srtpUse =
                pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL
            else -> config.mediaConfig.srtpUse =
                pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED
        }

        // Registration
        config.regConfig.registrarUri = getRegistrarUri()
        config.regConfig.timeoutSec = 10

        val authCredList = config.sipConfig.authCreds
        // Cleared first so that only the one credential below is offered.
        authCredList.clear()

        // Realm "*" lets this credential answer a challenge from any realm.
        authCredList.add(AuthCredInfo("Digest", "*", username, 0, password))

        val proxyVector = config.sipConfig.proxies
        proxyVector.clear()
        // All signalling is routed through the account's own host and port.
        proxyVector.add(getProxy())

        // disable ICE
        config.natConfig.iceEnabled = false

        config.natConfig.mediaStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT
        config.natConfig.sipStunUse = pjsua_stun_use.PJSUA_STUN_USE_DEFAULT

        // Ipv6
        config.mediaConfig.ipv6Use = if (ipv6Enabled)
            pjsua_ipv6_use.PJSUA_IPV6_ENABLED
        else
            pjsua_ipv6_use.PJSUA_IPV6_DISABLED

        // Re-Invite
        config.sipConfig.transportId = transportId
        // Calls survive an IP address change; they are re-invited with reinitialised media and an
        // updated Contact instead of being hung up.
        config.ipChangeConfig.hangupCalls = false
        // The two call flags are ORed into one bitmask.
        config.ipChangeConfig.reinviteFlags = (pjsua_call_flag.PJSUA_CALL_REINIT_MEDIA.swigValue()
                or pjsua_call_flag.PJSUA_CALL_UPDATE_CONTACT.swigValue()).toLong()

        return config
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getTransportLowerCase(): String {
        return transport.lowercase(Locale.ENGLISH)
    }

    /**
     * The order must match the Parcel constructor, with port last in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accountId)
        parcel.writeString(hostname)
        parcel.writeString(username)
        parcel.writeString(password)
        parcel.writeString(srtpMode)
        parcel.writeString(transport)
        parcel.writeLong(port)
    }

    /**
     * Named CREATOR so that Android's Parcelable lookup finds it as the class's static field.
     */
    companion object CREATOR : Parcelable.Creator<SipMessage> {
        override fun createFromParcel(parcel: Parcel): SipMessage {
            return SipMessage(parcel)
        }

        override fun newArray(size: Int): Array<SipMessage?> {
            return arrayOfNulls(size)
        }

        /**
         * Every key must exist, or JSONObject.get throws, and port must parse as a Long, or toLong
         * throws. A JSON null becomes the text "null".
         */
        fun fromJson(jsonObject: JSONObject): SipMessage {
            return SipMessage().apply {
                accountId = jsonObject.get("pbx_account_id").toString()
                hostname = jsonObject.get("hostname").toString()
                port = jsonObject.get("port").toString().toLong()
                username = jsonObject.get("username").toString()
                password = jsonObject.get("password").toString()
                srtpMode = jsonObject.get("srtp").toString()
                transport = jsonObject.get("transport").toString()
            }
        }
    }
}
