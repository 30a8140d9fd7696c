/*
 * Coroutine front end for ApiHelper. The suspend methods move the blocking work onto
 * Dispatchers.IO and return false for an empty id or number without sending any request. getCalls
 * is fire-and-forget on GlobalScope and hands its result to the listener instead of returning it.
 */
package se.zalvanix.unified.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallsApiManager(private val listener: ChannelListener, private val mApiHelper: ApiHelper) {
  /**
   * A true confirm completes the attended transfer, and false cancels it.
   */
  suspend fun attendedTransfer(confirm: Boolean, channelId: String): Boolean = withContext(Dispatchers.IO) {
    if (channelId.isEmpty())
       false
    else {
      if (confirm)
        mApiHelper.confirmAttendedTransfer(channelId)
      else
        mApiHelper.cancelAttendedTransfer(channelId)
    }
  }

  /**
   * Unlike the other methods, this is neither suspend nor dispatched, so the request runs on the
   * calling thread and its outcome is not reported.
   */
  fun sendDigit(channelId: String, digit: String) {
    if (channelId.isNotEmpty() && digit.isNotEmpty())
      mApiHelper.sendDigit(channelId, digit)
  }

  fun getCalls() {
    // The coroutine is not bound to any lifecycle, and the listener is invoked on an IO thread.
    GlobalScope.launch(Dispatchers.IO) {
      val calls = mApiHelper.getCalls()
      // Calls are delivered through onCallsLoaded, and an empty list also stands for a failed
      // fetch.
      listener.onCallsLoaded(calls)
    }
  }

  suspend fun putCallOnWait(channelId: String, userId: String): Boolean = withContext(Dispatchers.IO) {
    if (channelId.isNotEmpty() && userId.isNotEmpty())
      mApiHelper.putCallOnWaitForUser(channelId, userId)
    else
      false
  }

  suspend fun startRecording(channelId: String): Boolean = withContext(Dispatchers.IO) {
    if (channelId.isEmpty())
      false
    else
      mApiHelper.startRecording(channelId)
  }

  suspend fun stopRecording(recordingId: String): Boolean = withContext(Dispatchers.IO) {
    if (recordingId.isEmpty())
      false
    else
      mApiHelper.stopRecording(recordingId)
  }

  suspend fun toggleHold(hold: Boolean, channelId: String): Boolean = withContext(Dispatchers.IO) {
    if (channelId.isEmpty())
      false
    else
      mApiHelper.toggleHold(hold, channelId)
  }

  suspend fun transferCall(attended: Boolean, channelId: String, number: String): Boolean = withContext(Dispatchers.IO) {
    if (channelId.isNotEmpty() && number.isNotEmpty())
      mApiHelper.transferCall(attended, channelId, number)
    else
      false
  }
}
