/*
 * Exercises GeofenceStore, the application's repository. addGeofence registers a geofence under
 * the reminder id and appends the reminder to the GEOFENCES JSON in the Flutter preferences. It
 * reports through success and failure callbacks, which the test counts after idling the main
 * looper. The tests also cover adds that do nothing, removal by id and a failing registration.
 */
package se.zalvanix.unified.geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.AppApplication;

@RunWith(RobolectricTestRunner.class)
public class GeofenceStoreTest {
    private AppApplication app;
    private GeofenceStore store;
    /**
     * successes and failures count callback calls within one test; JUnit makes a new instance per
     * test, so both start empty.
     */
    private int successes;
    private final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() {
        app = (AppApplication) RuntimeEnvironment.getApplication();
        store = app.getRepository();
        GeofencingClient.registered().clear();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
    }

    private static GeofenceReminder reminder(String id, String title) {
        return new GeofenceReminder(id, new LatLng(59.33, 18.06), 150.0, title, null, null);
    }

    private void add(GeofenceReminder reminder) {
        store.addGeofence(reminder, () -> { successes++; return Unit.INSTANCE; }, m -> { failures.add(m); return Unit.INSTANCE; });
        // Idling the main looper lets the callbacks run before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addGeofenceRegistersTheGeofenceAndStoresTheReminder() {
        add(reminder("office", "Office"));

        assertEquals(1, successes);
        assertTrue(GeofencingClient.registered().containsKey("office"));
        String stored = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("GEOFENCES", "");
        assertTrue(stored, stored.contains("\"office\""));
        GeofenceReminder found = store.findReminder("office");
        assertEquals("Office", found.getTitle());
        // The coordinates survive the round trip through the stored JSON.
        assertEquals(18.06, found.getLatLng().longitude, 0);
    }

    @Test
    public void addGeofenceWithoutCoordinatesOrBackgroundLocationDoesNothing() {
        // A reminder without coordinates, and then one added without background location, call
        // neither callback and store nothing.
        add(new GeofenceReminder("nowhere", null, 150.0, "Office", null, null));
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        add(reminder("office", "Office"));

        assertEquals(0, successes);
        assertTrue(failures.isEmpty());
        assertTrue(GeofencingClient.registered().isEmpty());
        assertTrue(store.loadReminders().isEmpty());
    }

    @Test
    public void removeGeofenceRemovesTheFirstReminderWithThatId() {
        add(reminder("office", "Office"));
        add(reminder("office", "Office again"));
        add(reminder("home", "Home"));

        store.removeGeofence(reminder("office", null), () -> { successes++; return Unit.INSTANCE; }, m -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();

        // Three adds plus one removal give 4 successes.
        assertEquals(4, successes);
        List<GeofenceReminder> left = store.loadReminders();
        assertEquals(2, left.size());
        // The first office reminder went and the second stays stored, yet no geofence is
        // registered under office any more.
        assertEquals("Office again", left.get(0).getTitle());
        assertEquals("home", left.get(1).getId());
        assertEquals(new HashSet<>(Arrays.asList("home")), GeofencingClient.registered().keySet());
    }

    @Test
    public void aFailureReportsTheGeofenceErrorMessage() {
        // With the device's location off, geofencing is not available (status 1000).
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(false);
        add(reminder("office", "Office"));

        // The failure callback receives the localized geofence_not_available text, and the
        // reminder is not stored.
        assertEquals(Arrays.asList(app.getString(R.string.geofence_not_available)), failures);
        assertEquals(0, successes);
        assertTrue(store.loadReminders().isEmpty());
    }
}
