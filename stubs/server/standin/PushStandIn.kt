/* Stand-in for the push (PushV4) server: its apps' Firebase settings, and the tokens and push agreements it is sent. */
package standin

import com.galvivo.protocol.UrlManager
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class PushStandIn(server: StandInServer) {
    /** Firebase settings by app id: projectId, apiKey, applicationId, senderId. */
    val apps = ConcurrentHashMap<String, JSONObject>()
    /** The registered tokens, each with the last request that registered it (identifier, app, token, common keys). */
    val tokens = ConcurrentHashMap<String, JSONObject>()
    /** The push agreements by device id, each with the last request that set it. */
    val agreements = ConcurrentHashMap<Long, JSONObject>()

    init {
        apps["com.galvivo.example"] = JSONObject().put("projectId", "galvivo-example").put("apiKey", "example-api-key")
            .put("applicationId", "1:100200300400:android:5e1f0c2d3b4a6978").put("senderId", "100200300400")
        // the app id is part of the fcm info path
        server.mirrored += { apps.keys.map { UrlManager.PushV4.fcmInfo + "/" + it } }
        server.route("/push/apps/fcm/info/", StandInServer.Codec.PLAIN) { call ->
            val appId = call.path.substringAfterLast('/')
            apps[appId]?.let { JSONObject(it.toString()).put("appid", appId) } ?: fail(call, 404, "unknown app $appId")
        }
        server.route("/push/2/tokens", StandInServer.Codec.PLAIN) { call ->
            val token = call.body.optJSONObject("token")
            checked(call) ?: when {
                token?.optString("type") != "fcm" || token.optString("token").isBlank() -> fail(call, 400, "token missing")
                else -> JSONObject().also { tokens[token.getString("token")] = call.body }
            }
        }
        server.route("/push/agreement", StandInServer.Codec.PLAIN) { call ->
            val agreement = call.body.optJSONObject("agreement")
            val did = call.body.optJSONObject("identifier")?.optLong("did") ?: 0
            checked(call) ?: when {
                did == 0L -> fail(call, 400, "did missing")
                listOf("notice", "night").any { agreement?.opt(it) !in listOf(0, 1) } -> fail(call, 400, "agreement invalid")
                else -> JSONObject().also { agreements[did] = call.body }
            }
        }
    }

    /** The failure answer for a request without an identifier or for an app the server does not know; null when fine. */
    private fun checked(call: StandInServer.Call): JSONObject? {
        val appId = call.body.optJSONObject("app")?.optString("appid").orEmpty()
        return when {
            call.body.optJSONObject("identifier") == null -> fail(call, 400, "identifier missing")
            !apps.containsKey(appId) -> fail(call, 404, "unknown app $appId")
            else -> null
        }
    }

    private fun fail(call: StandInServer.Call, status: Int, reason: String): JSONObject {
        call.status = status
        return JSONObject().put("reason", reason)
    }
}
