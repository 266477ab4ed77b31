/*
 * Exposes the in-app update feature through the GoogleInAppUpdate module interface. Each call is
 * forwarded to one lazily created InAppUpdate, and any Throwable it throws becomes a failure
 * callback instead of a crash. The class also reports its own module version and, when a
 * properties resource can be read, the version of the library it uses.
 */
package com.galvivo.authv4.google.inappupdate

import com.galvivo.HiveActivity
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import java.util.HashMap
import java.util.Properties

class HiveModuleInAppUpdate : GoogleInAppUpdate {

    override fun getHiveModuleName(): String {
        return super<GoogleInAppUpdate>.getHiveModuleName()
    }

    override fun getVersionInfo(): Map<String, String> {
        return HashMap<String, String>().apply {
            // 모듈의 버전정보를 추가합니다.
            this[ModuleCheckName.hive_Authv4_Google_Inappupdate] = "24.4.0"
            // 모듈에서 참조하는 Library의 버전정보를 추가합니다.
            try {
                val props = Properties()
                // Reads the resource through the most recent activity's class loader. Any failure
                // to read it is swallowed, so the map simply lacks the library entry.
                HiveActivity.recentActivity.classLoader.getResourceAsStream("app-update.properties").use {
                    props.load(it)
                }
                this[ModuleCheckName.google_Play_Appupdate] = props.getProperty("version")
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Built on the first forwarded call and reused for every later one.
     */
    private val googleInAppUpdate: InAppUpdate by lazy {
        InAppUpdate()
    }

    override fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        try {
            googleInAppUpdate.completeUpdate(listener)
        } catch (_: Throwable) {
            listener?.invoke(false)
        }
    }

    override fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {
        try {
            googleInAppUpdate.launchAppUpdateFlow(appUpdateType, listener)
        } catch (_: Throwable) {
            listener.onNotAvailable()
        }
    }
}
