package se.zalvanix.unified.api

import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.QueueInfo

/**
 * Receives the websocket events that WebSocketManager parses.
 */
interface EventListener {
    /** A `userstatus` event: the user's new status. */
    fun onUserStatus(userId: String, status: String)

    /** A `queue` event: the queue's member counts. */
    fun onQueueUpdate(queueInfo: QueueInfo)

    /** A `usercalls` event: all calls of the user. */
    fun onCallsUpdate(list: List<CallState>)
}
