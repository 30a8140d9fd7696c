/*
 * Stores one boolean flag per permission name in the "FlutterSharedPreferences" file and reads it
 * back. Each setPermission call opens an editor, writes one value and commits it, so no editor is
 * kept between calls.
 */
package se.zalvanix.unified;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private final Context context;

    public PermissionStore(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    private void commitEditor() {
        if (editor != null) {
            // Commits synchronously and drops the editor, so the next write starts from a fresh
            // one.
            editor.commit();
            editor = null;
        }
    }

    private void ensureEditor() {
        if (editor == null) {
            editor = prefs == null ? null : prefs.edit();
        }
    }

    public void setPermission(String permission, boolean granted) {
        Intrinsics.checkNotNullParameter(permission, "permission");
        ensureEditor();
        if (editor != null) {
            editor.putBoolean(permission, granted);
        }
        commitEditor();
    }

    public boolean isPermissionGranted(String permission) {
        Intrinsics.checkNotNullParameter(permission, "permission");
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            // A permission that was never stored reads as granted; for example, an unseen name
            // returns true.
            return sharedPreferences.getBoolean(permission, true);
        }
        return true;
    }
}
