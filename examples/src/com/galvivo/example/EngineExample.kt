/*
 * Calls the engine bridge classes the way the engine would and prints both their return values and
 * the messages they send back. A daemon thread takes the count of UnityPlayer.messages at that
 * moment. Every 50 ms for 100 rounds, about five seconds, it prints each newer entry as target,
 * method and payload. Bridges that answer by message get a game object and method name, such as
 * Hub and OnResult; Logger and PlatformHelper answer through the ICallEngine lambda instead.
 */
package com.galvivo.example

import android.app.Activity
import com.daldavel.module.activeuser.plugin.ActiveUserPlugin
import com.daldavel.module.hivepromotion.plugin.PromotionUnityPlugin
import com.daldavel.module.offerwall.unityplugin.OfferwallUnityPlugin
import com.daldavel.peppermint.unityplugin.HubUnityController
import com.galvivo.plugin.ICallEngine
import com.galvivo.plugin.Logger
import com.galvivo.plugin.PlatformHelper
import com.unity3d.player.UnityPlayer
import kotlin.concurrent.thread
import org.json.JSONObject

/** Unity's part: calls the engine bridges and prints what they send back to its game objects. */
object EngineExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
        thread(isDaemon = true) {
            // Entries queued before run are skipped, since printing starts at this index.
            var shown = UnityPlayer.messages.size
            repeat(100) {
                while (shown < UnityPlayer.messages.size) UnityPlayer.messages[shown++].let { show("UnitySendMessage(${it[0]}, ${it[1]})", it[2]) }
                Thread.sleep(50)
            }
        }
        val hub = HubUnityController(activity)
        show("HubUnityController.InitializeEx", hub.InitializeEx("{}", 0))
        show("HubUnityController.GuestAcquireUid", hub.GuestAcquireUid("Hub", "OnResult"))
        show("HubUnityController.SetPgsAuthLoginWithCB", hub.SetPgsAuthLoginWithCB("Hub", "OnResult"))
        show("HubUnityController.AsyncRequest(aca_login_play_games_service)",
            hub.AsyncRequest("aca_login_play_games_service", """{"google_player_id":"g-1"}""", "Hub", "OnResult"))

        val promotion = PromotionUnityPlugin(activity).apply { init() }
        show("PromotionUnityPlugin.getVersion", PromotionUnityPlugin.getVersion())
        promotion.getBadgeInfo(null, "Promotion")
        promotion.getBannerInfo("notice", "great", null, "Promotion")
        OfferwallUnityPlugin(activity).initializeBridgeEx("example-keyhash", false, "Offerwall")
        ActiveUserPlugin(activity).apply {
            getUnityNoticePopupInfo("ActiveUser", "OnNoticeInfo")
            getUnityPermissionViewData("ActiveUser", "OnPermissionViewData")
        }

        // Each callEngine call from Logger or PlatformHelper is printed with its target and
        // message.
        val engine = ICallEngine { target, message -> show("callEngine($target)", message) }
        Logger(engine).i("Unity", JSONObject().put("tag", "Game").put("msg", "hello from Unity"))
        show("Logger.getLogFilter", Logger(engine).getLogFilter("Unity", JSONObject()))
        PlatformHelper(engine).executeNative("share", "Share", JSONObject().put("shareType", 1).put("shareText", "Play with me"))
    }
}
