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

/**
 * Routes call audio to a Bluetooth headset over SCO. It keeps the wanted state (scoTargetOn) apart
 * from the link state the system reports (scoConnected), so the route can be put back when the
 * link comes up later.
 */
public final class BluetoothAudioRouter {
    private static BluetoothAudioRouter instance;
    public static final Companion Companion = new Companion(null);
    private AudioManager audioManager;
    private final BluetoothStateListener listener;
    private BluetoothAdapter mBluetoothAdapter;
    private final String tag;
    private final Context context;
    private final BroadcastReceiver deviceReceiver;
    private final BroadcastReceiver scoReceiver;
    private boolean receiversRegistered;
    private int scoState;
    private boolean scoConnected;
    private boolean scoTargetOn;

    public interface BluetoothStateListener {
        void onScoStateChanged(int newState);
    }

    public BluetoothAudioRouter(Context context, BluetoothStateListener btChangeListener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(btChangeListener, "btChangeListener");
        this.context = context;
        this.listener = btChangeListener;
        this.tag = SipConstants.Companion.tagPrefix() + BluetoothAudioRouter.class.getSimpleName();
        // Each SCO state broadcast puts the AudioManager route back to the wanted state, then
        // records the reported state and passes it to the listener. So a link that comes up after
        // setScoOn(true) still ends up routed.
        this.scoReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context2, Intent intent) {
                String action;
                action = intent != null ? intent.getAction() : null;
                if (intent != null && action != null) {
                    if (Intrinsics.areEqual(action, "android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                        // If the extra is missing, the state is -1. That counts as not connected,
                        // and it is still passed to the listener.
                        int receivedState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        String str = BluetoothAudioRouter.this.tag;
                        StringBuilder sb = new StringBuilder();
                        sb.append("BT SCO state changed: ");
                        sb.append(receivedState);
                        sb.append(" target is ");
                        sb.append(BluetoothAudioRouter.this.getScoTargetOn());
                        Log.i(str, sb.toString());
                        AudioManager manager = BluetoothAudioRouter.this.audioManager;
                        if (manager != null) {
                            manager.setBluetoothScoOn(BluetoothAudioRouter.this.getScoTargetOn());
                        }
                        // SCO_AUDIO_STATE_CONNECTED is 1
                        BluetoothAudioRouter.this.setScoConnected(receivedState == 1);
                        BluetoothAudioRouter.this.scoState = receivedState;
                        BluetoothAudioRouter.this.getListener().onScoStateChanged(receivedState);
                    }
                }
            }
        };
        // Only ACL connect and disconnect change anything. The other actions are just logged, and
        // broadcasts with no device are ignored.
        this.deviceReceiver = new BroadcastReceiver() {
            @Override // android.content.BroadcastReceiver
            public void onReceive(Context context2, Intent intent) {
                String action;
                action = intent != null ? intent.getAction() : null;
                if (intent != null && action != null) {
                    BluetoothDevice btDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE state changed: " + (btDevice != null ? btDevice.getName() : null));
                    if (btDevice != null) {
                        switch (action) {
                            case "android.bluetooth.device.action.FOUND":
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_FOUND");
                                return;
                            case "android.bluetooth.adapter.action.DISCOVERY_FINISHED":
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_DISCOVERY_FINISHED");
                                return;
                            case "android.bluetooth.device.action.ACL_CONNECTED":
                                BluetoothAudioRouter.this.onAclConnected(btDevice);
                                return;
                            case "android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED":
                                Log.i(BluetoothAudioRouter.this.tag, "BT DEVICE " + btDevice.getName() + " ACTION_ACL_DISCONNECT_REQUESTED");
                                return;
                            case "android.bluetooth.device.action.ACL_DISCONNECTED":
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
     * True only when there is an adapter, it is enabled, at least one bonded device looks like
     * audio gear, and the AudioManager reports SCO available off call. Before init() there is no
     * adapter or AudioManager, so this returns false.
     */
    public final boolean canUseBluetooth() {
        BluetoothAdapter bluetoothAdapter = this.mBluetoothAdapter;
        boolean can = false;
        if (bluetoothAdapter == null) {
            return false;
        }
        boolean hasValidDevice = false;
        if (Intrinsics.areEqual(bluetoothAdapter != null ? Boolean.valueOf(bluetoothAdapter.isEnabled()) : null, true)) {
            BluetoothAdapter bluetoothAdapter2 = this.mBluetoothAdapter;
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter2 != null ? bluetoothAdapter2.getBondedDevices() : null;
            // The bonded set can be null, for example when the adapter is off or permission is
            // missing. An empty set makes the loop find no device.
            if (pairedDevices == null) {
                pairedDevices = SetsKt.emptySet();
            }
            boolean hasValidDevice2 = false;

            // A paired device counts if it offers audio service or is a headset, hands-free or car audio device
            for (BluetoothDevice device : pairedDevices) {
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass != null) {
                    int deviceClass = bluetoothClass.getDeviceClass();
                    // The loop keeps going after a match. Every bonded device is checked, but a
                    // single match is enough.
                    if (bluetoothClass.hasService(262144) || deviceClass == 1028 || deviceClass == 1056 || deviceClass == 1032) {
                        hasValidDevice2 = true;
                    }
                }
            }

            hasValidDevice = hasValidDevice2;
        }
        if (hasValidDevice) {
            AudioManager audioManager = this.audioManager;
            if (Intrinsics.areEqual(audioManager != null ? Boolean.valueOf(audioManager.isBluetoothScoAvailableOffCall()) : null, true)) {
                can = true;
            }
        }
        String str = this.tag;
        StringBuilder sb = new StringBuilder();
        sb.append("Can BT: ");
        sb.append(can);
        Log.i(str, sb.toString());
        return can;
    }

    /**
     * This can be called again and again. The AudioManager is fetched every time, but the adapter
     * is fetched only while it is still null. If getDefaultAdapter throws, the adapter stays null
     * and canUseBluetooth keeps returning false.
     */
    public final void init() {
        Object systemService = this.context.getSystemService("audio");
        this.audioManager = (AudioManager) (systemService instanceof AudioManager ? systemService : null);
        if (this.mBluetoothAdapter == null) {
            try {
                this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (Exception e) {
                String str = this.tag;
                e.printStackTrace();
                Log.e(str, "mBluetoothAdapter ERROR " + Unit.INSTANCE);
            }
        }
    }

    /**
     * The guard flag keeps the receivers from being registered twice. register() must come before
     * unregister() for that flag to work as a pair.
     */
    public final void register() {
        if (!this.receiversRegistered) {
            this.context.registerReceiver(this.scoReceiver, new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED"));
            IntentFilter deviceFilter = new IntentFilter();
            deviceFilter.addAction("android.bluetooth.device.action.FOUND");
            deviceFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
            deviceFilter.addAction("android.bluetooth.adapter.action.DISCOVERY_FINISHED");
            deviceFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
            deviceFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
            this.context.registerReceiver(this.deviceReceiver, deviceFilter);
            this.receiversRegistered = true;
        }
    }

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
        if (on != this.scoConnected || (wasOn && !on)) {
            if (on) {
                Log.i(this.tag, "BT SCO on >>>");
                AudioManager audioManager = this.audioManager;
                if (audioManager != null) {
                    audioManager.startBluetoothSco();
                }
            } else {
                Log.i(this.tag, "BT SCO off >>>");
                AudioManager audioManager2 = this.audioManager;
                if (audioManager2 != null) {
                    audioManager2.setBluetoothScoOn(false);
                }
                AudioManager audioManager3 = this.audioManager;
                if (audioManager3 != null) {
                    audioManager3.stopBluetoothSco();
                }
            }
        } else {
            AudioManager audioManager4 = this.audioManager;
            // A null AudioManager makes the compare fail, but the following call is null-guarded,
            // so nothing happens in that case.
            boolean isSCOOn = Boolean.valueOf(on).equals(audioManager4 != null ? Boolean.valueOf(audioManager4.isBluetoothScoOn()) : null);
            if (!isSCOOn) {
                AudioManager audioManager5 = this.audioManager;
                if (audioManager5 != null) {
                    audioManager5.setBluetoothScoOn(on);
                }
            }
        }
    }

    /**
     * Flips the wanted state rather than the reported link state. It does nothing when
     * canUseBluetooth is false, and that includes turning SCO off.
     */
    public final void toggleSco() {
        if (canUseBluetooth()) {
            setScoOn(!this.scoTargetOn);
        }
    }

    /**
     * The flag is cleared only when both unregisters succeed. If the first one throws, a later
     * call will try both again.
     */
    public final void unregister() {
        if (this.receiversRegistered) {
            try {
                Log.i(this.tag, "Unregister BT media receiver");
                this.context.unregisterReceiver(this.scoReceiver);
                this.context.unregisterReceiver(this.deviceReceiver);
                this.receiversRegistered = false;
            } catch (Exception e) {
                String str = this.tag;
                e.printStackTrace();
                Log.e(str, "Failed to unregister media state receiver " + Unit.INSTANCE);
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

    public final void onAclConnected(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        Log.i(this.tag, "BT DEVICE " + device.getName() + " ACTION_ACL_CONNECTED");
        // Brings SCO back when a device reconnects, but only if SCO was wanted before.
        if (this.scoTargetOn && canUseBluetooth()) {
            setScoOn(true);
        }
    }

    /**
     * Any ACL disconnect tears SCO down, whichever device it came from, and scoTargetOn is left as
     * it was. A later reconnect can then bring SCO back.
     */
    public final void onAclDisconnected(BluetoothDevice device) {
        Intrinsics.checkNotNullParameter(device, "device");
        Log.i(this.tag, "BT DEVICE " + device.getName() + " ACTION_ACL_DISCONNECTED");
        AudioManager audioManager = this.audioManager;
        if (audioManager != null) {
            audioManager.setBluetoothScoOn(false);
        }
        AudioManager audioManager2 = this.audioManager;
        if (audioManager2 != null) {
            audioManager2.stopBluetoothSco();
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
         * Builds the shared instance only once. Later calls keep the first context and listener,
         * but they still run init() again.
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
            BluetoothAudioRouter instance2 = getInstance();
            Intrinsics.checkNotNull(instance2);
            return instance2;
        }
    }

    public static final BluetoothAudioRouter getInstance() {
        return instance;
    }

    public static final void setInstance(BluetoothAudioRouter bluetoothAudioRouter) {
        instance = bluetoothAudioRouter;
    }

}
