/*
 * Feeds data messages straight into UnifiedFirebaseMessagingService.onMessageReceived and inspects
 * what the NotificationManager holds afterwards. Each action is expected on its own notification
 * id and channel. Its content intent must open MainActivity carrying a NotificationSelected value.
 * An unknown action, a missing action or a profile message without a profile id posts nothing.
 */
package se.zalvanix.unified;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.zalvanix.telemontage.tacerto.R;

@RunWith(RobolectricTestRunner.class)
public class UnifiedFirebaseMessagingServiceTest {
    private UnifiedFirebaseMessagingService service;
    private NotificationManager manager;

    @Before
    public void setUp() {
        service = Robolectric.buildService(UnifiedFirebaseMessagingService.class).create().get();
        manager = service.getSystemService(NotificationManager.class);
    }

    /**
     * Arguments alternate key and value, so an odd count runs past the array's end; every value is
     * stored as a string in the message's data bundle.
     */
    private void push(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /**
     * Returns the notification posted under id after checking three things: its channel is the
     * app-prefixed channel and was created, tapping it opens MainActivity with selected as
     * NotificationSelected, and its title matches titleRes. A titleRes of 0 skips the title check.
     */
    private Notification posted(int id, String channel, int selected, int titleRes) {
        Notification notification = shadowOf(manager).getNotification(id);
        assertNotNull("notification " + id, notification);
        assertEquals("se.zalvanix.weblinkunified." + channel, notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(selected, opened.getIntExtra("NotificationSelected", 0));
        if (titleRes != 0) assertEquals(service.getString(titleRes), text(notification, Notification.EXTRA_TITLE));
        return notification;
    }

    private static String text(Notification notification, String key) {
        // A missing extra comes back as the string "null" instead of failing inside this helper.
        return String.valueOf(notification.extras.getCharSequence(key));
    }

    @Test
    public void missedVoicemailAndChatEachPostOnTheirChannel() {
        push("action", "Missed", "body", "Call from 100");
        assertEquals("Call from 100", text(posted(108, "missed_call_channel", 108,
                R.string.notification_action_missed_call_title), Notification.EXTRA_TEXT));

        push("action", "messagewaiting", "callerid", "\"Anna\" <123>");
        // The callerid "\"Anna\" <123>" is shown as name followed by the number in parentheses:
        // Anna (123).
        assertEquals("Anna (123)", text(posted(107, "voicemail_channel", 107,
                R.string.notification_action_new_voicemail_title), Notification.EXTRA_TEXT));

        push("action", "chatmessagecreate", "name", "Bo", "pbx_user_id", "3", "message", "Hi");
        // The chat notification is posted under id 112 but opens the app with selected value 105,
        // and its title is the sender's name rather than a string resource.
        Notification chat = posted(112, "chat_channel", 105, 0);
        assertEquals("Bo", text(chat, Notification.EXTRA_TITLE));
        assertEquals("Hi", text(chat, Notification.EXTRA_TEXT));
        // Chats keep apart from the other notifications
        assertEquals("Call from 100", text(posted(108, "missed_call_channel", 108, 0), Notification.EXTRA_TEXT));
    }

    @Test
    public void incomingCallShowsNameThenNumberThenUnknownAndDismissesItself() {
        push("action", "incomingcall", "remote_name", "Anna", "remote_number", "100");
        Notification call = posted(106, "call_channel", 106, R.string.notification_action_incoming_call_title);
        assertEquals("Anna", text(call, Notification.EXTRA_TEXT));
        // An incoming call notification removes itself after 20 000 ms.
        assertEquals(20_000L, call.getTimeoutAfter());

        push("action", "incomingcall", "remote_name", "Unknown", "remote_number", "100");
        // A remote name of "Unknown" is treated as absent, so the number is shown instead.
        assertEquals("100", text(posted(106, "call_channel", 106, 0), Notification.EXTRA_TEXT));

        push("action", "incomingcall");
        // With neither name nor number, the localized unknown string is shown.
        assertEquals(service.getString(R.string.unknown),
                text(posted(106, "call_channel", 106, 0), Notification.EXTRA_TEXT));
    }

    @Test
    public void profileChangedNamesTheProfileAndItsKind() {
        // Each row is the profile id key, the type value and the name of the expected label
        // string; in these rows only default_pbx_profile_id's label depends on type, override
        // versus default.
        String[][] cases = {
                {"force_pbx_profile_id", "", "profile_notification_type_forced"},
                {"schedule_pbx_profile_id", "", "profile_notification_type_calendar"},
                {"override_default_pbx_profile_id", "", "profile_notification_type_override"},
                {"default_pbx_profile_id", "override", "profile_notification_type_override"},
                {"default_pbx_profile_id", "default", "profile_notification_type_default"},
        };
        for (String[] c : cases) {
            push("action", "profilechanged", c[0], "3", "type", c[1], "name", "Office");
            int label = service.getResources().getIdentifier(c[2], "string", service.getPackageName());
            // The expected text is the profile name, a spaced bullet, then the label looked up by
            // its resource name; every case replaces the notification on id 104.
            assertEquals(c[0], "Office \u2022 " + service.getString(label), text(posted(104, "profile_channel", 104,
                    R.string.notification_action_profile_changed_title), Notification.EXTRA_TEXT));
        }

        manager.cancelAll();
        push("action", "profilechanged", "name", "Office");
        // A profilechanged message carrying none of the profile id keys posts nothing, so the
        // cleared manager stays empty.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void unknownOrMissingActionPostsNothing() {
        push("action", "somethingelse", "body", "x");
        push("body", "x");
        assertEquals(0, shadowOf(manager).size());
    }
}
