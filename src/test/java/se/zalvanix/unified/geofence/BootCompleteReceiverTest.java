/*
 * Sends BOOT_COMPLETED to the app and checks what follows. With background location granted,
 * LocationBackgroundService is started with the foreground action and job 574 is scheduled; the
 * test then runs GeofenceAddAllJobIntentService's work itself to re-register stored reminders. The
 * GeofencingClient registry and JobIntentService's per-class enqueuer map outlive a single test,
 * so setUp clears both.
 */
package se.zalvanix.unified.geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.zalvanix.unified.AppApplication;

@RunWith(RobolectricTestRunner.class)
public class BootCompleteReceiverTest {
    private AppApplication app;

    @Before
    public void setUp() throws Exception {
        app = (AppApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GeofencingClient.registered().clear();
        // JobIntentService keeps its job scheduler per service class: the scheduler of this test's application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private void addReminder(String id) {
        // Adds a reminder at a fixed point with radius 150 and the id as its title, then idles the
        // main looper so the store finishes registering it.
        app.getRepository().addGeofence(new GeofenceReminder(id, new LatLng(59.33, 18.06), 150.0, id, null, null),
                () -> Unit.INSTANCE, m -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Boots, checks the location service start, then runs the job the receiver enqueued. */
    private void boot() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // The broadcast reaches the manifest's boot receiver once the main looper is idled.
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationBackgroundService.class.getName(), started.getComponent().getClassName());
        assertEquals("ACTION.STARTFOREGROUND_ACTION", started.getAction());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(574));
        // Nothing runs the scheduled job here, so its work is run directly with the boot intent.
        Robolectric.buildService(GeofenceAddAllJobIntentService.class, boot).create().get().onHandleWork(boot);
    }

    @Test
    public void bootReAddsEveryStoredReminderAndStartsTheLocationService() {
        addReminder("office");
        addReminder("home");
        GeofencingClient.registered().clear(); // a reboot forgets the registered geofences

        boot();

        // The registry holds both ids again, added from the stored reminders alone.
        assertEquals(new HashSet<>(Arrays.asList("office", "home")), GeofencingClient.registered().keySet());
    }

    @Test
    public void withNoRemindersTheLocationServiceIsToldToStop() {
        boot();

        // boot() already took the start request; with nothing stored, the next request to the
        // service carries the stop action.
        assertEquals("ACTION.STOPFOREGROUND_ACTION", shadowOf(app).getNextStartedService().getAction());
        assertTrue(GeofencingClient.registered().isEmpty());
    }

    @Test
    public void storedRemindersWithoutAPlaceAddNoGeofence() {
        // The stored JSON gives an id and a title but no coordinates, written straight into
        // GEOFENCES.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("GEOFENCES", "[{\"geofenceId\":\"note\",\"title\":\"Office\"}]").commit();

        boot();

        assertTrue(GeofencingClient.registered().isEmpty());
    }

    @Test
    public void withoutBackgroundLocationBootRestartsNothing() {
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION);
        // Without background location, neither the service start nor job 574 happens.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(574));
    }
}
