/*
 * Runs as a started and bound Android service that requests periodic fused location updates,
 * configured from shared preferences, once its GoogleApiClient connects; from API 26 it runs in
 * the foreground. Start, restart and stop arrive as actions in onStartCommand. Start connects the
 * client so that onConnected configures and requests updates, restart re-reads the settings and
 * re-requests, and stop removes updates and ends the service. A static flag records an active
 * request; requestLocationUpdates does nothing while it is set, so a removal's success listener
 * must clear it before a new request. Received locations are only logged.
 */
package se.zalvanix.unified.geofence;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import se.zalvanix.unified.ContextUtilsKt;

public final class LocationBackgroundService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Static, so it outlives a single service instance and is readable through ServiceStateHolder.
     * It becomes true only in the request task's success listener and false only in removal
     * success listeners, so it lags the calls until their tasks complete.
     */
    private static boolean locationUpdatesActive;
    public static final ServiceStateHolder stateHolder = new ServiceStateHolder(null);
    /**
     * Created on first use by ensureFusedLocationClient and null until a request is made; stop and
     * restart paths that find it null skip removal.
     */
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Built and refreshed by configureLocationRequest. requestLocationUpdates reads its priority
     * to decide whether to request at all.
     */
    private LocationRequest locationRequest;
    private final String channelId = "geofenceChannelId21324354";
    private final int notificationId = 21324354;
    private String notificationTitle = "";
    private String notificationText = "";
    private final String logTag = "[ANDROIDLOCATION]";
    /**
     * Built in onCreate. requestLocationUpdates returns early while it is null, and its connected
     * state chooses the start and restart branches.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Returned by onBind. It declares no methods of its own.
     */
    private final ServiceBinder binder = new ServiceBinder();

    public static final class ServiceStateHolder {
        private ServiceStateHolder() {
        }

        public ServiceStateHolder(DefaultConstructorMarker marker) {
            this();
        }

        // Whether location updates are currently requested.
        public final boolean getServiceInstanceState() {
            return LocationBackgroundService.isLocationUpdatesActive();
        }
    }

    public final class ServiceBinder extends Binder {
        public ServiceBinder() {
            Intrinsics.checkNotNullParameter(LocationBackgroundService.this, "this$0");
        }
    }

    public static final String getLogTag(LocationBackgroundService locationBackgroundService) {
        return locationBackgroundService.logTag;
    }

    public static final boolean isLocationUpdatesActive() {
        return locationUpdatesActive;
    }

    private final void createLocationCallback() {
        // onCreate builds this before the API client exists, so it is set by the time onConnected
        // requests updates.
        this.locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);
                Log.i(LocationBackgroundService.this.logTag, Intrinsics.stringPlus("ANDROIDLOCATION onLocationResult: ", locationResult == null ? null : locationResult.getLastLocation()));
            }
        };
    }

    /**
     * Re-reads priority and interval from preferences on each call, so a restart picks up changed
     * settings. The request object is created once and then changed in place.
     */
    private final void configureLocationRequest() {
        long intervalMinutes;
        SharedPreferences sharedPreferences = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String priorityName = sharedPreferences.getString("flutter.geofence_android_priority", "default");
        int priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        // Names match as prefixes, so "highest" also maps to high accuracy; anything unmatched
        // stays balanced.
        if (StringsKt.startsWith(priorityName, "high", false)) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        } else if (StringsKt.startsWith(priorityName, "low", false)) {
            priority = LocationRequest.PRIORITY_LOW_POWER;
        } else if (StringsKt.startsWith(priorityName, "none", false)) {
            priority = LocationRequest.PRIORITY_NO_POWER;
        }
        String intervalValue = sharedPreferences.getString("flutter.geofence_android_interval", "10");
        if (intervalValue == null) {
            intervalMinutes = 10;
        } else {
            // The interval is stored as minutes in a string. A value that is not a whole number
            // makes Long.parseLong throw NumberFormatException out of this method.
            intervalMinutes = Long.parseLong(intervalValue);
        }
        // Converts minutes to milliseconds: the default "10" gives 10 × 1000 × 60 = 600000 ms, and
        // the fastest interval is half of that, 300000 ms.
        long intervalMillis = intervalMinutes * 1000 * 60;
        if (this.locationRequest == null) {
            this.locationRequest = new LocationRequest();
        }
        LocationRequest locationRequest = this.locationRequest;
        if (locationRequest != null) {
            locationRequest.setInterval(intervalMillis);
            locationRequest.setFastestInterval(intervalMillis / 2);
            locationRequest.setPriority(priority);
        }
    }

    private final FusedLocationProviderClient createFusedLocationClient() {
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(this);
        this.fusedLocationClient = client;
        return client;
    }

    private final FusedLocationProviderClient ensureFusedLocationClient() {
        FusedLocationProviderClient client = this.fusedLocationClient;
        return client == null ? createFusedLocationClient() : client;
    }

    /**
     * Only called on API 26 and later, where NotificationChannel exists.
     */
    private final Notification createForegroundNotification() {
        NotificationChannel channel = new NotificationChannel(this.channelId, this.notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        Intrinsics.checkNotNull(notificationManager);
        // Creating a channel whose id already exists updates its name rather than adding another,
        // so repeated service creation keeps one channel.
        notificationManager.createNotificationChannel(channel);
        Notification.Builder builder = new Notification.Builder(getApplicationContext(), this.channelId).setAutoCancel(true);
        Intrinsics.checkNotNullExpressionValue(builder, "Builder(applicationContext, mChannelId).setAutoCancel(true)");
        if (ContextUtilsKt.useLocationNotificationIcon()) {
            builder.setSmallIcon(android.R.drawable.ic_menu_mylocation);
            builder.setColor(Color.WHITE);
        }
        builder.setContentTitle(this.notificationTitle);
        builder.setContentText(this.notificationText);
        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "builder.build()");
        return notification;
    }

    /**
     * Runs after a restart's removal succeeds. Clearing the flag first is what lets
     * requestLocationUpdates send the new request with the re-read settings.
     */
    private static final void onRestartRemoveUpdates(LocationBackgroundService locationBackgroundService, Void result) {
        Intrinsics.checkNotNullParameter(locationBackgroundService, "this$0");
        Log.i(locationBackgroundService.logTag, "onStartCommand Received RESTART Intent removed location updates");
        locationUpdatesActive = false;
        locationBackgroundService.configureLocationRequest();
        locationBackgroundService.requestLocationUpdates();
    }

    /**
     * The flag is cleared only once removal has succeeded; a failed removal leaves it set.
     */
    private static final void clearActiveOnRemove(Void result) {
        locationUpdatesActive = false;
    }

    private static final void clearActiveOnStop(Void result) {
        locationUpdatesActive = false;
    }

    @SuppressLint({"MissingPermission"})
    private final void requestLocationUpdates() {
        Integer priority;
        // Does nothing until onCreate has built the API client. Without background location
        // permission it shuts the service down instead of requesting.
        if (this.googleApiClient != null) {
            if (!ContextUtilsKt.hasBackgroundLocationPermission(this)) {
                GoogleApiClient apiClient = this.googleApiClient;
                if (apiClient != null) {
                    apiClient.disconnect();
                }
                // stopForeground(true) also removes the notification before stopSelf ends the
                // service.
                stopForeground(true);
                stopSelf();
                return;
            }
            // Prevents a second request for the same callback while one is recorded as active.
            if (locationUpdatesActive) {
                return;
            }
            LocationRequest locationRequest = this.locationRequest;
            if (locationRequest == null) {
                priority = null;
            } else {
                priority = locationRequest.getPriority();
            }
            // With PRIORITY_NO_POWER, chosen by a setting that starts with "none", no updates are
            // requested and the flag stays false.
            if (priority != null && priority.intValue() == LocationRequest.PRIORITY_NO_POWER) {
                Log.i(this.logTag, "ANDROIDGEOFENCE PRIORITY: LocationRequest.PRIORITY_NO_POWER, don't start location update");
                return;
            }
            FusedLocationProviderClient client = ensureFusedLocationClient();
            // Updates are delivered on the calling thread's looper; for lifecycle callbacks that
            // is the main thread.
            Looper looper = Looper.myLooper();
            if (client != null) {
                Task<Void> task = client.requestLocationUpdates(this.locationRequest, this.locationCallback, looper);
                if (task != null) {
                    // The flag becomes true only when the request task succeeds, so after a failed
                    // request a later start or restart tries again.
                    task.addOnSuccessListener(v -> setActiveOnRequest(v));
                }
            }
        }
    }

    private static final void setActiveOnRequest(Void result) {
        locationUpdatesActive = true;
    }

    /**
     * A suspended connection changes nothing here; the flag and any active request are left as
     * they are.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        GoogleApiClient apiClient = this.googleApiClient;
        // Reached after connect() from the start path. It re-reads the settings before requesting,
        // so the first request uses the current preferences.
        if (apiClient != null && apiClient.isConnected()) {
            configureLocationRequest();
            requestLocationUpdates();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(this.logTag, "LocationBackgroundService onBind");
        // Binding does not start location updates; only start commands and onConnected request
        // them.
        return this.binder;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // No recovery is attempted here; updates stay unrequested until a later start command
        // calls connect again.
        Intrinsics.checkNotNullParameter(result, "p0");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationTitle = ContextUtilsKt.getStringByName(this, "geofence_notification_title");
        this.notificationText = ContextUtilsKt.getStringByName(this, "geofence_notification_desc");
        Log.i(this.logTag, "LocationBackgroundService onCreate");
        // On API 26 and later, startForeground must follow startForegroundService promptly, so it
        // runs here before any location setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(this.notificationId, createForegroundNotification());
        }
        // The request settings and callback are prepared before the API client is built, so
        // onConnected finds both ready.
        configureLocationRequest();
        createLocationCallback();
        // The client is only built here; connecting happens in onStartCommand.
        this.googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    @Override
    public void onDestroy() {
        Log.i(this.logTag, "LocationBackgroundService onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Task<Void> removeTask;
        Log.i(this.logTag, "LocationBackgroundService onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY lets the system recreate the service; the stop paths return
        // START_NOT_STICKY. The system's restart of a sticky service brings no intent and starts
        // it again.
        if (intent == null || Intrinsics.areEqual(intent.getAction(), "ACTION.STARTFOREGROUND_ACTION")) {
            Log.i(this.logTag, "onStartCommand Received Start Foreground Intent ");
            GoogleApiClient apiClient = this.googleApiClient;
            // When already connected, requests directly, which does nothing if updates are active.
            // Otherwise it connects and leaves the request to onConnected.
            if (apiClient != null && apiClient.isConnected()) {
                requestLocationUpdates();
            } else if (apiClient != null) {
                apiClient.connect();
            }
            return START_STICKY;
        }
        if (Intrinsics.areEqual(intent.getAction(), "ACTION.RESTART_ACTION")) {
            Log.i(this.logTag, "onStartCommand Received RESTART Intent ");
            // A restart without a connected client cannot re-request, so it removes any updates,
            // disconnects and stops the service instead.
            if (this.googleApiClient == null || !this.googleApiClient.isConnected()) {
                FusedLocationProviderClient locationClient = this.fusedLocationClient;
                if (locationClient != null && (removeTask = locationClient.removeLocationUpdates(this.locationCallback)) != null) {
                    removeTask.addOnSuccessListener(v -> clearActiveOnRemove(v));
                }
                if (this.googleApiClient != null) {
                    this.googleApiClient.disconnect();
                }
                stopForeground(true);
                stopSelf();
                return START_NOT_STICKY;
            }
            Log.i(this.logTag, "onStartCommand Received RESTART Intent google is connected ");
            // While the flag is set, requestLocationUpdates would return early. The old request is
            // removed first, and the re-request happens in the removal's success listener.
            if (locationUpdatesActive) {
                FusedLocationProviderClient locationClient = this.fusedLocationClient;
                Task<Void> restartTask = locationClient == null ? null : locationClient.removeLocationUpdates(this.locationCallback);
                if (restartTask != null) {
                    restartTask.addOnSuccessListener(v -> onRestartRemoveUpdates(this, v));
                }
            } else {
                // When not active, it re-reads the settings and requests straight away.
                configureLocationRequest();
                requestLocationUpdates();
            }
            return START_STICKY;
        }
        if (Intrinsics.areEqual(intent.getAction(), "ACTION.STOPFOREGROUND_ACTION")) {
            Log.i(this.logTag, "onStartCommand Received Stop Foreground Intent ");
            FusedLocationProviderClient locationClient = this.fusedLocationClient;
            // Removal runs only if a client was ever created. The flag is cleared when removal
            // succeeds, which can be after the service has stopped.
            Task<Void> stopTask = locationClient == null ? null : locationClient.removeLocationUpdates(this.locationCallback);
            if (stopTask != null) {
                stopTask.addOnSuccessListener(v -> clearActiveOnStop(v));
            }
            if (this.googleApiClient != null) {
                this.googleApiClient.disconnect();
            }
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Unknown or missing actions leave the service running but do not make it sticky.
        return START_NOT_STICKY;
    }
}
