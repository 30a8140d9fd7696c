/*
 * Wraps a Context to create the app's notification channels and to build and post notifications.
 * On Android 8.0 or later, constructing it registers five channels (chat, call, missed call,
 * profile and voicemail), each with the default notification sound and public lockscreen
 * visibility; only the profile channel uses default importance and a green light.
 * buildNotification returns a Notification.Builder that the caller may adjust before passing it to
 * notify, which posts it and returns this helper for chaining. On Android 8.0 and later, a
 * caller's channel id must match one created here or the notification is not shown.
 */
package se.zalvanix.unified

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build
import se.zalvanix.telemontage.tacerto.R

class NotificationHelper(base: Context) : ContextWrapper(base) {
    /**
     * Builders are created from the wrapped Context directly rather than from this wrapper.
     */
    private val appContext = base
    private val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Titles are resolved once at construction, in the current locale, and become the user-visible
     * channel names.
     */
    private val chatChannelTitle = getString(R.string.notification_action_new_chat_message_title)
    private val callChannelTitle = getString(R.string.notification_action_incoming_call_title)
    private val missedCallChannelTitle = getString(R.string.notification_action_missed_call_title)
    private val profileChannelTitle = getString(R.string.notification_action_profile_changed_title)
    private val voicemailChannelTitle = getString(R.string.notification_action_new_voicemail_title)

    init {
        // Channels exist only from API 26, and earlier versions have no channels to create.
        if (isOreoOrLater()) {
            createChannels()
        }
    }

    private fun createChannels() {
        // Shared by every channel, and the audio attributes passed with it are null, so the
        // channel's default attributes apply.
        val notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        val channels = mutableListOf<NotificationChannel>()

        channels.add(
            NotificationChannel(
                "se.zalvanix.weblinkunified.chat_channel",
                chatChannelTitle,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.BLUE
                setSound(notificationSound, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })

        channels.add(
            NotificationChannel(
                "se.zalvanix.weblinkunified.call_channel",
                callChannelTitle,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.BLUE
                setSound(notificationSound, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })

        channels.add(
            NotificationChannel(
                "se.zalvanix.weblinkunified.missed_call_channel",
                missedCallChannelTitle,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.BLUE
                setSound(notificationSound, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })

        channels.add(
            NotificationChannel(
                "se.zalvanix.weblinkunified.profile_channel",
                profileChannelTitle,
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.GREEN
                setSound(notificationSound, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })

        channels.add(
            NotificationChannel(
                "se.zalvanix.weblinkunified.voicemail_channel",
                voicemailChannelTitle,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                setShowBadge(true)
                enableLights(true)
                lightColor = Color.BLUE
                setSound(notificationSound, null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            })

        // Creating a channel that already exists only updates its name, so repeated construction
        // does not duplicate channels, and changed importance, light or sound values are not
        // applied to channels the user already has.
        notificationManager.createNotificationChannels(channels)
    }

    @Suppress("DEPRECATION") // For the Notification.Builder(Context) call
    fun buildNotification(
        title: String, body: String, intent: PendingIntent? = null,
        channelId: String, smallIcon: Int, autoDismiss: Boolean = false
    ): Notification.Builder {

        // The channel id is ignored below API 26, where the deprecated constructor is the only
        // option.
        val builder: Notification.Builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(appContext, channelId)
        } else {
            Notification.Builder(appContext)
        }

        builder.setSmallIcon(smallIcon)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setColor exists only from API 21 and sets the accent colour of the notification.
            builder.setColor(Color.WHITE)
        }

        if (intent != null) builder.setContentIntent(intent)

        // Auto-dismiss applies only on API 26 and up because setTimeoutAfter arrives there. With
        // the flag set, the notification clears on tap and is cancelled after 20_000 ms, which is
        // 20 seconds. On older versions the flag is ignored and the notification stays until
        // cleared.
        if (autoDismiss && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setOngoing(false)
                .setTimeoutAfter(20_000L)
        } else {
            // BigTextStyle lets the full body expand beyond the single collapsed line.
            builder.setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
        }

        return builder
    }

    fun notify(notificationBuilder: Notification.Builder, notificationId: Int): NotificationHelper {
        // Posting with an id already in use replaces that notification instead of adding a second
        // one.
        notificationManager.notify(notificationId, notificationBuilder.build())
        return this
    }

    companion object {
    }
}
