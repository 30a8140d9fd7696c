/*
 * Drives LocationBackgroundService through Robolectric and checks the location requests it leaves
 * in FusedLocationProviderClient's static request map. Each test writes the priority and interval
 * preferences, sends the service an action intent and idles the main looper, so work the service
 * posted there runs before the asserts. setUp grants both location permissions and resets all
 * shared static state, so each test starts with no active requests.
 */
package se.zalvanix.unified.geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import se.zalvanix.telemontage.tacerto.R;

@RunWith(RobolectricTestRunner.class)
public class LocationBackgroundServiceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        // The request map is static, so entries left by an earlier test would otherwise break the
        // size check in onlyRequest.
        FusedLocationProviderClient.requests().clear();
        // Each test is a new process: nothing is active
        ReflectionHelpers.setStaticField(LocationBackgroundService.class, "locationUpdatesActive", false);
    }

    /**
     * The service reads these string values under the "flutter." prefix in
     * FlutterSharedPreferences; commit() writes synchronously, so the next start command sees
     * them.
     */
    private void settings(String priority, String intervalMinutes) {
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.geofence_android_priority", priority)
                .putString("flutter.geofence_android_interval", intervalMinutes).commit();
    }

    private Intent action(String action) {
        return new Intent(app, LocationBackgroundService.class).setAction(action);
    }

    /**
     * Creates the service and sends one start command with start id 1. The idle runs what the
     * service posted to the main looper, so its request is in the map on return.
     */
    private ServiceController<LocationBackgroundService> start() {
        ServiceController<LocationBackgroundService> service =
                Robolectric.buildService(LocationBackgroundService.class, action("ACTION.STARTFOREGROUND_ACTION")).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /**
     * Fails unless exactly one request is active. This catches a restart that adds a second
     * callback instead of replacing the first.
     */
    private static LocationRequest onlyRequest() {
        assertEquals(1, FusedLocationProviderClient.requests().size());
        return FusedLocationProviderClient.requests().values().iterator().next();
    }

    @Test
    public void startRestartAndStop() {
        settings("high", "5");
        ServiceController<LocationBackgroundService> service = start();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.geofence_notification_title), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.geofence_notification_desc), String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // "high" gives priority 100, and "5" minutes gives 5 × 60000 = 300000 ms.
        assertEquals(100, onlyRequest().getPriority());
        assertEquals(5 * 60000L, onlyRequest().getInterval());
        assertTrue(LocationBackgroundService.isLocationUpdatesActive());

        settings("low", "1");
        // A restart with new settings must replace the request rather than add one. The result is
        // still a single request, with "low" giving 104 and "1" giving 60000 ms.
        service.withIntent(action("ACTION.RESTART_ACTION")).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(104, onlyRequest().getPriority());
        assertEquals(60000L, onlyRequest().getInterval());

        service.withIntent(action("ACTION.STOPFOREGROUND_ACTION")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FusedLocationProviderClient.requests().isEmpty());
        assertFalse(LocationBackgroundService.isLocationUpdatesActive());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void noUpdatesWithPriorityNoneAndNoServiceWithoutBackgroundLocation() {
        settings("none", "10");
        // With priority "none", the service keeps running but registers no updates.
        assertFalse(shadowOf(start().get()).isStoppedBySelf());
        assertTrue(FusedLocationProviderClient.requests().isEmpty());

        settings("high", "10");
        // Without background location permission, the service must stop itself and request
        // nothing.
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
        assertTrue(FusedLocationProviderClient.requests().isEmpty());
    }

    @Test
    public void systemRestartWithNoIntentResumesUpdates() {
        settings("high", "5");
        LocationBackgroundService service = Robolectric.buildService(LocationBackgroundService.class).create().get();
        // A null intent with START_FLAG_RETRY is what the system sends when it restarts a sticky
        // service. Even with no action, the service must resume updates from the saved settings.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, onlyRequest().getPriority());
    }
}
