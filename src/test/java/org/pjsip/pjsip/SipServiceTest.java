/*
 * Robolectric tests that drive SipService through its intents, pjsua2 account callbacks and system
 * broadcasts, then check what comes out. That covers registration broadcasts, the call-screen
 * events a SipCallbackReceiver records, started services and activities, and audio, vibration and
 * foreground state. setUp stores a TLS account in the Flutter preferences and registers the
 * receiver. start creates the service and pauses its worker looper before the first command, so
 * background jobs run only when idle or idleFor advances them. Private service fields are reached
 * by reflection.
 */
package org.pjsip.pjsip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.bluetooth.BluetoothAudioRouter;
import org.pjsip.pjsip.call.view.CallActivity;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.zalvanix.unified.AppApplication;
import se.zalvanix.unified.SipSettings;
import se.zalvanix.unified.UnifiedFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
    /**
     * Java reaches the Kotlin companion functions through this instance, as in
     * NAMES.actionStart().
     */
    private static final SipConstants.Companion NAMES = SipConstants.Companion;
    /**
     * The SIP message the account parses for each ring. The ring test expects the From display
     * name and user as the caller's name and number, X-ChannelID "20 1" as channel id "201" and
     * X-GUID "ab-c d" as "ab-cd".
     */
    private static final String INVITE = "INVITE sip:100@10.0.0.2 SIP/2.0\r\n"
            + "From: \"Alice\" <sip:555@pbx.example>;tag=1\r\nTo: <sip:100@pbx.example>\r\n"
            + "X-ChannelID: 20 1\r\nX-GUID: ab-c d\r\n\r\n";

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<SipService> controller;
    private SipService service;
    /**
     * Each callback adds a short line such as "state 3", so tests check with contains rather than
     * by order.
     */
    private final List<String> screen = Collections.synchronizedList(new ArrayList<>());
    // What the call screen hears, through the receiver CallActivity extends
    private final SipCallbackReceiver receiver = new SipCallbackReceiver() {
        @Override public void onCallState(int callId) { screen.add("state " + callId); }
        @Override public void onCallMediaState(int callId) { screen.add("media " + callId); }
        @Override public void onSpeakerStateChanged(boolean on) { screen.add("speaker " + on); }
        @Override public void onBluetoothStateChanged(int state) { screen.add("bt " + state); }
        @Override public void onIncomingCall(int callId) { screen.add("incoming " + callId); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both shared instances are set to null before each test, so settings and the audio router
        // are not carried over from an earlier test.
        SipSettings.setInstance(null);
        BluetoothAudioRouter.setInstance(null);
        // This is the file that Flutter's shared_preferences plugin writes; its keys carry the
        // "flutter." prefix, as every key set here does.
        prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        prefs.edit().putString("flutter.sip_account_data", account("TLS"))
                .putString("flutter.sip_connection_method", "any").commit();
        // Registered here and unregistered in tearDown, so every test hears the call-screen
        // broadcasts from its start.
        receiver.register(app);
    }

    @After
    public void tearDown() {
        // Unregistering here pairs with the register in setUp.
        receiver.unregister(app);
        ((AppApplication) app).onAppForegrounded();
    }

    private static String account(String transport) {
        // Account 7 with user 100 on port 5061; only the transport varies, and the start test
        // swaps the user to 200.
        return "{\"pbx_account_id\":7,\"hostname\":\"pbx.example\",\"port\":5061,\"username\":\"100\","
                + "\"password\":\"pw\",\"srtp\":\"no\",\"transport\":\"" + transport + "\"}";
    }

    private Intent action(String action) {
        return new Intent(app, SipService.class).setAction(action);
    }

    private void start(Intent intent) {
        controller = Robolectric.buildService(SipService.class, intent).create();
        service = controller.get();
        // The worker runs its jobs only when the test idles it
        shadowOf(worker()).pause();
        // Pausing before the first command keeps the jobs it queues on the worker until idle runs
        // them.
        controller.startCommand(0, 1);
        idle();
    }

    private void command(Intent intent) {
        // Later commands go straight to onStartCommand with start id 2, on the service that start
        // built.
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    private Looper worker() {
        // The service's private handler field; its looper is the worker thread whose jobs the
        // tests step through.
        return ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
    }

    private void idle() {
        // Two rounds let a job on either looper post work to the other and still have it run; the
        // final main idle delivers whatever the last worker round posted.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(worker()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SipAccount sipAccount() {
        return ReflectionHelpers.getField(service, "account");
    }

    private int lastRegistration() {
        // -2 means no registration broadcast was sent; each later one overwrites the value, so the
        // newest wins.
        int status = -2;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (NAMES.broadcastRegistrationState().equals(sent.getAction())) {
                status = sent.getIntExtra(NAMES.extraState(), -2);
            }
        }
        return status;
    }

    private void failRegistration() {
        OnRegStateParam prm = new OnRegStateParam();
        // A 408 request timeout is the failing code passed to the account's registration callback.
        prm.setCode(pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT);
        sipAccount().onRegState(prm);
    }

    private SipCall ring(int callId) {
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.setCallId(callId);
        // The whole INVITE text goes in as the received message, so the account reads the caller
        // and headers from it.
        prm.getRdata().setWholeMsg(INVITE);
        sipAccount().onIncomingCall(prm);
        idle();
        // Null when the account did not keep the call, as for the fifth ring.
        return sipAccount().getCallById(callId);
    }

    private void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // The active network gets the new transport, then the legacy connectivity broadcast tells
        // receivers to check it again.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void openedCallScreen() {
        // Takes the next started activity off Robolectric's queue, so each opened call screen is
        // checked once.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void voipPushStartsSoftphoneOnlyWhenEnabled() {
        UnifiedFirebaseMessagingService fcm =
                Robolectric.buildService(UnifiedFirebaseMessagingService.class).create().get();
        Bundle voip = new Bundle();
        voip.putString("action", "voip");
        prefs.edit().putBoolean("flutter.use_pj_sip", false).commit();
        fcm.onMessageReceived(new RemoteMessage(voip));
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putBoolean("flutter.use_pj_sip", true).commit();
        fcm.onMessageReceived(new RemoteMessage(voip));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SipService.class.getName(), started.getComponent().getClassName());
        start(started);
        assertEquals(1, lastRegistration());
    }

    @Test
    public void startRegistersStoredAccountThenStatusAndStop() throws Exception {
        start(action(NAMES.actionStart()));
        assertEquals(1, lastRegistration());
        SipMessage data = sipAccount().getAccountData();
        assertEquals("7", data.getAccountId());
        // TLS: the IPv4 TLS transport is made first (id 0) and the account uses it
        assertEquals(0, data.getTransportId());

        shadowOf(app).clearBroadcastIntents();
        command(action(NAMES.actionStatus()));
        assertEquals(1, lastRegistration());

        // A start with another account replaces the one in use
        SipMessage other = SipMessage.CREATOR.fromJson(new JSONObject(account("udp").replace("\"100\"", "\"200\"")));
        // The other account is the udp JSON with user 200, passed as the config extra.
        command(action(NAMES.actionStart()).putExtra(NAMES.extraConfig(), other));
        assertEquals("200", sipAccount().getAccountData().getUsername());
        assertEquals(1, lastRegistration());

        command(action(NAMES.actionStop()));
        assertTrue(shadowOf(service).isStoppedBySelf());
        Looper worker = worker();
        // The worker must run again so the teardown that destroy queues on it can finish. join
        // waits up to 5 s for its thread to end, and the main idle then delivers the final
        // unregistered state, -1.
        shadowOf(worker).unPause();
        controller.destroy();
        try {
            worker.getThread().join(5000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, lastRegistration());
    }

    @Test
    public void failedRegistrationAlternatesTransportsThenStops() {
        prefs.edit().putString("flutter.sip_account_data", account("udp")).commit();
        start(action(NAMES.actionStart()));
        SipMessage data = sipAccount().getAccountData();
        assertEquals(0, data.getTransportId());

        failRegistration();
        idle();
        assertEquals(1, data.getTransportId());
        assertTrue(data.getIpv6Enabled());
        assertEquals(1, lastRegistration());
        failRegistration();
        idle();
        assertEquals(0, data.getTransportId());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // Three failures before any retry has run: the retries are used up
        failRegistration();
        failRegistration();
        failRegistration();
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void wifiOnlyModeStopsSipOffWifi() {
        prefs.edit().putString("flutter.sip_connection_method", "wifi").commit();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        start(action(NAMES.actionStart()));
        assertEquals(1, lastRegistration());

        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        idle();
        assertEquals(-1, lastRegistration());
        assertFalse(shadowOf(service).isStoppedBySelf());

        network(NetworkCapabilities.TRANSPORT_WIFI);
        idle();
        assertEquals(1, lastRegistration());

        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        command(action(NAMES.actionStart()));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void incomingInviteRingsOpensCallScreenAndFifthCallIsBusy() {
        // Vibrate-when-ringing is on, so the ring vibrates as well as showing a foreground
        // notification and opening the call screen.
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        start(action(NAMES.actionStart()));
        SipCall call = ring(0);
        // Answered 180: still ringing in
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, call.getState());
        assertEquals("201", call.channelId);
        assertEquals("ab-cd", call.serverCallId);
        assertEquals("555", call.getCallInfo().getRemoteNumber());
        assertEquals("Alice", call.getCallInfo().getDisplayName());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        openedCallScreen();
        assertTrue(screen.contains("incoming 0"));

        // Calls 1 to 3 are kept beside call 0. The fifth ring returns null, the count stays at 4,
        // and the screen still gets a state event for call 4.
        for (int id = 1; id <= 3; id++) assertNotNull(ring(id));
        assertNull(ring(4));
        assertEquals(4, sipAccount().getCallCount());
        assertTrue(screen.contains("state 4"));
    }

    @Test
    public void hangUpEndsCallHandling() {
        start(action(NAMES.actionStart()));
        // This phone has no vibrate-when-ringing setting: the call still comes in, ringing alone
        SipCall call = ring(3);
        assertTrue(screen.contains("incoming 3"));
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // After answering, a TOGGLE_SPEAKER command turns the speaker on. The checks then find the
        // call confirmed with its confirm time set, and the state, media and speaker events heard.
        call.acceptIncoming();
        command(action(NAMES.actionToggleSpeaker()));
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, call.getState());
        assertNotNull(call.getConfirmedAtMillis());
        assertTrue(screen.containsAll(List.of("state 3", "media 3", "speaker true")));
        AudioManager audio = app.getSystemService(AudioManager.class);
        assertTrue(audio.isSpeakerphoneOn());

        ((AppApplication) app).onAppBackgrounded();
        // Hanging up with the app in the background removes the last call, leaves the foreground,
        // turns the speaker off, restores MODE_NORMAL and stops any vibration.
        call.hangUpCall();
        idle();
        assertFalse(sipAccount().hasCalls());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // With the app in the background and no call left, the service stops 5 s later
        assertFalse(shadowOf(service).isStoppedBySelf());
        shadowOf(worker()).idleFor(Duration.ofSeconds(5));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void incomingActionDialsNumberAndOpensCallScreen() {
        start(action(NAMES.actionStart()));
        // The INCOMING action with a number and display name leaves one call in CALLING state
        // whose details carry that number and name. The call is announced as incoming and the call
        // screen opens.
        command(action(NAMES.actionIncoming()).putExtra(NAMES.extraNumber(), "200")
                .putExtra(NAMES.extraDisplayName(), "Bob"));
        SipCall call = sipAccount().getCalls().get(0);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CALLING, call.getState());
        assertEquals("200", call.getCallInfo().getRemoteNumber());
        assertEquals("Bob", call.getCallInfo().getDisplayName());
        assertTrue(screen.contains("incoming " + call.getId()));
        openedCallScreen();
    }

    @Test
    public void bluetoothScoFollowsWantedStateAndTogglesOnlyWithHeadset() {
        start(action(NAMES.actionStart()));
        AudioManager audio = app.getSystemService(AudioManager.class);
        BluetoothAudioRouter router = BluetoothAudioRouter.getInstance();
        // With no headset, toggleBluetooth leaves the SCO target off.
        service.toggleBluetooth();
        assertFalse(router.getScoTargetOn());

        // A paired, enabled hands-free headset
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(headset));
        // With a bonded headset, an enabled adapter, the permission granted and SCO available off
        // call, the toggle now sets the target on.
        shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
        service.toggleBluetooth();
        assertTrue(router.getScoTargetOn());

        // A connected SCO state broadcast turns Bluetooth SCO on, sets the service's state to 1
        // and reaches the screen as "bt 1".
        app.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        idle();
        assertTrue(audio.isBluetoothScoOn());
        assertEquals(1, service.getScoState());
        assertTrue(screen.contains("bt 1"));

        // The headset's link dropping turns SCO off; since the target stays on, the link coming
        // back turns it on again.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertFalse(audio.isBluetoothScoOn());
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertTrue(audio.isBluetoothScoOn());
    }

    @Test
    public void scoTurnedOffBeforeTheLinkIsUpIsStopped() {
        int[] stops = {0};
        // The array counts stopBluetoothSco calls; the wrapper hands this AudioManager to the
        // router in place of the system one.
        AudioManager audio = new AudioManager(app) {
            @Override public void stopBluetoothSco() { stops[0]++; }
        };
        Context context = new ContextWrapper(app) {
            @Override public Object getSystemService(String name) {
                return Context.AUDIO_SERVICE.equals(name) ? audio : super.getSystemService(name);
            }
        };
        BluetoothAudioRouter router = new BluetoothAudioRouter(context, state -> { });
        router.init();
        // Turning SCO on and then off before any connected state broadcast still stops it exactly
        // once.
        router.setScoOn(true);
        router.setScoOn(false);
        assertEquals(1, stops[0]);
    }
}
