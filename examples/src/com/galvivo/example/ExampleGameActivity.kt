/*
 * Hosts the example as an Activity that passes each lifecycle and result callback on to
 * HiveActivity, then calls every area's run from onCreate with itself and the show printer. On the
 * way up, super runs before HiveActivity. On the way down (pause, stop, destroy), HiveActivity
 * runs first and super after.
 */
package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration as AndroidConfiguration
import android.os.Bundle
import com.galvivo.Configuration
import com.galvivo.GameV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI

/** The game's part: forwards its lifecycle to HiveActivity and calls the SDK's public entry points. */
class ExampleGameActivity : Activity() {
    /**
     * Prints one line to standard output per call, for example "[example] Configuration.serverId =
     * server_1 -> server_1".
     */
    private fun show(call: String, result: Any?) = println("[example] $call -> $result")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forwarded before any Configuration access and before any example runs.
        HiveActivity.onCreate(this, savedInstanceState)
        show("Configuration.appId", Configuration.appId)
        show("Configuration.zone", Configuration.zone)
        show("Configuration.hiveTheme", Configuration.hiveTheme)
        // serverId is set directly and then again through updateServerId, and the field is printed
        // after each so both routes can be compared.
        Configuration.serverId = "server_1"
        show("Configuration.serverId = server_1", Configuration.serverId)
        Configuration.updateGameLanguage("ko")
        show("Configuration.updateGameLanguage(ko)", Configuration.gameLanguage)
        Configuration.updateServerId("server_2")
        show("Configuration.updateServerId(server_2)", Configuration.serverId)
        show("Configuration.company", Configuration.company)
        show("Configuration.configuration", Configuration.configuration)
        show("GameV4.ProviderType.getProviderType(GOOGLE)", GameV4.ProviderType.getProviderType("GOOGLE"))
        Configuration.getMetaData("notice", false, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI?, data: String?) = show("Configuration.getMetaData(notice)", "$result, $data")
        })
        // The runs start one after another in this order inside onCreate, but their answers arrive
        // through listeners, so their printed lines can interleave.
        listOf(AuthExample::run, DeviceManagementExample::run, IapExample::run, PromotionExample::run, PushExample::run,
            AnalyticsExample::run, EngineExample::run).forEach { it(this, ::show) }
    }

    override fun onStart() { super.onStart(); HiveActivity.onStart(this) }
    override fun onResume() { super.onResume(); HiveActivity.onResume(this) }
    override fun onPause() { HiveActivity.onPause(this); super.onPause() }
    override fun onStop() { HiveActivity.onStop(this); super.onStop() }
    override fun onDestroy() { HiveActivity.onDestroy(this); super.onDestroy() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }
    /**
     * Permission results are passed on unchanged after super.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
    override fun onConfigurationChanged(newConfig: AndroidConfiguration) {
        super.onConfigurationChanged(newConfig)
        HiveActivity.onConfigurationChanged(this, newConfig)
    }
}
