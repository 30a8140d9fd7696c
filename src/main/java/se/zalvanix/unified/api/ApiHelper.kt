/*
 * Wraps one HTTP client in a single process-wide instance and turns its REST responses into model
 * lists or Boolean results for calls, contacts, queues, users, recording, hold and transfer. Most
 * action methods first check ensureValidToken, then POST or DELETE against a path built by
 * UnifiedHttpClient. They report success when the response is not the string "ERROR", and any
 * exception is logged and turned into false. The list fetches skip the token check, parse the JSON
 * into model objects, and return whatever was collected before a failure. Contacts and users come
 * back sorted by name.
 */
package se.zalvanix.unified.api

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.ContactRecord
import se.zalvanix.unified.model.QueueInfo
import se.zalvanix.unified.model.UserInfo

/**
 * The constructor is private, so instances come only from getOrCreate.
 */
class ApiHelper private constructor(context: Context, baseUrl: String, preferences: SharedPreferences) {
  companion object FACTORY {
    @SuppressLint("StaticFieldLeak")
    private var instance: ApiHelper? = null

    // Single shared instance, created on first use
    fun getOrCreate(context: Context, baseUrl: String, preferences: SharedPreferences): ApiHelper {
      // Only the first call builds the instance; later calls get that same object and their
      // context, baseUrl and preferences are not used.
      if (instance == null)
        instance = ApiHelper(context, baseUrl, preferences)

      return instance as ApiHelper
    }
  }

  private val TAG = ApiHelper::class.java.simpleName
  /**
   * Every request in this class goes through this one client, so the token state that
   * ensureValidToken checks is shared by all methods.
   */
  private val api = UnifiedHttpClient(context, baseUrl, preferences)

  internal class ContactComparator : Comparator<ContactRecord> {
    override fun compare(left: ContactRecord, right: ContactRecord): Int {
      return compareValues(left.name, right.name)
    }
  }

  class UserComparator : Comparator<UserInfo> {
    override fun compare(left: UserInfo, right: UserInfo): Int {
      return compareValues(left.name, right.name)
    }
  }

  /**
   * Breaks ties of the wrapped comparator by surname, e.g. two users named Anna with surnames Berg
   * and Ek compare as Berg before Ek.
   */
  class FallbackComparator(private val comparator: Comparator<UserInfo>) : Comparator<UserInfo> {
    override fun compare(left: UserInfo, right: UserInfo): Int {
      val result = comparator.compare(left, right)
      return if (result != 0) result else compareValues(left.surname, right.surname)
    }
  }

  /**
   * Does nothing when the token check fails, and the response is not inspected, so callers get no
   * signal of success.
   */
  private fun postProfileAction(profileId: String, action: String) {
    if (api.ensureValidToken())
      api.post(UnifiedHttpClient.profilePath(profileId, action), null)
  }

  fun clearOverride() {
    // Clears by sending the same override action as setOverride, but for profile id "0".
    postProfileAction("0", "override")
  }

  fun sendDigit(channelId: String, digit: String) {
    if (api.ensureValidToken()) {
      // The digit goes as a single form pair under the key "digit".
      val data = mutableListOf<NameValuePair>()
      data.add(NameValuePair("digit", digit))
      api.post(UnifiedHttpClient.dtmfPath(channelId), data)
    }
  }

  fun getCalls(): List<CallState> {
    val calls = mutableListOf<CallState>()
    try {
      val response = api.get("/user/calls", null)
      // An "ERROR" response yields an empty list without any parsing.
      if (response != "ERROR") {
        val json = JSONObject(response)
        val callData = json.getJSONObject("calls")
        // The calls object is keyed by call id, and each key is handed to CallState along with
        // that call's object.
        for (key in callData.keys()) {
          val call = callData.getJSONObject(key)
          calls.add(CallState(key, call))
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "${e.printStackTrace()}")
    }

    return calls
  }

  fun getContacts(): List<ContactRecord> {
    val contacts = mutableListOf<ContactRecord>()
    // Asks for up to 9999 contacts in one request rather than paging.
    val response = api.get("/user/contacts?limit=9999", null)

    // Parse errors leave the contacts read so far in the list, and these are still sorted and
    // returned.
    if (response != "ERROR") {
      try {
        val json = JSONObject(response)
        val contactData = json.getJSONArray("contacts")
        for (i in 0 until contactData.length()) {
          val contact = contactData.getJSONObject(i)
          contacts.add(ContactRecord(contact))
        }
      } catch (e: Exception) {
        Log.e(TAG, "${e.printStackTrace()}")
      }
    }

    // Returns a new sorted list ordered by name only, so contacts with equal names keep their
    // response order because the sort is stable.
    return contacts.sortedWith(ContactComparator())
  }

  fun getQueues(): List<QueueInfo> {
    val queues = mutableListOf<QueueInfo>()

    val response = api.get("/company/queues", null)
    if (response != "ERROR") {
      try {
        // This endpoint answers with a bare JSON array, not an object that wraps one.
        val queuesData = JSONArray(response)
        for (i in 0 until queuesData.length()) {
          val json = queuesData.getJSONObject(i)
          queues.add(QueueInfo(json))
        }
      } catch (e: Exception) {
        Log.e(TAG, "getQueues ERROR ${e.printStackTrace()}")
      }
    }

    return queues
  }

  fun getUsers(): List<UserInfo> {
    val items = mutableListOf<UserInfo>()

    try {
      val response = api.get("/company/users", null)
      if (response != "ERROR") {
        val users = JSONArray(response)
        for (i in 0 until users.length()) {
          val user = users.getJSONObject(i)
          // Entries whose id is missing or JSON null are skipped.
          if (!user.isNull("id")) {
            items.add(UserInfo(user))
          }
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "${e.printStackTrace()}")
    }

    val comparator = UserComparator()
    // Sorts by name, then by surname where names are equal.
    return items.sortedWith(FallbackComparator(comparator))
  }

  fun putCallOnWaitForUser(channelId: String, userId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val result = api.post(UnifiedHttpClient.waitOnPath(channelId, userId), null)
        Log.e(TAG, "putCallWaitOnUser response $result")
        // Success only means the server did not answer "ERROR"; the body is otherwise ignored.
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "putCallWaitOnUser ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  fun setOverride(profileId: String) {
    postProfileAction(profileId, "override")
  }

  fun startRecording(channelId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val result = api.post(UnifiedHttpClient.recordPath(channelId), null)
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "startRecording ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  fun stopRecording(recordingId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val result = api.post(UnifiedHttpClient.stopRecordingPath(recordingId), null)
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "startRecording ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  fun toggleHold(hold: Boolean, channelId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        if (api.ensureValidToken()) {
          // The same hold path is used both ways: POST puts the channel on hold and DELETE takes
          // it off.
          val result = if (hold) api.post(UnifiedHttpClient.holdPath(channelId), null) else api.delete(UnifiedHttpClient.holdPath(channelId), null)
          return (result != "ERROR")
        }
      } catch (e: Exception) {
        Log.e(TAG, "${e.printStackTrace()}")
      }
    }

    return false
  }

  fun transferCall(attended: Boolean, channelId: String, number: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val data = mutableListOf<NameValuePair>()
        // The target number is sent under the key "exten".
        data.add(NameValuePair("exten", number))

        // Attended mode opens a transfer that confirmAttendedTransfer or cancelAttendedTransfer
        // later finishes, each on its own path; otherwise the call is posted straight to the
        // transfer path.
        val result = if (attended) api.post(UnifiedHttpClient.atxferRequestPath(channelId), data) else api.post(UnifiedHttpClient.transferPath(channelId), data)
        Log.e(TAG, "transferCall response $result")
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "transferCall ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  fun cancelAttendedTransfer(channelId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val result = api.delete(UnifiedHttpClient.atxferPath(channelId), null)
        Log.e(TAG, "transferCallAttendedCancel response $result")
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "transferCallAttendedCancel ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  fun confirmAttendedTransfer(channelId: String): Boolean {
    if (api.ensureValidToken()) {
      try {
        val result = api.post(UnifiedHttpClient.atxferTransferPath(channelId), null)
        Log.e(TAG, "transferCallAttendedConfirm response $result")
        return (result != "ERROR")
      } catch (e: Exception) {
        Log.e(TAG, "transferCallAttendedConfirm ERROR ${e.printStackTrace()}")
      }
    }

    return false
  }

  /**
   * Reports only the outcome of the token check; no request is made to any endpoint.
   */
  fun isConnected(): Boolean {
    return api.ensureValidToken()
  }
}
