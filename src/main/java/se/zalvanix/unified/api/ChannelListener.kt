package se.zalvanix.unified.api

import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.ContactRecord
import se.zalvanix.unified.model.QueueInfo
import se.zalvanix.unified.model.UserInfo

/**
 * Receives the PBX data that the api managers load and the actions of the transfer pages and
 * dial pads.
 */
interface ChannelListener {
    /** The company contacts. */
    fun onContactsLoaded(list: List<ContactRecord>)

    /** The company users. */
    fun onUsersLoaded(list: List<UserInfo>)

    /** The company queues. */
    fun onQueuesLoaded(list: List<QueueInfo>)

    /** The user's calls as the server sees them. */
    fun onCallsLoaded(list: List<CallState>)

    /** Direct transfer of the current call to the number. */
    fun onTransferDirect(number: String)

    /** Attended transfer of the current call to the number. */
    fun onTransferAttended(number: String)

    /** Puts the current call on wait for the user. */
    fun onPutOnWait(userId: String)

    /** One DTMF digit for the current call. */
    fun onDigit(digit: String)
}
