/*
 * Plays geofence transitions through the PendingIntent the store registered for an office
 * reminder, and checks the effect on a PbxServer. Entering sets the profile override to the
 * reminder's title, and exiting clears it. The receiver only enqueues job 573, so deviceSends runs
 * GeofenceTransitionsJobIntentService's work itself on the delivered broadcast. setUp points the
 * API preferences at the fresh server and nulls ApiHelper's singleton before that work builds a
 * helper.
 */
package se.zalvanix.unified.geofence;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.maps.model.LatLng;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pbxstub.PbxServer;
import se.zalvanix.unified.AppApplication;
import se.zalvanix.unified.api.ApiHelper;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionTest {
    private AppApplication app;
    private PbxServer pbx;

    @Before
    public void setUp() throws Exception {
        app = (AppApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION);
        GeofencingClient.registered().clear();
        // JobIntentService keeps its job scheduler per service class: the scheduler of this test's application.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        // The server starts from an empty JSON object, so it holds no calls, requests or override.
        Path data = Files.createTempFile("pbx", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, "{}".getBytes(StandardCharsets.UTF_8));
        pbx = new PbxServer(data, "t0ken");
        int port = pbx.start();
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.api_base_url", "http://127.0.0.1:" + port)
                .putString("flutter.auth_token_key", "t0ken").commit();
        Field instance = ApiHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling ApiHelper's singleton makes the next use build one from these preferences and
        // this port.
        instance.set(null, null);
        app.getRepository().addGeofence(new GeofenceReminder("office", new LatLng(59.33, 18.06), 150.0, "Office", null, null),
                () -> Unit.INSTANCE, m -> Unit.INSTANCE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        pbx.stop();
    }

    /** Plays the device: sends the event to the registered PendingIntent, then runs the job that the
     *  receiver enqueued. */
    private void deviceSends(Intent event) throws Exception {
        // send(context, code, intent) fills the event extras into the registered PendingIntent's
        // intent before delivering it.
        GeofencingClient.registered().get("office").send(app, 0, event);
        shadowOf(Looper.getMainLooper()).idle();
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertNotNull(jobs.getPendingJob(573));
        // Cancelling means the next deviceSends' check on job 573 proves a fresh enqueue.
        jobs.cancelAll();
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is the one just delivered, carrying the transition extras.
        Intent delivered = broadcasts.get(broadcasts.size() - 1);
        Robolectric.buildService(GeofenceTransitionsJobIntentService.class, delivered).create().get().onHandleWork(delivered);
    }

    private static Intent event(int transition) {
        // The extras GeofencingEvent reads: the transition type and the triggering ids, here only
        // office.
        return new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"office"});
    }

    @Test
    public void enterSetsTheProfileOverrideToTheReminderTitleAndExitClearsIt() throws Exception {
        deviceSends(event(Geofence.GEOFENCE_TRANSITION_ENTER));
        // The override is the reminder's title, Office, not its id.
        assertEquals("Office", pbx.state().get("override").getAsString());

        deviceSends(event(Geofence.GEOFENCE_TRANSITION_EXIT));
        assertFalse(pbx.state().has("override"));
    }

    @Test
    public void anErrorEventChangesNothing() throws Exception {
        // Error code 1000, geofencing not available, makes the work ignore the event, so no
        // request reaches the server.
        deviceSends(event(Geofence.GEOFENCE_TRANSITION_ENTER).putExtra(GeofencingEvent.EXTRA_ERROR_CODE, 1000));

        assertEquals(0, pbx.state().getAsJsonArray("requests").size());
        assertFalse(pbx.state().has("override"));
    }
}
