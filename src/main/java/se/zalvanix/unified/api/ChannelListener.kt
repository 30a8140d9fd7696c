package se.zalvanix.unified.api

import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.ContactRecord
import se.zalvanix.unified.model.QueueInfo
import se.zalvanix.unified.model.UserInfo

/**
 * Receives the PBX data that the api managers load and the actions of the transfer pages and
 * dial pads. The names are odd, but every caller uses them as they are.
 */
interface ChannelListener {
    /** The company contacts. */
    fun onChannelsLoaded(list: List<ContactRecord>)

    /** The company users. */
    fun onParticipantsLoaded(list: List<UserInfo>)

    /** The company queues. */
    fun onRecordingsLoaded(list: List<QueueInfo>)

    /** The user's calls as the server sees them. */
    fun onQueuesLoaded(list: List<CallState>)

    /** Direct transfer of the current call to the number. */
    fun onError(number: String)

    /** Attended transfer of the current call to the number. */
    fun onProfileIdChanged(number: String)

    /** Puts the current call on wait for the user. */
    fun onUserIdChanged(userId: String)

    /** One DTMF digit for the current call. */
    fun onChannelIdChanged(digit: String)
}
