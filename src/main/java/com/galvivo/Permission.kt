package com.galvivo

import com.galvivo.base.DataModel

/**
 * The permission view: the groups of permissions the app asks for, with the texts that explain
 * them.
 */
object Permission {
    enum class PermissionCategory {
        Common, Contacts, Phone, Camera, Location, Storage, Microphone, Other
    }

    /** One group: its title, its description and the Android group (or "Common") it stands for. */
    class PermissionViewUnitData(
        val title: String,
        val contents: String,
        val nativePermissionName: String,
        val permissionCategory: PermissionCategory
    ) : DataModel()

    /** The view's title with the permission groups and the common entries. */
    class PermissionViewData(
        val title: String,
        val permissions: List<PermissionViewUnitData>,
        val commons: List<PermissionViewUnitData>
    ) : DataModel()

    interface PermissionViewDataListener {
        fun onPermissionViewData(result: ResultAPI, data: PermissionViewData?)
    }
}
