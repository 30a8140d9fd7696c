/*
 * Issues PBX REST requests over HttpURLConnection and returns the reply as a string. The companion
 * builds the call, recording and profile paths. get, post and delete all go through request, which
 * picks the base URL, adds the bearer token and the JSON accept header, writes any form data and
 * reads the body on a 2xx status. Nothing is kept between calls except the constructor's host and
 * preferences.
 */
package se.zalvanix.unified.api

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Plain HTTP client for the PBX REST API. Every call returns the response body, or the literal
 * "ERROR" on any failure (no connection, a refused request, a status other than 2xx).
 */
class UnifiedHttpClient(context: Context, private val baseUrl: String, private val preferences: SharedPreferences) {
  companion object {
    /**
     * Uri.encode also escapes '/', so an id such as "a/b" stays one segment, "a%2Fb".
     */
    fun profilePath(id: String, action: String) = "/user/profiles/${Uri.encode(id)}/${Uri.encode(action)}"

    fun dtmfPath(channelId: String) = "/user/calls/${Uri.encode(channelId)}/dtmf"

    fun waitOnPath(channelId: String, userId: String) = "/user/calls/${Uri.encode(channelId)}/waiton/${Uri.encode(userId)}"

    fun recordPath(channelId: String) = "/user/calls/${Uri.encode(channelId)}/record"

    fun stopRecordingPath(recordingId: String) = "/user/recordings/${Uri.encode(recordingId)}/stop"

    fun holdPath(channelId: String) = "/user/calls/${Uri.encode(channelId)}/hold"

    fun transferPath(channelId: String) = "/user/calls/${Uri.encode(channelId)}/transfer"

    fun atxferPath(channelId: String) = "/user/calls/${Uri.encode(channelId)}/atxfer"

    /**
     * Built on atxferPath, so channel 12 gives "/user/calls/12/atxfer/request".
     */
    fun atxferRequestPath(channelId: String) = "${atxferPath(channelId)}/request"

    fun atxferTransferPath(channelId: String) = "${atxferPath(channelId)}/transfer"
  }

  private val TAG = UnifiedHttpClient::class.java.simpleName

  // True once the Flutter side has stored a token.
  fun ensureValidToken(): Boolean = !preferences.getString("flutter.auth_token_key", null).isNullOrEmpty()

  fun get(path: String, params: List<NameValuePair>?): String {
    // A null params adds no query and an empty list adds a bare "?". A path that already has a
    // query gets "&" instead, so "/x?a=1" with b=2 becomes "/x?a=1&b=2".
    val query = if (params == null) "" else (if (path.contains('?')) "&" else "?") + encode(params)
    return request("GET", path + query, null)
  }

  fun post(path: String, data: List<NameValuePair>?): String = request("POST", path, data)

  fun delete(path: String, data: List<NameValuePair>?): String = request("DELETE", path, data)

  /**
   * Name and value are each form-encoded as UTF-8, so a space becomes "+" and "&" becomes "%26".
   */
  private fun encode(data: List<NameValuePair>): String =
    data.joinToString("&") { URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

  private fun request(method: String, path: String, data: List<NameValuePair>?): String {
    var connection: HttpURLConnection? = null
    return try {
      // A stored flutter.api_base_url wins over https plus the constructor's host; the path is
      // appended as is.
      val base = preferences.getString("flutter.api_base_url", null) ?: "https://$baseUrl"
      connection = URL(base + path).openConnection() as HttpURLConnection
      connection.requestMethod = method
      connection.connectTimeout = 15000
      connection.readTimeout = 15000
      // The token is read on every request, so one stored after construction is used at once.
      connection.setRequestProperty("Authorization", "Bearer " + preferences.getString("flutter.auth_token_key", ""))
      connection.setRequestProperty("Accept", "application/json")
      if (data != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        connection.outputStream.use { it.write(encode(data).toByteArray(Charsets.UTF_8)) }
      }
      // Integer division groups statuses by hundreds: 204 / 100 = 2 succeeds, while 304 and 404 do
      // not.
      if (connection.responseCode / 100 == 2)
        connection.inputStream.bufferedReader().use { it.readText() }
      else {
        Log.e(TAG, "$method $path: HTTP ${connection.responseCode}")
        "ERROR"
      }
    } catch (e: Exception) {
      Log.e(TAG, "$method $path: $e")
      "ERROR"
    } finally {
      // This runs after success, an error status and an exception alike; connection is still null
      // when building or opening the URL threw.
      connection?.disconnect()
    }
  }
}
