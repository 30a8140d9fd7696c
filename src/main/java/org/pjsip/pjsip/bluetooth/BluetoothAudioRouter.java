/*
 * Routes call audio to a Bluetooth headset over SCO through the platform AudioManager. One shared
 * instance is made and prepared by Companion.init, which also runs init() to fetch the
 * AudioManager and default adapter; until then canUseBluetooth returns false and every
 * AudioManager call is skipped. register() attaches two receivers: the SCO receiver re-applies the
 * wanted route flag, records the link state and passes it to the listener, and the device receiver
 * reacts to ACL connects and disconnects. setScoOn and toggleSco set the wanted state in
 * scoTargetOn, which both receivers read, so the two sides share that field and scoConnected.
 */
package org.pjsip.pjsip.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import kotlin.Unit;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.pjsip.pjsip.SipConstants;

import java.util.Set;

public final class BluetoothAudioRouter {
    /**
     * Process-wide instance, written only through setInstance, which Companion.init calls the
     * first time it runs.
     */
    private static BluetoothAudioRouter instance;
    public static final Companion Companion = new Companion(null);
    private AudioManager audioManager;
    private final BluetoothStateListener listener;
    private BluetoothAdapter mBluetoothAdapter;
    private final String tag;
    private final Context context;
    private final BroadcastReceiver deviceReceiver;
    private final BroadcastReceiver scoReceiver;
    /**
     * Guards register and unregister so each receiver is registered at most once and
     * unregisterReceiver is not called on a receiver that was never registered.
     */
    private boolean receiversRegistered;
    /**
     * Last raw EXTRA_SCO_AUDIO_STATE value seen, or -1 when a broadcast lacked the extra; 0 before
     * any broadcast.
     */
    private int scoState;
    /**
     * True only while the last SCO broadcast reported SCO_AUDIO_STATE_CONNECTED; setScoOn compares
     * the wanted state against it to decide whether a start or stop request is needed.
     */
    private boolean scoConnected;
    /**
     * Wanted SCO state; written only by setScoOn and read by the SCO receiver, toggleSco and
     * onAclConnected.
     */
    private boolean scoTargetOn;

    public interface BluetoothStateListener {
        /**
         * Called once per SCO broadcast with the raw state value, after scoState and scoConnected
         * already hold it.
         */
        void onScoStateChanged(int newState);
    }

    public BluetoothAudioRouter(Context context, BluetoothStateListener btChangeListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(btChangeListener, "btChangeListener");
        this.context = context;
        this.listener = btChangeListener;
        this.tag = SipConstants.Companion.tagPrefix() + BluetoothAudioRouter.class.getSimpleName();
        // On every SCO state change the route flag is set to the wanted state, not the reported
        // one, so once startBluetoothSco brings the link up the route follows. scoConnected and
        // scoState are updated before the listener runs, so getScoState inside the callback
        // returns the new value.
        this.scoReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context receiverContext, Intent intent) {
                String action;
                action = intent != null ? intent.getAction() : null;
                if (intent != null && action != null) {
                    if (Intrinsics.areEqual(action, AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                        // A missing extra yields -1, which counts as not connected.
                        int receivedState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                        Log.i(BluetoothAudioRouter.this.tag, "BT SCO state changed: " + receivedState + " target is " + BluetoothAudioRouter.this.getScoTargetOn());
                        AudioManager manager = BluetoothAudioRouter.this.audioManager;
                        if (manager != null) {
                            manager.setBluetoothScoOn(BluetoothAudioRouter.this.getScoTargetOn());
                        }
                        BluetoothAudioRouter.this.setScoConnected(receivedState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
                        BluetoothAudioRouter.this.scoState = receivedState;
                        BluetoothAudioRouter.this.getListener().onScoStateChanged(receivedState);
                    }
                }
            }
        };
        // Only ACL connected and disconnected events change anything; the other registered actions
        // are logged and dropped. Intents without a device extra are ignored entirely.
        this.deviceReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context receiverContext, Intent intent) {
                String action;
                action = intent != null ? intent.getAction() : null;
                if (intent != null && action != null) {
                    BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE state changed: " + (btDevice != null ? btDevice.getName() : null));
                    if (btDevice != null) {
                        switch (action) {
                            case BluetoothDevice.ACTION_FOUND:
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_FOUND");
                                return;
                            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_DISCOVERY_FINISHED");
                                return;
                            case BluetoothDevice.ACTION_ACL_CONNECTED:
                                BluetoothAudioRouter.this.onAclConnected(btDevice);
                                return;
                            case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED:
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_ACL_DISCONNECT_REQUESTED");
                                return;
                            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                                BluetoothAudioRouter.this.onAclDisconnected(btDevice);
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        };
    }

    /**
     * Needs, in this order: an adapter from init(), the adapter enabled, at least one bonded
     * device of a qualifying class, and the AudioManager reporting SCO available off call. For
     * example, an enabled adapter paired only with a car kit, plus off-call SCO support, gives
     * true; the same setup with the adapter switched off gives false without checking the
     * AudioManager. Logs the result on every call.
     */
    public final boolean canUseBluetooth() {
        BluetoothAdapter bluetoothAdapter = this.mBluetoothAdapter;
        boolean can = false;
        if (bluetoothAdapter == null) {
            return false;
        }
        boolean hasValidDevice = false;
        if (bluetoothAdapter.isEnabled()) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // A null bonded set is treated as empty, so no device qualifies and the result is
            // false.
            if (pairedDevices == null) {
                pairedDevices = SetsKt.emptySet();
            }

            // A paired device counts if it offers the render service or is a headset, hands-free or
            // car audio device
            for (BluetoothDevice device : pairedDevices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null) {
                    int deviceClass = bluetoothClass.getDeviceClass();
                    if (bluetoothClass.hasService(BluetoothClass.Service.RENDER)
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO
                            || deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
                        hasValidDevice = true;
                    }
                }
            }
        }
        if (hasValidDevice) {
            AudioManager audioManager = this.audioManager;
            if (audioManager != null && audioManager.isBluetoothScoAvailableOffCall()) {
                can = true;
            }
        }
        Log.i(this.tag, "Can BT: " + can);
        return can;
    }

    /**
     * The AudioManager is fetched again on every call, but the adapter only while it is still
     * null. If getDefaultAdapter throws, the adapter stays null and canUseBluetooth keeps
     * returning false until a later init() succeeds.
     */
    public final void init() {
        Object systemService = this.context.getSystemService(Context.AUDIO_SERVICE);
        this.audioManager = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
        if (this.mBluetoothAdapter == null) {
            try {
                this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(this.tag, "mBluetoothAdapter ERROR " + Unit.INSTANCE);
            }
        }
    }

    /**
     * Both receivers are registered together and the flag is set only after both calls return.
     */
    public final void register() {
        if (!this.receiversRegistered) {
            this.context.registerReceiver(this.scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            IntentFilter deviceFilter = new IntentFilter();
            deviceFilter.addAction(BluetoothDevice.ACTION_FOUND);
            deviceFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            deviceFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            deviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            deviceFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            this.context.registerReceiver(this.deviceReceiver, deviceFilter);
            this.receiversRegistered = true;
        }
    }

    /**
     * Also set by the SCO receiver on each broadcast, which overwrites any value set here.
     */
    public final void setScoConnected(boolean isConnected) {
        this.scoConnected = isConnected;
    }

    /**
     * Records the wanted state first, so later broadcasts and ACL events use it. A start or stop
     * request goes out only when the wanted state differs from the known link state, or when a
     * start that was asked for is taken back before its link is up. Otherwise only the route
     * flag is made to match.
     */
    public final void setScoOn(boolean on) {
        boolean wasOn = this.scoTargetOn;
        this.scoTargetOn = on;
        // Example: a start was asked for but no CONNECTED broadcast has come, so scoTargetOn was
        // true and scoConnected is false; setScoOn(false) fails the first test (false equals
        // false) but passes the second, so a stop request still goes out.
        if (on != this.scoConnected || (wasOn && !on)) {
            if (on) {
                Log.i(this.tag, "BT SCO on >>>");
                AudioManager audioManager = this.audioManager;
                if (audioManager != null) {
                    audioManager.startBluetoothSco();
                }
            } else {
                Log.i(this.tag, "BT SCO off >>>");
                AudioManager audioManager = this.audioManager;
                if (audioManager != null) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            }
        } else {
            // Reached when the wanted state already matches the link state and no pending start is
            // being withdrawn.
            AudioManager audioManager = this.audioManager;
            // With no AudioManager nothing happens.
            if (audioManager != null && audioManager.isBluetoothScoOn() != on) {
                audioManager.setBluetoothScoOn(on);
            }
        }
    }

    /**
     * Flips the wanted state, not the link state. When canUseBluetooth is false nothing changes,
     * whichever way the target points.
     */
    public final void toggleSco() {
        if (canUseBluetooth()) {
            setScoOn(!this.scoTargetOn);
        }
    }

    /**
     * The flag is cleared only if both unregister calls return; if either throws, it stays true.
     */
    public final void unregister() {
        if (this.receiversRegistered) {
            try {
                Log.i(this.tag, "Unregister BT media receiver");
                this.context.unregisterReceiver(this.scoReceiver);
                this.context.unregisterReceiver(this.deviceReceiver);
                this.receiversRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(this.tag, "Failed to unregister media state receiver " + Unit.INSTANCE);
            }
        }
    }

    public final BluetoothStateListener getListener() {
        return this.listener;
    }

    public final int getScoState() {
        return this.scoState;
    }

    public final boolean getScoTargetOn() {
        return this.scoTargetOn;
    }

    /**
     * setScoOn(true) sends a new start only when scoConnected is false; otherwise it only brings
     * the route flag into line.
     */
    public final void onAclConnected(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        Log.i(this.tag, "BT DEVICE " + device.getName() + " ACTION_ACL_CONNECTED");
        if (this.scoTargetOn && canUseBluetooth()) {
            setScoOn(true);
        }
    }

    /**
     * Acts on any device's disconnect and leaves scoTargetOn unchanged, so a later ACL connect
     * with the target still on starts SCO again through onAclConnected.
     */
    public final void onAclDisconnected(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        Log.i(this.tag, "BT DEVICE " + device.getName() + " ACTION_ACL_DISCONNECTED");
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final BluetoothAudioRouter getInstance() {
            return BluetoothAudioRouter.getInstance();
        }

        public final void setInstance(BluetoothAudioRouter instance) {
            BluetoothAudioRouter.setInstance(instance);
        }

        /**
         * Only the first call creates the instance, so later calls keep the first context and
         * listener but still rerun init() on it. The result is never null.
         */
        public final BluetoothAudioRouter init(Context context, BluetoothStateListener btChangeListener) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(btChangeListener, "btChangeListener");
            if (getInstance() == null) {
                setInstance(new BluetoothAudioRouter(context, btChangeListener));
            }
            BluetoothAudioRouter instance = getInstance();
            if (instance != null) {
                instance.init();
            }
            Intrinsics.checkNotNull(instance);
            return instance;
        }
    }

    public static final BluetoothAudioRouter getInstance() {
        return instance;
    }

    public static final void setInstance(BluetoothAudioRouter bluetoothAudioRouter) {
        instance = bluetoothAudioRouter;
    }

}
