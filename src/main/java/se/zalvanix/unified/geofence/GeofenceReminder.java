/*
 * Holds one geofence reminder as GeofenceStore saves it: an id that becomes the geofence request
 * id, plus an optional centre, a radius in metres and texts.
 */
package se.zalvanix.unified.geofence;

import com.google.android.gms.maps.model.LatLng;

import kotlin.jvm.internal.Intrinsics;

public final class GeofenceReminder {
    /**
     * Gson serializes by field name, so renaming any field changes the stored JSON and leaves that
     * value null when older saved reminders are read.
     */
    private final String geofenceId;
    private LatLng latLng;
    private Double radius;
    private String title;
    private String description;
    private String note;

    public GeofenceReminder(String id, LatLng latLng, Double radius, String title, String description, String note) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.geofenceId = id;
        this.latLng = latLng;
        this.radius = radius;
        this.title = title;
        this.description = description;
        this.note = note;
    }

    public final String getId() {
        return this.geofenceId;
    }

    public final LatLng getLatLng() {
        return this.latLng;
    }

    public final String getTitle() {
        return this.title;
    }

    public final Double getRadius() {
        return this.radius;
    }
}
