package org.pjsip.pjsip.call.view

import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import se.zalvanix.telemontage.tacerto.R

/**
 * The block that CallActivity.setSpeaker launches on the main dispatcher: the speaker button's
 * image is shown fully opaque while the speaker is on and dimmed while it is off.
 */
class SetSpeakerCoroutine(
    private val speakerOn: Boolean,
    private val activity: CallActivity
) : suspend (CoroutineScope) -> Unit {

    /**
     * It touches a view, so it must run on the main thread; the scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        val imageView = activity.findViewById<ImageView>(
            R.id.callActivitySpeakerButtonLayoutImageView)
        imageView.alpha = if (speakerOn) 1f else 0.5f
    }
}
