/*
 * Starts the app under Robolectric in the order a device uses. It checks that the manifest's
 * application is AppApplication, installs every content provider the package declares, then
 * resolves the launcher intent and drives that activity to resumed. It asserts that the process
 * lifecycle is RESUMED and that AppApplication reports foreground. It then stops the activity and
 * advances the main looper, so the process can be seen as backgrounded.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start as the device does it: the application from the manifest, the manifest's
 * content providers, then the launcher activity. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    @SuppressWarnings("unchecked")
    public void startsFromTheManifestAndTracksForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof AppApplication);
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created under the authority the manifest gives it, before any
            // activity exists.
            Robolectric.setupContentProvider(
                    (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the launch intent rather than being named here, so the
        // assertion below checks what the manifest's launcher entry points at; setup() takes it
        // through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
        Activity activity = controller.get();
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(Lifecycle.State.RESUMED, ProcessLifecycleOwner.get().getLifecycle().getCurrentState());
        assertFalse(AppApplication.isInBackground());
        System.out.println("Started: application " + app.getClass().getName()
                + ", launcher activity " + activity.getClass().getName()
                + ", process " + ProcessLifecycleOwner.get().getLifecycle().getCurrentState()
                + ", in background: " + AppApplication.isInBackground());

        controller.pause().stop();
        // ProcessLifecycleOwner posts its stop event with a delay after the last activity stops,
        // so the looper is advanced a second before isInBackground can turn true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AppApplication.isInBackground());
    }
}
