/*
 * Builds and shows the permission explanation view from CheckPermissionLayoutV2 over the most
 * recent game activity. getPermissionViewData turns the layout's permission and common groups into
 * texts in a chosen language. requestPermissionViewData wraps that for a listener and reports an
 * error result when no activity exists. showPermissionView launches the view in a HiveUiActivity
 * only when it is switched on, not yet recorded as shown and has groups to explain. Closing it
 * through the layout saves PERMISSION_VIEW_PAGE_SHOWN, so later calls skip straight to onFinished.
 */
package com.galvivo.permission

import android.app.Activity
import android.os.Bundle
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveContext
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

object PermissionImpl {
    /**
     * runCatching turns any exception from reading HiveActivity.recentActivity into null, so
     * callers only have to handle null.
     */
    private val recentActivity: Activity?
        get() = runCatching { HiveActivity.recentActivity }.getOrNull()

    /**
     * The permission view's texts in language, built from the groups CheckPermissionLayoutV2
     * finds; groups without texts are left out. Null before a game activity exists.
     */
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        val activity = recentActivity ?: return null
        // This layout instance is only read for its group lists and texts, never shown.
        val layout = CheckPermissionLayoutV2(activity)
        // Resources come from a context wrapped with language.value, so the texts follow that
        // language rather than the device's.
        val res = HiveContext.wrap(activity, language.value).resources
        val permissions = layout.permissionList.mapNotNull { name ->
            val title = layout.getContentsStr(res, name, 0)
            val contents = layout.getContentsStr(res, name, 1)
            // A group missing either its title or its description is dropped entirely.
            if (title.isBlank() || contents.isBlank()) null
            else Permission.PermissionViewUnitData(title, contents, name, layout.getPermissionViewCategory(name))
        }
        // Common entries are kept as they are, with no blank check.
        val commons = layout.commonList.map { name ->
            Permission.PermissionViewUnitData(
                layout.getCommonContentsStr(res, name, 0), layout.getCommonContentsStr(res, name, 1),
                name, layout.getPermissionViewCategory(name)
            )
        }
        return Permission.PermissionViewData(layout.getTitleStr(res), permissions, commons)
    }

    /** The permission view's data in the game language. */
    fun requestPermissionViewData(listener: Permission.PermissionViewDataListener) {
        val data = getPermissionViewData(HiveLanguage.getEnum(ConfigurationImpl.hiveLanguage))
        // With no activity the listener gets code -99 with CommonUnknown and null data; otherwise
        // it gets a default ResultAPI along with the data.
        val result = if (data != null) ResultAPI() else ResultAPI(-99, ResultAPI.Code.CommonUnknown, "no game activity")
        listener.onPermissionViewData(result, data)
    }

    /**
     * Shows the permission popup (CheckPermissionLayoutV2) once, when the permission view is on
     * and some permission group needs explaining; onFinished runs when it is closed, or at once
     * when it is not shown.
     */
    fun showPermissionView(onFinished: () -> Unit) {
        val activity = recentActivity
        // Any one of these skips the screen and calls onFinished at once: no activity, the view
        // switched off, the shown flag already holding any non-empty value, or no permission group
        // to explain.
        if (activity == null || !ConfigurationImpl.hivePermissionViewOn ||
            !Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN).isNullOrEmpty() ||
            CheckPermissionLayoutV2(activity).permissionList.isEmpty()
        ) {
            onFinished()
            return
        }
        HiveUiActivity.launch(activity, null, object : OnActivityLifecycle() {
            // The layout created in onCreate, kept so that back presses and onDestroy can reach
            // it; it is null until onCreate runs.
            var view: CheckPermissionLayoutV2? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                view = CheckPermissionLayoutV2(activity) {
                    // The flag is saved before the screen finishes, so a call made from onFinished
                    // already sees it and skips the view.
                    Property.INSTANCE.setValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN, "true")
                    activity.finish()
                    onFinished()
                }
            }

            // Back presses are passed to the layout, and true reports them as handled here.
            override fun onBackPressed(): Boolean {
                view?.onBackKeyDown()
                return true
            }

            override fun onDestroy(activity: Activity) {
                // Releases the layout when the screen is destroyed. If the screen ends in any way
                // other than the layout's callback, the flag is not saved and onFinished is not
                // called from here.
                view?.release()
                super.onDestroy(activity)
            }
        })
    }
}
