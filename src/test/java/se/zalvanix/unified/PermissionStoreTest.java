/*
 * Checks that a PermissionStore flag reads as granted until it is set, and that setPermission
 * writes it to the FlutterSharedPreferences file under the bare flag name, so a fresh store and a
 * direct preference read both see it.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PermissionStoreTest {
    @Test
    public void flagsLiveInTheFlutterPreferencesAndDefaultToGranted() {
        Context context = RuntimeEnvironment.getApplication();
        PermissionStore store = new PermissionStore(context);
        assertTrue(store.isPermissionGranted("microphone"));

        store.setPermission("microphone", false);
        assertFalse(new PermissionStore(context).isPermissionGranted("microphone"));
        // The default of true passed here means only a stored false can make this pass.
        assertFalse(context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getBoolean("microphone", true));
        store.setPermission("microphone", true);
        assertTrue(store.isPermissionGranted("microphone"));
    }
}
