/*
 * Runs the in-call screen. It binds to SipService to get the live SIP calls, keeps them in a local
 * list that CallsAdapter shows, and switches the on-screen controls by the pjsip invite state of
 * the call held in currentCall. SIP events arrive through sipListener, while server-side calls,
 * users, contacts and queues arrive through the listener callbacks after onResume asks the API
 * managers and connects the web socket. syncSipCalls merges that server data into the SIP calls
 * and fills the channelId that hold, record, transfer and digit requests send. Network requests
 * run in GlobalScope coroutines on Dispatchers.IO, view changes are posted to Dispatchers.Main,
 * and a proximity reading of zero holds a screen-off wake lock while the activity is resumed.
 */
package org.pjsip.pjsip.call.view

import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import android.view.View
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
import android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.pjsip.pjsip.CallDetails
import org.pjsip.pjsip.SipCall
import org.pjsip.pjsip.SipCallbackReceiver
import org.pjsip.pjsip.SipService
import org.pjsip.pjsip.SipConstants
import org.pjsip.pjsua2.pjsip_inv_state
import se.zalvanix.telemontage.tacerto.R
import se.zalvanix.unified.MainActivity
import se.zalvanix.unified.api.ApiHelper
import se.zalvanix.unified.api.CallsApiManager
import se.zalvanix.unified.api.ChannelListener
import se.zalvanix.unified.api.ContactApiManager
import se.zalvanix.unified.api.EventListener
import se.zalvanix.unified.api.QueuesApiManager
import se.zalvanix.unified.api.WebSocketManager
import se.zalvanix.unified.model.CallState
import se.zalvanix.unified.model.ContactRecord
import se.zalvanix.unified.model.QueueInfo
import se.zalvanix.unified.model.UserInfo
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

/**
 * The on… overrides further down answer these interfaces. The activity passes itself as the
 * listener to the transfer fragments, the dial pad and the web socket manager.
 */
class CallActivity : AppCompatActivity(), ChannelListener, EventListener, SensorEventListener {

    private lateinit var preferences: SharedPreferences
    private lateinit var contactApiManager: ContactApiManager
    private lateinit var callsApiManager: CallsApiManager
    private lateinit var queuesApiManager: QueuesApiManager
    private lateinit var apiHelper: ApiHelper
    /**
     * Obtained in onCreate. onResume connects it and sets this activity as its event listener, and
     * onPause disconnects it.
     */
    private var webSocketManager: WebSocketManager? = null

    private val tag = SipConstants.tagPrefix() + CallActivity::class.java.simpleName

    private lateinit var callsAdapter: CallsAdapter
    /**
     * Created once by showTransferDialog and then reused. It is dismissed on pause, on stop and
     * after each transfer or put-on-wait choice.
     */
    private var transferDialog: TransferDialogFragment? = null
    /**
     * The call whose caller details and controls fill the top of the screen. It stays null until
     * refreshCalls, onIncomingCall or handleCallState picks a call.
     */
    private var currentCall : SipCall? = null
    private var sipService : SipService? = null
    /**
     * Local mirror of the service's calls. The adapter always receives a copy made with toList(),
     * never this mutable list itself.
     */
    private val calls = ArrayList<SipCall>()
    /**
     * -1 hides the Bluetooth button, 1 shows the blue icon, and any other value shows the disabled
     * icon. The value comes from getScoState or from onBluetoothStateChanged.
     */
    private var btState  = 0
    /**
     * One flag for the whole screen. toggleMute writes its inverse to every listed call before
     * flipping it.
     */
    private var muted = false
    private lateinit var sensorManager: SensorManager
    /**
     * Created in onCreate only on Lollipop and later. onPause and onResume use it behind the same
     * version check.
     */
    private lateinit var proximityWakeLock: PowerManager.WakeLock
    private val callsLock = ReentrantLock()
    private val presenceLock = ReentrantLock()
    private val contactsLock = ReentrantLock()
    private val queuesLock = ReentrantLock()
    /**
     * Server call states. Each onCallsLoaded or onCallsUpdate replaces the whole list, and
     * syncSipCalls reads it.
     */
    private val callInfos = ArrayList<CallState>()
    /**
     * setupFragments hands these same list objects to the transfer fragments. The load callbacks
     * clear and refill them in place rather than assigning new lists.
     */
    private val presences = ArrayList<UserInfo>()
    private val contacts = ArrayList<ContactRecord>()
    private val queues = ArrayList<QueueInfo>()
    /**
     * Transfer pages in the order users, queues, dial pad. The whole list is passed to
     * TransferDialogFragment.
     */
    private val fragments = ArrayList<Fragment>()

    //View
    private lateinit var currentCallTitleText: TextView
    private lateinit var currentCallNameText: TextView
    private lateinit var currentCallNumberText: TextView
    private lateinit var hangupAnswerLayout: LinearLayout
    private lateinit var hangupCardView: CardView
    private lateinit var answerCardView: CardView
    private lateinit var callButtonsLayout: LinearLayout

    private lateinit var transferAttendedLayout: RelativeLayout
    private lateinit var transferLayout: LinearLayout
    private lateinit var transferConfirmButton: Button
    private lateinit var transferCancelButton: Button

    private lateinit var holdLayout: LinearLayout
    private lateinit var recordLayout: LinearLayout
    private lateinit var holdImageView: ImageView
    private lateinit var holdTextView: TextView
    private lateinit var recordImageView: ImageView
    private lateinit var recordTextView: TextView

    private lateinit var callListView: ListView
    private lateinit var homeButton: ImageButton
    private lateinit var btButton: ImageButton
    private lateinit var muteLayout: LinearLayout
    private lateinit var dialPadLayout: LinearLayout
    private lateinit var muteImageView: ImageView
    private lateinit var speakerLayout: LinearLayout
    private lateinit var speakerImageView: ImageView

    /**
     * Non-null only while the duration ticker runs. startTimer checks this, so a second call does
     * not start a second timer.
     */
    private var updateTimer : Timer? = null

    /**
     * Forwards service callbacks into the activity. onStart registers it, and onStop and onDestroy
     * unregister it.
     */
    private val sipListener = object : SipCallbackReceiver() {
        override fun onCallState(callId: Int) {
            handleCallState(callId)
        }

        // Media state changes are ignored on this screen.
        override fun onCallMediaState(callId: Int) {
        }

        override fun onSpeakerStateChanged(speakerOn: Boolean) {
            setSpeaker(speakerOn)
        }

        // Stores the new state first, because setBTButton reads btState to choose the icon.
        override fun onBluetoothStateChanged(state: Int) {
            btState = state
            setBTButton()
        }

        // The call is looked up in the service by id. When the service is not bound or the id is
        // unknown, the lookup gives null and nothing happens.
        override fun onIncomingCall(callId: Int) {
            val call = sipService?.getCall(callId)
            Log.i(tag, "onIncomingCall ${call?.id}")
            call?.let{
                addCall(call)
                // A new call takes over the screen only when no call is current. Otherwise it just
                // appears in the list.
                if(currentCall == null) {
                    call.autoAnswer = true
                    currentCall = call
                    updateCallUi(currentCall)
                }
            }
        }
    }
    /**
     * Service binding callbacks. A disconnect only drops the reference, and the local call list is
     * left as it is.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            Log.i(tag, "onServiceDisconnected")
            sipService = null
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            Log.i(tag, "onServiceConnected")
            // as? gives null for any other binder type. sipService then stays null, refreshCalls
            // sees an empty list, and the activity finishes.
            val binder = service as? SipService.LocalBinder
            sipService = binder?.getService()
            refreshCalls()
        }
    }

    private fun openMainActivity() {
        val mainActivity = Intent(this, MainActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one,
        // and removes the activities above it in its task.
        mainActivity.addFlags(FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP or FLAG_ACTIVITY_NEW_TASK)
        startActivity(mainActivity)
    }

    private fun showDialPad() {
        // A new bottom sheet is built on each tap and tagged with its class name. After a
        // re-creation the fragment factory set in onCreate rebuilds it.
        val dialPadFragment = DialPadBottomSheetFragment(this)
        dialPadFragment.show(supportFragmentManager,DialPadBottomSheetFragment::class.java.simpleName)
    }

    /**
     * The match is by id, so a null call gives index -1 and nothing changes. Removing the last
     * call finishes the activity. If the removed call was current, the first remaining call takes
     * over. Example: calls [A, B, C] with B current; removing B leaves [A, C], and A becomes
     * current with autoAnswer set.
     */
    @Synchronized private fun removeCall(call: SipCall?) {
       val index = calls.indexOfFirst {  call != null && it.id == call.id }
       if(index != -1) {
           calls.removeAt(index)
           if(calls.isEmpty()) {
               finish()
               return
           }
           if(currentCall?.id == call?.id) {
               calls[0].autoAnswer = true
               currentCall = calls[0]
               updateCallUi(currentCall)
           }
           callsAdapter.updateCalls(calls.toList())
       }
    }

    @Synchronized private fun setActiveCallUI() {
        GlobalScope.launch(Dispatchers.Main) {
            currentCallTitleText.visibility = View.VISIBLE
            updateCallerInfo()
            hangupCardView.visibility = View.VISIBLE
            answerCardView.visibility = View.GONE
            // startTimer does nothing if the ticker already runs. The first tick fires at once, so
            // the title shows the duration right away.
            startTimer()
            // Call buttons appear only once channelId is set, which syncSipCalls fills from the
            // server channelId. The API actions below all use that id.
            if(!currentCall?.channelId.isNullOrEmpty()) {
                callButtonsLayout.visibility = View.VISIBLE
                transferAttendedLayout.visibility = if(currentCall?.isTransferred == true)
                    View.VISIBLE else View.GONE
                updateHoldButton()
                updateRecordButton()
            } else {
                callButtonsLayout.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Only the button's icon and visibility change here. The Bluetooth state itself is switched
     * through sipService.toggleBluetooth.
     */
    @Synchronized private fun setBTButton() {
        Log.i(tag, "setBTButton: $btState")
        GlobalScope.launch(Dispatchers.Main) {
            if(btState == -1) {
                btButton.visibility = View.GONE
            } else {
                val drawable = if(btState == 1) {
                    ContextCompat.getDrawable(this@CallActivity,
                        R.drawable.ic_bluetooth_blue_24dp)
                } else {
                    ContextCompat.getDrawable(this@CallActivity,
                        R.drawable.ic_bluetooth_disabled_gray_24dp)
                }
                btButton.setImageDrawable(drawable)
                btButton.visibility = View.VISIBLE
            }
        }

    }

    /**
     * A held call shows the play icon and the resume label. Any other case, including a null call,
     * shows pause. It runs only inside setActiveCallUI's main-thread block.
     */
    private fun updateHoldButton() {
        val drawable = if (currentCall?.isHeld == true)
            ContextCompat.getDrawable(this, R.drawable.ic_play_arrow_white_24dp)
        else ContextCompat.getDrawable(this, R.drawable.ic_pause_white_24dp)
        holdImageView.setImageDrawable(drawable)
        holdTextView.text = getString(if(currentCall?.isHeld == true) R.string.resume
        else R.string.pause_call)
    }

    @Synchronized private fun setIncomingCallUI() {
        // The ticker is stopped before the label is written, so later ticks do not overwrite the
        // incoming-call title with a duration.
        stopTimer()
        GlobalScope.launch(Dispatchers.Main) {
            currentCallTitleText.text = getString(R.string.incoming_call)
            currentCallTitleText.visibility = View.VISIBLE
            updateCallerInfo()
            hangupCardView.visibility = View.VISIBLE
            answerCardView.visibility = View.VISIBLE
            callButtonsLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * The icon follows the muted field as it is when the main-thread block runs, not when this
     * method is called.
     */
    private fun setMuteButton() {
        GlobalScope.launch(Dispatchers.Main) {
            val drawable = if (muted)
                ContextCompat.getDrawable(this@CallActivity, R.drawable.ic_mic_off_white_24dp)
            else ContextCompat.getDrawable(this@CallActivity, R.drawable.ic_mic_white_24dp)
            muteImageView.setImageDrawable(drawable)
        }
    }

    @Synchronized private fun setOutgoingCallUI() {
        // As with incoming calls, the ticker stops so the calling label stays. The call buttons
        // stay hidden until the call is confirmed.
        stopTimer()
        GlobalScope.launch(Dispatchers.Main) {
            currentCallTitleText.text = getString(R.string.calling)
            currentCallTitleText.visibility = View.VISIBLE
            updateCallerInfo()
            hangupCardView.visibility = View.VISIBLE
            answerCardView.visibility = View.GONE
            callButtonsLayout.visibility = View.INVISIBLE
        }
    }

    /**
     * Example: isRecording true with no recordingId stored shows the red record icon and the start
     * label.
     */
    private fun updateRecordButton() {
        // Counts as recording only when the flag is true and a recordingId was stored.
        val recording =  currentCall?.isRecording == true &&
                currentCall?.recordingId.isNullOrEmpty() != true
        val drawable = ContextCompat.getDrawable(this,
            if (recording)
            R.drawable.ic_stop_white_24dp else R.drawable.ic_fiber_manual_record_red_24dp
        )
        recordImageView.setImageDrawable(drawable)
        recordTextView.text = getString(
            if(recording) R.string.record_stop
            else R.string.record_start)
    }

    private fun setSpeaker(speakerPhoneOn: Boolean) {
        // SetSpeakerCoroutine runs as the coroutine body on the main thread, with the flag and
        // this activity.
        GlobalScope.launch(
            Dispatchers.Main,
            block = SetSpeakerCoroutine(
                speakerPhoneOn,
                this
            )
        )
    }

    private fun setupFragments() {
        // Clearing first means a second call rebuilds the three pages instead of appending
        // duplicates.
        fragments.clear()
        fragments.add(TransferUsersFragment(presences, this))
        fragments.add(TransferQueuesFragment(queues, this))
        fragments.add(TransferDialPadFragment(this))
    }

    /**
     * Must run after setContentView and before any code touches the lateinit views. callsAdapter
     * is also created here, so addCall or removeCall before this point would throw.
     */
    private fun setupView() {
        callListView = findViewById(R.id.callActivityCallsListView)
        homeButton = findViewById(R.id.callActivityHomeButton)
        btButton = findViewById(R.id.callActivityBTButton)
        muteLayout = findViewById(R.id.callActivityMicButton)
        dialPadLayout = findViewById(R.id.dialPadLinearLayout)
        muteImageView = findViewById(R.id.callActivityMicButtonImageView)
        speakerLayout = findViewById(R.id.callActivitySpeakerButtonLayout)
        speakerImageView = findViewById(R.id.callActivitySpeakerButtonLayoutImageView)

        callButtonsLayout = findViewById(R.id.call_buttons_layout)

        currentCallNameText = findViewById(R.id.currentCallNameText)
        currentCallNumberText = findViewById(R.id.currentCallNumberText)
        hangupAnswerLayout = findViewById(R.id.hangupAnswerLayout)
        currentCallTitleText = findViewById(R.id.callViewTitleText)
        hangupCardView = findViewById(R.id.hangupCardView)
        answerCardView = findViewById(R.id.answerCardView)

        dialPadLayout.onClick {
            showDialPad()
        }

        transferAttendedLayout = findViewById(R.id.attended_transfer_view)
        transferCancelButton = findViewById(R.id.attended_cancel_button)
        transferCancelButton.setOnClickListener {
            confirmOrCancelAttended(false)
        }
        transferConfirmButton = findViewById(R.id.attended_confirm_button)
        transferConfirmButton.setOnClickListener {
            confirmOrCancelAttended(true)
        }

        transferLayout = findViewById(R.id.transferCallLinearLayout)
        transferLayout.setOnClickListener {
            showTransferDialog()
        }
        holdLayout = findViewById(R.id.holdCallLinearLayout)
        holdLayout.setOnClickListener {
            toggleHold()
        }
        holdImageView = findViewById(R.id.holdCallImageView)
        holdTextView = findViewById(R.id.holdCallTextView)

        recordLayout = findViewById(R.id.recordCallLinearLayout)
        recordLayout.setOnClickListener {
            startStopRecording()
        }
        recordImageView = findViewById(R.id.recordCallImageView)
        recordTextView = findViewById(R.id.recordCallTextView)

        homeButton.onClick {
            openMainActivity()
        }
        btButton.onClick {
            toggleBluetooth()
        }
        muteLayout.onClick {
            toggleMute()
        }
        speakerLayout.onClick {
            sipService?.toggleSpeaker()
        }
        // sipService is still null here, because binding starts in onResume. The speaker icon
        // therefore starts from false until onSpeakerStateChanged reports the real state.
        setSpeaker(sipService?.isSpeakerOn() == true)

        hangupCardView.setOnClickListener {
            // A missing current call counts as DISCONNECTED. An incoming call is declined, and any
            // other state is hung up.
            val state = currentCall?.state?: pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
            if(state ==  pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                currentCall?.declineIncoming()
            } else {
                currentCall?.hangUpCall()
            }
        }
        answerCardView.setOnClickListener {
            // Only an incoming call can be answered. After accepting it, every other call that is
            // not yet held is put on hold through the API.
            val state = currentCall?.state?: pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED
            if(state ==  pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
                currentCall?.acceptIncoming()
                holdOtherCalls()
            }
        }

        callsAdapter = CallsAdapter(this@CallActivity)
        callListView.adapter = callsAdapter
        callListView.setOnItemClickListener { _,_,i,_ ->
            if(i <= calls.size - 1) {
                val call = calls[i]
                if(currentCall?.id != call.id || currentCall == null) {
                    currentCall?.autoAnswer = false
                    call.autoAnswer = true
                    currentCall = call
                    updateCallUi(currentCall)
                } else if(currentCall != null) {
                    return@setOnItemClickListener
                }
                callsAdapter.updateCalls(calls.toList())
            }
        }
    }

    private fun showTransferDialog() {
        // The dialog is built from the fragments list the first time and kept for later taps.
        if(transferDialog == null) transferDialog = TransferDialogFragment(fragments)
        transferDialog?.show(supportFragmentManager, "TransferDialog")
    }

    /**
     * Error snackbar: error icon on the left, 14 sp text, 16 px padding beside the icon, and white
     * text on dark red. The callers run on IO coroutines and pass the view it is anchored to.
     */
    private fun showSnackbar(message: String, view: View) {
        val snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
        val group = snackbar.view
        val textView = group.findViewById<View>(R.id.snackbar_text) as TextView
        textView.setTextSize(14f)
        textView.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_error_outline_white_24dp, 0,0,0)
        textView.compoundDrawablePadding = 16
        snackbar.setTextColor(Color.WHITE)
        snackbar.setBackgroundTint(ContextCompat.getColor(this, R.color.dark_red))
        snackbar.show()
    }

    /**
     * Keeps only the layout flags and drops the hide, fullscreen and immersive flags, so the
     * system bars show again. onDestroy calls it.
     */
    private fun restoreSystemUi() {
        window.decorView.systemUiVisibility = (SYSTEM_UI_FLAG_LAYOUT_STABLE
                or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * The isHeld checks keep repeated near or far readings from acquiring twice or releasing an
     * unheld lock. The lock is taken with no timeout, so it is held until a far reading or
     * onPause.
     */
    private fun updateProximityWakeLock(near: Boolean) {
        if (near) {
            if (!proximityWakeLock.isHeld) {
                proximityWakeLock.acquire()
            }
        } else {
            if (proximityWakeLock.isHeld) {
                proximityWakeLock.release()
            }
        }
    }

    /**
     * No local flag is changed here. The button is redrawn by setActiveCallUI, for example after
     * syncSipCalls copies the server's recording state.
     */
    private fun startStopRecording() {
        GlobalScope.launch (Dispatchers.IO) {
            // A start is requested only when the flag is exactly false. A null currentCall falls
            // into the stop branch with an empty recording id.
            val mustStartRecording = currentCall?.isRecording == false
            val success =if(!mustStartRecording) {
                val recordingId = currentCall?.recordingId?: ""
                callsApiManager.stopRecording(recordingId)
            } else {
                val channelId = currentCall?.channelId?: ""
                callsApiManager.startRecording(channelId)
            }
            if(!success) showSnackbar(
                getString(if(!mustStartRecording) R.string.record_stop_failed_message
                else R.string.record_start_failed_message), recordLayout
            )
        }
    }

    /**
     * Ticks run on the Timer's own thread every 1000 ms, starting with no delay.
     */
    private fun startTimer() {
        if(updateTimer == null) {
            updateTimer = Timer()
            updateTimer?.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    updateCallDuration()
                }
            }, 0, 1000)
        }
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again. Clearing the field lets startTimer
     * create a new one.
     */
    private fun stopTimer() {
        updateTimer?.cancel()
        updateTimer = null
    }

    private fun toggleBluetooth() {
        sipService?.toggleBluetooth()
    }

    /**
     * A hold is requested only when isHeld is false, and any other case asks to resume. A null
     * call sends hold false with an empty channel id.
     */
    private fun toggleHold() {
        GlobalScope.launch(Dispatchers.IO) {
            val hold =  currentCall?.isHeld == false
            val channelId = currentCall?.channelId?: ""
            if(!callsApiManager.toggleHold(hold, channelId)) {
                // The failure message is chosen by reading isHeld again after the request returns.
                val messageId = if(currentCall?.isHeld == false) R.string.hold_call_failed_message else
                    R.string.unhold_call_failed_message
                showSnackbar(getString(messageId),recordLayout)
            }
        }
    }

    /**
     * Example: with muted false, every listed call gets muted = true, and then the flag becomes
     * true. A call added later is not touched.
     */
    private fun toggleMute() {
        calls.forEach { it.muted = !muted }
        muted = !muted
        setMuteButton()
    }

    /**
     * Unbinding is attempted only while a service reference exists. Any exception from
     * unbindService is ignored.
     */
    private fun unbindSipService() {
        sipService?.let {
            try {
                unbindService(serviceConnection)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs on the timer thread. The result is posted to the UI thread. Example: 3725 s gives hour
     * 1, minutes 2, seconds 5, shown as "01:02:05". 65 s gives "01:05". With no confirmedAtMillis
     * the reference is now, which shows "00:00".
     */
    private fun updateCallDuration() {
        val refTime = currentCall?.confirmedAtMillis ?: System.currentTimeMillis()
        val period = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - refTime)
        val hour = period / 3600
        val minutes = period % 3600 / 60
        val seconds = period % 60

        var timeText = ""
        if (hour > 0)
            timeText += (if (hour < 10) "0$hour" else "$hour") + ":"

        timeText += (if (minutes < 10) "0$minutes" else "$minutes") + ":"

        timeText += if (seconds < 10) "0$seconds" else "$seconds"
        runOnUiThread {
            currentCallTitleText.text = timeText
        }
    }

    /**
     * A disconnected or null-state call is removed. Incoming, calling and confirmed calls each get
     * their own layout. Any other state, such as early or connecting, leaves the screen unchanged.
     */
    private fun updateCallUi(call: SipCall?) {
        if(call != null) {
            when (call.state) {
                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                pjsip_inv_state.PJSIP_INV_STATE_NULL -> removeCall(call)
                pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> setIncomingCallUI()
                pjsip_inv_state.PJSIP_INV_STATE_CALLING -> setOutgoingCallUI()
                pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> setActiveCallUI()
            }
        }
    }

    /**
     * Duplicate ids are ignored, so repeated incoming notifications do not add the same call
     * twice.
     */
    @Synchronized private fun addCall(sipCall: SipCall?) {
        sipCall?.let {
            if(!calls.any { it.id == sipCall.id }) {
                calls.add(sipCall)
                callsAdapter.updateCalls(calls.toList())
            }
        }
    }

    /**
     * A null callInfo leaves both fields as they were. A transferred call with a called extension
     * shows only that extension. Otherwise, example: name "100" and number "100" show just "100"
     * in the name field, while name "Reception" and number "100" show both fields.
     */
    private fun updateCallerInfo() {
        val callInformation = currentCall?.callInfo
        if(callInformation != null) {
            if(currentCall?.isTransferred == true &&
                currentCall?.extensionCalled?.isNotEmpty() == true) {
                currentCallNumberText.visibility = View.GONE
                currentCallNameText.text = currentCall?.extensionCalled?: CallDetails.getUnknown()
                return
            }
            val nameFilled = callInformation.name.isNotEmpty()
            val callerNumber = callInformation.number
            val nameIsNumber = callerNumber.equals(callInformation.name, true)
            if(!nameFilled || nameIsNumber) {
                currentCallNumberText.visibility = View.GONE
                currentCallNameText.text = callerNumber
            } else {
                currentCallNumberText.text = callerNumber
                currentCallNumberText.visibility = View.VISIBLE
                currentCallNameText.text = callInformation.name
            }
        }
    }

    /**
     * Called on every resume, but it acts only while no service is bound. startService before
     * bindService keeps the service running after this activity unbinds. Any exception from
     * bindService is ignored.
     */
    private fun bindSipService() {
        if (sipService == null) {
            startService(Intent(this, SipService::class.java))
            try {
                bindService(Intent(this, SipService::class.java),
                    serviceConnection, BIND_AUTO_CREATE)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Both callers hold callsLock while this runs. It changes the shared SipCall objects directly,
     * so the service's copies see the new channel, hold and recording values.
     */
    private fun syncSipCalls() {
        callInfos.forEach {
            if(it.channelId.isEmpty()) return@forEach
            val call = calls.firstOrNull { c ->
                (c.id == it.pjsipCallId || c.serverCallId ==  it.callId) &&
                        c.account.accountData.accountId == it.accountId
            }
            // Entries without a channelId are skipped. A call matches on its pjsip id or on
            // serverCallId equal to the server callId, and only within the same account, so one
            // server entry never updates a call of another account.
            call?.let { call ->
                call.channelId = it.channelId
                call.serverCallId = it.callId
                call.held = it.isOnHold
                // recording and recordingId: true plus the recordingId when the server reports a
                // recording, false plus "" otherwise.
                if(it.hasRecording() && it.recordingId.isNotEmpty()) {
                    call.recording = true
                    call.recordingId = it.recordingId
                } else {
                    call.recording = false
                    call.recordingId = ""
                }
                if(it.isTransferred) {
                    call.transferred = true
                    call.extensionCalled = it.extensionCalled
                } else {
                    call.transferred = false
                    call.extensionCalled = ""
                }
                if(it.remoteNames.isNotEmpty()) call.callInfo?.name = it.remoteNamesJoined
                if(it.remoteNumbers.isNotEmpty()) {
                    call.callInfo?.number = it.remoteNumbersJoined
                }
                // Name fallback when the server sends no names: the first remote user id is looked
                // up in presences first, then in contacts. If neither has it, the name stays empty.
                if(call.callInfo?.name?.isEmpty() == true &&
                    it.remoteUserIds.isNotEmpty()) {
                    val id = it.remoteUserIds.first()
                    val info = presences.firstOrNull { g -> g.id == id }
                    if(info == null) {
                        val contact = contacts.firstOrNull { g -> g.id == id }
                        contact?.let {
                            call.callInfo?.name = it.name
                        }
                    } else call.callInfo?.name = "${info.name} ${info.surname}"
                }
                // Only a confirmed call that is current is redrawn, through setActiveCallUI, which
                // posts its own main-thread block.
                if(call.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    if(call.id == currentCall?.id) {
                        currentCall = call
                        GlobalScope.launch(Dispatchers.Main) {
                            setActiveCallUI()
                        }
                    }
                }
            }
        }
        // The adapter refresh is posted once after all entries are merged, whichever thread ran
        // the sync.
        GlobalScope.launch(Dispatchers.Main) {
            callsAdapter.updateCalls(calls.toList())
        }
    }

    /**
     * true confirms the attended transfer and false cancels it. Each outcome has its own failure
     * message.
     */
    private fun confirmOrCancelAttended(confirm: Boolean) {
        GlobalScope.launch(Dispatchers.IO) {
            val channelId = currentCall?.channelId?: ""
            if(!callsApiManager.attendedTransfer(confirm, channelId)) {
                showSnackbar(getString(if(confirm) R.string.transfer_call_failed else
                    R.string.attended_transfer_cancel_failed), transferLayout)
            }
        }
    }

    /**
     * Replaces the local list with the service's calls. A current call is picked only when none
     * exists, and only then are the mute and Bluetooth states read from the service. An empty list
     * finishes the activity before any sync. The server data already loaded is merged at the end.
     */
    @Synchronized private fun refreshCalls() {
        calls.clear()
        calls.addAll(sipService?.getCalls() ?: emptyList())
        if(currentCall == null && calls.isNotEmpty()) {
            currentCall = calls[0]
            updateCallUi(currentCall)
            muted = currentCall?.isMuted == true
            setMuteButton()
            btState = sipService?.getScoState()?: -1
            setBTButton()
        } else if(calls.isEmpty()) {
            finish()
            return
        }
        callsAdapter.updateCalls(calls.toList())
        // callInfos is replaced on the IO thread under callsLock, so the sync here holds it too.
        try {
            callsLock.lock()
            syncSipCalls()
        } finally {
            callsLock.unlock()
        }
    }

    @Synchronized private fun handleCallState(callId: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            synchronized(this@CallActivity) {
                val mCall = calls.firstOrNull { it.id == callId }
                if (mCall != null) {
                    Log.i(tag, "onCallState ${mCall.id} - ${mCall.state}")
                    when (mCall.state) {
                        pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                        pjsip_inv_state.PJSIP_INV_STATE_NULL -> {
                            sipService?.stopRingtone()
                            removeCall(mCall)
                            // Leaves the synchronized block so the removed call is not redrawn or
                            // passed to the adapter.
                            return@synchronized
                        }
                        pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED -> sipService?.stopRingtone()
                        pjsip_inv_state.PJSIP_INV_STATE_INCOMING -> sipService?.playRingingFeedback()
                    }
                    if (mCall.id == currentCall?.id) {
                        updateCallUi(mCall)
                    } else if (currentCall == null) {
                        mCall.autoAnswer = true
                        currentCall = mCall
                        updateCallUi(currentCall)

                    }
                    callsAdapter.updateCalls(calls.toList())
                }
            }
        }
    }

    private fun hideSystemUi() {
        // KitKat and later add the immersive sticky flags, so swiped-in bars hide again by
        // themselves. Older versions hide the bars without immersive mode.
        window.decorView.systemUiVisibility = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN or SYSTEM_UI_FLAG_IMMERSIVE or
                    SYSTEM_UI_FLAG_IMMERSIVE_STICKY else
            SYSTEM_UI_FLAG_LAYOUT_STABLE or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    SYSTEM_UI_FLAG_FULLSCREEN
    }

    private fun holdOtherCalls(){
        // Runs after acceptIncoming. The result of each hold request is not checked.
        GlobalScope.launch(Dispatchers.IO) {
            calls.forEach {
                // Calls already held and the current call are skipped. Each hold goes through the
                // API by channel id.
                if(it.isHeld || it.id == currentCall?.id) return@forEach
                callsApiManager.toggleHold(true, it.channelId)
            }
        }
    }

    /**
     * All three managers share one ApiHelper. They are lateinit, so this must run before onResume
     * uses them, which onCreate ensures.
     */
    private fun initApi() {
        apiHelper = ApiHelper.FACTORY.getOrCreate(this,
            "service.example", preferences)
        contactApiManager = ContactApiManager(this, apiHelper)
        callsApiManager = CallsApiManager(this, apiHelper)
        queuesApiManager = QueuesApiManager(this, apiHelper)
    }

    /**
     * Replaces the contact list under its lock. syncSipCalls reads it for the name fallback.
     */
    override fun onContactsLoaded(list: List<ContactRecord>) {
        try {
            contactsLock.lock()
            contacts.clear()
            contacts.addAll(list)
        } finally {
            contactsLock.unlock()
        }    }

    /**
     * The dialog is dismissed before the request, so it closes even when the transfer fails.
     */
    override fun onTransferDirect(number: String) {
        transferDialog?.dismiss()
        GlobalScope.launch(Dispatchers.IO) {
            val channelId = currentCall?.channelId?: ""
            // Direct transfer with the flag false. onTransferAttended runs the same request with
            // true.
            if(!callsApiManager.transferCall(false, channelId, number))
            showSnackbar(getString(R.string.transfer_call_failed), transferLayout)
            }
    }

    /**
     * Only the status of a known user changes, and unknown ids are ignored. The fragment update
     * sits in finally after the unlock, so it runs even if the lookup throws.
     */
    override fun onUserStatus(userId: String, status: String) {
        try {
            presenceLock.lock()
            val contact = presences.firstOrNull { it.id == userId }
            contact?.let {
                contact.status = status
            }
        } finally {
            presenceLock.unlock()
            fragments.filterIsInstance<TransferUsersFragment>().firstOrNull()?.updateUsers(presences)
        }
    }

    /**
     * Only the two member counts are copied onto the known queue. A queue not loaded yet is
     * ignored.
     */
    override fun onQueueUpdate(queueInfo: QueueInfo) {
        try {
            queuesLock.lock()
            val queue = queues.firstOrNull { it.id == queueInfo.id }
            queue?.let {
                queue.memberTotal = queueInfo.memberTotal
                queue.memberAvailable = queueInfo.memberAvailable
            }
        } finally {
            queuesLock.unlock()
            fragments.filterIsInstance<TransferQueuesFragment>().
            firstOrNull()?.updateQueues(queues)
        }
    }

    /**
     * The current call's channel and the chosen user id go to the API. A failure is shown against
     * the transfer button.
     */
    override fun onPutOnWait(userId: String) {
        transferDialog?.dismiss()
        GlobalScope.launch(Dispatchers.IO) {
            val channelId = currentCall?.channelId?: ""
            if(!callsApiManager.putCallOnWait(channelId, userId))
            showSnackbar(getString(R.string.put_call_on_wait_failed), transferLayout)
        }
    }

    override fun onDigit(digit: String) {
        GlobalScope.launch(Dispatchers.IO) {
            val channelId = currentCall?.channelId?: ""
            // Each digit is sent by channel id. The result is not checked.
            callsApiManager.sendDigit(channelId, digit)
        }
    }

    /**
     * Replaces the whole user list in place and then tells the users page to refresh.
     */
    override fun onUsersLoaded(list: List<UserInfo>) {
        try {
            presenceLock.lock()
            presences.clear()
            presences.addAll(list)
        } finally {
            presenceLock.unlock()
            fragments.filterIsInstance<TransferUsersFragment>().firstOrNull()?.updateUsers(presences)
        }
    }

    override fun onTransferAttended(number: String) {
        transferDialog?.dismiss()
        GlobalScope.launch(Dispatchers.IO) {
            val channelId = currentCall?.channelId?: ""
            if(!callsApiManager.transferCall(true, channelId, number))
                showSnackbar(getString(R.string.transfer_call_failed), transferLayout)
        }
     }

    /**
     * Replaces the queue list in place and then tells the queues page to refresh.
     */
    override fun onQueuesLoaded(list: List<QueueInfo>) {
        try {
            queuesLock.lock()
            queues.clear()
            queues.addAll(list)
        } finally {
            queuesLock.unlock()
            fragments.filterIsInstance<TransferQueuesFragment>().
            firstOrNull()?.updateQueues(queues)
        }
    }

    /**
     * Replace and merge happen under one hold of callsLock, so refreshCalls cannot sync a
     * half-filled list.
     */
    override fun onCallsLoaded(list: List<CallState>) {
        try {
            callsLock.lock()
            callInfos.clear()
            callInfos.addAll(list)
            syncSipCalls()
        } finally {
            callsLock.unlock()
        }
    }

    /**
     * An update carries the full list and is handled exactly like the first load.
     */
    override fun onCallsUpdate(list: List<CallState>) {
      onCallsLoaded(list)
    }

    /**
     * The fragment factory must be set before super.onCreate, because restored fragments are built
     * inside that call. Preferences, web socket and API come before the views. On O_MR1 and later
     * the lock-screen behaviour uses the activity methods, and older versions use window flags
     * that onDestroy clears again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Log.i(tag, "onCreate")
        // A dial pad that the system re-creates, after a rotation say, sends to this screen
        supportFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == DialPadBottomSheetFragment::class.java.name) DialPadBottomSheetFragment(this@CallActivity)
                else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        // This preferences file is shared by WebSocketManager and ApiHelper.
        preferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        webSocketManager = WebSocketManager.getInstance(preferences)
        initApi()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            keyguardManager.requestDismissKeyguard(this, null)
        } else {
            window.addFlags(FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON or FLAG_KEEP_SCREEN_ON or
                    FLAG_DISMISS_KEYGUARD)
        }
        setContentView(R.layout.call_activity)
        setupView()
        // Only a fresh start hides the bars here. On later focus changes onWindowFocusChanged
        // hides them again.
        if(savedInstanceState == null) {
            hideSystemUi()
        }

        setupFragments()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // The wake lock is tagged with the activity's local class name.
            proximityWakeLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, localClassName)
        }
    }

    /**
     * The window flags are cleared only on versions older than O_MR1, the same versions that set
     * them in onCreate.
     */
    override fun onDestroy() {
        Log.i(tag, "onDestroy")
        sipListener.unregister(this)
        stopTimer()
        unbindSipService()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            window.clearFlags(FLAG_SHOW_WHEN_LOCKED or FLAG_TURN_SCREEN_ON or FLAG_KEEP_SCREEN_ON or
                    FLAG_DISMISS_KEYGUARD)
        }
        restoreSystemUi()
        super.onDestroy()
    }

    /**
     * The socket closes while the screen is paused. The sensor listener is removed and a held wake
     * lock is released, so the screen is not left off.
     */
    override fun onPause() {
        super.onPause()
        webSocketManager?.disconnect()
        transferDialog?.dismiss()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sensorManager.unregisterListener(this)
            if (proximityWakeLock.isHeld) {
                proximityWakeLock.release()
            }
        }
    }

    /**
     * Bind is a no-op when already bound. With a live API connection, users, calls, contacts and
     * queues are requested in that order. The answers come back through the on…Loaded callbacks,
     * and the socket then connects with this activity as its listener.
     */
    override fun onResume() {
        super.onResume()
        bindSipService()
        GlobalScope.launch(Dispatchers.IO) {
            if(apiHelper.isConnected()) {
                contactApiManager.getUsersFromApi()
                callsApiManager.getCalls()
                contactApiManager.getContactsFromApi()
                queuesApiManager.getQueuesFromApi()
                webSocketManager?.connect()
                webSocketManager?.setEventListener(this@CallActivity)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL,
                    2
                )
            }
        }
    }

    /**
     * The first value is truncated to an int. Example: 0.0 or 0.5 gives 0, which counts as near
     * and takes the wake lock. 5.0 gives 5, which counts as far and releases it.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        Log.i(tag, "onSensorChanged ${event?.sensor?.type} - ${event?.values}")
        if (event?.sensor?.type == Sensor.TYPE_PROXIMITY) {
            updateProximityWakeLock(event.values?.get(0)?.toInt() == 0)
        }
    }

    /**
     * SIP callbacks reach this screen only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        sipListener.register(this)
    }

    override fun onStop() {
        super.onStop()
        sipListener.unregister(this)
        transferDialog?.dismiss()
    }

    /**
     * Dialogs and bottom sheets take focus away. Hiding the bars again when focus returns keeps
     * the screen fullscreen.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus) hideSystemUi()
    }
}
