/*
 * Turns Firebase data messages into local notifications. onMessageReceived lowercases the "action"
 * field and sends the data map to one handler; each handler builds an intent for MainActivity
 * tagged with a NotificationSelected code, wraps it in a PendingIntent with its own request code,
 * and posts it through NotificationHelper on a channel and notification ID of its own. The "voip"
 * action posts nothing and instead starts the SIP service when settings enable it. The helper is
 * created in onCreate, and every posting handler throws if it is still unset.
 */
package se.zalvanix.unified;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.pjsip.pjsip.SipIntents;

import java.util.Locale;
import java.util.Map;

import se.zalvanix.telemontage.tacerto.R;

public final class UnifiedFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Set in onCreate; each posting handler throws UninitializedPropertyAccessException while it
     * is null.
     */
    private NotificationHelper notificationHelper;
    private final String tag = "UnifiedFirebaseToken";

    /**
     * Title is the sender name, text is the message. The "message" key is required, since
     * MapsKt.getValue throws NoSuchElementException for a missing key, and a non-numeric
     * pbx_user_id makes Integer.parseInt throw NumberFormatException.
     */
    private final void sendChatNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        // Each handler tags its intent with its own code: 104 profile, 105 chat, 106 incoming
        // call, 107 voicemail and 108 missed call.
        intent.putExtra("NotificationSelected", 105);
        String senderName = getString(R.string.unknown);
        Intrinsics.checkNotNullExpressionValue(senderName, "getString(R.string.unknown)");
        if (data.containsKey("name")) {
            senderName = MapsKt.getValue(data, "name").toString();
        }
        int passed_pbx_user_id = 0;
        // Without pbx_user_id the value stays 0, giving notification ID 109.
        if (data.containsKey("pbx_user_id")) {
            passed_pbx_user_id = Integer.parseInt(MapsKt.getValue(data, "pbx_user_id"));
        }
        if (data.containsKey("pbx_chat_room_id")) {
            // Room and message IDs go into the intent only when present, as strings.
            intent.putExtra("pbx_chat_room_id", MapsKt.getValue(data, "pbx_chat_room_id"));
        }
        if (data.containsKey("id")) {
            intent.putExtra("pbx_message_id", MapsKt.getValue(data, "id"));
        }
        String passed_message = MapsKt.getValue(data, "message");
        // Request code 3 is shared by all chat notifications, so the newest extras replace older
        // ones in the intent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper notificationHelper = this.notificationHelper;
        if (notificationHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationHelper");
            throw null;
        }
        Notification.Builder builder = notificationHelper.buildNotification(senderName, passed_message, pIntent, "se.zalvanix.weblinkunified.chat_channel", ContextUtilsKt.isLollipopOrLater() ? R.drawable.ic_chat_black_24dp : R.drawable.ic_png_chat, false);
        // Each sender gets its own notification ID above the fixed IDs 104 to 108. For example,
        // pbx_user_id 7 gives ID 116, so chats from different users do not replace each other.
        notificationHelper.notify(builder, 109 + passed_pbx_user_id);
    }

    /**
     * The text is remote_name unless it is missing or equals "unknown" in any letter case; then
     * remote_number is used; with neither, the localized unknown string. For example, remote_name
     * "Unknown" with remote_number "1234" gives "1234".
     */
    private final void sendIncomingCallNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 106);
        String remote;
        if (!data.containsKey("remote_name") || StringsKt.equals(MapsKt.getValue(data, "remote_name"), "unknown", true)) {
            if (!data.containsKey("remote_number")) {
                remote = getString(R.string.unknown);
                Intrinsics.checkNotNullExpressionValue(remote, "getString(R.string.unknown)");
            } else {
                remote = MapsKt.getValue(data, "remote_number");
            }
        } else {
            remote = MapsKt.getValue(data, "remote_name");
        }
        String passed_message = remote;
        String title = getString(R.string.notification_action_incoming_call_title);
        Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.notification_action_incoming_call_title)");
        // Request code 6, apart from the missed-call notification's 4, so that FLAG_UPDATE_CURRENT
        // of one does not change the extras the other opens with.
        PendingIntent pIntent = PendingIntent.getActivity(this, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper notificationHelper = this.notificationHelper;
        if (notificationHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationHelper");
            throw null;
        }
        Notification.Builder builder = notificationHelper.buildNotification(title, passed_message, pIntent, "se.zalvanix.weblinkunified.call_channel", ContextUtilsKt.isLollipopOrLater() ? R.drawable.ic_local_phone_black_24dp : R.drawable.ic_png_phone, true);
        // The fixed ID 106 makes a newer incoming-call notification replace the previous one
        // instead of stacking.
        notificationHelper.notify(builder, 106);
    }

    /**
     * The "body" key is required whenever the map is non-empty; only an empty map falls back to
     * the localized unknown text.
     */
    private final void sendMissedCallNotification(Map<String, String> data) {
        // Logs the whole data map.
        Log.i(this.tag, " handleMissedCallNotification - data: " + data);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 108);
        String content;
        if (!data.isEmpty()) {
            content = MapsKt.getValue(data, "body");
        } else {
            content = getString(R.string.unknown);
            Intrinsics.checkNotNullExpressionValue(content, "getString(R.string.unknown)");
        }
        String title = getString(R.string.notification_action_missed_call_title);
        Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.notification_action_missed_call_title)");
        // Request code 4 is used only by this handler.
        PendingIntent pIntent = PendingIntent.getActivity(this, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper notificationHelper = this.notificationHelper;
        if (notificationHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationHelper");
            throw null;
        }
        Notification.Builder builder = notificationHelper.buildNotification(title, content, pIntent, "se.zalvanix.weblinkunified.missed_call_channel", R.drawable.ic_phone_missed_24, false);
        // The fixed ID 108 makes each missed call replace the previous notice.
        notificationHelper.notify(builder, 108);
    }

    /**
     * Picks the label by the first key present, in this order: force_pbx_profile_id,
     * schedule_pbx_profile_id, override_default_pbx_profile_id, default_pbx_profile_id. The text
     * is the name, or the unknown string, then a bullet and the label. For the default key, a
     * "type" of "override" gives the override label, and any other type, or none, gives the
     * default label. If none of the four keys is present, nothing is posted.
     */
    private final void sendProfileChangedNotification(Map<String, String> data) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 104);
        // Request code 2 is used only by this handler.
        PendingIntent pIntent = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String profile_name = "";
        String profile_id;
        String name;
        if (data.containsKey("force_pbx_profile_id")) {
            profile_id = MapsKt.getValue(data, "force_pbx_profile_id");
            if (data.containsKey("name")) {
                name = MapsKt.getValue(data, "name");
            } else {
                name = getString(R.string.unknown);
                Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
            }
            profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_forced);
        } else if (data.containsKey("schedule_pbx_profile_id")) {
            profile_id = MapsKt.getValue(data, "schedule_pbx_profile_id");
            if (data.containsKey("name")) {
                name = MapsKt.getValue(data, "name");
            } else {
                name = getString(R.string.unknown);
                Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
            }
            profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_calendar);
        } else if (data.containsKey("override_default_pbx_profile_id")) {
            profile_id = MapsKt.getValue(data, "override_default_pbx_profile_id");
            if (data.containsKey("name")) {
                name = MapsKt.getValue(data, "name");
            } else {
                name = getString(R.string.unknown);
                Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
            }
            profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_override);
        } else if (data.containsKey("default_pbx_profile_id")) {
            if (data.containsKey("type")) {
                String notificationType = MapsKt.getValue(data, "type");
                if (Intrinsics.areEqual(notificationType, "default")) {
                    profile_id = MapsKt.getValue(data, "default_pbx_profile_id");
                    if (data.containsKey("name")) {
                        name = MapsKt.getValue(data, "name");
                    } else {
                        name = getString(R.string.unknown);
                        Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
                    }
                    profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_default);
                } else {
                    profile_id = MapsKt.getValue(data, "default_pbx_profile_id");
                    if (Intrinsics.areEqual(notificationType, "override")) {
                        if (data.containsKey("name")) {
                            name = MapsKt.getValue(data, "name");
                        } else {
                            name = getString(R.string.unknown);
                            Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
                        }
                        profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_override);
                    } else {
                        if (data.containsKey("name")) {
                            name = MapsKt.getValue(data, "name");
                        } else {
                            name = getString(R.string.unknown);
                            Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
                        }
                        profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_default);
                    }
                }
            } else {
                profile_id = MapsKt.getValue(data, "default_pbx_profile_id");
                if (data.containsKey("name")) {
                    name = MapsKt.getValue(data, "name");
                } else {
                    name = getString(R.string.unknown);
                    Intrinsics.checkNotNullExpressionValue(name, "getString(R.string.unknown)");
                }
                profile_name = name + " \u2022 " + getString(R.string.profile_notification_type_default);
            }
        }
        // Empty only when no profile key matched above, since every matched branch appends a
        // bullet and a label.
        if (profile_name.length() > 0) {
            NotificationHelper notificationHelper = this.notificationHelper;
            if (notificationHelper == null) {
                Intrinsics.throwUninitializedPropertyAccessException("notificationHelper");
                throw null;
            }
            String title = getString(R.string.notification_action_profile_changed_title);
            Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.notification_action_profile_changed_title)");
            Notification.Builder builder = notificationHelper.buildNotification(title, profile_name, pIntent, "se.zalvanix.weblinkunified.profile_channel", ContextUtilsKt.isLollipopOrLater() ? R.drawable.ic_event_black_24dp : R.drawable.ic_png_event_available, false);
            notificationHelper.notify(builder, 104);
        }
    }

    /**
     * The "callerid" key is required, since MapsKt.getValue throws when it is missing.
     */
    private final void sendVoicemailNotification(Map<String, String> data) {
        String title = getString(R.string.notification_action_new_voicemail_title);
        Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.notification_action_new_voicemail_title)");
        String callerId = MapsKt.getValue(data, "callerid");
        // Strip quotes and turn <number> into (number)
        String content = StringsKt.replace(StringsKt.replace(StringsKt.replace(callerId, "\"", "", false), "<", "(", false), ">", ")", false);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("NotificationSelected", 107);
        // Request code 5 is used only by this handler, and the fixed ID 107 makes a new voicemail
        // notice replace the old one.
        PendingIntent pIntent = PendingIntent.getActivity(this, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationHelper notificationHelper = this.notificationHelper;
        if (notificationHelper == null) {
            Intrinsics.throwUninitializedPropertyAccessException("notificationHelper");
            throw null;
        }
        Notification.Builder builder = notificationHelper.buildNotification(title, content, pIntent, "se.zalvanix.weblinkunified.voicemail_channel", ContextUtilsKt.isLollipopOrLater() ? R.drawable.ic_voicemail_black_24dp : R.drawable.ic_png_voicemail, false);
        notificationHelper.notify(builder, 107);
    }

    /**
     * Reads the stored SIP settings and starts the SIP stack only when it is enabled; otherwise
     * the message is dropped with no notification.
     */
    private final void handleVoip() {
        SipSettings sipSettings = SipSettings.factory.getOrCreate(this);
        if (sipSettings.isPjSipEnabled()) {
            SipIntents.Companion.start(this, null);
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String token) {
        Intrinsics.checkNotNullParameter(token, "token");
        super.onNewToken(token);
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage message) {
        Intrinsics.checkNotNullParameter(message, "message");
        super.onMessageReceived(message);
        // Messages with no data, or with data lacking "action", are ignored, and so is a null
        // action value.
        if (!message.getData().isEmpty() && message.getData().containsKey("action")) {
            String action_lowercase = message.getData().get("action");
            if (action_lowercase == null) {
                return;
            }
            // Lowercasing with Locale.ENGLISH makes matching case-insensitive without
            // locale-specific letter rules, so "ChatMessageCreate" matches "chatmessagecreate".
            action_lowercase = action_lowercase.toLowerCase(Locale.ENGLISH);
            switch (action_lowercase) {
                case "missed":
                    sendMissedCallNotification(message.getData());
                    return;
                case "profilechanged":
                    sendProfileChangedNotification(message.getData());
                    return;
                case "voip":
                    handleVoip();
                    return;
                case "messagewaiting":
                    sendVoicemailNotification(message.getData());
                    return;
                case "chatmessagecreate":
                    sendChatNotification(message.getData());
                    return;
                case "incomingcall":
                    sendIncomingCallNotification(message.getData());
                    return;
                // Unrecognised actions are dropped silently.
                default:
                    return;
            }
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Created after super.onCreate and before any message can arrive, so the posting handlers
        // find it set.
        this.notificationHelper = new NotificationHelper(this);
    }
}
