/*
 * Drives ApiHelper, the contact, call and queue managers and WebSocketManager against a PbxServer
 * started on loopback for each test. setUp clears the two singletons, starts the server from its
 * JSON data file and stores its URL and token in the Flutter preferences that the app code reads.
 * The helpers are only built after that, so each test talks to its own server. Results are checked
 * through listener callbacks and through server.state(), the server's JSON of calls, recorded
 * actions, requests and override.
 */
package se.zalvanix.unified.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.JsonObject
import java.nio.file.Paths
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import pbxstub.PbxServer
import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.ContactRecord
import se.zalvanix.unified.model.QueueInfo
import se.zalvanix.unified.model.UserInfo

/**
 * Call controls, transfer, live PBX state and the profile override through ApiHelper, the api
 * managers and WebSocketManager, against the PBX stand-in (stubs/pbxstub) on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class PbxApiTest {
  private val token = "test-token"
  /**
   * Channel names of the two calls in the server's data file; REST paths carry them URL-encoded,
   * with the slash as %2F.
   */
  private val ch1 = "PJSIP/1007-00000001"
  private val ch2 = "PJSIP/1007-00000002"
  private lateinit var server: PbxServer
  private lateinit var prefs: SharedPreferences

  private class Recorder : ChannelListener, EventListener {
    /**
     * Counts down once per loaded list, so await returns true only after users, contacts, queues
     * and calls have all arrived.
     */
    val loaded = CountDownLatch(4)
    var users: List<UserInfo> = emptyList()
    var contacts: List<ContactRecord> = emptyList()
    var queues: List<QueueInfo> = emptyList()
    var calls: List<CallState> = emptyList()
    /**
     * The blocking queues let the test wait, with a timeout, for each pushed event in arrival
     * order.
     */
    val callEvents = LinkedBlockingQueue<List<CallState>>()
    val queueEvents = LinkedBlockingQueue<QueueInfo>()
    val statusEvents = LinkedBlockingQueue<String>()

    override fun onContactsLoaded(list: List<ContactRecord>) { contacts = list; loaded.countDown() }
    override fun onUsersLoaded(list: List<UserInfo>) { users = list; loaded.countDown() }
    override fun onQueuesLoaded(list: List<QueueInfo>) { queues = list; loaded.countDown() }
    override fun onCallsLoaded(list: List<CallState>) { calls = list; loaded.countDown() }
    override fun onTransferDirect(number: String) {}
    override fun onTransferAttended(number: String) {}
    override fun onPutOnWait(userId: String) {}
    override fun onDigit(digit: String) {}
    override fun onUserStatus(userId: String, status: String) { statusEvents.add("$userId=$status") }
    override fun onQueueUpdate(queueInfo: QueueInfo) { queueEvents.add(queueInfo) }
    override fun onCallsUpdate(list: List<CallState>) { callEvents.add(list) }
  }

  @Before
  fun setUp() {
    resetSingletons()
    server = PbxServer(Paths.get("stubs/pbxstub/pbx-data.json"), token)
    // start() returns the port it listens on; the REST and socket base URLs both use it.
    val url = "http://127.0.0.1:${server.start()}"
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    prefs.edit().putString("flutter.api_base_url", url).putString("flutter.socket_base_url", url)
      .putString("flutter.auth_token_key", token).commit()
  }

  @After
  fun tearDown() {
    server.stop()
    resetSingletons()
  }

  private fun resetSingletons() {
    // Both classes keep a private static instance field, and nulling it makes the next getInstance
    // or getOrCreate build a fresh one from the current preferences; only WebSocketManager's old
    // instance is disconnected first.
    for (type in listOf(ApiHelper::class.java, WebSocketManager::class.java)) {
      val field = type.getDeclaredField("instance")
      field.isAccessible = true
      (field.get(null) as? WebSocketManager)?.disconnect()
      field.set(null, null)
    }
  }

  private fun api() = ApiHelper.FACTORY.getOrCreate(RuntimeEnvironment.getApplication(), "service.example", prefs)

  private fun call(id: String): JsonObject? = server.state().getAsJsonObject("calls").getAsJsonObject(id)

  /**
   * Each recorded action becomes its values joined by spaces in key order, so a hold on ch1 reads
   * "hold PJSIP/1007-00000001".
   */
  private fun actions(): List<String> = server.state().getAsJsonArray("actions").map {
    val a = it.asJsonObject
    a.keySet().joinToString(" ") { key -> a.get(key).asString }
  }

  @Test
  fun usersCallsContactsAndQueuesLoadThroughTheManagers() {
    val recorder = Recorder()
    val api = api()
    val contacts = ContactApiManager(recorder, api)
    contacts.getUsersFromApi()
    contacts.getContactsFromApi()
    CallsApiManager(recorder, api).getCalls()
    QueuesApiManager(recorder, api).getQueuesFromApi()
    assertTrue(recorder.loaded.await(10, TimeUnit.SECONDS))

    // sorted by name, then surname; the user without id is skipped
    assertEquals(listOf("9", "7", "12"), recorder.users.map { it.id })
    assertEquals("2", recorder.users[1].status)
    assertEquals(listOf("Apotek Hjartat", "Kund Karlsson", "Volvo Service"), recorder.contacts.map { it.name })
    // Pairs of queue number and available members, in the order the manager reports them.
    assertEquals(listOf("803" to 2L, "804" to 1L), recorder.queues.map { it.queueNumber to it.memberAvailable })
    // Destructuring takes the first two calls: ch1's call is active, and ch2's is on hold with
    // user 12 as its remote party.
    val (first, second) = recorder.calls
    assertEquals("1700000000.101", first.callId)
    assertEquals(ch1, first.channelId)
    assertEquals(0, first.pjsipCallId)
    assertEquals("5", first.accountId)
    assertEquals("Kund Karlsson", first.remoteNamesJoined)
    assertFalse(first.isOnHold)
    assertTrue(second.isOnHold)
    assertEquals(listOf("12"), second.remoteUserIds)
  }

  @Test
  fun callActionsAndProfileOverrideChangeTheServerState() = runBlocking<Unit> {
    val api = api()
    val calls = CallsApiManager(Recorder(), api)

    assertTrue(calls.toggleHold(true, ch1))
    assertTrue(call("1700000000.101")!!.has("hold"))
    assertTrue(calls.toggleHold(false, ch2))
    assertFalse(call("1700000000.102")!!.has("hold"))

    assertTrue(calls.startRecording(ch1))
    // The recording id is read from the server, because stopRecording takes that id rather than
    // the channel.
    val recordingId = call("1700000000.101")!!.getAsJsonObject("recording").get("id").asString
    assertTrue(calls.stopRecording(recordingId))
    assertFalse(call("1700000000.101")!!.has("recording"))

    calls.sendDigit(ch1, "5")
    assertTrue(calls.putCallOnWait(ch2, "12"))

    // transferCall(true, …) starts an attended transfer to 1012; attendedTransfer(false) cancels
    // it, and attendedTransfer(true) confirms it, which removes the call from the server.
    assertTrue(calls.transferCall(true, ch1, "1012"))
    assertEquals("1012", call("1700000000.101")!!.getAsJsonObject("atxfer").get("extension_called").asString)
    assertTrue(calls.attendedTransfer(false, ch1))
    assertFalse(call("1700000000.101")!!.has("atxfer"))
    assertTrue(calls.attendedTransfer(true, ch1))
    assertEquals(null, call("1700000000.101"))
    // transferCall(false, …) transfers ch2 directly to 803, which also ends its call, leaving no
    // calls at all.
    assertTrue(calls.transferCall(false, ch2, "803"))
    assertEquals(0, server.state().getAsJsonObject("calls").size())
    // an action on a channel the server does not know is answered 404: reported as failure
    assertFalse(calls.toggleHold(true, ch1))

    api.setOverride("3")
    assertEquals("3", server.state().get("override").asString)
    api.clearOverride()
    assertFalse(server.state().has("override"))

    // The action log lists every accepted write in order, with clearOverride as override 0; the
    // refused hold on ch1 adds no entry.
    assertEquals(listOf("hold $ch1", "unhold $ch2", "record $ch1", "stoprecording $recordingId",
      "dtmf $ch1 5", "waiton $ch2 12", "atxfer $ch1 1012", "atxfercancel $ch1", "atxferconfirm $ch1",
      "transfer $ch2 803", "override 3", "override 0"), actions())
  }

  @Test
  fun writesReportFailureWithoutTokenOrServer() = runBlocking<Unit> {
    val api = api()
    val calls = CallsApiManager(Recorder(), api)
    suspend fun allWrites() = listOf(
      calls.toggleHold(true, ch1), calls.toggleHold(false, ch2), calls.startRecording(ch1),
      calls.stopRecording("1"), calls.putCallOnWait(ch1, "12"), calls.transferCall(false, ch1, "803"),
      calls.transferCall(true, ch1, "803"), calls.attendedTransfer(true, ch1),
      calls.attendedTransfer(false, ch1))

    // no token stored: every write reports failure and nothing is sent
    prefs.edit().remove("flutter.auth_token_key").commit()
    assertFalse(api.isConnected())
    assertEquals(List(9) { false }, allWrites())
    calls.sendDigit(ch1, "5")
    api.setOverride("3")
    api.clearOverride()
    // The server logs every request it receives, so an empty log shows that none of these calls
    // sent anything.
    assertEquals(0, server.state().getAsJsonArray("requests").size())

    // a token the server refuses
    prefs.edit().putString("flutter.auth_token_key", "wrong").commit()
    assertFalse(calls.toggleHold(true, ch1))
    // Each request log entry is method, path and status; the refused token gets 401 and toggleHold
    // returns false.
    assertEquals("POST /user/calls/PJSIP%2F1007-00000001/hold 401", server.state().getAsJsonArray("requests")[0].asString)

    // server down: writes fail, reads give empty lists
    prefs.edit().putString("flutter.auth_token_key", token).commit()
    server.stop()
    assertEquals(List(9) { false }, allWrites())
    // With the server stopped, the reads return empty lists instead of throwing, so their sizes
    // sum to 0.
    assertEquals(0, api.getCalls().size + api.getUsers().size + api.getContacts().size + api.getQueues().size)
  }

  @Test
  fun websocketAuthenticatesAndItsEventsReachTheListener() {
    val recorder = Recorder()
    val socket = WebSocketManager.getInstance(prefs)!!
    socket.setEventListener(recorder)
    socket.connect()

    // After connecting, the socket receives the current calls, the two queues and three user
    // statuses; each kind is checked in arrival order.
    val calls = recorder.callEvents.poll(10, TimeUnit.SECONDS)!!
    assertEquals(listOf(ch1, ch2), calls.map { it.channelId })
    assertEquals(listOf(false, true), calls.map { it.isOnHold })
    val queue = recorder.queueEvents.poll(5, TimeUnit.SECONDS)!!
    assertEquals("803" to 4L, queue.queueNumber to queue.memberTotal)
    assertEquals("804", recorder.queueEvents.poll(5, TimeUnit.SECONDS)!!.queueNumber)
    assertEquals(listOf("12=1", "7=2", "9=1"), List(3) { recorder.statusEvents.poll(5, TimeUnit.SECONDS) })

    // a change of the calls is pushed as a usercalls event
    assertTrue(runBlocking { CallsApiManager(recorder, api()).startRecording(ch2) })
    // Starting a recording through REST makes the server push a usercalls update in which only
    // ch2's call reports a recording.
    val update = recorder.callEvents.poll(10, TimeUnit.SECONDS)!!
    assertEquals(listOf(false, true), update.map { it.hasRecording() })
    socket.disconnect()
  }

  @Test
  fun websocketConnectsOnceTheGatewayIsUpAfterAFailedConnect() {
    val port = prefs.getString("flutter.socket_base_url", null)!!.substringAfterLast(':').toInt()
    server.stop()
    val recorder = Recorder()
    val socket = WebSocketManager.getInstance(prefs)!!
    socket.setEventListener(recorder)
    socket.connect()
    val deadline = System.currentTimeMillis() + 5000
    // Waits in 20 ms steps, for at most 5 s, until WebSocketManager has logged its failed connect,
    // so the retry below follows a real failure.
    while (ShadowLog.getLogsForTag("WebSocketManager").none { it.msg.startsWith("WebSocket connect error") } &&
      System.currentTimeMillis() < deadline) Thread.sleep(20)

    // The server comes back on the same port so the URL in the preferences stays valid; a second
    // connect() then receives the calls.
    server.start(port)
    socket.connect()
    assertEquals(listOf(ch1, ch2), recorder.callEvents.poll(10, TimeUnit.SECONDS)?.map { it.channelId })
    socket.disconnect()
  }
}
