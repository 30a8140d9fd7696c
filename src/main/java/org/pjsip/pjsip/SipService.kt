/*
 * Runs a pjsua2 SIP stack inside an Android service: it loads the native library, builds an
 * Endpoint with two transports, registers one SipAccount and reports registration, call and
 * audio-route changes to a CallListener. Start intents and network-type changes are handed to post
 * and reach startSip, which restarts or reuses the endpoint and then either re-registers the
 * existing account or creates one. Registration results return through onRegState, which retries
 * twice while alternating between the two transports and then stops the service. The started flag,
 * the account reference, registrationStatus, retryCount and retrying are shared by these paths,
 * and stopPjsip resets them together. Public methods such as playRingingFeedback, endCall and
 * toggleSpeaker let bound clients drive ringing, vibration, speakerphone and Bluetooth SCO
 * routing.
 */
package org.pjsip.pjsip

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import org.pjsip.pjsip.bluetooth.BluetoothAudioRouter
import org.pjsip.pjsip.call.view.CallActivity
import org.pjsip.pjsua2.AudDevManager
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pj_qos_type
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_state
import se.zalvanix.unified.AppApplication
import se.zalvanix.unified.NetworkChangeReceiver
import se.zalvanix.unified.SipSettings
import se.zalvanix.unified.getConnectionType

class SipService : BackgroundService(), SipConstants, BluetoothAudioRouter.BluetoothStateListener {
    // Audio and call routing objects
    private var audioManager: AudioManager? = null
    private var ringtone: Ringtone? = null
    private var ringtoneUri: Uri? = null
    private var vibrator: Vibrator? = null
    private var bluetoothRouter: BluetoothAudioRouter? = null
    private var mediaHandler: MediaHandler? = null

    // Service state
    private var started = false
    /**
     * Selects the transport for the next registration retry: true means transportId with IPv6
     * enabled, false means audioTransportId with IPv6 disabled; onRegState flips it on every
     * retry.
     */
    private var retrying = false
    /**
     * Account settings used by startPjsip and addAccount; replaced by the config extra of a start
     * intent, or loaded from SipSettings while still null.
     */
    private var sipConfig: SipMessage? = null

    // SIP objects
    private var account: SipAccount? = null
    private var notifier: CallListener? = null
    private var endpoint: Endpoint? = null
    private var sipSettings: SipSettings? = null

    // Constants
    private val tag = "${SipConstants.tagPrefix()}${SipService::class.java.simpleName}"
    private val channelId = "softphone_channel_id"
    private val channelName = "Softphone"
    private val binder = LocalBinder()

    // Transport ids and registration state
    private var audioTransportId = -1
    /**
     * Ids returned by transportCreate, or -1 while no endpoint exists; addAccount registers on
     * audioTransportId and retries alternate between the two ids.
     */
    private var transportId = -1
    /**
     * Registration retries left before onRegState stops the service; set back to 2 on a successful
     * registration and in stopPjsip.
     */
    private var retryCount = 2
    // -1: unregistered, 0: registering, 1: registered
    private var registrationStatus = -1

    // Vibration pattern
    private val vibratePattern = longArrayOf(0, 1000, 1000)

    /**
     * Lets a client bound in the same process reach the service instance directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): SipService = this@SipService
    }

    // Network change receiver instance
    private val networkListener = object : NetworkChangeReceiver() {
        // Empty types are ignored; leaving Wi-Fi in Wi-Fi-only mode stops the stack, while any
        // other change re-registers a started stack or starts it with the cached or stored config.
        override fun onNetworkTypeChanged(connectionType: String) {
            if (connectionType.isNotEmpty()) {
                if (connectionType != "WIFI"
                    && sipSettings?.getConnectionMethod() == "wifi"
                ) {
                    post { stopPjsipStatic() }
                } else {
                    if (started) {
                        try {
                            account?.setRegistration(true)
                        } catch (e: Exception) {
                            Log.e(tag, "startSip setRegistration: ${e.printStackTrace()}")
                            registrationStatus = -1
                        }
                    } else {
                        startSip(null)
                    }
                }
            }
        }
    }

    //region Service Lifecycle Methods
    override fun onBind(intent: Intent?): IBinder? = binder

    /**
     * Initialization is handed to post, the same path used for start commands and stops.
     */
    override fun onCreate() {
        super.onCreate()
        post { initialize() }
    }

    /**
     * The stack stop is queued with post, while the network receiver and Bluetooth router are
     * unregistered immediately.
     */
    override fun onDestroy() {
        post { stopPjsipFromService() }
        networkListener.unregister(this)
        bluetoothRouter?.unregister()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        post { handleAction(intent, this) }
        // With START_NOT_STICKY, a service killed by the system is not recreated until another
        // start intent arrives.
        return START_NOT_STICKY
    }
    //endregion


    //region Initialization Methods
    private fun initialize() {
        // Without the native library nothing else is set up and the service stops, so the audio,
        // settings and listener fields stay null and later ?. calls do nothing.
        if (loadNativeLibrary()) {
            createNotificationChannel()
            initCallController()
            // MediaHandler gets its own AudioManager lookup; the audioManager field is filled
            // afterwards.
            setMediaHandler(MediaHandler(this, getSystemService(AUDIO_SERVICE) as AudioManager))
            networkListener.register(this)
            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
            sipSettings = SipSettings.factory.getOrCreate(this)
            // The default ringtone is read once here, so a later change of the system default is
            // not used until initialize runs again.
            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
            vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            notifier = CallListener(this)
        } else stopService()
    }

    private fun loadSipConfig() {
        sipConfig = sipSettings?.getSipAccount()
    }

    private fun initCallController() {
        // The router is created only once, but register and init run on every call.
        if (bluetoothRouter == null) bluetoothRouter = BluetoothAudioRouter.Companion(null).init(this, this)
        bluetoothRouter?.register()
        bluetoothRouter?.init()
    }

    private fun loadNativeLibrary(): Boolean {
        // Returns false instead of throwing when pjsua2 cannot be linked, which lets initialize
        // stop the service.
        return try {
            System.loadLibrary("pjsua2")
            Log.i(tag, "PJSIP pjsua2 loaded")
            true
        } catch (e: UnsatisfiedLinkError) {
            Log.e(tag, "Error while loading PJSIP pjsua2 native library", e)
            false
        }
    }
    //endregion


    //region Action Handlers
    private fun handleAction(intent: Intent?, service: SipService) {
        // Null intents, null actions and unrecognized actions are ignored.
        intent ?: return
        val action = intent.action ?: return

        when (action) {
            SipConstants.actionStart() -> {
                // A missing extra gives null, which makes startSip fall back to the cached or
                // stored config.
                val sipMessage: SipMessage? = intent.getParcelableExtra(SipConstants.extraConfig())
                service.startSip(sipMessage)
            }

            SipConstants.actionStop() -> service.stopService()
            SipConstants.actionStatus() -> service.notifyRegistrationState()
            SipConstants.actionRegister() -> service.handleRegistrationRequest(intent)
            SipConstants.actionIncoming() -> service.handleIncomingCall(intent)
            SipConstants.actionToggleSpeaker() -> service.toggleSpeaker()
        }
    }

    private fun stopPjsipFromService() {
        stopPjsip()
    }

    private fun stopPjsipStatic() {
        stopPjsip()
    }
    //endregion


    //region PJSIP Management
    private fun startPjsip(): Boolean {
        // Returns false without touching the running endpoint when the stack is already started;
        // startSip ignores this result.
        if (started) return false

        return try {
            endpoint = Endpoint()
            endpoint?.libCreate()
            endpoint?.libRegisterThread(Thread.currentThread().name)
            val handler = Handler(Looper.getMainLooper())
            // pjsua2 requires threads it did not create to be registered before calling into it,
            // so the main thread is registered later through a main-looper post.
            handler.post { registerThread() }

            val config = EpConfig()
            // On Android P and later the long version code is cut to Int; an unknown package
            // yields -1, which then appears in the user agent.
            val versionCode = try {
                packageManager.getPackageInfo(packageName, 0).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) (it.longVersionCode).toInt() else it.versionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                -1
            }

            // Configure UA
            val libVersion = endpoint?.libVersion()
            Log.i("PJSIPVERSION", libVersion?.full.toString())
            // Example: version code 42 and username 1001 give "[Android: 42] - [Pjsua2: <full
            // version>] - [User: 1001]".
            config.uaConfig.apply {
                userAgent = "[Android: $versionCode] - [Pjsua2: ${endpoint?.libVersion()?.full}] - [User: ${sipConfig?.username}]"
                threadCnt = 2
            }

            // Configure media
            config.medConfig.apply {
                // Media uses an 8000 Hz clock rate and a 200 ms echo-canceller tail, with two
                // media worker threads.
                hasIoqueue = true
                clockRate = 8000
                quality = 4
                ecOptions = 1
                ecTailLen = 200
                threadCnt = 2
            }
            config.logConfig.apply {
                consoleLevel = 10
                level = 10
            }


            // Initialize endpoint
            endpoint?.libInit(config)
            // Transports are created between libInit and libStart, and their ids are kept for
            // addAccount and for retries.
            createTransport()
            endpoint?.libStart()

            Log.i(tag, "PJSIP Started")
            notifier?.onSipStateChanged(true)
            // started is set only after every step succeeded, so a failed start can be retried and
            // stopPjsip will not destroy a half-built endpoint; the failure path destroys it.
            started = true
            true
        } catch (e: Exception) {
            Log.e(tag, "PJSIP Failed to START: ${e.printStackTrace()}")
            // Teardown errors are swallowed so the start failure is still reported as false.
            runCatching { endpoint?.libDestroy(); endpoint?.delete() }
            started = false
            false
        }
    }


    private fun registerThread() {
        // Registers whichever thread runs this; startPjsip runs it on the main thread, and a
        // failure only prints the stack trace.
        try {
            endpoint?.libRegisterThread(Thread.currentThread().name)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun stopPjsip() {
        // No-op while stopped. The account is deleted before the library is destroyed, and the
        // flags and counters are reset only when both steps succeed, so an exception leaves
        // started true.
        if (!started) return
        try {
            removeAccount()
            endpoint?.libDestroy()
            endpoint?.delete()
            Log.i(tag, "PJSIP Stopped")
            started = false
            notifier?.onSipStateChanged(false)
            retryCount = 2
            registrationStatus = -1
            retrying = false
        } catch (e: Exception) {
            Log.e(tag, "PJSIP Failed to STOP: ${e.printStackTrace()}")
        }
    }

    private fun createTransport() {
        val transportConfig = TransportConfig()
        transportConfig.setQosType(pj_qos_type.PJ_QOS_TYPE_VOICE)
        // Defaults are port 5060 and TCP when no config is cached; only the exact values "tls" and
        // "udp" select other transports.
        transportConfig.setPort(sipConfig?.port ?: 5060L)

        val transportType = sipConfig?.getTransportLowerCase() ?: "tcp"

        // Each branch opens an IPv4 and an IPv6 transport on the same config: for TLS
        // audioTransportId is the IPv4 one, for UDP and TCP it is the IPv6 one; ?: -1 applies only
        // when no endpoint exists.
        when {
            transportType == "tls" -> {
                audioTransportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS6, transportConfig) ?: -1
            }
            transportType == "udp" -> {
                audioTransportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP6, transportConfig) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, transportConfig) ?: -1
            }
            else -> {
                audioTransportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP6, transportConfig) ?: -1
                transportId = endpoint?.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, transportConfig) ?: -1
            }
        }
    }
    //endregion


    //region Account Management
    private fun addAccount() {
        // Status is 0 while the account is being created and -1 if creation throws, and the result
        // is reported either way; with no config, -1 is reported and the service stops.
        sipConfig?.let { config ->
            registrationStatus = 0
            // The first registration goes over audioTransportId with IPv6 off; retries switch both
            // values through updateAccountConfig.
            config.ipv6Enabled = false
            config.transportId = audioTransportId
            account = SipAccount(this, config)

            try {
                account!!.createAccount()
                Log.i(tag, "addAccount Account created")
            } catch (e: Exception) {
                Log.e(tag, "addAccount FAIL: ${e.printStackTrace()}")
                registrationStatus = -1
            }
            notifier?.onRegistrationStateChanged(registrationStatus)
        } ?: run {
            registrationStatus = -1
            notifier?.onRegistrationStateChanged(-1)
            Log.e(tag, "addAccount Account data null")
            stopService()
        }
    }

    private fun removeAccount() {
        account?.let {
            // The reference is cleared even when delete fails, so startSip never reuses an account
            // of a destroyed library.
            account = null
            try {
                it.delete()
                Log.i(tag, "Account removed")
                // The -1 notification is sent only after a successful delete.
                notifier?.onRegistrationStateChanged(-1)
            } catch (e: Exception) {
                Log.e(tag, "Error while removing account ${e.message.toString()} \n ${e.printStackTrace()}")
            }
        }
    }
    //endregion


    //region Call Handling
    @SuppressLint("MissingPermission")
    private fun handleIncomingCall(intent: Intent?) {
        // Number and display name default to empty strings; account.dial supplies the call, and
        // nothing further happens when it returns null or no account exists.
        intent?.let {
            val number = it.getStringExtra(SipConstants.extraNumber()) ?: ""
            val displayName = it.getStringExtra(SipConstants.extraDisplayName()) ?: ""
            val call = account?.dial(number, displayName)

            call?.let { newCall ->
                notifier?.onIncomingCall(newCall.getId(), number)
                // The notification is shown without opening the activity, which startCallActivity
                // opens next; SCO is switched on only when the router reports Bluetooth usable.
                showCallNotification(newCall, false)
                startCallActivity()
                if (bluetoothRouter?.canUseBluetooth() == true) bluetoothRouter?.setScoOn(true)
            }
        }
    }

    /**
     * Unlike the incoming path, this opens CallActivity through showCallNotification and routes
     * audio to SCO when Bluetooth is usable.
     */
    fun onCallStarted(call: SipCall) {
        showCallNotification(call, true)
        if (bluetoothRouter?.canUseBluetooth() == true) bluetoothRouter?.setScoOn(true)
    }

    fun onRegState(accountId: Int, prm: OnRegStateParam) {
        val state = getPjsuaState()
        // Callbacks arriving while the library is absent or shutting down change nothing.
        if (state == pjsua_state.PJSUA_STATE_NULL || state == pjsua_state.PJSUA_STATE_CLOSING)
            return // If pjsua is NULL or closing, do not do any action.
        Log.i(tag, "onRegState: \n idUri: $accountId \n stateCode: ${prm.code}")
        Log.i(tag, "onRegState: SIP STATE: ${getPjsuaState()}")
        val expiration = prm.expiration
        var retry: Runnable? = null
        // Example starting from retryCount 2: the first failure leaves 1, status 0 and retrying
        // true, then retries over transportId with IPv6; the second leaves 0 and retrying false,
        // back on audioTransportId; the third posts a service stop with status -1.
        if (prm.getCode() != pjsip_status_code.PJSIP_SC_OK) {
            registrationStatus = -1
            if (retryCount > 0) {
                retryCount--
                registrationStatus = 0
                retrying = !retrying
                retry = Runnable { retryRegistration() }
            } else {
                retry = Runnable { stopServiceFromCallback() }
            }
            post(retry)
        } else {
            // Success restores the retry budget; an expiration of 0 means the registration was
            // removed, so the status becomes unregistered.
            retryCount = 2
            if (expiration > 0) {
                registrationStatus = 1
            } else {
                registrationStatus = -1
            }
        }
        // The listener gets the new status in both branches, including 0 while a retry is pending.
        notifyRegistrationState()
    }

    fun endCall() {
        // Call teardown runs in order: notification, media, SCO, ringing and vibration, then a
        // delayed check that may stop the idle service.
        stopForegroundNotification()
        mediaHandler?.release()
        bluetoothRouter?.setScoOn(false)
        stopRingtone()
        scheduleRegistrationCheck()
    }

    private fun stopServiceFromCallback() {
        stopService()
    }

    private fun startCallActivity() {
        val intent = Intent(this, CallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    /**
     * Shows the foreground call notification and optionally opens the call screen
     */
    private fun showCallNotification(call: SipCall, activity: Boolean) {
        val intent = Intent(this, CallActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call notification share one
        // PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder = NotificationCompat.Builder(this, channelId)
        builder.setSmallIcon(android.R.drawable.ic_menu_call)
        builder.setContentTitle(channelName)
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setCategory(NotificationCompat.CATEGORY_CALL)
        builder.setAutoCancel(true)
        builder.setOnlyAlertOnce(true)
        builder.setFullScreenIntent(pendingIntent, true)
        // A fixed notification id makes each call replace the same foreground notification instead
        // of adding another.
        startForeground(567431, builder.build())
        if (activity) startActivity(intent)
    }

    private fun stopForegroundNotification() {
        stopForeground(true)
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(channelId, channelName, importance)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    private fun stopService() {
        stopSelf()
    }
    //endregion


    //region Audio Control
    override fun onScoStateChanged(state: Int) {
        // Forwards the router's SCO state to the call listener unchanged.
        notifier?.onAudioRouteChanged(state)
    }

    fun toggleSpeaker() {
        // isActive is the new speakerphone state; with no AudioManager it is false and the
        // listener is only told false.
        val isActive = !(audioManager?.isSpeakerphoneOn ?: true)
        audioManager?.isSpeakerphoneOn = isActive
        // Speaker on uses MODE_NORMAL and speaker off MODE_IN_COMMUNICATION; turning the speaker
        // off with SCO connected switches SCO back on so audio returns to the headset.
        audioManager?.mode = if (isActive) AudioManager.MODE_NORMAL else AudioManager.MODE_IN_COMMUNICATION
        notifier?.onSpeakerStateChanged(audioManager?.isSpeakerphoneOn ?: false)
        if (!isActive && bluetoothRouter?.getScoState() == AudioManager.SCO_AUDIO_STATE_CONNECTED) bluetoothRouter?.setScoOn(true)
    }

    fun playRingingFeedback() {
        account?.let {
            // Outcomes: normal ringer with vibrate-when-ringing vibrates and rings only for a
            // single call; normal without it rings for one call and vibrates once for several;
            // vibrate mode always vibrates; silent mode vibrates once only when several calls
            // ring.
            val ringingCount = it.getRingingCallCount()
            // Nothing plays when no call is ringing.
            if (ringingCount <= 0) return

            val ringerMode = audioManager?.ringerMode
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                // A phone without the setting rings without vibrating.
                val vibrateWhenRinging = Settings.System.getInt(contentResolver, Settings.System.VIBRATE_WHEN_RINGING, 0)
                if (vibrateWhenRinging == 1) {
                    vibrate(ringingCount)
                    if (ringingCount > 1) return
                    startRingtone(ringingCount)
                    return
                } else if (ringingCount <= 1) {
                    startRingtone(ringingCount)
                    return
                }
            } else if (ringerMode != AudioManager.RINGER_MODE_VIBRATE && ringingCount <= 1) {
                return
            }
            vibrate(ringingCount)
        }
    }

    private fun startRingtone(count: Int) {
        try {
            ringtone = RingtoneManager.getRingtone(this, ringtoneUri)
            ringtone?.play()
        } catch (e: Exception) {
            Log.e(tag, "Error startRingTone: ${e.printStackTrace()}")
        }
    }

    /**
     * One ringing call repeats the 1 s on, 1 s off pattern from index 0 until cancelled; more
     * calls play it once. Amplitude -1 is the platform default amplitude.
     */
    private fun vibrate(count: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(
                if (count <= 1) VibrationEffect.createWaveform(vibratePattern, intArrayOf(-1, -1, -1), 0)
                else VibrationEffect.createWaveform(vibratePattern, -1)
            )
        } else {
            // Before Android O the same repeat rule is passed as the repeat index.
            vibrator?.vibrate(vibratePattern, if (count <= 1) 0 else -1)
        }
    }

    fun stopRingtone() {
        // Vibration is cancelled first, so it stops even if stopping the ringtone throws.
        vibrator?.cancel()
        try {
            if (ringtone?.isPlaying == true) {
                ringtone?.stop()
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    fun toggleBluetooth() {
        bluetoothRouter?.toggleSco()
    }
    //endregion


    //region Registration Handling
    private fun scheduleRegistrationCheck() {
        // Runs checkRegistration 5000 ms after the request.
        postDelayed({ checkRegistration() }, 5000)
    }

    private fun checkRegistration() {
        // The service stops only when the app is in the background and the account reports no
        // calls; with no account, hasCalls() gives null, which is not false, so the service keeps
        // running.
        if (AppApplication.isInBackground() && account?.hasCalls() == false) {
            stopService()
        }
    }

    private fun retryRegistration() {
        updateAccountConfig()
    }

    private fun updateAccountConfig() {
        account?.let {
            try {
                // Applies the transport choice described at retrying, then rebuilds the account
                // config and passes it to modify.
                it.accountData.transportId = if (retrying) transportId else audioTransportId
                account?.accountData?.ipv6Enabled = retrying
                account?.modify(account?.accountData?.createAccountConfig())
            } catch (e: Exception) {
                Log.e(tag, "Modify Account Fail ${e.printStackTrace()}")
            }
        }
    }

    private fun startSip(config: SipMessage?) {
        // In Wi-Fi-only mode a start off Wi-Fi only queues the stop.
        if (getConnectionType() != "WIFI" && sipSettings?.getConnectionMethod() == "wifi") {
            post { stopServiceFromCallback() }
            return
        }

        // A start while the library is closing is dropped rather than queued, so a later intent or
        // network change has to start it.
        if (getPjsuaState() == pjsua_state.PJSUA_STATE_CLOSING) {
            return  // If pjsua is closing, do not start now
        }

        // Use provided config or load from settings; a provided config replaces the cached one,
        // and the stack restarts so its transports and account use it.
        if (config != null) {
            // When the stack was running, stopPjsip also clears account, so addAccount builds a
            // new one from the new config.
            stopPjsip()
            sipConfig = config
        } else sipConfig ?: loadSipConfig()

        // Without any config the service stops; otherwise an existing account is re-registered
        // instead of recreated.
        if (sipConfig != null) {
            startPjsip()
            account?.let {
                try {
                    it.setRegistration(true)
                } catch (e: Exception) {
                    Log.e(tag, "startSip setRegistration: ${e.printStackTrace()}")
                    registrationStatus = -1
                }
            } ?: addAccount()
        } else stopService()
    }

    private fun handleRegistrationRequest(intent: Intent?) {
        intent?.let {
            val shouldRetry = it.getBooleanExtra(SipConstants.extraAutoRetry(), false)
            // Only the auto-retry extra schedules the background check; this method starts no
            // registration itself.
            if (shouldRetry) scheduleRegistrationCheck()
        }
    }

    private fun notifyRegistrationState() {
        notifier?.onRegistrationStateChanged(registrationStatus)
    }
    //endregion


    //region Helper Methods
    private fun getPjsuaState(): pjsua_state = endpoint?.libGetState() ?: pjsua_state.PJSUA_STATE_NULL
    //endregion


    //region Public Accessors
    fun getAudDevManager(): AudDevManager? = endpoint?.audDevManager()

    /**
     * Returns -1 when no Bluetooth router exists.
     */
    fun getScoState(): Int = bluetoothRouter?.getScoState() ?: -1

    fun getNotifier() = notifier

    /**
     * Returns null when no account exists.
     */
    fun getCall(id: Int): SipCall? = account?.getCallById(id)

    fun getCalls(): List<SipCall>? = account?.getCalls()

    fun getMediaHandler() = mediaHandler

    fun setMediaHandler(listener: MediaHandler?) {
        mediaHandler = listener
    }

    fun isSpeakerOn(): Boolean = audioManager?.isSpeakerphoneOn ?: false
    //endregion
}
