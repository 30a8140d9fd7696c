/*
 * Opens a websocket to an address built from a stored base URL and random server and session ids,
 * and sends an authenticate frame carrying the stored bearer token once the socket opens. After
 * that, text frames that begin with "a[" go to processEvent. processEvent picks a handler by
 * message type, and each handler passes parsed calls, queue info or user status to the registered
 * EventListener. The socket field is set only after the authenticate frame is sent, and it is
 * cleared on close, end or disconnect. Events that arrive before setEventListener is called are
 * parsed but go nowhere.
 */
package se.zalvanix.unified.api

import android.content.SharedPreferences
import android.util.Log
import com.koushikdutta.async.ByteBufferList
import com.koushikdutta.async.DataEmitter
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.WebSocket
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.QueueInfo

class WebSocketManager(private val preferences: SharedPreferences) {

    companion object {
        private var instance : WebSocketManager? = null

        /**
         * The preferences argument is used only by the first call that creates the instance; later
         * calls return that same object and ignore what they are passed.
         */
        fun getInstance(preferences: SharedPreferences) : WebSocketManager? {
            if (instance == null) {
                instance = WebSocketManager(preferences)
            }
            return instance
        }
    }

    private var socket: WebSocket? = null
    private var eventListener: EventListener? = null

    private val TAG = WebSocketManager::class.java.simpleName
    /**
     * Read once at construction, so changing the preference later does not change the URL of this
     * instance.
     */
    private val BASE_URL: String = preferences.getString("flutter.socket_base_url", null) ?: "https://socket-gateway.example"
    private var lock = ReentrantLock()
    /**
     * Both ids are generated once per instance, so every connect from the same object uses the
     * same socketUrl, shaped like BASE_URL/123/abcd_e9f/websocket.
     */
    private val serverId = generateServerId()
    private val sessionId = generateSessionId()
    private var socketUrl = "$BASE_URL/$serverId/$sessionId/websocket"

    fun connect() {
        // socket stays null until onSocketOpen has authenticated, so this check only skips the
        // call when an authenticated socket is already held.
        if (socket == null) {
            try {
                // tryLock returns false at once if another thread holds the lock, and the call
                // then does nothing; the lock covers only starting the request, not waiting for
                // its callback.
                if (lock.tryLock()) {
                    AsyncHttpClient.getDefaultInstance()
                        .websocket(socketUrl, emptyArray()) { ex, webSocket ->
                            onSocketOpen(ex, webSocket)
                        }
                    lock.unlock()
                    Log.i(TAG, "CONNECTED!")
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // the Unit returned by printStackTrace() is what gets logged
                Log.e(TAG, "websocket connect error: " + Unit)
            }
        }
    }

    fun disconnect() {
        try {
            if (lock.tryLock()) {
                socket?.close();
                socket = null;
                lock.unlock();
                Log.i(TAG, "DISCONNECTED!")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "websocket disconnect error: " + Unit)
        }

    }

    fun setEventListener(eventListener: EventListener) {
        this.eventListener = eventListener
    }

    /**
     * On success the sent text is an array holding one string, the serialized inner array
     * ["authenticate",{"authorization":"Bearer <token>"}].
     */
    private fun onSocketOpen(ex: Exception?, webSocket: WebSocket?) {
        if (ex != null) {
            ex.printStackTrace()
            Log.e(TAG, "WebSocket connect error: " + Unit)
        } else {
            val payload: JSONArray
            try {

                val authenticate = JSONArray()
                authenticate.put("authenticate")
                val auth = JSONObject()
                auth.put("authorization", "Bearer " + preferences.getString("flutter.auth_token_key", ""))
                authenticate.put(auth)

                payload = JSONArray()
                payload.put(authenticate.toString())

            } catch (e: JSONException) {
                e.printStackTrace()
                Log.e(TAG, "EXEPTION: " + Unit)
                webSocket!!.close()
                return
            }
            webSocket!!.send(payload.toString())
            // The socket is stored, and its callbacks are registered, only after the authenticate
            // frame has gone out.
            socket = webSocket
            webSocket.setClosedCallback { ex ->
                onSocketClosed(ex)
            }
            socket?.setEndCallback { ex ->
                onSocketEnded(ex)
            }
            socket?.setDataCallback { emitter, bb ->
                onFrame(emitter, bb)
            }
            socket?.setStringCallback { text ->
                onTextMessage(text)
            }
        }
    }

    private fun onSocketClosed(ex: Exception?) {
        var err: Unit? = null
        if(ex != null) {
            ex.printStackTrace()
            err = Unit
        }
        Log.e(TAG,"WebSocket CLOSED " + err)
        socket?.close()
        // Clearing the field lets the next connect open a fresh socket; onSocketEnded does the
        // same.
        socket = null
    }

    private fun onSocketEnded(ex: Exception?) {
        var err: Unit? = null
        if(ex != null) {
            ex.printStackTrace()
            err = Unit
        }
        Log.e(TAG,"WebSocket ENDED " + err)
        socket?.close()
        socket = null
    }

    private fun onFrame(emitter: DataEmitter, bb: ByteBufferList) {
    }

    private fun onTextMessage(message: String) {
        // Frames without this prefix are ignored.
        if(message.startsWith("a[")) {
            processEvent(message)
        }
    }

    // three random decimal digits
    private fun generateServerId(): String {
        var id: String = "";
        var i = 0
        do {
            // The loop condition is checked after the body, so the body runs for i = 0, 1 and 2,
            // and truncating Math.random() * 10 gives a digit from 0 to 9 each time.
            id += (Math.random() * 10).toInt()
        } while (++i <= 2)
        return id
    }

    // eight random characters from the alphabet below
    private fun generateSessionId(): String {
        val alphabet: String = "abcdefghijklmnopqrstuvwxyz0123456789_"
        var id: String = ""
        val random = SecureRandom()
        for(i in 0..7) {
            // nextInt(37) picks an index from 0 to 36, so every character of the 37-character
            // alphabet can be chosen.
            id += alphabet[random.nextInt(alphabet.length)]
        }
        return id
    }

    private fun processEvent(string: String) {
        try {
            // unescape the frame and cut out the inner JSON array
            val json = string.replace("\\", "").replace("\"\"", "\\\"\"")
            // For a frame shaped like a["[...]"] with its backslashes removed, index 3 is where
            // the inner array opens.
            val indexOfSqBracket = json.lastIndexOf(']')
            // Skips the first three characters of the frame and ends at its last ']'.
            val preparedJson = json.substring(3, indexOfSqBracket)
            val jsonArray = JSONArray(preparedJson)
            // Element 0 is the type and element 1 its payload object; if either is missing, the
            // call throws and the catch below logs it. Types are matched case-insensitively, and
            // unknown types are dropped.
            val messageType = jsonArray.getString(0)
            val jsonObject = jsonArray.getJSONObject(1)
            jsonObject?.let {
                when(messageType.toLowerCase(Locale.ENGLISH)) {
                    "usercalls" -> processCallsEvent(it)
                    "queue" -> processQueueEvent(it)
                    "userstatus" -> processUserStatusEvent(it)
                }
            }
        }
        catch (ex: Exception) {
            ex.printStackTrace()
            Log.e(TAG, "processApiEvent ERROR: " + Unit)
        }
    }

    private fun processCallsEvent(json: JSONObject) {
        val calls: ArrayList<CallState> = arrayListOf()
        // The listener is called even when "calls" is missing or empty, with an empty list, and a
        // parse error part way through still delivers the CallStates built before it. Each key of
        // "calls" becomes the first argument of one CallState.
        if(json.has("calls") && json["calls"].toString() != "[]") {
            try {
                val callsObject: JSONObject = json.getJSONObject("calls")
                val keys = callsObject.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val data = callsObject.getJSONObject(key)
                    val callState = CallState(key, data)
                    calls.add(callState)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, "processCallsEvent ERROR: " + Unit)
            }
        }
        eventListener?.onCallsUpdate(calls)
    }

    @Synchronized private fun processQueueEvent(jsonObject: JSONObject) {
        try {
            val data = jsonObject.getJSONObject("queue")
            val info = QueueInfo(data)
            eventListener?.onQueueUpdate(info)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "processQueueMessage ERROR: " + Unit)
        }
    }

    private fun processUserStatusEvent(json: JSONObject) {
        var userId = ""
        // isNull is true both for a missing key and for a JSON null, and the update is sent only
        // when both values are non-blank.
        if(!json.isNull("pbx_user_id")) {
            userId = json.opt("pbx_user_id")?.toString() ?: ""
        }
        var status = ""
        if(!json.isNull("status")) {
            status = json.opt("status")?.toString() ?: ""
        }
        if(!userId.isBlank() && !status.isBlank())
            eventListener?.onUserStatus(userId, status)
    }
}
