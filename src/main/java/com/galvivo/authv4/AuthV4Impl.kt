package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.standalone.HiveLifecycle

internal object AuthV4Impl {
    /** True once the SDK's setup has finished. */
    fun isSetup(): Boolean = HiveLifecycle.isSetup

    /** The popup model of a maintenance or blacklist notice; an action the popup lacks becomes EXIT. */
    fun getMaintenanceModel(
        info: AuthV4.AuthV4MaintenanceInfo,
        htmlMessage: String,
        type: MaintenanceDialog.MaintenanceDialogType
    ): MaintenanceDialog.MaintenanceModel {
        fun toAction(action: AuthV4.AuthV4MaintenanceActionType) =
            MaintenanceDialog.MaintenanceActionType.findValue(action.value) ?: MaintenanceDialog.MaintenanceActionType.EXIT
        return MaintenanceDialog.MaintenanceModel(
            title = info.title,
            message = info.message,
            ok = info.button,
            action = toAction(info.action),
            url = info.url,
            remainTime = info.remainingTime,
            extraButtons = info.exButtons.map { MaintenanceDialog.MaintenanceExtraButton(toAction(it.action), it.url, it.button) },
            type = type,
            htmlMessage = htmlMessage,
            customerButton = info.customerButton,
            customerLink = info.customerLink
        )
    }

    /** A term the player is asked to agree to; parameter holds what the agreement screen answered. */
    class Agreement(
        val termsId: String,
        val country: String?,
        val show: Boolean,
        val viewMode: ViewMode,
        val type: String,
        val url: String?,
        val groupCode: String,
        val version: Int,
        val reviewUrl: String,
        val scheme: String?,
        var parameter: Map<String, String>?
    ) {
        enum class ViewMode(val value: String) {
            REQUIRE("require"),
            OPTION("option");

            companion object {
                fun getViewMode(value: String?): ViewMode? = entries.firstOrNull { it.value == value }
            }
        }
    }
}
