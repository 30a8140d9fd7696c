package org.pjsip.pjsip

import android.content.Context
import android.content.Intent

/**
 * Intents that drive SipService.
 */
class SipIntents {
    companion object {
        /**
         * Starts SIP with the given account; with none, SipService reads the stored account.
         */
        fun start(context: Context, config: SipMessage?) {
            val intent = Intent(context, SipService::class.java)
            intent.action = SipConstants.actionStart()
            // A null config still goes in as the extra; SipService then reads the stored account.
            intent.putExtra(SipConstants.extraConfig(), config)
            context.startService(intent)
        }
    }
}
