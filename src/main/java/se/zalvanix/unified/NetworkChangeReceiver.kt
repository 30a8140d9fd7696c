/*
 * Abstract broadcast receiver that reports the device's connection type to a subclass whenever the
 * connectivity-change broadcast arrives. A caller registers it at runtime with register and
 * removes it with unregister on the same Context, and the registered flag makes repeated calls do
 * nothing. Each received broadcast, except the initial sticky one, is turned into "WIFI", "CELL",
 * "ETHERNET" or "" and passed to onNetworkTypeChanged on the thread that delivers broadcasts.
 */
package se.zalvanix.unified

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log

abstract class NetworkChangeReceiver() : BroadcastReceiver() {
    /**
     * Called with "" when there is no active network or its transport is not one of the three
     * recognised ones.
     */
    abstract fun onNetworkTypeChanged(networkType: String)

    private val connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE"
    /**
     * Tracks registration, so a second register, or an unregister without a register, does
     * nothing.
     */
    private var registered = false

    /**
     *  Uses the preferred way of getting network type understandably depending on os version running.
     *  Returns WIFI, CELL, ETHERNET or an empty string
     */
    private fun getNetworkType(context: Context): String {
        var networkType = ""
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val activeNetwork = connectivityManager.activeNetwork ?: return ""

            val networkCapabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ""

            // Wi-Fi is checked first, so a network reporting both Wi-Fi and cellular transports is
            // reported as "WIFI".
            networkType = when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
                else -> ""
            }
        } else {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            if (activeNetworkInfo != null) {
                networkType = when (activeNetworkInfo.type) {
                    ConnectivityManager.TYPE_WIFI -> "WIFI"
                    ConnectivityManager.TYPE_MOBILE -> "CELL"
                    ConnectivityManager.TYPE_ETHERNET -> "ETHERNET"
                    else -> ""
                }
            }
        }
        return networkType
    }

    fun register(context: Context) {
        if (!registered) {
            // Set before the call so the flag is already true if registration succeeds, and the
            // catch resets it so a later register can try again.
            registered = true
            try {
                val filter = IntentFilter()
                filter.addAction(connectivityAction)
                context.registerReceiver(this, filter)
            } catch (error: Exception) {
                Log.e(
                    "NetworkChangeReceiver",
                    "error NetworkChangeReceiver unregister receiver ${error.message}"
                )
                registered = false
            }
        }
    }

    fun unregister(context: Context) {
        if (registered) {
            try {
                context.unregisterReceiver(this)
                // Cleared only after a successful unregister, so if unregisterReceiver throws, the
                // receiver stays marked as registered.
                registered = false
            } catch (error: Exception) {
                Log.e(
                    "NetworkChangeReceiver",
                    "error NetworkChangeReceiver unregister receiver ${error.message}"
                )
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // isInitialStickyBroadcast filters out the cached broadcast that Android replays on
        // registration, so subclasses hear only real changes, not the state at registration time.
        if (intent != null && context != null && !isInitialStickyBroadcast && intent.action == connectivityAction) {
            val conn = getNetworkType(context)
            onNetworkTypeChanged(conn)
        }
    }
}
