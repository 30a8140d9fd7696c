/*
 * Tracks whether the app process is in the foreground and owns the geofence store. onCreate
 * registers the application with ProcessLifecycleOwner, whose lifecycle events write the static
 * inBackground flag read through isInBackground or the Companion, and then creates the
 * GeofenceStore returned by getRepository.
 */
package se.zalvanix.unified;

import android.content.Context;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.multidex.MultiDex;

import io.flutter.app.FlutterApplication;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import se.zalvanix.unified.geofence.GeofenceStore;

public final class AppApplication extends FlutterApplication implements LifecycleObserver {
    public static final Companion Companion = new Companion(null);
    /**
     * False until the first process lifecycle event; pause and stop set it true, start and resume
     * set it false.
     */
    private static boolean inBackground;
    private final String tag = "APPLICATION - " + AppApplication.class.getSimpleName();
    private GeofenceStore repository;

    public static final boolean isInBackground() {
        return inBackground;
    }

    @Override // android.app.Application
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so the extra dex files are
        // loaded before any other setup.
        MultiDex.install(this);
    }

    /**
     * Throws UninitializedPropertyAccessException if called before onCreate has created the store.
     */
    public final GeofenceStore getRepository() {
        GeofenceStore geofenceStore = this.repository;
        if (geofenceStore != null) {
            return geofenceStore;
        }
        Intrinsics.throwUninitializedPropertyAccessException("repository");
        throw null;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public final void onAppBackgrounded() {
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public final void onAppPaused() {
        inBackground = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public final void onAppForegrounded() {
        inBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public final void onAppResumed() {
        inBackground = false;
    }

    @Override // io.flutter.app.FlutterApplication, android.app.Application
    public void onCreate() {
        super.onCreate();
        // The observer is added before the store is created, so lifecycle tracking is active even
        // if the GeofenceStore constructor throws.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        this.repository = new GeofenceStore(this);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean isInBackground() {
            return AppApplication.isInBackground();
        }
    }
}
