package com.galvivo.permission

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.galvivo.Configuration
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer

object CheckPermission {
    private var enableRequestStoragePermission = false

    private val storagePermissions = listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** Lets the storage permissions join the ones the permission view explains. */
    fun setEnableRequestStoragePermission() {
        enableRequestStoragePermission = true
    }

    /**
     * The permissions the app's manifest asks for that are not granted yet. Storage permissions
     * count only after setEnableRequestStoragePermission or with the sdwrite setting on.
     */
    val shouldShowRationalePermissions: List<String>
        get() {
            val context = HiveCoreInitializer.initContext
            val requested = context.packageManager
                .getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: return emptyList()
            val withStorage = enableRequestStoragePermission ||
                ConfigurationImpl.permissions[Configuration.HIVEPermissionType.SDWRITE]?.toString() == "true"
            return requested.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED &&
                    (withStorage || it !in storagePermissions)
            }
        }
}
