/*
 * Registers circular geofences with the Play services geofencing client and keeps a JSON list of
 * the matching reminders under the "GEOFENCES" preference key. Adding and removing are
 * asynchronous. The client call goes first, and the saved list changes only in its success
 * listener, after which the caller's success callback runs. On failure the list stays as it was,
 * and the failure callback receives a message from GeofenceErrorMessages. Every geofence added
 * here uses one lazily built broadcast pending intent aimed at GeofenceBroadcastReceiver.
 */
package se.zalvanix.unified.geofence;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;

import se.zalvanix.unified.ContextUtilsKt;
import se.zalvanix.unified.api.ApiHelper;

public final class GeofenceStore {
    private final Context appContext;
    private final SharedPreferences prefs;
    private final Gson serializer;
    private final GeofencingClient geofencingClient;
    /**
     * Built on first access and then reused, so every addGeofences call passes the same pending
     * intent.
     */
    private final Lazy geofencePendingIntentProvider;
    public static final GeofenceStoreFactory factory = new GeofenceStoreFactory(null);

    public static final class GeofenceStoreFactory {
        private GeofenceStoreFactory() {
        }

        public GeofenceStoreFactory(DefaultConstructorMarker marker) {
            this();
        }
    }

    public GeofenceStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.appContext = context;
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)");
        this.prefs = sharedPreferences;
        this.serializer = new Gson();
        this.geofencingClient = LocationServices.getGeofencingClient(context);
        class PendingIntentProvider extends Lambda<PendingIntent> implements Function0<PendingIntent> {
            PendingIntentProvider() {
                super(0);
            }

            @Override
            public final PendingIntent invoke() {
                Intent intent = new Intent(GeofenceStore.this.appContext, GeofenceBroadcastReceiver.class);
                // Uses request code 0 with FLAG_UPDATE_CURRENT, so a matching existing pending
                // intent is reused with its extras replaced instead of a second one being created.
                return PendingIntent.getBroadcast(GeofenceStore.this.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        }
        this.geofencePendingIntentProvider = LazyKt.lazy(new PendingIntentProvider());
    }

    /**
     * Returns null when the reminder has no centre or no radius. Otherwise it builds a region that
     * fires on both entry and exit and never expires.
     */
    private final Geofence toGeofence(GeofenceReminder reminder) {
        Double latitude;
        Double longitude;
        LatLng latLng = reminder.getLatLng();
        if (latLng == null) {
            latitude = null;
        } else {
            latitude = latLng.latitude;
        }
        if (latLng == null) {
            longitude = null;
        } else {
            longitude = latLng.longitude;
        }
        Double radius = reminder.getRadius();
        if (latitude != null && longitude != null && radius != null) {
            // The radius is narrowed to float for the API; for example, 150.0 becomes 150.0f
            // metres.
            double radiusValue = radius.doubleValue();
            return new Geofence.Builder().setRequestId(reminder.getId()).setCircularRegion(latitude.doubleValue(), longitude.doubleValue(), (float) radiusValue).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build();
        }
        return null;
    }

    /**
     * Wraps a single geofence per request, so each add call registers exactly one region.
     */
    private final GeofencingRequest toGeofencingRequest(Geofence geofence) {
        // The enter trigger fires at once when the device is already inside the region as it is
        // added.
        GeofencingRequest request = new GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofences(CollectionsKt.listOf(geofence)).build();
        Intrinsics.checkNotNullExpressionValue(request, "Builder()\n                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)\n                .addGeofences(listOf(geofence))\n                .build()");
        return request;
    }

    private final PendingIntent getGeofencePendingIntent() {
        Object value = this.geofencePendingIntentProvider.getValue();
        Intrinsics.checkNotNullExpressionValue(value, "<get-geofencePendingIntent>(...)");
        return (PendingIntent) value;
    }

    private final void saveReminders(List<GeofenceReminder> reminders) {
        // Overwrites the whole list. apply writes to disk asynchronously, but reads through this
        // same SharedPreferences see the new value at once.
        this.prefs.edit().putString("GEOFENCES", this.serializer.toJson(reminders)).apply();
    }

    private static final void onAddGeofenceSuccess(GeofenceStore geofenceStore, GeofenceReminder geofenceReminder, Function0<Unit> success, Void result) {
        Intrinsics.checkNotNullParameter(geofenceStore, "this$0");
        Intrinsics.checkNotNullParameter(geofenceReminder, "$reminder");
        Intrinsics.checkNotNullParameter(success, "$success");
        // Appends without checking ids, so re-adding a saved id stores a second entry;
        // findReminder and removal then act on the first match only.
        geofenceStore.saveReminders(CollectionsKt.plus(geofenceStore.loadReminders(), geofenceReminder));
        success.invoke();
    }

    private static final void onAddGeofenceFailure(Function1<? super String, Unit> failure, GeofenceStore geofenceStore, Exception exc) {
        Intrinsics.checkNotNullParameter(failure, "$failure");
        Intrinsics.checkNotNullParameter(geofenceStore, "this$0");
        Intrinsics.checkNotNullParameter(exc, "it");
        failure.invoke(GeofenceErrorMessages.instance.getExceptionMessage(geofenceStore.appContext, exc));
    }

    @SuppressLint({"MissingPermission"})
    public final void addGeofence(final GeofenceReminder reminder, final Function0<Unit> success, final Function1<? super String, Unit> failure) {
        Intrinsics.checkNotNullParameter(reminder, "reminder");
        Intrinsics.checkNotNullParameter(success, "success");
        Intrinsics.checkNotNullParameter(failure, "failure");
        Geofence geofence = toGeofence(reminder);
        // When toGeofence yields null or background location permission is absent, the client is
        // not called and neither callback runs.
        if (geofence != null && ContextUtilsKt.hasBackgroundLocationPermission(this.appContext)) {
            this.geofencingClient.addGeofences(toGeofencingRequest(geofence), getGeofencePendingIntent())
                    .addOnSuccessListener(v -> onAddGeofenceSuccess(this, reminder, success, v))
                    .addOnFailureListener(e -> onAddGeofenceFailure(failure, this, e));
        }
    }

    /**
     * Reloads and parses the saved list on every call, then returns the first reminder with an
     * equal id, or null when none matches.
     */
    public final GeofenceReminder findReminder(String id) {
        for (GeofenceReminder geofenceReminder : loadReminders()) {
            if (Intrinsics.areEqual(geofenceReminder.getId(), id)) {
                return geofenceReminder;
            }
        }
        return null;
    }

    public final List<GeofenceReminder> loadReminders() {
        // A missing key gives an empty list. Malformed JSON makes Gson throw JsonSyntaxException
        // to the caller.
        if (this.prefs.contains("GEOFENCES")) {
            String string = this.prefs.getString("GEOFENCES", null);
            // Gson returns null for a null string, which falls through to the empty list. Gson
            // fills fields reflectively, so the constructor's id check does not run for loaded
            // reminders.
            GeofenceReminder[] reminders = this.serializer.fromJson(string, GeofenceReminder[].class);
            if (reminders != null) {
                return ArraysKt.toList(reminders);
            }
        }
        return CollectionsKt.emptyList();
    }

    public final void setProfileSync(String profileId, boolean sync) {
        Intrinsics.checkNotNullParameter(profileId, "profileId");
        // Blank ids such as "" or "  " are ignored. Otherwise true sets the id as the ApiHelper
        // override and false clears it, both on the helper obtained through getOrCreate with this
        // store's preferences.
        if (!StringsKt.isBlank(profileId)) {
            if (sync) {
                ApiHelper.FACTORY.getOrCreate(this.appContext, "api.service.example", this.prefs).setOverride(profileId);
            } else {
                ApiHelper.FACTORY.getOrCreate(this.appContext, "api.service.example", this.prefs).clearOverride();
            }
        }
    }

    public final void removeGeofence(final GeofenceReminder reminder, final Function0<Unit> success, final Function1<? super String, Unit> failure) {
        Intrinsics.checkNotNullParameter(reminder, "reminder");
        Intrinsics.checkNotNullParameter(success, "success");
        Intrinsics.checkNotNullParameter(failure, "failure");
        // Only the reminder's id is used, both for the client call and to find the saved entry
        // afterwards.
        this.geofencingClient.removeGeofences(CollectionsKt.listOf(reminder.getId()))
                .addOnSuccessListener(v -> onRemoveGeofenceSuccess(this, success, reminder, v))
                .addOnFailureListener(e -> onRemoveGeofenceFailure(failure, this, e));
    }

    private static final void onRemoveGeofenceSuccess(GeofenceStore geofenceStore, Function0<Unit> success, GeofenceReminder geofenceReminder, Void result) {
        Object next;
        Intrinsics.checkNotNullParameter(geofenceStore, "this$0");
        Intrinsics.checkNotNullParameter(success, "$success");
        Intrinsics.checkNotNullParameter(geofenceReminder, "$reminder");
        // Works on a mutable copy. The loop finds the first reminder with the same id and removes
        // only that one, and the list is saved even when nothing matched.
        List reminders = CollectionsKt.toMutableList(geofenceStore.loadReminders());
        Iterator iterator = reminders.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                next = null;
                break;
            }
            next = iterator.next();
            if (Intrinsics.areEqual(((GeofenceReminder) next).getId(), geofenceReminder.getId())) {
                break;
            }
        }
        GeofenceReminder found = (GeofenceReminder) next;
        if (found != null) {
            reminders.remove(found);
        }
        geofenceStore.saveReminders(CollectionsKt.toList(reminders));
        success.invoke();
    }

    private static final void onRemoveGeofenceFailure(Function1<? super String, Unit> failure, GeofenceStore geofenceStore, Exception exc) {
        Intrinsics.checkNotNullParameter(failure, "$failure");
        Intrinsics.checkNotNullParameter(geofenceStore, "this$0");
        Intrinsics.checkNotNullParameter(exc, "it");
        failure.invoke(GeofenceErrorMessages.instance.getExceptionMessage(geofenceStore.appContext, exc));
    }
}
