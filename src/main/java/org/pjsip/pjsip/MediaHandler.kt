package org.pjsip.pjsip

import android.content.Context
import android.media.AudioManager

/**
 * Gives the audio back to the system when the last call has ended.
 */
class MediaHandler(context: Context, private val audioManager: AudioManager?) {
    fun release() {
        // With no AudioManager both steps are skipped and release does nothing.
        audioManager?.mode = AudioManager.MODE_NORMAL
        audioManager?.isSpeakerphoneOn = false
    }
}
