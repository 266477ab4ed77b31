package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.net.NetworkInterface
import java.util.Locale

/**
 * The device and OS the SDK runs on. Values that need a context read HiveCoreInitializer.initContext
 * and are null (or false) when it is not set or the system refuses them.
 */
object Platform {
    /** The OS name sent with requests. */
    const val platform: String = "android"

    /** The device language code, e.g. "ko", "en", "zh". */
    val language: String?
        get() = Locale.getDefault().language.ifEmpty { null }

    /** The device country code, e.g. "KR". */
    val country: String?
        get() = Locale.getDefault().country.ifEmpty { null }

    private val context: Context?
        get() = if (HiveCoreInitializer.isInitContextInitialized) HiveCoreInitializer.initContext else null

    fun getOsVersion(): String? = Build.VERSION.RELEASE

    fun getOsAPILevel(): Int = Build.VERSION.SDK_INT

    fun getDeviceModel(): String? = Build.MODEL

    fun getCpuType(): String? = Build.SUPPORTED_ABIS.firstOrNull()

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? =
        context?.let { runCatching { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull() }

    /** The line-1 phone number; needs a phone-state permission. */
    @SuppressLint("HardwareIds", "MissingPermission")
    fun getMdn(): String? = context?.let {
        runCatching { (it.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.line1Number }.getOrNull()
    }

    /** The Wi-Fi interface's hardware address as AA:BB:..., or null. */
    fun getMacAddress(): String? = runCatching {
        NetworkInterface.getByName("wlan0")?.hardwareAddress?.joinToString(":") { String.format("%02X", it) }
    }.getOrNull()

    fun isGrantedPermission(permission: String): Boolean = context?.let {
        ContextCompat.checkSelfPermission(it, permission) == PackageManager.PERMISSION_GRANTED
    } ?: false

    /** "wifi", "mobile", "ethernet", "other", or "notConnected" when there is no active network. */
    @SuppressLint("MissingPermission")
    fun readNetworkType(): String = runCatching {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val caps = cm?.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "notConnected"
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }.getOrDefault("notConnected")
}
