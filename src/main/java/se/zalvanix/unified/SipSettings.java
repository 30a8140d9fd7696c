/*
 * Reads SIP settings from the "FlutterSharedPreferences" file: the stored account as JSON, the
 * connection method and the PJSIP switch. One shared instance lives in a static field. The
 * factory's getOrCreate builds it on first use and returns that same object afterwards. The
 * preferences of the context passed first are therefore the ones every later caller reads.
 */
package se.zalvanix.unified;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SipSettings {
    private static SipSettings instance;
    public static final SipSettingsFactory factory = new SipSettingsFactory(null);
    private SharedPreferences prefs;

    public static final class SipSettingsFactory {
        private SipSettingsFactory() {
        }

        public SipSettingsFactory(DefaultConstructorMarker marker) {
            this();
        }

        public final SipSettings getInstance() {
            return SipSettings.getInstance();
        }

        /**
         * Once an instance exists, later calls ignore their context argument. Calling
         * setInstance(null) makes the next call build a new instance.
         */
        public final SipSettings getOrCreate(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (getInstance() == null) {
                setInstance(new SipSettings(context));
            }
            SipSettings instance = getInstance();
            Intrinsics.checkNotNull(instance);
            return instance;
        }

        public final void setInstance(SipSettings sipSettings) {
            SipSettings.setInstance(sipSettings);
        }
    }

    public SipSettings(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPreferences(\"FlutterSharedPreferences\", Context.MODE_PRIVATE)");
        this.prefs = sharedPreferences;
    }

    // Rethrows any throwable without declaring it as a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so any throwable escapes unwrapped, including checked ones such
        // as the JSONException from new JSONObject. The method never returns normally.
        throw (T) thrown;
    }

    public static final SipSettings getInstance() {
        return instance;
    }

    public static final void setInstance(SipSettings sipSettings) {
        instance = sipSettings;
    }

    public final org.pjsip.pjsip.SipMessage getSipAccount() {
        try {
            String string = this.prefs.getString("flutter.sip_account_data", "");
            // An absent key yields the default "", so both missing and empty data return null
            // without any parsing.
            if (string != null && string.length() > 0) {
                return org.pjsip.pjsip.SipMessage.CREATOR.fromJson(new JSONObject(string));
            }
            return null;
        } catch (Throwable th) {
            // The RuntimeException return type lets this line be written as a throw statement,
            // which satisfies the compiler even though rethrow always throws.
            throw rethrow(th);
        }
    }

    public final String getConnectionMethod() {
        String string = this.prefs.getString("flutter.sip_connection_method", "wifi");
        // Falls back to "wifi" both when the key is absent and when getString returns null.
        return string == null ? "wifi" : string;
    }

    public final boolean isPjSipEnabled() {
        return this.prefs.getBoolean("flutter.use_pj_sip", false);
    }
}
