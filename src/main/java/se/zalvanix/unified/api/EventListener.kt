package se.zalvanix.unified.api

import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.QueueInfo

/**
 * Receives the websocket events that WebSocketManager parses.
 */
interface EventListener {
    /** A `userstatus` event: the user's new status. */
    fun onEvent(userId: String, status: String)

    /** A `queue` event: the queue's member counts. */
    fun onRecordingUpdate(queueInfo: QueueInfo)

    /** A `usercalls` event: all calls of the user. */
    fun onQueueUpdate(list: List<CallState>)
}
