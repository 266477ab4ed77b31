package com.galvivo.core

import android.content.pm.PackageInfo
import androidx.core.content.pm.PackageInfoCompat

/**
 * The game app the SDK is built into, read from HiveCoreInitializer.initContext; null (or 0)
 * before it is set.
 */
object Product {
    private val packageInfo: PackageInfo?
        get() = if (!HiveCoreInitializer.isInitContextInitialized) null else runCatching {
            HiveCoreInitializer.initContext.let { it.packageManager.getPackageInfo(it.packageName, 0) }
        }.getOrNull()

    /** The package name. */
    val appIdentifier: String?
        get() = if (HiveCoreInitializer.isInitContextInitialized) HiveCoreInitializer.initContext.packageName else null

    /** The app's label. */
    val applicationName: String?
        get() = if (!HiveCoreInitializer.isInitContextInitialized) null else HiveCoreInitializer.initContext.let {
            it.applicationInfo.loadLabel(it.packageManager).toString()
        }

    /** The version name. */
    val buildVersion: String?
        get() = packageInfo?.versionName

    val appVersionCode: Long
        get() = packageInfo?.let { PackageInfoCompat.getLongVersionCode(it) } ?: 0L
}
