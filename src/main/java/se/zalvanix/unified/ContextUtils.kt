/*
 * Collects Context helpers that report the current connection type, check location and audio
 * permission grants, look up string resources by name, and test the SDK level that the other
 * helpers and callers branch on. getConnectionType picks the ConnectivityManager API by SDK level
 * and maps the active network to "WIFI", "CELL", "ETHERNET" or an empty string. The permission
 * helpers only query current grants through ContextCompat and never request anything, so callers
 * must ask the user separately.
 */
package se.zalvanix.unified

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.core.content.ContextCompat

/**
 *  Uses the preferred way of getting network type understandably depending on os version running.
 *  Returns WIFI, CELL, ETHERNET or an empty string
 */
fun Context.getConnectionType(): String {
    // Stays empty when the legacy path finds no active network, so "" means no usable or
    // unrecognised connection rather than an error.
    var networkType = ""
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (isMarshmallowOrLater()) {
        // On API 23 and up the capabilities API is used, and without an active network the
        // function returns "" at once.
        val activeNetwork = connectivityManager.activeNetwork ?: return ""

        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(activeNetwork) ?: return ""

        // Order matters when a network reports several transports: Wi-Fi wins over cellular and
        // cellular over Ethernet, so a network with both WIFI and CELLULAR transports yields
        // "WIFI".
        networkType = when {
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELL"
            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> ""
        }
    } else {
        // Below API 23 the deprecated NetworkInfo type is mapped instead, and any other type, such
        // as Bluetooth, gives "".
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

fun getStringByName(context: Context, resName: String): String {
    // getIdentifier returns 0 when no string resource of that name exists in this package, which
    // maps to "" instead of calling getString with an id that does not exist.
    val id = context.resources.getIdentifier(resName, "string", context.packageName)
    return if (id != 0) context.getString(id) else ""
}

fun Context.hasLocationPermission(): Boolean {
    // Either fine or coarse location is enough for this foreground check.
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED
}

fun Context.hasBackgroundLocationPermission(): Boolean {
    return when {
        // From Android 11 fine or coarse location plus ACCESS_BACKGROUND_LOCATION counts, and on
        // Android 10 fine location is required alongside background location. Earlier versions
        // have no separate background permission, so fine location alone decides.
        isAndroidROrLater() -> {
            (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
                    && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
        isAndroidQOrLater() -> {
            (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED)
        }
        else -> {
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }
    }
}

fun Context.hasRecordAudioPermission(): Boolean {
    return ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.RECORD_AUDIO
    ) == PackageManager.PERMISSION_GRANTED
}

internal fun isAndroidQOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

internal fun isAndroidROrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

/**
 * Matches API 28 only, unlike the other checks, which are open-ended lower bounds.
 */
internal fun isAndroidPieSdk(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.P

internal fun isLollipopOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP

internal fun isMarshmallowOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

internal fun isOreoOrLater(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

/**
 * Removes every whitespace character, including tabs and line breaks, so " a b\n" becomes "ab".
 */
fun String.removeWhitespace(): String = replace(Regex("\\s"), "")

/**
 * Whether the location notification takes the location icon and colour;
 * Notification.Builder.setColor is there from Lollipop on.
 */
fun useLocationNotificationIcon(): Boolean = isLollipopOrLater()
